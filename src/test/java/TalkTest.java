/*
 * Starts a game and talks to the old man, checking that the options on offer, each followed by a
 * bar, change with the game's state. The test opens and leaves a submenu. Once the hook is handed
 * over, its request drops out of the list.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A dialogue whose options follow their conditions. */
public class TalkTest {
    @Test
    public void optionsFollowTheirConditions() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Play.talkToOldMan();
        assertEquals(Adventure.getText(240), Phone.shown());
        assertEquals("Who are you?|Do you have anything for me?|Tell me about this place.|Goodbye.|", Play.options());

        Play.choose("Tell me about this place.");
        // Choosing this topic swaps in a shorter submenu, and "Nothing more." returns to the main
        // list.
        assertEquals("the next menu", "What is up there?|Nothing more.|", Play.options());
        Play.choose("Nothing more.");
        Play.choose("Do you have anything for me?");
        assertEquals(Adventure.getText(246), Phone.read());
        // The test waits for this scene state rather than reading on, because the dialogue comes
        // back by itself after the gift text.
        Phone.until("the dialogue again", () -> Adventure.sceneState == 167);
        assertEquals("the hook is given", "Who are you?|Tell me about this place.|Goodbye.|", Play.options());
        Play.choose("Goodbye.");
        Phone.until("the talk ends", () -> Adventure.sceneState == 150);
    }
}
