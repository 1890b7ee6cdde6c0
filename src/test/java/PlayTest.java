import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1 (an L of 3 cells at rows 2-3 and a 2 x 2 square at rows 5-6, both pinned) won
 * with keys and by a drag; the result panel and its buttons; level 2 won by drags and what it
 * unlocks. Ordered: each test goes on from the panel the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * In the order getResultButtonId gives them. Board.panel(n) picks by this index: 0 Main menu,
     * 1 Restart, 2 Next level, 3 Levels.
     */
    private static final String[] BUTTONS = {"Main menu", "Restart", "Next level", "Levels"};

    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
        Board.openLevelSelect();
    }

    private static boolean[] flags(String field) {
        // Only the first 7 levels are compared; the later entries are ignored.
        return Arrays.copyOf((boolean[]) Phone.read(field), 7);
    }

    /** The labels the panel shows for its buttons. */
    private static String[] buttons() {
        String[] shown = new String[Phone.readInt("itemCount")];
        for (int i = 0; i < shown.length; i++) {
            // strings[6] holds the panel labels, indexed by button id.
            shown[i] = GameScreen.strings[6][(Integer) Phone.call("getResultButtonId", i)];
        }
        return shown;
    }

    /**
     * DOWN focuses the square, FIRE picks it up, UP carries it a cell (offset, not yet on the grid),
     * FIRE drops it on row 4: on the grid, linked to the L, and the level is won within the minute.
     */
    @Test
    public void a_level1IsWonWithKeys() {
        Board.start(1);
        assertEquals("two pieces", 2, Phone.readInt("colorCount"));
        Cell top = Board.cellAt(5, 2);
        int square = top.group;
        Phone.pressUntil("the square focused", () -> Phone.readInt("activeGroup") == square, Phone.DOWN);
        Phone.pressUntil("the square held", () -> Phone.readInt("heldGroup") == square, Phone.FIRE);
        // A cell is 20 px: an offsetY of -20 is a cell up, but row stays 5 until the drop settles
        // it.
        Phone.pressUntil("carried a cell up", () -> top.offsetY == -20, Phone.UP);
        assertEquals("not yet on the grid", 5, top.row);
        Phone.press(Phone.FIRE);
        Board.waitForPanel();
        assertEquals("dropped a row up", "4,2", Board.at(square));
        assertEquals("on the grid", 0, top.offsetY);
        assertTrue("linked to the L above", top.linked && Board.cellAt(3, 2).linked);
        assertTrue("won", GameScreen.resultWon);
        assertArrayEquals(BUTTONS, buttons());
        assertEquals("Next level preselected", 2, Phone.readInt("optionIndex"));
        // Under 60 s gives three stars, as in PlayRulesTest.starsByTime.
        assertTrue(((int[]) Phone.read("finishSeconds"))[0] < 60);
        assertEquals("three stars", 3, ((int[]) Phone.read("earnedStars"))[0]);
        assertArrayEquals("completed", new boolean[] {true, false, false, false, false, false, false},
                flags("levelCompleted"));
        // Two open levels are still undone, so the unlock rule opens nothing.
        assertArrayEquals("1 of 3 open levels done: no unlock",
                new boolean[] {true, true, true, false, false, false, false}, flags("levelUnlocked"));
    }

    /** Restart sets level 1 up again; a drag 3.5 cells up stops the square under the L, and wins. */
    @Test
    public void b_restartThenADragStopsAtTheOtherPieceAndWins() {
        int restarts = Phone.readInt("restartCount");
        Board.panel(1);
        Board.waitForPlay(1);
        assertEquals(restarts + 1, Phone.readInt("restartCount"));
        int square = Board.cellAt(5, 2).group;
        assertEquals("back at the start", "5,2", Board.at(square));
        // 3.5 rows up from row 5 would pass the L at row 3. The move stops with the square's top
        // at row 4.
        Board.drag(5, 3, -3.5, 0);
        assertEquals("stopped against the L, not through it", "4,2", Board.at(square));
        Board.waitForPanel();
    }

    /** Next level loads level 2; three drags join its pieces; 2 of 3 open levels done unlocks levels 4 and 5. */
    @Test
    public void c_nextLevelLoadsLevel2AndItsWinUnlocksTwoMore() {
        Board.panel(2);
        Board.waitForPlay(2);
        int piece = Board.cellAt(4, 2).group; // NullPointerException: not level 2's pieces
        assertTrue("level 2's other piece", Board.cellAt(7, 5).group != piece);
        Board.drag(4, 2, 1, 0);
        Board.drag(5, 2, 1, 0);
        // The first two drags do not yet join the pieces; the third does.
        assertFalse(GameScreen.finished);
        Board.drag(6, 2, 0, 1);
        Board.waitForPanel();
        assertEquals("6,3", Board.at(piece));
        assertArrayEquals(new boolean[] {true, true, false, false, false, false, false}, flags("levelCompleted"));
        // 2 of 3 open levels done leaves one, so levels 4 and 5 (indices 3 and 4) open.
        assertArrayEquals(new boolean[] {true, true, true, true, true, false, false}, flags("levelUnlocked"));
        assertArrayEquals(BUTTONS, buttons());
    }

    /** Levels opens level select on this level; Back there brings the panel back. */
    @Test
    public void d_levelsOpensLevelSelectAndBackReturnsToThePanel() {
        Board.panel(3);
        // screenMode 6 is level select. pageLine 1 is level 2's line on the first page.
        Phone.waitFor("level select", 5000, () -> Phone.readInt("screenMode") == 6);
        assertEquals(1, GameScreen.pageLine);
        Phone.press(Phone.SOFT2);
        Board.waitForPanel();
        assertEquals(1, GameScreen.levelIndex);
        assertNull(Phone.crash);
    }
}
