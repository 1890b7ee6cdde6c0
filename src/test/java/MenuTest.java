import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu: the root list (Play, Select level, Options, Statistics, Help, About, Exit), moves, confirm, Back. */
public class MenuTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
    }

    /** Each test leaves the root open with its cursor on the first item. */
    @After
    public void cursorBackOnTop() {
        // Each loop step presses UP once and waits for the cursor to move, so a press lost to a
        // slow pass is retried. From item k, the cursor reaches item 0 after k moves.
        while (Phone.readInt("selectedItem") != 0) {
            int from = Phone.readInt("selectedItem");
            Phone.pressUntil("the cursor to move up", () -> Phone.readInt("selectedItem") != from, Phone.UP);
        }
    }

    /** UP/DOWN and 2/8 move one item a press (a 100 ms press spans two frames) and wrap at both ends. */
    @Test
    public void keysMoveOneItemAPressAndWrap() {
        // Each pair is {key, expected item}. The walk goes 0 → 1 → 2 → 1 → 0, then UP wraps to the
        // last item (6) and DOWN wraps back to 0.
        int[][] steps = {{Phone.DOWN, 1}, {Phone.digit(8), 2}, {Phone.UP, 1}, {Phone.digit(2), 0}, {Phone.UP, 6},
                {Phone.DOWN, 0}};
        for (int[] step : steps) {
            Phone.pressUntil("the cursor on " + step[1], () -> Phone.readInt("selectedItem") == step[1], step[0]);
            // The item is read again after a pause: a press counted twice would leave the cursor
            // one item further.
            Phone.pause(150);
            assertEquals("one press, one item", step[1], Phone.readInt("selectedItem"));
            if (step[1] == 6) {
                assertEquals("UP on the first item selects the last", "Exit", Phone.selectedLabel());
            }
        }
    }

    /** FIRE on Options opens its screen (1) on its first item; Back returns to the root on the same item. */
    @Test
    public void confirmOpensTheChosenScreenAndBackReturns() {
        // 7 is the Options item id; choose() moves down to it and confirms it.
        Phone.choose(7);
        Phone.waitFor("the options screen", 3000, () -> Phone.readInt("menuScreen") == 1);
        assertEquals(0, Phone.readInt("selectedItem"));
        assertTrue(Phone.selectedLabel(), Phone.selectedLabel().startsWith("Sound: "));
        Phone.pressUntil("the root again", () -> Phone.readInt("menuScreen") == 0, Phone.SOFT2);
        // Back restores the root's cursor to Options, the item that opened the screen, not to the
        // first item.
        assertEquals("the root kept its cursor", "Options", Phone.selectedLabel());
    }

    /** A tap on an item selects and confirms it: y 104 is in the list's third row (Options), which opens screen 1. */
    @Test
    public void aTapOnAnItemOpensIt() {
        Phone.tap(Phone.WIDTH / 2, 104);
        Phone.waitFor("the options screen", 3000, () -> Phone.readInt("menuScreen") == 1);
        Phone.pressUntil("the root again", () -> Phone.readInt("menuScreen") == 0, Phone.SOFT2);
    }

    /** Back on the root does not quit: it opens the exit question (screen 3); Back there returns. */
    @Test
    public void backOnTheRootAsksBeforeQuitting() {
        Phone.pressUntil("the exit question", () -> Phone.readInt("menuScreen") == 3, Phone.SOFT2);
        assertEquals("Yes", Phone.selectedLabel());
        // After the pause the question must still be open, so the Back that opened it did not also
        // answer it.
        Phone.pause(300);
        assertEquals("the question waits for an answer", 3, Phone.readInt("menuScreen"));
        assertFalse("still running", (Boolean) Phone.read("quitRequested"));
        Phone.pressUntil("the root again", () -> Phone.readInt("menuScreen") == 0, Phone.SOFT2);
        // Back on the question returns to the root without quitting, so the game thread is still
        // running.
        assertTrue("the game thread lives on", GameScreen.gameThread.isAlive());
    }

    /** Without SiteURL or MIDlet-Info-URL (no JAD here): the root has no Website entry (28). */
    @Test
    public void noWebsiteEntryWithoutASiteUrl() {
        for (byte id : Phone.items(0)) {
            assertTrue("item " + id, id != 28);
        }
        // Seven entries is the full root list without Website.
        assertEquals(7, Phone.items(0).length);
    }
}
