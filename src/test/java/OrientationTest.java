import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEMutableImage;

/** Held crosswise to its 240x320 layout, the game shows only the white orientation notice. */
public class OrientationTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
    }

    /** Turns the phone: the display takes the new size and the canvas gets sizeChanged, as on a real turn. */
    private static void turn(int width, int height) {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // Both rectangles change, so the display both reports and paints at the new size.
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        // The canvas is told of the new size as the host tells it on a real turn.
        Phone.display().sizeChanged();
    }

    /** Share of white pixels in the last frame the phone showed (a grid of every 4th pixel). */
    private static double white() {
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        int white = 0;
        int all = 0;
        // Only every 4th pixel in each direction is sampled, a sixteenth of the frame, which is
        // enough for a share.
        for (int y = 0; y < shown.getHeight(); y += 4) {
            for (int x = 0; x < shown.getWidth(); x += 4) {
                all++;
                // Alpha is masked off, and only pure white counts.
                white += (shown.getRGB(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }
        return (double) white / all;
    }

    /** Turned: the notice replaces the menu, keys still reach the menu; turned back: the menu shows again. */
    @Test
    public void aCrosswiseScreenShowsTheNoticeUntilTurnedBack() {
        Phone.frames(2);
        assertTrue("the menu is not white", white() < 0.5);
        // Width and height are swapped: 320 x 240, crosswise to the layout.
        turn(Phone.HEIGHT, Phone.WIDTH);
        Phone.frames(3);
        assertTrue("white notice", white() > 0.9);
        String text = String.join(" ", (String[]) Phone.read("wrappedLines"));
        assertTrue(text, text.startsWith("This screen orientation is not supported."));
        // The cursor moves while the notice is shown, so input still reaches the menu behind it.
        Phone.pressUntil("the cursor to move", () -> Phone.readInt("selectedItem") == 1, Phone.DOWN);

        turn(Phone.WIDTH, Phone.HEIGHT);
        Phone.frames(3);
        assertTrue("the menu again", white() < 0.5);
        // Item 1 is Select level; the menu kept the DOWN from while it was hidden.
        assertEquals("Select level", Phone.selectedLabel());
        assertNull(Phone.crash);
    }
}
