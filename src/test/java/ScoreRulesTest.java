import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The rules behind the score and reward screens, entered with the final score set by the test:
 * the reward tiers at their boundaries and the high-score table's insertion.
 */
public class ScoreRulesTest {

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @Test
    public void rewardTiersChangeAt18And28And36() {
        // {final score, reward tier, place 0, place 1, place 2 of sprites 78..80}
        int[][] cases = {{17, 0}, {18, 1, 1, 2, 0}, {27, 1, 1, 2, 0}, {28, 2, 1, 0, 2}, {35, 2, 1, 0, 2},
            {36, 3, 0, 1, 2}};
        for (int[] c : cases) {
            GameDriver.set("totalScore", c[0]);
            GameDriver.set("nextState", BalletCanvas.STATE_REWARD);
            GameDriver.awaitState(c[1] == 0 ? BalletCanvas.STATE_ENDING : BalletCanvas.STATE_REWARD);
            assertEquals("tier of " + c[0], c[1], GameDriver.get("rewardIndex"));
            if (c[1] > 0) {
                int[] places = GameDriver.ints("orderSlots");
                assertArrayEquals("podium of " + c[0], new int[] {c[2], c[3], c[4]},
                        new int[] {places[0], places[1], places[2]});
            }
        }
    }

    /** Enters the score screen with the table and the final score set; -1 in after stands for the average. */
    static void scoreInto(int[] before, int totalScore, int[] after) {
        System.arraycopy(before, 0, GameDriver.ints("hiScores"), 0, 3);
        GameDriver.set("totalScore", totalScore);
        GameDriver.set("nextState", BalletCanvas.STATE_SCORE_RESULT);
        GameDriver.awaitState(BalletCanvas.STATE_SCORE_RESULT);
        GameDriver.await("the judges' scores", 8000, () -> GameDriver.integer("playPhase") == 4);
        int average = 0;
        for (int judge : GameDriver.ints("judgeScores")) {
            average += judge;
        }
        average /= 5;
        for (int i = 0; i < 3; i++) {
            if (after[i] == -1) {
                after[i] = average;
            }
        }
        assertArrayEquals(after, GameDriver.ints("hiScores"));
    }

    @Test
    public void averageEntersTheTableInItsPlace() {
        // A final score of 40 averages 950..999, one of 27 averages 625..674.
        scoreInto(new int[] {600, 500, 400}, 40, new int[] {-1, 600, 500});
        scoreInto(new int[] {900, 500, 100}, 27, new int[] {900, -1, 500});
        scoreInto(new int[] {900, 800, 100}, 27, new int[] {900, 800, -1});
        scoreInto(new int[] {900, 800, 700}, 27, new int[] {900, 800, 700});
    }
}
