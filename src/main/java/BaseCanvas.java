import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Superclass of the game canvas: full-screen mode, alpha fills and the key translation.
 */
public abstract class BaseCanvas extends Canvas {
    // The live canvas; translateKey is static and asks it for game actions
    static BaseCanvas canvas;

    public BaseCanvas() {
        // The game draws its own soft-key labels; MIDP delivers soft keys only in full screen
        setFullScreenMode(true);
        // translateKey asks this canvas for game actions, so keys must not be translated before a
        // BaseCanvas exists.
        canvas = this;
    }

    /**
     * Blends rgb over the rectangle at alpha 0..255, inside the current clip, on the screen
     * and on a mutable image alike. The row is drawn as an image with alpha: MicroEmulator's
     * drawRGB stores the pixels unblended and ignores the clip.
     */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        // An empty or negative rectangle draws nothing and builds no image.
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        // Drops any top byte of rgb. Example: alpha 128 with 0xff0000 gives 0x80ff0000.
        int argb = (alpha << 24) | (rgb & 0xffffff);
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Maps a raw key code to the codes the loops switch on: 1 up, 2 left, 5 right, 6 down,
     * 20 fire, 21 left soft key, 22 right soft key; '#', '*' and the digits stay as they are.
     * The soft keys are -6 and -7, as MicroEmulator sends them.
     */
    public static int translateKey(int keyCode) {
        // 35 is '#', 42 is '*' and 48..57 are the digits. They are checked before getGameAction,
        // which on many phones maps digits to directions.
        if (keyCode == 35 || keyCode == 42 || keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        if (keyCode == -6) {
            return 21;
        }
        if (keyCode == -7) {
            return 22;
        }
        int action = canvas.getGameAction(keyCode);
        // UP, LEFT, RIGHT and DOWN are already 1, 2, 5 and 6 in MIDP, so only FIRE needs a new
        // code. A key with no game action gives 0.
        return action == FIRE ? 20 : action;
    }
}
