import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the menu jobs rest on, called directly: menu rows grown and shrunk as entries come and go
 * (insertValue/removeValue), the word wrap of the text screens (Resources.wrap), the cheat matcher.
 * The phone runs for the fonts (the game's Font2 measures with the phone's font).
 */
public class RulesTest {
    @BeforeClass
    public static void startPhone() {
        // No main menu is needed, only the phone's fonts for Font2.
        Phone.start();
    }

    private static byte[] insert(byte[] row, int value, int... after) {
        // The varargs array reaches insertValue as a single argument.
        return (byte[]) Phone.call("insertValue", row, value, after);
    }

    private static byte[] remove(byte[] row, int value) {
        return (byte[]) Phone.call("removeValue", row, value);
    }

    /** A menu row is {kind, label, count, cursor, ids...}: an entry goes after the last anchor present. */
    @Test
    public void anEntryGoesAfterItsLastPresentAnchor() {
        // {kind 0, label 0, count 3, cursor 1, ids 18 27 7}; count equals the number of ids.
        byte[] root = {0, 0, 3, 1, 18, 27, 7};
        assertArrayEquals("Website after Play and Add-on", new byte[] {0, 0, 4, 1, 18, 27, 28, 7},
                insert(root, 28, 18, 43, 27));
        assertArrayEquals("the row given is not changed", new byte[] {0, 0, 3, 1, 18, 27, 7}, root);
        // An id already in the row returns the same array.
        assertSame("an entry present is not doubled", root, insert(root, 27, 18));
    }

    /** {-1}, or no anchor present, puts the entry first (Play after a reset). */
    @Test
    public void withoutAnAnchorTheEntryGoesFirst() {
        byte[] root = {0, 0, 2, 0, 7, 5};
        // -1 matches no id, so the entry goes first.
        assertArrayEquals(new byte[] {0, 0, 3, 0, 18, 7, 5}, insert(root, 18, -1));
        assertArrayEquals(new byte[] {0, 0, 3, 0, 18, 7, 5}, insert(root, 18, 11, 43));
    }

    /** Removing shifts the later entries down and lowers the count; an absent id leaves the row as it is. */
    @Test
    public void removingShiftsTheRestDown() {
        byte[] options = {0, 0, 4, 2, 8, 33, 9, 25};
        // Removing 9 moves 25 down a place. The count drops from 4 to 3 and the cursor stays at 2.
        assertArrayEquals(new byte[] {0, 0, 3, 2, 8, 33, 25}, remove(options, 9));
        assertArrayEquals(new byte[] {0, 0, 3, 2, 8, 33, 9}, remove(options, 25));
        assertSame(options, remove(options, 37));
    }

    /** Lines stay within the width (a line exactly as wide fits); a word wider than the line stays whole, on a line of its own. */
    @Test
    public void wrapKeepsLinesWithinTheWidth() {
        Font2 font = new Font2();
        String text = "Move the coloured pieces until all blocks on the board join into one connected shape.";
        // The width is exactly that of the first four words, so the "exactly as wide" case is on
        // the boundary.
        int width = font.stringWidth("Move the coloured pieces");
        String[] lines = Util.texts.wrap(text, font, width, true);
        assertEquals("Move the coloured pieces", lines[0]);
        assertEquals("as wide as the line: one line", 1, Util.texts.wrap(lines[0], font, width, true).length);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
        }
        // Joining with single spaces gives the text back: wrap breaks only at spaces and drops
        // them.
        assertEquals("no word lost", text, String.join(" ", lines));
        // The width of "extra" is narrower than "extraordinarily", which still comes out whole
        // rather than split.
        String[] narrow = Util.texts.wrap("a extraordinarily b", font, font.stringWidth("extra"), true);
        assertArrayEquals(new String[] {"a", "extraordinarily", "b"}, narrow);
    }

    /** \r\n breaks a line; an empty line stays; a leading break gives an empty first line. */
    @Test
    public void wrapBreaksAtLineBreaks() {
        Font2 font = new Font2();
        // The two line breaks give an empty line between the words.
        assertArrayEquals(new String[] {"Help", "", "Move"}, Util.texts.wrap("Help\r\n\r\nMove", font, 200, true));
        assertArrayEquals(new String[] {"", "Best score: 0"}, Util.texts.wrap("\r\nBest score: 0", font, 200, true));
    }

    /** Runs the matcher over a 5-key history as About would, and returns the flags it set. */
    private static boolean[] match(boolean onAbout, int... keys) {
        boolean[] flags = new boolean[4];
        // The statics are swapped for this call and restored in finally, so a failed assertion
        // cannot leave them changed.
        int[] history = GameScreen.cheatKeys;
        GameScreen.cheatsActivated = flags;
        GameScreen.cheatKeys = keys;
        GameScreen.cheatEntryOpen = onAbout;
        try {
            boolean matched = (Boolean) Phone.call("checkCheatCode");
            // The return value must agree with whether any flag was set.
            assertEquals("matched", flags[0] || flags[1] || flags[2] || flags[3], matched);
            return flags;
        } finally {
            GameScreen.cheatEntryOpen = false;
            GameScreen.cheatKeys = history;
            GameScreen.cheatsActivated = null;
        }
    }

    /** #X??5 sets flag 0..3 for X = 2, 7, 8, 9; the two middle keys are free. */
    @Test
    public void eachCodeSetsItsOwnFlag() {
        assertArrayEquals(new boolean[] {false, true, false, false}, match(true, '#', '7', '1', '9', '5'));
        assertArrayEquals(new boolean[] {false, false, true, false}, match(true, '#', '8', '0', '0', '5'));
        assertArrayEquals(new boolean[] {false, false, false, true}, match(true, '#', '9', '3', '4', '5'));
    }

    /** Nothing matches with a wrong second or last key, without the leading #, or off the About screen. */
    @Test
    public void wrongCodesSetNothing() {
        boolean[] none = new boolean[4];
        // Each case changes one rule from the valid code '#', '2', '0', '0', '5'.
        assertArrayEquals("#1", none, match(true, '#', '1', '0', '0', '5'));
        assertArrayEquals("ends in 6", none, match(true, '#', '2', '0', '0', '6'));
        assertArrayEquals("no #", none, match(true, '0', '2', '0', '0', '5'));
        assertArrayEquals("not on About", none, match(false, '#', '2', '0', '0', '5'));
    }
}
