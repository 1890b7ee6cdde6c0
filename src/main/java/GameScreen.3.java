import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int selectedCount;
    public static int cellHeight2;
    public static int cellWidth;
    public static boolean advanced;
    public static boolean isPaused;
    public static boolean isActive;
    public static boolean fastMode;
    public static byte bodyFontIndex;
    public static byte resultFontIndex;
    public static byte fontIndex;
    private int[][] edgeTypes;
    private int[][][] cellSprites;
    public static int gridRows;
    public static int gridCols;
    private int bonusPoints;
    public static int linesPerPage;
    private int[][] cellCounts;
    private int particleCount;
    public static boolean isLocked;
    public static int actionCount;
    public static int menuY;
    private boolean compactLayout;
    public static boolean closing;
    private boolean showBonus;
    public static boolean finished;
    public static boolean resultWon;
    public static boolean hasBackground;
    public static boolean hasMenu;
    public static int defaultPage;
    public static int elapsedBlocks;
    private int frameCount;
    private float[] floatScale;
    public static Font2[] fonts;
    private static int screenHeight;
    private int lineCount;
    private int itemHeight2;
    private int optionIndex;
    private int itemCount;
    public static int pendingAction;
    public int itemHeight;
    public int itemWidth;
    public Image[] iconImages;
    private boolean[] disabledFlags;
    private int[] frameSlices;
    public int borderBottom;
    private Image frameImage;
    public int borderSide;
    public static String[] labels;
    public static int cellTotal;
    public static int pageTotal;
    private Image backgroundImage2;
    private Image[] buttonImages;
    private int buttonY;
    public static byte difficultyLevel;
    public static byte buttonStyle;
    private float[][] particles;
    public Image[] overlayImages;
    public int minItemHeight;
    public int overlayHeight;
    public static int lineGap;
    public static int panelHeight;
    public static int lineHeight2;
    private int titleHeight;
    private int portraitIndex;
    public static int boxPadding;
    public static int boxWidth2;
    private String playerLabel;
    public static int panelWidth;
    public static int panelLeft;
    public static int panelTop;
    public static int resultTicks;
    public static int portraitDelay;
    public static int offsetX;
    public static int offsetY;
    private int[] imageSlices;
    public int cellHeight;
    public int cellBorder;
    public static int boardCellHeight;
    public static int labelWidth;
    public static int[][] columnXs;
    public static int[][] columnYs;
    public Image[] cellImages;
    public static int gapX;
    private int innerPadding;
    public static int currentPage;
    private int[] listSlices;
    private int bottomPad2;
    public static Image[] bigImages;
    private int listSelectedHeight;
    private int listItemHeight;
    private int blockBottom;
    public static int blockHeight;
    public static int blockTop;
    private int labelGap;
    public static int bonusBase;
    private int scrollDirection;
    private int scrollStep;
    private int scrollRemaining;
    private int[][] cellValues;
    public static String[][] strings;
    public static boolean isLinked;
    private static int screenWidth;
    private static int centerX;
    public static int dragStart;
    public static int cursorOriginX;
    private int[][] glowData;
    private Image[] glowImages;

    private void drawOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int cx = getCenterX();
        int cy = getCenterY();
        int rowY = cy;
        for (int r = 0; r < gridRows; r++) {
            int gx = cx;
            for (int c = 0; c < gridCols; c++) {
                // A negative entry means the cell draws nothing.
                if (edgeTypes[r][c] >= 0) {
                    this.drawNumber(g, edgeTypes[r][c], gx, rowY);
                }
                gx += cellWidth;
            }
            rowY += cellHeight2;
        }
        // Border sprites extend one cell beyond the grid on every side
        int startX = cx - cellWidth;
        int startY = cy - cellHeight2;
        int rowY2 = startY;
        // Rows and columns run from 0 to gridRows+1 and gridCols+1. cellCounts and cellSprites
        // must therefore be sized (gridRows+2) x (gridCols+2), while edgeTypes only needs gridRows
        // x gridCols.
        for (int r = 0; r < gridRows + 2; r++) {
            int colX = startX;
            for (int c = 0; c < gridCols + 2; c++) {
                for (int i = 0; i < cellCounts[r][c]; i++) {
                    this.drawNumber(g, cellSprites[r][c][i], colX, rowY2);
                }
                colX += cellWidth;
            }
            rowY2 += cellHeight2;
        }
    }

    /**
     * Draws one frame of a sprite sheet laid out as a grid. slice holds {frame width, frame
     * height, columns, rows}. A null image, a null slice or a negative index draws nothing. The
     * caller's clip is restored on every path that draws.
     */
    public static void drawImageSlice(Graphics g, Image image, int[] slice, int index, int x, int y, int anchor) {
        if (image == null || slice == null || index < 0) {
            return;
        }
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int imgW = slice[0];
        int imgH = slice[1];
        int cols = slice[2];
        int rows = slice[3];
        // Anchor bits move the frame's top-left corner. Bit 8 is right and bit 1 is horizontal
        // centre, bit 32 is bottom and bit 2 is vertical centre. For example, with a 16-pixel-wide
        // frame, bit 1 moves x left by 8.
        if ((anchor & 8) > 0) {
            x -= imgW;
        }
        if ((anchor & 1) > 0) {
            x -= imgW >> 1;
        }
        if ((anchor & 32) > 0) {
            y -= imgH;
        }
        if ((anchor & 2) > 0) {
            y -= imgH >> 1;
        }
        // Find the offset of frame 'index' within the sheet, read row by row
        int srcX = 0;
        int srcY = 0;
        int sliceIndex = 0;
        boolean found = false;
        // Frames are counted left to right, then top to bottom. With 4 columns, index 5 stops at
        // srcX = imgW and srcY = imgH. An index past the last frame leaves srcX at 0 and srcY at
        // rows*imgH, so only the clip limits what is drawn.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (sliceIndex >= index) {
                    found = true;
                    break;
                }
                srcX += imgW;
                sliceIndex++;
            }
            if (found) {
                break;
            }
            srcX = 0;
            srcY += imgH;
        }
        // The clip is narrowed to one frame-sized window. The whole sheet is then drawn shifted by
        // the frame offset, so only the chosen frame shows through.
        if (clipToRect(g, x, y, imgW, imgH, savedClipX, savedClipY, savedClipW, savedClipH)) {
            g.drawImage(image, x - srcX, y - srcY, 20);
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Stacks three frame pieces vertically. topGap adds a half-height offset to the upper two
     * pieces, and bottomGap selects a different tile type for the top piece.
     */
    private void drawButtonRow(Graphics g, int x, int y, int imgHeight, boolean topGap, boolean bottomGap) {
        if (this.hasFrames()) {
            int mid = topGap ? (imgHeight >> 1) : 0;
            this.drawFrameCorners(g, 6, x, y + imgHeight);
            this.drawFrameCorners(g, 4, x, y - mid);
            this.drawFrameCorners(g, bottomGap ? 2 : 0, x, y - imgHeight - mid);
        } else {
            this.drawSideImages(g, -1, x, y, imgHeight, topGap, topGap);
        }
    }

    /**
     * Fills a 2x2 block of tiles whose bottom-right cell sits at (x, y - cellHeight2). Tiles 7 to
     * 10 are placed top-left, top-right, bottom-left and bottom-right.
     */
    private void drawFrameCorners(Graphics g, int type, int x, int y) {
        this.drawFrameTile(g, type, 7, x - cellWidth, y - (cellHeight2 << 1));
        this.drawFrameTile(g, type, 8, x, y - (cellHeight2 << 1));
        this.drawFrameTile(g, type, 9, x - cellWidth, y - cellHeight2);
        this.drawFrameTile(g, type, 10, x, y - cellHeight2);
    }

    /**
     * The body shape depends on level. Level 0 draws a 4-row column, or 3 rows when compactLayout
     * is set, with side tiles and a closing cap row. Level 1 picks a mirrored cap from stars, and
     * any other level draws a plain cap.
     */
    private void drawFrame2(Graphics g, int cx, int startY, int level, int stars) {
        int y = startY - (this.lineCount - this.itemHeight2);
        y -= cellHeight2;
        this.drawNumber(g, 19, cx - cellWidth, y);
        this.drawNumber(g, 19, cx, y);
        y += cellHeight2;
        this.drawNumber(g, 1, cx - cellWidth, y);
        this.drawNumber(g, 1, cx, y);
        y += cellHeight2;
        this.drawNumber(g, 8, cx - cellWidth, y);
        this.drawNumber(g, 8, cx, y);
        y += cellHeight2;
        // y has already advanced three rows here, so the level-specific part starts below the
        // fixed head.
        if (level == 0) {
            int rows = 4;
            if (this.compactLayout) {
                rows = 3;
            }
            for (int r = 0; r < rows; r++) {
                if (r == 0) {
                    this.drawNumber(g, 8, cx - cellWidth, y);
                    this.drawNumber(g, 8, cx, y);
                    this.drawNumber(g, 14, cx - (cellWidth << 1), y);
                    this.drawNumber(g, 37, cx - (cellWidth << 1), y);
                    this.drawNumber(g, 13, cx + cellWidth, y);
                    this.drawNumber(g, 35, cx + cellWidth, y);
                } else if (r == rows - 1) {
                    this.drawNumber(g, 3, cx - cellWidth, y);
                    this.drawNumber(g, 4, cx, y);
                    this.drawNumber(g, 36, cx - (cellWidth << 1), y);
                    this.drawNumber(g, 22, cx - (cellWidth << 1), y);
                    this.drawNumber(g, 34, cx + cellWidth, y);
                    this.drawNumber(g, 23, cx + cellWidth, y);
                    this.drawNumber(g, 26, cx - cellWidth, y + cellHeight2);
                    this.drawNumber(g, 31, cx - cellWidth, y + cellHeight2);
                    this.drawNumber(g, 27, cx, y + cellHeight2);
                    this.drawNumber(g, 30, cx, y + cellHeight2);
                } else {
                    this.drawNumber(g, 8, cx - cellWidth, y);
                    this.drawNumber(g, 8, cx, y);
                    this.drawNumber(g, 21, cx - (cellWidth << 1), y);
                    this.drawNumber(g, 20, cx + cellWidth, y);
                }
                y += cellHeight2;
            }
        } else if (level == 1) {
            if (stars != 0) {
                this.drawNumber(g, 18, cx - cellWidth, y);
                this.drawNumber(g, 30, cx, y);
            } else {
                this.drawNumber(g, 31, cx - cellWidth, y);
                this.drawNumber(g, 18, cx, y);
            }
        } else {
            this.drawNumber(g, 18, cx - cellWidth, y);
            this.drawNumber(g, 18, cx, y);
        }
    }

    /**
     * Sets the clip to the panel rectangle and leaves it set. The background and button images
     * that follow are cut to this rectangle.
     */
    private final void fillPanel(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
        if (backgroundImage2 != null) {
            g.drawImage(backgroundImage2, 0, 0, 20);
        }
        this.drawButtonImage(g, centerX, buttonY);
    }

    private final void drawButtonImage(Graphics g, int x, int y) {
        if (buttonImages == null) {
            return;
        }
        // Styles 3, 4 and 8 draw a two-piece button: the second piece is bottom-anchored one slice
        // height lower, and each piece is offset sideways by its own floatScale entry. Every other
        // style draws the single image 2, shifted up by floatScale[2]. floatScale must have at
        // least three entries.
        switch (buttonStyle) {
            case 3:
            case 4:
            case 8:
                if (buttonImages[0] == null || buttonImages[1] == null) {
                    break;
                }
                g.drawImage(buttonImages[0], x - (int) floatScale[0], y, 17);
                int sliceH = buttonImages[0].getHeight();
                g.drawImage(buttonImages[1], x + (int) floatScale[1], y + sliceH, 33);
                break;
            default:
                if (buttonImages[2] != null) {
                    g.drawImage(buttonImages[2], x, y - (int) floatScale[2], 17);
                }
                break;
        }
    }

    private void drawParticles(Graphics g) {
        if (particleCount == 0) {
            return;
        }
        for (int i = 0; i < particleCount; i++) {
            // Each particle is {x, y, frame index}. The float values are truncated to ints when
            // drawn.
            float[] p = particles[i];
            int px = (int) p[0];
            int py = (int) p[1];
            drawImageSlice(g, glowImages[2], glowData[2], (int) p[2], px, py, 20);
        }
    }

    /**
     * Builds a nine-slice frame from frameSlices frames 0 to 7: corners 0, 2, 3 and 5; top and
     * bottom edges 1 and 4; left and right edges 6 and 7. The top and bottom halves are clipped
     * separately so that corner tiles taller than half the height do not overlap. The clip ends
     * reset to the full screen, not restored.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        if (frameImage != null) {
            int sliceW = borderSide;
            int sliceH = borderBottom;
            // Top corners
            g.setClip(x, y, width, height >> 1);
            drawImageSlice(g, frameImage, frameSlices, 0, x, y, 20);
            drawImageSlice(g, frameImage, frameSlices, 2, x + width - sliceW, y, 20);
            // Bottom corners
            g.setClip(x, y + (height >> 1), width, height - (height >> 1));
            drawImageSlice(g, frameImage, frameSlices, 3, x, y + height - sliceH, 20);
            drawImageSlice(g, frameImage, frameSlices, 5, x + width - sliceW, y + height - sliceH, 20);
            // Top-middle
            g.setClip(x + sliceW, y, width - (sliceW << 1), height >> 1);
            // Edge tiles repeat every sliceW pixels. The clip trims the last tile where the span
            // is not a whole number of tiles.
            for (int i = x + sliceW; i < x + width - sliceW; i += sliceW) {
                drawImageSlice(g, frameImage, frameSlices, 1, i, y, 20);
            }
            // Bottom-middle
            g.setClip(x + sliceW, y + (height >> 1), width - (sliceW << 1), height - (height >> 1));
            for (int i = x + sliceW; i < x + width - sliceW; i += sliceW) {
                drawImageSlice(g, frameImage, frameSlices, 4, i, y + height - sliceH, 20);
            }
            // Vertical edges
            g.setClip(x, y + sliceH, width, height - (sliceH << 1));
            for (int i = y + sliceH; i < y + height - sliceH; i += sliceH) {
                drawImageSlice(g, frameImage, frameSlices, 6, x, i, 20);
                drawImageSlice(g, frameImage, frameSlices, 7, x + width - sliceW, i, 20);
            }
            // Center area
            g.setClip(x + sliceW, y + sliceH, width - (sliceW << 1), height - (sliceH << 1));
            // Difficulty 2 fills the centre with a solid colour. Every other level uses the
            // translucent panel with the same colour.
            if (difficultyLevel == 2) {
                g.setColor(47871);
                g.fillRect(x + sliceW, y + sliceH, width - (sliceW << 1), height - (sliceH << 1));
            } else {
                drawPanel(g, x + sliceW, y + sliceH, width - (sliceW << 1), height - (sliceH << 1), 47871, 178);
            }
        } else {
            drawPanel(g, x, y, width, height, 47871, 178);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Does nothing while elapsedBlocks is negative. The backing panel is drawn at once, but text
     * appears only after the counter passes 5. Past 20 the counter wraps to 0, so the text blinks
     * for as long as the counter is advanced elsewhere.
     */
    private static void drawMessageBox(Graphics g) {
        if (elapsedBlocks < 0) {
            return;
        }
        byte font = bodyFontIndex;
        int lineH = fonts[font].getHeight();
        int gap = lineH >> 1;
        // The height is half a line of padding plus one line and a half-line gap per label. For
        // example, 3 labels at lineH 10 give 5 + 3*15 = 50.
        int totalH = gap;
        int numLines = labels.length;
        for (int i = 0; i < numLines; i++) {
            totalH += lineH + gap;
        }
        int y = (screenHeight >> 1) - (totalH >> 1);
        drawPanel(g, 0, y, screenWidth, totalH, 0, 192);
        if (elapsedBlocks > 5) {
            int textY = y + (gap + (lineH >> 1));
            for (int i = 0; i < numLines; i++) {
                fonts[font].drawString(g, labels[i], screenWidth >> 1, textY, 3);
                textY += lineH + gap;
            }
        }
        if (elapsedBlocks > 20) {
            elapsedBlocks = 0;
        }
    }

    public final boolean drawSwitch(Graphics g, int x, int y, int width, int height, boolean selected) {
        int fallbackColor = selected ? 14726144 : 47585;
        int tileIndex = selected ? 0 : 1;
        Image image = (overlayImages != null) ? overlayImages[tileIndex] : null;
        return drawRepeatedImage(g, image, fallbackColor, x, y, width, height, overlayHeight, minItemHeight);
    }

    /**
     * x and y give the centre of the box. With an image, a left cap, a right cap and a repeated
     * middle are drawn, each by clipping one tileW-wide window and offsetting the strip so a
     * different part of it shows. Without an image, a filled box with a white outline is drawn.
     * The method always returns true.
     */
    public static boolean drawRepeatedImage(Graphics g, Image image, int fallbackColor, int x, int y, int width, int height, int tileW, int tileH) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int left = x - (width >> 1);
        int right = x + (width >> 1);
        int top = y - (height >> 1);
        int bottom = y + (height >> 1);
        if (image != null) {
            if (clipToRect(g, left, top, tileW, tileH, savedClipX, savedClipY, savedClipW, savedClipH)) {
                g.drawImage(image, left, top, 20);
            }
            int innerLeft = left + tileW;
            int innerRight = right - tileW;
            if (clipToRect(g, innerRight, top, tileW, tileH, savedClipX, savedClipY, savedClipW, savedClipH)) {
                g.drawImage(image, innerRight - (tileW << 1), top, 20);
            }
            for (int cx = innerLeft; cx < innerRight; cx += tileW) {
                // The last middle window is narrowed to the space left, so it never draws into the
                // right cap.
                if (clipToRect(g, cx, top, (innerRight - cx < tileW) ? (innerRight - cx) : tileW, tileH,
                        savedClipX, savedClipY, savedClipW, savedClipH)) {
                    g.drawImage(image, cx - tileW, top, 20);
                }
            }
        } else {
            g.setColor(fallbackColor);
            g.fillRect(left, top, right - left, bottom - top);
            g.setColor(16777215);
            g.drawRect(left, top, (right - left) - 1, (bottom - top) - 1);
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        return true;
    }

    private final void drawResultPanel(Graphics g) {
        // Drawn only once the round has finished and while the screen is not closing.
        if (!finished || closing) {
            return;
        }
        int fontIdx = findLastLoaded((int) resultFontIndex);
        int panelX = panelLeft;
        int top = panelTop + (titleHeight >> 1);
        int panelH = panelHeight - (titleHeight >> 1);
        int frameX = panelX + offsetX;
        int frameY = top + offsetY;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (hasBackground) {
            drawPanel(g, 0, 0, screenWidth, screenHeight, 0, 128);
        }
        int bonusTop = 0;
        int bonusHeight = lineHeight2 + (boxPadding << 1);
        // With a bonus, the panel is split into a main frame and a bonus strip. The strip's height
        // is one line plus padding on both sides.
        if (showBonus) {
            drawFrame(g, frameX, frameY, panelWidth, panelH - bonusHeight);
            bonusTop = frameY + panelH - bonusHeight;
            drawFrame(g, frameX, bonusTop, panelWidth, bonusHeight);
        } else {
            drawFrame(g, frameX, frameY, panelWidth, panelH);
        }
        int textX = frameX + (panelWidth >> 1);
        // The portrait or win/lose title appears only after resultTicks reaches portraitDelay. It
        // falls back to text when no portrait image exists for portraitIndex.
        if (resultTicks >= portraitDelay) {
            if (hasPortrait(portraitIndex)) {
                g.drawImage(this.iconImages[portraitIndex], textX, frameY, 3);
            } else {
                fonts[fontIdx].drawString(g, strings[3][resultWon ? 0 : 1], textX, frameY, 3);
            }
        }
        int textY = drawResultRow(g, textX, frameY + ((titleHeight >> 1) + lineGap)) + (lineGap + (lineHeight2 >> 1));
        fonts[fontIdx].drawString(g, playerLabel, textX, textY, 3);
        drawMenuItems(g, textX, textY + ((lineHeight2 >> 1) + lineGap), lineGap);
        if (showBonus) {
            int bonusY = bonusTop + offsetY + (bonusHeight >> 1);
            String bonusText = new StringBuffer().append("+").append(bonusPoints).append(" ").append(strings[7][0]).toString();
            fonts[fontIdx].drawString(g, bonusText, textX, bonusY, 3);
        }
    }

    /**
     * Without the main image, the options are drawn as a vertical list of switches. Otherwise they
     * form a centred horizontal row. A tap inside an option's padded hit box selects it and queues
     * action 21. The label of the selected state is drawn below the row.
     */
    private final void drawMenuItems(Graphics g, int x, int y, int selectedSize) {
        byte fontId = fontIndex;
        int lineH = fonts[fontId].getHeight();
        int gap = itemWidth >> 2;
        int totalWidth = -gap;
        int count = this.itemCount;
        int targetState = 0;
        if (!this.hasMainImage()) {
            int baseY = y + lineGap;
            int baseX = x;
            for (int i = 0; i < count; i++) {
                int state = getStateTile(i);
                this.drawSwitch(g, baseX, baseY, boxWidth2, lineHeight2, i == optionIndex);
                fonts[fontId].drawString(g, strings[6][state], baseX, baseY, 3);
                baseY += lineHeight2 + lineGap;
            }
            return;
        }
        // Total width is count*itemWidth plus (count-1) gaps. For example, 3 items of 40 with gap
        // 10 give 140.
        for (int i = count - 1; i >= 0; i--) {
            totalWidth += itemWidth + gap;
        }
        int screenX = x;
        int cursorX = x - ((totalWidth - itemWidth) >> 1);
        for (int i = 0; i < count; i++) {
            int state = getStateTile(i);
            if (i == optionIndex) {
                targetState = state;
            }
            int hitX = cursorX - ((itemWidth + gap) >> 1);
            int hitY = y - (itemHeight >> 1) - selectedSize;
            int hitW = itemWidth + gap;
            int hitH = itemHeight + (selectedSize << 1);
            if (isTappedIn(hitX, hitY, hitW, hitH)) {
                optionIndex = i;
                pendingAction = 21;
                isLinked = true;
            }
            this.drawToggleBox(g, state, cursorX, y, i == optionIndex);
            cursorX += itemWidth + gap;
        }
        int labelY = y + (itemHeight + lineGap + (lineH >> 1));
        fonts[fontId].drawString(g, strings[6][targetState], screenX, labelY, 3);
    }

    /**
     * Dragging scrolls pages horizontally. A drag is ignored while an animated page change is
     * still running, or when it points past the first or last page.
     */
    private final void drawScrollingBoard(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int scrollX = 0;
        if (isPointerDownIn(0, blockTop, screenWidth, blockHeight)) {
            if (this.scrollRemaining <= 0) {
                scrollX = cursorOriginX - dragStart;
            }
            if (scrollX > 0 && currentPage >= pageTotal - 1) {
                scrollX = 0;
            }
            if (scrollX < 0 && currentPage <= 0) {
                scrollX = 0;
            }
        }
        // A drag longer than a quarter page switches to the neighbouring page
        if (GameUtil.abs(scrollX) > scrollStep >> 2) {
            this.scrollRemaining = scrollStep - GameUtil.abs(scrollX);
            if (scrollX > 0) {
                this.scrollDirection = -1;
                ++currentPage;
            } else {
                this.scrollDirection = 1;
                --currentPage;
            }
            scrollX = 0;
            isLocked = false;
        }
        int boardExtent = screenWidth >> 5;
        int rawScroll;
        int shiftedPage;
        // Drags within screenWidth/32 count as no drag, so the pending animation values are used
        // instead.
        if (scrollX <= boardExtent && scrollX >= -boardExtent) {
            rawScroll = this.scrollRemaining;
            shiftedPage = this.scrollDirection;
        } else {
            rawScroll = GameUtil.abs(scrollX);
            shiftedPage = scrollX > 0 ? 1 : -1;
        }
        if (rawScroll > 0) {
            if (shiftedPage > 0) {
                drawBoardRow(g, currentPage, -rawScroll);
                drawBoardRow(g, currentPage + 1, -rawScroll + scrollStep);
            } else {
                drawBoardRow(g, currentPage, rawScroll);
                drawBoardRow(g, currentPage - 1, rawScroll - scrollStep);
            }
        } else {
            drawBoardRow(g, currentPage, 0);
        }
    }

    /**
     * The first level number on a page is row * linesPerPage. Positions come from columnXs and
     * columnYs of currentPage, not row, so both pages in a transition share one layout. Taps are
     * accepted only when shiftX is 0, that is, when the page is at rest.
     */
    private final void drawBoardRow(Graphics g, int row, int shiftX) {
        int numCells = columnXs[row].length;
        int level = 0;
        for (int i = 0; i < row; i++) {
            level += linesPerPage;
        }
        // Stops early on the last page once level reaches cellTotal.
        for (int i = 0; i < numCells && level < cellTotal; level++, i++) {
            int boxX = columnXs[currentPage][i];
            int boxY = columnYs[currentPage][i] + blockTop;
            boxX += shiftX;
            // A level counts as locked unless advanced is set or its disabledFlags entry is true.
            boolean locked = !advanced && !disabledFlags[level];
            boolean used = i == bonusBase;
            int imageIndex;
            if (locked) {
                imageIndex = used ? 3 : 2;
            } else {
                imageIndex = used ? 1 : 0;
            }
            int textH = lineHeight(0);
            int labelSize = textH + labelGap;
            int gap = this.cellHeight - labelSize - (innerPadding << 1);
            // innerGap is about 5/16 of the free vertical space. For example, a gap of 32 gives 8
            // + 2 = 10.
            int innerGap = (gap >> 2) + (gap >> 4);
            int cellY = boxY + ((boardCellHeight >> 1) - this.cellHeight);
            int slotW = this.cellHeight;
            if (cellImages != null && cellImages[imageIndex] != null) {
                if (locked) {
                    g.drawImage(cellImages[imageIndex], boxX, cellY, 17);
                } else {
                    slotW = imageIndex == 1 ? this.cellHeight >> 2 : this.cellHeight >> 3;
                    this.drawSideImages(g, imageIndex, boxX, cellY + this.cellHeight, slotW, used, false);
                    cellY -= slotW;
                }
            } else {
                this.drawSwitch(g, boxX, cellY, labelWidth, boardCellHeight, imageIndex == 1);
            }
            int labelY = cellY + innerGap + innerPadding + (textH >> 1);
            if (locked) {
                labelY = cellY + (slotW >> 1);
            }
            this.drawFontText(g, 0, new StringBuffer().append(level + 1).append("").toString(), boxX, labelY, 3);
            if (shiftX == 0 && isReleasedIn(boxX - ((labelWidth + gapX) >> 1), cellY, labelWidth + gapX, this.cellHeight + slotW)) {
                pendingAction = 53;
                isLinked = true;
                bonusBase = i;
            }
            int starY = cellY + (this.cellHeight - innerGap - innerPadding);
            starY -= labelGap >> 1;
            if (!locked) {
                int stars = getStarRating(level);
                this.drawCellFrame(g, boxX, starY, stars, cellBorder);
            }
        }
    }

    /**
     * A negative imageIndex picks image 1 or 0 based on useTabTiles. Slices 2, 1 and 0 are stacked
     * bottom to top around y, and showTabFrame lifts the upper two by half a tile.
     */
    public final void drawSideImages(Graphics g, int imageIndex, int x, int y, int tileHeight, boolean useTabTiles, boolean showTabFrame) {
        int gap = showTabFrame ? tileHeight >> 1 : 0;
        if (imageIndex < 0) {
            imageIndex = useTabTiles ? 1 : 0;
        }
        drawImageSlice(g, cellImages[imageIndex], imageSlices, 2, x, y + tileHeight, 33);
        drawImageSlice(g, cellImages[imageIndex], imageSlices, 1, x, y - gap, 33);
        drawImageSlice(g, cellImages[imageIndex], imageSlices, 0, x, y - tileHeight - gap, 33);
    }

    /**
     * Draws one page indicator per item in a centred row. The selected one uses the second image
     * and a taller spread between its pieces. Nothing is drawn unless both images are loaded.
     */
    private void drawList(Graphics g, int selectedIndex, int count) {
        if (!showList) {
            return;
        }
        if (bigImages == null || bigImages[0] == null || bigImages[1] == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = blockBottom + bottomPad2;
        int gap = listItemHeight >> 2;
        int totalWidth = -gap;
        for (int i = count - 1; i >= 0; i--) {
            totalWidth += listItemHeight + gap;
        }
        int x = centerX - ((totalWidth - listItemHeight) >> 1);
        for (int i = 0; i < count; i++) {
            int state = i == selectedIndex ? 1 : 0;
            int h = i == selectedIndex ? listSelectedHeight >> 1 : listSelectedHeight >> 2;
            drawImageSlice(g, bigImages[state], listSlices, 2, x, y + h, 33);
            drawImageSlice(g, bigImages[state], listSlices, 1, x, y, 33);
            drawImageSlice(g, bigImages[state], listSlices, 0, x, y - h, 33);
            x += listItemHeight + gap;
        }
    }
}
