import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStoreException;

/**
 * What the story tests share: the keys that open a story game, a board of known colours, and a
 * watch on the log, since the emulator prints a paint's exception and goes on with the next paint.
 */
public abstract class StoryHarness extends GameHarness {

    private static final StringBuffer errors = new StringBuffer();
    private static int checkedUpTo;

    static {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                errors.append((char) b);
            }

            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                errors.append(new String(b, off, len));
            }
        }, true));
    }

    /** Fails when a paint or a tick of the game threw since the last check. */
    protected static void assertNoGameException(String during) {
        String log = errors.substring(checkedUpTo);
        checkedUpTo = errors.length();
        int at = log.indexOf("\tat GameCanvas.");
        if (at >= 0) {
            int start = log.lastIndexOf("Exception", at);
            start = Math.max(0, log.lastIndexOf('\n', Math.max(0, start)) + 1);
            fail("the game threw during " + during + ":\n" + log.substring(start, Math.min(log.length(), at + 200)));
        }
    }

    /**
     * Waits as GameHarness does, but reads the condition between two paints (a paint that is half
     * done can show a board that looks idle while its next clear is about to start), and fails at
     * once when the game throws meanwhile.
     */
    protected static void waitFor(final String what, final Condition condition) throws InterruptedException {
        final boolean[] holds = new boolean[1];
        final Runnable check = new Runnable() {
            public void run() {
                holds[0] = condition.holds();
            }
        };
        GameHarness.waitFor(what, new Condition() {
            public boolean holds() {
                assertNoGameException("the wait for " + what);
                try {
                    betweenPaints(check);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return holds[0];
            }
        });
    }

    protected static void waitForScreen(final int screenId) throws InterruptedException {
        waitFor("screen " + screenId, new Condition() {
            public boolean holds() {
                return GameCanvas.screenId == screenId;
            }
        });
    }

    /**
     * Runs r on the emulator's event thread, between two paints, where the phone delivers its key
     * events too: what r changes is never seen half done by a paint.
     */
    protected static void betweenPaints(final Runnable r) throws InterruptedException {
        final Object lock = new Object();
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(GMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + 60000;
        synchronized (lock) {
            while (!done[0]) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the event thread did not run the call");
                }
                lock.wait(100);
            }
        }
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        }
        if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    /** Presses and releases a key as the phone does, between two paints, then lets 3 paints see it. */
    protected static void press(final int key) throws InterruptedException {
        betweenPaints(new Runnable() {
            public void run() {
                game.keyPressed(key);
                game.keyReleased(key);
            }
        });
        ticks(3);
    }

    /**
     * Between two paints: the board without matches (boardWithoutMatches), then each {column, row,
     * value} of cells.
     */
    protected static void setBoard(final int[]... cells) throws InterruptedException {
        betweenPaints(new Runnable() {
            public void run() {
                boardWithoutMatches();
                for (int[] cell : cells) {
                    GameCanvas.board[cell[0]][cell[1]] = cell[2];
                }
            }
        });
    }

    /**
     * With a stone at (col, row): turns the trio under the cursor at the start, whose three colours
     * are found nowhere else so that no turn matches, six times, which spends the countdown.
     */
    protected static void spendTheCountdownBesideAStone(int col, int row) throws InterruptedException {
        assertEquals(6, GameCanvas.countdown);
        setBoard(new int[] {col, row, 22}, new int[] {0, 0, 5}, new int[] {1, 1, 6}, new int[] {0, 2, 7});
        for (int turn = 1; turn <= 6; turn++) {
            waitForIdleBoard();
            assertFalse(GameCanvas.gameOver);
            press(-5);
            assertEquals(6 - turn, GameCanvas.countdown);
        }
    }

    /** Title, music off, main menu item 0 (start), mode menu item 0 (story): level 1's intro. */
    protected static void startStoryGame() throws InterruptedException {
        waitForScreen(10);
        press(-7);
        press(-6);
        waitForScreen(5);
        assertEquals(0, GameCanvas.mainMenuIndex);
        press(-5);
        waitForScreen(17);
        assertEquals(0, GameCanvas.modeCursor);
        press(-5);
        waitForScreen(1);
    }

    /**
     * Stands for a saved game that reached the given level: the record that saveRecord writes
     * (record 1 of shenfa_mm, the level, then the four leaderboard rows).
     */
    protected static void saveProgress(int level) throws RecordStoreException {
        byte[] data = new byte[41];
        data[0] = (byte) level;
        for (int i = 1; i < 41; i++) {
            data[i] = (byte) GameCanvas.rankTable[(i - 1) / 10][(i - 1) % 10];
        }
        storeRecord(data);
    }

    /** From the main menu: item 1 (stage select), the cursor to the level's cell, select. */
    protected static void startLevelFromStageSelect(int level) throws InterruptedException {
        waitForScreen(5);
        while (GameCanvas.mainMenuIndex != 1) {
            press(GameCanvas.mainMenuIndex < 1 ? -4 : -3);
        }
        press(-5);
        waitForScreen(16);
        int cell = level - 1;
        for (int i = 0; i < 6 && GameCanvas.stageCursor != cell; i++) {
            if (GameCanvas.stageCursor / 3 < cell / 3) {
                press(-2);
            } else if (GameCanvas.stageCursor / 3 > cell / 3) {
                press(-1);
            } else {
                press(GameCanvas.stageCursor < cell ? -4 : -3);
            }
        }
        assertEquals(cell, GameCanvas.stageCursor);
        press(-5);
        waitForScreen(1);
        assertEquals(level, GameCanvas.level);
    }

    /** Waits out the stage intro, skips the story with -7 and waits for the columns to slide in. */
    protected static void skipToBoard() throws InterruptedException {
        waitFor("the story", new Condition() {
            public boolean holds() {
                return GameCanvas.screenId == 1 && !GameCanvas.firstIntro && GameCanvas.showStory;
            }
        });
        ticks(2);
        press(-7);
        waitForIdleBoard();
    }

    /** Waits until the board takes keys: nothing turns, clears, falls or slides in. */
    protected static void waitForIdleBoard() throws InterruptedException {
        try {
            waitFor("an idle board", new Condition() {
                public boolean holds() {
                    if (GameCanvas.screenId != 1 || GameCanvas.firstIntro || GameCanvas.showStory || GameCanvas.boardEntering
                            || GameCanvas.rotatingTrio || GameCanvas.rotatingRing || GameCanvas.clearing || GameCanvas.refilling
                            || GameCanvas.knockback || !GameCanvas.allowRotate || !GameCanvas.boardSettled) {
                        return false;
                    }
                    for (int col = 0; col < 7; col++) {
                        if (GameCanvas.waveOffsets[col] != 0) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\n" + playState());
        }
    }

    /** The play flags and the board, for a failure message. */
    private static String playState() {
        return "firstIntro " + GameCanvas.firstIntro + ", showStory " + GameCanvas.showStory + ", boardEntering " + GameCanvas.boardEntering
                + ", rotatingTrio " + GameCanvas.rotatingTrio + ", rotatingRing " + GameCanvas.rotatingRing + ", clearing " + GameCanvas.clearing
                + ", refilling " + GameCanvas.refilling + ", knockback " + GameCanvas.knockback + ", allowRotate " + GameCanvas.allowRotate
                + ", boardSettled " + GameCanvas.boardSettled + ", gameOver " + GameCanvas.gameOver + ", stageWon " + GameCanvas.stageWon
                + ", showClears " + GameCanvas.showClears + ", clearsPending " + GameCanvas.clearsPending + "\n" + boardText();
    }

    protected static String boardText() {
        StringBuilder b = new StringBuilder();
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 7; col++) {
                int[] cells = GameCanvas.board[col];
                b.append(row < cells.length ? String.format("%4d", cells[row]) : "    ");
            }
            b.append('\n');
        }
        return b.toString();
    }
}
