/*
 * Opens the action bar at two spots in the new game's first room. With nothing in front the bar
 * offers a bare verb whose answer is a default line. In front of the stick the verb runs the
 * stick's own trigger.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The action bar runs an object's triggers; a verb with none gives a default answer. */
public class ActTest {
    @Test
    public void verbsRunTheirTriggerOrADefaultAnswer() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Phone.openBar();
        // At the starting column the bar's first choice has no object in its label.
        assertEquals("nothing in front", "Look at", Phone.label());
        Phone.pick("Look at");
        String answer = Phone.read();
        // The default answer may be any one of three texts, so each of them is accepted.
        assertTrue(answer, answer.equals(Adventure.getText(260)) || answer.equals(Adventure.getText(261))
                || answer.equals(Adventure.getText(262)));

        Phone.walkTo(5);
        Phone.openBar();
        assertEquals("Look at stick", Phone.label());
        Phone.pick("Look at stick");
        assertEquals(Adventure.getText(221), Phone.read());
        Phone.openBar();
        Phone.pick("Cancel");
        // Cancel closes the bar, which brings the scene state back to 150.
        Phone.until("the bar closes", () -> Adventure.sceneState == 150);
    }
}
