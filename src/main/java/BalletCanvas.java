/*
 * Runs a memory dance game on a MIDP GameCanvas, with the partner showing a random run of steps
 * that the player then repeats with arrow and fire keys before a shrinking time bar runs out.
 * gameLoop drives everything as one frame loop, and screens ask for a change by setting nextState.
 * At the top of the next frame that loop loads or drops images and resets the fields for the new
 * screen, then copies nextState into currentState. keyPressed fills the single pendingKey slot,
 * and each screen reads it once per frame and clears it. Timed steps share phaseStart,
 * phaseDuration and phaseReady, and the last is set at the bottom of every frame. The sound flag
 * and three high scores are packed into 13 bytes for a record store and read back in the
 * constructor.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas and game loop.
final class BalletCanvas extends GameCanvas implements Runnable {

    // Special no-key sentinel for resetting the input command.
    final static int NO_KEY = -222;

    // Canvas dimensions.
    final static int SCREEN_WIDTH = 176;
    final static int SCREEN_HEIGHT = 220;

    // Text position for dialogue boxes on screen.
    public int textX = 40;
    public int textY = 210;

    // Player dancer's horizontal position on stage.
    public int playerX = 6;
    /**
     * Horizontal position of the partner figure that shows each cue. playerX is where the player's
     * answer figure goes. Both are drawn at baseY plus a small vertical offset chosen per round
     * and step.
     */
    public int cueX = 95;
    public int baseY = 66;

    // Record store name looked for by hasSaveRecord.
    public final static String GAME_NAME = "ballet";
    public final static int BUILD_ID = 1;

    // Sound on/off flag.
    public boolean soundOn = true;

    static int unusedTotal;

    // Top-level state machine values. Each value maps to a different screen.
    final static int STATE_LOADING_MENU = 1;
    final static int STATE_HELP_PAGE = 2;
    final static int STATE_MAIN_MENU = 3;
    final static int STATE_HIGH_SCORES = 4;
    final static int STATE_INSTRUCTIONS = 5;
    final static int STATE_PLAY = 6;
    final static int STATE_SCORE_RESULT = 9;
    final static int STATE_REWARD = 7;
    final static int STATE_ENDING = 8;
    final static int STATE_PAUSE = 10;
    final static int STATE_ABOUT = 11;
    final static int STATE_MORE_GAMES = 12;
    final static int STATE_SOUND_SETTINGS = 13;
    /**
     * Start-up runs STATE_SPLASH, then STATE_LOAD_IMAGES, then STATE_MAIN_MENU. Each hop is taken
     * once its own 2000 ms clock has passed.
     */
    final static int STATE_LOAD_IMAGES = 14;
    final static int STATE_SPLASH = 15;

    // Current page of the instructions screen.
    public int instructionPage = 0;

    static int lastKeyCode;

    final static int FLAG_TUTORIAL = 1;
    final static int FLAG_REPLAY = 2;
    static int selectedMode;

    final static int MODE_SINGLE = 1;
    final static int MODE_DOUBLE = 2;
    final static int MODE_TRIPLE = 3;

    // Y positions of the sprite dropping in on the ending screen, one per frame.
    static final int[] heightOffsets = {
        -200, -200, -200,
        -200, -170, -90,
        -20, 40, 90,
        130, 155, 180,
        170, 160, 170,
        180, 175, 170,
        175, 180, 179,
        178, 179, 180
    };

    static final String[] staticTexts = {
        "\u4f93\u4edc", "\u4f93\u4e8a"
    };

    // Sprite and image resources.
    private static Image[] spriteFrames = new Image[120];
    /**
     * Loaded the first time the about screen is drawn. No transition sets it back to null, so it
     * stays in memory from then on.
     */
    private Image aboutImage = null;
    /**
     * Soft-key labels. This one is drawn at the bottom left (x 0, y 204) on the main and pause
     * menus. navButtonImage is drawn at the bottom right (x 144) on every screen that offers a way
     * back.
     */
    private Image selectButtonImage = null;
    private Image navButtonImage = null;
    
    // Text strings used throughout game.
    private String[] messages = new String[120];

    // Random source for dance steps and timing.
    private static Random random;

    // Various offsets and intervals used internally  
    private static int unusedLevel = 0;
    private static int unusedPhase = 0;
    private static int roundStep;
    /**
     * Sub-state inside a play phase. In phases 0 and 1 it tells the first, longer intro wait (0)
     * from the short one (1). In phase 2 it tells whether the banner wait has started. In phase 6
     * a value of 1 means the answer time ran out. On the score screen it counts frames from 0 to
     * 11 and wraps.
     */
    private static int stateCounter;
    /**
     * Step of the play and score screens. In play, 0 starts a subround, 1 is the intro wait, 2 is
     * the round banner, 3 is the partner showing cues, 4 is a short gap, 5 is the player answering
     * and 6 shows the result. After 6 it goes back to 0. On the score screen 0..4 step through the
     * judging display.
     */
    private static int playPhase = 0;

    /**
     * When set, the next frame clears it and forces phaseReady to 1. If the game is in play, that
     * frame also pauses in place and records pauseStart.
     */
    public static boolean pendingResume;
    /**
     * Remaining answer time, at 22 units per 100 ms, drawn as a bar timeLeft / 10 pixels wide.
     * Example: at 1000 ms elapsed the formula gives 90 * 22 = 1980, which is capped at 1650 (165
     * px). The bar stays full until 2500 ms, then loses 22 every 100 ms and reaches 0 at 10000 ms.
     */
    private static long timeLeft = 0;
    /**
     * Start of the current answer phase. Every pause moves it forward by the pause length, and the
     * one-step-per-frame bar limit can also move it forward.
     */
    private static long startTime = 0;
    /**
     * Time a pause began. On resume, startTime is moved forward by now minus this value, so the
     * paused span is not taken off the answer time.
     */
    private static long pauseStart = 0;
    private static long unusedTimer = 0;
    private static int frameIndex = 0;

    // Phase start time and duration 
    private static long phaseStart = 0;
    /**
     * Length in milliseconds of the current timed wait. The bottom of every frame sets phaseReady
     * to 1 once more than this has passed since phaseStart.
     */
    private static long phaseDuration = 0;

    // Set to 1 once the current phase duration has elapsed.
    private static int phaseReady = 0;
    /**
     * Copy of stepDelays[level] taken when a cue run is generated. Each cue is shown for
     * beatTenths * 100 ms, plus random extra after the first cue.
     */
    private static int beatTenths = 0;
    private static int lifeCount = 20;

    // Game state data.
    private static int beatIndex = 0;    // Index into current sequence for next input
    private static int roundNumber = 0;    // Total round #
    private static int totalScore = 0;    // Current total score
    private static int subRound = 0;    // Sub-round within a round
    private static int unusedCounterA = 0;

    // Animation state.
    private static int animTick = 0;
    /**
     * Toggles between 0 and 1 every 8 unpaused play frames. It picks idle frame 70 or 71 for both
     * dancers, so they alternate poses about every 800 ms.
     */
    private static int animFrame = 0;

    // Various arrays of state data.
    private static int[] orderSlots = {
        0, 0, 0, 0
    };
    /**
     * Five judge marks in tenths of a point, set once when the score screen's third step ends.
     * They are read again by the score display and the reward screen's average.
     */
    private static int[] judgeScores = {
        0, 0, 0, 0, 0
    };
    /**
     * Level in force for each of the four rounds. totalScore weighs each round's hits by this
     * value plus one.
     */
    private static int[] roundLevels = {
        0, 0, 0, 0
    };

    // Hits per round. 
    private static int[] roundHits = {
        0, 0, 0, 0
    };

    /**
     * Three best averages in tenths of a point, kept in descending order. Only a strictly higher
     * average enters the list. They are saved as bytes 1..12 of the record.
     */
    private static int[] hiScores = {
        0, 0, 0
    };

    // Target dance steps.
    private static int[] targetSequence = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // Dance steps in the order human input them.
    private static int[] playerSequence = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // Number of steps per difficulty level.
    private static int[] stepCounts = {
        3, 4, 5, 7
    };

    // Display time of one step per difficulty level, in tenths of a second.
    private static int[] stepDelays = {
        10, 10, 5, 5
    };

    // Game difficulty level, out of four.
    private static int level = 0;
    /**
     * Podium rank from totalScore: 3 for 36 or more, 2 for 28 or more, 1 for 18 or more, and 0
     * when the reward screen is skipped. It picks title sprite 10 + (3 - rewardIndex).
     */
    private static int rewardIndex = 0;
    /**
     * Bar value from the previous answer frame, used to let the bar shrink by at most one 22-unit
     * step per frame. It is set to 220 when the answer phase begins, so the first frame always
     * takes the computed value.
     */
    private static int barStart = 220;

    private static int[] scoreHistory = new int[60];
    private static int[] scoreTimes = new int[60];

    // Set while in play.
    private static int inputEnabled = 1;

    private static Object[] unusedObjects = new Object[15];

    // State machine values.
    static int nextState;
    static int currentState;
    /**
     * Mode of the run() thread. 1 grows a red bar slowly, 2 grows it fast until it reaches 200 and
     * then ends the thread.
     */
    static int runState;
    /**
     * Single-slot key buffer. keyPressed writes it, and a screen reads it once per frame and sets
     * it to NO_KEY. Two presses within one frame therefore leave only the later one.
     */
    static int pendingKey;
    /**
     * Frame counter, reset to 0 on every state change and at the start of each play subround. The
     * reward slide, the ending drop, blinking icons and the pause blink all key off it.
     */
    static int ticks;
    static int unusedFlag;
    /**
     * True while play is frozen, whether paused in place with the left soft key or through the
     * pause menu. The sub-screens check it to decide whether their back key returns to the pause
     * menu or to the main menu.
     */
    static boolean paused;

    // Sprite and image arrays.    
    static Image[] stateSprites = new Image[21];
    /**
     * Emptied on every state change. Only slot 0 is reloaded, on STATE_LOAD_IMAGES, so any other
     * screen that draws these slots depends on what its own entry code loads.
     */
    static Image[] uiImages = new Image[4];
    /**
     * Slot 0 holds the score-screen backdrop, slot 1 the play stage and slot 2 the reward
     * backdrop. Each is loaded on entry to its screen and dropped on later transitions.
     */
    static Image[] backgrounds = new Image[60];

    // Splash screen logo.
    public Image logoImage = null;

    /**
     * Chooses the loading menu's behaviour. With 1, fire steps the cursor and then opens the main
     * menu. With any other value, fire quits.
     */
    static int optionMode;
    // Lines of text shown on the loading menu.
    static String[] menuItems;
    static String menuSound;

    static int unusedIndex;
    static int unusedValue;

    /**
     * Selected item on the current menu, reset to 0 on entry to most screens. The main and pause
     * menus cycle it through 0..5.
     */
    static int menuCursor;
    /**
     * Reward-screen mode. 0 shows the podium with the sliding title, and 1..3 show fixed text
     * instead. It is set to 0 on every entry to the reward screen.
     */
    static int endingPhase;
    /**
     * Horizontal marquee offset on the reward screen. It starts at 240, falls by 4 each frame and
     * wraps back to 240 once it drops below -312.
     */
    static int scrollX;
    static int unusedOffset;

    // Values stored in pendingKey for the digit keys, the star key (10) and key code 11.
    final static int KEY_NUM_1 = 1;
    final static int KEY_NUM_2 = 2;
    final static int KEY_NUM_3 = 3;
    final static int KEY_NUM_4 = 4;
    final static int KEY_NUM_5 = 5;
    final static int KEY_NUM_6 = 6;
    final static int KEY_NUM_7 = 7;
    final static int KEY_NUM_8 = 8;
    final static int KEY_NUM_9 = 9;
    final static int KEY_NUM_10 = 10;
    final static int KEY_NUM_11 = 11;
    final static int KEY_LEFT = 16;
    final static int KEY_UP = 17;
    final static int KEY_RIGHT = 18;
    final static int KEY_DOWN = 19;
    final static int KEY_FIRE = 20;
    final static int KEY_LEFT_SOFT = 21;
    final static int KEY_RIGHT_SOFT = 22;

    static int unusedKey;

    final static int MENU_START = 1;

    static int unusedGroup;

    final static int MENU_SOUND = 1;

    static String[] soundNames = new String[2];
    // Canvas command objects.
    static Command[] commands = new Command[2];

    // Offscreen double buffer image.
    static Image screenBuffer
            = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);

    // Graphics for drawing to the buffer.
    static GraphicsHelper screenPainter
            = new GraphicsHelper(screenBuffer.getGraphics());

    // Whether to clear-screen on next paint. 
    static boolean needsClear = true;

    int unusedCount = 0;
    /**
     * Sizes handed to Font.getFont. Both start at 0, which is Font.SIZE_MEDIUM in MIDP.
     */
    static int scrollFontSize = 0;
    static int unusedFrame = 0;

    // Font size used for text.
    static int fontSize = 0;

    public boolean unusedReady = false;

    // Array of music sequences or tracks.
    private Player[] musicPlayers = new Player[1];
    // Index of the currently playing music, or -1 if nothing playing.
    public int musicPlaying = -1;
    // Index of the music player resource we want to play.
    public int musicRequested = 0;

    // Time of the first call to elapsedSinceStart.
    public static long startMs = -1;
    // Time of the first call to elapsedSinceLoad.
    public static long loadMs = -1;

    // Array for building save data.
    public byte[] saveBuffer = new byte[13];
    /**
     * Replaced by the array that RecordStore.getRecord returns in loadSaveData, so its initial 13
     * bytes are only a placeholder length.
     */
    public byte[] loadBuffer = new byte[13];

    /**
     * Runs the whole game on the calling thread. Each pass applies a pending state change, draws
     * the current screen and acts on pendingKey, updates phaseReady, repaints, then busy-waits out
     * the rest of a 100 ms frame. Any exception ends the loop and the method returns without
     * reporting it.
     */
    void gameLoop() {
        long frameStart = 0;
        // Seeded from the clock, so cue sequences, cue delays and judge marks differ from run to
        // run.
        random = new Random(System.currentTimeMillis());

        try {

            System.out.println("Part 1");
            // The first pass runs the splash entry code, which loads the logo before anything is
            // drawn.
            nextState = STATE_SPLASH;
            System.out.println("init = " + nextState);

            for (;;) {
                // A resume request ends the current timed wait at once. In play it also freezes
                // the game and records pauseStart, so startTime can later be moved by the pause
                // length.
                if (pendingResume) {
                    pendingResume = false;
                    phaseReady = 1;
                    if (currentState == STATE_PLAY) {
                        pauseStart = System.currentTimeMillis();
                        paused = true;
                    }
                }

                // nextState is -1 when no change is queued. Any value of 0 or more runs the
                // matching entry code below exactly once, and then becomes currentState.
                if (nextState >= 0) {

                    // UI images are released on every transition. Only a screen whose entry code
                    // reloads a slot can rely on it.
                    for (int i = 0; i < uiImages.length; i++) {
                        if (uiImages[i] != null) {
                            uiImages[i] = null;
                        }
                    }
                    if (nextState == STATE_LOADING_MENU) {
                        menuCursor = 0;
                    }

                    if (nextState == STATE_PAUSE) {
                        stopMusic();
                    }
                    if (nextState == STATE_SPLASH && logoImage == null) {
                        logoImage = Image.createImage("/logo.png");
                    }
                    // Loads all stateSprites except 8 and 14, that is the other 19 s*.png files.
                    // It also loads the two soft-key labels if an earlier pass has not already
                    // done so.
                    if (nextState == STATE_LOAD_IMAGES) {
                        uiImages[0] = Image.createImage("/d0.png");
                        for (int i = 0; i < 21; i++) {
                            if (i != 8 && i != 14) {
                                stateSprites[i] = Image.createImage("/s" + i + ".png");
                            }
                        }
                        if (selectButtonImage == null) {
                            selectButtonImage = Image.createImage("/m17.png");
                        }
                        if (navButtonImage == null) {
                            navButtonImage = Image.createImage("/m16.png");
                        }
                    }
                    if (nextState == STATE_MAIN_MENU) {
                        // If the MIDI player cannot be created the error is ignored, and playMusic
                        // fails inside its own catch, so the game continues without music. The
                        // player made on the last visit is closed first, so its sequencer is freed.
                        try {
                            if (musicPlayers[0] != null) {
                                musicPlayers[0].close();
                            }
                            InputStream midiStream = this.getClass().getResourceAsStream("/0.mid");
                            musicPlayers[0] = Manager.createPlayer(midiStream, "audio/midi");
                            musicPlayers[0].realize();
                        } catch (Exception e) {
                        }

                        // Entering the main menu resets every per-game counter. The next
                        // STATE_PLAY therefore starts at round 0, subround 0, level 0 with no hits
                        // recorded.
                        beatIndex = 0;
                        roundNumber = 0;
                        totalScore = 0;
                        subRound = 0;
                        level = 0;
                        unusedCounterA = 0;
                        stateCounter = 0;
                        playPhase = 0;
                        roundStep = 0;

                        for (int i = 0; i < 4; i++) {
                            roundHits[i] = 0;
                        }

                        // The reward backdrop is released here, because the reward screen is the
                        // only one that draws it and it reloads it on entry.
                        backgrounds[2] = null;
                        menuCursor = 0;

                        stopMusic();
                        System.out.println("Part 2");
                    }
                    if (nextState == STATE_HIGH_SCORES) {
                        menuCursor = 0;
                    }
                    if (nextState == STATE_INSTRUCTIONS) {
                        instructionPage = 0;
                        menuCursor = 0;
                    }
                    if (nextState == STATE_ABOUT) {
                        menuCursor = 0;
                    }
                    if (nextState == STATE_SOUND_SETTINGS) {
                        menuCursor = 0;
                    }
                    if (nextState == STATE_MORE_GAMES) {
                        menuCursor = 0;
                    }
                    // Clears sprite slots 0..100, then loads the play stage and frames 0..11,
                    // 36..54, 70..77 and 96, never 34, 35 or 100. Cue frames for rounds after the
                    // first (55..69) are loaded later, one round at a time, by phase 1.
                    if (nextState == STATE_PLAY) {
                        for (int i = 0; i < 101; i++) {
                            spriteFrames[i] = null;
                        }
                        System.out.println("\u590b\u61b8\u50e8\u4e55\u50de1");
                        backgrounds[1] = Image.createImage("/1_water.png");
                        System.out.println("\u590b\u61b8\u50e8\u4e55\u50de2");
                        for (int i = 0; i < 101; i++) {
                            if (i != 34 && i != 35 && i != 100
                                    && (i == 70 || i == 71 || i == 96 || i <= 11 || i >= 36 && i <= 49 || i >= 50 && i <= 54 || i >= 72 && i <= 77)) {
                                System.out.println("img" + i);
                                spriteFrames[i] = Image.createImage("/" + i + ".png");
                            }
                        }

                        // These resets make the phase machine start at phase 0 with input on and
                        // the game unpaused, whatever state the previous game left behind.
                        paused = false;
                        stateCounter = 0;
                        roundStep = 2;
                        frameIndex = 0;
                        playPhase = 0;
                        inputEnabled = 1;
                    }
                    // Releases frames 11..77 except 34 and 35, plus 96, 97 and 99, and the play
                    // stage. It then loads the score backdrop and reloads frames 0..11 and 36..38,
                    // which hold the digits, the strip and the three faces used by this screen.
                    if (nextState == STATE_SCORE_RESULT) {

                        inputEnabled = 0;


                        for (int i = 0; i < 101; i++) {
                            if (i != 34 && i != 35 && (i == 96 || i == 97 || i == 99 || i >= 11 && i <= 77)) {
                                spriteFrames[i] = null;
                            }
                        }

                        backgrounds[1] = null;
                        backgrounds[0] = Image.createImage("/score-back.png");

                        // drawNumber draws frame 1 + d for each decimal digit d, so frames 1..10
                        // must be present before any judge mark is drawn.
                        for (int i = 0; i <= 10; i++) {
                            spriteFrames[i] = Image.createImage("/" + i + ".png");
                        }

                        for (int i = 36; i <= 38; i++) {
                            spriteFrames[i] = Image.createImage("/" + i + ".png");
                        }

                        spriteFrames[11] = Image.createImage("/11.png");

                        paused = false;
                        playPhase = 0;
                    }


                    // Releases the score-screen images and loads the reward backdrop, then chooses
                    // between the podium screen and the ending screen by totalScore.
                    if (nextState == STATE_REWARD) {
                        System.out.println("S_REWORD1");
                        System.out.println("S_REWORD2");
                        backgrounds[0] = null;

                        for (int i = 0; i <= 10; i++) {
                            spriteFrames[i] = null;
                        }

                        for (int i = 36; i <= 38; i++) {
                            spriteFrames[i] = null;
                        }

                        spriteFrames[11] = null;
                        spriteFrames[98] = null;
                        backgrounds[0] = null;
                        System.out.println("S_REWORD3");
                        backgrounds[2] = Image.createImage("/2_station.png");
                        System.out.println("S_REWORD4");

                        // Below 18 the reward screen is skipped. nextState is overwritten with
                        // STATE_ENDING before the assignment to currentState below, so the ending
                        // screen starts with no entry code of its own.
                        if (totalScore >= 18) {

                            for (int i = 78; i <= 80; i++) {
                                spriteFrames[i] = Image.createImage("/" + i + ".png");
                            }

                            // orderSlots picks which of frames 78..80 stands on each podium spot.
                            // Slot 0 is the centre, slot 1 the left and slot 2 the right. Example:
                            // totalScore 30 falls in the 28 band, giving slots 1, 0, 2 and
                            // rewardIndex 2.
                            if (totalScore >= 36) {
                                orderSlots[0] = 0;
                                orderSlots[1] = 1;
                                orderSlots[2] = 2;
                                rewardIndex = 3;
                            } else if (totalScore >= 28) {
                                orderSlots[0] = 1;
                                orderSlots[1] = 0;
                                orderSlots[2] = 2;
                                rewardIndex = 2;
                            } else {
                                orderSlots[0] = 1;
                                orderSlots[1] = 2;
                                orderSlots[2] = 0;
                                rewardIndex = 1;
                            }

                            endingPhase = 0;
                            scrollX = 240;

                            if (navButtonImage == null) {
                                navButtonImage = Image.createImage("/m16.png");
                            }
                        } else {
                            spriteFrames[101] = Image.createImage("/101.png");
                            nextState = STATE_ENDING;
                            rewardIndex = 0;
                            endingPhase = 0;
                            stopMusic();
                        }
                    }

                    // The entry code has run, so the request is consumed. ticks restarts at 0, and
                    // any key pressed during the transition is dropped.
                    currentState = nextState;
                    nextState = -1;
                    ticks = 0;
                    pendingKey = NO_KEY;
                }
                screenPainter.reset();


                if (currentState == STATE_SPLASH) {
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorWhite));
                    screenPainter.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    screenPainter.drawImage(logoImage, 20, 60);

                    // The first call to elapsedSinceLoad starts its clock, so the splash shows for
                    // just over 2000 ms counted from its first frame.
                    if (elapsedSinceLoad() > 2000) {
                        nextState = STATE_LOAD_IMAGES;
                    }
                }

                if (currentState == STATE_LOAD_IMAGES) {

                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorWhite));
                    screenPainter.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    screenPainter.drawImage(uiImages[0], 3, 85);

                    // elapsedSinceStart is first called here and starts a separate clock, so the
                    // loading image also shows for about 2000 ms.
                    if (elapsedSinceStart() > 2000) {
                        nextState = STATE_MAIN_MENU;
                    }
                }

                if (currentState == STATE_SOUND_SETTINGS) {
                    int xOffset = 21;

                    int yOffset = 59;

                    screenPainter.setColor(GraphicsHelper.rgb(99, 206, 255));

                    screenPainter.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    screenPainter.setFont(getFont(fontSize));
                    screenPainter.drawText("\u300a\u58f0\u97f3\u300b", xOffset + 30, yOffset + 0);  // "《声音》"

                    if (soundOn) {
                        screenPainter.drawText("\u5f00", 73, yOffset + 50 + 0);  // "开"
                    } else {
                        screenPainter.drawText("\u5173", 73, yOffset + 50 + 0);  // "关"
                    }

                    screenPainter.drawImage(stateSprites[6], xOffset + 30, yOffset + 20 + 20 + 0);

                    screenPainter.setTransform(GraphicsHelper.transformMirror);
                    screenPainter.drawImage(stateSprites[6], xOffset + 30 + 44, yOffset + 20 + 20 + 0);

                    screenPainter.setTransform(GraphicsHelper.transformNone);
                    screenPainter.drawImage(navButtonImage, 144, 204);

                    // Left and right both flip soundOn. The value only reaches storage when the
                    // game is quit from the main menu.
                    if (pendingKey == KEY_LEFT || pendingKey == KEY_RIGHT) {
                        if (soundOn) {
                            soundOn = false;
                        } else {
                            soundOn = true;
                        }
                    }

                    // paused stays true while the player browses these screens from the pause
                    // menu. The back key then returns to the pause menu instead of the main menu,
                    // and the frozen game is kept.
                    if (pendingKey == KEY_RIGHT_SOFT) {
                        if (paused) {
                            nextState = STATE_PAUSE;
                        } else {
                            nextState = STATE_MAIN_MENU;
                        }
                    }
                    pendingKey = NO_KEY;
                }

                // Only the right soft key has an effect on this screen. A press of 1 arrives as
                // KEY_NUM_1 and is cleared like any other key.
                if (currentState == STATE_MORE_GAMES) {

                    int xOffset = 21;

                    int yOffset = 59;

                    screenPainter.setFont(getFont(fontSize));
                    screenPainter.setColor(GraphicsHelper.rgb(99, 206, 255));
                    // Clear to blue.
                    screenPainter.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    screenPainter.drawText("\u67e5\u770b\u7531\u300a\u793a\u4f8b\u5de5\u4f5c\u5ba4\u300b", xOffset, yOffset + 0);  // "查看由《示例工作室》"
                    screenPainter.drawText("\u63d0\u4f9b\u7684\u624b\u673a\u6e38\u620f\u3002\u67e5", xOffset, yOffset + 20);  // "提供的手机游戏。查"
                    screenPainter.drawText("\u770b\u53ea\u6536GPRS\u6d41\u91cf\u8d39\u3002", xOffset, yOffset + 40);  // "看只收GPRS流量费。"
                    screenPainter.drawText("\u8fde\u63a5\u8bf7\u6309", xOffset, yOffset + 60);  // "连接请按"
                    screenPainter.drawText("", xOffset, yOffset + 80);
                    screenPainter.drawText("1\u952e", xOffset, yOffset + 100);  // "1键"
                    screenPainter.drawImage(navButtonImage, 144, 204);

                    if (pendingKey == KEY_RIGHT_SOFT) {
                        if (paused) {
                            nextState = STATE_PAUSE;
                        } else {
                            nextState = STATE_MAIN_MENU;
                        }
                    }
                    pendingKey = NO_KEY;
                }

                if (currentState == STATE_ABOUT) {
                    if (aboutImage == null) {
                        aboutImage = Image.createImage("/about.png");
                    }

                    screenPainter.setColor(GraphicsHelper.rgb(99, 206, 255));
                    screenPainter.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    screenPainter.drawImage(aboutImage, 36, 54);
                    screenPainter.drawImage(navButtonImage, 144, 204);

                    if (pendingKey == KEY_RIGHT_SOFT) {
                        if (paused) {
                            nextState = STATE_PAUSE;
                        } else {
                            nextState = STATE_MAIN_MENU;
                        }
                    }
                }

                // Six items, 0..5, each drawn as a label sprite between two arrow sprites. The
                // right-hand arrow is the same image drawn mirrored.
                if (currentState == STATE_MAIN_MENU) {
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    screenPainter.fillRect(0, 0, 240, 240);
                    screenPainter.drawImage(stateSprites[0], 0, 0);
                    int menuX = 75;
                    switch (menuCursor) {
                        case 0:
                            screenPainter.drawImage(stateSprites[1], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 1:
                            screenPainter.drawImage(stateSprites[2], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 2:
                            screenPainter.drawImage(stateSprites[19], menuX - 5, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 3:
                            screenPainter.drawImage(stateSprites[17], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 4:
                            screenPainter.drawImage(stateSprites[3], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 5:
                            screenPainter.drawImage(stateSprites[4], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                    }
                    // The mirror transform set inside the switch has to be cleared here, or the
                    // select label would be drawn flipped.
                    screenPainter.setTransform(GraphicsHelper.transformNone);
                    screenPainter.drawImage(selectButtonImage, 0, 204);

                    // Left from item 0 wraps to 5, and right from item 5 wraps to 0.
                    if (pendingKey == KEY_LEFT) {
                        if (menuCursor > 0) {
                            --menuCursor;
                        } else if (menuCursor == 0) {
                            menuCursor = 5;
                        }
                    } else if (pendingKey == KEY_RIGHT) {
                        if (menuCursor < 5) {
                            ++menuCursor;
                        } else {
                            menuCursor = 0;
                        }
                    } else if (pendingKey == KEY_FIRE || pendingKey == KEY_LEFT_SOFT) {
                        if (menuCursor == 0) {
                            nextState = STATE_PLAY;
                        } else if (menuCursor == 1) {
                            nextState = STATE_INSTRUCTIONS;
                        } else if (menuCursor == 2) {
                            nextState = STATE_HIGH_SCORES;
                        } else if (menuCursor == 3) {
                            nextState = STATE_SOUND_SETTINGS;
                        } else if (menuCursor == 4) {
                            nextState = STATE_ABOUT;
                        } else if (menuCursor == 5) {
                            // Quitting stops music, packs the sound flag and scores into
                            // saveBuffer, writes record 1, and then calls Midlet.instance.quit().
                            stopMusic();
                            System.out.println("111111111111");
                            packSaveData();
                            System.out.println("222222222222");
                            saveProgress();
                            Midlet.instance.quit();
                        }
                    }
                    pendingKey = NO_KEY;
                }

                // Same layout as the main menu, but item 0 shows the resume label
                // (stateSprites[20]) and item 5 leaves the game for the main menu. Entering this
                // state also stopped the music.
                if (currentState == STATE_PAUSE) {
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    screenPainter.fillRect(0, 0, 240, 240);
                    screenPainter.drawImage(stateSprites[0], 0, 0);
                    int menuX = 75;
                    switch (menuCursor) {
                        case 0:
                            screenPainter.drawImage(stateSprites[20], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 1:
                            screenPainter.drawImage(stateSprites[2], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 2:
                            screenPainter.drawImage(stateSprites[19], menuX - 5, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 3:
                            screenPainter.drawImage(stateSprites[17], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 4:
                            screenPainter.drawImage(stateSprites[3], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                        case 5:
                            screenPainter.drawImage(stateSprites[4], menuX, 150);
                            screenPainter.drawImage(stateSprites[6], menuX - 38, 150);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], menuX + 53, 150);
                            break;
                    }

                    screenPainter.setTransform(GraphicsHelper.transformNone);
                    screenPainter.drawImage(selectButtonImage, 0, 204);
                    screenPainter.drawImage(navButtonImage, 144, 204);

                    if (pendingKey == KEY_LEFT) {
                        if (menuCursor > 0) {
                            --menuCursor;
                        } else if (menuCursor == 0) {
                            menuCursor = 5;
                        }
                    } else if (pendingKey == KEY_RIGHT) {
                        if (menuCursor < 5) {
                            ++menuCursor;
                        } else {
                            menuCursor = 0;
                        }
                    } else if (pendingKey == KEY_FIRE || pendingKey == KEY_LEFT_SOFT) {
                        // Resume sets currentState directly instead of nextState. This skips the
                        // STATE_PLAY entry code, which would reload images and restart the phase
                        // machine. startTime moves forward by the pause length, so the timer does
                        // not count the pause.
                        if (menuCursor == 0) {
                            currentState = STATE_PLAY;
                            startTime += System.currentTimeMillis() - pauseStart;
                            paused = false;
                        } else if (menuCursor == 1) {
                            nextState = STATE_INSTRUCTIONS;
                        } else if (menuCursor == 2) {
                            nextState = STATE_HIGH_SCORES;
                        } else if (menuCursor == 3) {
                            nextState = STATE_SOUND_SETTINGS;
                        } else if (menuCursor == 4) {
                            nextState = STATE_ABOUT;
                        } else if (menuCursor == 5) {
                            // Clearing paused makes the main menu's sub-screens return to the main
                            // menu afterwards. The main menu entry code then resets the game
                            // counters.
                            paused = false;
                            nextState = STATE_MAIN_MENU;
                        }
                    } else if (pendingKey == KEY_RIGHT_SOFT) {
                        // The right soft key resumes play exactly as item 0 does.
                        currentState = STATE_PLAY;
                        startTime += System.currentTimeMillis() - pauseStart;
                        paused = false;
                    }
                    pendingKey = NO_KEY;
                }
                if (currentState == STATE_LOADING_MENU) {
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    screenPainter.fillRect(0, 0, 240, 240);
                    screenPainter.drawImage(uiImages[0], 7, 75);
                    screenPainter.setTransform(GraphicsHelper.transformMirror);
                    screenPainter.drawImage(uiImages[0], 120, 75);

                    screenPainter.setTransform(GraphicsHelper.transformNone);
                    // ticks / 2 % 2 alternates between uiImages[1] and uiImages[2] every two
                    // frames, making a blinking prompt.
                    screenPainter.drawImage(uiImages[1 + ticks / 2 % 2], 220, 220);
                    screenPainter.setFont(getFont(fontSize));
                    // With optionMode 1 and cursor 0, two fixed lines are shown. Otherwise every
                    // line of menuItems is drawn, 25 px apart from y 104.
                    if (optionMode != 1 || menuCursor != 0) {
                        for (int i = 0; i < menuItems.length; i++) {
                            screenPainter.drawText(menuItems[i], 12, 104 + 25 * i);
                        }
                    } else {
                        screenPainter.drawText("\u5044\u50a0\u510a\u5118\u50ce\u4e55\u5109\u50d8", 24, 116);
                        screenPainter.drawText("\u5050\u509c\u507a\u504d\u62a6\u509c\u5063", 36, 141);
                    }

                    // With optionMode 1, fire counts two presses (cursor 0, then 1) and the third
                    // opens the main menu. With any other mode, the first fire quits.
                    if (pendingKey == KEY_FIRE) {
                        if (optionMode == 1) {
                            ++menuCursor;
                            if (menuCursor > 1) {
                                menuSound.length();
                                nextState = STATE_MAIN_MENU;
                            }
                        } else {
                            menuSound.length();
                            Midlet.instance.quit();
                        }
                    }
                    pendingKey = NO_KEY;
                }
                // A fire press on this page calls Midlet.instance.quit(). No other key is handled.
                if (currentState == STATE_HELP_PAGE) {
                    screenPainter.drawImage(uiImages[0], 0, 0);
                    screenPainter.setFont(getFont(fontSize));
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    screenPainter.drawText("\u6360\u6023\u5e50\u6515\u505f\u5091\u505f\u5068\u4e05", 12, 40);
                    screenPainter.drawText("\u63f9\u6507\u5fec\u5af7\u507a\u6919\u5044\u5fdc\u5f37", 12, 65);
                    screenPainter.drawText("\u5071\u5a72\u6466\u5061\u509e\u5050\u4e04", 12, 90);
                    screenPainter.drawText("\u50be\u50fe\u5115\u507a\u6360\u6023\u611d\u6395\u5051", 12, 115);
                    screenPainter.drawText("\u4e80\u6360\u6023\u5061\u509e\u4e81\u5075\u5074\u506d", 12, 140);
                    screenPainter.drawText("\u5070\u5044\u509e\u5050\u598b\u64e3\u505f\u5070\u5054", 12, 165);
                    screenPainter.drawText("\u5069\u505d\u5044\u4e05", 12, 190);
                    screenPainter.drawImage(uiImages[1 + ticks / 2 % 2], 210, 210);
                    if (pendingKey == KEY_FIRE) {
                        Midlet.instance.quit();
                    }
                }
                if (currentState == STATE_HIGH_SCORES) {
                    screenPainter.setColor(GraphicsHelper.rgb(99, 206, 255));
                    screenPainter.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    screenPainter.setTransform(GraphicsHelper.transformNone);
                    screenPainter.setFont(getFont(fontSize));
                    screenPainter.drawText("\u9ad8\u5206\u699c", 68, 20);

                    screenPainter.drawText("\u7b2c1\u540d", 16, 69);
                    screenPainter.drawText("\u7b2c2\u540d", 16, 119);
                    screenPainter.drawText("\u7b2c3\u540d", 16, 169);

                    for (int i = 0; i < 3; i++) {
                        // Scores are held in tenths. Example: 347 splits into 34 and 7 and is
                        // drawn as "34.7" with a suffix. The y value 44 + 25 * (2i + 1) gives 69,
                        // 119 and 169, the rows of the three rank labels.
                        int _score = hiScores[i] / 10;
                        int _dScore = hiScores[i] - _score * 10;
                        screenPainter.drawText(_score + "." + _dScore + "\u5206", 88, 44 + 25 * ((i << 1) + 1));
                    }
                    screenPainter.drawImage(navButtonImage, 144, 204);

                    if (pendingKey == KEY_RIGHT_SOFT) {
                        if (paused) {
                            nextState = STATE_PAUSE;
                        } else {
                            nextState = STATE_MAIN_MENU;
                        }
                    }
                    pendingKey = NO_KEY;
                }
                if (currentState == STATE_INSTRUCTIONS) {
                    screenPainter.setColor(GraphicsHelper.rgb(99, 206, 255));
                    screenPainter.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    screenPainter.setFont(getFont(fontSize));
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    int lineX = 6;
                    int lineY = 34;
                    int lineHeight = 18;
                    // Three pages. Page 0 draws only the right arrow (mirrored), page 1 draws both
                    // and page 2 only the left, matching the moves the keys below allow.
                    switch (instructionPage) {
                        case 0:
                            screenPainter.drawText("\u300a\u6e38\u620f\u8bf4\u660e\u300b", lineX, lineY + 0 * lineHeight);
                            screenPainter.drawText("\u6e38\u620f\u4e2d\u9700\u8981\u73a9\u5bb6\u548c\u961f\u53cb", lineX, lineY + 1 * lineHeight);
                            screenPainter.drawText("\u914d\u5408\uff0c\u505a\u51fa\u76f8\u540c\u7684\u52a8\u4f5c", lineX, lineY + 2 * lineHeight);
                            screenPainter.drawText("\u83b7\u53d6\u9ad8\u5206\u3002\u6bcf\u6b21\u6f14\u51fa\u5171", lineX, lineY + 3 * lineHeight);
                            screenPainter.drawText("\u6709\u56db\u5c40\uff0c\u6bcf\u4e00\u5c40\u8fdb\u884c4\u6b21", lineX, lineY + 4 * lineHeight);
                            screenPainter.drawText("\u8868\u6f14\u3002\u6bcf\u6b21\u8868\u6f14\u524d\u961f\u53cb", lineX, lineY + 5 * lineHeight);
                            screenPainter.drawText("\u4f1a\u5148\u793a\u8303\u4e00\u6b21\u8868\u6f14\u7684\u52a8", lineX, lineY + 6 * lineHeight);
                            screenPainter.drawText("\u4f5c\uff0c\u73a9\u5bb6\u9700\u8981\u8bb0\u4f4f\u6bcf\u6b21", lineX, lineY + 7 * lineHeight);
                            screenPainter.drawText("\u961f\u53cb\u7684\u52a8\u4f5c\uff0c\u5728\u5f00\u59cb\u8868", lineX, lineY + 8 * lineHeight);
                            screenPainter.drawText("1/3", lineX + 65, lineY + 10 * lineHeight);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], 104, 202);
                            screenPainter.setTransform(GraphicsHelper.transformNone);
                            break;
                        case 1:
                            screenPainter.drawText("\u6f14\u7684\u65f6\u5019\u73a9\u5bb6\u8981\u505a\u51fa\u4e0e", lineX, lineY + 0 * lineHeight);
                            screenPainter.drawText("\u961f\u53cb\u76f8\u540c\u7684\u52a8\u4f5c\u3002\u5982\u679c", lineX, lineY + 1 * lineHeight);
                            screenPainter.drawText("\u52a8\u4f5c\u4e0d\u540c\u4f1a\u88ab\u6263\u5206\u3002\u968f", lineX, lineY + 2 * lineHeight);
                            screenPainter.drawText("\u7740\u6bd4\u8d5b\u7684\u8fdb\u884c\u52a8\u4f5c\u4f1a\u8d8a", lineX, lineY + 3 * lineHeight);
                            screenPainter.drawText("\u6765\u8d8a\u591a\uff0c\u96be\u5ea6\u4e5f\u8d8a\u6765\u8d8a", lineX, lineY + 4 * lineHeight);
                            screenPainter.drawText("\u5927\u3002\u6e38\u620f\u7684\u5173\u952e\u662f\u8bb0\u4f4f", lineX, lineY + 5 * lineHeight);
                            screenPainter.drawText("\u8868\u6f14\u52a8\u4f5c\u3002", lineX, lineY + 6 * lineHeight);
                            screenPainter.drawText("", lineX, lineY + 7 * lineHeight);
                            screenPainter.drawText("2/3", lineX + 65, lineY + 10 * lineHeight);
                            screenPainter.drawImage(stateSprites[6], 37, 202);
                            screenPainter.setTransform(GraphicsHelper.transformMirror);
                            screenPainter.drawImage(stateSprites[6], 104, 202);
                            screenPainter.setTransform(GraphicsHelper.transformNone);
                            break;
                        case 2:
                            screenPainter.drawText("\u300a\u64cd\u4f5c\u8bf4\u660e\u300b", lineX, lineY + 0 * lineHeight);
                            screenPainter.drawText("2/\u4e0a\u952e\uff1a\u4e0a\u7bad\u5934", lineX, lineY + 1 * lineHeight);
                            screenPainter.drawText("8/\u4e0b\u952e\uff1a\u4e0b\u7bad\u5934", lineX, lineY + 2 * lineHeight);
                            screenPainter.drawText("4/\u5de6\u952e\uff1a\u5de6\u7bad\u5934", lineX, lineY + 3 * lineHeight);
                            screenPainter.drawText("6/\u53f3\u952e\uff1a\u53f3\u7bad\u5934", lineX, lineY + 4 * lineHeight);
                            screenPainter.drawText("5/\u4e2d\u95f4\u952e\uff1a\u5706\u5708", lineX, lineY + 5 * lineHeight);
                            screenPainter.drawText("\u5de6\u8f6f\u952e:\u6682\u505c\u6e38\u620f", lineX, lineY + 6 * lineHeight);
                            screenPainter.drawText("\u53f3\u8f6f\u952e:\u547c\u51fa\u83dc\u5355", lineX, lineY + 7 * lineHeight);
                            screenPainter.drawText("3/3", lineX + 65, lineY + 10 * lineHeight);
                            screenPainter.drawImage(stateSprites[6], 37, 202);
                            break;
                    }
                    screenPainter.drawImage(navButtonImage, 144, 204);
                    // Left and right move between pages 0..2 without wrapping.
                    if (pendingKey == KEY_LEFT) {
                        if (instructionPage > 0) {
                            --instructionPage;
                        }
                    } else if (pendingKey == KEY_RIGHT) {
                        if (instructionPage < 2) {
                            ++instructionPage;
                        }
                    } else if (pendingKey == KEY_RIGHT_SOFT) {
                        if (paused) {
                            nextState = STATE_PAUSE;
                        } else {
                            nextState = STATE_MAIN_MENU;
                        }
                    }
                    pendingKey = NO_KEY;
                }
                if (currentState == STATE_PLAY) {

                    // Music starts when none is playing and sound is on. If starting fails,
                    // musicPlaying stays -1 and the call is retried on each later unpaused frame.
                    if (soundOn) {
                        if (musicPlaying != musicRequested) {
                            if (!paused) {
                                playMusic(musicRequested);
                            }
                        }
                    }

                    screenPainter.setFont(getFont(fontSize));
                    int i, j, k;
                    // Phase logic runs only while unpaused. The drawing below still runs, so a
                    // paused frame shows the frozen scene.
                    if (!paused) {

                        // The very first subround of a game opens with a 2000 ms intro wait
                        // (stateCounter 0). Every later subround waits only 500 ms, already at
                        // stateCounter 1.
                        if (playPhase == 0) {

                            ticks = 0;

                            if (roundNumber == 0 && subRound == 0) {

                                System.out.println("Part 3");

                                stateCounter = 0;
                                playPhase = 1;
                                phaseReady = 0;
                                phaseStart = System.currentTimeMillis();
                                phaseDuration = 2000;
                            } else {
                                stateCounter = 1;
                                playPhase = 1;
                                phaseReady = 0;
                                phaseStart = System.currentTimeMillis();
                                phaseDuration = 500;
                            }
                        }

                        // After the long first intro, a second 300 ms wait follows with
                        // stateCounter 1, which swaps the intro text from messages[32] to
                        // messages[33]. It clears phaseReady, so the next test cannot fire in the
                        // same frame.
                        if (playPhase == 1 && stateCounter == 0 && phaseReady == 1) {

                            stateCounter = 1;
                            playPhase = 1;
                            phaseReady = 0;
                            phaseStart = System.currentTimeMillis();
                            phaseDuration = 300;
                        }
                        // Intro finished. Later subrounds go on at once. A new round (subround 0)
                        // first swaps in that round's five cue frames 50 + 5r .. 54 + 5r, which is
                        // why phaseReady is set here instead of waiting.
                        if (playPhase == 1 && phaseReady == 1) {

                            stateCounter = 0;
                            playPhase = 2;

                            if (subRound > 0) {
                                phaseReady = 1;
                            } else {

                                // Round r releases the previous round's frames (50 + 5(r - 1)
                                // onward) and its own slots before loading. Example: round 2 drops
                                // 55..59 and then loads 60..64.
                                if (roundNumber > 0) {
                                    for (int n = 50; n <= 54; n++) {
                                        spriteFrames[n + (roundNumber - 1) * 5] = null;
                                        spriteFrames[n + roundNumber * 5] = null;
                                    }

                                }
                                for (int n = 50; n <= 54; n++) {
                                    spriteFrames[n + roundNumber * 5] = Image.createImage("/" + (n + roundNumber * 5) + ".png");
                                }

                                phaseReady = 1;
                            }
                        }

                        // Reached in the same frame phase 2 begins, because stateCounter was just
                        // set to 0 and phaseReady to 1. It starts the 2000 ms round banner wait.
                        if (playPhase == 2 && stateCounter == 0 && phaseReady == 1) {

                            stateCounter = 1;
                            phaseReady = 0;
                            phaseStart = System.currentTimeMillis();
                            phaseDuration = 2000;
                        } else if (playPhase == 2 && phaseReady == 1) {
                            playPhase = 3;
                            // stepDelays is in tenths of a second, so phaseDuration = beatTenths * 100
                            // ms. Example: level 2 gives 5, so each cue is shown for 500 ms.
                            beatTenths = stepDelays[level];
                            // Steps go in slots 1..stepCounts[level], at most 1..7 of the 10
                            // slots, and slot 0 is never written here. Each step is 0..4, and its
                            // key is up, down, left, right or fire in that order.
                            i = 0;
                            while (true) {
                                if (i >= stepCounts[level]) {
                                    break;
                                }

                                targetSequence[i + 1] = Math.abs(random.nextInt()) % 5;
                                // Two steps in a row are never the same. A repeat is bumped by
                                // one, and a repeated 4 becomes 5 and is redrawn from 0..3, which
                                // cannot equal 4. Example: previous 2, draw 2, result 3.
                                if (i > 0 && (targetSequence[i + 1] == targetSequence[i])) {
                                    targetSequence[i + 1] = (targetSequence[i + 1] + 1);
                                    if (targetSequence[i + 1] > 4) {
                                        targetSequence[i + 1] = Math.abs(random.nextInt()) % 4;
                                    }
                                }
                                i++;
                            }

                            // Written on every subround, but level only changes when a round ends,
                            // so the slot holds that round's level.
                            roundLevels[roundNumber] = level;
                            // The first cue (beatIndex 1) is shown at once, for exactly beatTenths
                            // * 100 ms.
                            beatIndex = 0;
                            phaseReady = 0;
                            phaseStart = System.currentTimeMillis();
                            phaseDuration = beatTenths * 100;
                            beatIndex++;
                        } else if (playPhase == 3 && phaseReady == 1) {
                            beatIndex += 1;
                            if (beatIndex > stepCounts[level]) {
                                // Phase 4 is a 1000 ms gap between the last cue and the start of
                                // the answer time.
                                playPhase = 4;
                                phaseStart = System.currentTimeMillis();
                                phaseDuration = 1000;
                                phaseReady = 0;
                            } else {
                                // Every cue after the first gets 0..299 ms of extra random delay
                                // on top of beatTenths * 100, so the rhythm cannot be learned.
                                i = Math.abs(random.nextInt()) % 300;
                                phaseReady = 0;
                                phaseStart = System.currentTimeMillis();
                                phaseDuration = beatTenths * 100 + i;
                            }
                        } else if (playPhase == 4 && phaseReady == 1) {
                            beatIndex = 0;
                            startTime = System.currentTimeMillis();
                            barStart = 220;
                            playPhase = 5;
                            pauseStart = 0;
                        } else if (playPhase == 5 && (timeLeft <= 0 || beatIndex == stepCounts[level])) {

                            playPhase = 6;
                            stateCounter = 0;

                            // stateCounter 1 marks a timeout. The result text and the hit test
                            // both treat it as a miss.
                            if (timeLeft <= 0) {
                                stateCounter = 1;
                            }
                            phaseReady = 0;
                            phaseStart = System.currentTimeMillis();
                            phaseDuration = 1000;
                        } else if (playPhase == 6 && phaseReady == 1) {
                            // The last subround of round 3 is not handled in this branch. It is
                            // scored further down, where the total score and the move to the score
                            // screen are also handled.
                            if (roundNumber >= 3 && subRound >= 3) {
                            } else {
                                playPhase = 0;
                                // A timeout (stateCounter 1) is never a hit; otherwise a subround
                                // is a hit when every step from 1 to stepCounts[level] matches.
                                k = stateCounter;
                                // Slots past the last entered step still hold an earlier
                                // subround's answers. Seeding k with stateCounter keeps a timeout
                                // from counting, even if those stale values happen to match.
                                for (i = 0; i < stepCounts[level]; i++) {
                                    if (playerSequence[i + 1] != targetSequence[i + 1]) {
                                        k = 1;
                                    }
                                }

                                if (k == 0) {
                                    roundHits[roundNumber] += 1;
                                }
                                subRound += 1;
                                // After four subrounds the round closes. Four hits raise the
                                // level, one or fewer lower it (never below 0), and two or three
                                // keep it. Only rounds 0..2 close here, so level stays within
                                // 0..3, the range of stepCounts and stepDelays.
                                if (subRound >= 4) {
                                    if (roundHits[roundNumber] >= 4) {
                                        level += 1;
                                    } else {
                                        if (roundHits[roundNumber] <= 1) {
                                            level -= 1;
                                            if (level < 0) {
                                                level = 0;
                                            }
                                        }
                                    }
                                    System.out.println("\u590b\u61b8\u591d\u66fb\u4fbe");
                                    subRound = 0;
                                    roundNumber += 1;
                                }
                            }
                        }
                    }

                    if (!paused) {
                        // One frame of the two-pose idle animation lasts 8 frames, about 800 ms at
                        // the 100 ms frame pace.
                        animTick += 1;
                        if (animTick >= 8) {
                            animTick = 0;
                            animFrame = Math.abs(animFrame - 1);
                        }
                    }

                    screenPainter.drawImage(backgrounds[1], 0, 0);
                    screenPainter.drawImage(spriteFrames[11], 0, 181);

                    // Intro screens show both dancers idle, a full green bar and the round and
                    // subround numbers. The first subround of a game also shows the intro text.
                    if (playPhase <= 1) {
                        screenPainter.drawImage(spriteFrames[36], 1, 186);
                        if (roundNumber == 0 && subRound == 0) {
                            if (stateCounter == 0) {
                                screenPainter.drawText(messages[32], textX, textY);
                            } else {
                                screenPainter.drawText(messages[33], textX, textY);
                            }
                        }

                        screenPainter.drawImage(spriteFrames[70 + animFrame], 6, 83);
                        screenPainter.drawImage(spriteFrames[70 + animFrame], 95, 83);

                        screenPainter.setColor(GraphicsHelper.rgb(51, 204, 51));
                        screenPainter.fillRect(6, 41, 165, 6);

                        screenPainter.drawImage(spriteFrames[75], 26, 110);
                        screenPainter.drawImage(spriteFrames[72], 120, 110);
                        screenPainter.drawImage(spriteFrames[73], 0, 4);
                        screenPainter.drawImage(spriteFrames[76], 0, 22);
                        screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                        screenPainter.fillRect(58, 84, 60, 20);
                        // Frame 1 + d shows digit d, so 1 + roundNumber + 1 shows the round
                        // counted from 1. Example: round 0, subround 2 shows 1 and 3 with frame 0
                        // between them.
                        screenPainter.drawImage(spriteFrames[1 + roundNumber + 1], 74, 88);

                        screenPainter.drawImage(spriteFrames[0], 83, 82);
                        screenPainter.drawImage(spriteFrames[1 + subRound + 1], 92, 88);
                    } else if (playPhase == 2) {
                        screenPainter.drawImage(spriteFrames[36], 1, 186);

                        screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                        if (subRound == 0) {
                            screenPainter.drawText(messages[12 + roundNumber * 3], textX, textY);
                        }

                        screenPainter.drawImage(spriteFrames[70 + animFrame], 6, 83);
                        screenPainter.drawImage(spriteFrames[70 + animFrame], 95, 83);

                        screenPainter.setColor(GraphicsHelper.rgb(51, 204, 51));
                        screenPainter.fillRect(6, 41, 165, 6);
                        screenPainter.drawImage(spriteFrames[75], 26, 110);
                        screenPainter.drawImage(spriteFrames[72], 120, 110);
                        screenPainter.drawImage(spriteFrames[73], 0, 4);
                        screenPainter.drawImage(spriteFrames[76], 0, 22);
                    } else if (playPhase == 3) {
                        screenPainter.drawImage(spriteFrames[36], 1, 186);

                        screenPainter.drawImage(spriteFrames[70 + animFrame], 6, 83);
                        // The cue figure is frame 50 + 5 * roundNumber + step. Most round and step
                        // pairs sit at baseY, a few are shifted by 5 or 10 px, and the final else
                        // lowers the rest by 10.
                        if (roundNumber == 0 && targetSequence[beatIndex] == 0) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY - 10);
                        } else if (roundNumber == 0 && targetSequence[beatIndex] == 2) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 5);
                        } else if (roundNumber == 0 && targetSequence[beatIndex] == 4) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                        } else if (roundNumber == 1 && targetSequence[beatIndex] == 0) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                        } else if (roundNumber == 1 && targetSequence[beatIndex] == 2) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                        } else if (roundNumber == 1 && targetSequence[beatIndex] == 3) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 5);
                        } else if (roundNumber == 2 && targetSequence[beatIndex] == 0) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                        } else if (roundNumber == 2 && targetSequence[beatIndex] == 2) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                        } else if (roundNumber == 2 && targetSequence[beatIndex] == 4) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                        } else if (roundNumber == 3 && targetSequence[beatIndex] == 0) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                        } else if (roundNumber == 3 && targetSequence[beatIndex] == 4) {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX - 5, baseY);
                        } else {
                            screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 10);
                        }
                        // In the first two subrounds of a round the top row keeps every cue shown
                        // so far. From subround 2 on, only the current cue appears, so the player
                        // must remember the earlier ones.
                        if (subRound <= 1) {
                            for (i = 1; i <= beatIndex; i++) {
                                screenPainter.drawImage(spriteFrames[44 + targetSequence[i]], 26 + (i - 1) * 21, 1);
                            }
                        } else {
                            screenPainter.drawImage(spriteFrames[44 + targetSequence[beatIndex]], 26 + (beatIndex - 1) * 21, 1);
                        }

                        screenPainter.setColor(GraphicsHelper.rgb(51, 204, 51));
                        screenPainter.fillRect(6, 41, 165, 6);
                        screenPainter.drawImage(spriteFrames[74], 0, 4);
                        screenPainter.drawImage(spriteFrames[76], 0, 22);
                    } else if (playPhase == 4) {
                        screenPainter.drawImage(spriteFrames[36], 1, 186);

                        if (subRound == 0) {
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                            screenPainter.drawText(messages[12 + roundNumber * 3], textX, textY);
                        }

                        screenPainter.drawImage(spriteFrames[70 + animFrame], 6, 83);
                        screenPainter.drawImage(spriteFrames[70 + animFrame], 95, 83);
                        screenPainter.setColor(GraphicsHelper.rgb(51, 204, 51));
                        screenPainter.fillRect(6, 41, 165, 6);
                        screenPainter.drawImage(spriteFrames[96], 55, 110);
                        screenPainter.drawImage(spriteFrames[73], 0, 4);
                        screenPainter.drawImage(spriteFrames[76], 0, 22);
                    } else if (playPhase == 5) {

                        // The face beside the text shows how the latest answer went. Frame 36 is
                        // shown before any input, 37 when the last step matches the cue and 38
                        // when it does not.
                        if (beatIndex == 0) {
                            screenPainter.drawImage(spriteFrames[36], 1, 186);
                            if (subRound == 0) {
                                screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                                screenPainter.drawText(messages[12 + roundNumber * 3], textX, textY);
                            }
                        } else {
                            if (playerSequence[beatIndex] == targetSequence[beatIndex]) {
                                screenPainter.drawImage(spriteFrames[37], 1, 186);
                                screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                                screenPainter.drawText(messages[12 + roundNumber * 3], textX, textY);
                            } else {
                                screenPainter.drawImage(spriteFrames[38], 1, 186);
                                screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                                screenPainter.drawText(messages[12 + roundNumber * 3], textX, textY);
                            }
                        }

                        // Once a step is entered, the player figure at playerX and the partner
                        // figure at cueX show the latest answer and its target side by side.
                        if (beatIndex == 0) {
                            screenPainter.drawImage(spriteFrames[70 + animFrame], 6, 83);
                            screenPainter.drawImage(spriteFrames[70 + animFrame], 95, 83);
                        } else {

                            if (roundNumber == 0 && playerSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY - 10);
                            } else if (roundNumber == 0 && playerSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY + 5);
                            } else if (roundNumber == 0 && playerSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);
                            } else if (roundNumber == 1 && playerSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);
                            } else if (roundNumber == 1 && playerSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);
                            } else if (roundNumber == 1 && playerSequence[beatIndex] == 3) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY + 5);
                            } else if (roundNumber == 2 && playerSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);
                            } else if (roundNumber == 2 && playerSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);
                            } else if (roundNumber == 2 && playerSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);
                            } else if (roundNumber == 3 && playerSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);
                            } else if (roundNumber == 3 && playerSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX - 5, baseY);
                            } else {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY + 10);
                            }


                            if (roundNumber == 0 && targetSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY - 10);
                            } else if (roundNumber == 0 && targetSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 5);
                            } else if (roundNumber == 0 && targetSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                            } else if (roundNumber == 1 && targetSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 1 && targetSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 1 && targetSequence[beatIndex] == 3) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 5);

                            } else if (roundNumber == 2 && targetSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                            } else if (roundNumber == 2 && targetSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 2 && targetSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 3 && targetSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 3 && targetSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX - 5, baseY);

                            } else {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 10);

                            }
                        }
                        // Answer row: slots not yet entered show frame 49, a correct entry shows
                        // 44 + step and a wrong one shows 39 + step.
                        for (i = 0; i < stepCounts[level]; i++) {
                            if (i > beatIndex - 1) {
                                screenPainter.drawImage(spriteFrames[49], 26 + i * 21, 20);
                            } else {

                                if (playerSequence[i + 1] == targetSequence[i + 1]) {
                                    screenPainter.drawImage(spriteFrames[44 + playerSequence[i + 1]], 26 + i * 21, 20);
                                } else {
                                    screenPainter.drawImage(spriteFrames[39 + playerSequence[i + 1]], 26 + i * 21, 20);
                                }
                            }
                        }
                        // The top row reveals the targets only up to the number of steps entered,
                        // so each answer is checked as it is typed.
                        for (i = 0; i < beatIndex; i++) {
                            screenPainter.drawImage(spriteFrames[44 + targetSequence[i + 1]], 26 + i * 21, 1);
                        }

                        if (!paused) {

                            // Example: 4000 ms after startTime this gives (100 - 40) * 22 = 1320,
                            // drawn as a bar of 132 px.
                            timeLeft = (100 - (System.currentTimeMillis() - startTime) / 100) * 22;
                            if (timeLeft / 10 > 165) {
                                timeLeft = 1650;
                            }
                            if (timeLeft < 0) {
                                timeLeft = 0;
                            }

                            // The bar shrinks by at most one 22-unit step per frame; the start time is shifted to match.
                            if (timeLeft / 22 < (barStart / 22 - 1)) {
                                // Example: barStart 1650 and a computed 1540 after a stall (70 <
                                // 74). startTime moves forward by 88 * 100 / 22 = 400 ms, and
                                // timeLeft becomes 1628, one step below the previous bar.
                                startTime += ((barStart - timeLeft - 22) * 100) / 22;
                                timeLeft = barStart - 22;
                                barStart = (int) timeLeft;
                            } else {
                                barStart = (int) timeLeft;
                            }

                        }

                        // Green down to 132 px (about 4000 ms into answering), yellow down to 66
                        // px (about 7000 ms), red after that.
                        if (timeLeft / 10 >= 132) {
                            screenPainter.setColor(GraphicsHelper.rgb(51, 204, 51));
                        } else if (timeLeft / 10 >= 66) {
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorYellow));
                        } else {
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorRed));
                        }
                        screenPainter.fillRect(6, 41, (int) (timeLeft / 10), 6);

                        screenPainter.drawImage(spriteFrames[73], 0, 4);
                        screenPainter.drawImage(spriteFrames[77], 0, 22);
                    } else if (playPhase == 6) {
                        // j counts matching slots over all steps. After a timeout the unanswered
                        // slots hold stale values, which is why stateCounter is checked first.
                        j = 0;
                        for (i = 0; i < stepCounts[level]; i++) {
                            if (playerSequence[i + 1] == targetSequence[i + 1]) {
                                j++;
                            }
                        }

                        if (stateCounter == 1) {
                            screenPainter.drawImage(spriteFrames[38], 1, 186);
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                            screenPainter.drawText(messages[26], textX, textY);
                        } else {
                            // All steps right shows messages[24], at most two wrong shows
                            // messages[25] and more shows messages[26]. Example: 5 steps with 3
                            // right gives 5 <= 3 + 2, so messages[25].
                            if (stepCounts[level] == j) {
                                screenPainter.drawImage(spriteFrames[37], 1, 186);
                                screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                                screenPainter.drawText(messages[24], textX, textY);
                            } else if (stepCounts[level] <= j + 2) {
                                screenPainter.drawImage(spriteFrames[36], 1, 186);
                                screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                                screenPainter.drawText(messages[25], textX, textY);
                            } else {
                                screenPainter.drawImage(spriteFrames[38], 1, 186);
                                screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                                screenPainter.drawText(messages[26], textX, textY);
                            }
                        }

                        if (beatIndex == 0) {
                            screenPainter.drawImage(spriteFrames[70 + animFrame], 6, 83);
                            screenPainter.drawImage(spriteFrames[70 + animFrame], 95, 83);
                        } else {
                            if (roundNumber == 0 && playerSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY - 10);
                            } else if (roundNumber == 0 && playerSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY + 5);
                            } else if (roundNumber == 0 && playerSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);
                            } else if (roundNumber == 1 && playerSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);

                            } else if (roundNumber == 1 && playerSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);

                            } else if (roundNumber == 1 && playerSequence[beatIndex] == 3) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY + 5);
                            } else if (roundNumber == 2 && playerSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);

                            } else if (roundNumber == 2 && playerSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);

                            } else if (roundNumber == 2 && playerSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);

                            } else if (roundNumber == 3 && playerSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY);

                            } else if (roundNumber == 3 && playerSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX - 5, baseY);

                            } else {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + playerSequence[beatIndex]], playerX, baseY + 10);

                            }

                            if (roundNumber == 0 && targetSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY - 10);
                            } else if (roundNumber == 0 && targetSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 5);
                            } else if (roundNumber == 0 && targetSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                            } else if (roundNumber == 1 && targetSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                            } else if (roundNumber == 1 && targetSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 1 && targetSequence[beatIndex] == 3) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 5);

                            } else if (roundNumber == 2 && targetSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 2 && targetSequence[beatIndex] == 2) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 2 && targetSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);

                            } else if (roundNumber == 3 && targetSequence[beatIndex] == 0) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY);
                            } else if (roundNumber == 3 && targetSequence[beatIndex] == 4) {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX - 5, baseY);

                            } else {
                                screenPainter.drawImage(spriteFrames[50 + roundNumber * 5 + targetSequence[beatIndex]], cueX, baseY + 10);

                            }
                        }
                        for (i = 0; i < stepCounts[level]; i++) {
                            if (i > beatIndex - 1) {
                                screenPainter.drawImage(spriteFrames[49], 26 + i * 21, 20);
                            } else {

                                if (playerSequence[i + 1] == targetSequence[i + 1]) {
                                    screenPainter.drawImage(spriteFrames[44 + playerSequence[i + 1]], 26 + i * 21, 20);
                                } else {
                                    screenPainter.drawImage(spriteFrames[39 + playerSequence[i + 1]], 26 + i * 21, 20);
                                }
                            }
                        }

                        for (i = 0; i < beatIndex; i++) {
                            screenPainter.drawImage(spriteFrames[44 + targetSequence[i + 1]], 26 + i * 21, 1);
                        }

                        // Phase 6 draws the timeLeft left at the end of phase 5, because only the
                        // phase-5 drawing recomputes it.
                        if (timeLeft / 10 >= 132) {
                            screenPainter.setColor(GraphicsHelper.rgb(51, 204, 51));
                        } else if (timeLeft / 10 >= 66) {
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorYellow));
                        } else {
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorRed));
                        }
                        screenPainter.fillRect(6, 41, (int) (timeLeft / 10), 6);
                        screenPainter.drawImage(spriteFrames[73], 0, 4);
                        screenPainter.drawImage(spriteFrames[77], 0, 22);

                    }

                    if (paused) {

                        // The pause text shows on 15 of every 20 frames, a blink of 1.5 s on and
                        // 0.5 s off.
                        if (ticks % 20 < 15) {

                            screenPainter.setFont(getFont(fontSize));
                            drawOutlinedText("\u6682\u505c", 68, 132);

                        }
                    }

                    // Runs on the first frame after the last subround's result wait ends.
                    // phaseReady is only set at the bottom of a frame, and the phase-6 branch
                    // above skips this case.
                    if (roundNumber >= 3 && subRound >= 3 && playPhase == 6 && phaseReady == 1) {
                        k = stateCounter;
                        for (i = 0; i < stepCounts[level]; i++) {
                            if (playerSequence[i + 1] != targetSequence[i + 1]) {
                                k = 1;
                            }
                        }

                        if (k == 0) {
                            roundHits[roundNumber] += 1;
                        }
                        subRound -= 1;
                        totalScore = 0;
                        // Each round's hits are weighed by its level plus one. Example: hits 4, 4,
                        // 3, 2 at levels 0, 1, 2, 2 give 4 + 8 + 9 + 6 = 27. The top is 4 + 8 + 12
                        // + 16 = 40.
                        for (i = 0; i < 4; i++) {
                            totalScore += roundHits[i] * (roundLevels[i] + 1);
                        }

                        playPhase = 0;
                        nextState = STATE_SCORE_RESULT;
                    }

                    // Keys are read after the phase logic. At most one step is added per frame,
                    // and the phase-5 end test at the top of the next frame catches beatIndex
                    // reaching stepCounts[level] before another key is read.
                    if (!paused) {
                        if (pendingKey == KEY_UP) {
                            // Up, down, left, right and fire record steps 0..4 in the next slot.
                            // Outside phase 5 these keys are ignored.
                            if (playPhase == 5) {
                                beatIndex += 1;
                                playerSequence[beatIndex] = 0;
                            }
                        } else if (pendingKey == KEY_DOWN) {
                            if (playPhase == 5) {
                                beatIndex += 1;
                                playerSequence[beatIndex] = 1;
                            }
                        } else if (pendingKey == KEY_LEFT) {
                            if (playPhase == 5) {
                                beatIndex += 1;
                                playerSequence[beatIndex] = 2;
                            }
                        } else if (pendingKey == KEY_RIGHT) {
                            if (playPhase == 5) {
                                beatIndex += 1;
                                playerSequence[beatIndex] = 3;
                            }
                        } else if (pendingKey == KEY_FIRE) {
                            if (playPhase == 5) {
                                beatIndex += 1;
                                playerSequence[beatIndex] = 4;
                            }
                        } else if (pendingKey == KEY_RIGHT_SOFT) {
                            // The right soft key opens the pause menu. Its entry code stops the
                            // music, and pauseStart lets a later resume give back the lost time.
                            nextState = STATE_PAUSE;
                            paused = true;
                            pauseStart = System.currentTimeMillis();
                            ticks = 100;
                        } else if (pendingKey == KEY_LEFT_SOFT) {
                            // The left soft key pauses in place. The same key resumes through the
                            // else branch below.
                            pauseStart = System.currentTimeMillis();
                            paused = true;
                            ticks = 100;
                        }
                    } else if (pendingKey == KEY_LEFT_SOFT) {
                        // Resuming in place moves startTime forward by the pause length, so the
                        // answer time left is what it was when the pause began.
                        startTime += System.currentTimeMillis() - pauseStart;
                        paused = false;
                    }
                    pendingKey = NO_KEY;
                }
                if (currentState == STATE_SCORE_RESULT) {
                    // Called on every frame of this screen, so no music plays while the marks are
                    // shown.
                    stopMusic();

                    screenPainter.drawImage(backgrounds[0], 0, 0);
                    screenPainter.drawImage(spriteFrames[11], 0, 181);

                    // Four timed steps: 1000 ms of backdrop only, 2000 ms with messages[27], 3000
                    // ms of spinning random numbers, then 4000 ms showing the real marks before
                    // the reward screen.
                    if (playPhase == 0) {
                        playPhase = 1;
                        phaseReady = 0;
                        phaseStart = System.currentTimeMillis();
                        phaseDuration = 1000;
                    } else if (playPhase == 1 && phaseReady == 1) {
                        playPhase = 2;
                        phaseReady = 0;
                        phaseStart = System.currentTimeMillis();
                        phaseDuration = 2000;
                    } else if (playPhase == 2 && phaseReady == 1) {
                        playPhase = 3;
                        phaseReady = 0;
                        phaseStart = System.currentTimeMillis();
                        phaseDuration = 3000;
                    } else if (playPhase == 3 && phaseReady == 1) {

                        // Each mark is totalScore * 25 - 50, floored at 0, plus 0..49. Example:
                        // totalScore 27 gives marks 625..674, averaged in tenths. The top total,
                        // 40, gives at most 999, which fits the three digits drawNumber draws.
                        int _total = 0;
                        for (int i = 0; i < 5; i++) {
                            judgeScores[i] = totalScore * 25 - 50;
                            if (judgeScores[i] < 0) {
                                judgeScores[i] = 0;
                            }

                            judgeScores[i] += Math.abs(random.nextInt()) % 50;

                            _total += judgeScores[i];
                        }
                        _total = _total / 5;
                        // The average goes in above the first lower score, and the entries below
                        // it shift down one place while the last one drops off. Example: scores
                        // 500, 400, 300 and average 450 give 500, 450, 400.
                        for (int i = 0; i < 3; i++) {
                            if (_total > hiScores[i]) {
                                for (int j = 1; j >= i; j--) {
                                    hiScores[j + 1] = hiScores[j];
                                }
                                hiScores[i] = _total;
                                break;
                            }
                        }

                        playPhase = 4;
                        phaseReady = 0;
                        phaseStart = System.currentTimeMillis();
                        phaseDuration = 4000;
                    }

                    if (playPhase == 1) {
                        screenPainter.drawImage(spriteFrames[36], 1, 186);
                    } else if (playPhase == 2) {
                        screenPainter.drawImage(spriteFrames[36], 1, 186);
                        screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                        screenPainter.drawText(messages[27], textX, textY);
                    } else if (playPhase == 3) {
                        screenPainter.drawImage(spriteFrames[36], 1, 186);
                        screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                        screenPainter.drawText(messages[28], textX, textY);
                        // While judging, every mark position shows a fresh random 0..999 each
                        // frame, like a counter spinning.
                        for (int n = 0; n < 5; n++) {
                            switch (n) {
                                case 0:
                                    drawNumber(Math.abs(random.nextInt()) % 1000, 8, 68);
                                    break;
                                case 1:
                                    drawNumber(Math.abs(random.nextInt()) % 1000, 70, 68);
                                    break;
                                case 2:
                                    drawNumber(Math.abs(random.nextInt()) % 1000, 128, 68);
                                    break;
                                case 3:
                                    drawNumber(Math.abs(random.nextInt()) % 1000, 33 + (n - 3) * 70, 142);
                                    break;
                                case 4:
                                    drawNumber(Math.abs(random.nextInt()) % 1000, 33 + (n - 3) * 70, 142);
                                    break;
                            }
                        }
                        stateCounter += 1;
                        if (stateCounter > 8) {

                            if (stateCounter >= 12) {
                                stateCounter = 0;
                            }
                        }

                    } else if (playPhase == 4) {
                        // The face and text follow the same 28 and 18 limits that pick the reward
                        // rank.
                        if (totalScore >= 28) {
                            screenPainter.drawImage(spriteFrames[37], 1, 186);
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                            screenPainter.drawText(messages[29], textX, textY);
                        } else if (totalScore >= 18) {
                            screenPainter.drawImage(spriteFrames[36], 1, 186);
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                            screenPainter.drawText(messages[30], textX, textY);
                        } else {
                            screenPainter.drawImage(spriteFrames[38], 1, 186);
                            screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                            screenPainter.drawText(messages[31], textX, textY);
                        }
                        for (int n = 0; n < 5; n++) {
                            switch (n) {
                                case 0:
                                    drawNumber(judgeScores[n], 8, 68);
                                    break;
                                case 1:
                                    drawNumber(judgeScores[n], 70, 68);
                                    break;
                                case 2:
                                    drawNumber(judgeScores[n], 128, 68);
                                    break;
                                case 3:
                                    drawNumber(judgeScores[n], 33 + (n - 3) * 70, 142);
                                    break;
                                case 4:
                                    drawNumber(judgeScores[n], 33 + (n - 3) * 70, 142);
                                    break;
                            }
                        }
                    }

                    // Once the 4000 ms results wait is over, the reward entry code decides between
                    // the podium and the ending screen.
                    if (playPhase == 4 && phaseReady == 1) {
                        nextState = STATE_REWARD;
                    }
                    pendingKey = NO_KEY;
                }
                if (currentState == STATE_REWARD) {
                    stopMusic();
                    System.out.println("scene = SREWORD");
                    screenPainter.setColor(GraphicsHelper.rgb(119, 226, 15));
                    screenPainter.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    screenPainter.drawImage(backgrounds[2], 18, 0);
                    
                    System.out.println("111");

                    screenPainter.drawImage(stateSprites[9], 8, 150);

                    // Three podium figures: orderSlots[1] on the left, orderSlots[0] raised in the
                    // centre and orderSlots[2] on the right, each as frame 78 + slot.
                    screenPainter.drawImage(spriteFrames[orderSlots[1] + 78], 8, 80);
                    screenPainter.drawImage(spriteFrames[orderSlots[0] + 78], 60, 59);
                    screenPainter.drawImage(spriteFrames[orderSlots[2] + 78], 112, 92);
                    
                    System.out.println("222");

                    if (endingPhase == 0) {

                        screenPainter.setFont(getFont(scrollFontSize));
                        scrollX -= 4;
                        if (scrollX < -312) {
                            scrollX = 240;
                        }

                        // After 10 frames the average mark appears outlined. It is the same
                        // average that was stored in the high scores, shown in tenths as whole and
                        // decimal parts.
                        if (ticks >= 10) {

                            screenPainter.setFont(getFont(fontSize));
                            int _total = 0;
                            for (int i = 0; i < 5; i++) {
                                _total += judgeScores[i];
                            }
                            _total = _total / 5;
                            int _score = _total / 10;
                            drawOutlinedText("" + _score + "." + (_total - _score * 10) + "\u5206", 90, 100);
                        }
                        
                        System.out.println("\u661e\u5f763");

                        // During the first 40 frames the title falls from y 110 - 640 and the
                        // lower sprite rises from 160 + 640, each 16 px per frame. Example: at
                        // ticks 30 the title is at y -50.
                        if (ticks < 40) {
                            screenPainter.drawImage(stateSprites[10 + (3 - rewardIndex)], 3, 110 - (40 - ticks) * 16);
                            screenPainter.drawImage(stateSprites[13], 23, 160 + (40 - ticks) * 16);
                        } else {
                            screenPainter.drawImage(stateSprites[10 + (3 - rewardIndex)], 3, 110);
                            screenPainter.drawImage(stateSprites[13], 23, 160);
                        }
                        
                        System.out.println("\u661e\u5f764");
                    } else {
                        screenPainter.setTransform(GraphicsHelper.transformNone);

                        screenPainter.setFont(getFont(fontSize));

                        if (endingPhase == 1) {
                            screenPainter.drawText("\u510a\u50df\u5116\u5989\u647c\u50e8\u4e55\u50de", 24, 116);
                            screenPainter.drawText("\u61b2\u6023\u62de", 84, 141);
                            screenPainter.flushRepaint(true);
                        } else if (endingPhase == 2) {
                            screenPainter.drawText("\u510a\u50df\u5116\u5989\u647c\u50e8\u4e55\u50de", 24, 116);
                            screenPainter.drawText("\u61b2\u6023\u59f0\u6906", 72, 141);
                        } else if (endingPhase == 3) {
                            screenPainter.drawText("\u510a\u50df\u5116\u5989\u647c\u50e8\u4e55\u50de", 24, 116);
                            screenPainter.drawText("\u6360\u6023\u5e50\u6515", 72, 141);
                        }

                    }


                    screenPainter.drawImage(navButtonImage, 144, 204);
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));

                    if (endingPhase == 0) {

                        // The first right soft press during the slide jumps ticks to 40 so
                        // everything settles at once. A press after that returns to the main menu.
                        if (pendingKey == KEY_RIGHT_SOFT) {
                            if (ticks < 40) {
                                ticks = 40;
                            } else {
                                stopMusic();
                                nextState = STATE_MAIN_MENU;
                            }
                        }

                    } else {

                        // In modes 1..3 the right soft key goes back to the podium view instead of
                        // leaving.
                        if (pendingKey == KEY_RIGHT_SOFT) {
                            endingPhase = 0;
                        }
                    }

                    pendingKey = NO_KEY;
                }
                // Shown instead of the reward when totalScore is under 18. A sprite drops in along
                // heightOffsets, one entry per frame.
                if (currentState == STATE_ENDING) {
                    screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
                    screenPainter.fillRect(0, 0, 240, 240);
                    screenPainter.drawImage(stateSprites[15], 18, 0);

                    screenPainter.drawImage(spriteFrames[101], 60, 74);

                    int _height = ticks;

                    screenPainter.drawImage(navButtonImage, 144, 204);
                    // ticks beyond the table stay on the last entry, so the sprite rests at y 180
                    // - 16. Example: ticks 7 gives entry 40 and draws at y 24.
                    if (_height >= heightOffsets.length) {
                        _height = heightOffsets.length - 1;
                    }
                    screenPainter.drawImage(stateSprites[16], 48, heightOffsets[_height] - 16);

                    // The first press jumps to the resting entry, and a press after that returns
                    // to the main menu.
                    if (pendingKey == KEY_RIGHT_SOFT) {
                        if (_height < heightOffsets.length - 1) {
                            ticks = heightOffsets.length - 1;
                        } else {
                            nextState = STATE_MAIN_MENU;
                        }
                    }
                    pendingKey = NO_KEY;
                }
                // Runs in every state, even while paused. A wait that ran out during a pause
                // therefore advances on the first frame the phase logic runs again.
                if (phaseReady == 0 && System.currentTimeMillis() - phaseStart > phaseDuration) {
                    phaseReady = 1;
                }
                screenPainter.flushRepaint(true);
                // Wrapping to 100 instead of 0 keeps ticks past every threshold that tests it,
                // such as 40 on the reward screen and the 24 entries of heightOffsets.
                ++ticks;
                if (ticks >= 99999) {
                    ticks = 100;
                }

                // Busy-wait so that each frame lasts at least 100 ms.
                while (System.currentTimeMillis() < frameStart + 100) {
                }
                // Taken after the wait, so the next frame is measured from the end of this one's
                // pause.
                frameStart = System.currentTimeMillis();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Draws a red loading bar at y 215 in its own thread, using the same ticks counter that
     * gameLoop uses. Any exception, including an interrupted sleep, ends it silently.
     */
    public void run() {

        try {
            for (;;) {
                // Slow mode: the bar grows 1 px per second and stops growing at 190 px.
                if (runState == 1) {
                    screenPainter.setColor(GraphicsHelper.rgb(252, 18, 18));
                    screenPainter.fillRect(20, 215, ticks, 5);

                    screenPainter.flushRepaint(true);

                    if (ticks < 190) {
                        ++ticks;
                    }
                    Thread.sleep(1000L);
                }
                // Fast mode: 2 px every 10 ms up to 200 px. On reaching 200 it waits 100 ms, sets
                // runState to 0 and ends the thread.
                if (runState == 2) {

                    ticks += 2;
                    if (ticks > 200) {
                        ticks = 200;
                    }

                    screenPainter.setColor(GraphicsHelper.rgb(252, 18, 18));
                    screenPainter.fillRect(20, 215, ticks, 5);

                    screenPainter.flushRepaint(true);

                    if (ticks == 200) {
                        Thread.sleep(100L);
                        runState = 0;
                        return;
                    }
                    Thread.sleep(10L);
                }

            }
        } catch (Exception exception) {
        }
    }

    /**
     * Splits text at every occurrence of splitChar, keeping empty pieces between separators.
     * Example: "a,,b" with ',' gives "a", "" and "b". An empty string gives one empty piece.
     */
    String[] splitString(String text, char splitChar) {
        int _count = 0;
        int indexOfSplitChar;
        int startIndex;

        // A missing trailing separator is added, so the last piece also ends in one. The two loops
        // can then count and cut at the same positions.
        if (text.equals("") || text.charAt(text.length() - 1) != splitChar) {
            text += splitChar;
        }

        // The first pass only counts separators to size the result array.
        for (indexOfSplitChar = text.indexOf(splitChar);
                indexOfSplitChar >= 0;
                indexOfSplitChar = text.indexOf(splitChar, indexOfSplitChar + 1)) {
            ++_count;
        }

        String _resultArray[] = new String[_count];

        _count = 0;
        startIndex = 0;

        // The second pass cuts each piece from startIndex up to the next separator, then continues
        // just past it.
        for (indexOfSplitChar = text.indexOf(splitChar);
                indexOfSplitChar >= 0;
                indexOfSplitChar = text.indexOf(splitChar, startIndex)) {
            _resultArray[_count++]
                    = text.substring(startIndex, indexOfSplitChar);
            startIndex = indexOfSplitChar + 1;
        }

        return _resultArray;
    }

    /**
     * Breaks text into at most 10 lines that fit targetLineWidth in lineFont. The result holds
     * only the lines actually produced. Text left over after ten lines is dropped.
     */
    String[] wrapText(String textToWrap, int targetLineWidth, Font lineFont) {
        String _result[] = new String[10];
        int _charWidth = measureWidth(lineFont, "A");
        int _resultCount = 0;

        for (_resultCount = 0; _resultCount < 10; _resultCount++) {
            // Quick test: text fits when its byte count is at most the width divided by the width
            // of "A". Example: 60 px with a 6 px "A" allows 10 bytes. getBytes uses the platform
            // default encoding, so a multi-byte character counts more than once.
            if (textToWrap.getBytes().length <= targetLineWidth / _charWidth) {
                _result[_resultCount] = textToWrap;
                break;
            }

            // Otherwise cut at the longest prefix whose pixel width fits, and wrap the rest to the
            // next line.
            int breakIndex = findBreakIndex(lineFont, textToWrap, 0, targetLineWidth);

            _result[_resultCount] = textToWrap.substring(0, breakIndex);
            textToWrap = textToWrap.substring(breakIndex);
        }

        // If all ten passes cut without the rest fitting, _resultCount ends at 10. Clamping it to
        // 9 makes the copy take exactly the ten lines produced.
        if (_resultCount > 9) {
            _resultCount = 9;
        }

        String _final[] = new String[_resultCount + 1];
        System.arraycopy(_result, 0, _final, 0, _resultCount + 1);
        return _final;
    }

    /**
     * Draws the text in black at the eight neighbouring pixel offsets, then in white in the
     * centre, which gives a one-pixel black outline. It leaves the colour set to white.
     */
    void drawOutlinedText(String text, int x, int y) {
        screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorBlack));
        screenPainter.drawText(text, x - 1, y - 1);
        screenPainter.drawText(text, x, y - 1);
        screenPainter.drawText(text, x + 1, y - 1);
        screenPainter.drawText(text, x - 1, y);
        screenPainter.drawText(text, x + 1, y);
        screenPainter.drawText(text, x - 1, y + 1);
        screenPainter.drawText(text, x, y + 1);
        screenPainter.drawText(text, x + 1, y + 1);
        screenPainter.setColor(GraphicsHelper.identity(GraphicsHelper.colorWhite));
        screenPainter.drawText(text, x, y);
    }

    /**
     * Turns a key code into one of the pendingKey values. Game actions take priority, and digit,
     * star and code 11 keys are matched only when the code has no game action.
     */
    public void keyPressed(int key) {
        // Soft keys: -6 is the left one, -7 the right one.
        if (key == -6) {
            pendingKey = KEY_LEFT_SOFT;
        }
        if (key == -7) {
            pendingKey = KEY_RIGHT_SOFT;
        }

        // The game-action switch runs after the soft-key checks. It overwrites a soft-key value
        // only if the device maps that code to a game action.
        if (key != 0) {
            switch (getGameAction(key)) {
                case UP:
                    pendingKey = KEY_UP;
                    break;
                case LEFT:
                    pendingKey = KEY_LEFT;
                    break;
                case RIGHT:
                    pendingKey = KEY_RIGHT;
                    break;
                case DOWN:
                    pendingKey = KEY_DOWN;
                    break;
                case FIRE:
                    pendingKey = KEY_FIRE;
                    break;
                default:
                    switch (key) {
                        case 11:
                            pendingKey = KEY_NUM_11;
                            break;
                        case KEY_STAR:
                            pendingKey = KEY_NUM_10;
                            break;
                        case KEY_NUM0:
                            // Digit keys store their digit, KEY_NUM_1..KEY_NUM_9 for 1..9. The
                            // screens in gameLoop only react to values 16..22.
                            pendingKey = 0;
                            break;
                        case KEY_NUM1:
                            pendingKey = KEY_NUM_1;
                            break;
                        case KEY_NUM2:
                            pendingKey = KEY_NUM_2;
                            break;
                        case KEY_NUM3:
                            pendingKey = KEY_NUM_3;
                            break;
                        case KEY_NUM4:
                            pendingKey = KEY_NUM_4;
                            break;
                        case KEY_NUM5:
                            pendingKey = KEY_NUM_5;
                            break;
                        case KEY_NUM6:
                            pendingKey = KEY_NUM_6;
                            break;
                        case KEY_NUM7:
                            pendingKey = KEY_NUM_7;
                            break;
                        case KEY_NUM8:
                            pendingKey = KEY_NUM_8;
                            break;
                        case KEY_NUM9:
                            pendingKey = KEY_NUM_9;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Draws a frame, then fills segments `percent` px wide with a 1 px gap. segmentSpacing below
     * 100 draws that percentage of the segments that fit. Example: maxWidth 103, percent 4,
     * segmentSpacing 50 gives 9 segments, because (100 << 16) / 5 / 100 * 50 >> 16 is 9.
     */
    public void drawProgressBar(Graphics g, int xPos, int yPos, int maxWidth, int percent, int barHeight, int segmentSpacing, int color) {
        int s;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(color);
        g.drawRect(xPos, yPos, maxWidth, barHeight + 3);
        s = 0;
        // Skips the division when the segment stride would be zero, and then no segment is drawn.
        if ((percent + 1) != 0) {
            s = ((maxWidth - 3) << 16) / (percent + 1);
        }
        // The count is kept in 16.16 fixed point, so dividing by 100 keeps a fraction before the
        // scaling. Truncating at each step can lose one segment, as in the example above.
        if (segmentSpacing < 100) {
            s = s / 100 * segmentSpacing;
        }
        s >>= 16;
        for (int i = 0; i < s; i++) {
            g.fillRect(xPos + 2 + i * (percent + 1), yPos + 2, percent, barHeight);
        }
    }

    /**
     * Draws a value from 0 to 999 as three digit frames at x, x + 12 and x + 32, with frame 0 at x
     * + 23 between tens and units. Example: 625 draws frames 7, 3 and 6, read as 62.5 in tenths.
     */
    private static final void drawNumber(int value, int x, int y) {

        int _hundreds = value / 100;
        int _tens = (value - _hundreds * 100) / 10;
        int _units = (value - _hundreds * 100 - _tens * 10);

        screenPainter.drawImage(spriteFrames[1 + _hundreds],
                x + 0, y);
        screenPainter.drawImage(spriteFrames[1 + _tens],
                x + 12, y);
        screenPainter.drawImage(spriteFrames[1 + _units],
                x + 32, y);
        screenPainter.drawImage(spriteFrames[0],
                x + 23, y);

    }

    /**
     * On the first paint, fills the canvas with near-black once. Every paint then copies the whole
     * offscreen buffer to the screen.
     */
    public void paint(Graphics g) {
        if (needsClear) {
            g.setColor(0x0a0a0a);

            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            needsClear = false;
        }
        if (screenBuffer != null) {
            g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Every text on screen uses the monospace plain face. Only the size varies, between fontSize
     * and scrollFontSize.
     */
    static Font getFont(int size) {
        return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, size);
    }

    static int measureWidth(Font f, String msg) {
        return f.stringWidth(msg);
    }

    /**
     * Returns the end index of the longest run from offset whose width fits. Example: 7 px
     * characters and width 20 fail at 3 characters (21 px), so it returns offset + 2. If
     * everything fits it returns s.length().
     */
    static int findBreakIndex(Font f, String s, int offset, int width) {
        for (int i = 0; i <= s.length() - offset; i++) {
            int pixelLen = f.substringWidth(s, offset, i);
            if (pixelLen > width) {
                return offset + i - 1;
            }
        }

        return s.length();
    }

    public void onKeyHold(int x) {
        System.out.println("\u5071\u4e55\u5068aaa" + paused);
    }

    /**
     * super(false) keeps key events flowing, so keyPressed is called. All messages are first set
     * to "Img" + index, then the texts read by play and scoring (12..33) replace their slots.
     */
    public BalletCanvas() {
        super(false);
        setFullScreenMode(true);

        for (int i = 0; i < 120; i++) {
            messages[i] = new StringBuffer().append("Img").append(Integer.toString(i)).toString();
        }

        // Play reads entry 12 + 3 * roundNumber, which is 12, 15, 18 and 21 for rounds 0..3.
        // Entries 24..26 are subround verdicts, 27..31 are score screen lines and 32..33 are the
        // opening intro.
        messages[12] = "表演终于要开始啦";
        messages[13] = "快些快些！";
        messages[14] = "啊哈！";
        messages[15] = "然后是哪些技巧呢";
        messages[16] = "不错！不错！";
        messages[17] = "那个是？？";
        messages[18] = "进入了演出的高潮";
        messages[19] = "很好！";
        messages[20] = "不可能啊！";
        messages[21] = "到了最后的表演了";
        messages[22] = "好好努力不要出错";
        messages[23] = "坚持到最后!";
        messages[24] = "十分精彩！";
        messages[25] = "还不错";
        messages[26] = "有些失误";
        messages[27] = "评分结果如何？";
        messages[28] = "请稍候！";
        messages[29] = "对此相当的期待啊";
        messages[30] = "很有可能获取奖牌";
        messages[31] = "实在太严格了";
        messages[32] = "每次演出有四局";
        messages[33] = "每一局进行4次";

        // Reads record 1 at start-up, while hiScores still holds zeros, so the OR-based rebuild
        // yields the stored values. If no store exists the defaults stay: sound on and zero
        // scores.
        loadSaveData(1);
    }

    public void showNotify() {
        if (paused && currentState == STATE_PLAY) {
            currentState = STATE_PLAY;
        }
    }

    /**
     * Called by MIDP when the canvas leaves the screen. It always stops music, and during play it
     * pauses in place the same way the left soft key does.
     */
    public void hideNotify() {
        stopMusic();
        if (currentState == STATE_PLAY) {
            paused = true;
            pauseStart = System.currentTimeMillis();
            ticks = 100;
        }
    }

    /**
     * Restarts one player from its beginning, looping without end, and records its index in
     * musicPlaying. Errors are swallowed, which leaves musicPlaying at -1 from the stopMusic call.
     */
    public void playMusic(int musicIndex) {
        try {
            stopMusic();
            musicPlayers[musicIndex].setLoopCount(-1);

            // A player that was stopped partway is rewound, so the music always starts from the
            // beginning.
            if (musicPlayers[musicIndex].getMediaTime() > 0L) {
                musicPlayers[musicIndex].setMediaTime(0L);
            }

            musicPlayers[musicIndex].start();
            musicPlaying = musicIndex;
        } catch (Exception exception) {
        }
    }

    /**
     * Stops only the player recorded as playing, then marks nothing as playing. A failing stop
     * leaves musicPlaying unchanged.
     */
    private void stopMusic() {
        try {
            if (musicPlaying > -1) {
                musicPlayers[musicPlaying].stop();
                musicPlaying = -1;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Lazy clock: the first call records the time and returns 0, and later calls return
     * milliseconds since then. elapsedSinceLoad below keeps its own separate start.
     */
    public static int elapsedSinceStart() {
        if (startMs < 0L) {
            startMs = System.currentTimeMillis();
        }
        return (int) (System.currentTimeMillis() - startMs);
    }

    public static int elapsedSinceLoad() {
        if (loadMs < 0L) {
            loadMs = System.currentTimeMillis();
        }
        return (int) (System.currentTimeMillis() - loadMs);
    }
    
    /**
     * Returns true only if a record store named GAME_NAME is listed. Any exception while listing
     * counts as no save.
     */
    public boolean hasSaveRecord() {
        try {
            boolean foundSavedGame = false;

            String[] playGameRecordStores = RecordStore.listRecordStores();

            for (int i = 0; i < playGameRecordStores.length; i++) {
                if (playGameRecordStores[i].compareTo(
                        GAME_NAME) == 0) {

                    foundSavedGame = true;
                    break;
                }
            }

            return foundSavedGame;
        } catch (Exception e) {
            return false;
        }
    }

    // write data
    public static void writeRecord(int recordId, byte[] buffer) {
        try {
            //The true indicates we'll create if not existing
            RecordStore rs = RecordStore.openRecordStore("BLT", true);

            // should have just one record!
            if (rs.getNumRecords() == 0) {
                // In a new store, addRecord gives the first record id 1, the id that
                // loadSaveData(1) and saveProgress use. Every later save overwrites recordId
                // instead.
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(recordId, buffer, 0, buffer.length);
            }

            rs.closeRecordStore();
        } catch (Exception r) {
            System.out.println("RMS Update ERROR:::" + r);
        }
    }

    /**
     * Layout: byte 0 holds sound on (1) or off (0), and bytes 1..4, 5..8 and 9..12 hold the three
     * high scores low byte first.
     */
    public void packSaveData() {
        if (soundOn) {
            saveBuffer[0] = 1;
        } else {
            saveBuffer[0] = 0;
        }


        System.out.println("saveData()_1");
        // Example: 625 is 0x271, so bytes 1..4 become 0x71, 0x02, 0 and 0.
        saveBuffer[1] = (byte) (hiScores[0] & 0x000000ff);
        saveBuffer[2] = (byte) ((hiScores[0] & 0x0000ff00) >> 8);
        saveBuffer[3] = (byte) ((hiScores[0] & 0x00ff0000) >> 16);
        saveBuffer[4] = (byte) ((hiScores[0] & 0xff000000) >> 24);
        System.out.println("saveData()_2");
        saveBuffer[5] = (byte) (hiScores[1] & 0x000000ff);
        saveBuffer[6] = (byte) ((hiScores[1] & 0x0000ff00) >> 8);
        saveBuffer[7] = (byte) ((hiScores[1] & 0x00ff0000) >> 16);
        saveBuffer[8] = (byte) ((hiScores[1] & 0xff000000) >> 24);
        System.out.println("saveData()_3");
        saveBuffer[9] = (byte) (hiScores[2] & 0x000000ff);
        saveBuffer[10] = (byte) ((hiScores[2] & 0x0000ff00) >> 8);
        saveBuffer[11] = (byte) ((hiScores[2] & 0x00ff0000) >> 16);
        saveBuffer[12] = (byte) ((hiScores[2] & 0xff000000) >> 24);
    }

    /**
     * Reads the given record of the "BLT" store, without creating it, and restores the sound flag
     * and high scores. A missing store or record throws, the error is printed, and the current
     * values stay.
     */
    public void loadSaveData(int slot) {
       try {
            RecordStore rs = RecordStore.openRecordStore("BLT", false);
            loadBuffer = rs.getRecord(slot);

            if (loadBuffer[0] == 0) {
                soundOn = false;
            } else {
                soundOn = true;
            }           
            // Each score is rebuilt by OR-ing its four bytes into the current value. Masking with
            // 0xFF stops a negative byte from setting the high bits by sign extension.
            hiScores[0] |= loadBuffer[1] & 0xFF;
            hiScores[0] |= (loadBuffer[2] & 0xFF) << 8;
            hiScores[0] |= (loadBuffer[3] & 0xFF) << 16;
            hiScores[0] |= (loadBuffer[4] & 0xFF) << 24;
            
            hiScores[1] |= loadBuffer[5] & 0xFF;
            hiScores[1] |= (loadBuffer[6] & 0xFF) << 8;
            hiScores[1] |= (loadBuffer[7] & 0xFF) << 16;
            hiScores[1] |= (loadBuffer[8] & 0xFF) << 24;
                                        
            hiScores[2] |= loadBuffer[9] & 0xFF;
            hiScores[2] |= (loadBuffer[10] & 0xFF) << 8;
            hiScores[2] |= (loadBuffer[11] & 0xFF) << 16;
            hiScores[2] |= (loadBuffer[12] & 0xFF) << 24;
            
            
            System.out.println("hi_score_list[0] = " + hiScores[0]);
            System.out.println("hi_score_list[1] = " + hiScores[1]);
            System.out.println("hi_score_list[2] = " + hiScores[2]);
            rs.closeRecordStore();

        } catch (Exception r) {
            System.out.println("RMS Output ERROR:::" + r);
        }
    }

    /**
     * Writes the bytes last packed by packSaveData as record 1, so packSaveData must run first, as
     * the quit path does.
     */
    private void saveProgress() {
        writeRecord(1, saveBuffer);
    }
    
    
}
