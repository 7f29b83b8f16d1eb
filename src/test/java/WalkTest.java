/*
 * Checks walking within the first room and through its exit. At the left edge the player only
 * turns, since there is no exit on that side, and nothing is saved yet. Leaving on the right
 * enters room 1 at column 0, runs the room's enter and leave texts, and saves the player. Free
 * storage is then limited to that record's size, and going back keeps the earlier save.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Walking inside the room's bounds, and through its exit into the next room. */
public class WalkTest {
    @Test
    public void walksInsideTheRoomAndThroughItsExit() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Phone.step(52);
        assertEquals(0, Phone.player(1));
        assertEquals("faces left", 0, Phone.player(100));
        Phone.key(52);
        // Pressing the key and sleeping, without stepping, gives a blocked move time to show that
        // the column stays 0.
        Phone.sleep(400);
        assertEquals("no exit on the left", 0, Phone.player(1));
        assertNull("nothing saved yet", Phone.record("ByteStorage1"));

        Phone.walkTo(7);
        assertEquals(1, Phone.player(100));
        Phone.step(54);
        assertEquals(1, Phone.player(0));
        assertEquals("enters at the room's first column", 0, Phone.player(1));
        assertEquals("the room's enter trigger", Adventure.getText(230), Phone.read());

        assertEquals("saved", "[1, 0, -96, 0, 0]", Phone.savedPlayer());
        Phone.step(54);
        assertEquals("the room's leave trigger", Adventure.getText(231), Phone.read());

        // Free space is cut down to the existing record's length before the next room change tries
        // to save again.
        Phone.freeStorage(Phone.record("ByteStorage1").length);
        Phone.walkTo(0);
        Phone.read();
        Phone.step(52);
        Phone.read();
        assertEquals(0, Phone.player(0));
        // The player did reach room 0, but the save still shows room 1.
        assertEquals("too little room for a new save keeps the old one", "[1, 0, -96, 0, 0]", Phone.savedPlayer());
    }
}
