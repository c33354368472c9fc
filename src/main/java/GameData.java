import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * The game's shared data: the image cache, the frame tables of the tiles, the animation sets of
 * the actors, the stage stories, and the column settling that ends a drop.
 */
public final class GameData {

    /** Slot N holds /N.png once loaded, or null. loadBatch replaces the array. */
    public static Image[] spriteImages = new Image[50];
    public static int imageCount = 50;

    /** {srcX, srcY} of the 31 x 28 tile frames; initOffsetTables resets them. */
    public static int[][] tileFrames = {{93, 28}, {31, 28}, {0, 28}, {62, 0}, {62, 28}, {31, 0}, {0, 0}, {93, 0}, {0, 0},
            {0, 0}, {66, 25}, {22, 25}, {0, 25}, {44, 0}, {44, 25}, {22, 0}, {0, 0}, {66, 0}, {0, 0}, {0, 0}, {66, 25},
            {22, 25}, {0, 25}, {44, 0}, {44, 25}, {22, 0}, {0, 0}, {66, 0}, {26, 25}};

    /** {srcX, srcY} of the 38 x 34 unit frames; initOffsetTables resets them. */
    public static int[][] unitFrames = new int[68][2];

    /** One-pixel corrections of the turned trio, by its top cell's column and its bottom cell's row. */
    public static int[][][] tileOffsets = new int[7][12][2];

    /** x,y of eight tiles flying onto the title, for the nine frames 64..72. */
    public static int[][] introPaths = new int[8][18];

    /** The stage story of each level, 1 to 9. */
    public static String[] stageStories = {"",
            "The well is dry. Match three to go on.",
            "Shadows at the ford. Push them back.",
            "The bridge creaks. Clear a path across.",
            "Stones block the road. Break them all.",
            "The gate is sealed. Match to get closer.",
            "A storm comes. Keep it at bay.",
            "A crystal glows. Turn the ring round it.",
            "The tower burns. Clear the stones fast.",
            "The dark lord waits. The last battle."};

    static {
        int[][] large = {{114, 34}, {38, 34}, {0, 34}, {76, 0}, {76, 34}, {38, 0}, {0, 0}, {114, 0}};
        for (int i = 0; i < large.length; i++) {
            unitFrames[i] = new int[] {large[i][0], large[i][1]};
            unitFrames[60 + i] = new int[] {large[i][0], large[i][1]};
        }
        for (int i = 0; i < 9; i++) {
            unitFrames[20 + i] = new int[] {tileFrames[20 + i][0], tileFrames[20 + i][1]};
        }
        // The eight title tiles fly in from the edges to a ring around the centre.
        for (int p = 0; p < 8; p++) {
            int endX = 88 + (p % 4 - 2) * 31, endY = 70 + p / 4 * 28;
            int startX = p % 2 == 0 ? -40 : 216, startY = p * 26;
            for (int f = 0; f < 9; f++) {
                introPaths[p][f * 2] = startX + (endX - startX) * f / 8;
                introPaths[p][f * 2 + 1] = startY + (endY - startY) * f / 8;
            }
        }
    }

    /**
     * The animation sets of the actors by type, filled by loadSet: actorSets[type][animation][frame]
     * is {image id, srcX, srcY, width, height, offX, offY, ticks}. The width x height part of
     * spriteImages[id] at srcX, srcY is drawn with its top-left corner at the actor's point plus
     * offX, offY, for ticks calls of Actor.update.
     */
    public static int[][][][] actorSets = new int[13][][][];

