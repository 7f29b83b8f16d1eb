import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 6: Play with no saved game loads a new game and runs the start room's intro. */
public class NewGameTest {
    @Test
    public void playShowsLoadingThenTheIntro() {
        Phone.toMenu();
        assertNull(Phone.record("ByteStorage1"));
        Phone.choose("Play");
        Phone.until("the loading screen", () -> Adventure.screen == 11 || Adventure.screen == 9);
        Phone.until("the game screen", () -> Phone.current() == Adventure.gameScreen && Adventure.screen == 9);
        Phone.until("the intro", () -> Adventure.sceneState == 165);
        assertEquals(Adventure.getText(220), Phone.shown());
        assertEquals(0, Phone.player(0));
        assertEquals(1, Phone.player(1));
    }
}
