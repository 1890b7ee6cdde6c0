import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone the tests play on: MicroEmulator's Headless (no window, record stores in memory) runs
 * the real NET_Lizard and GameScreen from the test class path ("--appclassloader system"), so the
 * statics read here are the game's own. Keys and pointer events go in through MicroEmulator's
 * DisplayAccess as its Swing host sends them; its event thread delivers them to the canvas.
 * One phone per JVM (classes are not reloaded, NET_Lizard ignores a second startApp): surefire
 * forks a JVM per test class (reuseForks=false); call start() once per class, in @BeforeClass.
 */
public final class Phone {
    /**
     * MIDP key codes as MicroEmulator sends them. Game keys are negative, and FIRE and SELECT are
     * the same code, -5.
     */
    public static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, SELECT = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;
    public static final int WIDTH = 240, HEIGHT = 320;
    public static long holdMillis = 100; // a key or the pointer is held this long, then a pause as long
    public static volatile Throwable crash; // escaped a thread (if the event thread: input is dead too)
    public static volatile String printedError; // first exception printed; MicroEmulator only prints paint errors
    /**
     * Counts exception header lines only. Stack lines are printed while the count is at most ten.
     */
    private static int errorsPrinted;

    /** Key code of digit d, as MicroEmulator sends it ('0'..'9'). */
    public static int digit(int d) {
        return '0' + d;
    }

