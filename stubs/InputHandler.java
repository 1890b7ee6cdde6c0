// Stand-in for an outside overlay that takes keys and drawing before the game: nothing
// is ever showing, so the game gets every key and draws every frame.
import javax.microedition.lcdui.Graphics;

public class InputHandler {
    public static boolean draw(Graphics g) {
        return false;
    }

    public static boolean handlePress(int key) {
        return false;
    }

    public static boolean handleRelease() {
        return false;
    }

    public static boolean isSuspended() {
        return false;
    }

    public static void reset() {
    }
}
