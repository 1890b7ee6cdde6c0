import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Texts and class-path resources. Names may come with or without a leading "/".
 *
 * Text table format (readTable): a UTF-8 text file, one entry per line; a line that is
 * exactly "##" starts the next row (row 0 starts at the top); inside an entry the two
 * characters \n stand for a line break and become "\r\n".
 */
public class Resources {

    /**
     * Splits text into lines no wider than width by f.stringWidth, breaking at spaces and at
     * line breaks ("\r\n"); a leading line break gives an empty first line. A word wider than
     * the line stays whole.
     */
    public String[] wrap(String text, Font2 f, int width, boolean flag) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int nl = text.indexOf('\n', start);
            // Empty text, or text ending in a line break, still adds an empty last line.
            String s = text.substring(start, nl < 0 ? text.length() : nl);
            // Breaks are "\r\n"; only the '\n' is split on, so the '\r' is removed here.
            if (s.endsWith("\r")) {
                s = s.substring(0, s.length() - 1);
            }
            while (f.stringWidth(s) > width) {
                int cut = s.lastIndexOf(' ');
                // Steps back to the last space whose prefix fits. Example: "aa bb cc" where only
                // "aa bb" fits cuts at 5, giving "aa bb" and "cc".
                while (cut > 0 && f.stringWidth(s.substring(0, cut)) > width) {
                    cut = s.lastIndexOf(' ', cut - 1);
                }
                // A space at index 0 is no break point; breaking there would add an empty line.
                if (cut <= 0) {
                    // a word wider than the line gets a line of its own
                    cut = s.indexOf(' ');
                    if (cut <= 0) {
                        break;
                    }
                }
                lines.addElement(s.substring(0, cut));
                // The space at the cut is dropped.
                s = s.substring(cut + 1);
            }
            lines.addElement(s);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The UTF-8 text of resource name; null when there is none (the rotate notice then uses its own text). */
    public String get(String name) {
        byte[] b = readBytes(name, -1);
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not supported, the name itself is returned as the text.
            return name;
        }
    }

    /** Byte size of the resource, -1 when it is missing. */
    public int resourceSize(String name) {
        // Reads the whole resource just to count it.
        byte[] b = readBytes(name, -1);
        return b == null ? -1 : b.length;
    }

    /** The first len bytes of the resource (len -1: all of it); null when it is missing. */
    public byte[] readBytes(String name, int len) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Stops at end of stream (-1).
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            byte[] all = bytes.toByteArray();
            // A len at or beyond the size returns the whole resource.
            if (len < 0 || len >= all.length) {
                return all;
            }
            byte[] part = new byte[len];
            System.arraycopy(all, 0, part, 0, len);
            return part;
        } catch (Exception e) {
            return null;
        }
    }

    /** The text table of resource name (format above); null when it is missing. */
    public String[][] readTable(String name) {
        String text = get(name);
        if (text == null) {
            return null;
        }
        Vector rows = new Vector();
        Vector row = new Vector();
        int start = 0;
        // A trailing line break adds no empty entry; empty lines in between do become "" entries.
        while (start < text.length()) {
            int nl = text.indexOf('\n', start);
            if (nl < 0) {
                nl = text.length();
            }
            String line = text.substring(start, nl);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.equals("##")) {
                rows.addElement(row);
                row = new Vector();
            } else {
                row.addElement(unescape(line));
            }
            start = nl + 1;
        }
        // The last row is always added, so there is one more row than "##" lines. An empty file
        // gives one empty row.
        rows.addElement(row);
        String[][] table = new String[rows.size()][];
        for (int i = 0; i < table.length; i++) {
            Vector r = (Vector) rows.elementAt(i);
            table[i] = new String[r.size()];
            r.copyInto(table[i]);
        }
        return table;
    }

    // the two characters \n become "\r\n"
    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int i;
        while ((i = s.indexOf("\\n", from)) >= 0) {
            sb.append(s.substring(from, i)).append("\r\n");
            // Skips both characters. Example: "a\nb" written with a backslash becomes "a", "\r\n",
            // "b".
            from = i + 2;
        }
        return sb.append(s.substring(from)).toString();
    }
}
