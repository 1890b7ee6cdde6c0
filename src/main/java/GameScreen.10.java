import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int fadeAlpha;
    private Cell[] cells;
    public static int currentLevel;
    public static int scrollSpeed;
    public static boolean unlockFirst;
    public static boolean unlockSecond;
    public static boolean unlockThird;
    public static boolean debugMode;
    public static boolean demoMode;
    public static boolean firstRun;
    public static byte menuFontIndex;
    public static byte introFontIndex;
    public static byte titleFontIndex;
    public static int gridRows;
    public static int gridCols;
    public static boolean hintsAvailable;
    public static boolean soundSupported = true;
    public static boolean vibrationSupported = false;
    public static boolean extraItemEnabled;
    public static final int[] levelCodes;
    public static final int[] menuCodes;
    public static final int[] infoFileCodes;
    public static final int[] fontCodes;
    public static final int[] soundCodes;
    public static final int[] imageCodes;
    public static final int[] paletteCodes;
    public static final int[] textCodes;
    public static final int[] keyCodes;
    public static String siteUrl;
    private int[] groupSizes;
    private int unlockedCount;
    private int selectedCount;
    public static int selectedLevel;
    public static boolean keyHandled;
    private int bestScore;
    private int gamesPlayed;
    private int restartCount;
    public static int boardWidth;
    public static int boardHeight;
    public static Image[] tileImages;
    public static int[][] levelData;
    public static int[] highScores;
    public static boolean infoVisible;
    private static boolean quitRequested;
    public static boolean swapSoftKeys;
    private boolean leftKeyOnly;
    public static boolean hintsEnabled;
    private boolean scrollAnimating;
    private boolean levelCompleted;
    public static boolean leftKeyInGame;
    private boolean selectionCancelled;
    public static boolean forceLeftKey;
    public static boolean touchControls;
    public static boolean fadeEnabled;
    public static boolean cheatsUsed;
    public static boolean tutorialShown;
    public static int pressedKey;
    public static int releasedKey;
    public static int[] softKeyFlash;
    private static byte[][] pauseMenu;
    public static boolean pauseMenuOpen;
    public static int savedLevel;
    public static int menuPadding;
    public static boolean addonEnabled;
    private int[] selectedCells;
    public static boolean firstLaunch;
    public static Font2[] fonts;
    public static Font systemFont;
    public Graphics graphics;
    private static boolean playing;
    public static boolean landscape;
    private int[][] groupCells;
    private static int screenHeight;
    private static int menuBaseHeight;
    private int cursorIndex;
    private int scrollTarget;
    private float scrollVelocity;
    private float scrollPosition;
    private int headerImageIndex;
    public static int menuCursor;
    public static boolean cursorResetPending;
    public Image[] headerImages;
    public int[] splashCodes;
    public static int menuX;
    public static int menuY;
    public static int menuHeight;
    public static String statusText;
    public static long startTime;
    public static int popupX;
    public static int popupY;
    private boolean[] levelsCompleted;
    private boolean[] levelsUnlocked;
    public static boolean redrawAll;
    public static int frameCounter;
    public static byte inputMode;
    public static boolean[] cheatFlags;
    public int offsetX;
    public int offsetY;
    public static String[] levelNames;
    public static int fadeStep;
    public static int screenMode;
    public static int messageTimer;
    public Image splashImage;
    public short loadProgress = -1;
    public static int levelTotal;
    public static boolean inMainMenu;
    private int pauseMenuRows;
    private int pauseMenuColumns;
    private int pauseMenuCells;
    public static int menuWidth;
    private static byte[][] mainMenu;
    private Image splashBackground;
    private Image[] titleImages;
    public static byte screenState;
    public Image[] buttonImages;
    public int buttonHeight;
    public String[] wrappedLines;
    private int foundCell;
    private int fallbackCell;
    private static int conRecordSize;
    private static int optRecordSize;
    private static long minFrameTime;
    public int softKeyHeight;
    public static boolean soundEnabled;
    public static int languageIndex;
    public static int autoSaveCounter;
    public static boolean animationsEnabled;
    private int[][] cellGrid;
    public boolean initialized;
    public static String[][] strings;
    public boolean extraItemAlt;
    private long totalPlayTime;
    private static long frameTime;
    private static long updateTime;
    private long lastPlayTime;
    private long bestTime;
    private static long drawTime;
    private static long pauseTimer;
    private static long fadeFrameStart;
    private static long drawStart;
    private static long drawEnd;
    private static long frameStart;
    public static boolean messageShown;
    public static boolean vibrationEnabled;
    private byte messageId;
    private static int screenWidth;
    private static int halfWidth;

    private void animateKey(int action) {
        if (canScroll() && !pauseMenuOpen) {
            switch (action) {
                case 6:
                case 20:
                case 21:
                case 53:
                case 56:
                    {
                        scrollAnimating = true;
                        long startMillis;
                        long lastMillis = startMillis = System.currentTimeMillis();
                        // The loop runs until the position reaches the target exactly, which
                        // relies on approach landing on the target value.
                        while (scrollPosition != scrollTarget) {
                            long nowMillis = System.currentTimeMillis();
                            float speed;
                            float step = (speed = scrollSpeed / 200.0F) * (nowMillis - lastMillis);
                            // Settle the velocity first, then move towards the target
                            if (scrollVelocity != 0.0F) {
                                scrollVelocity = approach(scrollVelocity, 0.0F, step);
                            } else {
                                scrollPosition = approach(scrollPosition, scrollTarget, step);
                            }
                            lastMillis = nowMillis;
                            redraw();
                            try {
                                Thread.sleep(7L);
                            } catch (Exception e) {}
                        }
                        scrollAnimating = false;
                        // The position is reset to zero after the animation, so the target is only
                        // a temporary end point of each key press.
                        scrollPosition = 0.0F;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // While the board can scroll, navigation keys animate the scroll instead, and the soft-key
        // flash below is skipped.
        int keyIndex = 0;
        switch (action) {
            case 2:
            case 20:
            case 21:
            case 42:
            case 52:
            case 53:
                switch (screenState) {
                    case 10:
                        if (swapSoftKeys) {
                            keyIndex = 0;
                            break;
                        }
                        keyIndex = 1;
                        break;
                    default:
                        keyIndex = 0;
                        break;
                }
                break;
            case 5:
            case 22:
            case 35:
            case 54:
                keyIndex = 1;
                break;
            default:
                break;
        }
        switch (screenState) {
            case 10:
                // On screen 10 the right key is mapped to the left one when either forceLeftKey or
                // leftKeyOnly is set.
                if (!forceLeftKey && !leftKeyOnly) {
                    break;
                }
                keyIndex = 0;
                break;
            default:
                break;
        }
        // The flash lasts 210 ms and is cleared afterwards; in state 2 the left key flash is set
        // but not animated unless leftKeyInGame is true.
        softKeyFlash[keyIndex] = 210;
        if (screenState == 2 && keyIndex == 0 && !leftKeyInGame) {
            return;
        }
        long startMillis;
        long lastMillis = startMillis = System.currentTimeMillis();
        long nowMillis;
        while ((nowMillis = System.currentTimeMillis()) - startMillis < 210L) {
            updateKeyFlash((int) (nowMillis - lastMillis));
            lastMillis = nowMillis;
            redraw();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
        }
        softKeyFlash[keyIndex] = 0;
    }

    private void resetBoardState() {
        setBoardVisible(false);
        setHintVisible(false);
        clearSelection();
        setMoving(false);
        setGameMode(2, 0);
    }

    private void processGroup(int group) {
        int[] members = groupCells[group];
        int size = groupSizes[group];
        for (int n = 0; n < size; n++) {
            markCell(members[n]);
        }
    }

    /**
     * Saves happen at most every second call, and only from the main menu; any failure is ignored.
     */
    private static void autoSave() {
        if (autoSaveCounter < 2) {
            return;
        }
        autoSaveCounter = 0;
        boolean inMenu = inMainMenu;
        try {
            if (inMenu) {
                saveProgress();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void restartLevel() {
        restartCount++;
        stopAll();
        resetTimer();
        startLevel();
    }

    private final boolean loadData(byte record) {
        boolean loaded = false;
        switch (record) {
            case 0:
                // A missing options record counts as the first launch: defaults are set and
                // written at once so later loads find a record.
                if (!Util.openRecord("NLBLOCKWICK_opt", optRecordSize)) {
                    firstLaunch = true;
                    if (vibrationSupported) {
                        vibrationEnabled = true;
                    } else {
                        vibrationEnabled = false;
                    }
                    hintsEnabled = false;
                    languageIndex = Config.defaultLanguage;
                    highScores = new int[10];
                    saveData((byte) 0);
                    break;
                }
                tutorialShown = Util.readBoolean();
                animationsEnabled = Util.readBoolean();
                languageIndex = Util.readInt(1);
                vibrationEnabled = Util.readBoolean();
                hintsEnabled = Util.readBoolean();
                selectedLevel = Util.readInt(1);
                highScores = Util.readIntArray(10);
                // The unlocked and completed arrays are sized by levelTotal, which must match the
                // value used when the record was written.
                levelsUnlocked = Util.readBooleanArray(levelTotal);
                levelsCompleted = Util.readBooleanArray(levelTotal);
                totalPlayTime = Util.readLong(1L);
                bestTime = Util.readLong(1L);
                lastPlayTime = Util.readLong(1L);
                gamesPlayed = Util.readInt(1);
                bestScore = Util.readInt(1);
                restartCount = Util.readInt(1);
                unlockedCount = Util.readInt(1);
                Util.close();
                loaded = true;
                break;
            case 1:
                // Loading record 1 only removes the stored record; it reads nothing.
                if (Util.recordExists("NLBLOCKWICK_rec")) {
                    Util.deleteRecord("NLBLOCKWICK_rec");
                }
                loaded = true;
                break;
            case 3:
                if (Util.recordExists("NLBLOCKWICK_con")) {
                    Util.openRecord("NLBLOCKWICK_con", conRecordSize);
                    savedLevel = Util.readInt(1);
                    Util.close();
                    loaded = true;
                }
                break;
            default:
                break;
        }
        return loaded;
    }

    private final void saveData(byte record) {
        switch (record) {
            case 0:
                {
                    // Fields are written in the reverse of the order loadData reads them
                    Util.beginWrite(optRecordSize);
                    Util.write(Util.encodeInt(unlockedCount));
                    Util.write(Util.encodeInt(restartCount));
                    Util.write(Util.encodeInt(bestScore));
                    Util.write(Util.encodeInt(gamesPlayed));
                    Util.write(Util.encodeLong(lastPlayTime));
                    Util.write(Util.encodeLong(bestTime));
                    Util.write(Util.encodeLong(totalPlayTime));
                    Util.write(Util.encodeBooleans(levelsCompleted));
                    Util.write(Util.encodeBooleans(levelsUnlocked));
                    Util.write(Util.encodeInts(highScores));
                    Util.write(Util.encodeInt(selectedLevel));
                    Util.write(Util.encodeBoolean(hintsEnabled));
                    Util.write(Util.encodeBoolean(vibrationEnabled));
                    Util.write(Util.encodeInt(languageIndex));
                    Util.write(Util.encodeBoolean(animationsEnabled));
                    Util.write(Util.encodeBoolean(tutorialShown));
                    Util.saveRecord("NLBLOCKWICK_opt");
                    Util.close();
                    return;
                }
            case 1:
                Util.createRecord("NLBLOCKWICK_rec");
                return;
            case 3:
                {
                    Util.beginWrite(conRecordSize);
                    Util.write(Util.encodeInt(savedLevel));
                    Util.saveRecord("NLBLOCKWICK_con");
                    Util.close();
                    break;
                }
            default:
                break;
        }
    }

    private final boolean drawOrientationWarning(Graphics graphics, int backgroundColor, Font2 font) {
        int width = getWidth();
        int height = getHeight();
        int rotated;
        // The screen is turned when its sides match the layout's sides crosswise
        if ((rotated = Math.abs(getDesignWidth() - height) < Math.abs(getDesignWidth() - width)
                && Math.abs(getDesignHeight() - width) < Math.abs(getDesignHeight() - height) ? 1
                : 0) == 0) {
            return false;
        }
        int designWidth = getDesignWidth();
        int designHeight = getDesignHeight();
        if (wrappedLines == null || wrappedLines.length <= 0) {
            try {
                wrappedLines = Util.texts.wrap(Util.texts.get("rot_scr_err"), font, designWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        if (wrappedLines == null || wrappedLines.length <= 0) {
            try {
                wrappedLines = Util.texts.wrap("This screen orientation is not supported.  Please adjust your screen position to continue.",
                        font, designWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        graphics.setClip(0, 0, designWidth, designHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, designWidth, designHeight);
        if (wrappedLines != null) {
            int lineStep = font.getHeight() * 2;
            int y = designHeight - (lineStep * wrappedLines.length - (lineStep - (font.getHeight() - font.lineGap))) >> 1;
            for (int line = 0; line < wrappedLines.length; line++) {
                int x = designWidth - font.stringWidth(wrappedLines[line]) >> 1;
                font.drawString(graphics, wrappedLines[line], x, y, 20);
                y += lineStep;
            }
            return true;
        }
        return true;
    }

    public final void run() {
        initialized = false;
        quitRequested = false;
        initScreen();
        Addon.init(this, fonts[0]);
        addonEnabled = Addon.isActive();
        if (Addon.shouldExit()) {
            NET_Lizard.exit();
            return;
        }
        // The site link is taken from the SiteURL property first and from MIDlet-Info-URL only if
        // that is absent; with neither, the site entry is not added to the main menu.
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {}
        }
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {}
        }
        Splash.show(this, fonts[introFontIndex]);
        if (fadeEnabled) {
            try {
                fadeEnabled = supportsAlpha();
            } catch (Exception e) {
                fadeEnabled = false;
            }
        }
        loadResources();
        if (quitRequested) {
            return;
        }
        initGame();
        // On the first run all 32 levels are initialised and the options saved, skipping the intro
        // and resume steps.
        if (firstRun) {
            for (int level = 0; level < 32; level++) {
                initLevel(level);
            }
            saveData((byte) 0);
        } else {
            showIntro();
            if (quitRequested) {
                return;
            }
            boolean hasSaved;
            if (hasSaved = hasSavedGame()) {
                resumeSavedGame();
            }
        }
        if (soundSupported) {
            initSound();
        }
        splashBackground = null;
        titleImages = null;
        stopAll();
        inMainMenu = true;
        while (!quitRequested) {
            if (inMainMenu) {
                screenState = 1;
                showMainMenu();
            } else if (pauseMenuOpen) {
                screenState = 1;
                showPauseMenu();
            }
            screenState = 2;
            long lastMillis = System.currentTimeMillis();
            // One pass is a frame: input, update with elapsed milliseconds, draw, then a 7 ms
            // sleep and padding to minFrameTime.
            while (playing) {
                if (addonEnabled && Addon.update(inMainMenu)) {
                    returnToMainMenu();
                    menuCursor = 0;
                    playing = false;
                    inMainMenu = true;
                    break;
                }
                if (Addon.isBusy()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                }
                frameStart = System.currentTimeMillis();
                processInput();
                if (cursorResetPending) {
                    menuCursor = 0;
                    cursorResetPending = false;
                }
                // Input handling can end play, so the update and draw are skipped for that frame.
                if (!playing) {
                    break;
                }
                // While the addon blocks, frames skip the update, so lastMillis is not advanced
                // and the next update gets the whole gap.
                if (Addon.isBlocking()) {
                    continue;
                }
                long nowMillis = System.currentTimeMillis();
                update((int) (nowMillis - lastMillis));
                lastMillis = nowMillis;
                drawStart = System.currentTimeMillis();
                updateTime = drawStart - frameStart;
                redraw();
                drawEnd = System.currentTimeMillis();
                drawTime = drawEnd - drawStart;
                frameTime = drawEnd - frameStart;
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
                // Pad short frames up to the minimum frame time
                if (frameTime < minFrameTime) {
                    try {
                        Thread.sleep(minFrameTime - frameTime);
                    } catch (Exception e) {}
                    frameTime = minFrameTime;
                }
            }
        }
        shutdown();
        NET_Lizard.exit();
    }

    private void showPauseMenu() {
        menuCursor = 0;
        keyHandled = false;
        pauseMenuOpen = true;
        // Toggle items store 0 for on and 1 for off in their third byte.
        pauseMenu[1][2] = (byte) (soundEnabled ? 0 : 1);
        pauseMenu[18][2] = (byte) (touchControls ? 0 : 1);
        if (!soundSupported) {
            pauseMenu[13] = removeMenuItem(pauseMenu[13], 1);
        }
        if (!vibrationSupported) {
            pauseMenu[13] = removeMenuItem(pauseMenu[13], 18);
        }
        if (unlockedCount > 0) {
            int[] after = {2, 22, 1, 11, 7, 9};
            pauseMenu[0] = insertMenuItem(pauseMenu[0], 23, after);
        } else {
            pauseMenu[0] = removeMenuItem(pauseMenu[0], 23);
            // After the item is removed, a selection index past the new item count is reset to the
            // first item.
            if (pauseMenu[0][3] >= pauseMenu[0][2]) {
                pauseMenu[0][3] = 0;
            }
        }
        pauseMenuColumns = 3;
        pauseMenuRows = 2;
        pauseMenuCells = pauseMenuColumns * pauseMenuRows;
        // With more items than the 3x2 grid holds, an extra row is added and the cell count raised
        // to the item count.
        if (pauseMenuCells < pauseMenu[0][2]) {
            pauseMenuCells = pauseMenu[0][2];
            pauseMenuRows++;
        }
        pauseMenu[0] = removeMenuItem(pauseMenu[0], 14);
        int fontHeight = fonts[titleFontIndex].getHeight();
        int itemHeight;
        if (buttonImages != null && buttonImages[1] != null) {
            itemHeight = this.buttonHeight;
        } else {
            itemHeight = fontHeight << 1;
        }
        int itemGap = itemHeight >> 2;
        int menuW;
        // The menu width is kept between half the screen and the full screen.
        if ((menuW = menuWidth + (menuPadding << 1)) > screenWidth) {
            menuW = screenWidth;
        } else if (menuW < halfWidth) {
            menuW = halfWidth;
        }
        int menuLeft = halfWidth - (menuW >> 1);
        int menuH = menuBaseHeight + (screenHeight >> 3);
        int menuTop = screenHeight - menuH - softKeyHeight >> 1;
        openMenu(pauseMenu, strings[2], menuLeft, menuTop, menuW, menuH, itemHeight, itemGap, true);
        int stayInMenu = 1;
        if (levelCompleted) {
            messageId = 21;
            prepareMessage();
            showMessage();
        }
        int index = 0;
        while (true) {
            if (stayInMenu == 0) {
                closeMenu();
                levelCompleted = false;
                pauseMenuOpen = false;
                menuCursor = 0;
                return;
            }
            byte choice = runMenu();
            // The menu closes after any choice unless a branch sets stayInMenu back to 1.
            stayInMenu = 0;
            switch (choice) {
                case 3:
                    playing = true;
                    restartLevel();
                    continue;
                case 4:
                    showInGameHelp();
                    continue;
                case 5:
                    stopAll();
                    playing = false;
                    quitRequested = true;
                    // Quitting saves the continue record and then the options before releasing
                    // resources.
                    saveData((byte) 3);
                    saveData((byte) 0);
                    releaseResources();
                    continue;
                case 11:
                    selectLevel();
                    if (selectionCancelled) {
                        stayInMenu = 1;
                        resetBoardState();
                        continue;
                    }
                    playing = true;
                    savedLevel = getCurrentLevel();
                    startGame();
                    continue;
                case 15:
                    playing = true;
                    continue;
                case 27:
                    if (!hasHintAvailable()) {
                        messageId = 24;
                        prepareMessage();
                        showMessage();
                        stayInMenu = 1;
                        messageShown = true;
                        continue;
                    }
                    playing = true;
                    setGameState(4);
                    // The cursor is clamped because the hint state may point it outside the
                    // current board.
                    cursorIndex = clampCursor(cursorIndex);
                    continue;
                default:
                    playing = true;
                    continue;
            }
        }
    }

    private final void showInfoScreen() {
        infoVisible = true;
        screenState = 10;
        int fontHeight = fonts[titleFontIndex].getHeight();
        headerImageIndex = 4;
        int top = fontHeight + (fontHeight >> 1);
        if (headerImageIndex >= 0 && hasHeaderImage(headerImageIndex)) {
            top = headerImages[headerImageIndex].getHeight();
        }
        int width = screenWidth;
        int height = screenHeight - top - softKeyHeight;
        int left = screenWidth - width >> 1;
        openTextScreen(Util.decodeString(infoFileCodes), left, top, width, height, true, false, true, 256, true);
        runTextScreen();
        headerImageIndex = -1;
        // Each cheat flag set during the info screen unlocks its item and marks cheats as used.
        if (cheatFlags[0]) {
            cheatsUsed = true;
            unlockFirst = true;
        }
        if (cheatFlags[1]) {
            cheatsUsed = true;
            unlockSecond = true;
        }
        if (cheatFlags[2]) {
            cheatsUsed = true;
            unlockThird = true;
        }
        restoreMenu();
        screenState = 1;
        infoVisible = false;
    }

    private final void fade(int step) {
        if (!fadeEnabled) {
            return;
        }
        if (step > 0) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        // The loop stops once alpha leaves 0..255, so a step of zero never ends; a positive step
        // fades from 255 down, a negative one from 0 up.
        while (fadeAlpha >= 0 && fadeAlpha <= 255) {
            fadeFrameStart = System.currentTimeMillis();
            fadeAlpha -= step;
            redraw();
            long nowMillis;
            // Each fade frame is padded to at least 50 ms.
            if ((nowMillis = System.currentTimeMillis()) - fadeFrameStart < 50L) {
                try {
                    Thread.sleep(50L - (nowMillis - fadeFrameStart));
                } catch (Exception e) {}
            }
        }
    }

    private void showMainMenu() {
        inMainMenu = true;
        Addon.update(inMainMenu);
        menuCursor = 0;
        keyHandled = false;
        if (fadeEnabled) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        setupMainMenu();
        mainMenu[8][2] = (byte) (soundEnabled ? 0 : 1);
        mainMenu[9][2] = (byte) (vibrationEnabled ? 0 : 1);
        mainMenu[33][2] = (byte) (hintsEnabled ? 1 : 0);
        mainMenu[37][2] = (byte) (touchControls ? 0 : 1);
        if (!soundSupported) {
            mainMenu[1] = removeMenuItem(mainMenu[1], 8);
        }
        if (!vibrationSupported) {
            mainMenu[1] = removeMenuItem(mainMenu[1], 9);
        }
        if (!hintsAvailable) {
            hintsEnabled = false;
            mainMenu[1] = removeMenuItem(mainMenu[1], 33);
        }
        if (addonEnabled) {
            int[] after = {18, 43};
            mainMenu[0] = insertMenuItem(mainMenu[0], 27, after);
        } else {
            mainMenu[0] = removeMenuItem(mainMenu[0], 27);
        }
        if (siteUrl != null) {
            int[] after = {18, 43, 27};
            mainMenu[0] = insertMenuItem(mainMenu[0], 28, after);
        }
        if (Addon.hasMenuItem()) {
            int[] after = {18, 43, 27, 28};
            mainMenu[0] = insertMenuItem(mainMenu[0], 38, after);
        }
        boolean hasContinue;
        // Continue is offered only when its record exists and the addon is not active.
        if ((hasContinue = Util.recordExists("NLBLOCKWICK_con")) && !addonEnabled) {
            int[] after = {8, 33, 9, 21};
            mainMenu[1] = insertMenuItem(mainMenu[1], 25, after);
        }
        if (extraItemEnabled) {
            int[] after = {11, 18, 43, 27, 28, 6};
            if (extraItemAlt) {
                mainMenu[0] = insertMenuItem(mainMenu[0], 29, after);
            } else {
                mainMenu[0] = insertMenuItem(mainMenu[0], 15, after);
            }
        }
        int fontHeight = fonts[menuFontIndex].getHeight();
        int itemHeight;
        if (buttonImages != null && buttonImages[1] != null) {
            itemHeight = this.buttonHeight;
        } else {
            itemHeight = fontHeight << 1;
        }
        int itemGap = itemHeight >> 2;
        int menuLeft = screenWidth / 3 >> 1;
        int menuW = screenWidth - (menuLeft << 1);
        int menuH = screenHeight - (softKeyHeight << 1);
        int menuTop = screenHeight - menuH - softKeyHeight >> 1;
        if (titleImages != null && titleImages[0] != null) {
            menuH = screenHeight - titleImages[0].getHeight() - softKeyHeight;
            menuTop = titleImages[0].getHeight();
        }
        if (landscape) {
            menuH = screenHeight;
            menuTop = screenHeight - menuH >> 1;
        }
        openMenu(mainMenu, strings[1], menuLeft, menuTop, menuW, menuH, itemHeight, itemGap, false);
        while (true) {
            if (!inMainMenu) {
                closeMenu();
                return;
            }
            byte choice;
            switch (choice = runMenu()) {
                case 11:
                case 18:
                    {
                        loadData((byte) 3);
                        selectLevel();
                        if (selectionCancelled) {
                            setupMainMenu();
                            continue;
                        }
                        inMainMenu = false;
                        playing = true;
                        savedLevel = getCurrentLevel();
                        startGame();
                        continue;
                    }
                case 12:
                    {
                        screenState = 10;
                        String helpName = "h";
                        if (touchControls) {
                            helpName = new StringBuffer().append(helpName).append("1").toString();
                        }
                        int helpFontHeight = fonts[titleFontIndex].getHeight();
                        headerImageIndex = 3;
                        int helpTop = helpFontHeight + (helpFontHeight >> 1);
                        if (headerImageIndex >= 0 && hasHeaderImage(headerImageIndex)) {
                            helpTop = headerImages[headerImageIndex].getHeight();
                        }
                        int helpWidth = screenWidth;
                        int helpHeight = screenHeight - helpTop - softKeyHeight;
                        openTextScreen(helpName, screenWidth - helpWidth >> 1, helpTop, helpWidth, helpHeight, true, false, true, 256, true);
                        runTextScreen();
                        headerImageIndex = -1;
                        restoreMenu();
                        screenState = 1;
                        continue;
                    }
                case 13:
                    showInfoScreen();
                    continue;
                case 14:
                    playing = false;
                    inMainMenu = false;
                    quitRequested = true;
                    saveData((byte) 0);
                    continue;
                case 15:
                    showExtra();
                    continue;
                case 20:
                    showRecords();
                    setupMainMenu();
                    continue;
                case 22:
                    {
                        // After progress is cleared the continue entry is removed and the start
                        // entry inserted at the front.
                        clearProgress();
                        mainMenu[1] = removeMenuItem(mainMenu[1], 25);
                        int[] after = {-1};
                        mainMenu[0] = insertMenuItem(mainMenu[0], 18, after);
                        messageId = 1;
                        showMessage();
                        awaitMessage();
                        continue;
                    }
                case 27:
                    openAddon();
                    continue;
                case 28:
                    openSite();
                    continue;
                case 29:
                    showExtraAlt();
                    continue;
                case 38:
                    continue;
                case 43:
                    selectLevel();
                    if (!selectionCancelled) {
                        inMainMenu = false;
                        playing = true;
                        startGame();
                    }
                    continue;
                default:
                    playing = false;
                    inMainMenu = false;
                    continue;
            }
        }
    }

    private void requestPauseMenu() {
        levelCompleted = true;
        pauseTimer = 0L;
        pauseMenuOpen = true;
        playing = false;
    }

    private void showLoadingScreen() {
        loadProgress = 0;
        try {
            splashImage = Util.loadImage(Util.decodeString(splashCodes));
        } catch (Exception e) {}
        long startMillis;
        long lastMillis = startMillis = System.currentTimeMillis();
        // Spread the progress over about four seconds
        int stepDelay = 4000 / ((screenWidth >> 2) - loadProgress);
        // Progress is counted in quarter-widths of the screen, and each step also initialises the
        // level with the same index.
        while (loadProgress < screenWidth >> 2) {
            initLevel(loadProgress);
            redraw();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
            loadProgress++;
            long nowMillis;
            if ((nowMillis = System.currentTimeMillis()) - lastMillis < stepDelay) {
                try {
                    Thread.sleep(stepDelay - (nowMillis - lastMillis));
                } catch (Exception e) {}
            }
            lastMillis = nowMillis;
        }
        // Setting progress to the full width marks loading as finished for the drawing code.
        loadProgress = (short) screenWidth;
        splashImage = null;
    }

    public final void redraw() {
        updateScreenSize();
        // Orientation is recomputed on every redraw so layout code sees the current screen shape.
        landscape = screenWidth > screenHeight;
        repaint();
        serviceRepaints();
    }

    private void moveCursor(int dx, int dy) {
        foundCell = -1;
        fallbackCell = -1;
        boolean found = false;
        beginSearch(cursorIndex, dx, dy);
        int firstPass = 1;
        // Moves right or down start with the adjacent-cell pass; moves left or up use only the
        // second, distance-based pass.
        if (dx > 0 || dy > 0) {
            firstPass = 0;
        }
        for (int pass = firstPass; pass < 2; pass++) {
            if (foundCell >= 0) {
                return;
            }
            for (int n = 0; n < selectedCount; n++) {
                Cell cell;
                int column = (cell = cells[selectedCells[n]]).column;
                int row = cell.row;
                int distance = 1;
                while (!found) {
                    column += dx;
                    row += dy;
                    // The scan from each selected cell stops at the grid edge.
                    if (column < 0 || row < 0 || column >= gridCols || row >= gridRows) {
                        break;
                    }
                    if (pass == 0) {
                        found = checkCell(column, row, dx, 1, 1);
                        continue;
                    }
                    distance++;
                    found = checkCell(column, row, dx, 2, distance);
                }
            }
            // When no exact match is found, the fallback candidate is used.
            if (foundCell < 0 && fallbackCell >= 0) {
                foundCell = fallbackCell;
            }
            if (foundCell >= 0) {
                cursorIndex = foundCell;
            }
        }
    }
}
