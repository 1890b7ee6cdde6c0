import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private Cell[] cells;
    public static int state;
    public static int lastIndex;
    public static boolean advanced;
    public static boolean isPaused;
    public static boolean isActive;
    public static boolean hintShown;
    public static byte bodyFontIndex;
    public static byte defaultPage;
    public static byte fontIndex;
    public static int nameIdx;
    public static int menuPage;
    public static int difficulty;
    public static boolean demoMode;
    public static final int[] levelTable;
    public static final int[] frameColors;
    public static final int[] hintSlots;
    public static int levelCount;
    public static int cursorRow;
    public static int cursorCol;
    public static int frameTick;
    public static int rowSpacing;
    public static int[] arrowFrames;
    public static int arrowFrameWidth;
    public static Image[] arrowImages;
    public static int elapsedBlocks;
    public static boolean cheatEnabled;
    private static boolean focusLocked;
    private boolean scrolling;
    public static boolean hasScrollbar;
    public static boolean closing;
    private boolean busy;
    public static boolean finished;
    private boolean hasNextOption;
    public static boolean gameOver;
    public static boolean fixedLayout;
    public static boolean hintsEnabled;
    public static boolean inputLocked;
    private boolean keyPending;
    private boolean hasFocusB;
    private boolean hasFocusA;
    private boolean hasFocusC;
    public static boolean hasMenu;
    public static boolean allowRestart;
    private int loadHeight;
    private int loadWidth;
    private int[] cachedIndices;
    private int areaHeight;
    private Image backBuffer;
    private Image[] cursorImages;
    private int cursorDx;
    private int cursorDy;
    public static boolean moved;
    private int hintIndex;
    public static int tickCount;
    public static int boardBottom;
    public static int boardRight;
    public static int barReveal;
    private int idleTicks;
    public static int[] cooldowns;
    public static int actionCount;
    public static boolean exitRequested;
    private int cursorFrame;
    public static int comboCount;
    private int themeIndex;
    public static int lineOffset;
    public static int lastVisible;
    public static Font2[] fonts;
    private static boolean pendingDraw;
    public static String placeholderToken;
    private static int screenHeight;
    public int[] cellsA;
    private int activeSpriteIndex;
    private int indentLevel;
    private int focusSlotA;
    private int focusSlotB;
    private int focusSlotC;
    private int portraitIndex;
    private int optionIndex;
    private int itemCount;
    public static int pendingAction;
    public static int[] cheatKeys;
    public static boolean keyHandled;
    public static boolean keyReleasePending;
    public Image[] iconImages;
    public static int slotLimit;
    public static int frameStart;
    public static int menuRow;
    public static int menuColumn;
    private boolean[] disabledFlags;
    public static boolean isCentered;
    public static int scrollSpeed;
    public static boolean[] buttonStates;
    public int borderBottom;
    public static boolean isSoundOn;
    private float scrollY;
    private float dropSpeed;
    public static int boxHeight;
    public static int[] levelSizes;
    public static long bestMillis;
    public static int bannerState;
    public static boolean bonusFlag;
    public static int baseFont;
    public static String[] labels;
    public static int[] bonusTable2;
    public static int saveCount;
    public static int scrollPos;
    public static int scrollDelta;
    public static int targetScroll;
    public static int scrollVelocity;
    public static int boxWidth;
    public static int bonusScore;
    public static int layoutRows;
    public static int textX;
    public static int textY;
    public static int boxX;
    public static int boxY;
    public static int maxScroll;
    public static int minScroll;
    public static int leftPad;
    public static int iconSpace;
    public static int rightPad;
    public static int lineHeight;
    private int[] btnData;
    private Image iconSheet;
    public static int bonusCount;
    public static boolean isLevelDone;
    public static int cellWidthCfg;
    public static int cellHeightCfg;
    public static byte screenMode;
    public static byte cursorMode;
    public static boolean applyScroll;
    private int cursorTargetX;
    private int cursorTargetY;
    public static int highScore;
    public static int cellTotal;
    public static int offsetX;
    public static int offsetY;
    public int cellHeight;
    public static Image iconImage;
    public static int iconY;
    public static int iconBarHeight;
    public static int iconClipWidth;
    public static int iconClipHeight;
    public static int iconClipX;
    public static int iconClipY;
    public Image[] cellImages;
    private int[][] layouts;
    private int[] blockDefault;
    private Image[] bgImages;
    private int sliceImageHeight;
    private int sliceAreaHeight;
    private int[][] board;
    private static long idleSince;
    private boolean isStarted;
    private byte[][] actionMatrix;
    private boolean isMirrored;
    private byte currentLevel;
    private static int screenWidth;
    public static int baseOffset;
    public static int anchorOffset;

    private boolean isCursorMoved() {
        if (activeSpriteIndex < 0) {
            return false;
        } else {
            Cell c = cells[activeSpriteIndex];
            int centerX = getCenterX();
            int centerY = getCenterY();
            int x2 = centerX + c.originX + c.shiftX;
            int y2 = centerY + c.originY + c.shiftY;
            // The cursor counts as moved whenever the sprite's current offset position differs
            // from the stored target.
            if (x2 + cursorDx == cursorTargetX && y2 + cursorDy == cursorTargetY) {
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean hasFrames() {
        // Only slots 0 and 4 are required. Other cursor images may be null.
        if (cursorImages == null || cursorImages[4] == null || cursorImages[0] == null) {
            return false;
        } else {
            return true;
        }
    }

    private final boolean isLoading() {
        // Each cursor mode needs its own focus flag and a slot within 0 to slotLimit, inclusive.
        if (cursorMode == 2 && hasFocusB && focusSlotA >= 0 && focusSlotA <= slotLimit) {
            return true;
        } else if (cursorMode == 1 && hasFocusA && focusSlotB >= 0 && focusSlotB <= slotLimit) {
            return true;
        } else if (cursorMode == 6 && hasFocusC && focusSlotC >= 0 && focusSlotC <= slotLimit) {
            return true;
        } else {
            return false;
        }
    }

    private final boolean isSpecialState() {
        if (isMirrored) {
            switch (currentLevel) {
                case 6:
                    return true;
                case 8:
                    return true;
                case 21:
                    return true;
                case 24:
                    return true;
                case 26:
                    return true;
                default:
                    break;
            }
        } else {
            switch (currentLevel) {
                case 3:
                    return true;
                case 23:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private final boolean canConfirm() {
        if (!hasMainImage()) {
            return false;
        } else if (cellImages == null || cellImages[0] == null || cellImages[1] == null) {
            return false;
        } else if (isMirrored) {
            if (currentLevel == 0) {
                return true;
            } else {
                return false;
            }
        } else if (currentLevel != 0 && currentLevel != 1) {
            return false;
        } else {
            return true;
        }
    }

    private boolean hasMainImage() {
        if (iconSheet == null) {
            return false;
        }
        return true;
    }

    public final boolean hasPortrait(int index) {
        if (iconImages != null && iconImages[index] != null) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isCellPositive(int column, int row, int[][] grid) {
        // Out-of-range coordinates count as not positive instead of throwing. Rows may have
        // different lengths.
        if (row >= 0 && column >= 0 && row < grid.length && column < grid[row].length) {
            if (grid[row][column] > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isExiting() {
        if (exitRequested && (currentLevel == 24 || currentLevel == 26)) {
            return true;
        } else {
            return false;
        }
    }

    private final boolean isEndState(int option) {
        // Columns from 4 onward hold the next-state index for each option. Column 0 of the target
        // row marks an end state with value 2.
        byte target = actionMatrix[currentLevel][option + 4];
        if (actionMatrix[target][0] == 2) {
            return true;
        } else {
            return false;
        }
    }

    private final void handlePendingAction() {
        keyHandled = true;
        switch (pendingAction) {
            case 1:
            case 50:
                if (finished) {
                    if (optionIndex > 0) {
                        optionIndex--;
                    }
                    pendingAction = 0;
                    return;
                }
                moveSelection(0, -1);
                pendingAction = 0;
                return;
            case 2:
            case 52:
                if (finished) {
                    if (optionIndex > 0) {
                        optionIndex--;
                    }
                    pendingAction = 0;
                    return;
                }
                moveSelection(-1, 0);
                pendingAction = 0;
                return;
            case 5:
            case 54:
                if (finished) {
                    if (optionIndex < itemCount - 1) {
                        optionIndex++;
                    }
                    pendingAction = 0;
                    return;
                }
                moveSelection(1, 0);
                pendingAction = 0;
                return;
            case 6:
            case 56:
                if (finished) {
                    if (optionIndex < itemCount - 1) {
                        optionIndex++;
                    }
                    pendingAction = 0;
                    return;
                }
                moveSelection(0, 1);
                pendingAction = 0;
                return;
            case 21:
            case 42:
                if (!finished) {
                    handleKey(pendingAction);
                    enterGame();
                    pendingAction = 0;
                    return;
                }
                // falls through to the confirm handling when the menu is open
            case 20:
            case 53:
                if (finished) {
                    boolean leaveMenu = false;
                    // With no cells the confirm is swallowed and the menu stays open.
                    if (cellTotal == 0) {
                        pendingAction = 0;
                        return;
                    }
                    handleKey(pendingAction);
                    finished = false;
                    switch (optionIndex) {
                        case 0:
                            resetGame();
                            break;
                        case 1:
                            nextTurn();
                            break;
                        case 2:
                            if (hintsEnabled) {
                                // The next combo is allowed only when it is in range and unlocked,
                                // or when advanced is set. Otherwise the menu is left.
                                if (comboCount + 1 < bonusCount && (disabledFlags[comboCount + 1] || advanced)) {
                                    comboCount++;
                                    nextLevel();
                                    break;
                                }
                                leaveMenu = true;
                            } else {
                                leaveMenu = true;
                            }
                            break;
                        case 3:
                            // Option 3 leaves the menu. It only falls into the empty default.
                            leaveMenu = true;
                        default:
                            break;
                    }
                    if (leaveMenu) {
                        runGameLoop();
                        if (hasNextOption) {
                            finished = true;
                            initScreen();
                        } else {
                            isLevelDone = false;
                            pendingDraw = true;
                            comboCount = calcBonusTotal();
                            nextLevel();
                        }
                    }
                    pendingAction = 0;
                    return;
                } else {
                    toggleSelection();
                    pendingAction = 0;
                    return;
                }
            case 22:
            case 35:
                handleKey(pendingAction);
                if (finished) {
                    runGameLoop();
                    if (hasNextOption) {
                        initScreen();
                    } else {
                        finished = false;
                        isLevelDone = false;
                        pendingDraw = true;
                        comboCount = calcBonusTotal();
                        nextLevel();
                    }
                    pendingAction = 0;
                    return;
                } else {
                    // Back outside the menu resets the idle timestamp and asks to exit without
                    // redrawing.
                    idleSince = 0L;
                    exitRequested = true;
                    pendingDraw = false;
                    pendingAction = 0;
                    return;
                }
            case 48:
                pendingAction = 0;
                return;
            case 49:
                pendingAction = 0;
                return;
            case 51:
                if (isActive) {
                    hintsEnabled = true;
                    prepareScores();
                }
                pendingAction = 0;
                return;
            case 55:
                if (isActive && comboCount > 0) {
                    comboCount--;
                    nextLevel();
                }
                pendingAction = 0;
                return;
            case 57:
                // Combo stepping is clamped to 0 through bonusCount - 1 and only works while
                // active.
                if (isActive && comboCount < bonusCount - 1) {
                    comboCount++;
                    nextLevel();
                }
                pendingAction = 0;
                return;
            default:
                break;
        }
    }

    private boolean isIdleTimeout() {
        boolean expired;
        label16:
        {
            // Every call counts a tick. It returns true when a key arrived since the last call,
            // which consumes that flag, or once more than 6 ticks have passed since the last key
            // press.
            idleTicks++;
            if (keyPending) {
                keyPending = false;
            } else {
                if (idleTicks <= 6) {
                    expired = false;
                    break label16;
                }
            }
            expired = true;
        }
        return expired;
    }

    public final void keyPressed(int keyCode) {
        scrollByKey(keyCode);
        idleTicks = 0;
        keyPending = true;
        focusLocked = true;
        try {
            keyCode = BaseCanvas.translateKey(keyCode);
        } catch (Exception div) {
        }
        pollSave();
        if (InputHandler.handlePress(keyCode)) {
            return;
        }
        if (SoftKeyHandler.handlePress(keyCode)) {
            return;
        }

        switch (screenMode) {
            case 10:
                if (cheatEnabled) {
                    long now;
                    // shift the key history and append the new key
                    if ((now = System.currentTimeMillis()) - GameScreen.bestMillis > 1000L) {
                        int i = 0;
                        while (i < cheatKeys.length - 1) {
                            cheatKeys[i] = cheatKeys[i + 1];
                            i++;
                        }
                        cheatKeys[cheatKeys.length - 1] = keyCode;
                    }
                    checkCheatCode();
                }
                break;

            default:
                break;
        }

        pendingAction = keyCode;
        keyHandled = false;
    }

    public final void keyReleased(int keyCode) {
        isStarted = false;
        try {
            BaseCanvas.translateKey(keyCode);
        } catch (Exception div) {
        }
        if (InputHandler.handleRelease()) {
            return;
        }
        if (SoftKeyHandler.handleRelease()) {
            return;
        } else if (keyHandled) {
            pendingAction = 0;
            return;
        } else {
            keyReleasePending = true;
            return;
        }
    }

    public static final int getDefaultLevel() {
        return 1;
    }

    /**
     * Sets up the dialog box geometry and text layout, then the scroll range. The order matters:
     * computeLineSlots needs the labels from prepareText, and setScrollBounds needs saveCount and
     * bonusScore.
     */
    private final void openDialog(String text, int x, int y, int width, int height, boolean withScrollbar, boolean showFirstLine, boolean autoScroll, int speed, boolean localized) {
        reloadAssets();
        pendingAction = 0;
        scrollY = 0.0F;
        scrollVelocity = 0;
        baseFont = defaultPage;
        loadScrollBody();
        int barWidth = 4;
        if (iconImage != null) {
            barWidth = iconImage.getWidth();
        }
        iconSpace = cellWidthCfg + cellHeightCfg;
        rightPad = withScrollbar ? iconSpace + barWidth : iconSpace;
        // leftPad and lineHeight both take the current font height. bonusScore, the visible text
        // height, is the box height minus both.
        leftPad = lineHeight = fonts[fontIndex].getHeight();
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        textX = x + iconSpace;
        textY = boxY + lineHeight;
        // layoutRows is the text column width in pixels, not a row count. It is passed to wrap as
        // the line width.
        layoutRows = width - iconSpace - rightPad;
        bonusScore = boxHeight - lineHeight - leftPad;
        bonusFlag = showFirstLine;
        isSoundOn = localized;
        prepareText(text, isSoundOn);
        computeLineSlots();
        targetScroll = toFixed(fonts[baseFont].getHeight() + (fonts[baseFont].getHeight() >> 1));
        // In fixed or busy layouts, text shorter than the visible area never scrolls and gets no
        // scrollbar.
        if ((fixedLayout || busy) && saveCount < bonusScore) {
            autoScroll = false;
            withScrollbar = false;
        }

        // text fits: shrink the box around it and center it vertically
        if (!autoScroll) {
            resetTransition(3);
            int textHeight;
            bonusScore = textHeight = saveCount;
            // Centers the text block on screen and rebuilds the box around it with one lineHeight
            // above and leftPad below.
            textY = (screenHeight - bonusScore) >> 1;
            boxY = textY - lineHeight;
            boxHeight = bonusScore + lineHeight + leftPad;
        }

        isCentered = autoScroll;
        scrollSpeed = speed;
        setScrollBounds(isCentered);
        hasScrollbar = withScrollbar;
        if (hasScrollbar) {
            // The default thumb height is one eighth of the visible text height. An icon image's
            // own height replaces it.
            iconBarHeight = bonusScore >> 3;
            if (iconImage != null) {
                iconBarHeight = iconImage.getHeight();
            }
            iconClipWidth = barWidth;
            // The scrollbar sits centered in the right padding, to the right of the text column.
            iconClipX = textX + layoutRows + ((rightPad - barWidth) >> 1);
            iconClipY = textY;
            iconClipHeight = bonusScore;
            barReveal = 0;
        }

        boolean[] cleared;
        buttonStates = cleared = new boolean[]{false, false, false, false};
    }

    /**
     * Builds per-line heights and their sum, saveCount, which drives the scroll range and the fit
     * test. If labels is null it returns early and keeps the previous tables.
     */
    private void computeLineSlots() {
        if (labels == null) {
            return;
        }
        bonusTable2 = new int[labels.length];
        // levelSizes is refilled with -1 for every level each time a dialog opens.
        levelSizes = new int[levelCount];
        for (int i = levelCount - 1; i >= 0; i--) {
            levelSizes[i] = -1;
        }
        for (int line = 0; line < labels.length; line++) {
            // In busy mode with an indent, line 0 is the "\r\n" added by prepareText. It holds the
            // icon, so it takes cellHeight.
            if (line == 0 && busy && indentLevel >= 1) {
                bonusTable2[line] = cellHeight;
            } else if (labels[line].startsWith("00000")) {
                bonusTable2[line] = fonts[bodyFontIndex].getHeight();
            } else {
                bonusTable2[line] = fonts[baseFont].getHeight();
            }
        }
        saveCount = 0;
        int first = 0;
        // When the first line is hidden, its height is left out of saveCount, matching paintText,
        // which starts drawing at line 1.
        if (bonusFlag) {
            first = 0;
        } else {
            first = 1;
        }
        for (int line = first; line < bonusTable2.length; line++) {
            saveCount += bonusTable2[line];
        }
    }

    private void prepareText(String source, boolean localized) {
        labels = null;
        Object scratch = null;
        String text;
        if (localized) {
            text = GameUtil.text.translate(source);
        } else {
            text = source;
        }
        // On the closing screen the first placeholderToken is replaced with highScore. The text
        // must contain the token, or indexOf gives -1 and substring throws.
        if (closing) {
            int start = text.indexOf(placeholderToken);
            int length = placeholderToken.length();
            text = new StringBuffer().append(text.substring(0, start)).append(highScore).append(text.substring(start + length, text.length())).toString();
        }
        // In busy mode a blank first line is added to make room for the icon row. At indent 2 the
        // token is replaced with hintIndex and must also be present.
        if (busy && indentLevel >= 1) {
            text = new StringBuffer().append("\r\n").append(text).toString();
            if (indentLevel == 2) {
                int start = text.indexOf(placeholderToken);
                int length = placeholderToken.length();
                text = new StringBuffer().append(text.substring(0, start)).append(hintIndex).append(text.substring(start + length, text.length())).toString();
            }
        }
        labels = GameUtil.text.wrap(text, fonts[baseFont], layoutRows, true);
        // bannerState holds the wrapped line count that paintText loops over.
        bannerState = labels.length;
    }

    private final void paintText(Graphics g) {
        int dx = offsetX;
        int dy = offsetY - (int) scrollY;
        paintBackground(g, dx, dy);
        paintIcon(g, dx, dy);
        int x = textX + dx;
        // Lines start at the bottom of the visible area and move up as scrollPos grows. Min scroll
        // equal to bonusScore puts the first line at textY.
        int lineY = textY + dy + bonusScore - ((scrollPos + scrollDelta) >> 8);
        int first = bonusFlag ? 0 : 1;
        int lineCount = bannerState;
        int bottom = textY + dy + bonusScore;
        if (isCentered) {
            g.setClip(textX + dx, textY + dy, layoutRows, bonusScore);
        }
        Object scratch = null;
        int anchor = 6;
        if (busy) {
            anchor = 3;
            x += layoutRows >> 1;
        }
        for (int line = first; line < lineCount; line++) {
            // Only lines overlapping the visible band from textY to bottom are drawn. lineY still
            // advances for skipped lines, so later lines keep their place.
            if (bonusTable2 != null && line < bonusTable2.length && labels != null && line < labels.length && lineY >= textY + dy - bonusTable2[line] && lineY <= bottom && labels[line] != null) {
                String label = labels[line];
                int lineX = x;
                if (line == 0 && busy && indentLevel >= 1) {
                    drawHighlight(g, -1, lineX, lineY + (bonusTable2[line] >> 1) + (cellHeight >> 1), 0, false, false);
                    drawSprite(g, iconSheet, btnData, 11, lineX, lineY + (bonusTable2[line] >> 1), 3);
                } else if (label.endsWith("00000")) {
                    // the marker suffix is replaced by the score value
                    String prefix = label.substring(0, label.length() - 5);
                    fonts[baseFont].drawString(g, prefix, lineX, lineY + (bonusTable2[line] >> 1), 6);
                    int valueX = lineX + fonts[bodyFontIndex].stringWidth(prefix);
                    fonts[baseFont].drawString(g, new StringBuffer().append(highScore).append("").toString(), valueX, lineY + (bonusTable2[line] >> 1), 6);
                } else {
                    fonts[baseFont].drawString(g, label, lineX, lineY + (bonusTable2[line] >> 1), anchor);
                }
            }
            lineY += bonusTable2[line];
        }
    }

    private final int runModalLoop() {
        int lastKey = 0;
        long frameTime = 33L;
        int running = 1;
        pendingAction = 0;
        flushFrame();
        long lastTime = System.currentTimeMillis();
        while (running != 0) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            lastTime = now;
            tickCount++;
            blockTick();
            advanceRotation((int) elapsed);
            targetScroll = approachValue(targetScroll, 2, 0);
            iconY = iconClipY;
            // The thumb position maps the scroll pixel range onto the track height minus the
            // thumb. For example, min 0, max 200, pos 100, track 80, thumb 16 gives iconY = clipY
            // + 32. The guard avoids dividing by zero when min equals max.
            if (maxScroll - minScroll != 0) {
                iconY += ((scrollPos >> 8) - minScroll) * (iconClipHeight - iconBarHeight) / (maxScroll - minScroll);
            }
            GameUtil.tick();
            lastKey = pendingAction;
            boolean holdScroll = false;
            switch (pendingAction) {
                case 1:
                case 50:
                    // Up and down set elapsedBlocks to -2 or +2 even without a scrollbar. Velocity
                    // only changes when the scrollbar is shown.
                    elapsedBlocks = -2;
                    if (hasScrollbar) {
                        scrollVelocity -= 256;
                        // Upward speed is capped at 1280 plus scrollSpeed (5 px/frame beyond the
                        // auto-scroll), which offsets the constant downward auto-scroll step.
                        // Downward speed is capped at plain 1280.
                        if (scrollVelocity < -1280 - scrollSpeed) {
                            scrollVelocity = -1280 - scrollSpeed;
                        }
                    }
                    break;
                case 2:
                case 52:
                    // Left and right freeze the automatic step for this frame only; key velocity
                    // still applies.
                    holdScroll = true;
                    break;
                case 5:
                case 54:
                    holdScroll = true;
                    break;
                case 6:
                case 56:
                    elapsedBlocks = 2;
                    if (hasScrollbar) {
                        scrollVelocity += 256;
                        if (scrollVelocity > 1280) {
                            scrollVelocity = 1280;
                        }
                    }
                    break;
                // With the cheat enabled, key 35 neither ends the loop nor clears pendingAction.
                // Otherwise it falls into the confirm keys below.
                case 35:
                    if (cheatEnabled) {
                        break;
                    }
                case 20:
                case 21:
                case 22:
                case 42:
                case 53:
                    handleKey(pendingAction);
                    if (!cheatEnabled || pendingAction != 35) {
                        if (closing) {
                            // On the closing screen, gameOver records how the dialog was left:
                            // keys 22 and 35 clear it, every other confirm key sets it.
                            if (pendingAction != 22 && pendingAction != 35) {
                                gameOver = true;
                            } else {
                                gameOver = false;
                            }
                        }
                        pendingAction = 0;
                        running = 0;
                    }
                    break;
                default:
                    break;
            }

            int upper = maxScroll;
            int lower = minScroll;
            int step;
            int overflowTarget;
            int underflowTarget;
            // auto-scrolling text wraps around, otherwise the position is clamped
            if (isCentered) {
                step = scrollSpeed;
                overflowTarget = 0;
                underflowTarget = 0;
            } else {
                step = 0;
                overflowTarget = upper;
                underflowTarget = lower;
            }
            if (holdScroll) {
                step = 0;
            }

            // Scroll positions are 8.8 fixed point: scrollPos >> 8 is the pixel offset and 256 is
            // one pixel per frame. Auto-scroll speed and key velocity add together here, so a held
            // key speeds up or slows the crawl.
            scrollPos += step + scrollVelocity;
            // Out of range above maxScroll, auto-scrolling text restarts at 0 while static text
            // pins to maxScroll; the two checks run in order, so a range with upper below lower
            // ends on the lower target.
            if (scrollPos >> 8 > upper) {
                scrollPos = overflowTarget << 8;
            }
            if (scrollPos >> 8 < lower) {
                scrollPos = underflowTarget << 8;
            }
            // Key velocity decays by 128 per frame toward zero. Every step is a multiple of 128,
            // so it lands exactly on 0 and never oscillates around it.
            if (scrollVelocity != 0) {
                if (scrollVelocity < 0) {
                    scrollVelocity += 128;
                } else {
                    scrollVelocity -= 128;
                }
            }

            keyHandled = true;
            // A key released before this frame handled it is cleared only now. A quick tap still
            // gets exactly one frame of action.
            if (keyReleasePending) {
                pendingAction = 0;
                keyReleasePending = false;
            }
            flushFrame();
            GameUtil.sleepFrame(frameTime);
        }
        // After the loop ends, the dialog slides down by screenHeight/80 pixels per millisecond of
        // frame time until scrollY reaches dropSpeed. This only runs while scrolling is set.
        float dropStep = GameScreen.screenHeight / 80.0F;
        while (scrolling) {
            scrollY += dropStep * (float) frameTime;
            if (scrollY >= dropSpeed) {
                scrolling = false;
            }
            flushFrame();
            GameUtil.sleepFrame(frameTime);
        }
        // This returns the key that was pending on the last frame, not pendingAction, which the
        // confirm branch has already cleared.
        return lastKey;
    }

    public static void paintIcon(Graphics g, int dx, int dy) {
        if (!hasScrollbar) {
            return;
        }
        boolean revealed = true;
        if (barReveal < iconClipHeight) {
            revealed = false;
            barReveal += iconClipHeight >> 4;
            if (barReveal > iconClipHeight) {
                barReveal = iconClipHeight;
            }
        }
        int visible = barReveal < iconClipHeight ? barReveal : iconClipHeight;
        if (isLevelDone) {
            visible = iconClipHeight;
            revealed = true;
        }
        // The clip grows from the middle outward. Each frame reveals a sixteenth of the track
        // until full, and isLevelDone shows it at once. The thumb is drawn only when fully
        // revealed.
        int margin = iconClipHeight - visible >> 1;
        int x = iconClipX + dx;
        int clipY = iconClipY + dy;
        int thumbY = iconY + dy;
        g.setClip(x, clipY + margin, iconClipWidth, visible);
        if (revealed) {
            if (iconImage != null) {
                g.drawImage(iconImage, x + (iconClipWidth >> 1), thumbY, 17);
                return;
            }
            // With no icon image, the thumb is a 4-pixel-wide bar with rounded ends: the outer
            // columns are one pixel shorter at each end.
            g.setColor(6516174);
            g.fillRect(x, thumbY + 1, 1, iconBarHeight - 2);
            g.fillRect(x + 1, thumbY, 1, iconBarHeight);
            g.fillRect(x + 2, thumbY, 1, iconBarHeight);
            g.fillRect(x + 3, thumbY + 1, 1, iconBarHeight - 2);
        }
    }

    /**
     * Auto-scroll runs from 0 to the visible height plus text height, so text crawls fully in and
     * out. Static text runs from bonusScore until the last line, one base-font height from the
     * end, is at the top. The position always starts at the minimum.
     */
    private static void setScrollBounds(boolean centered) {
        if (centered) {
            minScroll = 0;
            maxScroll = bonusScore + saveCount;
        } else {
            minScroll = bonusScore;
            maxScroll = bonusScore + saveCount - fonts[baseFont].getHeight();
        }
        scrollPos = minScroll << 8;
    }

    private final void paintBackground(Graphics g, int dx, int dy) {
        if (fixedLayout || busy || closing) {
            paintBackdrop(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            fillPanel(g, boxX + dx, boxY + dy, boxWidth, boxHeight);
            if (closing) {
                drawSoftKeys(g, 0, 1);
            } else {
                drawSoftKeys(g, 0, -1);
            }
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(14861418);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawScreen(g);
            int titleFont = findLastLoaded((int) fontIndex);
            int centerX = screenWidth >> 1;
            int titleHeight = fonts[titleFont].getHeight() + (fonts[titleFont].getHeight() >> 1);
            int titleY = titleHeight >> 1;
            fillPanel(g, boxX, boxY, boxWidth, boxHeight);
            if (portraitIndex >= 0 && hasPortrait(portraitIndex)) {
                int portraitHeight = iconImages[portraitIndex].getHeight();
                int portraitY = portraitHeight >> 1;
                g.drawImage(iconImages[portraitIndex], centerX, portraitY - toIntFromFixed(targetScroll), 3);
            } else {
                fonts[titleFont].drawString(g, labels[0], centerX, titleY - toIntFromFixed(targetScroll), 3);
            }
            drawSoftKeys(g, -1, 3);
        }
        // Tapping the box acts like key 22, and dragging sets the delta in 8.8 units. It is only
        // applied while applyScroll is set.
        if (wasTapped(boxX, boxY, boxWidth, boxHeight)) {
            pendingAction = 22;
        }
        if (hasScrollbar) {
            if (isDragged(boxX, boxY, boxWidth, boxHeight)) {
                // Shift binds tighter than subtraction, so this is (anchorOffset - baseOffset) *
                // 256.
                scrollDelta = anchorOffset - baseOffset << 8;
            }
            if (applyScroll) {
                scrollPos += scrollDelta;
                scrollDelta = 0;
            }
        }
    }

    private static void loadArrowImages() {
        arrowImages = new Image[2];
        String prefix = "arr";
        int index = 0;

        // Exactly two attempts run, indices 0 and 1, whether or not they load. A failed load
        // leaves a null slot. The frame layout comes from the first image that loads.
        for (int loaded = 0; loaded < 2; index++) {
            String name = prefix;
            int number = index;
            try {
                try {
                    arrowImages[index] = GameUtil.loadImage(new StringBuffer().append(name).append(number + 1).toString());
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            // arrowFrames is set only once, so a later reload keeps the first layout.
            if (arrowImages[index] != null && arrowFrames == null) {
                arrowFrames = getFrameLayout(arrowImages[index], cursorCol, cursorRow);
                arrowFrameWidth = arrowFrames[1];
            }
            loaded++;
        }
    }

    private void loadLoadImage() {
        try {
            try {
                backBuffer = GameUtil.loadImage("load_1");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError error) {
            freeImages();
        }
        if (backBuffer != null && cachedIndices == null) {
            cachedIndices = getFrameLayout(backBuffer, loadWidth, loadHeight);
            areaHeight = cachedIndices[1];
        }
    }

    private void loadStarImages() {
        if (isLoading()) {
            return;
        }
        String prefix = "/star";
        bgImages = new Image[2];

        for (int i = 0; i < 2; i++) {
            try {
                bgImages[i] = GameUtil.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError error) {
                freeImages();
                // This is always true inside the loop, so any out-of-memory error drops the whole
                // background array.
                if (i < 2) {
                    bgImages = null;
                    return;
                }
            }

            if (bgImages[i] != null) {
                // sliceAreaHeight keeps the widest and sliceImageHeight the tallest of the loaded
                // images.
                if (sliceAreaHeight < bgImages[i].getWidth()) {
                    sliceAreaHeight = bgImages[i].getWidth();
                }

                if (sliceImageHeight < bgImages[i].getHeight()) {
                    sliceImageHeight = bgImages[i].getHeight();
                }
            }
        }
    }

    private boolean loadCursorImages(boolean useDefault) {
        cursorImages = new Image[7];
        // The frame suffix comes from the default block or the current theme's layout entry 1.
        cursorFrame = (useDefault ? blockDefault : layouts[themeIndex])[1];
        boolean allLoaded = true;

        for (int i = 0; i < 7; i++) {
            String name = "u";
            boolean themed = i == 0 || i == 2 || i == 4;
            switch (i) {
                case 0:
                case 1:
                    name = new StringBuffer().append(name).append("1").toString();
                    break;
                case 2:
                case 3:
                    name = new StringBuffer().append(name).append("2").toString();
                    break;
                case 4:
                case 5:
                    name = new StringBuffer().append(name).append("3").toString();
                    break;
                case 6:
                    name = new StringBuffer().append(name).append("4").toString();
                default:
                    break;
            }
            int suffix;
            // Themed images 0, 2 and 4 get "_frame" only when the frame is positive. Unthemed
            // images 1, 3 and 5 always get "_0". Image 6 is plain "u4". For example, frame 2 gives
            // u1_2, u1_0, u2_2, u2_0, u3_2, u3_0, u4.
            if (i != 6 && ((suffix = themed ? cursorFrame : 0) > 0 || !themed)) {
                name = new StringBuffer().append(name).append("_").append(suffix).toString();
            }

            try {
                try {
                    cursorImages[i] = GameUtil.loadImage(name);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (cursorImages[i] == null) {
                allLoaded = false;
            }
        }
        // Returns false if any of the seven images is missing. The slots that did load are kept.
        return allLoaded;
    }

}
