/*
 * Drives the running game through the emulator by key presses, in name order: the music prompt,
 * the main menu and its items, the leaderboard before and after a stored record, the help and
 * about scrolling, the volume and finally the exit. State carries over between tests: the
 * recording player put into slot 8 by the first test is read by the later ones. System.err is
 * copied into errors, so assertShows can fail when a paint threw after a given mark. key presses
 * and releases a key, then waits on paints, which follows currentTime with a wall-clock limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The music prompt (music on), the main menu and the screens it opens, the leaderboard from the
 * mode menu, and the exit, which ends the game and so runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness implements Keys {

    /** Stands in for the slot-8 MIDI player (the menus' music) and records the level it is given. */
    static final class RecordingPlayer implements Player, VolumeControl {
        /**
         * start, stop, deallocate and close move the state as the tests read it: STARTED after
         * start, CLOSED after close.
         */
        volatile int state = REALIZED;
        /**
         * Stays -1 until setLevel is called, then holds the last level given.
         */
        volatile int level = -1;

        public void realize() {}
        public void prefetch() {}
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { state = REALIZED; }
        public void close() { state = CLOSED; }
        public long setMediaTime(long t) { return t; }
        public long getMediaTime() { return 0; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "audio/midi"; }
        public void setLoopCount(int count) {}
        public void addPlayerListener(PlayerListener listener) {}
        public void removePlayerListener(PlayerListener listener) {}
        public Control[] getControls() { return new Control[] {this}; }
        /**
         * Only the short name "VolumeControl" returns this object; any other string gets null.
         */
        public Control getControl(String type) { return "VolumeControl".equals(type) ? this : null; }
        public void setMute(boolean mute) {}
        public boolean isMuted() { return false; }
        public int setLevel(int l) { level = l; return l; }
        public int getLevel() { return level; }
    }

    /** What has been written to System.err since the watch was set: the emulator prints there what a paint throws. */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @BeforeClass
    public static void watchPaints() {
        // Keeps a second run from wrapping the stream that is already a Tee.
        if (System.err instanceof Tee) {
            return;
        }
        System.setErr(new Tee(System.err));
    }

    private static final class Tee extends PrintStream {
        Tee(OutputStream out) {
            // The true argument turns on auto-flush, so the copied output also reaches the console
            // without waiting.
            super(out, true);
        }

        public void write(byte[] b, int off, int len) {
            // Locked because the paint thread writes here while the test thread reads size and
            // bytes.
            synchronized (errors) {
                errors.write(b, off, len);
            }
            super.write(b, off, len);
        }

        public void write(int b) {
            synchronized (errors) {
                errors.write(b);
            }
            super.write(b);
        }
    }

    /** Lets the run loop paint about n times; on screen 20, where currentTime stands still, waits for the time of them. */
    static void paints(int n) throws InterruptedException {
        // Ends when game time has moved n units or at a wall-clock limit of 100 ms per paint plus
        // 200 ms. For n = 4 the limit is 600 ms, and on screen 20 it is the limit that ends the
        // wait.
        long until = GameCanvas.currentTime + n;
        long end = System.currentTimeMillis() + 100L * n + 200;
        while (GameCanvas.currentTime < until && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key as a user would, then lets a few paints see it. */
    static void key(int code) throws InterruptedException {
        // Both events come from the test thread at once, with no paint between them.
        game.keyPressed(code);
        game.keyReleased(code);
        paints(3);
    }

    /** Waits for the screen, lets its own paints run and fails if one of them threw. */
    static void assertShows(int screenId) throws InterruptedException {
        waitForScreen(screenId);
        int mark;
        synchronized (errors) {
            // Marks the log size so that only output written during this screen's paints is
            // searched.
            mark = errors.size();
        }
        paints(4);
        assertEquals(screenId, GameCanvas.screenId);
        String since;
        synchronized (errors) {
            byte[] all = errors.toByteArray();
            since = new String(all, mark, all.length - mark);
        }
        // Takes the last frame naming the game's paint, cuts the text at the end of that line, and
        // walks back over tab-led frame lines to the exception's header. For example, a
        // NullPointerException line followed by two "\tat" frames gives a message joining all
        // three lines.
        int at = since.lastIndexOf("GameCanvas.paint(");
        if (at >= 0) {
            // The exception's own line and its frames down to the game's paint.
            int end = since.indexOf('\n', at);
            String[] lines = since.substring(0, end < 0 ? since.length() : end).split("\n");
            int header = lines.length - 1;
            while (header > 0 && lines[header].startsWith("\t")) {
                header--;
            }
            StringBuilder trace = new StringBuilder();
            for (int i = header; i < lines.length; i++) {
                trace.append(' ').append(lines[i].trim());
            }
            throw new AssertionError("the paint of screen " + screenId + " threw" + trace);
        }
    }

    /** From the main menu, walks right to item. */
    static void walkMainMenuTo(int item) throws InterruptedException {
        assertShows(5);
        // The menu wraps over six items, so six RIGHT presses reach any item; the assert fails if
        // none does.
        for (int i = 0; i < 6 && GameCanvas.mainMenuIndex != item; i++) {
            key(RIGHT);
        }
        assertEquals(item, GameCanvas.mainMenuIndex);
    }

    /** From the main menu, walks right to item and selects it. */
    static void openMainMenuItem(int item) throws InterruptedException {
        walkMainMenuTo(item);
        key(SELECT);
    }

    /**
     * Shared across the tests: placed in slot 8 by the first test and read by b, f and g.
     */
    static final RecordingPlayer menuMusic = new RecordingPlayer();

    @Test
    public void a_leftSoftKeyOnTheMusicPromptTurnsMusicOn() throws Exception {
        // Relies on the launch state: the music prompt is up and no track has played.
        assertTrue(GameCanvas.askMusic);
        assertEquals(-1, GameCanvas.currentTrack);
        key(LEFT_SOFT);
        assertFalse(GameCanvas.askMusic);
        // The prompt's left soft key sets the volume step 11, which the volume test shows to be
        // one of 0, 11, 22, 33 and 44.
        assertEquals(11, GameCanvas.volumeLevel);
        assertShows(10);
        // The title's own music, track 6, starts.
        waitFor("the title music", new Condition() {
            public boolean holds() {
                return GameCanvas.currentTrack == 6;
            }
        });
        assertEquals(Player.STARTED, GameCanvas.midiPlayers[6].getState());
        // Put in after the title music starts, so the music the menus start afterwards plays on
        // the recorder.
        GameCanvas.midiPlayers[8] = menuMusic;
        key(LEFT_SOFT);
        assertShows(5);
    }

    @Test
    public void b_mainMenuWrapsAndOpensItsItems() throws Exception {
        assertShows(5);
        assertEquals(0, GameCanvas.mainMenuIndex);
        key(LEFT);
        // LEFT from item 0 wraps to the last item, 5.
        assertEquals(5, GameCanvas.mainMenuIndex);
        key(RIGHT);
        assertEquals(0, GameCanvas.mainMenuIndex);
        for (int i = 1; i <= 6; i++) {
            key(RIGHT);
            assertEquals(i % 6, GameCanvas.mainMenuIndex);
        }
        // Each item but exit opens its screen, and the right soft key comes back.
        int[][] itemScreen = {{0, 17}, {1, 16}, {2, 8}, {4, 9}, {5, 7}};
        // Item 3, exit, is left out because it ends the game; the last test covers it.
        for (int[] is : itemScreen) {
            openMainMenuItem(is[0]);
            assertShows(is[1]);
            key(RIGHT_SOFT);
            assertShows(5);
        }
        // The menus play track 8 at the prompt's volume: (4 - 11 / 11) * 35 + 1.
        assertEquals(8, GameCanvas.currentTrack);
        assertEquals(Player.STARTED, menuMusic.state);
        assertEquals(106, menuMusic.level);
    }

    static short[][] copy(short[][] table) {
        // Copies each row, so the defaults compared later do not depend on whether the game writes
        // into the same row arrays.
        short[][] c = new short[table.length][];
        for (int i = 0; i < table.length; i++) {
            c[i] = table[i].clone();
        }
        return c;
    }

    /** Main menu item 0, then item 2 of the mode menu. */
    void openLeaderboard() throws InterruptedException {
        openMainMenuItem(0);
        assertShows(17);
        key(RIGHT);
        key(RIGHT);
        // The mode cursor must start at 0 for two RIGHT presses to land on item 2.
        assertEquals(2, GameCanvas.modeCursor);
        key(SELECT);
        assertShows(21);
    }

    @Test
    public void c_leaderboardShowsTheDefaultsThenTheStoredRows() throws Exception {
        short[][] defaults = copy(GameCanvas.rankTable);
        openLeaderboard();
        for (int i = 0; i < 4; i++) {
            // The rows are compared as text, so one message shows the whole row on failure.
            assertEquals(java.util.Arrays.toString(defaults[i]), java.util.Arrays.toString(GameCanvas.rankTable[i]));
        }
        key(LEFT_SOFT);
        assertShows(5);

        // A stored record: level 4, then four rows of portrait, score in three parts and six letters.
        byte[] data = new byte[41];
        data[0] = 4;
        String[] names = {"ALICE ", "BOB   ", "CAROL ", "DAN   "};
        int[] scores = {93412, 7701, 512, 9};
        for (int r = 0; r < 4; r++) {
            // Row r takes ten bytes from 1 + 10r. Its score is split into parts of at most 99, so
            // each fits a byte. For 93412 the parts are 9, 34 and 12.
            data[1 + r * 10] = (byte) (3 * r);
            data[2 + r * 10] = (byte) (scores[r] / 10000);
            data[3 + r * 10] = (byte) (scores[r] % 10000 / 100);
            data[4 + r * 10] = (byte) (scores[r] % 100);
            for (int c = 0; c < 6; c++) {
                data[5 + r * 10 + c] = (byte) names[r].charAt(c);
            }
        }
        storeRecord(data);

        openLeaderboard();
        for (int r = 0; r < 4; r++) {
            short[] row = GameCanvas.rankTable[r];
            assertEquals(3 * r, row[0]);
            // Reassembles the parts: 9 * 10000 + 34 * 100 + 12 = 93412.
            assertEquals(scores[r], row[1] * 10000 + row[2] * 100 + row[3]);
            StringBuffer name = new StringBuffer();
            for (int c = 4; c < 10; c++) {
                name.append((char) row[c]);
            }
            // The names are padded with spaces to six letters, so they compare whole.
            assertEquals(names[r], name.toString());
        }
        // The record's first byte also sets the level.
        assertEquals(4, GameCanvas.level);
        key(LEFT_SOFT);
        assertShows(5);
    }

    /** Up and down scroll a text page by 18 within its bounds; the right soft key goes back. */
    static void checkScrolling(int screenId, int item, String field, int lowest) throws Exception {
        // Reads the page's public static scroll field by name; getInt(null) works because the
        // field is static.
        java.lang.reflect.Field scroll = GameCanvas.class.getField(field);
        openMainMenuItem(item);
        assertShows(screenId);
        assertEquals(0, scroll.getInt(null));
        key(UP);
        // UP at the top stays at 0, so scrolling never goes above the start.
        assertEquals(0, scroll.getInt(null));
        key(DOWN);
        assertEquals(-18, scroll.getInt(null));
        ticks(2);
        // After two ticks, the drawn offset sits at 70 plus the field, here 52.
        assertEquals(70 - 18, GameCanvas.textScrollY);
        key(DOWN);
        key(UP);
        assertEquals(-18, scroll.getInt(null));
        // Forty DOWN presses go past either page's end, so the scroll must stop at its lowest
        // value.
        for (int i = 0; i < 40; i++) {
            key(DOWN);
        }
        assertEquals(lowest, scroll.getInt(null));
        assertShows(screenId);
        key(RIGHT_SOFT);
        assertShows(5);
        // Leaving the page resets its scroll to 0.
        assertEquals(0, scroll.getInt(null));
    }

    @Test
    public void d_helpScrollsAndGoesBack() throws Exception {
        // Help stops at -468, which is 26 steps of 18.
        checkScrolling(8, 2, "helpScroll", -468);
    }

    @Test
    public void e_aboutScrollsAndGoesBack() throws Exception {
        // About stops at -108, which is 6 steps of 18.
        checkScrolling(9, 4, "aboutScroll", -108);
    }

    @Test
    public void f_volumeLevelReachesThePlayer() throws Exception {
        openMainMenuItem(5);
        assertShows(7);
        assertEquals(11, GameCanvas.volumeLevel);
        assertEquals(8, GameCanvas.currentTrack);
        // Down lowers the music: the level the player gets is (4 - volumeLevel / 11) * 35 + 1.
        int[] levels = {141, 106, 71, 36, 1};
        // Starting from 11, three DOWN presses give 22, 33 and 44. levels[v / 11] gives the player
        // 71, 36 and then 1.
        for (int v = 22; v <= 44; v += 11) {
            key(DOWN);
            assertEquals(v, GameCanvas.volumeLevel);
            assertEquals(levels[v / 11], menuMusic.level);
        }
        key(DOWN);
        // DOWN at 44 stays at 44, the upper bound.
        assertEquals(44, GameCanvas.volumeLevel);
        ticks(2);
        assertFalse("44 turns the music off", GameCanvas.audioReady);
        // Each UP press resets the player's level and turns audioReady back on, down to 0.
        for (int v = 33; v >= 0; v -= 11) {
            key(UP);
            assertEquals(v, GameCanvas.volumeLevel);
            assertEquals(levels[v / 11], menuMusic.level);
            assertTrue(GameCanvas.audioReady);
        }
        key(UP);
        // UP at 0 stays at 0, the lower bound.
        assertEquals(0, GameCanvas.volumeLevel);
        assertShows(7);
        key(RIGHT_SOFT);
        assertShows(5);
        assertEquals(8, GameCanvas.currentTrack);
        assertEquals(Player.STARTED, menuMusic.state);
    }

    @Test
    public void g_exitEndsTheGameThreadStopsTheMusicAndDestroysTheMIDlet() throws Exception {
        Thread gameThread = null;
        // Finds the game thread as the thread with a GameCanvas.run frame on its stack.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    gameThread = e.getKey();
                }
            }
        }
        assertNotNull("the game thread", gameThread);
        assertEquals(8, GameCanvas.currentTrack);
        Player music = GameCanvas.midiPlayers[8];
        assertSame(menuMusic, music);
        assertSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());

        walkMainMenuTo(3);
        // Pressed without key(), since key waits on paints from a loop that is about to end.
        game.keyPressed(SELECT);
        game.keyReleased(SELECT);
        // Waits up to ten seconds for the run loop to return.
        gameThread.join(10000);
        assertFalse("the game thread ends", gameThread.isAlive());
        assertEquals(Player.CLOSED, menuMusic.state);
        assertNull(GameCanvas.midiPlayers);
        assertNotSame("the MIDlet is destroyed and the emulator's launcher takes over", GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}

/** The key codes that keyPressed receives. */
interface Keys {
    /**
     * Soft keys, select and the four directions, as negative codes.
     */
    int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
}
