import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet in the headless emulator once per test class (each class has its own JVM) and
 * waits for the title. Keys go to the real GameCanvas; its own run loop paints and ticks.
 */
public abstract class GameHarness {

    protected static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        if (game != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return GMIDlet.instance != null && Display.getDisplay(GMIDlet.instance).getCurrent() instanceof GameCanvas;
            }
        });
        game = (GameCanvas) Display.getDisplay(GMIDlet.instance).getCurrent();
        waitForScreen(10);
    }

    protected interface Condition {
        boolean holds();
    }

    protected static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId + ")");
            }
            Thread.sleep(20);
        }
    }

    protected static void waitForScreen(final int screenId) throws InterruptedException {
        waitFor("screen " + screenId, new Condition() {
            public boolean holds() {
                return GameCanvas.screenId == screenId;
            }
        });
    }

    /** Lets the run loop go through n more ticks (each ticks the actors and paints once). */
    protected static void ticks(int n) throws InterruptedException {
        final long until = GameCanvas.currentTime + n;
        waitFor(n + " ticks", new Condition() {
            public boolean holds() {
                return GameCanvas.currentTime >= until;
            }
        });
    }

    /**
     * Writes data as the game's record (record 1 of the store shenfa_mm, as saveRecord keeps it: 41
     * bytes, the level, then the four leaderboard rows of 10 values).
     */
    protected static void storeRecord(byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("shenfa_mm", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** The game's record as stored (record 1 of shenfa_mm). */
    protected static byte[] storedRecord() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("shenfa_mm", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * Fills the board so that no triangle matches: columns alternate two colours down their rows,
     * 0 and 1 in the even columns, 2 and 3 in the odd ones.
     */
    protected static void boardWithoutMatches() {
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < GameCanvas.board[col].length; row++) {
                GameCanvas.board[col][row] = row % 2 != col % 2 ? -1 : col % 2 * 2 + row / 2 % 2;
            }
        }
    }

    /** Presses and releases a key, then lets a few paints see it. */
    protected static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        ticks(3);
    }
}
