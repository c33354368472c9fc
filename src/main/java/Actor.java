import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite of one animation set (GameData.actorSets[type], filled by GameData.loadSet).
 * It shows one frame of one animation at a point. Only update and nextFrame move it on; draw never
 * does. The frame images are looked up in GameData.spriteImages when drawn, so the screens may free
 * and reload them at any time.
 */
public class Actor {

    /** The animation set, an index into GameData.actorSets. */
    public int type;

    /** The animation being shown. */
    public int animation;

    /** The frame being shown, an index into the animation. */
    public int frame;

    /** What happens after the last frame: 1 holds it; any other mode (0, 2, 4) starts over at 0. */
    public int playMode;

    /** The point the frames are drawn relative to. */
    public int x, y;

    /** The update calls spent on the current frame. */
    public int ticks;

    /** An actor of set type, showing frame 0 of animation, at 0, 0 and in mode 0. */
    public Actor(int type, int animation) {
        this.type = type;
        this.animation = animation;
    }

    /** Selects animation a; it restarts at frame 0 only when a is not the current one. */
    public void setAnimation(int a) {
        if (a != animation) {
            playAnimation(a, 0);
        }
    }

    /** Restarts animation a at frame f, whatever was shown before. */
    public void playAnimation(int a, int f) {
        animation = a;
        frame = f;
        ticks = 0;
    }

    /** Moves to x, y and restarts the current animation at frame 0. */
    public void moveTo(int x, int y) {
        setPosition(x, y);
        playAnimation(animation, 0);
    }

    /** Sets the point the frames are drawn relative to. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Goes one frame on now. After the last frame, mode 1 stays on it and the others go to 0. */
    public void nextFrame() {
        ticks = 0;
        int[][] frames = frames();
        if (frames == null) {
            return;
        }
        if (frame < frames.length - 1) {
            frame++;
        } else if (playMode != 1) {
            frame = 0;
        }
    }

    /** One game tick: goes one frame on once the frame has been shown for its ticks. */
    public void update() {
        int[] f = currentFrame();
        if (f == null) {
            return;
        }
        ticks++;
        if (ticks >= f[7]) {
            nextFrame();
        }
    }

    /**
     * Draws the current frame on the canvas with its top-left corner at x + offX, y + offY. Nothing
     * is drawn while its image is not loaded. Leaves the clip on the full screen.
     */
    public void draw() {
        Graphics g = GameCanvas.canvasGraphics;
        int[] f = currentFrame();
        if (f != null && f[0] >= 0 && f[0] < GameData.spriteImages.length) {
            Image img = GameData.spriteImages[f[0]];
            if (img != null) {
                int left = x + f[5];
                int top = y + f[6];
                g.setClip(left, top, f[3], f[4]);
                g.drawImage(img, left - f[1], top - f[2], Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** The frames of the current animation, or null when the set or the animation does not exist. */
    private int[][] frames() {
        if (type < 0 || type >= GameData.actorSets.length) {
            return null;
        }
        int[][][] set = GameData.actorSets[type];
        if (set == null || animation < 0 || animation >= set.length) {
            return null;
        }
        return set[animation];
    }

    /** The current frame, {image id, srcX, srcY, width, height, offX, offY, ticks}, or null. */
    private int[] currentFrame() {
        int[][] frames = frames();
        if (frames == null || frame < 0 || frame >= frames.length) {
            return null;
        }
        return frames[frame];
    }
}
