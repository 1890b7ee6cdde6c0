import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own message overlay: a modal message box that any key closes, and the
 * position, text and image of the soft-key bar.
 */
public class SoftKeyHandler {
    // texts of the overlay; row 9 entry 0 prefixes the "link failed" message
    public static String[][] texts;
    private static String title;
    private static String message;
    private static boolean open;
    // a press closed the message; its release is consumed too
    private static boolean consumed;
    private static int barX;
    private static int barY;
    private static String barText;
    private static Image barImage;
    private static Font2 font = Font2.create("0", "0");

    /** Opens a modal message; title may be null. */
    public static void showMessage(String t, String text) {
        title = t;
        message = text;
        open = true;
    }

    /** Draws the open message and returns true; false when none is open. */
    public static boolean draw(Graphics g) {
        if (!open) {
            return false;
        }
        int w = BaseCanvas.canvas.getWidth();
        // When the bar has a position, the box is centred in the space above it.
        int h = barY > 0 ? barY : BaseCanvas.canvas.getHeight();
        // w - 16 leaves 8 px on each side.
        String[] lines = Util.texts.wrap(title == null ? message : title + "\r\n" + message, font, w - 16, true);
        int step = font.getHeight() + font.lineSpacing;
        // 4 px padding top and bottom. Example: 3 lines of a 16-px font plus spacing 3 give step
        // 19 and a box 65 high.
        int boxH = lines.length * step + 8;
        int top = (h - boxH) >> 1;
        // Replaces any clip the caller had; it is not restored.
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(barX + 4, top, w - 8, boxH);
        g.setColor(0xffffff);
        // drawRect covers one pixel more than its width and height, so w - 9 and boxH - 1 match
        // the filled area.
        g.drawRect(barX + 4, top, w - 9, boxH - 1);
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], barX + (w >> 1), top + 4 + i * step, Graphics.TOP | Graphics.HCENTER);
        }
        return true;
    }

    /** While a message is open any key closes it and is consumed. */
    public static boolean handlePress(int key) {
        if (!open) {
            return false;
        }
        open = false;
        // Makes the release of the closing key return true from handleRelease, so the release does
        // not reach the game.
        consumed = true;
        return true;
    }

    public static boolean handleRelease() {
        // Reports a consumed press only once.
        boolean c = consumed;
        consumed = false;
        return c;
    }

    public static boolean isVisible() {
        // True with bar content even when no message is open.
        return open || barText != null || barImage != null;
    }

    public static void setPosition(int x, int y) {
        barX = x;
        barY = y;
    }

    public static void setText(String text) {
        barText = text;
    }

    public static void setImage(Image img) {
        barImage = img;
    }

    /** Closes the message and empties the bar. */
    public static void clear() {
        open = false;
        barText = null;
        barImage = null;
    }
}
