/*
 * Runs settleColumn directly on columns that the tests fill by hand, with -1 cells in the other
 * row parity. tileKinds 4 keeps new tiles at 10 to 13, because colour 4 cannot be drawn and the
 * level 8 swap never applies.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The column settling that ends a drop, on the board as the clear and drop code leave it. */
public class GameDataTest {

    @Test
    public void evenColumnDropsItsTilesIntoTheGapsAndFallsInNewOnes() {
        GameCanvas.tileKinds = 4;
        GameCanvas.board[2] = new int[] {1, -1, 2, -1, 9, -1, 3, -1, 9, -1, 0, -1};
        GameData.settleEvenColumn(2);
        int[] col = GameCanvas.board[2];
        // Scanning up from row 10: row 8 makes gap 1, so 3 moves to 8; row 4 makes gap 2, so 2
        // moves to 6 and 1 moves to 4. The freed rows 0 and 2 get new tiles.
        assertArrayEquals(new int[] {1, 2, 3, 0}, new int[] {col[4], col[6], col[8], col[10]});
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, new int[] {col[1], col[3], col[5], col[7], col[9], col[11]});
        for (int row = 0; row <= 2; row += 2) {
            assertTrue("new tile falls in at row " + row, col[row] >= 10 && col[row] < 14);
            assertEquals(2, GameCanvas.cellAnim[2][row][2]);
        }
    }

    @Test
    public void oddColumnKeepsItsOrderAndAColumnWithoutGapsStays() {
        GameCanvas.tileKinds = 4;
        GameCanvas.board[3] = new int[] {-1, 21, -1, 9, -1, 2, -1, 9, -1, 3};
        GameData.settleOddColumn(3);
        int[] col = GameCanvas.board[3];
        assertEquals(21, col[5]);
        assertEquals(2, col[7]);
        assertEquals(3, col[9]);
        // 21 moves to 5, 2 moves to 7 and 3 stays at 9; rows 1 and 3 are refilled.
        assertTrue(col[1] >= 10 && col[3] >= 10);
        assertEquals(-1, col[0]);

        int[] full = {-1, 0, -1, 1, -1, 2, -1, 3, -1, 0};
        GameCanvas.board[5] = full.clone();
        GameData.settleOddColumn(5);
        // With no 9 cells, gaps stays 0, so nothing moves and no tile is added.
        assertArrayEquals(full, GameCanvas.board[5]);
    }
}
