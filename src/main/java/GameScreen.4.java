import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    private Cell[] cells;

    public static int randomHigh;
    public static int randomLow;
    public static int cellHeight2;
    public static int cellWidth;

    public static boolean isActive;
    public static boolean isPaused;
    public static boolean isLevelDone;
    public static boolean isMenuOpen;
    public static boolean isReady;

    public static byte bodyFontIndex;
    public static byte defaultPage;
    public static byte fontIndex;

    public static int frameCount;
    public static int lastTick;

    public static final int[] STEP_TABLE;
    public static final int[] SIZE_TABLE;
    public static final int[] COLOR_TABLE;
    public static final int[] SCORE_TABLE;
    public static final int[] TIME_TABLE;

    public static String levelFileName;

    private int colorCount;
    private int[] groupSizes;
    public static int activeCount;
    private int visibleRows;
    public static int hintCount;
    private int glowFrameCount;
    public static boolean isLocked;
    private int moveCount;

    public static int arrowWidth;
    public static int arrowHeight;
    public static int arrowColor;

    public static boolean hideCursor;
    private boolean showScrollBar;
    private boolean showBonus;
    public static boolean finished;
    private boolean showMiddleRow;
    private boolean showLeftCol;
    public static boolean hintsEnabled;
    public static boolean hasBackground;
    public static boolean isBusy;

    private Image[] cursorImages;
    public static boolean isDirty;
    private int hintIndex;
    public static int elapsedBlocks;
    private int frameIndex;
    private int[][] frameRects;
    public static int comboCount;
    private int emptyTextHeight;
    public static BitmapFont[] fonts;
    private static boolean pendingDraw;
    private int[][] cellIndex;
    private static int screenHeight;
    public int[] cellsA;
    private int activeRowIndex;
    public static int pendingAction;
    public Image[] iconImages;
    private boolean[] isCellLocked;
    public int borderBottom;
    public static String[] labels;
    public static int lastIndex;
    public static int pageTotal;
    private int infoCount;
    private int iconRows;
    public static boolean dead;
    public static int scrollDelta;
    public static byte buttonStyle;
    private int innerPadding;
    public static int currentPage;
    private int flashTimer;
    private int[] starData;
    public static Image logoImage2;
    private int titlePad;
    private int titleHeight;
    private Image buttonImage;
    private int[] starChoiceData;
    private int starChoiceWidth;
    private int titleSpacing;
    private String titleText;
    private int titleWidth;
    private int contentTop;
    private int starWidth;
    private int footerHeight;
    private float shakeStrength;
    private int sliceSize;
    public static int spinAngle;
    private Image[] softImages;
    public int bottomMargin;
    private int softMargin;
    public int softWidth;
    public static int fadeStep;
    public static int fadeLevel;

    public static int[] cellHeights;
    public static int[] cellWidths;
    public static int[] recordIds;
    public static int[] recordFlags;
    public static Image[] panelImages2;
    public static int[] recordValA;
    public static int[] recordValB;
    public static int[] recordValC;

    private int frameHeight;
    private int frameWidth;
    private int[][] cellX;
    private int[][] board;
    private int frameOffsetX;
    private int[] iconData2;
    private Image frameImage2;
    private Image iconImage2;
    private int iconWidth;
    public static int scrollRow;
    private int contentBottom;
    private int footerTopY;
    private int footerRowHeight;
    private int rowUnit;
    private String[] infoLabels;
    private int scrollDir;
    private int scrollStep;
    private int delayTicks;

    public static String[][] strings;

    public static Thread gameThread;

    public static boolean exitRequested;

    private int listHeight;
    private byte topRow;
    private byte currentColumn;
    private byte visibleCount;
    private int gapX2;
    private int gapY2;
    private int viewWidth;
    private int viewHalfWidth;
    private int viewHeight;
    private int viewMaxHeight;

    public static int menuWidth;
    private static int screenWidth;
    private static int centerX;

    public static int pressX;
    public static int dragX;
    public static int dragY;
    public static int pressY;

    private int[][] animStates;
    private int[][] glowData;
    private int thirdCellWidth;
    private int thirdCellHeight;
    private int[] glowHeight;
    private Image[] glowImages;
    private int[] glowWidth;


    private final void drawHeader(Graphics g){
        int x = centerX - (titleWidth >> 1);
        int y = contentTop;

        drawPanel(g, x, y, titleWidth, titleHeight);
        x += titleSpacing;

        int cy = y + (titleHeight >> 1); 

        // Hides the title for part of each flash cycle: while flashTimer is positive, values whose
        // bits 8 and below give (flashTimer & 8) == 8 skip drawing, so e.g. timers 8..15 blink off
        // and 0..7 show.
        if (flashTimer > 0 && (flashTimer  & 8) > 4 )
            return;

        if (buttonImage == null){
            if (logoImage2 != null)    {
                g.drawImage(logoImage2, x, cy, Graphics.LEFT | Graphics.VCENTER);
                x += starWidth;
            }
        } else {
            x += (starChoiceWidth >> 1);
            drawFrame(g, buttonImage,  starChoiceData, frameIndex, x, cy, Graphics.HCENTER | Graphics.VCENTER);
            x += (starChoiceWidth >> 1);
        }

        // The frame or logo draw may leave a narrowed clip; the label needs the full screen clip
        // back.
        g.setClip(0,0, screenWidth, screenHeight);
        drawLabel(g, 0, titleText , x + titlePad, cy, Graphics.VCENTER | Graphics.LEFT);
       
    }

    private final void drawStars(Graphics g, int cx, int y, int filled, int total){
        int dx = 0;

        for(int n = 3 - 1; n >= 0; n--)
            dx += starWidth;

        // Splits the width left after three stars and the padding on both sides into four gaps.
        // Example: total 200, starWidth 40, innerPadding 10 gives (200 - 120 - 20) >> 2 = 15.
        int gap = ((total - dx - (innerPadding << 1) ) >> 2);
        // Starting at -gap makes the span below cover three stars and only the two gaps between
        // them: 3 * 40 + 2 * 15 = 150 in the example.
        dx = -gap;


        for(int n = 3 - 1; n >= 0; n--)
            dx += starWidth + gap;

        

        // Positions are star centres, so half a star is added back after centring the whole span
        // on cx.
        int x = cx - (dx >> 1) + (starWidth >> 1);
        int cy = y;

        if (logoImage2 != null)    {
            int n;
            for(n = 0; n < 3; n++){
                // Frame 0 is a filled star and frame 1 an empty one; filled is clamped by the
                // loop, so values above 3 fill all three.
                int type  = (n < filled) ? 0 : 1;

                drawFrame(g, logoImage2, starData, type, x, cy, Graphics.HCENTER | Graphics.VCENTER);
                x += starWidth + gap;

            }
        }
    }


    private final void drawPageTitle(Graphics g){
        if ( ! showMiddleRow)
            return; 

         int fontIndex   = findPieceSlot((int)defaultPage);
        int x = centerX;
        // shakeStrength is truncated toward zero, so fractional shakes below 1 do not move the
        // title.
        int y = sliceSize + (footerHeight >> 1) - (int)shakeStrength;

        if (hasIcon(5))  {
            g.drawImage(iconImages[5], x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            fonts[fontIndex].drawString(g, strings[13][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void paintPageScreen(Graphics g){
        g.setClip(0,0, screenWidth, screenHeight);
        g.setColor(36303);
        g.fillRect(0,0, screenWidth, screenHeight);
        drawBackground(g);

        drawPageTitle(g);
        drawPageItems(g);

        drawPageDots(g, currentPage, pageTotal);

        drawHeader(g);

        drawSoftKeys(g, 0, 3);
    }


    public final void drawSoftKeys(Graphics g, int left, int right){
        if ( isBusy)
            return;

        // The caller's clip is saved here and restored at the end, because every branch below
        // narrows it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Both slide values ease toward zero by 2 each frame, so the soft keys slide in over
        // successive paints.
        fadeLevel = stepToward(fadeLevel, 2, 0);
        fadeStep = stepToward(fadeStep, 2, 0);
        g.setClip(0, 0, screenWidth, screenHeight);

        int y = screenHeight - bottomMargin - softMargin;
        // In style 2 the keys move to the top of the screen unless play is finished or the soft
        // key overlay is showing.
        if  (buttonStyle == 2 && ! finished && ! SoftKeyHandler.isVisible())
            y = 0;

        int x = left;
        int i;
        if (x >= 0){
            // A pressed key is pushed down by an eighth of its height as press feedback.
            i = (keyPressTime(0) > 0) ? (bottomMargin >> 3) : 0;

            if (softImages != null &&  softImages[0] != null)    {    
                int la = 0;
                
                // softImages[0] is a strip of button faces softWidth wide; la is the offset of
                // face x, and the clip below shows only that face.
                for(int n = 0; n < x; n++)
                    la += softWidth;

                int dx = softMargin - slideOffset(fadeStep);
                int dy = y + slideOffset(fadeLevel) + i;
                g.setClip( dx, dy, softWidth, bottomMargin);
                g.drawImage( softImages[0], dx - la, dy, Graphics.TOP | Graphics.LEFT);

            } else {

                // Without images the label text comes from strings[14] indexed by the key number,
                // or from strings[0] in style 3.
                String string  = buttonStyle == 3 ? strings[0][2] :   strings[14][ x]; 
                int w = fonts[fontIndex].stringWidth(string) + 10;
                int h = fonts[fontIndex].getHeight() + 10;

                int dx = softMargin - slideOffset(fadeStep);
                int dy =  screenHeight - h + slideOffset(fadeLevel) + i;

                g.setColor(47871);
                g.fillRect( dx, dy, w, h);

                g.setColor(0);
                g.drawRect(dx, dy, w - 1, h - 1);

                fonts[fontIndex].drawString(g, string, dx + (w >> 1), dy + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            // The tap area is twice the key size and starts one key height above it, so taps near
            // the corner still count.
            if (isTapped(0, y - bottomMargin, softWidth << 1, bottomMargin << 1)) {
                pendingAction = 21;
                exitRequested = true;
                reloadAssets();
            }
        }

        x = right;
        if (x >= 0){
           i = (keyPressTime(1) > 0) ? (bottomMargin >> 3) : 0;

            if (softImages != null &&  softImages[0] != null)    {    
                int la = 0;
                
                for(int n = 0; n < x; n++)
                    la += softWidth;

                // The right key mirrors the left one: it slides in from the right, so the slide
                // offset is added instead of subtracted.
                int dx = screenWidth - softWidth - softMargin + slideOffset(fadeStep);
                int dy = y + slideOffset(fadeLevel) + i;
                g.setClip( dx, dy, softWidth, bottomMargin);
                g.drawImage( softImages[0], dx - la, dy, Graphics.TOP | Graphics.LEFT);

            } else {

                String string  = buttonStyle == 3 ? strings[0][3] :   strings[14][x]; 
                int w = fonts[fontIndex].stringWidth(string) + 10;
                int h = fonts[fontIndex].getHeight() + 10;

                int dx = screenWidth - w - softMargin + slideOffset(fadeStep);
                int dy =  screenHeight - h + slideOffset(fadeLevel) + i;

                g.setColor(47871);
                g.fillRect( dx, dy, w, h);

                g.setColor(0);
                g.drawRect(dx, dy, w - 1, h - 1);

                fonts[fontIndex].drawString(g, string, dx + (w >> 1), dy + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            if (isTapped(screenWidth - (softWidth << 1), y - bottomMargin, softWidth << 1, bottomMargin << 1)) {
                pendingAction = 22;
                exitRequested = true;
                reloadAssets();
            }
        }


        // Restores the clip saved on entry so callers keep drawing in their own region.
        g.setClip(cx, cy, cw, ch);
    }


    private  static void drawRecord(Graphics g, int i, int x, int y){
        drawRecordImage(g, recordValA[i], i, x, y);
    }


    private  static void drawRecordImage(Graphics g, int slice,  int i, int x, int y){
        // A negative value in recordValA marks an entry with nothing to draw.
        if (recordValA[i] < 0)
            return; 

        Image img = panelImages2[slice];
        if (img == null)
            return;

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int dx = x + recordValB[i];
        int dy = y + recordValC[i];
        int dw = cellWidths[i];
        int dh = cellHeights[i];
        int clx = dx; 
        int cly = dy;

        // Entries wholly off screen are skipped before any clip work.
        if ( ((clx  >=  screenWidth)  ||
              (cly  >= screenHeight)  ||
              (clx  + dw < 0 )         ||
              (cly  + dh < 0 )) )

            return;


        // Intersects the entry rectangle with the current clip; trimming the left and top edges
        // also shrinks the width and height so the right and bottom edges stay put.
        if (clx < cx)   { dw = dw - (cx - clx); clx = cx; }
        if (cly < cy)   { dh = dh - (cy - cly); cly = cy; }

        if ( (clx + dw) > (cx + cw))
            dw = cx + cw - clx;

        if ( (cly + dh) > (cy + ch))
            dh = cy + ch - cly;


        if ((dw > 0) && (dh > 0))
        {
            g.setClip(clx, cly, dw, dh);
            // The image is a sheet; recordIds and recordFlags give the entry's origin inside it,
            // and the clip limits drawing to that cell.
            g.drawImage(panelImages2[slice], dx - recordIds[i], dy - recordFlags[i], Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(cx, cy, cw, ch);
    }


    private final void drawScrollPages(Graphics g){
        int i, dir, offs;
        g.setClip(0,0, screenWidth, screenHeight);

        offs = 0;

        if (isDragging(0, footerTopY, screenWidth, contentBottom)) {
            // While delayTicks is still counting down from the last page change, dragging adds no
            // offset, so one swipe cannot skip several pages.
            offs = (delayTicks > 0) ? 0 : dragX - pressX;
            // Dragging past the first or last page is ignored.
            if (offs > 0)    if (scrollRow >= (iconRows - 1)) offs = 0;
            if (offs < 0)    if (scrollRow <= 0 )             offs = 0;
        }

        // A drag beyond a quarter page changes the page. The leftover distance becomes delayTicks,
        // so the slide finishes from where the finger left it.
        if (GameUtil.abs(offs) > scrollStep >> 2) {
            delayTicks = scrollStep - GameUtil.abs(offs);
            if (offs > 0) { scrollDir = -1; scrollRow++; }
                     else { scrollDir = 1;  scrollRow--; }
            offs = 0;
            isLocked = false;
        }

        // Drags of up to 1/32 of the screen width are treated as jitter, and the pending slide
        // animation is shown instead.
        if ((offs > (screenWidth >> 5)) || (offs < -(screenWidth >> 5))) { 
             i = GameUtil.abs(offs);
            dir = (offs > 0) ? 1 : -1;
        } else {
             i = delayTicks; 
            dir = scrollDir;
        }

        // While sliding, the current page and its neighbour on the side of travel are drawn, one
        // full scrollStep apart.
        if (i > 0) {
            if (dir <= 0) {
                drawText(g, scrollRow, i);
                drawText(g, scrollRow - 1, -scrollStep + i);
            } else {
                drawText(g, scrollRow, -i);
                drawText(g, scrollRow + 1, scrollStep - i);
            }
        } else {
            drawText(g, scrollRow, 0);
        }
    }


    private final void drawText(Graphics g, int row, int offs) {
        int i,j, x, y;

        int slot   = findPieceSlot((int)fontIndex);
        int fh = fonts[slot].getHeight();

        int n = cellX[row].length;
 
        int m = 0;

        // m becomes the index of the first entry on this row; it assumes every earlier row holds
        // visibleRows entries.
        for (i = 0;  i < row; i++)
            m += visibleRows;

        // Stops at the row's cell count or at infoCount, whichever comes first, so a short last
        // page draws fewer cells.
        for (i = 0;  ((i < n) && (m < infoCount)); i++, m++){

            x =  cellX[scrollRow][i] + offs - (frameWidth >> 1);
            y =  board[scrollRow][i] + footerTopY;

            drawPanel(g, x, y  - (frameHeight >> 1),  frameWidth, frameHeight); 

            x  += frameOffsetX;
          
            if (iconImage2 != null){
                // The icon slot is as wide as the frame image's height, or iconWidth when there is
                // no frame image.
                j = (frameImage2 != null) ? frameImage2.getHeight() : iconWidth;

                x += (j  >> 1);
                if (frameImage2 != null) 
                     g.drawImage(frameImage2, x, y, Graphics.HCENTER | Graphics.VCENTER);

                drawFrame(g, iconImage2, iconData2,  m, x, y, Graphics.HCENTER | Graphics.VCENTER);

                x +=  (j  >> 1);
            }

            x += frameOffsetX;
            // The title line sits half a font height above the centre, and the label below it sits
            // one font height lower.
            y -= (fh >> 1);

            fonts[slot].drawString(g, strings[10][m],  x, y,             Graphics.LEFT | Graphics.VCENTER);
            drawLabel(       g, 0,                 infoLabels[m],  x, y + fh, Graphics.LEFT | Graphics.VCENTER);
        }
    }


    private final void drawListTitle(Graphics g){
        if ( ! showLeftCol)
            return; 

        int i   = findPieceSlot((int)defaultPage);
        int cx = centerX;
        int cy = rowUnit + (footerRowHeight >> 1);

        if (hasIcon(7))  {
            g.drawImage(iconImages[7], cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        } else  {
            fonts[i].drawString(g, strings[13][1], cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void paintListScreen(Graphics g){
        g.setClip(0,0, screenWidth, screenHeight);
        g.setColor(36303);
        g.fillRect(0,0, screenWidth, screenHeight);
        drawBackground(g);
        drawListTitle(g);
        drawScrollPages(g);
        drawPageDots(g, scrollRow, iconRows);
        drawSoftKeys(g, 0, 3);
    }

    private final void drawList(Graphics g, byte[] mrkState){
        int i, j, limit;

        // i is the row pitch: item height plus gap.
        i = gapY2 + gapX2;
        j = viewMaxHeight;

        if (isListEmpty() ){
            int y = (screenHeight - bottomMargin - emptyTextHeight ) >> 1; 
           
            if (isTopAligned() )
                y = 0;

            drawEmptyMessage(g, y);
            return;
        }

        if ( showScrollBar) {

          if (isHeld(0, 0, screenWidth, j))
            pendingAction = 50;
        
            if (isDragging(0, j, screenWidth, listHeight)) {
                if (scrollDelta == 0)
                    currentColumn = (byte)( (topRow) + (pressY - j) / i);

                scrollDelta = dragY - pressY;

                        // Clamps the drag so the list cannot be pulled past its first item
                        // downward or past its last item upward.
                        limit = topRow * i + (i - gapX2);
                if (scrollDelta >  limit)
                    scrollDelta = limit;

                        limit = (mrkState[2] - topRow) * i + (i - gapX2) - gapX2;
                if (scrollDelta < -limit + listHeight)
                    scrollDelta = -limit + listHeight;

            } else {

                if (scrollDelta != 0) {
                    // When the finger is released the pixel drag is turned into whole rows and
                    // clamped to 0..(count - visibleCount).
                    topRow -= scrollDelta / i;

                    if ( topRow < 0)
                         topRow = 0;

                    if ( topRow > (mrkState[2] - visibleCount))
                         topRow = (byte)(mrkState[2] - visibleCount);
                }

                scrollDelta = 0;
            }

        } else {
            scrollDelta = 0;
        }

        int l = visibleCount;
        byte row = topRow;

        if ( showScrollBar)
            drawArrowLines(g, 0, viewHeight + viewHalfWidth, j - 2, arrowWidth, arrowHeight, true, arrowColor);

        // The clip is two pixels larger than the list so that item borders on the edges stay
        // visible.
        g.setClip(0, j - 1, screenWidth, listHeight + 2);

        if (scrollDelta == 0)   {

            for(i = 0; i < l; i++) {
                 drawListItem(g, viewHeight, j, viewWidth, row, (row == currentColumn));
                j += (gapY2 + gapX2);
                row++;
            }
        } else {

            // While dragging, every item from row 0 is drawn, offset by the drag, until the
            // visible area ends. The clip hides the rest.
            for(i = j + scrollDelta - topRow * (gapY2 + gapX2), row = 0;
                (i < (viewMaxHeight + listHeight)) && (row < mrkState[2]);
                 i += (gapY2 + gapX2), row++)
                    drawListItem(g, viewHeight, i, viewWidth, row, (row == currentColumn));

            j += listHeight + gapX2;
        }

        g.setClip(0,0, screenWidth, screenHeight);

        j -= gapX2;

        if ( showScrollBar) {
            drawArrowLines(g, 1, viewHeight + viewHalfWidth, j + 2, arrowWidth, arrowHeight, true, arrowColor);
            if (isHeld(0, j, screenWidth, screenHeight - j ))
              pendingAction = 56;

        }
    }


    private void drawSpriteFrame(Graphics g, int i, int n, int x, int y){
        if (cursorImages[i] == null)
            return; 

        int l = g.getClipX();
        int t = g.getClipY();
        int r = g.getClipWidth();
        int b = g.getClipHeight();

        int dx = x + frameRects[n][4];
        int dy = y + frameRects[n][5];
        int dw = frameRects[n][2];
        int dh = frameRects[n][3];
        int clx = dx; 
        int cly = dy;

        if ( ((clx  >=  screenWidth)  ||
              (cly  >= screenHeight)  ||
              (clx  + dw < 0 )         ||
              (cly  + dh < 0 )) )

            return;


        if (clx < l)   { dw = dw - (l - clx); clx = l; }
        if (cly < t)   { dh = dh - (t - cly); cly = t; }

        if ( (clx + dw) > (l + r))
            dw = l + r - clx;

        if ( (cly + dh) > (t + b))
            dh = t + b - cly;


        if ((dw > 0) && (dh > 0))
        {
            g.setClip(clx, cly, dw, dh); 
            g.drawImage(cursorImages[i], dx - frameRects[n][0], dy - frameRects[n][1], Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(l, t, r, b);
    }


    private final void repaintNow(){
         // The current style is saved and put back after one frame is flushed with style 12.
         byte ts = buttonStyle;
         buttonStyle = 12;
         flushFrame();
         buttonStyle = ts;
    }

    private static void drawBanner(Graphics g, String string){
        int h = fonts[fontIndex].getHeight();
        int ly = h >> 1;
        // The banner is one font height tall plus half a font height of padding above and below.
        h += (ly << 1);
        int y = (screenHeight >> 2) - (h >> 1);

        fillPanel(g, 0, y, screenWidth, h,  47871, 192);
        fonts[fontIndex].drawString(g, string, centerX,  y + fonts[fontIndex].getHeight() + ly,  Graphics.BOTTOM | Graphics.HCENTER);
    }


    private final void drawMessageBox(Graphics g){
        drawBackground(g);

        int maxWidth   = menuWidth;
        int gap    = fonts[fontIndex].lineGap;
        int lineHeight = fonts[fontIndex].getHeight();
        int step = lineHeight + gap;
        // The padding is a quarter of the side margin around the text block.
        int pad = ((screenWidth - maxWidth) >> 2);

        int n = 0;
        int i = 0;
        int ls = labels.length;
        for(i = 0; i < ls; i++)
            n += step;

        // n holds the total height of all lines, with no gap after the last line.
        n -= gap;

        int x = (screenWidth - maxWidth) >> 1;
        int y = (screenHeight - bottomMargin - n) >> 1;

        drawPanel(g, x - pad, y - pad, maxWidth + (pad << 1), n + (pad << 1));

        int ty = y + (lineHeight >> 1);

        for(i = 0; i < ls; i++) {
            fonts[fontIndex].drawString(g, labels[i], x, ty, Graphics.LEFT | Graphics.VCENTER);
            ty += step;
        }

        // Any tap on the screen closes the message.
        if (isTapped(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            exitRequested = true;
        }
        drawSoftKeys(g, 0, 1);
    }


    private void drawAnim(final Graphics g, final int mi, int x, int y){
        g.setColor(0xff0000);
        final int[] anim = animStates[mi];
        x += anim[0];
        y += anim[1];
        y -= anim[3];
        // While anim[7] counts down, the glow plays frames from glowFrameCount - anim[7] upward.
        if(anim[7] > 0) 
            drawFrame(g, glowImages[anim[2]], glowData[anim[2]], glowFrameCount - anim[7], x, y, Graphics.TOP | Graphics.LEFT);


        // Type 0 lays its three glow pieces out horizontally and other types lay them out
        // vertically, spaced one third of a cell apart.
        if(anim[2] == 0) {
            x += thirdCellWidth >> 1;
            y += cellHeight2;
        } else {
            x += cellWidth;
            y += thirdCellHeight >> 1;
        }


        int hw = glowWidth[2] >> 1;
        int hh = glowHeight[2] >> 1;
        hw = x - hw;
        hh = y - hh;
        for(int i = 0; i < 3; i++) {

            drawFrame(g, glowImages[2], glowData[2], anim[6], hw, hh, Graphics.TOP | Graphics.LEFT);
            if(anim[2] == 0) {
                hw += thirdCellWidth;
                continue;
            }
            hh += thirdCellHeight;
        }
    }

    private static void fillPanel(final Graphics g, final int x, final int y, final int width, final int height, final int color, final int alpha) {
        // The alpha blend is used only when there is a background; otherwise the panel is filled
        // with a solid colour.
        if (hasBackground) {
            BaseCanvas.fillAlphaRect(g, x, y, width, height, color, alpha);     
            return;
        }

        final int cX = g.getClipX();
        final int cY = g.getClipY();
        final int cW = g.getClipWidth();
        final int cH = g.getClipHeight();
        g.setColor(color);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        g.setClip(cX, cY, cW, cH);
    }

    private static void addSpin(final int  value, int limit) {                        
            spinAngle += value;
            // Keeps spinAngle in 0..359 for any value, e.g. 350 + 30 gives 20 and -10 gives 350.
            // limit is not used.
            while (spinAngle >= 360)
            spinAngle -= 360;

            while (spinAngle < 0)
                spinAngle = spinAngle + 360;
    }


    private static void resetInput() {
       dead = false;
       pendingDraw = true;
       InputHandler.reset();
    }

    private static void restartLevel() {
        SoftKeyHandler.setPosition(0, screenHeight);
        SoftKeyHandler.setText(null);
        reloadAssets();
        pendingAction   = 0;    
    }

    private static void openLink()    {
        try     {
            NET_Lizard.instance.platformRequest(levelFileName);
        } catch (Exception e1)      {

            try {
                SoftKeyHandler.showMessage(null, SoftKeyHandler.texts[9][0] + levelFileName);
            } catch (Exception e2)        {
            }
        }
    }

    private final void returnToMenu()    {
        setFlag(6, false);
        setCursor(-1, 1);
        loadScrollBody();
        SoftKeyHandler.clear();
        SoftKeyHandler.setPosition(0, screenHeight);
        SoftKeyHandler.setImage((Image)null);

        if (iconImages != null)
            iconImages[6] = null;

        reloadAssets();
        pendingAction   = 0;    
    }



    private final void updateSound( boolean b){
        // hideCursor stays set after the first call, so the update runs only once.
        if ( hideCursor) 
             return; 

         hideCursor = true;
         hintsEnabled = b;
         showBonus = false;

        if ( hintsEnabled )    {
            moveCount += countLockedPieces();
            // Each comboCount is counted once. A sound and an indent change follow whenever the
            // flagged count is a multiple of hintIndex; the first multiple uses level 2 and later
            // ones use level 3.
            if ( ! isCellLocked[comboCount])     {
                isCellLocked[comboCount] = true;

                int flagged = countFlagged();
                if ((flagged % hintIndex) == 0) {
                    bumpTick();
                    int st = flagged == hintIndex ? 2 : 3;
                    setIndentLevel(st); 
                }
            }
            saveProgress();
        }
    }  

    public final void paint2(){
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        // A Thread can be started only once; a second call throws IllegalThreadStateException.
        gameThread.start();
    }  

    // Groups that are active, removed or hold a blocked cell keep -1.
    private int[] computeFreeSlots(){
        // Each free group gets a random value from randomLow to randomHigh. The group's first cell
        // decides whether it is removed.
        int[] freeSlots = new int[colorCount];

        for (int i = 0; i < colorCount; i++) {
            freeSlots[i] = -1;

            if ( (activeRowIndex != i)  &&
                 (! cells[ cellIndex[i][0] ].removed)) {

                    boolean locked = false;
                    for (int j = 0; j < groupSizes[i]; j++)         {
                        Cell flg = cells[cellIndex[i][j]];
                        if (flg.blocked) {
                            locked = true;
                            break;
                        }
                    }
                if ( ! locked) 
                    freeSlots[i] = GameUtil.random(randomLow, randomHigh);
            }
        }
        return freeSlots;
    }
 

}
