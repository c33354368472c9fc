import javax.microedition.midlet.MIDlet;

/**
 * The start: the MIDlet that the phone launches. It creates the one GameCanvas, which makes itself
 * the current screen and starts its own thread.
 */
public class GMIDlet extends MIDlet {

    public static GMIDlet instance;

    private GameCanvas canvas;

    public GMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Called when the game thread ends: the MIDlet is destroyed. */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
