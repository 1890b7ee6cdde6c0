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
 * Pause menu and The consumable ("hint", counter hintCount, 3 on a fresh start), on
 * level 3: a pinned Z at rows 0-1, a free one-cell obstacle at row 4 column 5, a pinned bar at column 6.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
        Board.openLevelSelect();
        Board.start(3);
    }

    private static void pause() {
        // The pause menu counts as open when all three hold: the pause matrix, menu mode 1 and its
        // root screen 0. SOFT2 in play is Back.
        Phone.pressUntil("the pause menu", () -> Phone.read("actionMatrix") == Phone.read("pauseMenu")
                && Phone.readInt("screenMode") == 1 && Phone.readInt("menuScreen") == 0, Phone.SOFT2);
    }

    private static void waitForPlay() {
        Phone.waitFor("play again", 5000, () -> Phone.readInt("screenMode") == 2 && Phone.readBoolean("playing"));
    }

    /**
     * Back in play opens the menu over the board (inPauseMenu), stops play and its clock; Resume
     * goes on with the board as it was.
     */
    @Test
    public void a_backOpensThePauseMenuOverTheKeptBoard() {
        // The piece is identified by its group, and the drag moves it from column 5 to column 4 on
        // row 4.
        int obstacle = Board.cellAt(4, 5).group;
        Board.drag(4, 5, 0, -1);
        assertEquals(obstacle, Board.cellAt(4, 4).group);
        pause();
        assertTrue("drawn over the board", GameScreen.inPauseMenu);
        assertFalse(Phone.readBoolean("playing"));
        // While the pause menu is open the clock must stay at this value.
        long clock = GameScreen.elapsedMillis;
        Phone.pause(400);
        assertEquals("the clock stands", clock, GameScreen.elapsedMillis);
        assertEquals("Resume", Phone.selectedLabel());
        Phone.press(Phone.FIRE);
        waitForPlay();
        assertFalse(GameScreen.inPauseMenu);
        assertEquals("the obstacle where it was moved", obstacle, Board.cellAt(4, 4).group);
        // 200 ms of play after Resume must advance the clock past its paused value.
        Phone.pause(200);
        assertTrue("the clock runs on", GameScreen.elapsedMillis > clock);
    }

    /** Restart asks first (dialog 6); Back there keeps the level; Yes sets it up again. */
    @Test
    public void b_restartAsksFirst() {
        int restarts = Phone.readInt("restartCount");
        pause();
        // 22 is the Restart item id.
        Phone.choose(22);
        Phone.waitFor("the question", 3000, () -> Phone.readInt("menuScreen") == 6);
        // The dialog must still be open after the pause, so the FIRE that chose Restart did not
        // also answer Yes.
        Phone.pause(300);
        assertEquals("waits for an answer", 6, Phone.readInt("menuScreen"));
        Phone.pressUntil("the menu root", () -> Phone.readInt("menuScreen") == 0, Phone.SOFT2);
        // Backing out of the question does not count a restart.
        assertEquals(restarts, Phone.readInt("restartCount"));
        Phone.choose(22);
        Phone.waitFor("the question", 3000, () -> Phone.readInt("menuScreen") == 6);
        Phone.press(Phone.FIRE);
        Board.waitForPlay(3);
        assertEquals(restarts + 1, Phone.readInt("restartCount"));
        // The obstacle moved in a_ is back at column 5 and column 4 is empty again.
        assertTrue("the obstacle back at its start", Board.cellAt(4, 5) != null && Board.cellAt(4, 4) == null);
    }

    /**
     * Hint (23) asks for a piece (dialog 24, focus on the pinned Z): FIRE on it is refused and spends
     * nothing; a tap on the free obstacle asks for it (26), then it is removed and one hint spent.
     */
    @Test
    public void c_theHintRemovesOnlyAFreePiece() {
        Cell obstacle = Board.cellAt(4, 5);
        pause();
        // 23 is the Hint item id.
        Phone.choose(23);
        Phone.waitFor("choose a piece", 3000, () -> Phone.readInt("menuScreen") == 24);
        // Focus starts on the pinned Z, and cell (0, 1) belongs to it.
        assertEquals(Board.cellAt(0, 1).group, Phone.readInt("activeGroup"));
        Phone.press(Phone.FIRE);
        Phone.pause(300);
        assertEquals("a pinned piece is refused", 24, Phone.readInt("menuScreen"));
        // Still 3, the fresh-start count: a refused piece spends nothing.
        assertEquals(3, Phone.readInt("hintCount"));
        // a tap on the obstacle focuses and chooses it
        Phone.tap((Integer) Phone.call("getBoardLeft") + 5 * 20 + 10, (Integer) Phone.call("getBoardTop") + 4 * 20 + 8);
        Phone.waitFor("remove this piece?", 3000, () -> Phone.readInt("menuScreen") == 26);
        assertEquals(obstacle.group, Phone.readInt("activeGroup"));
        assertFalse(obstacle.removed);
        Phone.press(Phone.FIRE);
        waitForPlay();
        assertTrue("removed", obstacle.removed);
        assertEquals("one spent", 2, Phone.readInt("hintCount"));
        assertFalse("the Z stays", Board.cellAt(0, 1).removed);
        // A second after the removal, the banner is still shown.
        Phone.pause(1000);
        assertTrue("the hints-left banner still up", Phone.readBoolean("bannerVisible"));
    }

    /** With no hints left the pause menu has no Hint item. */
    @Test
    public void d_noHintItemWithoutHints() {
        // With no hints left, the pause menu opened next must leave out Hint.
        Phone.write("hintCount", 0);
        pause();
        for (byte id : Phone.items(0)) {
            assertTrue("item " + id, id != 23);
        }
        assertSame(Phone.read("pauseMenu"), Phone.read("actionMatrix"));
        // FIRE confirms the item under the cursor, Resume, and play goes on.
        Phone.press(Phone.FIRE);
        waitForPlay();
        assertNull(Phone.crash);
    }

    /**
     * On a phone with a vibrator (canVibrate; the emulator has none, so its rows are put back) pause
     * Options lists Vibration (18) as it is set, and switching it sets vibration at once.
     */
    @Test
    public void e_vibrationIsShownAsSetAndSwitched() {
        // A vibrator is faked. Row 13, the pause Options screen, is copied from a freshly built
        // pause menu so that it lists Vibration.
        GameScreen.canVibrate = true;
        GameScreen.vibrationEnabled = true;
        ((byte[][]) Phone.read("pauseMenu"))[13] = ((byte[][]) Phone.call("buildPauseMenu"))[13];
        pause();
        // 9 opens the pause Options, screen 13.
        Phone.choose(9);
        Phone.waitFor("the options", 3000, () -> Phone.readInt("menuScreen") == 13);
        // 18 is Vibration. It was set on, so confirming it switches it off.
        Phone.choose(18);
        Phone.waitFor("vibration off", 3000, () -> !GameScreen.vibrationEnabled);
        assertEquals("Vibration: off", Phone.selectedLabel());
        Phone.press(Phone.FIRE);
        Phone.waitFor("vibration on", 3000, () -> GameScreen.vibrationEnabled);
        assertEquals("Vibration: on", Phone.selectedLabel());
    }
}
