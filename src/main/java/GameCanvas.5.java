import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen Nokia canvas whose state lives almost entirely in static fields. screenId picks
 * which screen's key rules apply in keyPressed, and each screen change also resets frameCounter2.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static int frameCounter = 0;

    public static boolean soundOn = true;

    public static byte state = 0;

    public static byte currentSound = -1;

    public static boolean nameEntered = false;

    public static int cursorX2 = 0;

    public static int cursorY2 = 0;

    public static StringBuffer playerName = new StringBuffer();

    public static short[][] bannerData = {{0, 0, 80, 0, 's', 'a', 'm', 'p', 'l', 'e'}, {0, 0, 60, 0, 'g', 'a', 'm', 'e', 's', ' '}, {0, 0, 40, 0, 's', 't', 'u', 'd', 'i', 'o'}, {0, 0, 20, 0, 'd', 'e', 'm', 'o', ' ', ' '}};

    public static byte gridCursor = 0;

    public static byte cursor = 0;

    public static byte charSelection = 0;

    public static boolean gameOver2 = false;

    public static int score = 0;

    public static int boardX = 0;

    public static int boardY = 0;

    public static boolean foundTarget = false;

    public static boolean cutsceneActive = false;

    public static boolean dirty = false;

    public static boolean bonusActive = false;

    public static byte bonusTimer = 0;

    public static boolean hintShown = false;

    public static boolean redrawNeeded = false;

    /**
     * Working copy of the wave offsets. Every new level start copies defaultWaveOffsets back into
     * it element by element, so the defaults array must never be written to.
     */
    public static int[] waveOffsets = {-170, -156, -170, -156, -170, -156, -170};

    public static int[] defaultWaveOffsets = {-170, -156, -170, -156, -170, -156, -170};

    public static boolean inMenu = false;

    public static boolean confirmExit = false;

    public static int rowHeight = 35;

    public static Image backgroundImage;

    public static Image overlayImage;

    public static boolean firstIntro = true;

    public static boolean audioReady = false;

    public static VolumeControl volumeControl;

    public static boolean altPose = false;

    public static boolean aboutOpen = false;

    public static boolean bonusUsed = false;

    public static boolean hasSelection = false;

    public static boolean aimValid = false;

    public static boolean exitConfirm = false;

    public static boolean resolving = false;

    public static boolean askMusic = true;

    public static boolean gameOver = false;

    public static boolean dialogueDone = false;

    public static boolean cheatEnabled = false;

    public static boolean flagged = false;

    public static boolean hasTrapTile = false;

    public static boolean bossMode = false;

    public static byte energy = 6;

    public static short bestScore = 0;

    public static boolean blocked = false;

    public static boolean canAct = true;

    public static boolean allowRotate = true;

    public long heapSize = 0L;

    public static int scrollY = 0;

    public static byte gridSize = 4;

    public static byte chainCount = 0;

    public static byte bubbleColor = 0;

    public static byte rankIndex = 0;

    public static byte level = 1;

    public static byte autoAdvanceTime = 51;

    public static byte volumeLevel = 44;

    public static int centerX1 = 165;

    public static byte mainMenuIndex = 0;

    public static byte menuCursor = 0;

    public static boolean gameStarted = false;

    public static int introScrollY = 123;

    public static byte boxHeight = 18;

    public static int helpScroll = 0;

    public static int aboutScroll = 0;

    public static int frameCounter2 = 0;

    public static int screenId = 6;

    public int bgIndex = 0;

    /**
     * Three moveTable coordinates that the launcher covers. They start matching cursorX 0, cursorY
     * 2 and altPose false, and the game-over reset writes these exact values back, so both places
     * must change together.
     */
    public static int[][] launchCells = {{0, 0, 1}, {1, 1, 3}, {0, 2, 2}};

    public byte moveCounter = 0;

    public static Actor actorK;

    public static Actor actorN;

    public int idleFrames = 0;

    public static long currentTime;

    public static long frameTime = 0L;

    public int cursorX = 0;

    public int cursorY = 2;

    public int canvasWidth;

    public int canvasHeight;

    // Handles key input for the current screen: menus, name entry, level select and the in-game board.
    public final void keyPressed(int keyCode) {
        // The key code is held in idleFrames for the whole dispatch and cleared at the end. The
        // early returns on screens 11 and 1 skip that clearing and leave the key code in place.
        this.idleFrames = keyCode;
        // Keys '1' and '7' move heapSize and keys '3' and '9' move scrollY by 50 on every screen,
        // before the per-screen handling runs.
        if (this.idleFrames == 49) {
            this.heapSize -= 50L;
        }

        if (this.idleFrames == 55) {
            this.heapSize += 50L;
        }

        if (this.idleFrames == 51) {
            scrollY -= 50;
        }

        if (this.idleFrames == 57) {
            scrollY += 50;
        }

        if (screenId == 10) {
            if (askMusic) {
                if (this.idleFrames == -6) {
                    askMusic = false;
                    audioReady = true;
                    volumeLevel = 11;
                    if (volumeControl != null) {
                        // Left soft key turns music on. volumeLevel 11 gives 11/11*35+1 = 36.
                        volumeControl.setLevel(volumeLevel / 11 * rowHeight + 1);
                    }
                } else if (this.idleFrames == -7) {
                    askMusic = false;
                    if (soundOn) {
                        audioReady = false;
                    } else {
                        audioReady = false;
                    }
                    volumeLevel = 44;
                    if (volumeControl != null) {
                        // Right soft key leaves music off. volumeLevel 44 gives 44/11*35+1 = 141.
                        volumeControl.setLevel(volumeLevel / 11 * rowHeight + 1);
                    }
                }
            } else if (this.idleFrames == -6) {
                screenId = 11;
                if (soundOn) {
                    screenId = 5;
                }

                frameCounter2 = 0;
                introScrollY = 123;
            }
        } else if (screenId == 21) {
            if (this.idleFrames == -6) {
                screenId = 5;
                if (soundOn) {
                    frameCounter2 = 0;
                    frameCounter = 2;
                    Resources.playSound();
                }

                score = 0;
                frameCounter2 = 0;
                playerName.delete(0, playerName.length());
            }
        } else if (screenId == 19) {
            if (this.idleFrames == -6) {
                screenId = 21;
                if (soundOn) {
                    frameCounter2 = 0;
                    frameCounter = 7;
                    Resources.playSound();
                }

                nameEntered = false;

                // The name is padded with spaces to exactly six characters before it is stored, so
                // an empty name becomes six spaces.
                while (playerName.length() < 6) {
                    playerName.append(' ');
                }

                // With a save record, it is loaded before insertScore and saveData so they work on
                // the stored data. Without one, level starts at 1.
                if (this.hasSaveRecord()) {
                    this.loadData();
                    this.insertScore();
                    this.saveData();
                } else {
                    level = 1;
                    this.insertScore();
                    this.saveData();
                }
            } else if (this.idleFrames != -2 && this.idleFrames != 56) {
                if (this.idleFrames != -1 && this.idleFrames != 50) {
                    if (this.idleFrames != -3 && this.idleFrames != 52) {
                        if (this.idleFrames != -4 && this.idleFrames != 54) {
                            if (this.idleFrames == -5 || this.idleFrames == 53) {
                                // letters A..Z on a 9-wide grid; the cell after Z deletes the last letter
                                if (playerName.length() < 6 && cursorX2 / 18 + cursorY2 / 18 * 9 + 65 != 91) {
                                    // Example: cursorX2 36 and cursorY2 18 give 2 + 9 + 65 = 76,
                                    // which is 'L'.
                                    playerName.append((char) (cursorX2 / 18 + cursorY2 / 18 * 9 + 65));
                                }

                                // The delete cell does nothing on an empty name.
                                if (cursorX2 / 18 + cursorY2 / 18 * 9 + 65 == 91 && playerName.length() > 0) {
                                    playerName.delete(playerName.length() - 1, playerName.length());
                                }
                            }
                        } else if (cursorX2 < 144) {
                            cursorX2 += 18;
                        }
                    } else if (cursorX2 > 0) {
                        cursorX2 -= 18;
                    }
                } else if (cursorY2 > 0) {
                    cursorY2 -= 18;
                }
            } else if (cursorY2 < 36) {
                cursorY2 += 18;
            }
        } else if (screenId == 16) {
            if (this.idleFrames != -2 && this.idleFrames != 56) {
                if (this.idleFrames != -1 && this.idleFrames != 50) {
                    if (this.idleFrames != -3 && this.idleFrames != 52) {
                        if (this.idleFrames != -4 && this.idleFrames != 54) {
                            if (this.idleFrames != -5 && this.idleFrames != 53 && this.idleFrames != -6) {
                                if (this.idleFrames == -7) {
                                    screenId = 5;
                                    if (soundOn) {
                                        frameCounter2 = 0;
                                        frameCounter = 2;
                                        Resources.playSound();
                                    }

                                    gridCursor = 0;
                                }
                            } else {
                                gameOver2 = false;
                                firstIntro = true;

                                // A new level always starts from the default wave offsets.
                                for (int i = 0; i < waveOffsets.length; ++i) {
                                    waveOffsets[i] = defaultWaveOffsets[i];
                                }

                                // Grid cell 0 starts level 1.
                                level = (byte) (gridCursor + 1);
                                screenId = 1;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 8;
                                    Resources.playSound();
                                }
                            }
                        } else if (gridCursor < 8 && gridCursor + 1 <= level) {
                            ++gridCursor;
                        }
                    } else if (gridCursor > 0) {
                        --gridCursor;
                    }
                } else if (gridCursor > 2) {
                    gridCursor -= 3;
                }
            } else if (gridCursor < 6 && gridCursor + 3 <= level) {
                gridCursor += 3;
            }
        } else if (screenId == 15) {
            if (this.idleFrames == -7) {
                frameCounter2 = 0;
                screenId = 1;
                if (soundOn) {
                    // Images are loaded only when soundOn is set. A failed load is swallowed and
                    // leaves the slot null.
                    this.releaseUnused(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);

                    try {
                        if (Resources.images[22] == null) {
                            Resources.images[22] = Image.createImage("/22.png");
                        }
                    } catch (Exception e) {
                    }

                    loadImage(rankIndex);
                }
            }
        } else if (screenId == 12) {
            // The result screen advances only once autoAdvanceTime (51) frames have passed, and
            // only in bossMode.
            if (this.idleFrames == -6 && frameCounter2 >= autoAdvanceTime && bossMode) {
                screenId = 1;
                if (soundOn) {
                    frameCounter2 = 0;
                    frameCounter = 8;
                    Resources.playSound();
                }

                firstIntro = true;

                for (int i = 0; i < waveOffsets.length; ++i) {
                    waveOffsets[i] = defaultWaveOffsets[i];
                }

                frameCounter2 = 0;
                bossMode = false;
                ++level;

                // savedLevel keeps the new level because loadData overwrites level. The save is
                // rewritten only when the new level is higher than the stored one, and level is
                // then restored so play continues from the new value.
                byte savedLevel = level;

                if (this.hasSaveRecord()) {
                    this.loadData();
                    if (level < savedLevel) {
                        level = savedLevel;
                        this.saveData();
                    }
                } else {
                    this.saveData();
                }

                level = savedLevel;
            }
        } else if (screenId == 8) {
            if (this.idleFrames != -2 && this.idleFrames != 56) {
                if (this.idleFrames != -1 && this.idleFrames != 50) {
                    if (this.idleFrames == -7) {
                        if (!gameStarted) {
                            screenId = 5;
                            if (soundOn) {
                                frameCounter2 = 0;
                                frameCounter = 2;
                                Resources.playSound();
                            }
                        } else {
                            screenId = 20;
                            if (soundOn) {
                                frameCounter2 = 0;
                                frameCounter = 11;
                                Resources.playSound();
                            }
                        }

                        helpScroll = 0;
                    }
                } else if (helpScroll != 0) {
                    // helpScroll 0 is the top, so up does nothing there. Each step is boxHeight
                    // (18).
                    helpScroll += boxHeight;
                }
            } else if (helpScroll >= -450) {
                helpScroll -= boxHeight;
            }
        } else if (screenId == 9) {
            if (this.idleFrames != -2 && this.idleFrames != 56) {
                if (this.idleFrames != -1 && this.idleFrames != 50) {
                    if (this.idleFrames == -7) {
                        if (!gameStarted) {
                            screenId = 5;
                            if (soundOn) {
                                frameCounter2 = 0;
                                frameCounter = 2;
                                Resources.playSound();
                            }
                        } else {
                            screenId = 20;
                            if (soundOn) {
                                frameCounter2 = 0;
                                frameCounter = 11;
                                Resources.playSound();
                            }
                        }

                        aboutScroll = 0;
                    }
                } else if (aboutScroll != 0) {
                    aboutScroll += boxHeight;
                }
            } else if (aboutScroll >= -162 + 4 * boxHeight) {
                aboutScroll -= boxHeight;
            }
        } else if (screenId == 7) {
            if (this.idleFrames != -2 && this.idleFrames != 56) {
                if (this.idleFrames != -1 && this.idleFrames != 50) {
                    if (this.idleFrames == -7) {
                        if (!gameStarted) {
                            screenId = 5;
                            if (soundOn) {
                                frameCounter2 = 0;
                                frameCounter = 2;
                                Resources.playSound();
                            }
                        } else {
                            screenId = 20;
                            if (soundOn) {
                                frameCounter2 = 0;
                                frameCounter = 11;
                                Resources.playSound();
                            }
                        }
                    }
                } else {
                    // volumeLevel moves in steps of 11 within 0..44.
                    if (volumeLevel > 0) {
                        volumeLevel -= 11;
                    }

                    if (volumeControl != null) {
                        // The mapping here is inverted compared with the music prompt. volumeLevel
                        // 44 gives (4-4)*35+1 = 1, and 0 gives 4*35+1 = 141.
                        volumeControl.setLevel((4 - volumeLevel / 11) * rowHeight + 1);
                    }

                    audioReady = true;
                }
            } else {
                if (volumeLevel < 44) {
                    volumeLevel += 11;
                }

                if (volumeControl != null) {
                    volumeControl.setLevel((4 - volumeLevel / 11) * rowHeight + 1);
                }

                if (volumeLevel == 44) {
                }
            }
        } else if (screenId == 11) {
            if (this.idleFrames == -7) {
                // Right soft key first ends the cutscene and reloads its images. The screen stays
                // 11.
                if (cutsceneActive) {
                    cutsceneActive = false;
                    frameCounter2 = 0;
                    if (soundOn) {
                        backgroundImage = null;
                        overlayImage = null;
                        this.releaseUnused(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);

                        try {
                            if (Resources.images[17] == null) {
                                Resources.images[17] = Image.createImage("/17.png");
                            }

                            if (Resources.images[22] == null) {
                                Resources.images[22] = Image.createImage("/22.png");
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    return;
                }

                // A second right soft key after the boss confirmation returns to the main menu. It
                // clears idleFrames itself because it returns early.
                if (confirmExit) {
                    screenId = 5;
                    if (soundOn) {
                        frameCounter2 = 0;
                        frameCounter = 2;
                        Resources.playSound();
                    }

                    frameCounter2 = 0;
                    this.idleFrames = 0;
                    confirmExit = false;
                    bossMode = false;
                    return;
                }

                // The first right soft key in bossMode only arms confirmExit and reloads images.
                // The screen does not change yet.
                if (bossMode) {
                    confirmExit = true;
                    actorN.moveTo(0, 0);
                    frameCounter2 = 0;
                    if (soundOn) {
                        backgroundImage = null;
                        overlayImage = null;
                        this.releaseUnused(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);

                        try {
                            if (Resources.images[7] == null) {
                                Resources.images[7] = Image.createImage("/7.png");
                            }

                            if (Resources.images[17] == null) {
                                Resources.images[17] = Image.createImage("/17.png");
                            }

                            if (Resources.images[22] == null) {
                                Resources.images[22] = Image.createImage("/22.png");
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (!dialogueDone) {
                    dialogueDone = true;
                    cheatEnabled = false;
                    frameCounter2 = 0;
                } else {
                    screenId = 5;
                    if (soundOn) {
                        frameCounter2 = 0;
                        frameCounter = 2;
                        Resources.playSound();
                    }

                    frameCounter2 = 0;
                }
            }
        } else if (screenId == 20) {
            if (this.idleFrames != -3 && this.idleFrames != 52) {
                if (this.idleFrames != -4 && this.idleFrames != 54) {
                    if (this.idleFrames == -7) {
                        screenId = 1;
                        if (soundOn) {
                            frameCounter2 = 0;
                            frameCounter = 9;
                            Resources.playSound();
                        }

                        gameStarted = false;
                    } else if (this.idleFrames == 53 || this.idleFrames == -5 || this.idleFrames == -6) {
                        switch (menuCursor) {
                            case 0:
                                screenId = 1;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 9;
                                    Resources.playSound();
                                }

                                gameStarted = false;
                                break;
                            case 2:
                                screenId = 8;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 3;
                                    Resources.playSound();
                                }
                                break;
                            case 3:
                                screenId = 5;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 2;
                                    Resources.playSound();
                                }

                                gameStarted = false;
                                break;
                            case 5:
                                screenId = 7;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 5;
                                    Resources.playSound();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Only items 0, 2, 3 and 5 can be chosen, so right skips 1 and 4: 0→2→3→5→0.
                    if (menuCursor != 0 && menuCursor != 3) {
                        ++menuCursor;
                    } else {
                        menuCursor += 2;
                    }

                    if (menuCursor == 6) {
                        menuCursor = 0;
                    }
                }
            } else {
                // Left walks the same items in reverse: 5→3→2→0→5. menuCursor is a signed byte, so
                // -1 is a valid wrap marker.
                if (menuCursor != 2 && menuCursor != 5) {
                    --menuCursor;
                } else {
                    menuCursor -= 2;
                }

                if (menuCursor == -1) {
                    menuCursor = 5;
                }
            }
        } else if (screenId == 5) {
            if (this.idleFrames != -3 && this.idleFrames != 52) {
                if (this.idleFrames != -4 && this.idleFrames != 54) {
                    if (this.idleFrames == 53 || this.idleFrames == -5 || this.idleFrames == -6) {
                        switch (mainMenuIndex) {
                            case 0:
                                screenId = 17;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 1;
                                    Resources.playSound();
                                }

                                this.initSpriteTables();
                                break;
                            case 1:
                                screenId = 16;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 6;
                                    Resources.playSound();
                                }

                                this.initSpriteTables();
                                // With a save record, the stored level is lowered by one so it
                                // counts unlocked cells beyond the first, except at 9. With no
                                // save, only cell 0 is open.
                                if (this.hasSaveRecord()) {
                                    this.loadData();
                                    if (level != 9) {
                                        --level;
                                    }
                                } else {
                                    level = 0;
                                }

                                // The start cell is currentSound - 1 when currentSound is set, 0
                                // after the last level, and otherwise the highest unlocked cell.
                                // With level 0, gridCursor keeps its old value.
                                if (currentSound != -1) {
                                    gridCursor = (byte) (currentSound - 1);
                                } else if (level == 9) {
                                    gridCursor = 0;
                                } else if (level != 0) {
                                    gridCursor = level;
                                }
                                break;
                            case 2:
                                screenId = 8;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 3;
                                    Resources.playSound();
                                }
                                break;
                            case 3:
                                exitConfirm = true;
                                break;
                            case 4:
                                screenId = 9;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 4;
                                    Resources.playSound();
                                }
                                break;
                            case 5:
                                screenId = 7;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 5;
                                    Resources.playSound();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // The main menu has six items and wraps at both ends.
                    ++mainMenuIndex;
                    if (mainMenuIndex == 6) {
                        mainMenuIndex = 0;
                    }
                }
            } else {
                --mainMenuIndex;
                if (mainMenuIndex == -1) {
                    mainMenuIndex = 5;
                }
            }
        } else if (screenId == 18) {
            if (this.idleFrames != -3 && this.idleFrames != 52) {
                if (this.idleFrames == -7) {
                    screenId = 17;
                    if (soundOn) {
                        frameCounter2 = 0;
                        frameCounter = 1;
                        Resources.playSound();
                    }
                } else if (this.idleFrames != -4 && this.idleFrames != 54) {
                    if (this.idleFrames == 53 || this.idleFrames == -5 || this.idleFrames == -6) {
                        gameOver2 = true;
                        state = 0;
                        energy = 6;
                        chainCount = 0;
                        aboutOpen = false;
                        bonusUsed = false;
                        resolving = false;
                        blocked = false;
                        gameOver = false;
                        bossMode = false;
                        bonusActive = false;
                        bonusTimer = 0;
                        redrawNeeded = false;
                        hintShown = false;
                        hasTrapTile = false;
                        inMenu = true;

                        // Each row belongs to one of the eight characters and holds the rankIndex,
                        // the bubbleColor and the column moved to the front. Rows are read with
                        // charSelection, which is 0..7.
                        byte[][] charTable = {{7, 12, 6}, {9, 18, 5}, {11, 15, 7}, {10, 9, 3}, {4, 3, 2}, {6, 21, 0}, {5, 6, 4}, {8, 0, 1}};
                        allowRotate = false;
                        rankIndex = charTable[charSelection][0];
                        bubbleColor = charTable[charSelection][1];
                        gridSize = 4;
                        // A new game clears every play flag and fills the board before the
                        // character's data is applied.
                        this.fillBoard();
                        boardX = 165;
                        boardY = 203;

                        // swap the chosen character's column into the first slot of every group of ten
                        for (int row = 0; row < Resources.boardCells.length / 10; ++row) {
                            int savedX = Resources.boardCells[row * 10 + charTable[charSelection][2]][0];
                            int savedY = Resources.boardCells[row * 10 + charTable[charSelection][2]][1];
                            Resources.boardCells[row * 10 + charTable[charSelection][2]][0] = Resources.boardCells[row * 10][0];
                            Resources.boardCells[row * 10 + charTable[charSelection][2]][1] = Resources.boardCells[row * 10][1];
                            Resources.boardCells[row * 10][0] = savedX;
                            Resources.boardCells[row * 10][1] = savedY;
                        }

                        for (int row = 0; row < Resources.spareCells.length / 10; ++row) {
                            int savedX = Resources.spareCells[row * 10 + charTable[charSelection][2]][0];
                            int savedY = Resources.spareCells[row * 10 + charTable[charSelection][2]][1];
                            Resources.spareCells[row * 10 + charTable[charSelection][2]][0] = Resources.spareCells[row * 10][0];
                            Resources.spareCells[row * 10 + charTable[charSelection][2]][1] = Resources.spareCells[row * 10][1];
                            Resources.spareCells[row * 10][0] = savedX;
                            Resources.spareCells[row * 10][1] = savedY;
                        }

                        actorK.setFrame(bubbleColor);
                        actorK.advance();
                        actorK.advance();
                        actorK.advance();
                        centerX1 = -100;

                        screenId = 1;
                        if (soundOn) {
                            frameCounter2 = 0;
                            frameCounter = 9;
                            Resources.playSound();
                        }

                        firstIntro = false;
                        dirty = false;

                        for (int i = 0; i < waveOffsets.length; ++i) {
                            waveOffsets[i] = defaultWaveOffsets[i];
                        }

                        level = 1;
                        // charSelection is reset only after charTable has been read for this game.
                        charSelection = 0;
                        score = 0;
                        this.fillBoard();
                    }
                } else if (charSelection < 7) {
                    ++charSelection;
                }
            } else if (charSelection > 0) {
                --charSelection;
            }
        } else if (screenId == 17) {
            if (this.idleFrames != -3 && this.idleFrames != 52) {
                if (this.idleFrames != -4 && this.idleFrames != 54) {
                    if (this.idleFrames == -7) {
                        screenId = 5;
                        if (soundOn) {
                            frameCounter2 = 0;
                            frameCounter = 2;
                            Resources.playSound();
                        }
                    } else if (this.idleFrames == 53 || this.idleFrames == -5 || this.idleFrames == -6) {
                        // The three items are level 1 from the start, character select, and the
                        // score table.
                        switch (cursor) {
                            case 0:
                                screenId = 1;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 8;
                                    Resources.playSound();
                                }

                                firstIntro = true;

                                for (int i = 0; i < waveOffsets.length; ++i) {
                                    waveOffsets[i] = defaultWaveOffsets[i];
                                }

                                level = 1;
                                gameOver2 = false;
                                this.initSpriteTables();
                                break;
                            case 1:
                                screenId = 18;
                                allowRotate = false;
                                this.initSpriteTables();
                                break;
                            case 2:
                                score = 0;
                                screenId = 21;
                                if (soundOn) {
                                    frameCounter2 = 0;
                                    frameCounter = 7;
                                    Resources.playSound();
                                }

                                // The score table shows stored data when a save exists. score is
                                // cleared first.
                                if (this.hasSaveRecord()) {
                                    this.loadData();
                                }

                                this.insertScore();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (cursor < 2) {
                    ++cursor;
                }
            } else if (cursor > 0) {
                --cursor;
            }
        } else if (screenId == 50) {
            if (this.idleFrames == -7) {
                // Right soft key leaves the hold screen for the screen that opened it. currentTime
                // is put back to its value on entry, so time spent here is not counted.
                screenId = bgIndex;
                currentTime = frameTime;
            }
        } else if (screenId == 1) {
            if (firstIntro) {
                // The intro can be skipped only after more than 3 frames. Level 1 first goes to
                // screen 15.
                if (this.idleFrames == -7 && frameCounter2 > 3) {
                    frameCounter2 = 0;
                    firstIntro = false;
                    dirty = true;
                    if (level == 1) {
                        screenId = 15;
                        if (soundOn) {
                            this.releaseUnused(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);
                            loadImage(28);

                            try {
                                if (Resources.images[12] == null) {
                                    Resources.images[12] = Image.createImage("/12.png");
                                }
                            } catch (Exception e) {
                            }
                        }

                        frameCounter2 = 0;
                        return;
                    }

                    if (soundOn) {
                        this.releaseUnused(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);
                        loadImage(rankIndex);

                        try {
                            if (Resources.images[22] == null) {
                                Resources.images[22] = Image.createImage("/22.png");
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
                return;
            }

            if (dirty) {
                if (this.idleFrames == -7) {
                    frameCounter2 = 0;
                    dirty = false;
                    if (soundOn) {
                        frameCounter = 9;
                        frameCounter2 = 0;
                        Resources.playSound();
                    }
                }
                return;
            }

            // Left soft key opens the pause menu only when nothing is in progress. The key is
            // consumed either way.
            if (this.idleFrames == -6 && !gameOver) {
                if (!bonusUsed && !aboutOpen && !resolving && !blocked && canAct && !gameOver && !inMenu && !bossMode) {
                    screenId = 20;
                    if (soundOn) {
                        frameCounter2 = 0;
                        frameCounter = 11;
                        Resources.playSound();
                    }
                }
                return;
            }

            if (this.idleFrames == -7 && !gameOver) {
                // Right soft key during play opens the hold screen and remembers this screen and
                // the current time.
                bgIndex = screenId;
                screenId = 50;
                frameTime = currentTime;
                return;
            }

            // After game over, input is accepted only once more than 20 frames have passed. Left
            // soft key goes to the main menu and right soft key restarts the level. Both reset the
            // board state below.
            if (frameCounter2 > 20 && gameOver && (this.idleFrames == -6 || this.idleFrames == -7)) {
                if (this.idleFrames == -6) {
                    screenId = 5;
                    if (soundOn) {
                        frameCounter2 = 0;
                        frameCounter = 2;
                        Resources.playSound();
                    }
                } else {
                    firstIntro = true;
                    if (soundOn) {
                        frameCounter2 = 0;
                        frameCounter = 8;
                        Resources.playSound();
                    }

                    for (int i = 0; i < waveOffsets.length; ++i) {
                        waveOffsets[i] = defaultWaveOffsets[i];
                    }
                }

                frameCounter2 = 0;
                gameOver = false;
                energy = 6;
                flagged = false;
                bestScore = 0;
                this.cursorX = 0;
                this.cursorY = 2;
                hasSelection = false;
                altPose = false;
                launchCells[0][0] = 0;
                launchCells[0][1] = 0;
                launchCells[0][2] = 1;
                launchCells[1][0] = 1;
                launchCells[1][1] = 1;
                launchCells[1][2] = 3;
                launchCells[2][0] = 0;
                launchCells[2][1] = 2;
                launchCells[2][2] = 2;
            }

            // While a launch, bonus, resolution, block, game over, boss or menu state is active,
            // the board ignores input.
            if (aboutOpen || bonusUsed || resolving || blocked || gameOver || bossMode || inMenu) {
                return;
            }

            if (chainCount != 0) {
                chainCount = 0;
            }

            // The cursor moves in a 6 by 9 grid: cursorX 0..120 in steps of 24 and cursorY 2..114
            // in steps of 14. launchCells are shifted by amounts that depend on altPose, because
            // the launcher shape differs between the two poses.
            if (!hasSelection) {
                int oldCursorX = this.cursorX;
                int oldCursorY = this.cursorY;
                if (this.idleFrames == -1 || this.idleFrames == 50) {
                    if (this.cursorY > 2) {
                        this.cursorY -= 14;
                        if (altPose) {
                            launchCells[0][1] -= 2;
                            --launchCells[2][0];
                            --launchCells[2][1];
                        } else {
                            launchCells[1][1] -= 2;
                            ++launchCells[2][0];
                            --launchCells[2][1];
                        }
                    }
                } else if (this.idleFrames == -2 || this.idleFrames == 56) {
                    if (this.cursorY < 114) {
                        this.cursorY += 14;
                        if (altPose) {
                            launchCells[1][1] += 2;
                            --launchCells[2][0];
                            ++launchCells[2][1];
                        } else {
                            launchCells[0][1] += 2;
                            ++launchCells[2][0];
                            ++launchCells[2][1];
                        }
                    }
                } else if ((this.idleFrames == -3 || this.idleFrames == 52) && this.cursorX > 0) {
                    this.cursorX -= 24;
                    if (altPose) {
                        --launchCells[0][0];
                        --launchCells[0][1];
                        --launchCells[1][0];
                        ++launchCells[1][1];
                        launchCells[2][0] -= 2;
                    } else {
                        --launchCells[0][0];
                        ++launchCells[0][1];
                        --launchCells[1][0];
                        --launchCells[1][1];
                    }
                } else if ((this.idleFrames == -4 || this.idleFrames == 54) && this.cursorX < 120) {
                    this.cursorX += 24;
                    if (altPose) {
                        ++launchCells[0][0];
                        --launchCells[0][1];
                        ++launchCells[1][0];
                        ++launchCells[1][1];
                    } else {
                        ++launchCells[0][0];
                        ++launchCells[0][1];
                        ++launchCells[1][0];
                        --launchCells[1][1];
                        launchCells[2][0] += 2;
                    }
                } else if ((this.idleFrames == 53 || this.idleFrames == -5) && moveTable[launchCells[0][0]][launchCells[0][1]] != 38 && moveTable[launchCells[1][0]][launchCells[1][1]] != 38 && moveTable[launchCells[2][0]][launchCells[2][1]] != 38) {
                    if (!aboutOpen) {
                        if (energy > 0) {
                            --energy;
                        }

                        aboutOpen = true;
                        ++this.moveCounter;
                    }

                    // If any covered cell holds value 28, the target is found.
                    if (moveTable[launchCells[0][0]][launchCells[0][1]] == 28 || moveTable[launchCells[1][0]][launchCells[1][1]] == 28 || moveTable[launchCells[2][0]][launchCells[2][1]] == 28) {
                        foundTarget = true;
                    }
                }

                // every step of the cursor flips the launcher's orientation
                if (oldCursorX != this.cursorX || oldCursorY != this.cursorY) {
                    if (altPose) {
                        altPose = false;
                    } else {
                        altPose = true;
                    }
                }
            }

            // Key '0' uses the bonus once per game. It needs aimValid, with canvasHeight in 0..86
            // and canvasWidth in 0..96.
            if (aimValid && this.idleFrames == 48 && this.canvasHeight >= 0 && this.canvasHeight <= 86 && this.canvasWidth >= 0 && this.canvasWidth <= 96 && !bonusUsed) {
                bonusUsed = true;
                if (energy > 0) {
                    --energy;
                }
            }
        }

        this.idleFrames = 0;
    }
}
