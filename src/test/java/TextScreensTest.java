import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help and About (text screens, screen state 10) and the About cheat code #X??5.
 * Ordered: the all-levels cheat lasts the session, so the wrong code is tried before the right one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextScreensTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
    }

    /** Opens the main-menu item (12 Help, 13 About) and waits for its text. */
    private static void open(int item) {
        Phone.choose(item);
        // labels is set only while a text screen is showing. waitForTheMenu takes null as closed.
        Phone.waitFor("the text screen", 3000, () -> Phone.readInt("screenMode") == 10 && GameScreen.labels != null);
    }

    private static void waitForTheMenu() {
        Phone.waitFor("the main menu again", 3000, () -> Phone.readInt("screenMode") == 1 && GameScreen.labels == null);
        assertEquals(0, Phone.readInt("menuScreen"));
    }

    /** Help shows the text "h" (title line "Help"); # (Back) closes it, since codes are taken on About only. */
    @Test
    public void a_helpShowsItsTextAndBackClosesIt() {
        open(12);
        assertEquals("Help", GameScreen.labels[0]);
        assertTrue("wrapped into lines", GameScreen.labels.length > 5);
        assertFalse("no codes on Help", GameScreen.cheatEntryOpen);
        Phone.press(Phone.POUND);
        waitForTheMenu();
    }

    /** A wrong second key (#1005) unlocks nothing; the final 5 still closes the screen. */
    @Test
    public void b_aWrongCodeDoesNothing() {
        open(13);
        // The second key, 1, breaks the code. The trailing 5 still closes About as any ordinary
        // key would.
        Phone.press(Phone.POUND, Phone.digit(1), Phone.digit(0), Phone.digit(0), Phone.digit(5));
        waitForTheMenu();
        assertFalse(GameScreen.allLevelsUnlocked);
        // A wrong code must leave every cheat flag unset, not just allLevelsUnlocked.
        assertFalse(GameScreen.firstRun);
        assertFalse(GameScreen.debugKeysOn);
        assertFalse(GameScreen.cheatsUsed);
    }

    /** #2005 on About: # does not close it there, the final 5 does, and all levels are open (allLevelsUnlocked). */
    @Test
    public void c_theCheatCodeOnAboutUnlocksAllLevels() {
        open(13);
        assertTrue("About takes codes", GameScreen.cheatEntryOpen);
        Phone.press(Phone.POUND);
        // The pause gives # time to act, so screen 10 still showing proves # did not close About.
        Phone.pause(200);
        assertEquals("# keeps About open", 10, Phone.readInt("screenMode"));
        Phone.press(Phone.digit(2), Phone.digit(0), Phone.digit(0), Phone.digit(5));
        waitForTheMenu();
        assertTrue("all levels unlocked", GameScreen.allLevelsUnlocked);
        assertTrue(GameScreen.cheatsUsed);
        assertFalse("codes end with About", GameScreen.cheatEntryOpen);
        assertNull(Phone.crash);
    }

    /** Touch controls (options 37) switch at once; Help then shows the touch text "h1". */
    @Test
    public void d_touchControlsShowTheTouchHelp() {
        Phone.choose(7);
        Phone.waitFor("the options", 3000, () -> Phone.readInt("menuScreen") == 1);
        Phone.choose(37);
        Phone.waitFor("touch controls on", 3000, () -> GameScreen.touchControls);
        assertEquals("Touch controls: on", Phone.selectedLabel());
        // Back may take more than one press to climb to the root, so it is repeated until
        // menuScreen is 0.
        Phone.pressUntil("the main menu root", () -> Phone.readInt("menuScreen") == 0, Phone.SOFT2);
        open(12);
        assertTrue(String.join(" ", GameScreen.labels).contains("with your finger"));
        Phone.press(Phone.POUND);
        waitForTheMenu();
    }

    /**
     * #2005 on About's 3 x 4 touch keypad (80 x 80 cells here) opens all levels, as typed; the game
     * goes on. Each cell is held 600 ms: a tap of 410 ms or less on the text closes About (key 22).
     */
    @Test
    public void e_theCodeOnAboutsTouchKeypadUnlocksAllLevels() {
        // Without this reset, the check at the end would pass on the state left by c_.
        GameScreen.allLevelsUnlocked = false; // the typed code of c_ lasts the session
        open(13);
        // 600 ms is longer than the 410 ms that counts as a closing tap, so each touch lands as a
        // keypad key.
        Phone.holdMillis = 600;
        // Cells are 80 px wide and tall, so a centre is 80 * index + 40. For example, # in row 4,
        // column 3 is at (200, 280).
        int[][] cells = {{200, 280}, {120, 40}, {120, 280}, {120, 280}, {120, 120}}; // # 2 0 0 5
        for (int[] cell : cells) {
            Phone.tap(cell[0], cell[1]);
        }
        // Later taps, such as the one closing Help in f_, rely on the short 100 ms hold.
        Phone.holdMillis = 100;
        waitForTheMenu();
        assertTrue("all levels unlocked", GameScreen.allLevelsUnlocked);
        assertNull(Phone.crash);
    }

    /**
     * Help's text follows a vertical drag (scrollPos is 8.8 fixed point; the crawl adds about 30
     * px a second) and stays where it was let go; a short tap still closes Help.
     */
    @Test
    public void f_aDragOnHelpsTextScrollsIt() {
        open(12);
        int before = Phone.readInt("scrollPos");
        Phone.drag(120, 250, 120, 150, 5);
        // The subtraction binds tighter than >> 8, so the 8.8 difference turns into whole pixels.
        // The 100 px drag plus some crawl should land between 100 and 180.
        int moved = Phone.readInt("scrollPos") - before >> 8;
        assertTrue("moved up with the finger: " + moved, moved >= 100 && moved < 180);
        // In 300 ms the crawl adds only about 9 px. A value still in range shows the text did not
        // jump back on release.
        Phone.pause(300);
        moved = Phone.readInt("scrollPos") - before >> 8;
        assertTrue("kept after the release: " + moved, moved >= 100 && moved < 180);
        Phone.tap(120, 150);
        waitForTheMenu();
    }
}