    /**
     * Starts Headless on a daemon thread and waits until startApp has shown the GameScreen.
     * extraArgs go to Headless before the MIDlet name (e.g. "--propertiesjad", file).
     */
    public static synchronized void start(String... extraArgs) {
        // startApp sets NET_Lizard.instance, so a non-null value means this JVM already has a
        // phone.
        if (NET_Lizard.instance != null) {
            throw new IllegalStateException("the phone starts once per JVM (NET_Lizard ignores a second startApp)");
        }
        // Set before MicroEmulator first touches AWT; headless mode is fixed when AWT starts up.
        System.setProperty("java.awt.headless", "true");
        System.setErr(new PrintStream(System.err, true) { // printStackTrace prints every line with println(Object)
            @Override
            public void println(Object x) {
                // A header is a qualified class name ending in Exception or Error, e.g.
                // "java.lang.NullPointerException: x". "at ..." lines do not match.
                boolean header = String.valueOf(x).matches("([\\w$]+\\.)+[\\w$]*(Exception|Error)\\b.*");
                printedError = header && printedError == null ? String.valueOf(x) : printedError;
                errorsPrinted += header ? 1 : 0;
                // Lines of the first ten traces are printed. The 11th header prints the notice in
                // its place, and nothing is printed after that.
                if (errorsPrinted <= 10 || header && errorsPrinted == 11) { // only the first ten traces
                    super.println(errorsPrinted <= 10 ? x : "(Phone: further exceptions are not printed)");
                }
            }
        });
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Only the first uncaught throwable is kept; later ones are printed but not stored.
            crash = crash == null ? e : crash;
            System.err.println("Uncaught in thread " + t.getName() + ":");
            e.printStackTrace();
        });
        // Seven fixed arguments. The extra arguments go from index 7, and the MIDlet class name
        // goes last.
        String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "" + WIDTH, "" + HEIGHT};
        // The + 1 leaves room for the MIDlet name. With "--propertiesjad", file there are 10
        // entries, and the name is at index 9.
        args = Arrays.copyOf(args, args.length + extraArgs.length + 1);
        System.arraycopy(extraArgs, 0, args, 7, extraArgs.length);
        args[args.length - 1] = "NET_Lizard";
        String[] headlessArgs = args;
        // Headless.main does not return while the phone runs, so it gets its own thread and
        // start() only waits for the screen.
        Thread boot = new Thread(() -> Headless.main(headlessArgs), "phone-boot");
        boot.setDaemon(true); // the threads it starts (event dispatcher, game thread) inherit this
        boot.start();
        // Both must hold: startApp has run and the current displayable is the GameScreen.
        waitFor("startApp to show the GameScreen", 10000, () -> NET_Lizard.instance != null && screen() != null);
    }

    /** The current MIDlet's display, reached as the host reaches it. */
    public static DisplayAccess display() {
        // Null until a MIDlet is running.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The GameScreen if it is the current displayable, else null. */
    public static GameScreen screen() {
        Displayable current = display() == null ? null : display().getCurrent();
        return current instanceof GameScreen ? (GameScreen) current : null;
    }

    /** Presses and releases each key in turn. */
    public static void press(int... keyCodes) {
        for (int k : keyCodes) {
            display().keyPressed(k);
            pause(holdMillis);
            display().keyReleased(k);
            pause(holdMillis);
        }
    }

    public static void tap(int x, int y) {
        // Zero steps: pressed and released at the same point with no drag event.
        drag(x, y, x, y, 0);
    }

    /** Presses at (x0, y0), drags in the given number of steps to (x1, y1) and releases there. */
    public static void drag(int x0, int y0, int x1, int y1, int steps) {
        DisplayAccess d = display();
        d.pointerPressed(x0, y0);
        pause(holdMillis);
        for (int i = 1; i <= steps; i++) {
            // Step i of n lands at x0 + (x1 - x0) * i / n in integer arithmetic. From 200 to 60 in
            // 6 steps that is 177, 154, ... and exactly 60 on the last step.
            d.pointerDragged(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
            pause(holdMillis / 2);
        }
        d.pointerReleased(x1, y1);
        pause(holdMillis);
    }

    public static void pause(long millis) {
        // Unlike Thread.sleep this throws no InterruptedException. It may return early.
        LockSupport.parkNanos(millis * 1000000L);
    }

    /** Polls the condition every 20 ms; fails with the game's state on timeout or when the game thread ended. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Read on every pass: the game thread field may still be null early in the start.
            Thread game = GameScreen.gameThread;
            boolean ended = game != null && game.getState() == Thread.State.TERMINATED;
            if (ended || System.currentTimeMillis() > end) {
                // The first crash, if there was one, is attached as the cause.
                throw new AssertionError("waiting for " + what + ": " + (ended ? "game thread ended" : "timed out after "
                        + timeoutMillis + " ms") + "; " + state(), crash);
            }
            pause(20);
        }
    }

    /** A one-line summary of what the phone shows, for failure messages. */
    public static String state() {
        return "startApp=" + (NET_Lizard.instance != null) + " current=" + (display() == null ? null : display().getCurrent())
                + " screenMode=" + read("screenMode") + " inMainMenu="
                + read("inMainMenu") + " tickCount=" + read("tickCount") + " crash=" + crash + " printedError=" + printedError;
    }

    /** A GameScreen field by name, private ones too; instance fields are read from the current screen (null if none). */
    public static Object read(String field) {
        try {
            Field f = GameScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            boolean isStatic = Modifier.isStatic(f.getModifiers());
            // An instance field with no current GameScreen reads as null instead of failing.
            return isStatic || screen() != null ? f.get(isStatic ? null : screen()) : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot read GameScreen." + field, e);
        }
    }

    /** Writes a GameScreen field by name, as read() reads it. */
    public static void write(String field, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : screen(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot write GameScreen." + field, e);
        }
    }

    /** Calls a GameScreen method by name and parameter count (static, or on the current screen). */
    public static Object call(String method, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            // The first declared method with this name and parameter count is used. Arguments are
            // unboxed to the exact parameter types, so a byte parameter needs a Byte, hence the
            // (byte) casts at call sites.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : screen(), args);
                } catch (InvocationTargetException e) {
                    // The game's own exception is reported, not the reflection wrapper.
                    throw new AssertionError("GameScreen." + method + " threw", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError("cannot call GameScreen." + method, e);
                }
            }
        }
        throw new AssertionError("no GameScreen." + method + " with " + args.length + " parameters");
    }

    public static int readInt(String field) {
        return ((Number) read(field)).intValue();
    }

    public static boolean readBoolean(String field) {
        return (Boolean) read(field);
    }

    /**
     * The records of a store (index i holds record id i + 1), or null when there is no such store.
     * Left open: in the memory RMS a store is one shared object; closing it would close the game's.
     */
    public static byte[][] records(String name) {
        try {
            String[] names = RecordStore.listRecordStores();
            if (names == null || !Arrays.asList(names).contains(name)) {
                return null;
            }
            RecordStore rs = RecordStore.openRecordStore(name, false); // not closed: see above
            // Ids start at 1 and records are never deleted, so the count is the next id minus 1; a
            // next id of 2 means one record.
            byte[][] records = new byte[rs.getNextRecordID() - 1][];
            for (int id = 1; id <= records.length; id++) {
                records[id - 1] = rs.getRecord(id); // the game never deletes single records
            }
            return records;
        } catch (Exception e) {
            throw new AssertionError("record store " + name, e);
        }
    }

    /** start(extraArgs), then waits until the main menu is open on its root screen. */
    public static void startInMainMenu(String... extraArgs) {
        start(extraArgs);
        // 30 s, since the first start loads the game before the menu appears.
        waitFor("the main menu", 30000, () -> readInt("screenMode") == 1 && read("actionMatrix") == read("mainMenu")
                && readInt("menuScreen") == 0);
    }

    /** Presses the keys, then waits for the condition (Back flashes its soft key ~250 ms before it acts). */
    public static void pressUntil(String what, BooleanSupplier condition, int... keyCodes) {
        press(keyCodes);
        waitFor(what, 5000, condition);
    }

    /** Waits until the menu or text screen loop has run n more passes (a slow pass drops keys pressed and released in it). */
    public static void frames(int n) {
        int from = readInt("tickCount");
        waitFor(n + " passes of the loop", 5000, () -> readInt("tickCount") >= from + n);
    }

    /** The item ids listed on the given screen (matrix row) of the open menu. */
    public static byte[] items(int screen) {
        byte[] row = ((byte[][]) read("actionMatrix"))[screen];
        // Item ids start at column 4 of a screen's row.
        return Arrays.copyOfRange(row, 4, row.length);
    }

    /** The label the open menu shows for its selected item. */
    public static String selectedLabel() {
        // getItemLabel maps the selected position to an index into menuItemLabels.
        return ((String[]) read("menuItemLabels"))[(Byte) call("getItemLabel", (byte) readInt("selectedItem"))];
    }

    /** Moves the cursor down, a press at a time, to the item with this id on the open screen, and confirms it. */
    public static void choose(int id) {
        byte[] ids = items(readInt("menuScreen"));
        int at = 0;
        while (ids[at] != id) {
            at++; // ArrayIndexOutOfBoundsException: no such item on this screen
        }
        // Only DOWN is pressed; a target above the cursor is reached by wrapping past the last
        // item.
        while (readInt("selectedItem") != at) {
            int from = readInt("selectedItem");
            // Each press waits for its move, so a press dropped by a slow pass is repeated.
            pressUntil("the cursor to move", () -> readInt("selectedItem") != from, DOWN);
        }
        press(FIRE);
    }

    /** Writes the last frame the emulator drew (its own frame buffer) to target/screenshots/name.png. */
    public static File screenshot(String name) {
        J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage copy = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown.getImage(), 0, 0, null); // NullPointerException: nothing drawn yet
        File file = new File("target/screenshots/" + name + ".png");
        // The screenshots folder is created on first use.
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(copy, "png", file);
        } catch (Exception e) {
            throw new AssertionError("screenshot " + file, e);
        }
        return file;
    }
}
