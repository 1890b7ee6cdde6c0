import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The continue record NLBLOCKWICK_con (the level played) and main-menu Continue (11), and
 * Reset progress (Options 25 → question 23). Ordered: the reset undoes the progress the first test makes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    /**
     * One phone session for both tests: a_ leaves progress that b_ then resets.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
    }

    private static boolean contains(byte[] ids, int id) {
        for (byte b : ids) {
            if (b == id) {
                return true;
            }
        }
        return false;
    }

    private static void waitForTheRoot() {
        // The root is screenMode 1 with the main-menu action matrix and menuScreen 0.
        Phone.waitFor("the main menu root", 5000, () -> Phone.readInt("screenMode") == 1
                && Phone.read("actionMatrix") == Phone.read("mainMenu") && Phone.readInt("menuScreen") == 0);
    }

    /**
     * Level 1 is picked, won, Next level; level 2 is won and left by "Main menu": the record holds
     * level 2, Continue takes Play's place, and it opens level select on level 2 from the record.
     */
    @Test
    public void a_mainMenuAfterAWinSavesTheLevelPlayedAndContinueOpensIt() {
        assertNull("no record on a fresh start", Phone.records("NLBLOCKWICK_con"));
        Board.openLevelSelect();
        Board.start(1);
        Board.drag(5, 2, -1, 0);
        Board.waitForPanel();
        Board.panel(2);
        Board.waitForPlay(2);
        Board.drag(4, 2, 1, 0);
        Board.drag(5, 2, 1, 0);
        Board.drag(6, 2, 0, 1);
        Board.waitForPanel();
        Board.panel(0);
        waitForTheRoot();
        // Four bytes ending in 1: index 1, which is level 2.
        assertArrayEquals("level 2 (index 1)", new byte[] {0, 0, 0, 1}, Phone.records("NLBLOCKWICK_con")[0]);
        assertEquals("Continue first", 11, Phone.items(0)[0]);
        assertTrue("no Play", !contains(Phone.items(0), 18));
        GameScreen.levelIndex = 0; // as after a restart: the level comes from the record
        Board.openLevelSelect();
        // 16 levels to a page: the position is page * 16 + line.
        assertEquals("on level 2", 1, GameScreen.currentPage * 16 + GameScreen.pageLine);
        Phone.press(Phone.SOFT2);
        waitForTheRoot();
    }

    /** Reset asks first; then only levels 1-3 are open, none completed, the record is gone, Play is back in front. */
    @Test
    public void b_resetProgressLeavesOnlyTheFirstThreeLevels() {
        // a_ opened levels 4 and 5, so entry 4 is set before the reset.
        assertTrue("more unlocked", ((boolean[]) Phone.read("levelUnlocked"))[4]);
        // 7 opens Options; 25 there is Reset progress, which asks question 23.
        Phone.choose(7);
        Phone.waitFor("the options", 3000, () -> Phone.readInt("menuScreen") == 1);
        Phone.choose(25);
        Phone.waitFor("the question", 3000, () -> Phone.readInt("menuScreen") == 23);
        // FIRE confirms the question; screenMode 10 is the notice that follows.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the notice", 3000, () -> Phone.readInt("screenMode") == 10);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options again", 3000, () -> Phone.readInt("screenMode") == 1);
        boolean[] open = new boolean[GameScreen.levelCount];
        open[0] = open[1] = open[2] = true;
        assertArrayEquals(open, (boolean[]) Phone.read("levelUnlocked"));
        assertArrayEquals(new boolean[GameScreen.levelCount], (boolean[]) Phone.read("levelCompleted"));
        assertEquals("no stars", 0, Arrays.stream((int[]) Phone.read("earnedStars")).sum());
        assertNull(Phone.records("NLBLOCKWICK_con"));
        // With nothing left to reset, Options no longer lists item 25.
        assertTrue("nothing more to reset", !contains(Phone.items(1), 25));
        Phone.press(Phone.SOFT2);
        waitForTheRoot();
        // Play (18) is back in front and Continue (11) is gone.
        assertEquals("Play first", 18, Phone.items(0)[0]);
        assertTrue("no Continue", !contains(Phone.items(0), 11));
        assertNull(Phone.crash);
    }
}
