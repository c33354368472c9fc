import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static boolean soundOn = true;
   public static byte gameMode = 0;
   public static byte pendingAction = -1;
   public static byte state = 0;
   public static byte subState = 0;
   public static byte cursor = 0;
   public static int boardY = 0;
   public static boolean rotating = false;
   public static boolean inputLocked = false;
   public static byte bonusCount = 0;
   public static Player[] midiPlayers = new Player[16];
   /**
    * Index into midiPlayers, or -1 when no track is selected.
    */
   public static int currentTrack = -1;
   public static boolean rotationStarted = false;
   public static boolean hasSpecialTile = false;
   public static boolean hasTrapTile = false;
   public static byte energy = 6;
   public static byte colorCount = 4;
   public static byte rotateFrame = 0;
   public static byte level = 1;
   public byte coolDown = 1;
   public static int screenId = 6;
   /**
    * Holds the screen that was active before the switch to screen 50.
    */
   public int bgIndex = 0;
   /**
    * Holds the previous value of each cell that removeTiles cleared.
    */
   public static int[][] removedTiles = new int[7][12];
   // board coordinates of the three tiles that rotate together
   public static int[][] rotationGroup = {{0, 0, 1}, {1, 1, 3}, {0, 2, 2}};
   public static long lastFrameTime;
   public static long pausedTime = 0L;
   public int pointerX;
   public int pointerY;
   public static Random random = new Random();

   public final void drawSwapRow(int x1, int y1, int x2, int y2, int x3, int y3) {
      int baseX = 0;
      int baseY = 0;
      int typeOffset1 = 0;
      int typeOffset2 = 0;
      int typeOffset3 = 0;
      // tile values above 38 and above 59 reuse the sizes of a lower tile value
      if (possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] > 38) {
         if (possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] > 59) {
            typeOffset1 = 60;
         } else {
            typeOffset1 = 20;
         }
      }

      if (possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] > 38) {
         if (possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] > 59) {
            typeOffset2 = 60;
         } else {
            typeOffset2 = 20;
         }
      }

      if (possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] > 38) {
         if (possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] > 59) {
            typeOffset3 = 60;
         } else {
            typeOffset3 = 20;
         }
      }

      // A small tile is placed at column * 24 + x and 2 + row * 14 + y. For column 1, row 3 that
      // is (24 + x1, 44 + y1).
      drawSmallTile(possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]], 0 + rotationGroup[0][0] * 24 + x1, 2 + rotationGroup[0][1] * 14 + y1, GameData.smallTileSizes[possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] - typeOffset1][0], GameData.smallTileSizes[possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] - typeOffset1][1], -1, -1);
      drawSmallTile(possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]], 0 + rotationGroup[1][0] * 24 + x2, 2 + rotationGroup[1][1] * 14 + y2, GameData.smallTileSizes[possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] - typeOffset2][0], GameData.smallTileSizes[possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] - typeOffset2][1], -1, -1);
      drawSmallTile(possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]], 0 + rotationGroup[2][0] * 24 + x3, 2 + rotationGroup[2][1] * 14 + y3, GameData.smallTileSizes[possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] - typeOffset3][0], GameData.smallTileSizes[possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] - typeOffset3][1], -1, -1);
      // The swap happens once, on the first frame in the range [coolDown, 2 * coolDown). The
      // rotation flags are then cleared so it does not repeat.
      if (rotating && rotateFrame >= coolDown && rotateFrame < coolDown * 2) {
         rotateFrame = 0;
         rotationStarted = false;
         rotating = false;
         // shift the three tiles of the group by one position
         int first = possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]];
         int second = possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]];
         int third = possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]];
         // Values move from slot 0 to 1, 1 to 2, and 2 back to 0.
         possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] = first;
         possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] = second;
         possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] = third;
         return;
      }
   }

   public final void drawTiles(int x1, int y1, int x2, int y2, int x3, int y3) {
      int baseX = 0;
      int baseY = 0;
      // All three tiles share one offset, looked up from the first tile's column and the third
      // tile's row.
      int offsetX = GameData.tileOffsets[rotationGroup[0][0]][rotationGroup[2][1]][0];
      int offsetY = GameData.tileOffsets[rotationGroup[0][0]][rotationGroup[2][1]][1];
      int typeOffset1 = 0;
      int typeOffset2 = 0;
      int typeOffset3 = 0;
      if (possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] > 38) {
         if (possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] > 59) {
            typeOffset1 = 60;
         } else {
            typeOffset1 = 20;
         }
      }

      if (possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] > 38) {
         if (possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] > 59) {
            typeOffset2 = 60;
         } else {
            typeOffset2 = 20;
         }
      }

      if (possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] > 38) {
         if (possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] > 59) {
            typeOffset3 = 60;
         } else {
            typeOffset3 = 20;
         }
      }

      drawUnit(possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]], offsetX + rotationGroup[0][0] * 29 + x1, offsetY + rotationGroup[0][1] * 17 + y1, GameData.tileSizes[possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] - typeOffset1][0], GameData.tileSizes[possibleMoves[rotationGroup[0][0]][rotationGroup[0][1]] - typeOffset1][1]);
      drawUnit(possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]], offsetX + rotationGroup[1][0] * 29 + x2, offsetY + rotationGroup[1][1] * 17 + y2, GameData.tileSizes[possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] - typeOffset2][0], GameData.tileSizes[possibleMoves[rotationGroup[1][0]][rotationGroup[1][1]] - typeOffset2][1]);
      drawUnit(possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]], offsetX + rotationGroup[2][0] * 29 + x3, offsetY + rotationGroup[2][1] * 17 + y3, GameData.tileSizes[possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] - typeOffset3][0], GameData.tileSizes[possibleMoves[rotationGroup[2][0]][rotationGroup[2][1]] - typeOffset3][1]);
   }

   public final void drawNeighbors() {
      // The column is pointerX / 24 + 1 and the row is (pointerY + 26) / 14. For example, pointer
      // (30, 30) gives column 2, row 4.
      int column = (this.pointerX + 24) / 24;
      int row = (this.pointerY + 28 - 2) / 14;
      // per-cell drawing offsets, indexed by column and row
      int[][][] offsets = new int[][][]{
            {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]},
            {new int[0], new int[0], new int[0], {-8, -10}, new int[0], {-8, -17}, new int[0], {-8, -22}, new int[0]},
            {new int[0], new int[0], {-13, -7}, new int[0], {-13, -14}, new int[0], {-13, -19}, new int[0], {-13, -25}},
            {new int[0], new int[0], new int[0], {-18, -11}, new int[0], {-18, -16}, new int[0], {-18, -22}, new int[0]},
            {new int[0], new int[0], {-23, -7}, new int[0], {-23, -13}, new int[0], {-23, -19}, new int[0], {-23, -25}},
            {new int[0], new int[0], new int[0], {-29, -10}, new int[0], {-29, -16}, new int[0], {-29, -22}, new int[0]}};
      // Only the cells with a two-value entry can be read. Any other cell throws
      // ArrayIndexOutOfBoundsException, so the pointer must map to column 1, 3 or 5 with row 3, 5
      // or 7, or to column 2 or 4 with row 2, 4, 6 or 8.
      int offsetX = offsets[column][row][0];
      int offsetY = offsets[column][row][1];
      int spare = 0;
      // There are six neighbours: two rows up and down in the same column, and one row up and down
      // in each adjacent column. Tile values index tileSizes directly, with no type offset.
      drawUnit(possibleMoves[column][row - 2], offsetX + column * 29 + 17 - 4, offsetY + (row - 2) * 17 + 4, GameData.tileSizes[possibleMoves[column][row - 2]][0], GameData.tileSizes[possibleMoves[column][row - 2]][1]);
      drawUnit(possibleMoves[column + 1][row - 1], offsetX + (column + 1) * 29 + 9 - 4 - 1, offsetY + (row - 1) * 17 + 17, GameData.tileSizes[possibleMoves[column + 1][row - 1]][0], GameData.tileSizes[possibleMoves[column + 1][row - 1]][1]);
      drawUnit(possibleMoves[column + 1][row + 1], offsetX + (column + 1) * 29 - 9 - 4, offsetY + (row + 1) * 17 + 17 - 4, GameData.tileSizes[possibleMoves[column + 1][row + 1]][0], GameData.tileSizes[possibleMoves[column + 1][row + 1]][1]);
      drawUnit(possibleMoves[column][row + 2], offsetX + column * 29 - 17 + 4, offsetY + (row + 2) * 17 - 4, GameData.tileSizes[possibleMoves[column][row + 2]][0], GameData.tileSizes[possibleMoves[column][row + 2]][1]);
      drawUnit(possibleMoves[column - 1][row + 1], offsetX + (column - 1) * 29 - 9 + 4 + 1, offsetY + (row + 1) * 17 - 17, GameData.tileSizes[possibleMoves[column - 1][row + 1]][0], GameData.tileSizes[possibleMoves[column - 1][row + 1]][1]);
      drawUnit(possibleMoves[column - 1][row - 1], offsetX + (column - 1) * 29 + 9 + 4, offsetY + (row - 1) * 17 - 17 + 4, GameData.tileSizes[possibleMoves[column - 1][row - 1]][0], GameData.tileSizes[possibleMoves[column - 1][row - 1]][1]);
   }

   public final void hideNotify() {
      // 400 is Player.STARTED
      if (soundOn && currentTrack != -1 && midiPlayers[currentTrack].getState() == 400) {
         try {
            // Failures are ignored so that the switch to the pause screen still happens.
            midiPlayers[currentTrack].stop();
         } catch (Exception e) {
         }
      }

      // remember the current screen and switch to the pause screen
      if (screenId != 50) {
         this.bgIndex = screenId;
         screenId = 50;
         pausedTime = lastFrameTime;
      }
   }

   public final void refresh() {
      this.repaint();
      // This blocks until the paint has run, so the new frame is on screen when refresh returns.
      this.serviceRepaints();
   }

   public final void generateBoard() {
      bonusCount = 0;
      hasTrapTile = false;
      hasSpecialTile = false;

      // Only cells where column and row are both even, or both odd, are filled. The remaining
      // cells keep their old values.
      for (int column = 0; column < possibleMoves.length; column += 2) {
         for (int row = 0; row < possibleMoves[column].length; row += 2) {
            // Base colours range from 0 to colorCount - 1, so with colorCount 4 the values are 0
            // to 3.
            possibleMoves[column][row] = Math.abs(random.nextInt()) % colorCount;
            // Bonus tiles add 60, appear only on the even cells, and are limited to three per
            // board.
            if (Math.abs(random.nextInt()) % 10 == 0 && bonusCount < 3 && level > 8 && possibleMoves[column][row] != level - 1 && possibleMoves[column][row] < 9) {
               possibleMoves[column][row] += 60;
               bonusCount++;
            }

            if (possibleMoves[column][row] == 4 && level == 8) {
               possibleMoves[column][row] = 7;
            }

            if (possibleMoves[column][row] == 64 && level == 8) {
               possibleMoves[column][row] = 7;
            }

            // At most one trap tile is placed, because the flag stays set into the second pass. It
            // is kept away from the first and last columns and from rows 9 and above.
            if (level >= 7 && !hasTrapTile && Math.abs(random.nextInt()) % 10 == 0 && column != 0 && column != possibleMoves.length - 1 && row < 9) {
               hasTrapTile = true;
               possibleMoves[column][row] = 28;
            }

            if (random.nextInt() % 8 == 0 && !hasSpecialTile && level >= 4 && level != 6 && level >= 7 && row > 3 && possibleMoves[column][row] < 9 && possibleMoves[column][row] != level - 1 && possibleMoves[column][row] != 28 && column > 1 && column < possibleMoves.length - 2 && row > 1 && row < possibleMoves[column].length - 2) {
               possibleMoves[column][row] += 20;
               if (possibleMoves[column][row] == 24 && level == 8) {
                  possibleMoves[column][row] = 26;
               }

               hasSpecialTile = true;
               // Placing a special tile refills energy to 6.
               energy = 6;
            }
         }
      }

      for (int column = 1; column < possibleMoves.length; column += 2) {
         for (int row = 1; row < possibleMoves[column].length; row += 2) {
            possibleMoves[column][row] = Math.abs(random.nextInt()) % colorCount;
            if (possibleMoves[column][row] == 4 && level == 8) {
               possibleMoves[column][row] = 7;
            }

            if (level >= 7 && !hasTrapTile && Math.abs(random.nextInt()) % 10 == 0 && column != 0 && column != possibleMoves.length - 1 && row < 9) {
               hasTrapTile = true;
               possibleMoves[column][row] = 28;
            }

            if (random.nextInt() % 8 == 0 && column > 1 && column < possibleMoves.length - 2 && row > 1 && row < possibleMoves[column].length - 2 && possibleMoves[column][row] < 9 && !hasSpecialTile && level >= 4 && level != 6 && level >= 7 && row > 3 && possibleMoves[column][row] != level - 1 && possibleMoves[column][row] != 28) {
               possibleMoves[column][row] += 20;
               if (possibleMoves[column][row] == 24 && level == 8) {
                  possibleMoves[column][row] = 26;
               }

               hasSpecialTile = true;
               energy = 6;
            }
         }
      }

      hasTrapTile = false;
      hasSpecialTile = false;

      // The flags are rebuilt from the finished board. A value of 28 counts as a trap and 20 to 27
      // count as special. Bonus values of 60 and above count as neither.
      for (int column = 0; column < possibleMoves.length; column++) {
         for (int row = 0; row < possibleMoves[column].length; row++) {
            if (possibleMoves[column][row] == 28) {
               hasTrapTile = true;
            } else if (possibleMoves[column][row] > 19 && possibleMoves[column][row] < 28) {
               hasSpecialTile = true;
            }
         }
      }

      // from level 7 on the board always holds a trap tile and a special tile
      if (level >= 7 && !hasTrapTile) {
         possibleMoves[3][3] = 28;
         hasTrapTile = true;
      }

      if (level >= 7 && !hasSpecialTile) {
         // If the trap already sits at [3][5], the special tile goes to [3][3] instead, so one
         // cell is never overwritten by the other.
         if (possibleMoves[3][5] != 28) {
            possibleMoves[3][5] = 23;
         } else {
            possibleMoves[3][3] = 23;
         }

         hasSpecialTile = true;
      }

      // The whole board is regenerated, by recursion, for as long as hasPossibleMove() returns
      // true. Each retry resets the counters at the top.
      if (hasPossibleMove()) {
         generateBoard();
      }
   }

   public final boolean removeTiles(int tileType) {
      boolean removed = false;

      // removedTiles must be at least as large as the board, 7 by 12. Cells that do not match keep
      // whatever value removedTiles already held.
      for (int column = 0; column < possibleMoves.length; column++) {
         for (int row = 0; row < possibleMoves[column].length; row++) {
            if (possibleMoves[column][row] == tileType) {
               removedTiles[column][row] = possibleMoves[column][row];
               // 9 marks a cleared cell. The old value stays in removedTiles at the same
               // coordinates.
               possibleMoves[column][row] = 9;
               removed = true;
            }
         }
      }

      return removed;
   }
}
