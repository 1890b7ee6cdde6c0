import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A call or SMS hides the canvas (hideNotify) and brings it back (showNotify), as the phone's
 * host calls them. In play the game pauses itself; in the menu there is nothing to pause.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the menu case first: the second test starts a level
public class InterruptionTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
    }

    @Test
    public void a_inTheMainMenuItOnlyMutesAndComesBack() {
        // hideNotify is called directly on the screen, as the host would call it on an incoming
        // call. The flag is asserted on the next line, so it must be set before the call returns.
        Phone.screen().hideNotify();
        assertTrue("sounds held back", GameScreen.hidden);
        // Three passes give the menu loop time to react to the hidden state before the check that
        // no pause menu opened.
        Phone.frames(3);
        assertSame("no pause menu", Phone.read("mainMenu"), Phone.read("actionMatrix"));
        assertFalse(GameScreen.inPauseMenu);
        Phone.screen().showNotify();
        assertFalse(GameScreen.hidden);
        // Moving down and back up shows the menu still takes keys after showNotify, and it leaves
        // the cursor on the first item.
        Phone.pressUntil("the menu still takes keys", () -> Phone.readInt("selectedItem") == 1, Phone.DOWN);
        Phone.pressUntil("the cursor back", () -> Phone.readInt("selectedItem") == 0, Phone.UP);
    }

    /** Play → level select → level 1; hidden in play → the pause menu, still open on return; Back resumes. */
    @Test
    public void b_inPlayItOpensThePauseMenu() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("level select", 10000, () -> Phone.readInt("screenMode") == 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", 10000, () -> Phone.readInt("screenMode") == 2 && (Boolean) Phone.read("playing"));
        Phone.pause(300);

        Phone.screen().hideNotify();
        // The pause menu counts as open only when its matrix is active and the screen mode is 1,
        // the mode the menus run in.
        Phone.waitFor("the pause menu", 3000, () -> Phone.read("actionMatrix") == Phone.read("pauseMenu")
                && Phone.readInt("screenMode") == 1);
        assertFalse("play stopped", (Boolean) Phone.read("playing"));
        Phone.screen().showNotify();
        assertFalse(GameScreen.hidden);
        // These passes show that coming back to the foreground does not resume play by itself.
        Phone.frames(3);
        assertSame("back in the foreground on the pause menu", Phone.read("pauseMenu"), Phone.read("actionMatrix"));
        assertEquals(0, Phone.readInt("menuScreen"));

        // SOFT2 is Back; on the pause menu it resumes play.
        Phone.press(Phone.SOFT2);
        Phone.waitFor("play again", 3000, () -> Phone.readInt("screenMode") == 2 && (Boolean) Phone.read("playing"));
        assertNull(Phone.crash);
    }
}
