/*
 * Chooses Exit from the main menu and waits until the emulator has no MIDlet context left for the
 * game's instance.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Exit ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.toMenu();
        assertNotNull(MIDletBridge.getMIDletContext(Adventure.instance));
        Phone.choose("Exit");
        Phone.until("the MIDlet ends", () -> MIDletBridge.getMIDletContext(Adventure.instance) == null);
    }
}
