import javax.microedition.lcdui.Image;

/**
 * Screen and game state for the board, menu, level select, result box and statistics pages. Most
 * layout values are kept in fields and filled in by the layout methods below.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    private Cell[] cells;
    private int maxGroupSize;
    private int maxColorGroups;
    public static int cellDrawSize;
    public static int displayMode;
    public static int cellHeight2;
    public static int cellWidth;
    public static boolean allUnlocked;
    public static boolean paused;
    public static boolean soundMuted;
    public static byte titleFontIndex;
    public static byte fontIndex;
    public static int gridRows;
    public static int gridCols;
    public static int tickCount;
    public static boolean flagged;
    public static boolean running = true;
    public static final int[] PHOTO_PREFIX;
    private int cellCount;
    private int colorGroupCount;
    private int[] groupSizes;
    private static int flagMM;
    private static int flagSlash;
    public static int tilesPerPage;
    private int particleCount;
    public static int lastStarRating;
    public static int maxStars;
    private int visibleRows;
    public static int photoCount;
    public static int offsetX;
    private int moveCount;
    private int changeCount;
    private int timeLeft;
    public static int offsetY;
    public static int[] photoIds;
    public static boolean resumeRequested;
    private boolean hasLockedPinned;
    private boolean hasFree;
    private boolean hasPinned;
    public static boolean levelStarted;
    private boolean compactMenu;
    private boolean menuCentered;
    public static boolean showHelp;
    public static boolean showIntro;
    public static boolean showCredits;
    public static boolean showTutorial;
    private boolean showResultExtra;
    public static boolean levelFinished;
    private boolean showFooter;
    private boolean showTitle;
    public static boolean inMenu;
    public static boolean inGame;
    private boolean showStatTitle;
    public static boolean musicOn;
    public static boolean levelWon;
    public static boolean soundOn;
    public static boolean vibrateOn;
    private int[] colorGroupOfCell;
    public static int menuIndex;
    private int frameStep;
    public static int currentLevel;
    public static int photoCursor;
    private int borderWidth;
    private int menuGap;
    public static boolean photosReady;
    public static Font2[] fonts;
    private Image probeImage;
    public static boolean debugMode;
    private int[][] colorGroups;
    public static String statusText;
    private static int screenHeight;
    private static int centerY;
    public int[] levelStars;
    public int[] levelTimes;
    private int levelScore;
    public static long elapsedMs;
    private int titleMarginY;
    private int menuItemHeight;
    private int menuItemWidth;
    private int menuItemPad;
    private int menuItemGap;
    private int resultSelection;
    private int resultButtonCount;
    public int buttonImageHeight;
    public int buttonImageWidth;
    public int[] fontSizes;
    private boolean[] levelUnlocked;
    public int textInset;
    public static int waveOffset;
    public static int[] scoreTable;
    public static long lastTickTime;
    public static int totalTiles;
    public static int tilePageCount;
    private int particleMax;
    private int infoCount;
    private int colCount;
    private int particleMin;
    private Image[] buttonImages;
    public static byte difficultyLevel;
    public static byte buttonStyle;
    private float[][] particles;
    public int minTitleHeight;
    public static int rowSpacing;
    public static int boxHeight;
    public static int lineHeight;
    private int sliceY;
    private int avatarSlice;
    public static int boxInset;
    public static int boxPadding;
    public static int buttonRowWidth;
    private String resultTitle;
    public static int boxWidth;
    public static int boxX;
    public static int boxY;
    private int[] starOffsets;
    public static int actionCount;
    public static int shakeAmount;
    public static int angle;
    public static int bounceLimit;
    public static int angleStep;
    public static int transitionKind;
    public int cellHeight;
    public int cellBorder;
    private int levelRows;
    private int levelColumns;
    public static int levelTileHeight;
    public static int levelTileWidth;
    public static int[][] tileX;
    public static int[][] tileY;
    public static int tileGapX;
    public static int tileGapY;
    private int levelGap;
    private int footerHeight;
    private int footerY;
    public static int levelBoardHeight;
    public static int levelBoardWidth;
    public static int levelBoardX;
    public static int levelBoardY;
    private int counterFallbackHeight;
    private int counterPadding;
    private int counterHeight;
    private Image counterIcon;
    private int counterIconHeight;
    private int counterIconWidth;
    private int counterPadX;
    private int counterPadY;
    private String counterText;
    private int counterWidth;
    private int counterY;
    private int counterFallbackWidth;
    private int titleHeight;
    private float titleBottom;
    private int titleY;
    private int counterValue;
    public int bottomMargin;
    private int[] cellOrder;
    private Image[] starImages;
    private int starImageHeight;
    private int starImageWidth;
    private int frameHeight;
    private int frameLength;
    private int[][] frameX;
    private int[][] frameY;
    private int gridSpan;
    private int rowGap;
    private int frameTextOffset;
    private int framePadding;
    private int statGap;
    private Image frameImage;
    private int minFrameHeight;
    private int scoreBoardHeight;
    private int scoreBoardWidth;
    private int scoreBoardX;
    private int scoreBoardY;
    private int statTitleHeight;
    private int statTitleY;
    private String[] infoLabels;
    public static String[][] strings;
    private long totalPlayTime;
    private long longestTime;
    private long shortestTime;
    private static int screenWidth;
    private int[] frameCounts;

    /**
     * Turns a grid of packed block values into the cells array. Reuses the first cellCount entries
     * of cells, so the grid may hold at most as many non-empty squares as cells has entries, and
     * every entry up to 80 is reset first.
     */
    private void buildCells(int[][] blocks) {
        cellCount = 0;
        for (int i = 0; i < 80; ++i) {
            cells[i].reset();
        }
        hasLockedPinned = false;
        hasPinned = false;
        hasFree = false;
        // x and y advance by one cell pitch per column and row. With cellWidth 20, column 3 starts
        // at x 60.
        for (int j = 0, y = 0; j < gridRows; ++j, y += cellHeight2) {
            for (int i = 0, x = 0; i < gridCols; ++i, x += cellWidth) {
                int boosterType;
                // The high nibble of a block value is the kind and the low nibble the colour
                // index, so 0x35 is kind 3 with colour 5. Kind 0 means an empty square, which
                // takes no cell.
                if ((boosterType = blocks[j][i] >> 4) == 0) {
                    continue;
                }
                int index = blocks[j][i] & 0x0F;
                final Cell cellA = cells[cellCount];
                cellA.kind = boosterType;
                cellA.colorIndex = index;
                cellA.column = i;
                cellA.row = j;
                cellA.x = x;
                cellA.y = y;
                cellA.width = cellDrawSize;
                cellA.height = cellDrawSize;
                // Kinds 1 and 3 are locked and kinds 3 and 7 are pinned, so kind 3 is both.
                cellA.locked = boosterType == 1 || boosterType == 3;
                cellA.pinned = boosterType == 3 || boosterType == 7;
                // Only locked cells that are not pinned start in state 4.
                if (cellA.locked && !cellA.pinned) {
                    cellA.state = 4;
                }
                // Each flag is latched once any cell matches it and is never cleared inside the
                // loop.
                if(hasFree == false) {
                    hasFree = (!cellA.locked) && (!cellA.pinned);
                }
                if(hasPinned == false) {
                    hasPinned = (!cellA.locked) && cellA.pinned;
                }
                if(hasLockedPinned == false) {
                    hasLockedPinned = (cellA.locked) && cellA.pinned;
                }
                // All four adjustments must start at zero because a reused cell may still hold
                // values from an earlier board.
                cellA.heightAdjust = cellA.widthAdjust = cellA.insetTop = cellA.insetLeft = 0;
                // shrink the cell on every side where the neighbour belongs to another block
                if (i == 0 || blocks[j][i - 1] != blocks[j][i]) {
                    cellA.insetLeft = borderWidth;
                    cellA.widthAdjust -= borderWidth;
                }
                if (j == 0 || blocks[j - 1][i] != blocks[j][i]) {
                    cellA.insetTop = borderWidth;
                    cellA.heightAdjust -= borderWidth;
                }
                // The right and bottom edges only shrink the size and leave the inset alone. A
                // cell bordered on all four sides with borderWidth 2 is inset by 2 and 2 and loses
                // 4 in width and 4 in height.
                if (i == gridCols - 1 || blocks[j][i + 1] != blocks[j][i]) {
                    cellA.widthAdjust -= borderWidth;
                }
                if (j == gridRows - 1 || blocks[j + 1][i] != blocks[j][i]) {
                    cellA.heightAdjust -= borderWidth;
                }
                ++cellCount;
            }
        }
        // Shapes, colour groups and draw order all depend on cellCount and the cell fields set
        // above, so these calls must come after the loop.
        linkCells(blocks);
        indexColors();
        resetSliceOrder();
    }

    /**
     * Groups cells by their kind and colour pair, in order of first appearance. colorGroups[g]
     * lists the cell indexes of group g, and colorGroupOfCell maps a cell back to its group.
     */
    private void indexColors() {
        colorGroupCount = 0;
        // The tables are sized by maxColorGroups and maxGroupSize, so a board with more distinct
        // pairs, or more cells in one pair, than those limits overflows them.
        colorGroups = new int[maxColorGroups][maxGroupSize];
        groupSizes = new int[maxColorGroups];
        final int[] used = new int[maxColorGroups];
        int cur = 0;

        for (int n = 0; n < cellCount; ++n) {
            Cell cellA = cells[n];
            // This rebuilds the same key as the packed block value, for example kind 7 with colour
            // 2 gives 0x72.
            int tileInfo = (cellA.kind << 4) + cellA.colorIndex;
            boolean cont = true;
            // A linear scan is enough because there are only a few groups. A duplicate key is
            // recorded only once.
            for (int m = cur - 1; m >= 0; --m) {
                if (used[m] == tileInfo) {
                    cont = false;
                    break;
                }
            }
            if (cont) {
                used[cur++] = tileInfo;
            }
        }

        colorGroupCount = cur;
        colorGroupOfCell = new int[cellCount];

        // The second pass keeps cells within each group in ascending index order.
        for (int n = 0; n < cur; ++n) {
            for (int i = 0; i < cellCount; ++i) {
                Cell cellA = cells[i];
                int tileInfo = (cellA.kind << 4) + cellA.colorIndex;

                if (used[n] == tileInfo) {
                    colorGroups[n][groupSizes[n]] = i;
                    colorGroupOfCell[i] = n;
                    ++groupSizes[n];
                }
            }
        }
    }

    // picks each cell's shape from which of its four neighbours belong to the same block
    private void linkCells(int[][] blocks) {
        for (int n = 0; n < cellCount; ++n) {
            Cell cellA = cells[n];
            int i = cellA.column;
            int j = cellA.row;
            if (isSameCell(cellA, i - 1, j, blocks)) {
                if (isSameCell(cellA, i, j - 1, blocks)) {
                    if (isSameCell(cellA, i + 1, j, blocks)) {
                        if (isSameCell(cellA, i, j + 1, blocks)) {
                            cellA.shape = 11;
                        } else {
                            cellA.shape = 13;
                        }
                    } else {
                        if (isSameCell(cellA, i, j + 1, blocks)) {
                            cellA.shape = 15;
                        } else {
                            cellA.shape = 10;
                        }
                    }
                } else {
                    if (isSameCell(cellA, i + 1, j, blocks)) {
                        if (isSameCell(cellA, i, j + 1, blocks)) {
                            cellA.shape = 12;
                        } else {
                            cellA.shape = 5;
                        }
                    } else {
                        if (isSameCell(cellA, i, j + 1, blocks)) {
                            cellA.shape = 8;
                        } else {
                            cellA.shape = 6;
                        }
                    }
                }
            } else if (isSameCell(cellA, i, j - 1, blocks)) {
                if (isSameCell(cellA, i + 1, j, blocks)) {
                    if (isSameCell(cellA, i, j + 1, blocks)) {
                        cellA.shape = 14;
                    } else {
                        cellA.shape = 9;
                    }
                } else {
                    if (isSameCell(cellA, i, j + 1, blocks)) {
                        cellA.shape = 2;
                    } else {
                        cellA.shape = 3;
                    }
                }
            } else {
                if (isSameCell(cellA, i + 1, j, blocks)) {
                    if (isSameCell(cellA, i, j + 1, blocks)) {
                        cellA.shape = 7;
                    } else {
                        cellA.shape = 4;
                    }
                } else {
                    if (isSameCell(cellA, i, j + 1, blocks)) {
                        cellA.shape = 1;
                    } else {
                        cellA.shape = 0;
                    }
                }
            }
        }
    }

    private void syncFontRows() {
        titleMarginY = bottomMargin;
    }

    /**
     * Sizes the main menu items and the vertical gap from the title font height, the cell metrics
     * and the optional button image height.
     */
    private void layoutMenu() {
        if (hasFrames()) {
            menuItemPad = cellHeight2 >> 2;
            menuItemWidth = cellWidth << 1;
            menuItemHeight = (cellHeight2 << 1) + menuItemPad;
        } else {
            menuItemPad = cellHeight >> 2;
            menuItemWidth = cellBorder;
            menuItemHeight = cellHeight + menuItemPad;
        }
        menuItemGap = menuItemHeight - menuItemPad;

        // findLastLoaded is used so the height comes from a font that is actually available.
        final int fontI = findLastLoaded(titleFontIndex);
        int row1 = fonts[fontI].getHeight();
        int row2 = row1 >> 1;
        int row3 = (menuItemHeight << 1) + menuItemGap + row2 + row1;
        int row6 = 0;
        if ((buttonImages != null) && (buttonImages[2] != null)) {
            row6 = buttonImages[2].getHeight();
        }
        // If the two items, the title rows and the bottom bar don't fit, or the screen is
        // landscape, the menu switches to compact mode, which halves the gap between items.
        int extra = screenHeight - row3 - bottomMargin - row6;
        menuCentered = true;
        if (extra < 0) {
            compactMenu = true;
        }
        if (screenWidth >= screenHeight) {
            compactMenu = true;
        }
        if (compactMenu) {
            menuItemGap >>= 1;
        }
        row3 = (menuItemHeight << 1) + menuItemGap + row2 + row1;
        // When even the compact layout overflows, menuGap becomes half the (negative) shortfall
        // and the bottom image is ignored. Otherwise the leftover space is split into three equal
        // gaps.
        if ((extra = screenHeight - row3 - bottomMargin - row6) < 0) {
            menuGap = (screenHeight - row3 - bottomMargin - 0) >> 1;
            menuCentered = false;
            return;
        }
        menuGap = extra / 3;
        menuCentered = true;
    }

    private final void setMode(int msg) {
        loadPageImage();
        loadLoadImage();
        loadIcons(5, 0);
        loadFonts(false, true);
        loadPulse();
        loadPanelItems(5, false);
        buttonStyle = 5;
        int h = fonts[fontIndex].getHeight();
        int w = (screenWidth >> 1);
        showMessage(msg, (screenWidth - w) >> 1, centerY, w, h, strings[0][6]);
    }

    /**
     * running stays true when any music resource exists: the /mm.mid file, or a non-zero count
     * from either sound-file prefix. flagged records only whether the /mm files were found.
     */
    private static void loadMusic() {
        flagMM = countSoundFiles("/mm");
        flagSlash = countSoundFiles("/");
        flagged = flagMM != 0;
        if (GameUtil.loader.resourceSize("/mm.mid") > 0 || flagSlash != 0 || flagMM != 0) {
            running = true;
        } else {
            running = false;
        }
    }

    /**
     * Adds a random number of particles, between particleMin and particleMax, around grid point
     * (nx, ny), scattered by up to half a cell in each direction.
     */
    private void fillParticles(int nx, int ny) {
        int hw = cellWidth >> 1;
        int hh = cellHeight2 >> 1;
        int n = GameUtil.random(particleMin, particleMax);
        int cx = getCenterX();
        int cy = getCenterY();
        for (int i = 0; i < n; ++i) {
            // New particles are appended after the existing particleCount, so the particles array
            // must have room for particleMax more entries.
            float[] p = particles[i + particleCount];
            p[0] = cx + GameUtil.random(nx - hw, nx + hw);
            p[1] = cy + GameUtil.random(ny - hh, ny + hh);
            p[2] = GameUtil.random(0, frameCounts[2] - 1);
            // The speed is taken in hundredths of a cell height: with cellHeight2 40, it lies
            // between 0.40 and 0.80.
            p[3] = GameUtil.random(cellHeight2, (cellHeight2 << 1)) / 100f;
        }
        particleCount += n;
    }

    /**
     * Chooses one of four entry directions. Kinds 0 and 1 travel the screen height, and kinds 2
     * and 3 travel the screen width, with angle 270 or 90 giving the side.
     */
    private static void resetTransition(int limit) {
        transitionKind = GameUtil.random(0, 3);
        switch (transitionKind) {
            case 0:
                angle = 270;
                shakeAmount = screenHeight;
                break;
            case 1:
                angle = 90;
                shakeAmount = screenHeight;
                break;
            case 2:
                angle = 90;
                shakeAmount = screenWidth;
                break;
            case 3:
                angle = 270;
                shakeAmount = screenWidth;
                break;
            default:
                break;
        }
        resetBounce();
        angleStep = 500;
        actionCount = 0;
        bounceLimit = limit;
    }

    /**
     * Records the finished level's time and stars, saves, then lays out the result box. The box
     * size depends on the text widths, the star row and the number of buttons.
     */
    private final void prepareScores() {
        // A shortestTime of zero means no time has been recorded yet, so the first finish always
        // sets it.
        if ((shortestTime == 0L) || (shortestTime > elapsedMs)) {
            shortestTime = elapsedMs;
        }

        if (longestTime < elapsedMs) {
            longestTime = elapsedMs;
        }
        // Stored in whole seconds, so 61500 ms is recorded as 61.
        levelTimes[currentLevel] = (int) (elapsedMs / 1000L);

        lastStarRating = getStarRating(currentLevel);

        levelStars[currentLevel] = lastStarRating;
        saveState((byte) 0);
        updateHighScore();
        levelFinished = true;

        resultSelection = 2;
        resetTransition(3);
        final byte fontI = fontIndex;
        final int h = fonts[fontI].getHeight();
        avatarSlice = levelWon ? 0 : 1;

        if (hasPortrait(avatarSlice)) {
            sliceY = fontSizes[avatarSlice];
        } else {
            sliceY = h;
        }
        resultTitle = levelWon ? strings[3][2] + " " + levelScore : strings[3][3];

        rowSpacing = h >> 1;
        lineHeight = h;
        boxPadding = h;
        boxInset = boxPadding - (boxPadding / 3);
        boxWidth = 0;
        starOffsets = new int[maxStars];
        // The star row is maxStars images with a gap of one eighth of an image between them. With
        // 3 stars 32 wide, the gap m is 4 and the row is 3*36-4 = 104.
        final int m = starImageWidth >> 3;
        int offset = -m;
        int x2 = 4;
        for (int i = 0; i < maxStars; ++i) {
            starOffsets[i] = x2;
            x2 += 4;
            offset += starImageWidth + m;
        }

        if (boxWidth < offset) {
            boxWidth = offset;
        }
        for (int i = 0; i < strings[3].length; ++i) {
            int w = fonts[fontI].stringWidth(strings[3][i]);
            if (boxWidth < w) {
                boxWidth = w;
            }
        }

        resultButtonCount = levelWon ? 4 : 3;
        // The "next level" button is dropped when the next level does not exist or is still
        // locked, unless everything is unlocked.
        if ((levelWon) && ((currentLevel + 1 >= totalTiles) || ((!levelUnlocked[currentLevel + 1]) && (!allUnlocked)))) {
            resultButtonCount = 3;
        }

        final int listH = resultButtonCount;
        final int dw2 = buttonImageWidth >> 2;
        int rowWidth = 0;

        // With button images the row width adds up every button plus a quarter-width gap. Without
        // them it is the widest button label.
        for (int j = listH - 1; j >= 0; --j) {
            if (hasMainImage()) {
                rowWidth += buttonImageWidth + dw2;
            } else {
                int idx = getStateTile(j);
                int w = fonts[fontIndex].stringWidth(strings[6][idx]);
                if (rowWidth < w) {
                    rowWidth = w;
                }
            }
        }
        int maxLen = hasMainImage() ? rowWidth - dw2 : rowWidth + (boxInset << 1);
        buttonRowWidth = maxLen;
        if (boxWidth < maxLen) {
            boxWidth = maxLen;
        }
        boxWidth += (boxInset << 1);

        boolean disabledButton = true;
        computeHeight();

        // shrink spacing and padding step by step until the box fits the screen
        if (boxHeight > screenHeight - bottomMargin) {
            rowSpacing >>= 1;
            computeHeight();
            if (boxHeight > screenHeight - bottomMargin) {
                boxPadding -= (boxPadding >> 2);
                final int n = computeHeight();
                if (boxHeight > screenHeight - bottomMargin) {
                    disabledButton = false;
                    if (boxHeight > screenHeight) {
                        final int hx = boxHeight - (n * rowSpacing);
                        if (screenHeight - hx > 0) {
                            rowSpacing = (screenHeight - hx) / n;
                        } else {
                            rowSpacing = 0;
                        }
                        computeHeight();
                    }
                }
            }
        }

        boxX = ((screenWidth - boxWidth) >> 1);
        // The bottom margin is kept out of the centring only while the box still fits above it.
        boxY = ((screenHeight - boxHeight - (disabledButton ? bottomMargin : 0)) >> 1);

        if (boxY < 0) {
            boxY = 0;
        }
    }

    /**
     * Recomputes boxHeight from the current spacing and padding and returns the number of rows
     * that share rowSpacing. The fitting loop divides the spare height by that count.
     */
    private int computeHeight() {
        int elements = 1;
        boxHeight = lineHeight * 1 + boxPadding + sliceY;

        if (starImages != null) {
            boxHeight += starImageHeight;
            ++elements;
        }

        if (showResultExtra) {
            boxHeight += lineHeight + (boxPadding << 1);
        }

        if (hasMainImage()) {
            boxHeight += buttonImageHeight;
            ++elements;
            boxHeight += lineHeight;
            ++elements;
        } else {
            boxHeight += lineHeight * resultButtonCount;
            elements += resultButtonCount;
        }

        boxHeight += elements * rowSpacing;

        return elements;
    }

    /**
     * Sets the tile gaps to a quarter of a tile, then tightens them so that the level board fits
     * the screen width and the height left above the bottom bar and one text line.
     */
    private void layoutGrid() {
        final int h = fonts[fontIndex].getHeight();
        tileGapX = levelTileWidth >> 2;
        tileGapY = levelTileHeight >> 2;

        switch (difficultyLevel) {
            case 1:
            case 2:
                tileGapY = 0;
                break;
            default:
                break;
        }

        if (debugMode) {
            tileGapY = 0;
        }

        computeLevelBoardWidth();

        // One more column is added when a whole tile plus gap still fits beside the board.
        if (levelBoardWidth < screenWidth - (levelTileWidth + tileGapX)) {
            ++levelColumns;
            computeLevelBoardWidth();
        }

        computeLevelBoardHeight();

        if (levelBoardWidth > screenWidth) {
            // The gap is spread evenly between the columns. This needs at least two columns, and
            // levelColumns starts at 3 or 5.
            tileGapX = (screenWidth - (levelTileWidth * levelColumns)) / (levelColumns - 1);
            computeLevelBoardWidth();
        }

        if (levelBoardHeight > screenHeight - bottomMargin - h) {
            tileGapY = (screenHeight - bottomMargin - h - (levelTileHeight * levelRows)) / (levelRows - 1);
            computeLevelBoardHeight();
        }
    }

    /**
     * Precomputes the centre of every tile on every page. The page count rounds up, so 14 tiles at
     * 6 per page make 3 pages, and the last page still gets a full set of positions.
     */
    private static void buildTileGrid(final int columns, final int rows) {
        tilesPerPage = columns * rows;
        tilePageCount = totalTiles / tilesPerPage;
        if (totalTiles % tilesPerPage != 0) {
            ++tilePageCount;
        }

        tileX = new int[tilePageCount][];
        tileY = new int[tilePageCount][];

        levelBoardX = (screenWidth - levelBoardWidth) >> 1;
        final int startX = levelBoardX + (levelTileWidth >> 1);
        final int startY = levelTileHeight >> 1;

        for (int k = 0; k < tilePageCount; ++k) {
            tileX[k] = new int[tilesPerPage];
            tileY[k] = new int[tilesPerPage];
            int y = startY;

            int idx = 0;
            for (int j = 0; j < rows; ++j) {
                int x = startX;
                for (int i = 0; i < columns; ++i) {

                    tileX[k][idx] = x;
                    tileY[k][idx] = y;

                    ++idx;
                    x += levelTileWidth + tileGapX;
                }
                y += levelTileHeight + tileGapY;
            }
        }
    }

    private void layoutTiles() {
        // Sizes the counter box: the icon, or a fallback size when the icon is missing, followed
        // by the counter text. Padding is based on half the width of a "0".
        counterText = "" + counterValue;
        int iconWidth = counterIcon != null ? counterIconWidth : counterFallbackWidth;
        int iconHeight = counterIcon != null ? counterIconHeight : counterFallbackHeight;
        int labelHeight;
        if ((labelHeight = getLabelHeight(0)) < iconHeight) {
            labelHeight = iconHeight;
        }
        counterHeight = iconHeight > labelHeight ? iconHeight : labelHeight;
        int textWidth = getTextWidth(counterText, 0);
        counterPadding = fonts[fontIndex].stringWidth("0") >> 1;
        counterPadX = counterPadding << 2;
        counterPadY = counterPadding << 1;
        counterWidth = iconWidth + counterPadding + textWidth;
        counterWidth += counterPadX << 1;
        counterHeight += counterPadY << 1;
    }

    /**
     * Restores the identity draw order, so that cellOrder[i] is i for every live cell.
     */
    private void resetSliceOrder() {
        for (int i = 0; i < cellCount; ++i) {
            cellOrder[i] = i;
        }
    }

    /**
     * Lays out the level select page from top to bottom: title, tile board, footer and counter. It
     * starts with 2 rows and 3 columns in portrait or 5 in landscape.
     */
    private final void layoutBoard() {
        showFooter = true;
        showTitle = true;

        levelColumns = screenWidth > screenHeight ? 5 : 3;
        levelRows = 2;

        layoutGrid();
        layoutTiles();

        titleHeight = fonts[titleFontIndex].getHeight() + 4;
        if (titleHeight < minTitleHeight) {
            titleHeight = minTitleHeight;
        }
        if (hasPortrait(5)) {
            titleHeight = fontSizes[5];
        }
        measureFooter();

        // add rows while the free space still holds two more of them
        int space;
        // A row is added only when the spare height exceeds two rows' worth, so that some gap
        // remains. At most two rows are added.
        if ((space = screenHeight - counterHeight - titleHeight - levelBoardHeight - footerHeight) > (levelTileHeight + tileGapY) << 1) {
            ++levelRows;
            computeLevelBoardHeight();
            space = screenHeight - counterHeight - titleHeight - levelBoardHeight - footerHeight;
        }
        if (space > (levelTileHeight + tileGapY) << 1) {
            ++levelRows;
            computeLevelBoardHeight();
            space = screenHeight - counterHeight - titleHeight - levelBoardHeight - footerHeight;
        }

        // The spare height is split into equal gaps. Dropping the title, and then the footer, each
        // removes one gap.
        int parts = 5;
        if (space < 0) {
            space = screenHeight - counterHeight - levelBoardHeight - footerHeight;
            showTitle = false;
            --parts;
        }
        if (space < 0) {
            space = screenHeight - counterHeight - levelBoardHeight;
            showFooter = false;
            --parts;
        }

        levelGap = space / parts;
        titleY = levelGap;

        if (!showTitle) {
            titleHeight = 0;
        }
        levelBoardY = titleY + (titleHeight == 0 ? 0 : titleHeight + levelGap);
        footerY = levelBoardY + levelBoardHeight + levelGap;

        // The footer is also hidden when it would reach the bottom bar.
        if (footerY + footerHeight >= screenHeight - bottomMargin) {
            showFooter = false;
        }
        if (!showFooter) {
            footerHeight = 0;
        }
        counterY = footerY + (footerHeight == 0 ? 0 : footerHeight + levelGap);
        titleBottom = titleY + titleHeight;
        buildTileGrid(levelColumns, levelRows);
    }

    /**
     * Lays out the statistics frames in a single column of visibleRows frames. The frame width is
     * the shorter screen side, capped to leave a quarter-font margin on each side.
     */
    private final void layoutFrames() {
        int fh = fonts[fontIndex].getHeight();
        final int titleH = statTitleHeight;
        int length = screenWidth < screenHeight ? screenWidth : screenHeight;
        int d = fh >> 2;
        if (length > screenWidth - (d << 1)) {
            length = screenWidth - (d << 1);
        }
        frameLength = length;

        int inner;
        if ((inner = fh << 1) < minFrameHeight) {
            inner = minFrameHeight;
        }

        if (frameImage != null) {
            int h = frameImage.getHeight();
            if (inner < h) {
                inner = h;
            }
        }
        framePadding = fh >> 1;
        frameTextOffset = framePadding - textInset;
        frameHeight = inner + (framePadding << 1);
        gridSpan = frameLength >> 2;
        // A negative rowGap makes neighbouring frames overlap by one sixteenth of a frame height.
        rowGap = -(frameHeight >> 4);

        int rows = visibleRows;
        scoreBoardWidth = (frameLength + gridSpan) * 1 - gridSpan;
        scoreBoardHeight = (frameHeight + rowGap) * rows - rowGap;

        if (scoreBoardWidth > screenWidth) {
            // a single column, so the divisor (columns - 1) is zero
            gridSpan = (screenWidth - frameLength * 1) / 0;
            scoreBoardWidth = (frameLength + gridSpan) * 1 - gridSpan;
        }
        if (scoreBoardHeight > screenHeight - bottomMargin - titleH) {
            rowGap = (screenHeight - bottomMargin - titleH - (frameHeight * rows)) / (rows - 1);
            if (rowGap < 0) {
                rowGap = 0;
            }
            scoreBoardHeight = (frameHeight + rowGap) * rows - rowGap;
        }

        // Rows are removed until the board fits. setVisibleRows then recomputes how many columns
        // of pages are needed to show all infoCount entries.
        while (scoreBoardHeight > screenHeight - bottomMargin - titleH) {
            --visibleRows;
            rows = visibleRows;
            setVisibleRows(visibleRows);
            scoreBoardHeight = (frameHeight + rowGap) * rows - rowGap;
        }

        scoreBoardX = (screenWidth - scoreBoardWidth) >> 1;
        final int startX = scoreBoardX + (frameLength >> 1);
        final int startY = frameHeight >> 1;

        frameX = new int[colCount][];
        frameY = new int[colCount][];

        for (int l = 0; l < colCount; ++l) {
            frameX[l] = new int[visibleRows];
            frameY[l] = new int[visibleRows];
            int y = startY;

            int idx = 0;
            for (int j = 0; j < rows; ++j) {
                int x = startX;

                for (int i = 0; i < 1; ++i) {

                    frameX[l][idx] = x;
                    frameY[l][idx] = y;

                    ++idx;
                    x += frameLength + gridSpan;
                }
                y += frameHeight + rowGap;
            }
        }
    }

    /**
     * colCount rounds up, so 8 entries at 3 rows give 3 columns. rows must not be zero.
     */
    private void setVisibleRows(int rows) {
        visibleRows = rows;
        colCount = infoCount / visibleRows;
        if (infoCount % visibleRows != 0) {
            ++colCount;
        }
    }

    /**
     * The slot order is fixed: total time, flagged count, longest, shortest, changes, moves, time
     * left, stars. Any further slot shows "0".
     */
    private void buildInfoLabels() {
        infoLabels = new String[infoCount];
        for (int i = 0; i < infoCount; ++i) {
            switch (i) {
                case 0:
                    infoLabels[i] = formatTime(totalPlayTime);
                    break;

                case 1:
                    infoLabels[i] = countFlagged() + "";
                    break;

                case 2:
                    infoLabels[i] = formatTime(longestTime);
                    break;

                case 3:
                    infoLabels[i] = formatTime(shortestTime);
                    break;

                case 4:
                    infoLabels[i] = changeCount + "";
                    break;

                case 5:
                    infoLabels[i] = moveCount + "";
                    break;

                case 6:
                    infoLabels[i] = timeLeft + "";
                    break;

                case 7:
                    infoLabels[i] = countStars() + "";
                    break;

                default:
                    infoLabels[i] = "0";

                    break;
            }
        }
    }

    /**
     * Same title, board and footer placement as layoutBoard, but with four gaps for the statistics
     * page.
     */
    private final void layoutHeader2() {
        showFooter = true;
        showStatTitle = true;

        statTitleHeight = fonts[titleFontIndex].getHeight() + 4;
        if (statTitleHeight < minTitleHeight) {
            statTitleHeight = minTitleHeight;
        }
        if (hasPortrait(5)) {
            statTitleHeight = fontSizes[5];
        }

        layoutFrames();

        int extra = screenHeight - statTitleHeight - scoreBoardHeight - footerHeight;

        int d = 4;

        if (extra < 0) {
            extra = screenHeight - scoreBoardHeight - footerHeight;
            showStatTitle = false;
            --d;
        }
        if (extra < 0) {
            extra = screenHeight - scoreBoardHeight;
            showFooter = false;
            --d;
        }

        statGap = extra / d;
        statTitleY = statGap;

        if (!showStatTitle) {
            statTitleHeight = 0;
        }
        scoreBoardY = statTitleY + (statTitleHeight == 0 ? 0 : statTitleHeight + statGap);
        footerY = scoreBoardY + scoreBoardHeight + statGap;

        if (!showFooter) {
            footerHeight = 0;
        }
    }

    // checks one photo per call and records the indexes of those that load
    private void loadPhotos(final int preloadIdx) {
        if (photosReady == false) {
            return;
        }

        if (preloadIdx < 10) {
            return;
        }

        if (preloadIdx == 10) {
            photoCount = 0;
            photoCursor = 0;
            photoIds = new int[10];
        }
        int imgCount = 1;

        for (int i = (preloadIdx - 10) * 1; i < 10; ++i) {
            if (imgCount == 0) {
                return;
            }

            try {
                // Load failures and running out of memory are both treated as a missing photo. The
                // image is dropped right away because only its existence is recorded.
                probeImage = GameUtil.loadImage(GameUtil.decode(PHOTO_PREFIX) + i + ".jpg");
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }

            final boolean hasImg = probeImage != null;
            probeImage = null;
            if (hasImg) {
                photoIds[photoCount] = i;
                ++photoCount;
            }
            --imgCount;
        }
    }

    /**
     * True only for an in-bounds, non-empty square whose kind and colour both match the cell. Rows
     * may differ in length because each row's own length is checked.
     */
    private static boolean isSameCell(final Cell cellA, int i, int j, int[][] blocks) {
        if ((j < 0) || (i < 0) || (j >= blocks.length) || (i >= blocks[j].length)) {
            return false;
        }
        int boosterType = blocks[j][i] >> 4;
        if (boosterType == 0) {
            return false;
        }
        int index = blocks[j][i] & 0x0F;
        if ((cellA.kind == boosterType) && (cellA.colorIndex == index)) {
            return true;
        }
        return false;
    }

}
