/*
 * Checks that launch reaches screen 10, the title, with the cursor actor, effect actor and actor
 * set 9 already built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The splash, the loading bar and the title. */
public class StartTest extends GameHarness {

    @Test
    public void launchReachesTheTitleWithTheActorsBuilt() {
        assertEquals(10, GameCanvas.screenId);
        assertNotNull(GameCanvas.cursorActor);
        assertNotNull(GameCanvas.effectActor);
        assertNotNull(GameData.actorSets[9]);
    }
}
