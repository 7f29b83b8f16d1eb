/*
 * Key 0 pauses the game: confirmPending is set, the screen goes inactive and the pause box is
 * painted. Key 6 then does not move the player, and a second 0 resumes the game. Hiding the game
 * screen behind another screen does not pause it, but showing it again does.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** 0 pauses and resumes; hiding and showing the screen pauses too. */
public class PauseTest {
    @Test
    public void pausesAndResumes() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Phone.key(48, "paused", () -> Adventure.confirmPending && !Adventure.gameScreen.active);
        int[] box = Phone.pauseBox();
        // Paints the canvas into an image and waits until the box's top-left corner is white.
        Phone.until("the pause box", () -> Phone.pixel(box[0], box[1]) == 0xFFFFFF);
        Phone.key(54);
        Phone.sleep(400);
        // The player's column is still 1 after key 6, so no step was taken while paused.
        assertEquals("no step while paused", 1, Phone.player(1));
        Phone.key(48, "resumed", () -> !Adventure.confirmPending && Adventure.gameScreen.active);
        Phone.step(54);

        Display display = Display.getDisplay(Adventure.instance);
        display.setCurrent(new Form("A call"));
        // While the game is hidden, confirmPending stays false.
        Phone.until("the game is hidden", () -> !Adventure.gameScreen.isShown());
        assertFalse(Adventure.confirmPending);
        display.setCurrent(Adventure.gameScreen);
        Phone.until("paused on show", () -> Adventure.confirmPending && !Adventure.gameScreen.active);
        Phone.key(48, "resumed", () -> !Adventure.confirmPending && Adventure.gameScreen.active);
    }
}
