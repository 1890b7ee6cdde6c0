import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play keys the #8??5 code on About switches on (debugKeysOn; the code itself is in
 * TextScreensTest): 3 wins at once, 7 and 9 step a level down and up within 1..32.
 */
public class DebugKeysTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
        Board.openLevelSelect();
        Board.start(1);
    }

    /** Presses the key and checks nothing happens: still level n, not started again (its clock runs on), not won. */
    private static void ignored(int key, int n) {
        long clock = GameScreen.elapsedMillis;
        Phone.press(key);
        Phone.pause(300);
        // levelIndex is zero-based.
        assertEquals("still level " + n, n - 1, GameScreen.levelIndex);
        assertTrue("not started again", GameScreen.elapsedMillis > clock && Phone.readInt("screenMode") == 2);
        assertFalse(GameScreen.finished);
    }

    @Test
    public void withTheCheatThreeWinsAndSevenNineStepTheLevel() {
        // Without debugKeysOn, 9 and 3 are plain keys.
        ignored(Phone.digit(9), 1);
        ignored(Phone.digit(3), 1);
        GameScreen.debugKeysOn = true;
        // Level 1 is the lowest, so 7 does nothing here.
        ignored(Phone.digit(7), 1);
        Phone.press(Phone.digit(9));
        Board.waitForPlay(2);
        // Cell (4,2) in group 0 tells level 2's board apart.
        assertEquals("level 2's board", 0, Board.cellAt(4, 2).group);
        Phone.press(Phone.digit(7));
        Board.waitForPlay(1);
        Phone.press(Phone.digit(9));
        Board.waitForPlay(2);
        Phone.press(Phone.digit(9));
        Board.waitForPlay(3);
        // Index 31 is level 32, the highest, so 9 must be ignored.
        GameScreen.levelIndex = 31;
        ignored(Phone.digit(9), 32);
        // Index 2 is level 3; winning it leads to level 4.
        GameScreen.levelIndex = 2;
        Phone.press(Phone.digit(3));
        Board.waitForPanel();
        // Level 4 is locked, so Next level is missing and the panel has three buttons.
        assertEquals("next level 4 locked: no Next level", 3, Phone.readInt("itemCount"));
        // With Next level gone, the button at 2 is Levels.
        assertEquals("Levels", GameScreen.strings[6][(Integer) Phone.call("getResultButtonId", 2)]);
        assertNull(Phone.crash);
    }
}
