import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int fadeAlpha;
    private Cell[] cells;
    public static int frameCount;
    public static int cellHeight;
    public static int cellWidth;
    public static boolean isPaused;
    public static boolean isActive;
    public static boolean isLevelDone;
    public static boolean showDebugInfo;
    public static boolean panMode;
    public static boolean isMenuOpen;
    public static byte menuFontId;
    public static byte fontIndex;
    public static int gridRows;
    public static int boardBottom;
    public static int gridCols;
    public static int boardRight;
    public static boolean flagged;
    public static boolean running = true;
    public static boolean isReady = false;
    public static boolean optionEnabled;
    public static final int[] blockXOffsets;
    public static final int[] blockYOffsets;
    public static final int[] blockWidths;
    public static final int[] blockHeights;
    public static final int[] tileColors;
    public static final int[] tileScores;
    public static final int[] rowSteps;
    public static final int[] colSteps;
    public static String statusText;
    private int dragOffsetX;
    private int dragOffsetY;
    private int[] groupSizes;
    private int animCount;
    public static boolean inputBlocked;
    public static int selectedLevel;
    public static int[][] levelData;
    public static int scrollDirection;
    private boolean checkFade;
    public static boolean hideCursor;
    public static boolean showCredits;
    private boolean isCleared;
    public static boolean groupMoved;
    private boolean fixDraw;
    public static boolean clearScreen;
    public static boolean memoryMeasured;
    public static boolean boardLocked;
    public static int tickCount;
    public static int[] scoreTable;
    public static boolean exitRequested;
    public static boolean resourcesLoaded;
    private int tolerance;
    public static BitmapFont[] fonts;
    public static long freeMemory;
    public Graphics offscreenGraphics;
    public static int bestScore;
    private int[][] isArcade;
    private static int screenHeight;
    private static int centerY;
    private int moveCount2;
    public static long elapsedTime;
    private int activeRow;
    private int activeGroup;
    public static int[] highScores;
    private float scrollPos2;
    public static int pendingAction;
    public static boolean menuUpdated;
    public static boolean flagCheck;
    public int scrollStep;
    public static int currentTrack;
    public static int resizeMode;
    public static int barHeight;
    public static int barProgress;
    public static int spinnerFrame;
    public static String loadingText;
    public static long lastSpinnerTime;
    public static int barWidth;
    public static int barX;
    public static int barY;
    public static String[] labels;
    public static int menuStyle;
    public static int maxLabelWidth;
    public Image logoImage;
    private static Image titleImage;
    private static int titleHeight;
    private static int titleWidth;
    public short m_scrollOffset = -1;
    private Image softImages;
    private int colCount;
    private int rowTotal;
    public static boolean hidden;
    private static Random random;
    public static boolean repaintDone;
    public static byte buttonStyle;
    public static byte nextScreen;
    public static boolean keyHeld;
    public static boolean keyPressed;
    public static boolean keyBlocked;
    private int lastGroupKey;
    public static boolean autoUnblock;
    public Image offscreenImage;
    public int bufferMode;
    public Image[] cellImages;
    public static int pointerY;
    public static int pointerX;
    private Image[] iconImages;
    public int levelNumber;
    public static int levelIndex;
    public static boolean isMusicOn;
    public static int soundLock;
    public boolean paintSuspended;
    public static String[][] strings;
    private long cooldownTime;
    private static long totalAlloc;
    private static long peakAlloc;
    private static long idleSince;
    public static long totalMem;
    private boolean keyScrolled;
    private int lastTick2;
    private int lastTick;
    public static boolean messageConfirmed;
    private byte[][] actionMatrix;
    private boolean canExit;
    private byte windowStart;
    private byte spawnColumn;
    private byte itemWidth;
    private byte windowSize;
    private static int screenWidth;
    private static int centerX;

    /**
     * Runs the menu loop until an entry ends it; returns that entry's id, or -1 on back.
     */
    private final byte gameLoop() {
        long lastTime = System.currentTimeMillis();
        while (true) {
            GameUtil.poll();
            long now;
            // Elapsed time is measured between loop passes, so the 43 ms delay at the end plus the
            // work in between sets the tick size seen by the effect and timer updates.
            long elapsed = (now = System.currentTimeMillis()) - lastTime;
            lastTime = now;
            tickCount++;
            updateEffects(elapsed);
            updateTimers(elapsed);
            updateAnimations();
            processPointer(pointerX, pointerY);
            // In grid layouts the select-forward codes 6 and 56 are rewritten to 53, so that key
            // acts as confirm rather than as a move when no exit is pending.
            if (isGridLayout() && !exitRequested && (pendingAction == 6 || pendingAction == 56)) {
                pendingAction = 53;
            }
            // Screen 24 with an exit pending has a board-like selection, so the touched row is
            // looked up on every pass before the key is handled.
            if (exitRequested && spawnColumn == 24) {
                findTouchedRow(true);
            }
            // The nested labels route each key code: breaking to moveBack runs the backward-move
            // code, breaking to moveForward runs the forward-move code, and breaking to handled
            // skips both.
            handled: {
                moveBack: {
                    moveForward: {
                        menuSwitch: switch (pendingAction) {
                            case 1:
                            case 50:
                                break moveBack;
                            case 2:
                            case 52:
                                // In the special state only screen 24 with an exit pending reacts,
                                // moving the selection one column left; every other screen ignores
                                // the key.
                                if (isSpecialState()) {
                                    if (exitRequested && spawnColumn == 24) {
                                        moveSelection(-1, 0);
                                        pendingAction = 0;
                                    }
                                    break handled;
                                }
                                // Outside grid layouts an option entry may consume left or right
                                // itself; only when applyOption returns false does the key fall
                                // through to the backward move.
                                if (!isGridLayout() && applyOption()) {
                                    pendingAction = 0;
                                    break handled;
                                }
                                break moveBack;
                            case 5:
                            case 54:
                                if (isSpecialState()) {
                                    if (exitRequested && spawnColumn == 24) {
                                        moveSelection(1, 0);
                                        pendingAction = 0;
                                    }
                                    break handled;
                                }
                                if (!isGridLayout() && applyOption()) {
                                    pendingAction = 0;
                                    break handled;
                                }
                                break moveForward;
                            case 6:
                            case 56:
                                break moveForward;
                            case 20:
                            case 21:
                            case 42:
                            case 53:
                                {
                                    // Codes 20, 21, 42 and 53 are confirm keys; the pending action
                                    // is cleared first so the same confirm is not handled again on
                                    // the next pass.
                                    onMenuKey(pendingAction);
                                    pendingAction = 0;
                                    if (isSpecialState()) {
                                        itemWidth = 0;
                                    }
                                    // On screen 24 a confirm that cannot place the held group
                                    // drops it through commitMove and clears the active row
                                    // instead of opening an entry.
                                    if (exitRequested && spawnColumn == 24 && !canPlaceGroup()) {
                                        commitMove(0);
                                        activeRow = -1;
                                        pendingAction = 0;
                                        break handled;
                                    }
                                    // Column 3 of each matrix row stores the last selected index,
                                    // so returning to this screen restores the cursor position.
                                    actionMatrix[spawnColumn][3] = itemWidth;
                                    byte entry;
                                    // Entry ids at or past the matrix length are not submenus, so
                                    // they leave the loop and are returned to the caller as the
                                    // chosen id.
                                    if ((entry = actionMatrix[spawnColumn][itemWidth + 4]) >= actionMatrix.length) {
                                        return entry;
                                    }
                                    // Column 0 of an entry row holds its kind: 1 ends the loop
                                    // when column 2 is non-zero, 2 toggles an option when column 3
                                    // is non-zero, and 3 opens the submenu whose index is in
                                    // column 2.
                                    switch (actionMatrix[entry][0]) {
                                        case 1:
                                            if (actionMatrix[entry][2] != 0) {
                                                return entry;
                                            }
                                            break;
                                        case 2:
                                            {
                                                if (actionMatrix[entry][3] == 0) {
                                                    break;
                                                }
                                                applyOption();
                                                break;
                                            }
                                        case 3:
                                            if (actionMatrix[entry][3] == 0) {
                                                break;
                                            }
                                            // Leaving a submenu resets its stored cursor, but
                                            // screen 0 keeps its own so the root menu reopens on
                                            // the same item.
                                            if (spawnColumn > 0) {
                                                actionMatrix[spawnColumn][3] = 0;
                                            }
                                            spawnColumn = actionMatrix[entry][2];
                                            // A target submenu with no positive stored index
                                            // starts at item 0; otherwise the saved index is
                                            // restored.
                                            if (spawnColumn != 0 && actionMatrix[spawnColumn][3] <= 0) {
                                                actionMatrix[spawnColumn][3] = 0;
                                                itemWidth = 0;
                                                break menuSwitch;
                                            }
                                            itemWidth = actionMatrix[spawnColumn][3];
                                            break menuSwitch;
                                        default:
                                            break;
                                    }
                                    break handled;
                                }
                            case 22:
                            case 35:
                                onMenuKey(pendingAction);
                                pendingAction = 0;
                                // Back with canExit set: the listed screens return -1 only once
                                // the board is cleared, otherwise they fall back to screen 0;
                                // screen 26 goes back to screen 24, and any other screen ends the
                                // loop with -1.
                                if (canExit) {
                                    switch (spawnColumn) {
                                        case 6:
                                        case 8:
                                        case 13:
                                        case 21:
                                        case 24:
                                            if (isCleared) {
                                                return -1;
                                            }
                                            spawnColumn = 0;
                                            break;
                                        case 26:
                                            activeRow = -1;
                                            spawnColumn = 24;
                                            break;
                                        default:
                                            return -1;
                                    }
                                } else {
                                    // Without canExit, back steps up a fixed parent chain: 0 goes
                                    // to 3, the listed screens go to 0, 23 goes to 1, and the rest
                                    // stay put.
                                    switch (spawnColumn) {
                                        case 0:
                                            spawnColumn = 3;
                                            break;
                                        case 1:
                                        case 3:
                                        case 17:
                                        case 19:
                                        case 30:
                                            spawnColumn = 0;
                                            break;
                                        case 23:
                                            spawnColumn = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // After a screen change the cursor is reloaded from the new
                                // screen's stored index in column 3.
                                itemWidth = actionMatrix[spawnColumn][3];
                                break;
                            default:
                                break handled;
                        }
                        // Only a screen switch reaches here; the menu contents and layout are
                        // rebuilt before the frame is drawn.
                        refreshMenu();
                        updateMenuLayout();
                        break handled;
                    }
                    if (isSpecialState()) {
                        if (exitRequested && spawnColumn == 24) {
                            moveSelection(0, 1);
                            pendingAction = 0;
                        }
                        break handled;
                    }
                    if (isGridLayout()) {
                        if (pendingAction != 6 && pendingAction != 56) {
                            if (exitRequested) {
                                // A seven-item grid has no regular column structure, so its moves
                                // go through stepSpecialLayout instead of modulo arithmetic.
                                if (rowTotal == 7) {
                                    stepSpecialLayout(5);
                                } else {
                                    itemWidth++;
                                    // Right wraps within the current row. For example, with
                                    // colCount 3 and itemWidth 2, the step gives 3, which is
                                    // divisible by 3, so it goes back to 0.
                                    if (itemWidth % colCount == 0) {
                                        itemWidth -= colCount;
                                    }
                                }
                            } else {
                                itemWidth++;
                                // Without a pending exit, the grid acts as a carousel: the index
                                // wraps over the item count in column 2 and the scroll position
                                // moves by one step.
                                if (itemWidth >= actionMatrix[spawnColumn][2]) {
                                    itemWidth = 0;
                                }
                                scrollPos2 += (float) scrollStep;
                            }
                        } else if (exitRequested) {
                            if (rowTotal == 7) {
                                stepSpecialLayout(6);
                            } else {
                                // Down moves one whole row and wraps over rowTotal. For example,
                                // with colCount 3 and rowTotal 9, item 7 goes to 10, which wraps
                                // to 1.
                                itemWidth += colCount;
                                if (itemWidth >= rowTotal) {
                                    itemWidth -= rowTotal;
                                }
                            }
                        }
                        pendingAction = 0;
                        break handled;
                    }
                    if (!isListMenu()) {
                        break handled;
                    }
                    scrollDirection = 2;
                    itemWidth++;
                    // Past the last item the list wraps to the top and the visible window restarts
                    // there; the grid check keeps the cursor on the last item instead.
                    if (itemWidth >= actionMatrix[spawnColumn][2]) {
                        if (isGridLayout()) {
                            itemWidth--;
                            break handled;
                        }
                        itemWidth -= actionMatrix[spawnColumn][2];
                        windowStart = itemWidth;
                        break handled;
                    }
                    // When the cursor passes the bottom of the visible window, the window scrolls
                    // by one line so the cursor stays shown.
                    if (itemWidth - windowStart >= windowSize) {
                        windowStart++;
                    }
                    break handled;
                }
                if (isSpecialState()) {
                    if (exitRequested && spawnColumn == 24) {
                        moveSelection(0, -1);
                        pendingAction = 0;
                    }
                } else if (isGridLayout()) {
                    if (pendingAction != 1 && pendingAction != 50) {
                        if (exitRequested) {
                            if (rowTotal == 7) {
                                stepSpecialLayout(2);
                            } else {
                                itemWidth--;
                                // Left wraps within the row: leaving the first column adds
                                // colCount. For example, with colCount 3, item 3 becomes 2,
                                // (2+1)%3 is 0, so it goes to 5.
                                if ((itemWidth + 1) % colCount == 0) {
                                    itemWidth += colCount;
                                }
                            }
                        } else {
                            itemWidth--;
                            if (itemWidth < 0) {
                                itemWidth = (byte) (actionMatrix[spawnColumn][2] - 1);
                            }
                            scrollPos2 -= (float) scrollStep;
                        }
                    } else if (exitRequested) {
                        if (rowTotal == 7) {
                            stepSpecialLayout(1);
                        } else {
                            // Up moves one row and wraps by rowTotal, mirroring the down move.
                            itemWidth -= colCount;
                            if (itemWidth < 0) {
                                itemWidth += rowTotal;
                            }
                        }
                    }
                    pendingAction = 0;
                } else if (isListMenu()) {
                    scrollDirection = -2;
                    itemWidth--;
                    if (itemWidth < 0) {
                        itemWidth += actionMatrix[spawnColumn][2];
                        // Wrapping from the top to the last item puts that item at the bottom of
                        // the window, clamped at 0 when the list is shorter than the window.
                        windowStart = (byte) (itemWidth - windowSize + 1);
                        if (windowStart < 0) {
                            windowStart = 0;
                        }
                    } else if (itemWidth < windowStart) {
                        windowStart--;
                    }
                }
            }
            menuUpdated = true;
            // flagCheck and keyBlocked drop whatever key is still pending, so it is not acted on
            // after the frame.
            if (flagCheck) {
                pendingAction = 0;
                flagCheck = false;
            }
            if (keyBlocked) {
                pendingAction = 0;
            }
            refresh();
            // The fixed 43 ms delay caps the loop at about 23 passes per second.
            GameUtil.delay(43L);
        }
    }

    private void loadGame() {
        // Old image arrays are released before clearCaches so their memory can be reclaimed before
        // new graphics load.
        softImages = null;
        cellImages = null;
        iconImages = null;
        clearCaches();
        resetLoader();
        showCredits = true;
        // buttonStyle 5 selects the loading screen in paintScene; showCredits makes it draw the
        // progress bar instead of the spinner.
        nextScreen = 1;
        buttonStyle = 5;
        // The bar is 2 pixels high and spans the full width along the bottom edge of the screen.
        setLoadingBar(9, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
        advanceLoading(1);
        loadGraphics();
        advanceLoading(1);
        // A saved game is restored before fonts and texts load, so levelNumber holds the saved
        // level by the time toLevelIndex reads it.
        if (loadSavedGame(true)) {
            restoreGame(false);
        }
        advanceLoading(1);
        loadFonts();
        advanceLoading(1);
        loadTexts();
        levelIndex = toLevelIndex(levelNumber);
        setupBoard(true);
        loadSprites();
        advanceLoading(1);
        buildLevel(true);
        advanceLoading(1);
        loadBackground();
        advanceLoading(1);
        initLayout(1, 0);
        advanceLoading(1);
        playRandomTrack();
        advanceLoading(1);
        // Switching to style 1 hands drawing over to the menu once every resource step has
        // finished.
        buttonStyle = 1;
        nextScreen = -1;
        finishLoading();
        showCredits = false;
    }

    /**
     * With no group held this moves the cursor; while a group is held it becomes a one-cell sprite
     * offset in the step's direction.
     */
    private void moveSelection(int columnStep, int rowStep) {
        if (activeRow < 0) {
            moveCursor(columnStep, rowStep);
            return;
        }
        dragOffsetX = columnStep * cellWidth;
        dragOffsetY = rowStep * cellHeight;
        snapSprite(activeRow);
    }

    /**
     * Moves the selection inside the seven-cell layout in the given direction.
     */
    private void stepSpecialLayout(int direction) {
        // Directions 1, 2, 5 and 6 are up, left, right and down, as sent by gameLoop. Item 6
        // stands apart from the regular cells and has special jump rules.
        switch (direction) {
            case 1:
                switch (itemWidth) {
                    case 0:
                    case 2:
                        itemWidth += colCount;
                        return;
                    case 1:
                        itemWidth = 6;
                        return;
                    case 6:
                        // Up from item 6 goes to the cell at 6 - (colCount - 1).
                        itemWidth -= colCount - 1;
                        return;
                    default:
                        itemWidth -= colCount;
                        return;
                }
            case 2:
                switch (itemWidth) {
                    case 0:
                    case 3:
                        itemWidth += colCount - 1;
                        return;
                    case 6:
                        return;
                    default:
                        itemWidth--;
                        return;
                }
            case 5:
                switch (itemWidth) {
                    case 2:
                    case 5:
                        itemWidth -= colCount - 1;
                        return;
                    case 6:
                        return;
                    default:
                        itemWidth++;
                        return;
                }
            case 6:
                switch (itemWidth) {
                    case 3:
                    case 5:
                        itemWidth = 6;
                        return;
                    case 4:
                        itemWidth += colCount - 1;
                        return;
                    case 6:
                        itemWidth = 1;
                        return;
                    default:
                        itemWidth += colCount;
                        return;
                }
            default:
                break;
        }
    }

    private void moveGroup(int group, int shiftX, int shiftY) {
        // isArcade[group] lists the cell indices of the group; only the first groupSizes[group]
        // entries are used.
        for (int index = groupSizes[group] - 1; index >= 0; index--) {
            Cell cell = cells[isArcade[group][index]];
            cell.shiftX += (float) shiftX;
            cell.shiftY += (float) shiftY;
        }
    }

    private void placeGroup(int group, int x, int y) {
        for (int index = groupSizes[group] - 1; index >= 0; index--) {
            Cell cell;
            (cell = cells[isArcade[group][index]]).shiftX = cell.posX - x;
            cell.shiftY = cell.posY - y;
            cell.posX = x;
            cell.posY = y;
        }
    }

    private static void playRandomTrack() {
        if (!hidden && soundLock == 0) {
            // Math.abs is needed because nextInt % 4 can be negative; the result picks sound 0 to
            // 3.
            dispatchCommand(Math.abs(random.nextInt() % 4));
            return;
        }
    }

    /**
     * The copy is filled black first, so transparent pixels of the source come out black in the
     * new image.
     */
    private static Image copyImage(Image source) {
        if (source == null) {
            return null;
        }
        Image copy;
        Graphics graphics;
        (graphics = (copy = Image.createImage(source.getWidth(), source.getHeight())).getGraphics()).setColor(0);
        graphics.fillRect(0, 0, source.getWidth(), source.getHeight());
        graphics.drawImage(source, 0, 0, 20);
        return copy;
    }

    private void scrollByKey(int key) {
        // keyScrolled limits panning to one view step until it is reset, even if the key is held.
        if (panMode && !keyScrolled) {
            keyScrolled = true;
            switch (key) {
                case 97:
                    lastTick2 += viewWidth();
                    // The horizontal offset stays between viewWidth - screenWidth and 0, so the
                    // translated view never passes the scene edges.
                    if (lastTick2 > 0) {
                        lastTick2 = 0;
                        return;
                    }
                    break;
                case 100:
                    lastTick2 -= viewWidth();
                    if (lastTick2 < viewWidth() - screenWidth) {
                        lastTick2 = viewWidth() - screenWidth;
                    }
                    break;
                case 115:
                    lastTick -= viewHeight();
                    if (lastTick < viewHeight() - screenHeight) {
                        lastTick = viewHeight() - screenHeight;
                        return;
                    }
                    break;
                case 119:
                    lastTick += viewHeight();
                    if (lastTick > 0) {
                        lastTick = 0;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static String levelLabel(int level) {
        // The label shows the level one-based. For example, level 0 is shown as number 1.
        return new StringBuffer().append(strings[0][4]).append(" ").append(level + 1).toString();
    }

    public static final void clearKeyFlags() {
        // keyHeld is cleared only for a blocked key, so a key held normally keeps repeating.
        if (keyBlocked) {
            keyHeld = false;
        }
        keyPressed = false;
        keyBlocked = false;
        repaintDone = true;
        if (autoUnblock) {
            inputBlocked = false;
        }
    }

    public final void paint(Graphics graphics) {
        if (paintSuspended) {
            return;
        }
        try {
            if (panMode) {
                graphics.translate(lastTick2, lastTick);
            }
            // A negative bufferMode means not decided yet; an offscreen buffer is used only when
            // one is needed and the platform does not double-buffer.
            if (bufferMode < 0) {
                bufferMode = 0;
                if (needsBuffer() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }
            if (bufferMode > 0) {
                if (offscreenImage == null) {
                    offscreenImage = Image.createImage(screenWidth, screenHeight);
                }
                if (offscreenGraphics == null) {
                    offscreenGraphics = offscreenImage.getGraphics();
                }
                renderFrame(offscreenGraphics);
                graphics.drawImage(offscreenImage, 0, 0, 20);
                return;
            }
            renderFrame(graphics);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void renderFrame(Graphics graphics) {
        if (paintSuspended) {
            return;
        }
        if (drawRotateNotice(graphics, 16777215, fonts[0])) {
            return;
        }
        paintScene(graphics);
        // Key flags are reset only after a frame is actually drawn, so presses are not lost while
        // the rotate notice is showing.
        clearKeyFlags();
    }

    private void paintScene(Graphics graphics) {
        try {
            if (InputHandler.draw(graphics)) {
                return;
            }
            if (SoftKeyHandler.draw(graphics)) {
                return;
            }
            if (clearScreen) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                clearScreen = false;
                return;
            }
            switch (buttonStyle) {
                case 1:
                    if (exitRequested) {
                        drawFrame(graphics);
                    }
                    drawMenu(graphics);
                    break;
                case 2:
                    drawFrame(graphics);
                    break;
                case 3:
                    // At full fade the panel would be fully covered anyway, so drawing is skipped.
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    drawOptionPanel(graphics, fixDraw);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 4:
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    fillPanel(graphics, 0, 0, screenWidth, screenHeight, 36303);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 5:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawLoadingScreen(graphics);
                    break;
                case 6:
                    drawSplash(graphics);
                    break;
                case 8:
                    fillPanel(graphics, 0, 0, screenWidth, screenHeight, 36303);
                    drawMessageBox(graphics);
                    // A tap anywhere on a message box confirms it, the same as the 53 key.
                    if (inRect(0, 0, screenWidth, screenHeight)) {
                        pendingAction = 53;
                        messageConfirmed = true;
                    }
                    break;
                case 9:
                    drawTitle(graphics);
                    break;
                case 10:
                    paintText(graphics);
                    break;
                case 11:
                    {
                        drawScreen(graphics);
                        int font = fontFor(menuFontId);
                        int lineHeight = fonts[font].height();
                        int spacing = fonts[font].lineSpacing;
                        int count = labels.length;
                        // The margin is two line heights on each side of the text block.
                        int margin = lineHeight << 1;
                        // Starting at -spacing leaves spacing only between lines. For example, 3
                        // lines of height 10 with spacing 2 give 34.
                        int textHeight = -spacing;
                        for (int index = 0; index < count; index++) {
                            textHeight += lineHeight + spacing;
                        }
                        int boxWidth = maxLabelWidth + (margin << 1);
                        int boxHeight = textHeight + (margin << 1);
                        int minHeight = 0;
                        // The box is at least one eighth of the screen height tall.
                        if (0 < screenHeight >> 3) {
                            minHeight = screenHeight >> 3;
                        }
                        if (boxHeight < minHeight) {
                            boxHeight = minHeight;
                        }
                        drawBox(graphics, screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1, boxWidth, boxHeight);
                        int textY = centerY - (boxHeight >> 1) + margin + (lineHeight >> 1);
                        for (int index = 0; index < count; index++) {
                            fonts[font].drawString(graphics, labels[index], centerX, textY, 3);
                            textY += lineHeight + spacing;
                        }
                        break;
                    }
                case 12:
                    if (strings != null) {
                        drawText(graphics, strings[0][8]);
                    }
                    break;
                case 13:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (m_scrollOffset > 0 && m_scrollOffset < screenWidth) {
                        if (logoImage != null) {
                            graphics.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1),
                                    screenHeight - (screenHeight >> 3) - (logoImage.getHeight() >> 1), 20);
                        }
                        graphics.setColor(185, 185, 185);
                        graphics.fillRect((screenWidth >> 1) - (m_scrollOffset >> 1) - (m_scrollOffset >> 2),
                                screenHeight - (screenHeight >> 4), m_scrollOffset + (m_scrollOffset >> 1),
                                screenHeight > 320 ? 2 : 1);
                        // Each step subtracts 640/offset, so after offset pixels the 740 start
                        // drops to about 100; the >>2 maps this to grey levels from about 185 down
                        // to 25, matching the central bar.
                        int redStep = 640 / m_scrollOffset;
                        int greenStep = 640 / m_scrollOffset;
                        int blueStep = 640 / m_scrollOffset;
                        int red = 740;
                        int green = 740;
                        int blue = 740;
                        // Fades the bar out to both sides
                        for (short offset = 0; offset < m_scrollOffset; offset++) {
                            red -= redStep;
                            green -= greenStep;
                            blue -= blueStep;
                            graphics.setColor(red >> 2, green >> 2, blue >> 2);
                            graphics.fillRect((screenWidth >> 1) - (m_scrollOffset >> 1) - offset - 1,
                                    screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                            graphics.fillRect((screenWidth >> 1) + (m_scrollOffset >> 1) + offset,
                                    screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                        }
                    }
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    if (titleImage != null) {
                        graphics.drawImage(titleImage, centerX, centerY, 3);
                    }
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        // The fade covers only the title image's area, not the whole screen.
                        BaseCanvas.fillAlpha(graphics, centerX - (titleWidth >> 1), centerY - (titleHeight >> 1),
                                titleWidth, titleHeight, 0, fadeAlpha);
                    }
                    break;
                case 16:
                    drawGrid(graphics);
                    break;
                default:
                    break;
            }
            if (showDebugInfo) {
                graphics.setColor(0);
                int panelWidth = centerX - (screenWidth >> 3);
                graphics.setClip(0, 0, panelWidth, 100);
                graphics.fillRect(0, 0, panelWidth, 100);
                graphics.setColor(16711680);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawString(new StringBuffer().append("P: ").append(peakAlloc).toString(), 0, 0, 20);
                graphics.drawString(new StringBuffer().append("M: ").append(totalAlloc).toString(), 0, 20, 20);
                // Calling gc before reading freeMemory makes the used value leave out garbage;
                // this runs on every debug frame.
                Runtime.getRuntime().gc();
                freeMemory = Runtime.getRuntime().freeMemory();
                if (!memoryMeasured) {
                    // Total memory is sampled once, so later used values are measured against the
                    // first reading.
                    totalMem = Runtime.getRuntime().totalMemory();
                    memoryMeasured = true;
                }
                long used = totalMem - freeMemory;
                System.out.println(new StringBuffer().append("Use: ").append(used).append(" = Total: ").append(totalMem)
                        .toString());
                graphics.drawString(new StringBuffer().append("U=").append(used).append(";T=").append(totalMem).toString(), 0,
                        40, 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearKeyFlags();
    }

    private final void drawLoadingScreen(Graphics graphics) {
        // In resizeMode 0 with loading text set, only the text is drawn, two font heights above
        // the bottom.
        if (resizeMode == 0 && loadingText != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            fonts[fontIndex].drawString(graphics, loadingText, screenWidth >> 1,
                    screenHeight - fonts[fontIndex].height() - fonts[fontIndex].height(), 17);
            return;
        }
        if (showCredits) {
            graphics.setClip(barX, barY, barWidth, barHeight);
            graphics.setColor(2727424);
            graphics.fillRect(barX, barY, barWidth, barHeight);
            graphics.setColor(16774912);
            graphics.fillRect(barX, barY, barProgress, barHeight);
            return;
        }
        drawSpinner(graphics, spinnerFrame);
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        long now;
        // Keeps spinner frames at least 150 ms apart
        if ((now = System.currentTimeMillis()) - lastSpinnerTime <= 150L) {
            try {
                Thread.sleep(150L - (now - lastSpinnerTime));
            } catch (Exception e) {}
        }
        lastSpinnerTime = now;
    }

    /**
     * Moves value toward target by step without overshooting; equal values are moved up by step
     * and then clamped, which returns target.
     */
    private static float approachValue(float value, float target, float step) {
        float result;
        if (value > target) {
            if ((result = value - step) < target) {
                result = target;
            }
        } else if ((result = value + step) > target) {
            result = target;
        }
        return result;
    }

    public final int clampToward(int value, int speed, int target) {
        // The value snaps to target once it lands within tolerance on either side, so it settles
        // instead of oscillating.
        if (value != target && (value -= pickLevel(value - target, speed)) > target - tolerance && value < target + tolerance) {
            value = target;
        }
        return value;
    }

    private void dispatchIndex(int track, boolean useCurrent) {
        if (!hidden && soundLock == 0) {
            if (isMusicOn) {
                // The player is created lazily on the first music request.
                if (ResourceLoader.player == null) {
                    prepareSound();
                    ResourceLoader.init(NET_Lizard.instance);
                }
                if (useCurrent) {
                    track = currentTrack;
                }
                ResourceLoader.playMusic(track);
            }
            return;
        }
    }

    private static void dispatchCommand(int sound) {
        if (!hidden && soundLock == 0) {
            if (!isMusicOn) {
                return;
            }
            if (ResourceLoader.player == null) {
                ResourceLoader.init(NET_Lizard.instance);
                // The sound bank is loaded only once, together with the first player.
                if (ResourceLoader.soundBank == null) {
                    ResourceLoader.loadSounds();
                }
            }
            ResourceLoader.playSound(sound);
            return;
        }
    }

    public final void pointerDragged(int x, int y) {
        handleDrag(x, y);
    }

    private static void handleDrag(int x, int y) {
        dispatchPointer(x, y, false, false, true);
    }

    public final void pointerPressed(int x, int y) {
        handlePress(x, y);
    }

    private static void handlePress(int x, int y) {
        dispatchPointer(x, y, true, false, false);
    }

    public final void pointerReleased(int x, int y) {
        handleRelease(x, y);
    }

    private static void handleRelease(int x, int y) {
        dispatchPointer(x, y, false, true, false);
    }

    private void resetState() {
        checkFade = false;
        moveCount2 = 0;
        lastGroupKey = -1;
        resetGroups();
        activeGroup = 0;
        // The 600 ms cooldown after a reset stops input from acting right away.
        cooldownTime = 600L;
        animCount = 0;
        activeRow = -1;
        elapsedTime = 0L;
        idleSince = 0L;
        hideCursor = false;
        groupMoved = false;
    }

    private void toggleSelection() {
        if (activeRow < 0) {
            // Locked groups cannot be picked up; the check uses the group's first cell.
            if (cells[isArcade[activeGroup][0]].locked) {
                return;
            }
            activeRow = activeGroup;
            beginDrag();
            centerOn(activeRow, cellHeight >> 1);
            // The held group's cells are taken off the board while dragging and are put back by
            // settleGroup on the next toggle.
            removeCells(activeRow);
            return;
        }
        settleGroup(activeRow);
        activeRow = -1;
    }
}
