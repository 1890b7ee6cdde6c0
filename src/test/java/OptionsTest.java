import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Options (main Options, screen 1) and the options record NLBLOCKWICK_opt they are kept in. */
public class OptionsTest {
    /**
     * The options record store. loadData and saveData with argument 0 read and write it.
     */
    private static final String OPT = "NLBLOCKWICK_opt";
    // the record's fields, in loadData's read order
    private static final String[] FIELDS = {"tutorialShown", "animationsEnabled", "soundVolume", "vibrationEnabled",
            "musicEnabled", "selectedLevel", "highScores", "levelUnlocked", "levelCompleted", "totalPlayTime", "bestTime",
            "longestTime", "totalMoves", "lockedPieceTotal", "restartCount", "hintCount"};

    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
        // 7 is the Options item id on the root.
        Phone.choose(7);
        Phone.waitFor("the options screen", 3000, () -> Phone.readInt("menuScreen") == 1);
    }

    /**
     * Sound (FIRE) and Music (RIGHT/LEFT) switch the setting itself at once, and the item's value
     * and label with it; Vibration is not offered on a phone without it (canVibrate false).
     */
    @Test
    public void togglesTakeEffectAtOnce() {
        // This is the menu matrix itself, not a copy. Rows are indexed by item id: row 8 is Sound
        // and row 33 is Music. Column 2 holds the item's value and column 3 whether it is enabled.
        byte[][] menu = (byte[][]) Phone.read("mainMenu");
        boolean vibrationListed = false;
        for (byte id : Phone.items(1)) {
            // 9 is the Vibration item id.
            vibrationListed |= id == 9;
        }
        assertEquals("Vibration listed only if supported", Phone.read("canVibrate"), vibrationListed);
        assertEquals("Sound: off", Phone.selectedLabel());
        Phone.pressUntil("sound on", () -> (Boolean) Phone.read("soundEnabled"), Phone.FIRE);
        Phone.frames(2); // switching sound on opens the (missing) MIDI device: a slow pass
        assertEquals("volume", 100, Phone.readInt("soundVolume"));
        // Sound's value is inverted: 0 means on and 1 means off.
        assertEquals("value 0 is on", 0, menu[8][2]);
        assertEquals("Sound: on", Phone.selectedLabel());
        Phone.pressUntil("sound off", () -> !(Boolean) Phone.read("soundEnabled"), Phone.FIRE);
        assertEquals(0, Phone.readInt("soundVolume"));
        assertEquals("Sound: off", Phone.selectedLabel());

        Phone.pressUntil("the music item", () -> Phone.readInt("selectedItem") == 1, Phone.DOWN);
        assertEquals("Music: off", Phone.selectedLabel());
        Phone.pressUntil("music on", () -> GameScreen.musicEnabled, Phone.RIGHT);
        Phone.frames(2);
        // Music is not inverted: 1 means on.
        assertEquals("music is on at 1", 1, menu[33][2]);
        assertEquals("Music: on", Phone.selectedLabel());
        Phone.pressUntil("music off", () -> !GameScreen.musicEnabled, Phone.LEFT);
        assertEquals("Music: off", Phone.selectedLabel());
        Phone.pressUntil("the sound item", () -> Phone.readInt("selectedItem") == 0, Phone.UP);
        assertNull(Phone.crash);
    }

    /** A toggle whose enabled column (3) is 0 ignores Confirm. */
    @Test
    public void aLockedToggleIgnoresConfirm() {
        byte[][] menu = (byte[][]) Phone.read("mainMenu");
        // Zeroing column 3 locks Sound. The finally block sets it back, so other tests see an
        // enabled item.
        menu[8][3] = 0;
        try {
            Phone.press(Phone.FIRE);
            Phone.pause(300);
            assertFalse(GameScreen.soundEnabled);
            assertEquals(1, menu[8][2]);
        } finally {
            menu[8][3] = 1;
        }
    }

    /** saveData(0) writes every field; loadData(0) reads each back (the read order is the reverse of the writes). */
    @Test
    public void theOptionsRecordReadsBackWhatWasWritten() {
        // Every field is kept here and written back in finally, so the game's state ends as it
        // began.
        Object[] kept = new Object[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            kept[i] = Phone.read(FIELDS[i]);
        }
        int levels = GameScreen.levelCount;
        boolean[] unlocked = new boolean[levels];
        boolean[] completed = new boolean[levels];
        // Only the first and last levels are unlocked and only level 2 is completed, so an index
        // shift on read-back would show.
        unlocked[0] = unlocked[levels - 1] = completed[1] = true;
        // The values differ from the defaults and from one another. The -10 checks that a negative
        // score survives the round trip.
        Object[] saved = {true, false, 100, false, true, 7, new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, -10}, unlocked,
                completed, 123456789012L, 4000L, 3000L, 11, 12, 13, 14};
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                Phone.write(FIELDS[i], saved[i]);
            }
            Phone.call("saveData", (byte) 0);
            byte[] record = Phone.records(OPT)[0];
            // The size is two booleans, the int volume, two booleans, the int selected level, 10
            // ints of high scores, two booleans per level, three longs and four ints. With 10
            // levels that is 12 + 40 + 20 + 24 + 16 = 112 bytes.
            assertEquals("record size", 2 + 4 + 2 + 4 + 40 + 2 * levels + 24 + 16, record.length);
            // Booleans take one byte each, and the int volume takes four bytes, high byte first:
            // 100 is 0, 0, 0, 100.
            assertArrayEquals("flags, volume, vibration, music", new byte[] {1, 0, 0, 0, 0, 100, 0, 1},
                    Arrays.copyOf(record, 8));
            // Every field is overwritten with a different value, so a field that loadData leaves
            // unset still differs from the saved one.
            Object[] other = {false, true, 0, true, false, 0, new int[10], new boolean[levels], new boolean[levels], 0L,
                    0L, 0L, 0, 0, 0, 0};
            for (int i = 0; i < FIELDS.length; i++) {
                Phone.write(FIELDS[i], other[i]);
            }
            assertTrue("loaded", (Boolean) Phone.call("loadData", (byte) 0));
            for (int i = 0; i < FIELDS.length; i++) {
                // Wrapping each value in an array lets deepToString compare arrays by content and
                // boxed values by text in the same way.
                assertEquals(FIELDS[i], Arrays.deepToString(new Object[] {saved[i]}),
                        Arrays.deepToString(new Object[] {Phone.read(FIELDS[i])}));
            }
        } finally {
            for (int i = 0; i < FIELDS.length; i++) {
                Phone.write(FIELDS[i], kept[i]);
            }
        }
    }

    /** A missing options record counts as the first launch: defaults are set and the record written again. */
    @Test
    public void aMissingOptionsRecordIsAFirstLaunch() throws Exception {
        RecordStore.openRecordStore(OPT, false).closeRecordStore(); // one shared store: this closes it for the game too
        // deleteRecordStore fails on an open store, so the store is closed on the line above
        // first.
        RecordStore.deleteRecordStore(OPT);
        // These are the opposites of the defaults, so the assertions below show that loadData set
        // them.
        GameScreen.firstLaunch = false;
        GameScreen.musicEnabled = true;
        assertFalse("nothing to load", (Boolean) Phone.call("loadData", (byte) 0));
        assertTrue(GameScreen.firstLaunch);
        assertFalse("music defaults to off", GameScreen.musicEnabled);
        assertNotNull("the record is there again", Phone.records(OPT));
        // Byte 7 of the record is the music flag, as in the layout checked above.
        assertEquals("music off in it", 0, Phone.records(OPT)[0][7]);
    }
}
