import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the play jobs rest on, called directly on level 1's board with the pause menu open (the
 * play loop stopped): the drop's snap (settleGroup), links (linkTouchingCells, undone by a pick-up),
 * the win test (checkAllConnected), what may be picked up or removed, the unlock rule, stars by time.
 * Level 1: an L at (2,1) (3,1) (3,2) and a square at rows 5-6, columns 2-3, both pinned.
 */
public class PlayRulesTest {
    /**
     * Shared by all tests: filled once in startPhone and put back by resetBoard after each test,
     * so every test starts from level 1's layout.
     */
    private static Cell[] cells;
    private static int[][] start;
    private static int l, square;

    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
        Board.openLevelSelect();
        Board.start(1);
        // With the pause menu open the play loop is stopped, so it cannot move, settle or link
        // cells while the tests write fields and call methods directly.
        Phone.pressUntil("the pause menu", () -> Phone.read("actionMatrix") == Phone.read("pauseMenu"), Phone.SOFT2);
        cells = Board.cells();
        // Only the first cellCount entries of cells are live. Row, column, x and y are kept for
        // each so resetBoard can restore them.
        start = new int[Phone.readInt("cellCount")][];
        for (int i = 0; i < start.length; i++) {
            start[i] = new int[] {cells[i].row, cells[i].column, cells[i].x, cells[i].y};
        }
        // Group ids are looked up by position rather than written as numbers, so the tests follow
        // whatever ids the level assigns.
        l = Board.cellAt(2, 1).group;
        square = Board.cellAt(5, 2).group;
    }

    /** The board as it started: places, pinned, not locked, no offsets, no links. */
    @After
    public void resetBoard() {
        for (int i = 0; i < start.length; i++) {
            Cell c = cells[i];
            c.row = start[i][0];
            c.column = start[i][1];
            c.x = start[i][2];
            c.y = start[i][3];
            c.offsetX = c.offsetY = 0;
            c.pinned = true;
            c.locked = false;
            // Links are undone through the game's own call, so both sides, their link counts and
            // the animations go back together.
            Phone.call("unlinkCell", i);
        }
        // -1 means nothing is held. A held piece left over would keep won() false in the next
        // test.
        Phone.write("heldGroup", -1);
        GameScreen.hideCursor = false;
    }

    /** Moves the square's cells by whole rows and columns, as a drop would. */
    private static void moveSquare(int dr, int dc) {
        for (Cell c : cells) {
            if (c.group == square && c.pinned) {
                c.row += dr;
                c.column += dc;
            }
        }
    }

    private static boolean won() {
        // checkAllConnected is seen only through hideCursor, which it sets on a win. Clearing it
        // first keeps an earlier win from showing through.
        GameScreen.hideCursor = false;
        Phone.call("checkAllConnected");
        return GameScreen.hideCursor;
    }

    /** Offsets round to the nearest cell: -12 px is a row up, +31 two columns (1.55), a half (10) none; x, y follow. */
    @Test
    public void aDropSnapsToTheNearestCell() {
        Cell c = Board.cellAt(5, 2);
        // Each step starts where the one before left the square. With 20 px cells: -12/20 = -0.6
        // rounds to -1 row (5,2 to 4,2). 31/20 = 1.55 rounds to +2 columns (4,4). A half cell each
        // way (±10) leaves it at 4,4.
        int[][] offsets = {{0, -12}, {31, 0}, {-10, 10}};
        int[][] expected = {{4, 2}, {4, 4}, {4, 4}};
        for (int k = 0; k < offsets.length; k++) {
            for (Cell each : cells) {
                if (each.group == square) {
                    each.offsetX = offsets[k][0];
                    each.offsetY = offsets[k][1];
                }
            }
            Phone.call("settleGroup", square);
            assertEquals("row, column " + k, expected[k][0] + "," + expected[k][1], c.row + "," + c.column);
            // x is column * 20 and y is row * 20; for row 4, column 2 that is "40,80".
            assertEquals("x, y on the grid " + k, expected[k][1] * 20 + "," + expected[k][0] * 20, c.x + "," + c.y);
            // The OR is 0 only when both offsets are 0.
            assertEquals("offsets cleared", 0, c.offsetX | c.offsetY);
        }
    }

    /**
     * A drop next to another pinned piece links the touching cells (only those), a pick-up undoes
     * the links on both sides, and an unpinned neighbour is not linked.
     */
    @Test
    public void linksJoinTouchingPinnedCellsAndAPickUpUndoesThem() {
        Cell above = Board.cellAt(3, 2);
        Cell top = Board.cellAt(5, 2);
        // A row up puts the square's top at (4,2), right under the L's (3,2). That is the only
        // touching pair, so exactly one link and one animation.
        moveSquare(-1, 0);
        Phone.call("linkTouchingCells", square);
        assertTrue(above.linked && top.linked);
        assertEquals(1, above.linkCount);
        assertEquals(1, top.linkCount);
        assertEquals(1, Phone.readInt("animCount"));
        assertFalse("not touching", Board.cellAt(4, 3).linked || Board.cellAt(2, 1).linked);

        // toggleSelection acts on activeGroup: the first call picks the square up, the next drops
        // it and links again.
        Phone.write("activeGroup", square);
        Phone.call("toggleSelection");
        assertEquals("picked up", square, Phone.readInt("heldGroup"));
        assertFalse(above.linked || top.linked);
        assertEquals(0, above.linkCount + top.linkCount + Phone.readInt("animCount"));
        Phone.call("toggleSelection");
        assertTrue("linked again on the drop", above.linked && top.linked);

        // Picked up again so the neighbour can be unpinned before the drop.
        Phone.call("toggleSelection");
        above.pinned = false;
        Phone.call("toggleSelection");
        assertFalse("an unpinned neighbour", above.linked || top.linked);
    }

    /** Won only when every pinned cell is in one 4-connected block, and only while no piece is held. */
    @Test
    public void theBoardIsWonWhenAllPinnedCellsFormOneBlock() {
        // At the start row 4 lies between the L's row 3 and the square's row 5.
        assertFalse("a row apart", won());
        // Now at rows 4-5, columns 3-4: (4,3) meets (3,2) only at a corner, which 4-connection
        // does not count.
        moveSquare(-1, 1);
        assertFalse("corners touching only", won());
        moveSquare(0, -1);
        Phone.write("heldGroup", square);
        assertFalse("a piece held", won());
        Phone.write("heldGroup", -1);
        assertTrue("touching", won());
        // Moved a row away again, then every cell but the L's is unpinned. The L alone is one
        // block.
        moveSquare(1, 0);
        for (Cell c : cells) {
            c.pinned &= c.group == l;
        }
        assertTrue("unpinned cells need not join", won());
    }

    /** A pinned or locked piece cannot be removed (canRemoveActiveGroup); a locked one cannot be picked up either. */
    @Test
    public void pinnedAndLockedPiecesAreKept() {
        Phone.write("activeGroup", square);
        assertFalse("pinned", (Boolean) Phone.call("canRemoveActiveGroup"));
        for (Cell c : cells) {
            c.pinned = false;
        }
        assertTrue("free", (Boolean) Phone.call("canRemoveActiveGroup"));
        for (Cell c : cells) {
            c.locked = true;
        }
        assertFalse("locked", (Boolean) Phone.call("canRemoveActiveGroup"));
        // Every cell is locked, so the pick-up is refused and heldGroup keeps the -1 that
        // resetBoard set.
        Phone.call("toggleSelection");
        assertEquals("a locked piece is not picked up", -1, Phone.readInt("heldGroup"));
    }

    /** Runs unlockNextLevels on levels open (unlocked) and done (completed), and returns the open levels after. */
    private static boolean[] unlock(int[] open, int[] done) {
        boolean[] unlocked = new boolean[GameScreen.levelCount];
        boolean[] completed = new boolean[GameScreen.levelCount];
        for (int i : open) {
            unlocked[i] = true;
        }
        for (int i : done) {
            completed[i] = true;
        }
        // The game's arrays are swapped for fresh ones and put back in finally, even when the call
        // throws. The result is read from the array passed in, so this relies on unlockNextLevels
        // setting entries in that array.
        Object keptOpen = Phone.read("levelUnlocked");
        Object keptDone = Phone.read("levelCompleted");
        Phone.write("levelUnlocked", unlocked);
        Phone.write("levelCompleted", completed);
        try {
            Phone.call("unlockNextLevels");
            return unlocked;
        } finally {
            Phone.write("levelUnlocked", keptOpen);
            Phone.write("levelCompleted", keptDone);
        }
    }

    private static boolean[] open(int... levels) {
        boolean[] open = new boolean[GameScreen.levelCount];
        for (int i : levels) {
            open[i] = true;
        }
        return open;
    }

    /** The first two locked levels open once at most one open level is not done; the last level opens alone. */
    @Test
    public void twoLevelsUnlockWhenAtMostOneOpenLevelIsLeft() {
        // Two open levels not done: nothing opens. One or none left: the first two locked levels
        // (3 and 4) open. With 6 open and undone, 3 and 4 still open, skipping nothing before
        // them.
        assertArrayEquals("two left", open(0, 1, 2), unlock(new int[] {0, 1, 2}, new int[] {0}));
        assertArrayEquals("one left", open(0, 1, 2, 3, 4), unlock(new int[] {0, 1, 2}, new int[] {0, 1}));
        assertArrayEquals("none left", open(0, 1, 2, 3, 4), unlock(new int[] {0, 1, 2}, new int[] {0, 1, 2}));
        assertArrayEquals("the first locked ones", open(0, 1, 2, 3, 4, 6),
                unlock(new int[] {0, 1, 2, 6}, new int[] {0, 1, 2}));
        // Levels 0-30 open and 0-29 done leave one undone. The one locked level, 31, opens alone.
        // Needs levelCount of at least 32.
        int[] all = new int[31];
        for (int i = 0; i < 31; i++) {
            all[i] = i;
        }
        boolean[] everything = open(all);
        everything[31] = true;
        assertArrayEquals("only the last is left", everything, unlock(all, Arrays.copyOf(all, 30)));
    }

    /** Stars by the seconds taken: under 60 three, under 90 two, under 150 one; 0 s (no result) none. */
    @Test
    public void starsByTime() {
        // Entry i of finishSeconds is level i's time, read by getStarRating(i). The cases sit on
        // each boundary: 59/60, 89/90, 149/150.
        int[] seconds = {0, 1, 59, 60, 89, 90, 149, 150};
        int[] stars = {0, 3, 3, 2, 2, 1, 1, 0};
        int[] times = (int[]) Phone.read("finishSeconds");
        // Written into and restored within the same array the game holds, so the game keeps its
        // reference.
        int[] kept = times.clone();
        try {
            System.arraycopy(seconds, 0, times, 0, seconds.length);
            for (int i = 0; i < seconds.length; i++) {
                assertEquals(seconds[i] + " s", stars[i], Phone.call("getStarRating", i));
            }
        } finally {
            System.arraycopy(kept, 0, times, 0, kept.length);
        }
        assertNull(Phone.crash);
    }
}
