import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable {

  public static boolean soundOn = true;
  public static byte state = 0, currentSound = -1;
  public static StringBuffer playerName = new StringBuffer();
  public static byte cursor = 0;
  public static boolean dirty = false, hintShown = false, redrawNeeded = false, inMenu = false;
  public static int rowHeight = 35;
  public static boolean firstIntro = true;
  public static Player[] midiPlayers = new Player[16];
  public static boolean audioReady = false;
  public static int currentTrack = -1;
  public static VolumeControl volumeControl;
  public static boolean hasSelection = false, aboutOpen = false, bonusUsed = false, altPose = false,
            exitConfirm = false, levelComplete = false, resolving = false, gameOver = false,
            flagged = false, bossMode = false;
  public static byte energy = 6;
  public byte animStep = 0;
  public static boolean blocked = false, canAct = true;
  public static byte chainCount = 0, level = 1, volumeLevel = 44;
  public static int screenId = 6;
  public static Image[] images = new Image[100];
  public static Actor actorStart, effectActor, overlayActor, panelActor, menuActor, bannerActor, markerActor, iconActor, levelNineActor, hintActor;
  public static Graphics canvasGraphics;
  public static long currentTime;
  public static int screenWidth = 176, screenHeight = 208;
  public int cursorX = 0, cursorY = 2;
  public static int cursorY2 = 0;
  public static int boardY = 0;
  public int canvasWidth, canvasHeight;
  public static long frameDelay = 10;

  public final void drawTile(int tileId, int posX, int posY, int offX, int offY, int tileRow, int tileCol) {
    if(tileId < 38) {
      offX = GameData.offsets[tileId][0];
      offY = GameData.offsets[tileId][1];
    }

    // Ids 60 to 69 and ids 70 and above reuse the offsets of their base id, while ids 38 to 59
    // keep the offsets passed in. The id itself is not reduced, so ids above 59 are drawn by the
    // last branch.
    if(tileId > 69) {
      offX = GameData.offsets[tileId - 70][0];
      offY = GameData.offsets[tileId - 70][1];
    } else if(tileId > 59) {
      offX = GameData.offsets[tileId - 60][0];
      offY = GameData.offsets[tileId - 60][1];
    }

    if(tileId > 19 && tileId < 28) {
      loadImage(39);
      if(level != 5 && level != 8) {
        loadImage(39);
        canvasGraphics.setClip(posX + 4, posY + 2, 22, 25);
        canvasGraphics.drawImage(images[39], posX + 4 - offX, posY + 2 - offY, Graphics.LEFT | Graphics.TOP);
        // Drawing has a side effect here. With energy at 0 and no blocking flag set, the cell in
        // moveTable becomes 38, which the next redraw shows as the frame cut from image 50.
        if(energy == 0 && !bonusUsed && !aboutOpen && !resolving && !blocked && canAct && !gameOver && !inMenu) {
          moveTable[tileRow][tileCol] = 38;
          flagged = false;
          redrawNeeded = true;
        }
      } else {
        byte[][] sprites = {{44, 126}, {44, 104}, {0, 104}, {0, 82}, {0, 126}, {44, 60}, {0, 60}, {44, 82}};
        int quakeOff = 0;
        // During ticks 2 and 3 of every 4, the source shifts 22 pixels, which gives a two-frame
        // animation.
        if(currentTime % 4 >= 2) quakeOff = 22;
        canvasGraphics.setClip(posX + 4, posY + 6, 22, 22);
        canvasGraphics.drawImage(images[39], posX + 4 - sprites[tileId - 20][0] - quakeOff, posY + 5 - sprites[tileId - 20][1], Graphics.LEFT | Graphics.TOP);
      }

      byte[][] healthSrc = {{0, 50, 8, 11}, {8, 50, 7, 11}, {15, 50, 8, 11}, {23, 50, 8, 11}, {31, 50, 8, 11}, {39, 50, 8, 11}, {47, 50, 8, 11}, {55, 50, 8, 11}, {63, 50, 8, 11}, {71, 50, 8, 11}};
      loadImage(39);
      // energy indexes healthSrc, so it must stay in 0 to 9. For example, energy 1 copies a 7 by
      // 11 region from x 8, y 50 of image 39.
      canvasGraphics.setClip(posX + 11, posY + 11, healthSrc[energy][2], healthSrc[energy][3]);
      canvasGraphics.drawImage(images[39], posX + 11 - healthSrc[energy][0], posY + 11 - healthSrc[energy][1], Graphics.LEFT | Graphics.TOP);

    } else if(tileId == 38) {
      loadImage(50);
      canvasGraphics.setClip(posX, posY, 31, 28);
      canvasGraphics.drawImage(images[50], posX - 87, posY, Graphics.LEFT | Graphics.TOP);
    } else if(tileId > 39 && tileId < 58) {
      // Ids 50 to 57 fold onto 40 to 47 so both ranges share the 8-entry table. Only those ids
      // have a frame.
      if(tileId > 49) tileId = tileId - 10;
      loadImage(50);
      int[][] 花草 = {{66, 21}, {22, 21}, {0, 21}, {44, 0}, {44, 21}, {22, 0}, {0, 0}, {66, 0}};
      canvasGraphics.setClip(posX + 3, posY + 3, 21, 21);
      canvasGraphics.drawImage(images[50], posX + 3 - 花草[tileId - 40][0], posY + 3 - 花草[tileId - 40][1], Graphics.LEFT | Graphics.TOP);
    } else if(tileId == 28) {
      loadImage(40);
      canvasGraphics.setClip(posX + 3, posY + 1, 26, 25);
      // Image 40 holds three 26-pixel frames chosen by currentTime % 3. At time 5 the source
      // starts at x 52.
      canvasGraphics.drawImage(images[40], (int)(posX + 3 - (currentTime % 3) * 26), posY + 1, Graphics.LEFT | Graphics.TOP);
    } else if(tileId != 28) {
      loadImage(44);
      loadImage(41);
      canvasGraphics.setClip(posX, posY, 31, 28);
      // The sweep and the level highlight apply only on screen 1 or once animStep passes 3.
      // Otherwise the screen id alone picks the image.
      if(screenId == 1 || animStep > 3) {
        if(chainCount > 1) {
          // The tile whose id equals level - 1 uses image 44 or 42 instead of 43 or 41.
          if(tileId == (level - 1)) {
            canvasGraphics.drawImage(images[44], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
          } else {
            loadImage(43);
            canvasGraphics.drawImage(images[43], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
          }
        } else {
          boolean safe = true;
          // Diagonal sweep: for each of the first 9 frames of a 30-frame cycle, the grid cells it highlights
          int[][][] spread = {{{0,-2}},
                              {{0, 0}, {1,-1}, {2,-2}},
                              {{0, 2}, {1, 1}, {2, 0}, {3,-1}, {4,-2}},
                              {{0, 4}, {1, 3}, {2, 2}, {3, 1}, {4, 0}, {5,-1}, {6,-2}},
                              {{0, 6}, {1, 5}, {2, 4}, {3, 3}, {4, 2}, {5, 1}, {6, 0}},
                              {{0, 8}, {1, 7}, {2, 6}, {3, 5}, {4, 4}, {5, 3}, {6, 2}},
                                              {{2, 8}, {3, 7}, {4, 6}, {5, 5}, {6, 4}},
                                                              {{4, 8}, {5, 7}, {6, 6}},
                                                                              {{6, 8}}};

          // The sweep runs only during the first 9 ticks of every 30, so s stays in 0 to 8 and
          // inside spread.
          if(((currentTime % 30) >= 0 && (currentTime % 30) < 9) && !gameOver && !bossMode) {
            int s = (int)(currentTime % 30);
            for(int j = 0; j < spread[s].length; j++) {
              // Maps a pixel position to a grid cell as column posX / 24 and row posY / 14 - 2.
              // For example, posX 48 and posY 56 give cell {2, 2}, which the sweep hits in frame
              // 3.
              if(posX / 24 == spread[s][j][0] && posY / 14 - 2 == spread[s][j][1]) {
                // Clearing safe keeps the plain frame below from being drawn over the swept frame.
                safe = false;
                if(tileId == (level - 1)) {
                  loadImage(44);
                  canvasGraphics.drawImage(images[44], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
                } else {
                  loadImage(43);
                  canvasGraphics.drawImage(images[43], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
                }
              }
            }
          }
          if(safe) {
            if(tileId == (level - 1)) {
              loadImage(42);
              canvasGraphics.drawImage(images[42], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
            } else {
              loadImage(41);
              canvasGraphics.drawImage(images[41], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
            }
          }
        }
      } else {
        if(screenId == 15) {
          loadImage(41);
          canvasGraphics.drawImage(images[41], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
        } else if(screenId == 18) {
          loadImage(42);
          canvasGraphics.drawImage(images[42], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
        } else {
          loadImage(44);
          canvasGraphics.drawImage(images[44], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
        }
      }
    }

    if(tileId > 59) {
      int[][] togSrc = {{0, 0, 18, 19}, {18, 0, 25, 25}};
      // The overlay alternates every 3 ticks. Ticks 3 to 5 of each 6 show the 18 by 19 frame, and
      // ticks 0 to 2 show the 25 by 25 frame at source x 18.
      if(currentTime % 6 > 2) {
        loadImage(51);
        canvasGraphics.setClip(posX + 8, posY + 6, togSrc[0][2], togSrc[0][3]);
        canvasGraphics.drawImage(images[51], posX + 8, posY + 6, Graphics.LEFT | Graphics.TOP);
        // Red and green drop by 15 per state step and reach 0 from state 17, leaving the dot pure
        // blue. For example, state 4 gives 195, 195, 255.
        canvasGraphics.setColor(Math.max(0, 255 - state * 15), Math.max(0, 255 - state * 15), 255);
        canvasGraphics.fillArc(posX + 8 + 4, posY + 6 + 5, 8, 8, 0, 360);
      } else {
        loadImage(51);
        canvasGraphics.setClip(posX + 6, posY + 5, togSrc[1][2], togSrc[1][3]);
        canvasGraphics.drawImage(images[51], posX + 6 - 18, posY + 5, Graphics.LEFT | Graphics.TOP);
        canvasGraphics.setColor(Math.max(0, 255 - state * 15), Math.max(0, 255 - state * 15), 255);
        canvasGraphics.fillArc(posX + 6 + 5, posY + 5 + 4, 10, 10, 0, 360);
      }
    }

    // Restores the full-screen clip so later drawing is not cut to this tile.
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void drawUnit(int entityType, int posX, int posY, int offX, int offY) {
    int origType = entityType;
    // Ids above 59 pick the same sprite as id - 60. origType keeps the original id so the overlay
    // still draws.
    if(entityType > 59) entityType -= 60;

    if(entityType > 19 && entityType < 28) {
      loadImage(39);
      if(level != 5 && level != 8) {
        canvasGraphics.setClip(posX + 6, posY + 2, 22, 25);
        canvasGraphics.drawImage(images[39], posX + 6 - offX, posY + 2 - offY, Graphics.LEFT | Graphics.TOP);
      } else {
        byte[][] sprites = {{44, 126}, {44, 104}, {0, 104}, {0, 82}, {0, 126}, {44, 60}, {0, 60}, {44, 82}};
        int quakeOff = 0;
        if(currentTime % 4 >= 2) quakeOff = 22;
        canvasGraphics.setClip(posX + 4, posY + 6, 22, 22);
        canvasGraphics.drawImage(images[39], posX + 4 - sprites[entityType - 20][0] - quakeOff, posY + 5 - sprites[entityType - 20][1], Graphics.LEFT | Graphics.TOP);
      }

      byte[][] healthSrc = {{0, 50, 8, 11}, {8, 50, 7, 11}, {15, 50, 8, 11}, {23, 50, 8, 11}, {31, 50, 8, 11}, {39, 50, 8, 11}, {47, 50, 8, 11}, {55, 50, 8, 11}, {63, 50, 8, 11}, {71, 50, 8, 11}};
      canvasGraphics.setClip(posX + 11, posY + 11, healthSrc[energy][2], healthSrc[energy][3]);
      canvasGraphics.drawImage(images[39], posX + 11 - healthSrc[energy][0], posY + 11 - healthSrc[energy][1], Graphics.LEFT | Graphics.TOP);

    } else if(entityType == 38) {
      loadImage(50);
      canvasGraphics.setClip(posX, posY, 31, 28);
      canvasGraphics.drawImage(images[50], posX - 87, posY, Graphics.LEFT | Graphics.TOP);
    } else if(entityType > 39 && entityType < 58) {
      if(entityType > 49) entityType = entityType - 10;
      int[][] 花草 = {{66, 21}, {22, 21}, {0, 21}, {44, 0}, {44, 21}, {22, 0}, {0, 0}, {66, 0}};
      loadImage(50);
      canvasGraphics.setClip(posX + 3, posY + 3, 21, 21);
      canvasGraphics.drawImage(images[50], posX + 3 - 花草[entityType - 40][0], posY + 3 - 花草[entityType - 40][1], Graphics.LEFT | Graphics.TOP);
    } else if(entityType == 28) {
      loadImage(40);
      canvasGraphics.setClip(posX + 3, posY + 1, 26, 25);
      canvasGraphics.drawImage(images[40], posX + 3, posY + 1, Graphics.LEFT | Graphics.TOP);
    } else {
      canvasGraphics.setClip(posX, posY, 38, 34);
      if(entityType == (level - 1) && screenId != 15) {
        loadImage(46);
        canvasGraphics.drawImage(images[46], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
      } else {
        loadImage(45);
        loadImage(46);
        if(screenId == 18) {
          canvasGraphics.drawImage(images[46], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
        } else {
          canvasGraphics.drawImage(images[45], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
        }
      }
    }

    if(origType > 59) {
      int[][] togSrc = {{0, 0, 18, 19}, {18, 0, 25, 25}};
      if(currentTime % 6 > 2) {
        loadImage(51);
        canvasGraphics.setClip(posX + 8, posY + 6, togSrc[0][2], togSrc[0][3]);
        canvasGraphics.drawImage(images[51], posX + 8, posY + 6, Graphics.LEFT | Graphics.TOP);
        canvasGraphics.setColor(Math.max(0, 255 - state * 15), Math.max(0, 255 - state * 15), 255);
        canvasGraphics.fillArc(posX + 8 + 4, posY + 6 + 5, 8, 8, 0, 360);
      } else {
        loadImage(51);
        canvasGraphics.setClip(posX + 6, posY + 5, togSrc[1][2], togSrc[1][3]);
        canvasGraphics.drawImage(images[51], posX + 6 - 18, posY + 5, Graphics.LEFT | Graphics.TOP);
        canvasGraphics.setColor(Math.max(0, 255 - state * 15), Math.max(0, 255 - state * 15), 255);
        canvasGraphics.fillArc(posX + 6 + 5, posY + 5 + 4, 10, 10, 0, 360);
      }
    }
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void drawPlayerCard(int posX, int posY, int charId, boolean isSelected) {
    loadImage(48);
    loadImage(47);
    // Each row holds the unselected draw position of image 47, then the selected position, then
    // the source x, y, width and height of the highlight in image 48. Rows 12 to 14 are empty, so
    // those charId values have no entry.
    int[][] 花草 = {{81, 177, 81, 173, 43, 51, 10, 11},
              {69, 141, 69, 136, 32, 15, 10, 11},
              {81, 141, 81, 137, 43, 15, 10, 11},
              {92, 141, 92, 137, 54, 15, 10, 11},
              {70, 152, 70, 148, 32, 27, 10, 11},
              {82, 152, 82, 148, 43, 27, 10, 11},
              {92, 152, 92, 148, 54, 27, 10, 11},
              {69, 163, 69, 160, 32, 39, 10, 11},
              {81, 163, 81, 160, 43, 39, 10, 11},
              {92, 163, 92, 160, 54, 39, 10, 11},
              {69, 177, 69, 173, 32, 51, 10, 11},
              {93, 177, 93, 173, 54, 51, 10, 11},
              {}, {}, {},
              {83, 120, 83, 118, 42, 0, 8, 4},
              { 78, 126, 78, 124, 38, 4, 4, 7},
              {83, 131, 83, 129, 42, 11, 8, 4},
              {88, 126, 88, 124, 49, 4, 4, 7},
              {83, 127, 83, 123, 42, 4, 8, 8}};

    canvasGraphics.setClip(posX, posY, 32, 63);
    canvasGraphics.drawImage(images[48], posX, posY, Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);

    int selOff = 0;
    if(isSelected) {
      selOff = 2;
      // Drawing the strip 31 pixels left of the card puts source column x at posX + x - 31. For
      // example, x 43 lands at posX + 12.
      canvasGraphics.setClip(posX + 花草[charId][4] - 32 + 1, posY + 花草[charId][5], 花草[charId][6], 花草[charId][7]);
      canvasGraphics.drawImage(images[48], posX + 2 - 33, posY, Graphics.LEFT | Graphics.TOP);
    }

    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    // selOff 2 switches to the second pair, which draws the piece a few pixels higher. charId 1
    // moves from y 141 to 136.
    canvasGraphics.drawImage(images[47], 花草[charId][0 + selOff], 花草[charId][1 + selOff], Graphics.LEFT | Graphics.TOP);
  }

  public final void drawCursor() {
    if(!altPose) {
      if(hasSelection) {
        actorStart.setPose(0);
        actorStart.setPosition(cursorX + 29, cursorY + 29);
      } else {
        actorStart.setPose(1);
        actorStart.setPosition(cursorX + 24, cursorY + 28);
      }
    }

    if(altPose) {
      actorStart.setPose(2);
      actorStart.setPosition(canvasWidth + 43 - 4, canvasHeight + 43);
    }
    actorStart.draw();
    canvasGraphics.setColor(0xFFFFFF);
  }

  /**
   * Advances each actor once per tick, but only while levelComplete is set and actorStart exists.
   * levelNineActor is advanced only on level 9.
   */
  public final void unloadHud() {
    if(actorStart == null || !levelComplete) return;
    actorStart.update();
    effectActor.update();
    overlayActor.update();
    bannerActor.update();
    panelActor.update();
    menuActor.update();
    markerActor.update();
    if(level == 9) levelNineActor.update();
    hintActor.update();
    iconActor.update();
  }

  /**
   * Images are cached by id (0 to 99) and read once from "/<id>.png". On failure the exception
   * class is drawn in red and frameDelay becomes 10000, so each run loop tick then takes about 10
   * seconds.
   */
  public static final void loadImage(int imgId) {
    try {
      if(images[imgId] == null) {
        images[imgId] = Image.createImage("/" + imgId + ".png");
        System.out.println("load " + imgId);
      }
    } catch(Exception ex) {
      if(canvasGraphics != null) {
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(0xFF0000);
        canvasGraphics.drawString(ex.getClass() + "   5", 0, 0, Graphics.LEFT | Graphics.TOP);
        frameDelay = 10000;
      }
    }
  }

  /**
   * The next loadImage for this id reads the file again.
   */
  public static final void unloadImage(int imgId) {
    if(images[imgId] != null) {
      images[imgId] = null;
      System.out.println("clear " + imgId);
    }
    images[imgId] = null;
  }

  /**
   * Screens 6 and 50 skip all audio. A player is created once per id (0 to 15), and on failure the
   * slot stays null.
   */
  private static void loadMusic(int sfxId) {
    if(screenId == 6 || screenId == 50) return;
    if(midiPlayers[sfxId] != null) return;
    try {
      String path;
      InputStream ins = (path = "/" + sfxId + ".mid").getClass().getResourceAsStream(path);
      midiPlayers[sfxId] = Manager.createPlayer(ins, "audio/midi");
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  private void playMusic(int songId) {
    if(screenId == 6 || screenId == 50) return;
    if(!audioReady) return;
    // A request for the track already playing returns at once, except for track 2, which is
    // started again.
    if(currentTrack == songId && midiPlayers[currentTrack].getState() == Player.STARTED && songId != 2) return;
    try {
      if(currentTrack != -1 && currentTrack != songId) stopMusic();
      if(midiPlayers[songId] == null) loadMusic(songId);

      if(screenId != 50 && audioReady) midiPlayers[songId].start();

      try {
        volumeControl = (VolumeControl)((Controllable)midiPlayers[songId]).getControl("VolumeControl");
      } catch(Exception ex) {
        ex.printStackTrace();
        System.out.println("36");
      }

      // Screen 11 mutes. Otherwise the level is (4 - volumeLevel / 11) * rowHeight + 1:
      // volumeLevel 22 with rowHeight 35 gives 71, and volumeLevel 44 gives 1.
      if(screenId == 11) volumeControl.setLevel(0);
      else volumeControl.setLevel((4 - volumeLevel / 11) * rowHeight + 1);

      for(int j = 0; j < 20; j++) {
        midiPlayers[songId].start();
      }

      // Polls every 50 ms until the player reports STARTED, starting it again only while no track
      // is recorded.
      while(midiPlayers[songId].getState() != Player.STARTED && midiPlayers[songId].getState() != Player.STARTED && screenId != 50) {
        if(currentTrack == -1 && screenId != 50) {
          midiPlayers[songId].start();
          if(screenId == 11) volumeControl.setLevel(0);
          else volumeControl.setLevel((4 - volumeLevel / 11) * rowHeight + 1);
        }
        try {
          // wait needs this object's monitor, so it must stay inside the synchronized block or it
          // throws IllegalMonitorStateException.
          synchronized(this) {
            wait(50L);
          }
        } catch(Exception ex) {}
      }

      // currentTrack is set only after the player has started, so the early return above applies
      // only from then on.
      if(screenId != 50) currentTrack = (byte)songId;
    } catch(Exception ex) {
      ex.printStackTrace();
      System.out.println("37");
    }
  }

  /**
   * Releases the current player and clears its slot, so the next playMusic for that id creates a
   * new one. On a MediaException currentTrack keeps its value.
   */
  public static final void stopMusic() {
    if(screenId == 6 || screenId == 50) return;
    try {
      if(currentTrack != -1) {
        if(midiPlayers[currentTrack].getState() == Player.STARTED) {
          midiPlayers[currentTrack].stop();
        }
        midiPlayers[currentTrack].deallocate();
        midiPlayers[currentTrack].close();
        midiPlayers[currentTrack] = null;
      }
      currentTrack = -1;
    } catch(MediaException ex) {
      ex.printStackTrace();
    }
  }

  public final void run() {
    try {
      try {
        // Any exception ends the loop but still reaches the shutdown below.
        while(!exitConfirm) {
          unloadHud();
          refresh();

          if(soundOn) {
            // At volumeLevel 44 audioReady is cleared, so playMusic returns at once.
            if(volumeLevel == 44) {
              if(soundOn) audioReady = false;
              else audioReady = false;
            }

            if(screenId == 1) {
              if(firstIntro) playMusic(8);
              else if(dirty) playMusic(8);
              else if(bossMode) playMusic(11);
              else if(midiPlayers[13] == null || midiPlayers[13].getState() != Player.STARTED) {
                if(gameOver && (midiPlayers[4] == null || midiPlayers[4].getState() != Player.STARTED)) playMusic(8);
                else playMusic(15);
              }
            } else if(screenId == 10) {
              if(menuActor.kind == 1) playMusic(6);
            } else if(screenId == 11) {
              playMusic(6);
            } else if(screenId == 12) {
              if(bossMode) playMusic(8);
            } else if(screenId == 1 || screenId == 50) {
              if(screenId == 20) playMusic(8);
              else if(screenId != 50) chainCount = 0;
            } else {
              playMusic(8);
            }
          }

          // With the default frameDelay of 10 a tick lasts about 40 ms. Screen 20 holds
          // currentTime, which freezes every animation driven by it.
          Thread.sleep(frameDelay + 30);
          if(screenId != 20) currentTime++;
        }
      } catch(Exception ex) {}

      // Music stops before the player array is dropped and the MIDlet quits.
      if(soundOn) stopMusic();
      midiPlayers = null;
      GMIDlet.quit();
    } catch(Exception ex) {}
  }
}
