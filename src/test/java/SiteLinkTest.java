/*
 * Tests the Website menu item on a phone started from a temporary JAD that carries a SiteURL
 * property. Setup writes the JAD, registers a listener that keeps the text of every emulator
 * message, then starts the phone in the main menu. The first test waits for a kept message ending
 * in the URL. The second swaps in an emulator proxy that refuses platformRequest, then reads
 * SoftKeyHandler's private static fields to see the failure message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.Message;

/**
 * Site link (main item 28, "Website"), on a phone started with a JAD that has SiteURL.
 * (Without one there is no such item: MenuTest.) Headless answers platformRequest with an info message.
 */
public class SiteLinkTest {
    private static final String URL = "http://example.com/games";
    /**
     * The waitFor lambda streams this list while the listener may add to it; copy-on-write
     * iteration works on a snapshot, so an add during the scan does not disturb it.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startPhone() throws Exception {
        File jad = File.createTempFile("site", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("MIDlet-Name: NLBlockwick\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nSiteURL: " + URL
                + "\n").getBytes("UTF-8"));
        // Registered before the phone starts, so messages from start-up on are kept; only the text
        // is stored and later matched by its ending.
        Message.addListener((level, title, text, e) -> messages.add(text));
        Phone.startInMainMenu("--propertiesjad", jad.getPath());
    }

    /** The Website item follows Play; choosing it hands the URL to the phone (platformRequest). */
    @Test
    public void theWebsiteItemOpensTheUrl() {
        // Website (28) sits after Play (18) and 43, ahead of the rest of the root row.
        assertArrayEquals(new byte[] {18, 43, 28, 7, 20, 12, 13, 5}, Phone.items(0));
        Phone.choose(28);
        Phone.waitFor("the platform request", 3000, () -> messages.stream().anyMatch(m -> m.endsWith(": " + URL)));
        Phone.frames(2);
        assertEquals("the menu carries on", 0, Phone.readInt("menuScreen"));
        assertFalse("no failure message", messageOpen());
    }

    /** When the phone refuses the request, a message with the URL shows instead, and a key closes it. */
    @Test
    public void aRefusedRequestShowsTheUrl() throws Exception {
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Only platformRequest throws; every other call goes to the real emulator, and its
        // InvocationTargetException is unwrapped so callers see the original exception.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        throw new SecurityException("the user said no");
                    }
                    try {
                        return method.invoke(phone, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        try {
            Phone.choose(28);
            Phone.waitFor("the failure message", 3000, SiteLinkTest::messageOpen);
        } finally {
            // Restored in finally, so a timed-out wait does not leave later tests with a refusing
            // phone.
            MIDletBridge.setMicroEmulator(phone);
        }
        // The expected text is the first entry of string table 9 followed directly by the URL.
        assertEquals(((String[][]) Phone.read("strings"))[9][0] + URL, field("message"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the message to close", 2000, () -> !messageOpen());
        Phone.frames(2);
        assertEquals("the key only closed the message", 0, Phone.readInt("menuScreen"));
        assertTrue(GameScreen.gameThread.isAlive());
    }

    private static boolean messageOpen() {
        return (Boolean) field("open");
    }

    /**
     * Passing null to get works only because the field is static; a missing field becomes an
     * AssertionError, so the test fails rather than erroring.
     */
    private static Object field(String name) {
        try {
            Field f = SoftKeyHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
