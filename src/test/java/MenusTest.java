/*
 * Checks the start sequence and each main-menu screen on one emulator started in @BeforeClass.
 * Tests move the cursor with game-action keys and open entries, then read fields such as
 * menuCursor, instructionPage and soundOn, or compare screen pixels through GameDriver.shows.
 * JUnit runs these tests in no fixed order, so each one leaves the game where any other expects to
 * find it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The start and the menu screens. Each test begins and ends on the main menu. */
public class MenusTest {

    /**
     * The colour the menu screens are filled with; shows() draws its expected text over it so that
     * the pixels can match.
     */
    static final int MENU_BACKGROUND = 0x63ceff;

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @Test
    public void startShowsSplashThenLoadingForTwoSecondsEachThenTheMainMenu() {
        // start() fills firstSeen in @BeforeClass while it polls for the main menu.
        long[] seen = GameDriver.firstSeen;
        assertSame(GameDriver.canvas(), Display.getDisplay(GameDriver.midlet()).getCurrent());
        assertTrue(seen[BalletCanvas.STATE_SPLASH] > 0);
        // Each screen lasts about 2000 ms, and 1900 leaves slack for frame timing.
        assertTrue(seen[BalletCanvas.STATE_LOAD_IMAGES] - seen[BalletCanvas.STATE_SPLASH] >= 1900);
        assertTrue(seen[BalletCanvas.STATE_MAIN_MENU] - seen[BalletCanvas.STATE_LOAD_IMAGES] >= 1900);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() {
        assertEquals(0, GameDriver.integer("menuCursor"));
        // There are six entries, 0..5: left from 0 wraps to 5, and right from 5 wraps back to 0.
        GameDriver.pressAction(Canvas.LEFT);
        assertEquals(5, GameDriver.integer("menuCursor"));
        GameDriver.pressAction(Canvas.RIGHT);
        assertEquals(0, GameDriver.integer("menuCursor"));

        GameDriver.openEachScreenAndComeBack(BalletCanvas.STATE_MAIN_MENU);
        // The left soft key opens an entry as fire does; entry 0 starts play.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_PLAY);
        GameDriver.abandon();
    }

    @Test
    public void instructionPagesAreClampedAtBothEnds() {
        GameDriver.openEntry(1);
        GameDriver.awaitState(BalletCanvas.STATE_INSTRUCTIONS);
        // Set here so the test does not depend on a page left by an earlier visit.
        GameDriver.set("instructionPage", 0);
        GameDriver.pressTimes(Canvas.RIGHT, 3);
        // Three presses right from 0 stop at 2, so the last of the pages is held.
        assertEquals(2, GameDriver.integer("instructionPage"));
        GameDriver.pressTimes(Canvas.LEFT, 3);
        assertEquals(0, GameDriver.integer("instructionPage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void highScoreTableShowsTenths() {
        // Scores are kept in tenths: 645 shows as 64.5, 120 as 12.0 and 7 as 0.7, in rows 50
        // pixels apart.
        System.arraycopy(new int[] {645, 120, 7}, 0, GameDriver.ints("hiScores"), 0, 3);
        GameDriver.openEntry(2);
        GameDriver.awaitState(BalletCanvas.STATE_HIGH_SCORES);
        // Polled, because the table shows only after a frame has drawn it into screenBuffer.
        GameDriver.await("the scores in tenths", 2000,
                () -> GameDriver.shows("64.5\u5206", MENU_BACKGROUND, 88, 69)
                && GameDriver.shows("12.0\u5206", MENU_BACKGROUND, 88, 119)
                && GameDriver.shows("0.7\u5206", MENU_BACKGROUND, 88, 169));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void soundScreenTogglesTheSoundFlag() {
        GameDriver.openEntry(3);
        GameDriver.awaitState(BalletCanvas.STATE_SOUND_SETTINGS);
        // Sound is on after start; each arrow press changes the flag at once, and the drawn label
        // follows in a later frame.
        assertTrue(GameDriver.flag("soundOn"));
        GameDriver.pressAction(Canvas.LEFT);
        assertFalse(GameDriver.flag("soundOn"));
        GameDriver.await("off shown", 2000, () -> GameDriver.shows("\u5173", MENU_BACKGROUND, 73, 109));
        GameDriver.pressAction(Canvas.RIGHT);
        assertTrue(GameDriver.flag("soundOn"));
        GameDriver.await("on shown", 2000, () -> GameDriver.shows("\u5f00", MENU_BACKGROUND, 73, 109));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void aboutScreenShowsItsImage() {
        GameDriver.openEntry(4);
        GameDriver.awaitState(BalletCanvas.STATE_ABOUT);
        // Lets a few frames run so that the screen has loaded its image.
        GameDriver.await("frames", 2000, () -> GameDriver.ticks() > 3);
        assertNotNull(GameDriver.get("aboutImage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_MAIN_MENU);
    }
}
