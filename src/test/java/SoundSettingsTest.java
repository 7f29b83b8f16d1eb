/*
 * Checks the three choices of the Sound form and its default, then picks Music only. Back must
 * store the choice in the BooleanStorage1 record. Exit then ends the MIDlet, and Phone.restart
 * starts it again with its record stores kept. After that, the form must still show Music only.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The sound choice is stored and still chosen after a restart. */
public class SoundSettingsTest {
    /**
     * Opens Sound from the main menu and returns the form's first item, cast to ChoiceGroup.
     */
    private static ChoiceGroup openSound() {
        Phone.choose("Sound");
        Phone.until("the sound form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals("Sound", form.getTitle());
        return (ChoiceGroup) form.get(0);
    }

    @Test
    public void choiceIsKeptAfterARestart() {
        Phone.toMenu();
        ChoiceGroup sounds = openSound();
        assertEquals(3, sounds.size());
        assertEquals("Sound effects", sounds.getString(0));
        assertEquals("Music only", sounds.getString(1));
        assertEquals("Off", sounds.getString(2));
        assertEquals(0, sounds.getSelectedIndex());

        sounds.setSelectedIndex(1, true);
        // Selecting index 1 clears index 0, which shows the group allows only one choice.
        assertFalse("exclusive", sounds.isSelected(0));
        Phone.command("Back");
        Phone.until("the main menu", () -> Phone.current() instanceof List);
        // Index 1 is stored as the two bytes 1 and 0.
        assertArrayEquals(new byte[]{1, 0}, Phone.record("BooleanStorage1"));

        Phone.choose("Exit");
        // Restart waits for the old MIDlet to end and launches a new one from the jar.
        Phone.restart();
        // The splash is skipped by key 5, since restart does not go through toMenu.
        Phone.key(53);
        Phone.until("the main menu", () -> Phone.current() instanceof List);
        assertEquals(1, openSound().getSelectedIndex());
    }
}
