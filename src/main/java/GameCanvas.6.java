import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static byte gridCursor = 0;
    public static byte cursor = 0;

    public final void keyReleased(int keyCode) {
    }

/**
 * Check for possible moves
 * Grupos de 3 triângulos vizinhos com mesma cor
 */
public final boolean hasPossibleMove() {
  // Each triple is two cells two columns apart in one row plus the cell between them in the
  // neighbouring row. It counts as a move when all three normalized values are equal.
  int savedFirst;
  int savedMiddle;
  int savedLast;

  // Linhas pares, vizinho abaixo
  for (int row = 0; row < 5; row += 2) {
    // col + 2 reaches 10 here, and row reaches 6 in the third scan, so moveTable needs at least 7
    // rows and 11 columns.
    for (int col = 0; col < 9; col += 2) {
      // The three cells are normalized in place, so their raw values are saved first and written
      // back on every path out of this iteration.
      savedFirst = moveTable[row][col];
      savedMiddle = moveTable[row + 1][col + 1];
      savedLast = moveTable[row][col + 2];

      // Normaliza valores para cores base
      if (moveTable[row][col] > 59) moveTable[row][col] -= 60;
      else if (moveTable[row][col] > 19) moveTable[row][col] -= 20;

      if (moveTable[row + 1][col + 1] > 59) moveTable[row + 1][col + 1] -= 60;
      else if (moveTable[row + 1][col + 1] > 19) moveTable[row + 1][col + 1] -= 20;

      if (moveTable[row][col + 2] > 59) moveTable[row][col + 2] -= 60;
      else if (moveTable[row][col + 2] > 19) moveTable[row][col + 2] -= 20;

      // After normalization 65 and 25 both read as 5, so they count as the same colour.
      if (moveTable[row][col] == moveTable[row + 1][col + 1] &&
          moveTable[row][col + 2] == moveTable[row + 1][col + 1]) {
        // Restore before returning so the caller gets moveTable back unchanged, even when a move
        // is found.
        moveTable[row][col] = savedFirst;
        moveTable[row + 1][col + 1] = savedMiddle;
        moveTable[row][col + 2] = savedLast;
        return true;
      }

      // Restaura valores originais
      moveTable[row][col] = savedFirst;
      moveTable[row + 1][col + 1] = savedMiddle;
      moveTable[row][col + 2] = savedLast;
    }
  }

  // Linhas ímpares, vizinho acima
  for (int row = 1; row < 6; row += 2) {
    // Odd rows are offset by one, so their triples start at column 1 and end at column 9.
    for (int col = 1; col < 8; col += 2) {
      savedFirst = moveTable[row][col];
      savedMiddle = moveTable[row - 1][col + 1];
      savedLast = moveTable[row][col + 2];

      if (moveTable[row][col] > 59) moveTable[row][col] -= 60;
      else if (moveTable[row][col] > 19) moveTable[row][col] -= 20;

      if (moveTable[row - 1][col + 1] > 59) moveTable[row - 1][col + 1] -= 60;
      else if (moveTable[row - 1][col + 1] > 19) moveTable[row - 1][col + 1] -= 20;

      if (moveTable[row][col + 2] > 59) moveTable[row][col + 2] -= 60;
      else if (moveTable[row][col + 2] > 19) moveTable[row][col + 2] -= 20;

      if (moveTable[row][col] == moveTable[row - 1][col + 1] &&
          moveTable[row][col + 2] == moveTable[row - 1][col + 1]) {
        moveTable[row][col] = savedFirst;
        moveTable[row - 1][col + 1] = savedMiddle;
        moveTable[row][col + 2] = savedLast;
        return true;
      }

      moveTable[row][col] = savedFirst;
      moveTable[row - 1][col + 1] = savedMiddle;
      moveTable[row][col + 2] = savedLast;
    }
  }

  // Linhas pares, vizinho acima
  for (int row = 2; row < 7; row += 2) {
    for (int col = 0; col < 9; col += 2) {
      savedFirst = moveTable[row][col];
      savedMiddle = moveTable[row - 1][col + 1];
      savedLast = moveTable[row][col + 2];

      if (moveTable[row][col] > 59) moveTable[row][col] -= 60;
      else if (moveTable[row][col] > 19) moveTable[row][col] -= 20;

      if (moveTable[row - 1][col + 1] > 59) moveTable[row - 1][col + 1] -= 60;
      else if (moveTable[row - 1][col + 1] > 19) moveTable[row - 1][col + 1] -= 20;

      if (moveTable[row][col + 2] > 59) moveTable[row][col + 2] -= 60;
      else if (moveTable[row][col + 2] > 19) moveTable[row][col + 2] -= 20;

      if (moveTable[row][col] == moveTable[row - 1][col + 1] &&
          moveTable[row][col + 2] == moveTable[row - 1][col + 1]) {
        moveTable[row][col] = savedFirst;
        moveTable[row - 1][col + 1] = savedMiddle;
        moveTable[row][col + 2] = savedLast;
        return true;
      }

      moveTable[row][col] = savedFirst;
      moveTable[row - 1][col + 1] = savedMiddle;
      moveTable[row][col + 2] = savedLast;
    }
  }

  // Linhas ímpares, vizinho abaixo
  for (int row = 1; row < 6; row += 2) {
    for (int col = 1; col < 8; col += 2) {
      savedFirst = moveTable[row][col];
      savedMiddle = moveTable[row + 1][col + 1];
      savedLast = moveTable[row][col + 2];

      if (moveTable[row][col] > 59) moveTable[row][col] -= 60;
      else if (moveTable[row][col] > 19) moveTable[row][col] -= 20;

      if (moveTable[row + 1][col + 1] > 59) moveTable[row + 1][col + 1] -= 60;
      else if (moveTable[row + 1][col + 1] > 19) moveTable[row + 1][col + 1] -= 20;

      if (moveTable[row][col + 2] > 59) moveTable[row][col + 2] -= 60;
      else if (moveTable[row][col + 2] > 19) moveTable[row][col + 2] -= 20;

      // Comparing first with last, not last with middle, gives the same result, since first is
      // also tested against middle.
      if (moveTable[row][col] == moveTable[row + 1][col + 1] &&
          moveTable[row][col] == moveTable[row][col + 2]) {
        moveTable[row][col] = savedFirst;
        moveTable[row + 1][col + 1] = savedMiddle;
        moveTable[row][col + 2] = savedLast;
        return true;
      }

      moveTable[row][col] = savedFirst;
      moveTable[row + 1][col + 1] = savedMiddle;
      moveTable[row][col + 2] = savedLast;
    }
  }

  // Reached only when no triple in any of the four scans matched. Every cell has been restored.
  return false;
}

}
