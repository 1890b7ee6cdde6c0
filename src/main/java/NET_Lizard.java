import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas and its thread.
 */
public class NET_Lizard extends MIDlet {
    public static NET_Lizard instance;
    private static boolean started;

    protected void startApp() {
        // showAndStart() starts the game thread; a second start would throw
        if (started) {
            return;
        }
        started = true;
        instance = this;
        GameScreen screen = new GameScreen();
        // Stored before showAndStart, which starts this thread.
        GameScreen.gameThread = new Thread(screen);
        // shows the canvas and starts the game thread
        screen.showAndStart();
    }

    // pausing is done by GameScreen.hideNotify
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        // Needs startApp to have run; until then instance is null.
        instance.notifyDestroyed();
    }

    public static void quit() {
        exit();
    }
}
