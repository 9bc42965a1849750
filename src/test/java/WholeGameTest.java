/*
 * Plays one full game with every dance right, then checks each stage it passes in later methods
 * that carry on where the last one stopped, so they must run in name order. The second game jumps
 * to its last dance by writing its round, hits and levels, then checks the weighted total and the
 * ending screen.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * In order: one whole game played right to the reward screen, then a second game
 * cut short to its last dance that ends on the ending screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WholeGameTest {

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @Test
    public void test1WholeGameIsFourRoundsOfFourDancesWithTheLevelRising() {
        GameDriver.newGame();
        // Steps per dance at levels 0..3; each round of four hits raises the level, so round r
        // plays at level r.
        int[] steps = {3, 4, 5, 7};
        for (int round = 0; round < 4; round++) {
            for (int dance = 0; dance < 4; dance++) {
                GameDriver.awaitPhase(5);
                assertEquals(round, GameDriver.get("roundNumber"));
                assertEquals(dance, GameDriver.get("subRound"));
                assertEquals(steps[round], GameDriver.steps());
                GameDriver.dance(true);
            }
        }
        GameDriver.awaitState(BalletCanvas.STATE_SCORE_RESULT);
        assertArrayEquals(new int[] {4, 4, 4, 4}, GameDriver.ints("roundHits"));
        assertArrayEquals(new int[] {0, 1, 2, 3}, GameDriver.ints("roundLevels"));
        // Each round's hits count times level + 1: 4*1 + 4*2 + 4*3 + 4*4 = 40.
        assertEquals(40, GameDriver.get("totalScore"));
    }

    @Test
    public void test2FiveJudgesScoreTheGameAndTheirAverageEntersTheTable() {
        // Carries on from the score screen that test1 left.
        GameDriver.await("the judges' scores", 8000, () -> GameDriver.integer("playPhase") == 4);
        int total = 0;
        for (int judge : GameDriver.ints("judgeScores")) {
            // Each judge scores from total * 25 - 50 up to just under total * 25, so 950..999 for
            // a total of 40.
            assertTrue(judge >= 40 * 25 - 50 && judge < 40 * 25);
            total += judge;
        }
        // This emulator has scored only this game, so the average takes first place ahead of
        // zeros.
        assertArrayEquals(new int[] {total / 5, 0, 0}, GameDriver.ints("hiScores"));
    }

    @Test
    public void test3ScoreOf18OrMoreEndsOnTheRewardScreen() {
        GameDriver.await("the reward screen", 6000,
                () -> GameDriver.state() == BalletCanvas.STATE_REWARD);
        // 40 is at least 36, the top reward tier.
        assertEquals(3, GameDriver.get("rewardIndex"));
        assertArrayEquals(new int[] {0, 1, 2, 0}, GameDriver.ints("orderSlots"));
        // The first press does not leave: it runs the screen on to frame 40 or later, and the
        // second press returns to the menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.ticks() >= 40);
        assertEquals(BalletCanvas.STATE_REWARD, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void test4ScoreUnder18EndsOnTheDroppingFigureAndRoundsAreWeightedByLevel() {
        GameDriver.newGame();
        GameDriver.toLastDance();
        // Rounds 0..2 keep these hits; round 3 has 1, and the right dance makes it 2.
        System.arraycopy(new int[] {2, 1, 1, 1}, 0, GameDriver.ints("roundHits"), 0, 4);
        System.arraycopy(new int[] {0, 1, 2}, 0, GameDriver.ints("roundLevels"), 0, 3);
        GameDriver.set("level", 2);
        GameDriver.dance(true);
        GameDriver.awaitState(BalletCanvas.STATE_SCORE_RESULT);
        // Hits 2, 1, 1, 2 at levels 0, 1, 2, 2: 2 * 1 + 1 * 2 + 1 * 3 + 2 * 3.
        assertEquals(13, GameDriver.get("totalScore"));

        GameDriver.await("the ending screen", 15000,
                () -> GameDriver.state() == BalletCanvas.STATE_ENDING);
        assertEquals(0, GameDriver.get("rewardIndex"));
        assertNotNull(((Object[]) GameDriver.get("spriteFrames"))[101]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The first press runs the ending on to its last height offset, and only the second press
        // leaves.
        assertTrue(GameDriver.ticks() >= GameDriver.ints("heightOffsets").length - 1);
        assertEquals(BalletCanvas.STATE_ENDING, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_MAIN_MENU);
    }
}
