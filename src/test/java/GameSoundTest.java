/*
 * Plays with the default sound choice, where slot 31 stays empty while the bar's click (slot 27)
 * and the take sound (slot 3) play. It then picks Music only on the Sound form and plays again, so
 * slot 31 plays and the click's slot stays empty.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Effects when effects are chosen, the looping music when music is. */
public class GameSoundTest {
    /**
     * A slot counts as playing only if it holds a Player with content type audio/midi; a null slot
     * or any other object gives false.
     */
    private static boolean plays(int sound) {
        Object player = Adventure.players[sound];
        return player instanceof Player && "audio/midi".equals(((Player) player).getContentType());
    }

    @Test
    public void effectsOrMusicAsChosen() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Phone.sleep(300);
        assertNull("no music with effects", Adventure.players[31]);
        Phone.openBar();
        Phone.until("the action bar click", () -> plays(27));
        Phone.pick("Cancel");
        Phone.walkTo(5);
        Phone.openBar();
        Phone.pick("Take stick");
        Phone.until("op 5 plays sound 3", () -> plays(3));
        Phone.read();

        Phone.leaveGame();
        Phone.choose("Sound");
        Phone.until("the sound form", () -> Phone.current() instanceof Form);
        ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(1, true);
        Phone.command("Back");
        Phone.until("the main menu", () -> Phone.current() instanceof List);
        Phone.choose("Play");
        Phone.until("the looping music", () -> plays(31));
        // Besides waiting for the slot to play, the test also checks column 5 of sound table row
        // 31, which must be -1.
        assertEquals(-1, Adventure.getSoundTable()[31][5]);
        Phone.read();
        Phone.openBar();
        // The pause gives a click time to start, so an empty slot 27 afterwards means none was
        // played.
        Phone.sleep(300);
        assertNull("no click with music only", Adventure.players[27]);
    }
}
