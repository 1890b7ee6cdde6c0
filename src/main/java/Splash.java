import javax.microedition.lcdui.Canvas;

/**
 * Splash shown before loading; there is none, so it returns at once.
 */
public class Splash {
    public static void show(Canvas c, Font2 f) {
    }
}
