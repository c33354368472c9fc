import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One story game in order: level 1 starts (intro, tutorial, story, board), a stage is played with
 * the keys, and the stage is won and left for level 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends StoryHarness {

    /** Main menu item 0, mode menu item 0, then the stage intro, tutorial, story and board. */
    @Test
    public void a_storyGameRunsIntroTutorialAndStoryIntoTheBoard() throws Exception {
        startStoryGame();
        assertEquals(1, GameCanvas.level);
        assertTrue(GameCanvas.firstIntro);

        // The intro's banner slides in after frame 35 on level 1.
        waitFor("the level banner", new Condition() {
            public boolean holds() {
                return GameCanvas.firstIntro && GameCanvas.sceneFrame > 38;
            }
        });
        assertNotNull("the banner image is loaded for the banner", GameCanvas.images[32]);
        assertNoGameException("the stage intro");

        // Level 1 goes through the tutorial, which runs its demo until -7.
        waitForScreen(15);
        assertTrue(GameCanvas.showStory);
        ticks(5);
        assertEquals(15, GameCanvas.screenId);
        assertTrue(GameCanvas.sceneFrame > 0);
        assertNoGameException("the tutorial");
        press(-7);
        assertEquals(1, GameCanvas.screenId);
        assertTrue(GameCanvas.showStory);

        // The story text of level 1 shows from frame 8.
        waitFor("the story text", new Condition() {
            public boolean holds() {
                return GameCanvas.sceneFrame > 9;
            }
        });
        assertEquals(GameData.stageStories[1], GameCanvas.dialogText.toString());
        assertNoGameException("the story");

        press(-7);
        assertFalse(GameCanvas.showStory);
        waitForIdleBoard();
        for (int col = 0; col < 7; col++) {
            assertEquals(0, GameCanvas.waveOffsets[col]);
            for (int row = col % 2; row < GameCanvas.board[col].length; row += 2) {
                int tile = GameCanvas.board[col][row];
                assertTrue("tile " + tile + " at " + col + "," + row, tile >= 0 && tile < GameCanvas.tileKinds);
            }
        }
        assertEquals(10, GameCanvas.progressX);
        ticks(5);
        assertNoGameException("the first paints of the board");
    }

    /** The enemy creeps in, the cursor walks the grid, trios and the ring turn, matches clear. */
    @Test
    public void b_playingTheBoard() throws Exception {
        waitForIdleBoard();
        final int enemyStart = GameCanvas.enemyX;
        waitFor("the enemy to creep in", new Condition() {
            public boolean holds() {
                return GameCanvas.enemyX < enemyStart;
            }
        });
        assertEquals(enemyStart - GameCanvas.enemySpeed, GameCanvas.enemyX);
        GameCanvas.enemyX = 165;

        walkTheCursorOverTheGrid();
        turnATrioWithoutAMatch();
        turnATrioIntoAMatch();
        turnTheRingAroundACrystal();
        chainTwoClears();
        assertNoGameException("play");
    }

    private static void walkTheCursorOverTheGrid() throws InterruptedException {
        assertEquals(0, game.cursorX);
        assertEquals(2, game.cursorY);
        assertTrioUnderCursor();
        for (int i = 0; i < 6; i++) {
            press(-4);
            assertTrioUnderCursor();
        }
        assertEquals("six columns of positions", 120, game.cursorX);
        for (int i = 0; i < 9; i++) {
            press(-2);
            assertTrioUnderCursor();
        }
        assertEquals("nine rows of positions", 114, game.cursorY);
        for (int i = 0; i < 6; i++) {
            press(-3);
            assertTrioUnderCursor();
        }
        for (int i = 0; i < 9; i++) {
            press(-1);
            assertTrioUnderCursor();
        }
        assertEquals(0, game.cursorX);
        assertEquals(2, game.cursorY);
        assertArrayEquals(new int[][] {{0, 0, 1}, {1, 1, 3}, {0, 2, 2}}, GameCanvas.trioCells);
    }

    /** The three cells under the cursor are a triangle of the board: two in a column, one beside. */
    private static void assertTrioUnderCursor() {
        int[][] trio = GameCanvas.trioCells;
        String at = "trio " + java.util.Arrays.deepToString(trio) + " at cursor " + game.cursorX + "," + game.cursorY;
        int[] pair1 = null;
        int[] side = null;
        for (int i = 0; i < 3; i++) {
            int col = trio[i][0];
            int row = trio[i][1];
            assertTrue(at, col >= 0 && col < 7 && row >= 0 && row < GameCanvas.board[col].length);
            assertTrue(at, GameCanvas.board[col][row] != -1);
            for (int j = 0; j < 3; j++) {
                if (j != i && trio[j][0] == col && trio[j][1] == row + 2) {
                    pair1 = trio[i];
                    side = trio[3 - i - j];
                }
            }
        }
        assertNotNull(at, pair1);
        assertEquals(at, 1, Math.abs(side[0] - pair1[0]));
        assertEquals(at, pair1[1] + 1, side[1]);
    }

    private static void turnATrioWithoutAMatch() throws InterruptedException {
        setBoard();
        int[][] before = copyBoard();
        press(-5);
        assertTrue("select turns the trio", GameCanvas.rotatingTrio);
        waitForIdleBoard();
        // A full turn that matches nothing puts the three tiles back.
        assertArrayEquals(before, copyBoard());
    }

    private static void turnATrioIntoAMatch() throws InterruptedException {
        // Under the cursor: 1 at (0,0), 1 at (1,1), 0 at (0,2); 1 at (1,3) beside (and 0 at (2,2)
        // so that nothing matches yet). One turn brings 1 to (0,2): the triangle (1,1), (1,3),
        // (0,2).
        setBoard(new int[] {0, 0, 1}, new int[] {1, 1, 1}, new int[] {0, 2, 0}, new int[] {1, 3, 1}, new int[] {2, 2, 0});
        ticks(2);
        assertEquals("nothing matches before the turn", 0, GameCanvas.comboCount);
        final int heroStart = GameCanvas.progressX;
        press(-5);
        waitFor("the match to clear", new Condition() {
            public boolean holds() {
                return GameCanvas.comboCount > 0;
            }
        });
        waitForIdleBoard();
        assertTrue("three cleared tiles move the hero 2 on", GameCanvas.progressX >= heroStart + 2);
        assertSettledBoard();
    }

    private static void turnTheRingAroundACrystal() throws InterruptedException {
        setBoard(new int[] {2, 2, 28});
        // Right, then down: the trio (1,1), (2,2), (1,3) holds the crystal ball.
        press(-4);
        press(-2);
        waitFor("the ring to be offered", new Condition() {
            public boolean holds() {
                return GameCanvas.ringAvailable;
            }
        });
        int[][] before = copyBoard();
        press(48);
        waitForIdleBoard();
        int[][] after = copyBoard();
        // One place clockwise: upper left to top, top to upper right, upper right to lower right,
        // lower right to bottom, bottom to lower left, lower left to upper left.
        assertEquals(before[1][1], after[2][0]);
        assertEquals(before[2][0], after[3][1]);
        assertEquals(before[3][1], after[3][3]);
        assertEquals(before[3][3], after[2][4]);
        assertEquals(before[2][4], after[1][3]);
        assertEquals(before[1][3], after[1][1]);
        assertEquals(28, after[2][2]);
        press(-1);
        press(-3);
        assertEquals(0, game.cursorX);
        assertEquals(2, game.cursorY);
    }

    private static void chainTwoClears() throws InterruptedException {
        final int heroStart = GameCanvas.progressX;
        // 0 at (2,6), (2,8) and (1,7) clears at once; the tiles above drop two and one places and
        // bring 1 from (2,2), (2,4) and (1,5) into the same triangle: a chain of two.
        setBoard(new int[] {2, 6, 0}, new int[] {2, 8, 0}, new int[] {1, 7, 0}, new int[] {2, 2, 1}, new int[] {2, 4, 1},
                new int[] {1, 5, 1});
        waitFor("a chain of two", new Condition() {
            public boolean holds() {
                return GameCanvas.comboCount >= 2;
            }
        });
        ticks(2);
        assertNotNull("the combo digits are loaded for the combo count", GameCanvas.images[54]);
        waitForIdleBoard();
        assertTrue(GameCanvas.progressX >= heroStart + 4);
        assertSettledBoard();
    }

    /** The hero reaches its goal, screen 12 shows, -6 goes on to level 2 and saves it. */
    @Test
    public void c_winningTheStage() throws Exception {
        waitForIdleBoard();
        GameCanvas.enemyX = 165;
        GameCanvas.progressX = 63;
        setBoard(new int[] {4, 4, 1}, new int[] {4, 6, 1}, new int[] {3, 5, 1});
        waitFor("the stage won", new Condition() {
            public boolean holds() {
                return GameCanvas.stageWon;
            }
        });
        assertEquals(65, GameCanvas.progressX);
        waitForScreen(12);
        assertNoGameException("the win");

        // -6 is taken only once the rescue dialogue has run to dialogEnd.
        press(-6);
        assertEquals(12, GameCanvas.screenId);
        waitFor("the end of the dialogue", new Condition() {
            public boolean holds() {
                return GameCanvas.sceneFrame >= GameCanvas.dialogEnd;
            }
        });
        ticks(2);
        assertNoGameException("the stage clear screen");
        press(-6);
        assertEquals(1, GameCanvas.screenId);
        assertEquals(2, GameCanvas.level);
        assertTrue(GameCanvas.firstIntro);
        assertFalse(GameCanvas.stageWon);

        byte[] record = storedRecord();
        assertEquals(41, record.length);
        assertEquals("the reached level is saved", 2, record[0]);

        // Level 2 skips the tutorial: intro, then its story.
        waitFor("level 2's story", new Condition() {
            public boolean holds() {
                return !GameCanvas.firstIntro && GameCanvas.showStory && GameCanvas.sceneFrame > 9;
            }
        });
        assertEquals(1, GameCanvas.screenId);
        assertEquals(GameData.stageStories[2], GameCanvas.dialogText.toString());
        assertNoGameException("level 2's intro and story");
    }

    private static int[][] copyBoard() {
        int[][] copy = new int[7][];
        for (int col = 0; col < 7; col++) {
            copy[col] = GameCanvas.board[col].clone();
        }
        return copy;
    }

    /** No gap (9) and no tile still falling in (10..19) is left, and every tile cell holds a tile. */
    private static void assertSettledBoard() {
        for (int col = 0; col < 7; col++) {
            for (int row = col % 2; row < GameCanvas.board[col].length; row += 2) {
                int tile = GameCanvas.board[col][row];
                assertTrue("tile " + tile + " at " + col + "," + row + "\n" + boardText(), tile >= 0 && tile < 9);
            }
        }
    }
}
