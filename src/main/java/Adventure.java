/*
 * Runs a point-and-click adventure game as a MIDlet, with menu screens built from the packed
 * commandTable and a game screen whose logic lives in updateFrame, drawScene and the key and
 * pointer handlers. Game content comes from length-prefixed tables in the /t resource that
 * resetGame loads and indexes with buildIndex. The get*Field and getAttribute accessors read those
 * tables, and the set* methods change them in place. Scripts are queued in eventQueue as
 * four-element entries and run one action at a time by processQueue, which changes sceneState, the
 * player header, sprites and timers. Almost all state is static and shared through fixed-index
 * arrays such as flags, timers and counters, so resetGame must build the offset tables before any
 * accessor is used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the MIDlet and as the listener for both screen and item commands; the constructor puts
 * the single instance in the static field instance, which the resource loaders use to reach
 * getClass().
 */
public final class Adventure extends MIDlet implements CommandListener, ItemCommandListener {
    /** Screen description table: pairs of packed words (item kind, texts, target screen, command data) */
    private int[] commandTable = new int[]{
        49152032, 1025, 49152048, 1026, 9746, 3, -16728187, 3, -16709627, 1027, -16693691, 1027,
        -16646139, 1027, -16758619, 3, 260114, 14, -16694507, 14, -16529467, 1038, 49795, 1049614, 1985, 15,
        1661173715, 15, 231379, 1049615, 2049, 4, 49795, 1049604, 25618, 5, -16678299, 1029, -16661723, 1029, 49795,
        1049605, 609, 6, 82563, 1049606, 801, 7, 82563, 1049607, 1, 8, 49795, 1049608, 0, 4105, 737, 10, 1661091795,
        10, 149459, 1049610, 0, 4107,
    };

    /**
     * The current screen
     */
    public static int screen;

    /**
     * Holds command0 of the last row that created a screen; leaveScreen reads its low nibble to
     * tell a form from a list, and showScreen and leaveScreen read bits 4-7 to know whether the
     * list was implicit.
     */
    private static int lastCommand;
    /**
     * Kept across visits to screen 9 so a running game is reused rather than rebuilt;
     * handleCommand case 8 clears it to end the session.
     */
    public static GameScreen gameScreen;
    /**
     * When true, showScreen shows screen 11 and starts a LoadingThread instead of building the
     * requested screen directly.
     */
    private static boolean loadPending;
    /**
     * Screen requested through startLoading, also read and written by other classes through
     * getLoadTarget and setLoadTarget.
     */
    private static int loadTarget;
    /**
     * True while the in-game pause box is shown; onKeyPress then resumes only on key 0, and
     * onPointerPress feeds taps to enterCode.
     */
    public static boolean confirmPending;
    /**
     * Language resource without its two-byte size prefix: byte 0 selects the encoding and the
     * 16-bit little-endian text offsets begin at byte 3.
     */
    public static byte[] textData;
    /**
     * 150 means free movement, 151-165 are the verb, inventory, item, combine and message bar
     * states, 166 a full-screen text panel and 167 a dialogue menu; 200 means no game scene has
     * started.
     */
    public static int sceneState;
    private static ChoiceGroup soundChoice;
    /**
     * One Integer per screen id, packed as id << 8 | value, used to remember the selected entry of
     * implicit lists between visits.
     */
    private static Vector stateStore;
    public static boolean gameOver;
    /**
     * Two sound options loaded from BooleanStorage1: index 0 gates most playSound calls, index 1
     * gates the sound played when the game resumes.
     */
    public static boolean[] settings;
    public static Adventure instance;
    /**
     * Set by handleCommand before a load starts: true to continue from the stored save, false for
     * a new game.
     */
    boolean resumeSaved;

