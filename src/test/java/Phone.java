import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the suite in MicroEmulator, in this JVM, the way its host starts it, and drives it as a
 * user does: keys and taps on what the display shows, commands of the current screen.
 */
final class Phone {
    private static MIDlet midlet;

    private Phone() {
    }

    /** A first start, with no record stores left by an earlier run. */
    static void start() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        launch("--appclassloader", "system");
        midlet = Adventure.instance;
    }

    /**
     * Starts the suite again once the MIDlet has ended, keeping its record stores: from its jar,
     * in a class loader of the host's own, as the host's launcher does.
     */
    static void restart() {
        MIDlet before = midlet;
        until("the MIDlet ends", () -> MIDletBridge.getMIDletContext(before) == null);
        launch("--appclasspath", System.getProperty("jar"));
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    private static void launch(String option, String value) {
        Headless.main(new String[]{"--device", "device/device.xml", option, value, "--rms", "file",
                "--propertiesjad", System.getProperty("jad"), "Adventure"});
        until("the MIDlet shows a screen", () -> MIDletBridge.getCurrentMIDlet() != midlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
    }

    /** Starts and skips the splashes to the main menu. */
    static void toMenu() {
        start();
        until("the first splash", () -> Adventure.screen == 1);
        key(53);
        until("the main menu", () -> Adventure.screen == 3 && current() instanceof List);
    }

    /** Plays a new game from the main menu up to the game screen with the intro on show. */
    static void newGame() {
        choose("Play");
        until("the game screen", () -> current() == Adventure.gameScreen && Adventure.gameScreen != null);
        until("the intro", () -> Adventure.sceneState == 165);
    }

    /** Leaves the game by the exit key and Yes, back to the main menu. */
    static void leaveGame() {
        key(-12, "the exit form", () -> current() instanceof Form);
        command("Yes");
        until("the main menu", () -> current() instanceof List);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    /** Presses a key on the game screen and waits for what it does. */
    static void key(int code, String what, BooleanSupplier done) {
        key(code);
        until(what, done);
    }

    /** Waits until the MIDlet takes commands from the screen on show: it ignores any other's. */
    private static void ready() {
        until("the screen takes commands", () -> {
            try {
                Field f = midlet.getClass().getDeclaredField("currentDisplayable");
                f.setAccessible(true);
                return f.get(midlet) == current();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Selects the list item with that text. */
    static void choose(String item) {
        ready();
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no item " + item + " in " + list.getTitle());
    }

    /** Gives the command with that label on the current screen. */
    static void command(String label) {
        ready();
        Displayable d = current();
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object o : (Vector) m.invoke(d)) {
                if (((Command) o).getLabel().equals(label)) {
                    display().commandAction((Command) o, d);
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    static String items(Form form) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            s.append(form.get(i).getLabel()).append('|');
            if (form.get(i) instanceof javax.microedition.lcdui.StringItem) {
                s.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText()).append('|');
            }
        }
        return s.toString();
    }

    /** The colour the user sees at (x, y) of the current canvas. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        ((GameScreen) current()).paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The player's room, column, flags, image tag and entry in the saved game. */
    static String savedPlayer() {
        byte[] save = record("ByteStorage1");
        return save == null ? null : java.util.Arrays.toString(java.util.Arrays.copyOfRange(save, save.length - 5, save.length));
    }

    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** From now on the phone's record stores have only that many bytes free. */
    static void freeStorage(int bytes) {
        Common common = (Common) MIDletBridge.getMicroEmulator();
        FileRecordStoreManager stores = new FileRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl recordStore) {
                return bytes;
            }
        };
        stores.init(common);
        common.setRecordStoreManager(stores);
    }

    /** A static field of the game, as the screen shows it. */
    static Object get(String name) {
        try {
            Field f = Adventure.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The player's room, column and facing (1 = right). */
    static int player(int field) {
        byte[] header = (byte[]) get("playerHeader");
        return field == 100 ? (header[2] >> 7) & 1 : header[field] & 0xFF;
    }

    /** The lines of the text on show. */
    static String shown() {
        String[] lines = (String[]) get("lines");
        return lines == null ? null : joined(lines);
    }

    /** The lines of a wrapped text as one, the way they read. */
    static String joined(String[] lines) {
        return String.join(" ", lines).replaceAll("\\s+", " ").trim();
    }

    /** The label of the action bar's choice. */
    static String label() {
        return (String) get("textLine");
    }

    static boolean walking() {
        return ((byte[]) get("timers"))[0] != 0;
    }

    /** Waits for a text on show (a box or the full screen), reads it and closes it. */
    static String read() {
        until("a text", () -> Adventure.sceneState == 165 || Adventure.sceneState == 166);
        String text = shown();
        int state = Adventure.sceneState;
        key(53, "the text closes", () -> Adventure.sceneState != state);
        return text;
    }

    /** One step with 4 (52) or 6 (54), or into the next room. */
    static void step(int key) {
        int room = player(0);
        int column = player(1);
        key(key, "a step", () -> (player(0) != room || player(1) != column) && !walking());
    }

    static void walkTo(int column) {
        while (player(1) != column) {
            step(player(1) < column ? 54 : 52);
        }
    }

    /** Opens the action bar in front of what the player stands at. */
    static void openBar() {
        key(53, "the action bar", () -> Adventure.sceneState == 153);
    }

    /** Moves right in the open bar up to the choice with that label and chooses it. */
    static void pick(String choice) {
        for (int i = 0; i < 12 && !choice.equals(label()); i++) {
            String before = label();
            key(54, "the next choice", () -> !before.equals(label()));
        }
        assertTrue(choice + " is not in the bar", choice.equals(label()));
        int state = Adventure.sceneState;
        key(53, "the choice", () -> Adventure.sceneState != state);
    }

    /** Opens the items of the action bar, picks the item with that name and its sub-menu choice. */
    static void item(String name, String choice) {
        openBar();
        pick("Use item");
        until("the items", () -> Adventure.sceneState == 156);
        pick(name);
        until("the item's sub-menu", () -> Adventure.sceneState == 159);
        pick(choice);
    }

    /** The corners of the pause box: left, top, right, bottom. */
    static int[] pauseBox() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = font.stringWidth(Adventure.getText(130) + " " + Adventure.getText(120));
        int left = (208 - width >> 1) - 20;
        int top = (320 - font.getBaselinePosition() >> 1) - 20;
        return new int[]{left, top, left + 40 + width, top + 40 + font.getBaselinePosition()};
    }

    static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        assertTrue(!f.exists() || f.delete());
    }
}
