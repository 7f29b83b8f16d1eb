/*
 * Starts the game and follows it from power-on to the main menu, polling each stage with
 * Phone.until. It waits for the first splash and its picture. It then waits for the second splash,
 * which must come at least three seconds after start, and for its picture and the jingle's player.
 * A key press must bring up the menu list within two seconds, and the test checks the menu's title
 * and its five entries in order.
 */
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splashes, then the main menu. */
public class StartTest {
    @Test
    public void splashesLeadToTheMainMenu() {
        long started = System.currentTimeMillis();
        Phone.start();
        Phone.until("the first splash", () -> Adventure.screen == 1);
        Phone.until("picture 65000", () -> Phone.pixel(104, 86) == 0xC82828);

        Phone.until("the second splash", () -> Adventure.screen == 2);
        // The clock starts before Phone.start, so this span covers startup as well as the whole
        // first splash.
        assertTrue(System.currentTimeMillis() - started >= 3000);
        Phone.until("picture 65001", () -> Phone.pixel(104, 86) == 0x28A03C);
        // Any Player object in slot 28 of Adventure.players is enough; the test does not check
        // that it is playing.
        Phone.until("the jingle", () -> Adventure.players[28] instanceof Player);

        long pressed = System.currentTimeMillis();
        Phone.key(53);
        Phone.until("the main menu", () -> Phone.current() instanceof List);
        // The menu appears well before the splash's own wait would end, so the key press must have
        // cut the wait short.
        assertTrue("a key skips the wait", System.currentTimeMillis() - pressed < 2000);
        List menu = (List) Phone.current();
        assertEquals("Cellar Escape", menu.getTitle());
        String[] items = {"Play", "Sound", "Help", "About", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
        }
    }
}
