import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level select: Play opens it (screen state 6) on the current level; 2 pages of 4 x 4 tiles
 * (currentPage, slot pageLine); only levels 1-3 are open on a fresh start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
        // Level select is opened once for the class. The tests run in name order and each one
        // starts from where the previous one left the cursor.
        Board.openLevelSelect();
    }

    /** Presses the key, then waits until the cursor is on page p, slot s. */
    private static void step(int key, int p, int s) {
        Phone.pressUntil("page " + p + " slot " + s, () -> GameScreen.currentPage == p && GameScreen.pageLine == s, key);
        Phone.pause(150);
        // Page and slot are packed as page * 100 + slot so that one assertion covers both; page 1
        // slot 4 is 104. The check comes after a pause, so a press that moved two tiles fails
        // here.
        assertEquals("one step a press", p * 100 + s, GameScreen.currentPage * 100 + GameScreen.pageLine);
    }

    /** Arrows move a tile (a row is 4 slots); at a page's edge UP/LEFT stay, RIGHT/LEFT turn the page on the same row. */
    @Test
    public void a_keysMoveTheCursorAndTurnPagesAtTheEdge() {
        assertEquals("opens on level 1", 0, GameScreen.currentPage * 100 + GameScreen.pageLine);
        step(Phone.RIGHT, 0, 1);
        step(Phone.DOWN, 0, 5);
        // Digit 9 moves down and right in one press: slot 5 (row 1, column 1) goes to slot 10 (row
        // 2, column 2).
        step(Phone.digit(9), 0, 10);
        step(Phone.UP, 0, 6);
        step(Phone.UP, 0, 2);
        // Pressed without step(): the cursor must not move, so there is nothing to wait for. The
        // pause gives it time to move if it wrongly would.
        Phone.press(Phone.UP);
        Phone.pause(300);
        assertEquals("no row above the first", 2, GameScreen.pageLine);
        step(Phone.RIGHT, 0, 3);
        // RIGHT on slot 3, the right edge of page 0, turns to page 1 on slot 0 of the same row.
        step(Phone.RIGHT, 1, 0);
        step(Phone.DOWN, 1, 4);
        // LEFT on slot 4, the left edge of page 1, turns back to page 0 on slot 7, the end of the
        // same row.
        step(Phone.LEFT, 0, 7);
        step(Phone.LEFT, 0, 6);
        step(Phone.LEFT, 0, 5);
        step(Phone.LEFT, 0, 4);
        Phone.press(Phone.LEFT);
        Phone.pause(300);
        assertEquals("no page before the first", 4, GameScreen.currentPage * 100 + GameScreen.pageLine);
    }

    /** A swipe over the tiles to the left turns to the next page, to the right back; none before the first; a short drag turns none. */
    @Test
    public void b_aSwipeTurnsThePage() {
        // A 15 px drag to the left is too short to count as a swipe.
        Phone.drag(200, 150, 185, 150, 3);
        Phone.pause(300);
        assertEquals("a short drag is no swipe", 0, GameScreen.currentPage);
        // A 140 px drag to the left is a swipe and turns to page 2.
        Phone.drag(200, 150, 60, 150, 6);
        Phone.waitFor("page 2", 2000, () -> GameScreen.currentPage == 1);
        Phone.drag(60, 150, 200, 150, 6);
        Phone.waitFor("page 1", 2000, () -> GameScreen.currentPage == 0);
        Phone.drag(60, 150, 200, 150, 6);
        Phone.pause(300);
        assertEquals("no page before the first", 0, GameScreen.currentPage);
        assertEquals("still level select", 6, Phone.readInt("screenMode"));
    }

    /** Confirm on locked level 4 does nothing; Back returns to the main menu root without starting a level. */
    @Test
    public void c_aLockedLevelIgnoresConfirmAndBackReturns() {
        // Digit 3 moves up and right: slot 4 (row 1, column 0) goes to slot 1 (row 0, column 1).
        step(Phone.digit(3), 0, 1); // from slot 4, where a_ left it
        step(Phone.RIGHT, 0, 2);
        step(Phone.RIGHT, 0, 3);
        // Page 0 slot 3 is level 4, which is locked on a fresh start.
        Phone.press(Phone.FIRE);
        Phone.pause(500);
        assertEquals("still level select", 6, Phone.readInt("screenMode"));
        assertFalse(Phone.readBoolean("playing"));
        // pressUntil rather than press, because Back acts only after its soft key flash.
        Phone.pressUntil("the main menu", () -> Phone.readInt("screenMode") == 1, Phone.SOFT2);
        assertSame(Phone.read("mainMenu"), Phone.read("actionMatrix"));
        assertEquals(0, Phone.readInt("menuScreen"));
        assertFalse(Phone.readBoolean("playing"));
        assertNull(Phone.crash);
    }

    /** Select level (43) opens level select too: Back there returns to the drawn menu, a confirmed level starts. */
    @Test
    public void d_selectLevelOpensItToo() {
        // 43 is the Select level item id on the root.
        Phone.choose(43);
        Phone.waitFor("level select", 10000, () -> Phone.readInt("screenMode") == 6);
        Phone.pressUntil("the main menu", () -> Phone.readInt("screenMode") == 1, Phone.SOFT2);
        assertSame(Phone.read("mainMenu"), Phone.read("actionMatrix"));
        Phone.choose(43);
        Phone.waitFor("level select", 10000, () -> Phone.readInt("screenMode") == 6);
        // Level 2 is open on a fresh start, so confirming it must reach play.
        Board.start(2);
        assertNull(Phone.crash);
    }
}
