import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game starts as on a phone and reaches its main menu. */
public class StartUpTest {
    /**
     * The phone starts once for the class, so both tests share one running game.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void startAppShowsTheGameScreen() {
        assertNotNull("NET_Lizard.startApp ran", NET_Lizard.instance);
        assertNotNull("a GameScreen is the current displayable", Phone.screen());
    }

    /**
     * showMainMenu runs setupMainMenu (screenMode 5 while loading, 1 when done) and opens the
     * main menu matrix on its root screen 0; runMenu then counts tickCount on every pass.
     */
    @Test
    public void reachesTheMainMenu() {
        Phone.waitFor("the main menu", 30000, () -> Phone.readInt("screenMode") == 1
                && Phone.readBoolean("inMainMenu")
                && Phone.read("actionMatrix") == Phone.read("mainMenu") && Phone.readInt("menuScreen") == 0);
        // The count is read only once the menu is reached, so three more ticks show the menu loop
        // keeps running rather than having been set up once.
        int ticks = Phone.readInt("tickCount");
        Phone.waitFor("the menu loop to run", 2000, () -> Phone.readInt("tickCount") >= ticks + 3);
        // The menu must survive those ticks, not just appear.
        assertSame("the main menu is still open", Phone.read("mainMenu"), Phone.read("actionMatrix"));
        Phone.screenshot("main-menu");
        assertNull("no thread died", Phone.crash);
        assertNull("no exception printed (MicroEmulator prints paint errors)", Phone.printedError);
    }
}
