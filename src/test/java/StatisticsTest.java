/*
 * Drives the statistics screen of the running game. Each test picks main-menu item 20, waits for
 * screen mode 9, then sends keys and reads GameScreen.statisticsPage and the slide counter
 * statScrollRemaining. Both tests share one phone started once in the main menu, so each must end
 * back on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Statistics (main item 20, screen state 9): pages turned with LEFT/RIGHT, refused past either end. */
public class StatisticsTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startInMainMenu();
    }

    /**
     * Returns once the slide counter reaches zero, so the next press meets a settled page and not
     * a slide in progress.
     */
    private static void slideOver() {
        Phone.waitFor("the page slide to end", 3000, () -> Phone.readInt("statScrollRemaining") <= 0);
    }

    @Test
    public void pagesTurnUpToTheEndsAndBackLeaves() {
        Phone.choose(20);
        Phone.waitFor("the statistics screen", 5000, () -> Phone.readInt("screenMode") == 9);
        // colCount minus one is the last page index: 1 here, so the pages are 0 and 1.
        int last = Phone.readInt("colCount") - 1;
        assertEquals("eight values on two pages", 1, last);
        assertEquals("opens on the first page", 0, GameScreen.statisticsPage);

        Phone.pressUntil("page 2", () -> GameScreen.statisticsPage == 1, Phone.RIGHT);
        slideOver();
        // On the last page, RIGHT must change neither the page nor start a slide; the pause gives
        // the game loop time to react.
        Phone.press(Phone.RIGHT);
        Phone.pause(200);
        assertEquals("no page after the last", 1, GameScreen.statisticsPage);
        assertEquals("no slide either", 0, Phone.readInt("statScrollRemaining"));
        Phone.pressUntil("page 1", () -> GameScreen.statisticsPage == 0, Phone.LEFT);
        slideOver();
        Phone.press(Phone.LEFT);
        Phone.pause(200);
        assertEquals("no page before the first", 0, GameScreen.statisticsPage);

        Phone.press(Phone.SOFT2);
        Phone.waitFor("the main menu again", 5000, () -> Phone.readInt("screenMode") == 1
                && Phone.read("actionMatrix") == Phone.read("mainMenu"));
        assertEquals(0, Phone.readInt("menuScreen"));
        assertNull(Phone.crash);
    }

    /** Confirm leaves the screen, but not while a page is still sliding. */
    @Test
    public void confirmWaitsForTheSlideToEnd() {
        Phone.choose(20);
        Phone.waitFor("the statistics screen", 5000, () -> Phone.readInt("screenMode") == 9);
        // Key held by hand rather than press(), so the slide is seen to start before the release.
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitFor("a slide", 2000, () -> Phone.readInt("statScrollRemaining") > 0);
        Phone.display().keyReleased(Phone.RIGHT);
        // FIRE during the slide must not leave; the second FIRE, after the slide ends, does.
        Phone.press(Phone.FIRE);
        slideOver();
        Phone.pause(200);
        assertEquals("still on the statistics", 9, Phone.readInt("screenMode"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu again", 5000, () -> Phone.readInt("screenMode") == 1
                && Phone.read("actionMatrix") == Phone.read("mainMenu"));
    }
}
