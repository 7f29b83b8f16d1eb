/*
 * Enters the hall, pauses the game and taps the pause box's corners in the code order. After six
 * taps the player is still in the hall. The seventh tap restarts the game, which saves the player
 * back in the first room.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** While paused, the pause box's corners tapped 1 2 3 4 2 3 1 restart the game. */
public class RestartCodeTest {
    @Test
    public void cornerCodeResetsToTheFirstRoom() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Play.enterHall();
        Phone.key(48, "paused", () -> Adventure.confirmPending);
        int[] box = Phone.pauseBox();
        // Corners are numbered 1 top-left, 2 bottom-left, 3 bottom-right and 4 top-right, built
        // from the box's left, top, right and bottom.
        int[][] corners = {{box[0], box[1]}, {box[0], box[3]}, {box[2], box[3]}, {box[2], box[1]}};
        for (int corner : new int[]{1, 2, 3, 4, 2, 3}) {
            Phone.tap(corners[corner - 1][0], corners[corner - 1][1]);
        }
        Phone.sleep(200);
        // After the first six taps of the code, the player is still in room 1.
        assertEquals("not yet", 1, Phone.player(0));
        Phone.tap(corners[0][0], corners[0][1]);
        // Waits until the last five bytes of the save match exactly, then checks the live state
        // too: room 0, column 1.
        Phone.until("saved in the first room", () -> "[0, 1, -96, 0, 0]".equals(Phone.savedPlayer()));
        assertEquals(0, Phone.player(0));
        assertEquals(1, Phone.player(1));
    }
}
