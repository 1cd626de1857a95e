/*
 * Runs a grid-based domino puzzle on a MIDP GameCanvas. The thread started by the constructor
 * calls flushGraphics about every 50 ms, and paint does all the per-frame work: menu and map
 * screens, input, brick physics, camera, drawing and the HUD. Nearly all state is in static fields
 * shared by paint, the key callbacks and run, so key events only set bit masks that paint consumes
 * on its next frame. Levels run from 1 to 60, fifteen per location; a non-zero stateCode makes run
 * tear down the current level, optionally show the location map, then call loadLevel to build the
 * tile layers and one Brick per non-zero map cell. The player picks up and drops bricks, which
 * uses up movesLeft and records undo entries, then pushes one, and updateSprites steps every brick
 * each frame until the level is won or endLevel marks it lost.
 */
package unnamed;

import IxbeTro.JAmain;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class DominoGame extends GameCanvas implements Runnable {
    /**
     * Graphics of the offscreen image, reassigned at the top of every paint; all game drawing goes
     * here, and drawBackground then scales the result onto the real screen.
     */
    private Graphics buffer;
    private static String soundPath;
    private static String resourcePath;
    /**
     * Duration of the last frame in ms, measured in run after the busy-wait, so it is at least 50;
     * run and updateSprites scale their one-second and time-delay waits by frameTimeMs/50.
     */
    private static long frameTimeMs = 0L;
    /**
     * Time of the last countdown tick of timeLeft; run compares the gap with frameTimeMs*1000/50,
     * which is 1000 ms when frames hit their 50 ms target.
     */
    static long lastTickMs = 0L;
    private static Thread gameThread;
    /**
     * Start of the current frame in run, used both for the 50 ms busy-wait and to compute
     * frameTimeMs.
     */
    private static long frameStartMs;
    /**
     * Current puzzle, 1 to 60. (level-1)/15 picks the location (0-3) for tiles, scenery, gradient
     * colours, music and map target, and level-1 indexes levelParams and hints.
     */
    public static int level;
    public static LayerManager layers;
    /**
     * Visible tile layer built from map layer 0; its column and row counts bound cursor steps and
     * set the cannonball's range.
     */
    public static TiledLayer foreground;
    /**
     * Tile layer built from map layer 1 on a blank 14x14 tile image; it is never appended to
     * layers here, and loadLevel hands it to Brick.backgroundLayer.
     */
    private static TiledLayer background;
    /**
     * Top-left of the visible window in world pixels; paint recomputes and clamps it each frame,
     * and updateSprites copies it into every brick before stepping it.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Centring offsets used only when viewWidth or viewHeight is smaller than the game area; with
     * the sizes set below (182x210 against 176x208) both stay 0.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Map size in cells, set by buildLayer from the layer it builds (the source is indexed
     * [column][row]); paint uses it to keep the camera inside the map.
     */
    private static int mapCols;
    private static int mapRows;
    /**
     * Undo stack of int[4] records {brick index, old column, old row, old direction -1 or 1}; a
     * record is pushed on each drop that costs a move, popped by undoLastMove and emptied when a
     * level loads.
     */
    private static Vector moveHistory;
    /**
     * One Brick per non-zero cell of map layer 2, in reading order; a brick's slot here is also
     * stored in its index field and used by selectedBrick, startIndex and the link fields.
     */
    private static Brick[] bricks;
    /**
     * Brick placement grid of the level being loaded, indexed [column][row]; loadLevel sets it to
     * null again once the bricks exist.
     */
    private static byte[][] levelData;
    private static Random random;
    public static SoundManager sound;
    /**
     * Owning MIDlet; run calls its notifyDestroyed after the game loop ends.
     */
    private JAmain main = null;
    /**
     * Keeps the run loop going; the main menu's quit entry clears it, after which run frees the
     * shared state and destroys the MIDlet.
     */
    public static boolean running = true;
    public static boolean menuActive = false;
    /**
     * Options toggle: when true, paint fills the game area with a per-location vertical gradient
     * instead of drawing the scenery image, and drops the scenery from memory.
     */
    public static boolean backgroundHidden = false;
    /**
     * When true the cursor, and with it the player and camera, can still be moved while a chain is
     * running; key 9 and the options page toggle it.
     */
    public static boolean cameraEnabled = false;
    /**
     * Level-change request: non-zero makes run load a level, a positive value one level forward
     * and a negative one back; run sets it to 0 when loading finishes. Player input and
     * drawEffects act only while it is 0.
     */
    public static byte stateCode = 0;
    /**
     * Percentage of the loading bar drawn under the level title and on the splash screen;
     * loadLevel and run raise it in fixed steps.
     */
    public static int loadProgress = 0;
    /**
     * True while a level is being built; paint then draws only the title and loading bar, and run
     * holds the countdown.
     */
    public static boolean showLevelTitle = false;
    /**
     * Index of the next entry of demoScript; once it reaches demoScript.length - 1, paint stops
     * after its input stage.
     */
    public static int demoStep = 0;
    public static boolean demoMode = false;
    /**
     * Location backdrop, loaded lazily by paint and drawn with parallax; it is set to null on each
     * level change and while the background is hidden.
     */
    private static Image scenery = null;
    private static Image endImage = null;
    /**
     * Slot in bricks of the start brick (map value -1 or -2), or -1 when the level has none; that
     * brick can never be picked up.
     */
    private static int startIndex = -1;
    /**
     * True when the start marker was -2: its flag sits 14 px further right, and after walking back
     * the player turns left instead of right.
     */
    private static boolean startOnRight = true;
    private static int startCol = 0;
    private static int startRow = 0;
    /**
     * Both flags come from the two frames of flags.png: frame 0 marks the start brick, frame 1
     * (endFlag) the final brick. Each is hidden unless the map places one, and startFlag's
     * visibility is also read as "this level has a start brick" by input and HUD code.
     */
    private static Sprite startFlag = null;
    private static Sprite endFlag = null;
    /**
     * Cursor cell. The player walks to it, a carried brick is dropped relative to it, and during a
     * chain the camera eases toward it.
     */
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * Drops still allowed, taken from levelParams; a drop that changes a brick's cell or turns an
     * object costs one, and undo gives one back.
     */
    private static int movesLeft = 0;
    /**
     * Stock of time bonuses: key 3 spends one for 15 extra seconds, and winning with more than 15
     * seconds left earns one unless the level was retried after a loss.
     */
    public static int magicKeys = 0;
    public static boolean lost = false;
    public static boolean won = false;
    /**
     * Set when the player retries after losing, so the next win awards no magic key; that win
     * clears it again.
     */
    private static boolean skipBonus = false;
    /**
     * True from the push that starts the chain until the next level load; while set, picking up,
     * dropping and undo are blocked.
     */
    private static boolean simulating = false;
    /**
     * Set by run when level 61 is reached; paint then shows end.png until FIRE returns to the main
     * menu.
     */
    private static boolean showingEnd = false;
    /**
     * Flips on every drawEffects call and picks the colour of the launch path dots.
     */
    private static boolean flashOn = false;
    /**
     * Cannonball state. A cannon brick reaching frame 2 sets ballFlying, and drawEffects draws the
     * ball and moves it 8 px per frame in ballDir until it leaves 0..ballLimit. Once ballHit is
     * set the ball rises instead of looking for a target.
     */
    public static boolean ballFlying = false;
    public static boolean ballHit = false;
    public static int ballX;
    public static int ballY;
    public static int ballDir;
    public static int ballLimit;
    /**
     * Seconds left, loaded from levelParams; run lowers it once per scaled second unless a message
     * or the legend is open, and below zero clamps it to 0 and ends the level with reason 4.
     */
    private static int timeLeft = 0;
    /**
     * Time of the last blink toggle: drawEffects flips blinkPhase and resets this once more than
     * 300 ms have passed, and the drop footprint and object blink are drawn only on that frame.
     */
    private static long flashTime = 0L;
    /**
     * Start of the current one-second DEMO MODE cycle; the label is shown during its first 500 ms.
     */
    private static long demoMsgTime = 0L;
    /**
     * When returnPending was set; updateSprites waits 1000 ms after it before sending the cursor
     * back to the start brick.
     */
    private static long returnTime = 0L;
    /**
     * Frames of screen shake left, set to 25 by exploding dynamite; paint offsets the view by a
     * random amount scaled by shakeFrames/30 and counts it down by one per frame.
     */
    public static long shakeFrames = 0L;
    /**
     * Frames a direction key has been held since a jump; past 10 keyRepeatWait clears and the
     * cursor moves again. keyReleased resets it.
     */
    private static int repeatTicks = 0;
    private static long timeBlinkMs = 0L;
    /**
     * True while the location map is shown between levels; run does not load the level until paint
     * clears it.
     */
    public boolean inMap = false;
    /**
     * Asks paint to compute a new per-step direction for the map icon; set whenever the map images
     * are loaded.
     */
    private boolean mapPathReady = true;
    private boolean mapArrived = false;
    private Image mapImage = null;
    private Image mapIcon = null;
    /**
     * Steps taken by the map icon from (mapX, mapY); the icon's position is that start plus
     * mapStep times the 10-bit fixed-point direction.
     */
    private int mapStep = 1;
    private int mapIndex = 0;
    private long mapArrivalMs = 0L;
    private int mapDx = 0;
    private int mapDy = 0;
    public int mapX = 26;
    public int mapY = 145;
    /**
     * Icon destination on map.png for each of the four locations, indexed by (level-1)/15; mapX
     * and mapY begin at the first entry and then keep the last arrival point.
     */
    public int[][] mapTargets = {{26, 145}, {38, 108}, {110, 103}, {138, 96}};
    /**
     * Number of colour bands in the hidden-background gradient, which runs from levelColorB at the
     * top to levelColorA at the bottom, one pair per location.
     */
    private int colorSteps = 32;
    private int[] levelColorA = {16764108, 13369446, 13395711, 7310};
    private int[] levelColorB = {7981823, 16776960, 18612, 1566};
    public byte demoLevel = 1;
    /**
     * Scripted demo input, one entry per frame: 6 is no key, 0 is key 1 (push), 1 is FIRE, 2 to 5
     * hold left, right, up and down, 7 is the 0x10000 key, 8 undo, 9 camera and 10 the magic key.
     * The demo stops one entry before the end.
     */
    private byte[] demoScript = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 2, 2, 6, 6, 6, 6,
            6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6,
            6, 6, 1, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6,
            0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * Menu state shared with MenuScreen, created on the first menu paint; resetLevel, setPaused
     * and the option entries open pages on it: 0 main, 1 pause, 2 options.
     */
    private static MenuScreen menu = null;
    /**
     * While true, paint only draws and drives the menu, run holds the countdown, and hideNotify
     * does not pause again.
     */
    public static boolean showingMenu = false;
    private Image topFrame;
    private Image bottomFrame;
    private static String message = "";
    /**
     * Toggled by the 0x10000 key: shows the brick legend or, when a brick is selected, that brick
     * type's help text.
     */
    public boolean showToolbox = false;
    /**
     * Indexed by brick type - 1, covering all 13 types; an entry is set when the help for that
     * type is opened, which stops the help icon blinking for it.
     */
    private boolean[] usedBrickTypes = {false, false, false, false, false, false, false, false, false, false, false, false, false};
    private boolean hintShown = false;
    /**
     * Animation frames in each image, in imageNames order; one frame is the image width divided by
     * its count.
     */
    public static final int[] frameCounts = {14, 2, 14, 14, 14, 14, 12, 5, 4, 5};
    private static String[] imageNames = {"orange", "red", "blue", "yellow", "green", "black", "tnt", "spring", "catapult", "cannon"};
    public static Image[] brickImages;
    /**
     * Slot in bricks of the brick under the cursor or being carried, -1 for none; updateSelection
     * recomputes it every frame unless a brick is carried.
     */
    private static int selectedBrick = -1;
    /**
     * Result of Brick.canMoveTo for the carried brick at the cursor: -1 means it cannot be dropped
     * there, any other value is the number of rows added to cursorRow to get the drop cell.
     */
    private static byte dragOffsetY = -1;
    /**
     * 0 or 1, flipped every 300 ms, choosing which frame of the marker strip is drawn.
     */
    private static int blinkPhase = 0;
    /**
     * Strip of five equal frames (white.png); markerW is one frame's width, and each marker is
     * drawn by clipping to one frame and shifting the strip left.
     */
    private static Image markerImage = null;
    private static int markerW = 0;
    private static int markerH = 0;
    /**
     * For each location, the tile set of the foreground layer and the scenery backdrop.
     */
    private static final String[][] levelImages = {{"l1.png", "moai.png"}, {"l2.png", "azteco.png"}, {"l3.png", "egizio.png"}, {"l4.png", "indiano.png"}};
    /**
     * Per level (index level - 1): starting seconds and allowed moves; level 1, for example, gets
     * 90 seconds and 2 moves.
     */
    private static final int[][] levelParams = {{90, 2}, {120, 2}, {90, 1}, {90, 2}, {120, 1}, {90, 1}, {90, 1}, {90, 1},
            {130, 2}, {200, 4}, {110, 3}, {160, 4}, {120, 2}, {120, 2}, {180, 2}, {60, 3}, {80, 4}, {100, 2}, {100, 3},
            {60, 1}, {80, 3}, {100, 2}, {150, 3}, {120, 2}, {100, 2}, {120, 2}, {150, 1}, {120, 4}, {140, 2}, {180, 3},
            {200, 3}, {180, 2}, {150, 2}, {200, 3}, {200, 4}, {180, 3}, {200, 3}, {150, 2}, {200, 3}, {180, 3},
            {220, 3}, {220, 3}, {240, 3}, {260, 4}, {300, 4}, {150, 2}, {180, 3}, {180, 2}, {200, 3}, {150, 2},
            {180, 3}, {200, 3}, {200, 3}, {150, 2}, {200, 3}, {200, 3}, {220, 4}, {200, 4}, {100, 4}, {200, 5}};
    /**
     * Dragon sprite with 13 frames, rebuilt per level from dragon<location>.png; it walks toward
     * the cursor and carries the picked-up brick.
     */
    private static Sprite player = null;
    /**
     * Frames since the last player animation step; with animDelay 3 the player steps on every
     * fourth frame.
     */
    private static int animTick = 0;
    private static int animDelay = 3;
    private static int bobIndex = 0;
    private static boolean carrying = false;
    private static int facing = 1;
    /**
     * Index into animSequences of the player's current animation; state 4 shows fireSprite, 5 is
     * set on a win and 6 on a loss.
     */
    private static int animState = 0;
    private static Sprite fireSprite = null;
    /**
     * Vertical bob steps; they sum to zero, so a full 14-frame cycle brings the player back to its
     * starting height.
     */
    private static final int[] bobOffsets = {-3, -2, -1, 0, 1, 2, 3, 3, 2, 1, 0, -1, -2, -3};
    /**
     * Player frame sequences per animState; when one ends, updateSprites turns 0 into 3 and 1 or 4
     * into 2, while 2 and 3 keep looping.
     */
    private int[][] animSequences = {{0, 1, 12}, {1, 0, 12}, {3, 4, 12}, {5, 6, 12}, {7, 7, 7, 7, 8}, {9, 12}, {10, 11}};
    /**
     * Fixed 176x208 logical game area drawn into the offscreen image; viewWidth and viewHeight
     * give the slightly larger window used for the camera and layer view.
     */
    private static int gameWidth = 176;
    private static int gameHeight = 208;
    private static int viewWidth = 182;
    private static int viewHeight = 210;
    /**
     * Intro text shown at the start of levels 1 to 10, indexed by level - 1, except in demo mode.
     */
    private static final String[] hints = {"Domino toppling mania is sweeping the world and Gus the young dragon has signed up for the World Domino Quake Championship. You must help him find the right solution to each puzzle, which means toppling all of the bricks and ensuring the green brick is the last to fall.", "Red bricks are solid and can't fall down, the other bricks change direction when they hit solid bricks!", "Blue brick will stop ONLY when it's standing on another brick!", "Yellow-Orange brick, if a brick falls over it, this will be divided in 2 bricks!", "Use the Gun to shoot a ball and hit the bricks!", "When a brick falls over a spring it will be launched upwards", "Remember, you can use the '7' key to undo the last move", "Ehi! A TNT! Blowing it up will make the 3 bricks around falling down", "You can use Magic Keys by hitting the '3' key; 15 more seconds will be added", "Left Function Key will help you remember how to use bricks and tools!"};
    /**
     * Legend labels in imageNames order; brickHelp holds the matching help texts, which paint
     * picks by type: types 1-6 use type - 1, 7-8 entry 6, 9 entry 7, 10-11 entry 8 and 12-13 entry
     * 9.
     */
    private String[] brickNames = {"SIMPLE BRICK", "SOLID BRICK", "TUMBLING BRICK", "DIVIDING BRICK", "FINAL BRICK", "TIME DELAY BRICK", "DYNAMITE", "SPRING", "SPRINGBOARD", "CANNON"};
    private String[] brickHelp = {"SIMPLE BRICK|when it topples it pushes the brick next to it   ", "SOLID BRICK|can't fall down. Other bricks change direction when they hit solid bricks. NB it can be broken!  ", "TUMBLING BRICK|will only stop tumbling when it topples another brick  ", "DIVIDING BRICK|divides in half if another brick lands on it. Each half then topples in a different direction ", "FINAL BRICK|this is the most important brick. It must be the last to fall down and it can't be moved  ", "TIME DELAY BRICK|when hit it will change the direction of the hitting brick and it will fall down after a few seconds ", "DYNAMITE|blowing this up will topple up to 3 bricks above and adjacent to it  ", "SPRING|when a brick lands on a spring, it will be launched upwards. NB If a brick lands on another brick, one or both will break  ", "SPRINGBOARD|when a brick lands on the raised end of the springboard any brick on the opposite end will be launched upwards  ", "CANNON|fires a cannonball which topples the first brick it hits  "};
    /**
     * Why the level was lost, 1 to 5, which paint turns into the failure text; dismissing a
     * tooltip sets it to -1, and FIRE only continues past the end of a level once it is -1.
     */
    private static int endReason = 0;
    /**
     * Buffer as wide as the screen and tall enough for the game area scaled to that width; paint
     * rebuilds it when the screen size changes.
     */
    private static Image offscreen = null;
    private static Graphics offGraphics = null;
    /**
     * Set when the last move is used and the level has a start brick: after one second the cursor
     * and player go back to that brick, and input that moves the cursor is frozen meanwhile.
     */
    private static boolean returnPending = false;
    /**
     * Set after the cursor jumps to a brick or drop spot; it holds further cursor moves until the
     * key is released or has been held for more than 10 frames.
     */
    private static boolean keyRepeatWait = false;
    /**
     * Input as bit masks from keyToMask: keysHeld gains bits on press and loses the bits in
     * keysReleased when paint processes them, while keysPressed collects presses since the last
     * paint and is consumed once per paint.
     */
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * Ensures run moves the level number only once per request, even though run passes through the
     * request code on many frames while the map is shown.
     */
    boolean levelLoaded = false;
    /**
     * Marks that the map has already been shown for this request, so it does not open again once
     * it closes; reset when the level has loaded.
     */
    private boolean introShown = false;
    /**
     * TextBox showing message, created on its first draw and dropped when it reports it has
     * finished.
     */
    private TextBox tooltip = null;
    /**
     * Ensures the 'press 1' tip appears only once per level after the last move is used.
     */
    private boolean tipShown = false;
    /**
     * Widths and x offsets of the icons packed side by side in icone.png; each icon is drawn by
     * clipping to its width and shifting the image left by its offset. Here 0 is time, 1 moves, 2
     * bottom right, 3 and 4 help, and 5 magic keys.
     */
    private static final int[] hudIconWidths = {18, 15, 17, 11, 11, 9};
    private static final int[] hudIconOffsets = {0, 18, 33, 50, 61, 72};
    private Image hudIcon = null;
    /**
     * Start of the short status line set by showMessage, which is drawn for 2 s; -1 when no line
     * is showing.
     */
    private static long messageStartMs = 0L;
    private static String messageText = "";
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int pointerIndex = 0;
    private static final int[] pointerOffsets;
    /**
     * Screen size at the last paint; -1 forces the offscreen image to be created on the first
     * paint.
     */
    private static int lastWidth;
    private static int lastHeight;
    /**
     * Value of flushCount at the last paint; paint returns at once when they match, so a repaint
     * the platform asks for on its own does not run a second game step.
     */
    private int paintedTick = -1;
    /**
     * Set when the sound question is answered; run then creates the SoundManager once and clears
     * the flag again.
     */
    public static boolean soundChoiceMade;
    private int flushCount = 0;

    /**
     * Prefixes zeros until the string reaches width characters, so padLeft("7", 3) gives "007"; a
     * string already at least that long comes back unchanged.
     */
    private static String padLeft(String s, int width) {
        int length = s.length();
        for (int i = 0; i < width - length; i++) {
            s = new StringBuffer().append("0").append(s).toString();
        }
        return s;
    }

    static {
        pointerOffsets = new int[]{-1, -2, -4, -5, -5, -5, -4, -2, -1, 0, 0, 0};
        lastWidth = -1;
        lastHeight = -1;
        soundChoiceMade = false;
    }

    /**
     * Called by the platform when the canvas leaves the screen; unless a menu is already up it
     * pauses, which saves the music position and opens the pause page.
     */
    public final void hideNotify() {
        if (running && !showingMenu) {
            setPaused(true);
        }
    }

    /**
     * Loads the shared fonts, HUD frames, marker strip and brick images, resets the game to its
     * main-menu state and starts the game thread; with showingMenu true, the first frames only
     * draw the menu.
     */
    public DominoGame(final JAmain aMidlet, final String resPath, final String sndPath) {
        super(false);
        this.setFullScreenMode(true);
        this.main = aMidlet;
        resourcePath = resPath;
        soundPath = sndPath;
        layers = new LayerManager();
        GameUtils.loadFonts(DominoGame.resourcePath + "fonts.png", DominoGame.resourcePath + "fonts_small.png");
        this.topFrame = ImageLoader.getImage(DominoGame.resourcePath + "upframe.png", false);
        this.bottomFrame = ImageLoader.getImage(DominoGame.resourcePath + "downframe.png", false);
        // The marker strip holds five equal frames, so one frame is a fifth of its width.
        DominoGame.markerW = (DominoGame.markerImage = ImageLoader.getImage(DominoGame.resourcePath + "white.png", false)).getWidth() / 5;
        DominoGame.markerH = DominoGame.markerImage.getHeight();
        DominoGame.brickImages = new Image[DominoGame.imageNames.length];
        for (int i = 0; i < DominoGame.imageNames.length; ++i) {
            DominoGame.brickImages[i] = ImageLoader.getImage(DominoGame.resourcePath + DominoGame.imageNames[i] + ".png", JAmain.cacheit);
        }
        (DominoGame.random = new Random()).setSeed(System.currentTimeMillis() * System.currentTimeMillis() / (System.currentTimeMillis() + System.currentTimeMillis()));
        GameUtils.resetCursor();
        ImageLoader.resetCursor();
        DominoGame.stateCode = 0;
        DominoGame.level = 1;
        DominoGame.menu = null;
        DominoGame.foreground = null;
        DominoGame.background = null;
        DominoGame.levelData = null;
        DominoGame.lost = false;
        DominoGame.won = false;
        DominoGame.simulating = false;
        DominoGame.movesLeft = 0;
        DominoGame.running = true;
        DominoGame.menuActive = false;
        DominoGame.showingMenu = true;
        (DominoGame.gameThread = new Thread(this)).start();
        DominoGame.moveHistory = new Vector(4, 1);
        JAmain.Systemgc();
    }

    /**
     * Fills a TiledLayer of 14x14 tiles from source, which is indexed [column][row], and stores it
     * as foreground for type 1 or as background for any other type. It also sets mapCols and
     * mapRows from source, so whichever layer is built last decides them.
     */
    private static void buildLayer(final int type, final byte[][] source, final int tw, final int th, final Image image) {
        DominoGame.mapCols = source.length;
        DominoGame.mapRows = source[0].length;

        int y = 0;
        final TiledLayer layer = new TiledLayer(DominoGame.mapCols, DominoGame.mapRows, image, 14, 14);
        for (int i = 0; i < source.length; ++i, y = 0) {
            for (; y < source[0].length; ++y) {
                // Negative map values are clamped to tile 0, which TiledLayer treats as an empty
                // cell.
                layer.setCell(i, y, Math.max(0, (int) source[i][y]));
            }
        }
        if (type == 1) {
            DominoGame.foreground = layer;
        }
        else {
            DominoGame.background = layer;
        }
    }

    /**
     * facing is -1 or 1 and is also used elsewhere as a column step.
     */
    private static void setFacing(final int dir) {
        if (dir < 0) {
            DominoGame.player.setTransform(Sprite.TRANS_MIRROR);
        }
        else {
            DominoGame.player.setTransform(Sprite.TRANS_NONE);
        }
        DominoGame.facing = dir;
    }

    /**
     * True when any brick other than the one in slot ignored sits in the cell; passing -1 checks
     * every brick.
     */
    private static boolean isOccupied(final int col, final int row, final int ignored) {
        for (int length = DominoGame.bricks.length, i = 0; i < length; ++i) {
            if (i != ignored && DominoGame.bricks[i].col == col && DominoGame.bricks[i].row == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to jump the cursor up to three cells in one direction. Without a carried brick it
     * lands on the nearest brick other than the selected one; with one, on the first cell where
     * canMoveTo allows the drop. A false return makes the caller step one cell instead, and then
     * no repeat wait starts.
     */
    private boolean tryMoveCursor(final int direction) {
        // In camera mode during a chain there is no jumping, so the caller's plain one-cell step
        // is used.
        if (DominoGame.cameraEnabled && DominoGame.simulating) {
            return false;
        }
        try {
            if (DominoGame.carrying) {
                if (direction == LEFT) {
                    // Horizontal searches accept a canMoveTo row offset of 0 or 1 and add it to
                    // cursorRow, so a carried brick can follow a one-row step down; from column 5,
                    // moving left tries columns 4, 3 and 2.
                    for (int i = DominoGame.cursorCol - 1; i > DominoGame.cursorCol - 4; --i) {
                        final byte offset;
                        if ((offset = DominoGame.bricks[DominoGame.selectedBrick].canMoveTo(i, DominoGame.cursorRow, DominoGame.facing)) != -1 && offset < 2) {
                            DominoGame.cursorRow += offset;
                            DominoGame.cursorCol = i;
                            return true;
                        }
                    }
                    return false;
                }
                if (direction == RIGHT) {
                    for (int i = DominoGame.cursorCol + 1; i < DominoGame.cursorCol + 4; ++i) {
                        final byte offset;
                        if ((offset = DominoGame.bricks[DominoGame.selectedBrick].canMoveTo(i, DominoGame.cursorRow, DominoGame.facing)) != -1 && offset < 2) {
                            DominoGame.cursorRow += offset;
                            DominoGame.cursorCol = i;
                            return true;
                        }
                    }
                    return false;
                }
                if (direction == DOWN) {
                    // Vertical searches only accept a cell where the brick fits with no row
                    // offset.
                    for (int i = DominoGame.cursorRow + 1; i < DominoGame.cursorRow + 4; ++i) {
                        if (DominoGame.bricks[DominoGame.selectedBrick].canMoveTo(DominoGame.cursorCol, i, DominoGame.facing) == 0) {
                            DominoGame.cursorRow = i;
                            return true;
                        }
                    }
                    return false;
                }
                if (direction == UP) {
                    for (int i = DominoGame.cursorRow - 1; i > DominoGame.cursorRow - 4; --i) {
                        if (DominoGame.bricks[DominoGame.selectedBrick].canMoveTo(DominoGame.cursorCol, i, DominoGame.facing) == 0) {
                            DominoGame.cursorRow = i;
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
            else {
                if (direction == DOWN) {
                    for (int i = DominoGame.cursorRow + 1; i < DominoGame.cursorRow + 4; ++i) {
                        if (isOccupied(DominoGame.cursorCol, i, DominoGame.selectedBrick)) {
                            DominoGame.cursorRow = i;
                            return true;
                        }
                    }
                    return false;
                }
                if (direction == UP) {
                    for (int i = DominoGame.cursorRow - 1; i > DominoGame.cursorRow - 4; --i) {
                        if (isOccupied(DominoGame.cursorCol, i, DominoGame.selectedBrick)) {
                            DominoGame.cursorRow = i;
                            return true;
                        }
                    }
                    return false;
                }
                if (direction == LEFT) {
                    for (int i = DominoGame.cursorCol - 1; i > DominoGame.cursorCol - 4; --i) {
                        if (isOccupied(i, DominoGame.cursorRow, DominoGame.selectedBrick)) {
                            DominoGame.cursorCol = i;
                            return true;
                        }
                    }
                    return false;
                }
                if (direction == RIGHT) {
                    for (int i = DominoGame.cursorCol + 1; i < DominoGame.cursorCol + 4; ++i) {
                        if (isOccupied(i, DominoGame.cursorRow, DominoGame.selectedBrick)) {
                            DominoGame.cursorCol = i;
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Maps a key code to one input bit. A game action becomes 1 << action masked by 0x166, which
     * with the MIDP action numbers gives UP 0x2, LEFT 0x4, RIGHT 0x20, DOWN 0x40 and FIRE 0x100;
     * other actions give 0. Otherwise '*' and a group of device codes give 0x10000, '#' and
     * another group give 0x20000, and keys 1, 3, 7 and 9 give 0x200, 0x400, 0x800 and 0x1000.
     */
    private int keyToMask(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        final int mask;
        // If getGameAction throws, the action stays 0 and 1 << 0 is masked away, so the key code
        // checks below decide.
        if ((mask = (1 << gameAction & 0x166)) != 0) {
            return mask;
        }
        if (keyCode != KEY_STAR && keyCode != -1 && keyCode != -6 && keyCode != -202 && keyCode != -21 && keyCode != 21) {
            if (keyCode != KEY_POUND && keyCode != -4 && keyCode != -7 && keyCode != -203 && keyCode != -22 && keyCode != 22) {
                if (keyCode == KEY_NUM1) {
                    return 512;
                }
                if (keyCode == KEY_NUM3) {
                    return 1024;
                }
                if (keyCode == KEY_NUM7) {
                    return 2048;
                }
                if (keyCode == KEY_NUM9) {
                    return 4096;
                }
                return 0;
            }
            else {
                return 131072;
            }
        }
        else {
            return 65536;
        }
    }

    /**
     * Runs on the event thread and only ORs the mask into keysHeld and keysPressed; paint acts on
     * them on its next frame.
     */
    protected final void keyPressed(final int keyCode) {
        final int mask = this.keyToMask(keyCode);
        DominoGame.keysHeld |= mask;
        DominoGame.keysPressed |= mask;
    }

    /**
     * The bit is only recorded as released, so paint still sees a press and release that both fall
     * within one frame; the repeat counter starts again.
     */
    protected final void keyReleased(final int keyCode) {
        DominoGame.repeatTicks = 0;
        DominoGame.keysReleased |= this.keyToMask(keyCode);
    }

    /**
     * Recomputes which brick the cursor is on. When nothing is carried it clears the selection and
     * then, outside a chain, checks every untriggered brick: the cursor on the brick selects it,
     * and the cursor one row above or below it within one column either side snaps onto it if no
     * key is held. When several qualify, the later slot wins, and a snapped cursor selects its
     * brick on the next frame.
     */
    private static void updateSelection() {
        if (!DominoGame.carrying) {
            DominoGame.selectedBrick = -1;
        }
        for (int i = 0; i < DominoGame.bricks.length; ++i) {
            if (!DominoGame.simulating && !DominoGame.carrying && !DominoGame.bricks[i].triggered && ((DominoGame.cursorCol == DominoGame.bricks[i].col && DominoGame.cursorRow == DominoGame.bricks[i].row) || (DominoGame.cursorCol == DominoGame.bricks[i].col || DominoGame.cursorCol == DominoGame.bricks[i].col + DominoGame.facing || DominoGame.cursorCol == DominoGame.bricks[i].col - DominoGame.facing) && DominoGame.cursorRow + 1 == DominoGame.bricks[i].row || (DominoGame.cursorCol == DominoGame.bricks[i].col || DominoGame.cursorCol == DominoGame.bricks[i].col + DominoGame.facing || DominoGame.cursorCol == DominoGame.bricks[i].col - DominoGame.facing) && DominoGame.cursorRow - 1 == DominoGame.bricks[i].row)) {
                if (DominoGame.cursorCol == DominoGame.bricks[i].col && DominoGame.cursorRow == DominoGame.bricks[i].row) {
                    DominoGame.selectedBrick = i;
                }
                if (DominoGame.keysHeld == 0) {
                    DominoGame.cursorCol = DominoGame.bricks[i].col;
                    DominoGame.cursorRow = DominoGame.bricks[i].row;
                }
            }
        }
    }

    /**
     * Tears the level down and returns to the main menu page: drops the bricks and layers, clears
     * the image cache and frees the map data and images. stateCode is set to 0 so run does not
     * load a level meanwhile. menu must already exist.
     */
    public final void resetLevel() {
        if (DominoGame.bricks != null) {
            for (int i = 0; i < DominoGame.bricks.length; ++i) {
                DominoGame.bricks[i] = null;
            }
        }
        DominoGame.bricks = null;
        ImageLoader.clearCache();
        DominoGame.player = null;
        if (DominoGame.layers != null) {
            while (DominoGame.layers.getSize() > 0) {
                DominoGame.layers.remove(DominoGame.layers.getLayerAt(0));
            }
        }
        DominoGame.foreground = null;
        DominoGame.background = null;
        DominoGame.levelData = null;
        DominoGame.scenery = null;
        DominoGame.endImage = null;
        GameUtils.resetCursor();
        ImageLoader.resetCursor();
        JAmain.Systemgc();
        DominoGame.stateCode = 0;
        DominoGame.showingMenu = true;
        DominoGame.menu.openPage(MenuScreen.resourcePath, MenuScreen.dataPath, "int.png", null, 0, -1);
    }

    /**
     * Reverts the most recent drop that cost a move: the brick goes back to its recorded cell and
     * direction and settles there, and the move is refunded. Nothing happens during a chain, after
     * the level has ended, or with an empty history.
     */
    public static void undoLastMove() {
        if (simulating || won || lost) {
            return;
        }
        if (moveHistory.size() == 0) {
            return;
        }
        showMessage("Undo last move");
        final int[] array;
        if ((array = (int[])moveHistory.lastElement()) != null) {
            bricks[array[0]].col = array[1];
            bricks[array[0]].row = array[2];
            bricks[array[0]].turn(array[3]);
            bricks[array[0]].settle();
            ++movesLeft;
            moveHistory.removeElement(moveHistory.lastElement());
            moveHistory.trimToSize();
        }
    }

    /**
     * With true, while running: saves the music position, stops the music and opens the pause page
     * (page 1). With false: restarts the music and seeks back to the saved position, hides the
     * menu and drops a carrying state that has no selected brick. true while not running does
     * nothing.
     */
    public static void setPaused(final boolean paused) {
        if (paused && running) {
            final SoundManager soundManager = DominoGame.sound;
            if (SoundManager.musicEnabled && SoundManager.musicOn && soundManager.player != null) {
                soundManager.lastPlayTime = soundManager.player.getMediaTime();
                soundManager.setMusicEnabled(false);
            }
            DominoGame.menu.openPage(MenuScreen.resourcePath, MenuScreen.dataPath, null, null, 1, -1);
            DominoGame.showingMenu = true;
            return;
        }
        if (!paused) {
            final SoundManager soundManager = DominoGame.sound;
            try {
                if (soundManager.lastPlayTime != -1L && SoundManager.musicOn) {
                    soundManager.setMusicEnabled(true);
                    // The 250 ms pause lets the restarted player come up before setMediaTime is
                    // called; any exception from restarting or seeking is ignored.
                    Thread.sleep(250L);
                    soundManager.player.setMediaTime(soundManager.lastPlayTime);
                }
            }
            catch (Exception ex) {}
            // -1 marks that no position is saved, so a later resume without a pause does not seek.
            soundManager.lastPlayTime = -1L;
            DominoGame.showingMenu = false;
            if (DominoGame.carrying && DominoGame.selectedBrick == -1) {
                DominoGame.carrying = false;
            }
        }
    }

    /**
     * Builds the current level while the title screen shows its bar: foreground tiles from map
     * layer 0, background from layer 1, then the flags and the bricks from layer 2, calling
     * flushGraphics between stages so the bar moves. Bricks go into layers first, then the end and
     * start flags, then the foreground, which therefore sits at the back. level must be 1 to 60
     * and the previous layers already removed.
     */
    private void loadLevel() {
        // (level-1)/15 picks the location, so level 16, for example, uses the tile set of
        // levelImages[1].
        final Image tiles = ImageLoader.getImage(DominoGame.resourcePath + DominoGame.levelImages[(DominoGame.level - 1) / 15][0], JAmain.cacheit);
        final String mapName = "Map".concat(String.valueOf(DominoGame.level - 1));
        DominoGame.loadProgress = 18;
        this.flushGraphics();
        DominoGame.loadProgress = 19;
        this.flushGraphics();
        // buildLayer sets mapCols and mapRows from each source it is given; the background call
        // comes second and so decides them.
        buildLayer(1, GameUtils.loadLayer(mapName, 0), 14, 14, tiles);
        Image image = null;
        JAmain.Systemgc();
        DominoGame.loadProgress = 20;
        this.flushGraphics();
        try {
            // A blank 14x14 image serves as the tile set of the background layer; if creating it
            // fails, image stays null.
            image = Image.createImage(14, 14);
        }
        catch (Exception ex) {}
        DominoGame.loadProgress = 25;
        this.flushGraphics();
        buildLayer(2, GameUtils.loadLayer(mapName, 1), 14, 14, image);
        JAmain.Systemgc();
        DominoGame.loadProgress = 40;
        this.flushGraphics();
        DominoGame.levelData = GameUtils.loadLayer(mapName, 2);
        final Image flags = ImageLoader.getImage(DominoGame.resourcePath + "flags.png", false);
        // Both flags share flags.png, cut into two frames of half its width; each sprite is fixed
        // on one frame, centred on its reference pixel.
        DominoGame.startFlag = new Sprite(flags, flags.getWidth() / 2, flags.getHeight());
        final int[] sequence = { 0 };
        DominoGame.startFlag.setFrameSequence(sequence);
        DominoGame.startFlag.defineReferencePixel(((Layer)DominoGame.startFlag).getWidth() / 2, ((Layer)DominoGame.startFlag).getHeight() / 2);
        ((Layer)DominoGame.startFlag).setVisible(false);
        DominoGame.endFlag = new Sprite(flags, flags.getWidth() / 2, flags.getHeight());
        sequence[0] = 1;
        DominoGame.endFlag.setFrameSequence(sequence);
        DominoGame.endFlag.defineReferencePixel(((Layer)DominoGame.endFlag).getWidth() / 2, ((Layer)DominoGame.endFlag).getHeight() / 2);
        ((Layer)DominoGame.endFlag).setVisible(false);
        DominoGame.loadProgress = 44;
        this.flushGraphics();
        // First pass counts the non-zero cells so the bricks array can be sized exactly.
        int count = 0;
        for (int i = 0; i < DominoGame.levelData[0].length; ++i) {
            for (int j = 0; j < DominoGame.levelData.length; ++j) {
                if (DominoGame.levelData[j][i] != 0) {
                    ++count;
                }
            }
        }
        DominoGame.bricks = new Brick[count];
        int index = 0;
        DominoGame.cursorCol = 0;
        DominoGame.cursorRow = 0;
        DominoGame.startIndex = -1;
        // Second pass scans rows top to bottom and, within each, columns left to right, so bricks
        // are numbered in reading order.
        for (int k = 0; k < DominoGame.levelData[0].length; ++k) {
            for (int l = 0; l < DominoGame.levelData.length; ++l) {
                if (DominoGame.levelData[l][k] != 0) {
                    final short[] array;
                    (array = new short[3])[0] = DominoGame.levelData[l][k];
                    array[1] = (short)l;
                    array[2] = (short)k;
                    // Value 5 is the final brick; the end flag is placed over its cell and shown.
                    if (array[0] == 5) {
                        ((Layer)DominoGame.endFlag).setPosition(l * 14 - 7 + ((Layer)DominoGame.endFlag).getWidth() / 2 - 2, k * 14 - ((Layer)DominoGame.endFlag).getHeight() + 7);
                        ((Layer)DominoGame.endFlag).setVisible(true);
                    }
                    else if (array[0] == -1 || array[0] == -2) {
                        // -1 and -2 mark the start brick, with its flag to the left or right of
                        // the cell; the brick itself becomes type 1 and the cursor starts on it.
                        if (array[0] == -1) {
                            DominoGame.startOnRight = false;
                            ((Layer)DominoGame.startFlag).setPosition(l * 14 - 7, k * 14 - ((Layer)DominoGame.startFlag).getHeight() + 7);
                        }
                        else {
                            DominoGame.startOnRight = true;
                            ((Layer)DominoGame.startFlag).setPosition(l * 14 + 7, k * 14 - ((Layer)DominoGame.startFlag).getHeight() + 7);
                        }
                        DominoGame.startCol = l;
                        DominoGame.startRow = k;
                        DominoGame.cursorCol = l;
                        DominoGame.cursorRow = k;
                        DominoGame.startIndex = index;
                        array[0] = 1;
                        ((Layer)DominoGame.startFlag).setVisible(true);
                    }
                    // Maps brick types to imageNames slots: types 1-7 use type - 1, 8-10 use type
                    // - 2, 11 uses 8, and 12-13 use 9, so types 7 and 8 share image 6 and types 10
                    // and 11 share image 8.
                    int imageIndex = array[0] - 1;
                    if (array[0] == 8 || array[0] == 9 || array[0] == 10) {
                        --imageIndex;
                    }
                    if (array[0] == 11) {
                        imageIndex = 8;
                    }
                    if (array[0] == 12 || array[0] == 13) {
                        imageIndex = 9;
                    }
                    final Image brickImage = DominoGame.brickImages[imageIndex];
                    DominoGame.bricks[index] = new Brick(brickImage, brickImage.getWidth() / DominoGame.frameCounts[imageIndex], brickImage.getHeight(), (byte)array[0], array[1], array[2], DominoGame.bricks, this);
                    Brick.sound = DominoGame.sound;
                    DominoGame.bricks[index].index = (byte)index;
                    // Types above 6 are appended at the back of the layer list and types 1-6
                    // inserted at the front, so ordinary bricks draw over the objects.
                    if (array[0] > 6) {
                        DominoGame.layers.append(DominoGame.bricks[index]);
                    }
                    else {
                        DominoGame.layers.insert(DominoGame.bricks[index], 0);
                    }
                    Brick.backgroundLayer = DominoGame.background;
                    // 5120/256 is 20, so the bar climbs from 44 toward 64 across the bricks; with
                    // 10 bricks it steps by 2, from 44 to 62.
                    DominoGame.loadProgress = 44 + (5120 / DominoGame.bricks.length * index >> 8);
                    this.flushGraphics();
                    ++index;
                }
            }
        }
        // The grid is no longer needed once the bricks exist.
        DominoGame.levelData = null;
        // Without a start brick the cursor begins in the middle of the map; a start brick in cell
        // (0,0) is treated the same way.
        if (DominoGame.cursorCol == 0 && DominoGame.cursorRow == 0) {
            DominoGame.cursorCol = DominoGame.foreground.getColumns() / 2;
            DominoGame.cursorRow = DominoGame.foreground.getRows() / 2;
        }
        JAmain.Systemgc();
        DominoGame.layers.append(DominoGame.endFlag);
        DominoGame.layers.append(DominoGame.startFlag);
        JAmain.Systemgc();
        ((Layer)DominoGame.foreground).setPosition(0, 0);
        DominoGame.layers.append(DominoGame.foreground);
        DominoGame.cameraX = 0;
        DominoGame.cameraY = 0;
        DominoGame.layers.setViewWindow(0, 0, DominoGame.viewWidth, DominoGame.viewHeight);
        JAmain.Systemgc();
        DominoGame.loadProgress = 65;
        this.flushGraphics();
    }

    /**
     * Switching to the state already playing is ignored, so the sequence is not restarted;
     * otherwise the new sequence begins with a fresh animTick.
     */
    private void setAnim(final int state) {
        if (state == DominoGame.animState) {
            return;
        }
        DominoGame.player.setFrameSequence(this.animSequences[DominoGame.animState = state]);
        DominoGame.animTick = 0;
    }

    /**
     * Steps one frame of play. It bobs and animates the player, walks it toward the cursor and
     * keeps a carried brick at its side, then updates every brick by type and state. Ordinary
     * bricks (types 1-6) fall, snap to the grid, collide, topple their neighbours and animate,
     * while types 7-13 run their object behaviour. bricks, player and fireSprite must come from a
     * loaded level.
     */
    private void updateSprites() {
        if (DominoGame.player != null) {
            // The bob only advances while the player is neither breathing fire nor carrying, so
            // otherwise it pauses at its current offset; when the index runs off the end, that
            // frame skips the move and the cycle restarts at 0.
            if (DominoGame.bobIndex < DominoGame.bobOffsets.length) {
                if (!((Layer)DominoGame.fireSprite).isVisible() && !DominoGame.carrying) {
                    ((Layer)DominoGame.player).move(0, DominoGame.bobOffsets[DominoGame.bobIndex]);
                    ++DominoGame.bobIndex;
                }
            }
            else {
                DominoGame.bobIndex = 0;
            }
            // The player animation steps once every animDelay + 1 frames.
            if (DominoGame.animTick < DominoGame.animDelay) {
                ++DominoGame.animTick;
            }
            else {
                DominoGame.player.nextFrame();
                // At the end of a sequence, states 2 and 3 take an extra step, which wraps them
                // back to the start, state 0 switches to 3, and states 1 and 4 switch to 2.
                if (DominoGame.player.getFrame() >= DominoGame.player.getFrameSequenceLength() - 1) {
                    if (DominoGame.animState == 2 || DominoGame.animState == 3) {
                        DominoGame.player.nextFrame();
                    }
                    else if (DominoGame.animState == 0) {
                        this.setAnim(3);
                    }
                    else if (DominoGame.animState == 1 || DominoGame.animState == 4) {
                        this.setAnim(2);
                    }
                }
                DominoGame.animTick = 0;
            }
            // The player follows the cursor whenever no chain is running, and during one only in
            // camera mode; after the level ends it keeps following only while camera mode is off.
            if ((!DominoGame.simulating || DominoGame.won || DominoGame.lost || DominoGame.cameraEnabled) && (!DominoGame.cameraEnabled || !DominoGame.won && !DominoGame.lost)) {
                // dx and dy are the player's distance from its standing spot: beside the left side
                // of the cursor cell when facing right, beside the right side when facing left,
                // moved again when carrying, with the player's vertical middle level with the top
                // of the cell.
                int dx = ((Layer)DominoGame.player).getX() - DominoGame.cursorCol * 14;
                final int dy = ((Layer)DominoGame.player).getY() - DominoGame.cursorRow * 14 + ((Layer)DominoGame.player).getHeight() / 2;
                if (DominoGame.carrying) {
                    dx -= 7;
                    if (DominoGame.facing > 0) {
                        dx += ((Layer)DominoGame.player).getWidth() - 4;
                    }
                }
                else if (DominoGame.facing > 0) {
                    dx += ((Layer)DominoGame.player).getWidth();
                }
                else {
                    dx -= 20;
                }
                // Moves a quarter of the remaining gap per frame. Because >> rounds down, a
                // positive gap of 1 to 3 px is left, while a negative one closes fully; a 40 px
                // gap shrinks 40, 30, 23, 18, 14 and so on down to 3.
                if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
                    ((Layer)DominoGame.player).move(-(dx >> 2), -(dy >> 2));
                }
                // returnDue becomes true one second after the last move was used.
                final boolean returnDue = DominoGame.returnPending && System.currentTimeMillis() - DominoGame.returnTime > 1000L;
                if (returnDue) {
                    DominoGame.cursorCol = DominoGame.startCol;
                    DominoGame.cursorRow = DominoGame.startRow;
                    // While walking back, the player faces the start cell; once both quarter steps
                    // are zero it turns right for a -1 start marker or left for a -2 one, and the
                    // walk back ends.
                    if (DominoGame.startCol * 14 > ((Layer)DominoGame.player).getX()) {
                        setFacing(1);
                    }
                    else {
                        setFacing(-1);
                    }
                    if (Math.abs(dx >> 2) + Math.abs(dy >> 2) == 0) {
                        if (!DominoGame.startOnRight) {
                            setFacing(1);
                        }
                        else {
                            setFacing(-1);
                        }
                        DominoGame.returnPending = false;
                    }
                }
                // while waiting to walk back to the start brick the carried brick is not moved
                if (returnDue || !DominoGame.returnPending) {
                    // A carried brick is placed right beside the player on its facing side; types
                    // 10 and 11 hang half a player height lower, and objects (types above 6) are
                    // mirrored when facing left.
                    if (DominoGame.carrying && DominoGame.selectedBrick != -1) {
                        int height = 0;
                        if (DominoGame.bricks[DominoGame.selectedBrick].type == 10 || DominoGame.bricks[DominoGame.selectedBrick].type == 11) {
                            height = ((Layer)DominoGame.player).getHeight() / 2;
                        }
                        if (DominoGame.facing < 0) {
                            if (DominoGame.bricks[DominoGame.selectedBrick].type > 6) {
                                DominoGame.bricks[DominoGame.selectedBrick].setTransform(Sprite.TRANS_MIRROR);
                                ((Layer)DominoGame.bricks[DominoGame.selectedBrick]).setPosition(((Layer)DominoGame.player).getX() - ((Layer)DominoGame.bricks[DominoGame.selectedBrick]).getWidth() + 8, ((Layer)DominoGame.player).getY() + height);
                            }
                            else {
                                ((Layer)DominoGame.bricks[DominoGame.selectedBrick]).setPosition(((Layer)DominoGame.player).getX(), ((Layer)DominoGame.player).getY());
                            }
                        }
                        else {
                            if (DominoGame.bricks[DominoGame.selectedBrick].type > 6) {
                                DominoGame.bricks[DominoGame.selectedBrick].setTransform(Sprite.TRANS_NONE);
                            }
                            ((Layer)DominoGame.bricks[DominoGame.selectedBrick]).setPosition(((Layer)DominoGame.player).getX() + ((Layer)DominoGame.player).getWidth() - 8, ((Layer)DominoGame.player).getY() + height);
                        }
                    }
                }
            }
        }
        // Each brick is handled by the first branch that matches: held or lying still after
        // toppling, broken (hit), idle, then the running behaviour of cannons (12-13), types
        // 10-11, springs (9), dynamite (7-8), and last of all ordinary bricks.
        bricksLoop:
        for (int i = 0; i < DominoGame.bricks.length; ++i) {
            if (DominoGame.bricks[i] != null) {
                final Brick brick = DominoGame.bricks[i];
                final long frameTime = DominoGame.frameTimeMs;
                final long baseFrameMs = 50L;
                // The camera window is copied into each brick before it updates, and bricks
                // outside it are hidden so that painting skips them.
                brick.viewX = (short)DominoGame.cameraX;
                brick.viewY = (short)DominoGame.cameraY;
                brick.viewW = (short)DominoGame.gameWidth;
                brick.viewH = (short)DominoGame.viewHeight;
                // supported is cleared every frame and set again below only for bricks found
                // without support beneath them; drawEffects counts such bricks as still moving.
                brick.supported = false;
                if (!GameUtils.rectsOverlap(((Layer)brick).getX(), ((Layer)brick).getY(), ((Layer)brick).getWidth(), ((Layer)brick).getHeight(), brick.viewX, brick.viewY, DominoGame.gameWidth, DominoGame.viewHeight)) {
                    ((Layer)brick).setVisible(false);
                }
                else {
                    ((Layer)brick).setVisible(true);
                }
                // A held brick, or one lying still at frame 5 after toppling, gets its animated
                // sequence back if the idle blink left it on a single frame.
                if ((brick.toppled && brick.getFrame() == 5) || brick.held) {
                    if (brick.getFrameSequenceLength() == 1) {
                        if (brick.type == 7 || brick.type == 8) {
                            brick.setFrameSequence(Brick.dynamiteFrames);
                        }
                        else if (brick.type == 9) {
                            brick.setFrameSequence(Brick.springboardFrames);
                        }
                        else if (brick.type == 10 || brick.type == 11) {
                            brick.setFrameSequence(Brick.catapultFrames);
                        }
                        else if (brick.type == 12 || brick.type == 13) {
                            brick.setFrameSequence(Brick.cannonFrames);
                        }
                    }
                }
                else if (brick.hit) {
                    // A brick marked hit in an earlier collision ends the level with reason 2;
                    // endLevel ignores later calls, so on later frames only the frame reset has an
                    // effect.
                    endLevel(2);
                    brick.setFrame(0);
                }
                else if (!brick.done && !brick.triggered) {
                    // Idle objects alternate between a single still frame and their full sequence:
                    // drawEffects sets restart while the object is selected, this branch swaps in
                    // the still frame, and on the next frame the full sequence comes back, which
                    // makes it blink.
                    if (brick.type >= 7) {
                        if (brick.restart) {
                            if (brick.type == 7 || brick.type == 8) {
                                brick.setFrameSequence(new int[] { 11 });
                                brick.restart = false;
                            }
                            else if (brick.type == 9 || brick.type == 12 || brick.type == 13) {
                                brick.setFrameSequence(new int[] { 4 });
                                brick.restart = false;
                            }
                            else if (brick.type == 10 || brick.type == 11) {
                                brick.setFrameSequence(new int[] { 3 });
                                brick.restart = false;
                            }
                        }
                        else if (brick.getFrameSequenceLength() == 1) {
                            if (brick.type == 7 || brick.type == 8) {
                                brick.setFrameSequence(Brick.dynamiteFrames);
                            }
                            else if (brick.type == 9) {
                                brick.setFrameSequence(Brick.springboardFrames);
                            }
                            else if (brick.type == 10 || brick.type == 11) {
                                brick.setFrameSequence(Brick.catapultFrames);
                            }
                            else if (brick.type == 12 || brick.type == 13) {
                                brick.setFrameSequence(Brick.cannonFrames);
                            }
                        }
                    }
                }
                else if (brick.type == 12 || brick.type == 13) {
                    // A running cannon plays its sequence once and is marked done on the last
                    // frame.
                    if (!brick.done) {
                        if (brick.getFrame() < brick.getFrameSequenceLength() - 1) {
                            brick.nextFrame();
                        }
                        else {
                            brick.triggered = false;
                            brick.done = true;
                        }
                        // On frame 2 the ball is fired from the muzzle, 28 px right of the brick
                        // or 14 px left of it and 7 px down, and may fly as far as the map width
                        // in pixels.
                        if (brick.getFrame() == 2) {
                            int dir = 1;
                            if (brick.facingLeft) {
                                dir = -1;
                            }
                            final int x = ((Layer)brick).getX();
                            final int y = ((Layer)brick).getY();
                            int muzzle = 28;
                            if (dir < 0) {
                                muzzle = -14;
                            }
                            DominoGame.ballFlying = true;
                            DominoGame.ballX = x + muzzle;
                            DominoGame.ballY = y + 7;
                            DominoGame.ballDir = dir;
                            DominoGame.ballLimit = DominoGame.foreground.getColumns() * 14;
                            DominoGame.ballHit = false;
                        }
                    }
                }
                else if (brick.type == 10 || brick.type == 11) {
                    // Types 10 and 11 launch the brick beside them, 11 toward the left and 10
                    // toward the right. They first find a partner at column col + dir on their
                    // row, other than the brick that landed on them, then move it one cannonPath
                    // step per frame mirrored by dir, and at the end topple the landed brick and
                    // the partner in opposite directions. While no partner is found the search
                    // repeats each frame; if several qualify the last slot wins.
                    if (!brick.done) {
                        if (brick.getFrame() < brick.getFrameSequenceLength() - 1) {
                            brick.nextFrame();
                        }
                        int dir = 1;
                        if (brick.type == 11) {
                            dir = -1;
                        }
                        if (brick.partnerIndex == -1) {
                            for (int partner = 0; partner < Brick.allBricks.length; ++partner) {
                                if (partner != brick.index && partner != brick.linkedIndex && Brick.allBricks[partner].col == brick.col + dir && Brick.allBricks[partner].row == brick.row) {
                                    brick.partnerIndex = (byte)partner;
                                }
                            }
                        }
                        else if (brick.stepIndex < Brick.cannonPath[0].length) {
                            ((Layer)Brick.allBricks[brick.partnerIndex]).move(Brick.cannonPath[0][brick.stepIndex] * dir, Brick.cannonPath[1][brick.stepIndex]);
                            Brick.allBricks[brick.partnerIndex].setWalking(true);
                            ++brick.stepIndex;
                        }
                        else {
                            brick.triggered = false;
                            brick.done = true;
                            Brick.allBricks[brick.linkedIndex].topple(!brick.facingLeft);
                            Brick.allBricks[brick.partnerIndex].topple(brick.facingLeft);
                        }
                    }
                }
                else if (brick.type == 9) {
                    // The spring advances its own frames, carries the brick that landed on it
                    // along springPath, mirrored by that brick's facing, and turns it through
                    // frames 1 to 11 in flight. At the end of the path the brick is triggered to
                    // carry on, and the spring returns to frame 0 so it can be used again.
                    if (brick.getFrame() < brick.getFrameSequenceLength() - 1) {
                        brick.nextFrame();
                    }
                    if (brick.stepIndex < Brick.springPath[0].length) {
                        int dir = 1;
                        if (Brick.allBricks[brick.linkedIndex].facingLeft) {
                            dir = -1;
                        }
                        if (Brick.allBricks[brick.linkedIndex].getFrame() != 0 && Brick.allBricks[brick.linkedIndex].getFrame() < 12) {
                            Brick.allBricks[brick.linkedIndex].nextFrame();
                        }
                        ((Layer)Brick.allBricks[brick.linkedIndex]).move(Brick.springPath[0][brick.stepIndex] * dir, Brick.springPath[1][brick.stepIndex]);
                        Brick.allBricks[brick.linkedIndex].setWalking(true);
                        ++brick.stepIndex;
                    }
                    else {
                        brick.triggered = false;
                        Brick.allBricks[brick.linkedIndex].triggered = true;
                        brick.stepIndex = 0;
                        brick.setFrame(0);
                    }
                }
                else if (brick.type == 7 || brick.type == 8) {
                    // Dynamite plays once. At frame 16 it plays its sound, starts a 25-frame shake
                    // and topples up to three untriggered ordinary bricks: three columns ahead on
                    // its row, and one and two columns ahead three rows up. The brick one column
                    // ahead falls the opposite way, the other two in the dynamite's facing
                    // direction.
                    if (!brick.done) {
                        brick.nextFrame();
                        if (brick.getFrame() >= brick.getFrameSequenceLength() - 1) {
                            brick.triggered = false;
                            brick.done = true;
                        }
                        else if (brick.getFrame() == 16) {
                            Brick.sound.playSound(8);
                            DominoGame.shakeFrames = 25L;
                            int dir = 1;
                            if (brick.facingLeft) {
                                dir = -1;
                            }
                            Brick.allBricks[brick.linkedIndex].toppled = false;
                            for (int j = 0; j < Brick.allBricks.length; ++j) {
                                if (j != brick.index && !Brick.allBricks[j].triggered && ((Brick.allBricks[j].col == brick.col + 3 * dir && Brick.allBricks[j].row == brick.row) || (Brick.allBricks[j].col == brick.col + dir && Brick.allBricks[j].row == brick.row - 3) || (Brick.allBricks[j].col == brick.col + (dir << 1) && Brick.allBricks[j].row == brick.row - 3)) && Brick.allBricks[j].type < 7) {
                                    if (Brick.allBricks[j].col == brick.col + dir && Brick.allBricks[j].row == brick.row - 3) {
                                        Brick.allBricks[j].topple(!brick.facingLeft);
                                    }
                                    else {
                                        Brick.allBricks[j].topple(brick.facingLeft);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // footX and footY are the point tested for support: the bottom of the brick at
                    // its standing edge, moved to the far end once the brick lies at frame 6 or
                    // later.
                    int footX = ((Layer)brick).getX();
                    int footY = ((Layer)brick).getY() + ((Layer)brick).getHeight();
                    if (brick.facingLeft) {
                        footX += 8;
                    }
                    if (brick.getFrame() >= 6) {
                        if (!brick.facingLeft) {
                            footX += ((Layer)brick).getWidth() - 4;
                        }
                        else {
                            footX -= 8;
                        }
                        // Past frame 6 the brick releases the brick it is linked to, clearing that
                        // brick's toppled flag and its own link.
                        if (brick.getFrame() > 6 && brick.linkedIndex != -1) {
                            Brick.allBricks[brick.linkedIndex].toppled = false;
                            brick.linkedIndex = -1;
                        }
                    }
                    int support;
                    // supportAt returning 0 means nothing is underneath: the brick drops by
                    // fallSpeed, which grows by 1 per frame up to 11 px, and support is tested
                    // again at the new foot.
                    if ((support = brick.supportAt(footX, footY)) == 0) {
                        ((Layer)brick).move(0, brick.fallSpeed);
                        footY += brick.fallSpeed;
                        support = brick.supportAt(footX, footY);
                        brick.setWalking(true);
                        brick.fallSpeed++;
                        if (brick.fallSpeed > 11) {
                            brick.fallSpeed = 11;
                        }
                    }
                    // Landing while upright or mid-topple snaps the bottom up onto the 14 px grid
                    // and recomputes col and row from the pixels; a foot at y 143 moves up 143 %
                    // 14 = 3 px to 140, giving row 9.
                    if (support != 0 && brick.getFrame() < 6) {
                        brick.fallSpeed = 1;
                        ((Layer)brick).move(0, -(footY % 14));
                        brick.col = ((Layer)brick).getX() / 14;
                        brick.row = (((Layer)brick).getY() + ((Layer)brick).getHeight() - 14) / 14;
                    }
                    if (support == 0) {
                        brick.supported = true;
                    }
                    // a time delay brick waits before it falls
                    if (brick.type != 6 || brick.timerStart == -1L || System.currentTimeMillis() - brick.timerStart >= frameTime * 3000L / baseFrameMs) {
                        if (brick.type == 6) {
                            if (brick.linkedIndex != -1) {
                                Brick.allBricks[brick.linkedIndex].landed = false;
                            }
                            brick.timerStart = -1L;
                        }
                        // A falling brick (no support, upright at frame 0 or lying past frame 6)
                        // checks whether its leading edge is within 8 px of another unfinished
                        // brick at about the same height, and reacts according to that brick's
                        // type.
                        if (support == 0 && brick.type < 7 && (brick.getFrame() == 0 || brick.getFrame() > 6)) {
                            int edgeX = ((Layer)brick).getX();
                            if (!brick.facingLeft && brick.getFrame() > 6) {
                                edgeX += ((Layer)brick).getWidth() - 8;
                            }
                            else if (brick.facingLeft && brick.getFrame() == 0) {
                                edgeX += ((Layer)brick).getWidth() - 8;
                            }
                            for (int j = 0; j < Brick.allBricks.length; ++j) {
                                if (j != brick.index && !Brick.allBricks[j].done && Math.abs(((Layer)brick).getY() - ((Layer)Brick.allBricks[j]).getY()) <= ((Layer)brick).getHeight()) {
                                    int otherX = ((Layer)Brick.allBricks[j]).getX();
                                    if (Brick.allBricks[j].facingLeft && Brick.allBricks[j].type < 7) {
                                        otherX += ((Layer)Brick.allBricks[j]).getWidth() - 8;
                                    }
                                    if (Math.abs(edgeX - otherX) < 8) {
                                        // Landing on a dividing brick (type 4) turns the falling
                                        // brick into a second type 4 half: it takes that image,
                                        // the two link to each other, it is placed beside the
                                        // other brick, and that brick is toppled the other way, so
                                        // the halves fall apart.
                                        if (Brick.allBricks[j].type == 4) {
                                            brick.type = Brick.allBricks[j].type;
                                            brick.linkedIndex = Brick.allBricks[j].index;
                                            Brick.allBricks[j].linkedIndex = brick.index;
                                            final Image image = DominoGame.brickImages[brick.type - 1];
                                            brick.setImage(image, image.getWidth() / DominoGame.frameCounts[brick.type - 1], image.getHeight());
                                            brick.setFacing(brick.facingLeft);
                                            if (brick.facingLeft) {
                                                ((Layer)brick).setPosition(((Layer)Brick.allBricks[j]).getX() - (((Layer)brick).getWidth() - 8), ((Layer)Brick.allBricks[j]).getY());
                                            }
                                            else {
                                                ((Layer)brick).setPosition(((Layer)Brick.allBricks[j]).getX(), ((Layer)Brick.allBricks[j]).getY());
                                            }
                                            Brick.allBricks[j].topple(!brick.facingLeft);
                                            break;
                                        }
                                        // Landing on another ordinary brick breaks both, unless
                                        // that brick is already triggered and the falling one is
                                        // not tumbling (type 3). Both are toppled, marked hit and
                                        // frozen on one frame, 13 or 1 for a solid brick (type 2),
                                        // and the hit branch ends the level on the next frame.
                                        if (Brick.allBricks[j].type < 7) {
                                            if (Brick.allBricks[j].triggered && brick.type != 3) {
                                                break;
                                            }
                                            final int[] sequence = { 13 };
                                            if (Brick.allBricks[j].type == 2) {
                                                sequence[0] = 1;
                                            }
                                            Brick.allBricks[j].topple(false);
                                            Brick.allBricks[j].hit = true;
                                            Brick.allBricks[j].setFrameSequence(sequence);
                                            ((Layer)brick).setPosition(((Layer)brick).getX() + ((Layer)brick).getWidth() - 14, Brick.allBricks[j].row * 14 + 14 - ((Layer)brick).getHeight());
                                            brick.topple(true);
                                            brick.hit = true;
                                            sequence[0] = 13;
                                            if (brick.type == 2) {
                                                sequence[0] = 1;
                                            }
                                            brick.setFrameSequence(sequence);
                                            continue bricksLoop;
                                        }
                                        // Landing on a spring (9) or type 10 triggers it as
                                        // pending, sets the falling brick on top and stops it
                                        // being triggered; for other object types within 8 px only
                                        // the link and fall speed change. In each case the object
                                        // records the falling brick as its linkedIndex.
                                        if (Brick.allBricks[j].type == 9) {
                                            Brick.sound.playSound(1);
                                            Brick.allBricks[j].triggered = true;
                                            Brick.allBricks[j].pending = true;
                                            ((Layer)brick).setPosition(((Layer)brick).getX(), ((Layer)Brick.allBricks[j]).getY() - ((Layer)brick).getHeight() + ((Layer)Brick.allBricks[j]).getHeight() / 4);
                                            brick.triggered = false;
                                        }
                                        else if (Brick.allBricks[j].type == 10) {
                                            Brick.sound.playSound(3);
                                            Brick.allBricks[j].triggered = true;
                                            Brick.allBricks[j].pending = true;
                                            ((Layer)brick).setPosition(((Layer)brick).getX(), Brick.allBricks[j].row * 14 + 14 - ((Layer)brick).getHeight());
                                            brick.triggered = false;
                                        }
                                        Brick.allBricks[j].linkedIndex = brick.index;
                                        brick.fallSpeed = 1;
                                        break;
                                    }
                                    // Type 11 is matched by column rather than by the 8 px edge
                                    // test.
                                    if (edgeX / 14 == Brick.allBricks[j].col && Brick.allBricks[j].type == 11) {
                                        Brick.sound.playSound(3);
                                        Brick.allBricks[j].triggered = true;
                                        Brick.allBricks[j].pending = true;
                                        Brick.allBricks[j].linkedIndex = brick.index;
                                        ((Layer)brick).setPosition(((Layer)brick).getX(), Brick.allBricks[j].row * 14 + 14 - ((Layer)brick).getHeight());
                                        brick.triggered = false;
                                        brick.fallSpeed = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        // A brick strikes whatever stands in the cell ahead at frame 2 of its
                        // topple, or at frame 5 for a tumbling brick; hitCol is the cell just past
                        // its right side, or its own left column when facing left.
                        if (brick.getFrame() == 2 || (brick.getFrame() == 5 && brick.type == 3)) {
                            int hitCol = (((Layer)brick).getX() + 8 + 4) / 14;
                            if (brick.facingLeft) {
                                hitCol = ((Layer)brick).getX() / 14;
                            }
                            final int hitRow = (((Layer)brick).getY() + ((Layer)brick).getHeight() - 14) / 14;
                            for (int k = 0; k < Brick.allBricks.length; ++k) {
                                // A target qualifies if it is not done and is either untriggered,
                                // or triggered but counting down a delay, or triggered with its
                                // supported flag clear when a tumbling brick reaches it at frame
                                // 5.
                                if (k != brick.index && (!Brick.allBricks[k].triggered || (Brick.allBricks[k].triggered && (Brick.allBricks[k].timerStart != -1L || (Brick.allBricks[k].timerStart == -1L && !Brick.allBricks[k].supported && brick.getFrame() == 5)))) && !Brick.allBricks[k].done && hitCol == Brick.allBricks[k].col && hitRow == Brick.allBricks[k].row) {
                                    final Brick target = Brick.allBricks[k];
                                    final LayerManager layerManager = DominoGame.layers;
                                    int ownPos = -1;
                                    int targetPos = -1;
                                    // draw the hit brick above the hitting one
                                    for (int pos = layerManager.getSize() - 1; pos >= 0; --pos) {
                                        // Scanning from the back of the list: if the hitting brick
                                        // comes first, the target is moved to directly after it,
                                        // since removing the target shifts the hitter to ownPos -
                                        // 1; if the target comes first, nothing changes.
                                        if (layerManager.getLayerAt(pos).equals(brick)) {
                                            if (targetPos != -1) {
                                                break;
                                            }
                                            ownPos = pos;
                                        }
                                        else if (layerManager.getLayerAt(pos).equals(target)) {
                                            targetPos = pos;
                                        }
                                        if (ownPos != -1 && targetPos != -1) {
                                            break;
                                        }
                                    }
                                    if (ownPos != -1 && targetPos != -1) {
                                        layerManager.remove(target);
                                        layerManager.insert(target, ownPos);
                                    }
                                    // A tumbling brick at frame 5 stops on whatever it reaches.
                                    if (brick.getFrame() == 5) {
                                        brick.toppled = true;
                                        break;
                                    }
                                    // Springs, types 10-11 and dynamite already exploding are
                                    // passed over with no effect.
                                    if ((Brick.allBricks[k].type > 8 && Brick.allBricks[k].type < 12) || ((Brick.allBricks[k].type == 7 || Brick.allBricks[k].type == 8) && Brick.allBricks[k].getFrame() >= 16)) {
                                        break;
                                    }
                                    // Against a solid (2), dividing (4) or delay (6) brick: 4 and
                                    // 6 are toppled in the hitter's direction and linked back to
                                    // it when the hitter is linked and not tumbling, while 2 stays
                                    // up. A linked hitter then stops; an unlinked one sets waiting
                                    // and falls back the other way.
                                    if (Brick.allBricks[k].type != 1 && Brick.allBricks[k].type != 3 && Brick.allBricks[k].type != 5 && Brick.allBricks[k].type <= 6) {
                                        if (Brick.allBricks[k].type != 2 && Brick.allBricks[k].type != 4 && Brick.allBricks[k].type != 6) {
                                            break;
                                        }
                                        if (Brick.allBricks[k].type != 2) {
                                            if (brick.type != 3 && brick.linkedIndex != -1) {
                                                Brick.allBricks[k].linkedIndex = brick.index;
                                            }
                                            Brick.allBricks[k].topple(brick.facingLeft);
                                        }
                                        if (brick.linkedIndex != -1) {
                                            brick.toppled = true;
                                            brick.landed = true;
                                            break;
                                        }
                                        brick.waiting = true;
                                        break;
                                    }
                                    // Any other target (types 1, 3, 5, or objects 7, 8, 12, 13)
                                    // stops the hitter and is linked to it; ordinary bricks are
                                    // toppled onward, while objects play their sound and are
                                    // triggered as pending.
                                    brick.toppled = true;
                                    Brick.allBricks[k].linkedIndex = brick.index;
                                    if (Brick.allBricks[k].type < 7) {
                                        brick.landed = false;
                                        Brick.allBricks[k].topple(brick.facingLeft);
                                        break;
                                    }
                                    if (Brick.allBricks[k].type == 7 || Brick.allBricks[k].type == 8) {
                                        Brick.sound.playSound(2);
                                    }
                                    else if (Brick.allBricks[k].type == 12 || Brick.allBricks[k].type == 13) {
                                        Brick.sound.playSound(4);
                                    }
                                    Brick.allBricks[k].triggered = true;
                                    Brick.allBricks[k].pending = true;
                                    brick.landed = true;
                                    break;
                                }
                            }
                        }
                        // The frame advances unless the brick lies stopped at frame 5, is stopped
                        // and landed at frame 2, rests on support at frame 6 (tumbling bricks keep
                        // going), is a finished tumbling brick, or is falling upright at frame 0.
                        if ((!brick.toppled || brick.getFrame() != 5) && (!brick.toppled || !brick.landed || brick.getFrame() != 2) && (brick.getFrame() != 6 || support == 0 || brick.type == 3) && (brick.type != 3 || !brick.done) && (support != 0 || brick.getFrame() != 0)) {
                            if (!brick.waiting) {
                                // At the last frame the brick jumps forward by its width minus 5
                                // px in its facing direction, so the sequence can start over from
                                // the next cell; tumbling bricks roll on this way.
                                if (brick.getFrame() >= brick.getFrameSequenceLength() - 1) {
                                    if (!brick.facingLeft) {
                                        ((Layer)brick).move(((Layer)brick).getWidth() - 8 + 3, 0);
                                    }
                                    else {
                                        ((Layer)brick).move(-(((Layer)brick).getWidth() - 8 + 3), 0);
                                    }
                                    if (brick.type == 3) {
                                        brick.setWalking(true);
                                    }
                                }
                                brick.nextFrame();
                            }
                            else if (brick.getFrame() == 0) {
                                // A waiting brick plays its topple backwards; back at frame 0 it
                                // shifts back by the same width and turns around, so it rebounds
                                // the other way.
                                if (!brick.facingLeft) {
                                    ((Layer)brick).move(-(((Layer)brick).getWidth() - 8), 0);
                                }
                                else {
                                    ((Layer)brick).move(((Layer)brick).getWidth() - 8, 0);
                                }
                                brick.setFacing(!brick.facingLeft);
                                brick.waiting = false;
                            }
                            else {
                                brick.prevFrame();
                            }
                            // At frame 6 the tip is tested for support; without it, the supported
                            // flag keeps the brick counted as moving.
                            if (brick.getFrame() == 6) {
                                int tipX = ((Layer)brick).getX();
                                final int tipY = ((Layer)brick).getY() + ((Layer)brick).getHeight();
                                if (!brick.facingLeft) {
                                    tipX += ((Layer)brick).getWidth() - 4;
                                }
                                if (brick.supportAt(tipX, tipY) == 0) {
                                    brick.supported = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a short status line for 2 s in the HUD; a new call replaces the text and restarts the
     * timer.
     */
    private static void showMessage(final String messageText) {
        DominoGame.messageText = messageText;
        DominoGame.messageStartMs = System.currentTimeMillis();
    }

    /**
     * Draws in world coordinates over the bricks: dynamite blast rings, selection markers, drop
     * previews, launch paths, the cannonball and its hit test, the fire and the pointer. It then
     * checks whether the chain has come to rest and updates the blink timers. It runs only while
     * stateCode is 0 and also changes game state (ball, cursor, restart flags), so it must run
     * once per frame.
     */
    private void drawEffects(final Graphics graphics) {
        if (DominoGame.stateCode != 0) {
            return;
        }
        graphics.setColor(-1);
        for (int i = 0; i < DominoGame.bricks.length; ++i) {
            if ((DominoGame.bricks[i].type == 7 || DominoGame.bricks[i].type == 8) && DominoGame.bricks[i].getFrame() >= 16 && !DominoGame.bricks[i].done) {
                // The rings grow 2 px per frame in both axes from frame 16; three arcs at full,
                // half and quarter size, with type 7 drawing the upper-right quarter and type 8
                // the upper-left.
                final int arcW = ((Layer)DominoGame.bricks[i]).getWidth() + (DominoGame.bricks[i].getFrame() << 1);
                final int arcH = (((Layer)DominoGame.bricks[i]).getHeight() << 1) + (DominoGame.bricks[i].getFrame() << 1);
                if (DominoGame.bricks[i].type == 7) {
                    graphics.drawArc(((Layer)DominoGame.bricks[i]).getX() + ((Layer)DominoGame.bricks[i]).getWidth() / 2 - arcW / 2, ((Layer)DominoGame.bricks[i]).getY() - arcH / 2 + 7, arcW, arcH, 0, 90);
                    graphics.drawArc(((Layer)DominoGame.bricks[i]).getX() + ((Layer)DominoGame.bricks[i]).getWidth() / 2 - arcW / 4, ((Layer)DominoGame.bricks[i]).getY() - arcH / 4 + 7, arcW / 2, arcH / 2, 0, 90);
                    graphics.drawArc(((Layer)DominoGame.bricks[i]).getX() + ((Layer)DominoGame.bricks[i]).getWidth() / 2 - arcW / 8, ((Layer)DominoGame.bricks[i]).getY() - arcH / 8 + 7, arcW / 4, arcH / 4, 0, 90);
                }
                else {
                    graphics.drawArc(((Layer)DominoGame.bricks[i]).getX() + ((Layer)DominoGame.bricks[i]).getWidth() / 2 - arcW / 2, ((Layer)DominoGame.bricks[i]).getY() - arcH / 2 + 7, arcW, arcH, 90, 90);
                    graphics.drawArc(((Layer)DominoGame.bricks[i]).getX() + ((Layer)DominoGame.bricks[i]).getWidth() / 2 - arcW / 4, ((Layer)DominoGame.bricks[i]).getY() - arcH / 4 + 7, arcW / 2, arcH / 2, 90, 90);
                    graphics.drawArc(((Layer)DominoGame.bricks[i]).getX() + ((Layer)DominoGame.bricks[i]).getWidth() / 2 - arcW / 8, ((Layer)DominoGame.bricks[i]).getY() - arcH / 8 + 7, arcW / 4, arcH / 4, 90, 90);
                }
            }
        }
        // An idle ordinary brick under the cursor gets a blinking marker at the right of its cell;
        // when facing left in the second phase, the next strip frame is used and shifted left.
        if (DominoGame.selectedBrick != -1 && !DominoGame.carrying) {
            if (DominoGame.bricks[DominoGame.selectedBrick].type < 7) {
                int frameShift = 0;
                int offset = 0;
                if (DominoGame.facing < 0 && DominoGame.blinkPhase > 0) {
                    frameShift = 1;
                    offset = -DominoGame.markerW + 8;
                }
                graphics.setClip(DominoGame.cursorCol * 14 + 14 - 8 + offset, DominoGame.cursorRow * 14 + 14 - DominoGame.markerImage.getHeight(), DominoGame.markerW, DominoGame.markerH);
                graphics.drawImage(DominoGame.markerImage, DominoGame.cursorCol * 14 + 14 - 8 - (DominoGame.blinkPhase + frameShift) * DominoGame.markerW + offset, DominoGame.cursorRow * 14 + 14 - DominoGame.markerImage.getHeight(), 20);
            }
            else if (System.currentTimeMillis() - DominoGame.flashTime > 300L) {
                DominoGame.bricks[DominoGame.selectedBrick].restart = true;
            }
        }
        if (DominoGame.selectedBrick != -1) {
            final int markerX = DominoGame.cursorCol * 14;
            // While carrying, the drop footprint is filled: 1 cell, 2 for types above 9, 3 for
            // dynamite, extending in the facing direction, and only on the frame where the 300 ms
            // blink window ends.
            final int markerY = DominoGame.cursorRow * 14 + DominoGame.dragOffsetY * 14;
            int cells = 1;
            if (DominoGame.bricks[DominoGame.selectedBrick].type > 9) {
                cells = 2;
            }
            else if (DominoGame.bricks[DominoGame.selectedBrick].type == 7 || DominoGame.bricks[DominoGame.selectedBrick].type == 8) {
                cells = 3;
            }
            if (DominoGame.dragOffsetY != -1 && DominoGame.carrying && System.currentTimeMillis() - DominoGame.flashTime > 300L) {
                for (int j = 0; j < cells; ++j) {
                    graphics.fillRect(markerX + 14 * j * DominoGame.facing, markerY + 7, 14, 7);
                }
            }
            graphics.setColor(16711680);
            final int brickIndex = DominoGame.selectedBrick;
            int col = DominoGame.cursorCol;
            int row = DominoGame.cursorRow + DominoGame.dragOffsetY;
            int dir = DominoGame.facing;
            if (!DominoGame.carrying) {
                col = DominoGame.bricks[brickIndex].col;
                row = DominoGame.bricks[brickIndex].row;
                if (DominoGame.bricks[brickIndex].facingLeft) {
                    dir = -1;
                }
                else {
                    dir = 1;
                }
            }
            // For dynamite, marks the three cells it will topple, taken from its own cell and
            // direction when not carried, or from the drop cell and player facing when carried;
            // facing left swaps which marker frames go to the side cell and the upper cells.
            if ((DominoGame.dragOffsetY != -1 || !DominoGame.carrying) && (DominoGame.bricks[brickIndex].type == 7 || DominoGame.bricks[brickIndex].type == 8) && ((Layer)DominoGame.bricks[brickIndex]).isVisible()) {
                int sideOffset = 0;
                int topOffset = 0;
                int topFrame = 0;
                int sideFrame = 0;
                if (DominoGame.blinkPhase == 1) {
                    sideOffset = 0;
                    topOffset = -DominoGame.markerW + 8;
                    sideFrame = -DominoGame.blinkPhase * DominoGame.markerW;
                    topFrame = -(DominoGame.blinkPhase + 1) * DominoGame.markerW;
                }
                if (dir < 0 && (DominoGame.bricks[brickIndex].type == 8 || DominoGame.bricks[brickIndex].type == 7)) {
                    sideOffset = topOffset;
                    topOffset = 0;
                    final int swap = sideFrame;
                    sideFrame = topFrame;
                    topFrame = swap;
                }
                graphics.setClip((col + 3 * dir) * 14 + 14 - 8 + sideOffset, row * 14 + 14 - DominoGame.markerImage.getHeight(), DominoGame.markerW, DominoGame.markerH);
                graphics.drawImage(DominoGame.markerImage, (col + 3 * dir) * 14 + 14 - 8 + sideFrame + sideOffset, row * 14 + 14 - DominoGame.markerImage.getHeight(), 20);
                graphics.setClip((col + dir) * 14 + 14 - 8 + topOffset, (row - 3) * 14 + 14 - DominoGame.markerImage.getHeight(), DominoGame.markerW, DominoGame.markerH);
                graphics.drawImage(DominoGame.markerImage, (col + dir) * 14 + 14 - 8 + topFrame + topOffset, (row - 3) * 14 + 14 - DominoGame.markerImage.getHeight(), 20);
                graphics.setClip((col + (dir << 1)) * 14 + 14 - 8 + sideOffset, (row - 3) * 14 + 14 - DominoGame.markerImage.getHeight(), DominoGame.markerW, DominoGame.markerH);
                graphics.drawImage(DominoGame.markerImage, (col + (dir << 1)) * 14 + 14 - 8 + sideFrame + sideOffset, (row - 3) * 14 + 14 - DominoGame.markerImage.getHeight(), 20);
            }
            graphics.setColor(-1);
        }
        // For types 9-11 the launch path is drawn as 2x2 dots at the running sums of springPath or
        // cannonPath, skipping the first two points and drawing odd or even points depending on
        // whether the clock reading is even, so the dots flicker.
        if (DominoGame.selectedBrick != -1 && (DominoGame.dragOffsetY != -1 || !DominoGame.carrying) && DominoGame.bricks[DominoGame.selectedBrick].type > 8 && DominoGame.bricks[DominoGame.selectedBrick].type < 12) {
            if (DominoGame.flashOn) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(0);
            }
            final int brickIndex = DominoGame.selectedBrick;
            int col = DominoGame.cursorCol;
            int row = DominoGame.cursorRow + DominoGame.dragOffsetY;
            int dir = DominoGame.facing;
            if (!DominoGame.carrying) {
                col = DominoGame.bricks[DominoGame.selectedBrick].col;
                row = DominoGame.bricks[DominoGame.selectedBrick].row;
                if (DominoGame.bricks[DominoGame.selectedBrick].type == 11) {
                    dir = -1;
                }
                else {
                    dir = 1;
                }
            }
            if (DominoGame.bricks[brickIndex].type == 9 && ((Layer)DominoGame.bricks[brickIndex]).isVisible()) {
                int pathX = 0;
                int pathY = 0;
                for (int k = 0; k < Brick.springPath[0].length; ++k) {
                    pathX += Brick.springPath[0][k];
                    pathY += Brick.springPath[1][k];
                    if (k > 1 && ((System.currentTimeMillis() % 2L == 0L && (k & 0x1) > 0) || (System.currentTimeMillis() % 2L != 0L && (k & 0x1) == 0))) {
                        graphics.fillRect(col * 14 + pathX * DominoGame.facing + 7 + 2, row * 14 - ((Layer)DominoGame.bricks[brickIndex]).getHeight() + 14 + pathY, 2, 2);
                    }
                }
            }
            if ((DominoGame.bricks[brickIndex].type == 10 || DominoGame.bricks[brickIndex].type == 11) && ((Layer)DominoGame.bricks[brickIndex]).isVisible()) {
                int pathX = 0;
                int pathY = 0;
                for (int l = 0; l < Brick.cannonPath[0].length; ++l) {
                    pathX += Brick.cannonPath[0][l];
                    pathY += Brick.cannonPath[1][l];
                    if (l > 1 && ((System.currentTimeMillis() % 2L == 0L && (l & 0x1) > 0) || (System.currentTimeMillis() % 2L != 0L && (l & 0x1) == 0))) {
                        graphics.fillRect(col * 14 + (pathX + 14) * dir + 14, row * 14 - ((Layer)DominoGame.bricks[brickIndex]).getHeight() + 14 + pathY, 2, 2);
                    }
                }
            }
            graphics.setColor(-1);
        }
        // The ball is drawn as three filled circles and then moved 8 px along ballDir, so drawing
        // it is also what moves it.
        if (DominoGame.ballFlying) {
            graphics.setColor(0);
            graphics.fillArc(DominoGame.ballX - 1, DominoGame.ballY - 1, 14, 14, 0, 360);
            graphics.setColor(7829367);
            graphics.fillArc(DominoGame.ballX, DominoGame.ballY, 12, 12, 0, 360);
            graphics.setColor(-1);
            graphics.fillArc(DominoGame.ballX + 2, DominoGame.ballY + 1, 3, 3, 0, 360);
            DominoGame.ballX += 8 * DominoGame.ballDir;
            // While the ball flies untouched and its box does not contain the view centre, the
            // cursor is put on the ball's cell so the chain camera follows it.
            if (DominoGame.ballFlying && !DominoGame.ballHit && !GameUtils.rectsOverlap(DominoGame.ballX, DominoGame.ballY, 14, 14, DominoGame.cameraX + DominoGame.gameWidth / 2, DominoGame.cameraY + DominoGame.gameHeight / 2, 1, 1)) {
                DominoGame.cursorCol = DominoGame.ballX / 14;
                DominoGame.cursorRow = DominoGame.ballY / 14;
            }
            // Leaving 0..ballLimit ends the flight.
            if (DominoGame.ballX > DominoGame.ballLimit || DominoGame.ballX < 0) {
                DominoGame.ballFlying = false;
            }
            if (DominoGame.ballHit) {
                DominoGame.ballY -= 4;
            }
            else {
                // The first untriggered ordinary brick within 11 px horizontally and 4 px
                // vertically of the ball is toppled away from it, topple(false) when the ball
                // travels right; after a hit the ball keeps moving sideways while rising 4 px per
                // frame.
                for (int m = 0; m < DominoGame.bricks.length; ++m) {
                    if (DominoGame.bricks[m].type < 7 && !DominoGame.bricks[m].triggered) {
                        final int dx = Math.abs(DominoGame.ballX - ((Layer)DominoGame.bricks[m]).getX());
                        final int dy = Math.abs(DominoGame.ballY - ((Layer)DominoGame.bricks[m]).getY());
                        if (dx <= 11 && dy <= 4) {
                            DominoGame.ballHit = true;
                            if (DominoGame.ballDir > 0) {
                                DominoGame.bricks[m].topple(false);
                                break;
                            }
                            DominoGame.bricks[m].topple(true);
                            break;
                        }
                    }
                }
            }
        }
        // The fire sprite shows only during the fire animation, in front of the player and
        // vertically centred on it, stepping on the frames where the player animates.
        if (DominoGame.animState == 4) {
            ((Layer)DominoGame.fireSprite).setVisible(true);
        }
        else {
            ((Layer)DominoGame.fireSprite).setVisible(false);
        }
        if (((Layer)DominoGame.fireSprite).isVisible()) {
            int width = ((Layer)DominoGame.player).getWidth();
            if (DominoGame.facing < 0) {
                width = -((Layer)DominoGame.fireSprite).getWidth();
                DominoGame.fireSprite.setTransform(Sprite.TRANS_MIRROR);
            }
            else {
                DominoGame.fireSprite.setTransform(Sprite.TRANS_NONE);
            }
            ((Layer)DominoGame.fireSprite).setPosition(((Layer)DominoGame.player).getX() + width, ((Layer)DominoGame.player).getY() + ((Layer)DominoGame.player).getHeight() / 2 - ((Layer)DominoGame.fireSprite).getHeight() / 2);
            if (DominoGame.animTick == 0) {
                DominoGame.fireSprite.nextFrame();
            }
            DominoGame.fireSprite.paint(graphics);
        }
        if (!DominoGame.carrying && !DominoGame.simulating && !DominoGame.lost && DominoGame.selectedBrick != -1) {
            // This draws a bouncing pointer above the selected brick using frame 4 of the marker
            // strip. It is lifted by pointerOffsets, one entry per frame over a 12-frame cycle.
            graphics.setClip(DominoGame.cursorCol * 14, DominoGame.cursorRow * 14 - 14 - 7 + DominoGame.pointerOffsets[this.pointerIndex], DominoGame.markerImage.getWidth() / 5, DominoGame.markerImage.getHeight());
            graphics.drawImage(DominoGame.markerImage, DominoGame.cursorCol * 14 - 4 * DominoGame.markerImage.getWidth() / 5, DominoGame.cursorRow * 14 - 14 - 7 + DominoGame.pointerOffsets[this.pointerIndex], 20);
            ++this.pointerIndex;
            if (this.pointerIndex >= DominoGame.pointerOffsets.length) {
                this.pointerIndex = 0;
            }
        }
        // During a chain with no ball in flight, busy is set if any brick is still active:
        // triggered and upright or still tumbling, flagged without support, or an object triggered
        // as pending and not finished.
        int busy = 0;
        if (DominoGame.simulating && !DominoGame.ballFlying) {
            for (int n = 0; n < DominoGame.bricks.length; ++n) {
                if (DominoGame.bricks[n].triggered && !DominoGame.bricks[n].toppled && ((DominoGame.bricks[n].getFrame() < 6 || DominoGame.bricks[n].getFrame() == 12) && DominoGame.bricks[n].type != 3 || DominoGame.bricks[n].type == 3 && !DominoGame.bricks[n].done) || DominoGame.bricks[n].supported || !DominoGame.bricks[n].done && DominoGame.bricks[n].pending && DominoGame.bricks[n].triggered && DominoGame.bricks[n].type > 6) {
                    busy++;
                    break;
                }
            }
        }
        else {
            busy = 1;
        }
        // nothing moves any more: the chain stopped too early
        if (busy == 0 && !DominoGame.won) {
            endLevel(3);
        }
        // blinkPhase flips and the 300 ms window restarts each time it runs out; flashOn flips
        // every frame.
        if (System.currentTimeMillis() - DominoGame.flashTime > 300L) {
            DominoGame.blinkPhase ^= 0x1;
        }
        DominoGame.flashTime = ((System.currentTimeMillis() - DominoGame.flashTime > 300L) ? System.currentTimeMillis() : DominoGame.flashTime);
        DominoGame.flashOn = !DominoGame.flashOn;
    }

    /**
     * Marks the level lost with a reason code (1 to 5, as worded in paint) and centres the cursor
     * on the map so the camera pans there; only the first call counts until lost is cleared.
     * Without a foreground the reason is not stored.
     */
    public static void endLevel(final int endReason) {
        if (DominoGame.lost) {
            return;
        }
        DominoGame.lost = true;
        if (DominoGame.foreground == null) {
            return;
        }
        DominoGame.cursorCol = DominoGame.foreground.getColumns() / 2;
        DominoGame.cursorRow = DominoGame.foreground.getRows() / 2;
        DominoGame.endReason = endReason;
    }

    // stretches the game area in the offscreen buffer to the screen size
    private void drawBackground(final Graphics graphics) {
        // On a screen wider than 176 px, scale is the source step in 8-bit fixed point, so a 240
        // px screen gives 176*256/240 = 187. Columns are copied right to left and rows bottom to
        // top, so each source line, which lies at or before its target, is read before being
        // overwritten; 208 rows become 208*256/187 = 284, and the image is drawn vertically
        // centred.
        DominoGame.offGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
        int scale = 256;
        if (DominoGame.gameWidth < this.getWidth()) {
            scale = (DominoGame.gameWidth << 8) / this.getWidth();
        }
        for (int x = this.getWidth(); x >= 0; --x) {
            DominoGame.offGraphics.copyArea(x * scale >> 8, 0, 1, DominoGame.gameHeight, x, 0, 20);
        }
        for (int y = (DominoGame.gameHeight << 8) / scale; y >= 0; --y) {
            DominoGame.offGraphics.copyArea(0, y * scale >> 8, this.getWidth(), 1, 0, y, 20);
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(DominoGame.offscreen, 0, (this.getHeight() - (DominoGame.gameHeight << 8) / scale) / 2, 20);
    }

    /**
     * Runs one frame of whichever screen is active, checked in order: menu, level title, map, end
     * screen, then the game itself. Everything is drawn into the offscreen buffer, and
     * drawBackground copies it to the screen.
     */
    public final void paint(final Graphics graphics) {
        // A repaint without a new flush returns here, so input and physics are not stepped twice
        // for one flush.
        if (this.paintedTick == this.flushCount) {
            return;
        }
        this.paintedTick = this.flushCount;
        // On a size change the offscreen image is rebuilt at screen width, with the game height
        // scaled by the same factor; 240 px wide gives 176*256/240 = 187 and a height of
        // 208*256/187 = 284.
        if (DominoGame.lastWidth != this.getWidth() || DominoGame.lastHeight != this.getHeight()) {
            DominoGame.lastWidth = this.getWidth();
            DominoGame.lastHeight = this.getHeight();
            if (DominoGame.viewWidth < DominoGame.gameWidth) {
                DominoGame.offsetX = (DominoGame.gameWidth - DominoGame.viewWidth) / 2;
            }
            if (DominoGame.viewHeight < DominoGame.gameHeight) {
                DominoGame.offsetY = (DominoGame.gameHeight - DominoGame.viewHeight) / 2;
            }
            DominoGame.offscreen = null;
            DominoGame.offGraphics = null;
            JAmain.Systemgc();
            DominoGame.offGraphics = (DominoGame.offscreen = Image.createImage(this.getWidth(), (DominoGame.gameHeight << 8) / ((DominoGame.gameWidth << 8) / this.getWidth()))).getGraphics();
            JAmain.Systemgc();
        }
        this.buffer = DominoGame.offGraphics;
        // keysPressed is read and cleared here, so each press acts in exactly one frame.
        final int keys = DominoGame.keysPressed;
        DominoGame.keysPressed = 0;
        // When the screen is larger than the game area, the margins are cleared first.
        if (DominoGame.lastWidth > DominoGame.gameWidth || DominoGame.lastHeight > DominoGame.gameHeight) {
            graphics.setClip(0, 0, DominoGame.lastWidth, DominoGame.lastHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, DominoGame.lastWidth, DominoGame.lastHeight);
        }
        // Gradient drawn when the scenery is hidden: 33 bands from levelColorB at the top down to
        // levelColorA, each 176*1024/32 >> 10 = 5 px high, 165 px in all, with the remaining 43 px
        // filled in the last colour. Channels are interpolated in 10-bit fixed point.
        if (!DominoGame.showingMenu && DominoGame.backgroundHidden && !DominoGame.showingEnd) {
            final int fromR = (this.levelColorA[(DominoGame.level - 1) / 15] & 0xFF0000) >> 16;
            final int fromG = (this.levelColorA[(DominoGame.level - 1) / 15] & 0xFF00) >> 8;
            final int fromB = this.levelColorA[(DominoGame.level - 1) / 15] & 0xFF;
            final int toR = (this.levelColorB[(DominoGame.level - 1) / 15] & 0xFF0000) >> 16;
            final int toG = (this.levelColorB[(DominoGame.level - 1) / 15] & 0xFF00) >> 8;
            final int toB = this.levelColorB[(DominoGame.level - 1) / 15] & 0xFF;
            final int stepR = (toR - fromR << 10) / this.colorSteps;
            final int stepG = (toG - fromG << 10) / this.colorSteps;
            final int stepB = (toB - fromB << 10) / this.colorSteps;
            final int bandHeight = (DominoGame.gameWidth << 10) / this.colorSteps;
            this.buffer.setClip(0, 0, this.getWidth(), this.getHeight());
            int height = 0;
            for (int i = this.colorSteps; i >= 0; --i) {
                this.buffer.setColor(fromR + (i * stepR >> 10) << 16 | fromG + (i * stepG >> 10) << 8 | fromB + (i * stepB >> 10));
                this.buffer.fillRect(0, height, DominoGame.gameWidth, bandHeight >> 10);
                height += bandHeight >> 10;
            }
            if (height < DominoGame.gameHeight) {
                this.buffer.fillRect(0, height, DominoGame.gameWidth, DominoGame.gameHeight - height);
            }
        }
        // The menu is drawn on a cleared area each frame; its MenuScreen is created on the first
        // call.
        if (DominoGame.showingMenu) {
            this.buffer.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
            this.buffer.setColor(0);
            this.buffer.fillRect(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
            if (DominoGame.menu == null) {
                DominoGame.menu = new MenuScreen(this, DominoGame.resourcePath, DominoGame.soundPath, "int.png", null);
            }
            final MenuScreen screen = DominoGame.menu;
            final Graphics menuGraphics = this.buffer;
            final int width = DominoGame.gameWidth;
            final int height = DominoGame.gameHeight;
            // One of four menu states is drawn: the sound question, an open text box, the main
            // carousel with title and blinking overlay, or the splash with its loading bar.
            if (!screen.closed) {
                // The idle test needs 15 s since lastInputMs on page 0, with no question, text box
                // or splash pending and sound not just chosen.
                if (!DominoGame.soundChoiceMade && !screen.askSound && MenuScreen.textBox == null && screen.splashStart == -1L && System.currentTimeMillis() - screen.lastInputMs > 15000L && screen.page == 0) {
                    // idle on the main menu: start the demo
                    DominoGame.demoMode = true;
                    screen.startGame(false);
                }
                else {
                    MenuScreen.screenWidth = width;
                    MenuScreen.screenHeight = height;
                    menuGraphics.setClip(0, 0, width, height);
                    menuGraphics.setColor(52479);
                    menuGraphics.fillRect(0, 0, width, height);
                    GameUtils.selectFont(0);
                    if (screen.askSound && !JAmain.excludeSound) {
                        screen.drawGradient(menuGraphics, 19932, 56797, 32);
                        GameUtils.drawText(menuGraphics, "Enable Sound?", (width - GameUtils.measureWidth("Enable Sound?")) / 2, height / 2);
                        GameUtils.drawText(menuGraphics, "NO", 0, height - GameUtils.glyphHeight);
                        GameUtils.drawText(menuGraphics, "YES", width - GameUtils.measureWidth("YES"), height - GameUtils.glyphHeight);
                        // splashStart is reset every frame the question is shown, so the 4 s
                        // splash starts once it has been answered.
                        screen.splashStart = System.currentTimeMillis();
                    }
                    else if (screen.splashStart == -1L && !DominoGame.soundChoiceMade) {
                        screen.splashImage = null;
                        if (MenuScreen.textBox != null) {
                            screen.drawGradient(menuGraphics, 19932, 56797, 32);
                            if (MenuScreen.textBox.draw(menuGraphics)) {
                                MenuScreen.textBox = null;
                            }
                            screen.lastInputMs = System.currentTimeMillis();
                        }
                        else {
                            // The title overlay waits 30 frames, then plays blinkFrame 0 to 12
                            // before the wait begins again.
                            if (screen.blinkDelay <= 0L && MenuScreen.blinkFrame == 0) {
                                screen.blinkDelay = 30L;
                            }
                            else if (MenuScreen.blinkFrame == 0) {
                                screen.blinkDelay -= 1L;
                            }
                            if (screen.titleImage != null) {
                                menuGraphics.drawImage(screen.titleImage, (width - screen.titleImage.getWidth()) / 2, (height - screen.titleImage.getHeight()) / 2, 20);
                                if (screen.blinkDelay <= 0L) {
                                    menuGraphics.setClip(MenuScreen.blinkPositions[0][0] + (width - MenuScreen.blinkFrameWidth - screen.titleImage.getWidth()) / 2, MenuScreen.blinkPositions[0][1] - MenuScreen.blinkFrame + (height - screen.blinkImage.getHeight() - screen.titleImage.getHeight()) / 2, MenuScreen.blinkFrameWidth, screen.blinkImage.getHeight());
                                    menuGraphics.drawImage(screen.blinkImage, MenuScreen.blinkPositions[0][0] - MenuScreen.blinkFrameWidth * (MenuScreen.blinkFrame / 4) + (width - MenuScreen.blinkFrameWidth - screen.titleImage.getWidth()) / 2, MenuScreen.blinkPositions[0][1] - MenuScreen.blinkFrame + (height - screen.blinkImage.getHeight() - screen.titleImage.getHeight()) / 2, 20);
                                    menuGraphics.setClip(MenuScreen.blinkPositions[1][0] - MenuScreen.blinkFrameWidth / 4 + (width - screen.titleImage.getWidth()) / 2, MenuScreen.blinkPositions[1][1] - MenuScreen.blinkFrame + (height - screen.blinkImage.getHeight() - screen.titleImage.getHeight()) / 2, MenuScreen.blinkFrameWidth, screen.blinkImage.getHeight());
                                    menuGraphics.drawImage(screen.blinkImage, MenuScreen.blinkPositions[1][0] - MenuScreen.blinkFrameWidth * (MenuScreen.blinkFrame / 3) - MenuScreen.blinkFrameWidth / 4 + (width - screen.titleImage.getWidth()) / 2, MenuScreen.blinkPositions[1][1] - MenuScreen.blinkFrame + (height - screen.blinkImage.getHeight() - screen.titleImage.getHeight()) / 2, 20);
                                    if (++MenuScreen.blinkFrame > 12) {
                                        MenuScreen.blinkFrame = 0;
                                    }
                                    menuGraphics.setClip(0, 0, width, height);
                                }
                            }
                            final int lineH = GameUtils.glyphHeight;
                            final int arrowW = screen.arrowsImage.getWidth() / 4;
                            final int arrowH = screen.arrowsImage.getHeight();
                            final int textArea = width - (arrowW << 1);
                            int textX = width / 2 - GameUtils.measureWidth(screen.items[screen.selected]) / 2;
                            int textY = height - (lineH << 1);
                            if (screen.titleImage == null && screen.headerImage == null) {
                                textY = height / 2 - lineH;
                            }
                            try {
                                menuGraphics.setColor(16750848);
                                menuGraphics.fillRect(0, textY - lineH / 4, width, lineH + lineH / 2);
                                menuGraphics.setColor(0);
                                menuGraphics.drawRect(-1, textY - lineH / 4, width + 2, lineH + lineH / 2);
                                menuGraphics.setClip(arrowW, textY, textArea, lineH << 1);
                                // slide the menu items left or right
                                if (screen.scrollDir < 0) {
                                    // Scrolling left moves scrollOffset by half the remaining
                                    // distance each frame until the step is 0, then selects the
                                    // next item. Scrolling right first selects the previous item
                                    // with a negative offset, then halves it each frame: -40, -20,
                                    // -10, -5, -2, -1, 0.
                                    final int step = (textX + textArea + screen.scrollOffset - (width / 2 - GameUtils.measureWidth(screen.items[screen.selected + 1]) / 2)) / 2;
                                    screen.scrollOffset -= step;
                                    if (step == 0) {
                                        screen.selected -= screen.scrollDir;
                                        textX = width / 2 - GameUtils.measureWidth(screen.items[screen.selected]) / 2;
                                        screen.scrollDir = 0;
                                        screen.scrollOffset = 0;
                                    }
                                }
                                else if (screen.scrollDir > 0) {
                                    if (screen.scrollOffset >= 0) {
                                        screen.selected--;
                                        textX = textArea - GameUtils.measureWidth(screen.items[screen.selected]) / 2;
                                        screen.scrollOffset = textArea - GameUtils.measureWidth(screen.items[screen.selected + 1]) / 2 - (textX + textArea);
                                    }
                                    else {
                                        screen.scrollOffset /= 2;
                                        if (screen.scrollOffset == 0) {
                                            screen.scrollDir = 0;
                                        }
                                    }
                                }
                                // The selected item and the next one are drawn a text area apart;
                                // the try block swallows any exception here so the arrows are
                                // still drawn.
                                GameUtils.drawText(menuGraphics, screen.items[screen.selected], textX + screen.scrollOffset, textY);
                                GameUtils.drawText(menuGraphics, screen.items[screen.selected + 1], textX + textArea + screen.scrollOffset, textY);
                            }
                            catch (Exception ex) {}
                            final int arrowY = textY + lineH - lineH / 2 - arrowH / 2;
                            int leftFrame = 0;
                            int rightFrame = 0;
                            // Every 250 ms both arrows show frame 2 for one frame; an arrow with
                            // no further item in its direction stays on frame 0.
                            if (System.currentTimeMillis() - screen.arrowBlinkMs > 250L) {
                                leftFrame = 2;
                                rightFrame = 2;
                                screen.arrowBlinkMs = System.currentTimeMillis();
                            }
                            if (screen.selected <= 0) {
                                leftFrame = 0;
                            }
                            else if (screen.selected >= screen.items.length - 1) {
                                rightFrame = 0;
                            }
                            menuGraphics.setClip(0, arrowY, arrowW, arrowH);
                            menuGraphics.drawImage(screen.arrowsImage, -leftFrame * arrowW, arrowY, 20);
                            menuGraphics.setClip(width - arrowW, arrowY, arrowW, arrowH);
                            menuGraphics.drawImage(screen.arrowsImage, width - arrowW - rightFrame * arrowW - arrowW, arrowY, 20);
                            menuGraphics.setClip(0, 0, width, height);
                        }
                    }
                    else {
                        // The splash image is created once; after 4 s splashStart returns to -1,
                        // unless sound was just chosen, in which case splash and bar stay until
                        // run has created the SoundManager and cleared soundChoiceMade.
                        if (screen.splashImage == null) {
                            try {
                                screen.splashImage = Image.createImage(new StringBuffer().append(MenuScreen.resourcePath).append("javart.png").toString());
                            }
                            catch (Exception ex) {}
                        }
                        if (System.currentTimeMillis() - screen.splashStart >= 4000L && !DominoGame.soundChoiceMade) {
                            screen.splashStart = -1L;
                        }
                        else {
                            menuGraphics.drawImage(screen.splashImage, width - screen.splashImage.getWidth() >> 1, height - screen.splashImage.getHeight() >> 1, 20);
                        }
                        menuGraphics.setColor(16711680);
                        menuGraphics.fillRect(0, height - 12, width * DominoGame.loadProgress / 100, 10);
                        screen.lastInputMs = System.currentTimeMillis();
                    }
                }
            }
            // Menu input: the question takes 0x10000 as NO, which requests mute, and 0x20000 as
            // YES. Otherwise keys go to an open text box, or, when no slide is running, FIRE acts
            // on the selected entry of the current page and LEFT or RIGHT start a slide.
            final MenuScreen input = DominoGame.menu;
            if (input.askSound && !JAmain.excludeSound) {
                if ((keys & 0x10000) != 0 || (keys & 0x20000) != 0) {
                    input.askSound = false;
                    DominoGame.soundChoiceMade = true;
                    if ((keys & 0x10000) != 0) {
                        MenuScreen.muteRequested = true;
                    }
                    else {
                        MenuScreen.muteRequested = false;
                    }
                }
            }
            else if (!DominoGame.soundChoiceMade || input.sound != null) {
                // The menu takes the game's SoundManager once it exists, and a pending mute
                // request is applied to it.
                if (input.sound == null) {
                    input.sound = DominoGame.sound;
                }
                if (MenuScreen.muteRequested) {
                    SoundManager.setSoundFlags(false, false);
                    MenuScreen.muteRequested = false;
                }
                if (JAmain.excludeSound && input.sound == null) {
                    DominoGame.soundChoiceMade = true;
                    input.sound = DominoGame.sound;
                }
                else if (input.splashStart == -1L) {
                    if (MenuScreen.textBox != null) {
                        MenuScreen.textBox.handleKeys(keys);
                    }
                    else if (input.scrollDir == 0) {
                        if ((keys & 0x100) != 0) {
                            input.lastInputMs = System.currentTimeMillis();
                            // Page 0: entries 0 and 1 call startGame(false) and startGame(true), 2
                            // opens the options, 3 stops the run loop, 4 and 5 open the credits
                            // and story texts. Page 1 resumes, undoes, restarts, opens options or
                            // goes to the main menu; page 2 goes back, then toggles sound,
                            // background and camera.
                            switch (input.page) {
                                case 0:
                                    if (input.selected == 0) {
                                        DominoGame.demoMode = false;
                                        input.startGame(false);
                                    }
                                    if (input.selected == 1) {
                                        DominoGame.demoMode = false;
                                        input.startGame(true);
                                    }
                                    if (input.selected == 2) {
                                        input.openPage(MenuScreen.resourcePath, MenuScreen.dataPath, null, null, 2, input.page);
                                    }
                                    if (input.selected == 3) {
                                        DominoGame.running = false;
                                        DominoGame.menuActive = false;
                                        DominoGame.showingMenu = false;
                                    }
                                    if (input.selected == 4 && MenuScreen.textBox == null) {
                                        MenuScreen.textBox = new TextBox(MenuScreen.creditsText[0], 0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight, 8, 6, MenuScreen.font, 2048);
                                    }
                                    if (input.selected == 5 && MenuScreen.textBox == null) {
                                        MenuScreen.textBox = new TextBox(MenuScreen.storyText[0], 0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight, 8, 6, MenuScreen.font, 2048);
                                    }
                                    break;
                                case 1:
                                    if (input.selected == 0) {
                                        input.closed = true;
                                        setPaused(false);
                                    }
                                    if (input.selected == 1) {
                                        undoLastMove();
                                        setPaused(false);
                                    }
                                    // level-- together with stateCode 1 makes run add the level
                                    // back, so the same level reloads.
                                    if (input.selected == 2) {
                                        DominoGame.level--;
                                        DominoGame.stateCode = 1;
                                        setPaused(false);
                                    }
                                    if (input.selected == 3) {
                                        input.openPage(MenuScreen.resourcePath, MenuScreen.dataPath, null, null, 2, input.page);
                                    }
                                    if (input.selected == 4) {
                                        // resetLevel tears the level down and opens the main page.
                                        input.game.resetLevel();
                                    }
                                    break;
                                case 2:
                                    if (input.selected == 0) {
                                        input.openPage(MenuScreen.resourcePath, MenuScreen.dataPath, null, null, input.previousPage, -1);
                                        break;
                                    }
                                    if (input.selected == 1) {
                                        // Flips the music and sound flags together; the label
                                        // reads ON only when both end up on.
                                        SoundManager.setSoundFlags(!SoundManager.musicOn, !SoundManager.soundOn);
                                        if (SoundManager.musicOn && SoundManager.soundOn) {
                                            MenuScreen.optionLabels[1] = "Sound ON";
                                            break;
                                        }
                                        MenuScreen.optionLabels[1] = "Sound OFF";
                                        break;
                                    }
                                    if (input.selected == 2) {
                                        // The flag is flipped inside the condition, and the label
                                        // is chosen from its new value.
                                        if (DominoGame.backgroundHidden = !DominoGame.backgroundHidden) {
                                            MenuScreen.optionLabels[2] = "Backgr. OFF";
                                            break;
                                        }
                                        MenuScreen.optionLabels[2] = "Backgr. ON";
                                        break;
                                    }
                                    if (input.selected == 3) {
                                        if (DominoGame.cameraEnabled = !DominoGame.cameraEnabled) {
                                            MenuScreen.optionLabels[3] = "Camera OFF";
                                            break;
                                        }
                                        MenuScreen.optionLabels[3] = "Camera ON";
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if ((keys & 4) != 0 && input.selected - 1 >= 0) {
                            input.sound.playSound(0);
                            input.lastInputMs = System.currentTimeMillis();
                            input.scrollDir = 1;
                        }
                        else if ((keys & 0x20) != 0 && input.selected + 1 < input.items.length) {
                            input.sound.playSound(0);
                            input.lastInputMs = System.currentTimeMillis();
                            input.scrollDir = -1;
                        }
                    }
                }
            }
            this.drawBackground(graphics);
            return;
        }
        // Loading screen: the title gives location (level-1)/15+1 and puzzle (level-1)%15+1, so
        // level 17 reads Location 2 - Puzzle 2, above a bar filled to loadProgress percent.
        if (DominoGame.showLevelTitle) {
            this.buffer.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
            this.buffer.setColor(0);
            this.buffer.fillRect(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
            GameUtils.selectFont(1);
            final int barWidth = DominoGame.loadProgress * (DominoGame.gameWidth - 4) / 100;
            final String title = "Location ".concat(String.valueOf((DominoGame.level - 1) / 15 + 1)).concat(" - Puzzle ").concat(String.valueOf((DominoGame.level - 1) % 15 + 1));
            this.buffer.setColor(8947848);
            this.buffer.fillRect(3, DominoGame.gameHeight / 2 - 6 + 1, DominoGame.gameWidth - 4, 12);
            GameUtils.drawText(this.buffer, title, DominoGame.gameWidth / 2 - GameUtils.measureWidth(title) / 2, DominoGame.gameHeight / 2 - 5 - GameUtils.glyphHeight - 2);
            this.buffer.setColor(16737792);
            this.buffer.fillRect(2, DominoGame.gameHeight / 2 - 6, barWidth, 12);
            this.drawBackground(graphics);
            return;
        }
        // Animated location map that run shows before the first puzzle of a location: the icon
        // walks from (mapX, mapY) to this location's target, blinks for 4 s, and then inMap is
        // cleared so run loads the level.
        if (this.inMap) {
            this.mapIndex = (DominoGame.level - 1) / 15;
            this.buffer.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
            this.buffer.setColor(52479);
            this.buffer.fillRect(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
            if (this.mapImage == null) {
                this.mapImage = ImageLoader.getImage(DominoGame.resourcePath + "map.png", JAmain.cacheit);
                this.mapIcon = ImageLoader.getImage(DominoGame.resourcePath + "mapicon.png", JAmain.cacheit);
                this.mapPathReady = true;
            }
            this.buffer.drawImage(this.mapImage, DominoGame.gameWidth / 2 - this.mapImage.getWidth() / 2, DominoGame.gameHeight / 2 - this.mapImage.getHeight() / 2, 20);
            if (this.mapPathReady) {
                // The step is scaled so the longer axis moves 1024, one pixel in 10-bit fixed
                // point, per step. From (26,145) to (38,108) this gives mapDy -1024 and mapDx
                // 12*1024/37 = 332, and 33 steps later the icon is at (36,112), within 5 px. Zero
                // deltas become 1 so the division below has a non-zero divisor.
                this.mapDx = this.mapTargets[this.mapIndex][0] - this.mapX;
                this.mapDy = this.mapTargets[this.mapIndex][1] - this.mapY;
                if (this.mapDx == 0) {
                    this.mapDx = 1;
                }
                if (this.mapDy == 0) {
                    this.mapDy = 1;
                }
                if (Math.abs(this.mapDx) > Math.abs(this.mapDy)) {
                    this.mapDy = (this.mapDy << 10) / Math.abs(this.mapDx);
                    this.mapDx = 1024;
                    if (this.mapTargets[this.mapIndex][0] < this.mapX) {
                        this.mapDx = -this.mapDx;
                    }
                }
                else {
                    this.mapDx = (this.mapDx << 10) / Math.abs(this.mapDy);
                    this.mapDy = 1024;
                    if (this.mapTargets[this.mapIndex][1] < this.mapY) {
                        this.mapDy = -this.mapDy;
                    }
                }
                this.mapPathReady = false;
            }
            final int iconX = (this.mapX << 10) + this.mapDx * this.mapStep >> 10;
            final int iconY = (this.mapY << 10) + this.mapDy * this.mapStep >> 10;
            if (!this.mapArrived) {
                ++this.mapStep;
            }
            // Arriving within 5 px stores the icon position as the next start, so the following
            // location's trip begins there.
            if (Math.abs(iconX - this.mapTargets[this.mapIndex][0]) < 5 && Math.abs(iconY - this.mapTargets[this.mapIndex][1]) < 5 && !this.mapArrived) {
                this.mapArrived = true;
                this.mapArrivalMs = System.currentTimeMillis();
                this.mapX = iconX;
                this.mapY = iconY;
                this.mapStep = 0;
                this.mapIndex = ++this.mapIndex & 0x3;
            }
            // After arrival the icon is drawn only when bit 3 of the clock is set, which makes it
            // flicker.
            if (!this.mapArrived || (this.mapArrived && (System.currentTimeMillis() & 0x8L) > 0L)) {
                this.buffer.drawImage(this.mapIcon, iconX - this.mapIcon.getWidth() / 2, iconY - this.mapIcon.getHeight() / 2, 20);
            }
            if (this.mapArrived && System.currentTimeMillis() - this.mapArrivalMs > 4000L) {
                this.mapIcon = null;
                this.mapImage = null;
                this.inMap = false;
                this.mapArrived = false;
            }
            this.drawBackground(graphics);
            return;
        }
        // Frees the level's images before loading end.png; FIRE returns to the main menu through
        // resetLevel.
        if (DominoGame.showingEnd) {
            this.buffer.setColor(52479);
            this.buffer.fillRect(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
            if (DominoGame.endImage == null) {
                DominoGame.foreground = null;
                DominoGame.background = null;
                DominoGame.levelData = null;
                ImageLoader.clearCache();
                DominoGame.player = null;
                JAmain.Systemgc();
                DominoGame.endImage = ImageLoader.getImage(DominoGame.resourcePath + "end.png", JAmain.cacheit);
            }
            this.buffer.drawImage(DominoGame.endImage, 0, 0, 20);
            if ((keys & 0x100) != 0x0) {
                DominoGame.showingEnd = false;
                DominoGame.endImage = null;
                this.resetLevel();
            }
            this.drawBackground(graphics);
            return;
        }
        int shakeX = 0;
        int shakeY = 0;
        // Each axis gets a random offset of -5 to 4 px scaled by shakeFrames/30, so at 25 frames
        // it lies between -4 and 3 px and shrinks to 0 as the shake counts down.
        if (DominoGame.shakeFrames > 0L) {
            shakeX = (Math.abs(DominoGame.random.nextInt()) % 10 - 5) * (int)DominoGame.shakeFrames / 30;
            shakeY = (Math.abs(DominoGame.random.nextInt()) % 10 - 5) * (int)DominoGame.shakeFrames / 30;
            this.buffer.translate(shakeX, shakeY);
        }
        int actionKeys = keys;
        input:
        {
            // Game input runs only while no level change is pending; leaving the labelled block
            // skips the rest of the input stage.
            if (!DominoGame.showLevelTitle && DominoGame.stateCode == 0) {
                if ((actionKeys & 0x20000) != 0x0) {
                    // The 0x20000 key group opens the pause menu.
                    setPaused(true);
                }
                else {
                    if (DominoGame.demoMode) {
                        // Any real key ends the demo and returns to the main menu.
                        if (actionKeys != 0) {
                            DominoGame.demoStep = this.demoScript.length - 1;
                            DominoGame.demoMode = false;
                            this.resetLevel();
                            break input;
                        }
                        // replay the scripted demo keys
                        actionKeys = 0;
                        // Held and released keys are cleared first so real input cannot mix in;
                        // direction entries hold a key for one frame, the others become a single
                        // press.
                        DominoGame.keysHeld = 0;
                        DominoGame.keysReleased = 0;
                        if (this.demoScript[DominoGame.demoStep] == 0) {
                            actionKeys = 512;
                        }
                        else if (this.demoScript[DominoGame.demoStep] != 6) {
                            if (this.demoScript[DominoGame.demoStep] == 7) {
                                actionKeys = 0x10000;
                            }
                            else if (this.demoScript[DominoGame.demoStep] == 8) {
                                actionKeys = 2048;
                            }
                            else if (this.demoScript[DominoGame.demoStep] == 9) {
                                actionKeys = 4096;
                            }
                            else if (this.demoScript[DominoGame.demoStep] == 10) {
                                actionKeys = 1024;
                            }
                            else if (this.demoScript[DominoGame.demoStep] == 1) {
                                actionKeys = 256;
                            }
                            else if (this.demoScript[DominoGame.demoStep] == 2) {
                                DominoGame.keysHeld |= 0x4;
                            }
                            else if (this.demoScript[DominoGame.demoStep] == 3) {
                                DominoGame.keysHeld |= 0x20;
                            }
                            else if (this.demoScript[DominoGame.demoStep] == 4) {
                                DominoGame.keysHeld |= 0x2;
                            }
                            else if (this.demoScript[DominoGame.demoStep] == 5) {
                                DominoGame.keysHeld |= 0x40;
                            }
                        }
                        // The demo ends one entry before the end of the script.
                        if (++DominoGame.demoStep >= this.demoScript.length - 1) {
                            DominoGame.demoMode = false;
                            this.resetLevel();
                            break input;
                        }
                    }
                    // While the legend is open, any key closes it unless a brick is selected.
                    if (this.showToolbox) {
                        if (actionKeys != 0 && DominoGame.selectedBrick == -1) {
                            this.showToolbox = false;
                        }
                    }
                    else if (DominoGame.message == "" || DominoGame.demoMode) {
                        // Key repeat: while keyRepeatWait is set and a key is held, repeatTicks
                        // counts frames, and past 10 the wait ends so the cursor moves every
                        // frame.
                        if (DominoGame.keysHeld != 0 && DominoGame.keyRepeatWait) {
                            DominoGame.repeatTicks++;
                        }
                        if (DominoGame.repeatTicks > 10) {
                            DominoGame.keyRepeatWait = false;
                        }
                        // Play controls work before the push, and in camera mode also during the
                        // chain, until the level is won or lost.
                        if (!DominoGame.simulating && !DominoGame.lost && !DominoGame.won || DominoGame.cameraEnabled && !DominoGame.lost && !DominoGame.won) {
                            // The 0x10000 key toggles the legend; with a brick selected it instead
                            // opens that type's help text and marks the type as seen.
                            if ((actionKeys & 0x10000) != 0x0) {
                                this.showToolbox = !this.showToolbox;
                                if (DominoGame.selectedBrick != -1 && this.showToolbox) {
                                    this.usedBrickTypes[DominoGame.bricks[DominoGame.selectedBrick].type - 1] = true;
                                    if (DominoGame.bricks[DominoGame.selectedBrick].type < 7) {
                                        DominoGame.message = this.brickHelp[DominoGame.bricks[DominoGame.selectedBrick].type - 1];
                                    }
                                    else if (DominoGame.bricks[DominoGame.selectedBrick].type == 7 || DominoGame.bricks[DominoGame.selectedBrick].type == 8) {
                                        DominoGame.message = this.brickHelp[6];
                                    }
                                    else if (DominoGame.bricks[DominoGame.selectedBrick].type == 9) {
                                        DominoGame.message = this.brickHelp[7];
                                    }
                                    else if (DominoGame.bricks[DominoGame.selectedBrick].type == 10 || DominoGame.bricks[DominoGame.selectedBrick].type == 11) {
                                        DominoGame.message = this.brickHelp[8];
                                    }
                                    else if (DominoGame.bricks[DominoGame.selectedBrick].type == 12 || DominoGame.bricks[DominoGame.selectedBrick].type == 13) {
                                        DominoGame.message = this.brickHelp[9];
                                    }
                                }
                                else if (!this.showToolbox) {
                                    DominoGame.message = "";
                                }
                            }
                            else if ((actionKeys & 0x800) != 0x0) {
                                undoLastMove();
                            }
                            else if ((actionKeys & 0x1000) != 0x0) {
                                final String state = DominoGame.cameraEnabled ? "ON" : "OFF";
                                showMessage("Camera ".concat(state));
                                DominoGame.cameraEnabled = !DominoGame.cameraEnabled;
                            }
                            else if ((actionKeys & 0x400) != 0x0 && DominoGame.magicKeys > 0) {
                                showMessage("Time Bonus");
                                --DominoGame.magicKeys;
                                DominoGame.timeLeft += 15;
                            }
                            else {
                                // Key 1 on a selected ordinary brick, with nothing carried and no
                                // walk back pending, breathes fire and pushes the brick in the
                                // player's facing direction, which starts the chain; once the
                                // chain is running the key only plays the animation and sound.
                                if (DominoGame.selectedBrick != -1 && DominoGame.bricks[DominoGame.selectedBrick].type < 7 && (actionKeys & 0x200) != 0x0 && !DominoGame.carrying && !DominoGame.returnPending) {
                                    DominoGame.sound.setMusicEnabled(false);
                                    DominoGame.sound.playSound(7);
                                    this.setAnim(4);
                                    DominoGame.fireSprite.setFrame(0);
                                    if (!DominoGame.simulating) {
                                        if (DominoGame.facing > 0) {
                                            DominoGame.bricks[DominoGame.selectedBrick].topple(false);
                                        }
                                        else {
                                            DominoGame.bricks[DominoGame.selectedBrick].topple(true);
                                        }
                                        DominoGame.simulating = true;
                                        break input;
                                    }
                                }
                                else if ((actionKeys & 0x100) != 0x0 && !DominoGame.simulating) {
                                    // FIRE picks up the selected brick if it is not the final
                                    // brick (type 5) or the start brick and a move is left; it
                                    // goes to layer slot 1, just behind the player at slot 0.
                                    if (DominoGame.selectedBrick != -1 && DominoGame.bricks[DominoGame.selectedBrick].type != 5 && !DominoGame.carrying && DominoGame.movesLeft > 0 && DominoGame.startIndex != DominoGame.selectedBrick) {
                                        DominoGame.bricks[DominoGame.selectedBrick].held = true;
                                        DominoGame.layers.remove(DominoGame.bricks[DominoGame.selectedBrick]);
                                        DominoGame.layers.insert(DominoGame.bricks[DominoGame.selectedBrick], 1);
                                        this.setAnim(0);
                                        DominoGame.carrying = true;
                                        break input;
                                    }
                                    // FIRE while carrying drops the brick at the cursor row plus
                                    // dragOffsetY when canMoveTo allowed it. Only a changed cell,
                                    // or a turned object, costs a move and records the old cell
                                    // and direction for undo; using the last move with a start
                                    // brick present schedules the walk back.
                                    if (DominoGame.carrying && DominoGame.selectedBrick != -1 && DominoGame.dragOffsetY != -1) {
                                        DominoGame.bricks[DominoGame.selectedBrick].held = false;
                                        final boolean faceLeft = DominoGame.facing != 1;
                                        if (DominoGame.bricks[DominoGame.selectedBrick].col != DominoGame.cursorCol || DominoGame.bricks[DominoGame.selectedBrick].row != DominoGame.cursorRow + DominoGame.dragOffsetY || (faceLeft != DominoGame.bricks[DominoGame.selectedBrick].facingLeft && DominoGame.bricks[DominoGame.selectedBrick].type > 6)) {
                                            --DominoGame.movesLeft;
                                            final int[] array;
                                            (array = new int[4])[0] = DominoGame.selectedBrick;
                                            array[1] = DominoGame.bricks[DominoGame.selectedBrick].col;
                                            array[2] = DominoGame.bricks[DominoGame.selectedBrick].row;
                                            array[3] = (DominoGame.bricks[DominoGame.selectedBrick].facingLeft ? -1 : 1);
                                            DominoGame.moveHistory.addElement(array);
                                            if (DominoGame.movesLeft == 0 && ((Layer)DominoGame.startFlag).isVisible()) {
                                                DominoGame.returnPending = true;
                                                DominoGame.returnTime = System.currentTimeMillis();
                                            }
                                        }
                                        DominoGame.bricks[DominoGame.selectedBrick].col = DominoGame.cursorCol;
                                        DominoGame.bricks[DominoGame.selectedBrick].row = DominoGame.cursorRow + DominoGame.dragOffsetY;
                                        // Ordinary bricks keep their direction; objects are turned
                                        // to face the player's way.
                                        if (DominoGame.bricks[DominoGame.selectedBrick].type < 7) {
                                            DominoGame.bricks[DominoGame.selectedBrick].settle();
                                        }
                                        else {
                                            DominoGame.bricks[DominoGame.selectedBrick].turn(DominoGame.facing);
                                            DominoGame.bricks[DominoGame.selectedBrick].settle();
                                        }
                                        this.setAnim(1);
                                        DominoGame.carrying = false;
                                        // Types 9-11 move to the second-to-last layer slot, behind
                                        // the bricks and in front of the last layer.
                                        if (DominoGame.bricks[DominoGame.selectedBrick].type > 8 && DominoGame.bricks[DominoGame.selectedBrick].type < 12) {
                                            DominoGame.layers.remove(DominoGame.bricks[DominoGame.selectedBrick]);
                                            DominoGame.layers.insert(DominoGame.bricks[DominoGame.selectedBrick], DominoGame.layers.getSize() - 1);
                                        }
                                        DominoGame.selectedBrick = -1;
                                        break input;
                                    }
                                    if (DominoGame.startIndex == DominoGame.selectedBrick) {
                                        DominoGame.message = "Start block CANNOT be moved!";
                                    }
                                    break input;
                                }
                                // Cursor movement is frozen while all moves are used and a start
                                // brick exists, or during the repeat wait; then only released keys
                                // are cleared, and the wait ends once no key is held. The demo
                                // bypasses this.
                                if ((DominoGame.movesLeft == 0 && !DominoGame.simulating && ((Layer)DominoGame.startFlag).isVisible() || DominoGame.keyRepeatWait) && !DominoGame.demoMode) {
                                    DominoGame.keysHeld &= ~DominoGame.keysReleased;
                                    DominoGame.keysReleased = 0;
                                    if (DominoGame.keysHeld == 0) {
                                        DominoGame.keyRepeatWait = false;
                                    }
                                }
                                else {
                                    // Left and right first try to jump to a brick or drop spot,
                                    // which starts the repeat wait, and otherwise step one cell
                                    // inside the map; turning around puts the player on frame 2.
                                    // Up and down work the same way without turning.
                                    if ((DominoGame.keysHeld & 0x4) != 0x0) {
                                        if (!this.tryMoveCursor(LEFT)) {
                                            DominoGame.cursorCol = Math.max(0, --DominoGame.cursorCol);
                                        }
                                        else {
                                            DominoGame.keyRepeatWait = true;
                                        }
                                        if (DominoGame.facing != -1) {
                                            DominoGame.player.setFrame(2);
                                            DominoGame.animTick = 0;
                                        }
                                        setFacing(-1);
                                    }
                                    else if ((DominoGame.keysHeld & 0x20) != 0x0) {
                                        if (!this.tryMoveCursor(RIGHT)) {
                                            DominoGame.cursorCol = Math.min(++DominoGame.cursorCol, DominoGame.foreground.getColumns() - 1);
                                        }
                                        else {
                                            DominoGame.keyRepeatWait = true;
                                        }
                                        if (DominoGame.facing != 1) {
                                            DominoGame.player.setFrame(2);
                                            DominoGame.animTick = 0;
                                        }
                                        setFacing(1);
                                    }
                                    else if ((DominoGame.keysHeld & 0x2) != 0x0) {
                                        if (!this.tryMoveCursor(UP)) {
                                            DominoGame.cursorRow = Math.max(0, --DominoGame.cursorRow);
                                        }
                                        else {
                                            DominoGame.keyRepeatWait = true;
                                        }
                                    }
                                    else if ((DominoGame.keysHeld & 0x40) != 0x0) {
                                        if (!this.tryMoveCursor(DOWN)) {
                                            DominoGame.cursorRow = Math.min(++DominoGame.cursorRow, DominoGame.foreground.getRows() - 1);
                                        }
                                        else {
                                            DominoGame.keyRepeatWait = true;
                                        }
                                    }
                                    else {
                                        DominoGame.keyRepeatWait = false;
                                    }
                                    // The drop check is refreshed after each move so the preview
                                    // and the next FIRE use the current cell.
                                    if (DominoGame.carrying && DominoGame.selectedBrick != -1) {
                                        DominoGame.dragOffsetY = DominoGame.bricks[DominoGame.selectedBrick].canMoveTo(DominoGame.cursorCol, DominoGame.cursorRow, DominoGame.facing);
                                    }
                                    DominoGame.keysHeld &= ~DominoGame.keysReleased;
                                    DominoGame.keysReleased = 0;
                                }
                            }
                        }
                        else if (DominoGame.lost) {
                            // After a loss the cursor moves one cell per frame while a key is
                            // held, to look around the map.
                            if ((DominoGame.keysHeld & 0x4) != 0x0) {
                                DominoGame.cursorCol = Math.max(0, --DominoGame.cursorCol);
                            }
                            if ((DominoGame.keysHeld & 0x20) != 0x0) {
                                DominoGame.cursorCol = Math.min(++DominoGame.cursorCol, DominoGame.foreground.getColumns() - 1);
                            }
                            if ((DominoGame.keysHeld & 0x2) != 0x0) {
                                DominoGame.cursorRow = Math.max(0, --DominoGame.cursorRow);
                            }
                            if ((DominoGame.keysHeld & 0x40) != 0x0) {
                                DominoGame.cursorRow = Math.min(++DominoGame.cursorRow, DominoGame.foreground.getRows() - 1);
                            }
                            DominoGame.keysHeld &= ~DominoGame.keysReleased;
                            DominoGame.keysReleased = 0;
                        }
                    }
                }
            }
        }
        // Once the demo has reached its end, the rest of the frame is skipped.
        if (DominoGame.demoStep >= this.demoScript.length - 1) {
            return;
        }
        // Selection comes first, then physics and animation, then the camera, which uses the
        // player position updateSprites has just set.
        updateSelection();
        this.updateSprites();
        final int centerX = (DominoGame.gameWidth >> 1) - (((Layer)DominoGame.player).getWidth() >> 1);
        final int centerY = (DominoGame.viewHeight >> 1) - (((Layer)DominoGame.player).getHeight() >> 1);
        // Outside a chain the camera centres on the player; during one it moves a quarter of the
        // way toward the cursor cell each frame. Cursor column 20 aims at 280 - 88 - 7 = 185, so
        // from 105 the step is 20.
        if (!DominoGame.simulating) {
            DominoGame.cameraX = ((Layer)DominoGame.player).getX() - centerX;
            DominoGame.cameraY = ((Layer)DominoGame.player).getY() - centerY;
        }
        else {
            final int stepX = (DominoGame.cursorCol * 14 - (DominoGame.gameWidth >> 1) - 7 - DominoGame.cameraX) / 4;
            final int stepY = (DominoGame.cursorRow * 14 - (DominoGame.viewHeight >> 1) - 7 - DominoGame.cameraY) / 4;
            DominoGame.cameraX += stepX;
            DominoGame.cameraY += stepY;
        }
        // The camera is clamped to the map; on a map smaller than the window, the later lower
        // clamp wins and it stays at 0.
        if (DominoGame.cameraX + DominoGame.gameWidth > DominoGame.mapCols * 14) {
            DominoGame.cameraX = DominoGame.mapCols * 14 - DominoGame.gameWidth;
        }
        if (DominoGame.cameraY + DominoGame.viewHeight > DominoGame.mapRows * 14) {
            DominoGame.cameraY = DominoGame.mapRows * 14 - DominoGame.viewHeight;
        }
        if (DominoGame.cameraX < 0) {
            DominoGame.cameraX = 0;
        }
        if (DominoGame.cameraY < 0) {
            DominoGame.cameraY = 0;
        }
        if (DominoGame.scenery == null && !DominoGame.backgroundHidden) {
            DominoGame.scenery = ImageLoader.getImage(DominoGame.resourcePath + DominoGame.levelImages[(DominoGame.level - 1) / 15][1], false);
        }
        if (DominoGame.scenery != null && !DominoGame.backgroundHidden) {
            // Parallax: the scenery's extra width scrolls across cameraX 0 to 216 (392 - 176), so
            // cameraX 216 shows its right edge; vertically the range is 392 - 208.
            final int sceneryX = (DominoGame.scenery.getWidth() - DominoGame.gameWidth) * DominoGame.cameraX / (392 - DominoGame.gameWidth);
            final int sceneryY = (DominoGame.scenery.getHeight() - DominoGame.gameHeight) * DominoGame.cameraY / (392 - DominoGame.gameHeight);
            this.buffer.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
            this.buffer.drawImage(DominoGame.scenery, -sceneryX, -sceneryY, 20);
        }
        else if (DominoGame.backgroundHidden) {
            DominoGame.scenery = null;
        }
        this.buffer.translate(DominoGame.offsetX, DominoGame.offsetY);
        // Layers are painted by hand from the back of the list to the front, each shifted by the
        // camera while painting and shifted back, so their world positions stay as the game logic
        // expects.
        for (int i = DominoGame.layers.getSize() - 1; i >= 0; --i) {
            final Layer layer = DominoGame.layers.getLayerAt(i);
            layer.move(-DominoGame.cameraX, -DominoGame.cameraY);
            layer.paint(this.buffer);
            layer.move(DominoGame.cameraX, DominoGame.cameraY);
        }
        // drawEffects works in world coordinates, so the buffer is translated by the camera around
        // it and then restored, together with the centring and shake offsets.
        this.buffer.translate(-DominoGame.cameraX, -DominoGame.cameraY);
        this.drawEffects(this.buffer);
        this.buffer.translate(DominoGame.cameraX, DominoGame.cameraY);
        this.buffer.translate(-DominoGame.offsetX, -DominoGame.offsetY);
        if (DominoGame.shakeFrames > 0L) {
            this.buffer.translate(-shakeX, -shakeY);
            DominoGame.shakeFrames -= 1L;
        }
        final Graphics hud = this.buffer;
        GameUtils.selectFont(0);
        hud.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
        hud.drawImage(this.topFrame, DominoGame.gameWidth / 2 - this.topFrame.getWidth() / 2, 0, 20);
        hud.drawImage(this.bottomFrame, 0, DominoGame.gameHeight - this.bottomFrame.getHeight(), 20);
        if (this.hudIcon == null) {
            this.hudIcon = ImageLoader.getImage(DominoGame.resourcePath + "icone.png", JAmain.cacheit);
        }
        // The time readout is three zero-padded digits beside icon 0, centred as a group.
        final int timeWidth = GameUtils.measureWidth("000") + DominoGame.hudIconWidths[0];
        // the time blinks when only a few seconds are left
        if (System.currentTimeMillis() - DominoGame.timeBlinkMs >= 500L && DominoGame.timeLeft <= 15) {
            // At 15 seconds or less the number is hidden from 500 ms into each cycle, and the
            // cycle restarts after 1000 ms.
            if (System.currentTimeMillis() - DominoGame.timeBlinkMs > 1000L) {
                DominoGame.timeBlinkMs = System.currentTimeMillis();
            }
        }
        else {
            GameUtils.drawText(hud, padLeft(String.valueOf(DominoGame.timeLeft), 3), DominoGame.gameWidth / 2 - timeWidth / 2 + DominoGame.hudIconWidths[0] + 1, 2);
        }
        hud.setClip(DominoGame.gameWidth / 2 - timeWidth / 2, 2, DominoGame.hudIconWidths[0], this.hudIcon.getHeight());
        hud.drawImage(this.hudIcon, DominoGame.gameWidth / 2 - timeWidth / 2 - DominoGame.hudIconOffsets[0], 2, 20);
        hud.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
        final String moves = padLeft(String.valueOf(DominoGame.movesLeft), 2);
        final int movesWidth = GameUtils.measureWidth(moves) + DominoGame.hudIconWidths[1];
        GameUtils.drawText(hud, moves, DominoGame.hudIconWidths[1] + DominoGame.gameWidth / 2 - movesWidth / 2, DominoGame.gameHeight - GameUtils.glyphHeight - 2);
        hud.setClip(DominoGame.gameWidth / 2 - movesWidth / 2, DominoGame.gameHeight - GameUtils.glyphHeight - 2, DominoGame.hudIconWidths[1], this.hudIcon.getHeight());
        hud.drawImage(this.hudIcon, DominoGame.gameWidth / 2 - movesWidth / 2 - DominoGame.hudIconOffsets[1], DominoGame.gameHeight - GameUtils.glyphHeight - 2, 20);
        // The help icon uses frame 4, or 3 for a selected brick whose help was already seen; for
        // one not yet seen it alternates between 3 and 4 on bit 2 of the clock.
        int helpIcon = 4;
        if (DominoGame.selectedBrick != -1 && !this.usedBrickTypes[DominoGame.bricks[DominoGame.selectedBrick].type - 1] && (System.currentTimeMillis() & 4L) == 0L) {
            helpIcon = 3;
        }
        else if (DominoGame.selectedBrick != -1 && this.usedBrickTypes[DominoGame.bricks[DominoGame.selectedBrick].type - 1]) {
            helpIcon = 3;
        }
        hud.setClip(2, DominoGame.gameHeight - this.hudIcon.getHeight() - 2, DominoGame.hudIconWidths[helpIcon], this.hudIcon.getHeight());
        hud.drawImage(this.hudIcon, 2 - DominoGame.hudIconOffsets[helpIcon], DominoGame.gameHeight - this.hudIcon.getHeight() - 2, 20);
        hud.setClip(DominoGame.gameWidth - DominoGame.hudIconWidths[2] - 2, DominoGame.gameHeight - this.hudIcon.getHeight() - 2, DominoGame.hudIconWidths[2], this.hudIcon.getHeight());
        hud.drawImage(this.hudIcon, DominoGame.gameWidth - DominoGame.hudIconWidths[2] - 2 - DominoGame.hudIconOffsets[2], DominoGame.gameHeight - this.hudIcon.getHeight() - 2, 20);
        hud.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
        GameUtils.drawText(hud, padLeft(String.valueOf(DominoGame.magicKeys), 2), 2 + DominoGame.hudIconWidths[5], 2);
        hud.setClip(2, 2, DominoGame.hudIconWidths[5], this.hudIcon.getHeight());
        hud.drawImage(this.hudIcon, 2 - DominoGame.hudIconOffsets[5], 2, 20);
        // When the last move is used, a one-time tip says how to start the chain, worded by
        // whether a start brick exists.
        if (DominoGame.movesLeft == 0 && !DominoGame.simulating && !this.tipShown) {
            if (((Layer)DominoGame.startFlag).isVisible()) {
                DominoGame.message = "OK!|Now press '1' to push the Start brick|GOOD LUCK!";
            }
            else {
                DominoGame.message = "OK!|Now choose a starting brick and then press '1' to push it|GOOD LUCK!";
            }
            this.tipShown = true;
        }
        hud.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
        if (DominoGame.messageStartMs != -1L && !DominoGame.lost && !DominoGame.won) {
            if (System.currentTimeMillis() - DominoGame.messageStartMs < 2000L) {
                GameUtils.selectFont(0);
                GameUtils.drawText(hud, DominoGame.messageText, DominoGame.gameWidth / 2 - GameUtils.measureWidth(DominoGame.messageText) / 2, DominoGame.gameHeight / 2 - GameUtils.glyphHeight / 2);
            }
            else {
                DominoGame.messageText = "";
                DominoGame.messageStartMs = -1L;
            }
        }
        this.buffer.setStrokeStyle(0);
        // End of the level, once the fire animation is over: a loss builds the reason text for the
        // tooltip and plays the loss sound and animation, while a win draws the banner.
        if ((DominoGame.lost || DominoGame.won) && DominoGame.animState != 4) {
            String banner = "";
            if (DominoGame.lost && DominoGame.endReason != -1) {
                DominoGame.message = "Oh No !!!";
                if (DominoGame.endReason == 1) {
                    DominoGame.message = DominoGame.message.concat("|The Green brick must be the LAST to FALL");
                }
                else if (DominoGame.endReason == 2) {
                    DominoGame.message = DominoGame.message.concat("|You've broken a brick");
                }
                else if (DominoGame.endReason == 3) {
                    DominoGame.message = DominoGame.message.concat("|You MUST topple ALL of the bricks and use ALL of the objects");
                }
                else if (DominoGame.endReason == 4) {
                    DominoGame.message = DominoGame.message.concat("|TIME OUT !");
                }
                else if (DominoGame.endReason == 5) {
                    DominoGame.message = DominoGame.message.concat("|The Green brick must be the LAST to FALL and you must use all the objects");
                }
                if (DominoGame.animState != 6) {
                    DominoGame.sound.playSound(5);
                }
                this.setAnim(6);
            }
            else if (DominoGame.won) {
                banner = "Yippee !!!";
                if (DominoGame.animState != 5) {
                    DominoGame.sound.playSound(6);
                }
                this.setAnim(5);
            }
            final int bannerX = DominoGame.gameWidth / 2 - GameUtils.measureWidth(banner) / 2;
            final int bannerY = DominoGame.gameHeight / 2 - (GameUtils.glyphHeight << 1);
            if (DominoGame.won) {
                graphics.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
                GameUtils.selectFont(0);
                GameUtils.drawText(this.buffer, banner, bannerX, bannerY);
            }
            // FIRE continues only once endReason is -1. A loss retries the same level (level--
            // with stateCode 1) and withholds the next bonus; a win loads the next level and earns
            // a magic key with more than 15 seconds left.
            if ((keys & 0x100) != 0x0 && DominoGame.endReason == -1) {
                if (DominoGame.lost) {
                    DominoGame.level--;
                    DominoGame.stateCode = 1;
                    DominoGame.lost = false;
                    DominoGame.skipBonus = true;
                    return;
                }
                DominoGame.stateCode = 1;
                DominoGame.won = false;
                if (DominoGame.timeLeft > 15 && !DominoGame.skipBonus) {
                    DominoGame.magicKeys++;
                }
                DominoGame.skipBonus = false;
                return;
            }
        }
        this.buffer.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
        // The legend shows each image's first frame with its name, stacked on a rounded panel
        // centred vertically.
        if (this.showToolbox && DominoGame.message == "") {
            int totalHeight = 0;
            for (int i = 0; i < DominoGame.brickImages.length; ++i) {
                totalHeight += DominoGame.brickImages[i].getHeight();
            }
            int rowY = DominoGame.gameHeight / 2 - totalHeight / 2;
            this.buffer.setColor(8912896);
            this.buffer.fillRoundRect(0, rowY - 2, DominoGame.gameWidth, totalHeight + 4, 10, 14);
            GameUtils.selectFont(1);
            final int lineH = GameUtils.glyphHeight;
            for (int i = 0; i < DominoGame.brickImages.length; ++i) {
                this.buffer.setClip(2, rowY, DominoGame.brickImages[i].getWidth() / DominoGame.frameCounts[i], DominoGame.brickImages[i].getHeight());
                this.buffer.drawImage(DominoGame.brickImages[i], 2, rowY, 20);
                this.buffer.setClip(0, 0, DominoGame.gameWidth, DominoGame.gameHeight);
                int textOffset;
                if (i < 6) {
                    textOffset = -6;
                }
                else {
                    textOffset = 4;
                }
                GameUtils.drawText(this.buffer, this.brickNames[i], DominoGame.brickImages[i].getWidth() / DominoGame.frameCounts[i] + textOffset, DominoGame.brickImages[i].getHeight() / 2 + rowY - lineH / 2);
                rowY += DominoGame.brickImages[i].getHeight();
            }
        }
        else if (DominoGame.message != "") {
            // The tooltip is created from message on its first draw and then gets this frame's
            // keys; when draw reports it is finished, message, legend and tooltip are cleared and
            // endReason becomes -1. Losses use style 1, and nothing is shown in demo mode.
            if (!DominoGame.demoMode) {
                int style = 0;
                if (DominoGame.lost) {
                    style = 1;
                }
                if (this.tooltip == null) {
                    GameUtils.selectFont(1);
                    final int lineH = GameUtils.glyphHeight;
                    this.tooltip = new TextBox(DominoGame.message, 13, DominoGame.gameHeight / 4, 150, lineH << 2, 4, 4, DominoGame.smallFont, 4608, DominoGame.resourcePath + "toolTipsIcon.png", style);
                }
                else {
                    this.tooltip.handleKeys(keys);
                }
                if (this.tooltip.draw(this.buffer)) {
                    DominoGame.message = "";
                    this.showToolbox = false;
                    this.tooltip = null;
                    DominoGame.endReason = -1;
                }
            }
        }
        // In demo mode the label shows for the first 500 ms of each one-second cycle.
        if (DominoGame.demoMode && System.currentTimeMillis() - DominoGame.demoMsgTime < 500L) {
            GameUtils.selectFont(0);
            final int demoWidth = GameUtils.measureWidth("DEMO MODE");
            GameUtils.drawText(this.buffer, "DEMO MODE", DominoGame.gameWidth / 2 - demoWidth / 2, DominoGame.gameHeight / 2);
        }
        else if (System.currentTimeMillis() - DominoGame.demoMsgTime > 1000L) {
            DominoGame.demoMsgTime = System.currentTimeMillis();
        }
        this.drawBackground(graphics);
    }

    /**
     * Paints through repaint and serviceRepaints, which waits until paint has run, then counts the
     * flush so paint handles each flush once.
     */
    public final void flushGraphics() {
        this.repaint();
        this.serviceRepaints();
        ++this.flushCount;
    }

    /**
     * Game loop: one flush, and so one paint, per frame, busy-waiting to at least 50 ms, then the
     * countdown and, when stateCode is set, the level change. When running is cleared it frees the
     * shared state and destroys the MIDlet.
     */
    public final void run() {
        while (DominoGame.running) {
            // Only the thread started in the constructor runs the loop body.
            if (Thread.currentThread() == DominoGame.gameThread) {
                DominoGame.frameStartMs = System.currentTimeMillis();
                this.flushGraphics();
                // Thread.yield in a loop waits out the rest of the 50 ms frame.
                while (System.currentTimeMillis() - DominoGame.frameStartMs < 50L) {
                    Thread.yield();
                }
                if (!DominoGame.showingMenu && !DominoGame.showLevelTitle && !DominoGame.won) {
                    DominoGame.frameTimeMs = System.currentTimeMillis() - DominoGame.frameStartMs;
                    // With frames of exactly 50 ms a tick needs 1000 ms, and with 75 ms frames it
                    // needs 1500 ms, so the countdown follows game frames rather than wall time.
                    if (System.currentTimeMillis() - DominoGame.lastTickMs >= DominoGame.frameTimeMs * 1000L / 50L) {
                        DominoGame.lastTickMs = System.currentTimeMillis();
                        if (DominoGame.message == "" && !this.showToolbox) {
                            --DominoGame.timeLeft;
                        }
                        if (DominoGame.timeLeft < 0 && !DominoGame.won) {
                            DominoGame.timeLeft = 0;
                            endLevel(4);
                        }
                    }
                }
                // Level change: the level number moves once, level 61 switches to the end screen,
                // 0 wraps to 60, then the old level is torn down and the new one built.
                if (DominoGame.stateCode != 0) {
                    final byte step = DominoGame.stateCode;
                    if (!this.inMap && !DominoGame.showLevelTitle && !this.levelLoaded) {
                        if (step > 0) {
                            ++DominoGame.level;
                        }
                        else {
                            --DominoGame.level;
                        }
                        this.levelLoaded = true;
                    }
                    // continue skips the sound check at the bottom of the loop.
                    if (DominoGame.level == 61) {
                        DominoGame.stateCode = 0;
                        DominoGame.showLevelTitle = false;
                        DominoGame.showingEnd = true;
                        continue;
                    }
                    if (DominoGame.level == 0 && !this.inMap) {
                        DominoGame.level = 60;
                    }
                    if (DominoGame.level < 61) {
                        final int current = DominoGame.level;
                        DominoGame.sound.setMusicEnabled(false);
                        DominoGame.scenery = null;
                        JAmain.Systemgc();
                        // Progress is saved as the level number followed by ';' when a level was
                        // being played and not in demo mode.
                        if (DominoGame.player != null && !DominoGame.demoMode) {
                            final String record = String.valueOf(current).concat(";");
                            GameUtils.openStore("JADNMQ");
                            GameUtils.writeRecord(record);
                            GameUtils.closeStore();
                        }
                        ImageLoader.clearCache();
                        DominoGame.player = null;
                        DominoGame.cameraX = 0;
                        DominoGame.cameraY = 0;
                        if (DominoGame.layers != null) {
                            while (DominoGame.layers.getSize() > 0) {
                                DominoGame.layers.remove(DominoGame.layers.getLayerAt(0));
                            }
                        }
                        DominoGame.foreground = null;
                        DominoGame.background = null;
                        DominoGame.levelData = null;
                        JAmain.Systemgc();
                        // the first puzzle of every location starts with the map
                        if (!this.introShown && (current - 1) % 15 == 0 && !DominoGame.showLevelTitle && !this.inMap) {
                            this.inMap = true;
                            this.introShown = true;
                        }
                        // Loading runs on this thread while paint shows the title screen, driven
                        // by the flushGraphics calls inside loadLevel.
                        if (!this.inMap) {
                            DominoGame.showLevelTitle = true;
                            DominoGame.loadProgress = 0;
                            this.flushGraphics();
                            this.loadLevel();
                            // The dragon and fire sprites are built per level, since the image
                            // cache was cleared; the dragon image is chosen by location.
                            if (DominoGame.player == null) {
                                final Image dragon = ImageLoader.getImage(DominoGame.resourcePath + "dragon" + ((DominoGame.level - 1) / 15 + 1) + ".png", JAmain.cacheit);
                                DominoGame.player = new Sprite(dragon, dragon.getWidth() / 13, dragon.getHeight());
                                DominoGame.animState = 0;
                                final Image fire = ImageLoader.getImage(DominoGame.resourcePath + "fire.png", false);
                                DominoGame.fireSprite = new Sprite(fire, fire.getWidth() / 4, fire.getHeight());
                                DominoGame.fireSprite.setFrameSequence(new int[] { 0, 1, 2, 1, 0 });
                                DominoGame.fireSprite.defineReferencePixel(((Layer)DominoGame.fireSprite).getWidth() / 2, ((Layer)DominoGame.fireSprite).getHeight() / 2);
                                ((Layer)DominoGame.fireSprite).setVisible(false);
                            }
                            ((Layer)DominoGame.player).setPosition(0, 0);
                            this.setAnim(2);
                            DominoGame.player.defineReferencePixel(((Layer)DominoGame.player).getWidth() / 2, ((Layer)DominoGame.player).getHeight() / 2);
                            ((Layer)DominoGame.player).setVisible(true);
                            DominoGame.layers.insert(DominoGame.player, 0);
                            // The player starts at (0,0) and first faces toward the cursor.
                            if (DominoGame.cursorCol * 14 <= ((Layer)DominoGame.player).getX()) {
                                setFacing(-1);
                            }
                            else {
                                setFacing(1);
                            }
                            DominoGame.loadProgress = 80;
                            this.flushGraphics();
                            this.setAnim(2);
                            this.tooltip = null;
                            DominoGame.lost = false;
                            DominoGame.won = false;
                            DominoGame.simulating = false;
                            DominoGame.returnPending = false;
                            DominoGame.carrying = false;
                            DominoGame.selectedBrick = -1;
                            this.tipShown = false;
                            DominoGame.message = "";
                            // Time and moves come from levelParams for this level; level 10, for
                            // example, gets 200 seconds and 4 moves.
                            DominoGame.timeLeft = DominoGame.levelParams[current - 1][0];
                            DominoGame.movesLeft = DominoGame.levelParams[current - 1][1];
                            DominoGame.moveHistory.removeAllElements();
                            JAmain.Systemgc();
                            DominoGame.loadProgress = 100;
                            this.flushGraphics();
                            final SoundManager soundManager = DominoGame.sound;
                            soundManager.musicIndex = (current - 1) / 15;
                            soundManager.setMusicEnabled(true);
                            DominoGame.keysHeld = 0;
                            DominoGame.keysPressed = 0;
                            if (current < 11 && !DominoGame.demoMode) {
                                DominoGame.message = DominoGame.hints[current - 1];
                            }
                            // Clearing stateCode and the title flag hands control back to normal
                            // play.
                            DominoGame.stateCode = 0;
                            DominoGame.showLevelTitle = false;
                            this.levelLoaded = false;
                            this.introShown = false;
                        }
                    }
                    continue;
                }
                // Once the sound question is answered, the SoundManager is created here on the
                // game thread, and the flag is cleared so this happens only once.
                if (DominoGame.soundChoiceMade) {
                    DominoGame.sound = new SoundManager(DominoGame.soundPath + "snd/", this);
                    DominoGame.soundChoiceMade = false;
                }
            }
        }
        DominoGame.bricks = null;
        DominoGame.foreground = null;
        DominoGame.background = null;
        DominoGame.layers = null;
        this.buffer = null;
        DominoGame.levelData = null;
        DominoGame.gameThread = null;
        DominoGame.scenery = null;
        DominoGame.brickImages = null;
        JAmain.Systemgc();
        this.main.notifyDestroyed();
    }

}
