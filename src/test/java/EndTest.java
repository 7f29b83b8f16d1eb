import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The final script ends the game, deletes the save and shows the main menu; on the way,
 * a script's conditions pass it on to the next script, and a wait holds back what follows it.
 */
public class EndTest {
    @Test
    public void theHatchEndsTheGame() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Play.takeStickAndGetHook();
        Phone.walkTo(2);
        Phone.openBar();
        Phone.pick("Look at hatch");
        assertEquals("conditions fail: the next script", Adventure.getText(224), Phone.read());

        Phone.item("stick", "Combine stick");
        Phone.until("the second item", () -> Adventure.sceneState == 162);
        Phone.pick("Combine stick with hook");
        Phone.read();
        Phone.openBar();
        Phone.pick("Look at hatch");
        assertEquals("conditions hold", Adventure.getText(232), Phone.read());

        Phone.item("hook on a stick", "Use hook on a stick with hatch");
        Phone.until("the hatch opens", () -> (((byte[]) Phone.get("layoutData"))[5 * 15 + 1]) == 1);
        Phone.sleep(300);
        assertNull("the wait holds the line back", Phone.shown());
        assertEquals(Adventure.getText(228), Phone.read());
        assertEquals(Adventure.getText(229).replaceAll("\\s+", " "), Phone.read());
        Phone.until("the main menu", () -> Phone.current() instanceof List && Adventure.screen == 3);
        assertEquals("Cellar Escape", Phone.current().getTitle());
        assertNull(Adventure.gameScreen);
        assertNull("the save is deleted", Phone.record("ByteStorage1"));
    }
}
