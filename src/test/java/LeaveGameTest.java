import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The exit key asks "Exit game?"; No goes back to the paused game, Yes to the menu. */
public class LeaveGameTest {
    @Test
    public void exitKeyAsksFirst() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Phone.key(-12, "the exit form", () -> Phone.current() instanceof Form);
        assertEquals("Exit game", Phone.current().getTitle());
        assertEquals("null|Are you sure?|", Phone.items((Form) Phone.current()));
        Phone.command("No");
        Phone.until("the paused game", () -> Phone.current() == Adventure.gameScreen && Adventure.confirmPending);

        Phone.leaveGame();
        assertEquals("Cellar Escape", Phone.current().getTitle());
        assertNull(Adventure.gameScreen);
    }
}
