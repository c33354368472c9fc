import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On a fresh game: the music prompt (music off), the stage select with saved progress, then the
 * in-game menu and the pause on the board of the level it starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends GameHarness implements Keys {

    @BeforeClass
    public static void watchPaints() {
        MenuTest.watchPaints();
    }

    static void key(int code) throws InterruptedException {
        MenuTest.key(code);
    }

    static void assertShows(int screenId) throws InterruptedException {
        MenuTest.assertShows(screenId);
    }

    @Test
    public void a_rightSoftKeyOnTheMusicPromptLeavesMusicOff() throws Exception {
        assertTrue(GameCanvas.askMusic);
        key(RIGHT_SOFT);
        assertFalse(GameCanvas.askMusic);
        assertEquals(44, GameCanvas.volumeLevel);
        assertFalse(GameCanvas.audioReady);
        assertShows(10);
        key(LEFT_SOFT);
        assertShows(5);
        ticks(5);
        assertEquals(-1, GameCanvas.currentTrack);
        for (Player p : GameCanvas.midiPlayers) {
            assertNull(p);
        }
    }

    @Test
    public void b_stageSelectOpensOnlyTheLevelsOfTheSavedProgress() throws Exception {
        // No progress saved yet: only the first cell can be chosen.
        MenuTest.openMainMenuItem(1);
        assertShows(16);
        assertEquals(0, GameCanvas.stageCursor);
        key(RIGHT);
        key(DOWN);
        assertEquals(0, GameCanvas.stageCursor);
        key(RIGHT_SOFT);
        assertShows(5);

        // A stage clear that reached level 3 saves it: record 1 of shenfa_mm, 41 bytes, level first.
        GameCanvas.level = 3;
        game.saveRecord();
        byte[] record = storedRecord();
        assertEquals(41, record.length);
        assertEquals(3, record[0]);
        GameCanvas.level = 1;
        game.loadRecord();
        assertEquals(3, GameCanvas.level);

        // Levels 1 to 3 are open now, and the cursor starts on the highest.
        MenuTest.openMainMenuItem(1);
        assertShows(16);
        assertEquals(2, GameCanvas.stageCursor);
        key(RIGHT);
        key(DOWN);
        assertEquals(2, GameCanvas.stageCursor);
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals(0, GameCanvas.stageCursor);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, GameCanvas.stageCursor);
        key(SELECT);
        assertEquals(1, GameCanvas.screenId);
        assertEquals(3, GameCanvas.level);
        assertTrue(GameCanvas.firstIntro);
        assertFalse(GameCanvas.challengeMode);
    }

    /** Skips the stage intro and the story with the right soft key and waits for the board to take keys. */
    static void skipToIdleBoard() throws InterruptedException {
        waitFor("the stage intro", new Condition() {
            public boolean holds() {
                return GameCanvas.screenId == 1 && GameCanvas.firstIntro && GameCanvas.sceneFrame > 3;
            }
        });
        key(RIGHT_SOFT);
        waitFor("the story", new Condition() {
            public boolean holds() {
                return GameCanvas.showStory && !GameCanvas.firstIntro;
            }
        });
        key(RIGHT_SOFT);
        waitFor("an idle board", new Condition() {
            public boolean holds() {
                return GameCanvas.screenId == 1 && !GameCanvas.showStory && !GameCanvas.boardEntering && GameCanvas.boardSettled
                        && !GameCanvas.rotatingTrio && !GameCanvas.rotatingRing && !GameCanvas.clearing && !GameCanvas.refilling;
            }
        });
        assertShows(1);
        assertFalse(GameCanvas.gameOver);
    }

    @Test
    public void c_inGameMenuResumesOpensHelpVolumeAndTheMainMenu() throws Exception {
        skipToIdleBoard();
        key(LEFT_SOFT);
        assertShows(20);
        assertEquals(0, GameCanvas.menuCursor);
        long held = GameCanvas.currentTime;
        MenuTest.paints(5);
        assertEquals("time stands still in the menu", held, GameCanvas.currentTime);
        // Right and left walk the four items 0, 2, 3, 5 and wrap.
        int[] order = {2, 3, 5, 0};
        for (int item : order) {
            key(RIGHT);
            assertEquals(item, GameCanvas.menuCursor);
        }
        int[] back = {5, 3, 2, 0};
        for (int item : back) {
            key(LEFT);
            assertEquals(item, GameCanvas.menuCursor);
        }
        key(RIGHT_SOFT);
        assertShows(1);

        // Help, then back to this menu.
        key(LEFT_SOFT);
        assertShows(20);
        key(RIGHT);
        key(SELECT);
        assertShows(8);
        key(DOWN);
        assertEquals(-18, GameCanvas.helpScroll);
        key(RIGHT_SOFT);
        assertShows(20);

        // The volume: music was left off at the prompt, and raising the level turns it on.
        key(RIGHT);
        key(RIGHT);
        assertEquals(5, GameCanvas.menuCursor);
        key(SELECT);
        assertShows(7);
        assertEquals(-1, GameCanvas.currentTrack);
        key(UP);
        assertEquals(33, GameCanvas.volumeLevel);
        waitFor("the menu music", new Condition() {
            public boolean holds() {
                return GameCanvas.currentTrack == 8;
            }
        });
        key(RIGHT_SOFT);
        assertShows(20);

        // Resume: item 0 goes back to the board, whose own music then plays.
        key(RIGHT);
        assertEquals(0, GameCanvas.menuCursor);
        key(SELECT);
        assertShows(1);
        waitFor("the board music", new Condition() {
            public boolean holds() {
                return GameCanvas.currentTrack == 15;
            }
        });

        // Item 3 leaves the game for the main menu.
        key(LEFT_SOFT);
        assertShows(20);
        key(LEFT);
        key(LEFT);
        assertEquals(3, GameCanvas.menuCursor);
        key(SELECT);
        assertShows(5);
        assertFalse(GameCanvas.gameStarted);
    }

    /** The pause screen holds the board and its time, taken at left; the right soft key returns to both. */
    static void pauseHoldsTheTime(long left) throws InterruptedException {
        assertShows(50);
        assertEquals(1, game.pausedScreenId);
        assertTrue(GameCanvas.pausedTime >= left && GameCanvas.pausedTime <= left + 2);
        left = GameCanvas.pausedTime;
        ticks(30);
        key(RIGHT_SOFT);
        assertShows(1);
        assertTrue("time restored, was " + left + ", now " + GameCanvas.currentTime, GameCanvas.currentTime < left + 20);
    }

    @Test
    public void d_pauseByKeyAndByHidingTheCanvasReturnsToTheBoard() throws Exception {
        MenuTest.openMainMenuItem(1);
        assertShows(16);
        assertEquals("the cursor starts on the last level played", 2, GameCanvas.stageCursor);
        key(SELECT);
        skipToIdleBoard();

        long left = GameCanvas.currentTime;
        key(RIGHT_SOFT);
        pauseHoldsTheTime(left);

        // The canvas hidden, as by a call: the music stops and the pause shows until the key.
        waitFor("the board music", new Condition() {
            public boolean holds() {
                return GameCanvas.currentTrack == 15 && GameCanvas.midiPlayers[15].getState() == Player.STARTED;
            }
        });
        Display display = Display.getDisplay(GMIDlet.instance);
        left = GameCanvas.currentTime;
        display.setCurrent(new Form("call"));
        waitForScreen(50);
        assertNotEquals(Player.STARTED, GameCanvas.midiPlayers[15].getState());
        display.setCurrent(game);
        pauseHoldsTheTime(left);
    }
}
