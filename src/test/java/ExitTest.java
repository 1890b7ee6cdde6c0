/*
 * Drives the running game from the main menu to the exit and checks what reaches the options
 * store. It turns sound on from the options screen, checks the stored byte 5 still reads 0, then
 * backs out with SOFT2 to the exit question and confirms with FIRE. It then waits for the MIDlet
 * to be destroyed and the game thread to end, and checks byte 5 now reads 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

/** Exit from the main menu: Back on the root, Yes on the question; the options are saved first. */
public class ExitTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
    }

    @Test
    public void yesOnTheExitQuestionSavesAndEndsTheMidlet() throws Exception {
        Phone.choose(7);
        Phone.waitFor("the options screen", 3000, () -> Phone.readInt("menuScreen") == 1);
        Phone.pressUntil("sound on", () -> GameScreen.soundEnabled, Phone.FIRE); // toggling alone saves nothing
        Phone.frames(2);
        // Byte 5 of the store's first record.
        assertEquals("volume saved at the first launch", 0, Phone.records("NLBLOCKWICK_opt")[0][5]);
        Phone.pressUntil("the root", () -> Phone.readInt("menuScreen") == 0, Phone.SOFT2);
        Phone.pressUntil("the exit question", () -> Phone.readInt("menuScreen") == 3, Phone.SOFT2);

        Phone.press(Phone.FIRE);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed"); // set by notifyDestroyed
        destroyed.setAccessible(true);
        // Polls in 20 ms steps for up to 5 seconds; the assertion below reports a timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!(Boolean) destroyed.get(NET_Lizard.instance) && System.currentTimeMillis() < end) {
            Phone.pause(20);
        }
        assertTrue("notifyDestroyed", (Boolean) destroyed.get(NET_Lizard.instance));
        GameScreen.gameThread.join(2000);
        assertTrue("the game thread ended", !GameScreen.gameThread.isAlive());
        byte[] options = Phone.records("NLBLOCKWICK_opt")[0];
        assertEquals("volume 100 saved on exit", 100, options[5]);
        assertNull(Phone.crash);
    }
}
