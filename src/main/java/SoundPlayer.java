import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the shipped sounds through the phone's media Manager and vibrates through Display.
 * Music track n is "/mm<n>" (else "/mm.mid"), sound effect n is "/<n>", each with the first
 * of the extensions below that is shipped, as GameScreen.countSoundFiles probes them.
 * A missing file plays nothing.
 */
public class SoundPlayer {
    // the MIDlet sounds are played for; null until init
    public static MIDlet player;
    // names of the effect files, by id; null until loadSounds
    public static String[] soundBank;
    // effect played by play()
    public static int soundId;
    private static Player current;
    private static final String[] EXT = {".mid", ".amr", ".mp3", ".wav"};
    private static final String[] TYPE = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav"};

    public static void init(MIDlet m) {
        player = m;
    }

    /** Effects are /0.., /1.., up to the first id with no file. */
    public static void loadSounds() {
        Vector names = new Vector();
        String name;
        // Ids must be consecutive; the first gap ends the list.
        while ((name = find("/" + names.size())) != null) {
            names.addElement(name);
        }
        soundBank = new String[names.size()];
        names.copyInto(soundBank);
    }

    public static void playMusic(int track) {
        String name = find("/mm" + track);
        // If "/mm.mid" is missing too, start finds no stream and nothing plays.
        start(name != null ? name : "/mm.mid", -1);
    }

    public static void playSound(int id) {
        // The bank is loaded on first use.
        if (soundBank == null) {
            loadSounds();
        }
        // Ids outside the bank are ignored.
        if (id >= 0 && id < soundBank.length) {
            start(soundBank[id], 1);
        }
    }

    public static void play() {
        playSound(soundId);
    }

    public static void stop() {
        if (current != null) {
            // close releases the player; stop() alone would keep its resources.
            current.close();
            current = null;
        }
    }

    public static void pause() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Exception e) {
        }
    }

    // through the running MIDlet, so vibration works before any sound was played
    // false when the phone has no vibrator
    public static boolean vibrate(int ms) {
        return Display.getDisplay(NET_Lizard.instance).vibrate(ms);
    }

    public static void stopVibration() {
        // In MIDP, a duration of 0 stops any running vibration.
        vibrate(0);
    }

    // the shipped file base+extension, null when there is none
    private static String find(String base) {
        for (int i = 0; i < EXT.length; i++) {
            // Extensions are tried in EXT order, so .mid wins over the others. An empty file
            // counts as missing.
            if (Util.texts.resourceSize(base + EXT[i]) > 0) {
                return base + EXT[i];
            }
        }
        return null;
    }

    // plays one file in place of the current one; loops -1 means endless
    private static void start(String name, int loops) {
        // Only one player at a time, so an effect cuts off the music.
        stop();
        InputStream in = SoundPlayer.class.getResourceAsStream(name);
        if (in == null) {
            return;
        }
        try {
            current = Manager.createPlayer(in, TYPE[indexOf(name)]);
            // 1 plays once; -1 loops until stopped.
            current.setLoopCount(loops);
            current.start();
        } catch (Exception e) {
            current = null;
        }
    }

    private static int indexOf(String name) {
        int i = EXT.length - 1;
        // A name that matches no later extension gets index 0, audio/midi.
        while (i > 0 && !name.endsWith(EXT[i])) {
            i--;
        }
        return i;
    }

    public static void setVolume(int level) {
        try {
            ((javax.microedition.media.control.VolumeControl) current.getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {
        }
    }
}
