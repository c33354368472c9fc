import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static short[][] bannerData = {
            {0, 0, 80, 0, 119, 119, 119, 32, 32, 32},
            {0, 0, 60, 0, 115, 104, 101, 110, 102, 97},
            {0, 0, 40, 0, 115, 111, 102, 116, 32, 32},
            {0, 0, 20, 0, 99, 111, 109, 32, 32, 32}
    };

    public static byte gridCursor;
    public static byte cursor;
    public static byte charSelection;

    public static DirectGraphics directGraphics;

    public static boolean forceRedraw;
    public static boolean gameOver2;
    public static int score;
    public static int boardX, boardY;
    public static boolean foundTarget;
    public static boolean cutsceneActive;
    public static long comboStamp;
    public static boolean dirty;
    public static byte bonusCount;
    public static boolean bonusActive;
    public static byte bonusTimer;
    public static boolean hintShown;
    public static boolean redrawNeeded;

    /**
     * Odd and even entries alternate between -170 and -156. defaultWaveOffsets holds the same
     * values, so this array can be reset from it.
     */
    public static int[] waveOffsets = {-170, -156, -170, -156, -170, -156, -170};
    public static int[] defaultWaveOffsets = {-170, -156, -170, -156, -170, -156, -170};

    public static boolean inMenu;
    public static boolean inGame;
    public static boolean confirmExit;

    /**
     * screenWidth is static and other methods read it. drawBackground and drawGradientBands
     * overwrite it with 208 while they paint.
     */
    public static int boardWidth = 200;
    public static int rowHeight = 35;

    public static Image backgroundImage;
    public static Image overlayImage;
    public static Graphics backGraphics;

    public static boolean comboActive;
    public static boolean firstIntro = true;

    /* ——— Audio ——— */
    public static Player[] midiPlayers = new Player[16];
    public static boolean audioReady;
    public static int currentTrack = -1;
    public static VolumeControl volumeControl;

    public static boolean altPose;
    public static boolean aboutOpen;
    public static boolean bonusUsed;
    public static boolean hasSelection;
    public static boolean aimValid;
    public static boolean exitConfirm;
    public static boolean levelComplete;
    public static boolean resolving;
    public static boolean boardChanged;
    public static boolean askMusic = true;
    public static boolean dialogOpen;
    public static boolean gameOver;
    public static boolean dialogueDone;
    public static boolean cheatEnabled;
    public static boolean needsRefresh;
    public static boolean checkSetup;
    public static boolean flagged;

    public static boolean hasTrapTile;
    public static boolean bossMode;
    public static int frameCounter = 0;
    public static boolean soundOn = true;
    public static byte state = 0;
    public static byte currentSound = -1;
    public static boolean nameEntered = false;
    public static int cursorX2 = 0;
    public static int cursorY2 = 0;
    public static StringBuffer playerName = new StringBuffer();

    public static byte comboCount;
    public static byte energy = 6;
    public static short bestScore;
    public byte animStep;
    public static boolean blocked;
    public static boolean autoRepeat = true;
    public static boolean blinkOn;
    public static boolean blinkLatch;
    public static byte cascadeState;

    public static byte hintRow = -1, hintCol = -1;
    public static boolean dropping;
    public static boolean bombActive;
    public static boolean canAct = true;
    public static boolean allowRotate = true;
    public long heapSize;
    public static int scrollY;
    public static byte gridSize = 4;
    public static byte animFrame;
    public static byte chainCount;
    public static byte blinkFrame;
    public static byte bubbleColor;
    public static byte rankIndex;
    public static byte phaseCount;
    public static byte dropState;
    public static byte fontSize = 14;
    public static byte charCount = 10;
    public static byte pageIndex;
    public static byte level = 1;
    public static byte autoAdvanceTime = 51;
    public static byte buttonHeight = 30;
    public static byte volumeLevel = 44;
    public static int centerX1 = 165;
    public static int centerY1 = 203;
    public static int aimX = 165;
    public static int aimY = 203;
    public static int flySpeed, aimSpeed;
    public static boolean hudVisible;
    public static byte selectedItem;
    public static byte menuCursor;
    public static boolean gameStarted = false;
    public static String[] menuLabels = {
            "开始", "选关", "帮助", "退出", "关于", "音乐"
    };
    public static StringBuffer dialogText;
    public static int introScrollY = 123;
    public static byte lineHeight = 18;
    public static int helpScroll = 0;
    public static int aboutScroll = 0;
    public static int frameCounter2 = 0;
    public static long elapsedTime = 0L;
    private static int scrollDoneCount;
    private static int frameStep = 0;

    public static int cellWidth = 7;
    public static int cellHeight = 7;
    private int panelX;
    private int panelTargetX;
    private int panelOffset = 0;
    private int[] starX = new int[16];
    private int[] starY = new int[16];

    public byte minSpeed = 1;
    public byte maxSpeed = 15;

    public static int[][] buttonPositions = {
            {45, 115},
            {72, 117},
            {103, 116},
            {136, 112}};
    public boolean matchedEvenDiagDown;
    public boolean matchedOddDiagUp;
    public boolean matchedEvenDiagUp;
    public boolean matchedHorizontal;

    /**
     * cellFlags and cellOffset are both 12x12x3, and loadStage clears them in a single loop.
     * cellAnim has a fourth slot and is not cleared there.
     */
    public static int[][][] cellFlags = new int[12][12][3];
    public static int[][][] cellCounts = new int[12][12][3];
    public static int[][][] cellAnim = new int[12][12][4];
    public static String[] stageNames = {"第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关", "第九关"};
    public static int[] cursorXs = {6, 171, 171, 6};
    public static int[] cursorYs = {137, 137, 191, 191};
    public static int edgeMargin = 6;
    public int frameIndex = 0;

    public static short[][][] cellOffset = new short[12][12][3];
    public static Image[] images = new Image[100];
    /**
     * Even rows have 12 entries and odd rows have 10, so index each row by its own length.
     */
    public static int[][] moveTable = {
            {21, -1, 4, -1, 2, -1, 0, -1, 4, -1, 1, -1},
            {-1, 2, -1, 1, -1, 0, -1, 2, -1, 0},
            {1, -1, 1, -1, 4, -1, 0, -1, 1, -1, 1, -1},
            {-1, 3, -1, 2, -1, 4, -1, 0, -1, 2},
            {0, -1, 1, -1, 1, -1, 2, -1, 1, -1, 0, -1},
            {-1, 0, -1, 4, -1, 0, -1, 4, -1, 1},
            {0, -1, 2, -1, 1, -1, 4, -1, 0, -1, 2, -1}};
    /**
     * The constructor sets every entry to -1 before the game reads it.
     */
    public static int[][] cellOwners = new int[7][12];
    public static int[][] launchCells = {
            {0, 0, 1},
            {1, 1, 3},
            {0, 2, 2}};

    public byte cellMode;

    public int idleFrames;
    public static long currentTime;
    public static long frameTime;
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    public int cursorX = 0;
    public int cursorY = 2;
    public int canvasWidth, canvasHeight;

    public static Random random = new Random();

    // non-negative random value below bound
    public final int randomInt(int bound) {
        // Shifting left then unsigned-right by one clears the sign bit, so the remainder is never
        // negative. For example, nextInt() = -1 gives 0x7FFFFFFF. The bound must be positive, and
        // a bound of 0 throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * The loadStage error handler raises this to 10000.
     */
    public static long frameDelay = 10L;

    public GameCanvas() {
        scrollDoneCount = 0;
        frameStep = 9;

        // The canvas is made current before the game thread starts.
        Display disp = Display.getDisplay(GMIDlet.instance);
        disp.setCurrent(this);

        Thread th = new Thread(this);
        th.start();
        // The first twelve stars fall anywhere in the top third of the screen.
        for (int i = 0; i < starX.length - 4; i++) {
            starX[i] = (short) randomInt(screenWidth);
            starY[i] = (short) randomInt(screenHeight / 3);
        }
        // The last four stars are redrawn, by stepping i back, until y lands in [screenHeight/2,
        // screenHeight*2/3). That is rows 104..138 at a height of 208.
        for (int i = starX.length - 4; i < starX.length; i++) {
            starX[i] = (short) randomInt(screenWidth);
            starY[i] = (short) randomInt(screenHeight * 2 / 3);
            if (starY[i] < screenHeight / 2)
                i--;
        }
        for (int i = 0; i < cellOwners.length; i++) {
            for (int j = 0; j < cellOwners[i].length; j++)
                cellOwners[i][j] = -1;
        }
    }

    /**
     * Loads one batch per call, keyed by frameCounter2 from 0 to 22. The array is allocated only
     * when frameCounter2 is 0, so that call must come first. At 22 the actors are built and
     * levelComplete is set.
     */
    private void loadStage() {
        try {
            loadImage(18);

            GameData.imageCount = 50;

            if (frameCounter2 == 0) {
                GameData.gameImages = new Image[GameData.imageCount];
            }
            // Images 17 and 22 are reloaded on every call, whatever the batch.
            GameData.gameImages[17] = Image.createImage("/17.png");
            GameData.gameImages[22] = Image.createImage("/22.png");
            // Batches 1 to 19 load images only while soundOn is false.
            if (frameCounter2 == 1 && !soundOn) {
                loadImage(8);
                loadImage(25);
            } else if (frameCounter2 == 2 && !soundOn) {
                loadImage(30);
                loadImage(31);
                loadImage(32);
            } else if (frameCounter2 == 3 && !soundOn) {
                loadImage(26);
                loadImage(29);
                loadImage(23);
            } else if (frameCounter2 == 4 && !soundOn) {
                loadImage(27);
                loadImage(28);
            } else if (frameCounter2 == 5 && !soundOn) {
                loadImage(25);
                loadImage(4);
            } else if (frameCounter2 == 6 && !soundOn) {
                loadImage(53);
                loadImage(49);
                loadImage(50);
            } else if (frameCounter2 == 7 && !soundOn) {
                loadImage(51);
                loadImage(54);
            } else if (frameCounter2 == 8 && !soundOn) {
                loadImage(55);
                loadImage(56);
            } else if (frameCounter2 == 9 && !soundOn) {
                loadImage(55);
                loadImage(56);
            } else if (frameCounter2 == 10 && !soundOn) {
                loadImage(41);
                loadImage(42);
                loadImage(43);
            } else if (frameCounter2 == 11 && !soundOn) {
                loadImage(44);
                loadImage(45);
                loadImage(46);
            } else if (frameCounter2 == 12 && !soundOn) {
                loadImage(47);
                loadImage(48);
            } else if (frameCounter2 == 13 && !soundOn) {
                loadImage(38);
                loadImage(39);
                loadImage(40);
            } else if (frameCounter2 == 14 && !soundOn) {
                loadImage(4);
                loadImage(5);
                loadImage(6);
            } else if (frameCounter2 == 15 && !soundOn) {
                loadImage(7);
                loadImage(8);
                loadImage(9);
            } else if (frameCounter2 == 16 && !soundOn) {
                loadImage(10);
                loadImage(11);
                loadImage(21);
            } else if (frameCounter2 == 17 && !soundOn) {
                GameData.gameImages[12] = Image.createImage("/12.png");
                GameData.gameImages[19] = Image.createImage("/19.png");
            } else if (frameCounter2 == 18 && !soundOn) {
                GameData.gameImages[20] = Image.createImage("/20.png");
                GameData.gameImages[22] = Image.createImage("/22.png");
                GameData.gameImages[24] = Image.createImage("/24.png");
            } else if (frameCounter2 == 19 && !soundOn) {
                GameData.gameImages[34] = Image.createImage("/34.png");
                GameData.gameImages[35] = Image.createImage("/35.png");
                GameData.gameImages[36] = Image.createImage("/36.png");
                GameData.gameImages[37] = Image.createImage("/37.png");

            } else if (frameCounter2 == 20) {
                GameData.loadSet(2);
                GameData.loadSet(12);
                GameData.loadSet(3);
                GameData.loadSet(11);
                GameData.loadSet(4);
                GameData.loadSet(5);
            } else if (frameCounter2 == 21) {
                GameData.loadSet(6);
                GameData.loadSet(7);
                GameData.loadSet(8);
                GameData.loadSet(9);
                GameData.loadSet(10);
            } else if (frameCounter2 == 22) {
                // Two actors each share types 8 and 9, and three are built of type 9. Only
                // actorStart gets mode 1.
                actorStart = new Actor(2, 0);
                actorN = new Actor(12, 0);
                actorB = new Actor(3, 0);
                actorC = new Actor(11, 0);
                actorD = new Actor(4, 0);
                actorE = new Actor(5, 0);
                actorF = new Actor(6, 0);
                actorG = new Actor(7, 0);
                actorH = new Actor(8, 0);
                actorI = new Actor(8, 0);
                actorK = new Actor(9, 0);
                actorJ = new Actor(9, 0);
                actorL = new Actor(9, 0);
                actorM = new Actor(10, 0);
                actorStart.mode = 1;
                levelComplete = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("30");
            if (canvasGraphics != null) {
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                canvasGraphics.setColor(0xff0000);
                canvasGraphics.drawString(e.getClass() + "   0", 0, 0, Graphics.LEFT | Graphics.TOP);
                frameDelay = 10000;
            }

        }
        // This runs on every call, even after an exception, so the stage always starts with zeroed
        // cellFlags and cellOffset.
        for (int i = 0; i < cellFlags.length; i++) {
            for (int j = 0; j < cellFlags[i].length; j++) {
                for (int k = 0; k < cellFlags[i][j].length; k++) {
                    cellFlags[i][j][k] = 0;
                    cellOffset[i][j][k] = 0;
                }
            }
        }

    }

    private void advanceAnimation() {
        // Equality is reached because drawPanel caps panelOffset at panelTargetX instead of
        // stepping past it.
        if (panelOffset == panelTargetX) {
            scrollDoneCount++;
            frameStep = 0;
        }
    }

    /**
     * screenWidth is widened to 208 and the origin shifted by -16, so the fill covers 16 pixels
     * either side of the 176-wide area. Both are restored afterwards, in the same pairing, because
     * screenWidth is shared.
     */
    private void drawBackground() {
        screenWidth = 208;
        canvasGraphics.translate(-16, 0);

        canvasGraphics.setClip(0, 0, 208, 208);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < screenHeight / 2 - 1; i++) {
            // Each step paints two rows, and blue saturates at 255 from i = 51 on. For example, i
            // = 10 gives (10, 10, 50) on rows 124 and 125.
            canvasGraphics.setColor(i, i, Math.min(255, i * 5));
            canvasGraphics.drawLine(0, i * 2 + screenHeight / 2, screenWidth, i * 2 + screenHeight / 2);
            canvasGraphics.drawLine(0, i * 2 + screenHeight / 2 + 1, screenWidth, i * 2 + screenHeight / 2 + 1);
        }

        screenWidth = 176;
        canvasGraphics.translate(16, 0);

    }

    private void drawPanel(Graphics g) {
        drawBackground();
        // The clip limits the panel image and the light lines to a cellWidth x cellHeight window
        // at one third of the screen height.
        g.setClip(panelX, screenHeight / 3, cellWidth, cellHeight);
        g.drawImage(images[16], panelX, screenHeight / 3, 0);
        // Three lines on each side of panelOffset, fading by 20 in red and green and by 30 in blue
        // per step, form a six-pixel-wide bar.
        for (int i = 0; i < 3; i++) {
            g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
            g.drawLine(panelOffset + i + panelX, screenHeight / 3, panelOffset + i + panelX, screenHeight / 3 + cellHeight - 5);
            g.drawLine(panelOffset - i + panelX, screenHeight / 3, panelOffset - i + panelX, screenHeight / 3 + cellHeight - 5);
        }

        g.drawImage(images[16], panelX, screenHeight / 3 - cellHeight, 0);

        g.setClip(0, 0, screenWidth, screenHeight);
        // Advances 7 pixels per frame but never past panelTargetX, which lets advanceAnimation
        // detect the end.
        panelOffset = Math.min(panelOffset + 7, panelTargetX);
        g.setColor(0xffffff);
        for (int i = 0; i < 16; i++) {
            drawMarker(g, starX[i], starY[i], 1);
        }
        // Each frame one random star is redrawn as a larger cross and box over its single-pixel
        // point.
        int i = randomInt(16);
        drawMarker(g, starX[i], starY[i], 2);
        g.setColor(0xe4dc04);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawMarker(Graphics g, int x, int y, int radius) {
        if (radius == 1)
            g.drawLine(x, y, x, y);
        if (radius == 2) {
            g.drawLine(x - radius, y, x + radius, y);
            g.drawLine(x, y - radius, x, y + radius);
            g.drawRect(x - 1, y - 1, radius, radius);
        }
    }

    /**
     * The blue channel is clamped to 0..255, and each step paints a two-pixel band. For example,
     * base 40 and step 5 give blue 55 at i = 3. When end <= start nothing is drawn.
     */
    public final void drawGradientBands(
            boolean vertical, int r, int g, int base, int start, int end, int step, Graphics gr) {
        screenWidth = 208;

        if (vertical) {
            for (int i = 0; i < (end - start) / 2; i++) {
                int v = Math.max(0, Math.min(255, base + i * step));
                gr.setColor(r, g, v);
                gr.drawLine(0, i * 2 + start, screenWidth, i * 2 + start);
                gr.drawLine(0, i * 2 + start + 1, screenWidth, i * 2 + start + 1);
            }
        } else {
            for (int i = 0; i < (end - start) / 2; i++) {
                int v = Math.max(0, Math.min(255, base + i * step));
                gr.setColor(r, g, v);
                gr.drawLine(i * 2 + start, 0, i * 2 + start, screenHeight);
                gr.drawLine(i * 2 + 1 + start, 0, i * 2 + 1 + start, screenHeight);
            }
        }
    }

    /**
     * dialogText must be non-null. Lines are charCount characters long and spaced lineHeight apart
     * from introScrollY + y.
     */
    public final void drawWrappedText(int x, int y, int cx, int cy, int cw, int ch, int color) {
        canvasGraphics.setColor(color);
        int clinet = 0;
        canvasGraphics.setClip(cx, cy, cw, ch);
        int idx = 0;
        // text fits on a single line
        if (1 * charCount >= dialogText.length()) {
            // Text is centred on the fixed line width. For example, (176 - 10*14)/2 = 18, plus x.
            canvasGraphics.drawString(
                    dialogText.toString().substring(clinet * charCount, dialogText.length()),
                    (screenWidth - charCount * fontSize) / 2 + x,
                    introScrollY + clinet * lineHeight + y,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            for (idx = 0; idx < dialogText.length() / charCount; idx++) {
                canvasGraphics.drawString(
                        dialogText.toString().substring(idx * charCount, idx * charCount + charCount),
                        (screenWidth - charCount * fontSize) / 2 + x,
                        introScrollY + idx * lineHeight + y,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The remainder shorter than charCount goes on the line after the last full one.
            if (idx * charCount != dialogText.length() && (idx + 1) * charCount > dialogText.length()) {
                canvasGraphics.drawString(
                        dialogText.toString().substring(idx * charCount, dialogText.length()),
                        (screenWidth - charCount * fontSize) / 2 + x,
                        introScrollY + idx * lineHeight + y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The four one-pixel offsets come first, so the main colour is drawn on top of the outline.
     */
    public final void drawOutlinedText(Graphics g, String str, int px, int py, int colorOutline, int colorMain, int anchor) {
        g.setColor(colorOutline);
        g.drawString(str, px - 1, py, anchor);
        g.drawString(str, px + 1, py, anchor);
        g.drawString(str, px, py - 1, anchor);
        g.drawString(str, px, py + 1, anchor);
        g.setColor(colorMain);
        g.drawString(str, px, py, anchor);
    }

    /**
     * Shows two lines per page, page p covering characters [2p*charCount, 2p*charCount +
     * 2*charCount). lineLen is cast to byte, so values above 127 wrap. charCount is put back to 10
     * on exit.
     */
    public final void drawDialog(Graphics g, int colorId, int x, int y, int lineLen) {

        g.setClip(0, 0, screenWidth, screenHeight);
        charCount = (byte) lineLen;


        g.setColor(0);
        // Text that fits on one line is drawn whole, and pageIndex returns to 0.
        if (dialogText.length() < charCount + 1) {
            g.drawString(
                    dialogText.toString(),
                    (screenWidth - charCount * fontSize) / 2 + x,
                    screenHeight - (16 + 2 * lineHeight) + y,
                    Graphics.TOP | Graphics.LEFT);
            if (pageIndex > 0) {
                pageIndex = 0;
            }
        } else if (pageIndex * 2 * charCount >= dialogText.length()) {
            pageIndex = 0;
        } else if ((pageIndex * 2 + 1) * charCount + charCount >= dialogText.length()) {
            if (pageIndex * 2 * charCount + charCount >= dialogText.length()) {
                // Only one line remains on this page.
                g.drawString(
                        dialogText.toString().substring(pageIndex * 2 * charCount, dialogText.length()),
                        (screenWidth - charCount * fontSize) / 2 + x,
                        screenHeight - (16 + 2 * lineHeight) + y,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(
                        dialogText.toString().substring(pageIndex * 2 * charCount, pageIndex * 2 * charCount + charCount),
                        (screenWidth - charCount * fontSize) / 2 + x,
                        screenHeight - (16 + 2 * lineHeight) + y,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        dialogText.toString().substring((pageIndex * 2 + 1) * charCount, dialogText.length()),
                        (screenWidth - charCount * fontSize) / 2 + x,
                        screenHeight - (16 + lineHeight) + y,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // A full page of two complete lines. The baselines are at screenHeight - (16 +
            // 2*lineHeight) and screenHeight - (16 + lineHeight), that is 156 and 174 at the
            // defaults.
            g.drawString(
                    dialogText.toString().substring(pageIndex * 2 * charCount, pageIndex * 2 * charCount + charCount),
                    (screenWidth - charCount * fontSize) / 2 + x,
                    screenHeight - (16 + 2 * lineHeight) + y,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(
                    dialogText.toString().substring((pageIndex * 2 + 1) * charCount, (pageIndex * 2 + 1) * charCount + charCount),
                    (screenWidth - charCount * fontSize) / 2 + x,
                    screenHeight - (16 + lineHeight) + y,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        g.setClip(0, 0, screenWidth, screenHeight);
        charCount = 10;
    }

    public static Actor actorN;
    public static Actor actorB;
    public static Actor actorC;
    public static Actor actorD;
    public static Actor actorE;
    public static Actor actorF;
    public static Actor actorG;
    public static Actor actorH;
    public static Actor actorI;
    public static Actor actorJ;
    public static Actor actorK;
    public static Actor actorL;
    public static Actor actorM;
    public static Actor actorStart;
    public static Graphics bufferGraphics;
    public static Graphics canvasGraphics;

}
