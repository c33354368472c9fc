import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The challenge game, its score screen, the name entry and the leaderboard. */
public class ChallengeTest extends GameHarness {

    /** From the title or the leaderboard to the main menu, then mode menu item 1 and the character select. */
    private static void openCharacterSelect() throws InterruptedException {
        if (GameCanvas.screenId == 10) {
            press(-6); // music on
            press(-6);
        }
        if (GameCanvas.screenId == 21) {
            press(-6);
        }
        waitForScreen(5);
        assertEquals(0, GameCanvas.mainMenuIndex);
        press(-5);
        waitForScreen(17);
        while (GameCanvas.modeCursor < 1) {
            press(-4);
        }
        while (GameCanvas.modeCursor > 1) {
            press(-3);
        }
        press(-5);
        waitForScreen(18);
    }

    /** Lets the challenger reach the left end with this score once the board has come in. */
    private static void endChallenge(int score) throws InterruptedException {
        waitFor("the board to settle", new Condition() {
            public boolean holds() {
                return !GameCanvas.boardEntering;
            }
        });
        GameCanvas.score = score;
        GameCanvas.challengerX = 10;
        waitForScreen(19);
    }

    /** Plays a challenge to its end with the given score and waits for the score screen. */
    private static void finishChallenge(int score) throws InterruptedException {
        openCharacterSelect();
        press(-5);
        waitForScreen(1);
        endChallenge(score);
        ticks(3);
        assertNotNull(GameCanvas.images[GameCanvas.portraitImage]);
        assertNotNull(GameCanvas.images[55]);
        assertNotNull(GameCanvas.images[56]);
    }

    /** The index of the leaderboard row holding this score, or -1. */
    private static int rowOf(int score) {
        for (int i = 0; i < GameCanvas.rankTable.length; i++) {
            short[] row = GameCanvas.rankTable[i];
            if (row[1] * 10000 + row[2] * 100 + row[3] == score) {
                return i;
            }
        }
        return -1;
    }

    private static void assertStoredRow(int score, String name) throws Exception {
        int row = rowOf(score);
        assertTrue("score in the table", row >= 0);
        byte[] data = storedRecord();
        for (int j = 0; j < 6; j++) {
            assertEquals(name.charAt(j), GameCanvas.rankTable[row][4 + j]);
            assertEquals(name.charAt(j), data[1 + row * 10 + 4 + j]);
        }
        assertEquals(score / 10000, data[1 + row * 10 + 1]);
    }

    /** Moves the key cursor with the arrows to a cell of the letter grid (9 columns, 3 rows) and presses '5'. */
    private static void typeAt(int col, int row) throws InterruptedException {
        while (GameCanvas.keyCursorX / 18 < col) {
            press(-4);
        }
        while (GameCanvas.keyCursorX / 18 > col) {
            press(-3);
        }
        while (GameCanvas.keyCursorY / 18 < row) {
            press(-2);
        }
        while (GameCanvas.keyCursorY / 18 > row) {
            press(-1);
        }
        press(53);
    }

    @Test
    public void winningChallengeStoresTheTypedName() throws Exception {
        finishChallenge(900000);
        assertTrue(GameCanvas.enteringName);
        typeAt(1, 0); // B
        typeAt(0, 0); // A
        typeAt(4, 0); // E
        typeAt(8, 2); // the last cell deletes the E
        typeAt(3, 0); // D
        assertEquals("BAD", GameCanvas.playerName.toString());
        press(-6);
        waitForScreen(21);
        assertStoredRow(900000, "BAD   ");
    }

    @Test
    public void emptyNameIsStoredAsSpaces() throws Exception {
        finishChallenge(800000);
        assertTrue(GameCanvas.enteringName);
        press(-6);
        waitForScreen(21);
        assertStoredRow(800000, "      ");
    }

    @Test
    public void losingChallengeLeavesTheTableAndProgress() throws Exception {
        // A saved game from an earlier run: level 4 reached, its own leaderboard.
        byte[] saved = new byte[41];
        saved[0] = 4;
        for (int i = 0; i < 4; i++) {
            saved[1 + i * 10 + 2] = (byte) (50 - i * 10);
            for (int j = 4; j < 10; j++) {
                saved[1 + i * 10 + j] = (byte) ('K' + i);
            }
        }
        storeRecord(saved);

        finishChallenge(1000);
        assertFalse(GameCanvas.enteringName);
        press(-6);
        waitForScreen(21);
        assertArrayEquals(saved, storedRecord());
        assertEquals(50, GameCanvas.rankTable[0][2]);
        assertEquals('M', GameCanvas.rankTable[2][4]);
    }

    @Test
    public void characterSelectStartsTheChallengeWithThatCharacter() throws Exception {
        openCharacterSelect();
        press(-4);
        press(-4);
        press(-3);
        assertEquals(1, GameCanvas.charSelection);
        press(-5);
        waitForScreen(1);
        assertTrue(GameCanvas.challengeMode);
        assertEquals(9, GameCanvas.portraitImage);
        assertEquals(4, GameCanvas.tileKinds);
        // Character 1 moves colour 5's frames to the front.
        assertArrayEquals(new int[] {31, 0}, GameData.tileFrames[0]);
        assertArrayEquals(new int[] {38, 0}, GameData.unitFrames[0]);
        waitFor("the challenger to drift left", new Condition() {
            public boolean holds() {
                return !GameCanvas.boardEntering && GameCanvas.challengerX < 165;
            }
        });
        GameCanvas.challengerX = 30;
        ticks(3);
        assertEquals(8, GameCanvas.tileKinds);
        endChallenge(0);
        press(-6);
        waitForScreen(21);
    }
}
