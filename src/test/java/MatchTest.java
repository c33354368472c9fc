/*
 * Calls checkMatches directly on a board built in GameCanvas's static fields and checks what a
 * match writes back: the cleared cells, their owners, the clear count, combo, score and the
 * clearing flags. The @Before method gives each test a board without matches and a trio at fixed
 * cells. Each test then writes values with place and calls checkMatches. Two tests set
 * rotatingTrio and rotateStep to see which pose of a trio turn is kept, or that nothing changes
 * when no pose matches.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** checkMatches on a board set up while the title shows (its paint leaves the board alone). */
public class MatchTest extends GameHarness {

    /** A board without matches, nothing clearing or turning, the trio at (2,4), (3,5), (2,6). */
    @Before
    public void idleBoardWithoutMatches() {
        boardWithoutMatches();
        // These flags are static and outlive a test, so each test resets them to start from an
        // idle board.
        GameCanvas.clearing = GameCanvas.showClears = GameCanvas.clearsPending = false;
        GameCanvas.rotatingTrio = false;
        GameCanvas.challengeMode = false;
        // Each entry starts with column then row, the same order place and board[col][row] use.
        GameCanvas.trioCells = new int[][] {{2, 4, 0}, {3, 5, 0}, {2, 6, 0}};
    }

    /**
     * Writes one value into every given {column, row} cell.
     */
    private static void place(int value, int[]... cells) {
        for (int[] cell : cells) {
            GameCanvas.board[cell[0]][cell[1]] = value;
        }
    }

    @Test
    public void aTriangleOfOneColourClearsAndCounts() {
        place(5, new int[] {2, 4}, new int[] {2, 6}, new int[] {3, 5});
        int combo = GameCanvas.comboCount, score = GameCanvas.score;
        game.checkMatches();
        // Every matched cell ends as 9, while cellOwners keeps the colour that cleared it, here 5.
        assertEquals(9, GameCanvas.board[2][4]);
        assertEquals(9, GameCanvas.board[2][6]);
        assertEquals(9, GameCanvas.board[3][5]);
        assertEquals(5, GameCanvas.cellOwners[3][5]);
        assertEquals(3, GameCanvas.clearCount);
        assertEquals(combo + 1, GameCanvas.comboCount);
        assertTrue(GameCanvas.score > score);
        assertTrue(GameCanvas.clearing && GameCanvas.computeDrops && GameCanvas.showClears && GameCanvas.clearsPending);
        // A cell outside the triangle keeps its value 1 from the setup, so only the matched cells
        // change.
        assertEquals(1, GameCanvas.board[2][2]);
    }

    @Test
    public void stonesAndBonusTilesMatchByColourButTheCrystalBallAndBombsNever() {
        // A stone, a bonus tile and a plain tile of differing values are still expected to match
        // as one colour, and the bonus tile also freezes the enemy.
        place(21, new int[] {2, 4});
        place(61, new int[] {2, 6});
        place(1, new int[] {3, 5});
        game.checkMatches();
        assertEquals(9, GameCanvas.board[2][4]);
        assertTrue(GameCanvas.enemyFrozen);

        for (int value : new int[] {28, 38}) {
            // Resets the shared statics by hand between the two passes, since @Before runs only
            // once per test.
            idleBoardWithoutMatches();
            place(value, new int[] {4, 4}, new int[] {4, 6}, new int[] {5, 5});
            game.checkMatches();
            // Neither 28 nor 38 clears: the value stays and clearing stays false.
            assertEquals(value, GameCanvas.board[4][4]);
            assertFalse(GameCanvas.clearing);
        }
    }

    @Test
    public void aTrioTurnKeepsTheFirstPoseThatMatches() {
        // Traced: the first pose moves 7 from (2,4) to (3,5), 8 to (2,4) and 6 to (2,6). The 7 at
        // (3,5) then forms a triangle with (3,7) and (4,6), which clears.
        place(7, new int[] {2, 4}, new int[] {3, 7}, new int[] {4, 6});
        place(6, new int[] {3, 5});
        place(8, new int[] {2, 6});
        GameCanvas.rotatingTrio = true;
        GameCanvas.rotateStep = game.animFrames;
        game.checkMatches();
        assertFalse(GameCanvas.rotatingTrio);
        assertEquals(8, GameCanvas.board[2][4]);
        assertEquals(9, GameCanvas.board[3][5]);
        assertEquals(7, GameCanvas.cellOwners[3][5]);
        assertEquals(6, GameCanvas.board[2][6]);
    }

    @Test
    public void aTrioTurnWithoutAMatchLeavesTheBoardAsItWas() {
        place(7, new int[] {2, 4});
        place(6, new int[] {3, 5});
        place(8, new int[] {2, 6});
        // Each column is cloned because checkMatches writes into the same column arrays it reads.
        int[][] before = new int[7][];
        for (int col = 0; col < 7; col++) {
            before[col] = GameCanvas.board[col].clone();
        }
        GameCanvas.rotatingTrio = true;
        for (int step : new int[] {game.animFrames, 3 * game.animFrames}) {
            GameCanvas.rotateStep = (byte) step;
            game.checkMatches();
            assertTrue(GameCanvas.rotatingTrio);
            for (int col = 0; col < 7; col++) {
                assertArrayEquals(before[col], GameCanvas.board[col]);
            }
        }
    }
}
