/*
 * Drives the game by touch alone. Taps close the opening text, step the player right and then
 * left, and open the action bar. Its second icon shows the item text. Two taps on the same point
 * then pause and resume the game.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Taps on the buttons, on the action bar's icons and beside the player. */
public class TouchTest {
    @Test
    public void tapsActAndWalk() {
        Phone.toMenu();
        Phone.newGame();
        Phone.tap(100, 200);
        Phone.until("the text closes", () -> Adventure.sceneState == 150);
        Phone.tap(200, 200);
        // The test waits for the walk to end as well as for column 2, so the next tap starts from
        // a standing player.
        Phone.until("a step right", () -> Phone.player(1) == 2 && !Phone.walking());
        Phone.tap(5, 200);
        Phone.until("a step left", () -> Phone.player(1) == 1 && !Phone.walking());

        Phone.tap(148, 20);
        Phone.until("the action bar", () -> Adventure.sceneState == 153);
        // The bar must be open first, because this point only means the items icon while
        // sceneState is 153.
        Phone.tap(42, 306);
        Phone.until("the second icon: the items", () -> Adventure.sceneState == 165);
        assertEquals(Adventure.getText(269), Phone.shown());
        Phone.tap(100, 200);
        Phone.until("the text closes", () -> Adventure.sceneState == 150);

        Phone.tap(168, 20);
        Phone.until("paused", () -> Adventure.confirmPending);
        // A second tap at the same point as the pause undoes it.
        Phone.tap(168, 20);
        Phone.until("resumed", () -> !Adventure.confirmPending);
    }
}
