// Stand-in for an outside splash module that run() hands the canvas and font once before
// loading (the game's own splash is showIntro): there is no such module, so it returns at once.
import javax.microedition.lcdui.Canvas;

public class Splash {
    public static void show(Canvas c, Font2 f) {
    }
}
