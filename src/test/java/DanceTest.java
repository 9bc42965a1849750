/*
 * Drives whole dances through GameDriver against a running emulator, and each test first calls
 * newGame so that play starts fresh from the main menu. Tests wait on the game's playPhase and
 * state fields, press keys between frames, and then read hits, the pause flag and the timers
 * straight from the canvas. Some steps write game fields, such as subRound and a round's hits,
 * before a dance so that a round ends at once. The emulator starts once and all tests share it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Play: a dance, its hit or miss, both pauses, the pause menu and the level rule. Each test plays a
 * new game.
 */
public class DanceTest {

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    /**
     * Reads the live roundHits array, so the value is the count the game holds for that round at
     * call time.
     */
    static int hits(int round) {
        return GameDriver.ints("roundHits")[round];
    }

    @Test
    public void repeatingTheShownStepsIsAHit() {
        GameDriver.newGame();
        // By phase 3 the first dance's target is set, with three steps at level 0.
        GameDriver.awaitPhase(3);
        assertEquals(3, GameDriver.steps());
        int[] shown = GameDriver.ints("targetSequence");
        for (int i = 1; i <= 3; i++) {
            // The sequence starts at index 1, and each step is a code 0..4 that STEP_ACTIONS maps
            // to a key.
            assertTrue(shown[i] >= 0 && shown[i] <= 4);
        }
        GameDriver.dance(true);
        assertEquals(1, hits(0));
    }

    @Test
    public void aWrongStepOrRunningOutOfTimeIsNoHit() {
        GameDriver.newGame();
        // dance(false) enters the first step one code off, so the entry misses.
        GameDriver.dance(false);
        assertEquals(0, hits(0));

        // Time runs out with nothing entered, the steps left from an earlier dance matching.
        GameDriver.awaitPhase(5);
        long start = System.currentTimeMillis();
        // Copying the target into playerSequence makes the stored steps match, so the miss that
        // follows can come only from the timeout; ten elements are copied, so both arrays hold at
        // least ten.
        System.arraycopy(GameDriver.ints("targetSequence"), 0, GameDriver.ints("playerSequence"), 0, 10);
        GameDriver.awaitPhase(6);
        // The input window lasts 10000 ms from startTime, and start is read a little after phase 5
        // begins, so 9000 leaves room for polling and frame delay.
        assertTrue(System.currentTimeMillis() - start > 9000);
        GameDriver.awaitResult();
        assertEquals(0, hits(0));
    }

    @Test
    public void leftSoftKeyPausesInPlaceWithoutLosingInputTime() {
        GameDriver.newGame();
        GameDriver.awaitPhase(5);
        long windowEnd = (Long) GameDriver.get("startTime") + 10000;
        GameDriver.press(GameDriver.LEFT_SOFT);
        long pausedAt = System.currentTimeMillis();
        assertTrue(GameDriver.flag("paused"));
        assertEquals(BalletCanvas.STATE_PLAY, GameDriver.state());
        // The time bar is read once paused and must not move while the pause lasts.
        long bar = (Long) GameDriver.get("timeLeft");
        GameDriver.sleep(1500);
        assertEquals(bar, GameDriver.get("timeLeft"));

        GameDriver.press(GameDriver.LEFT_SOFT);
        long pausedFor = System.currentTimeMillis() - pausedAt;
        assertFalse(GameDriver.flag("paused"));
        // Resuming moves startTime on by the pause length: with the window due at T + 10000 and a
        // 1600 ms pause, the new end must be at least T + 11400, which allows 200 ms for frame
        // timing.
        assertTrue((Long) GameDriver.get("startTime") + 10000 >= windowEnd + pausedFor - 200);
        GameDriver.dance(true);
        assertEquals(1, hits(0));
    }

    @Test
    public void pauseMenuResumesOpensScreensAndAbandons() {
        GameDriver.newGame();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_PAUSE);
        // Each of entries 1..4 returns to the pause menu, not to play.
        GameDriver.openEachScreenAndComeBack(BalletCanvas.STATE_PAUSE);
        GameDriver.openEntry(0);
        GameDriver.awaitState(BalletCanvas.STATE_PLAY);
        assertFalse(GameDriver.flag("paused"));

        // Leaving through entry 5 also leaves the flag clear.
        GameDriver.abandon();
        assertFalse(GameDriver.flag("paused"));
    }

    @Test
    public void platformPauseOrHidingTheCanvasPausesPlay() {
        GameDriver.newGame();
        // A platform pause comes through the emulator's pauseApp; the game sets paused within 2 s,
        // and the left soft key lifts it.
        MIDletBridge.getMIDletAccess(GameDriver.midlet()).pauseApp();
        GameDriver.await("paused", 2000, () -> GameDriver.flag("paused"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(GameDriver.flag("paused"));

        Display display = Display.getDisplay(GameDriver.midlet());
        display.setCurrent(new Form("call"));
        GameDriver.await("paused", 2000, () -> GameDriver.flag("paused"));
        display.setCurrent(GameDriver.canvas());
        // Keys reach the game only through the current displayable, so the press waits until the
        // canvas shows again.
        GameDriver.await("shown", 2000, () -> display.getCurrent() == GameDriver.canvas());
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(GameDriver.flag("paused"));
        assertEquals(BalletCanvas.STATE_PLAY, GameDriver.state());
    }

    /** At a round's last dance, with the round's hits so far set, dances and reads the new level. */
    static void finishRound(int hitsBefore, boolean hit, int levelAfter) {
        GameDriver.awaitPhase(2);
        int round = GameDriver.integer("roundNumber");
        // Setting subRound to 3 at phase 2 makes the coming dance the round's last, as toLastDance
        // does.
        GameDriver.set("subRound", 3);
        GameDriver.ints("roundHits")[round] = hitsBefore;
        GameDriver.dance(hit);
        assertEquals(round + 1, GameDriver.get("roundNumber"));
        assertEquals(levelAfter, GameDriver.get("level"));
    }

    @Test
    public void levelRisesOnFourHitsFallsOnOneOrNoneAndIsKeptOnTwoOrThree() {
        GameDriver.newGame();
        // Worked cases: 3 + 1 = 4 hits raise level 0 to 1, 2 + 1 = 3 hits keep 1, and 1 + 0 = 1
        // hit drops it to 0.
        finishRound(3, true, 1);
        finishRound(2, true, 1);
        finishRound(1, false, 0);
        // A new game is at level 0, and no hits there leave it at 0.
        GameDriver.newGame();
        finishRound(0, false, 0);
    }
}
