/*
 * Builds up a saved game by taking the stick and entering the hall, then leaves to the Play list.
 * Continue must restore the room, the column and the carried stick. New game asks first: No
 * returns to the list, and Yes deletes the save and resets the world.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Continue brings the saved game back; New game asks before it deletes it. */
public class ContinueTest {
    /**
     * Leaves through the exit key and Yes, then opens Play again and waits for its list, which
     * offers Continue first once a save exists.
     */
    private static void leave() {
        Phone.leaveGame();
        Phone.choose("Play");
        Phone.until("the play list", () -> "Play".equals(Phone.current().getTitle()));
    }

    /**
     * Reads one unsigned byte of the object entry that begins at byte 15 of layoutData, masked to
     * the range 0 to 255.
     */
    private static int stick(int offset) {
        return ((byte[]) Phone.get("layoutData"))[15 + offset] & 0xFF;
    }

    @Test
    public void continueRestoresAndNewGameAsks() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Phone.walkTo(5);
        Phone.openBar();
        Phone.pick("Take stick");
        Phone.read();
        Play.enterHall();
        leave();
        List play = (List) Phone.current();
        assertEquals("Continue", play.getString(0));
        assertEquals("New game", play.getString(1));

        Phone.choose("Continue");
        Phone.until("the game screen", () -> Phone.current() == Adventure.gameScreen && Adventure.screen == 9);
        // Stepping right from column 7 of room 0 lands at column 0 of room 1, so Continue must put
        // the player back there.
        assertEquals(1, Phone.player(0));
        assertEquals(0, Phone.player(1));
        assertEquals("stick hidden and carried", 0xC0, stick(2) & 0xC0);
        assertEquals("the room's trigger runs again", Adventure.getText(230), Phone.read());
        // Steps left back into the first room and walks to column 1. The scene state is still 150
        // there, so the first room's intro did not run a second time.
        Phone.step(52);
        Phone.read();
        Phone.walkTo(1);
        Phone.sleep(300);
        assertEquals("the intro ran once", 150, Adventure.sceneState);

        leave();
        Phone.choose("New game");
        Phone.until("the warning", () -> Phone.current() instanceof Form);
        assertEquals("New game", Phone.current().getTitle());
        assertEquals("null|Your saved game will be lost.\nAre you sure?|", Phone.items((Form) Phone.current()));
        Phone.command("No");
        Phone.until("the play list", () -> "Play".equals(Phone.current().getTitle()));
        Phone.choose("New game");
        Phone.until("the warning", () -> Phone.current() instanceof Form);
        Phone.command("Yes");
        // Yes starts over: the record store is gone, the player is back at room 0, column 1, and
        // the stick's two top bits are clear again.
        Phone.until("the intro", () -> Adventure.screen == 9 && Adventure.sceneState == 165);
        assertNull(Phone.record("ByteStorage1"));
        assertEquals(0, Phone.player(0));
        assertEquals(1, Phone.player(1));
        assertEquals("the stick is back", 0, stick(2) & 0xC0);
    }
}