    /**
     * The strips of types 2 to 11: {image id, srcX, srcY, width, height, frames, ticks, anchor,
     * animations}. Each animation's frames sit left to right from srcX, and the animations of a strip
     * follow each other downwards from srcY. Anchor 0 centres a frame on the actor's point, 1 stands
     * it on the point (bottom centre).
     */
    public static final int[][][] actorStrips = {null, null,
            // 2: the play cursor: 0 and 1 the two trio poses, 2 the ring. Play keeps only image 22.
            {{22, 0, 128, 56, 56, 2, 2, 0, 2}, {22, 0, 240, 80, 80, 2, 2, 0, 1}},
            // 3: the title and story figure.
            {{17, 0, 0, 96, 96, 3, 2, 0, 1}},
            // 4: the title sparkle.
            {{19, 0, 0, 16, 16, 3, 3, 0, 1}},
            // 5: the start button blink.
            {{20, 0, 0, 64, 24, 2, 4, 0, 1}},
            // 6: the figure on the gradient backdrop.
            {{22, 0, 0, 128, 128, 1, 1, 0, 1}},
            // 7: the intro and game-over flash.
            {{24, 0, 0, 96, 96, 3, 1, 0, 1}},
            // 8: 0 to 7 the stage bursts, 8 and 9 the clear bursts; below the shatter pieces of 34.
            {{34, 0, 128, 32, 32, 4, 1, 0, 10}},
            // 9: hero h at 3h to 3h + 2, 24 the enemy marker, 25 the hero marker, 26 level 9.
            {{22, 0, 320, 32, 32, 4, 2, 1, 27}},
            // 10: 0 the special clear, 1 the hit (ends on frame 4), 2 the win (ends on frame 5).
            {{22, 0, 1184, 32, 32, 3, 1, 0, 1}, {22, 0, 1216, 32, 32, 5, 2, 0, 1}, {22, 0, 1248, 32, 32, 6, 1, 0, 1}},
            // 11: the figure on the stripe screen.
            {{37, 0, 0, 96, 128, 2, 4, 0, 1}}};

    /**
     * The credits (type 12, one animation) in frame order: {image id, frames, offX}. Id 1 is the 1 x
     * 1 blank; the others show their top-left 80 x 120 at y 30 on the centre-anchored screen, two
     * ticks a frame.
     */
    public static final int[][] creditScenes = {{1, 7, 0}, {4, 6, 4}, {1, 7, 0}, {5, 7, -84}, {1, 6, 0},
            {6, 8, 4}, {1, 7, 0}, {7, 8, -84}, {1, 6, 0}, {8, 6, -84}, {9, 5, -40}, {11, 6, -40}};

    /**
     * Builds the animation set that new Actor(type, 0) reads and loads its images into spriteImages
     * where they are missing; an image that fails to load stays null. The credits' portraits (4 to 9
     * and 11) are left to the credits screen, only their blank slot 1 is made here.
     */
    public static void loadSet(int type) {
        if (type == 12) {
            int count = 0;
            for (int s = 0; s < creditScenes.length; s++) {
                count += creditScenes[s][1];
            }
            int[][] frames = new int[count][];
            int f = 0;
            for (int s = 0; s < creditScenes.length; s++) {
                int[] scene = creditScenes[s];
                for (int i = 0; i < scene[1]; i++) {
                    if (scene[0] == 1) {
                        frames[f++] = new int[] {1, 0, 0, 1, 1, 0, 0, 2};
                    } else {
                        frames[f++] = new int[] {scene[0], 0, 0, 80, 120, scene[2], -74, 2};
                    }
                }
            }
            actorSets[12] = new int[][][] {frames};
            try {
                if (spriteImages[1] == null) {
                    spriteImages[1] = Image.createImage(1, 1);
                }
            } catch (Throwable e) {
            }
            return;
        }
        if (type < 0 || type >= actorStrips.length || actorStrips[type] == null) {
            return;
        }
        int[][] strips = actorStrips[type];
        int count = 0;
        for (int s = 0; s < strips.length; s++) {
            count += strips[s][8];
        }
        int[][][] set = new int[count][][];
        int a = 0;
        for (int s = 0; s < strips.length; s++) {
            int[] st = strips[s];
            int w = st[3], h = st[4];
            int offX = -w / 2;
            int offY = st[7] == 1 ? -h : -h / 2;
            for (int row = 0; row < st[8]; row++) {
                set[a] = new int[st[5]][];
                for (int i = 0; i < st[5]; i++) {
                    set[a][i] = new int[] {st[0], st[1] + i * w, st[2] + row * h, w, h, offX, offY, st[6]};
                }
                a++;
            }
            try {
                if (spriteImages[st[0]] == null) {
                    spriteImages[st[0]] = Image.createImage("/" + st[0] + ".png");
                }
            } catch (Throwable e) {
            }
        }
        actorSets[type] = set;
    }

