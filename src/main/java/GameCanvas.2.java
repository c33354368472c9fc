import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static boolean soundOn = true;
  public static byte bIndex = -1;
  public static boolean isTouch = false;
  public static int gameState = 0;
  public static StringBuffer playerName = new StringBuffer();//玩家姓名(排行榜只取前6个字符)
  //排行榜: 每行为 {等级, 分数/10000, 分数%10000/100, 分数%100, 6个名字字符}
  public static short[][] bannerData = {
    {0, 0, 80, 0, 'h', 'e', 'r', 'o', ' ', ' '},
    {0, 0, 60, 0, 'p', 'l', 'a', 'y', 'e', 'r'},
    {0, 0, 40, 0, 'g', 'u', 'e', 's', 't', ' '},
    {0, 0, 20, 0, 's', 't', 'a', 'r', ' ', ' '}
  };
  public static byte cursor = 0;
  public static int score = 0;
  public static Image topBackground;
  public static Image stripeBackground;
  public static Graphics stripeGraphics;
  public static byte chainCount = 0;
  public static byte rankIndex = 0;
  public static byte fontSize = 14;
  public static byte savedLevel = 1;
  public static String[] str = {"开始", "选关", "帮助", "退出", "关于", "音乐"};
  public static StringBuffer textBuffer;  //提示文字
  public static int frameCounter2 = 0;
  public static long elapsedTime = 0L;
  public static int screenId = 6;            //要显示的画面类型
  public static Image[] images = new Image[100];//图片缓存
  public static Actor actorC;
  public static Graphics bufferGraphics;//上部背景内存位图
  public static Graphics canvasGraphics;//画布
  public static long currentTime;
  public static int screenWidth = 176;//屏幕宽度
  public static int screenHeight = 208; //屏幕高度
  public static long frameDelay = 10L;

  public final void drawBackground() {
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);//还原画面
    // The chain count is dropped after more than 10 time units without an update.
    if (currentTime - elapsedTime > 10L) {
      chainCount = 0;
    }
    boolean flag = true;

    // The full background is replaced by the stripe screen only on screen 1 with a chain above 1,
    // and only while sound is off.
    if (chainCount > 1 && screenId == 1) {
      flag = false;
    }
    if (soundOn) {
      flag = true;
    }

    if (flag && topBackground == null) {
      // Width is set to 208 while the cached background is built, then restored to 176 below. The
      // cached image is therefore 208 wide and 104 high.
      screenWidth = 208;
      loadImage(26);
      topBackground = Image.createImage(screenWidth, screenHeight / 2);//画面上部背景
      bufferGraphics = topBackground.getGraphics();//内存位图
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
      bufferGraphics.drawImage(images[26], -56, 178 - screenHeight / 2, 20);
      bufferGraphics.setClip(0, 163 - screenHeight / 2, images[26].getWidth(), 44);
      bufferGraphics.drawImage(images[26], 0, 143 - screenHeight / 2, 20);
      bufferGraphics.setClip(0, 198 - screenHeight / 2, images[26].getWidth(), 44);
      bufferGraphics.drawImage(images[26], 0, 133 - screenHeight / 2, 20);
      // With sound on, the block is always drawn and the three-frame animation is skipped, so
      // images[26] is no longer needed after this.
      if (soundOn) {
        freeImage(26);
      }
      screenWidth = 176;
    }

    // Shifts left by 16 so the 208-wide image sits centred on the 176-wide screen.
    canvasGraphics.translate(-16, 0);
    canvasGraphics.setClip(0, 0, 208, 208);
    if (flag) {
      canvasGraphics.drawImage(topBackground, 0, screenHeight / 2, 20);//画面上部背景
    }
    canvasGraphics.translate(16, 0);
    if (!flag) {
      if (stripeBackground == null) {//竖条纹背景
        stripeBackground = Image.createImage(screenWidth, screenHeight);
        stripeGraphics = stripeBackground.getGraphics();
        actorC.mode = 2;
        actorC.setFrame(0);
        actorC.setPosition(screenWidth / 2, screenHeight / 2);
        // Eight 22-pixel columns span exactly the 176-pixel width, with colors symmetric about the
        // centre.
        int[][] stripes = {{0, 0, 2711295}, {22, 0, 2718207}, {44, 0, 2724863}, {66, 0, 2731775}, {88, 0, 2731775},
            {110, 0, 2724863}, {132, 0, 2718207}, {154, 0, 2711295}};
        for (int j = 0; j < stripes.length; j++) {
          stripeGraphics.setColor(stripes[j][2]);
          stripeGraphics.fillRect(stripes[j][0], stripes[j][1], 22, 208);
        }
      }
      canvasGraphics.drawImage(stripeBackground, 0, 0, 20);
      actorC.draw();//画人物
      canvasGraphics.setClip(10, 178, 64, 19);
      canvasGraphics.drawImage(images[26], -56, 178, 20);
      canvasGraphics.setClip(0, 163, images[26].getWidth(), 44);
      canvasGraphics.drawImage(images[26], 0, 143, 20);
      canvasGraphics.setClip(0, 198, images[26].getWidth(), 44);
      canvasGraphics.drawImage(images[26], 0, 133, 20);
    }
    /*****************按时间循环的三帧动画**************/
    if (!soundOn) {
      int c_3f_0[][] = {
      {0, 0},
      {22, 0},
      {44, 0}
      };
      int c_3f_1[][] = {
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
      canvasGraphics.drawImage(images[26], 0 - c_3f_0[i][0], 197 - c_3f_0[i][1], 20);
      canvasGraphics.setClip(152, 197, 22, 9);
      canvasGraphics.drawImage(images[26], 152 - c_3f_1[i][0], 197 - c_3f_1[i][1], 20);
      // Rows are {source x, source y, width, height, screen x, screen y}. Each frame is also drawn
      // a second time, offset by (-91, -10).
      int c_3f_2[][] = {
      {130, 0, 9, 12, 127, 171},
      {139, 0, 7, 10, 127, 171},
      {148, 1, 5, 8, 129, 172}
      };
      canvasGraphics.setClip(c_3f_2[i][4], c_3f_2[i][5], c_3f_2[i][2], c_3f_2[i][3]);
      canvasGraphics.drawImage(images[26], c_3f_2[i][4] - c_3f_2[i][0], c_3f_2[i][5] - c_3f_2[i][1], 20);
      canvasGraphics.setClip(c_3f_2[i][4] - 91, c_3f_2[i][5] - 10, c_3f_2[i][2], c_3f_2[i][3]);
      canvasGraphics.drawImage(images[26], c_3f_2[i][4] - c_3f_2[i][0] - 91, c_3f_2[i][5] - c_3f_2[i][1] - 10, 20);
      int c_3f_3[][] = {
      {153, 0, 7, 9, 72, 178},
      {161, 1, 5, 7, 73, 179},
      {167, 1, 3, 5, 74, 180}
      };
      // Same layout; the second copy is offset by (-57, -6).
      canvasGraphics.setClip(c_3f_3[i][4], c_3f_3[i][5], c_3f_3[i][2], c_3f_3[i][3]);
      canvasGraphics.drawImage(images[26], c_3f_3[i][4] - c_3f_3[i][0], c_3f_3[i][5] - c_3f_3[i][1], 20);
      canvasGraphics.setClip(c_3f_3[i][4] - 57, c_3f_3[i][5] - 6, c_3f_3[i][2], c_3f_3[i][3]);
      canvasGraphics.drawImage(images[26], c_3f_3[i][4] - c_3f_3[i][0] - 57, c_3f_3[i][5] - c_3f_3[i][1] - 6, 20);
      int c_3f_4[][] = {
      {132, 13, 5, 6, 139, 164},
      {137, 13, 3, 5, 139, 164},
      {142, 13, 3, 3, 140, 164}
      };
      canvasGraphics.setClip(c_3f_4[i][4], c_3f_4[i][5], c_3f_4[i][2], c_3f_4[i][3]);
      canvasGraphics.drawImage(images[26], c_3f_4[i][4] - c_3f_4[i][0], c_3f_4[i][5] - c_3f_4[i][1], 20);
    }
  }

  public final void drawMenuIcon(int index, int unused) {
    loadImage(25);
    loadImage(28);
    canvasGraphics.setClip(61, 3, 55, 56);
    // images[25] holds one 56-pixel-high frame per menu entry, stacked vertically, and index
    // selects the frame.
    canvasGraphics.drawImage(images[25], 6, 3 - index * 56, 20);
    // Centres a two-character label in the 55 x 56 box, assuming each character is fontSize wide.
    drawText(canvasGraphics, str[index], 61 + (55 - 2 * fontSize) / 2, 3 + (56 - 2 * fontSize) / 2 + 3, 16762246, 0, 20);
    // The four-part picture is skipped on screens 16, 8 and 9.
    if (screenId != 16 && screenId != 8 && screenId != 9) {
      canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
      canvasGraphics.drawImage(images[28], screenWidth / 2 - images[28].getWidth(), 56, 20);
      ImageUtil.drawRegion(screenWidth / 2, 56, 0, 0, 66, 60, 1, images[28]);
      ImageUtil.drawRegion(screenWidth / 2 - images[28].getWidth(), 116, 0, 0, 66, 60, 2, images[28]);
      ImageUtil.drawRegion(screenWidth / 2, 116, 0, 0, 66, 60, 3, images[28]);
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
    canvasGraphics.setClip(x, y, 120, 48);
    canvasGraphics.drawImage(images[30], x, y, 20);
    if (tailType != 0 && tailType != 1) {
      canvasGraphics.setClip(x + tailX, y - tails[tailType][3] + 1, tails[tailType][2], tails[tailType][3]);
      canvasGraphics.drawImage(images[30], x + tailX - tails[tailType][0], y - tails[tailType][3] - tails[tailType][1] + 1, 20);
    } else {
      canvasGraphics.setClip(x + tailX, y + 47, tails[tailType][2], tails[tailType][3]);
      canvasGraphics.drawImage(images[30], x + tailX - tails[tailType][0], y + 47 - tails[tailType][1], 20);
    }
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void showTip(int start, int end, int position, String text) {
    // Shown only while frameCounter2 is strictly between start and end.
    if (frameCounter2 > start && frameCounter2 < end) {
      textBuffer = new StringBuffer();
      textBuffer.append(text);
      // Position 0 puts the bubble top-left; any other value puts it bottom-right.
      if (position == 0) {
        drawBubble(0, 0, 60, 0);
        drawTip(canvasGraphics, 0, -38, -150, 7);
        return;
      }
      drawBubble(screenWidth - 120, screenHeight - 48, 30, 2);
      drawTip(canvasGraphics, 0, 20, 12, 7);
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
    canvasGraphics.setClip(x, y, 115, 36);
    canvasGraphics.drawImage(images[32], x, y, 20);
    canvasGraphics.setClip(x + 42 + (31 - digits[digit - 1][2]) / 2, y + 6 + (28 - digits[digit - 1][3]) / 2,
        digits[digit - 1][2], digits[digit - 1][3]);
    canvasGraphics.drawImage(images[32], x + 42 + (31 - digits[digit - 1][2]) / 2 - digits[digit - 1][0],
        y + 6 + (28 - digits[digit - 1][3]) / 2 - digits[digit - 1][1], 20);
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
    // Copy bounds come from the ImageUtil tables, so each local table must have at least as many
    // rows and columns.
    for (int i = 0; i < ImageUtil.offsetTable.length; i++) {
      for (int j = 0; j < ImageUtil.offsetTable[i].length; j++) {
        ImageUtil.offsetTable[i][j] = smallOffsets[i][j];
      }
    }
    for (int i = 0; i < ImageUtil.largeOffsetTable.length; i++) {
      for (int j = 0; j < ImageUtil.largeOffsetTable[i].length; j++) {
        ImageUtil.largeOffsetTable[i][j] = largeOffsets[i][j];
      }
    }
  }

  public final boolean hasSaveData() {
    boolean found = false;
    try {
      // Opening with create set makes an empty store when none exists, so this answers false
      // rather than failing.
      if (RecordStore.openRecordStore("shenfa_mm", true).getNumRecords() > 0) {
        found = true;
      } else {
        found = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("8");
      if (canvasGraphics != null) {
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(16711680);
        canvasGraphics.drawString(new StringBuffer().append(e.getClass()).append("   1").toString(), 0, 0, 20);
        frameDelay = 10000L;
      }
    }
    return found;
  }

  public final void saveRecord() {
    try {
      //第0字节为关卡,其后40字节为排行榜
      byte[] data = new byte[41];
      data[0] = savedLevel;
      for (int i = 1; i < 41; i++) {
        // Flattens the 4 x 10 table row by row, e.g. i = 11 maps to row 1, column 0.
        data[i] = (byte) bannerData[(i - 1) / 10][(i - 1) % 10];
      }
      RecordStore store = RecordStore.openRecordStore("shenfa_mm", true);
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
    }
  }

  public final void loadRecord() {
    byte[] data = new byte[41];
    // Opened without create, so a missing store goes to the catch.
    try {
      RecordStore store = RecordStore.openRecordStore("shenfa_mm", false);
      data = store.getRecord(1);
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("7");
      if (canvasGraphics != null) {
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(16711680);
        canvasGraphics.drawString(new StringBuffer().append(e.getClass()).append("   3").toString(), 0, 0, 20);
        // A long frame delay keeps the error text on screen.
        frameDelay = 10000L;
      }
    }
    // If reading failed, data is still the fresh 41-byte array of zeros, so the level and every
    // table entry become 0.
    savedLevel = data[0];
    for (int i = 1; i < 41; i++) {
      bannerData[(i - 1) / 10][(i - 1) % 10] = (short) data[i];
    }
  }

  public final boolean updateHighScores() {
    byte[] rankCodes = {0, 0, 0, 0, 3, 6, 21, 12, 0, 18, 9, 15};
    int[] scores = new int[4];
    for (int i = 0; i < bannerData.length; i++) {
      // Rebuilds each score from its three parts, e.g. {0, 0, 80, 0} gives 8000.
      scores[i] = bannerData[i][1] * 10000 + bannerData[i][2] * 100 + bannerData[i][3];
    }
    // Only a strictly higher score than the lowest entry enters the table; a tie returns false and
    // changes nothing.
    if (score > scores[3]) {
      //新成绩替换最后一名,再按分数从高到低排序
      scores[3] = score;
      // rankIndex must be 0..11 to index rankCodes.
      bannerData[3][0] = (short) rankCodes[rankIndex];
      if (playerName.length() > 0) {
        // Only the low 8 bits of each name character are kept, matching the byte storage in
        // saveRecord.
        bannerData[3][4] = (short) (byte) playerName.charAt(0);
      }
      if (playerName.length() > 1) {
        bannerData[3][5] = (short) (byte) playerName.charAt(1);
      }
      if (playerName.length() > 2) {
        bannerData[3][6] = (short) (byte) playerName.charAt(2);
      }
      if (playerName.length() > 3) {
        bannerData[3][7] = (short) (byte) playerName.charAt(3);
      }
      if (playerName.length() > 4) {
        bannerData[3][8] = (short) (byte) playerName.charAt(4);
      }
      if (playerName.length() > 5) {
        bannerData[3][9] = (short) (byte) playerName.charAt(5);
      }
      // Bubble sort, highest first. Scores are sorted in the local array and their parts written
      // back afterwards, so only the rank and name columns are swapped here.
      for (int i = 0; i < scores.length; i++) {
        for (int j = 0; j < scores.length - i - 1; j++) {
          if (scores[j] < scores[j + 1]) {
            int tmpScore = scores[j];
            scores[j] = scores[j + 1];
            scores[j + 1] = tmpScore;
            byte tmpRank = (byte) bannerData[j][0];
            bannerData[j][0] = bannerData[j + 1][0];
            bannerData[j + 1][0] = (short) tmpRank;
            short ch0 = bannerData[j][4];
            bannerData[j][4] = bannerData[j + 1][4];
            bannerData[j + 1][4] = (short) (byte) ch0;
            short ch1 = bannerData[j][5];
            bannerData[j][5] = bannerData[j + 1][5];
            bannerData[j + 1][5] = (short) (byte) ch1;
            short ch2 = bannerData[j][6];
            bannerData[j][6] = bannerData[j + 1][6];
            bannerData[j + 1][6] = (short) (byte) ch2;
            short ch3 = bannerData[j][7];
            bannerData[j][7] = bannerData[j + 1][7];
            bannerData[j + 1][7] = (short) (byte) ch3;
            short ch4 = bannerData[j][8];
            bannerData[j][8] = bannerData[j + 1][8];
            bannerData[j + 1][8] = (short) (byte) ch4;
            short ch5 = bannerData[j][9];
            bannerData[j][9] = bannerData[j + 1][9];
            bannerData[j + 1][9] = (short) (byte) ch5;
          }
        }
      }
      // Splits each score back into three parts for the table, e.g. 12345 becomes {1, 23, 45}.
      for (int i = 0; i < bannerData.length; i++) {
        bannerData[i][1] = (short) (byte) (scores[i] / 10000);
        bannerData[i][2] = (short) (byte) (scores[i] % 10000 / 100);
        bannerData[i][3] = (short) (byte) (scores[i] % 10000 % 100);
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
        freeImage(i);
      }
    }
    for (int i = 0; i < ImageUtil.cache.length; i++) {
      if (i != keepCached1 && i != keepCached2 && i != keepCached3 && i != keepCached4 && i != keepCached5
          && ImageUtil.cache[i] != null) {
        ImageUtil.cache[i] = null;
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
    canvasGraphics.setClip(x, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value / 100000 * 9, y, 20);
    canvasGraphics.setClip(x + 10, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 100000 / 10000 * 9 + 10, y, 20);
    canvasGraphics.setClip(x + 20, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 10000 / 1000 * 9 + 20, y, 20);
    canvasGraphics.setClip(x + 30, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 1000 / 100 * 9 + 30, y, 20);
    canvasGraphics.setClip(x + 40, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 100 / 10 * 9 + 40, y, 20);
    canvasGraphics.setClip(x + 50, y, 9, 13);
    canvasGraphics.drawImage(images[56], x - value % 10 * 9 + 50, y, 20);
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Works in windows of period frames after start; at or before start + period, or after start + 6
   * * period, items is left alone. Each call inside a window applies that window's step once, so a
   * window applies it period times when called once per frame.
   */
  public final void animateSwap(int start, int period, int[][] items, int first, int second, int third) {
    int step = 0;
    if (frameCounter2 > 1 * period + start && frameCounter2 <= 2 * period + start) {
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
    if (frameCounter2 > 2 * period + start && frameCounter2 <= 3 * period + start) {
      items[first][3] = 0;
      items[second][3] = 0;
      items[third][3] = 0;
      int tmp = items[first][0];
      items[first][0] = items[third][0];
      items[third][0] = items[second][0];
      items[second][0] = tmp;
      return;
    }
    if (frameCounter2 > 3 * period + start && frameCounter2 <= 4 * period + start) {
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
    if (frameCounter2 > 4 * period + start && frameCounter2 <= 5 * period + start) {
      items[first][3] = 0;
      items[second][3] = 0;
      items[third][3] = 0;
      int tmp = items[first][0];
      items[first][0] = items[second][0];
      items[second][0] = items[third][0];
      items[third][0] = tmp;
      return;
    }
    if (frameCounter2 > 5 * period + start && frameCounter2 <= 6 * period + start) {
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

}
