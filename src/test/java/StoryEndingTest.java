import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 9, started from the stage select of a saved game: its stones and bombs, then the ending:
 * level 9 won, the cutscene, the epilogue, -7 credits, -7 main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryEndingTest extends StoryHarness {

    /** On a level with stones, when the countdown runs out a stone becomes a bomb. */
    @Test
    public void a_onLevel9AStoneTurnsIntoABombThatBlocksTheTrio() throws Exception {
        waitForScreen(10);
        press(-7);
        press(-6);
        saveProgress(9);
        startLevelFromStageSelect(9);
        // Level 9's long intro can be skipped with -7.
        ticks(5);
        press(-7);
        assertFalse(GameCanvas.firstIntro);
        skipToBoard();

        GameCanvas.enemyX = 165;
        // The stone beside the trio under the cursor.
        spendTheCountdownBesideAStone(1, 3);
        waitForIdleBoard();
        waitFor("the stone to become a bomb", new Condition() {
            public boolean holds() {
                return GameCanvas.board[1][3] == 38;
            }
        });
        assertFalse("levels other than 5 and 8 go on", GameCanvas.gameOver);

        // Down: the trio (0,2), (1,1), (1,3) holds the bomb, and select does not turn it.
        press(-2);
        assertEquals(38, GameCanvas.board[GameCanvas.trioCells[2][0]][GameCanvas.trioCells[2][1]]);
        press(-5);
        assertFalse(GameCanvas.rotatingTrio);
        press(-1);
        assertNoGameException("the stones and bombs");
    }

    @Test
    public void b_winningLevel9RunsTheEndingIntoTheMainMenu() throws Exception {
        waitForIdleBoard();
        GameCanvas.enemyX = 165;
        GameCanvas.progressX = 63;
        // A bonus tile (60 + colour 1) in the clearing triangle also freezes the enemy.
        setBoard(new int[] {4, 4, 61}, new int[] {4, 6, 1}, new int[] {3, 5, 1});
        waitFor("the freeze", new Condition() {
            public boolean holds() {
                return GameCanvas.enemyFrozen;
            }
        });
        waitFor("the cutscene", new Condition() {
            public boolean holds() {
                return GameCanvas.screenId == 11;
            }
        });
        assertTrue(GameCanvas.stageWon);
        assertTrue(GameCanvas.cutsceneActive);
        assertNoGameException("the win on level 9 and the freeze");

        // The cutscene ends by itself after 60 frames, into the epilogue.
        waitFor("the epilogue", new Condition() {
            public boolean holds() {
                return !GameCanvas.cutsceneActive;
            }
        });
        assertNoGameException("the cutscene");
        final int scroll = GameCanvas.textScrollY;
        waitFor("the epilogue to scroll", new Condition() {
            public boolean holds() {
                return GameCanvas.textScrollY < scroll - 6;
            }
        });
        assertEquals(11, GameCanvas.screenId);
        assertNoGameException("the epilogue");

        press(-7);
        assertTrue(GameCanvas.creditsMode);
        assertEquals(11, GameCanvas.screenId);
        waitFor("the credits to run", new Condition() {
            public boolean holds() {
                return GameCanvas.creditsActor.frame > 8;
            }
        });
        assertNoGameException("the credits");

        press(-7);
        assertEquals(5, GameCanvas.screenId);
        assertFalse(GameCanvas.creditsMode);
        assertFalse(GameCanvas.stageWon);
        ticks(3);
        assertNoGameException("the main menu after the ending");
    }
}
