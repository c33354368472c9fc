/*
 * Checks how Actor steps frames, using the type 10 set that loadSet builds once before the tests;
 * only its frame tables are read, so the images do not need to load.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end-of-animation rules and restarts that the screens time themselves by. */
public class ActorTest {

    @BeforeClass
    public static void loadSets() {
        GameData.loadSet(10);
    }

    @Test
    public void playOnceHoldsTheLastFrameAndLoopingStartsOver() {
        // Animation 1 of type 10, the push-back: the board waits for frame 4.
        Actor once = new Actor(10, 0);
        once.playMode = 1;
        once.playAnimation(1, 0);
        for (int i = 0; i < 20; i++) {
            once.update();
        }
        // Animation 1 has five frames of two ticks each, so frame 4 is reached after 8 updates and
        // mode 1 keeps it there for the remaining 12.
        assertEquals(4, once.frame);

        Actor loop = new Actor(10, 0);
        loop.playMode = 2;
        loop.playAnimation(1, 0);
        for (int i = 0; i < 5; i++) {
            loop.nextFrame();
        }
        // Four calls walk frames 1 to 4, and the fifth wraps to 0 because mode 2 is not 1.
        assertEquals(0, loop.frame);
    }

    @Test
    public void setAnimationKeepsTheFrameOfTheSameAnimationAndPlayAnimationRestarts() {
        Actor actor = new Actor(10, 0);
        actor.playMode = 1;
        actor.setAnimation(2);
        actor.nextFrame();
        actor.nextFrame();
        actor.setAnimation(2);
        // The same animation is not restarted, so the frame stays at 2 after two nextFrame calls.
        assertEquals(2, actor.frame);
        actor.playAnimation(2, 0);
        assertEquals(0, actor.frame);
        actor.setAnimation(1);
        assertEquals(0, actor.frame);
    }
}