    /**
     * findSoundIndex looks rows up by the id column; in the rows shown the id equals the row
     * number, while the resource index column differs from row 28 on, so id 28 plays resource 30
     * of /s.
     */
    private static byte[][] soundTable = new byte[][]{
        // id, resource index, preload, keep after play, format, loop count, -, start in thread, priority
        new byte[]{0, 0, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{1, 1, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{2, 2, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{3, 3, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{4, 4, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{5, 5, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{6, 6, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{7, 7, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{8, 8, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{9, 9, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{10, 10, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{11, 11, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{12, 12, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{13, 13, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{14, 14, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{15, 15, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{16, 16, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{17, 17, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{18, 18, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{19, 19, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{20, 20, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{21, 21, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{22, 22, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{23, 23, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{24, 24, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{25, 25, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{26, 26, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{27, 27, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x02},
        new byte[]{28, 30, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x01},
        new byte[]{29, 31, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x01},
        new byte[]{30, 32, (byte) 0, (byte) 1, 6, (byte) 0x00, (byte) 0x00, 0x01, 0x01},
        new byte[]{31, 33, (byte) 0, (byte) 1, 6, (byte) -0x01, (byte) 0x00, 0x01, (byte) 0x00},
    };
    /**
     * One Player slot per soundTable row, null until preparePlayer fills it or after playSound
     * closes it.
     */
    static Object[] players;
    /**
     * Row picked by the latest playSound call, published to other classes through
     * getCurrentSoundIndex.
     */
    private static int currentSoundIndex;
    /**
     * Row whose player was started last; startPlayer will not start another sound while this
     * player is still in the STARTED state.
     */
    private static int activeSoundIndex;

    /**
     * Displayable last passed to setCurrent; commandAction ignores callbacks coming from any other
     * screen.
     */
    private Displayable currentDisplayable;
    private List choiceList;
    /**
     * Parallel to the current list's entries: each Integer is the command code handleCommand
     * receives when that entry is chosen.
     */
    private Vector choiceIds;
    private Form form;
    /**
     * Game flags addressed by index; resetGame recreates the array but carries index 11 over, so
     * the image load it marks happens once per run.
     */
    public static boolean[] flags = new boolean[21];
    /**
     * Indices 0-1 hold the camera scroll inside the map, 2-3 the margins that centre a map smaller
     * than 208 by 320, and 4-5 the screen translation used by scroll transitions and compensated
     * in HUD drawing.
     */
    private static short[] cameraOffset = new short[6];
    /**
     * Indices 0-3 hold the clip rectangle of the current text area, 4 its scroll position and 5
     * the full size of its content, width for one-line bars and height otherwise.
     */
    private static short[] viewport = new short[10];
    /**
     * Images indexed by their position in the /i resource; null entries are skipped by every
     * drawing method that checks them.
     */
    private static Image[] images = new Image[110];
    /**
     * Index 0 holds the map's column count, 1 its row count, 2 and 3 the tile width and height,
     * and 4 and 5 the map size in pixels, all set by refreshLayout.
     */
    private static short[] viewSize = new short[6];
    /**
     * Sprite ids in the player's room that collectVisibleSprites found drawable; drawSprites and
     * updateNpcFrames walk only this list.
     */
    private static short[] visibleSprites;
    /**
     * Eight countdowns: 0 the walking step (4 to 0), 1 the toolbar height in 10-pixel units, 2 the
     * arrow marker, 3 screen shake (255 runs forever), 4 scroll transition steps, 5 the blink
     * toggle, 6 and 7 talking animations.
     */
    private static byte[] timers;
    /**
     * Per-timer frame dividers: a timer decrements only when its counter is zero, and the counter
     * is then reloaded, so counters[9] = 15 slows timer 7 to one step every 16 frames.
     */
    private static byte[] counters;
    /**
     * Last key pressed, or -1000 for none; updateFrame hands it to handleKey at most once per
     * frame.
     */
    private static int pendingKey;
    /**
     * One line of text shown in the toolbar bar, built by buildActionLabel, buildTargetLabel,
     * buildMenuLabel and buildCombineLabel.
     */
    private static String textLine;
    /**
     * Wrapped text for the message bar (163-165) or the full-screen panel (166-167).
     */
    private static String[] lines;
    /**
     * Wrapped lines of each dialogue option, parallel to menuOffsets and to the pairs in menuData.
     */
    private static String[][] menuLines;
    /**
     * Image index of the current map's tile set; tileCols is its column count and mapTiles one
     * tile number per map cell, 255 meaning empty.
     */
    private static short tileImage;
    private static byte tileCols;
    private static byte[] mapTiles;
    /**
     * Player's drawing position in map pixels, already including the partial step while walking.
     */
    private static short playerX;
    private static short playerY;
    /**
     * Frame of the player's character tag drawn this frame, chosen by updatePlayerFrame.
     */
    private static byte frameIndex;
    /**
     * Current chapter, whose id list decides which rooms saveState writes; stored as the first
     * byte of the save.
     */
    private static byte chapter;
    /**
     * Scene to enter when the current bar closes or when state 150 picks it up; 200 means none.
     */
    private static int nextScene;
    /**
     * Sprite the verb bar acts on, -1 (0xFFFF as unsigned) when nothing is at the player's
     * position.
     */
    private static short selectedItem;
    /**
     * Flat list holding four elements per pending action: Boolean started, Byte delay in frames,
     * Short script id and Byte action index counted from 1.
     */
    private static Vector eventQueue;
    /**
     * Position in verbList; the extra value verbList.length stands for the cancel slot drawn after
     * the verbs.
     */
    private static byte verbIndex;
    private static byte[] verbList;
    /**
     * Position in inventory; inventory.length is the back slot and inventory.length + 1 the cancel
     * slot.
     */
    private static byte inventoryIndex;
    private static short[] inventory;
    /**
     * subIndex is the item menu choice 0-4; combineIndex is the second item for combining and
     * skips inventoryIndex.
     */
    private static byte subIndex;
    private static byte combineIndex;
    /**
     * Image shown above the full-screen text, -1 (0xFFFF) for none.
     */
    private static short titleImage;
    /**
     * Highlighted dialogue option, -1 while none is highlighted.
     */
    private static byte menuIndex;
    /**
     * Two shorts per visible option: the script to run (-1 for none) and the next dialogue id (255
     * for none).
     */
    private static short[] menuData;
    /**
     * Top of each option inside the panel content, filled by updateTextLayout and used to scroll
     * to an option.
     */
    private static short[] menuOffsets;
    /**
     * Position the player is being walked to by script action 1; -1 (255 unsigned) when there is
     * no target.
     */
    private static byte targetId;
    /**
     * Twenty movement slots: sprite id (-1 when free), with the same index in eventTimers,
     * eventFlags, eventRepeats and eventIntervals holding frames left, direction mask, steps left
     * and frames per step.
     */
    private static short[] activeEvents;
    private static byte[] eventTimers;
    private static byte[] eventFlags;
    private static byte[] eventRepeats;
    private static byte[] eventIntervals;
    /**
     * Direction mask of the current scroll transition, using the same bit groups as eventFlags;
     * scrollStep is its pixels per frame.
     */
    private static byte scrollFlags;
    private static byte scrollStep;
    /**
     * Frame of tag 2 drawn above the player while timers[2] runs.
     */
    private static byte arrowFrame;
    private static Random random = new Random();
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lineHeight = font.getHeight();
    /**
     * First and last visible column (0-1) and row (2-3), computed by clampCamera and clamped to
     * the map.
     */
    private static byte[] playRegion = new byte[4];
    /**
     * These tables are read from /t in declaration order by loadTables; the matching *Offsets
     * arrays give the start of each record.
     */
    private static byte[] stateData;
    private static byte[] layoutData;
    private static byte[] playerHeader;
    private static byte[] triggerData;
    private static byte[] mapData;
    private static byte[] tagData;
    private static byte[] verbData;
    private static byte[] scriptData;
    private static byte[] dialogueData;
    private static byte[] animationData;
    private static byte[] chapterData;
    /**
     * Built by buildIndex; they stay valid after loadState because saved records are copied back
     * over records of the same length.
     */
    private static short[] stateOffsets;
    private static short[] layoutOffsets;
    private static short[] triggerOffsets;
    private static short[] mapOffsets;
    private static short[] tagOffsets;
    private static short[] verbOffsets;
    private static short[] scriptOffsets;
    private static short[] dialogueOffsets;
    private static short[] animationOffsets;
    private static short[] chapterOffsets;
    /**
     * Last ten corner taps recorded by enterCode; X marks slots not yet filled.
     */
    private static String codeBuffer = "XXXXXXXXXX";

    /**
     * Creates one slot per sound row and prefetches only rows whose preload column is 1; no row
     * shown has that value, so players are prepared on demand.
     */
    public static void initPlayers() {
        players = new Object[soundTable.length];
        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i][2] == 1) {
                preparePlayer(i);
            }
        }
    }

    /**
     * Plays the sound with this id after silencing the others.
     */
    public static void playSound(int id) {
        // The id is searched in the table, not used as a row number; an unknown id plays nothing
        // and leaves the other sounds untouched.
        currentSoundIndex = findSoundIndex(id);
        if (currentSoundIndex < 0) {
            return;
        }

        int i;
        // Stops, closes and clears every player first, so at most one prepared player exists when
        // the new one starts.
        for (i = 0; i < players.length; i++) {
            stopPlayer(i);
            if (players[i] != null) {
                ((Player) players[i]).close();
                players[i] = null;
            }
        }

        // Releases rows whose priority column is not higher than the new sound's priority.
        for (i = 0; i < players.length; i++) {
            if (soundTable[i][8] <= soundTable[currentSoundIndex][8]) {
                releaseSound(i);
            }
        }

        // Column 7 hands starting to a SoundThread; otherwise a preloaded row is started as is,
        // and any other row is prepared first.
        if (soundTable[currentSoundIndex][7] == 1) {
            new SoundThread().start();
        } else if (soundTable[currentSoundIndex][2] == 1) {
            startPlayer(currentSoundIndex);
        } else {
            preparePlayer(currentSoundIndex);
            startPlayer(currentSoundIndex);
        }
    }

    /**
     * Stops and deallocates the player of the row with this id while keeping the slot; unknown ids
     * are ignored.
     */
    public static void releaseSound(int id) {
        int idx = findSoundIndex(id);
        if (idx < 0) {
            return;
        }

        stopPlayer(idx);
    }

    /**
     * Stops every row's player, walking from the last row to the first.
     */
    public static void releaseAllSounds() {
        int i = soundTable.length;
        while (--i >= 0) {
            stopPlayer(i);
        }
    }

    /**
     * Only the MIDI, iMelody and AMR formats get players, so other format codes do nothing;
     * exceptions from stop or deallocate are swallowed.
     */
    private static void stopPlayer(int idx) {
        switch (soundTable[idx][4]) {
            case 6: // MIDI
            case 7: // iMelody
            case 10: // AMR
                if (players[idx] != null) {
                    Player player = (Player) players[idx];
                    try {
                        player.stop();
                        player.deallocate();
                    } catch (Exception ex) {
                    }
                }
                break;
        }
    }

    /**
     * Creates and prefetches a Player for the row from its bytes in /s, choosing the MIME type
     * from the format column; an existing player is kept.
     */
    private static void preparePlayer(int idx) {
        if (players[idx] != null) {
            return;
        }

        String str = null;
        String str2 = null;

        switch (soundTable[idx][4]) {
            case 6: // MIDI
                str = ".mid";
                str2 = "audio/midi";
                break;

            case 7: // iMelody
                str = ".iml";
                str2 = "audio/imelody";
                break;

            case 10: // AMR
                str = ".amr";
                str2 = "audio/amr";
                break;
        }

        // An unknown format leaves both strings null, so no stream is opened and the slot stays
        // empty.
        if (players[idx] == null && str != null && str2 != null) {
            InputStream stream = openSoundStream(idx);
            try {
                players[idx] = Manager.createPlayer(stream, str2);
                if (players[idx] != null) {
                    ((Player) players[idx]).prefetch();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts a prepared player, setting its loop count from column 5 and remembering it as the
     * active sound.
     */
    private static void startPlayer(int idx) {
        switch (soundTable[idx][4]) {
            case 6: // MIDI
            case 7: // iMelody
            case 10: // AMR
                if (players[idx] != null) {
                    Player player = (Player) players[idx];

                    // Do not interrupt a sound that is still playing
                    if (player.getState() != Player.REALIZED && player.getState() != Player.PREFETCHED
                            || players[activeSoundIndex] != null
                            && ((Player) players[activeSoundIndex]).getState() == Player.STARTED) {
                        break;
                    }
                    // Loop column -1 loops forever; otherwise setLoopCount gets the value plus
                    // one, so 0 plays once and 2 plays three times.
                    if (soundTable[idx][5] < 0) {
                        player.setLoopCount(-1);
                    } else {
                        player.setLoopCount(soundTable[idx][5] + 1);
                    }

                    try {
                        player.start();
                        // Rewinds right after starting; a failed seek is ignored and the sound
                        // keeps playing from where it was.
                        try {
                            player.setMediaTime(0L);
                        } catch (Exception ex) {
                        }
                        activeSoundIndex = idx;
                    } catch (Exception ex) {
                    }
                    // Rows whose keep column is 0 drop their player after one start, so the next
                    // play prepares it again.
                    if (soundTable[idx][3] == 0) {
                        players[idx] = null;
                    }
                }
                break;
        }
    }

    /**
     * Linear search over the id column; returns -1 when no row has this id.
     */
    private static int findSoundIndex(int id) {
        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks that ByteStorage<id> exists by opening it without creating it; any failure counts as
     * absent.
     */
    private static boolean hasStore(int id) {
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + id, false);
        } catch (Exception e) {
            return false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Deletes record 1 when it is the only record, then the whole store; errors are ignored.
     */
    private static void deleteStore(int id) {
        if (!hasStore(id)) {
            return;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + id, false);
            if (recordStore.getNumRecords() == 1) {
                recordStore.deleteRecord(1);
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + id);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns record 1 of ByteStorage<id>, or a one-byte zero array when the store or record can't
     * be read.
     */
    private static byte[] readStore(int id) {
        byte[] data;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + id, false);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
            data = new byte[1];
            data[0] = 0;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    /**
     * Stores data as record 1 of ByteStorage<id>, creating the store and a one-byte placeholder
     * record when it has none.
     */
    private static void writeStore(byte[] data, int id) {
        RecordStore recordStore = null;
        boolean needDelete = false;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + id, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
                needDelete = true;
            }
            // Only overwrites when at least twice the data size is free; a placeholder added in
            // this call is then kept only if the write happened, otherwise the store is deleted so
            // hasStore does not report a save.
            if (recordStore.getSizeAvailable() >= data.length * 2) {
                recordStore.setRecord(1, data, 0, data.length);
                needDelete = false;
            }
        } catch (Exception exception) {
            if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(exception.getMessage())) {
            }
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                if (needDelete) deleteStore(id);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Reads count booleans from BooleanStorage<id>, where a stored 0 means true; if the store
     * can't be read, all come back true except index 1.
     */
    private static boolean[] readFlags(int id, int count) {
        boolean[] result = new boolean[count];
        try {
            RecordStore recordStore = RecordStore.openRecordStore("BooleanStorage" + id, false);
            byte[] data = recordStore.getRecord(id);
            for (int i = 0; i < count; ++i) {
                if (data[i] == 0) {
                    result[i] = true;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            for (int i = 0; i < count; ++i) {
                result[i] = true;
            }
            result[1] = false;
        }
        return result;
    }

    /**
     * Encodes true as 0 and false as 1, the inverse of what readFlags expects, and adds a
     * placeholder record first so setRecord has a record to replace.
     */
    private static void writeFlags(boolean[] data, int id) {
        byte[] temp = new byte[data.length];
        for (int i = 0; i < data.length; ++i) {
            temp[i] = (byte) (data[i] ? 0 : 1);
        }
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore("BooleanStorage" + id, true);
            while (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(temp, 0, 1);
            }
            recordStore.setRecord(id, temp, 0, temp.length);
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads /<name>.lng: a little-endian 16-bit total size that counts its own two bytes, then the
     * body, which becomes textData; on failure textData keeps its old value.
     */
    private static void loadLanguage(String name) {
        InputStream stream = null;
        try {
            int size;
            byte[] temp;
            temp = new byte[2];
            stream = instance.getClass().getResourceAsStream("/" + name + ".lng");
            DataInputStream input = new DataInputStream(stream);
            input.readFully(temp, 0, 2);
            // For example, size bytes 0x10 0x02 give 0x0210 = 528, so 526 body bytes are read.
            size = ((temp[1] & 0xFF) << 8 | temp[0] & 0xFF) - 2;
            temp = new byte[size];
            input.readFully(temp);
            textData = temp;
        } catch (Exception ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Entry id starts at the 16-bit little-endian offset stored at bytes 3 + 2*id and ends where
     * the next entry starts; for id 5 the start comes from bytes 13-14 and the end from bytes
     * 15-16.
     */
    public static String getText(int id) {
        int offsetIndex = 3 + id * 2;
        // Ids outside the offset area give an empty string, while an encoding byte other than 0, 1
        // or 2 gives null.
        if (offsetIndex >= 0 && offsetIndex < textData.length) {
            int offset = ((textData[offsetIndex + 1] & 0xFF) << 8) | (textData[offsetIndex + 0] & 0xFF);
            byte[] temp = new byte[(((textData[offsetIndex + 3] & 0xFF) << 8) | (textData[offsetIndex + 2] & 0xFF)) - offset];
            System.arraycopy(textData, offset, temp, 0, temp.length);
            // Each encoding turns carriage returns into line feeds so drawing and wrapText see
            // '\n' line breaks.
            switch (textData[0]) {
                default:
                    break;
                case 0: // ANSI
                    return new String(temp, 0, temp.length).replace('\r', '\n');
                case 1: // Unicode
                    StringBuffer resultStringBuffer = new StringBuffer(temp.length >> 1);
                    for (int i = 0; i < temp.length - 1; i += 2) {
                        resultStringBuffer.append((char) (((temp[i + 1] & 0xFF) << 8) | (temp[i] & 0xFF)));
                    }
                    return resultStringBuffer.toString().replace('\r', '\n');
                case 2: // UTF-8
                    // Prefixes the big-endian length that readUTF expects, so the entry is decoded
                    // as modified UTF-8; a decoding error falls through to null.
                    byte[] temp2 = new byte[temp.length + 2];
                    temp2[0] = (byte) (temp.length >>> 8);
                    temp2[1] = (byte) temp.length;
                    System.arraycopy(temp, 0, temp2, 2, temp.length);
                    try {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(temp2));
                        return dis.readUTF().replace('\r', '\n');
                    } catch (Exception ignored) {
                    }
                    break;
            }
            return null;
        }
        return "";
    }

    /**
     * Only the first start, when the constructor left screen at -1, opens screen 1; later resumes
     * keep the current screen.
     */
    protected void startApp() {
        if (screen == -1) {
            goToScreen(1);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Ends the MIDlet without saving anything.
     */
    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * List selections map through choiceIds, other commands carry their code in the priority; both
     * are masked to 14 bits before handleCommand.
     */
    public void commandAction(Command command, Displayable screen) {
        // Ignore events from screens that are no longer shown
        if (screen != currentDisplayable) return;
        if (command == List.SELECT_COMMAND) {
            if (choiceList.getSelectedIndex() > -1) {
                handleCommand(((Integer) choiceIds.elementAt(choiceList.getSelectedIndex())).intValue()
                        & 0x3FFF, false);
            }
        } else {
            handleCommand(command.getPriority() & 0x3FFF,
                    command.getCommandType() == Command.BACK);
        }
    }

    /**
     * Builds the screen for screenId from every commandTable row of that screen, returning null if
     * no row creates one.
     */
    private Displayable createScreen(int screenId) {
        Displayable screen = null;
        Item item = null;
        int command0;
        int command1;
        for (int i = 0; i < commandTable.length; i += 2) {
            command0 = commandTable[i];
            command1 = commandTable[i + 1];
            // Rows of other screens are skipped; each matching row acts on the screen, form, list
            // or item created by the rows before it.
            if (screenId != (command1 & 0x3FF)) continue;

            switch (command0 & 0xF) {
                default:
                    break;
                case 0:
                    // Show game screen
                    screen = new GameScreen(this, command0 >>> 14,
                            command1 & 0x3C00 | (command0 >> 4) & 0x3FF);
                    // lastCommand is set by every screen-creating row so leaveScreen later knows
                    // what kind of screen is being left.
                    screen.setCommandListener(this);
                    lastCommand = command0;
                    break;

                case 1:
                    // Show form
                    screen = form = new Form(getText((command0 >> 4) & 0x3FF));
                    // Keeping the Form in the field form lets later string, image and text rows
                    // append to it.
                    screen.setCommandListener(this);
                    lastCommand = command0;
                    break;

                case 2:
                    // Show choice list
                    int temp;
                    // Bits 4-7 pick the list type, with 0 or an unknown value passed as 0; the
                    // title text id comes from bits 8-17.
                    switch ((command0 >> 4) & 0xF) {
                        default:
                            temp = 0;
                            break;
                        case 1:
                            temp = List.IMPLICIT;
                            break;
                        case 2:
                            temp = List.EXCLUSIVE;
                            break;
                        case 3:
                            temp = List.MULTIPLE;
                            break;
                    }
                    screen = choiceList = new List(getText((command0 >> 8) & 0x3FF), temp);
                    choiceIds = new Vector();
                    screen.setCommandListener(this);
                    lastCommand = command0;
                    break;

                case 3:
                    // Append command
                    switch (command1 >>> 20) {
                        // Command type comes from command1 bits 20 up: 1 gives BACK and anything
                        // else SCREEN.
                        default:
                            temp = Command.SCREEN;
                            break;
                        case 1:
                            temp = Command.BACK;
                            break;
                    }
                    // The priority carries the code: bits 24 up of command0 shifted to bit 13,
                    // bits 10-13 of command1, and the target id. A row with command1 bit 10 set
                    // and target 4 gives code 0x404, which handleCommand treats as a jump to
                    // screen 4.
                    screen.addCommand(new Command(getText((command0 >> 4) & 0x3FF),
                            temp, ((command0 >>> 24) << 13)
                            | command1 & 0x3C00
                            | (command0 >> 14) & 0x3FF));
                    break;

                case 5:
                    // Append string
                    if (form != null) {
                        form.append(getText((command0 >> 4) & 0x3FF));
                    } else if (choiceList != null) {
                        choiceList.append(getText((command0 >> 4) & 0x3FF), null);
                        choiceIds.addElement(new Integer(
                                ((command0 >> 14) & 0x3FF)
                                        | (command1 & 0x3C00)));
                    }
                    break;

                case 7:
                    // Append image
                    if (form != null) {
                        // Every target id takes the default branch: an ImageItem without an image,
                        // labelled by one text id and with alternate text from command1 bits
                        // 14-23.
                        switch ((command0 >> 14) & 0x3FF) {
                            default:
                                item = new ImageItem(
                                        getText((command0 >> 4) & 0x3FF),
                                        null, Item.LAYOUT_DEFAULT,
                                        getText((command1 >> 14) & 0x3FF));
                                form.append(item);
                                break;
                        }
                    }
                    break;

                case 8:
                    // Append text item
                    if (form != null) {
                        item = new StringItem(
                                getText((command0 >> 4) & 0x3FF),
                                getText((command1 >> 14) & 0x3FF),
                                StringItem.PLAIN);
                        form.append(item);
                    }
                    break;

                case 9:
                    // Append item command
                    if (item != null) {
                        // Item commands attach to the latest image or text item; type 2 in
                        // command1 bits 20 up gives OK here.
                        switch (command1 >>> 20) {
                            default:
                                temp = Command.SCREEN;
                                break;
                            case 1:
                                temp = Command.BACK;
                                break;
                            case 2:
                                temp = Command.OK;
                                break;
                        }
                        item.addCommand(new Command(
                                getText((command0 >> 4) & 0x3FF),
                                temp, ((command0 >>> 24) << 13)
                                | command1 & 0x3C00
                                | (command0 >> 14) & 0x3FF));
                    }
                    break;
            }
            // The listener is set again after every row on the latest item, so item commands reach
            // commandAction(Command, Item).
            if (item != null) {
                item.setItemCommandListener(this);
            }
        }

        return screen;
    }

    /**
     * Item commands are honoured only while a Form is the current screen, checked by its class
     * name.
     */
    public void commandAction(Command command, Item item) {
        if (!currentDisplayable.getClass().getName().equals("javax.microedition.lcdui.Form") &&
                !currentDisplayable.getClass().getName().equals("com.siemens.mp.lcdui.Form")) {
            return;
        }
        handleCommand(command.getPriority() & 0x3FFF, false);
    }

    /**
     * Finds the entry whose upper bits equal id; returns -1 when none.
     */
    private int findStateIndex(int id) {
        for (int i = 0; i < stateStore.size(); ++i) {
            if (((Integer) stateStore.elementAt(i)).intValue() >>> 8 == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Packs value into the low byte and stateId above it, replacing any entry with the same id;
     * storeState(3, 2) stores 0x302.
     */
    private void storeState(int stateId, int value) {
        int x = value | (stateId << 8);
        int idx = findStateIndex(stateId);
        if (idx == -1) {
            stateStore.addElement(new Integer(x));
        } else {
            stateStore.setElementAt(new Integer(x), idx);
        }
    }

    /**
     * Returns the stored low byte, or 0 for an id never stored.
     */
    private int getStoredState(int stateId) {
        int idx = findStateIndex(stateId);
        if (idx == -1) {
            return 0;
        }
        return ((Integer) stateStore.elementAt(idx)).intValue() & 0xFF;
    }

    /**
     * leaveScreen runs while screen still names the old screen, so its settings and list selection
     * are stored before the switch.
     */
    public void goToScreen(int destScreen) {
        leaveScreen();
        screen = destScreen;
        showScreen();
    }

    /**
     * Same as goToScreen but arms loadPending, so showScreen shows the loading screen and runs the
     * load on a thread.
     */
    public void startLoading(int destScreen, boolean fromMenu) {
        leaveScreen();
        loadPending = fromMenu;
        loadTarget = destScreen;
        screen = destScreen;
        showScreen();
    }

    /**
     * Applies the save read from ByteStorage1 over the freshly loaded tables: chapter, flag 18,
     * then changed state records, layout records and the player header.
     */
    private void loadState() {
        try {
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(readStore(1));

            chapter = (byte) byteInputStream.read();

            if (byteInputStream.read() == 1) {
                flags[18] = true;
            }

            byte[] savedStates = readBlock(byteInputStream);
            byte[] savedLayout = readBlock(byteInputStream);
            playerHeader = readBlock(byteInputStream);

            // Each state entry is a one-byte table id then the whole record, whose length comes
            // from stateOffsets; a record at offsets 40-59 gives blockSize 19, copies 20 bytes and
            // moves i past them.
            for (int i = 0; i < savedStates.length; ) {
                int tableId = savedStates[i++] & 0xFF;
                int blockStart = stateOffsets[tableId];
                int blockSize = 0 - blockStart + (tableId == stateOffsets.length - 1 ? stateData.length - 1 : stateOffsets[tableId + 1] - 1);

                for (int j = 0; j <= blockSize; ++j) {
                    stateData[blockStart + j] = savedStates[i + j];
                }
                i += blockSize + 1;
            }

            // Layout entries use a two-byte big-endian id, since there can be more than 256
            // sprites.
            for (int i = 0; i < savedLayout.length; ) {
                int tableId = ((savedLayout[i++] & 0xFF) << 8) | (savedLayout[i++] & 0xFF);
                int blockStart = layoutOffsets[tableId];
                int blockSize = 0 - blockStart + (tableId == layoutOffsets.length - 1 ? layoutData.length - 1 : layoutOffsets[tableId + 1] - 1);

                for (int j = 0; j <= blockSize; ++j) {
                    layoutData[blockStart + j] = savedLayout[i + j];
                }
                i += blockSize + 1;
            }

            byteInputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the eleven length-prefixed tables from /t in fixed order; if reading fails, the tables
     * after the failure keep their earlier contents.
     */
    private static void loadTables() {
        try {
            InputStream inputStream = instance.getClass().getResourceAsStream("/t");
            stateData = readBlock(inputStream);
            layoutData = readBlock(inputStream);
            playerHeader = readBlock(inputStream);
            triggerData = readBlock(inputStream);
            mapData = readBlock(inputStream);
            tagData = readBlock(inputStream);
            verbData = readBlock(inputStream);
            scriptData = readBlock(inputStream);
            dialogueData = readBlock(inputStream);
            animationData = readBlock(inputStream);
            chapterData = readBlock(inputStream);
            inputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads a big-endian 16-bit length and then exactly that many bytes; a length of 0 gives an
     * empty array.
     */
    private static byte[] readBlock(InputStream inputStream) throws Exception {
        byte[] result = new byte[((inputStream.read() & 0xFF) << 8) | (inputStream.read() & 0xFF)];
        new DataInputStream(inputStream).readFully(result);
        return result;
    }

    /**
     * Writes the changed parts of the game to ByteStorage1 in the layout loadState reads: chapter,
     * flag 18, a size-prefixed block of state entries, a size-prefixed block of layout entries and
     * the player header.
     */
    private static void saveState() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Ids that belong to the current chapter
            byte[] saveIds = getChapterField(chapter & 0xFF, 0);
            int stateSize = 0;
            int layoutSize = 0;

            outputStream.write(chapter);

            outputStream.write(flags[18] ? 1 : 0);

            // Two placeholder bytes for the state block size, patched after the loop once the size
            // is known.
            outputStream.write(0); // Reserved for state block size
            outputStream.write(0);

            for (int i = 0; i < stateOffsets.length; ++i) {
                // A room is saved only if its field 7 is nonzero and its id is in the chapter's
                // list.
                if (getAttribute(i, 7, 0) == 0) continue;

                int index = 0;
                while (index < saveIds.length && i != (saveIds[index] & 0xFF)) {
                    ++index;
                }

                if (index == saveIds.length) continue;

                int blockStart = stateOffsets[i];
                // Record length from one start offset to the next; with offsets 40 and 60 this is
                // 1 - 40 + 59 = 20 bytes.
                int blockSize = 1 - blockStart + (i == stateOffsets.length - 1 ? stateData.length - 1 : stateOffsets[i + 1] - 1);

                outputStream.write((byte) i);
                outputStream.write(stateData, blockStart, blockSize);

                stateSize += blockSize + 1;
            }

            outputStream.write(0); // Reserved for layout block size
            outputStream.write(0);

            for (int i = 0; i < layoutOffsets.length; ++i) {
                // Sprites with field 11 set are saved; those whose icon field 12 is 255 are saved
                // only when their room is in the chapter's list.
                if (getSpriteField(i, 11) == 0) continue;

                if (getSpriteField(i, 12) == 255) {
                    int index = 0;
                    while (index < saveIds.length && getSpriteField(i, 4) != (saveIds[index] & 0xFF)) {
                        ++index;
                    }
                    if (index == saveIds.length) continue;
                }

                int blockStart = layoutOffsets[i];
                int blockSize = 1 - blockStart + (i == layoutOffsets.length - 1 ? layoutData.length - 1 : layoutOffsets[i + 1] - 1);

                outputStream.write((byte) (i >> 8));
                outputStream.write((byte) (i & 0xFF));
                outputStream.write(layoutData, blockStart, blockSize);

                layoutSize += blockSize + 2;
            }

            // Prefixing the header with its length lets loadState read it back with readBlock.
            outputStream.write(playerHeader.length >> 8);
            outputStream.write(playerHeader.length & 0xFF);
            outputStream.write(playerHeader, 0, playerHeader.length);

            byte[] result = outputStream.toByteArray();

            // The layout size sits right after the state entries: with 40 state bytes it lands at
            // positions 44 and 45, after chapter, flag and the two state size bytes.
            result[2] = (byte) (stateSize >> 8);
            result[3] = (byte) (stateSize & 0xFF);

            result[4 + stateSize] = (byte) (layoutSize >> 8);
            result[5 + stateSize] = (byte) (layoutSize & 0xFF);

            writeStore(result, 1);

            outputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks one table and returns the start offset of each record, trimmed from a 1500-entry
     * buffer; unknown table ids give an empty array.
     */
    private static short[] buildIndex(int tableId) {
        short index = 0;
        short offset = 0;

        short[] result = new short[1500];

        switch (tableId) {
            case 0:
                // A state record is six bytes, a column count n at byte 6, four more bytes, n
                // column rows from byte 11, a trigger count at 11 + n, then the triggers. With n =
                // 10 and triggers of kinds 2 and 0, the record is 11 + 10 + 1 + 6 + 4 = 32 bytes.
                while (index < stateData.length) {
                    result[offset++] = index;
                    index += 6;
                    index += 5 + stateData[index];
                    int size = stateData[index];
                    index += 1;
                    for (int i = 0; i < size; ++i) {
                        // The trigger's second byte holds its kind in bits 6-7; kind 2 triggers
                        // carry a second script id and take six bytes, others four.
                        if (((stateData[index + 1] & 0xFF) >> 6 & 3) == 2) {
                            index += 1 + 5;
                        } else {
                            index += 1 + 3;
                        }
                    }
                }
                break;

            case 1:
                // Layout records have a fixed length of 15 bytes.
                while (index < layoutData.length) {
                    result[offset++] = index;
                    index += 15;
                }
                break;

            case 3:
                // A trigger record is four bytes then a verb byte; the last verb id, the use-item
                // verb, adds a two-byte item id. This reads verbOffsets, so resetGame has to build
                // table 6 before table 3.
                while (index < triggerData.length) {
                    result[offset++] = index;
                    index += 4;
                    if (triggerData[index] == verbOffsets.length - 1) {
                        index += 3;
                    } else {
                        index += 1;
                    }
                }
                break;

            case 4:
                // A map record is a tile-set byte, a 16-bit size and that many tile bytes; size
                // 0xFFFF means no tiles and adds no bytes.
                while (index < mapData.length) {
                    result[offset++] = index;
                    index += 1;

                    int size = ((mapData[index] & 0xFF) << 8) | (mapData[index + 1] & 0xFF);
                    if (size == 0xFFFF) {
                        index += 2;
                    } else {
                        index += 2 + (((mapData[index] & 0xFF) << 8) | (mapData[index + 1] & 0xFF));
                    }
                }
                break;

            case 5:
                // A tag record holds columns, rows, an image count and that many two-byte image
                // indices, so a count of 3 gives 2 + 6 + 1 = 9 bytes.
                while (index < tagData.length) {
                    result[offset++] = index;
                    index += 2;
                    index += (tagData[index] << 1) + 1;
                }
                break;

            case 6:
                // Verb records have a fixed length of three bytes: icon frame and a two-byte text
                // id.
                while (index < verbData.length) {
                    result[offset++] = index;
                    index += 3;
                }
                break;

            case 7:
                // Script offsets point past the two-byte length prefix, so every script accessor
                // sees the link bytes at offset 0.
                while (index < scriptData.length) {
                    result[offset++] = (short) (index + 2);
                    index += 2 + (((scriptData[index] & 0xFF) << 8) | (scriptData[index + 1] & 0xFF));
                }
                break;

            case 8:
                // A dialogue record holds a two-byte text id, an option count, then five bytes per
                // option.
                while (index < dialogueData.length) {
                    result[offset++] = index;
                    index += 2;
                    index += 1 + 5 * dialogueData[index];
                }
                break;

            case 9:
                // An animation record holds a loop byte, a frame count and that many frame
                // numbers.
                while (index < animationData.length) {
                    result[offset++] = index;
                    index += 1;
                    index += 1 + animationData[index];
                }
                break;

            case 10:
                // A chapter record holds a count and that many room ids.
                while (index < chapterData.length) {
                    result[offset++] = index;
                    index += 1 + chapterData[index];
                }
                break;

            default:
                break;
        }
        short[] result2 = new short[offset];
        System.arraycopy(result, 0, result2, 0, offset);
        return result2;
    }

    /**
     * Reads field param of room id from stateData; the values from 100 up read the event-th
     * trigger of the room, counted from 1.
     */
    private static int getAttribute(int id, int param, int event) {
        switch (param) {
            case 8:
                // Field 8 is a 24-bit colour read big-endian from bytes 8-10.
                return ((stateData[stateOffsets[id] + 8] & 0xFF) << 16) + ((stateData[stateOffsets[id] + 8 + 1] & 0xFF) << 8 | (stateData[stateOffsets[id] + 8 + 2] & 0xFF));

            case 9:
                // Field 9 gives the map row of column event, stored from byte 11 on; event 3 reads
                // byte 14.
                return stateData[stateOffsets[id] + 9 + 2 + event] & 0xFF;

            case 10:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                // offset starts at the trigger count byte, 11 + n bytes into the record; field 10
                // with event 0 returns that count.
                int offset = stateOffsets[id] + 9 + 2 + (stateData[stateOffsets[id] + 6] & 0xFF);

                if (event == 0) {
                    return stateData[offset] & 0xFF;
                }

                // Skips event - 1 triggers: offset moves onto the trigger's flags byte, then past
                // four more bytes for kind 2 or two for other kinds, ending on the last byte of
                // that trigger so offset + 1 is the next trigger's position byte.
                for (int k = 0; k + 1 < event; ++k) {
                    offset += 2;

                    if (((stateData[offset] & 0xFF) >> 6 & 3) == 2) {
                        offset += 4;
                    } else {
                        offset += 2;
                    }
                }

                switch (param) {
                    case 100:
                        // Trigger layout: position, flags (kind in bits 6-7, done bit 5, standing
                        // bit 4), enter script, then the leave script only for kind 2.
                        return stateData[offset + 1] & 0xFF;
                    case 101:
                        return (stateData[offset + 2] & 0xFF) >> 6 & 3;
                    case 102:
                        return (stateData[offset + 2] & 0xFF) >> 5 & 1;
                    case 103:
                        return (stateData[offset + 2] & 0xFF) >> 4 & 1;
                    case 104:
                        return (stateData[offset + 3] & 0xFF) << 8 | (stateData[offset + 4] & 0xFF);
                    case 105:
                        return (stateData[offset + 5] & 0xFF) << 8 | (stateData[offset + 6] & 0xFF);
                    default:
                        break;
                }
                return -1;

            default:
                // Plain fields are single unsigned bytes: 0 and 1 the walkable bounds, 2 and 3 the
                // left and right exits (255 for none), 4 the map, 5 rows, 6 columns, 7 the save
                // flag.
                return stateData[stateOffsets[id] + param] & 0xFF;
        }
    }

    /**
     * Field 0 gives the tile-set byte and field 1 a copy of the tile bytes; other fields give
     * null.
     */
    private static byte[] getMapField(int id, int param) {
        byte[] data = null;

        switch (param) {
            case 0:
                data = new byte[1];
                data[0] = mapData[mapOffsets[id]];
                break;

            case 1:
                int size = ((mapData[mapOffsets[id] + 1] & 0xFF) << 8) | (mapData[mapOffsets[id] + 2] & 0xFF);

                // A size of 0xFFFF means the map has no tiles, so null is returned and
                // refreshLayout leaves mapTiles null.
                if (size == 0xFFFF) break;

                data = new byte[size];
                for (int i = 0; i < size; ++i) {
                    data[i] = mapData[mapOffsets[id] + 3 + i];
                }

                break;

            default:
                break;
        }

        return data;
    }

    /**
     * Fields 0 and 1 are columns and rows; field 2 with index 0 is the image count, with index k
     * the k-th image index, counted from 1.
     */
    private static int getTagField(int id, int param, int index) {
        int result = -1;

        switch (param) {
            case 0:
            case 1:
                result = tagData[tagOffsets[id] + param] & 0xFF;
                break;

            case 2:
                if (index == 0) {
                    result = tagData[tagOffsets[id] + param] & 0xFF;
                } else {
                    // Index 1 reads big-endian bytes 3-4 of the record, index 2 bytes 5-6.
                    result = (tagData[tagOffsets[id] + 1 + (index << 1)] & 0xFF) << 8 |
                                     (tagData[tagOffsets[id] + 2 + (index << 1)] & 0xFF);
                }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Field 0 gives the target sprite as two bytes, field 1 the script id, field 2 the verb plus,
     * for the use-item verb, the item's two bytes.
     */
    private static int[] getTriggerArgs(int id, int param) {
        int[] result = null;

        switch (param) {
            case 0:
            case 1:
                result = new int[2];
                result[0] = triggerData[triggerOffsets[id] + (param << 1)] & 0xFF;
                result[1] = triggerData[triggerOffsets[id] + (param << 1) + 1] & 0xFF;
                break;

            case 2:
                // Only the last verb id has the item bytes, matching how buildIndex sized the
                // record.
                if ((triggerData[triggerOffsets[id] + 4] & 0xFF) == verbOffsets.length - 1) {
                    result = new int[3];
                    result[0] = triggerData[triggerOffsets[id] + 4] & 0xFF;
                    result[1] = triggerData[triggerOffsets[id] + 5] & 0xFF;
                    result[2] = triggerData[triggerOffsets[id] + 6] & 0xFF;
                } else {
                    result = new int[1];
                    result[0] = triggerData[triggerOffsets[id] + 4] & 0xFF;
                }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Reads field param of sprite id; fields 7 and 8 are signed column and row, 13 the big-endian
     * name text id, 100-102 bits of byte 2.
     */
    private static int getSpriteField(int id, int param) {
        switch (param) {
            case 7:
            case 8:
                return layoutData[layoutOffsets[id] + param];

            case 13:
                return ((layoutData[layoutOffsets[id] + 13] & 0xFF) << 8) +
                               (layoutData[layoutOffsets[id] + 13 + 1] & 0xFF);

            case 100:
                // Byte 2 holds bit 7 (100, checked by collectVisibleSprites and findStartIndex),
                // bit 6 (101, in the inventory) and bits 3-5 (102, drawing layer).
                return (layoutData[layoutOffsets[id] + 2] >> 7) & 1;

            case 101:
                return (layoutData[layoutOffsets[id] + 2] >> 6) & 1;

            case 102:
                return (layoutData[layoutOffsets[id] + 2] >> 3) & 7;

            default:
                // Other fields are unsigned bytes: 0 image tag (255 none), 1 frame, 4 room, 5
                // first position, 6 width in positions, 9 animation (255 none), 10 animation step,
                // 11 save flag, 12 icon frame.
                return layoutData[layoutOffsets[id] + param] & 0xFF;
        }
    }

    /**
     * Field 0 is the dialogue's text id; field 1 with index 0 gives the option count, and with
     * index k reads option k's text (0), script (1) or next dialogue (2).
     */
    private static int getDialogueField(int id, int param, int index, int subParam) {
        int result = 0;

        switch (param) {
            case 0:
                result = (dialogueData[dialogueOffsets[id]] & 0xFF) << 8 | dialogueData[dialogueOffsets[id] + 1] & 0xFF;
                break;

            case 1:
                if (index == 0) {
                    result = dialogueData[dialogueOffsets[id] + 2] & 0xFF;
                } else {
                    switch (subParam) {
                        case 2:
                            result = dialogueData[dialogueOffsets[id] + 2 + index * 5] & 0xFF;
                            break;
                        case 0:
                            // Option k's five bytes start at 5k - 2: for k = 1 the text is bytes
                            // 3-4, the script bytes 5-6 and the next dialogue byte 7.
                            result = (dialogueData[dialogueOffsets[id] - 2 + index * 5] & 0xFF) << 8 | dialogueData[dialogueOffsets[id] - 1 + index * 5] & 0xFF;
                            break;
                        case 1:
                            result = (dialogueData[dialogueOffsets[id] + index * 5] & 0xFF) << 8 | dialogueData[dialogueOffsets[id] + 1 + index * 5] & 0xFF;
                            break;
                    }
                }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Field 0 is the verb's icon frame and field 1 its big-endian text id; other fields give 0.
     */
    private static int getVerbField(int rowIndex, int param) {
        int result = 0;
        switch (param) {
            case 0:
                result = verbData[verbOffsets[rowIndex]] & 0xFF;
                break;

            case 1:
                result = (verbData[verbOffsets[rowIndex] + 1] & 0xFF) << 8 | verbData[verbOffsets[rowIndex] + 2] & 0xFF;
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Decodes script id: field 0 gives the two link bytes, field 1 the condition count (index 0)
     * or condition index, field 2 the action count (index 0) or action index. Entries have
     * variable length, so earlier ones are walked over by kind to reach the one asked for.
     */
    private static int[] getEventArgs(int id, int param, int index) {
        int[] result = null;

        switch (param) {
            case 0:
                result = new int[2];
                // The link names the next script in a chain, 0xFFFF meaning none; triggerEvents
                // and selectItem follow it when conditions fail.
                result[0] = scriptData[scriptOffsets[id]] & 0xFF;
                result[1] = scriptData[scriptOffsets[id] + 1] & 0xFF;
                break;

            case 1:
                // Conditions of a script
                int actionIndex = 1;
                // The first condition starts at byte 3, after the two link bytes and the count.
                int blockStart = 3;

                if (index == 0) {
                    result = new int[1];
                    result[0] = scriptData[scriptOffsets[id] + 2] & 0xFF;
                    break;
                }

                // Condition widths: kind 0 is three bytes; kind 1 is kind, room and a field byte
                // plus 3 value bytes for field 8, 1 for fields 0-6 or 2 for fields 9 and 100-103;
                // kind 2 is kind, two sprite bytes and a field byte plus 2 value bytes for field
                // 13, else 1.
                while (actionIndex < index) {
                    switch (scriptData[scriptOffsets[id] + blockStart]) {
                        default:
                            break;
                        case 0:
                            blockStart += 3;
                            break;

                        case 1:
                            blockStart += 2;

                            switch (scriptData[scriptOffsets[id] + blockStart]) {
                                case 8:
                                    blockStart += 4;
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    blockStart += 2;
                                    break;
                                case 9:
                                case 100:
                                case 101:
                                case 102:
                                case 103:
                                    blockStart += 3;
                                    break;
                            }
                            break;

                        case 2:
                            blockStart += 3;

                            switch (scriptData[scriptOffsets[id] + blockStart]) {
                                case 13:
                                    blockStart += 3;
                                    break;
                                default:
                                    blockStart += 2;
                                    break;
                            }
                            break;
                    }
                    ++actionIndex;
                }

                // Returns the condition's bytes as an int array whose length follows its kind and
                // field, as checkConditions reads them.
                switch (scriptData[scriptOffsets[id] + blockStart]) {
                    case 0:
                        result = new int[3];
                        result[0] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                        result[1] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                        result[2] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                        break;

                    case 1:
                        blockStart += 2;
                        switch (scriptData[scriptOffsets[id] + blockStart]) {
                            case 9:
                            case 100:
                            case 101:
                            case 102:
                            case 103:
                                result = new int[5];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                result[4] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                                break;
                            case 8:
                                result = new int[6];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                result[4] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                                result[5] = scriptData[scriptOffsets[id] + blockStart + 3] & 0xFF;
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                result = new int[4];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                break;
                        }
                        break;

                    case 2:
                        blockStart += 3;

                        switch (scriptData[scriptOffsets[id] + blockStart]) {
                            case 13:
                                result = new int[6];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 3] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[4] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                result[5] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                                break;
                            default:
                                result = new int[5];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 3] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[4] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                break;
                        }
                        break;
                }
                break;

            case 2:
                // Actions of a script, placed after its conditions
                blockStart = 3;

                // Skips all conditions to reach the action count byte.
                for (int i = 0; i < scriptData[scriptOffsets[id] + 2]; ++i) {
                    switch (scriptData[scriptOffsets[id] + blockStart]) {
                        default:
                            break;
                        case 0:
                            blockStart += 3;
                            break;

                        case 1:
                            blockStart += 2;

                            switch (scriptData[scriptOffsets[id] + blockStart]) {
                                case 8:
                                    blockStart += 4;
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    blockStart += 2;
                                    break;
                                case 9:
                                case 100:
                                case 101:
                                case 102:
                                case 103:
                                    blockStart += 3;
                                    break;
                            }
                            break;

                        case 2:
                            blockStart += 3;

                            switch (scriptData[scriptOffsets[id] + blockStart]) {
                                case 13:
                                    blockStart += 3;
                                    break;
                                default:
                                    blockStart += 2;
                                    break;
                            }
                            break;
                    }
                }

                // Index 0 returns the action count, which queueEvents uses to create one queue
                // entry per action.
                if (index == 0) {
                    result = new int[1];
                    result[0] = scriptData[scriptOffsets[id] + blockStart] & 0xFF;
                    break;
                }

                actionIndex = 1;
                // Actions start one byte after the count.
                ++blockStart;

                // Action widths: codes 7, 8, 17, 19, 20 and 22 take three bytes; 0-6, 15, 16 and
                // 21 two; 9 five; 10 four; 14, 18 and 23 six; 13 and 24 one. Code 11 has a field
                // byte like condition kind 1 and 12 one like kind 2, each adding their value
                // bytes.
                while (actionIndex < index) {
                    int actionCode = scriptData[scriptOffsets[id] + blockStart] & 0xFF;
                    switch (actionCode) {
                        default:
                            break;

                        case 7:
                        case 8:
                        case 17:
                        case 19:
                        case 20:
                        case 22:
                            blockStart += 3;
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 15:
                        case 16:
                        case 21:
                            blockStart += 2;
                            break;

                        case 12:
                            blockStart += 3;

                            switch (scriptData[scriptOffsets[id] + blockStart]) {
                                default:
                                    blockStart += 2;
                                    break;
                                case 13:
                                    blockStart += 3;
                                    break;
                            }
                            break;

                        case 14:
                        case 18:
                        case 23:
                            blockStart += 6;
                            break;

                        case 9:
                            blockStart += 5;
                            break;

                        case 10:
                            blockStart += 4;
                            break;

                        case 11:
                            blockStart += 2;

                            switch (scriptData[scriptOffsets[id] + blockStart]) {
                                case 8:
                                    blockStart += 4;
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    blockStart += 2;
                                    break;
                                case 9:
                                case 100:
                                case 102:
                                case 103:
                                    blockStart += 3;
                                    break;
                            }
                            break;

                        case 13:
                        case 24:
                            blockStart += 1;
                            break;
                    }
                    ++actionIndex;
                }

                // Copies the action's bytes; code 11 keeps action, room, field and values, code 12
                // action, two sprite bytes, field and values.
                switch (scriptData[scriptOffsets[id] + blockStart] & 0xFF) {
                    default:
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 15:
                    case 16:
                    case 21:
                        result = new int[2];
                        result[0] = scriptData[scriptOffsets[id] + blockStart] & 0xFF;
                        result[1] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                        break;

                    case 7:
                    case 8:
                    case 17:
                    case 19:
                    case 20:
                    case 22:
                        result = new int[3];
                        result[0] = scriptData[scriptOffsets[id] + blockStart] & 0xFF;
                        result[1] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                        result[2] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                        break;

                    case 10:
                        result = new int[4];
                        result[0] = scriptData[scriptOffsets[id] + blockStart] & 0xFF;
                        result[1] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                        result[2] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                        result[3] = scriptData[scriptOffsets[id] + blockStart + 3] & 0xFF;
                        break;

                    case 9:
                        result = new int[5];
                        result[0] = scriptData[scriptOffsets[id] + blockStart] & 0xFF;
                        result[1] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                        result[2] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                        result[3] = scriptData[scriptOffsets[id] + blockStart + 3] & 0xFF;
                        result[4] = scriptData[scriptOffsets[id] + blockStart + 4] & 0xFF;
                        break;

                    case 14:
                    case 18:
                    case 23:
                        result = new int[6];
                        result[0] = scriptData[scriptOffsets[id] + blockStart] & 0xFF;
                        result[1] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                        result[2] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                        result[3] = scriptData[scriptOffsets[id] + blockStart + 3] & 0xFF;
                        result[4] = scriptData[scriptOffsets[id] + blockStart + 4] & 0xFF;
                        result[5] = scriptData[scriptOffsets[id] + blockStart + 5] & 0xFF;
                        break;

                    case 11:
                        blockStart += 2;

                        switch (scriptData[scriptOffsets[id] + blockStart]) {
                            case 9:
                            case 100:
                            case 102:
                            case 103:
                                result = new int[5];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                result[4] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                                break;
                            case 8:
                                result = new int[6];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                result[4] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                                result[5] = scriptData[scriptOffsets[id] + blockStart + 3] & 0xFF;
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                result = new int[4];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                break;
                        }
                        break;

                    case 12:
                        blockStart += 3;

                        switch (scriptData[scriptOffsets[id] + blockStart]) {
                            default:
                                result = new int[5];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 3] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[4] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                break;
                            case 13:
                                result = new int[6];
                                result[0] = scriptData[scriptOffsets[id] + blockStart - 3] & 0xFF;
                                result[1] = scriptData[scriptOffsets[id] + blockStart - 2] & 0xFF;
                                result[2] = scriptData[scriptOffsets[id] + blockStart - 1] & 0xFF;
                                result[3] = scriptData[scriptOffsets[id] + blockStart + 0] & 0xFF;
                                result[4] = scriptData[scriptOffsets[id] + blockStart + 1] & 0xFF;
                                result[5] = scriptData[scriptOffsets[id] + blockStart + 2] & 0xFF;
                                break;
                        }
                        break;

                    case 13:
                    case 24:
                        result = new int[1];
                        result[0] = scriptData[scriptOffsets[id] + blockStart] & 0xFF;
                        break;
                }
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Field 0 returns the chapter's list of room ids; other fields give null.
     */
    private static byte[] getChapterField(int id, int param) {
        byte[] data = null;
        switch (param) {
            case 0:
                data = new byte[chapterData[chapterOffsets[id]]];
                for (int i = 0; i < data.length; ++i) {
                    data[i] = chapterData[chapterOffsets[id] + 1 + i];
                }
                break;

            default:
                break;
        }
        return data;
    }

    /**
     * Field 100 is the facing bit (bit 7 of byte 2), 101 the drawing layer (bits 4-6); others are
     * bytes: 0 room, 1 position, 3 character tag, 4 the image offset within that tag.
     */
    private static int getPlayerField(int param) {
        switch (param) {
            case 100:
                return (playerHeader[2] >> 7) & 1;
            case 101:
                return (playerHeader[2] >> 4) & 7;
            default:
                return playerHeader[param] & 0xFF;
        }
    }

    /**
     * Writes field param of room id: fields 0-6 take one byte, 8 three colour bytes, 9 takes
     * column args[0] and row args[1], and 100, 102 and 103 change trigger args[0].
     */
    private static void setAttribute(int id, int param, int[] args) {
        switch (param) {
            default:
                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                stateData[param + stateOffsets[id]] = (byte) args[0];
                break;

            case 8:
                stateData[param + stateOffsets[id] + 0] = (byte) args[0];
                stateData[param + stateOffsets[id] + 1] = (byte) args[1];
                stateData[param + stateOffsets[id] + 2] = (byte) args[2];
                break;

            case 9:
                stateData[stateOffsets[id] + 9 + 2 + args[0]] = (byte) args[1];
                break;

            case 100:
            case 102:
            case 103:
                int offset = stateOffsets[id] + 9 + 2 + (stateData[stateOffsets[id] + 6] & 0xFF);

                // Walks to trigger args[0] the same way getAttribute does, so both agree on where
                // each trigger lives.
                for (int k = 0; k + 1 < args[0]; ++k) {
                    offset += 2;

                    if (((stateData[offset] & 0xFF) >> 6 & 3) == 2) {
                        offset += 4;
                    } else {
                        offset += 2;
                    }
                }

                switch (param) {
                    case 100:
                        stateData[offset + 1] = (byte) args[1];
                        break;
                    case 103:
                        offset += 2;
                        int temp = stateData[offset] & 0xFF;
                        // Flips the bit only when it differs from args[1], which works as setting
                        // it to 0 or 1.
                        if (args[1] != (temp >> 4 & 1)) {
                            stateData[offset] = (byte) (temp ^ (1 << 4));
                        }
                        break;
                    case 102:
                        offset += 2;
                        temp = stateData[offset] & 0xFF;
                        if (args[1] != (temp >> 5 & 1)) {
                            stateData[offset] = (byte) (temp ^ (1 << 5));
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Writes field param of sprite id; most fields take one byte from args[0].
     */
    private static void setSpriteValues(int id, int param, int[] args) {
        switch (param) {
            // Setting the animation falls through to the default write after zeroing the step
            // counter, so a new animation starts from its first frame.
            case 9:
                layoutData[10 + layoutOffsets[id]] = 0;
            default:
                layoutData[param + layoutOffsets[id]] = (byte) args[0];
                break;

            case 13:
                layoutData[layoutOffsets[id] + 13] = (byte) args[0];
                layoutData[layoutOffsets[id] + 14] = (byte) args[1];
                break;

            case 100:
                int temp = layoutData[layoutOffsets[id] + 2] & 0xFF;
                if (args[0] != (temp >> 7 & 1)) {
                    layoutData[2 + layoutOffsets[id]] = (byte) (temp ^ (1 << 7));
                }
                break;

            case 101:
                temp = layoutData[2 + layoutOffsets[id]] & 0xFF;
                if (args[0] != (temp >> 6 & 1)) {
                    layoutData[2 + layoutOffsets[id]] = (byte) (temp ^ (1 << 6));
                }
                break;

            case 102:
                temp = layoutData[2 + layoutOffsets[id]] & 0xFF;
                // Mask 0xC7 clears bits 3-5 before putting the new layer in, so layer 5 gives bits
                // 101.
                layoutData[2 + layoutOffsets[id]] = (byte) (temp & 0xC7 | (args[0] << 3));
                break;
        }
    }

    /**
     * Writes field param of the player header; 100 flips the facing bit only when it differs, 101
     * replaces bits 4-6 with the layer.
     */
    private static void setPlayerField(int param, int data) {
        switch (param) {
            default:
                playerHeader[param] = (byte) data;
                break;

            case 100:
                if (getPlayerField(100) != data) playerHeader[2] = (byte) (playerHeader[2] ^ (1 << 7));
                break;

            case 101:
                playerHeader[2] = (byte) ((playerHeader[2] & 0x8F) | (data << 4));
                break;
        }
    }

    /**
     * Draws the current screen with the small system font; screens without a case draw nothing.
     */
    public void drawScene(Graphics g) {
        g.setFont(font);
        switch (screen) {
            case 1:
                // Draw logo
                if (!flags[0]) {
                    flags[0] = true;
                    g.setColor(16777215);
                    g.setClip(0, 0, 208, 320);
                    g.fillRect(0, 0, 208, 320);
                    try {
                        g.drawImage(Image.createImage("/65000.png"), 104, 86, Graphics.HCENTER | Graphics.VCENTER);
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 2:
                // Draw second splash image
                if (!flags[1]) {
                    flags[1] = true;
                    g.setColor(2424890);
                    g.setClip(0, 0, 208, 320);
                    g.fillRect(0, 0, 208, 320);
                    try {
                        g.drawImage(Image.createImage("/65001.png"), 104, 86, Graphics.HCENTER | Graphics.VCENTER);
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 9:
                // Draw frame
                drawFrame(g);
                break;
            case 11:
                // Draw loading message
                g.setColor(0);
                g.setClip(0, 0, 208, 320);
                g.fillRect(0, 0, 208, 320);
                // Clears the scroll translation so drawBox, which subtracts it, centres the box on
                // the real screen.
                cameraOffset[4] = 0;
                cameraOffset[5] = 0;
                // With centred set, padX and padY of 1 become the box's inset from the screen
                // edges.
                drawBox(g, getText(131), 1, 1, 0, 0, new int[]{16775994, 12241988, 8433715, 3094793}, true);
                break;

            default:
                break;
        }
    }

    /**
     * Records a key press for updateFrame and handles the two keys that act at once: -12 and the
     * resume key during pause.
     */
    public void onKeyPress(int key) {
        pendingKey = key;
        // flags[5] clear means the key hasn't been handled yet, and flags[6] marks it as held.
        flags[5] = false;
        flags[6] = true;

        // Key -12 ends the game and shows screen 10, but only on the game screen and not on a
        // room-change frame; elsewhere it is ignored.
        if (key == -12) {
            if (screen == 9 && gameScreen != null && !flags[12]) {
                gameOver = true;
                gameScreen.active = false;
                pendingKey = -1000;
                goToScreen(10);
                releaseAllSounds();
            }
            return;
        }

        // While paused, key 0 resumes and may play sound 31; any other key is swallowed.
        if (confirmPending) {
            if (key == Canvas.KEY_NUM0) {
                if (settings[1]) {
                    playSound(31);
                }
                confirmPending = false;
                gameScreen.active = true;
            }
            pendingKey = -1000;
        }
    }

    /**
     * A key released before updateFrame handled it stays pending, so a short tap still acts once;
     * flags[6] cleared stops repeating.
     */
    public void onKeyRelease(int key) {
        if (flags[5]) {
            pendingKey = -1000;
        }

        flags[6] = false;
    }

    /**
     * Advances the game by one frame on screen 9: animations, key handling, scene state changes,
     * timers, the script queue, camera and text scrolling.
     */
    public void updateFrame() {
        switch (screen) {
            case 9:
                // counters[1] is reloaded with 0, so NPC animations advance every frame.
                if ((counters[1] & 0xFF) == 0) {
                    updateNpcFrames();
                    counters[1] = 0;
                } else {
                    --counters[1];
                }

                // flags[3], set by triggers and room changes, swallows the key for one frame so a
                // held key doesn't act on the new scene.
                if (!flags[3] && pendingKey != -1000) {
                    handleKey(pendingKey);
                    flags[5] = true;
                } else {
                    flags[7] = false;
                    flags[3] = false;
                }

                // When the key is no longer held it is dropped; while held, handleKey can keep it
                // for the next frame.
                if (!flags[6]) {
                    pendingKey = -1000;
                }

                switch (sceneState) {
                    default:
                        break;

                    // Free movement: walks toward the target of action 1, and enters the scene
                    // queued in nextScene.
                    case 150:
                        // A new step starts only when the previous one ended (timers[0] is 0); on
                        // arrival the walk action is popped from the queue and the next one runs.
                        if ((timers[0] & 0xFF) == 0 && (targetId & 0xFF) != 255) {
                            if ((targetId & 0xFF) == getPlayerField(1)) {
                                targetId = -1;
                                // flags[8] means the head entry was already removed, so this pop
                                // is skipped once.
                                if (!flags[8]) {
                                    eventQueue.removeElementAt(0);
                                    eventQueue.removeElementAt(0);
                                    eventQueue.removeElementAt(0);
                                    eventQueue.removeElementAt(0);
                                } else {
                                    flags[8] = false;
                                }
                                processQueue();
                            } else if ((targetId & 0xFF) < getPlayerField(1)) {
                                startMove(0);
                            } else {
                                startMove(1);
                            }
                        }
                        // Entering a bar sets timers[1] to 6 so it is drawn at full height and
                        // moves to its open state next frame.
                        switch (nextScene) {
                            case 156:
                                nextScene = 200;
                                sceneState = 154;
                                flags[9] = true;
                                flags[10] = true;
                                selectedItem = findStartIndex();
                                buildTargetLabel();
                                timers[1] = 6;
                                break;

                            case 165:
                                nextScene = 200;
                                sceneState = 163;
                                flags[9] = true;
                                flags[4] = true;
                                resetScroll();
                                timers[1] = 6;
                                break;

                            case 166:
                                nextScene = 200;
                                sceneState = 166;
                                flags[9] = true;
                                flags[10] = true;
                                resetScroll();
                                break;

                            case 167:
                                nextScene = 200;
                                sceneState = 167;
                                flags[9] = true;
                                flags[10] = true;
                                resetScroll();
                                break;
                        }
                        break;
                    // Opening states wait for timers[1] to reach 6, stepping it up otherwise, then
                    // switch to the open state with scrolling reset.
                    case 151:
                        if ((timers[1] & 0xFF) == 6) {
                            sceneState = 153;
                            resetScroll();
                        } else {
                            adjustSelection(true);
                        }
                        flags[9] = true;
                        break;
                    // Closing states wait for timers[1] to reach 0, then either reopen the
                    // inventory (nextScene 156) or return to free movement.
                    case 152:
                        if ((timers[1] & 0xFF) == 0) {
                            flags[10] = true;
                            if (nextScene == 156) {
                                resetScroll();
                                sceneState = 154;
                                nextScene = 200;
                                buildTargetLabel();
                                timers[1] = 6;
                            } else {
                                sceneState = 150;
                                selectedItem = -1;
                                textLine = null;
                            }
                        } else {
                            adjustSelection(false);
                        }
                        flags[9] = true;
                        break;
                    case 154:
                        if ((timers[1] & 0xFF) == 6) {
                            sceneState = 156;
                            resetScroll();
                        } else {
                            adjustSelection(true);
                        }
                        flags[9] = true;
                        break;
                    // After the inventory closes, nextScene 153 reopens the verb bar, 159 the item
                    // menu, anything else ends the menu.
                    case 155:
                        if ((timers[1] & 0xFF) == 0) {
                            switch (nextScene) {
                                case 153:
                                    sceneState = 151;
                                    nextScene = 200;
                                    flags[10] = true;
                                    buildActionLabel();
                                    resetScroll();
                                    timers[1] = 6;
                                    break;
                                case 159:
                                    sceneState = 157;
                                    nextScene = 200;
                                    buildMenuLabel();
                                    resetScroll();
                                    timers[1] = 6;
                                    break;
                                default:
                                    flags[10] = true;
                                    textLine = null;
                                    selectedItem = -1;
                                    sceneState = 150;
                                    break;
                            }
                        } else {
                            adjustSelection(false);
                        }
                        flags[9] = true;
                        break;
                    case 157:
                        if ((timers[1] & 0xFF) == 6) {
                            sceneState = 159;
                            resetScroll();
                        } else {
                            adjustSelection(true);
                        }
                        flags[9] = true;
                        break;
                    // After the item menu closes, nextScene 156 goes back to the inventory and 162
                    // opens combine selection.
                    case 158:
                        if ((timers[1] & 0xFF) == 0) {
                            switch (nextScene) {
                                case 156:
                                    sceneState = 154;
                                    nextScene = 200;
                                    buildTargetLabel();
                                    resetScroll();
                                    timers[1] = 6;
                                    break;
                                case 162:
                                    sceneState = 160;
                                    nextScene = 200;
                                    buildCombineLabel();
                                    resetScroll();
                                    timers[1] = 6;
                                    break;
                                default:
                                    sceneState = 150;
                                    selectedItem = -1;
                                    flags[10] = true;
                                    textLine = null;
                                    break;
                            }
                        } else {
                            adjustSelection(false);
                        }
                        flags[9] = true;
                        break;
                    case 160:
                        if ((timers[1] & 0xFF) == 6) {
                            sceneState = 162;
                            resetScroll();
                        } else {
                            adjustSelection(true);
                        }
                        flags[9] = true;
                        break;
                    // After the combine bar closes, nextScene 159 returns to the item menu.
                    case 161:
                        if ((timers[1] & 0xFF) == 0) {
                            switch (nextScene) {
                                case 159:
                                    sceneState = 157;
                                    nextScene = 200;
                                    buildMenuLabel();
                                    resetScroll();
                                    timers[1] = 6;
                                    break;
                                default:
                                    sceneState = 150;
                                    selectedItem = -1;
                                    textLine = null;
                                    flags[10] = true;
                                    break;
                            }
                        } else {
                            adjustSelection(false);
                        }
                        flags[9] = true;
                        break;
                    case 163:
                        if ((timers[1] & 0xFF) == 6) {
                            sceneState = 165;
                            nextScene = 200;
                            resetScroll();
                        } else {
                            adjustSelection(true);
                        }
                        flags[9] = true;
                        break;
                    // When the message bar closes, flag 2 reopens the inventory unless input is
                    // locked; the message action still at the queue head is popped and the queue
                    // resumes.
                    case 164:
                        if ((timers[1] & 0xFF) == 0) {
                            sceneState = 150;
                            if (flags[2]) {
                                if (!flags[19]) {
                                    nextScene = 156;
                                }
                                flags[2] = false;
                            }
                            lines = null;
                            timers[7] = 0;
                            timers[6] = 0;
                            if (!flags[8]) {
                                eventQueue.removeElementAt(0);
                                eventQueue.removeElementAt(0);
                                eventQueue.removeElementAt(0);
                                eventQueue.removeElementAt(0);
                            } else {
                                flags[8] = false;
                            }
                            processQueue();
                            break;
                        }
                        adjustSelection(false);
                        flags[9] = true;
                        break;
                }
                // Each used movement slot steps its sprite when its timer is 0, then counts down;
                // after a tick at interval 4 the timer ends the frame at 3.
                for (int i = 0; i < activeEvents.length; ++i) {
                    if ((activeEvents[i] & 0xFFFF) != 65535) {
                        if (eventTimers[i] == 0) {
                            tickTimer(i);
                        }
                        --eventTimers[i];
                    }
                }
                // When a walking step ends (timers[0] falls to 0), enter triggers at the new
                // position run.
                if ((timers[0] & 0xFF) != 0) {
                    if ((counters[0] & 0xFF) == 0) {
                        --timers[0];
                        counters[0] = 0;
                        if ((timers[0] & 0xFF) == 0) {
                            triggerEvents(1);
                        }
                    } else {
                        --counters[0];
                    }
                }
                // counters[8] reloads with 1, so timers[6] falls every second frame; timers[7]
                // falls every 16th.
                if ((timers[6] & 0xFF) != 0) {
                    if ((counters[8] & 0xFF) == 0) {
                        --timers[6];
                        counters[8] = 1;
                    } else {
                        --counters[8];
                    }
                }
                if ((timers[7] & 0xFF) != 0) {
                    if ((counters[9] & 0xFF) == 0) {
                        --timers[7];
                        counters[9] = 15;
                    } else {
                        --counters[9];
                    }
                }
                // When the arrow timer ends, flags[10] rebuilds the layout so its image is no
                // longer required.
                if ((timers[2] & 0xFF) != 0) {
                    if ((counters[3] & 0xFF) == 0) {
                        --timers[2];
                        counters[3] = 0;
                        if ((timers[2] & 0xFF) == 0) {
                            flags[10] = true;
                        }
                    } else {
                        --counters[3];
                    }
                }
                if (eventQueue.size() != 0) {
                    // Queue entries: started flag, delay, script id, action index
                    for (int i = 0; i < eventQueue.size(); i += 4) {
                        // Every entry's delay drops by one per frame, and processQueue runs only
                        // the head once its delay is zero.
                        int k = ((Byte) eventQueue.elementAt(i + 1)).byteValue() & 0xFF;
                        if (k > 0) {
                            eventQueue.setElementAt(new Byte((byte) --k), i + 1);
                        }
                    }
                    // A started head waits; if any queued action is code 23, the head is dropped
                    // now and flags[8] makes the later pop skip once.
                    if (((Boolean) eventQueue.elementAt(0)).booleanValue()) {
                        for (int i = 0; i < eventQueue.size(); i += 4) {
                            if (getEventArgs(((Short) eventQueue.elementAt(i + 2)).shortValue(),
                                    2, ((Byte) eventQueue.elementAt(i + 3)).byteValue() & 0xFF)[0] == 23) {
                                eventQueue.removeElementAt(0);
                                eventQueue.removeElementAt(0);
                                eventQueue.removeElementAt(0);
                                eventQueue.removeElementAt(0);
                                flags[8] = true;
                                break;
                            }
                        }
                    } else {
                        processQueue();
                    }
                }
                // The player frame updates before the room-change check, so it is fresh when the
                // new room is first drawn.
                updatePlayerFrame();
                // On a room-change frame the rest is skipped; drawFrame shows the loading box and
                // clears flags[12].
                if (flags[12]) {
                    return;
                }
                // refreshLayout must run before updatePlayerPosition because it sets the tile size
                // used to place the player.
                if (flags[10]) {
                    refreshLayout();
                    flags[10] = false;
                }
                updatePlayerPosition();
                clampCamera(true);
                if ((timers[3] & 0xFF) != 0) {
                    // Screen shake
                    if ((counters[4] & 0xFF) == 0) {
                        // random.nextInt() % 3 lies in -2..2, so |dx| - 1 is -1, 0 or 1, and
                        // amount lies in -20..20; the offset lasts one frame because the next
                        // clampCamera(true) recentres.
                        int dx = random.nextInt() % 3;
                        int dy = random.nextInt() % 3;
                        int amount = random.nextInt() % 21;
                        cameraOffset[0] += ((dx >= 0 ? dx : -dx) - 1) * amount;
                        cameraOffset[1] += ((dy >= 0 ? dy : -dy) - 1) * amount;
                        clampCamera(false);
                        // A shake of 255 never counts down and runs until a script changes
                        // timers[3].
                        if ((timers[3] & 0xFF) != 255) {
                            --timers[3];
                        }
                        counters[4] = 0;
                    } else {
                        --counters[4];
                    }
                }

                // Text scrolling runs only while a bar or panel is shown; flags[9] asks for its
                // layout to be recomputed first.
                if (sceneState != 150) {
                    if (flags[9]) {
                        updateTextLayout();
                        flags[9] = false;
                    }

                    // Auto-scroll wraps once the position passes the content size, restarting at
                    // minus the viewport width (bars) or height; with width 206 the text re-enters
                    // at x = 208.
                    if (flags[14] && viewport[5] < viewport[4]) {
                        viewport[4] = (short) (-viewport[flags[13] ? 2 : 3]);
                    }

                    // One-line bars scroll 10 pixels per frame, the message bar 2.
                    if ((counters[5] & 0xFF) == 0) {
                        if (flags[14]) {
                            if (flags[13]) {
                                viewport[4] += 10;
                            } else {
                                viewport[4] += 2;
                            }
                        }
                        counters[5] = 0;
                    } else {
                        --counters[5];
                    }
                }

                // Each frame moves the screen translation by scrollStep in the directions of
                // scrollFlags, using the same masks as sprite movement.
                if ((timers[4] & 0xFF) != 0) {
                    --timers[4];
                    if ((scrollFlags & 0x83) != 0) {
                        cameraOffset[4] -= scrollStep & 0xFF;
                    }
                    if ((scrollFlags & 0x38) != 0) {
                        cameraOffset[4] += scrollStep & 0xFF;
                    }
                    if ((scrollFlags & 0xE0) != 0) {
                        cameraOffset[5] -= scrollStep & 0xFF;
                    }
                    if ((scrollFlags & 0x0E) != 0) {
                        cameraOffset[5] += scrollStep & 0xFF;
                    }
                    // Keeps the idle animation from starting during the transition.
                    counters[7] = 45;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the screen, then draws the room with bars or the full-screen text panel, the HUD, and
     * the loading or pause box on top.
     */
    public void drawFrame(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 208, 320);
        g.fillRect(0, 0, 208, 320);

        // The translation is applied once here; HUD and box drawing subtract cameraOffset[4] and
        // [5] to stay fixed on screen.
        if ((cameraOffset[4] | cameraOffset[5]) != 0) {
            g.translate(cameraOffset[4], cameraOffset[5]);
        }

        // States 166 and 167 cover the whole screen with the text panel, so the room isn't drawn.
        if (sceneState != 166 && sceneState != 167) {
            drawBackground(g);
            if (sceneState != 150) {
                drawToolbar(g);
            }

            switch (sceneState) {
                case 151:
                case 152:
                case 153:
                case 154:
                case 155:
                case 156:
                case 157:
                case 158:
                case 159:
                case 160:
                case 161:
                case 162:
                    drawMenu(g);
                    break;
                case 163:
                case 164:
                case 165:
                    drawTextList(g);
                    break;
                default:
                    break;
            }
        } else {
            drawTextPanel(g);
        }

        drawHud(g);

        // The loading box is drawn on the first frame after a room change, then flags[12] is
        // cleared.
        if (flags[12]) {
            drawBox(g, getText(131), 20, 20, 0, 16777215, new int[]{16775994, 12241988, 8433715, 3094793}, false);
            flags[12] = false;
        }

        if (confirmPending) {
            drawBox(g, getText(130) + " " + getText(120), 20, 20, 0, 16777215, new int[]{16775994, 12241988, 8433715, 3094793}, false);
        }
    }

    /**
     * Applies a key to the current scene state; stop tells whether the key is used up or kept for
     * repeating while held.
     */
    public void handleKey(int key) {
        boolean stop = true;
        // Key 0 pauses: the game screen is stopped, sounds released and the corner-tap buffer
        // cleared.
        if (key == Canvas.KEY_NUM0) {
            gameScreen.active = false;
            confirmPending = true;
            flags[5] = true;
            pendingKey = -1000;
            releaseAllSounds();
            codeBuffer = "XXXXXXXXXX";
            return;
        }
        switch (sceneState) {
            default:
                break;

            case 150:
                // Keys act in free movement only when the player isn't walking, input isn't
                // locked, no scroll transition is shown and no scene is waiting.
                if ((timers[0] & 0xFF) == 0 && !flags[19] && (cameraOffset[4] | cameraOffset[5]) == 0 && nextScene == 200) {
                    switch (key) {
                        default:
                            break;
                        // Select picks the sprite at the player's position and opens the verb bar;
                        // -10 comes from a tap on the player.
                        case -10:
                        case 13:
                        case Canvas.KEY_NUM5:
                            selectedItem = findStartIndex();
                            buildVerbList();
                            verbIndex = 0;
                            buildActionLabel();
                            flags[10] = true;
                            flags[9] = true;
                            resetScroll();
                            sceneState = 151;
                            flags[4] = true;
                            timers[1] = 6;
                            if (settings[0]) {
                                playSound(27);
                            }
                            break;
                        // Movement keys keep pendingKey so holding them walks step after step.
                        case -4:
                        case Canvas.KEY_NUM6:
                            stop = false;
                            flags[7] = true;
                            startMove(1);
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            stop = false;
                            flags[7] = true;
                            startMove(0);
                            break;
                    }
                    break;
                }
                return;

            // Verb bar: up/down/back close it, left/right move the selection, select runs the
            // verb.
            case 153:
                switch (key) {
                    default:
                        break;

                    case -10:
                    case -2:
                    case -1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8:
                        sceneState = 152;
                        nextScene = 200;
                        timers[1] = 0;
                        break;

                    case -4:
                    case Canvas.KEY_NUM6:
                        // Right wraps from the cancel slot, at verbList.length, back to 0.
                        if (verbIndex < verbList.length) {
                            verbIndex = (byte) (verbIndex + 1);
                        } else {
                            verbIndex = 0;
                        }
                        resetScroll();
                        flags[9] = true;
                        buildActionLabel();
                        break;

                    case -3:
                    case Canvas.KEY_NUM4:
                        if (verbIndex > 0) {
                            verbIndex = (byte) (verbIndex - 1);
                        } else {
                            verbIndex = (byte) verbList.length;
                        }
                        resetScroll();
                        flags[9] = true;
                        buildActionLabel();
                        break;

                    case 13:
                    case Canvas.KEY_NUM5:
                        // The cancel slot closes the bar, the use-item verb opens the inventory,
                        // any other verb runs selectItem.
                        if (verbIndex == verbList.length) {
                            sceneState = 152;
                            nextScene = 200;
                        } else if (verbList[verbIndex] == verbOffsets.length - 1) {
                            inventoryIndex = 0;
                            buildInventory();
                            flags[10] = true;
                            flags[9] = true;
                            sceneState = 152;
                            // With no items, or with flag 18 set, the use-item verb can't open the
                            // inventory and runs a fallback script.
                            if (inventory.length != 0 && !flags[18]) {
                                nextScene = 156;
                            } else {
                                nextScene = 200;
                                randomAction();
                            }
                        } else {
                            sceneState = 152;
                            nextScene = 200;
                            selectItem();
                        }
                        timers[1] = 0;
                        break;
                }
                break;

            // Inventory bar: up reopens the verb bar, down or back closes, select opens the item
            // menu for the chosen item.
            case 156:
                switch (key) {
                    default:
                        break;

                    case -10:
                    case -2:
                    case Canvas.KEY_NUM8:
                        nextScene = 200;
                        sceneState = 155;
                        timers[1] = 0;
                        flags[9] = true;
                        break;

                    case -4:
                    case Canvas.KEY_NUM6:
                        // Items run 0 to inventory.length - 1, then back and cancel, so the
                        // selection wraps after inventory.length + 1.
                        if (inventoryIndex < inventory.length + 1) {
                            inventoryIndex = (byte) (inventoryIndex + 1);
                        } else {
                            inventoryIndex = 0;
                        }
                        resetScroll();
                        buildTargetLabel();
                        flags[9] = true;
                        break;

                    case -3:
                    case Canvas.KEY_NUM4:
                        if (inventoryIndex > 0) {
                            inventoryIndex = (byte) (inventoryIndex - 1);
                        } else {
                            inventoryIndex = (byte) (inventory.length + 1);
                        }
                        resetScroll();
                        buildTargetLabel();
                        flags[9] = true;
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        nextScene = 153;
                        sceneState = 155;
                        timers[1] = 0;
                        flags[9] = true;
                        break;

                    case 13:
                    case Canvas.KEY_NUM5:
                        // Back (inventory.length) returns to the verb bar, cancel
                        // (inventory.length + 1) closes everything.
                        if (inventoryIndex == inventory.length) {
                            sceneState = 155;
                            nextScene = 153;
                        } else if (inventoryIndex == inventory.length + 1) {
                            sceneState = 155;
                            nextScene = 200;
                        } else {
                            subIndex = 0;
                            sceneState = 155;
                            nextScene = 159;
                        }
                        timers[1] = 0;
                        break;
                }
                break;

            // Item menu: options 0-4 are use with the selected sprite, combine, apply verb 0, back
            // to the inventory and cancel.
            case 159:
                switch (key) {
                    default:
                        break;

                    case -10:
                    case -2:
                    case Canvas.KEY_NUM8:
                        sceneState = 158;
                        flags[9] = true;
                        timers[1] = 0;
                        break;

                    case -4:
                    case Canvas.KEY_NUM6:
                        // Combine (option 1) is skipped in both directions when fewer than two
                        // items are held.
                        if (subIndex < 4) {
                            ++subIndex;
                            if (subIndex == 1 && inventory.length < 2) {
                                ++subIndex;
                            }
                        } else {
                            subIndex = 0;
                        }
                        buildMenuLabel();
                        resetScroll();
                        flags[9] = true;
                        break;

                    case -3:
                    case Canvas.KEY_NUM4:
                        if (subIndex > 0) {
                            --subIndex;
                            if (subIndex == 1 && inventory.length < 2) {
                                --subIndex;
                            }
                        } else {
                            subIndex = 4;
                        }
                        buildMenuLabel();
                        resetScroll();
                        flags[9] = true;
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        nextScene = 156;
                        sceneState = 158;
                        flags[9] = true;
                        timers[1] = 0;
                        break;

                    case 13:
                    case Canvas.KEY_NUM5:
                        // Every option closes the item menu through state 158, which opens the
                        // scene named by nextScene.
                        switch (subIndex) {
                            case 0:
                                nextScene = 200;
                                sceneState = 158;
                                selectItem();
                                break;
                            case 1:
                                combineIndex = (byte) (inventoryIndex == 0 ? 1 : 0);
                                nextScene = 162;
                                sceneState = 158;
                                break;
                            case 2:
                                nextScene = 200;
                                sceneState = 158;
                                // Applies verb 0 to the item itself by swapping in the item and a
                                // one-verb list around selectItem, then restoring them; flag 2
                                // reopens the inventory afterwards.
                                short saveSelectedItem = selectedItem;
                                byte saveVerbIndex = verbIndex;
                                byte[] saveVerbList = verbList;
                                selectedItem = inventory[inventoryIndex];
                                verbIndex = 0;
                                verbList = new byte[]{0};
                                selectItem();
                                selectedItem = saveSelectedItem;
                                verbIndex = saveVerbIndex;
                                verbList = saveVerbList;
                                flags[2] = true;
                                break;
                            case 3:
                                nextScene = 156;
                                sceneState = 158;
                                break;
                            case 4:
                                nextScene = 200;
                                sceneState = 158;
                                break;
                            default:
                                break;
                        }
                        timers[1] = 0;
                        break;
                }
                break;

            // Combine bar: the second item is chosen among the others, skipping the item already
            // picked.
            case 162:
                switch (key) {
                    default:
                        break;

                    case -10:
                    case -2:
                    case Canvas.KEY_NUM8:
                        sceneState = 161;
                        timers[1] = 0;
                        flags[9] = true;
                        break;

                    case -4:
                    case Canvas.KEY_NUM6:
                        // Moving right wraps at inventory.length + 2 and steps over
                        // inventoryIndex.
                        combineIndex = (byte) (combineIndex + 1);
                        if (combineIndex == inventory.length + 2) {
                            combineIndex = 0;
                        }
                        if (combineIndex == inventoryIndex) {
                            combineIndex = (byte) (combineIndex + 1);
                        }
                        buildCombineLabel();
                        flags[9] = true;
                        resetScroll();
                        break;

                    case -3:
                    case Canvas.KEY_NUM4:
                        combineIndex = (byte) (combineIndex - 1);
                        if (combineIndex == inventoryIndex) {
                            combineIndex = (byte) (combineIndex - 1);
                        }
                        if (combineIndex < 0) {
                            combineIndex = (byte) (inventory.length + 1);
                        }
                        buildCombineLabel();
                        flags[9] = true;
                        resetScroll();
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        nextScene = 159;
                        sceneState = 161;
                        timers[1] = 0;
                        flags[9] = true;
                        break;

                    case 13:
                    case Canvas.KEY_NUM5:
                        // Combining runs selectItem with the second item as the target; the
                        // use-item verb is still selected, so the first item is what is used.
                        if (combineIndex == inventory.length) {
                            nextScene = 159;
                            sceneState = 161;
                        } else if (combineIndex == inventory.length + 1) {
                            nextScene = 200;
                            sceneState = 161;
                        } else {
                            nextScene = 200;
                            sceneState = 161;
                            short saveSelectedItem = selectedItem;
                            selectedItem = inventory[combineIndex];
                            selectItem();
                            selectedItem = saveSelectedItem;
                        }
                        timers[1] = 0;
                        break;
                }
                break;

            // Message bar: only select closes it.
            case 165:
                switch (key) {
                    default:
                        break;

                    case 13:
                    case Canvas.KEY_NUM5:
                        sceneState = 164;
                        timers[1] = 0;
                        break;
                }
                break;

            // Text panel: up and down scroll 15 pixels while held, select closes it and resumes
            // the queue.
            case 166:
                switch (key) {
                    default:
                        break;

                    case -2:
                    case Canvas.KEY_NUM8:
                        viewport[4] += 15;
                        clampScroll();
                        stop = false;
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        viewport[4] -= 15;
                        clampScroll();
                        stop = false;
                        break;

                    case 13:
                    case Canvas.KEY_NUM5:
                        flags[10] = true;
                        lines = null;
                        sceneState = 150;
                        if (!flags[8]) {
                            eventQueue.removeElementAt(0);
                            eventQueue.removeElementAt(0);
                            eventQueue.removeElementAt(0);
                            eventQueue.removeElementAt(0);
                        } else {
                            flags[8] = false;
                        }
                        processQueue();
                        break;
                }
                break;

            // Dialogue menu: up and down move between options and scroll, select runs the
            // highlighted option.
            case 167:
                switch (key) {
                    default:
                        break;

                    case -2:
                    case Canvas.KEY_NUM8:
                        stop = false;
                        viewport[4] += 15;
                        clampScroll();
                        // Scrolling down highlights the next option once its whole height, or at
                        // least half the viewport height, is visible.
                        if (menuIndex < menuLines.length - 1) {
                            int optionHeight = menuLines[menuIndex + 1].length * lineHeight;
                            int shown = viewport[3] + viewport[4] - menuOffsets[menuIndex + 1];
                            if (shown >= optionHeight || shown >= viewport[3] >> 1) {
                                ++menuIndex;
                                stop = true;
                            }
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Up jumps to the previous option's top; at the first option it scrolls
                        // instead and repeats while held.
                        if (menuIndex > 0) {
                            --menuIndex;
                            viewport[4] = menuOffsets[menuIndex];
                        } else {
                            viewport[4] -= 15;
                            stop = false;
                        }
                        clampScroll();
                        break;
                    case 13:
                    case Canvas.KEY_NUM5:
                        // The first select only highlights option 0 and scrolls it to mid-screen.
                        if (menuIndex < 0) {
                            menuIndex = 0;
                            viewport[4] = (short) (menuOffsets[menuIndex] - viewport[3] / 2);
                            clampScroll();
                            break;
                        }
                        short script = menuData[menuIndex * 2 + 0];
                        short nextMenu = menuData[menuIndex * 2 + 1];
                        // menuData stores the next dialogue as a byte (255 for none) and the
                        // script as a short (-1 for none).
                        if (nextMenu != 255) {
                            lines = wrapText(getText(getDialogueField(nextMenu, 0, 0, 0)), font, 198);
                            buildMenuOptions(nextMenu);
                            nextScene = 167;
                        } else {
                            lines = null;
                        }
                        // The option's script is queued at the front so it runs before anything
                        // already waiting.
                        if (script != -1) {
                            flags[10] = true;
                            queueEvents(script, true);
                            processQueue();
                        }
                        // If a further dialogue was loaded and the script didn't replace
                        // nextScene, the menu stays open with the new text.
                        if (lines != null && nextScene == 167) {
                            flags[9] = true;
                            nextScene = 200;
                            menuIndex = -1;
                            resetScroll();
                            break;
                        }
                        // Otherwise the menu data is released and play returns to free movement.
                        lines = null;
                        menuData = null;
                        menuLines = null;
                        menuOffsets = null;
                        flags[10] = true;
                        sceneState = 150;
                        processQueue();
                        break;
                }
                break;
        }
        if (stop) {
            pendingKey = -1000;
        }
    }

    /**
     * Fills the map area with the room colour, draws sprites, map and player, and shows
     * images[106] while input is locked.
     */
    private static void drawBackground(Graphics g) {
        g.setColor(getAttribute(getPlayerField(0), 8, 0));
        g.setClip(0, 0, 208, 320);
        // Only the map area is filled; the margin around a small map keeps the black from
        // drawFrame.
        g.fillRect(-cameraOffset[0] + cameraOffset[2], -cameraOffset[1] + cameraOffset[3], viewSize[4], viewSize[5]);
        drawCharacters(g);
        if (flags[19] && !flags[12] && images[106] != null) {
            g.setClip(10 + cameraOffset[2] - cameraOffset[4], 10 + cameraOffset[3] - cameraOffset[5],
                    images[106].getWidth(), images[106].getHeight());
            g.drawImage(images[106], 10 + cameraOffset[2] - cameraOffset[4],
                    10 + cameraOffset[3] - cameraOffset[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws eight layers in order, so higher layers cover lower ones; the map tiles are drawn just
     * before layer 1.
     */
    private static void drawCharacters(Graphics g) {
        for (int layer = 0; layer < 8; ++layer) {
            if (layer == 1 && mapTiles != null) {
                drawMap(g);
            }
            drawSprites(g, layer);
            // Layer 0 is compared with -1, which the three-bit field never equals, so the player
            // is drawn only in layers 1-7.
            if (getPlayerField(101) == (layer == 0 ? -1 : layer)) {
                int frameHeight = images[getTagField(getPlayerField(3), 2, 1 + getPlayerField(4))].getHeight()
                        / getTagField(getPlayerField(3), 1, 0);
                g.setClip(0, 0, 208, 320);
                drawTile(g, getPlayerField(3), frameIndex & 0xFF, playerX - cameraOffset[0] + cameraOffset[2],
                        playerY + (viewSize[3] >> 1) - cameraOffset[1] + cameraOffset[3] - frameHeight);
                if ((timers[2] & 0xFF) != 0) {
                    // The arrow sits 7 pixels above the player's frame and is clamped to y 0.
                    int arrowY = playerY - cameraOffset[1] + cameraOffset[3] - frameHeight + (viewSize[3] >> 1) - 7
                            - images[getTagField(2, 2, 1)].getHeight() / getTagField(2, 1, 0);
                    g.setClip(0, 0, 208, 320);
                    drawTile(g, 2, arrowFrame & 0xFF, playerX - cameraOffset[0] + cameraOffset[2],
                            arrowY > 0 ? arrowY : 0);
                }
            }
        }
    }

    /**
     * Draws the visible tiles of the current map from its tile-set image.
     */
    private static void drawMap(Graphics g) {
        if (images[tileImage] == null) return;
        // tile is the map index of the first visible cell: column playRegion[0] of row
        // playRegion[2].
        int tile = playRegion[0] + playRegion[2] * viewSize[0];
        for (int row = playRegion[2]; row <= playRegion[3]; ++row) {
            for (int column = playRegion[0]; column <= playRegion[1]; ++column) {
                if ((mapTiles[tile] & 0xFF) != 255) {
                    g.setClip(0, 0, 208, 320);
                    g.clipRect(column * viewSize[2] - cameraOffset[0] + cameraOffset[2],
                            row * viewSize[3] - cameraOffset[1] + cameraOffset[3],
                            viewSize[2], viewSize[3]);
                    // The tile number selects a cell in the tile-set image: with tileCols 5, tile
                    // 13 is column 3, row 2, drawn shifted by 3 tile widths and 2 tile heights
                    // inside the clip.
                    g.drawImage(images[tileImage],
                            column * viewSize[2] - cameraOffset[0] - (mapTiles[tile] & 0xFF) % (tileCols & 0xFF) * viewSize[2] + cameraOffset[2],
                            row * viewSize[3] - cameraOffset[1] - (mapTiles[tile] & 0xFF) / (tileCols & 0xFF) * viewSize[3] + cameraOffset[3],
                            Graphics.TOP | Graphics.LEFT);
                }
                ++tile;
            }
            // Skips from the last visible column to the first visible one of the next row; with 30
            // columns and columns 12-25 visible, that adds 4 + 12.
            tile += (playRegion[1] < viewSize[0] ? viewSize[0] - playRegion[1] - 1 : 0) + (playRegion[0] > 0 ? playRegion[0] : 0);
        }
    }

    /**
     * Draws the visible sprites whose layer equals layerOrder at their tile positions.
     */
    private static void drawSprites(Graphics g, int layerOrder) {
        int spriteIndex = 0;
        while (spriteIndex < visibleSprites.length) {
            short sprite = visibleSprites[spriteIndex];
            if (getSpriteField(sprite, 102) == layerOrder) {
                int x = getSpriteField(sprite, 7) * viewSize[2] - cameraOffset[0] + cameraOffset[2];
                int y = getSpriteField(sprite, 8) * viewSize[3] - cameraOffset[1] + cameraOffset[3];
                // A moving sprite is drawn the fraction timer/interval of a tile back toward where
                // it came from; with interval 4 and timer 3, three quarters of a tile.
                for (int l1 = 0; l1 < activeEvents.length; ++l1) {
                    if (sprite == activeEvents[l1]) {
                        if ((eventFlags[l1] & 0x38) != 0) {
                            x -= (eventTimers[l1] & 0xFF) * viewSize[2] / (eventIntervals[l1] & 0xFF);
                        }
                        if ((eventFlags[l1] & 0x83) != 0) {
                            x += (eventTimers[l1] & 0xFF) * viewSize[2] / (eventIntervals[l1] & 0xFF);
                        }
                        if ((eventFlags[l1] & 0xE0) != 0) {
                            y += (eventTimers[l1] & 0xFF) * viewSize[3] / (eventIntervals[l1] & 0xFF);
                        }
                        if ((eventFlags[l1] & 0x0E) != 0) {
                            y -= (eventTimers[l1] & 0xFF) * viewSize[3] / (eventIntervals[l1] & 0xFF);
                        }
                    }
                }

                // Sprite 0 is offset like the player, using the player's frame height, so it lines
                // up where the player would stand.
                if (sprite == 0) {
                    y = y - images[getTagField(getPlayerField(3), 2, 1 + getPlayerField(4))].getHeight() /
                                getTagField(getPlayerField(3), 1, 0) + (viewSize[3] >> 1);
                }

                g.setClip(0, 0, 208, 320);
                g.clipRect(-cameraOffset[0] + cameraOffset[2],
                        -cameraOffset[1] + cameraOffset[3],
                        viewSize[4],
                        viewSize[5]);
                // Drawing is clipped to the map area so sprites don't spill into the margins.
                drawTile(g, getSpriteField(sprite, 0), getSpriteField(sprite, 1), x, y);
            }
            ++spriteIndex;
        }
    }

    /**
     * Draws the icon strip of the open bar, the highlight frame and the scrolling label.
     */
    private static void drawMenu(Graphics g) {
        int k = 0;
        int i1 = 0;
        int l2 = 0;
        int k1 = 0;
        // k is the number of entries, i1 the highlighted slot, and k1 = 1 marks the verb bar,
        // which has only a cancel slot after its entries.
        switch (sceneState) {
            case 151:
            case 152:
            case 153:
                k = verbList.length;
                i1 = verbIndex;
                k1 = 1;
                break;

            case 154:
            case 155:
            case 156:
                k = inventory.length;
                i1 = inventoryIndex;
                break;

            case 157:
            case 158:
            case 159:
                // With fewer than two items the combine option is hidden, so entries after it move
                // one slot left.
                if (inventory.length > 1) {
                    k = 3;
                    i1 = subIndex;
                    break;
                }
                k = 2;
                i1 = subIndex > 1 ? subIndex - 1 : subIndex;
                break;
            case 160:
            case 161:
            case 162:
                // The combine bar lists every item except the first one, so selections past it
                // move one slot left.
                k = inventory.length - 1;
                i1 = combineIndex > inventoryIndex ? combineIndex - 1 : combineIndex;
                break;
            default:
                break;
        }

        // Slots are 28 pixels wide; the strip scrolls to put the selection near x 90 without
        // leaving blank space at the end. With 10 verbs and selection 5, l1 = 50 and overflow =
        // 258 - 308 < 0, so the highlight is at x 90.
        int l1 = i1 * 28 - 90;
        int overflow = 208 + l1 - ((k + (k1 != 0 ? 1 : 2)) * 28);

        if (overflow > 0) {
            l1 -= overflow;
        }

        if (l1 < 0) {
            l1 = 0;
        }

        int j1 = 0;
        int k3;
        for (k3 = 0; k3 < k; ++k3) {
            switch (sceneState) {
                case 151:
                case 152:
                case 153:
                    l2 = getVerbField(verbList[j1], 0);
                    break;
                case 154:
                case 155:
                case 156:
                    l2 = getSpriteField(inventory[j1], 12);
                    break;
                case 157:
                case 158:
                case 159:
                    if (j1 == 1 && inventory.length < 2) {
                        ++j1;
                    }
                    switch (j1) {
                        case 0:
                            l2 = 2;
                            break;
                        case 1:
                            l2 = 3;
                            break;
                        case 2:
                            l2 = getVerbField(0, 0);
                            break;
                        case 3:
                            l2 = 0;
                            break;
                        case 4:
                            l2 = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 160:
                case 161:
                case 162:
                    if (j1 == inventoryIndex) {
                        ++j1;
                    }
                    l2 = getSpriteField(inventory[j1], 12);
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, 208, 320);
            // The strip sits at 352 - 10 * timers[1], so y 292 when fully open, the band
            // onPointerPress tests.
            drawTile(g, 1, l2, k3 * 28 - l1, 320 - (timers[1] & 0xFF) * 10 + 60 - 28);
            ++j1;
        }
        // Bars other than the verb bar get a back slot (frame 0) before the cancel slot (frame 1).
        if (k1 == 0) {
            g.setClip(0, 0, 208, 320);
            drawTile(g, 1, 0, k3 * 28 - l1, 320 - (timers[1] & 0xFF) * 10 + 60 - 28);
            ++j1;
            ++k3;
        }
        g.setClip(0, 0, 208, 320);
        drawTile(g, 1, 1, k3 * 28 - l1, 320 - (timers[1] & 0xFF) * 10 + 60 - 28);
        g.setClip(0, 0, 208, 320);
        drawTile(g, 1, 41, i1 * 28 - l1, 320 - (timers[1] & 0xFF) * 10 + 60 - 28);
        g.setClip(0, 0, 208, 320);
        g.clipRect(viewport[0], viewport[1], viewport[2], viewport[3]);
        g.setColor(16777215);
        // The label is drawn at x 2 - viewport[4] so auto-scroll moves it across the bar.
        g.drawString(textLine, 1 - viewport[4] + 1, viewport[1] + 6, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws only the lines inside the message bar's clip, from the first line at the scroll
     * position to one past the last that fits.
     */
    private static void drawTextList(Graphics g) {
        g.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
        byte first = (byte) (viewport[4] / lineHeight);
        byte last = (byte) (viewport[4] / lineHeight + viewport[3] / lineHeight + 1);
        byte from = first >= 0 ? first : 0;
        byte to = (byte) (last < lines.length ? last : lines.length - 1);
        for (int line = from; line <= to; ++line) {
            g.setColor(16777215);
            g.drawString(lines[line], 2, viewport[1] + 1 + line * lineHeight - viewport[4],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the title image, text lines and, in state 167, the options, from a starting y that
     * scrolls with viewport[4] or centres short content.
     */
    private static void drawTextPanel(Graphics g) {
        int k = 5 - viewport[4];

        // Content shorter than the viewport is centred vertically instead of scrolling.
        if (viewport[5] < viewport[3]) {
            k = (320 - viewport[5]) / 2;
        }

        g.setColor(0);
        g.setClip(0, 0, 208, 320);
        g.fillRect(0, 0, 208, 320);
        g.setClip(0, viewport[1], 208, viewport[3]);

        if ((titleImage & 0xFFFF) != 65535 && images[titleImage] != null) {
            int dim = images[titleImage].getHeight();
            if (k + dim > 0) {
                g.drawImage(images[titleImage], 104, k, Graphics.TOP | Graphics.HCENTER);
            }
            k += dim + 5;
        }

        // Lines above the top are skipped but still advance k, and drawing stops one line below
        // the bottom.
        for (int l = 0; l < lines.length && k <= viewport[3] + lineHeight; ++l) {
            if (k + lineHeight <= 0) {
                k += lineHeight;
                continue;
            }
            g.setColor(16777215);
            g.drawString(lines[l], 104, k, Graphics.TOP | Graphics.HCENTER);
            k += lineHeight;
        }

        // Options follow the text after a 5-pixel gap, with another gap after each; the
        // highlighted one uses a different colour.
        if (sceneState == 167) {
            k += 5;
            options:
            for (int i1 = 0; i1 < menuLines.length; ++i1) {
                String[] temp = menuLines[i1];
                for (int l = 0; l < temp.length; ++l) {
                    if (k > viewport[3] + lineHeight) {
                        break options;
                    }

                    if (k + lineHeight > 0) {
                        g.setColor(i1 == menuIndex ? 14540032 : 14483456);
                        g.drawString(temp[l], 104, k, Graphics.TOP | Graphics.HCENTER);
                    }
                    k += lineHeight;
                }
                k += 5;
            }
        }
        // Up and down arrows are frames 0 and 1 of images[58], shown only when there is content
        // above or below.
        if (viewport[5] > viewport[3] && images[58] != null) {
            // Scroll arrows
            if (viewport[4] > 0) {
                g.setClip(207 - images[58].getWidth() / 4, 1, images[58].getWidth() / 4, images[58].getHeight());
                g.drawImage(images[58], 207 - images[58].getWidth() / 4 - images[58].getWidth() / 4 * 0, 1, Graphics.TOP | Graphics.LEFT);
            }
            if (viewport[4] < viewport[5] - viewport[3]) {
                g.setClip(207 - images[58].getWidth() / 4,
                        319 - images[58].getHeight(),
                        images[58].getWidth() / 4,
                        images[58].getHeight());
                g.drawImage(images[58],
                        207 - images[58].getWidth() / 4 * 2,
                        319 - images[58].getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws text with a one-pixel outline in color4 at the four diagonals, then fills it in three
     * horizontal bands of color1 to color3.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int fontFlags, int color1, int color2, int color3, int color4, short[] clipRect) {
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        g.setColor(color4);
        g.drawString(text, x - 1, y - 1, fontFlags);
        g.drawString(text, x - 1, y + 1, fontFlags);
        g.drawString(text, x + 1, y + 1, fontFlags);
        g.drawString(text, x + 1, y - 1, fontFlags);
        // HCENTER anchoring is turned into a left x so the band clips line up with the text.
        if (fontFlags == (Graphics.HCENTER | Graphics.TOP)) {
            x -= textWidth(text, font) / 2;
        }
        // Three horizontal colour bands
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        // Each band is one third of the font height, and each draw starts from the full clip so
        // bands don't shrink each other.
        g.setColor(color1);
        g.clipRect(x, y, textWidth(text, font), font.getHeight() / 3);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        g.setColor(color2);
        g.clipRect(x, y + font.getHeight() / 3, textWidth(text, font), font.getHeight() / 3);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        g.setColor(color3);
        g.clipRect(x, y + 2 * (font.getHeight() / 3), textWidth(text, font), font.getHeight() / 3);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text of one or two lines (split at the first '\n') in a bordered box; without centred
     * the box pads the text by padX and padY.
     */
    private static void drawBox(Graphics g, String text, int padX, int padY, int fillColor, int borderColor, int[] colors, boolean centered) {
        String[] parts;
        int inset = 0;
        int height;
        int width;

        // A two-line text is measured by the line with more characters, and its height covers two
        // baselines plus the descent.
        if (text.indexOf('\n') == -1) {
            parts = new String[]{text};
            width = textWidth(parts[0], font);
            height = font.getBaselinePosition();
        } else {
            parts = new String[]{text.substring(0, text.indexOf('\n')), text.substring(text.indexOf('\n') + 1)};
            width = textWidth(parts[0].length() > parts[1].length() ? parts[0] : parts[1], font);
            height = font.getBaselinePosition() * 2 + (lineHeight - font.getBaselinePosition());
        }

        // With centred, padX becomes the box's distance from the screen edge: for padX 1 the box
        // runs from x 1 to about 206.
        if (centered) {
            padX = (208 - width >> 1) - padX;
            padY = (320 - height >> 1) - padY;
            inset = 1;
        }

        // Clip and positions subtract the scroll translation so the box stays fixed during
        // transitions.
        g.setClip(-cameraOffset[4], -cameraOffset[5], 208, 320);
        g.setColor(borderColor);
        g.drawRect((208 - width >> 1) - padX - cameraOffset[4], (320 - height >> 1) - padY - cameraOffset[5],
                (padX << 1) + width - inset, (padY << 1) + height - inset);
        g.setColor(fillColor);
        g.fillRect((208 - width >> 1) - padX - cameraOffset[4] + 1, (320 - height >> 1) - padY - cameraOffset[5] + 1,
                (padX << 1) + width - 1 - inset, (padY << 1) + height - 1 - inset);

        for (int i = 0; i < parts.length; ++i) {
            drawOutlinedText(g, parts[i], (208 - textWidth(parts[i], font) >> 1) - cameraOffset[4],
                    (320 - height >> 1) + i * lineHeight - cameraOffset[5], Graphics.TOP | Graphics.LEFT,
                    colors[0], colors[1], colors[2], colors[3],
                    new short[]{(short) (-cameraOffset[4]), (short) (-cameraOffset[5]), 208, 320});
        }
    }

    /**
     * Draws frame tileIndex of a tag whose frames are spread over several images of cols by rows
     * cells.
     */
    private static void drawTile(Graphics g, int imageTag, int tileIndex, int x, int y) {
        int cols = getTagField(imageTag, 0, 0);
        int rows = getTagField(imageTag, 1, 0);
        // With 4 columns and 2 rows (8 frames per image), frame 11 is in image 1 + 11 / 8 = 2,
        // cell 3, which is column 3, row 0.
        int image = getTagField(imageTag, 2, 1 + tileIndex / (cols * rows));
        if (images[image] == null) return;
        int width = images[image].getWidth() / cols;
        int height = images[image].getHeight() / rows;
        tileIndex %= cols * rows;
        g.clipRect(x, y, width, height);
        g.drawImage(images[image], x - width * (tileIndex % cols), y - height * (tileIndex / cols),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the toolbar background at 320 - 10 * timers[1], with a frame-0 strip across the width
     * and corner pieces from frames 1 and 2.
     */
    private static void drawToolbar(Graphics g) {
        if (images[94] == null) return;
        int k = 320 - (timers[1] & 0xFF) * 10;
        int l = images[94].getWidth() / 3;
        int l1 = images[94].getHeight();
        int j1 = 208 / l == 208 ? 208 / l : 208 / l + 1;

        g.setClip(0, 0, 208, 320);
        g.setColor(14518289);
        g.fillRect(0, k, 208, 68);
        for (int i1 = 0; i1 < j1; ++i1) {
            g.setClip(0, 0, 208, 320);
            g.clipRect(i1 * l, k - 8, l, l1);
            g.drawImage(images[94], i1 * l - l * 0, k - 8, Graphics.TOP | Graphics.LEFT);
        }

        // The two separator lines above the icon strip are left out for the message bar.
        if (sceneState != 165 && sceneState != 163 && sceneState != 164) {
            g.setClip(0, 0, 208, 320);
            g.setColor(8405000);
            g.drawRect(0, k + 60 - 28 - 1 - 2, 208 - 1, 0);
            g.setColor(10641418);
            g.drawRect(0, k + 60 - 28 - 1 - 1, 208 - 1, 0);
        }
        g.setClip(0, 0, 208, 320);
        g.clipRect(0, k - l1 - 8 + 1, l, l1);
        g.drawImage(images[94], 0 - l * 1, k - l1 - 8 + 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 208, 320);
        g.clipRect(208 - l, k - l1 - 8 + 1, l, l1);
        g.drawImage(images[94], 208 - l * 3, k - l1 - 8 + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the HUD icons at y 10 from the 4 by 2 frame grid of images[107], in the same boxes
     * onPointerPress tests.
     */
    private static void drawHud(Graphics g) {
        if (images[107] == null) return;
        int k = images[107].getWidth() / 4;
        int l = images[107].getHeight() / 2;
        short ox = cameraOffset[4];
        short oy = cameraOffset[5];

        // The icons at x 158 and 178 (pause and exit for onPointerPress) are always drawn; x 138
        // shows the select icon in free movement and another frame in open states.
        g.setClip(158 - ox, 10 - oy, 20, 20);
        g.drawImage(images[107], 158 - ox - k * 1, 10 - oy - l * 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(178 - ox, 10 - oy, 20, 20);
        g.drawImage(images[107], 178 - ox - k * 3, 10 - oy - l * 1, Graphics.TOP | Graphics.LEFT);

        if (sceneState == 150) {
            g.setClip(138 - ox, 10 - oy, 20, 20);
            g.drawImage(images[107], 138 - ox - k * 0, 10 - oy - l * 1, Graphics.TOP | Graphics.LEFT);
        } else if (sceneState == 153 || sceneState == 156 || sceneState == 159 || sceneState == 162 || sceneState == 165 || sceneState == 166 || sceneState == 167) {
            g.setClip(138 - ox, 10 - oy, 20, 20);
            g.drawImage(images[107], 138 - ox - k * 2, 10 - oy - l * 1, Graphics.TOP | Graphics.LEFT);
        }

        // The arrow pair at x 98 and 118 is drawn left/right where those keys act and up/down in
        // the dialogue menu.
        if (sceneState == 150 || sceneState == 153 || sceneState == 156 || sceneState == 159 || sceneState == 162) {
            g.setClip(98 - ox, 10 - oy, 20, 20);
            g.drawImage(images[107], 98 - ox - k * 0, 10 - oy - l * 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(118 - ox, 10 - oy, 20, 20);
            g.drawImage(images[107], 118 - ox - k * 1, 10 - oy - l * 0, Graphics.TOP | Graphics.LEFT);
        } else if (sceneState == 167) {
            g.setClip(98 - ox, 10 - oy, 20, 20);
            g.drawImage(images[107], 98 - ox - k * 2, 10 - oy - l * 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(118 - ox, 10 - oy, 20, 20);
            g.drawImage(images[107], 118 - ox - k * 3, 10 - oy - l * 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Resets all game state, loads and indexes the tables, and optionally applies the save and
     * runs enter triggers for the start position.
     */
    private void resetGame(boolean loadSaved, boolean startEvents) {
        // flags[11] survives the reset so images are not loaded again.
        if (flags[11]) {
            flags = new boolean[21];
            flags[11] = true;
        } else {
            flags = new boolean[21];
        }
        cameraOffset = new short[6];
        viewport = new short[10];
        viewSize = new short[6];
        visibleSprites = null;
        timers = new byte[8];
        counters = new byte[10];
        pendingKey = -1000;
        textLine = null;
        lines = null;
        menuLines = null;
        chapter = 0;
        sceneState = 150;
        nextScene = 200;
        selectedItem = -1;
        eventQueue = new Vector(0);
        verbIndex = 0;
        verbList = null;
        inventoryIndex = 0;
        inventory = null;
        subIndex = 0;
        combineIndex = 0;
        titleImage = -1;
        menuIndex = -1;
        menuData = null;
        menuOffsets = null;
        targetId = -1;
        activeEvents = new short[20];
        eventTimers = new byte[20];
        eventFlags = new byte[20];
        eventRepeats = new byte[20];
        eventIntervals = new byte[20];
        for (int k = 0; k < activeEvents.length; ++k) {
            activeEvents[k] = -1;
        }
        // Tables must be loaded before indexing, and the indices built before loadState, which
        // copies records by offset.
        loadTables();
        stateOffsets = buildIndex(0);
        mapOffsets = buildIndex(4);
        layoutOffsets = buildIndex(1);
        tagOffsets = buildIndex(5);
        // verbOffsets is built before triggerOffsets because buildIndex(3) reads its length.
        verbOffsets = buildIndex(6);
        triggerOffsets = buildIndex(3);
        scriptOffsets = buildIndex(7);
        dialogueOffsets = buildIndex(8);
        animationOffsets = buildIndex(9);
        chapterOffsets = buildIndex(10);
        if (loadSaved) {
            loadState();
        }
        // Runs the enter triggers of the starting position and starts their scripts.
        if (startEvents) {
            triggerEvents(1);
            processQueue();
        }
        // Layout, player position and camera are computed once so the first frame can be drawn.
        refreshLayout();
        updatePlayerPosition();
        clampCamera(true);
        counters[7] = 45;
        counters[9] = 15;
    }

    /**
     * Collects the verbs the selected sprite has triggers for, adding the use-item verb unless
     * flag 18 is set.
     */
    private static void buildVerbList() {
        byte[] temp = new byte[16];

        byte index = 0;
        // With nothing selected the list is verb 0 plus, without flag 18, the use-item verb.
        if ((selectedItem & 0xFFFF) == 65535) {
            if (flags[18]) {
                verbList = new byte[]{0};
            } else {
                verbList = new byte[]{0, (byte) (verbOffsets.length - 1)};
            }
            return;
        }

        int[] temp1, temp2;
        // One entry per matching trigger, so a verb used by several triggers appears several
        // times; the use-item verb is added once at the end.
        for (int i = 0; i < triggerOffsets.length; ++i) {
            temp1 = getTriggerArgs(i, 0);
            if (selectedItem == ((temp1[0] & 0xFF) << 8 | temp1[1] & 0xFF)) {
                temp2 = getTriggerArgs(i, 2);
                if (temp2[0] == verbOffsets.length - 1) {
                    continue;
                }
                temp[index++] = (byte) temp2[0];
            }
        }

        // With flag 18 and no matching trigger, verb 0 is offered so the list is never empty.
        if (flags[18]) {
            if (index == 0) {
                temp[index++] = 0;
            }
        } else {
            temp[index++] = (byte) (verbOffsets.length - 1);
        }

        verbList = new byte[index];
        System.arraycopy(temp, 0, verbList, 0, index);
    }

    /**
     * Lists every sprite whose bit 6 of byte 2 (field 101) is set, in sprite order.
     */
    private static void buildInventory() {
        short index = 0;
        short[] temp = new short[50];

        for (int i = 0; i < layoutOffsets.length; ++i) {
            if (getSpriteField(i, 101) == 1) {
                temp[index++] = (short) i;
            }
        }

        inventory = new short[index];
        System.arraycopy(temp, 0, inventory, 0, index);
    }

    /**
     * Returns the first sprite in the player's room whose span covers the player's position and
     * whose field 100 is 0, or -1.
     */
    private static short findStartIndex() {
        short k;
        for (k = 0; k < layoutOffsets.length; ++k) {
            if (getPlayerField(0) == getSpriteField(k, 4) &&
                        getPlayerField(1) >= getSpriteField(k, 5) &&
                        getPlayerField(1) <= getSpriteField(k, 5) - 1 + getSpriteField(k, 6) &&
                        getSpriteField(k, 100) == 0) {
                break;
            }
        }
        if (k == layoutOffsets.length) {
            k = -1;
        }
        return k;
    }

    /**
     * Builds the visible options of dialogue id: options with no script condition or whose script
     * conditions pass.
     */
    private static void buildMenuOptions(int id) {
        int size = getDialogueField(id, 1, 0, 0);
        short[] temp = new short[size * 2];
        byte count = 0;
        String[][] temp2 = new String[size][8];
        for (int k = 0; k < size; ++k) {
            // A script id of 65535 means no script, so the option is always shown; otherwise the
            // script's conditions decide.
            if (getDialogueField(id, 1, k + 1, 1) == 65535 || checkConditions(getDialogueField(id, 1, k + 1, 1))) {
                // Each option uses two menuData entries, so count / 2 is its line slot; with 3
                // options and the second hidden, menuData holds 4 values and menuLines 2.
                temp2[count / 2] = wrapText(getText(getDialogueField(id, 1, k + 1, 0)), font, 198);
                temp[count++] = (short) getDialogueField(id, 1, k + 1, 1);
                temp[count++] = (short) getDialogueField(id, 1, k + 1, 2);
            }
        }
        menuData = new short[count];
        System.arraycopy(temp, 0, menuData, 0, count);
        menuLines = new String[count / 2][8];
        System.arraycopy(temp2, 0, menuLines, 0, count / 2);
        menuOffsets = new short[menuLines.length];
    }

    /**
     * Places the player from its position and the row of its column, adding the rest of the
     * current step while walking.
     */
    private static void updatePlayerPosition() {
        int kx = getPlayerField(1);
        int ky = getAttribute(getPlayerField(0), 9, kx);
        int ks = getPlayerField(100) == 0 ? 1 : -1;
        playerX = (short) (kx * viewSize[2]);
        playerY = (short) (ky * viewSize[3]);

        if ((timers[0] & 0xFF) != 0) {
            // Interpolate towards the next step while walking
            playerX += ks * ((timers[0] & 0xFF) * viewSize[2] / 4);
            // With tile width 16 and timers[0] 3, the player is drawn 12 pixels back toward the
            // previous column, and moved vertically by the row difference in the same proportion.
            if (ky < getAttribute(getPlayerField(0), 9, kx + 1 * ks)) {
                playerY += (timers[0] & 0xFF) * viewSize[3] / 4 * (getAttribute(getPlayerField(0), 9, kx + 1 * ks) - ky);
            } else if (ky > getAttribute(getPlayerField(0), 9, kx + 1 * ks)) {
                playerY -= (timers[0] & 0xFF) * viewSize[3] / 4 * (ky - getAttribute(getPlayerField(0), 9, kx + 1 * ks));
            }
        }
    }

    /**
     * Picks the player's frame: facing gives frames 0-3 or 4-7, with overrides for idle, climbing,
     * facing a selected sprite and talking; the overrides apply only to character tag 0.
     */
    private static void updatePlayerFrame() {
        int kx = getPlayerField(1);
        int ky = getAttribute(getPlayerField(0), 9, kx);
        int ks = getPlayerField(100) == 0 ? 1 : -1;
        int i, j;

        if (getPlayerField(100) == 0) {
            i = 0;
            j = 3;
        } else {
            i = 4;
            j = 7;
        }

        frameIndex = (byte) i;
        if (getPlayerField(3) == 0 && flags[4]) {
            frameIndex = 12;
        }

        // Idle (not walking and no movement key held) animates only in free movement.
        if ((timers[0] & 0xFF) == 0 && (!flags[6] || !flags[7])) {
            // Idle animation
            if (getPlayerField(3) == 0) {
                if (sceneState == 150 && !flags[19]) {
                    // The idle wait counts 45 frames; below 15 the pose alternates 12 and 15 every
                    // two frames, and at 0 the idle pose is set and the wait restarts.
                    if ((counters[7] & 0xFF) < 15) {
                        frameIndex = (byte) ((timers[5] & 0xFF) % 2 == 0 ? 12 : 15);
                        if ((counters[6] & 0xFF) == 0) {
                            timers[5] = (byte) ((timers[5] & 0xFF) == 0 ? 1 : 0);
                            counters[6] = 1;
                        } else {
                            --counters[6];
                        }
                        if ((counters[7] & 0xFF) == 0) {
                            flags[4] = true;
                            counters[7] = 45;
                        } else {
                            --counters[7];
                        }
                    } else {
                        --counters[7];
                        if (flags[4]) {
                            frameIndex = 12;
                        }
                    }
                } else {
                    counters[7] = 45;
                }
            }
        } else {
            // Walking animation
            if (getPlayerField(3) == 0) {
                // A column at a different row uses the climb frames 8-9 or 10-11.
                if (ky < getAttribute(getPlayerField(0), 9, kx + 1 * ks)) {
                    i = 8;
                    j = 9;
                } else if (ky > getAttribute(getPlayerField(0), 9, kx + 1 * ks)) {
                    i = 10;
                    j = 11;
                }
                frameIndex = (byte) i;
            }
            // Walking adds the step counter and wraps into the range: facing 0 with timers[0] 4
            // gives 4, which wraps to 0.
            frameIndex += timers[0] & 0xFF;
            while (frameIndex > j) {
                frameIndex -= j - i + 1;
            }
            flags[4] = false;
            counters[7] = 45;
        }
        // A selected sprite on a higher layer turns the player to frame 10, on a lower layer to 8.
        if (getPlayerField(3) == 0 && (selectedItem & 0xFFFF) != 65535) {
            byte spriteLayer = (byte) getSpriteField(selectedItem, 102);
            byte playerLayer = (byte) getPlayerField(101);
            if (spriteLayer > playerLayer) {
                frameIndex = 10;
            } else if (spriteLayer < playerLayer) {
                frameIndex = 8;
            }
        }
        // In the message bar the talking timers alternate frame 12 with 14 or 13; timer 6 is
        // checked last, so it wins.
        if (getPlayerField(3) == 0 && (timers[7] & 0xFF) != 0 && (sceneState == 165 || sceneState == 163 || sceneState == 164)) {
            frameIndex = (byte) ((timers[7] & 0xFF) % 2 == 0 ? 12 : 14);
        }
        if (getPlayerField(3) == 0 && (timers[6] & 0xFF) != 0 && (sceneState == 165 || sceneState == 163 || sceneState == 164)) {
            frameIndex = (byte) ((timers[6] & 0xFF) % 2 == 0 ? 12 : 13);
        }
    }

    /**
     * Advances each visible sprite with an animation by one step per call, looping or stopping at
     * the end.
     */
    private static void updateNpcFrames() {
        int index = 0;
        while (index < visibleSprites.length) {
            short sprite = visibleSprites[index];
            int animation = getSpriteField(sprite, 9);
            if (animation == 255) {
                ++index;
                continue;
            }
            // At the last step, loop byte 0 stops the animation; otherwise the step counter
            // restarts at 0.
            if (getSpriteField(sprite, 10) == (animationData[animationOffsets[animation] + 1] & 0xFF)) {
                if ((animationData[animationOffsets[animation]] & 0xFF) == 0) {
                    ++index;
                    continue;
                }
                layoutData[layoutOffsets[sprite] + 10] = 0;
            }
            // The step counter is pre-incremented, so step 1 reads the first frame number after
            // the count byte.
            byte frame = (++layoutData[layoutOffsets[sprite] + 10]);
            layoutData[layoutOffsets[sprite] + 1] = animationData[animationOffsets[animation] + 1 + frame];
            ++index;
        }
    }

    /**
     * Moves a slot's sprite one tile in its direction and restarts its timer, or frees the slot
     * when no steps are left.
     */
    private static void tickTimer(int index) {
        if (eventRepeats[index] == 0) {
            activeEvents[index] = -1;
        } else {
            int dir_x = 0;
            int dir_y = 0;
            // Mask 0x83 moves left, 0x38 right, 0xE0 up and 0x0E down; the later test wins when
            // both of a pair are set.
            if ((eventFlags[index] & 0x83) != 0) {
                dir_x = -1;
            }
            if ((eventFlags[index] & 0x38) != 0) {
                dir_x = 1;
            }
            if ((eventFlags[index] & 0xE0) != 0) {
                dir_y = -1;
            }
            if ((eventFlags[index] & 0x0E) != 0) {
                dir_y = 1;
            }
            // Position field 5 follows the column so findStartIndex finds the sprite at its new
            // place.
            setSpriteValues(activeEvents[index], 7, new int[]{getSpriteField(activeEvents[index], 7) + dir_x});
            setSpriteValues(activeEvents[index], 8, new int[]{getSpriteField(activeEvents[index], 8) + dir_y});
            setSpriteValues(activeEvents[index], 5, new int[]{getSpriteField(activeEvents[index], 5) + dir_x});
            eventTimers[index] = eventIntervals[index];
            --eventRepeats[index];
        }
    }

    /**
     * Runs the triggers at the player's position: standing 1 fires enter scripts, 0 the leave
     * scripts of kind 2 triggers.
     */
    private void triggerEvents(int standing) {
        int count = getAttribute(getPlayerField(0), 10, 0);
        if (count == 0) return;
        int index;
        int[] temp;
        // Skips triggers marked done and those already in the requested standing state, so each
        // fires once per arrival or departure.
        for (int k = 1; k <= count; ++k) {
            if (getAttribute(getPlayerField(0), 100, k) == getPlayerField(1) &&
                        getAttribute(getPlayerField(0), 102, k) != 1 &&
                        getAttribute(getPlayerField(0), 103, k) != standing) {
                // Entering marks the trigger as stood on, makes kind 0 one-shot by setting its
                // done bit, and sets flags[3] to swallow the held key.
                if (standing == 1) {
                    setAttribute(getPlayerField(0), 103, new int[]{k, 1});
                    if (getAttribute(getPlayerField(0), 101, k) == 0) {
                        setAttribute(getPlayerField(0), 102, new int[]{k, 1});
                    }
                    index = getAttribute(getPlayerField(0), 104, k);
                    flags[3] = true;
                } else {
                    // Leaving clears the standing bit; only kind 2 has a leave script.
                    setAttribute(getPlayerField(0), 103, new int[]{k, 0});
                    if (getAttribute(getPlayerField(0), 101, k) != 2) {
                        continue;
                    }
                    index = getAttribute(getPlayerField(0), 105, k);
                }
                // Follows the script chain to the first script whose conditions pass; reaching
                // 0xFFFF ends the whole scan.
                while (!checkConditions(index)) {
                    temp = getEventArgs(index, 0, 0);
                    index = ((temp[0] & 0xFF) << 8) | (temp[1] & 0xFF);
                    if (index == 0xFFFF) {
                        return;
                    }
                }
                queueEvents((short) index, false);
            }
        }
    }

    /**
     * Centres the camera on the player when follow is set, clamped to the map, then computes the
     * visible tile range.
     */
    private static void clampCamera(boolean follow) {
        if (follow) {
            // With playerX 300 on a 480-pixel map the offset is 196, within 0..272; playerX 50
            // gives -54, clamped to 0.
            cameraOffset[0] = (short) (playerX - 104);
            cameraOffset[1] = (short) (playerY - 160);
            if (cameraOffset[0] < 0 || viewSize[4] <= 208) {
                cameraOffset[0] = 0;
            } else if (cameraOffset[0] > viewSize[4] - 208) {
                cameraOffset[0] = (short) (viewSize[4] - 208);
            }
            if (cameraOffset[1] < 0 || viewSize[5] <= 320) {
                cameraOffset[1] = 0;
            } else if (cameraOffset[1] > viewSize[5] - 320) {
                cameraOffset[1] = (short) (viewSize[5] - 320);
            }
        }
        // While shaking, the centring margin is taken off so the range covers the shifted view.
        if ((timers[3] & 0xFF) != 0) {
            playRegion[0] = (byte) ((cameraOffset[0] - cameraOffset[2]) / viewSize[2]);
            // 16-pixel tiles give 12 + (208 + 15) / 16 = 25 as the last column for first column
            // 12, before clamping.
            playRegion[1] = (byte) (playRegion[0] + (208 + (viewSize[2] - 1)) / viewSize[2]);
            playRegion[2] = (byte) ((cameraOffset[1] - cameraOffset[3]) / viewSize[3]);
            playRegion[3] = (byte) (playRegion[2] + (320 + (viewSize[3] - 1)) / viewSize[3]);
        } else {
            playRegion[0] = (byte) (cameraOffset[0] / viewSize[2]);
            playRegion[1] = (byte) (playRegion[0] + (208 + (viewSize[2] - 1)) / viewSize[2]);
            playRegion[2] = (byte) (cameraOffset[1] / viewSize[3]);
            playRegion[3] = (byte) (playRegion[2] + (320 + (viewSize[3] - 1)) / viewSize[3]);
        }
        // Clamps the range to the map so drawMap never reads outside mapTiles.
        playRegion[0] = playRegion[0] > 0 ? playRegion[0] : 0;
        playRegion[2] = playRegion[2] > 0 ? playRegion[2] : 0;
        playRegion[1] = playRegion[1] < viewSize[0] ? playRegion[1] : (byte) (viewSize[0] - 1);
        playRegion[3] = playRegion[3] < viewSize[1] ? playRegion[3] : (byte) (viewSize[1] - 1);
    }

    /**
     * Wraps text into lines no wider than maxWidth, breaking at spaces and punctuation and
     * honouring '\n'.
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        int textWidth = textWidth(text, font);
        // Returns a single blank line when the text has no width or a single character is wider
        // than maxWidth.
        if (maxWidth < maxCharWidth(text, font) || textWidth == 0) {
            return new String[]{" "};
        }
        // Break characters; the line may end after any of them.
        char[] chars = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '\"', '!'};
        String result = "";
        int lineWidth = 0;
        int breakPos = -1;
        int lineStart = 0;
        int lineCount = 0;
        int widthSinceBreak = 0;
        int overflowPos = -1;
        int lastFit = 0;

        for (int pos = 0; pos < text.length(); ++pos) {
            char c = text.charAt(pos);
            // A '\n' that fits ends the line, and a space right after it is skipped.
            if (c == '\n' && pos != text.length() - 1 && lineWidth <= maxWidth) {
                result = result + text.substring(lineStart, pos);
                result = result + "\n";
                ++lineCount;
                lineStart = pos + 1;
                if (text.charAt(pos + 1) == ' ' && pos + 1 != text.length() - 1) {
                    pos += 2;
                    lineStart = pos;
                }
                breakPos = -1;
                lineWidth = font.charWidth(text.charAt(pos));
                if (lineWidth <= maxWidth && overflowPos == -1) {
                    lastFit = pos;
                }
            } else {
                lineWidth += font.charWidth(c);
                if (overflowPos == -1) {
                    widthSinceBreak += font.charWidth(c);
                }
                if (lineWidth <= maxWidth && overflowPos == -1) {
                    lastFit = pos;
                }
                if (lineWidth > maxWidth && pos == text.length() - 1) {
                    overflowPos = pos;
                }
                // A line is cut when it passes twice maxWidth, overflows without a break point, or
                // reaches the break character after an overflow; it ends after the last break
                // point if the following word fits a line, else after the last character that
                // fitted.
                if (lineWidth > maxWidth << 1 || lineWidth > maxWidth && breakPos == -1 || overflowPos != -1) {
                    String s;
                    if (breakPos != -1) {
                        if (lineStart == breakPos) {
                            lastFit++;
                            s = result + text.substring(lineStart, lastFit);
                            lineStart = lastFit;
                            pos = lastFit;
                        } else if (breakPos < lineStart) {
                            s = result + text.substring(breakPos, lineStart);
                            breakPos++;
                        } else {
                            if (overflowPos != -1 && text.charAt(overflowPos) == ' ' && widthSinceBreak - font.charWidth(' ') <= maxWidth) {
                                widthSinceBreak -= font.charWidth(' ');
                            }
                            if (widthSinceBreak <= maxWidth) {
                                breakPos++;
                                s = result + text.substring(lineStart, breakPos);
                                lineStart = breakPos;
                                pos = breakPos;
                            } else {
                                lastFit++;
                                s = result + text.substring(lineStart, lastFit);
                                lineStart = lastFit;
                                pos = lastFit;
                            }
                        }
                        breakPos = -1;
                        overflowPos = -1;
                        lastFit = 0;
                        widthSinceBreak = 0;
                    } else {
                        s = result + text.substring(lineStart, pos);
                        lineStart = pos;
                    }
                    if (text.charAt(pos) == ' ' && pos != text.length() - 1) {
                        pos++;
                        lineStart = pos;
                    }
                    lineWidth = font.charWidth(text.charAt(pos));
                    if (lineWidth <= maxWidth && overflowPos == -1) {
                        lastFit = pos;
                    }
                    result = s + "\n";
                    ++lineCount;
                }
            }
            // Each break character seen while the line still fits becomes the new break point; one
            // seen after an overflow triggers the cut on the next character.
            if (pos != text.length() - 1) {
                // Remember the last place where a line may be broken
                for (int i = 0; i < chars.length; ++i) {
                    if (text.charAt(pos) == chars[i]) {
                        if (lineWidth <= maxWidth) {
                            if (text.charAt(pos) == '\n') {
                                breakPos = pos + 1;
                            } else {
                                breakPos = pos;
                            }
                            widthSinceBreak = 0;
                            overflowPos = -1;
                        } else if (breakPos != -1) {
                            overflowPos = pos;
                        }
                    }
                }
            }
            // The last character appends the rest of the text as the final line.
            if (pos == text.length() - 1) {
                String s = result + text.substring(lineStart, pos + 1);
                ++lineCount;
                result = s + "\n";
            }
        }
        // Splits the '\n'-separated result into exactly lineCount strings.
        String[] lines = new String[lineCount];
        int line = 0;
        int start = 0;
        for (int pos = 0; pos < result.length(); ++pos) {
            if (result.charAt(pos) == '\n' && line < lines.length) {
                lines[line] = result.substring(start, pos);
                start = pos + 1;
                ++line;
            }
        }
        return lines;
    }

    /**
     * Sums character widths; null counts as width 0.
     */
    public static int textWidth(String text, Font font) {
        int k = 0;
        if (text == null) {
            return 0;
        }
        for (int l = 0; l < text.length(); ++l) {
            k += font.charWidth(text.charAt(l));
        }
        return k;
    }

    /**
     * Widest single character in text, or 0 for null; wrapText uses it to reject widths no line
     * could meet.
     */
    public static int maxCharWidth(String text, Font font) {
        int k = 0;
        if (text == null) {
            return 0;
        }
        for (int l = 0; l < text.length(); ++l) {
            if (k < font.charWidth(text.charAt(l))) {
                k = font.charWidth(text.charAt(l));
            }
        }
        return k;
    }

    /**
     * Steps the player one position left (0) or right (1), or through that side's exit into the
     * next room.
     */
    private void startMove(int direction) {
        int inside;
        int step;
        int exitField;
        int entryField;

        // inside is 1 while the position is still above the left bound (field 0) or below the
        // right bound (field 1).
        if (direction == 0) {
            inside = getPlayerField(1) > getAttribute(getPlayerField(0), 0, 0) ? 1 : 0;
            step = -1;
            exitField = 2;
            entryField = 1;
        } else {
            inside = getPlayerField(1) < getAttribute(getPlayerField(0), 1, 0) ? 1 : 0;
            step = 1;
            exitField = 3;
            entryField = 0;
        }

        // Facing is set even when there is no exit, so the player turns toward the wall.
        setPlayerField(100, direction);

        // Leave triggers run at the old position, then timers[0] = 4 starts the step; enter
        // triggers run when it ends.
        if (inside != 0) {
            triggerEvents(0);
            setPlayerField(1, getPlayerField(1) + step);
            timers[0] = 4;
        } else {
            // Leave through the room exitField
            if (getAttribute(getPlayerField(0), exitField, 0) != 255) {
                // An exit of 255 means none; otherwise the player enters the new room at its
                // opposite bound, so leaving right puts it at the new room's left bound.
                triggerEvents(0);
                setPlayerField(0, getAttribute(getPlayerField(0), exitField, 0));
                setPlayerField(1, getAttribute(getPlayerField(0), entryField, 0));
                flags[10] = true;
                flags[12] = true;
                timers[2] = 0;
                // Room changes save unless autosave is off (flag 17) or input is locked (flag 19).
                if (!flags[17] && !flags[19]) {
                    saveState();
                }
                triggerEvents(1);
            }
            // Stops key-driven walking and swallows the key so the player doesn't walk on into the
            // new room.
            flags[7] = false;
            flags[3] = true;
            flags[4] = false;
            counters[7] = 45;
        }
    }

    /**
     * Starts text scrolling from 0 after a 10-frame pause held in counters[5].
     */
    private static void resetScroll() {
        viewport[4] = 0;
        counters[5] = 10;
    }

    /**
     * Keeps the scroll within 0 and content minus viewport height; content smaller than the
     * viewport clamps to 0.
     */
    private static void clampScroll() {
        if (viewport[4] > viewport[5] - viewport[3]) {
            viewport[4] = (short) (viewport[5] - viewport[3]);
        }
        if (viewport[4] < 0) {
            viewport[4] = 0;
        }
    }

    /**
     * Steps the bar height timers[1] up or down by one per frame, as counters[2] is reloaded with
     * 0.
     */
    private static void adjustSelection(boolean up) {
        if ((counters[2] & 0xFF) == 0) {
            if (up) {
                ++timers[1];
            } else {
                --timers[1];
            }
            counters[2] = 0;
        } else {
            --counters[2];
        }
    }

    /**
     * Returns true only when every condition of script id holds; a script with no conditions
     * passes.
     */
    private static boolean checkConditions(int id) {
        int count = getEventArgs(id, 1, 0)[0];
        for (int i = 1; i <= count; i++) {
            int[] args = getEventArgs(id, 1, i);
            switch (args[0]) {
                // Kind 0 compares a player header field with a value.
                case 0:
                    if (getPlayerField(args[1]) != args[2]) {
                        return false;
                    }
                    break;
                case 1:
                    switch (args[2]) {
                        // Kind 1 compares a room field: 8 as a 24-bit colour, 9 and 100-103 with a
                        // column or trigger index, others as a single byte.
                        case 8:
                            if (getAttribute(args[1], 8, 0) != ((args[3] & 0xFF) << 16) + ((args[4] & 0xFF) << 8 | args[5] & 0xFF)) {
                                return false;
                            }
                            continue;
                        case 9:
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                            if (getAttribute(args[1], args[2], args[3]) != args[4]) {
                                return false;
                            }
                            continue;
                        default:
                            if (getAttribute(args[1], args[2], 0) != args[3]) {
                                return false;
                            }
                            continue;
                    }
                // Kind 2 compares a sprite field: 13 as a 16-bit text id, others as one value.
                case 2:
                    switch (args[3]) {
                        case 13:
                            if (getSpriteField((args[1] & 0xFF) << 8 | args[2] & 0xFF, 13) != ((args[4] & 0xFF) << 8 | args[5] & 0xFF)) {
                                return false;
                            }
                            continue;
                        default:
                            if (getSpriteField((args[1] & 0xFF) << 8 | args[2] & 0xFF, args[3]) != args[4]) {
                                return false;
                            }
                            continue;
                    }
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Runs the script attached to the selected sprite and current verb, or a fallback script when
     * none applies; does nothing while input is locked.
     */
    private void selectItem() {
        if (flags[19]) {
            return;
        }
        short k = 0;
        if ((selectedItem & 0xFFFF) == 65535) {
            randomAction();
            return;
        }
        for (; k < triggerOffsets.length; k++) {
            int[] target = getTriggerArgs(k, 0);
            int[] action = getTriggerArgs(k, 2);
            // Matches target and verb; for the use-item verb the trigger's item has to be the
            // chosen item or 65535 for any item. The item is read only for that verb, so other
            // verbs never touch inventory.
            if (((target[0] & 0xFF) << 8 | target[1] & 0xFF) == selectedItem && action[0] == verbList[verbIndex]
                    && (verbList[verbIndex] != verbOffsets.length - 1
                    || ((action[1] & 0xFF) << 8 | action[2] & 0xFF) == inventory[inventoryIndex]
                    || ((action[1] & 0xFF) << 8 | action[2] & 0xFF) == 65535)) {
                break;
            }
        }
        if (k == triggerOffsets.length) {
            randomAction();
            return;
        }
        int[] script = getTriggerArgs(k, 1);
        int index = (script[0] & 0xFF) << 8 | script[1] & 0xFF;
        // Follows the chain to the first script whose conditions pass; running out of scripts
        // falls back to randomAction.
        while (index != 65535 && !checkConditions(index)) {
            int[] next = getEventArgs(index, 0, 0);
            index = (next[0] & 0xFF) << 8 | next[1] & 0xFF;
        }
        if (index == 65535) {
            randomAction();
        } else {
            queueEvents((short) index, false);
            processQueue();
        }
    }

    /**
     * Queues one entry per action of script; with first set, or when the head still has a delay,
     * they go to the front, else to the end.
     */
    private static void queueEvents(short script, boolean first) {
        int count = getEventArgs(script, 2, 0)[0];
        int position;
        if (!first && (eventQueue.size() <= 0 || (((Byte) eventQueue.elementAt(1)).byteValue() & 0xFF) == 0)) {
            position = eventQueue.size();
        } else {
            position = 0;
        }
        // Counting down while inserting at one position leaves the actions in order: for 3 actions
        // the entries read 1, 2, 3.
        for (; count > 0; count--) {
            eventQueue.insertElementAt(new Byte((byte) count), position);
            eventQueue.insertElementAt(new Short(script), position);
            eventQueue.insertElementAt(new Byte((byte) 0), position);
            eventQueue.insertElementAt(new Boolean(false), position);
        }
    }

    /**
     * Runs the head action once its delay is zero; actions that finish at once are popped and the
     * next one runs recursively, while waiting actions stay at the head until updateFrame or
     * handleKey pops them.
     */
    private synchronized void processQueue() {
        if (eventQueue.size() != 0 && (((Byte) eventQueue.elementAt(1)).byteValue() & 0xFF) == 0) {
            boolean remove = false;
            boolean next = false;
            int[] args = getEventArgs(((Short) eventQueue.elementAt(2)).shortValue(), 2, ((Byte) eventQueue.elementAt(3)).byteValue());
            // Message actions 7 and 20 wait while a bar is open unless a message is already
            // queued, leaving the head unstarted.
            if (args[0] == 7 && sceneState != 150 && nextScene != 165 || args[0] == 20 && sceneState != 150 && nextScene != 165) {
                return;
            }
            // Marks the head as started so updateFrame waits for it instead of calling
            // processQueue again.
            eventQueue.setElementAt(new Boolean(true), 0);
            switch (args[0]) {
                case 0:
                    // Action 0 sets or clears the input lock.
                    flags[19] = args[1] != 0;
                    flags[10] = true;
                    remove = true;
                    next = true;
                    break;
                case 1:
                    // Action 1 leaves the head in place; updateFrame walks the player to the
                    // position and pops it on arrival.
                    targetId = (byte) args[1];
                    break;
                case 2:
                    // Action 2 ends the game, deletes the save when its argument is 1, and returns
                    // without popping so the queue halts.
                    flags[20] = true;
                    if (args[1] == 1) {
                        deleteStore(1);
                    }
                    releaseAllSounds();
                    return;
                case 3:
                    // Action 3 shakes the screen; a finite shake also delays the next entry
                    // (element 5, the second entry's delay) by the same number of frames.
                    timers[3] = (byte) args[1];
                    remove = true;
                    if (eventQueue.size() > 4 && args[1] < 255) {
                        eventQueue.setElementAt(new Byte((byte) args[1]), 5);
                    }
                    break;
                case 4:
                    // Action 4 is a pause: it delays the next entry by args[1] frames.
                    remove = true;
                    if (eventQueue.size() > 4) {
                        eventQueue.setElementAt(new Byte((byte) args[1]), 5);
                    }
                    break;
                case 5:
                    // Action 5 plays a sound, or stops all sounds for 255.
                    if (args[1] == 255) {
                        releaseAllSounds();
                    } else if (settings[0]) {
                        playSound(args[1]);
                    }
                    remove = true;
                    next = true;
                    break;
                case 6:
                    remove = true;
                    next = true;
                    break;
                case 7:
                    // Action 7 shows a message bar; the head stays until the bar closes in state
                    // 164.
                    lines = wrapText(getText((args[1] & 0xFF) << 8 | args[2] & 0xFF), font, 204);
                    nextScene = 165;
                    break;
                case 8:
                    // Action 8 sets a player header field and applies what changes: the layout for
                    // room, tag or image changes, a save and loading frame for room changes, and
                    // enter triggers for room or position changes.
                    setPlayerField(args[1], args[2]);
                    if (args[1] == 3 || args[1] == 4) {
                        flags[10] = true;
                    }
                    if (args[1] == 0) {
                        flags[10] = true;
                        flags[12] = true;
                        timers[2] = 0;
                        if (!flags[17] && !flags[19]) {
                            saveState();
                        }
                    }
                    if (args[1] == 1 || args[1] == 0) {
                        counters[7] = 45;
                        triggerEvents(1);
                    }
                    if (args[1] == 100 || args[1] == 3) {
                        flags[4] = false;
                        counters[7] = 45;
                    }
                    remove = true;
                    next = true;
                    break;
                case 9:
                    // Action 9 shows the full-screen text panel with a title image; it stays at
                    // the head until the panel is closed.
                    lines = wrapText(getText((args[3] & 0xFF) << 8 | args[4] & 0xFF), font, 198);
                    titleImage = (short) ((args[1] & 0xFF) << 8 | args[2] & 0xFF);
                    nextScene = 166;
                    break;
                case 10:
                    // Action 10 opens a dialogue menu and is popped right away; the menu's own
                    // scripts run when an option is chosen.
                    lines = wrapText(getText(getDialogueField(args[3], 0, 0, 0)), font, 198);
                    titleImage = (short) ((args[1] & 0xFF) << 8 | args[2] & 0xFF);
                    buildMenuOptions(args[3]);
                    menuIndex = -1;
                    flags[10] = true;
                    remove = true;
                    nextScene = 167;
                    break;
                case 11: {
                    // Action 11 passes everything after the room id and field to setAttribute, so
                    // trigger and column fields get their index and value.
                    int[] values = new int[args.length - 3];
                    System.arraycopy(args, 3, values, 0, args.length - 3);
                    setAttribute(args[1], args[2], values);
                    if (args[2] == 4) {
                        flags[10] = true;
                    }
                    remove = true;
                    next = true;
                    break;
                }
                case 12: {
                    // Action 12 changes a sprite field and rebuilds the layout.
                    int[] values = new int[args.length - 4];
                    System.arraycopy(args, 4, values, 0, args.length - 4);
                    setSpriteValues((args[1] & 0xFF) << 8 | args[2] & 0xFF, args[3], values);
                    flags[10] = true;
                    remove = true;
                    next = true;
                    break;
                }
                case 13:
                    // Action 13 saves regardless of flags 17 and 19.
                    saveState();
                    remove = true;
                    next = true;
                    break;
                case 14:
                case 18:
                case 23: {
                    // Start a sprite movement in a free slot
                    int slot = 0;
                    // Actions 14, 18 and 23 start a sprite movement in the first free slot; with
                    // all 20 slots busy nothing moves.
                    while (slot < activeEvents.length) {
                        if ((activeEvents[slot] & 0xFFFF) != 65535) {
                            slot++;
                            continue;
                        }
                        activeEvents[slot] = (short) ((args[1] & 0xFF) << 8 | args[2] & 0xFF);
                        eventFlags[slot] = (byte) args[3];
                        eventRepeats[slot] = (byte) args[4];
                        eventIntervals[slot] = (byte) args[5];
                        eventTimers[slot] = 0;
                        break;
                    }
                    remove = true;
                    next = true;
                    // Actions 18 and 23 delay the next entry by steps times frames per step, so it
                    // waits for the movement to end; action 14 doesn't.
                    if (eventQueue.size() > 4 && args[0] != 14) {
                        eventQueue.setElementAt(new Byte((byte) (args[4] * args[5])), 5);
                    }
                    break;
                }
                case 15:
                    // Action 15 turns autosave off (flag 17) and action 16 sets flag 18, which
                    // changes the verb list and blocks the inventory.
                    flags[17] = args[1] != 0;
                    remove = true;
                    next = true;
                    break;
                case 16:
                    flags[18] = args[1] != 0;
                    remove = true;
                    next = true;
                    break;
                case 17: {
                    // Action 17 jumps: the first passing script in the chain replaces the current
                    // one at the queue, or nothing runs if none passes.
                    int index = (args[1] & 0xFF) << 8 | args[2] & 0xFF;
                    while (index != 65535 && !checkConditions(index)) {
                        int[] link = getEventArgs(index, 0, 0);
                        index = (link[0] & 0xFF) << 8 | link[1] & 0xFF;
                    }
                    eventQueue.removeElementAt(0);
                    eventQueue.removeElementAt(0);
                    eventQueue.removeElementAt(0);
                    eventQueue.removeElementAt(0);
                    if (index != 65535) {
                        queueEvents((short) index, false);
                    }
                    next = true;
                    break;
                }
                case 19:
                    // Scroll the whole screen in or out
                    scrollFlags = (byte) args[1];
                    // Vertical scrolls step 32 pixels over ceil(320 / 32) = 10 frames, horizontal
                    // ones 20 pixels over ceil(208 / 20) = 11.
                    if ((scrollFlags & 0x44) != 0) {
                        scrollStep = 32;
                        timers[4] = (byte) (320 / (scrollStep & 0xFF));
                        if ((timers[4] & 0xFF) * (scrollStep & 0xFF) < 320) {
                            timers[4]++;
                        }
                    } else {
                        scrollStep = 20;
                        timers[4] = (byte) (208 / (scrollStep & 0xFF));
                        if ((timers[4] & 0xFF) * (scrollStep & 0xFF) < 208) {
                            timers[4]++;
                        }
                    }
                    cameraOffset[4] = 0;
                    cameraOffset[5] = 0;
                    // Argument 0 scrolls out from the current view, with one extra step; otherwise
                    // the view starts a full screen away and scrolls in to 0.
                    if (args[2] == 0) {
                        timers[4]++;
                    } else {
                        if ((scrollFlags & 0x83) != 0) {
                            cameraOffset[4] = (short) ((timers[4] & 0xFF) * (scrollStep & 0xFF));
                        }
                        if ((scrollFlags & 0x38) != 0) {
                            cameraOffset[4] = (short) (-(timers[4] & 0xFF) * (scrollStep & 0xFF));
                        }
                        if ((scrollFlags & 0xE0) != 0) {
                            cameraOffset[5] = (short) ((timers[4] & 0xFF) * (scrollStep & 0xFF));
                        }
                        if ((scrollFlags & 0x0E) != 0) {
                            cameraOffset[5] = (short) (-(timers[4] & 0xFF) * (scrollStep & 0xFF));
                        }
                    }
                    remove = true;
                    if (eventQueue.size() > 4) {
                        // The next entry waits the whole transition.
                        eventQueue.setElementAt(new Byte(timers[4]), 5);
                    }
                    break;
                case 20: {
                    String s = getText((args[1] & 0xFF) << 8 | args[2] & 0xFF);
                    lines = wrapText(s, font, 204);
                    nextScene = 165;
                    // Action 20 is a message with the talking animation, lasting one tick per
                    // character up to 100.
                    timers[6] = (byte) (s.length() > 100 ? 100 : s.length());
                    break;
                }
                case 21:
                    // Action 21 sets the chapter, which changes what saveState writes.
                    chapter = (byte) args[1];
                    remove = true;
                    next = true;
                    break;
                case 22:
                    // Action 22 shows the arrow frame above the player for args[2] frames.
                    timers[2] = (byte) args[2];
                    arrowFrame = (byte) args[1];
                    flags[10] = true;
                    remove = true;
                    next = true;
                    break;
                case 24:
                    // Action 24 copies the player's room, position, row and layer into sprite 0
                    // and sets its field 100 and animation 255.
                    setSpriteValues(0, 4, new int[]{getPlayerField(0)});
                    setSpriteValues(0, 5, new int[]{getPlayerField(1)});
                    setSpriteValues(0, 7, new int[]{getPlayerField(1)});
                    setSpriteValues(0, 8, new int[]{getAttribute(getPlayerField(0), 9, getPlayerField(1))});
                    setSpriteValues(0, 102, new int[]{getPlayerField(101)});
                    setSpriteValues(0, 100, new int[]{1});
                    setSpriteValues(0, 9, new int[]{255});
                    remove = true;
                    next = true;
                    break;
                default:
                    break;
            }
            // Pops the four elements of the head entry.
            if (remove) {
                eventQueue.removeElementAt(0);
                eventQueue.removeElementAt(0);
                eventQueue.removeElementAt(0);
                eventQueue.removeElementAt(0);
            }
            if (next) {
                processQueue();
            }
        }
    }

    /**
     * Queues one of three fallback scripts: 0-2 for verb 0, 3-5 for the use-item verb with items
     * (flag 2 reopens the inventory), 9 for it without items, 6-8 for other verbs. A random -5
     * gives |-5 % 3| = 2.
     */
    private void randomAction() {
        int i = random.nextInt() % 3;
        short script = (short) (i < 0 ? -i : i);
        if (verbList[verbIndex] == verbOffsets.length - 1) {
            if (inventory.length == 0) {
                script = 9;
            } else {
                script += 3;
                flags[2] = true;
            }
        } else if (verbList[verbIndex] != 0) {
            script += 6;
        }
        // timers[7] = 1 starts the talking frames for the fallback message.
        timers[7] = 1;
        queueEvents(script, false);
        processQueue();
    }

    /**
     * Loads the current room's map and tile set, loads images on the first call, and sets the map
     * sizes and centring margins.
     */
    public static void refreshLayout() {
        int map = getAttribute(getPlayerField(0), 4, 0);
        int tileSet = getMapField(map, 0)[0] & 0xFF;
        boolean[] needed = new boolean[images.length];
        tileImage = (short) getTagField(tileSet, 2, 1);
        tileCols = (byte) getTagField(tileSet, 0, 0);
        mapTiles = getMapField(map, 1);
        // Marks images the current scene needs: tiles, visible sprites, the player, arrow,
        // toolbar, bar icons, panel arrows, title, lock and HUD.
        switch (screen) {
            case 9:
            case 11:
                if (sceneState != 167 && sceneState != 166) {
                    needed[tileImage] = true;
                    collectVisibleSprites(needed);
                    needed[getTagField(getPlayerField(3), 2, getPlayerField(4) + 1)] = true;
                    if ((timers[2] & 0xFF) != 0) {
                        needed[getTagField(2, 2, 1)] = true;
                    }
                    needed[94] = true;
                }
                switch (sceneState) {
                    case 151:
                    case 152:
                    case 153:
                    case 154:
                    case 155:
                    case 156:
                    case 157:
                    case 158:
                    case 159:
                    case 160:
                    case 161:
                    case 162:
                        needed[getTagField(1, 2, 1)] = true;
                        break;
                    case 166:
                    case 167:
                        needed[58] = true;
                        if ((titleImage & 0xFFFF) != 65535) {
                            needed[titleImage] = true;
                        }
                        break;
                    default:
                        break;
                }
                if (flags[19]) {
                    needed[106] = true;
                }
                needed[107] = true;
                break;
            default:
                break;
        }
        // The first call after start requests every image, so the whole /i resource is read once.
        if (!flags[11]) {
            for (int i = 0; i < images.length; i++) {
                needed[i] = true;
            }
            loadImages(needed);
            flags[11] = true;
        }
        // A missing tile image makes getWidth throw; the catch leaves the previous sizes in place.
        try {
            if (sceneState != 167 && sceneState != 166) {
                viewSize[2] = (short) (images[tileImage].getWidth() / (tileCols & 0xFF));
                viewSize[3] = (short) (images[tileImage].getHeight() / getTagField(tileSet, 1, 0));
                viewSize[0] = (short) getAttribute(getPlayerField(0), 6, 0);
                viewSize[1] = (short) getAttribute(getPlayerField(0), 5, 0);
                viewSize[4] = (short) (viewSize[2] * viewSize[0]);
                viewSize[5] = (short) (viewSize[3] * viewSize[1]);
                // A map narrower than 208 gets equal side margins: a 160-pixel map gets 24.
                cameraOffset[2] = viewSize[4] < 208 ? (short) ((208 - viewSize[4]) / 2) : (short) 0;
                cameraOffset[3] = viewSize[5] < 320 ? (short) ((320 - viewSize[5]) / 2) : (short) 0;
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Collects the drawable sprites of the player's room (tag set, field 100 clear) and marks the
     * image holding each one's frame.
     */
    private static void collectVisibleSprites(boolean[] needed) {
        int i = 0;
        int count = 0;
        short[] temp = new short[150];
        while (i < layoutOffsets.length) {
            if (getSpriteField(i, 4) == getPlayerField(0) && getSpriteField(i, 0) != 255 && getSpriteField(i, 100) != 1) {
                int tag = getSpriteField(i, 0);
                needed[getTagField(tag, 2, 1 + getSpriteField(i, 1) / (getTagField(tag, 0, 0) * getTagField(tag, 1, 0)))] = true;
                temp[count] = (short) i;
                count++;
            }
            i++;
        }
        visibleSprites = new short[count];
        System.arraycopy(temp, 0, visibleSprites, 0, count);
    }

    /**
     * Sets the text viewport and content size for the current bar or panel, and whether the text
     * auto-scrolls.
     */
    public static void updateTextLayout() {
        flags[14] = false;
        switch (sceneState) {
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
                // Bars use a 206 by 31 strip at the toolbar top; only the open bars auto-scroll a
                // label wider than 206.
                viewport[0] = 1;
                viewport[1] = (short) (320 - (timers[1] & 0xFF) * 10 + 1);
                viewport[2] = 206;
                viewport[3] = 31;
                flags[13] = true;
                viewport[5] = (short) textWidth(textLine, font);
                if (sceneState != 153 && sceneState != 156 && sceneState != 159 && sceneState != 162 || viewport[5] <= viewport[2]) {
                    break;
                }
                flags[14] = true;
                break;
            case 163:
            case 164:
            case 165:
                // The message bar is 58 pixels high and auto-scrolls only in state 165 when its
                // lines don't fit.
                viewport[0] = 1;
                viewport[1] = (short) (320 - (timers[1] & 0xFF) * 10 + 1);
                viewport[2] = 206;
                viewport[3] = 58;
                flags[13] = false;
                viewport[5] = (short) (lines.length * lineHeight);
                if (viewport[5] > viewport[3] && sceneState == 165) {
                    flags[14] = true;
                }
                break;
            case 166:
            case 167:
                // The panel is 198 by 310 at (5, 5); its content height adds the title image, and
                // for 167 the options with 5-pixel gaps.
                viewport[0] = 5;
                viewport[1] = 5;
                viewport[2] = 198;
                viewport[3] = 310;
                viewport[5] = (short) (lines.length * lineHeight + (sceneState == 166 ? 0 : 5));
                if ((titleImage & 0xFFFF) != 65535) {
                    viewport[5] += (short) (5 + images[titleImage].getHeight());
                }
                // Option offsets are recorded as the content grows; if the first option fits, it
                // is preselected.
                if (sceneState == 167) {
                    for (int i = 0; i < menuLines.length; i++) {
                        menuOffsets[i] = viewport[5];
                        viewport[5] += menuLines[i].length * lineHeight + (i < menuLines.length - 1 ? 5 : 0);
                    }
                    if (menuOffsets[0] + lineHeight <= viewport[3]) {
                        menuIndex = 0;
                        break;
                    }
                    menuIndex = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the needed images that aren't loaded yet, reading /i once up to the last one needed.
     */
    public static void loadImages(boolean[] needed) {
        InputStream stream = null;
        int last = -1;
        for (int i = 0; i < images.length; i++) {
            if (needed[i] && images[i] == null) {
                last = i;
            }
        }
        try {
            if (last >= 0) {
                stream = instance.getClass().getResourceAsStream("/i");
                if (stream != null) {
                    DataInputStream input = new DataInputStream(stream);
                    short[] sizes = readSizeTable(stream);
                    // /i holds a size table then the images back to back, so unwanted or loaded
                    // ones are skipped by size to stay in step.
                    for (int i = 0; i <= last && i < sizes.length; i++) {
                        if (needed[i] && images[i] == null) {
                            short size = sizes[i];
                            if (size > 0) {
                                byte[] data = new byte[size];
                                input.readFully(data, 0, size);
                                images[i] = Image.createImage(data, 0, size);
                            }
                        } else {
                            input.skipBytes(sizes[i]);
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads a big-endian count and that many big-endian sizes from the start of a resource.
     */
    public static short[] readSizeTable(InputStream stream) throws Exception {
        byte[] temp = new byte[2];
        DataInputStream input = new DataInputStream(stream);
        input.readFully(temp, 0, 2);
        short count = (short) (temp[0] << 8 & 0xFF00 | temp[1] & 0xFF);
        short[] sizes = new short[count];
        for (int i = 0; i < count; i++) {
            input.readFully(temp, 0, 2);
            sizes[i] = (short) (temp[0] << 8 & 0xFF00 | temp[1] & 0xFF);
        }
        return sizes;
    }

    /**
     * Returns the bytes of the row's resource in /s, found by skipping earlier entries by size;
     * sound id 28 skips entries 0-29 and reads entry 30.
     */
    public static InputStream openSoundStream(int idx) {
        InputStream stream = null;
        byte[] data = null;
        try {
            stream = instance.getClass().getResourceAsStream("/s");
            DataInputStream input = new DataInputStream(stream);
            short[] sizes = readSizeTable(stream);
            for (int i = 0; i < sizes.length; i++) {
                if (soundTable[idx][1] == i) {
                    data = new byte[sizes[i]];
                    input.readFully(data, 0, data.length);
                    break;
                }
                input.skipBytes(sizes[i]);
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return new ByteArrayInputStream(data);
    }

    /**
     * Builds the verb bar label: cancel text, verb plus sprite name, or the verb alone for no
     * selection or the use-item verb.
     */
    private static void buildActionLabel() {
        if (verbIndex == verbList.length) {
            textLine = getText(114);
        } else if ((selectedItem & 0xFFFF) != 65535 && (flags[18] || verbIndex != verbList.length - 1)) {
            textLine = getText(getVerbField(verbList[verbIndex], 1)) + " " + getText(getSpriteField(selectedItem, 13));
        } else {
            textLine = getText(getVerbField(verbList[verbIndex], 1));
        }
    }

    /**
     * Builds the inventory label: back text, cancel text or the item's name.
     */
    private static void buildTargetLabel() {
        if (inventoryIndex == inventory.length) {
            textLine = getText(115);
        } else if (inventoryIndex == inventory.length + 1) {
            textLine = getText(114);
        } else {
            textLine = getText(getSpriteField(inventory[inventoryIndex], 13));
        }
    }

    /**
     * Builds the item menu label for subIndex; option 0 adds the selected sprite's name when there
     * is one.
     */
    private static void buildMenuLabel() {
        String s;
        if ((selectedItem & 0xFFFF) != 65535) {
            s = " " + getText(47) + " " + getText(getSpriteField(selectedItem, 13));
        } else {
            s = "";
        }
        switch (subIndex) {
            case 0:
                textLine = getText(1018) + " " + getText(getSpriteField(inventory[inventoryIndex], 13)) + s;
                break;
            case 1:
                textLine = getText(1017) + " " + getText(getSpriteField(inventory[inventoryIndex], 13));
                break;
            case 2:
                textLine = getText(getVerbField(0, 1)) + " " + getText(getSpriteField(inventory[inventoryIndex], 13));
                break;
            case 3:
                textLine = getText(115);
                break;
            case 4:
                textLine = getText(114);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the combine label naming both items, or the back or cancel text.
     */
    private static void buildCombineLabel() {
        if (combineIndex == inventory.length) {
            textLine = getText(115);
        } else if (combineIndex == inventory.length + 1) {
            textLine = getText(114);
        } else {
            textLine = getText(48) + " " + getText(getSpriteField(inventory[inventoryIndex], 13)) + " " + getText(47)
                    + " " + getText(getSpriteField(inventory[combineIndex], 13));
        }
    }

    /**
     * Adds the corner tapped during pause to a ten-character buffer; a matching sequence resets to
     * a new game at room 0, position 1, and saves it.
     */
    private void enterCode(int x, int y) {
        // A matching sequence of corner taps restarts the game
        codeBuffer = codeBuffer.substring(1) + hitBoxCorner(x, y);
        // Clearing the buffer keeps the same taps from matching twice.
        if (codeBuffer.indexOf("1234231") != -1) {
            codeBuffer = "XXXXXXXXXX";
            resetGame(false, false);
            setPlayerField(100, 1);
            setPlayerField(1, 1);
            setPlayerField(0, 0);
            flags[10] = true;
            saveState();
        }
    }

    /**
     * Returns which corner of the pause box was tapped, within 7 pixels: 1 top-left, 2
     * bottom-left, 3 bottom-right, 4 top-right, 0 elsewhere.
     */
    private int hitBoxCorner(int x, int y) {
        String text = getText(130) + " " + getText(120);
        int width;
        int height;
        if (text.indexOf('\n') == -1) {
            width = textWidth(text, font);
            height = font.getBaselinePosition();
        } else {
            String[] parts = {text.substring(0, text.indexOf('\n')), text.substring(text.indexOf('\n') + 1)};
            width = textWidth(parts[0].length() > parts[1].length() ? parts[0] : parts[1], font);
            height = font.getBaselinePosition() * 2 + (lineHeight - font.getBaselinePosition());
        }
        // Geometry matches drawBox with 20-pixel padding, so the corners are where the box is
        // drawn.
        int left = (208 - width >> 1) - 20 - cameraOffset[4];
        int top = (320 - height >> 1) - 20 - cameraOffset[5];
        int right = left + 40 + width;
        int bottom = top + 40 + height;
        if (x >= left - 7 && x <= left + 7) {
            if (y >= top - 7 && y <= top + 7) {
                return 1;
            }
            if (y >= bottom - 7 && y <= bottom + 7) {
                return 2;
            }
        } else if (x >= right - 7 && x <= right + 7) {
            if (y >= bottom - 7 && y <= bottom + 7) {
                return 3;
            }
            if (y >= top - 7 && y <= top + 7) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Turns a tap into the key it stands for and returns 1 in every case.
     */
    public byte onPointerPress(int x, int y, int unused) {
        if (confirmPending) {
            enterCode(x, y);
        }
        // The HUD boxes at y 10-30 map to select (x 138-158), pause (158-178) and exit (178-198).
        if (x > 138 && x < 158 && y > 10 && y < 30) {
            onKeyPress(13);
            return 1;
        }
        if (x > 158 && x < 178 && y > 10 && y < 30) {
            onKeyPress(Canvas.KEY_NUM0);
            return 1;
        }
        if (x > 178 && x < 198 && y > 10 && y < 30) {
            onKeyPress(-12);
            return 1;
        }
        // Where left and right act, the boxes at x 98-138 send those keys.
        if (sceneState == 150 || sceneState == 153 || sceneState == 156 || sceneState == 159 || sceneState == 162) {
            if (x > 98 && x < 118 && y > 10 && y < 30) {
                onKeyPress(-3);
                return 1;
            }
            if (x > 118 && x < 138 && y > 10 && y < 30) {
                onKeyPress(-4);
                return 1;
            }
        }
        // In the dialogue menu the same boxes send up and down, and a tap on an option selects it.
        if (sceneState == 167) {
            if (x > 98 && x < 118 && y > 10 && y < 30) {
                onKeyPress(-1);
                return 1;
            }
            if (x > 118 && x < 138 && y > 10 && y < 30) {
                onKeyPress(-2);
                return 1;
            }
            // With a single option any tap selects it.
            if (menuLines.length == 1) {
                onKeyPress(13);
                return 1;
            }
            // Recomputes the layout drawTextPanel uses, so option bounds match what is drawn.
            int top = 5 - viewport[4];
            if (viewport[5] < viewport[3]) {
                top = (320 - viewport[5]) / 2;
            }
            if ((titleImage & 0xFFFF) != 65535 && images[titleImage] != null) {
                top += images[titleImage].getHeight() + 5;
            }
            for (int i = 0; i < lines.length; i++) {
                top += lineHeight;
            }
            top += 5;
            for (int i = 0; i < menuLines.length; i++) {
                int optionTop = top;
                int optionBottom = top;
                for (int j = 0; j < menuLines[i].length; j++) {
                    top += lineHeight;
                    optionBottom += lineHeight;
                }
                top += 5;
                if (y > optionTop && y < optionBottom) {
                    menuIndex = (byte) i;
                    onKeyPress(13);
                    return 1;
                }
            }
        }
        // In the verb bar a tap on the player above y 268 closes it, and a tap in the strip
        // selects that slot.
        if (sceneState == 153) {
            int left = playerX - cameraOffset[0] + cameraOffset[2];
            int width = images[getTagField(getPlayerField(3), 2, 1 + getPlayerField(4))].getWidth() / getTagField(getPlayerField(3), 0, 0);
            if (y < 268 && x >= left && x <= left + width) {
                onKeyPress(-10);
                return 1;
            }
            // Slot i covers i * 28 to i * 28 + 28 after the strip scroll; with scroll 50, a tap at
            // x 100 picks slot 5.
            if (y > 292 && y <= 320) {
                int scroll = verbIndex * 28 - 90;
                int overflow = 208 + scroll - ((verbList.length + 1) * 28);
                if (overflow > 0) {
                    scroll -= overflow;
                }
                if (scroll < 0) {
                    scroll = 0;
                }
                for (int i = scroll / 28; i < verbList.length + 1; i++) {
                    if (x + scroll > i * 28 && x + scroll < i * 28 + 28) {
                        verbIndex = (byte) i;
                        onKeyPress(13);
                        break;
                    }
                }
                return 1;
            }
        }
        if (sceneState == 156) {
            int left = playerX - cameraOffset[0] + cameraOffset[2];
            int width = images[getTagField(getPlayerField(3), 2, 1 + getPlayerField(4))].getWidth() / getTagField(getPlayerField(3), 0, 0);
            if (y < 268 && x >= left && x <= left + width) {
                onKeyPress(-10);
                return 1;
            }
            if (y > 292 && y <= 320) {
                int scroll = inventoryIndex * 28 - 90;
                int overflow = 208 + scroll - ((inventory.length + 2) * 28);
                if (overflow > 0) {
                    scroll -= overflow;
                }
                if (scroll < 0) {
                    scroll = 0;
                }
                for (int i = scroll / 28; i < inventory.length + 2; i++) {
                    if (x + scroll > i * 28 && x + scroll < i * 28 + 28) {
                        inventoryIndex = (byte) i;
                        onKeyPress(13);
                        break;
                    }
                }
                return 1;
            }
        }
        if (sceneState == 159) {
            int left = playerX - cameraOffset[0] + cameraOffset[2];
            int width = images[getTagField(getPlayerField(3), 2, 1 + getPlayerField(4))].getWidth() / getTagField(getPlayerField(3), 0, 0);
            if (y < 268 && x >= left && x <= left + width) {
                onKeyPress(-10);
                return 1;
            }
            if (y > 292 && y <= 320) {
                int count;
                int selected;
                if (inventory.length > 1) {
                    count = 3;
                    selected = subIndex;
                } else {
                    count = 2;
                    selected = subIndex > 1 ? subIndex - 1 : subIndex;
                }
                int scroll = selected * 28 - 90;
                int overflow = 208 + scroll - ((count + 2) * 28);
                if (overflow > 0) {
                    scroll -= overflow;
                }
                if (scroll < 0) {
                    scroll = 0;
                }
                for (int i = scroll / 28; i < count + 2; i++) {
                    // With the combine option hidden, strip slots from 1 on map to menu options
                    // one higher.
                    int entry = i >= 1 && inventory.length < 2 ? i + 1 : i;
                    if (x + scroll > i * 28 && x + scroll < i * 28 + 28) {
                        subIndex = (byte) entry;
                        onKeyPress(13);
                        break;
                    }
                }
                return 1;
            }
        }
        if (sceneState == 162) {
            int left = playerX - cameraOffset[0] + cameraOffset[2];
            int width = images[getTagField(getPlayerField(3), 2, 1 + getPlayerField(4))].getWidth() / getTagField(getPlayerField(3), 0, 0);
            if (y < 268 && x >= left && x <= left + width) {
                onKeyPress(-10);
                return 1;
            }
            if (y > 292 && y <= 320) {
                int count = inventory.length - 1;
                int scroll = (combineIndex > inventoryIndex ? combineIndex - 1 : combineIndex) * 28 - 90;
                int overflow = 208 + scroll - ((count + 2) * 28);
                if (overflow > 0) {
                    scroll -= overflow;
                }
                if (scroll < 0) {
                    scroll = 0;
                }
                for (int i = scroll / 28; i < count + 2; i++) {
                    // Slots from inventoryIndex on map to the next item, since the first item
                    // isn't listed.
                    int entry = i >= inventoryIndex ? i + 1 : i;
                    if (x + scroll > i * 28 && x + scroll < i * 28 + 28) {
                        combineIndex = (byte) entry;
                        onKeyPress(13);
                        break;
                    }
                }
                return 1;
            }
        }
        // In free movement a tap left of the player walks left, on the player selects, right of it
        // walks right.
        if (sceneState == 150) {
            int left = playerX - cameraOffset[0] + cameraOffset[2];
            int width = images[getTagField(getPlayerField(3), 2, 1 + getPlayerField(4))].getWidth() / getTagField(getPlayerField(3), 0, 0);
            if (x < left) {
                onKeyPress(-3);
                return 1;
            }
            if (x >= left && x <= left + width) {
                onKeyPress(-10);
                return 1;
            }
            if (x > left + width) {
                onKeyPress(-4);
                return 1;
            }
        }
        // In the message bar and text panel any other tap acts as select.
        if (sceneState != 165 && sceneState != 166) {
            return 1;
        }
        onKeyPress(13);
        return 1;
    }

    /**
     * The MIDlet's constructor
     */
    public Adventure() {
        // instance is set first because loadLanguage and initPlayers reach resources through it;
        // screen -1 makes startApp open the first screen once.
        instance = this;
        loadLanguage("en");
        screen = -1;
        sceneState = 200;
        stateStore = new Vector();
        settings = readFlags(1, 2);
        initPlayers();
    }

    /**
     * Shows the current screen, building it from commandTable except for the game screen, then
     * adds screen-specific content and starts a pending load thread.
     */
    private void showScreen() {
        Displayable displayable = null;
        Thread thread = null;
        // A load shows screen 11; the thread starts only after that screen is current.
        if (loadPending) {
            thread = new LoadingThread(this);
            screen = 11;
            displayable = createScreen(screen);
            ((GameScreen) displayable).initCanvas(false, true);
        } else if (screen != 9) {
            displayable = createScreen(screen);
        }
        switch (screen) {
            case 1:
                ((GameScreen) displayable).initCanvas(true, true);
                break;
            case 2:
                ((GameScreen) displayable).initCanvas(true, true);
                // The splash plays sound 28 when either sound option is on.
                if (!settings[0] && !settings[1]) {
                    break;
                }
                playSound(28);
                break;
            case 4:
                // The sound choice preselects the saved option; leaveScreen writes the choice
                // back.
                soundChoice = new ChoiceGroup(getText(1015), ChoiceGroup.EXCLUSIVE, new String[]{getText(69), getText(41), getText(127)}, null);
                if (settings[0]) {
                    soundChoice.setSelectedIndex(0, true);
                } else if (settings[1]) {
                    soundChoice.setSelectedIndex(1, true);
                } else {
                    soundChoice.setSelectedIndex(2, true);
                }
                form.append(soundChoice);
                break;
            case 6:
                form.append(getText(101));
                break;
            case 7:
                form.append(getText(118) + ":" + "\n" + getText(53) + "\n"
                        + "\n" + getText(121) + ":" + "\n" + getText(56) + "\n"
                        + "\n" + getText(123) + ":" + "\n" + getText(137) + "\n"
                        + "\n" + getText(117) + ":" + "\n" + getText(133) + "\n"
                        + "\n" + getText(119) + ":" + "\n" + getText(135) + "\n"
                        + "\n" + getText(122) + ":" + "\n" + getText(132) + "\n"
                        + "\n" + getText(44) + ":" + "\n" + getText(54) + "\n" + "\n"
                        + getText(43) + ":" + "\n" + getText(134) + "\n" + "\n"
                        + getText(45) + ":" + "\n" + getText(136) + "\n" + "\n"
                        + getText(120) + ":" + "\n" + getText(55) + "\n" + "\n"
                        + getText(116) + ":" + "\n" + getText(46) + "\n");
                break;
            case 8: {
                // Builds the about text from two characters of a fixed stamp string, two text
                // entries and the MIDlet-Version property.
                char[] cs = "12/05/05 16:29:08".toCharArray();
                form.append("(c) 20" + cs[6] + cs[7] + ",\n"
                        + getText(1019) + "\n" + getText(38) + "\n"
                        + this.getAppProperty("MIDlet-Version") + "\n\n");
                break;
            }
            case 9:
                // The game screen is created once and reused; leaving through command 8 clears it
                // so the next game builds a new one.
                if (gameScreen == null) {
                    gameScreen = (GameScreen) createScreen(screen);
                    gameScreen.initCanvas(true, true);
                    gameScreen.resumable = true;
                    if (gameScreen.needsResume) {
                        gameOver = false;
                    }
                }
                // sceneState 200 marks a fresh session, which starts in free movement.
                if (sceneState == 200) {
                    sceneState = 150;
                }
                // While paused, the game screen is shown but stays inactive until key 0.
                if (!confirmPending) {
                    if (settings[1]) {
                        playSound(31);
                    }
                    gameScreen.active = true;
                }
                displayable = gameScreen;
                break;
            case 10:
                form.append(getText(39));
                break;
            case 15:
                form.append(getText(67) + "\n" + getText(39));
                break;
            default:
                break;
        }
        if (displayable != null) {
            // Restore the remembered list selection
            if (displayable instanceof List && (lastCommand >> 4 & 0xF) == 1 && ((List) displayable).size() > 0) {
                // Restores the implicit list's last selection, clamped to the last entry.
                int index = getStoredState(screen);
                if (index >= ((List) displayable).size()) {
                    index = ((List) displayable).size() - 1;
                }
                try {
                    ((List) displayable).setSelectedIndex(index, true);
                } catch (Exception e) {
                }
            }
            // currentDisplayable is updated with setCurrent so commandAction accepts events only
            // from this screen.
            Display.getDisplay(instance).setCurrent(displayable);
            currentDisplayable = displayable;
        }
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * Saves what the old screen needs before it is replaced: the sound choice and an implicit
     * list's selection.
     */
    private void leaveScreen() {
        switch (screen) {
            case 4: {
                // Option 0 sets settings[0], option 1 settings[1], option 2 neither; with both
                // off, sounds are released.
                int selectedIndex = soundChoice.getSelectedIndex();
                settings[0] = selectedIndex == 0;
                settings[1] = selectedIndex == 1;
                if (!settings[0] && !settings[1]) {
                    releaseAllSounds();
                }
                writeFlags(settings, 1);
                break;
            }
            default:
                break;
        }
        // Clears the form or list fields so createScreen's append rows don't reach the previous
        // screen.
        switch (lastCommand & 0xF) {
            case 1:
                form = null;
                break;
            case 2:
                if ((lastCommand >> 4 & 0xF) == 1) {
                    storeState(screen, choiceList.getSelectedIndex());
                }
                choiceList = null;
                choiceIds = null;
                break;
            default:
                break;
        }
    }

    /**
     * Runs a command code: bit 10 jumps to the screen in the low 10 bits, other codes exit, start,
     * continue or leave a game.
     */
    public void handleCommand(int command, boolean back) {
        if ((command & 0x400) != 0) {
            goToScreen(command & 0x3FF);
            return;
        }
        switch (command & 0x3FF) {
            case 1:
                destroyApp(true);
                break;
            // With a save present, code 2 goes to screen 14 instead of starting; code 13 deletes
            // the save and starts a new game.
            case 2:
                if (hasStore(1)) {
                    goToScreen(14);
                    break;
                }
                resumeSaved = false;
                confirmPending = false;
                startLoading(9, true);
                break;
            case 5:
                resumeSaved = true;
                confirmPending = false;
                startLoading(9, true);
                break;
            // Leaving the game stops and drops the game screen and resets sceneState to 200, so
            // the next session starts fresh.
            case 8:
                gameScreen.active = false;
                gameScreen.running = false;
                gameScreen = null;
                sceneState = 200;
                goToScreen(3);
                break;
            case 13:
                deleteStore(1);
                resumeSaved = false;
                confirmPending = false;
                startLoading(9, true);
                break;
            default:
                break;
        }
    }

    /**
     * Package-level access for other classes to sound state, player preparation, resetGame and the
     * load fields.
     */
    static byte[][] getSoundTable() {
        return soundTable;
    }

    static int getCurrentSoundIndex() {
        return currentSoundIndex;
    }

    static void startPreparedPlayer(int idx) {
        startPlayer(idx);
    }

    static void preparePlayerAt(int idx) {
        preparePlayer(idx);
    }

    static void callResetGame(Adventure adventure, boolean loadSaved, boolean startEvents) {
        adventure.resetGame(loadSaved, startEvents);
    }

    static boolean setLoadPending(boolean pending) {
        loadPending = pending;
        return pending;
    }

    static int getLoadTarget() {
        return loadTarget;
    }

    static int setLoadTarget(int target) {
        loadTarget = target;
        return target;
    }
}
