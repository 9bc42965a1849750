import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs the suite jar in headless MicroEmulator as the phone does, presses keys through the display
 * as the device does, and reads the game's own state. MicroEmulator loads the game's classes from
 * the jar, so their fields are reached by reflection; the state numbers are BalletCanvas's own
 * constants.
 */
final class GameDriver {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** When each state was first seen after start, by state number. */
    static final long[] firstSeen = new long[16];

    /** Starts the suite jar that `mvn package` built and waits for the main menu. */
    static void start() {
        Headless.main(new String[] {"--rms", "memory", System.getProperty("suite.jar")});
        await("the main menu", 15000, () -> {
            int state = state();
            if (firstSeen[state] == 0) {
                firstSeen[state] = System.currentTimeMillis();
            }
            return state == BalletCanvas.STATE_MAIN_MENU;
        });
    }

    /** The running Midlet. */
    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Canvas canvas() {
        try {
            Field gameCanvas = midlet().getClass().getDeclaredField("gameCanvas");
            gameCanvas.setAccessible(true);
            return (Canvas) gameCanvas.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(String name) {
        try {
            Field f = midlet().getClass().getClassLoader().loadClass("BalletCanvas").getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int integer(String name) {
        return (Integer) get(name);
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return integer("currentState");
    }

    static int ticks() {
        return integer("ticks");
    }

    static void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + state() + ", play phase "
                        + integer("playPhase") + ")");
            }
            sleep(2);
        }
    }

    static void awaitState(int state) {
        await("state " + state, 5000, () -> state() == state && integer("nextState") < 0);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the end of a frame: all that the frame did is done, and the next one is 100 ms off. */
    static void awaitFrame() {
        int ticks = ticks();
        await("a frame", 2000, () -> ticks() != ticks);
    }

    /** Presses a key right after a frame ends, so that the next frame reads it. */
    static int pressKey(int keyCode) {
        awaitFrame();
        int pressedAt = ticks();
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(keyCode);
        return pressedAt;
    }

    /** Presses a key and waits for the frame that reads it. */
    static void press(int keyCode) {
        int pressedAt = pressKey(keyCode);
        await("key " + keyCode + " read", 2000,
                () -> integer("pendingKey") == BalletCanvas.NO_KEY && ticks() != pressedAt);
    }

    /** Presses the device key whose game action is the given one (Canvas.LEFT, UP, RIGHT, DOWN, FIRE). */
    static void pressAction(int gameAction) {
        press(canvas().getKeyCode(gameAction));
    }

    static void pressTimes(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            pressAction(gameAction);
        }
    }

    /** Moves the main or pause menu's cursor to the entry and opens it. */
    static void openEntry(int entry) {
        for (int i = 0; i < 6 && integer("menuCursor") != entry; i++) {
            pressAction(Canvas.RIGHT);
        }
        assertEquals("menu entry in state " + state(), entry, integer("menuCursor"));
        pressAction(Canvas.FIRE);
    }

    /**
     * Opens entries 1..4 of the main or pause menu in turn (instructions, high scores, sound,
     * about) and comes back from each.
     */
    static void openEachScreenAndComeBack(int menu) {
        int[] screens = {BalletCanvas.STATE_INSTRUCTIONS, BalletCanvas.STATE_HIGH_SCORES,
            BalletCanvas.STATE_SOUND_SETTINGS, BalletCanvas.STATE_ABOUT};
        for (int entry = 1; entry <= screens.length; entry++) {
            openEntry(entry);
            awaitState(screens[entry - 1]);
            press(RIGHT_SOFT);
            awaitState(menu);
        }
    }

    /** Leaves play through the pause menu's last entry for the main menu. */
    static void abandon() {
        press(RIGHT_SOFT);
        awaitState(BalletCanvas.STATE_PAUSE);
        openEntry(5);
        awaitState(BalletCanvas.STATE_MAIN_MENU);
    }

    /**
     * Goes back to the main menu, abandoning a game through the pause menu or leaving its score
     * through the reward or ending screen, and starts a new game.
     */
    static void newGame() {
        if (state() == BalletCanvas.STATE_PLAY) {
            abandon();
        }
        if (state() == BalletCanvas.STATE_SCORE_RESULT) {
            await("the reward or ending", 15000, () -> state() == BalletCanvas.STATE_REWARD
                    || state() == BalletCanvas.STATE_ENDING);
            press(RIGHT_SOFT);
            press(RIGHT_SOFT);
        }
        awaitState(BalletCanvas.STATE_MAIN_MENU);
        openEntry(0);
        awaitState(BalletCanvas.STATE_PLAY);
    }

    /** Codes that the game gives the steps: up 0, down 1, left 2, right 3, fire 4. */
    static final int[] STEP_ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};

    static int steps() {
        return ints("stepCounts")[integer("level")];
    }

    static void awaitPhase(int phase) {
        await("play phase " + phase, 25000, () -> integer("playPhase") == phase);
    }

    /** Waits for the input window and enters the shown steps, the first one wrong unless right. */
    static void enterSteps(boolean right) {
        awaitPhase(5);
        int[] target = ints("targetSequence");
        for (int i = 1; i <= steps(); i++) {
            int step = right || i > 1 ? target[i] : (target[i] + 1) % 5;
            pressAction(STEP_ACTIONS[step]);
        }
    }

    /** Waits until the dance's result is counted: play goes on to the next dance or to the score. */
    static void awaitResult() {
        awaitPhase(6);
        await("the result", 5000, () -> integer("playPhase") != 6 || state() != BalletCanvas.STATE_PLAY);
        awaitFrame();
    }

    static void dance(boolean right) {
        enterSteps(right);
        awaitResult();
    }

    /** Jumps a new game to its last dance (round 3, subround 3), as the test's own setting. */
    static void toLastDance() {
        awaitPhase(1);
        set("roundNumber", 3);
        awaitPhase(2);
        set("subRound", 3);
    }

    private static Font gameFont;

    /**
     * The game's text font, from its own getFont. Asked once: after a few reflective calls the JDK
     * makes an accessor class that MicroEmulator's class loader cannot link.
     */
    static Font gameFont() {
        if (gameFont == null) {
            try {
                Class<?> canvasClass = field("fontSize").getDeclaringClass();
                Method font = canvasClass.getDeclaredMethod("getFont", int.class);
                font.setAccessible(true);
                gameFont = (Font) font.invoke(null, get("fontSize"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return gameFont;
    }

    /**
     * Whether the game's screen shows the text at (x, y) as the game draws it: the same text drawn
     * on the background colour with the game's font gives the same pixels.
     */
    static boolean shows(String text, int background, int x, int y) {
        Image expected = Image.createImage(BalletCanvas.SCREEN_WIDTH, BalletCanvas.SCREEN_HEIGHT);
        Graphics g = expected.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, BalletCanvas.SCREEN_WIDTH, BalletCanvas.SCREEN_HEIGHT);
        g.setColor(0);
        g.setFont(gameFont());
        g.drawString(text, x, y + 2, Graphics.LEFT | Graphics.BOTTOM);
        int width = g.getFont().stringWidth(text) + 8;
        int height = g.getFont().getHeight();
        int[] want = new int[width * height];
        int[] have = new int[width * height];
        expected.getRGB(want, 0, width, x, y + 2 - height, width, height);
        ((Image) get("screenBuffer")).getRGB(have, 0, width, x, y + 2 - height, width, height);
        return Arrays.equals(want, have);
    }
}
