/*
 * Chooses Play with no save and waits through the loading screen into the intro, which starts in
 * room 0 at column 1. The test then calls the private readBlock, through reflection, on the "/t"
 * resource twice. One copy is read whole and the other from a stream that yields one byte per
 * read. The eleven tables from the two copies must match, and so must the size tables read from
 * "/i".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Play with no saved game loads a new game and runs the start room's intro. */
public class NewGameTest {
    @Test
    public void playShowsLoadingThenTheIntro() throws Exception {
        Phone.toMenu();
        // Phone.start deleted the emulator's stored data, so no saved game exists yet.
        assertNull(Phone.record("ByteStorage1"));
        Phone.choose("Play");
        // The loading screen may already be gone by the first check, so reaching the game screen
        // also passes this wait.
        Phone.until("the loading screen", () -> Adventure.screen == 11 || Adventure.screen == 9);
        Phone.until("the game screen", () -> Phone.current() == Adventure.gameScreen && Adventure.screen == 9);
        Phone.until("the intro", () -> Adventure.sceneState == 165);
        assertEquals(Adventure.getText(220), Phone.shown());
        assertEquals(0, Phone.player(0));
        assertEquals(1, Phone.player(1));

        Method readBlock = Adventure.class.getDeclaredMethod("readBlock", InputStream.class);
        readBlock.setAccessible(true);
        InputStream whole = Adventure.class.getResourceAsStream("/t");
        InputStream pieces = inPieces("/t");
        for (int i = 0; i < 11; i++) {
            // The receiver is null, so readBlock is called as a static method. Each call goes on
            // from where the same stream's previous call stopped.
            assertArrayEquals("table " + i, (byte[]) readBlock.invoke(null, whole), (byte[]) readBlock.invoke(null, pieces));
        }
        assertArrayEquals("image sizes", Adventure.readSizeTable(Adventure.class.getResourceAsStream("/i")),
                Adventure.readSizeTable(inPieces("/i")));
    }

    /** A resource's bytes from a stream that hands them on one at a time, as a slow stream may. */
    private static InputStream inPieces(String name) throws Exception {
        // Copies the resource byte by byte up to -1, then wraps each byte in its own stream. A
        // SequenceInputStream reads from only its current stream, so a request for 4 bytes gets 1.
        InputStream in = Adventure.class.getResourceAsStream(name);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            all.write(b);
        }
        Vector<InputStream> pieces = new Vector<>();
        for (byte b : all.toByteArray()) {
            pieces.add(new ByteArrayInputStream(new byte[]{b}));
        }
        return new SequenceInputStream(pieces.elements());
    }
}
