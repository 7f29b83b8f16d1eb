import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 10: a dialogue whose options follow their conditions. */
public class TalkTest {
    @Test
    public void optionsFollowTheirConditions() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Phone.walkTo(7);
        Phone.step(54);
        Phone.read();
        Phone.step(54);
        Phone.read();
        Phone.walkTo(5);
        Phone.openBar();
        Phone.pick("Talk to old man");
        Phone.until("the dialogue", () -> Adventure.sceneState == 167);
        assertEquals(Adventure.getText(240), Phone.shown());
        assertEquals("Who are you?|Do you have anything for me?|Tell me about this place.|Goodbye.|", Talk.options());

        Talk.choose("Tell me about this place.");
        assertEquals("the next menu", "What is up there?|Nothing more.|", Talk.options());
        Talk.choose("Nothing more.");
        Talk.choose("Do you have anything for me?");
        assertEquals(Adventure.getText(246), Phone.read());
        Phone.until("the dialogue again", () -> Adventure.sceneState == 167);
        assertEquals("the hook is given", "Who are you?|Tell me about this place.|Goodbye.|", Talk.options());
        Talk.choose("Goodbye.");
        Phone.until("the talk ends", () -> Adventure.sceneState == 150);
    }
}
