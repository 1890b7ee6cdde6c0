// Stand-in for the maker's add-on service (ads, more games, payment): answers that no
// add-on is present.
import javax.microedition.lcdui.Canvas;

public class Addon {
    public static void init(Canvas c, Font2 f) {
    }

    public static boolean isActive() {
        return false;
    }

    public static boolean shouldExit() {
        return false;
    }

    public static boolean update(boolean inMainMenu) {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean isBlocking() {
        return false;
    }

    public static boolean hasMenuItem() {
        return false;
    }
}
