import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet in the headless emulator once per test class (each class has its own JVM) and
 * waits for the title. Keys go to the real GameCanvas; its own run loop paints and ticks.
 */
public abstract class GameHarness {

    protected static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        if (game != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return GMIDlet.instance != null && Display.getDisplay(GMIDlet.instance).getCurrent() instanceof GameCanvas;
            }
        });
        game = (GameCanvas) Display.getDisplay(GMIDlet.instance).getCurrent();
        waitForScreen(10);
    }

    protected interface Condition {
        boolean holds();
    }

    protected static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId + ")");
            }
            Thread.sleep(20);
        }
    }

    protected static void waitForScreen(final int screenId) throws InterruptedException {
        waitFor("screen " + screenId, new Condition() {
            public boolean holds() {
                return GameCanvas.screenId == screenId;
            }
        });
    }

    /** Lets the run loop go through n more ticks (each ticks the actors and paints once). */
    protected static void ticks(int n) throws InterruptedException {
        final long until = GameCanvas.currentTime + n;
        waitFor(n + " ticks", new Condition() {
            public boolean holds() {
                return GameCanvas.currentTime >= until;
            }
        });
    }

    /** Presses and releases a key, then lets a few paints see it. */
    protected static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        ticks(3);
    }
}
