import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game font, drawn with the phone's system font. A glyph image carries its own colour,
 * so the text is drawn in colours of its own too (white on a dark edge), whatever colour the
 * Graphics holds.
 * charSpacing was meant for glyph images; it is honoured neither in width nor in drawing.
 */
public class Font2 {
    // glyph image; not used with the system font and stays null
    public Image image;
    // pixels between lines
    public int lineSpacing = 3;
    // pixels between characters (see above)
    public int charSpacing;
    /**
     * Every instance draws with the phone's default font, so all share the same metrics.
     */
    private Font font = Font.getDefaultFont();

    /**
     * Both arguments are ignored; each call gives a new instance.
     */
    public static Font2 create(String a, String b) {
        return new Font2();
    }

    public int getHeight() {
        // Does not include lineSpacing; callers add it per line.
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Any MIDP anchor, VCENTER included (Graphics.drawString refuses it). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Halves the width. Example: width 41 moves x left by 20.
            x -= font.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        int color = g.getColor();
        g.setFont(font);
        // white glyphs with a dark edge, so the text also reads on white (the rotate notice)
        g.setColor(0);
        // The shadow sits 1 px right and down, so the drawn text is one pixel wider and taller
        // than stringWidth and getHeight.
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        // Puts back the caller's colour, which the two passes overwrote.
        g.setColor(color);
    }
}
