/*
 * Drives the story game to a loss through the shared static state of GameCanvas, with the board
 * reached by the StoryHarness helpers and keys sent by press. The tests run in name order and
 * build on each other: test a restarts level 1 and leaves its board in play, and test b then loses
 * on that board. Test c reaches level 8 by saved progress and the stage select. Test d only
 * generates boards, between paints, and puts the level back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game over: the enemy marker reaches the hero, or stones are left when the countdown runs
 * out on level 8 (level 5 checks the same). The banner, then -7 plays the same level again and -6
 * goes to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryLossTest extends StoryHarness {

    @Test
    public void a_theEnemyReachingTheHeroLosesAndMinus7PlaysTheLevelAgain() throws Exception {
        startStoryGame();
        waitForScreen(15);
        ticks(2);
        // After two ticks on screen 15, -7 leaves it so that skipToBoard can reach the board.
        press(-7);
        skipToBoard();

        // Two steps from the line at 113: the enemy creeps the rest of the way.
        GameCanvas.enemyX = 113 + 2 * GameCanvas.enemySpeed;
        // The enemy starts two enemySpeed steps past 113, so two steps take it to 113, and the
        // assert below checks that it stops exactly there.
        waitFor("game over", new Condition() {
            public boolean holds() {
                return GameCanvas.gameOver;
            }
        });
        assertEquals(113, GameCanvas.enemyX);
        // The keys wait for the banner's labels (after frame 20).
        press(-7);
        // This press comes before frame 20, so it is ignored: the game is still over on screen 1.
        assertTrue(GameCanvas.gameOver);
        assertEquals(1, GameCanvas.screenId);
        waitForBanner();

        // Once the labels are up, -7 clears gameOver and restarts the same level from its intro.
        press(-7);
        assertFalse(GameCanvas.gameOver);
        assertEquals(1, GameCanvas.screenId);
        assertTrue("the stage starts again with its intro", GameCanvas.firstIntro);
        assertEquals(1, GameCanvas.level);
        waitForScreen(15);
        press(-7);
        skipToBoard();
        assertEquals("the hero starts again", 10, GameCanvas.progressX);
        // The check allows for up to two enemy steps since the restart.
        assertTrue("the enemy starts again from 165", GameCanvas.enemyX > 165 - 2 * GameCanvas.enemySpeed);
        assertNoGameException("the stage played again");
    }

    @Test
    public void b_minus6OnTheBannerGoesToTheMainMenu() throws Exception {
        // This relies on test a leaving level 1's board in play.
        waitForIdleBoard();
        // Setting the enemy at the losing line ends the game on the next check.
        GameCanvas.enemyX = 113;
        waitFor("game over", new Condition() {
            public boolean holds() {
                return GameCanvas.gameOver;
            }
        });
        waitForBanner();
        press(-6);
        assertEquals(5, GameCanvas.screenId);
        assertFalse(GameCanvas.gameOver);
        ticks(3);
        assertNoGameException("the main menu after game over");
    }

    @Test
    public void c_stonesLeftWhenTheCountdownRunsOutLoseLevel8() throws Exception {
        // The saved progress makes level 8 selectable from the stage select.
        saveProgress(8);
        startLevelFromStageSelect(8);
        skipToBoard();
        // Keeping the enemy at its start means only the countdown can end this stage.
        GameCanvas.enemyX = 165;
        spendTheCountdownBesideAStone(3, 5);
        waitFor("game over", new Condition() {
            public boolean holds() {
                return GameCanvas.gameOver;
            }
        });
        assertEquals("the stone is still there", 22, GameCanvas.board[3][5]);
        waitForBanner();

        press(-7);
        assertEquals(1, GameCanvas.screenId);
        assertTrue(GameCanvas.firstIntro);
        assertEquals(8, GameCanvas.level);
        skipToBoard();
        // The replayed level has its countdown reset.
        assertEquals(6, GameCanvas.countdown);
        assertNoGameException("level 8 played again");
    }

    @Test
    public void d_level5BoardsCarryTheStonesItsCountdownChecks() throws Exception {
        // The one-element array lets the anonymous Runnable hand its result back.
        final boolean[] stones = new boolean[1];
        betweenPaints(new Runnable() {
            public void run() {
                byte level = GameCanvas.level;
                GameCanvas.level = 5;
                // Generation is retried at most 30 times and stops at the first board with stones.
                for (int i = 0; i < 30 && !stones[0]; i++) {
                    game.generateBoard();
                    stones[0] = GameCanvas.hasStones;
                }
                // The real level is restored so the running game is left as it was.
                GameCanvas.level = level;
            }
        });
        assertTrue(stones[0]);
    }

    /** The banner (image 38) and, after frame 20, the two soft-key labels. */
    private static void waitForBanner() throws InterruptedException {
        waitFor("the game-over labels", new Condition() {
            public boolean holds() {
                // Waiting past frame 21 leaves the labels time to appear after frame 20.
                return GameCanvas.sceneFrame > 21;
            }
        });
        assertTrue(GameCanvas.gameOver);
        assertNotNull(GameCanvas.images[38]);
        assertNoGameException("the game-over banner");
    }
}
