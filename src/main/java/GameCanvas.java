import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas whose paint draws every screen, picked by screenId. Nearly all game state
 * lives in static fields shared with the rest of the program. Screens draw in a 176-pixel-wide
 * area translated 16 pixels into a 208×208 display.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{

    public static short[][] rankTable = {
            {0, 0, 80, 0, 119, 119, 119, 32, 32, 32},
            {0, 0, 60, 0, 115, 104, 101, 110, 102, 97},
            {0, 0, 40, 0, 115, 111, 102, 116, 32, 32},
            {0, 0, 20, 0, 99, 111, 109, 32, 32, 32}
    };
    public static boolean trioHasCrystal;
    public static int[] defaultWaveOffsets = {-170, -156, -170, -156, -170, -156, -170};
    public static int volumeStep = 35;
    public static Graphics backGraphics;
    public static boolean audioReady;
    public static int currentTrack = -1;
    public static VolumeControl volumeControl;
    public static boolean exitConfirm;
    public static boolean actorsLoaded;
    public static int scrollY;
    public static byte pageIndex;
    private int panelOffset = 0;
    private int[] starX = new int[16];
    private int[] starY = new int[16];
    public boolean matchedEvenDiagDown;
    public boolean matchedOddDiagUp;
    public boolean matchedEvenDiagUp;
    public boolean matchedHorizontal;
    public static String[] stageNames = {"第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关", "第九关"};
    public int pausedScreenId = 0;
    /**
     * Even columns have 12 entries and odd columns have 10, so index each column by its own length.
     */
    public static int[][] board = {
            {21, -1, 4, -1, 2, -1, 0, -1, 4, -1, 1, -1},
            {-1, 2, -1, 1, -1, 0, -1, 2, -1, 0},
            {1, -1, 1, -1, 4, -1, 0, -1, 1, -1, 1, -1},
            {-1, 3, -1, 2, -1, 4, -1, 0, -1, 2},
            {0, -1, 1, -1, 1, -1, 2, -1, 1, -1, 0, -1},
            {-1, 0, -1, 4, -1, 0, -1, 4, -1, 1},
            {0, -1, 2, -1, 1, -1, 4, -1, 0, -1, 2, -1}};

    public byte cellMode;

    public int pressedKey;
    public static long pausedTime;
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    public int cursorX = 0;
    public int cursorY = 2;
    public int ringX, ringY;

    public static Random random = new Random();

    // non-negative random value below bound
    public final int randomInt(int bound) {
        // Shifting left then unsigned-right by one clears the sign bit, so the remainder is never
        // negative. For example, nextInt() = -1 gives 0x7FFFFFFF. The bound must be positive, and
        // a bound of 0 throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * The loadBatch error handler raises this to 10000.
     */
    public static long frameDelay = 10L;

    public GameCanvas() {
        splashStep = 0;
        splashCountdown = 9;

        // The canvas is made current before the game thread starts.
        Display.getDisplay(GMIDlet.instance).setCurrent(this);

        new Thread(this).start();
        // The first twelve stars fall anywhere in the top third of the screen.
        for (int i = 0; i < starX.length - 4; i++) {
            starX[i] = randomInt(screenWidth);
            starY[i] = randomInt(screenHeight / 3);
        }
        // The last four stars are redrawn, by stepping i back, until y lands in [screenHeight/2,
        // screenHeight*2/3). That is rows 104..137 at a height of 208.
        for (int i = starX.length - 4; i < starX.length; i++) {
            starX[i] = randomInt(screenWidth);
            starY[i] = randomInt(screenHeight * 2 / 3);
            if (starY[i] < screenHeight / 2)
                i--;
        }
        for (int i = 0; i < cellOwners.length; i++) {
            for (int j = 0; j < cellOwners[i].length; j++)
                cellOwners[i][j] = -1;
        }
    }

    /**
     * Loads one batch per call, keyed by sceneFrame from 0 to 22. The array is allocated only
     * when sceneFrame is 0, so that call must come first. At 22 the actors are built and
     * actorsLoaded is set.
     */
    private void loadBatch() {
        try {
            loadImage(18);

            GameData.imageCount = 50;

            if (sceneFrame == 0) {
                GameData.spriteImages = new Image[GameData.imageCount];
            }
            // Images 17 and 22 are reloaded on every call, whatever the batch.
            GameData.spriteImages[17] = Image.createImage("/17.png");
            GameData.spriteImages[22] = Image.createImage("/22.png");
            // Batches 1 to 19 load images only while soundOn is false.
            if (sceneFrame == 1 && !soundOn) {
                loadImage(8);
                loadImage(25);
            } else if (sceneFrame == 2 && !soundOn) {
                loadImage(30);
                loadImage(31);
                loadImage(32);
            } else if (sceneFrame == 3 && !soundOn) {
                loadImage(26);
                loadImage(29);
                loadImage(23);
            } else if (sceneFrame == 4 && !soundOn) {
                loadImage(27);
                loadImage(28);
            } else if (sceneFrame == 5 && !soundOn) {
                loadImage(25);
                loadImage(4);
            } else if (sceneFrame == 6 && !soundOn) {
                loadImage(53);
                loadImage(49);
                loadImage(50);
            } else if (sceneFrame == 7 && !soundOn) {
                loadImage(51);
                loadImage(54);
            } else if (sceneFrame == 8 && !soundOn) {
                loadImage(55);
                loadImage(56);
            } else if (sceneFrame == 9 && !soundOn) {
                loadImage(55);
                loadImage(56);
            } else if (sceneFrame == 10 && !soundOn) {
                loadImage(41);
                loadImage(42);
                loadImage(43);
            } else if (sceneFrame == 11 && !soundOn) {
                loadImage(44);
                loadImage(45);
                loadImage(46);
            } else if (sceneFrame == 12 && !soundOn) {
                loadImage(47);
                loadImage(48);
            } else if (sceneFrame == 13 && !soundOn) {
                loadImage(38);
                loadImage(39);
                loadImage(40);
            } else if (sceneFrame == 14 && !soundOn) {
                loadImage(4);
                loadImage(5);
                loadImage(6);
            } else if (sceneFrame == 15 && !soundOn) {
                loadImage(7);
                loadImage(8);
                loadImage(9);
            } else if (sceneFrame == 16 && !soundOn) {
                loadImage(10);
                loadImage(11);
                loadImage(21);
            } else if (sceneFrame == 17 && !soundOn) {
                GameData.spriteImages[12] = Image.createImage("/12.png");
                GameData.spriteImages[19] = Image.createImage("/19.png");
            } else if (sceneFrame == 18 && !soundOn) {
                GameData.spriteImages[20] = Image.createImage("/20.png");
                GameData.spriteImages[22] = Image.createImage("/22.png");
                GameData.spriteImages[24] = Image.createImage("/24.png");
            } else if (sceneFrame == 19 && !soundOn) {
                GameData.spriteImages[34] = Image.createImage("/34.png");
                GameData.spriteImages[35] = Image.createImage("/35.png");
                GameData.spriteImages[36] = Image.createImage("/36.png");
                GameData.spriteImages[37] = Image.createImage("/37.png");

            } else if (sceneFrame == 20) {
                GameData.loadSet(2);
                GameData.loadSet(12);
                GameData.loadSet(3);
                GameData.loadSet(11);
                GameData.loadSet(4);
                GameData.loadSet(5);
            } else if (sceneFrame == 21) {
                GameData.loadSet(6);
                GameData.loadSet(7);
                GameData.loadSet(8);
                GameData.loadSet(9);
                GameData.loadSet(10);
            } else if (sceneFrame == 22) {
                // Two actors are built of type 8 and three of type 9. Only
                // cursorActor gets mode 1.
                cursorActor = new Actor(2, 0);
                creditsActor = new Actor(12, 0);
                titleFigure = new Actor(3, 0);
                stripeFigure = new Actor(11, 0);
                titleSparkle = new Actor(4, 0);
                startButton = new Actor(5, 0);
                backdropFigure = new Actor(6, 0);
                flashActor = new Actor(7, 0);
                burstActor = new Actor(8, 0);
                clearBurst = new Actor(8, 0);
                portraitActor = new Actor(9, 0);
                heroMarker = new Actor(9, 0);
                enemyMarker = new Actor(9, 0);
                effectActor = new Actor(10, 0);
                cursorActor.playMode = 1;
                actorsLoaded = true;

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
        // cellDrops and cellOffset.
        for (int i = 0; i < cellDrops.length; i++) {
            for (int j = 0; j < cellDrops[i].length; j++) {
                for (int k = 0; k < cellDrops[i][j].length; k++) {
                    cellDrops[i][j][k] = 0;
                    cellOffset[i][j][k] = 0;
                }
            }
        }

    }

    private void advanceAnimation() {
        // Equality is reached because drawPanel caps panelOffset at panelTargetX instead of
        // stepping past it.
        if (panelOffset == panelTargetX) {
            splashStep++;
            splashCountdown = 0;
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
        // The clip limits the panel image and the light lines to a panelWidth x panelHeight window
        // at one third of the screen height.
        g.setClip(panelX, screenHeight / 3, panelWidth, panelHeight);
        g.drawImage(images[16], panelX, screenHeight / 3, 0);
        // Lines at panelOffset and two on each side of it, fading by 20 in red and green and by 30
        // in blue per step, form a five-pixel-wide bar.
        for (int i = 0; i < 3; i++) {
            g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
            g.drawLine(panelOffset + i + panelX, screenHeight / 3, panelOffset + i + panelX, screenHeight / 3 + panelHeight - 5);
            g.drawLine(panelOffset - i + panelX, screenHeight / 3, panelOffset - i + panelX, screenHeight / 3 + panelHeight - 5);
        }

        g.drawImage(images[16], panelX, screenHeight / 3 - panelHeight, 0);

        g.setClip(0, 0, screenWidth, screenHeight);
        // Advances 7 pixels per frame but never past panelTargetX, which lets advanceAnimation
        // detect the end.
        panelOffset = Math.min(panelOffset + 7, panelTargetX);
        g.setColor(0xffffff);
        for (int i = 0; i < starX.length; i++) {
            drawMarker(g, starX[i], starY[i], 1);
        }
        // Each frame one random star is redrawn as a larger cross and box over its single-pixel
        // point.
        int i = randomInt(starX.length);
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
     * dialogText must be non-null. Lines are charsPerLine characters long and spaced lineHeight apart
     * from textScrollY + y.
     */
    public final void drawWrappedText(int x, int y, int cx, int cy, int cw, int ch, int color) {
        canvasGraphics.setColor(color);
        canvasGraphics.setClip(cx, cy, cw, ch);
        int idx = 0;
        // text fits on a single line
        if (charsPerLine >= dialogText.length()) {
            // Text is centred on the fixed line width. For example, (176 - 10*14)/2 = 18, plus x.
            canvasGraphics.drawString(
                    dialogText.toString().substring(0, dialogText.length()),
                    (screenWidth - charsPerLine * fontSize) / 2 + x,
                    textScrollY + y,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            for (idx = 0; idx < dialogText.length() / charsPerLine; idx++) {
                canvasGraphics.drawString(
                        dialogText.toString().substring(idx * charsPerLine, idx * charsPerLine + charsPerLine),
                        (screenWidth - charsPerLine * fontSize) / 2 + x,
                        textScrollY + idx * lineHeight + y,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The remainder shorter than charsPerLine goes on the line after the last full one.
            if (idx * charsPerLine != dialogText.length() && (idx + 1) * charsPerLine > dialogText.length()) {
                canvasGraphics.drawString(
                        dialogText.toString().substring(idx * charsPerLine, dialogText.length()),
                        (screenWidth - charsPerLine * fontSize) / 2 + x,
                        textScrollY + idx * lineHeight + y,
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
     * Shows two lines per page, page p covering characters [2p*charsPerLine, 2p*charsPerLine +
     * 2*charsPerLine). lineLen is cast to byte, so values above 127 wrap. charsPerLine is put back to 10
     * on exit.
     */
    public final void drawDialog(Graphics g, int colorId, int x, int y, int lineLen) {

        g.setClip(0, 0, screenWidth, screenHeight);
        charsPerLine = (byte) lineLen;


        g.setColor(0);
        // Text that fits on one line is drawn whole, and pageIndex returns to 0.
        if (dialogText.length() < charsPerLine + 1) {
            g.drawString(
                    dialogText.toString(),
                    (screenWidth - charsPerLine * fontSize) / 2 + x,
                    screenHeight - (16 + 2 * lineHeight) + y,
                    Graphics.TOP | Graphics.LEFT);
            if (pageIndex > 0) {
                pageIndex = 0;
            }
        } else if (pageIndex * 2 * charsPerLine >= dialogText.length()) {
            pageIndex = 0;
        } else if ((pageIndex * 2 + 1) * charsPerLine + charsPerLine >= dialogText.length()) {
            if (pageIndex * 2 * charsPerLine + charsPerLine >= dialogText.length()) {
                // Only one line remains on this page.
                g.drawString(
                        dialogText.toString().substring(pageIndex * 2 * charsPerLine, dialogText.length()),
                        (screenWidth - charsPerLine * fontSize) / 2 + x,
                        screenHeight - (16 + 2 * lineHeight) + y,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(
                        dialogText.toString().substring(pageIndex * 2 * charsPerLine, pageIndex * 2 * charsPerLine + charsPerLine),
                        (screenWidth - charsPerLine * fontSize) / 2 + x,
                        screenHeight - (16 + 2 * lineHeight) + y,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(
                        dialogText.toString().substring((pageIndex * 2 + 1) * charsPerLine, dialogText.length()),
                        (screenWidth - charsPerLine * fontSize) / 2 + x,
                        screenHeight - (16 + lineHeight) + y,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // A full page of two complete lines. Their tops are at screenHeight - (16 +
            // 2*lineHeight) and screenHeight - (16 + lineHeight), that is 156 and 174 at the
            // defaults.
            g.drawString(
                    dialogText.toString().substring(pageIndex * 2 * charsPerLine, pageIndex * 2 * charsPerLine + charsPerLine),
                    (screenWidth - charsPerLine * fontSize) / 2 + x,
                    screenHeight - (16 + 2 * lineHeight) + y,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(
                    dialogText.toString().substring((pageIndex * 2 + 1) * charsPerLine, (pageIndex * 2 + 1) * charsPerLine + charsPerLine),
                    (screenWidth - charsPerLine * fontSize) / 2 + x,
                    screenHeight - (16 + lineHeight) + y,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        g.setClip(0, 0, screenWidth, screenHeight);
        charsPerLine = 10;
    }
    public static Actor stripeFigure;
    public static Graphics bufferGraphics;

  public final void paintScene() {
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);//还原画面
    // The chain count is dropped after more than 10 time units without an update.
    if (currentTime - stageStartTime > 10L) {
      comboCount = 0;
    }
    boolean flag = true;

    // The full background is replaced by the stripe screen only on screen 1 with a chain above 1,
    // and only while sound is off.
    if (comboCount > 1 && screenId == 1) {
      flag = false;
    }
    if (soundOn) {
      flag = true;
    }

    if (flag && backgroundImage == null) {
      // Width is set to 208 while the cached background is built, then restored to 176 below. The
      // cached image is therefore 208 wide and 104 high.
      screenWidth = 208;
      loadImage(26);
      backgroundImage = Image.createImage(screenWidth, screenHeight / 2);//画面上部背景
      bufferGraphics = backgroundImage.getGraphics();//内存位图
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // Each step j paints two rows (2j and 2j+1) with color (j, j, min(255, 5j)). Blue saturates
      // from j = 51.
      for (int j = 0; j < screenHeight / 2 - 1; j++) {
        bufferGraphics.setColor(j, j, Math.min(255, j * 5));
        bufferGraphics.drawLine(0, j * 2, screenWidth, j * 2);
        bufferGraphics.drawLine(0, j * 2 + 1, screenWidth, j * 2 + 1);
      }

      // The image is drawn at y = screenHeight / 2, so screen rows are shifted up by that much
      // here. For example, screen y 178 becomes image y 74.
      bufferGraphics.setClip(10, 178 - screenHeight / 2, 64, 19);
      bufferGraphics.drawImage(images[26], -56, 178 - screenHeight / 2, Graphics.LEFT | Graphics.TOP);
      bufferGraphics.setClip(0, 163 - screenHeight / 2, images[26].getWidth(), 44);
      bufferGraphics.drawImage(images[26], 0, 143 - screenHeight / 2, Graphics.LEFT | Graphics.TOP);
      bufferGraphics.setClip(0, 198 - screenHeight / 2, images[26].getWidth(), 44);
      bufferGraphics.drawImage(images[26], 0, 133 - screenHeight / 2, Graphics.LEFT | Graphics.TOP);
      // With sound on, the block is always drawn and the three-frame animation is skipped, so
      // images[26] is no longer needed after this.
      if (soundOn) {
        unloadImage(26);
      }
      screenWidth = 176;
    }

    // Shifts left by 16 so the 208-wide image sits centred on the 176-wide screen.
    canvasGraphics.translate(-16, 0);
    canvasGraphics.setClip(0, 0, 208, 208);
    if (flag) {
      canvasGraphics.drawImage(backgroundImage, 0, screenHeight / 2, Graphics.LEFT | Graphics.TOP);//画面上部背景
    }
    canvasGraphics.translate(16, 0);
    if (!flag) {
      if (overlayImage == null) {//竖条纹背景
        overlayImage = Image.createImage(screenWidth, screenHeight);
        backGraphics = overlayImage.getGraphics();
        stripeFigure.playMode = 2;
        stripeFigure.setAnimation(0);
        stripeFigure.setPosition(screenWidth / 2, screenHeight / 2);
        // Eight 22-pixel columns span exactly the 176-pixel width, with colors symmetric about the
        // centre.
        int[][] stripes = {{0, 0, 2711295}, {22, 0, 2718207}, {44, 0, 2724863}, {66, 0, 2731775}, {88, 0, 2731775},
            {110, 0, 2724863}, {132, 0, 2718207}, {154, 0, 2711295}};
        for (int j = 0; j < stripes.length; j++) {
          backGraphics.setColor(stripes[j][2]);
          backGraphics.fillRect(stripes[j][0], stripes[j][1], 22, 208);
        }
      }
      canvasGraphics.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      stripeFigure.draw();//画人物
      canvasGraphics.setClip(10, 178, 64, 19);
      canvasGraphics.drawImage(images[26], -56, 178, Graphics.LEFT | Graphics.TOP);
      canvasGraphics.setClip(0, 163, images[26].getWidth(), 44);
      canvasGraphics.drawImage(images[26], 0, 143, Graphics.LEFT | Graphics.TOP);
      canvasGraphics.setClip(0, 198, images[26].getWidth(), 44);
      canvasGraphics.drawImage(images[26], 0, 133, Graphics.LEFT | Graphics.TOP);
    }
    /*****************按时间循环的三帧动画**************/
    if (!soundOn) {
      int leftCornerFrames[][] = {
      {0, 0},
      {22, 0},
      {44, 0}
      };
      int rightCornerFrames[][] = {
      {0, 9},
      {22, 9},
      {44, 9}
      };
      int i;
      // currentTime % 6 picks the frame: 0-1 gives frame 0, 2-3 frame 1, 4-5 frame 2.
      if (currentTime % 6L <= 1L) {
        i = 0;
      } else if (currentTime % 6L >= 2L && currentTime % 6L <= 3L) {
        i = 1;
      } else {
        i = 2;
      }
      canvasGraphics.setClip(0, 197, 22, 9);
      canvasGraphics.drawImage(images[26], 0 - leftCornerFrames[i][0], 197 - leftCornerFrames[i][1], Graphics.LEFT | Graphics.TOP);
      canvasGraphics.setClip(152, 197, 22, 9);
      canvasGraphics.drawImage(images[26], 152 - rightCornerFrames[i][0], 197 - rightCornerFrames[i][1], Graphics.LEFT | Graphics.TOP);
      // Rows are {source x, source y, width, height, screen x, screen y}. Each frame is also drawn
      // a second time, offset by (-91, -10).
      int largeShrinkFrames[][] = {
      {130, 0, 9, 12, 127, 171},
      {139, 0, 7, 10, 127, 171},
      {148, 1, 5, 8, 129, 172}
      };
      canvasGraphics.setClip(largeShrinkFrames[i][4], largeShrinkFrames[i][5], largeShrinkFrames[i][2], largeShrinkFrames[i][3]);
      canvasGraphics.drawImage(images[26], largeShrinkFrames[i][4] - largeShrinkFrames[i][0], largeShrinkFrames[i][5] - largeShrinkFrames[i][1], Graphics.LEFT | Graphics.TOP);
      canvasGraphics.setClip(largeShrinkFrames[i][4] - 91, largeShrinkFrames[i][5] - 10, largeShrinkFrames[i][2], largeShrinkFrames[i][3]);
      canvasGraphics.drawImage(images[26], largeShrinkFrames[i][4] - largeShrinkFrames[i][0] - 91, largeShrinkFrames[i][5] - largeShrinkFrames[i][1] - 10, Graphics.LEFT | Graphics.TOP);
      int mediumShrinkFrames[][] = {
      {153, 0, 7, 9, 72, 178},
      {161, 1, 5, 7, 73, 179},
      {167, 1, 3, 5, 74, 180}
      };
      // Same layout; the second copy is offset by (-57, -6).
      canvasGraphics.setClip(mediumShrinkFrames[i][4], mediumShrinkFrames[i][5], mediumShrinkFrames[i][2], mediumShrinkFrames[i][3]);
      canvasGraphics.drawImage(images[26], mediumShrinkFrames[i][4] - mediumShrinkFrames[i][0], mediumShrinkFrames[i][5] - mediumShrinkFrames[i][1], Graphics.LEFT | Graphics.TOP);
      canvasGraphics.setClip(mediumShrinkFrames[i][4] - 57, mediumShrinkFrames[i][5] - 6, mediumShrinkFrames[i][2], mediumShrinkFrames[i][3]);
      canvasGraphics.drawImage(images[26], mediumShrinkFrames[i][4] - mediumShrinkFrames[i][0] - 57, mediumShrinkFrames[i][5] - mediumShrinkFrames[i][1] - 6, Graphics.LEFT | Graphics.TOP);
      int smallShrinkFrames[][] = {
      {132, 13, 5, 6, 139, 164},
      {137, 13, 3, 5, 139, 164},
      {142, 13, 3, 3, 140, 164}
      };
      canvasGraphics.setClip(smallShrinkFrames[i][4], smallShrinkFrames[i][5], smallShrinkFrames[i][2], smallShrinkFrames[i][3]);
      canvasGraphics.drawImage(images[26], smallShrinkFrames[i][4] - smallShrinkFrames[i][0], smallShrinkFrames[i][5] - smallShrinkFrames[i][1], Graphics.LEFT | Graphics.TOP);
    }
  }

  public final void drawMenuIcon(int index, int unused) {
    loadImage(25);
    loadImage(28);
    canvasGraphics.setClip(61, 3, 55, 56);
    // images[25] holds one 56-pixel-high frame per menu entry, stacked vertically, and index
    // selects the frame.
    canvasGraphics.drawImage(images[25], 6, 3 - index * 56, Graphics.LEFT | Graphics.TOP);
    // Centres a two-character label in the 55 x 56 box, assuming each character is fontSize wide.
    drawOutlinedText(canvasGraphics, menuLabels[index], 61 + (55 - 2 * fontSize) / 2, 3 + (56 - 2 * fontSize) / 2 + 3, 16762246, 0, Graphics.LEFT | Graphics.TOP);
    // The four-part picture is skipped on screens 16, 8 and 9.
    if (screenId != 16 && screenId != 8 && screenId != 9) {
      canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
      canvasGraphics.drawImage(images[28], screenWidth / 2 - images[28].getWidth(), 56, Graphics.LEFT | Graphics.TOP);
      GameData.drawRegion(screenWidth / 2, 56, 0, 0, 66, 60, 1, images[28]);
      GameData.drawRegion(screenWidth / 2 - images[28].getWidth(), 116, 0, 0, 66, 60, 2, images[28]);
      GameData.drawRegion(screenWidth / 2, 116, 0, 0, 66, 60, 3, images[28]);
    }
  }

  /**
   * tailType must be 0..3. Types 0 and 1 hang the tail below the 120 x 48 box, and types 2 and 3
   * place it above.
   */
  public final void drawBubble(int x, int y, int tailX, int tailType) {
    //对话框尾巴的图块 {源x, 源y, 宽, 高}
    int[][] tails = {{0, 48, 12, 10}, {15, 48, 12, 10}, {30, 48, 12, 10}, {46, 48, 12, 10}};
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    loadImage(30);
    canvasGraphics.setClip(x, y, 120, 48);
    canvasGraphics.drawImage(images[30], x, y, Graphics.LEFT | Graphics.TOP);
    if (tailType != 0 && tailType != 1) {
      canvasGraphics.setClip(x + tailX, y - tails[tailType][3] + 1, tails[tailType][2], tails[tailType][3]);
      canvasGraphics.drawImage(images[30], x + tailX - tails[tailType][0], y - tails[tailType][3] - tails[tailType][1] + 1, Graphics.LEFT | Graphics.TOP);
    } else {
      canvasGraphics.setClip(x + tailX, y + 47, tails[tailType][2], tails[tailType][3]);
      canvasGraphics.drawImage(images[30], x + tailX - tails[tailType][0], y + 47 - tails[tailType][1], Graphics.LEFT | Graphics.TOP);
    }
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void showTip(int start, int end, int position, String text) {
    // Shown only while sceneFrame is strictly between start and end.
    if (sceneFrame > start && sceneFrame < end) {
      dialogText = new StringBuffer();
      dialogText.append(text);
      // Position 0 puts the bubble top-left; any other value puts it bottom-right.
      if (position == 0) {
        drawBubble(0, 0, 60, 0);
        drawDialog(canvasGraphics, 0, -38, -150, 7);
        return;
      }
      drawBubble(screenWidth - 120, screenHeight - 48, 30, 2);
      drawDialog(canvasGraphics, 0, 20, 12, 7);
    }
  }

  /**
   * digit must be 1..9. The glyph is centred in a 31 x 28 slot at (42, 6) inside the panel. For
   * digit 1 (8 wide), the clip starts at x + 42 + 11.
   */
  public final void drawLevelPanel(int x, int y, int digit) {
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    //数字1~9的图块 {源x, 源y, 宽, 高}
    int[][] digits = {{0, 37, 8, 19}, {9, 37, 13, 19}, {23, 37, 12, 19}, {36, 37, 13, 19}, {50, 37, 11, 19},
        {62, 37, 12, 19}, {75, 37, 13, 19}, {90, 37, 12, 19}, {103, 37, 12, 19}};
    loadImage(32);
    canvasGraphics.setClip(x, y, 115, 36);
    canvasGraphics.drawImage(images[32], x, y, Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(x + 42 + (31 - digits[digit - 1][2]) / 2, y + 6 + (28 - digits[digit - 1][3]) / 2,
        digits[digit - 1][2], digits[digit - 1][3]);
    canvasGraphics.drawImage(images[32], x + 42 + (31 - digits[digit - 1][2]) / 2 - digits[digit - 1][0],
        y + 6 + (28 - digits[digit - 1][3]) / 2 - digits[digit - 1][1], Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void initOffsetTables() {
    int[][] smallOffsets = {{93, 28}, {31, 28}, {0, 28}, {62, 0}, {62, 28}, {31, 0}, {0, 0}, {93, 0}, {0, 0}, {0, 0},
        {66, 25}, {22, 25}, {0, 25}, {44, 0}, {44, 25}, {22, 0}, {0, 0}, {66, 0}, {0, 0}, {0, 0}, {66, 25},
        {22, 25}, {0, 25}, {44, 0}, {44, 25}, {22, 0}, {0, 0}, {66, 0}, {26, 25}};
    int[][] largeOffsets = {{114, 34}, {38, 34}, {0, 34}, {76, 0}, {76, 34}, {38, 0}, {0, 0}, {114, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {66, 25}, {22, 25},
        {0, 25}, {44, 0}, {44, 25}, {22, 0}, {0, 0}, {66, 0}, {26, 25}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {114, 34}, {38, 34}, {0, 34}, {76, 0}, {76, 34}, {38, 0}, {0, 0}, {114, 0}};
    // Copy bounds come from the GameData tables, so each local table must have at least as many
    // rows and columns.
    for (int i = 0; i < GameData.tileFrames.length; i++) {
      for (int j = 0; j < GameData.tileFrames[i].length; j++) {
        GameData.tileFrames[i][j] = smallOffsets[i][j];
      }
    }
    for (int i = 0; i < GameData.unitFrames.length; i++) {
      for (int j = 0; j < GameData.unitFrames[i].length; j++) {
        GameData.unitFrames[i][j] = largeOffsets[i][j];
      }
    }
  }

  public final boolean hasSaveData() {
    boolean found = false;
    try {
      // Opening with create set makes an empty store when none exists, so this answers false
      // rather than failing.
      RecordStore store = RecordStore.openRecordStore("shenfa_mm", true);
      if (store.getNumRecords() > 0) {
        found = true;
      } else {
        found = false;
      }
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("8");
      if (canvasGraphics != null) {
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(16711680);
        canvasGraphics.drawString(e.getClass() + "   1", 0, 0, Graphics.LEFT | Graphics.TOP);
        frameDelay = 10000L;
      }
    }
    return found;
  }

  public final void saveRecord() {
    RecordStore store = null;
    try {
      //第0字节为关卡,其后40字节为排行榜
      byte[] data = new byte[41];
      data[0] = level;
      for (int i = 1; i < 41; i++) {
        // Flattens the 4 x 10 table row by row, e.g. i = 11 maps to row 1, column 0.
        data[i] = (byte) rankTable[(i - 1) / 10][(i - 1) % 10];
      }
      store = RecordStore.openRecordStore("shenfa_mm", true);
      if (store.getNumRecords() <= 0) {
        store.addRecord(data, 0, data.length);
      } else {
        // The table is kept in record 1, the first record added to this store.
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
      System.out.println("9");
      // A store without record 1 is open here and is closed again.
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreException closeError) {
          closeError.printStackTrace();
        }
      }
    }
  }

  public final void loadRecord() {
    byte[] data = new byte[41];
    // Opened without create, so a missing store goes to the catch.
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("shenfa_mm", false);
      data = store.getRecord(1);
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("7");
      // A store without record 1 is open here and is closed again.
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreException closeError) {
          closeError.printStackTrace();
        }
      }
      if (canvasGraphics != null) {
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(16711680);
        canvasGraphics.drawString(e.getClass() + "   3", 0, 0, Graphics.LEFT | Graphics.TOP);
        // A long frame delay keeps the error text on screen.
        frameDelay = 10000L;
      }
    }
    // If reading failed, data is still the fresh 41-byte array of zeros, so the level and every
    // table entry become 0.
    level = data[0];
    for (int i = 1; i < 41; i++) {
      rankTable[(i - 1) / 10][(i - 1) % 10] = data[i];
    }
  }

  public final boolean updateHighScores() {
    byte[] rankCodes = {0, 0, 0, 0, 3, 6, 21, 12, 0, 18, 9, 15};
    int[] scores = new int[4];
    for (int i = 0; i < rankTable.length; i++) {
      // Rebuilds each score from its three parts, e.g. {0, 0, 80, 0} gives 8000.
      scores[i] = rankTable[i][1] * 10000 + rankTable[i][2] * 100 + rankTable[i][3];
    }
    // Only a strictly higher score than the lowest entry enters the table; a tie returns false and
    // changes nothing.
    if (score > scores[3]) {
      //新成绩替换最后一名,再按分数从高到低排序
      scores[3] = score;
      // portraitImage must be 0..11 to index rankCodes.
      rankTable[3][0] = rankCodes[portraitImage];
      if (playerName.length() > 0) {
        // Only the low 8 bits of each name character are kept, matching the byte storage in
        // saveRecord.
        rankTable[3][4] = (byte) playerName.charAt(0);
      }
      if (playerName.length() > 1) {
        rankTable[3][5] = (byte) playerName.charAt(1);
      }
      if (playerName.length() > 2) {
        rankTable[3][6] = (byte) playerName.charAt(2);
      }
      if (playerName.length() > 3) {
        rankTable[3][7] = (byte) playerName.charAt(3);
      }
      if (playerName.length() > 4) {
        rankTable[3][8] = (byte) playerName.charAt(4);
      }
      if (playerName.length() > 5) {
        rankTable[3][9] = (byte) playerName.charAt(5);
      }
      // Bubble sort, highest first. Scores are sorted in the local array and their parts written
      // back afterwards, so only the rank and name columns are swapped here.
      for (int i = 0; i < scores.length; i++) {
        for (int j = 0; j < scores.length - i - 1; j++) {
          if (scores[j] < scores[j + 1]) {
            int tmpScore = scores[j];
            scores[j] = scores[j + 1];
            scores[j + 1] = tmpScore;
            byte tmpRank = (byte) rankTable[j][0];
            rankTable[j][0] = rankTable[j + 1][0];
            rankTable[j + 1][0] = tmpRank;
            short ch0 = rankTable[j][4];
            rankTable[j][4] = rankTable[j + 1][4];
            rankTable[j + 1][4] = (byte) ch0;
            short ch1 = rankTable[j][5];
            rankTable[j][5] = rankTable[j + 1][5];
            rankTable[j + 1][5] = (byte) ch1;
            short ch2 = rankTable[j][6];
            rankTable[j][6] = rankTable[j + 1][6];
            rankTable[j + 1][6] = (byte) ch2;
            short ch3 = rankTable[j][7];
            rankTable[j][7] = rankTable[j + 1][7];
            rankTable[j + 1][7] = (byte) ch3;
            short ch4 = rankTable[j][8];
            rankTable[j][8] = rankTable[j + 1][8];
            rankTable[j + 1][8] = (byte) ch4;
            short ch5 = rankTable[j][9];
            rankTable[j][9] = rankTable[j + 1][9];
            rankTable[j + 1][9] = (byte) ch5;
          }
        }
      }
      // Splits each score back into three parts for the table, e.g. 12345 becomes {1, 23, 45}.
      for (int i = 0; i < rankTable.length; i++) {
        rankTable[i][1] = (byte) (scores[i] / 10000);
        rankTable[i][2] = (byte) (scores[i] % 10000 / 100);
        rankTable[i][3] = (byte) (scores[i] % 10000 % 100);
      }
      return true;
    }
    return false;
  }

  /**
   * Frees every image and cache slot except the five indices given for each. An index outside the
   * array keeps nothing.
   */
  public static final void releaseImages(int keep1, int keep2, int keep3, int keep4, int keep5, int keepCached1,
      int keepCached2, int keepCached3, int keepCached4, int keepCached5) {
    for (int i = 0; i < images.length; i++) {
      if (i != keep1 && i != keep2 && i != keep3 && i != keep4 && i != keep5 && images[i] != null) {
        unloadImage(i);
      }
    }
    for (int i = 0; i < GameData.spriteImages.length; i++) {
      if (i != keepCached1 && i != keepCached2 && i != keepCached3 && i != keepCached4 && i != keepCached5
          && GameData.spriteImages[i] != null) {
        GameData.spriteImages[i] = null;
      }
    }
  }

  /**
   * Value must be 0..999999. Digit d is cut from images[56] by shifting the strip left by d * 9.
   * For 123456, the first digit is drawn at x - 9 and the last at x - 54 + 50.
   */
  public static final void drawScore(int x, int y, int value) {
    //6位数字,每位宽9像素,间隔10像素
    x -= 25;
    y--;
    // With soundOn the loading batches that would have loaded the digits are skipped.
    loadImage(56);
    canvasGraphics.setClip(x, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value / 100000 * 9, y, Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(x + 10, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 100000 / 10000 * 9 + 10, y, Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(x + 20, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 10000 / 1000 * 9 + 20, y, Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(x + 30, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 1000 / 100 * 9 + 30, y, Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(x + 40, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 100 / 10 * 9 + 40, y, Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(x + 50, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 10 * 9 + 50, y, Graphics.LEFT | Graphics.TOP);
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Works in windows of period frames after start; at or before start + period, or after start + 6
   * * period, items is left alone. Each call inside a window applies that window's step once, so a
   * window applies it period times when called once per frame.
   */
  public final void animateSwap(int start, int period, int[][] items, int first, int second, int third) {
    if (sceneFrame > 1 * period + start && sceneFrame <= 2 * period + start) {
      // Column 3 is 1 in the windows that also shift columns 1 and 2, and 0 in the rotate-only
      // windows.
      items[first][3] = 1;
      items[second][3] = 1;
      items[third][3] = 1;
      items[first][1] -= 11;
      items[first][2] -= 15;
      items[second][1] += 17;
      items[second][2] -= 3;
      items[third][1] -= 6;
      items[third][2] += 15;
      return;
    }
    // Rotates column 0 of the three items: first takes third's value, third takes second's, second
    // takes first's. Windows 5 and 6 apply the inverse rotation, so over an equal number of calls
    // in windows 3 to 6 the rotations cancel out.
    if (sceneFrame > 2 * period + start && sceneFrame <= 3 * period + start) {
      items[first][3] = 0;
      items[second][3] = 0;
      items[third][3] = 0;
      int tmp = items[first][0];
      items[first][0] = items[third][0];
      items[third][0] = items[second][0];
      items[second][0] = tmp;
      return;
    }
    if (sceneFrame > 3 * period + start && sceneFrame <= 4 * period + start) {
      items[first][3] = 1;
      items[second][3] = 1;
      items[third][3] = 1;
      int tmp = items[first][0];
      items[first][0] = items[third][0];
      items[third][0] = items[second][0];
      items[second][0] = tmp;
      items[first][1] -= 11;
      items[first][2] -= 15;
      items[second][1] += 17;
      items[second][2] -= 3;
      items[third][1] -= 6;
      items[third][2] += 15;
      return;
    }
    if (sceneFrame > 4 * period + start && sceneFrame <= 5 * period + start) {
      items[first][3] = 0;
      items[second][3] = 0;
      items[third][3] = 0;
      int tmp = items[first][0];
      items[first][0] = items[second][0];
      items[second][0] = items[third][0];
      items[third][0] = tmp;
      return;
    }
    if (sceneFrame > 5 * period + start && sceneFrame <= 6 * period + start) {
      items[first][3] = 1;
      items[second][3] = 1;
      items[third][3] = 1;
      int tmp = items[first][0];
      items[first][0] = items[second][0];
      items[second][0] = items[third][0];
      items[third][0] = tmp;
      items[first][1] -= 11;
      items[first][2] -= 15;
      items[second][1] += 17;
      items[second][2] -= 3;
      items[third][1] -= 6;
      items[third][2] += 15;
    }
  }

    public static int musicTrack = 0;
    public static boolean soundOn = true;
    public static byte stagePhase = 0;
    public static byte lastStage = -1;
    public static boolean enteringName = false;
    public static int keyCursorX = 0;
    public static int keyCursorY = 0;
    public static StringBuffer playerName = new StringBuffer();
    public static byte stageCursor = 0;
    public static byte modeCursor = 0;
    public static byte charSelection = 0;
    public static DirectGraphics directGraphics;
    public static boolean forceFall = false;
    public static boolean challengeMode = false;
    public static int score = 0;
    public static int challengerX = 0;
    public static int challengerY = 0;
    public static boolean cutsceneActive = false;
    public static long lastComboTime = 0L;
    public static boolean showStory = false;
    public static byte starCount = 0;
    public static boolean enemyFrozen = false;
    public static byte freezeTimer = 0;
    public static boolean specialTilesLeft = false;
    public static boolean stageFlag = false;
    /**
     * Start offsets of the seven board columns. paint raises them to 0 one after another; a column
     * starts once the one before it is above -120.
     */
    public static int[] waveOffsets = {-170, -156, -170, -156, -170, -156, -170};
    public static boolean boardEntering = false;
    public static boolean clearCenter = false;
    public static boolean creditsMode = false;
    /**
     * Frame delay used while a trio rotation holds a rotated pose.
     */
    public static int rotateDelay = 200;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static boolean firstIntro = true;
    public static Player[] midiPlayers = new Player[16];
    public static boolean rotateReverse = false;
    public static boolean rotatingTrio = false;
    public static boolean rotatingRing = false;
    public static boolean chainPending = false;
    public static boolean ringAvailable = false;
    public static boolean clearing = false;
    public static boolean computeDrops = false;
    public static boolean askMusic = true;
    public static boolean knockback = false;
    public static boolean gameOver = false;
    public static boolean dialogueDone = false;
    public static boolean introScrolling = false;
    public static boolean forceCheck = false;
    public static boolean checkNewTiles = false;
    public static boolean hasStones = false;
    public static boolean crystalSpawned = false;
    public static boolean stageWon = false;
    public static byte clearCount = 0;
    /**
     * Stage countdown; at 0 on levels 5 and 8, any remaining stone loses the stage.
     */
    public static byte countdown = 6;
    public static short shakeOffset = 0;
    public byte comboLevel = 0;
    public static boolean refilling = false;
    public static boolean sparkleArmed = true;
    public static boolean blinkOn = false;
    public static boolean blinkLatch = false;
    public static byte specialKind = 0;
    public static byte specialCol = -1;
    public static byte specialRow = -1;
    public static boolean showClears = false;
    public static boolean clearsPending = false;
    public static boolean boardSettled = true;
    public static boolean allowRotate = true;
    public long memoryTotal = 0L;
    /**
     * Number of tile colours in play, 4..8 depending on the stage or the challenge distance.
     */
    public static byte tileKinds = 4;
    public static byte rotateStep = 0;
    public static byte comboCount = 0;
    public static byte introHold = 0;
    public static byte heroPortrait = 0;
    public static byte portraitImage = 0;
    public static byte clearPhase = 0;
    public static byte clearFrame = 0;
    /**
     * Glyph width assumed by all text centring, e.g. (176 - 4 * 14) / 2 = 60 for four glyphs.
     */
    public static byte fontSize = 14;
    public static byte charsPerLine = 10;
    public static byte level = 1;
    public static byte dialogEnd = 51;
    public static byte portraitShift = 30;
    /**
     * Knob offset on the volume track; 0..44 keeps the knob inside the 89..139 track.
     */
    public static byte volumeLevel = 44;
    /**
     * Hero marker; the stage is won when progressX reaches 65.
     */
    public static int progressX = 165;
    public static int progressY = 203;
    /**
     * Enemy marker; it moves left from 165, and the stage is lost at 113.
     */
    public static int enemyX = 165;
    public static int enemyY = 203;
    public static int progressStep;
    public static int enemySpeed;
    public static boolean advancePending = false;
    public static byte mainMenuIndex = 0;
    public static byte menuCursor = 0;
    public static boolean gameStarted = false;
    public static String[] menuLabels = {"\u5f00\u59cb", "\u9009\u5173", "\u5e2e\u52a9", "\u9000\u51fa", "\u5173\u4e8e", "\u97f3\u4e50"};
    public static StringBuffer dialogText;
    /**
     * Scroll position for wrapped text. Screens that do not scroll set it on every paint.
     */
    public static int textScrollY = 123;
    public static byte lineHeight = 18;
    public static int helpScroll = 0;
    public static int aboutScroll = 0;
    public static int sceneFrame = 0;
    public static long stageStartTime = 0L;
    private static int splashStep;
    private static int splashCountdown = 0;
    public static int panelWidth = 7;
    public static int panelHeight = 7;
    private int panelX;
    private int panelTargetX;
    /**
     * Paints per trio rotation phase and per ring rotation; a trio turn takes animFrames * 6
     * steps.
     */
    public byte animFrames = 1;
    /**
     * Pixel speed of drops, 0 during knockback. Column slide-in uses twice this, and fall-in uses
     * this plus 10.
     */
    public byte fallSpeed = 15;
    /**
     * Possible sparkle positions on the title screen, picked at random.
     */
    public static int[][] buttonPositions = {{45, 115}, {72, 117}, {103, 116}, {136, 112}};
    /**
     * Per cell {col, row, drop in cells}; a non-zero drop marks a tile that still has to land.
     */
    public static int[][][] cellDrops = new int[12][12][3];
    /**
     * Copy of the drop count: [2] stays set after the tile lands and is zeroed when clearing ends.
     */
    public static int[][][] savedDrops = new int[12][12][3];
    /**
     * Fall-in state per cell: [2] is 2 not started, 1 falling, 0 done, and [3] is the remaining
     * height in pixels.
     */
    public static int[][][] cellAnim = new int[12][12][4];
    /**
     * Corners of the translucent keyboard backdrop on the name entry screen.
     */
    public static int[] keyboardShadeXs = {6, 171, 171, 6};
    public static int[] keyboardShadeYs = {137, 137, 191, 191};
    /**
     * Screen ids used by paint: 6 splash, 10 title, 11 story and ending, 15 tutorial, 20 in-game
     * menu, 5 main menu, 9 about, 7 volume, 21 leaderboard, 19 score and name entry, 18 character,
     * 17 mode, 16 stage select, 8 help, 12 stage clear or start, 1 play, 50 pause.
     */
    public static int screenId = 6;
    /**
     * Per cell drop animation; paint uses [0] as the offset in pixels and [1] as the bounce flag.
     */
    public static short[][][] cellOffset = new short[12][12][3];
    public static Image[] images = new Image[100];
    /**
     * Every cell is reset to -1 at the end of each clear effect.
     */
    public static int[][] cellOwners = new int[7][12];
    // The three board cells currently under the selection cursor: {column, row, ...}
    public static int[][] trioCells = {{0, 0, 1}, {1, 1, 3}, {0, 2, 2}};
    public static Actor cursorActor;
    public static Actor titleFigure;
    public static Actor titleSparkle;
    public static Actor startButton;
    public static Actor backdropFigure;
    public static Actor flashActor;
    public static Actor burstActor;
    public static Actor clearBurst;
    public static Actor heroMarker;
    public static Actor portraitActor;
    public static Actor enemyMarker;
    public static Actor effectActor;
    public static Actor creditsActor;
    public static Graphics canvasGraphics;
    public static long currentTime;

    /**
     * Renders one frame of the current screen.
     */
    public final void paint(Graphics g)
    {
        // knockback with rotation still allowed sets fallSpeed to 0, which stops column slide-in
        // and drops; fall-in tiles still move 10 per paint. When rotation is already off, the
        // knockback is cancelled and its timeline reset.
        if (knockback)
        {
            if (!allowRotate)
            {
                sceneFrame = 0;
                knockback = false;
            } else
            {
                fallSpeed = 0;
            }
        } else
        {
            fallSpeed = 15;
        }
        canvasGraphics = g;
        canvasGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Every paint except the first two splash steps (splashStep 0 and 1) clears the whole
        // 208×208 display to black.
        if (screenId != 6 || splashStep > 1)
        {
            canvasGraphics.setClip(0, 0, 208, 208);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 208);
        }
        // (208 - 176) / 2 = 16 centres the 176-wide drawing area on the 208-pixel display.
        canvasGraphics.translate(16, 0);
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // --- Splash screens and loading ---
        if (screenId == 6)
        {
            frameDelay = 50L;
            switch (splashStep)
            {
                case 0:
                    // Measured only while image 13 is not loaded yet, i.e. on entry to the splash.
                    if (images[13] == null)
                    {
                        System.gc();
                        memoryTotal = Runtime.getRuntime().totalMemory();
                        // Total heap under 900000 bytes after a collection forces soundOn on.
                        // Throughout this method that flag makes screens release image slots after
                        // use and skip optional portraits and sprites.
                        if (memoryTotal < 900000L)
                            soundOn = true;
                    }
                    loadImage(13);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    canvasGraphics.drawImage(images[13], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // splashCountdown counts paints down to 0 and never below. At 0 the next step loads
                    // its images and starts a 9-paint countdown.
                    splashCountdown = Math.max(0, splashCountdown - 1);
                    if (splashCountdown == 0)
                    {
                        loadImage(14);
                        loadImage(15);
                        splashCountdown = 9;
                        splashStep = 1;
                    }
                    break;
                case 1:
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    canvasGraphics.drawImage(images[14], (screenWidth - images[15].getWidth()) / 2, screenHeight / 2 - 60, Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.drawImage(images[15], (screenWidth - images[15].getWidth()) / 2, screenHeight / 2 + 20, Graphics.LEFT | Graphics.TOP);
                    splashCountdown = Math.max(0, splashCountdown - 1);
                    if (splashCountdown == 0)
                        splashStep = 2;
                    break;
                case 2:
                    loadImage(16);
                    panelWidth = images[16].getWidth();
                    // Image 16 holds two frames stacked vertically, so one frame is half its
                    // height.
                    panelHeight = images[16].getHeight() / 2;
                    panelX = (screenWidth - panelWidth) / 2;
                    panelTargetX = panelWidth - 4;
                    splashCountdown = 9;
                    splashStep++;
                    // falls through
                case 3:
                    drawPanel(canvasGraphics);
                    advanceAnimation();
                    break;
                case 4:
                    // Loading bar
                    try
                    {
                        if (sceneFrame < 32)
                        {
                            // Loading takes 32 steps, one per paint. A step that throws inside
                            // loadBatch skips the increment below, so the same step is tried again
                            // on the next paint.
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            canvasGraphics.setColor(16776960);
                            canvasGraphics.drawString("\u6570\u636e\u8f7d\u5165\u4e2d..........", screenWidth / 2, screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
                            canvasGraphics.drawRoundRect((screenWidth - 101) / 2, screenHeight - 20, 101, 6, 2, 2);
                            for (int i = 0; i < sceneFrame; i++)
                            {
                                // The colour runs from (250, 150, 0) at step 0 to (33, 243, 93) at
                                // step 31.
                                canvasGraphics.setColor(250 - i * 7, 150 + i * 3, i * 3);
                                // Segments are 2 pixels wide on a 3-pixel pitch; the last ends at
                                // 3*31 + 2 + 2 = 97, inside the 101-pixel frame.
                                canvasGraphics.fillRect((screenWidth - 101) / 2 + 3 * i + 2, screenHeight - 20 + 2, 2, 3);
                            }
                            loadBatch();
                        }
                        sceneFrame++;
                        // At 32 the splash moves to case 5; sceneFrame keeps the value 32.
                        if (sceneFrame == 32)
                            splashStep++;
                    } catch (Exception e)
                    {
                    }
                    break;
                // splashStep goes to 6, which hits the default branch, so the splash never runs
                // again; screen 10 is drawn in this same paint.
                case 5:
                    splashStep++;
                    unloadImage(16);
                    unloadImage(13);
                    unloadImage(14);
                    unloadImage(15);
                    screenId = 10;
                    break;
                default:
                    break;
            }
            if (screenId != 10)
                return;
        }

        // --- Pause screen ---
        if (screenId == 50)
        {
            // The pause overlay draws the scene underneath first, then its labels on top.
            canvasGraphics.setColor(0);
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            paintScene();
            canvasGraphics.setColor(16777215);
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            // Centred for three glyphs: (176 - 42) / 2 = 67.
            canvasGraphics.drawString("\u6682\u505c\u4e2d", (screenWidth - 3 * fontSize) / 2, (screenHeight - fontSize) / 2, Graphics.LEFT | Graphics.TOP);
            canvasGraphics.drawString("\u8fd4\u56de", screenWidth - 2 * fontSize - 3, screenHeight - fontSize - 3, Graphics.LEFT | Graphics.TOP);
        }

        // --- Title screen ---
        if (screenId == 10)
        {
            // The gradient spans the full 208-pixel display: screenWidth is widened to 208 and the
            // 16-pixel translation undone, then both are restored. Every drawGradientBands call in
            // this method uses this pairing, and leaving either half out shifts all later drawing.
            frameDelay = 10L;
            loadImage(18);
            screenWidth = 208;
            canvasGraphics.translate(-16, 0);
            canvasGraphics.setClip(0, 0, 300, 208);
            drawGradientBands(false, 0, 10, 58, 0, screenWidth / 2, 3, canvasGraphics);
            drawGradientBands(false, 0, 10, 190, screenWidth / 2, screenWidth, -3, canvasGraphics);
            screenWidth = 176;
            canvasGraphics.translate(16, 0);
            titleFigure.playMode = 1;
            titleFigure.setAnimation(0);
            titleFigure.setPosition(screenWidth / 2, screenHeight / 2);
            titleFigure.draw();
            canvasGraphics.drawImage(images[18], (screenWidth - images[18].getWidth()) / 2, (screenHeight - images[18].getHeight()) / 2 - 20, Graphics.LEFT | Graphics.TOP);
            titleSparkle.playMode = 4;
            titleSparkle.setAnimation(0);
            // The sparkle (titleSparkle) jumps to a random button once per cycle: reaching frame 2
            // re-arms sparkleArmed, and the next frame 0 moves it and disarms it.
            if (titleSparkle.frame == 2)
                sparkleArmed = true;
            if (titleSparkle.frame == 0 && sparkleArmed)
            {
                // Math.abs(Integer.MIN_VALUE) stays negative, but that value is divisible by 4, so
                // spot is always 0..3.
                int spot = Math.abs(random.nextInt()) % 4;
                titleSparkle.setPosition(buttonPositions[spot][0], buttonPositions[spot][1]);
                sparkleArmed = false;
            }
            // With soundOn set the sparkle is not drawn, and its sprite image is only loaded on
            // the branch that draws it.
            if (!soundOn)
            {
                try
                {
                    if (GameData.spriteImages[19] == null)
                        GameData.spriteImages[19] = Image.createImage("/19.png");
                } catch (Exception e)
                {
                }
                titleSparkle.draw();
            }
            startButton.playMode = 2;
            startButton.setAnimation(0);
            startButton.setPosition(screenWidth / 2, screenHeight / 2 + 50);
            // Every 100 ticks starts one pass of the start button animation. blinkLatch stops the
            // pass from ending on the frame 0 it starts on, so it ends only when the animation
            // returns to frame 0 after leaving it.
            if (currentTime % 100L == 0L && !blinkOn)
            {
                blinkOn = true;
                blinkLatch = true;
            }
            if (blinkOn)
            {
                if (startButton.frame != 0)
                    blinkLatch = false;
                if (startButton.frame == 0 && !blinkLatch)
                    blinkOn = false;
                if (!soundOn)
                {
                    try
                    {
                        if (GameData.spriteImages[20] == null)
                            GameData.spriteImages[20] = Image.createImage("/20.png");
                    } catch (Exception e)
                    {
                    }
                    startButton.draw();
                }
            }
            // While the music question is open, paint returns before the other prompt is drawn.
            if (askMusic)
            {
                canvasGraphics.setColor(16777215);
                // Centring assumes four glyphs of fontSize width: (176 - 4 * 14) / 2 = 60; the
                // label has five.
                canvasGraphics.drawString("\u6253\u5f00\u97f3\u4e50\uff1f", (screenWidth - 4 * fontSize) / 2, screenHeight - fontSize - 5, Graphics.LEFT | Graphics.TOP);
                canvasGraphics.drawString("\u662f", 5, screenHeight - fontSize - 5, Graphics.LEFT | Graphics.TOP);
                canvasGraphics.drawString("\u5426", screenWidth - fontSize - 5, screenHeight - fontSize - 5, Graphics.LEFT | Graphics.TOP);
                return;
            }
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawString("\u6309\u5de6\u952e\u7ee7\u7eed", (screenWidth - 5 * fontSize) / 2, screenHeight - fontSize - 5, Graphics.LEFT | Graphics.TOP);
        } else if (screenId == 11)
        {
            if (stageWon)
            {
                if (cutsceneActive)
                {
                    // Final-stage ending cutscene
                    frameDelay = 100L;
                    // The ending cutscene runs on sceneFrame. Image 23 slides in over frames
                    // 0..8 (x = 176 - min(f, 8) * 30, ending at -64) and stays until 49, while
                    // image 21 slides in from the left over 20..28. The shutter opens over 45..48,
                    // image 23 is split into three clipped pieces on 54..56, and frame 60 ends it.
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenWidth = 208;
                    canvasGraphics.translate(-16, 0);
                    canvasGraphics.setClip(0, 0, 300, 208);
                    drawGradientBands(true, 0, 10, 58, 0, screenHeight / 2, 3, canvasGraphics);
                    drawGradientBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, canvasGraphics);
                    screenWidth = 176;
                    canvasGraphics.translate(16, 0);
                    backdropFigure.playMode = 1;
                    backdropFigure.draw();
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (sceneFrame <= 49)
                    {
                        canvasGraphics.drawImage(images[23], screenWidth - Math.min(sceneFrame, 8) * 30, 73, Graphics.LEFT | Graphics.TOP);
                    }
                    showTip(8, 20, 0, "\u6211\u8bc5\u5492\u4f60\u5f97\u4e0d\u5230\u4e00\u4e2a\u5fc3\u7231\u7684\u5973\u5b69");
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (sceneFrame <= 44)
                    {
                        // x = (min(f, 28) - 20) * 30 - width puts the image fully off-screen at 20
                        // and at 240 - width from 28 on.
                        canvasGraphics.drawImage(images[21], (Math.min(sceneFrame, 28) - 20) * 30 - images[21].getWidth(), 73, Graphics.LEFT | Graphics.TOP);
                    }
                    showTip(28, 36, 0, "\u611f\u8c22\u4f60\u7684\u8bc5\u5492\uff0c\u56e0\u4e3a\u6211\u5c06\u4f1a\u6709\u4e24");
                    showTip(36, 44, 0, "\u4e2a\u4ee5\u4e0a\uff0c\u6c38\u522b\u4e86");
                    sceneFrame++;
                    // sceneFrame was already incremented above, so these checks see the next
                    // frame's number.
                    if (sceneFrame > 44)
                    {
                        // Source rectangles {x, y, width, height} of the opening shutter frames
                        int[][] shutter = {{0, 25, 117, 22}, {0, 12, 147, 12}, {0, 2, 148, 8}, {0, 0, 176, 2}};
                        if (sceneFrame < 49)
                        {
                            frameDelay = 30L;
                            // min(sceneFrame - 45, 3) picks shutter row 0..3 for frames 45..48.
                            // The clip takes that row's width and height centred 50 pixels below
                            // the middle, and image 31 is shifted by the row's x, y so only that
                            // sub-rectangle shows.
                            canvasGraphics.setClip((screenWidth - shutter[Math.min(sceneFrame - 45, 3)][2]) / 2,
                                    (screenHeight - shutter[Math.min(sceneFrame - 45, 3)][3]) / 2 + 50, shutter[Math.min(sceneFrame - 45, 3)][2],
                                    shutter[Math.min(sceneFrame - 45, 3)][3]);
                            canvasGraphics.drawImage(images[31],
                                    (screenWidth - shutter[Math.min(sceneFrame - 45, 3)][2]) / 2 - shutter[Math.min(sceneFrame - 45, 3)][0],
                                    (screenHeight - shutter[Math.min(sceneFrame - 45, 3)][3]) / 2 - shutter[Math.min(sceneFrame - 45, 3)][1] + 50, Graphics.LEFT | Graphics.TOP);
                        }
                        // Frames 50..53 bounce image 23 between y 68 and 78.
                        if (sceneFrame == 50)
                        {
                            canvasGraphics.drawImage(images[23], screenWidth - Math.min(sceneFrame, 8) * 30, 68, Graphics.LEFT | Graphics.TOP);
                        } else if (sceneFrame == 51)
                        {
                            canvasGraphics.drawImage(images[23], screenWidth - Math.min(sceneFrame, 8) * 30, 78, Graphics.LEFT | Graphics.TOP);
                        } else if (sceneFrame == 52)
                        {
                            canvasGraphics.drawImage(images[23], screenWidth - Math.min(sceneFrame, 8) * 30, 68, Graphics.LEFT | Graphics.TOP);
                        } else if (sceneFrame == 53)
                        {
                            canvasGraphics.drawImage(images[23], screenWidth - Math.min(sceneFrame, 8) * 30, 78, Graphics.LEFT | Graphics.TOP);
                        } else if (sceneFrame == 54)
                        {
                            // Frames 54..56 draw three clipped pieces of image 23, at new
                            // positions each frame.
                            frameDelay = 100L;
                            canvasGraphics.setClip(-65, 46, 105, 136);
                            canvasGraphics.drawImage(images[23], -65, 46, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.setClip(112, 21, 157, 108);
                            canvasGraphics.drawImage(images[23], 7, 21, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.setClip(58, 195, 157, 108);
                            canvasGraphics.drawImage(images[23], -47, 87, Graphics.LEFT | Graphics.TOP);
                        } else if (sceneFrame == 55)
                        {
                            frameDelay = 100L;
                            canvasGraphics.setClip(-42, 69, 105, 136);
                            canvasGraphics.drawImage(images[23], -42, 69, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.setClip(89, 44, 157, 108);
                            canvasGraphics.drawImage(images[23], -16, 44, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.setClip(35, 172, 157, 108);
                            canvasGraphics.drawImage(images[23], -70, 64, Graphics.LEFT | Graphics.TOP);
                        } else if (sceneFrame == 56)
                        {
                            frameDelay = 100L;
                            canvasGraphics.setClip(-90, 21, 105, 136);
                            canvasGraphics.drawImage(images[23], -90, 21, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.setClip(137, -4, 157, 108);
                            canvasGraphics.drawImage(images[23], 32, -4, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.setClip(64, 201, 157, 108);
                            canvasGraphics.drawImage(images[23], -41, 93, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("\u8df3\u8fc7", screenWidth - 2 * fontSize - 6, screenHeight - fontSize - 6, Graphics.LEFT | Graphics.TOP);
                    // At 60 the cutscene flag drops, so later paints of screen 11 fall through to
                    // the credits or the epilogue. With soundOn set, the large images are released
                    // first.
                    if (sceneFrame == 60)
                    {
                        cutsceneActive = false;
                        sceneFrame = 0;
                        if (soundOn)
                        {
                            backgroundImage = null;
                            overlayImage = null;
                            releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);
                            try
                            {
                                if (GameData.spriteImages[17] == null)
                                    GameData.spriteImages[17] = Image.createImage("/17.png");
                                if (GameData.spriteImages[22] == null)
                                    GameData.spriteImages[22] = Image.createImage("/22.png");
                            } catch (Exception e)
                            {
                            }
                        }
                    }
                    return;
                }
                if (creditsMode)
                {
                    // Staff credits
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenWidth = 208;
                    canvasGraphics.translate(-16, 0);
                    canvasGraphics.setClip(0, 0, 300, 208);
                    drawGradientBands(true, 0, 10, 58, 0, screenHeight / 2, 3, canvasGraphics);
                    drawGradientBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, canvasGraphics);
                    screenWidth = 176;
                    canvasGraphics.translate(16, 0);
                    backdropFigure.playMode = 1;
                    backdropFigure.draw();
                    GameData.spriteImages[1] = Image.createImage(1, 1);
                    if (!soundOn)
                    {
                        loadImage(4);
                        loadImage(5);
                        loadImage(6);
                        loadImage(7);
                        loadImage(8);
                        loadImage(9);
                        loadImage(10);
                        loadImage(11);
                        GameData.spriteImages[4] = images[4];
                        GameData.spriteImages[5] = images[5];
                        GameData.spriteImages[6] = images[6];
                        GameData.spriteImages[7] = images[7];
                        GameData.spriteImages[8] = images[8];
                        GameData.spriteImages[9] = images[9];
                        GameData.spriteImages[11] = images[11];
                    }
                    // The credits run at a delay of 150. The lines below follow creditsActor's frame,
                    // not sceneFrame.
                    frameDelay = 150L;
                    if (soundOn)
                        GameData.prepareCredits();
                    creditsActor.setPosition(screenWidth / 2, screenHeight / 2);
                    creditsActor.playMode = 1;
                    creditsActor.draw();
                    canvasGraphics.setColor(86, 241, 251);
                    if (creditsActor.frame >= 7 && creditsActor.frame <= 11)
                    {
                        canvasGraphics.drawString("\u4f01\u5212\uff1a\u6797\u4e00", 0, 25, Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.drawString("\u738b\u5c0f\u4e8c", 2 * fontSize, 25 + fontSize + 5, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame == 12)
                    {
                        canvasGraphics.drawString("\u4f01\u5212\uff1a\u6797\u4e00", -30, 25, Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.drawString("\u738b\u5c0f\u4e8c", 2 * fontSize - 30, 25 + fontSize + 5, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame >= 20 && creditsActor.frame <= 25)
                    {
                        canvasGraphics.drawString("\u7f8e\u5de5\uff1a\u8d75\u4e09", 80, 152, Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.drawString("\u738b\u5c0f\u4e8c", 2 * fontSize + 80, 152 + fontSize + 5, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame == 26)
                    {
                        canvasGraphics.drawString("\u7f8e\u5de5\uff1a\u8d75\u4e09", 130, 152, Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.drawString("\u738b\u5c0f\u4e8c", 2 * fontSize + 80 + 50, 152 + fontSize + 5, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame >= 33 && creditsActor.frame <= 37)
                    {
                        canvasGraphics.drawString("\u97f3\u4e50\uff1a\u5b59\u56db", 0, 137, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame >= 38 && creditsActor.frame <= 40)
                    {
                        // The line slides up 40 pixels per frame over frames 38..40: y 97, 57, 17.
                        canvasGraphics.drawString("\u97f3\u4e50\uff1a\u5b59\u56db", 0, 137 - (creditsActor.frame - 37) * 40, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame >= 48 && creditsActor.frame <= 52)
                    {
                        canvasGraphics.drawString("\u7a0b\u5e8f\uff1a\u5468\u4e94", 90, 111, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame >= 53 && creditsActor.frame <= 55)
                    {
                        // The line slides left 30 pixels per frame over frames 53..55: x 60, 30,
                        // 0.
                        canvasGraphics.drawString("\u7a0b\u5e8f\uff1a\u5468\u4e94", 90 - (creditsActor.frame - 52) * 30, 111, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame >= 62 && creditsActor.frame <= 66)
                    {
                        canvasGraphics.drawString("\u6d4b\u8bd5\uff1a\u5434\u516d", 90, 175, Graphics.LEFT | Graphics.TOP);
                    } else if (creditsActor.frame == 67)
                    {
                        canvasGraphics.drawString("\u6d4b\u8bd5\uff1a\u5434\u516d", 130, 175, Graphics.LEFT | Graphics.TOP);
                    }
                    // On creditsActor's frame 78 a black band grows 5 pixels per paint from y 162. Once
                    // sceneFrame passes 18, the text is centred in a 46-pixel strip at y 162 +
                    // (46 - 14) / 2 = 178.
                    if (creditsActor.frame == 78)
                    {
                        canvasGraphics.setColor(0);
                        if (!soundOn)
                        {
                            // Image 21 slides in from the left 30 pixels per paint from
                            // sceneFrame 15 and stops 30 pixels right of centre.
                            canvasGraphics.drawImage(images[21],
                                    Math.min(screenWidth - images[21].getWidth() + (sceneFrame - 15) * 30,
                                            (screenWidth - images[21].getWidth()) / 2 + 30), screenHeight - images[21].getHeight() - 20, Graphics.LEFT | Graphics.TOP);
                        }
                        canvasGraphics.fillRect(0, 162, screenWidth, sceneFrame * 5);
                        if (sceneFrame > 18)
                        {
                            canvasGraphics.setColor(16777215);
                            canvasGraphics.drawString("\u8c22\u8c22\u8d4f\u73a9\uff01", (screenWidth - 4 * fontSize) / 2, 162 + (46 - fontSize) / 2, Graphics.LEFT | Graphics.TOP);
                        }
                        sceneFrame++;
                    }
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("\u8fd4\u56de", screenWidth - 2 * fontSize - 3, screenHeight - fontSize - 3, Graphics.LEFT | Graphics.TOP);
                    return;
                }
                // Epilogue text
                screenWidth = 208;
                canvasGraphics.translate(-16, 0);
                canvasGraphics.setClip(0, 0, 300, 208);
                drawGradientBands(false, 0, 10, 58, 0, screenWidth / 2, 3, canvasGraphics);
                drawGradientBands(false, 0, 10, 190, screenWidth / 2, screenWidth, -3, canvasGraphics);
                screenWidth = 176;
                canvasGraphics.translate(16, 0);
                titleFigure.draw();
                // The text buffer is rebuilt every paint. textScrollY drops 2 per paint and stays
                // once it is -125 or less.
                dialogText = new StringBuffer();
                dialogText.append("\u5669\u68a6\u7ed3\u675f\u4e86\uff0c\u68a6\u9b47\u6076\u9b54\u5ef6\u65af\u518d\u5ea6\u6c89\u7761\uff0c\u516d\u661f\u5e7b\u5f69\u4e16\u754c\u6062\u590d\u4e86\u5f80\u65e5\u7684\u548c\u5e73\u3002        \u5929\u4f7f\u4eec\u7ee7\u7eed\u5e78\u798f\u7684\u751f\u6d3b\u7740\uff0c\u800c\u4f60\u4f5c\u4e3a\u6551\u4e16\u4e3b\uff0c\u8def\u8fd8\u5f88\u6f2b\u957f");
                drawWrappedText(0, 0, 0, 0, screenWidth, screenHeight, 16777215);
                if (textScrollY > -125)
                    textScrollY -= 2;
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawString("\u8df3\u8fc7", screenWidth - 2 * fontSize - 6, screenHeight - fontSize - 6, Graphics.LEFT | Graphics.TOP);
            } else
            {
                // Opening story and character introduction
                frameDelay = 20L;
                unloadImage(18);
                // The gradient backdrop with backdropFigure is used, once the story text is done, during
                // frames 15..24 and from 44; all other frames use titleFigure's backdrop.
                if (dialogueDone && sceneFrame >= 15 && (sceneFrame <= 24 || sceneFrame >= 44))
                {
                    screenWidth = 208;
                    canvasGraphics.translate(-16, 0);
                    canvasGraphics.setClip(0, 0, 300, 208);
                    drawGradientBands(true, 0, 10, 58, 0, screenHeight / 2, 3, canvasGraphics);
                    drawGradientBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, canvasGraphics);
                    screenWidth = 176;
                    canvasGraphics.translate(16, 0);
                    backdropFigure.playMode = 2;
                    backdropFigure.setAnimation(0);
                    backdropFigure.setPosition(screenWidth / 2, screenHeight / 2);
                    backdropFigure.draw();
                } else
                {
                    screenWidth = 208;
                    canvasGraphics.translate(-16, 0);
                    canvasGraphics.setClip(0, 0, 300, 208);
                    drawGradientBands(false, 0, 10, 58, 0, screenWidth / 2, 3, canvasGraphics);
                    drawGradientBands(false, 0, 10, 190, screenWidth / 2, screenWidth, -3, canvasGraphics);
                    screenWidth = 176;
                    canvasGraphics.translate(16, 0);
                    titleFigure.draw();
                }
                if (!dialogueDone)
                {
                    // Before the text, black bars of screenHeight/2 - sceneFrame are drawn at
                    // top and bottom. sceneFrame grows 5 per paint, so after 12 paints (value
                    // 60) the bars stop opening and the text starts scrolling.
                    if (sceneFrame < 60)
                    {
                        sceneFrame += 5;
                    } else
                    {
                        introScrolling = true;
                    }
                    if (introScrolling)
                    {
                        dialogText = new StringBuffer();
                        dialogText.append("\u6076\u9b54\u5ef6\u65af\u82cf\u9192\uff0c\u516d\u661f\u5e7b\u5f69\u7684\u548c\u5e73\u4e16\u754c\u5168\u9762\u544a\u6025          \uff18\u4f4d\u5929\u4f7f\u88ab\u56f0\u5728\u8bc5\u5492\u7684\u9b54\u6cd5\u4e2d\u547d\u5728\u65e6\u5915\u3002\u4e00\u4f4d\u53eb\u505a\u96f7\u7684\u8d85\u80fd\u529b\u9752\u5e74\u51b3\u5fc3\u6253\u5012\u6076\u9b54\u62ef\u6551\u5929\u4f7f\u3002");
                        drawWrappedText(0, 0, 0, 0, screenWidth, screenHeight, 16777215);
                        // The text moves up 2 pixels per paint until y -173 (from 123 that is 148
                        // paints). Then the character introduction starts with sceneFrame back
                        // at 0.
                        if (textScrollY > -173)
                        {
                            textScrollY -= 2;
                        } else
                        {
                            dialogueDone = true;
                            introScrolling = false;
                            sceneFrame = 0;
                        }
                    }
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, screenWidth, screenHeight / 2 - sceneFrame);
                    canvasGraphics.fillRect(0, screenHeight / 2 + sceneFrame, screenWidth, screenHeight / 2);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("\u8df3\u8fc7", screenWidth - 2 * fontSize - 6, screenHeight - fontSize - 6, Graphics.LEFT | Graphics.TOP);
                }
                if (dialogueDone)
                {
                    // With soundOn set, sprites 20, 24 and 36 are released before the character
                    // introduction loads its images.
                    if (GameData.spriteImages[20] != null && soundOn)
                    {
                        GameData.spriteImages[20] = null;
                    }
                    if (GameData.spriteImages[24] != null && soundOn)
                    {
                        GameData.spriteImages[24] = null;
                    }
                    if (GameData.spriteImages[36] != null && soundOn)
                    {
                        GameData.spriteImages[36] = null;
                    }
                    loadImage(4);
                    loadImage(8);
                    // Images 4 and 8 rise 26 pixels per paint from 208 and reach 0 at frame 8.
                    if (sceneFrame <= 10)
                    {
                        canvasGraphics.drawImage(images[4], screenWidth / 2 - 40, Math.max(0, 208 - sceneFrame * 26), Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.drawImage(images[8], -40, Math.max(0, 208 - sceneFrame * 26), Graphics.LEFT | Graphics.TOP);
                    }
                    // The letterbox bars grow 26 pixels per paint and stop at 52 after two paints.
                    // The same min(26 * (f - start), 52) is used for each pair below.
                    if (sceneFrame > 10 && sceneFrame < 15)
                    {
                        if (sceneFrame < 13)
                        {
                            canvasGraphics.drawImage(images[4], screenWidth / 2 - 40, Math.min(26 * (sceneFrame - 10), 52), Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.drawImage(images[8], -40, Math.min(26 * (sceneFrame - 10), 52), Graphics.LEFT | Graphics.TOP);
                        }
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, screenWidth, Math.min(26 * (sceneFrame - 10), 52));
                        canvasGraphics.fillRect(0, screenHeight - Math.min(26 * (sceneFrame - 10), 52), screenWidth, screenHeight / 2);
                        if (sceneFrame == 12)
                        {
                            loadImage(21);
                            drawTile(1, 0, -14, GameData.tileFrames[1][0], GameData.tileFrames[1][1], -1, -1);
                            drawTile(2, screenWidth - 31, -14, GameData.tileFrames[2][0], GameData.tileFrames[2][1], -1, -1);
                            canvasGraphics.drawImage(images[21], screenWidth - images[21].getWidth(), screenHeight - images[21].getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 13)
                        {
                            canvasGraphics.drawImage(images[4], (screenWidth - images[4].getWidth()) / 2, Math.min(26 * (sceneFrame - 10), 52), Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.drawImage(images[8], (screenWidth - images[4].getWidth()) / 2, Math.min(26 * (sceneFrame - 10), 52), Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.fillRect(0, 0, screenWidth, Math.min(26 * (sceneFrame - 10), 52));
                            canvasGraphics.fillRect(0, screenHeight - Math.min(26 * (sceneFrame - 10), 52), screenWidth, screenHeight / 2);
                            drawTile(1, 15, 24, GameData.tileFrames[5][0], GameData.tileFrames[5][1], -1, -1);
                            drawTile(2, screenWidth - 31 - 15, 24, GameData.tileFrames[4][0], GameData.tileFrames[4][1], -1, -1);
                            canvasGraphics.drawImage(images[21], screenWidth - images[21].getWidth() + 40, screenHeight - images[21].getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 14)
                        {
                            canvasGraphics.drawImage(images[4], (screenWidth - images[4].getWidth()) / 2 - 60, Math.min(26 * (sceneFrame - 10), 52), Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.drawImage(images[8], (screenWidth - images[4].getWidth()) / 2 + 60, Math.min(26 * (sceneFrame - 10), 52), Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.fillRect(0, 0, screenWidth, Math.min(26 * (sceneFrame - 10), 52));
                            canvasGraphics.fillRect(0, screenHeight - Math.min(26 * (sceneFrame - 10), 52), screenWidth, screenHeight / 2);
                            drawTile(1, 5, 14, GameData.tileFrames[5][0], GameData.tileFrames[5][1], -1, -1);
                            drawTile(2, screenWidth - 31 - 15 + 10, 14, GameData.tileFrames[4][0], GameData.tileFrames[4][1], -1, -1);
                            canvasGraphics.drawImage(images[21], screenWidth - images[21].getWidth() + 80, screenHeight - images[21].getHeight(), Graphics.LEFT | Graphics.TOP);
                            // introHold holds the timeline. sceneFrame only advances while
                            // introHold is 0, so this frame shows for 5 paints as introHold
                            // counts 1, 2, 3, 4 and back to 0. The same hold is used at frames 24,
                            // 31, 37, 43 and 59.
                            introHold++;
                            if (introHold == 5)
                            {
                                introHold = 0;
                            }
                        }
                    } else if (sceneFrame > 14 && sceneFrame < 21)
                    {
                        // With soundOn set, each pair's images are released as soon as the next
                        // pair is needed.
                        if (soundOn)
                        {
                            unloadImage(4);
                            unloadImage(8);
                            unloadImage(21);
                        }
                        loadImage(5);
                        loadImage(9);
                        // min(sceneFrame, 19) - 15 runs 0..4 over frames 15..19. It slides
                        // image 5 in from the right 30 pixels and image 9 from the left 25 pixels
                        // per paint; later frames keep the final 4-step position.
                        canvasGraphics.drawImage(images[5], screenWidth - (Math.min(sceneFrame, 19) - 15) * 30, 0, Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.drawImage(images[9], -images[9].getWidth() + (Math.min(sceneFrame, 19) - 15) * 25, 0, Graphics.LEFT | Graphics.TOP);
                    } else if (sceneFrame > 20 && sceneFrame < 25)
                    {
                        canvasGraphics.drawImage(images[5], screenWidth - (Math.min(sceneFrame, 19) - 15) * 30, Math.min(26 * (sceneFrame - 20), 52), Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.drawImage(images[9], -images[9].getWidth() + (Math.min(sceneFrame, 19) - 15) * 25,
                                Math.min(26 * (sceneFrame - 20), 52), Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, screenWidth, Math.min(26 * (sceneFrame - 20), 52));
                        canvasGraphics.fillRect(0, screenHeight - Math.min(26 * (sceneFrame - 20), 52), screenWidth, screenHeight / 2);
                        if (sceneFrame == 21)
                        {
                            drawTile(5, screenWidth / 2 - 31, screenHeight - 28, GameData.tileFrames[1][0], GameData.tileFrames[1][1], -1, -1);
                            drawTile(4, screenWidth / 2, screenHeight - 28, GameData.tileFrames[6][0], GameData.tileFrames[6][1], -1, -1);
                        }
                        if (sceneFrame == 22)
                        {
                            drawTile(5, screenWidth / 2 - 31 - 10, (screenHeight - 28) / 2, GameData.tileFrames[1][0], GameData.tileFrames[1][1], -1, -1);
                            drawTile(4, screenWidth / 2 + 10, (screenHeight - 28) / 2, GameData.tileFrames[6][0], GameData.tileFrames[6][1], -1, -1);
                        }
                        if (sceneFrame == 23)
                        {
                            drawTile(5, 10, 24, GameData.tileFrames[1][0], GameData.tileFrames[1][1], -1, -1);
                            drawTile(4, screenWidth - 41, 24, GameData.tileFrames[6][0], GameData.tileFrames[6][1], -1, -1);
                        }
                        if (sceneFrame == 24)
                        {
                            drawTile(5, 5, 19, GameData.tileFrames[1][0], GameData.tileFrames[1][1], -1, -1);
                            drawTile(4, screenWidth - 41 + 5, 19, GameData.tileFrames[6][0], GameData.tileFrames[6][1], -1, -1);
                            introHold++;
                            if (introHold == 5)
                            {
                                introHold = 0;
                            }
                        }
                    }
                    if (sceneFrame > 24 && sceneFrame < 38)
                    {
                        if (soundOn)
                        {
                            unloadImage(5);
                            unloadImage(9);
                        }
                        loadImage(11);
                        loadImage(6);
                        // Image 11 drops 35 pixels per paint from -208; at frame 30, -208 + 210 is
                        // clamped to 0.
                        GameData.drawRegion((screenWidth - images[11].getWidth()) / 2, Math.min(-208 + (sceneFrame - 24) * 35, 0), 0, 0, 140, 208, 2,
                                images[11]);
                        if (sceneFrame == 31)
                        {
                            introHold++;
                            if (introHold == 5)
                            {
                                introHold = 0;
                            }
                        }
                        // Image 6 rises 35 pixels per paint from frame 31 (before that its y lies
                        // below 208) and stays at 0 from frame 37.
                        canvasGraphics.drawImage(images[6], (screenWidth - images[6].getWidth()) / 2, Math.max(0, 208 - (sceneFrame - 31) * 35), Graphics.LEFT | Graphics.TOP);
                        if (sceneFrame == 37)
                        {
                            introHold++;
                            if (introHold == 5)
                            {
                                introHold = 0;
                            }
                        }
                    }
                    if (sceneFrame > 37 && sceneFrame < 44)
                    {
                        // Image 11 moves up with the closing bars while image 6 moves down.
                        GameData.drawRegion(-20, -Math.min(26 * (sceneFrame - 37), 52), 0, 0, 140, 208, 2, images[11]);
                        canvasGraphics.drawImage(images[6], screenWidth - 100, Math.min(26 * (sceneFrame - 37), 52), Graphics.LEFT | Graphics.TOP);
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, screenWidth, Math.min(26 * (sceneFrame - 37), 52));
                        canvasGraphics.fillRect(0, screenHeight - Math.min(26 * (sceneFrame - 37), 52), screenWidth, screenHeight / 2);
                        if (sceneFrame == 38)
                        {
                            drawTile(0, screenWidth - 31 - 5, 5, GameData.tileFrames[7][0], GameData.tileFrames[7][1], -1, -1);
                            drawTile(7, 5, screenHeight - 28 - 5, GameData.tileFrames[3][0], GameData.tileFrames[3][1], -1, -1);
                        }
                        if (sceneFrame == 39)
                        {
                            drawTile(0, (screenWidth - 31) / 2, 38, GameData.tileFrames[7][0], GameData.tileFrames[7][1], -1, -1);
                            drawTile(7, (screenWidth - 31) / 2, screenHeight - 52 - 14, GameData.tileFrames[3][0], GameData.tileFrames[3][1], -1, -1);
                        }
                        if (sceneFrame == 40)
                        {
                            drawTile(0, screenWidth / 2 - 31, 82, GameData.tileFrames[7][0], GameData.tileFrames[7][1], -1, -1);
                            drawTile(7, screenWidth / 2, screenHeight - 52 - 28 - 30, GameData.tileFrames[3][0], GameData.tileFrames[3][1], -1, -1);
                        }
                        if (sceneFrame == 41)
                        {
                            drawTile(0, (screenWidth - 31) / 2, 112, GameData.tileFrames[7][0], GameData.tileFrames[7][1], -1, -1);
                            drawTile(7, (screenWidth - 31) / 2, screenHeight - 52 - 28 - 60, GameData.tileFrames[3][0], GameData.tileFrames[3][1], -1, -1);
                        }
                        if (sceneFrame == 42)
                        {
                            drawTile(0, (screenWidth - 31) / 2, screenHeight / 2, GameData.tileFrames[7][0], GameData.tileFrames[7][1], -1, -1);
                            drawTile(7, (screenWidth - 31) / 2, screenHeight / 2 - 28, GameData.tileFrames[3][0], GameData.tileFrames[3][1], -1, -1);
                        }
                        if (sceneFrame == 43)
                        {
                            drawTile(0, screenWidth - 31 - 5, 5, GameData.tileFrames[7][0], GameData.tileFrames[7][1], -1, -1);
                            drawTile(7, 5, 5, GameData.tileFrames[3][0], GameData.tileFrames[3][1], -1, -1);
                            introHold++;
                            if (introHold == 5)
                            {
                                introHold = 0;
                            }
                        }
                    }
                    if (sceneFrame > 43 && sceneFrame < 55)
                    {
                        if (soundOn)
                        {
                            unloadImage(11);
                            unloadImage(6);
                        }
                        loadImage(7);
                        loadImage(10);
                        if (sceneFrame == 44)
                        {
                            canvasGraphics.drawImage(images[7], -68, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 45)
                        {
                            canvasGraphics.drawImage(images[7], (screenWidth - images[7].getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 46)
                        {
                            canvasGraphics.drawImage(images[7], (screenWidth - images[7].getWidth()) / 2 + 68, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 48)
                        {
                            canvasGraphics.drawImage(images[10], (screenWidth - images[10].getWidth()) / 2 + 68, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 49)
                        {
                            canvasGraphics.drawImage(images[10], (screenWidth - images[10].getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 50)
                        {
                            canvasGraphics.drawImage(images[10], -68, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 52)
                        {
                            canvasGraphics.drawImage(images[10], -38, 0, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.drawImage(images[7], (screenWidth - images[7].getWidth()) / 2 + 48, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 53)
                        {
                            canvasGraphics.drawImage(images[10], (screenWidth - images[10].getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.drawImage(images[7], (screenWidth - images[7].getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 54)
                        {
                            canvasGraphics.drawImage(images[10], (screenWidth - images[10].getWidth()) / 2 + 48, 0, Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.drawImage(images[7], -38, 0, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // Frames 55..63 close the last pair and bring in the tiles; image 23 first
                    // appears at frame 57.
                    if (sceneFrame > 54 && sceneFrame < 64)
                    {
                        if (sceneFrame < 60)
                        {
                            canvasGraphics.drawImage(images[10], (screenWidth - images[10].getWidth()) / 2 + 48, Math.min(26 * (sceneFrame - 54), 52), Graphics.LEFT | Graphics.TOP);
                            canvasGraphics.drawImage(images[7], -38, Math.min(26 * (sceneFrame - 54), 52), Graphics.LEFT | Graphics.TOP);
                        }
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, screenWidth, Math.min(26 * (sceneFrame - 54), 52));
                        canvasGraphics.fillRect(0, screenHeight - Math.min(26 * (sceneFrame - 54), 52), screenWidth, screenHeight / 2);
                        if (sceneFrame == 55)
                        {
                            drawTile(3, screenWidth - 31 - 5, screenHeight - 10, GameData.tileFrames[2][0], GameData.tileFrames[2][1], -1, -1);
                            drawTile(6, 5, -18, GameData.tileFrames[0][0], GameData.tileFrames[0][1], -1, -1);
                        }
                        if (sceneFrame == 56)
                        {
                            drawTile(3, screenWidth - 31 - 5, screenHeight - 28 - 10, GameData.tileFrames[2][0], GameData.tileFrames[2][1], -1, -1);
                            drawTile(6, 5, 10, GameData.tileFrames[0][0], GameData.tileFrames[0][1], -1, -1);
                        }
                        if (sceneFrame >= 57 && sceneFrame < 60)
                        {
                            drawTile(3, screenWidth - 31 - 5, screenHeight - 28 - 25, GameData.tileFrames[2][0], GameData.tileFrames[2][1], -1, -1);
                            drawTile(6, 5, 25, GameData.tileFrames[0][0], GameData.tileFrames[0][1], -1, -1);
                        }
                        if (sceneFrame == 57)
                        {
                            loadImage(23);
                            canvasGraphics.drawImage(images[23], screenWidth - 150, screenHeight - 188, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 58)
                        {
                            canvasGraphics.drawImage(images[23], (screenWidth - images[23].getWidth()) / 2, screenHeight - 188, Graphics.LEFT | Graphics.TOP);
                        }
                        if (sceneFrame == 59)
                        {
                            canvasGraphics.drawImage(images[23], (screenWidth - images[23].getWidth()) / 2 - 40, screenHeight - 188, Graphics.LEFT | Graphics.TOP);
                            introHold++;
                            if (introHold == 5)
                            {
                                introHold = 0;
                            }
                        }
                        // Inside this block that means frames 61..63.
                        if (sceneFrame > 60)
                        {
                            if (soundOn)
                            {
                                unloadImage(7);
                                unloadImage(10);
                                unloadImage(23);
                            }
                            if (!soundOn)
                            {
                                try
                                {
                                    if (GameData.spriteImages[24] == null)
                                        GameData.spriteImages[24] = Image.createImage("/24.png");
                                } catch (Exception e)
                                {
                                }
                                flashActor.playMode = 1;
                                flashActor.setAnimation(0);
                                flashActor.setPosition(screenWidth / 2, screenHeight / 2);
                                flashActor.draw();
                            }
                        }
                    }
                    // Frames 64..72 move eight tiles along GameData.introPaths. (sceneFrame -
                    // 64) * 2 reads x,y pairs, so every path used needs at least 18 values.
                    if (sceneFrame > 63 && sceneFrame < 73)
                    {
                        drawTile(0, GameData.introPaths[5][(sceneFrame - 64) * 2], GameData.introPaths[5][(sceneFrame - 64) * 2 + 1], GameData.tileFrames[0][0], GameData.tileFrames[0][1], -1, -1);
                        drawTile(1, GameData.introPaths[7][(sceneFrame - 64) * 2], GameData.introPaths[7][(sceneFrame - 64) * 2 + 1], GameData.tileFrames[1][0], GameData.tileFrames[1][1], -1, -1);
                        drawTile(2, GameData.introPaths[3][(sceneFrame - 64) * 2], GameData.introPaths[3][(sceneFrame - 64) * 2 + 1], GameData.tileFrames[2][0], GameData.tileFrames[2][1], -1, -1);
                        drawTile(3, GameData.introPaths[4][(sceneFrame - 64) * 2], GameData.introPaths[4][(sceneFrame - 64) * 2 + 1], GameData.tileFrames[3][0], GameData.tileFrames[3][1], -1, -1);
                        drawTile(6, GameData.introPaths[2][(sceneFrame - 64) * 2], GameData.introPaths[2][(sceneFrame - 64) * 2 + 1], GameData.tileFrames[4][0], GameData.tileFrames[4][1], -1, -1);
                        drawTile(5, GameData.introPaths[0][(sceneFrame - 64) * 2], GameData.introPaths[0][(sceneFrame - 64) * 2 + 1], GameData.tileFrames[5][0], GameData.tileFrames[5][1], -1, -1);
                        drawTile(4, GameData.introPaths[6][(sceneFrame - 64) * 2], GameData.introPaths[6][(sceneFrame - 64) * 2 + 1], GameData.tileFrames[6][0], GameData.tileFrames[6][1], -1, -1);
                        drawTile(7, GameData.introPaths[1][(sceneFrame - 64) * 2], GameData.introPaths[1][(sceneFrame - 64) * 2 + 1], GameData.tileFrames[7][0], GameData.tileFrames[7][1], -1, -1);
                    }
                    // All the introHold holds above rely on this single increment.
                    if (introHold == 0)
                    {
                        sceneFrame++;
                    }
                    // After frame 73 the intro ends in the main menu (screen 5); music track 2
                    // starts only with soundOn set.
                    if (sceneFrame > 73)
                    {
                        screenId = 5;
                        sceneFrame = 0;
                        if (soundOn)
                        {
                            musicTrack = 2;
                            sceneFrame = 0;
                            GameData.playMusic();
                        }
                    }
                }
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawString("\u8df3\u8fc7", screenWidth - 2 * fontSize - 6, screenHeight - fontSize - 6, Graphics.LEFT | Graphics.TOP);
            }
        } else if (screenId == 15)
        {
            // Tutorial demo of a rotation
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            paintScene();
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            // {tile, x, y, drawn large (turning, then bursting) when not 0}
            int[][] demo = {{0, 71, 41, 0}, {2, 96, 55, 0}, {0, 96, 83, 0}, {2, 72, 96, 0}, {2, 48, 83, 0},
                    {3, 48, 55, 0}, {1, 72, 69, 0}};
            animateSwap(45, 2, demo, 4, 5, 6);
            // Until frame 91 the demo animates. After that, cells 0 and 1 show swapped tiles and
            // cells 3, 4 and 6 are flagged, so the loop below draws the burst on them.
            if (sceneFrame <= 91)
            {
                animateSwap(85, 2, demo, 6, 0, 1);
            } else
            {
                demo[0][0] = 1;
                demo[1][0] = 0;
                demo[6][3] = 1;
                demo[3][3] = 1;
                demo[4][3] = 1;
            }
            for (int i = 0; i < demo.length; i++)
            {
                if (demo[i][3] == 0)
                    drawTile(demo[i][0], demo[i][1], demo[i][2] - 23, 0, 0, -1, -1);
            }
            for (int i = 0; i < demo.length; i++)
            {
                if (demo[i][3] != 0 && sceneFrame <= 91)
                {
                    drawUnit(demo[i][0], demo[i][1], demo[i][2] - 23, GameData.unitFrames[demo[i][0]][0], GameData.unitFrames[demo[i][0]][1]);
                } else if (sceneFrame > 91 && sceneFrame < 95 && demo[i][3] != 0)
                {
                    // The burst restarts every paint and is stepped 1, 2 or 3 frames on frames 92,
                    // 93 and 94, so its frame follows sceneFrame.
                    burstActor.playAnimation(9, 0);
                    if (sceneFrame == 92)
                    {
                        burstActor.nextFrame();
                    } else if (sceneFrame == 93)
                    {
                        burstActor.nextFrame();
                        burstActor.nextFrame();
                    } else if (sceneFrame == 94)
                    {
                        burstActor.nextFrame();
                        burstActor.nextFrame();
                        burstActor.nextFrame();
                    }
                    // Offsets 15 and 13 are about half of a 31×28 tile, which centres the burst on
                    // it.
                    burstActor.setPosition(demo[i][1] + 15, demo[i][2] - 23 + 13);
                    if (GameData.spriteImages[34] == null)
                    {
                        try
                        {
                            GameData.spriteImages[34] = Image.createImage("/34.png");
                        } catch (Exception e)
                        {
                        }
                    }
                    burstActor.draw();
                }
            }
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            frameDelay = 150L;
            if (sceneFrame <= 10)
            {
                cursorActor.setAnimation(0);
                cursorActor.setPosition(77, 46);
                drawKeypad(72, 116, 0, false);
            } else if (sceneFrame > 10 && sceneFrame <= 20)
            {
                cursorActor.setAnimation(1);
                cursorActor.setPosition(72, 60);
                drawKeypad(72, 116, 8, sceneFrame < 15);
            } else if (sceneFrame > 20 && sceneFrame <= 30)
            {
                cursorActor.setAnimation(0);
                cursorActor.setPosition(101, 60);
                drawKeypad(72, 116, 6, sceneFrame < 25);
            } else if (sceneFrame > 30)
            {
                cursorActor.setAnimation(1);
                cursorActor.setPosition(72, 60);
                drawKeypad(72, 116, 4, sceneFrame < 35);
            }
            if (sceneFrame > 45 && sceneFrame <= 70)
            {
                drawKeypad(72, 116, 5, sceneFrame < 48);
            }
            if (sceneFrame > 70 && sceneFrame <= 80)
            {
                cursorActor.setAnimation(0);
                cursorActor.setPosition(101, 60);
                drawKeypad(72, 116, 6, sceneFrame < 75);
            } else if (sceneFrame > 80)
            {
                cursorActor.setAnimation(1);
                cursorActor.setPosition(96, 47);
                drawKeypad(72, 116, 2, sceneFrame < 85);
            }
            if (sceneFrame > 85)
            {
                drawKeypad(72, 116, 5, sceneFrame < 88);
            }
            // The cursor is hidden during frames 46..60 and from 85 on.
            if (sceneFrame <= 45 || sceneFrame > 60 && sceneFrame < 85)
            {
                GameData.loadSprite(22);
                cursorActor.draw();
            }
            // The demo loops every 97 paints.
            sceneFrame++;
            if (sceneFrame == 97)
            {
                sceneFrame = 0;
            }
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawString("\u8df3\u8fc7", screenWidth - 2 * fontSize - 6, screenHeight - fontSize - 6, Graphics.LEFT | Graphics.TOP);
        }

        // --- In-game menu ---
        if (screenId == 20)
        {
            gameStarted = true;
            // The in-game menu borrows menuLabels. Entry 0 is swapped for the in-game label and
            // restored at the end of this block, so the main menu keeps its own.
            menuLabels[0] = "\u8fd4\u56de";
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            paintScene();
            int[][] buttons = {{61, 3}, {116, 36}, {116, 103}, {60, 136}, {3, 105}, {1, 37}};
            int[][] colors = {{16552089}, {16771975}, {16762246}, {8912893}, {10485639}, {15304703}};
            // portraitOffsets shift each portrait so its chosen part shows in the 85×75 window at
            // (43, 58).
            int[] portraitOffsets = {50, 50, 12, 25, 28, 30};
            // The board frees the images of the menus, so the buttons are loaded again here.
            loadImage(25);
            if (!soundOn)
            {
                canvasGraphics.setClip(43, 58, 85, 75);
                canvasGraphics.drawImage(images[menuCursor + 4], 43 - portraitOffsets[menuCursor], 58, Graphics.LEFT | Graphics.TOP);
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                canvasGraphics.drawImage(images[27], 43, 58, Graphics.LEFT | Graphics.TOP);
            }
            for (int i = 0; i < 6; i++)
            {
                // Entries 1 and 4 are not offered in the in-game menu.
                if (i != 1 && i != 4)
                {
                    canvasGraphics.setClip(buttons[i][0], buttons[i][1], 55, 56);
                    if (i != menuCursor)
                    {
                        // images[25] is a sheet of 55×56 buttons: entry i is the row at y i * 56,
                        // normal at x 0 and highlighted 55 to the right. The clip keeps just that
                        // cell.
                        canvasGraphics.drawImage(images[25], buttons[i][0], buttons[i][1] - i * 56, Graphics.LEFT | Graphics.TOP);
                    } else
                    {
                        canvasGraphics.drawImage(images[25], buttons[i][0] - 55, buttons[i][1] - i * 56, Graphics.LEFT | Graphics.TOP);
                    }
                    drawOutlinedText(canvasGraphics, menuLabels[i], buttons[i][0] + (55 - 2 * fontSize) / 2, buttons[i][1] + (56 - 2 * fontSize) / 2 + 3, colors[i][0], 0,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
            menuLabels[0] = "\u5f00\u59cb";
        }

        // --- Main menu ---
        if (screenId == 5)
        {
            // With soundOn set, sprites 20, 24 and 36 are released on every main menu paint.
            if (soundOn)
            {
                if (GameData.spriteImages[20] != null)
                {
                    GameData.spriteImages[20] = null;
                }
                if (GameData.spriteImages[24] != null)
                {
                    GameData.spriteImages[24] = null;
                }
                if (GameData.spriteImages[36] != null)
                {
                    GameData.spriteImages[36] = null;
                }
            }
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            paintScene();
            int[][] buttons = {{61, 3}, {116, 36}, {116, 103}, {60, 136}, {3, 105}, {1, 37}};
            // Connector positions between neighbouring buttons
            int[][] links = {{112, 27}, {141, 89}, {113, 150}, {42, 149}, {17, 90}, {41, 26}};
            int[][] colors = {{16552089}, {16771975}, {16762246}, {8912893}, {10485639}, {15304703}};
            int[] portraitOffsets = {50, 50, 12, 25, 28, 30};
            if (!soundOn)
            {
                loadImage(27);
                canvasGraphics.setClip(43, 58, 85, 75);
                // The selected entry's portrait is images[4 + index], loaded on demand.
                if (images[mainMenuIndex + 4] == null)
                    loadImage(mainMenuIndex + 4);
                canvasGraphics.drawImage(images[mainMenuIndex + 4], 43 - portraitOffsets[mainMenuIndex], 58, Graphics.LEFT | Graphics.TOP);
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                canvasGraphics.drawImage(images[27], 43, 58, Graphics.LEFT | Graphics.TOP);
            }
            loadImage(25);
            for (int i = 0; i < 6; i++)
            {
                canvasGraphics.setClip(buttons[i][0], buttons[i][1], 55, 56);
                if (i != mainMenuIndex)
                {
                    canvasGraphics.drawImage(images[25], buttons[i][0], buttons[i][1] - i * 56, Graphics.LEFT | Graphics.TOP);
                } else
                {
                    canvasGraphics.drawImage(images[25], buttons[i][0] - 55, buttons[i][1] - i * 56, Graphics.LEFT | Graphics.TOP);
                }
                drawOutlinedText(canvasGraphics, menuLabels[i], buttons[i][0] + (55 - 2 * fontSize) / 2, buttons[i][1] + (56 - 2 * fontSize) / 2 + 3, colors[i][0], 0, Graphics.LEFT | Graphics.TOP);
            }
            for (int i = 0; i < 6; i++)
            {
                // Connector i lies between button i and button i + 1. It is lit (x 75 in the sheet
                // instead of 18, on the 336 = 6 * 56 row) when it touches the selected button.
                // Connector 5 joins buttons 5 and 0, so for entry 0 it is lit by the special case
                // below.
                if (i != mainMenuIndex && i != mainMenuIndex - 1)
                {
                    canvasGraphics.setClip(links[i][0], links[i][1], 20, 20);
                    canvasGraphics.drawImage(images[25], links[i][0] - 18, links[i][1] - 336, Graphics.LEFT | Graphics.TOP);
                } else
                {
                    canvasGraphics.setClip(links[i][0], links[i][1], 20, 20);
                    canvasGraphics.drawImage(images[25], links[i][0] - 75, links[i][1] - 336, Graphics.LEFT | Graphics.TOP);
                }
                if (mainMenuIndex == 0 && (i == 0 || i == 5))
                {
                    canvasGraphics.setClip(links[i][0], links[i][1], 20, 20);
                    canvasGraphics.drawImage(images[25], links[i][0] - 75, links[i][1] - 336, Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.setClip(links[5][0], links[5][1], 20, 20);
                    canvasGraphics.drawImage(images[25], links[5][0] - 75, links[5][1] - 336, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else if (screenId == 9)
        {
            // About page
            loadImage(29);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            paintScene();
            drawMenuIcon(4, 0);
            // images[29] holds two panels side by side, and this page clips to the left half.
            canvasGraphics.setClip((screenWidth - images[29].getWidth() / 2) / 2, 103 + images[28].getHeight() - images[29].getHeight() + 27,
                    images[29].getWidth() / 2, images[29].getHeight());
            canvasGraphics.drawImage(images[29], (screenWidth - images[29].getWidth() / 2) / 2,
                    103 + images[28].getHeight() - images[29].getHeight() + 27, Graphics.LEFT | Graphics.TOP);
            dialogText = new StringBuffer();
            dialogText.append("\u793a\u4f8b\u8f6f\u4ef6\u6709\u9650\u516c\u53f8\u7248\u672c\u53f7\uff1a1.0.0 \u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c  \u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff10\uff10-\uff10\uff10\uff10\uff10\uff10\uff10\uff10\uff10   \u5ba2\u670d\uff45\uff4d\uff41\uff49\uff4c\uff1a\uff53\uff55\uff50\uff50\uff4f\uff52\uff54\uff20\uff4d\uff41\uff49\uff4c\uff0e\uff45\uff58\uff41\uff4d\uff50\uff4c\uff45");
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            // textScrollY is reset to 70 every paint and offset by aboutScroll, so the scroll
            // state lives only in aboutScroll.
            textScrollY = 70;
            textScrollY += aboutScroll;
            // The box x centres ten glyphs: (176 - 10 * 14) / 2 = 18. The height is five 18-pixel
            // lines.
            drawWrappedText(0, 0, (screenWidth - charsPerLine * fontSize) / 2, 70, screenWidth, lineHeight * 5, 16777215);
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            canvasGraphics.drawString("\u8fd4\u56de", screenWidth - 2 * fontSize - 3, screenHeight - fontSize - 3, Graphics.LEFT | Graphics.TOP);
        } else if (screenId == 7)
        {
            // Volume page
            loadImage(29);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            paintScene();
            drawMenuIcon(5, 0);
            canvasGraphics.setClip((screenWidth - images[29].getWidth() / 2) / 2, 103 + images[28].getHeight() - images[29].getHeight(),
                    images[29].getWidth() / 2, images[29].getHeight());
            canvasGraphics.drawImage(images[29], (screenWidth - images[29].getWidth() / 2) / 2,
                    103 + images[28].getHeight() - images[29].getHeight(), Graphics.LEFT | Graphics.TOP);
            // The right half of images[29] is drawn 76 pixels above the left half.
            canvasGraphics.setClip((screenWidth - images[29].getWidth() / 2) / 2, 103 + images[28].getHeight() - images[29].getHeight() - 76,
                    images[29].getWidth() / 2, images[29].getHeight());
            GameData.drawRegion((screenWidth - images[29].getWidth() / 2) / 2, 103 + images[28].getHeight() - images[29].getHeight() - 76,
                    images[29].getWidth() / 2, 0, images[29].getWidth() / 2, images[29].getHeight(), 2, images[29]);
            // Slider track
            canvasGraphics.setColor(65, 65, 65);
            canvasGraphics.drawLine(screenWidth / 2 - 2, 89, screenWidth / 2 - 2, 139);
            canvasGraphics.drawLine(screenWidth / 2 - 1 - 5, 89, screenWidth / 2 - 1 + 5, 89);
            canvasGraphics.drawLine(screenWidth / 2 - 1 - 5, 88, screenWidth / 2 - 1 + 5, 88);
            canvasGraphics.drawLine(screenWidth / 2 - 1 - 5, 139, screenWidth / 2 - 1 + 5, 139);
            canvasGraphics.drawLine(screenWidth / 2 - 1 - 5, 140, screenWidth / 2 - 1 + 5, 140);
            canvasGraphics.setColor(125, 125, 125);
            canvasGraphics.drawLine(screenWidth / 2 - 1, 89, screenWidth / 2 - 1, 139);
            canvasGraphics.setColor(153, 153, 153);
            canvasGraphics.drawLine(screenWidth / 2, 89, screenWidth / 2, 139);
            // Slider knob
            canvasGraphics.setColor(35, 128, 3);
            // The 5-pixel knob sits at 90 + volumeLevel inside the 89..139 track, so volumeLevel
            // 0..44 keeps it on the track. Larger values sit lower, towards the label at y 130.
            canvasGraphics.fillRect(screenWidth / 2 - 1 - 5, 90 + volumeLevel, 11, 5);
            canvasGraphics.setColor(60, 230, 0);
            canvasGraphics.fillRect(screenWidth / 2 - 4, 91 + volumeLevel, 7, 3);
            canvasGraphics.setColor(16777215);
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            canvasGraphics.drawString("\u8fd4\u56de", screenWidth - 2 * fontSize - 3, screenHeight - fontSize - 3, Graphics.LEFT | Graphics.TOP);
            canvasGraphics.drawString("\u9ad8", 60, 80, Graphics.LEFT | Graphics.TOP);
            canvasGraphics.drawString("\u4f4e", 60, 130, Graphics.LEFT | Graphics.TOP);
        } else if (screenId == 21)
        {
            // Leaderboard
            drawBackground();
            canvasGraphics.setClip(61, 3, 55, 56);
            canvasGraphics.drawImage(images[25], 6, 3, Graphics.LEFT | Graphics.TOP);
            drawOutlinedText(canvasGraphics, "\u6392\u884c\u699c", 61 + (55 - 2 * fontSize) / 2 - 8, 3 + (56 - 2 * fontSize) / 2 + 3, 16762246, 0, Graphics.LEFT | Graphics.TOP);
            portraitActor.setPosition(666, 888);
            portraitActor.setAnimation(0);
            portraitActor.draw();
            // Portrait animation of each hero image
            byte[] portraitFrames = {0, 0, 0, 0, 3, 6, 21, 12, 0, 18, 9, 15};
            boolean found = false;
            // rankTable row layout: [0] portrait animation, [1..3] score as [1]*10000 + [2]*100 +
            // [3], and [4..9] six character codes of the name.
            for (int i = 0; i < rankTable.length; i++)
            {
                portraitActor.setPosition(27, 87 + i * 35);
                portraitActor.setAnimation(rankTable[i][0]);
                portraitActor.draw();
                // Highlights the first row equal to the last result in portrait, score and name;
                // found keeps duplicates unlit. Reaching the name part needs playerName to hold at
                // least six characters. The byte cast compares only the low 8 bits of each char.
                if (!found && rankTable[i][0] == portraitFrames[portraitImage] && score == rankTable[i][1] * 10000 + rankTable[i][2] * 100 + rankTable[i][3]
                        && rankTable[i][4] == (byte) playerName.charAt(0) && rankTable[i][5] == (byte) playerName.charAt(1)
                        && rankTable[i][6] == (byte) playerName.charAt(2) && rankTable[i][7] == (byte) playerName.charAt(3)
                        && rankTable[i][8] == (byte) playerName.charAt(4) && rankTable[i][9] == (byte) playerName.charAt(5))
                {
                    found = true;
                    // The highlight alternates red and yellow: red on ticks 11..19 of every 20.
                    if (currentTime % 20L > 10L)
                    {
                        canvasGraphics.setColor(16711680);
                    } else
                    {
                        canvasGraphics.setColor(16776960);
                    }
                } else
                {
                    canvasGraphics.setColor(1229508);
                }
                // The six name glyphs are drawn 10 pixels apart from x 37.
                for (int j = 4; j < 10; j++)
                {
                    canvasGraphics.drawString(String.valueOf((char) rankTable[i][j]),
                            39 + (j - 4) * 10 - 2, 87 + i * 35 - 13 - 11, Graphics.LEFT | Graphics.TOP);
                }
                canvasGraphics.setColor(16777215);
                drawScore(127, 66 + i * 35, rankTable[i][1] * 10000 + rankTable[i][2] * 100 + rankTable[i][3]);
            }
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawString("\u786e\u5b9a", 3, screenHeight - fontSize - 5, Graphics.LEFT | Graphics.TOP);
        } else if (screenId == 19)
        {
            // Final score and name entry
            drawBackground();
            drawOutlinedText(canvasGraphics, "\u6700\u540e\u5f97\u5206", 15, 40, 16776960, 0, Graphics.LEFT | Graphics.TOP);
            canvasGraphics.drawImage(images[portraitImage], 45, 18, Graphics.LEFT | Graphics.TOP);
            drawScore(34, 66, score);
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawString("\u786e\u5b9a", 3, screenHeight - fontSize - 5, Graphics.LEFT | Graphics.TOP);
            // Without name entry, only the score shows.
            if (!enteringName)
            {
                return;
            }
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
            // ARGB 0x88000000 is black at alpha 0x88, about half transparent, laid over the
            // keyboard area 6..171 × 137..191.
            directGraphics.fillPolygon(keyboardShadeXs, 0, keyboardShadeYs, 0, 4, 0x88000000);
            // Letters A-Z followed by a backspace arrow
            for (int i = 65; i < 92; i++)
            {
                // Key i - 65 sits at column (i - 65) % 9, row (i - 65) / 9 on an 18-pixel grid.
                // Code 74 is key 9 at (13, 160), and 91 is key 26, the last cell, at (157, 178).
                canvasGraphics.setColor(16776960);
                if (i == 91)
                {
                    canvasGraphics.drawString("\u2190", (i - 65) % 9 * 18 + 13, (i - 65) / 9 * 18 + 142, Graphics.LEFT | Graphics.TOP);
                } else
                {
                    canvasGraphics.drawString(String.valueOf((char) i), (i - 65) % 9 * 18 + 13,
                            (i - 65) / 9 * 18 + 142, Graphics.LEFT | Graphics.TOP);
                }
            }
            canvasGraphics.setColor(65535);
            // keyCursorX/Y are pixel offsets; multiples of 18 line each box up with a key, with
            // the box at 6 + x, 138 + y.
            canvasGraphics.drawRect(6 + keyCursorX, 138 + keyCursorY, 16, 16);
            canvasGraphics.drawImage(images[55], (screenWidth - images[55].getWidth()) / 2, 117, Graphics.LEFT | Graphics.TOP);
            canvasGraphics.setColor(16777215);
            if (playerName.length() != 0)
            {
                canvasGraphics.drawString(playerName.toString(), (screenWidth - images[55].getWidth()) / 2 + 19, 122, Graphics.LEFT | Graphics.TOP);
            }
        } else if (screenId == 18)
        {
            // Character selection
            drawBackground();
            drawOutlinedText(canvasGraphics, "\u9009\u62e9\u89d2\u8272", (screenWidth - 4 * fontSize) / 2, 10, 7868780, 16577280, Graphics.LEFT | Graphics.TOP);
            // {x, y, tile, portrait image}
            int[][] characters = {{23, 45, 6, 7}, {48, 32, 5, 9}, {48, 60, 7, 11}, {71, 45, 3, 10}, {71, 73, 2, 4},
                    {96, 32, 0, 6}, {95, 60, 4, 5}, {120, 46, 1, 8}};
            int portraitDx = 0;
            // Selections 4 and 6 draw their portrait 31 and 26 pixels further left.
            if (charSelection == 4)
            {
                portraitDx = -31;
            } else if (charSelection == 6)
            {
                portraitDx = -26;
            }
            if (!soundOn)
            {
                canvasGraphics.drawImage(images[characters[charSelection][3]], 23 + portraitDx, 80, Graphics.LEFT | Graphics.TOP);
            }
            for (int i = 0; i < characters.length; i++)
            {
                drawTile(characters[i][2], characters[i][0], characters[i][1], 0, 0, 0, 0);
            }
            // The selected tile is drawn again as a unit, 2 pixels left and 3 up of its cell.
            drawUnit(characters[charSelection][2], characters[charSelection][0] - 2, characters[charSelection][1] - 3, GameData.unitFrames[characters[charSelection][2]][0],
                    GameData.unitFrames[characters[charSelection][2]][1]);
        } else if (screenId == 17)
        {
            // Game mode selection
            drawBackground();
            int storyShift = 0;
            int versusShift = 0;
            int rankShift = 0;
            if (soundOn)
            {
                unloadImage(26);
                unloadImage(28);
                unloadImage(29);
                unloadImage(53);
            }
            // The selected box shows the highlighted button, which lies 55 pixels to the right in
            // images[25].
            if (modeCursor == 0)
            {
                storyShift = 55;
            } else if (modeCursor == 1)
            {
                versusShift = 55;
            } else if (modeCursor == 2)
            {
                rankShift = 55;
            }
            loadImage(21);
            if (!soundOn)
            {
                canvasGraphics.drawImage(images[23], -11, 119, Graphics.LEFT | Graphics.TOP);
            }
            canvasGraphics.drawImage(images[21], -71, 83, Graphics.LEFT | Graphics.TOP);
            canvasGraphics.setClip(1, 6, 55, 56);
            canvasGraphics.drawImage(images[25], 1 - storyShift, 6, Graphics.LEFT | Graphics.TOP);
            drawOutlinedText(canvasGraphics, "\u6545\u4e8b", 1 + (55 - 2 * fontSize) / 2, 6 + (56 - 2 * fontSize) / 2 + 3 - 10, 16762246, 0, Graphics.LEFT | Graphics.TOP);
            drawOutlinedText(canvasGraphics, "\u6a21\u5f0f", 1 + (55 - 2 * fontSize) / 2, 6 + (56 - 2 * fontSize) / 2 + 3 + 8, 16762246, 0, Graphics.LEFT | Graphics.TOP);
            canvasGraphics.setClip(65, 26, 55, 56);
            canvasGraphics.drawImage(images[25], 65 - versusShift, 26, Graphics.LEFT | Graphics.TOP);
            drawOutlinedText(canvasGraphics, "\u7ade\u6280", 65 + (55 - 2 * fontSize) / 2, 26 + (56 - 2 * fontSize) / 2 + 3 - 10, 16762246, 0, Graphics.LEFT | Graphics.TOP);
            drawOutlinedText(canvasGraphics, "\u6a21\u5f0f", 65 + (55 - 2 * fontSize) / 2, 26 + (56 - 2 * fontSize) / 2 + 3 + 8, 16762246, 0, Graphics.LEFT | Graphics.TOP);
            canvasGraphics.setClip(111, 75, 55, 56);
            // The third box is at x 65 + 46 = 111, and its labels reuse the second box's
            // coordinates shifted by 46 and 49.
            canvasGraphics.drawImage(images[25], 65 - rankShift + 46, 75, Graphics.LEFT | Graphics.TOP);
            drawOutlinedText(canvasGraphics, "\u67e5\u770b", 65 + (55 - 2 * fontSize) / 2 + 46, 26 + (56 - 2 * fontSize) / 2 + 3 - 10 + 49,
                    16762246, 0, Graphics.LEFT | Graphics.TOP);
            drawOutlinedText(canvasGraphics, "\u6392\u884c", 65 + (55 - 2 * fontSize) / 2 + 46, 26 + (56 - 2 * fontSize) / 2 + 3 + 8 + 49, 16762246,
                    0, Graphics.LEFT | Graphics.TOP);
        } else if (screenId == 16)
        {
            // Stage selection
            drawBackground();
            drawMenuIcon(1, 0);
            portraitActor.setPosition(0, 0);
            portraitActor.draw();
            byte[] stagePortraits = {7, 0, 1, 3, 2, 6, 4, 5};
            loadImage(53);
            // Nine stages sit on a 3×3 grid 50 pixels apart. Stage 8 uses animation 26 and sits 7
            // pixels higher.
            for (int i = 0; i < 9; i++)
            {
                if (i != 8)
                {
                    portraitActor.setAnimation(stagePortraits[i] * 3);
                } else
                {
                    portraitActor.setAnimation(26);
                }
                if (i != 8)
                {
                    portraitActor.setPosition(i % 3 * 50 + 40 - 3, i / 3 * 50 + 97 - 8);
                } else
                {
                    portraitActor.setPosition(i % 3 * 50 + 40 - 3, i / 3 * 50 + 90 - 8);
                }
                portraitActor.draw();
                // Locked stages get a cover
                if (i > level - 1)
                {
                    // Stages 0..level-1 are open and the rest get the cover; level 3 opens 0, 1
                    // and 2.
                    canvasGraphics.drawImage(images[53], i % 3 * 50 + 40 - 16 - 3, i / 3 * 50 + 97 - 29 - 8, Graphics.LEFT | Graphics.TOP);
                }
                if (i != stageCursor)
                {
                    canvasGraphics.setColor(713461);
                } else
                {
                    canvasGraphics.setColor(16770048);
                }
                // Stages past index level also get the dim colour, while stage index level is
                // covered but keeps the cursor colour.
                if (i > level)
                {
                    canvasGraphics.setColor(6784655);
                }
                canvasGraphics.drawString(stageNames[i], i % 3 * 50 + 40 - 16 - 6, i / 3 * 50 + 97 - 29 + 20, Graphics.LEFT | Graphics.TOP);
            }
        } else if (screenId == 8)
        {
            // Help page
            loadImage(29);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            paintScene();
            drawMenuIcon(2, 0);
            canvasGraphics.setClip((screenWidth - images[29].getWidth() / 2) / 2,
                    103 + images[28].getHeight() - images[29].getHeight() + 27, images[29].getWidth() / 2,
                    images[29].getHeight());
            canvasGraphics.drawImage(images[29], (screenWidth - images[29].getWidth() / 2) / 2,
                    103 + images[28].getHeight() - images[29].getHeight() + 27, Graphics.LEFT | Graphics.TOP);
            dialogText = new StringBuffer();
            dialogText.append("\u65b9\u5411\u952e\u4e0a\uff0c\u4e0b\uff0c\u5de6\uff0c\u53f3\u76f8\u5bf9\u5e94\u6570\u5b57\u952e\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u5149\u5708\u4e0a\u4e0b\u5de6\u53f3\u76f8\u5e94\u79fb\u52a8     \u5149\u5708\u9009\u4e2d\u7684\uff13\u4e2a\u516d\u8fb9\u5f62\u4e3a\u4e00\u7ec4\u6309\u786e\u5b9a\u952e\u540e\u81ea\u52a8\u8fdb\u884c\u987a\u65f6\u9488\u65cb\u8f6c   \u5f53\u76f8\u90bb\u7684\u6709\uff13\u4e2a\u6216\uff13\u4e2a\u4ee5\u4e0a\u7684\u516d\u8fb9\u5f62\u989c\u8272\u76f8\u540c\u65f6\u5c31\u53ef\u6d88\u9664\u3002    \u6d88\u9664\uff13\u4e2a\u6709\u5973\u5b69\u5b50\u5934\u50cf\u7684\u516d\u8fb9\u5f62\u53ef\u628a\u6076\u9b54\u539f\u5730\u505c\u7559\u4e00\u6bb5\u65f6\u95f4\uff0c\u6d88\u9664\uff14\u4e2a\u6709\u5973\u5b69\u5b50\u5934\u50cf\u7684\u516d\u8fb9\u5f62\u65f6\u53ef\u628a\u654c\u4eba\u6253\u56de\u8d77\u70b9\u9b54\u6cd5\u74f6\u5012\u8ba1\u65f6\u4e3a\uff10\u65f6\u4f1a\u53d8\u6210\u77f3\u5934\uff0c\u4e14\u65e0\u6cd5\u8f6c\u52a8\u70b8\u5f39\u5012\u8ba1\u65f6\u4e3a\uff10\u65f6\u4f1a\u7206\u70b8\uff0c\u5bfc\u81f4\u6e38\u620f\u5931\u8d25\u3002 \u6d88\u9664\u4e00\u4e2a\u6994\u5934\u5c31\u53ef\u4ee5\u6d88\u9664\u6240\u6709\u77f3\u5934     \u6c34\u6676\u7403\u53ef\u4ee5\u63a7\u5236\u4efb\u610f\u89d2\u5ea6\u65cb\u8f6c\uff0c\u6309\uff10\u952e\u53ef\u4ee5\u987a\u65f6\u9488\u65cb\u8f6c\u6c34\u6676\u7403\u5468\u56f4\u76846\u4e2a\u516d\u53d8\u5f62\u4e00\u6b21\u3002   \u5185\u6709\u661f\u661f\u7684\u516d\u53d8\u5f62\u968f\u7740\u6d88\u9664\u7684\u6b21\u6570\u800c\u989c\u8272\u4e0d\u65ad\u52a0\u6df1\uff0c\u5f53\u6700\u6df1\u989c\u8272\u7684\uff13\u4e2a\u661f\u661f\u8fde\u5230\u4e00\u8d77\u6d88\u9664\u65f6\u4f1a\u6709\u53cd\u8d25\u4e3a\u80dc\u7684\u673a\u4f1a");
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            // As on the about page, the scroll state lives only in helpScroll.
            textScrollY = 70;
            textScrollY += helpScroll;
            drawWrappedText(0, 0, (screenWidth - charsPerLine * fontSize) / 2, 70, screenWidth, lineHeight * 5, 16777215);
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            canvasGraphics.drawString("\u8fd4\u56de", screenWidth - 2 * fontSize - 3, screenHeight - fontSize - 3, Graphics.LEFT | Graphics.TOP);
        } else if (screenId == 12)
        {
            // Stage clear: rescued-angel dialogue, or the stage-start transition
            frameDelay = 100L;
            if (stageWon)
            {
                effectActor.setAnimation(0);
                progressX = 10;
                enemyX = 165;
                allowRotate = false;
                // Level 9 has no rescue dialogue, so this part only draws for levels 1..8.
                if (level != 9)
                {
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenWidth = 208;
                    canvasGraphics.translate(-16, 0);
                    canvasGraphics.setClip(0, 0, 300, 208);
                    drawGradientBands(true, 0, 10, 58, 0, screenHeight / 2, 3, canvasGraphics);
                    drawGradientBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, canvasGraphics);
                    screenWidth = 176;
                    canvasGraphics.translate(16, 0);
                    backdropFigure.playMode = 1;
                    backdropFigure.draw();
                    canvasGraphics.setColor(0);
                    // The black curtains open from the middle, 15 pixels per paint at top and
                    // bottom.
                    canvasGraphics.fillRect(0, 0, screenWidth, Math.max(0, screenHeight / 2 - sceneFrame * 15));
                    if (sceneFrame > 4)
                    {
                        // The portrait slides in 20 pixels per paint from frame 5 and stops
                        // portraitShift left of centre. portraitShift is assigned further down in
                        // this paint, so this reads the previous paint's value; from frame 5 on
                        // the two agree.
                        canvasGraphics.drawImage(images[portraitImage],
                                Math.min((screenWidth - images[portraitImage].getWidth()) / 2 - portraitShift,
                                        -images[portraitImage].getWidth() + (sceneFrame - 4) * 20), 0, Graphics.LEFT | Graphics.TOP);
                    }
                    // tickDivisor 1 advances the dialogue every paint; level 7 raises it below.
                    int tickDivisor = 1;
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (sceneFrame > 25)
                    {
                        loadImage(21);
                        canvasGraphics.drawImage(images[21],
                                Math.min((screenWidth - images[21].getWidth()) / 2 + 75,
                                        -images[21].getWidth() + (sceneFrame - 25) * 30), screenHeight - images[21].getHeight(), Graphics.LEFT | Graphics.TOP);
                    }
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, Math.min(screenHeight, screenHeight / 2 + sceneFrame * 15), screenWidth, screenHeight / 2);
                    if (level == 1)
                    {
                        dialogEnd = 56;
                        portraitShift = 0;
                        showTip(11, 18, 1,
                                "\u8c22\u8c22\u4f60\u6551\u4e86\u6211\uff0c\u6211\u7684\u5c0f\u5e05\u54e5  ");
                        showTip(16, 25, 1,
                                "\u60f3\u8981\u4ec0\u4e48\u5956\u8d4f\uff1f\u6765\u4e2a\u543b\u600e\u4e48\u6837\uff1f");
                        showTip(42, 55, 1,
                                "\u6211\u51b7\uff0c\u5148\u7ed9\u6211\u6765\u4e00\u5e8a\u68c9\u88ab\u5427\uff01 ");
                    } else if (level == 2)
                    {
                        dialogEnd = 76;
                        portraitShift = 0;
                        showTip(11, 18, 1, "\u522b\u78b0\u6211\uff0c\u4f60\u8fd9\u4e2a\u8272\u72fc");
                        showTip(16, 25, 1, "\u522b\u78b0\u6211\uff0c\u4f60\u8fd9\u4e2a\u8272\u72fc");
                        showTip(42, 55, 1,
                                "\u6211\u5012\uff0c\u89c1\u5230\u8fd9\u4e48\u5e05\u7684\u8272\u72fc\u4f60\u4e5f\u4e09");
                        showTip(53, 75, 1, "\u751f\u6709\u5e78\u4e86\uff01");
                    } else if (level == 3)
                    {
                        dialogEnd = 76;
                        portraitShift = 25;
                        showTip(11, 18, 1,
                                "\u5582\uff01\u8fd9\u4f4d\u5927\u53d4\uff0c\u5feb\u79bb\u5f00\u8fd9\u91cc\uff0c ");
                        showTip(16, 25, 1, "\u5f88\u5371\u9669\u7684\uff01");
                        showTip(42, 55, 1,
                                "\u8fd9\u4f4d\u5927\u5a76\uff0c\u60a8\u7684\u773c\u955c\u6389\u54ea\u513f\u4e86\uff1f");
                        showTip(53, 75, 1, "\u6211\u6765\u5e2e\u4f60\u627e\u627e\u3002");
                    } else if (level == 4)
                    {
                        frameDelay = 180L;
                        dialogEnd = 76;
                        portraitShift = 25;
                        showTip(11, 18, 1,
                                "\u6df7\u86cb\u5ef6\u65af\u522b\u60f3\u6e9c\u505a\u4e2a\u4e86\u65ad\u5427\uff01 ");
                        showTip(16, 25, 1,
                                "\u55ef\uff1f\u4f60\u6123\u7740\u5e72\u561b\u8fd8\u4e0d\u5feb\u6765\u5e2e\u5fd9");
                        showTip(42, 55, 1,
                                "\u54e6\u3002\u3002\u3002\u662f\u3002\u3002\u662f\uff0c\u6211\u6765\u4e86\u3002\u3002");
                        showTip(53, 75, 1,
                                "\u54e6\u3002\u3002\u3002\u662f\u3002\u3002\u662f\uff0c\u6211\u6765\u4e86\u3002\u3002");
                    } else if (level == 5)
                    {
                        dialogEnd = 76;
                        portraitShift = 25;
                        showTip(11, 18, 1, "\u771f\u4e0d\u6562\u76f8\u4fe1\uff0c\u6211\u81ea\u7531\u5566\uff01");
                        showTip(16, 25, 1, "\u771f\u4e0d\u6562\u76f8\u4fe1\uff0c\u6211\u81ea\u7531\u5566\uff01");
                        showTip(42, 55, 1,
                                "\u5584\u826f\u7684\u5929\u4f7f\uff0c\u4f60\u7684\u7948\u7977\u594f\u6548\u4e86\u3002");
                        showTip(53, 75, 1,
                                "\u5584\u826f\u7684\u5929\u4f7f\uff0c\u4f60\u7684\u7948\u7977\u594f\u6548\u4e86\u3002");
                    } else if (level == 6)
                    {
                        dialogEnd = 76;
                        portraitShift = 25;
                        showTip(11, 18, 1,
                                "\u4f60\u6ca1\u4e8b\u5427\uff0c\u6709\u6ca1\u6709\u53d7\u4f24\u5440\uff1f ");
                        showTip(16, 25, 1,
                                "\u4f60\u6ca1\u4e8b\u5427\uff0c\u6709\u6ca1\u6709\u53d7\u4f24\u5440\uff1f ");
                        showTip(42, 55, 1, "\u554a\u5440\uff0c\u6211\u7684\u80f8\u53e3\u597d\u75bc\u554a\uff01");
                        showTip(53, 75, 1, "\u554a\u5440\uff0c\u6211\u7684\u80f8\u53e3\u597d\u75bc\u554a\uff01");
                    } else if (level == 7)
                    {
                        // The long riddle advances more slowly
                        if (sceneFrame > 10 && sceneFrame < 26)
                        {
                            // Level 7's long text advances only on ticks divisible by 6 during
                            // frames 11..25, about six times slower.
                            tickDivisor = 6;
                        }
                        dialogEnd = 76;
                        portraitShift = 25;
                        showTip(11, 14, 1,
                                "\u4e00\u4e2a\u4f53\u79ef\u4e3a50\u7acb\u65b9\u5398\u7c73\u7684\u76ae\u7403");
                        showTip(13, 16, 1, "\u5bc6\u5ea6\u4e3a0.6\u4e58\u4ee510\u76843\u6b21\u65b9");
                        showTip(15, 18, 1,
                                "\u5343\u514b\u6bcf\u7acb\u65b9\u7c73,\u5b83\u6d6e\u5728\u6db2\u4f53\u4e2d\u6709");
                        showTip(17, 20, 1,
                                "\u4e00\u534a\u4f53\u79ef\u9732\u51fa,\u90a3\u4f60\u77e5\u4e0d\u77e5\u9053\u8fd9");
                        showTip(19, 25, 1, "\u4e2a\u6db2\u4f53\u7684\u5bc6\u5ea6\u662f\u591a\u5927\u5462\uff1f");
                        showTip(42, 55, 1,
                                "\u3002\u3002\u6211\u53ea\u77e5\u9053\u73b0\u5728\u6211\u7684\u5934\u6709\u591a\u5927");
                        showTip(53, 75, 1,
                                "\u3002\u3002\u6211\u53ea\u77e5\u9053\u73b0\u5728\u6211\u7684\u5934\u6709\u591a\u5927");
                    } else if (level == 8)
                    {
                        dialogEnd = 76;
                        portraitShift = 10;
                        showTip(11, 18, 1,
                                "\u54a6\uff1f\u6211\u7761\u8fc7\u5934\u4e86\u5417\uff1f\u65e9\u996d\u65f6\u95f4\u8fc7");
                        showTip(16, 25, 1, "\u4e86\u5417\uff1f");
                        showTip(42, 55, 1, "\u6211\u6765\u6551\u4f60\u4e86\uff0c\u7761\u7f8e\u4eba\u3002");
                        showTip(53, 75, 1, "\u6211\u6765\u6551\u4f60\u4e86\uff0c\u7761\u7f8e\u4eba\u3002");
                    }
                    if (currentTime % tickDivisor == 0L)
                    {
                        sceneFrame++;
                    }
                    // dialogEnd is 56 for level 1 and 76 for levels 2..8; the confirm label
                    // appears once it is reached.
                    if (sceneFrame >= dialogEnd)
                    {
                        canvasGraphics.setColor(16777215);
                        canvasGraphics.drawString("\u786e\u5b9a", 3, screenHeight - fontSize - 5, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else
            {
                // Burst animation of each stage
                int[] burstAnims = {7, 5, 4, 2, 6, 1, 0, 3};
                // burstAnims has 8 entries indexed by level - 1, so outside challenge mode this
                // needs level 1..8.
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenWidth = 208;
                canvasGraphics.translate(-16, 0);
                canvasGraphics.setClip(0, 0, 300, 208);
                drawGradientBands(true, 0, 10, 58, 0, screenHeight / 2, 3, canvasGraphics);
                drawGradientBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, canvasGraphics);
                screenWidth = 176;
                canvasGraphics.translate(16, 0);
                backdropFigure.playMode = 2;
                backdropFigure.setAnimation(0);
                backdropFigure.setPosition(screenWidth / 2, screenHeight / 2);
                backdropFigure.draw();
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, screenWidth, 52);
                canvasGraphics.drawImage(images[portraitImage],
                        Math.min((screenWidth - images[portraitImage].getWidth()) / 2, -images[portraitImage].getWidth() + sceneFrame * 20), 30,
                        Graphics.LEFT | Graphics.TOP);
                canvasGraphics.fillRect(0, screenHeight - 52, screenWidth, screenHeight / 2);
                // The burst restarts on frame 10 and shows during 10..11. The enemy's animation 2
                // starts on 12 and shows during 12..17.
                if (sceneFrame >= 10 && sceneFrame < 12)
                {
                    burstActor.playMode = 1;
                    if (sceneFrame == 10)
                    {
                        if (!challengeMode)
                        {
                            burstActor.playAnimation(burstAnims[level - 1], 0);
                        } else
                        {
                            burstActor.playAnimation(0, 0);
                        }
                    }
                    burstActor.setPosition(screenWidth / 2, screenHeight / 2);
                    burstActor.draw();
                }
                if (sceneFrame >= 12 && sceneFrame < 18)
                {
                    effectActor.playMode = 1;
                    if (sceneFrame == 12)
                    {
                        effectActor.playAnimation(2, 0);
                    }
                    effectActor.setPosition(screenWidth / 2, screenHeight / 2);
                    effectActor.draw();
                }
                sceneFrame++;
                // The screen leaves after 19 paints, or earlier when soundOn is clear and MIDI
                // player 10 has stopped; that player must exist in that case.
                if (sceneFrame >= 19 || !soundOn && midiPlayers[10].getState() != Player.STARTED)
                {
                    effectActor.setAnimation(0);
                    sceneFrame = 0;
                    screenId = 1;
                    if (soundOn)
                    {
                        sceneFrame = 0;
                        musicTrack = 9;
                        GameData.playMusic();
                    }
                    stageStartTime = currentTime;
                    // knockback makes the first play paints push the enemy back, and any freeze
                    // from before is cleared.
                    knockback = true;
                    enemyFrozen = false;
                    freezeTimer = 0;
                }
            }
        } else if (screenId == 1)
        {
            // --- Gameplay ---
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            // The play screen has three stages: the intro, then the stage story, then the board.
            // The intro and the story each return early while active.
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            if (firstIntro)
            {
                // Stage intro: reset state and show the opponents
                stagePhase = 0;
                // Every flag of the previous stage is reset on each intro paint, not only the
                // first.
                countdown = 6;
                comboCount = 0;
                rotatingTrio = false;
                rotatingRing = false;
                clearing = false;
                refilling = false;
                gameOver = false;
                stageWon = false;
                enemyFrozen = false;
                freezeTimer = 0;
                stageFlag = false;
                specialTilesLeft = false;
                crystalSpawned = false;
                boardEntering = true;
                frameDelay = 100L;
                // These are the same shutter rows as in the ending cutscene. From frame 5,
                // min(sceneFrame - 5, 3) picks rows 0..3, each wider and flatter than the last,
                // ending at the full 176×2 line.
                int[][] shutter = {{0, 25, 117, 22}, {0, 12, 147, 12}, {0, 2, 148, 8}, {0, 0, 176, 2}};
                screenWidth = 208;
                canvasGraphics.translate(-16, 0);
                canvasGraphics.setClip(0, 0, 300, 208);
                drawGradientBands(true, 0, 10, 58, 0, screenHeight / 2, 3, canvasGraphics);
                drawGradientBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, canvasGraphics);
                screenWidth = 176;
                canvasGraphics.translate(16, 0);
                backdropFigure.playMode = 2;
                backdropFigure.setAnimation(0);
                backdropFigure.setPosition(screenWidth / 2, screenHeight / 2);
                backdropFigure.draw();
                lastStage = level;
                if (sceneFrame > 4)
                {
                    loadImage(23);
                    loadImage(21);
                    loadImage(31);
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight / 2);
                    canvasGraphics.drawImage(images[23], screenWidth - (Math.min(sceneFrame, 11) - 4) * 30, 0, Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.setClip(0, screenHeight / 2, screenWidth, screenHeight / 2);
                    canvasGraphics.drawImage(images[21], -images[21].getWidth() + (Math.min(sceneFrame, 11) - 4) * 30, screenHeight / 2,
                            Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.setClip((screenWidth - shutter[Math.min(sceneFrame - 5, 3)][2]) / 2,
                            (screenHeight - shutter[Math.min(sceneFrame - 5, 3)][3]) / 2, shutter[Math.min(sceneFrame - 5, 3)][2],
                            shutter[Math.min(sceneFrame - 5, 3)][3]);
                    canvasGraphics.drawImage(images[31],
                            (screenWidth - shutter[Math.min(sceneFrame - 5, 3)][2]) / 2 - shutter[Math.min(sceneFrame - 5, 3)][0],
                            (screenHeight - shutter[Math.min(sceneFrame - 5, 3)][3]) / 2 - shutter[Math.min(sceneFrame - 5, 3)][1], Graphics.LEFT | Graphics.TOP);
                }
                // introShift sets the intro length: levels 2..8 run to frame 33, level 1 to 50 and
                // level 9 to 100. The banner appears after frame 35 - introShift, i.e. 18, 35 or
                // 85.
                int introShift = 0;
                if (level != 1 && level != 9)
                {
                    introShift = 17;
                } else if (level == 1)
                {
                    showTip(18, 27, 0,
                            "\u5c0f\u5c41\u5b69\u513f\uff0c\u4f60\u60f3\u5f53\u6551\u4e16\u4e3b\u5417\uff1f");
                    showTip(26, 35, 1,
                            "\u54fc\uff0c\u6211\u4f1a\u9a6c\u4e0a\u8ba9\u4f60\u95ed\u5634\u7684\u3002 ");
                } else if (level == 9)
                {
                    introShift = -50;
                    showTip(18, 27, 1, "\u4eca\u5929\u5c31\u4f60\u7684\u672b\u65e5");
                    showTip(26, 35, 0, "\u5c0f\u5b50\uff0c\u4f60\u8ba9\u6211\u611f\u5230\u5f88\u5174\u594b\u3002");
                    showTip(34, 50, 1,
                            "\u662f\u5417\uff1f\u6709\u66f4\u523a\u6fc0\u7684\u4e1c\u897f\u7b49\u7740\u4f60\u5462");
                    showTip(49, 65, 0,
                            "\u597d\u4e86\uff0c\u95f9\u5267\u8be5\u7ed3\u675f\u4e86\uff0c\u8ba9\u6211\u9001\u4f60");
                    showTip(64, 75, 0, "\u4e0b\u5730\u72f1\u5427\uff01");
                }
                if (sceneFrame > 35 - introShift && sceneFrame < 39 - introShift)
                {
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    startButton.playMode = 1;
                    startButton.setAnimation(0);
                    startButton.setPosition(screenWidth / 2, screenHeight / 2 + 50);
                    GameData.loadSprite(20);
                    startButton.draw();
                }
                if (sceneFrame > 35 - introShift)
                {
                    // The banner slides in from the right 25 pixels per paint and stops at the
                    // centred x of (176 - 115) / 2 = 30.
                    drawLevelPanel(Math.max((screenWidth - 115) / 2, screenWidth - (sceneFrame - 35 + introShift) * 25), (screenHeight - 36) / 2, level);
                }
                sceneFrame++;
                // Level 1 goes through the tutorial (screen 15) before its story, while other
                // levels go straight to the story; showStory is set for both.
                if (sceneFrame == 50 - introShift)
                {
                    sceneFrame = 0;
                    firstIntro = false;
                    showStory = true;
                    if (level == 1)
                    {
                        screenId = 15;
                        if (soundOn)
                        {
                            releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);
                            loadImage(28);
                            try
                            {
                                if (GameData.spriteImages[12] == null)
                                    GameData.spriteImages[12] = Image.createImage("/12.png");
                            } catch (Exception e)
                            {
                            }
                        }
                        sceneFrame = 0;
                    } else if (soundOn)
                    {
                        releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);
                        loadImage(portraitImage);
                        try
                        {
                            if (GameData.spriteImages[22] == null)
                                GameData.spriteImages[22] = Image.createImage("/22.png");
                        } catch (Exception e)
                        {
                        }
                    }
                }
                // Stage setup runs once, in the first intro paint, because sceneFrame has just
                // gone from 0 to 1.
                if (sceneFrame == 1)
                {
                    // Per-stage hero, portrait, number of tile colours and enemy speed
                    allowRotate = true;
                    // tileKinds is assigned before generateBoard, so that call already sees this
                    // stage's colour count.
                    if (level == 1)
                    {
                        portraitImage = 6;
                        heroPortrait = 7;
                        tileKinds = 4;
                        generateBoard();
                        enemySpeed = 3;
                    } else if (level == 2)
                    {
                        portraitImage = 8;
                        heroPortrait = 0;
                        tileKinds = 5;
                        generateBoard();
                        enemySpeed = 3;
                    } else if (level == 3)
                    {
                        portraitImage = 4;
                        heroPortrait = 1;
                        tileKinds = 6;
                        generateBoard();
                        enemySpeed = 3;
                    } else if (level == 4)
                    {
                        portraitImage = 10;
                        heroPortrait = 3;
                        tileKinds = 6;
                        generateBoard();
                        enemySpeed = 3;
                    } else if (level == 5)
                    {
                        portraitImage = 5;
                        heroPortrait = 2;
                        tileKinds = 6;
                        generateBoard();
                        enemySpeed = 3;
                    } else if (level == 6)
                    {
                        portraitImage = 9;
                        heroPortrait = 6;
                        tileKinds = 6;
                        generateBoard();
                        enemySpeed = 9;
                    } else if (level == 7)
                    {
                        heroPortrait = 4;
                        portraitImage = 7;
                        tileKinds = 7;
                        generateBoard();
                        enemySpeed = 3;
                    } else if (level == 8)
                    {
                        portraitImage = 11;
                        heroPortrait = 5;
                        tileKinds = 7;
                        generateBoard();
                        enemySpeed = 3;
                    } else if (level == 9)
                    {
                        portraitImage = 8;
                        heroPortrait = 0;
                        tileKinds = 8;
                        generateBoard();
                        enemySpeed = 3;
                    }
                    // The hero starts at 10 and the enemy at 165 on every stage.
                    progressX = 10;
                    progressY = 203;
                    enemyX = 165;
                    portraitActor.playMode = 1;
                    if (level == 9)
                    {
                        portraitActor.setAnimation(26);
                    } else
                    {
                        portraitActor.setAnimation(heroPortrait * 3);
                    }
                    // Three nextFrame calls start both animations on their fourth frame.
                    portraitActor.nextFrame();
                    portraitActor.nextFrame();
                    portraitActor.nextFrame();
                    enemyMarker.playMode = 1;
                    enemyMarker.setAnimation(24);
                    enemyMarker.nextFrame();
                    enemyMarker.nextFrame();
                    enemyMarker.nextFrame();
                    // This is the default progress step until the first clear sets it from
                    // clearCount.
                    progressStep = 5;
                }
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawString("\u8df3\u8fc7", screenWidth - 2 * fontSize - 6, screenHeight - fontSize - 6, Graphics.LEFT | Graphics.TOP);
                return;
            }
            if (showStory)
            {
                // Story text of the stage
                frameDelay = 100L;
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenWidth = 208;
                canvasGraphics.translate(-16, 0);
                canvasGraphics.setClip(0, 0, 300, 208);
                drawGradientBands(true, 0, 10, 58, 0, screenHeight / 2, 3, canvasGraphics);
                drawGradientBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, canvasGraphics);
                screenWidth = 176;
                canvasGraphics.translate(16, 0);
                backdropFigure.playMode = 1;
                backdropFigure.draw();
                // Level 9 shows image 21 instead of a portrait and releases the portrait slot.
                if (level != 9)
                {
                    loadImage(portraitImage);
                } else
                {
                    unloadImage(portraitImage);
                    loadImage(21);
                }
                // Indexed by level 1..9; row 0 is unused. Only the third value is read: the
                // portrait slides in 20 pixels per paint and stops at 176 - value - 30. Level 3
                // stops at -4; level 9 instead stops image 21 at 176 - 200 = -24.
                int[][] storyLayout = {new int[0], {-48, -108, 120}, {-48, -108, 120}, {-48, -108, 150},
                        {-48, -117, 120}, {-48, -117, 120}, {-48, -108, 120}, {-48, -108, 120},
                        {-48, -108, 120}, {-48, -108, 200}};
                if (sceneFrame > 0 && level != 9)
                {
                    canvasGraphics.drawImage(images[portraitImage], Math.max(screenWidth - storyLayout[level][2] - 30, screenWidth - sceneFrame * 20), 0, Graphics.LEFT | Graphics.TOP);
                } else if (level == 9)
                {
                    canvasGraphics.drawImage(images[21], Math.max(screenWidth - storyLayout[level][2], screenWidth - sceneFrame * 20), 0, Graphics.LEFT | Graphics.TOP);
                }
                // From frame 8 a translucent box (alpha 0x88) covers 3..173 × 120..200. The text
                // restarts at y 123 every paint, so it does not scroll.
                if (sceneFrame > 7)
                {
                    int[] boxXs = {3, 173, 173, 3};
                    int[] boxYs = {120, 120, 200, 200};
                    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                    directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
                    directGraphics.fillPolygon(boxXs, 0, boxYs, 0, 4, 0x88000000);
                    canvasGraphics.setColor(0, 198, 221);
                    canvasGraphics.drawRect(3, 120, 170, 80);
                    textScrollY = 123;
                }
                if (sceneFrame > 7)
                {
                    charsPerLine = 10;
                    dialogText = new StringBuffer();
                    dialogText.append(GameData.stageStories[level]);
                    drawWrappedText(-10, 0, 0, 0, screenWidth, screenHeight, 16776960);
                    charsPerLine = 10;
                }
                sceneFrame++;
                // The story lasts 100 paints unless skipped.
                if (sceneFrame >= 100)
                {
                    sceneFrame = 0;
                    showStory = false;
                    if (soundOn)
                    {
                        musicTrack = 9;
                        sceneFrame = 0;
                        GameData.playMusic();
                    }
                }
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawString("\u8df3\u8fc7", screenWidth - 2 * fontSize - 6, screenHeight - fontSize - 6, Graphics.LEFT | Graphics.TOP);
                return;
            }
            // Board values used below: 0..7 are tile colours and 9 is an emptied cell. A value
            // plus 10 (10..19, 50..57, 70..78) is a tile still falling in or flashing. 20..27 are
            // stones, 28 the crystal ball, 30..37 a stone still falling in, and 38 a bomb. 40..57
            // count as stars, and 60..68 are what starCount counts. Even columns use rows 0, 2,
            // ..., 10 and odd columns rows 1, 3, ..., 9; a cell is drawn at x = col*24, y = 2 +
            // row*14.
            frameDelay = 15L;
            if (refilling && comboCount > 0)
            {
                stageStartTime = currentTime;
            }
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            paintScene();
            // The crystal ball (tile 28) can only turn when it lies inside the board and has no bomb (38) beside it
            if (board[trioCells[0][0]][trioCells[0][1]] != 28 && board[trioCells[1][0]][trioCells[1][1]] != 28
                    && board[trioCells[2][0]][trioCells[2][1]] != 28)
            {
                // No trio cell holds the crystal ball (28), so the ring rotation is off for this
                // paint.
                ringAvailable = false;
            } else
            {
                // The first trio cell found holding the crystal wins. Its position also fixes
                // ringX/ringY, which ringCol and ringRow invert further down.
                int crystalCol;
                int crystalRow;
                if (board[trioCells[0][0]][trioCells[0][1]] == 28)
                {
                    crystalCol = trioCells[0][0];
                    crystalRow = trioCells[0][1];
                    ringX = trioCells[0][0] * 24 - 24;
                    ringY = 2 + trioCells[0][1] * 14 - 28;
                } else if (board[trioCells[1][0]][trioCells[1][1]] == 28)
                {
                    crystalCol = trioCells[1][0];
                    crystalRow = trioCells[1][1];
                    ringX = trioCells[1][0] * 24 - 24;
                    ringY = 2 + trioCells[1][1] * 14 - 28;
                } else
                {
                    crystalCol = trioCells[2][0];
                    crystalRow = trioCells[2][1];
                    ringX = trioCells[2][0] * 24 - 24;
                    ringY = 2 + trioCells[2][1] * 14 - 28;
                }
                // ringX/ringY is the ring's top-left corner, one column left and two rows up from
                // the crystal. The range keeps all six neighbours on the board. ringX 0..96 means
                // column 1..5, and ringY 0..86 means row 2..8 (row 2 gives 2 + 28 - 28 = 2, row 8
                // gives 86). So col±1 and row±2 below never leave the arrays.
                if (ringY >= 0 && ringY <= 86 && ringX >= 0 && ringX <= 96)
                {
                    // A bomb (38) on any of the six neighbours of the crystal blocks the ring
                    // rotation.
                    if (board[crystalCol][crystalRow - 2] != 38 && board[crystalCol][crystalRow + 2] != 38 && board[crystalCol - 1][crystalRow - 1] != 38
                            && board[crystalCol - 1][crystalRow + 1] != 38 && board[crystalCol + 1][crystalRow - 1] != 38
                            && board[crystalCol + 1][crystalRow + 1] != 38)
                    {
                        ringAvailable = true;
                    } else
                    {
                        ringAvailable = false;
                    }
                }
            }
            int dropCount = 0;
            // Row 1 of odd columns 1, 3 and 5 is where new tiles enter, still carrying +10. They
            // become plain tiles only when no other cell on the board is a gap (9) or another +10
            // tile, so fresh tiles wait until everything below has settled.
            if (board[1][1] > 9 && board[1][1] < 20 || board[3][1] > 9 && board[3][1] < 20
                    || board[5][1] > 9 && board[5][1] < 20)
            {
                boolean othersFalling = false;
                for (int col = 0; col < board.length; col++)
                {
                    for (int row = 0; row < board[col].length; row++)
                    {
                        // This test uses >= 9, unlike the > 9 test on the entry cells, so a
                        // remaining gap anywhere also counts as something still falling.
                        if ((col != 1 || row != 1) && (col != 3 || row != 1) && (col != 5 || row != 1)
                                && board[col][row] >= 9 && board[col][row] < 20)
                        {
                            othersFalling = true;
                            break;
                        }
                    }
                    if (othersFalling)
                    {
                        break;
                    }
                }
                if (board[1][1] > 9 && board[1][1] < 20 && !othersFalling)
                {
                    board[1][1] -= 10;
                }
                if (board[3][1] > 9 && board[3][1] < 20 && !othersFalling)
                {
                    board[3][1] -= 10;
                }
                if (board[5][1] > 9 && board[5][1] < 20 && !othersFalling)
                {
                    board[5][1] -= 10;
                }
            }
            if (clearing)
            {
                // Count how far each tile above a cleared cell (9) has to drop
                chainPending = false;
                // gapsLeft ends the clearing phase once no 9 is left. starsLeft and hasStones are
                // rebuilt from scratch on every pass.
                boolean gapsLeft = false;
                boolean starsLeft = false;
                hasStones = false;
                for (int col = 0; col < board.length; col++)
                {
                    for (int row = 0; row < board[col].length; row++)
                    {
                        // Values 40..57 count as star tiles. 20..37, except the crystal (28),
                        // count as stones; on levels 5 and 8 a remaining stone loses the stage
                        // once countdown reaches 0.
                        if (board[col][row] > 39 && board[col][row] < 58)
                        {
                            starsLeft = true;
                        } else if (board[col][row] > 19 && board[col][row] < 38 && board[col][row] != 28 && !hasStones)
                        {
                            hasStones = true;
                        }
                        if (board[col][row] != -1)
                        {
                            if (board[col][row] == 9)
                            {
                                gapsLeft = true;
                            }
                            // A tile needs a drop when a gap lies 2, 4, ..., 10 rows below it in
                            // the same column. 11 - col % 2 limits the lookup to row 10 in even
                            // and row 9 in odd columns. computeDrops is cleared after this pass,
                            // so distances are taken once per request.
                            if (computeDrops && (row + 2 < 11 - col % 2 && board[col][row + 2] == 9 && board[col][row] != 9
                                    || row + 4 < 11 - col % 2 && board[col][row + 4] == 9 && board[col][row] != 9
                                    || row + 6 < 11 - col % 2 && board[col][row + 6] == 9 && board[col][row] != 9
                                    || row + 8 < 11 - col % 2 && board[col][row + 8] == 9 && board[col][row] != 9
                                    || row + 10 < 11 - col % 2 && board[col][row + 10] == 9 && board[col][row] != 9))
                            {
                                // cellDrops holds {col, row, drop in cells}. savedDrops keeps a
                                // copy of the drop that survives after cellDrops is zeroed on
                                // landing. Example: a tile at row 2 with gaps at rows 6 and 8 gets
                                // 2, i.e. 56 pixels at 28 per cell.
                                cellDrops[col][row][0] = col;
                                cellDrops[col][row][1] = row;
                                if (row + 1 < board[col].length)
                                {
                                    for (int below = row + 1; below < board[col].length; below++)
                                    {
                                        if (board[col][below] == 9)
                                        {
                                            dropCount++;
                                        }
                                    }
                                }
                                cellDrops[col][row][2] = dropCount;
                                savedDrops[col][row][2] = dropCount;
                                dropCount = 0;
                            }
                        }
                    }
                }
                // No star tile left on the board clears specialTilesLeft.
                if (!starsLeft)
                {
                    specialTilesLeft = false;
                }
                computeDrops = false;
                // With every gap filled, clearing ends. A refill search and a fresh match check
                // are requested for later in this same paint.
                if (!gapsLeft)
                {
                    clearing = false;
                    clearCenter = false;
                    comboLevel = 0;
                    checkNewTiles = true;
                    forceCheck = true;
                    rotatingTrio = false;
                    rotatingRing = false;
                    // Reset the saved drop distances. The bounds come from cellDrops, whose
                    // dimensions match savedDrops.
                    for (int col = 0; col < cellDrops.length; col++)
                    {
                        for (int row = 0; row < cellDrops[col].length; row++)
                        {
                            for (int k = 0; k < cellDrops[col][row].length; k++)
                            {
                                savedDrops[col][row][k] = 0;
                            }
                        }
                    }
                }
            }
            // Runs once per request. Any +10 value (10..19) still on the board switches the refill
            // phase on.
            if (!clearing && !rotatingTrio && !rotatingRing && checkNewTiles)
            {
                boolean searching = true;
                for (int col = 0; col < board.length && searching; col++)
                {
                    for (int row = 0; row < board[col].length; row++)
                    {
                        if (board[col][row] > 9 && board[col][row] < 20)
                        {
                            refilling = true;
                            searching = false;
                            break;
                        }
                    }
                }
                checkNewTiles = false;
            }
            if (refilling && !clearing)
            {
                boolean stillFalling = false;
                int[] stoneCols = {-1, -1, -1, -1, -1};
                int[] stoneRows = {-1, -1, -1, -1, -1};
                for (int col = 0; col < board.length && !stillFalling; col++)
                {
                    for (int row = 0; row < board[col].length; row++)
                    {
                        if (board[col][row] > 9 && board[col][row] < 20)
                        {
                            stillFalling = true;
                        }
                    }
                }
                // Refill ends only when no 10..19 value remains anywhere. Stars (60..68) are
                // recounted then, and the board is marked settled so drawCursor may run.
                if (!stillFalling)
                {
                    starCount = 0;
                    for (int col = 0; col < board.length && !stillFalling; col++)
                    {
                        for (int row = 0; row < board[col].length; row++)
                        {
                            // Records the positions of up to five stones (20..27); once all five
                            // slots are filled, further stones are not recorded.
                            if (board[col][row] > 19 && board[col][row] < 28)
                            {
                                for (int slot = 0; slot < stoneCols.length; slot++)
                                {
                                    if (stoneCols[slot] == -1)
                                    {
                                        stoneCols[slot] = col;
                                        stoneRows[slot] = row;
                                        break;
                                    }
                                }
                            }
                            if (board[col][row] > 59 && board[col][row] < 69)
                            {
                                starCount++;
                            }
                        }
                    }
                    refilling = false;
                    boardSettled = true;
                }
            }
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            // After a push-back (allowRotate false) the enemy's hit animation plays, and reaching
            // its frame 4 turns allowRotate back on.
            if (!allowRotate && !stageWon && !challengeMode)
            {
                effectActor.playMode = 1;
                effectActor.setAnimation(1);
                effectActor.setPosition(enemyX, 190);
                effectActor.draw();
                if (effectActor.frame == 4)
                {
                    allowRotate = true;
                }
            }
            if (allowRotate && sceneFrame < 4)
            {
                // The enemy advances while the board is idle
                if (!enemyFrozen && currentTime % 40L == 1L && !gameOver && !rotatingTrio && !rotatingRing && !clearing && !refilling && !stageWon)
                {
                    // The enemy steps left by enemySpeed once every 40 ticks of currentTime
                    // (remainder 1), only while the board is idle. From 165 at speed 3 it needs 18
                    // steps to reach 113; level 6 uses speed 9 and needs 6.
                    enemyX -= enemySpeed;
                }
                // 113 is the losing line; the clamp keeps the enemy from passing it.
                if (enemyX <= 113)
                {
                    enemyX = 113;
                }
                enemyMarker.setPosition(enemyX, enemyY);
                enemyMarker.draw();
            }
            // The loss is only declared on an idle board, so a rotation, clear or refill already
            // running finishes first.
            if (enemyX <= 113 && allowRotate && !rotatingTrio && !rotatingRing && !clearing && !refilling)
            {
                gameOver = true;
            }
            // sceneFrame doubles as the game-over timeline. Frames 0..3 shake the board by 4
            // pixels, and 4..6 push it 300 pixels down out of view. From 7 the banner (image 38)
            // shows, and after 20 the two soft-key labels appear.
            if (gameOver)
            {
                if (sceneFrame == 0)
                {
                    shakeOffset = 4;
                } else if (sceneFrame == 1)
                {
                    shakeOffset = 0;
                } else if (sceneFrame == 2)
                {
                    shakeOffset = 4;
                } else if (sceneFrame == 3)
                {
                    shakeOffset = 0;
                } else if (sceneFrame > 3 && sceneFrame < 7)
                {
                    shakeOffset = 300;
                    flashActor.playMode = 1;
                    flashActor.setAnimation(0);
                    flashActor.setPosition(screenWidth / 2, screenHeight / 2);
                    if (!soundOn)
                    {
                        flashActor.draw();
                    }
                }
                if (sceneFrame > 6)
                {
                    loadImage(38);
                    if (!soundOn)
                    {
                        canvasGraphics.drawImage(images[23], screenWidth - (Math.min(sceneFrame, 16) - 6) * 25,
                                20 + images[38].getHeight(), Graphics.LEFT | Graphics.TOP);
                    }
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, screenWidth, 20 + images[38].getHeight());
                    canvasGraphics.drawImage(images[38], (screenWidth - images[38].getWidth()) / 2, 10, Graphics.LEFT | Graphics.TOP);
                }
                if (sceneFrame > 16 && !soundOn)
                {
                    if (level != 9)
                    {
                        showTip(0, 30, 1,
                                "\u6551\u4e16\u4e3b\uff0c\u4f60\u6709\u6240\u89c9\u609f\u4e86\u5417\uff1f ");
                    } else
                    {
                        showTip(0, 30, 1,
                                "\u5c0f\u5b50\uff0c\u4f60\u5df2\u7ecf\u5230\u6781\u9650\u4e86\uff0c\u522b\u505a\u65e0");
                        showTip(29, 60, 1,
                                "\u754f\u7684\u62b5\u6297\u4e86\uff0c\u56e0\u4e3a\u6211\u624d\u662f\u771f\u7406\u3002");
                    }
                }
                sceneFrame++;
                if (sceneFrame > 20)
                {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("\u83dc\u5355", 0, screenHeight - fontSize, Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("\u7ee7\u7eed", screenWidth - 2 * fontSize, screenHeight - fontSize, Graphics.LEFT | Graphics.TOP);
                }
            }
            if (!challengeMode)
            {
                if (level != 9)
                {
                    if (!enemyFrozen)
                    {
                        // progressX - 10 is how far the hero has come from its start at 10, and
                        // 165 - enemyX is how far the enemy has come. The portrait uses animation
                        // 0 while the hero is ahead and 1 otherwise. Each hero owns three
                        // animations starting at heroPortrait * 3.
                        if (progressX - 10 > 165 - enemyX)
                        {
                            portraitActor.playAnimation(heroPortrait * 3, 0);
                        } else
                        {
                            portraitActor.playAnimation(heroPortrait * 3 + 1, 0);
                        }
                    } else if (freezeTimer >= 10)
                    {
                        // The third animation (+2) is chosen only while the shatter part of a
                        // freeze (timer 10 or more) plays.
                        portraitActor.playAnimation(heroPortrait * 3 + 2, 0);
                    }
                } else
                {
                    portraitActor.setAnimation(26);
                }
            }
            if (enemyFrozen && !gameOver && !challengeMode)
            {
                // Freeze clock above the enemy
                if (!soundOn)
                {
                    // images[49] is a strip of 15-pixel clock faces; shifting it left by
                    // freezeTimer*15 selects the face for the remaining time.
                    canvasGraphics.setClip(enemyX - 7, enemyY - 19, 15, 15);
                    canvasGraphics.drawImage(images[49], enemyX - 7 - freezeTimer * 15, enemyY - 19, Graphics.LEFT | Graphics.TOP);
                } else
                {
                    canvasGraphics.setColor(16711680);
                    // The arc spans freezeTimer*360/9 degrees: 9 draws a full circle and 3 draws
                    // 120 degrees.
                    canvasGraphics.fillArc(enemyX - 7, enemyY - 19, 15, 15, 0, freezeTimer * 360 / 9);
                }
                if (freezeTimer >= 9)
                {
                    // Source rectangles {x, y, width, height, offsetX, offsetY} of the shatter frames
                    int[][] shatter = {{73, 45, 12, 11, 6, 6}, {52, 40, 21, 21, 2, 2}, {66, 101, 26, 25, 0, 0}};
                    // Timers 9 and 10 both use frame 2, 11 uses frame 1 and 12 uses frame 0, so
                    // this needs freezeTimer at most 12. Each step above 9 also moves the piece
                    // left by (enemyX - 88) / 5 pixels, e.g. 10 pixels for enemyX 138.
                    int extra = 0;
                    if (freezeTimer == 9)
                    {
                        extra = 1;
                    }
                    GameData.loadSprite(34);
                    canvasGraphics.setClip(enemyX - 14 + shatter[12 - freezeTimer - extra][4] - (enemyX - 88) / 5 * (freezeTimer - 9),
                            enemyY - 23 + shatter[12 - freezeTimer - extra][5], shatter[12 - freezeTimer - extra][2], shatter[12 - freezeTimer - extra][3]);
                    canvasGraphics.drawImage(GameData.spriteImages[34],
                            enemyX - 14 + shatter[12 - freezeTimer - extra][4] - shatter[12 - freezeTimer - extra][0]
                                    - (enemyX - 88) / 5 * (freezeTimer - 9),
                            enemyY - 23 + shatter[12 - freezeTimer - extra][5] - shatter[12 - freezeTimer - extra][1], Graphics.LEFT | Graphics.TOP);
                }
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                // Timer values of 10 and up drop by one every paint (the shatter), and values
                // below 10 drop once every 5 ticks. At 0 the freeze ends on a tick divisible by 3.
                if (freezeTimer == 0 && currentTime % 3L == 0L)
                {
                    enemyFrozen = false;
                } else if (freezeTimer >= 10)
                {
                    freezeTimer--;
                } else if (currentTime % 5L == 0L)
                {
                    freezeTimer--;
                }
            }
            // In the single paint where clearFrame is 2, the hero earns clearCount / 2 + 1 pixels:
            // 3 cleared tiles give 2 and 6 give 4. advancePending applies it once.
            if (clearFrame == 2)
            {
                advancePending = true;
                progressStep = clearCount / 2 + 1;
            }
            if (advancePending && clearFrame == 2 && !challengeMode)
            {
                progressX += progressStep;
                advancePending = false;
            }
            // This is the hero's progress marker; clear effects jump to its position (progressY -
            // 15) on their last frame.
            heroMarker.playMode = 1;
            heroMarker.setAnimation(25);
            heroMarker.setPosition(progressX, progressY);
            if (sceneFrame < 4 && !stageWon && !challengeMode)
            {
                heroMarker.draw();
            }
            if (level == 9 || challengeMode)
            {
                portraitActor.setPosition(challengerX, challengerY);
            }
            if (level != 9 && !challengeMode)
            {
                portraitActor.setPosition(88, 207);
            }
            if (sceneFrame < 4 && !stageWon)
            {
                portraitActor.draw();
            }
            if (!challengeMode)
            {
                challengerX = 88;
                challengerY = 198;
            } else
            {
                // Challenge mode: the hero drifts left; the further it gets, the more tile colours
                if (currentTime % 10L == 0L)
                {
                    // The challenger drifts left 1 pixel every 10 ticks, and each 31-pixel band it
                    // crosses raises tileKinds. The bands are 134..165 for 4, 103..134 for 5,
                    // 72..103 for 6 (which also places one crystal ball at board[3][5]), 41..72
                    // for 7 and 10..41 for 8.
                    challengerX--;
                }
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                canvasGraphics.drawImage(images[55], (screenWidth - images[55].getWidth()) / 2, 188, Graphics.LEFT | Graphics.TOP);
                drawScore((screenWidth - images[55].getWidth()) / 2 + 34, 193, score);
                // Reaching x = 10 ends a challenge run once the board is idle. The first idle
                // paint sets stageWon and starts the win animation; later paints leave for the
                // score screen.
                if (challengerX <= 10)
                {
                    challengerX = 10;
                    if (!rotatingRing && !rotatingTrio && !clearing && !refilling && boardSettled && !gameOver && !boardEntering)
                    {
                        sceneFrame++;
                        // Leaving also needs the win animation at frame 5 or 20 paints. It also
                        // needs 20 paints, or, with soundOn clear, MIDI player 11 no longer
                        // started; midiPlayers[11] must exist in that case.
                        if ((effectActor.frame == 5 || sceneFrame > 20) && stageWon
                                && (sceneFrame > 20 || !soundOn && midiPlayers[11].getState() != Player.STARTED))
                        {
                            screenId = 19;
                            if (soundOn)
                            {
                                sceneFrame = 0;
                                musicTrack = 12;
                                GameData.playMusic();
                                loadImage(portraitImage);
                            }
                            if (hasSaveData())
                            {
                                loadRecord();
                            }
                            // Name entry only opens when the score beats the lowest leaderboard
                            // row (rankTable[3]), whose score is [1]*10000 + [2]*100 + [3].
                            if (score > rankTable[3][1] * 10000 + rankTable[3][2] * 100 + rankTable[3][3])
                            {
                                enteringName = true;
                            }
                            sceneFrame = 0;
                            return;
                        }
                        stageWon = true;
                        effectActor.playMode = 1;
                        effectActor.setAnimation(2);
                        effectActor.setPosition(challengerX, challengerY);
                        if (effectActor.frame != 5 && !soundOn)
                        {
                            effectActor.draw();
                        }
                    }
                } else if (challengerX > 10 && challengerX <= 41)
                {
                    tileKinds = 8;
                } else if (challengerX > 41 && challengerX <= 72)
                {
                    tileKinds = 7;
                } else if (challengerX > 72 && challengerX <= 103)
                {
                    if (!crystalSpawned)
                    {
                        // crystalSpawned keeps this to one placement per stage, although the band
                        // lasts about 310 ticks (31 pixels × 10).
                        crystalSpawned = true;
                        board[3][5] = 28;
                    }
                    tileKinds = 6;
                } else if (challengerX > 103 && challengerX <= 134)
                {
                    tileKinds = 5;
                } else if (challengerX > 134 && challengerX <= 165)
                {
                    tileKinds = 4;
                }
            }
            if (sceneFrame < 4 && !stageWon && !challengeMode)
            {
                // The end of the stage intro freed every image (releaseImages).
                loadImage(53);
                canvasGraphics.drawImage(images[53], 72, 179, Graphics.LEFT | Graphics.TOP);
            }
            // These invert the ringX/ringY formulas. ringX = col*24 - 24 gives col = (ringX + 24)
            // / 24, and ringY = 2 + row*14 - 28 gives row = (ringY + 26) / 14.
            int ringCol = (ringX + 24) / 24;
            int ringRow = (ringY + 28 - 2) / 14;
            boolean evenGap = false;
            boolean evenDropping = false;
            boolean oddGap = false;
            boolean oddDropping = false;
            int lastColumn = 100;
            // lastColumn is the first column still below -120, or 100 when there is none. Columns
            // up to and including it keep sliding.
            for (int col = 0; col < 7; col++)
            {
                if (waveOffsets[col] < -120)
                {
                    lastColumn = col;
                    break;
                }
            }
            // Columns slide in one after another at stage start
            for (int col = 0; col < 7; col++)
            {
                // Each column rises fallSpeed * 2 pixels per paint (30 normally, 0 during
                // knockback) and stops at 0. Column c+1 starts only once column c is above -120:
                // column 0 from -170 needs 2 paints (-140, -110) before column 1 moves.
                if (waveOffsets[col] != 0)
                {
                    waveOffsets[col] += fallSpeed * 2;
                    if (waveOffsets[col] >= 0)
                    {
                        waveOffsets[col] = 0;
                    }
                }
                if (col >= lastColumn)
                {
                    break;
                }
                // boardEntering clears only when the loop reaches column 6 without breaking, i.e.
                // no column is still below -120.
                if (col == 6)
                {
                    boardEntering = false;
                }
            }
            // Even columns
            for (int col = 0; col < 7 && col <= lastColumn; col += 2)
            {
                // Rows run bottom-up so that evenGap, once set by a gap just below, latches for
                // every tile above it in this column. Those tiles are skipped here and drawn by
                // the drop pass further down.
                for (int row = 10; row >= 0; row -= 2)
                {
                    // Values 50..57 and 70..77 are short flashes of a value plus 10, and they fall
                    // back as soon as the board is neither clearing nor refilling.
                    if (!clearing && !refilling && board[col][row] > 49 && board[col][row] < 58)
                    {
                        board[col][row] -= 10;
                    }
                    if (!clearing && !refilling && board[col][row] > 69 && board[col][row] < 78)
                    {
                        board[col][row] -= 10;
                    }
                    // While the column is still sliding in, only values 0..7, 20..28 and 60..68
                    // are drawn, offset by the slide.
                    if (waveOffsets[col] != 0)
                    {
                        if (board[col][row] >= 0 && board[col][row] <= 7
                                || board[col][row] > 19 && board[col][row] < 29
                                || board[col][row] > 59 && board[col][row] < 69)
                        {
                            if (board[col][row] > 59 && board[col][row] < 69)
                            {
                                drawTile(board[col][row], col * 24, 2 + row * 14 + waveOffsets[col], 0, 0, col, row);
                            } else
                            {
                                drawTile(board[col][row], col * 24, 2 + row * 14 + waveOffsets[col],
                                        GameData.tileFrames[board[col][row]][0], GameData.tileFrames[board[col][row]][1], col, row);
                            }
                        }
                    } else if ((!rotatingTrio || (col != trioCells[0][0] || row != trioCells[0][1])
                            && (col != trioCells[1][0] || row != trioCells[1][1])
                            && (col != trioCells[2][0] || row != trioCells[2][1])) && (!rotatingRing || (col != ringCol || row != ringRow - 2)
                            && (col != ringCol + 1 || row != ringRow - 1) && (col != ringCol + 1 || row != ringRow + 1)
                            && (col != ringCol || row != ringRow + 2) && (col != ringCol - 1 || row != ringRow + 1)
                            && (col != ringCol - 1 || row != ringRow - 1)))
                    {
                        // Reaching this branch means the cell is not part of a running trio or
                        // ring rotation; the rotation code draws those cells.
                        if ((row + 2 < 11 && board[col][row + 2] == 9 || evenGap) && !showClears)
                        {
                            evenGap = true;
                            evenDropping = true;
                        } else if ((board[col][row] > 9 && board[col][row] < 19
                                || board[col][row] > 49 && board[col][row] < 58
                                || board[col][row] > 69 && board[col][row] < 79) && !clearing && refilling)
                        {
                            // cellAnim[..][2] is the fall-in state: 2 not started, 1 falling, 0
                            // done. The start height is 2 + row*14 + pending*28 + 40, so tiles
                            // with more new tiles below start higher and arrive in order. Example:
                            // row 4 with one pending below starts 126 pixels up and, at 25 per
                            // paint, lands on the sixth paint.
                            if (cellAnim[col][row][2] == 2)
                            {
                                int pending = 0;
                                for (int below = row + 1; below < board[col].length; below++)
                                {
                                    if (board[col][below] > 9 && board[col][below] < 20)
                                    {
                                        pending++;
                                    }
                                }
                                cellAnim[col][row][3] = 2 + row * 14 + pending * 28 + 40;
                                cellAnim[col][row][2] = 1;
                            }
                            if (board[col][row] < 50)
                            {
                                drawTile(board[col][row] - 10, col * 24, 2 + row * 14 - cellAnim[col][row][3],
                                        GameData.tileFrames[board[col][row] - 10][0], GameData.tileFrames[board[col][row] - 10][1], col, row);
                            } else if (board[col][row] > 49 && board[col][row] < 58 || board[col][row] > 69 && board[col][row] < 79)
                            {
                                drawTile(board[col][row], col * 24, 2 + row * 14 - cellAnim[col][row][3], 0, 0, col,
                                        row);
                            }
                            if (cellAnim[col][row][2] == 1)
                            {
                                // Tiles fall fallSpeed + 10 pixels per paint (25 normally, 10
                                // during knockback). On landing the +10 is removed and the cell
                                // becomes a plain value.
                                cellAnim[col][row][3] -= fallSpeed + 10;
                                if (cellAnim[col][row][3] <= 0)
                                {
                                    cellAnim[col][row][2] = 0;
                                    cellAnim[col][row][3] = 0;
                                    board[col][row] -= 10;
                                }
                            }
                        } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                || board[col][row] > 19 && board[col][row] < 29) && showClears)
                        {
                            // shakeOffset shifts resting tiles. It is 4 during the game-over shake
                            // and 300 once the board is pushed out of view.
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, GameData.tileFrames[board[col][row]][0],
                                    GameData.tileFrames[board[col][row]][1], col, row);
                        } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                || board[col][row] > 19 && board[col][row] < 29) && cellDrops[col][row][2] == 0)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, GameData.tileFrames[board[col][row]][0],
                                    GameData.tileFrames[board[col][row]][1], col, row);
                        } else if (board[col][row] > 39 && board[col][row] < 49 && cellDrops[col][row][2] == 0)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, 0, 0, col, row);
                        } else if (board[col][row] > 39 && board[col][row] < 49 && showClears)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, 0, 0, col, row);
                        } else if (board[col][row] > 59 && board[col][row] < 69 && cellDrops[col][row][2] == 0)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, 0, 0, col, row);
                        } else if (board[col][row] > 59 && board[col][row] < 69 && showClears)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, 0, 0, col, row);
                        }
                        // Bombs (38) are drawn without shakeOffset and are hidden once the game is
                        // over.
                        if (board[col][row] == 38 && cellDrops[col][row][2] == 0 && !gameOver)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14, 0, 0, col, row);
                        }
                        if (board[col][row] == 38 && showClears && !gameOver)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14, 0, 0, col, row);
                        }
                        // Values 30..37 are stones still falling in. They animate like new tiles,
                        // are drawn as the stone 10 lower, and end as 20..27.
                        if (board[col][row] > 29 && board[col][row] < 38)
                        {
                            if (cellAnim[col][row][2] == 2)
                            {
                                int pending = 0;
                                for (int below = row + 1; below < board[col].length; below++)
                                {
                                    if (board[col][below] > 9 && board[col][below] < 20)
                                    {
                                        pending++;
                                    }
                                }
                                cellAnim[col][row][3] = 2 + row * 14 + pending * 28 + 40;
                                cellAnim[col][row][2] = 1;
                            }
                            drawTile(board[col][row] - 10, col * 24, 2 + row * 14 - cellAnim[col][row][3],
                                    GameData.tileFrames[board[col][row] - 10][0], GameData.tileFrames[board[col][row] - 10][1], col, row);
                            if (cellAnim[col][row][2] == 1)
                            {
                                cellAnim[col][row][3] -= fallSpeed + 10;
                                if (cellAnim[col][row][3] <= 0)
                                {
                                    cellAnim[col][row][2] = 0;
                                    cellAnim[col][row][3] = 0;
                                    board[col][row] -= 10;
                                }
                            }
                        }
                    }
                }
                evenGap = false;
            }
            // Odd columns
            for (int col = 1; col < 7 && col <= lastColumn; col += 2)
            {
                // Odd columns have five cells, run from row 9 up to row 1.
                for (int row = 9; row >= 1; row -= 2)
                {
                    if (!clearing && !refilling && board[col][row] > 49 && board[col][row] < 58)
                    {
                        board[col][row] -= 10;
                    }
                    if (!clearing && !refilling && board[col][row] > 69 && board[col][row] < 79)
                    {
                        board[col][row] -= 10;
                    }
                    if (waveOffsets[col] != 0)
                    {
                        if (board[col][row] >= 0 && board[col][row] <= 7
                                || board[col][row] > 19 && board[col][row] < 29
                                || board[col][row] > 59 && board[col][row] < 69)
                        {
                            if (board[col][row] > 59 && board[col][row] < 69)
                            {
                                drawTile(board[col][row], col * 24, 2 + row * 14 + waveOffsets[col], 0, 0, col, row);
                            } else
                            {
                                drawTile(board[col][row], col * 24, 2 + row * 14 + waveOffsets[col],
                                        GameData.tileFrames[board[col][row]][0], GameData.tileFrames[board[col][row]][1], col, row);
                            }
                        }
                    } else if ((!rotatingTrio || (col != trioCells[0][0] || row != trioCells[0][1])
                            && (col != trioCells[1][0] || row != trioCells[1][1])
                            && (col != trioCells[2][0] || row != trioCells[2][1])) && (!rotatingRing || (col != ringCol || row != ringRow - 2)
                            && (col != ringCol + 1 || row != ringRow - 1) && (col != ringCol + 1 || row != ringRow + 1)
                            && (col != ringCol || row != ringRow + 2) && (col != ringCol - 1 || row != ringRow + 1)
                            && (col != ringCol - 1 || row != ringRow - 1)))
                    {
                        // An emptied top cell (row 1) also starts the drop latch in odd columns.
                        if ((row + 2 < 11 && board[col][row + 2] == 9 || oddGap) && !showClears
                                || row == 1 && board[col][row] == 9)
                        {
                            oddDropping = true;
                            oddGap = true;
                        } else if ((board[col][row] > 9 && board[col][row] < 20
                                || board[col][row] > 49 && board[col][row] < 58
                                || board[col][row] > 69 && board[col][row] < 79) && !clearing && refilling)
                        {
                            if (cellAnim[col][row][2] == 2)
                            {
                                int pending = 0;
                                for (int below = row + 1; below < board[col].length; below++)
                                {
                                    if (board[col][below] > 9 && board[col][below] < 20)
                                    {
                                        pending++;
                                    }
                                }
                                cellAnim[col][row][3] = 2 + row * 14 + pending * 28 + 40;
                                cellAnim[col][row][2] = 1;
                            }
                            if (board[col][row] < 50)
                            {
                                drawTile(board[col][row] - 10, col * 24, 2 + row * 14 - cellAnim[col][row][3],
                                        GameData.tileFrames[board[col][row] - 10][0], GameData.tileFrames[board[col][row] - 10][1], col, row);
                            } else if (board[col][row] > 49 && board[col][row] < 58)
                            {
                                drawTile(board[col][row], col * 24, 2 + row * 14 - cellAnim[col][row][3], 0, 0, col,
                                        row);
                            } else if (board[col][row] > 69 && board[col][row] < 79)
                            {
                                drawTile(board[col][row], col * 24, 2 + row * 14 - cellAnim[col][row][3], 0, 0, col,
                                        row);
                            }
                            if (cellAnim[col][row][2] == 1)
                            {
                                cellAnim[col][row][3] -= fallSpeed + 10;
                                if (cellAnim[col][row][3] <= 0)
                                {
                                    cellAnim[col][row][2] = 0;
                                    cellAnim[col][row][3] = 0;
                                    board[col][row] -= 10;
                                }
                            }
                        } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                || board[col][row] > 19 && board[col][row] < 29) && showClears)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, GameData.tileFrames[board[col][row]][0],
                                    GameData.tileFrames[board[col][row]][1], col, row);
                        } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                || board[col][row] > 19 && board[col][row] < 29) && cellDrops[col][row][2] == 0)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, GameData.tileFrames[board[col][row]][0],
                                    GameData.tileFrames[board[col][row]][1], col, row);
                        } else if (board[col][row] > 39 && board[col][row] < 49 && cellDrops[col][row][2] == 0)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, 0, 0, col, row);
                        } else if (board[col][row] > 39 && board[col][row] < 49 && showClears)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, 0, 0, col, row);
                        } else if (board[col][row] > 59 && board[col][row] < 69 && cellDrops[col][row][2] == 0)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, 0, 0, col, row);
                        } else if (board[col][row] > 59 && board[col][row] < 69 && showClears)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14 + shakeOffset, 0, 0, col, row);
                        }
                        if (board[col][row] == 38 && cellDrops[col][row][2] == 0 && !gameOver)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14, 0, 0, col, row);
                        }
                        if (board[col][row] == 38 && showClears && !gameOver)
                        {
                            drawTile(board[col][row], col * 24, 2 + row * 14, 0, 0, col, row);
                        }
                        if (board[col][row] > 29 && board[col][row] < 38)
                        {
                            if (cellAnim[col][row][2] == 2)
                            {
                                int pending = 0;
                                for (int below = row + 1; below < board[col].length; below++)
                                {
                                    if (board[col][below] > 9 && board[col][below] < 20)
                                    {
                                        pending++;
                                    }
                                }
                                cellAnim[col][row][3] = 2 + row * 14 + pending * 28 + 40;
                                cellAnim[col][row][2] = 1;
                            }
                            drawTile(board[col][row] - 10, col * 24, 2 + row * 14 - cellAnim[col][row][3],
                                    GameData.tileFrames[board[col][row] - 10][0], GameData.tileFrames[board[col][row] - 10][1], col, row);
                            if (cellAnim[col][row][2] == 1)
                            {
                                cellAnim[col][row][3] -= fallSpeed + 10;
                                if (cellAnim[col][row][3] <= 0)
                                {
                                    cellAnim[col][row][2] = 0;
                                    cellAnim[col][row][3] = 0;
                                    board[col][row] -= 10;
                                }
                            }
                        }
                    }
                }
                oddGap = false;
            }
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            // Clear effects last three paints (clearPhase 0..2), with clearFrame 0, 1, 2 stepping
            // the burst. On the last step the effect moves to the hero's marker.
            if (showClears || clearsPending)
            {
                // Clear effects on emptied cells
                GameData.loadSprite(34);
                for (int col = 0; col < 7; col += 2)
                {
                    for (int row = 10; row >= 0; row -= 2)
                    {
                        if (board[col][row] == 9)
                        {
                            int effectX = col * 24 + 16;
                            int effectY = 2 + row * 14 + 15;
                            clearBurst.playMode = 1;
                            clearBurst.playAnimation(8, 0);
                            // Combos of two or more use burst animation 9 instead of 8.
                            if (comboCount > 1)
                            {
                                clearBurst.playAnimation(9, 0);
                            }
                            // The kind-2 special cell uses effectActor's animation. effectActor is drawn
                            // only while soundOn is clear; otherwise clearBurst is drawn.
                            if (specialKind == 2 && col == specialCol && row == specialRow)
                            {
                                effectActor.playAnimation(0, 0);
                            }
                            // playAnimation restarts the burst for every cell, so nextFrame is
                            // called clearFrame times to reach the current step.
                            if (clearFrame != 0)
                            {
                                if (clearFrame == 1)
                                {
                                    if (specialKind == 2 && col == specialCol && row == specialRow)
                                    {
                                        effectActor.nextFrame();
                                    } else
                                    {
                                        clearBurst.nextFrame();
                                    }
                                } else if (clearFrame == 2)
                                {
                                    if (specialKind == 2 && col == specialCol && row == specialRow)
                                    {
                                        effectActor.nextFrame();
                                        effectActor.nextFrame();
                                    } else
                                    {
                                        clearBurst.nextFrame();
                                        clearBurst.nextFrame();
                                    }
                                }
                            }
                            if (clearFrame == 2)
                            {
                                if (specialKind == 2 && col == specialCol && row == specialRow)
                                {
                                    effectActor.setPosition(progressX, progressY - 15);
                                } else
                                {
                                    clearBurst.setPosition(progressX, progressY - 15);
                                }
                            } else if (specialKind == 2 && col == specialCol && row == specialRow)
                            {
                                effectActor.setPosition(effectX, effectY);
                            } else
                            {
                                clearBurst.setPosition(effectX, effectY);
                            }
                            if (specialKind == 2 && col == specialCol && row == specialRow && !soundOn)
                            {
                                effectActor.draw();
                            } else
                            {
                                clearBurst.draw();
                            }
                        }
                    }
                }
                for (int col = 1; col < 7; col += 2)
                {
                    for (int row = 9; row >= 1; row -= 2)
                    {
                        // Odd columns show effects only while clearCenter is set. There, cells in
                        // rows 1 and 3 of columns 1, 3 and 5 also count while they hold 9..19.
                        if (board[col][row] == 9 || (col == 1 && row == 1 && board[col][row] >= 9
                                && board[col][row] < 20
                                || col == 3 && row == 1 && board[col][row] >= 9 && board[col][row] < 20
                                || col == 5 && row == 1 && board[col][row] >= 9 && board[col][row] < 20
                                || col == 1 && row == 3 && board[col][row] >= 9 && board[col][row] < 20
                                || col == 3 && row == 3 && board[col][row] >= 9 && board[col][row] < 20
                                || col == 5 && row == 3 && board[col][row] >= 9 && board[col][row] < 20) && clearCenter)
                        {
                            int effectX = col * 24 + 16;
                            int effectY = 2 + row * 14 + 15;
                            clearBurst.playMode = 1;
                            clearBurst.playAnimation(8, 0);
                            if (comboCount > 1)
                            {
                                clearBurst.playAnimation(9, 0);
                            }
                            if (specialKind == 2 && col == specialCol && row == specialRow)
                            {
                                effectActor.playAnimation(0, 0);
                            }
                            if (clearFrame != 0)
                            {
                                if (clearFrame == 1)
                                {
                                    if (specialKind == 2 && col == specialCol && row == specialRow)
                                    {
                                        effectActor.nextFrame();
                                    } else
                                    {
                                        clearBurst.nextFrame();
                                    }
                                } else if (clearFrame == 2)
                                {
                                    if (specialKind == 2 && col == specialCol && row == specialRow)
                                    {
                                        effectActor.nextFrame();
                                        effectActor.nextFrame();
                                    } else
                                    {
                                        clearBurst.nextFrame();
                                        clearBurst.nextFrame();
                                    }
                                }
                            }
                            if (clearFrame == 2)
                            {
                                if (specialKind == 2 && col == specialCol && row == specialRow)
                                {
                                    effectActor.setPosition(progressX, progressY - 15);
                                } else
                                {
                                    clearBurst.setPosition(progressX, progressY - 15);
                                }
                            } else if (specialKind == 2 && col == specialCol && row == specialRow)
                            {
                                effectActor.setPosition(effectX, effectY);
                            } else
                            {
                                clearBurst.setPosition(effectX, effectY);
                            }
                            if (specialKind == 2 && !soundOn && col == specialCol && row == specialRow)
                            {
                                effectActor.draw();
                            } else
                            {
                                clearBurst.draw();
                            }
                        }
                    }
                }
                if (comboLevel > 3 && clearPhase == 1)
                {
                    sceneFrame = 0;
                }
                if (clearPhase == 0)
                {
                    showClears = false;
                }
                clearPhase++;
                if (clearPhase < 3)
                {
                    clearFrame++;
                } else if (clearPhase >= 3)
                {
                    // After the third paint every clear marker is reset and cellOwners goes back
                    // to -1 in every cell.
                    clearPhase = 0;
                    clearFrame = 0;
                    specialKind = 0;
                    showClears = false;
                    clearsPending = false;
                    for (int col = 0; col < cellOwners.length; col++)
                    {
                        for (int row = 0; row < cellOwners[col].length; row++)
                        {
                            if (cellOwners[col][row] != -1)
                            {
                                cellOwners[col][row] = -1;
                            }
                        }
                    }
                    clearCount = 0;
                }
            }
            // forceFall makes both drop passes run for one paint and is cleared right after them.
            if (evenDropping || forceFall)
            {
                // Drop animation of the even columns
                for (int col = 0; col < 7; col += 2)
                {
                    for (int row = 10; row >= 0; row -= 2)
                    {
                        if (row + 2 < 11 && board[col][row + 2] == 9 || evenGap)
                        {
                            evenGap = true;
                            if ((board[col][row] >= 0 && board[col][row] <= 7
                                    || board[col][row] > 19 && board[col][row] < 29 || board[col][row] == 38
                                    || board[col][row] > 39 && board[col][row] < 49
                                    || board[col][row] > 59 && board[col][row] < 69)
                                    && cellOffset[col][row][0] != cellDrops[col][row][2] * 28)
                            {
                                if (board[col][row] == 38)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else if (board[col][row] > 39 && board[col][row] < 49)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else if (board[col][row] > 59 && board[col][row] < 69)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0],
                                            GameData.tileFrames[board[col][row]][0], GameData.tileFrames[board[col][row]][1], col, row);
                                }
                            } else if (board[col][row] >= 0 && board[col][row] <= 7
                                    || board[col][row] > 19 && board[col][row] < 29 || board[col][row] == 38
                                    || board[col][row] > 39 && board[col][row] < 49
                                    || board[col][row] > 59 && board[col][row] < 69)
                            {
                                if (board[col][row] == 38)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else if (board[col][row] > 39 && board[col][row] < 49)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else if (board[col][row] > 59 && board[col][row] < 69)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + savedDrops[col][row][2] * 28,
                                            GameData.tileFrames[board[col][row]][0], GameData.tileFrames[board[col][row]][1], col, row);
                                }
                            }
                        }
                        // Drop state per tile: cellOffset[..][0] is the pixel offset and [1] the
                        // bounce flag. The tile moves fallSpeed per paint, and an overshoot is
                        // clamped to target + 1 so the next branch fires. That branch pulls it
                        // back fallSpeed - 9 pixels, and the paint after snaps it to the target
                        // and clears its flags. Example for a 56-pixel drop: 15, 30, 45, 57, 51,
                        // 56.
                        if (cellDrops[col][row][2] * 28 > cellOffset[col][row][0]
                                && cellOffset[col][row][0] != cellDrops[col][row][2] * 28 && cellOffset[col][row][1] != 1)
                        {
                            cellOffset[col][row][0] += fallSpeed;
                            if (cellDrops[col][row][2] * 28 < cellOffset[col][row][0])
                            {
                                // Keeping one past the target matters: an offset exactly on the
                                // target matches none of these branches, so its flags would never
                                // clear.
                                cellOffset[col][row][0] = (short) (cellDrops[col][row][2] * 28 + 1);
                            }
                        } else if (cellDrops[col][row][2] * 28 <= cellOffset[col][row][0] && cellOffset[col][row][1] == 0
                                && cellOffset[col][row][0] != cellDrops[col][row][2] * 28)
                        {
                            // Small bounce when a tile lands
                            cellOffset[col][row][0] -= fallSpeed - 9;
                            cellOffset[col][row][1] = 1;
                        } else if (cellOffset[col][row][1] == 1)
                        {
                            cellOffset[col][row][0] = (short) (cellDrops[col][row][2] * 28);
                            cellOffset[col][row][1] = 0;
                            cellDrops[col][row][2] = 0;
                            cellDrops[col][row][0] = 0;
                            cellDrops[col][row][1] = 0;
                        }
                    }
                    // A column counts as settled only when none of its tiles has a drop left. Then
                    // its offsets are zeroed and GameData.settleEvenColumn is called for it.
                    boolean stillDropping = false;
                    for (int row = 0; row < cellDrops[col].length; row++)
                    {
                        if (cellDrops[col][row][2] != 0)
                        {
                            stillDropping = true;
                        }
                    }
                    if (!stillDropping)
                    {
                        for (int row = 0; row < cellOffset[col].length; row++)
                        {
                            cellOffset[col][row][0] = 0;
                            cellOffset[col][row][1] = 0;
                        }
                        GameData.settleEvenColumn(col);
                    }
                    evenGap = false;
                }
            }
            if (oddDropping || forceFall)
            {
                // Drop animation of the odd columns
                for (int col = 1; col < 7; col += 2)
                {
                    for (int row = 9; row >= 1; row -= 2)
                    {
                        if (row + 2 < 11 && board[col][row + 2] == 9 || oddGap)
                        {
                            oddGap = true;
                            if ((board[col][row] >= 0 && board[col][row] <= 7
                                    || board[col][row] > 19 && board[col][row] < 29
                                    || board[col][row] > 39 && board[col][row] < 49
                                    || board[col][row] > 59 && board[col][row] < 69)
                                    && cellOffset[col][row][0] != cellDrops[col][row][2] * 28)
                            {
                                if (board[col][row] > 39 && board[col][row] < 49)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else if (board[col][row] > 59 && board[col][row] < 69)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0],
                                            GameData.tileFrames[board[col][row]][0], GameData.tileFrames[board[col][row]][1], col, row);
                                }
                            } else if (board[col][row] >= 0 && board[col][row] <= 7
                                    || board[col][row] > 19 && board[col][row] < 29
                                    || board[col][row] > 39 && board[col][row] < 49
                                    || board[col][row] > 59 && board[col][row] < 69)
                            {
                                if (board[col][row] > 39 && board[col][row] < 49)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else if (board[col][row] > 59 && board[col][row] < 69)
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + cellOffset[col][row][0], 0, 0,
                                            col, row);
                                } else
                                {
                                    drawTile(board[col][row], col * 24, 2 + row * 14 + savedDrops[col][row][2] * 28,
                                            GameData.tileFrames[board[col][row]][0], GameData.tileFrames[board[col][row]][1], col, row);
                                }
                            }
                        }
                        if (cellDrops[col][row][2] * 28 > cellOffset[col][row][0]
                                && cellOffset[col][row][0] != cellDrops[col][row][2] * 28 && cellOffset[col][row][1] != 1)
                        {
                            cellOffset[col][row][0] += fallSpeed;
                            if (cellDrops[col][row][2] * 28 < cellOffset[col][row][0])
                            {
                                cellOffset[col][row][0] = (short) (cellDrops[col][row][2] * 28 + 1);
                            }
                        } else if (cellDrops[col][row][2] * 28 <= cellOffset[col][row][0] && cellOffset[col][row][1] == 0
                                && cellOffset[col][row][0] != cellDrops[col][row][2] * 28)
                        {
                            cellOffset[col][row][0] -= fallSpeed - 9;
                            cellOffset[col][row][1] = 1;
                        } else if (cellOffset[col][row][1] == 1)
                        {
                            cellOffset[col][row][0] = (short) (cellDrops[col][row][2] * 28);
                            cellOffset[col][row][1] = 0;
                            cellDrops[col][row][2] = 0;
                            cellDrops[col][row][0] = 0;
                            cellDrops[col][row][1] = 0;
                        }
                    }
                    boolean stillDropping = false;
                    for (int row = 0; row < cellDrops[col].length; row++)
                    {
                        if (cellDrops[col][row][2] != 0)
                        {
                            stillDropping = true;
                        }
                    }
                    if (!stillDropping)
                    {
                        for (int row = 0; row < cellOffset[col].length; row++)
                        {
                            cellOffset[col][row][0] = 0;
                            cellOffset[col][row][1] = 0;
                        }
                        GameData.settleOddColumn(col);
                    }
                    oddGap = false;
                }
            }
            forceFall = false;
            if (rotatingTrio)
            {
                // Six-step rotation of the selected trio
                if (rotateReverse)
                {
                    // A trio rotation has six phases of animFrames paints each, alternating
                    // shifted and rotated poses; rotateReverse picks the mirrored offsets. With
                    // animFrames 1, rotateStep runs 0..5.
                    if (rotateStep < animFrames)
                    {
                        drawTrioShifted(0, -17, 0, 17, -29, 0);
                    } else if (rotateStep >= animFrames && rotateStep < animFrames * 2)
                    {
                        drawTrioRotated(24, -14, 0, 28, -24, -14);
                        // Rotated poses hold for rotateDelay (200) instead of the gameplay delay
                        // of 15.
                        frameDelay = rotateDelay;
                    } else if (rotateStep >= animFrames * 2 && rotateStep < animFrames * 3)
                    {
                        drawTrioShifted(29, 0, -29, 34, -29, -34);
                    } else if (rotateStep >= animFrames * 3 && rotateStep < animFrames * 4)
                    {
                        drawTrioRotated(24, 14, -24, 14, 0, -28);
                        frameDelay = rotateDelay;
                    } else if (rotateStep >= animFrames * 4 && rotateStep < animFrames * 5)
                    {
                        drawTrioShifted(0, 17, -29, 0, 0, -17);
                    } else if (rotateStep >= animFrames * 5 && rotateStep < animFrames * 6)
                    {
                        drawTrioRotated(0, 0, 0, 0, 0, 0);
                    }
                } else if (rotateStep < animFrames)
                {
                    drawTrioShifted(29, 0, 0, 17, 0, -17);
                } else if (rotateStep >= animFrames && rotateStep < animFrames * 2)
                {
                    drawTrioRotated(24, 14, -24, 14, 0, -28);
                    frameDelay = rotateDelay;
                } else if (rotateStep >= animFrames * 2 && rotateStep < animFrames * 3)
                {
                    drawTrioShifted(29, 34, -29, 0, 29, -34);
                } else if (rotateStep >= animFrames * 3 && rotateStep < animFrames * 4)
                {
                    drawTrioRotated(0, 28, -24, -14, 24, -14);
                    frameDelay = rotateDelay;
                } else if (rotateStep >= animFrames * 4 && rotateStep < animFrames * 5)
                {
                    drawTrioShifted(0, 17, 0, -17, 29, 0);
                } else if (rotateStep >= animFrames * 5 && rotateStep < animFrames * 6)
                {
                    drawTrioRotated(0, 0, 0, 0, 0, 0);
                }
                // The last step is animFrames * 6 - 1. rotateStep is advanced after drawing,
                // further down, so each step is drawn once.
                if (rotateStep == animFrames * 6 - 1)
                {
                    rotateStep = 0;
                    rotatingTrio = false;
                }
            } else if (rotatingRing)
            {
                // The ring animates for animFrames paints, then moves the six board values once,
                // in the same paint as its last animation step.
                if (rotateStep < animFrames)
                {
                    drawRing();
                } else if (rotateStep >= animFrames)
                {
                    // Turn the six tiles around the crystal ball one place clockwise
                    drawRing();
                    // Each tile moves one place clockwise: upper left to top, top to upper right,
                    // upper right to lower right, lower right to bottom, bottom to lower left,
                    // lower left to upper left.
                    int first = board[ringCol][ringRow - 2];
                    board[ringCol][ringRow - 2] = board[ringCol - 1][ringRow - 1];
                    board[ringCol - 1][ringRow - 1] = board[ringCol - 1][ringRow + 1];
                    board[ringCol - 1][ringRow + 1] = board[ringCol][ringRow + 2];
                    board[ringCol][ringRow + 2] = board[ringCol + 1][ringRow + 1];
                    board[ringCol + 1][ringRow + 1] = board[ringCol + 1][ringRow - 1];
                    board[ringCol + 1][ringRow - 1] = first;
                    rotateStep = 0;
                    rotatingRing = false;
                }
            }
            // Matches are checked when nothing is clearing, refilling or turning in the ring, or
            // when a check was forced after the last gap filled.
            if (!clearing && !refilling && !rotatingRing || forceCheck)
            {
                checkMatches();
                forceCheck = false;
            }
            // The ring counter stops at animFrames, which the branch above treats as the signal to
            // commit the turn.
            if (rotatingRing && rotateStep < animFrames)
            {
                rotateStep++;
            }
            if (rotatingTrio)
            {
                rotateStep++;
            }
            // drawCursor runs only on a fully idle board, and the stone loss on levels 5 and 8 is
            // checked right after it.
            if (!rotatingRing && !rotatingTrio && !clearing && !refilling && boardSettled && !gameOver && !boardEntering)
            {
                drawCursor();
                if (countdown == 0 && (level == 5 || level == 8) && hasStones)
                {
                    gameOver = true;
                }
            }
            if (knockback)
            {
                // The enemy is pushed back, at stage start and after a chain of more than 3
                if (sceneFrame < 6)
                {
                    // knockback uses sceneFrame as its own timeline. The burst is drawn on
                    // frames 0..5. On frame 2 the enemy is pushed 50 pixels back (capped at 165)
                    // and allowRotate is cleared until the hit animation ends. At 8 the sequence
                    // ends.
                    startButton.playMode = 2;
                    startButton.setAnimation(0);
                    startButton.setPosition(enemyX, screenHeight / 2 + 50);
                    GameData.loadSprite(20);
                    startButton.draw();
                }
                if (sceneFrame == 2)
                {
                    allowRotate = false;
                    enemyX += 50;
                    if (enemyX > 165)
                    {
                        enemyX = 165;
                    }
                }
                sceneFrame++;
                if (sceneFrame == 8)
                {
                    sceneFrame = 0;
                    knockback = false;
                }
            }
            if (progressX >= 65 && !challengeMode)
            {
                // The hero reached the goal: stage won
                progressX = 65;
                // Winning needs the hero at 65, i.e. 55 pixels of progress from 10 (e.g. 28 steps
                // of 2).
                if (!rotatingRing && !rotatingTrio && !clearing && !refilling && boardSettled && !gameOver && !boardEntering)
                {
                    sceneFrame++;
                    // stageWon is only set at the end of this block, so the screen changes at the
                    // earliest on the next idle paint, after the win animation's frame 5 or 20
                    // paints.
                    if ((effectActor.frame == 5 || sceneFrame > 20) && stageWon)
                    {
                        sceneFrame = 0;
                        // Levels 1..8 go to the rescue dialogue (screen 12). Level 9 goes to the
                        // ending cutscene (screen 11), preloading its images when soundOn is set.
                        if (level != 9)
                        {
                            screenId = 12;
                            if (soundOn)
                            {
                                sceneFrame = 0;
                                musicTrack = 10;
                                GameData.playMusic();
                                return;
                            }
                        } else
                        {
                            screenId = 11;
                            cutsceneActive = true;
                            if (soundOn)
                            {
                                backgroundImage = null;
                                overlayImage = null;
                                releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);
                                loadImage(21);
                                loadImage(23);
                                loadImage(31);
                                loadImage(30);
                                try
                                {
                                    if (GameData.spriteImages[22] == null)
                                        GameData.spriteImages[22] = Image.createImage("/22.png");
                                } catch (Exception e)
                                {
                                }
                                return;
                            }
                            textScrollY = 123;
                        }
                    }
                    stageWon = true;
                    effectActor.playMode = 1;
                    effectActor.setAnimation(2);
                    effectActor.setPosition(88, 190);
                    if (effectActor.frame != 5 && !soundOn)
                    {
                        effectActor.draw();
                    }
                }
            }
            // The combo count shows for 2 ticks after the last combo. images[54] is a strip of
            // 23×32 digits with the 36×41 combo label at x 230, right after the ten digits. x =
            // base - digit * 23 brings the wanted digit under the clip; comboCount 12 shifts by 23
            // for the tens and 46 for the ones.
            if (comboCount > 1 && currentTime - lastComboTime < 2L)
            {
                // Combo counter digits
                loadImage(54);
                if (comboCount > 9)
                {
                    canvasGraphics.setClip((screenWidth - 91) / 2, (screenHeight - 32) / 2, 23, 32);
                    canvasGraphics.drawImage(images[54], (screenWidth - 91) / 2 - comboCount / 10 * 23, (screenHeight - 32) / 2, Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.setClip((screenWidth - 91) / 2 + 26, (screenHeight - 32) / 2, 23, 32);
                    canvasGraphics.drawImage(images[54], (screenWidth - 91) / 2 - comboCount % 10 * 23 + 26, (screenHeight - 32) / 2, Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.setClip((screenWidth - 65) / 2 + 23 + 6 + 26, (screenHeight - 41) / 2, 36, 41);
                    canvasGraphics.drawImage(images[54], (screenWidth - 65) / 2 + 23 + 6 - 230 + 26, (screenHeight - 41) / 2, Graphics.LEFT | Graphics.TOP);
                } else
                {
                    canvasGraphics.setClip((screenWidth - 65) / 2, (screenHeight - 32) / 2, 23, 32);
                    canvasGraphics.drawImage(images[54], (screenWidth - 65) / 2 - comboCount * 23, (screenHeight - 32) / 2, Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.setClip((screenWidth - 65) / 2 + 23 + 6, (screenHeight - 41) / 2, 36, 41);
                    canvasGraphics.drawImage(images[54], (screenWidth - 65) / 2 + 23 + 6 - 230, (screenHeight - 41) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            // The stage-won banner is the 164×41 area of the same strip, 32 pixels below the
            // digits.
            if (stageWon && !challengeMode)
            {
                loadImage(54);
                canvasGraphics.setClip((screenWidth - 164) / 2, (screenHeight - 41) / 2, 164, 41);
                canvasGraphics.drawImage(images[54], (screenWidth - 164) / 2, (screenHeight - 41) / 2 - 32, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

   public final void drawTrioRotated(int x1, int y1, int x2, int y2, int x3, int y3) {
      int typeOffset1 = 0;
      int typeOffset2 = 0;
      int typeOffset3 = 0;
      // tile values above 38 and above 59 reuse the frames of a lower tile value
      if (board[trioCells[0][0]][trioCells[0][1]] > 38) {
         if (board[trioCells[0][0]][trioCells[0][1]] > 59) {
            typeOffset1 = 60;
         } else {
            typeOffset1 = 20;
         }
      }

      if (board[trioCells[1][0]][trioCells[1][1]] > 38) {
         if (board[trioCells[1][0]][trioCells[1][1]] > 59) {
            typeOffset2 = 60;
         } else {
            typeOffset2 = 20;
         }
      }

      if (board[trioCells[2][0]][trioCells[2][1]] > 38) {
         if (board[trioCells[2][0]][trioCells[2][1]] > 59) {
            typeOffset3 = 60;
         } else {
            typeOffset3 = 20;
         }
      }

      // A small tile is placed at column * 24 + x and 2 + row * 14 + y. For column 1, row 3 that
      // is (24 + x1, 44 + y1).
      drawTile(board[trioCells[0][0]][trioCells[0][1]], 0 + trioCells[0][0] * 24 + x1, 2 + trioCells[0][1] * 14 + y1, GameData.tileFrames[board[trioCells[0][0]][trioCells[0][1]] - typeOffset1][0], GameData.tileFrames[board[trioCells[0][0]][trioCells[0][1]] - typeOffset1][1], -1, -1);
      drawTile(board[trioCells[1][0]][trioCells[1][1]], 0 + trioCells[1][0] * 24 + x2, 2 + trioCells[1][1] * 14 + y2, GameData.tileFrames[board[trioCells[1][0]][trioCells[1][1]] - typeOffset2][0], GameData.tileFrames[board[trioCells[1][0]][trioCells[1][1]] - typeOffset2][1], -1, -1);
      drawTile(board[trioCells[2][0]][trioCells[2][1]], 0 + trioCells[2][0] * 24 + x3, 2 + trioCells[2][1] * 14 + y3, GameData.tileFrames[board[trioCells[2][0]][trioCells[2][1]] - typeOffset3][0], GameData.tileFrames[board[trioCells[2][0]][trioCells[2][1]] - typeOffset3][1], -1, -1);
      // The swap happens once, on the first frame in the range [animFrames, 2 * animFrames). The
      // rotation flags are then cleared so it does not repeat.
      if (trioHasCrystal && rotateStep >= animFrames && rotateStep < animFrames * 2) {
         rotateStep = 0;
         rotatingTrio = false;
         trioHasCrystal = false;
         // shift the three tiles of the group by one position
         int first = board[trioCells[0][0]][trioCells[0][1]];
         int second = board[trioCells[1][0]][trioCells[1][1]];
         int third = board[trioCells[2][0]][trioCells[2][1]];
         // Values move from slot 0 to 1, 1 to 2, and 2 back to 0.
         board[trioCells[1][0]][trioCells[1][1]] = first;
         board[trioCells[2][0]][trioCells[2][1]] = second;
         board[trioCells[0][0]][trioCells[0][1]] = third;
         return;
      }
   }

   public final void drawTrioShifted(int x1, int y1, int x2, int y2, int x3, int y3) {
      // All three tiles share one offset, looked up from the first tile's column and the third
      // tile's row.
      int offsetX = GameData.tileOffsets[trioCells[0][0]][trioCells[2][1]][0];
      int offsetY = GameData.tileOffsets[trioCells[0][0]][trioCells[2][1]][1];
      int typeOffset1 = 0;
      int typeOffset2 = 0;
      int typeOffset3 = 0;
      if (board[trioCells[0][0]][trioCells[0][1]] > 38) {
         if (board[trioCells[0][0]][trioCells[0][1]] > 59) {
            typeOffset1 = 60;
         } else {
            typeOffset1 = 20;
         }
      }

      if (board[trioCells[1][0]][trioCells[1][1]] > 38) {
         if (board[trioCells[1][0]][trioCells[1][1]] > 59) {
            typeOffset2 = 60;
         } else {
            typeOffset2 = 20;
         }
      }

      if (board[trioCells[2][0]][trioCells[2][1]] > 38) {
         if (board[trioCells[2][0]][trioCells[2][1]] > 59) {
            typeOffset3 = 60;
         } else {
            typeOffset3 = 20;
         }
      }

      drawUnit(board[trioCells[0][0]][trioCells[0][1]], offsetX + trioCells[0][0] * 29 + x1, offsetY + trioCells[0][1] * 17 + y1, GameData.unitFrames[board[trioCells[0][0]][trioCells[0][1]] - typeOffset1][0], GameData.unitFrames[board[trioCells[0][0]][trioCells[0][1]] - typeOffset1][1]);
      drawUnit(board[trioCells[1][0]][trioCells[1][1]], offsetX + trioCells[1][0] * 29 + x2, offsetY + trioCells[1][1] * 17 + y2, GameData.unitFrames[board[trioCells[1][0]][trioCells[1][1]] - typeOffset2][0], GameData.unitFrames[board[trioCells[1][0]][trioCells[1][1]] - typeOffset2][1]);
      drawUnit(board[trioCells[2][0]][trioCells[2][1]], offsetX + trioCells[2][0] * 29 + x3, offsetY + trioCells[2][1] * 17 + y3, GameData.unitFrames[board[trioCells[2][0]][trioCells[2][1]] - typeOffset3][0], GameData.unitFrames[board[trioCells[2][0]][trioCells[2][1]] - typeOffset3][1]);
   }

   public final void drawRing() {
      // The column is ringX / 24 + 1 and the row is (ringY + 26) / 14. For example, ringX and
      // ringY (30, 30) give column 2, row 4.
      int column = (this.ringX + 24) / 24;
      int row = (this.ringY + 28 - 2) / 14;
      // per-cell drawing offsets, indexed by column and row
      int[][][] offsets = new int[][][]{
            {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]},
            {new int[0], new int[0], new int[0], {-8, -10}, new int[0], {-8, -17}, new int[0], {-8, -22}, new int[0]},
            {new int[0], new int[0], {-13, -7}, new int[0], {-13, -14}, new int[0], {-13, -19}, new int[0], {-13, -25}},
            {new int[0], new int[0], new int[0], {-18, -11}, new int[0], {-18, -16}, new int[0], {-18, -22}, new int[0]},
            {new int[0], new int[0], {-23, -7}, new int[0], {-23, -13}, new int[0], {-23, -19}, new int[0], {-23, -25}},
            {new int[0], new int[0], new int[0], {-29, -10}, new int[0], {-29, -16}, new int[0], {-29, -22}, new int[0]}};
      // Only the cells with a two-value entry can be read. Any other cell throws
      // ArrayIndexOutOfBoundsException, so ringX and ringY must map to column 1, 3 or 5 with row
      // 3, 5 or 7, or to column 2 or 4 with row 2, 4, 6 or 8.
      int offsetX = offsets[column][row][0];
      int offsetY = offsets[column][row][1];
      // There are six neighbours: two rows up and down in the same column, and one row up and down
      // in each adjacent column. Tile values index unitFrames directly, with no type offset.
      drawUnit(board[column][row - 2], offsetX + column * 29 + 17 - 4, offsetY + (row - 2) * 17 + 4, GameData.unitFrames[board[column][row - 2]][0], GameData.unitFrames[board[column][row - 2]][1]);
      drawUnit(board[column + 1][row - 1], offsetX + (column + 1) * 29 + 9 - 4 - 1, offsetY + (row - 1) * 17 + 17, GameData.unitFrames[board[column + 1][row - 1]][0], GameData.unitFrames[board[column + 1][row - 1]][1]);
      drawUnit(board[column + 1][row + 1], offsetX + (column + 1) * 29 - 9 - 4, offsetY + (row + 1) * 17 + 17 - 4, GameData.unitFrames[board[column + 1][row + 1]][0], GameData.unitFrames[board[column + 1][row + 1]][1]);
      drawUnit(board[column][row + 2], offsetX + column * 29 - 17 + 4, offsetY + (row + 2) * 17 - 4, GameData.unitFrames[board[column][row + 2]][0], GameData.unitFrames[board[column][row + 2]][1]);
      drawUnit(board[column - 1][row + 1], offsetX + (column - 1) * 29 - 9 + 4 + 1, offsetY + (row + 1) * 17 - 17, GameData.unitFrames[board[column - 1][row + 1]][0], GameData.unitFrames[board[column - 1][row + 1]][1]);
      drawUnit(board[column - 1][row - 1], offsetX + (column - 1) * 29 + 9 + 4, offsetY + (row - 1) * 17 - 17 + 4, GameData.unitFrames[board[column - 1][row - 1]][0], GameData.unitFrames[board[column - 1][row - 1]][1]);
   }

   public final void hideNotify() {
      if (soundOn && currentTrack != -1 && midiPlayers[currentTrack].getState() == Player.STARTED) {
         try {
            // Failures are ignored so that the switch to the pause screen still happens.
            midiPlayers[currentTrack].stop();
         } catch (Exception e) {
         }
      }

      // remember the current screen and switch to the pause screen
      if (screenId != 50) {
         this.pausedScreenId = screenId;
         screenId = 50;
         pausedTime = currentTime;
      }
   }

   public final void refresh() {
      this.repaint();
      // This blocks until the paint has run, so the new frame is on screen when refresh returns.
      this.serviceRepaints();
   }

   public final void generateBoard() {
      starCount = 0;
      crystalSpawned = false;
      hasStones = false;

      // Only cells where column and row are both even, or both odd, are filled. The remaining
      // cells keep their old values.
      for (int column = 0; column < board.length; column += 2) {
         for (int row = 0; row < board[column].length; row += 2) {
            // Base colours range from 0 to tileKinds - 1, so with tileKinds 4 the values are 0
            // to 3.
            board[column][row] = Math.abs(random.nextInt()) % tileKinds;
            // Bonus tiles add 60, appear only on the even cells, and are limited to three per
            // board.
            if (Math.abs(random.nextInt()) % 10 == 0 && starCount < 3 && level > 8 && board[column][row] != level - 1 && board[column][row] < 9) {
               board[column][row] += 60;
               starCount++;
            }

            if (board[column][row] == 4 && level == 8) {
               board[column][row] = 7;
            }

            if (board[column][row] == 64 && level == 8) {
               board[column][row] = 7;
            }

            // At most one crystal ball is placed, because the flag stays set into the second pass.
            // It is kept away from the first and last columns and from rows 9 and above.
            if (level >= 7 && !crystalSpawned && Math.abs(random.nextInt()) % 10 == 0 && column != 0 && column != board.length - 1 && row < 9) {
               crystalSpawned = true;
               board[column][row] = 28;
            }

            if (random.nextInt() % 8 == 0 && !hasStones && level >= 4 && level != 6 && level != 7 && row > 3 && board[column][row] < 9 && board[column][row] != level - 1 && board[column][row] != 28 && column > 1 && column < board.length - 2 && row > 1 && row < board[column].length - 2) {
               board[column][row] += 20;
               if (board[column][row] == 24 && level == 8) {
                  board[column][row] = 26;
               }

               hasStones = true;
               // Placing a stone refills countdown to 6.
               countdown = 6;
            }
         }
      }

      for (int column = 1; column < board.length; column += 2) {
         for (int row = 1; row < board[column].length; row += 2) {
            board[column][row] = Math.abs(random.nextInt()) % tileKinds;
            if (board[column][row] == 4 && level == 8) {
               board[column][row] = 7;
            }

            if (level >= 7 && !crystalSpawned && Math.abs(random.nextInt()) % 10 == 0 && column != 0 && column != board.length - 1 && row < 9) {
               crystalSpawned = true;
               board[column][row] = 28;
            }

            if (random.nextInt() % 8 == 0 && column > 1 && column < board.length - 2 && row > 1 && row < board[column].length - 2 && board[column][row] < 9 && !hasStones && level >= 4 && level != 6 && level != 7 && row > 3 && board[column][row] != level - 1 && board[column][row] != 28) {
               board[column][row] += 20;
               if (board[column][row] == 24 && level == 8) {
                  board[column][row] = 26;
               }

               hasStones = true;
               countdown = 6;
            }
         }
      }

      crystalSpawned = false;
      hasStones = false;

      // The flags are rebuilt from the finished board. A value of 28 counts as the crystal ball
      // and 20 to 27 as stones. Bonus values of 60 and above count as neither.
      for (int column = 0; column < board.length; column++) {
         for (int row = 0; row < board[column].length; row++) {
            if (board[column][row] == 28) {
               crystalSpawned = true;
            } else if (board[column][row] > 19 && board[column][row] < 28) {
               hasStones = true;
            }
         }
      }

      // from level 7 on the board always holds a crystal ball and a stone
      if (level >= 7 && !crystalSpawned) {
         board[3][3] = 28;
         crystalSpawned = true;
      }

      if (level >= 7 && !hasStones) {
         // If the crystal ball already sits at [3][5], the stone goes to [3][3] instead, so one
         // cell is never overwritten by the other.
         if (board[3][5] != 28) {
            board[3][5] = 23;
         } else {
            board[3][3] = 23;
         }

         hasStones = true;
      }

      // The whole board is regenerated, by recursion, for as long as hasMatch() returns
      // true. Each retry resets the counters at the top.
      if (hasMatch()) {
         generateBoard();
      }
   }

   public final boolean removeTiles(int tileType) {
      boolean removed = false;

      // cellOwners must be at least as large as the board, 7 by 12. Cells that do not match keep
      // whatever value cellOwners already held.
      for (int column = 0; column < board.length; column++) {
         for (int row = 0; row < board[column].length; row++) {
            if (board[column][row] == tileType) {
               cellOwners[column][row] = board[column][row];
               // 9 marks a cleared cell. The old value stays in cellOwners at the same
               // coordinates.
               board[column][row] = 9;
               removed = true;
            }
         }
      }

      return removed;
   }


    // Handles key input for the current screen: menus, name entry, level select and the in-game board.
    public final void keyPressed(int keyCode) {
        // The key code is held in pressedKey for the whole dispatch and cleared at the end. The
        // early returns on screens 11 and 1 skip that clearing and leave the key code in place.
        this.pressedKey = keyCode;
        // Keys '1' and '7' move memoryTotal and keys '3' and '9' move scrollY by 50 on every screen,
        // before the per-screen handling runs.
        if (this.pressedKey == KEY_NUM1) {
            this.memoryTotal -= 50L;
        }

        if (this.pressedKey == KEY_NUM7) {
            this.memoryTotal += 50L;
        }

        if (this.pressedKey == KEY_NUM3) {
            scrollY -= 50;
        }

        if (this.pressedKey == KEY_NUM9) {
            scrollY += 50;
        }

        if (screenId == 10) {
            if (askMusic) {
                if (this.pressedKey == -6) {
                    askMusic = false;
                    audioReady = true;
                    volumeLevel = 11;
                    if (volumeControl != null) {
                        // Left soft key turns music on. volumeLevel 11 gives 11/11*35+1 = 36.
                        volumeControl.setLevel(volumeLevel / 11 * volumeStep + 1);
                    }
                } else if (this.pressedKey == -7) {
                    askMusic = false;
                    audioReady = false;
                    volumeLevel = 44;
                    if (volumeControl != null) {
                        // Right soft key leaves music off. volumeLevel 44 gives 44/11*35+1 = 141.
                        volumeControl.setLevel(volumeLevel / 11 * volumeStep + 1);
                    }
                }
            } else if (this.pressedKey == -6) {
                screenId = 11;
                if (soundOn) {
                    screenId = 5;
                }

                sceneFrame = 0;
                textScrollY = 123;
            }
        } else if (screenId == 21) {
            if (this.pressedKey == -6) {
                screenId = 5;
                if (soundOn) {
                    sceneFrame = 0;
                    musicTrack = 2;
                    GameData.playMusic();
                }

                score = 0;
                sceneFrame = 0;
                playerName.delete(0, playerName.length());
            }
        } else if (screenId == 19) {
            if (this.pressedKey == -6) {
                screenId = 21;
                if (soundOn) {
                    sceneFrame = 0;
                    musicTrack = 7;
                    GameData.playMusic();
                }

                enteringName = false;

                // The name is padded with spaces to exactly six characters before it is stored, so
                // an empty name becomes six spaces.
                while (playerName.length() < 6) {
                    playerName.append(' ');
                }

                // With a save record, it is loaded before updateHighScores and saveRecord so they work on
                // the stored data. Without one, level starts at 1.
                if (this.hasSaveData()) {
                    this.loadRecord();
                    this.updateHighScores();
                    this.saveRecord();
                } else {
                    level = 1;
                    this.updateHighScores();
                    this.saveRecord();
                }
            } else if (this.pressedKey != -2 && this.pressedKey != KEY_NUM8) {
                if (this.pressedKey != -1 && this.pressedKey != KEY_NUM2) {
                    if (this.pressedKey != -3 && this.pressedKey != KEY_NUM4) {
                        if (this.pressedKey != -4 && this.pressedKey != KEY_NUM6) {
                            if (this.pressedKey == -5 || this.pressedKey == KEY_NUM5) {
                                // letters A..Z on a 9-wide grid; the cell after Z deletes the last letter
                                if (playerName.length() < 6 && keyCursorX / 18 + keyCursorY / 18 * 9 + 65 != 91) {
                                    // Example: keyCursorX 36 and keyCursorY 18 give 2 + 9 + 65 = 76,
                                    // which is 'L'.
                                    playerName.append((char) (keyCursorX / 18 + keyCursorY / 18 * 9 + 65));
                                }

                                // The delete cell does nothing on an empty name.
                                if (keyCursorX / 18 + keyCursorY / 18 * 9 + 65 == 91 && playerName.length() > 0) {
                                    playerName.delete(playerName.length() - 1, playerName.length());
                                }
                            }
                        } else if (keyCursorX < 144) {
                            keyCursorX += 18;
                        }
                    } else if (keyCursorX > 0) {
                        keyCursorX -= 18;
                    }
                } else if (keyCursorY > 0) {
                    keyCursorY -= 18;
                }
            } else if (keyCursorY < 36) {
                keyCursorY += 18;
            }
        } else if (screenId == 16) {
            if (this.pressedKey != -2 && this.pressedKey != KEY_NUM8) {
                if (this.pressedKey != -1 && this.pressedKey != KEY_NUM2) {
                    if (this.pressedKey != -3 && this.pressedKey != KEY_NUM4) {
                        if (this.pressedKey != -4 && this.pressedKey != KEY_NUM6) {
                            if (this.pressedKey != -5 && this.pressedKey != KEY_NUM5 && this.pressedKey != -6) {
                                if (this.pressedKey == -7) {
                                    screenId = 5;
                                    if (soundOn) {
                                        sceneFrame = 0;
                                        musicTrack = 2;
                                        GameData.playMusic();
                                    }

                                    stageCursor = 0;
                                }
                            } else {
                                challengeMode = false;
                                firstIntro = true;

                                // A new level always starts from the default wave offsets.
                                for (int i = 0; i < waveOffsets.length; ++i) {
                                    waveOffsets[i] = defaultWaveOffsets[i];
                                }

                                // Grid cell 0 starts level 1.
                                level = (byte) (stageCursor + 1);
                                screenId = 1;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 8;
                                    GameData.playMusic();
                                }
                            }
                        } else if (stageCursor < 8 && stageCursor + 1 <= level) {
                            ++stageCursor;
                        }
                    } else if (stageCursor > 0) {
                        --stageCursor;
                    }
                } else if (stageCursor > 2) {
                    stageCursor -= 3;
                }
            } else if (stageCursor < 6 && stageCursor + 3 <= level) {
                stageCursor += 3;
            }
        } else if (screenId == 15) {
            if (this.pressedKey == -7) {
                sceneFrame = 0;
                screenId = 1;
                if (soundOn) {
                    // Images are loaded only when soundOn is set. A failed load is swallowed and
                    // leaves the slot null.
                    this.releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);

                    try {
                        if (GameData.spriteImages[22] == null) {
                            GameData.spriteImages[22] = Image.createImage("/22.png");
                        }
                    } catch (Exception e) {
                    }

                    loadImage(portraitImage);
                }
            }
        } else if (screenId == 12) {
            // The result screen advances only once dialogEnd frames have passed, and
            // only in stageWon.
            if (this.pressedKey == -6 && sceneFrame >= dialogEnd && stageWon) {
                screenId = 1;
                if (soundOn) {
                    sceneFrame = 0;
                    musicTrack = 8;
                    GameData.playMusic();
                }

                firstIntro = true;

                for (int i = 0; i < waveOffsets.length; ++i) {
                    waveOffsets[i] = defaultWaveOffsets[i];
                }

                sceneFrame = 0;
                stageWon = false;
                ++level;

                // savedLevel keeps the new level because loadRecord overwrites level. The save is
                // rewritten only when the new level is higher than the stored one, and level is
                // then restored so play continues from the new value.
                byte savedLevel = level;

                if (this.hasSaveData()) {
                    this.loadRecord();
                    if (level < savedLevel) {
                        level = savedLevel;
                        this.saveRecord();
                    }
                } else {
                    this.saveRecord();
                }

                level = savedLevel;
            }
        } else if (screenId == 8) {
            if (this.pressedKey != -2 && this.pressedKey != KEY_NUM8) {
                if (this.pressedKey != -1 && this.pressedKey != KEY_NUM2) {
                    if (this.pressedKey == -7) {
                        if (!gameStarted) {
                            screenId = 5;
                            if (soundOn) {
                                sceneFrame = 0;
                                musicTrack = 2;
                                GameData.playMusic();
                            }
                        } else {
                            screenId = 20;
                            if (soundOn) {
                                sceneFrame = 0;
                                musicTrack = 11;
                                GameData.playMusic();
                            }
                        }

                        helpScroll = 0;
                    }
                } else if (helpScroll != 0) {
                    // helpScroll 0 is the top, so up does nothing there. Each step is lineHeight
                    // (18).
                    helpScroll += lineHeight;
                }
            } else if (helpScroll >= -450) {
                helpScroll -= lineHeight;
            }
        } else if (screenId == 9) {
            if (this.pressedKey != -2 && this.pressedKey != KEY_NUM8) {
                if (this.pressedKey != -1 && this.pressedKey != KEY_NUM2) {
                    if (this.pressedKey == -7) {
                        if (!gameStarted) {
                            screenId = 5;
                            if (soundOn) {
                                sceneFrame = 0;
                                musicTrack = 2;
                                GameData.playMusic();
                            }
                        } else {
                            screenId = 20;
                            if (soundOn) {
                                sceneFrame = 0;
                                musicTrack = 11;
                                GameData.playMusic();
                            }
                        }

                        aboutScroll = 0;
                    }
                } else if (aboutScroll != 0) {
                    aboutScroll += lineHeight;
                }
            } else if (aboutScroll >= -162 + 4 * lineHeight) {
                aboutScroll -= lineHeight;
            }
        } else if (screenId == 7) {
            if (this.pressedKey != -2 && this.pressedKey != KEY_NUM8) {
                if (this.pressedKey != -1 && this.pressedKey != KEY_NUM2) {
                    if (this.pressedKey == -7) {
                        if (!gameStarted) {
                            screenId = 5;
                            if (soundOn) {
                                sceneFrame = 0;
                                musicTrack = 2;
                                GameData.playMusic();
                            }
                        } else {
                            screenId = 20;
                            if (soundOn) {
                                sceneFrame = 0;
                                musicTrack = 11;
                                GameData.playMusic();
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
                        volumeControl.setLevel((4 - volumeLevel / 11) * volumeStep + 1);
                    }

                    audioReady = true;
                }
            } else {
                if (volumeLevel < 44) {
                    volumeLevel += 11;
                }

                if (volumeControl != null) {
                    volumeControl.setLevel((4 - volumeLevel / 11) * volumeStep + 1);
                }
            }
        } else if (screenId == 11) {
            if (this.pressedKey == -7) {
                // Right soft key first ends the cutscene and reloads its images. The screen stays
                // 11.
                if (cutsceneActive) {
                    cutsceneActive = false;
                    sceneFrame = 0;
                    if (soundOn) {
                        backgroundImage = null;
                        overlayImage = null;
                        this.releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);

                        try {
                            if (GameData.spriteImages[17] == null) {
                                GameData.spriteImages[17] = Image.createImage("/17.png");
                            }

                            if (GameData.spriteImages[22] == null) {
                                GameData.spriteImages[22] = Image.createImage("/22.png");
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    return;
                }

                // A second right soft key while the credits show returns to the main menu. It
                // clears pressedKey itself because it returns early.
                if (creditsMode) {
                    screenId = 5;
                    if (soundOn) {
                        sceneFrame = 0;
                        musicTrack = 2;
                        GameData.playMusic();
                    }

                    sceneFrame = 0;
                    this.pressedKey = 0;
                    creditsMode = false;
                    stageWon = false;
                    return;
                }

                // The first right soft key in stageWon only arms creditsMode and reloads images.
                // The screen does not change yet.
                if (stageWon) {
                    creditsMode = true;
                    creditsActor.moveTo(0, 0);
                    sceneFrame = 0;
                    if (soundOn) {
                        backgroundImage = null;
                        overlayImage = null;
                        this.releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);

                        try {
                            if (GameData.spriteImages[7] == null) {
                                GameData.spriteImages[7] = Image.createImage("/7.png");
                            }

                            if (GameData.spriteImages[17] == null) {
                                GameData.spriteImages[17] = Image.createImage("/17.png");
                            }

                            if (GameData.spriteImages[22] == null) {
                                GameData.spriteImages[22] = Image.createImage("/22.png");
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (!dialogueDone) {
                    dialogueDone = true;
                    introScrolling = false;
                    sceneFrame = 0;
                } else {
                    screenId = 5;
                    if (soundOn) {
                        sceneFrame = 0;
                        musicTrack = 2;
                        GameData.playMusic();
                    }

                    sceneFrame = 0;
                }
            }
        } else if (screenId == 20) {
            if (this.pressedKey != -3 && this.pressedKey != KEY_NUM4) {
                if (this.pressedKey != -4 && this.pressedKey != KEY_NUM6) {
                    if (this.pressedKey == -7) {
                        screenId = 1;
                        if (soundOn) {
                            sceneFrame = 0;
                            musicTrack = 9;
                            GameData.playMusic();
                        }

                        gameStarted = false;
                    } else if (this.pressedKey == KEY_NUM5 || this.pressedKey == -5 || this.pressedKey == -6) {
                        switch (menuCursor) {
                            case 0:
                                screenId = 1;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 9;
                                    GameData.playMusic();
                                }

                                gameStarted = false;
                                break;
                            case 2:
                                screenId = 8;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 3;
                                    GameData.playMusic();
                                }
                                break;
                            case 3:
                                screenId = 5;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 2;
                                    GameData.playMusic();
                                }

                                gameStarted = false;
                                break;
                            case 5:
                                screenId = 7;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 5;
                                    GameData.playMusic();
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
            if (this.pressedKey != -3 && this.pressedKey != KEY_NUM4) {
                if (this.pressedKey != -4 && this.pressedKey != KEY_NUM6) {
                    if (this.pressedKey == KEY_NUM5 || this.pressedKey == -5 || this.pressedKey == -6) {
                        switch (mainMenuIndex) {
                            case 0:
                                screenId = 17;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 1;
                                    GameData.playMusic();
                                }

                                this.initOffsetTables();
                                break;
                            case 1:
                                screenId = 16;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 6;
                                    GameData.playMusic();
                                }

                                this.initOffsetTables();
                                // With a save record, the stored level is lowered by one so it
                                // counts unlocked cells beyond the first, except at 9. With no
                                // save, only cell 0 is open.
                                if (this.hasSaveData()) {
                                    this.loadRecord();
                                    if (level != 9) {
                                        --level;
                                    }
                                } else {
                                    level = 0;
                                }

                                // The start cell is lastStage - 1 when lastStage is set, 0
                                // after the last level, and otherwise the highest unlocked cell.
                                // With level 0, stageCursor keeps its old value.
                                if (lastStage != -1) {
                                    stageCursor = (byte) (lastStage - 1);
                                } else if (level == 9) {
                                    stageCursor = 0;
                                } else if (level != 0) {
                                    stageCursor = level;
                                }
                                break;
                            case 2:
                                screenId = 8;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 3;
                                    GameData.playMusic();
                                }
                                break;
                            case 3:
                                exitConfirm = true;
                                break;
                            case 4:
                                screenId = 9;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 4;
                                    GameData.playMusic();
                                }
                                break;
                            case 5:
                                screenId = 7;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 5;
                                    GameData.playMusic();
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
            if (this.pressedKey != -3 && this.pressedKey != KEY_NUM4) {
                if (this.pressedKey == -7) {
                    screenId = 17;
                    if (soundOn) {
                        sceneFrame = 0;
                        musicTrack = 1;
                        GameData.playMusic();
                    }
                } else if (this.pressedKey != -4 && this.pressedKey != KEY_NUM6) {
                    if (this.pressedKey == KEY_NUM5 || this.pressedKey == -5 || this.pressedKey == -6) {
                        challengeMode = true;
                        stagePhase = 0;
                        countdown = 6;
                        comboCount = 0;
                        rotatingTrio = false;
                        rotatingRing = false;
                        clearing = false;
                        refilling = false;
                        gameOver = false;
                        stageWon = false;
                        enemyFrozen = false;
                        freezeTimer = 0;
                        stageFlag = false;
                        specialTilesLeft = false;
                        crystalSpawned = false;
                        boardEntering = true;

                        // Each row belongs to one of the eight characters and holds the portraitImage,
                        // the heroPortrait and the column moved to the front. Rows are read with
                        // charSelection, which is 0..7.
                        byte[][] charTable = {{7, 12, 6}, {9, 18, 5}, {11, 15, 7}, {10, 9, 3}, {4, 3, 2}, {6, 21, 0}, {5, 6, 4}, {8, 0, 1}};
                        allowRotate = false;
                        portraitImage = charTable[charSelection][0];
                        heroPortrait = charTable[charSelection][1];
                        tileKinds = 4;
                        // A new game clears every play flag and fills the board before the
                        // character's data is applied.
                        this.generateBoard();
                        challengerX = 165;
                        challengerY = 203;

                        // swap the chosen character's column into the first slot of every group of ten
                        for (int row = 0; row < GameData.tileFrames.length / 10; ++row) {
                            int savedX = GameData.tileFrames[row * 10 + charTable[charSelection][2]][0];
                            int savedY = GameData.tileFrames[row * 10 + charTable[charSelection][2]][1];
                            GameData.tileFrames[row * 10 + charTable[charSelection][2]][0] = GameData.tileFrames[row * 10][0];
                            GameData.tileFrames[row * 10 + charTable[charSelection][2]][1] = GameData.tileFrames[row * 10][1];
                            GameData.tileFrames[row * 10][0] = savedX;
                            GameData.tileFrames[row * 10][1] = savedY;
                        }

                        for (int row = 0; row < GameData.unitFrames.length / 10; ++row) {
                            int savedX = GameData.unitFrames[row * 10 + charTable[charSelection][2]][0];
                            int savedY = GameData.unitFrames[row * 10 + charTable[charSelection][2]][1];
                            GameData.unitFrames[row * 10 + charTable[charSelection][2]][0] = GameData.unitFrames[row * 10][0];
                            GameData.unitFrames[row * 10 + charTable[charSelection][2]][1] = GameData.unitFrames[row * 10][1];
                            GameData.unitFrames[row * 10][0] = savedX;
                            GameData.unitFrames[row * 10][1] = savedY;
                        }

                        portraitActor.setAnimation(heroPortrait);
                        portraitActor.nextFrame();
                        portraitActor.nextFrame();
                        portraitActor.nextFrame();
                        progressX = -100;

                        screenId = 1;
                        if (soundOn) {
                            sceneFrame = 0;
                            musicTrack = 9;
                            GameData.playMusic();
                            loadImage(55);
                            loadImage(56);
                        }

                        firstIntro = false;
                        showStory = false;

                        for (int i = 0; i < waveOffsets.length; ++i) {
                            waveOffsets[i] = defaultWaveOffsets[i];
                        }

                        level = 1;
                        // charSelection is reset only after charTable has been read for this game.
                        charSelection = 0;
                        score = 0;
                        this.generateBoard();
                    }
                } else if (charSelection < 7) {
                    ++charSelection;
                }
            } else if (charSelection > 0) {
                --charSelection;
            }
        } else if (screenId == 17) {
            if (this.pressedKey != -3 && this.pressedKey != KEY_NUM4) {
                if (this.pressedKey != -4 && this.pressedKey != KEY_NUM6) {
                    if (this.pressedKey == -7) {
                        screenId = 5;
                        if (soundOn) {
                            sceneFrame = 0;
                            musicTrack = 2;
                            GameData.playMusic();
                        }
                    } else if (this.pressedKey == KEY_NUM5 || this.pressedKey == -5 || this.pressedKey == -6) {
                        // The three items are level 1 from the start, character select, and the
                        // score table.
                        switch (modeCursor) {
                            case 0:
                                screenId = 1;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 8;
                                    GameData.playMusic();
                                }

                                firstIntro = true;

                                for (int i = 0; i < waveOffsets.length; ++i) {
                                    waveOffsets[i] = defaultWaveOffsets[i];
                                }

                                level = 1;
                                challengeMode = false;
                                this.initOffsetTables();
                                break;
                            case 1:
                                screenId = 18;
                                allowRotate = false;
                                this.initOffsetTables();
                                break;
                            case 2:
                                score = 0;
                                screenId = 21;
                                if (soundOn) {
                                    sceneFrame = 0;
                                    musicTrack = 7;
                                    GameData.playMusic();
                                }

                                // The score table shows stored data when a save exists. score is
                                // cleared first.
                                if (this.hasSaveData()) {
                                    this.loadRecord();
                                }

                                this.updateHighScores();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (modeCursor < 2) {
                    ++modeCursor;
                }
            } else if (modeCursor > 0) {
                --modeCursor;
            }
        } else if (screenId == 50) {
            if (this.pressedKey == -7) {
                // Right soft key leaves the hold screen for the screen that opened it. currentTime
                // is put back to its value on entry, so time spent here is not counted.
                screenId = pausedScreenId;
                currentTime = pausedTime;
            }
        } else if (screenId == 1) {
            if (firstIntro) {
                // The intro can be skipped only after more than 3 frames. Level 1 first goes to
                // screen 15.
                if (this.pressedKey == -7 && sceneFrame > 3) {
                    sceneFrame = 0;
                    firstIntro = false;
                    showStory = true;
                    if (level == 1) {
                        screenId = 15;
                        if (soundOn) {
                            this.releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);
                            loadImage(28);

                            try {
                                if (GameData.spriteImages[12] == null) {
                                    GameData.spriteImages[12] = Image.createImage("/12.png");
                                }
                            } catch (Exception e) {
                            }
                        }

                        sceneFrame = 0;
                        return;
                    }

                    if (soundOn) {
                        this.releaseImages(99, 99, 99, 99, 99, 49, 49, 49, 49, 49);
                        loadImage(portraitImage);

                        try {
                            if (GameData.spriteImages[22] == null) {
                                GameData.spriteImages[22] = Image.createImage("/22.png");
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
                return;
            }

            if (showStory) {
                if (this.pressedKey == -7) {
                    sceneFrame = 0;
                    showStory = false;
                    if (soundOn) {
                        musicTrack = 9;
                        sceneFrame = 0;
                        GameData.playMusic();
                    }
                }
                return;
            }

            // Left soft key opens the pause menu only when nothing is in progress. The key is
            // consumed either way.
            if (this.pressedKey == -6 && !gameOver) {
                if (!rotatingRing && !rotatingTrio && !clearing && !refilling && boardSettled && !gameOver && !boardEntering && !stageWon) {
                    screenId = 20;
                    if (soundOn) {
                        sceneFrame = 0;
                        musicTrack = 11;
                        GameData.playMusic();
                    }
                }
                return;
            }

            if (this.pressedKey == -7 && !gameOver) {
                // Right soft key during play opens the hold screen and remembers this screen and
                // the current time.
                pausedScreenId = screenId;
                screenId = 50;
                pausedTime = currentTime;
                return;
            }

            // After game over, input is accepted only once more than 20 frames have passed. Left
            // soft key goes to the main menu and right soft key restarts the level. Both reset the
            // board state below.
            if (sceneFrame > 20 && gameOver && (this.pressedKey == -6 || this.pressedKey == -7)) {
                if (this.pressedKey == -6) {
                    screenId = 5;
                    if (soundOn) {
                        sceneFrame = 0;
                        musicTrack = 2;
                        GameData.playMusic();
                    }
                } else {
                    firstIntro = true;
                    if (soundOn) {
                        sceneFrame = 0;
                        musicTrack = 8;
                        GameData.playMusic();
                    }

                    for (int i = 0; i < waveOffsets.length; ++i) {
                        waveOffsets[i] = defaultWaveOffsets[i];
                    }
                }

                sceneFrame = 0;
                gameOver = false;
                countdown = 6;
                hasStones = false;
                shakeOffset = 0;
                this.cursorX = 0;
                this.cursorY = 2;
                chainPending = false;
                rotateReverse = false;
                trioCells[0][0] = 0;
                trioCells[0][1] = 0;
                trioCells[0][2] = 1;
                trioCells[1][0] = 1;
                trioCells[1][1] = 1;
                trioCells[1][2] = 3;
                trioCells[2][0] = 0;
                trioCells[2][1] = 2;
                trioCells[2][2] = 2;
            }

            // While a trio turn, ring turn, clear, refill, game over, stage win or board entry is
            // under way, the board ignores input.
            if (rotatingTrio || rotatingRing || clearing || refilling || gameOver || stageWon || boardEntering) {
                return;
            }

            if (comboCount != 0) {
                comboCount = 0;
            }

            // The cursor moves in a 6 by 9 grid: cursorX 0..120 in steps of 24 and cursorY 2..114
            // in steps of 14. trioCells are shifted by amounts that depend on rotateReverse, because
            // the trio's shape differs between the two poses.
            if (!chainPending) {
                int oldCursorX = this.cursorX;
                int oldCursorY = this.cursorY;
                if (this.pressedKey == -1 || this.pressedKey == KEY_NUM2) {
                    if (this.cursorY > 2) {
                        this.cursorY -= 14;
                        if (rotateReverse) {
                            trioCells[0][1] -= 2;
                            --trioCells[2][0];
                            --trioCells[2][1];
                        } else {
                            trioCells[1][1] -= 2;
                            ++trioCells[2][0];
                            --trioCells[2][1];
                        }
                    }
                } else if (this.pressedKey == -2 || this.pressedKey == KEY_NUM8) {
                    if (this.cursorY < 114) {
                        this.cursorY += 14;
                        if (rotateReverse) {
                            trioCells[1][1] += 2;
                            --trioCells[2][0];
                            ++trioCells[2][1];
                        } else {
                            trioCells[0][1] += 2;
                            ++trioCells[2][0];
                            ++trioCells[2][1];
                        }
                    }
                } else if ((this.pressedKey == -3 || this.pressedKey == KEY_NUM4) && this.cursorX > 0) {
                    this.cursorX -= 24;
                    if (rotateReverse) {
                        --trioCells[0][0];
                        --trioCells[0][1];
                        --trioCells[1][0];
                        ++trioCells[1][1];
                        trioCells[2][0] -= 2;
                    } else {
                        --trioCells[0][0];
                        ++trioCells[0][1];
                        --trioCells[1][0];
                        --trioCells[1][1];
                    }
                } else if ((this.pressedKey == -4 || this.pressedKey == KEY_NUM6) && this.cursorX < 120) {
                    this.cursorX += 24;
                    if (rotateReverse) {
                        ++trioCells[0][0];
                        --trioCells[0][1];
                        ++trioCells[1][0];
                        ++trioCells[1][1];
                    } else {
                        ++trioCells[0][0];
                        ++trioCells[0][1];
                        ++trioCells[1][0];
                        --trioCells[1][1];
                        trioCells[2][0] += 2;
                    }
                } else if ((this.pressedKey == KEY_NUM5 || this.pressedKey == -5) && board[trioCells[0][0]][trioCells[0][1]] != 38 && board[trioCells[1][0]][trioCells[1][1]] != 38 && board[trioCells[2][0]][trioCells[2][1]] != 38) {
                    if (!rotatingTrio) {
                        if (countdown > 0) {
                            --countdown;
                        }

                        rotatingTrio = true;
                        ++this.cellMode;
                    }

                    // If any covered cell holds value 28, the target is found.
                    if (board[trioCells[0][0]][trioCells[0][1]] == 28 || board[trioCells[1][0]][trioCells[1][1]] == 28 || board[trioCells[2][0]][trioCells[2][1]] == 28) {
                        trioHasCrystal = true;
                    }
                }

                // every step of the cursor flips the trio's orientation
                if (oldCursorX != this.cursorX || oldCursorY != this.cursorY) {
                    if (rotateReverse) {
                        rotateReverse = false;
                    } else {
                        rotateReverse = true;
                    }
                }
            }

            // Key '0' turns the ring around the crystal ball. It needs ringAvailable, with ringY in
            // 0..86 and ringX in 0..96.
            if (ringAvailable && this.pressedKey == KEY_NUM0 && this.ringY >= 0 && this.ringY <= 86 && this.ringX >= 0 && this.ringX <= 96 && !rotatingRing) {
                rotatingRing = true;
                if (countdown > 0) {
                    --countdown;
                }
            }
        }

        this.pressedKey = 0;
    }


    public final void keyReleased(int keyCode) {
    }

/**
 * Whether three neighbouring triangles of one colour already match somewhere on the board.
 */
public final boolean hasMatch() {
  // Each triple is two cells two rows apart in one column plus the cell between them in the
  // neighbouring column. It counts as a match when all three normalized values are equal.
  int savedFirst;
  int savedMiddle;
  int savedLast;

  // Even columns, neighbour in the next column
  for (int col = 0; col < 5; col += 2) {
    // row + 2 reaches 10 here, and col reaches 6 in the third scan, so board needs at least 7
    // columns and 11 rows.
    for (int row = 0; row < 9; row += 2) {
      // The three cells are normalized in place, so their raw values are saved first and written
      // back on every path out of this iteration.
      savedFirst = board[col][row];
      savedMiddle = board[col + 1][row + 1];
      savedLast = board[col][row + 2];

      // Normalize the values to base colours
      if (board[col][row] > 59) board[col][row] -= 60;
      else if (board[col][row] > 19) board[col][row] -= 20;

      if (board[col + 1][row + 1] > 59) board[col + 1][row + 1] -= 60;
      else if (board[col + 1][row + 1] > 19) board[col + 1][row + 1] -= 20;

      if (board[col][row + 2] > 59) board[col][row + 2] -= 60;
      else if (board[col][row + 2] > 19) board[col][row + 2] -= 20;

      // After normalization 65 and 25 both read as 5, so they count as the same colour.
      if (board[col][row] == board[col + 1][row + 1] &&
          board[col][row + 2] == board[col + 1][row + 1]) {
        // Restore before returning so the caller gets board back unchanged, even when a match
        // is found.
        board[col][row] = savedFirst;
        board[col + 1][row + 1] = savedMiddle;
        board[col][row + 2] = savedLast;
        return true;
      }

      // Restore the original values
      board[col][row] = savedFirst;
      board[col + 1][row + 1] = savedMiddle;
      board[col][row + 2] = savedLast;
    }
  }

  // Odd columns, neighbour in the previous column
  for (int col = 1; col < 6; col += 2) {
    // Odd columns are offset by one, so their triples start at row 1 and end at row 9.
    for (int row = 1; row < 8; row += 2) {
      savedFirst = board[col][row];
      savedMiddle = board[col - 1][row + 1];
      savedLast = board[col][row + 2];

      if (board[col][row] > 59) board[col][row] -= 60;
      else if (board[col][row] > 19) board[col][row] -= 20;

      if (board[col - 1][row + 1] > 59) board[col - 1][row + 1] -= 60;
      else if (board[col - 1][row + 1] > 19) board[col - 1][row + 1] -= 20;

      if (board[col][row + 2] > 59) board[col][row + 2] -= 60;
      else if (board[col][row + 2] > 19) board[col][row + 2] -= 20;

      if (board[col][row] == board[col - 1][row + 1] &&
          board[col][row + 2] == board[col - 1][row + 1]) {
        board[col][row] = savedFirst;
        board[col - 1][row + 1] = savedMiddle;
        board[col][row + 2] = savedLast;
        return true;
      }

      board[col][row] = savedFirst;
      board[col - 1][row + 1] = savedMiddle;
      board[col][row + 2] = savedLast;
    }
  }

  // Even columns, neighbour in the previous column
  for (int col = 2; col < 7; col += 2) {
    for (int row = 0; row < 9; row += 2) {
      savedFirst = board[col][row];
      savedMiddle = board[col - 1][row + 1];
      savedLast = board[col][row + 2];

      if (board[col][row] > 59) board[col][row] -= 60;
      else if (board[col][row] > 19) board[col][row] -= 20;

      if (board[col - 1][row + 1] > 59) board[col - 1][row + 1] -= 60;
      else if (board[col - 1][row + 1] > 19) board[col - 1][row + 1] -= 20;

      if (board[col][row + 2] > 59) board[col][row + 2] -= 60;
      else if (board[col][row + 2] > 19) board[col][row + 2] -= 20;

      if (board[col][row] == board[col - 1][row + 1] &&
          board[col][row + 2] == board[col - 1][row + 1]) {
        board[col][row] = savedFirst;
        board[col - 1][row + 1] = savedMiddle;
        board[col][row + 2] = savedLast;
        return true;
      }

      board[col][row] = savedFirst;
      board[col - 1][row + 1] = savedMiddle;
      board[col][row + 2] = savedLast;
    }
  }

  // Odd columns, neighbour in the next column
  for (int col = 1; col < 6; col += 2) {
    for (int row = 1; row < 8; row += 2) {
      savedFirst = board[col][row];
      savedMiddle = board[col + 1][row + 1];
      savedLast = board[col][row + 2];

      if (board[col][row] > 59) board[col][row] -= 60;
      else if (board[col][row] > 19) board[col][row] -= 20;

      if (board[col + 1][row + 1] > 59) board[col + 1][row + 1] -= 60;
      else if (board[col + 1][row + 1] > 19) board[col + 1][row + 1] -= 20;

      if (board[col][row + 2] > 59) board[col][row + 2] -= 60;
      else if (board[col][row + 2] > 19) board[col][row + 2] -= 20;

      // Comparing first with last, not last with middle, gives the same result, since first is
      // also tested against middle.
      if (board[col][row] == board[col + 1][row + 1] &&
          board[col][row] == board[col][row + 2]) {
        board[col][row] = savedFirst;
        board[col + 1][row + 1] = savedMiddle;
        board[col][row + 2] = savedLast;
        return true;
      }

      board[col][row] = savedFirst;
      board[col + 1][row + 1] = savedMiddle;
      board[col][row + 2] = savedLast;
    }
  }

  // Reached only when no triple in any of the four scans matched. Every cell has been restored.
  return false;
}

    /**
     * Clears every unit triangle of three same-coloured cells (the triangles of hasMatch).
     * During a trio turn only the 120 and 240 degree poses are tried: the first that matches is
     * kept and ends the turn, otherwise the values are turned back.
     */
    public final void checkMatches() {
        if (clearing || showClears || clearsPending) {
            return;
        }
        if (rotatingTrio) {
            // drawTrioRotated shows one step (slot 0 to 1, 1 to 2, 2 to 0) at 120 degrees and two at
            // 240, in both rotateReverse poses.
            int turns = rotateStep == animFrames ? 1 : rotateStep == 3 * animFrames ? 2 : 0;
            if (turns == 0) {
                return;
            }
            turnTrio(turns);
            if (clearMatches()) {
                rotatingTrio = false;
                rotateStep = 0;
            } else {
                turnTrio(3 - turns);
            }
            return;
        }
        clearMatches();
    }

    // Turns the trio's values one step per turn: slot 0 to 1, 1 to 2, 2 to 0.
    private void turnTrio(int turns) {
        for (; turns > 0; turns--) {
            int last = board[trioCells[2][0]][trioCells[2][1]];
            board[trioCells[2][0]][trioCells[2][1]] = board[trioCells[1][0]][trioCells[1][1]];
            board[trioCells[1][0]][trioCells[1][1]] = board[trioCells[0][0]][trioCells[0][1]];
            board[trioCells[0][0]][trioCells[0][1]] = last;
        }
    }

    // Colour a cell matches by, normalised as in hasMatch (40..47 match only their own
    // value); -1 for -1, gaps, falling tiles, the crystal ball (28) and bombs (38).
    private static int matchColour(int v) {
        if (v == 28 || v == 38) {
            return -1;
        }
        int n = v > 59 ? v - 60 : v > 19 ? v - 20 : v;
        return n >= 0 && n <= 8 || n >= 20 && n <= 27 ? n : -1;
    }

    // Turns every cell of a matching triangle into 9 and starts the clear; false if none matched.
    private boolean clearMatches() {
        boolean[][] hit = new boolean[7][12];
        matchedEvenDiagDown = matchedOddDiagUp = matchedEvenDiagUp = matchedHorizontal = false;
        // Two cells of column col two rows apart, plus the middle cell in column col - 1 or col + 1
        for (int col = 0; col < 7; col++) {
            for (int row = col % 2; row + 2 <= 10 - col % 2; row += 2) {
                int colour = matchColour(board[col][row]);
                if (colour < 0 || matchColour(board[col][row + 2]) != colour) {
                    continue;
                }
                for (int side = -1; side <= 1; side += 2) {
                    int mid = col + side;
                    if (mid < 0 || mid > 6 || matchColour(board[mid][row + 1]) != colour) {
                        continue;
                    }
                    hit[col][row] = hit[col][row + 2] = hit[mid][row + 1] = true;
                    // The four scans of hasMatch, in its order
                    if (col % 2 == 0 && side > 0) matchedEvenDiagDown = true;
                    else if (col % 2 == 1 && side < 0) matchedOddDiagUp = true;
                    else if (col % 2 == 0) matchedEvenDiagUp = true;
                    else matchedHorizontal = true;
                }
            }
        }
        int cleared = 0;
        boolean bonus = false;
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < board[col].length; row++) {
                if (hit[col][row]) {
                    // A cleared bonus tile (60..68) gets the special burst
                    if (board[col][row] > 59) {
                        bonus = true;
                        specialCol = (byte) col;
                        specialRow = (byte) row;
                    }
                    cellOwners[col][row] = board[col][row];
                    board[col][row] = 9;
                    cleared++;
                }
            }
        }
        if (cleared == 0) {
            return false;
        }
        // Every triangle has a cell in an odd column, whose burst needs clearCenter
        clearing = computeDrops = showClears = clearsPending = clearCenter = true;
        clearPhase = clearFrame = 0;
        clearCount = (byte) cleared;
        comboCount++;
        // comboLevel is the chain length; above 3 the knockback timeline restarts
        comboLevel = comboCount;
        lastComboTime = stageStartTime = currentTime;
        score = Math.min(999999, score + cleared * 10 * comboCount);
        if (bonus) {
            specialKind = 2;
        }
        if (!challengeMode) {
            if (bonus) {
                enemyFrozen = true;
                freezeTimer = 12;
            }
            if (comboLevel > 3) {
                knockback = true;
            }
        }
        return true;
    }


  public final void drawTile(int tileId, int posX, int posY, int offX, int offY, int col, int row) {
    if(tileId < 38) {
      offX = GameData.tileFrames[tileId][0];
      offY = GameData.tileFrames[tileId][1];
    }

    // Ids 60 to 69 and ids 70 and above reuse the offsets of their base id, while ids 38 to 59
    // keep the offsets passed in. The id itself is not reduced, so ids above 59 are drawn by the
    // last branch.
    if(tileId > 69) {
      offX = GameData.tileFrames[tileId - 70][0];
      offY = GameData.tileFrames[tileId - 70][1];
    } else if(tileId > 59) {
      offX = GameData.tileFrames[tileId - 60][0];
      offY = GameData.tileFrames[tileId - 60][1];
    }

    if(tileId > 19 && tileId < 28) {
      loadImage(39);
      if(level != 5 && level != 8) {
        loadImage(39);
        canvasGraphics.setClip(posX + 4, posY + 2, 22, 25);
        canvasGraphics.drawImage(images[39], posX + 4 - offX, posY + 2 - offY, Graphics.LEFT | Graphics.TOP);
        // Drawing has a side effect here. With countdown at 0 and no blocking flag set, the cell in
        // board becomes 38, which the next redraw shows as the frame cut from image 50.
        if(countdown == 0 && !rotatingRing && !rotatingTrio && !clearing && !refilling && boardSettled && !gameOver && !boardEntering) {
          board[col][row] = 38;
          hasStones = false;
          stageFlag = true;
        }
      } else {
        byte[][] stoneFrames = {{44, 126}, {44, 104}, {0, 104}, {0, 82}, {0, 126}, {44, 60}, {0, 60}, {44, 82}};
        int quakeOff = 0;
        // During ticks 2 and 3 of every 4, the source shifts 22 pixels, which gives a two-frame
        // animation.
        if(currentTime % 4 >= 2) quakeOff = 22;
        canvasGraphics.setClip(posX + 4, posY + 6, 22, 22);
        canvasGraphics.drawImage(images[39], posX + 4 - stoneFrames[tileId - 20][0] - quakeOff, posY + 5 - stoneFrames[tileId - 20][1], Graphics.LEFT | Graphics.TOP);
      }

      byte[][] countdownDigits = {{0, 50, 8, 11}, {8, 50, 7, 11}, {15, 50, 8, 11}, {23, 50, 8, 11}, {31, 50, 8, 11}, {39, 50, 8, 11}, {47, 50, 8, 11}, {55, 50, 8, 11}, {63, 50, 8, 11}, {71, 50, 8, 11}};
      loadImage(39);
      // countdown indexes countdownDigits, so it must stay in 0 to 9. For example, countdown 1 copies a 7 by
      // 11 region from x 8, y 50 of image 39.
      canvasGraphics.setClip(posX + 11, posY + 11, countdownDigits[countdown][2], countdownDigits[countdown][3]);
      canvasGraphics.drawImage(images[39], posX + 11 - countdownDigits[countdown][0], posY + 11 - countdownDigits[countdown][1], Graphics.LEFT | Graphics.TOP);

    } else if(tileId == 38) {
      loadImage(50);
      canvasGraphics.setClip(posX, posY, 31, 28);
      canvasGraphics.drawImage(images[50], posX - 87, posY, Graphics.LEFT | Graphics.TOP);
    } else if(tileId > 39 && tileId < 58) {
      // Ids 50 to 57 fold onto 40 to 47 so both ranges share the 8-entry table. Only those ids
      // have a frame.
      if(tileId > 49) tileId = tileId - 10;
      loadImage(50);
      int[][] starFrames = {{66, 21}, {22, 21}, {0, 21}, {44, 0}, {44, 21}, {22, 0}, {0, 0}, {66, 0}};
      canvasGraphics.setClip(posX + 3, posY + 3, 21, 21);
      canvasGraphics.drawImage(images[50], posX + 3 - starFrames[tileId - 40][0], posY + 3 - starFrames[tileId - 40][1], Graphics.LEFT | Graphics.TOP);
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
      // The sweep and the level highlight apply only on screen 1 or once comboLevel passes 3.
      // Otherwise the screen id alone picks the image.
      if(screenId == 1 || comboLevel > 3) {
        if(comboCount > 1) {
          // The tile whose id equals level - 1 uses image 44 or 42 instead of 43 or 41.
          if(tileId == (level - 1)) {
            canvasGraphics.drawImage(images[44], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
          } else {
            loadImage(43);
            canvasGraphics.drawImage(images[43], posX - offX, posY - offY, Graphics.LEFT | Graphics.TOP);
          }
        } else {
          boolean drawPlain = true;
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
          if(((currentTime % 30) >= 0 && (currentTime % 30) < 9) && !gameOver && !stageWon) {
            int s = (int)(currentTime % 30);
            for(int j = 0; j < spread[s].length; j++) {
              // Maps a pixel position to a grid cell as column posX / 24 and row posY / 14 - 2.
              // For example, posX 48 and posY 56 give cell {2, 2}, which the sweep hits in frame
              // 3.
              if(posX / 24 == spread[s][j][0] && posY / 14 - 2 == spread[s][j][1]) {
                // Clearing drawPlain keeps the plain frame below from being drawn over the swept frame.
                drawPlain = false;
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
          if(drawPlain) {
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
        // Red and green drop by 15 per stagePhase step and reach 0 from stagePhase 17, leaving the dot pure
        // blue. For example, stagePhase 4 gives 195, 195, 255.
        canvasGraphics.setColor(Math.max(0, 255 - stagePhase * 15), Math.max(0, 255 - stagePhase * 15), 255);
        canvasGraphics.fillArc(posX + 8 + 4, posY + 6 + 5, 8, 8, 0, 360);
      } else {
        loadImage(51);
        canvasGraphics.setClip(posX + 6, posY + 5, togSrc[1][2], togSrc[1][3]);
        canvasGraphics.drawImage(images[51], posX + 6 - 18, posY + 5, Graphics.LEFT | Graphics.TOP);
        canvasGraphics.setColor(Math.max(0, 255 - stagePhase * 15), Math.max(0, 255 - stagePhase * 15), 255);
        canvasGraphics.fillArc(posX + 6 + 5, posY + 5 + 4, 10, 10, 0, 360);
      }
    }

    // Restores the full-screen clip so later drawing is not cut to this tile.
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void drawUnit(int tileId, int posX, int posY, int offX, int offY) {
    int origId = tileId;
    // Ids above 59 pick the same sprite as id - 60. origId keeps the original id so the overlay
    // still draws.
    if(tileId > 59) tileId -= 60;

    if(tileId > 19 && tileId < 28) {
      loadImage(39);
      if(level != 5 && level != 8) {
        canvasGraphics.setClip(posX + 6, posY + 2, 22, 25);
        canvasGraphics.drawImage(images[39], posX + 6 - offX, posY + 2 - offY, Graphics.LEFT | Graphics.TOP);
      } else {
        byte[][] stoneFrames = {{44, 126}, {44, 104}, {0, 104}, {0, 82}, {0, 126}, {44, 60}, {0, 60}, {44, 82}};
        int quakeOff = 0;
        if(currentTime % 4 >= 2) quakeOff = 22;
        canvasGraphics.setClip(posX + 4, posY + 6, 22, 22);
        canvasGraphics.drawImage(images[39], posX + 4 - stoneFrames[tileId - 20][0] - quakeOff, posY + 5 - stoneFrames[tileId - 20][1], Graphics.LEFT | Graphics.TOP);
      }

      byte[][] countdownDigits = {{0, 50, 8, 11}, {8, 50, 7, 11}, {15, 50, 8, 11}, {23, 50, 8, 11}, {31, 50, 8, 11}, {39, 50, 8, 11}, {47, 50, 8, 11}, {55, 50, 8, 11}, {63, 50, 8, 11}, {71, 50, 8, 11}};
      canvasGraphics.setClip(posX + 11, posY + 11, countdownDigits[countdown][2], countdownDigits[countdown][3]);
      canvasGraphics.drawImage(images[39], posX + 11 - countdownDigits[countdown][0], posY + 11 - countdownDigits[countdown][1], Graphics.LEFT | Graphics.TOP);

    } else if(tileId == 38) {
      loadImage(50);
      canvasGraphics.setClip(posX, posY, 31, 28);
      canvasGraphics.drawImage(images[50], posX - 87, posY, Graphics.LEFT | Graphics.TOP);
    } else if(tileId > 39 && tileId < 58) {
      if(tileId > 49) tileId = tileId - 10;
      int[][] starFrames = {{66, 21}, {22, 21}, {0, 21}, {44, 0}, {44, 21}, {22, 0}, {0, 0}, {66, 0}};
      loadImage(50);
      canvasGraphics.setClip(posX + 3, posY + 3, 21, 21);
      canvasGraphics.drawImage(images[50], posX + 3 - starFrames[tileId - 40][0], posY + 3 - starFrames[tileId - 40][1], Graphics.LEFT | Graphics.TOP);
    } else if(tileId == 28) {
      loadImage(40);
      canvasGraphics.setClip(posX + 3, posY + 1, 26, 25);
      canvasGraphics.drawImage(images[40], posX + 3, posY + 1, Graphics.LEFT | Graphics.TOP);
    } else {
      canvasGraphics.setClip(posX, posY, 38, 34);
      if(tileId == (level - 1) && screenId != 15) {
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

    if(origId > 59) {
      int[][] togSrc = {{0, 0, 18, 19}, {18, 0, 25, 25}};
      if(currentTime % 6 > 2) {
        loadImage(51);
        canvasGraphics.setClip(posX + 8, posY + 6, togSrc[0][2], togSrc[0][3]);
        canvasGraphics.drawImage(images[51], posX + 8, posY + 6, Graphics.LEFT | Graphics.TOP);
        canvasGraphics.setColor(Math.max(0, 255 - stagePhase * 15), Math.max(0, 255 - stagePhase * 15), 255);
        canvasGraphics.fillArc(posX + 8 + 4, posY + 6 + 5, 8, 8, 0, 360);
      } else {
        loadImage(51);
        canvasGraphics.setClip(posX + 6, posY + 5, togSrc[1][2], togSrc[1][3]);
        canvasGraphics.drawImage(images[51], posX + 6 - 18, posY + 5, Graphics.LEFT | Graphics.TOP);
        canvasGraphics.setColor(Math.max(0, 255 - stagePhase * 15), Math.max(0, 255 - stagePhase * 15), 255);
        canvasGraphics.fillArc(posX + 6 + 5, posY + 5 + 4, 10, 10, 0, 360);
      }
    }
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void drawKeypad(int posX, int posY, int key, boolean pressed) {
    loadImage(48);
    loadImage(47);
    // Each row, one a key, holds the draw position of image 47 when the key is up, then when it
    // is pressed, then the source x, y, width and height of the key's highlight in image 48. Rows
    // 0 to 9 are the digit keys, 10 and 11 '*' and '#', 15 to 19 up, left, down, right and fire.
    // Rows 12 to 14 are empty, so those key values have no entry.
    int[][] keys = {{81, 177, 81, 173, 43, 51, 10, 11},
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

    int pressOff = 0;
    if(pressed) {
      pressOff = 2;
      // Drawing the strip 31 pixels left of the keypad puts source column x at posX + x - 31. For
      // example, x 43 lands at posX + 12.
      canvasGraphics.setClip(posX + keys[key][4] - 32 + 1, posY + keys[key][5], keys[key][6], keys[key][7]);
      canvasGraphics.drawImage(images[48], posX + 2 - 33, posY, Graphics.LEFT | Graphics.TOP);
    }

    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    // pressOff 2 switches to the second pair, which draws the piece a few pixels higher. key 1
    // moves from y 141 to 136.
    canvasGraphics.drawImage(images[47], keys[key][pressOff], keys[key][1 + pressOff], Graphics.LEFT | Graphics.TOP);
  }

  public final void drawCursor() {
    if(!chainPending) {
      if(rotateReverse) {
        cursorActor.setAnimation(0);
        cursorActor.setPosition(cursorX + 29, cursorY + 29);
      } else {
        cursorActor.setAnimation(1);
        cursorActor.setPosition(cursorX + 24, cursorY + 28);
      }
    }

    if(chainPending) {
      cursorActor.setAnimation(2);
      cursorActor.setPosition(ringX + 43 - 4, ringY + 43);
    }
    cursorActor.draw();
    canvasGraphics.setColor(0xFFFFFF);
  }

  /**
   * Advances the actors whose frames the screens read once per tick, but only while actorsLoaded
   * is set and cursorActor exists. portraitActor is advanced only on level 9; the bursts, the
   * backdrop figure and the enemy marker are stepped where they are drawn, or not at all.
   */
  public final void updateActors() {
    if(cursorActor == null || !actorsLoaded) return;
    cursorActor.update();
    titleSparkle.update();
    startButton.update();
    effectActor.update();
    creditsActor.update();
    titleFigure.update();
    heroMarker.update();
    if(level == 9) portraitActor.update();
    flashActor.update();
    stripeFigure.update();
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
        volumeControl = (VolumeControl)midiPlayers[songId].getControl("VolumeControl");
      } catch(Exception ex) {
        ex.printStackTrace();
        System.out.println("36");
      }

      // Screen 11 mutes. Otherwise the level is (4 - volumeLevel / 11) * volumeStep + 1:
      // volumeLevel 22 with volumeStep 35 gives 71, and volumeLevel 44 gives 1.
      if(screenId == 11) volumeControl.setLevel(0);
      else volumeControl.setLevel((4 - volumeLevel / 11) * volumeStep + 1);

      for(int j = 0; j < 20; j++) {
        midiPlayers[songId].start();
      }

      // Polls every 50 ms until the player reports STARTED, starting it again only while no track
      // is recorded.
      while(midiPlayers[songId].getState() != Player.STARTED && screenId != 50) {
        if(currentTrack == -1 && screenId != 50) {
          midiPlayers[songId].start();
          if(screenId == 11) volumeControl.setLevel(0);
          else volumeControl.setLevel((4 - volumeLevel / 11) * volumeStep + 1);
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
      if(screenId != 50) currentTrack = songId;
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
          updateActors();
          refresh();

          if(soundOn) {
            // At volumeLevel 44 audioReady is cleared, so playMusic returns at once.
            if(volumeLevel == 44) {
              audioReady = false;
            }

            if(screenId == 1) {
              if(firstIntro) playMusic(8);
              else if(showStory) playMusic(8);
              else if(stageWon) playMusic(11);
              else if(midiPlayers[13] == null || midiPlayers[13].getState() != Player.STARTED) {
                if(gameOver && (midiPlayers[4] == null || midiPlayers[4].getState() != Player.STARTED)) playMusic(8);
                else playMusic(15);
              }
            } else if(screenId == 10) {
              if(titleFigure.playMode == 1) playMusic(6);
            } else if(screenId == 11) {
              playMusic(6);
            } else if(screenId == 12) {
              if(stageWon) playMusic(8);
            } else if(screenId == 1 || screenId == 50) {
              if(screenId == 20) playMusic(8);
              else if(screenId != 50) comboCount = 0;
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
