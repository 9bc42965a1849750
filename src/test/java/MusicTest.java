/*
 * Follows the first music player through a game, using the changes the game handles itself: the
 * pause menu, the canvas hidden behind a Form, and the score screen. Each check waits for the
 * game's musicPlaying index and the Player's own state together. Tests run in name order, so the
 * sound-off test comes second.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * With sound on, the music loops during play and stops in the pause menu, when the canvas
 * is hidden and on the score screen; with sound off it does not start. This needs a sound output
 * for Java Sound (README). The sound-off test runs last: it leaves the sound off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    /**
     * Only the first player is checked, since musicPlaying 0 names it as the one playing.
     */
    static Player player() {
        return ((Player[]) GameDriver.get("musicPlayers"))[0];
    }

    static void awaitMusic(boolean playing) {
        // The two values must agree, index 0 with a started Player or -1 with a Player not
        // started; 3 s gives the player time to start or stop.
        GameDriver.await(playing ? "the music" : "silence", 3000, () -> playing
                ? GameDriver.integer("musicPlaying") == 0 && player().getState() == Player.STARTED
                : GameDriver.integer("musicPlaying") == -1 && player().getState() != Player.STARTED);
    }

    @Test
    public void musicPlaysDuringPlayAndStopsInThePauseMenuWhenHiddenAndOnTheScore() {
        GameDriver.newGame();
        // Jumping to the last dance lets a single dance reach the score screen.
        GameDriver.toLastDance();
        awaitMusic(true);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_PAUSE);
        awaitMusic(false);
        GameDriver.openEntry(0);
        awaitMusic(true);

        Display display = Display.getDisplay(GameDriver.midlet());
        display.setCurrent(new Form("call"));
        awaitMusic(false);
        display.setCurrent(GameDriver.canvas());
        GameDriver.await("shown", 2000, () -> display.getCurrent() == GameDriver.canvas());
        // Hiding the canvas left play paused; the left soft key resumes it, and the music with it.
        GameDriver.press(GameDriver.LEFT_SOFT);
        awaitMusic(true);

        GameDriver.dance(true);
        GameDriver.awaitState(BalletCanvas.STATE_SCORE_RESULT);
        awaitMusic(false);
    }

    @Test
    public void soundOffKeepsPlaySilent() {
        GameDriver.newGame();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_PAUSE);
        GameDriver.openEntry(3);
        GameDriver.awaitState(BalletCanvas.STATE_SOUND_SETTINGS);
        // Left on the sound screen turns the sound off, as MenusTest shows.
        GameDriver.pressAction(Canvas.LEFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(BalletCanvas.STATE_PAUSE);
        GameDriver.openEntry(0);
        GameDriver.awaitState(BalletCanvas.STATE_PLAY);
        // Phase 3 falls inside the dance, when the music would have started if the sound were on.
        GameDriver.awaitPhase(3);
        assertEquals(-1, GameDriver.integer("musicPlaying"));
        assertNotEquals(Player.STARTED, player().getState());
    }
}
