import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: numbers, images, the text helper, timing and the record stores.
 */
public class Util {
    public static Resources texts = new Resources();
    // sin(i degrees) * 65536 for i = 0..359
    public static int[] sinTable = new int[360];
    public static Canvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    private static Random rnd = new Random();
    // record being read, and the read position
    private static byte[] data;
    private static int pos;
    // record being built by write()
    private static byte[] out;
    private static RecordStore store;

    static {
        for (int i = 0; i < 360; i++) {
            // Cast truncates toward zero. Example: i = 90 gives 65536, i = 0 gives 0.
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 65536);
        }
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Uniform over lo..hi inclusive. */
    public static int random(int lo, int hi) {
        // >>> 1 clears the sign bit, so the modulo is never negative. Example: random(1, 6) gives
        // 1..6.
        return lo + (rnd.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** Stand-in decoder: the numbers as decimal digits ({} and null give ""). */
    public static String decode(int[] t) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; t != null && i < t.length; i++) {
            sb.append(t[i]);
        }
        return sb.toString();
    }

    /** A class-path image; "/" is added when missing, ".png" when the name has no ".". */
    public static Image loadImage(String name) {
        if (name.indexOf('.') < 0) {
            name += ".png";
        }
        byte[] b = texts.readBytes(name, -1);
        if (b == null) {
            return null;
        }
        try {
            return Image.createImage(b, 0, b.length);
        } catch (Exception e) {
            // not decodable
            return null;
        }
    }

    public static Image loadPhoto(String name) {
        return loadImage(name);
    }

    public static Image loadPlainImage(String name) {
        return loadImage(name);
    }

    public static Image adjustImage(Image img) {
        return img;
    }

    /** The region (sx, sy, sw, sh) of src scaled to dw x dh, nearest neighbour. */
    public static Image resize(Image src, int sx, int sy, int sw, int sh, int dw, int dh, int a, boolean b, boolean c) {
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, sx, sy, sw, sh);
        int[] px = new int[dw * dh];
        for (int j = 0; j < dh; j++) {
            for (int i = 0; i < dw; i++) {
                // Integer division picks the source pixel. Example: sw 40, dw 20 takes every
                // second column.
                px[j * dw + i] = in[(j * sh / dh) * sw + i * sw / dw];
            }
        }
        return Image.createRGBImage(px, dw, dh, true);
    }

    public static void playSound(int a, int b) {
        SoundPlayer.playMusic(a);
    }

    public static void setScreenSize(Canvas c, int w, int h) {
        canvas = c;
        screenWidth = w;
        screenHeight = h;
    }

    /** Called once per loop pass; nothing to do here. */
    public static void tick() {
    }

    public static void sleepFrame(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Draws a menu label at (ax, ay), clipped to the box (x, y, w, h). */
    public static void drawText(Graphics g, Font2 f, String s, int x, int y, int w, int h, boolean selected, int ax, int ay, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Intersects with the current clip rather than replacing it; the old clip is restored
        // afterwards.
        g.clipRect(x, y, w, h);
        f.drawString(g, s, ax, ay, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    // ---- record stores: one record per store. Reads consume from the front; write() puts
    // each chunk in front of the earlier ones, so fields written in reverse come back in
    // read order. ints and longs are big-endian, booleans one byte, arrays without a count.

    /** Opens the store and loads its record; false when there is none. size is a hint only. */
    public static boolean openRecord(String name, int size) {
        // Releases any store and buffers left from an earlier read or write.
        close();
        try {
            // false: a missing store throws and ends in the catch.
            store = RecordStore.openRecordStore(name, false);
            // Record id 1 is the first record added to a store. A record with no data returns
            // null, which gives false.
            data = store.getRecord(1);
            pos = 0;
            return data != null;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    public static boolean readBoolean() {
        // Past the end of the record it reads false and does not advance.
        if (data == null || pos + 1 > data.length) {
            return false;
        }
        return data[pos++] != 0;
    }

    public static int readInt(int def) {
        // The cast restores the sign. Example: bytes ff ff ff ff give -1.
        return (int) readNumber(4, def);
    }

    public static long readLong(long def) {
        return readNumber(8, def);
    }

    // the next size bytes, big-endian; def when the record has no more
    private static long readNumber(int size, long def) {
        // A short read consumes nothing, so later reads still fail the same way.
        if (data == null || pos + size > data.length) {
            return def;
        }
        long v = 0;
        for (int i = 0; i < size; i++) {
            v = (v << 8) | (data[pos++] & 0xff);
        }
        return v;
    }

    public static int[] readIntArray(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            // Missing elements read as 0.
            a[i] = readInt(0);
        }
        return a;
    }

    public static boolean[] readBooleanArray(int n) {
        boolean[] a = new boolean[n];
        for (int i = 0; i < n; i++) {
            a[i] = readBoolean();
        }
        return a;
    }

    public static void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
        data = null;
        out = null;
    }

    public static boolean recordExists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet has no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Creates the store, without a record: only its existence matters. */
    public static void createRecord(String name) {
        try {
            RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Starts a new record; size is a hint only. */
    public static void beginWrite(int size) {
        // Needs to be called before write() and saveRecord; otherwise out is null, and saveRecord
        // stores nothing.
        out = new byte[0];
    }

    /** Puts the chunk in front of those written before. */
    public static void write(byte[] b) {
        // Example: write(encodeInt(5)) then write(encodeBoolean(true)) gives 01 00 00 00 05;
        // readBoolean() then reads true and readInt reads 5.
        byte[] n = new byte[b.length + out.length];
        System.arraycopy(b, 0, n, 0, b.length);
        System.arraycopy(out, 0, n, b.length, out.length);
        out = n;
    }

    public static byte[] encodeInt(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] encodeLong(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Most significant byte first, matching readNumber.
            b[i] = (byte) (v >> (56 - 8 * i));
        }
        return b;
    }

    public static byte[] encodeBoolean(boolean v) {
        return new byte[] {(byte) (v ? 1 : 0)};
    }

    public static byte[] encodeInts(int[] a) {
        byte[] b = new byte[a.length * 4];
        for (int i = 0; i < a.length; i++) {
            System.arraycopy(encodeInt(a[i]), 0, b, i * 4, 4);
        }
        return b;
    }

    public static byte[] encodeBooleans(boolean[] a) {
        byte[] b = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = (byte) (a[i] ? 1 : 0);
        }
        return b;
    }

    /** Stores the record built by write() as the store's one record. */
    public static void saveRecord(String name) {
        try {
            // The store stays open after saving until close().
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(out, 0, out.length);
            } else {
                // Overwrites record 1, which keeps the store at one record.
                store.setRecord(1, out, 0, out.length);
            }
        } catch (Exception e) {
        }
    }
}