    /**
     * Loads /id.png into spriteImages[id] unless it is there; a failed load leaves the slot null.
     * The screens that free the sprites (releaseImages) call it before an actor draws from them.
     */
    public static void loadSprite(int id) {
        try {
            if (spriteImages[id] == null) {
                spriteImages[id] = Image.createImage("/" + id + ".png");
            }
        } catch (Exception e) {
        }
    }

    /** The cue of the screen that musicTrack names, as a short tone; music is off at volume 44. */
    public static void playMusic() {
        if (GameCanvas.volumeLevel == 44) {
            return;
        }
        final int note = 60 + GameCanvas.musicTrack;
        final int volume = (4 - GameCanvas.volumeLevel / 11) * 25;
        new Thread() {
            public void run() {
                try {
                    Manager.playTone(note, 120, volume);
                } catch (Throwable e) {
                }
            }
        }.start();
    }

    /** The credits actor draws from slots 4 to 9 and 11; slot 1 is its blank frame. */
    public static void prepareCredits() {
        if (spriteImages[1] == null) {
            spriteImages[1] = Image.createImage(1, 1);
        }
        for (int id = 4; id <= 11; id++) {
            if (id != 10 && spriteImages[id] == null) {
                try {
                    spriteImages[id] = Image.createImage("/" + id + ".png");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Draws the w x h part of img at (sx, sy) on the canvas at (dx, dy): code 0 as it is, 1 mirrored
     * left to right, 2 mirrored top to bottom, 3 turned half round.
     */
    public static void drawRegion(int dx, int dy, int sx, int sy, int w, int h, int code, Image img) {
        int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
        GameCanvas.canvasGraphics.drawRegion(img, sx, sy, w, h, transforms[code], dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Settles an even column (tiles on the even rows) once its drop has ended. */
    public static void settleEvenColumn(int col) {
        settleColumn(col, 0);
    }

    /** Settles an odd column (tiles on the odd rows) once its drop has ended. */
    public static void settleOddColumn(int col) {
        settleColumn(col, 1);
    }

    /**
     * Removes the cleared cells (9) of a column, moves the tiles above them down in order and fills
     * the emptied top cells with new tiles that fall in. Cells that are -1 stay as they are. A tile
     * that is still falling in (a chain cleared below it before it landed) takes its fall state in
     * cellAnim along, or it would never land.
     */
    private static void settleColumn(int col, int firstRow) {
        int[] cells = GameCanvas.board[col];
        int[][] anim = GameCanvas.cellAnim[col];
        int gaps = 0;
        for (int row = cells.length - 1; row >= firstRow; row--) {
            if ((row - firstRow) % 2 != 0 || cells[row] == -1) {
                continue;
            }
            if (cells[row] == 9) {
                gaps++;
            } else if (gaps > 0) {
                cells[row + 2 * gaps] = cells[row];
                cells[row] = 9;
                anim[row + 2 * gaps][2] = anim[row][2];
                anim[row + 2 * gaps][3] = anim[row][3];
                anim[row][2] = 0;
                anim[row][3] = 0;
            }
        }
        for (int row = firstRow; gaps > 0 && row < cells.length; row += 2) {
            if (cells[row] == 9) {
                int colour = Math.abs(GameCanvas.random.nextInt()) % GameCanvas.tileKinds;
                if (colour == 4 && GameCanvas.level == 8) {
                    colour = 7;
                }
                cells[row] = colour + 10;
                GameCanvas.cellAnim[col][row][2] = 2;
                gaps--;
            }
        }
    }
}
