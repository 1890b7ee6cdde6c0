import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private Cell[] cells;
    public static int frameCount;
    public static int cellHeight2;
    public static int cellWidth;
    public static boolean isPaused;
    public static byte bodyFontIndex;
    public static byte defaultPage;
    public static byte fontIndex;
    public static final int[] levelTableC;
    public static final int[] blockYOffsets;
    public static final int[] edgeSlots;
    public static final int[] frameColors;
    private int cellCount;
    public static int activeCount;
    public static int columnWidth;
    public static int baseX;
    public static int cursorRow;
    public static int[] arrowFrames;
    public static Image[] arrowImages;
    private int[] frameOrder;
    public static int difficulty;
    private boolean fading;
    private static boolean focusLocked;
    public static boolean hideCursor;
    private boolean hasHeader;
    public static boolean closing;
    private boolean busy;
    private boolean frozen;
    public static boolean finished;
    public static boolean fixedLayout;
    public static boolean hasMenu;
    private int[] cachedIndices;
    private Image backBuffer;
    private int[] cellRows2;
    public static int tickCount;
    public static int elapsedBlocks;
    public static boolean exitRequested;
    private int[][] digitTable;
    private int[] digitHeights;
    private Image[] blockImages;
    private int[] digitWidths;
    public static int comboCount;
    private int headerY;
    private int labelHeight;
    private int labelX;
    private String[] labelLines;
    private float scrollOffsetA;
    private float scrollOffsetB;
    public static Font2[] fonts;
    private Image backImage;
    private int introWidth;
    private static int screenHeight;
    private static int centerY;
    public static long elapsedMillis;
    private int footerTop;
    private int activeGroup;
    private int spinnerPhase;
    private int lineCount;
    private int rowHeight;
    private int itemHeight2;
    private int bottomPad;
    private float scrollPos2;
    private float scrollFrac;
    private int pendingDrag;
    public static int pendingAction;
    public int itemHeight;
    public int itemWidth;
    public int[] fontSizes;
    public Image[] iconImages;
    public static int messageType;
    public static boolean hasMessage;
    public static int bannerState;
    public static String messageText;
    public static String[] labels;
    public static int layoutRows;
    private int[] btnData;
    private int barHeight;
    private Image iconSheet;
    private int barWidth;
    private int rowCount;
    private int colCount;
    private Image[] buttonImages;
    private int buttonY;
    public static byte buttonStyle;
    public static boolean applyScroll;
    private int[] bounceTimers;
    private String hintText;
    public int cellHeight;
    public int cellBorder;
    public Image[] cellImages;
    public static Image[] bigImages;
    public static Image logoImage2;
    private Image buttonImage;
    public int bottomMargin;
    private int[] sliceOrder;
    public static boolean isMusicOn;
    private Image[] bgImages;
    private int sliceImageHeight;
    private int sliceAreaHeight;
    private Image bgImage;
    private int markLimit;
    private int[] markIndices;
    public static String[][] strings;
    public static boolean finishedFlag;
    private byte[][] actionMatrix;
    private byte currentLevel;
    private byte currentColumn;
    private String[] levelNames;
    private int introX;
    private static int screenWidth;
    private static int centerX;
    public static int dragStart;
    public static int cursorOriginX;

    private final void resetHudState() {
        messageText = null;
        bannerState = 0;
        messageType = 0;
        // hasMessage being true makes the next spinner frame redraw the full screen and the logo.
        hasMessage = true;
        backBuffer = null;
    }

    private final void clearImages() {
        bigImages = null;
        logoImage2 = null;
        buttonImage = null;
        cellImages = null;
        blockImages = null;
    }

    /**
     * Unlike clearImages, this keeps the button, cell and logo images.
     */
    private final void clearSpriteImages() {
        bigImages = null;
        blockImages = null;
    }

    private final void drawOptionPanel(Graphics g, boolean drawPanel)
    {
        byte fontId = bodyFontIndex;
        fillPanel(g, 0, 0, screenWidth, screenHeight, 36303);
        int lineH = fonts[fontId].getHeight();
        int spacing = lineH >> 1;
        int totalH = spacing;
        for (int i = 0; i < labels.length; i++)
            totalH += lineH + spacing;
        // The block is centred vertically. The spacing at the start of totalH leaves half a line
        // of padding above the first label and after each label.
        int startY = (screenHeight >> 1) - (totalH >> 1);
        if (drawPanel) {
            drawPanel(g, 0, startY, screenWidth, totalH, 0, 192);
            int curY = startY + spacing + (lineH >> 1);
            for (int idx = 0; idx < labels.length; idx++) {
                fonts[fontId].drawText(g, labels[idx], screenWidth >> 1, curY, 3);
                curY += lineH + spacing;
            }
        }
        // Any touch on the screen closes this panel by queuing action 53.
        if (isPointerOver(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            finishedFlag = true;
        }
        drawOverlayState(g, 0, 1);
    }

    private static void drawArrowLines(Graphics g, int dir, int cx, int cy, int arrowColor, int shadowColor, boolean hintBlink, int size)
    {
        // The hint bobs by 2 pixels, switching position every 16 ticks, when (tickCount & 15) is
        // 9..15.
        if (hintBlink && (tickCount & 15) > 8) {
            switch (dir) {
            case 0: // '\0'
                cy -= 2;
                break;

            case 1: // '\001'
                cy += 2;
                break;

            case 2: // '\002'
                cx -= 2;
                break;

            case 3: // '\003'
                cx += 2;
                break;
            }
        }
        int imgIdx = 0;
        // A pending difficulty offset is used once, and only by the arrow that points its way:
        // negative for up (dir 0), positive for down (dir 1). It then selects the second arrow
        // image and is cleared to zero.
        if (difficulty != 0 && ((difficulty < 0 && dir == 0) || (difficulty > 0 && dir == 1))) {
            cy += difficulty;
            difficulty = 0;
            imgIdx = 1;
        }
        // This falls back to the plain arrow image when the alternate one is not loaded.
        if (arrowImages[imgIdx] == null)
            imgIdx = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (arrowImages != null)
            switch (dir) {
            case 0: // '\0'
                if (arrowImages[imgIdx] != null) {
                    drawImageSlice(g, arrowImages[imgIdx], arrowFrames, 0, cx, cy, 33);
                    return;
                }
                break;

            case 1: // '\001'
                if (arrowImages[imgIdx] != null) {
                    drawImageSlice(g, arrowImages[imgIdx], arrowFrames, 1, cx, cy, 17);
                    return;
                }
                break;
            }
        int fromX = 0;
        int fromY = 0;
        int toX = 0;
        int toY = 0;
        // With no image, the arrow is built from lines that shrink by 2 pixels per step toward the
        // tip. Each step after the first also gets a shadow line one pixel shorter at each end.
        // For example, size 6 draws widths 6, 4 and 2.
        for (int w = size; w > 0; w -= 2) {
            switch (dir) {
            case 0: // '\0'
                fromX = -(w >> 1);
                toX = -fromX;
                fromY = toY = -(size - w >> 1);
                break;

            case 1: // '\001'
                fromX = -(w >> 1);
                toX = -fromX;
                fromY = toY = size - w >> 1;
                break;

            case 2: // '\002'
                fromX = toX = -(size - w >> 1);
                fromY = -(w >> 1);
                toY = -fromY;
                break;

            case 3: // '\003'
                fromX = toX = size - w >> 1;
                fromY = -(w >> 1);
                toY = -fromY;
                break;
            }
            g.setColor(arrowColor);
            g.drawLine(cx + fromX, cy + fromY, cx + toX, cy + toY);
            if (w == size)
                continue;
            switch (dir) {
            case 0: // '\0'
            case 1: // '\001'
                // The loop stops once the shadow line would shrink to a point.
                if (fromX == 0)
                    return;
                fromX++;
                toX--;
                break;

            case 2: // '\002'
            case 3: // '\003'
                if (fromY == 0)
                    return;
                fromY++;
                toY--;
                break;
            }
            g.setColor(shadowColor);
            g.drawLine(cx + fromX, cy + fromY, cx + toX, cy + toY);
        }

    }

    private int drawIconRow(Graphics g, int curX, int curY)
    {
        if (bgImages == null || bgImages[0] == null || bgImages[1] == null)
            return curY;
        // Starting at minus one gap means n slots of width h with gaps of h/8 give n*h +
        // (n-1)*h/8. For example, 3 slots at 16 give 52.
        int rowW = -(sliceAreaHeight >> 3);
        for (int col = 0; col < columnWidth; col++)
            rowW += sliceAreaHeight + (sliceAreaHeight >> 3);

        int startX = curX - (rowW - sliceAreaHeight >> 1);
        int maxH = sliceImageHeight;
        curY += maxH >> 1;
        for (int col = 0; col < columnWidth; col++) {
            int drawY = curY;
            int imgIdx = col >= activeCount ? 0 : 1;
            boolean isOn = col < activeCount;
            // A slot with a positive bounce timer is skipped this frame, which makes it blink.
            if (bounceTimers[col] <= 0)
                g.drawImage(bgImages[imgIdx], startX, drawY, 3);
            if (bgImage != null && bounceTimers[col] <= 0 && isOn) {
                // A non-positive timer, negated, steps through the mark frames until markLimit is
                // reached.
                int markIdx = -bounceTimers[col];
                if (markIdx < markLimit)
                    drawImageSlice(g, bgImage, markIndices, markIdx, startX, drawY, 3);
            }
            startX += sliceAreaHeight + (sliceAreaHeight >> 3);
        }

        curY += maxH >> 1;
        return curY;
    }

    private void drawEntityLayer(Graphics g, int layer)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        int offX = getBaseX();
        int offY = getCenterY();
        // The isDrawn flags are reset before the top layer, so a pair sprite is drawn only after
        // both of its cells have been drawn in sliceOrder.
        if (layer == 2) {
            for (int i = 0; i < cellCount; i++) {
                int idx = sliceOrder[i];
                cells[idx].isDrawn = false;
            }

        }
        for (int i = 0; i < cellCount; i++) {
            int idx = sliceOrder[i];
            Cell cell = cells[idx];
            if (cell.isHidden) {
                continue;
            }
            int px = offX + cell.offsetX + cell.innerX + (int)cell.posX;
            int py = offY + cell.offsetY + cell.innerY + (int)cell.posY;
            int yInt = (int)cell.heightUp;
            int yInt2 = (int)cell.heightDown;
            // Shadow offset is (up - down) + 1.5 * down. For example, up 10 and down 4 give 6 + 6
            // = 12.
            int shadowH = (yInt - yInt2) + (yInt2 + (yInt2 >> 1));
            int frontFrame = 0;
            int backFrame = 0;
            if (cell.isLight) {
                frontFrame = 4;
                backFrame = cell.isFlipped ? 2 : 0;
            } else {
                frontFrame = 5;
                backFrame = cell.isFlipped ? 3 : 1;
            }
            switch (layer) {
            case 0: // '\0'
                drawEntityImage(g, 6, cell.spriteId, px, py + shadowH);
                break;

            case 1: // '\001'
                drawEntityImage(g, frontFrame, cell.spriteId, px, py - yInt2);
                break;

            case 2: // '\002'
                drawEntityImage(g, backFrame, cell.spriteId, px, py - yInt - yInt2);
                // The highlight shows on the focused group only. In level 26 during exit it blinks
                // whenever bit 3 of tickCount is set.
                if (!hideCursor && activeGroup == cellRows2[idx] && (focusLocked || isExiting()) && (!exitRequested || currentLevel != 26 || (tickCount & 8) <= 4)) {
                    int hx = px + cell.highlightX;
                    int hy = py + cell.highlightY - yInt - yInt2;
                    drawPanel(g, hx, hy, cellWidth + cell.extraWidth, cellHeight2 + cell.extraHeight, cell.isLight ? 0xffffff : 0xffff00, 128);
                }
                cell.isDrawn = true;
                for (int ci = 0; ci < cell.childCount; ci++) {
                    if (!cells[cell.childIndices[ci]].isDrawn) {
                        continue;
                    }
                    int pairIdx = findPairIndex(idx, cell.childIndices[ci]);
                    if (pairIdx >= 0) {
                        drawCellSprite(g, pairIdx, offX, offY);
                    }
                }

                break;
            }
        }

    }

    private void drawBackdrop(Graphics g)
    {
        if (!fading)
            return;
        int fontId = findLastLoaded(fontIndex);
        int drawH = introWidth;
        // The two scroll offsets are added to the baseline, so together they slide the hint box
        // relative to the bottom edge.
        int itemY = screenHeight - drawH + (int)(scrollOffsetA + scrollOffsetB);
        int itemW = introX;
        int itemX = centerX - (itemW >> 1);
        drawFrame(g, itemX, itemY, itemW, drawH);
        int hintX = itemX + (itemW >> 1);
        int hintY = itemY + (drawH >> 1);
        fonts[fontId].drawText(g, hintText, hintX, hintY, 3);
    }

    private final void drawFontText(Graphics g, int fontId, String text, int x, int y, int anchor)
    {
        if (text == null)
            return;
        int imgIdx = -1;
        // When no digit strip is loaded for this font, the text falls back to the bitmap font at
        // fontIndex, not at fontId.
        if (blockImages == null || blockImages[fontId] == null) {
            fonts[fontIndex].drawText(g, text, x, y, anchor);
            return;
        }
        int bckClipX = g.getClipX();
        int bckClipY = g.getClipY();
        int bckClipW = g.getClipWidth();
        int bckClipH = g.getClipHeight();
        int textLen = text.length();
        int totalW = measureText(text, fontId);
        int textH = digitHeights[fontId];
        // The anchor bits follow the Graphics constants: 1 is HCENTER, 8 is RIGHT, 2 is VCENTER
        // and 0x20 is BOTTOM. They are applied by hand because the glyphs are drawn one at a time
        // with TOP|LEFT.
        if ((anchor & 1) > 0)
            x -= totalW >> 1;
        if ((anchor & 8) > 0)
            x -= totalW;
        if ((anchor & 2) > 0)
            y -= textH >> 1;
        if ((anchor & 0x20) > 0)
            y -= textH;
        int offsetX = 0;
        for (int i = 0; i < textLen; i++) {
            char ch = text.charAt(i);
            if (ch == ':')
                imgIdx = 11;
            else if (ch == '%')
                imgIdx = 10;
            else if (ch == '/')
                imgIdx = 11;
            else if (ch == 'm')
                imgIdx = 10;
            else
                imgIdx = ch - 48;
            // Digits map to images by char - 48, so '0' is column 0; ':' and '/' share column 11
            // and '%' and 'm' share column 10. Any other character gives an index outside 0..11
            // and will fail on the table lookup.
            int spacing = digitTable[fontId][imgIdx];
            offsetX = 0;
            // The glyph strip is read left to right with every glyph digitWidths[fontId] wide, so
            // glyph n starts at n * width. For example, a width of 8 puts glyph 3 at offset 24.
            for (int j = 0; j < imgIdx; j++)
                offsetX += digitWidths[fontId];

            // Clipping to one glyph cell while drawing the whole strip shifted left by offsetX
            // shows only that glyph.
            g.setClip(x, y, digitWidths[fontId], digitHeights[fontId]);
            g.drawImage(blockImages[fontId], x - offsetX, y, 20);
            x += digitWidths[fontId] + spacing;
        }

        // The caller's clip is put back because each glyph narrowed the clip to a single cell.
        g.setClip(bckClipX, bckClipY, bckClipW, bckClipH);
    }

    private final void pauseBriefly() {
        // The style is switched only for this one flushed frame and then put back before the
        // one-second hold.
        byte oldStyle = buttonStyle;
        buttonStyle = 11;
        // The text width is the screen width minus four font heights.
        layoutRows = screenWidth - (fonts[fontIndex].getHeight() << 2);
        prepareText(strings[1][53], false);
        flushFrame();
        buttonStyle = oldStyle;
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) { }
    }

    private final void drawLayer(Graphics g, int startY)
    {
        if (labelLines == null)
            return;
        int fontId = findLastLoaded(defaultPage);
        int lineH = fonts[fontId].getHeight();
        int spacing = fonts[fontId].spacing;
        drawFrame(g, screenWidth - labelX >> 1, startY, labelX, labelHeight);
        // Starting at -spacing leaves out the gap after the last line. For example, 3 lines of 10
        // with spacing 2 total 34.
        int totalH = -spacing;
        for (int i = 0; i < labelLines.length; i++)
            totalH += lineH + spacing;

        int blockMidY = startY + (labelHeight >> 1);
        int curY = (blockMidY - (totalH >> 1)) + (lineH >> 1);
        for (int i = 0; i < labelLines.length; i++) {
            fonts[fontId].drawText(g, labelLines[i], centerX, curY, 3);
            curY += lineH + spacing;
        }

    }

    public final void drawScreen(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight);
    }

    private void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(439011);
        g.fillRect(x, y, w, h);
        if (backImage != null) {
            int tileW = backImage.getWidth();
            int tileH = backImage.getHeight();
            int row = 0;
            // The background image is tiled from the top-left until the screen is covered. This
            // assumes the tile has a positive width and height.
            do {
                if (row >= screenHeight)
                    break;
                int col = 0;
                do {
                    if (col >= screenWidth)
                        break;
                    g.drawImage(backImage, col, row, 20);
                    col += tileW;
                } while (true);
                row += tileH;
            } while (true);
        }
    }

    /**
     * The order matters: background first, then the shadow, front and back cell layers, then
     * effects and the HUD. Each later call paints over the ones before it.
     */
    private final void drawGameScene(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawScreen(g);
        drawOverlay(g);
        drawEntityLayer(g, 0);
        drawEntityLayer(g, 1);
        drawEntityLayer(g, 2);
        drawParticles(g);
        drawTimer(g);
        drawBackdrop(g);
        drawResultPanel(g);
        // Overlay buttons are hidden while exiting, while the layout is fixed, while busy, or
        // while closing.
        if (!exitRequested && !fixedLayout && !busy && !closing) {
            if (finished)
                drawOverlayState(g, 0, 3);
            else
                drawOverlayState(g, 3, 2);
        }
    }

    private void drawTimer(Graphics g)
    {
        if (isExiting()) {
            return;
        } else {
            String timeText = formatTime(elapsedMillis);
            drawFontText(g, 0, timeText, centerX, footerTop >> 1, 3);
            return;
        }
    }

    private final void drawSettingsMenu(Graphics g)
    {
        int fontId = findLastLoaded(bodyFontIndex);
        int lineH = fonts[fontId].getHeight();
        int idx = 0;
        int cols = colCount;
        int rows = rowCount;
        int colGap = cellBorder >> 2;
        int rowGap = cellHeight >> 2;
        int halfW = itemWidth >> 1;
        int spacing = lineH;
        int curW = (halfW << 1) - colGap;
        for (int col = 0; col < cols; col++)
            curW += itemWidth + colGap;

        // The height is two text lines plus four paddings plus the rows. The leading -rowGap
        // removes the gap that would follow the last row.
        int curH = (lineH << 1) + (spacing << 2) - rowGap;
        for (int row = 0; row < rows; row++)
            curH += itemHeight + rowGap;

        // shrink the paddings until the panel fits the screen
        while (curH > screenHeight && spacing > 0) {
            spacing -= Math.max(1, spacing >> 2);
            rowGap -= rowGap >> 1;
            curH = (lineH << 1) + (spacing << 2) - rowGap;
            for (int row = 0; row < rows; row++)
                curH += itemHeight + rowGap;
        }

        int startX = centerX - (curW >> 1);
        int startY = centerY - (curH >> 1);
        drawFrame(g, startX, startY, curW, curH);
        int firstX = startX + (halfW + (itemWidth >> 1));
        int curY = startY + (spacing + (lineH >> 1));
        // The title shows a one-based count, so comboCount 0 displays as 1.
        String title = strings[0][4] + " " + (comboCount + 1);
        fonts[fontId].drawText(g, title, centerX, curY, 3);
        curY += (lineH >> 1) + spacing;
        for (int row = 0; row < rows; row++) {
            int x = firstX;
            for (int col = 0; col < cols; col++) {
                // the third row holds a single item, shifted by one column
                if (row == 2) {
                    x += itemWidth + colGap;
                    if (col > 0)
                        break;
                }
                if (isPointerOver(x - (itemWidth >> 1), curY, itemWidth, itemHeight)) {
                    currentColumn = (byte)idx;
                    pendingAction = 53;
                }
                int cellH = itemHeight - cellHeight;
                int iconIdx = mapKeyToAction(idx);
                int iconOffY = 0;
                // The music icon (action 9) is drawn lower in exit mode when music is on.
                if (exitRequested && iconIdx == 9 && isMusicOn)
                    iconOffY = cellH >> 1;
                drawSideImages(g, -1, x, curY + itemHeight, cellH - iconOffY, currentColumn == idx, false);
                drawImageSlice(g, iconSheet, btnData, iconIdx, x, curY + (cellHeight >> 1) + iconOffY, 3);
                idx++;
                x += itemWidth + colGap;
            }

            curY += itemHeight + rowGap;
        }

        curY -= rowGap;
        curY += spacing + (lineH >> 1);
        int levelIdx = findLastLoaded(currentColumn);
        String levelText = levelNames[levelIdx];
        fonts[fontId].drawText(g, levelText, centerX, curY, 3);
    }

    private final void drawScrollList(Graphics g)
    {
        handleDrag();
        byte itemCount = actionMatrix[currentLevel][2];
        int fontId = findLastLoaded(bodyFontIndex);
        int lineH = fonts[fontId].getHeight();
        int spacing = lineH >> 1;
        int titleH = 0;
        if (buttonImages != null && buttonImages[2] != null)
            titleH = buttonImages[2].getHeight();
        int curY = headerY;
        if (hasHeader) {
            drawButtonImage(g, screenWidth >> 1, curY + buttonY);
            curY += titleH + headerY;
        }
        curY += lineH >> 1;
        int levelIdx = findLastLoaded(currentColumn);
        String levelText = levelNames[levelIdx];
        fonts[fontId].drawText(g, levelText, centerX, curY, 3);
        int listY = curY + ((lineH >> 1) + spacing + lineCount);
        int stepW = rowHeight;
        int listH = itemHeight2;
        int curStep = 0;
        boolean more = true;
        int curOffset = 0;
        if (applyScroll) {
            int dx = dragStart - cursorOriginX;
            // A drag is resolved into whole steps. Each step of rowHeight past half a step moves
            // the selection by one and wraps at both ends. The remainder stays in scrollPos2 as a
            // pixel offset.
            for (int snap = GameUtil.abs(dx); snap > rowHeight >> 1; snap -= rowHeight) {
                currentColumn += dx > 0 ? -1 : 1;
                dx += dx > 0 ? -rowHeight : rowHeight;
                if (currentColumn < 0)
                    currentColumn = (byte)(itemCount - 1);
                if (currentColumn >= itemCount)
                    currentColumn = 0;
            }

            scrollPos2 = dx;
            pendingDrag = 0;
        }
        // While not frozen, a drag above the bottom margin moves the list live, without committing
        // the step.
        if (!frozen && isPointerInside(0, 0, screenWidth, screenHeight - bottomMargin))
            pendingDrag = dragStart - cursorOriginX;
        if (hasFrames()) {
            while (more) {
                more = false;
                for (int side = 0; side < 2; side++) {
                    int bx = centerX + (side == 0 ? curOffset : -curOffset);
                    // Frames are laid out outward from the centre on both sides until each side
                    // passes its screen edge by half a step. Step 0 is drawn only once.
                    if (side == 0 && bx < screenWidth + (stepW >> 1) || side != 0 && bx > -(stepW >> 1)) {
                        drawFrame2(g, bx, listY, curStep, side);
                        more = true;
                    }
                    if (curStep == 0)
                        break;
                }

                curOffset += stepW;
                curStep++;
            }
        }
        int startStep = 0;
        int startX = centerX + (int)scrollPos2 + pendingDrag;
        int colIdx = currentColumn;
        int halfStep = stepW >> 1;
        // This walks left from the selected item to the first item that is still visible, wrapping
        // the column index backward as it goes.
        while (startX > -halfStep) {
            startX -= stepW;
            if (--colIdx < 0)
                colIdx = itemCount - 1;
            startStep--;
        }
        while (startX < screenWidth + halfStep) {
            int rowYOffset = startStep == 0 && frozen ? (int)scrollFrac : 0;
            if (!frozen && isPointerOver(startX - (rowHeight >> 1), listY + rowYOffset - (lineCount << 1), rowHeight, lineCount + (lineCount << 1))) {
                pendingAction = 53;
                int direction = startStep;
                // Tapping an item away from the centre adds one rowHeight of scroll per step. The
                // selection then moves to it while the list slides.
                for (int steps = GameUtil.abs(startStep); steps > 0; steps--)
                    scrollPos2 += direction > 0 ? (float)rowHeight : -rowHeight;

                currentColumn = (byte)colIdx;
            }
            drawButtonRow(g, startX, listY + rowYOffset, listH, startStep == 0 && frozen, false);
            // A frozen centre row with no vertical offset draws its icon half a row higher.
            if (startStep == 0 && frozen && rowYOffset == 0)
                rowYOffset -= listH >> 1;
            int iconIdx = mapKeyToAction(colIdx);
            drawImageSlice(g, iconSheet, btnData, iconIdx, startX, listY + rowYOffset - lineCount + (lineCount - itemHeight2 >> 1), 3);
            if (++colIdx >= itemCount)
                colIdx = 0;
            startX += stepW;
            startStep++;
        }
        int backX = centerX;
        int backY = listY + (bottomPad + lineCount - itemHeight2);
        drawButtonRow(g, backX, backY, listH, false, true);
        drawImageSlice(g, iconSheet, btnData, 8, backX, backY - lineCount + (lineCount - itemHeight2 >> 1), 3);
    }

    private void drawToggleBox(Graphics g, int frameIdx, int x, int y, boolean selected)
    {
        int imgIdx = selected ? 1 : 0;
        if (cellImages != null && cellImages[imgIdx] != null) {
            int cellH = itemHeight - cellHeight;
            drawSideImages(g, -1, x, y + itemHeight, cellH, selected, false);
        } else {
            int barW = barWidth;
            int barH = barHeight;
            g.setColor(selected ? 14721792 : 47585);
            g.fillRect(x - (barW >> 1), y, barW, barH);
            g.setColor(0xfff600);
            g.drawRect(x - (barW >> 1), y, barW - 1, barH - 1);
        }
        if (iconSheet != null && frameIdx >= 0) {
            int iy = y + (cellHeight >> 1);
            drawImageSlice(g, iconSheet, btnData, frameIdx, x, iy, 3);
        }
    }

    private final void drawLoadingSpinner(Graphics g, int percentText)
    {
        g.setColor(36303);
        boolean showLogo = hasPortrait(2);
        int logoY = screenHeight >> 2;
        int logoH = fontSizes[2];
        // When no logo height is given, the font height is used for the repaint area.
        if (logoH <= 0)
            logoH = fonts[fontIndex].getHeight();
        // The full screen and logo are drawn only on the first frame after resetHudState. The logo
        // image is then released, and later frames repaint only the area below it.
        if (hasMessage) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawScreen(g);
            if (showLogo)
                g.drawImage(iconImages[2], centerX, logoY, 3);
            else
                fonts[fontIndex].drawText(g, strings[0][6], centerX, logoY, 3);
            if (iconImages != null)
                iconImages[2] = null;
            hasMessage = false;
        } else {
            int offY = logoY + (logoH >> 1);
            drawBox(g, 0, offY, screenWidth, screenHeight - offY);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int baseY = centerY;
        int cellW = cellWidth;
        boolean moved = true;
        int xOffset = 0;
        int layer = 0;
        int seq = spinnerPhase;
        // Spinner columns spread out from the centre one cell apart until both edges are passed.
        // Each column is one frame further along frameOrder, which produces a wave effect.
        while (moved) {
            moved = false;
            for (int side = 0; side < 2; side++) {
                int x = xOffset;
                if (side != 0)
                    x = -x;
                x += centerX;
                if (side == 0 && x <= screenWidth + (cellW >> 1) || side != 0 && x >= -(cellW >> 1)) {
                    int ofsY = frameOrder[seq];
                    drawImageSlice(g, backBuffer, cachedIndices, 2, x, baseY + ofsY, 17);
                    drawImageSlice(g, backBuffer, cachedIndices, 1, x, baseY, 17);
                    drawImageSlice(g, backBuffer, cachedIndices, 0, x, baseY - ofsY, 17);
                    moved = true;
                }
                if (layer == 0)
                    break;
            }

            xOffset += cellW;
            layer++;
            seq++;
            // Both the per-column sequence and the stored phase wrap to stay within frameOrder.
            if (seq >= frameOrder.length)
                seq = 0;
        }

        spinnerPhase++;
        if (spinnerPhase >= frameOrder.length)
            spinnerPhase = 0;
        int pctY = screenHeight - (screenHeight >> 2);
        fonts[fontIndex].drawText(g, percentText + "%", centerX, pctY, 3);
    }
}
