import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game canvas: tweens, key-frame interpolation, shape drawing, scene
// animation events and the player and options menus.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Scene selector set to 0, 1, 2 and 3 when states 8, 18, 25 and 30 are entered;
     * handleAnimEvent and the point-part code in drawSprite branch on it.
     */
    private static int sceneId;
    /**
     * Every tween array below is indexed by channel and allocated with 12 entries in state 0.
     * Channel 1 carries loading progress and most stage gauges and timers, 4 and 5 the camera
     * pans, 8 the transition grid, 2 and 3 scratch counters for the floor gradient, and 0 the
     * intro blink.
     */
    private static long[] tweenStartTimes;
    private static int[] tweenDurations;
    private static int[] elapsedTimes;
    private static int[] tweenMaxGaps;
    private static int[] tweenFrameCounts;
    private static int[] tweenTickCounts;
    private static int[] tweenSteps;
    private static int[] tweenRepeatsLeft;
    private static boolean[] tweenFinished;
    private static boolean[] tweenPingPong;
    private static boolean[] tweenForceFinish;
    private static int[] tweenStartValues;
    private static int[] tweenEndValues;
    private static int[] currentValues;
    /**
     * keyFrameTimes[n] and keyFrameValues[n] are the ascending sample times and the values of
     * curve n that interpolateKeyFrame reads; states 8 and 18 fill them from keyFrameTables rows,
     * and updatePhysics installs pathX and pathY as curve 2.
     */
    private static int[][] keyFrameTimes;
    private static int[][] keyFrameValues;
    /**
     * Line gaps of the three fonts, stored in state 0 right after each font loads.
     */
    private static int[] fontGaps = new int[3];
    private static int[][] gridCells;
    private static int gridWidth;
    private static int gridHeight;
    private static int[] cellValues;
    /**
     * Overlay images of the current event, loaded when its level finishes loading; an index means
     * different things per event, for example sprites[1] is the ring in the first event and the
     * height marker in the second.
     */
    private static Image[] sprites;
    /**
     * Effects switch; the intro question sets it together with musicOn, and setSoundState reads it
     * when choosing whether effects or music may play.
     */
    private static boolean soundEffectsOn;
    private static int selectedIndex = -1;
    /**
     * Players sharing a session; a new game from the main menu resets it to 1, while the player
     * menu keeps it between 2 and 4.
     */
    private static int playerCount = 1;
    private static boolean levelSoundPlayed = false;
    /**
     * Time the current result step of state 31 began; the entry of state 31 sets it so the first
     * step waits a full second.
     */
    private static long resultStepTime = -1L;
    /**
     * Player now taking the current event: -1 before the first one and during a single event
     * started from the event menu.
     */
    private static int playerIndex = 1;
    /**
     * Event of the session: 0 is played in state 18, 1 in state 8 and 2 in state 25; -1 marks a
     * single event, which records no score.
     */
    private static int eventIndex;
    /**
     * State that was running when the right soft key opened the menu, or -1; the menu's continue
     * entry returns to it.
     */
    private static int pausedState = -1;
    private static long endTime = -1L;
    /**
     * Picture that setDisplayImage shows while a record store is read or written.
     */
    private static Image waitImage;
    /**
     * Marker drawn at the lower end of the growing line on the loading screens of states 8, 18 and
     * 25.
     */
    private static Image loadingMarkerImage;
    /**
     * Value of tween 1 on the previous physics frame, so updatePhysics can tell when an arc
     * crosses 512 or reaches 1024.
     */
    private static int prevArcProgress;
    /**
     * Indexed by sound id. -1 means no sound; otherwise the sign bit marks music, bits 8 to 23
     * hold the format that playSound(int, byte[]) turns into a content type (bit 0x1000 among them
     * must be set for a player to be made and started), and the low byte indexes the sample or the
     * MIDI file.
     */
    private static int[] soundDescriptors = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5133, 5134, 5135, -1, -2147478511};
    /**
     * Preloaded effect samples, one slot for each of the 17 entries of /sfx.bin; loadSounds fills
     * the slots its mask selects and nulls the rest, and playSound reads a missing one from the
     * file when needed.
     */
    private static byte[][] effectSamples;
    private static int appliedSoundState = -1;
    private static int playingMusicId = -1;
    /**
     * Vector shapes for sprite ids 3, 7 and 2, in that index order, read by loadNextImage from the
     * /o.bin entries with the same numbers and drawn by drawShapes.
     */
    private static int[][] shapeTables = new int[3][];
    /**
     * Sprite sheets by slot, filled in load order by loadImage together with their region tables
     * in sheetRegions; an animation header names its first slot and each part adds 0 to 7 to it.
     */
    private static Image[] tileImages;
    private static int[] baseValues;
    private static int[] bonusValues;
    private static int viewX;
    private static int viewY;
    /**
     * Resource tables of the results scene. The *BankFiles and *AnimFiles arrays turn a file index
     * into the number n of /b<n>.bin or /a<n>.bin; bank image entries pack the file index in the
     * top byte and the entry in the low 24 bits, and anim refs are pairs of such a packed entry
     * and the first image slot. Here the single image is entry 0 of /b1.bin.
     */
    private static int[] tjrBankFiles = {1};
    private static int[] tjrAnimFiles = {1};
    private static int[] tjrBankImages = {0};
    private static int[] tjrAnimRefs = {0, 0, 1, 0};
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelStep;
    private static int panelTop;
    private static int panelBottom;
    private static int panelCount;
    /**
     * One step per bank image and per anim pair, three /o.bin steps and a final step: 1 + 4 / 2 +
     * 3 + 1 = 7. State 30 allocates on step 0, loads /o.bin on 1 to 3, the image on 4, the
     * animations on 5 and 6, and finishes on 7.
     */
    private static int tjrLoadSteps = tjrBankImages.length + tjrAnimRefs.length / 2 + 3 + 1;
    private static long menuTime;
    /**
     * String-table ids of the Yes, No, OK and Cancel texts.
     */
    public static int yesTextId = 56;
    public static int noTextId = 54;
    public static int okTextId = 55;
    public static int cancelTextId = 53;
    /**
     * Fill colour of message bubbles and of the text input panel, opaque white by default.
     */
    private static int bubbleColor = -1;
    /**
     * Text colour of message bubbles.
     */
    private static int messageTextColor = -16777216;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int meterX;
    private static int meterY;
    private static int meterWidth;
    private static int meterHeight;
    private static int labelX;
    private static int labelY;
    /**
     * Label drawn along the bottom of a menu box, scrolled sideways when wider than the box; null
     * draws none.
     */
    private static char[] promptLabel;
    private static int textX;
    private static int textY;
    private static Image bracketImage;
    /**
     * Step of the result sequence in state 31, from 0 to 5.
     */
    private static int resultStep;
    /**
     * Side scroll of the focused menu text when it does not fit, and its direction; both reset
     * whenever the focus moves.
     */
    private static int itemTextScroll = 0;
    private static int itemTextScrollStep = 1;
    /**
     * Layout array produced by TextMenu.wrapText for the current message. The code here reads [5]
     * as the text width, [7] and [8] as heights, [13] as the font, [14] as the page's reading
     * time, and [0], [3] and [4] to decide whether more pages lie before or after the current one.
     */
    private static int[] textLayout;
    public static int score;
    private static boolean firstFrame = true;
    private static long pageTime;
    /**
     * Full-screen picture behind menus, the intro and transitions, centred over
     * backgroundFillColor; clearing it lets the next state load another.
     */
    private static Image backdropImage;
    /**
     * First-event tables. tmcBankImages[0] is 16777216, file index 1 and entry 0, so with
     * tmcBankFiles {3, 0} it loads entries 0 and 1 of /b0.bin. Each pair in tmcAnimRefs gives an
     * animation entry and its first image slot.
     */
    private static int[] tmcBankFiles = {3, 0};
    private static int[] tmcAnimFiles = {3, 0};
    private static int[] tmcBankImages = {16777216, 1, 2, 3, 16777217};
    private static int[] tmcAnimRefs = {16777216, 0, 16777217, 0, 16777218, 0, 0, 1, 2, 2, 3, 2, 4, 3, 16777219, 4, 16777220, 4,
            16777221, 4, 16777222, 4, 16777223, 4};
    /**
     * 5 images + 24 / 2 anim pairs + 15 /o.bin steps + 2 = 34 frames for the loading tween of
     * state 8.
     */
    private static int tmcLoadSteps = tmcBankImages.length + tmcAnimRefs.length / 2 + 15 + 2;
    /**
     * Take-off power: in the first event the power held when fire was pressed in state 12, in the
     * second the angle from curve 3 in state 20; the results are computed from it.
     */
    private static int maxGauge;
    private static int aimX;
    private static int aimY;
    private static int aimSpeed;
    /**
     * Second input of an attempt: the gauge value read at release in state 13, or the power summed
     * over the three marks of state 21.
     */
    private static int baseSize;
    /**
     * World x the current movement is measured from: the runner's start in states 13 and 14, and
     * the point of the last contact in updatePhysics.
     */
    private static int baseX;
    private static long shotTime;
    private static int shotPhase;
    private static boolean shotFired;
    /**
     * Second-event tables, with the same packing as the first event's.
     */
    private static int[] tokBankFiles = {3, 2};
    private static int[] tokAnimFiles = {3, 2};
    private static int[] tokBankImages = {0, 1, 16777216, 2, 3, 16777217};
    private static int[] tokAnimRefs = {1, 0, 0, 1, 16777219, 2, 16777220, 2, 16777221, 2, 16777222, 2, 2, 3, 3, 3, 4, 4,
            16777217, 5, 16777216, 5, 16777218, 5};
    /**
     * Momentum needed to break each obstacle kind, indexed by obstacle code minus 12 (codes 12 to
     * 16) and compared with boost plus energy.
     */
    private static int[] costTable = {1000, 1500, 1000, 1300, 1300};
    /**
     * Original sprite codes of the play layer, kept when state 19 rewrites the layer's codes to
     * object references.
     */
    private static byte[] obstacleCodes;
    private static int[] trackX;
    private static int[] trackY;
    private static int trackLength;
    private static int trackPos;
    private static int trackSpeed;
    private static int trackStart;
    private static int trackEnd;
    private static int trackLap;
    /**
     * 6 images + 12 anim pairs + 15 + 2 = 35 frames for the loading tween of state 18.
     */
    private static int tokLoadSteps = tokBankImages.length + tokAnimRefs.length / 2 + 15 + 2;
    private static int lapCount;
    private static int lapTime;
    private static int winner;
    private static int[] scores;
    private static int[] bestScores;
    private static int roundCount;
    private static int roundIndex;
    private static int roundTimer;
    /**
     * Extra sprites placed by the states rather than the level file, as parallel arrays of id,
     * world x, world y and layer; drawScene expects them grouped by layer in descending layer
     * order.
     */
    private static byte[] sceneSpriteIds;
    private static int[] sceneSpriteX;
    private static int[] speeds;
    private static int[] selectedItems;
    private static int[] targetX;
    private static int[] targetY;
    private static byte[] itemFlags;
    private static int[] itemValues;
    private static int[][] pathTimes;
    private static int[][] pathValues;
    private static int cameraTarget;
    private static int cameraPos;
    private static int[] laneX;
    private static int[] laneY;
    private static int laneCount;
    private static int laneIndex;
    private static int laneWidth;
    private static int[] markerX;
    private static int[] markerY;
    /**
     * Third-event tables; tsbLoadSteps comes to 7 + 11 + 15 + 2 = 35.
     */
    private static int[] tsbBankFiles = {3, 4};
    private static int[] tsbAnimFiles = {3, 4};
    private static int[] tsbBankImages = {0, 16777216, 2, 16777217, 3, 16777218, 16777219};
    private static int[] tsbAnimRefs = {1, 0, 16777216, 0, 16777217, 0, 2, 2, 3, 2, 16777218, 2, 16777219, 4, 16777220, 4, 4, 4,
            16777221, 6, 16777222, 6};
    private static int tsbLoadSteps = tsbBankImages.length + tsbAnimRefs.length / 2 + 15 + 2;
    private static int[][] keyMap;
    /**
     * Characters shown on the targets of the third event; a target label stores an index into this
     * array, and digitCodes gives the key to press.
     */
    private static char[] digitChars = {'1', '3', '4', '6', '7', '9'};
    /**
     * These are the character codes of digitChars, matched by index.
     */
    private static int[] digitCodes = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static boolean keyRepeat = false;
    private static int keyTimer;
    private static int touchX = -1;
    private static int touchY = -1;
    private static int touchIndex = -1;
    /**
     * Four arrow frames side by side, cut out by drawArrow.
     */
    private static Image arrowImage;
    private static int popupId;
    private static boolean popupVisible;
    private static int popupValue;
    private static boolean popupPending;
    private static boolean popupModal;
    private static long popupTime;
    /**
     * Pointer drawn at the active target in the third event.
     */
    private static Image pointerImage;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    public static final String[] PROPERTY_KEYS = {"MIDlet-Version"};
    /**
     * Colours that parseColorCodes selects for ^0, ^1 and ^2; ^0 goes back to black.
     */
    private static int[] highlightColors = {-16777216, -11834152, -3511040};
    /**
     * Running score and bonus totals per player in a session, rounded to tens as they are added
     * and stored in the game record.
     */
    private static int[] playerScoreTotals;
    private static int[] playerBonusTotals;
    private static int[] hiScoreValues;
    /**
     * Date of each high-score row. Dates, hiScoreNames, hiScorePoints and hiScoreBonuses are
     * 40-entry parallel arrays forming four tables of ten: rows 0-9 for eventIndex 0, 10-19 and
     * 20-29 for 1 and 2, and 30-39 for session totals.
     */
    private static long[] dates;
    private static char[][] hiScoreNames;
    /**
     * Four player names, edited in the player menu or when a single player first enters a table,
     * and saved in prefs.
     */
    private static char[][] playerNames;
    private static boolean soundLoaded;
    private static boolean vibrationEnabled;
    private static int volume;
    /**
     * When set, showStatusMessage also shows the help text of the event.
     */
    private static boolean showHelp;
    /**
     * Byte kept in prefs; loadSettings lowers it by 100 for each full three days since the last
     * save, and clearing the high scores sets it to 0.
     */
    private static int decayingSetting;
    private static long lastSaveTime;
    private static boolean settingsDirty;
    private static boolean saveRequested;
    private static int queuedSound;
    /**
     * Half width in world units of each play-layer entry, 0 for entries that are not solid; set on
     * entering state 19 and read by updatePhysics.
     */
    private static int[] obstacleHalfWidths;
    private static int[] offsetsY;
    private static int[] menuItemIds;
    private static int[] menuItemTypes;
    /**
     * Region tables by image slot: four shorts per region, x, y, width and height inside the
     * matching tileImages sheet.
     */
    private static short[][] sheetRegions;
    /**
     * Event blocks by animation id, one byte per bone giving the key that bone jumps to in
     * updateObjectFrame; byte 0 also names the bone-0 key at which advanceObjectAnimation fires
     * that block's event.
     */
    private static byte[][][] frameDataBlocks;
    /**
     * Two bytes per bone by animation id. The first boneCount give the order the parts are drawn
     * in and are copied into each object; the rest are part flags, where bit 0 shows the part at
     * start, bits 1-2 equal to 1 make it a point part and bit 7 adds a position offset to every
     * key.
     */
    private static byte[][] frameFlags;
    /**
     * Key records by animation id and bone: a duration before scaling, a sheet region (or, for
     * point parts, an active value), x and y, a packed sheet and orientation word for image parts,
     * and two offset shorts when flag bit 7 is set.
     */
    private static short[][][] animData;
    /**
     * Header by animation id: duration scale, loop count, bone count and first image slot, in that
     * order.
     */
    private static short[][] frameHeaders;
    /**
     * Images from /o.bin by entry, with their sizes in iconWidths and iconHeights.
     */
    private static Image[] icons;
    private static int imageCount;
    /**
     * Per object a short array; [0] is the offset of the current record, 1 for objects from
     * createObject. Record fields: +0 animation id, +1 duration scale, +2 loop count (-1 forever,
     * -2 finished), +3 flags (1 events on, 2 has event blocks, 4 keys changed this step, 8 rebuilt
     * or jumped, 16 paused), +4/+5 position, +6 to +9 bounding box, then the part drawing order, a
     * key word and timer per bone, and four rectangle shorts per bone.
     */
    private static short[][] objectStates;
    private static int objectCount;
    private static int activeObject;
    private static int objectX;
    private static int objectY;
    private static int objectFrame;
    private static int objectTimer;
    private static boolean musicActive;
    private static boolean effectsActive;
    /**
     * Current music and effects players; playSound(int, byte[]) replaces them and stopSound
     * releases them.
     */
    private static Player musicPlayer;
    private static Player sfxPlayer;
    /**
     * The one canvas, used by static code to repaint and to read game actions.
     */
    private static GameCanvas instance;
    public static MainMidlet midlet;
    private static Display display;
    /**
     * Thread running run(); clearing or replacing it ends the main loop, and setDisplayImage and
     * accumulateTime act only on that thread.
     */
    private static volatile Thread gameThread;
    /**
     * Current state, read by paint on the event thread and switched by applyPendingState,
     * pauseGame, runLoop and the TextMenu screens.
     */
    private static volatile int state;
    /**
     * State before the last switch, used by startOrResume and state 1 to come back.
     */
    private static int prevState;
    private static int pendingState;
    /**
     * Set by the quit entry of the main menu; ends the game loop, after which run asks the midlet
     * to exit.
     */
    private static boolean exitRequested;
    private static boolean acceptInput;
    /**
     * Asks for the pause screen; set by hideNotify, the star key and handleStateChange, and acted
     * on by accumulateTime at the end of a frame.
     */
    private static volatile boolean pauseRequested;
    private static boolean keyHeld;
    private static int frameDelay;
    /**
     * Start time of the current frame; stage clocks are measured against it.
     */
    public static long currentTime;
    public static int frameNumber;
    private static long pauseStartTime = -1L;
    private static long tickTime;
    private static volatile boolean needsRepaint;
    private static volatile boolean paintSuspended;
    /**
     * Graphics of the paint in progress, null outside paint; the drawing helpers use it directly.
     */
    public static Graphics graphics;
    public static int screenWidth;
    private static int screenHeight;
    /**
     * When set, paint draws only this picture, centred; setDisplayImage sets it to waitImage
     * during record store access.
     */
    private static Image cachedImage;
    private static boolean softKeysVisible;
    /**
     * Key state: lastKeyCode and heldKeyCode hold raw key codes (-99999 for none), gameKey the
     * mapped code while a key is held, latchedKey the last mapped press until resetKeyState, and
     * keyPressPending a press not yet handled.
     */
    private static volatile int lastKeyCode;
    public static volatile int gameKey;
    private static volatile int lastReleasedCode;
    public static volatile int latchedKey;
    private static volatile boolean keyPressPending;
    private static volatile long keyPressTime;
    private static volatile long keyReleaseTime;
    private static boolean pointerDown;
    private static int sleepScale;
    /**
     * Value shown by the current gauge: needle angle in states 10 and 11, bar value in 12 and 13,
     * marker angle in 20 and 21.
     */
    private static int gaugeReading;
    /**
     * Ring colours of the gauges in the first two events. In the third event (state 27) it holds
     * two (sum, count) pairs of accuracy, one per key column, that getRatio averages.
     */
    private static int[] ringColors;
    /**
     * Sizes of the images in icons, 0 for entries that failed or are not images.
     */
    private static int[] iconWidths;
    private static int[] iconHeights;
    /**
     * Bits of /o.bin entries still to load and the next index to look at; loadNextImage handles
     * one entry per call.
     */
    private static int pendingImageMask;
    private static int nextImageIndex;
    /**
     * Result data for state 31 set by startTransition: a title text, two label texts and two
     * scores, which drawSprite shows rounded to tenths.
     */
    private static int resultTitleTextId;
    private static int firstResultLabelId;
    private static int secondResultLabelId;
    private static int firstResultScore;
    private static int secondResultScore;
    /**
     * Position and size of the message or menu box; paint lays the menu box out again when
     * dialogWidth is below 0.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogX;
    private static int dialogY;
    /**
     * Reading time of the current message page, from textLayout[14].
     */
    public static int pageReadTime;
    /**
     * Start of the current stage clock; pause and menu time are added to it so stage time stands
     * still meanwhile.
     */
    private static long stageStartTime;
    /**
     * Three colours per event for the sky bands and the loading screen.
     */
    private static int[] bandColors;
    /**
     * Screen position of the target pointer in the third event and half its image width, which
     * centres the image on the point.
     */
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static int imageHalfWidth = -1;
    /**
     * Transition run by pauseGame: its type, whether tween 8 has been started, the state drawn
     * underneath and whether it ends on a black screen.
     */
    private static int transitionType;
    private static boolean transitionStarted;
    private static int transitionState;
    private static boolean transitionFilled;
    private static int backdropWidth;
    private static int backdropHeight;
    /**
     * Colour behind backdropImage.
     */
    private static int backgroundFillColor;
    /**
     * Music switch; saved in prefs and set together with soundEffectsOn by the intro question.
     */
    private static boolean musicOn;
    private static boolean transitionsDisabled;
	private static int mode;
	private static int selectedRing;
	private static boolean spritesLoaded;
	private static int pendingSound = -1;
	private static int stage;
	private static int currentMusicIndex = -1;
	private static int currentSoundIndex = -1;
	/**
	 * Point the bubble tail aims at, set from a point part of the current scene; -1 for both means
	 * no tail.
	 */
	private static int bubbleTargetX;
	private static int bubbleTargetY;
	private static int lastFocusIndex;
	/**
	 * Largest height the menu box may take, two thirds of the screen once computed.
	 */
	private static int maxDialogHeight;
	private static int labelOffsetA;
	private static int labelScrollStep;
	/**
	 * Milliseconds left on the current page of a timed message, counted down by updateTimer mode
	 * 0.
	 */
	public static int timeLeft;
	/**
	 * Blink phase for the focused menu text, the input cursor and focused soft-key labels.
	 */
	private static boolean blinkOn = true;
	private static long lastRepeatTime;
	/**
	 * Vertical scroll the landing shake is centred on.
	 */
	private static int shakeBaseY;
	/**
	 * Height in world units of each play-layer entry, as the width array above.
	 */
	private static int[] obstacleHeights;
	/**
	 * Index of the first play-layer entry updatePhysics still has to check.
	 */
	private static int nextObstacle;
	/**
	 * Index of the layer whose style is 4, found on entering state 19; its entries are the
	 * obstacles.
	 */
	private static int playLayer;
	/**
	 * Obstacle sinking after being broken (-1 for none) and the pixels it sinks per frame.
	 */
	private static int breakingObstacle;
	private static int drainRate;
	/**
	 * A quarter of the runner's box width in world units, used in the overlap test with obstacles.
	 */
	private static int runnerHalfWidth;
	/**
	 * Bonus of the second event: each obstacle passed adds 5, state 24 may add 15, and the result
	 * doubles it.
	 */
	private static int runBonus;
	/**
	 * Runner motion: jumpBaseY is the ground height, energy sets arc height and duration, boost
	 * the forward distance of each arc.
	 */
	private static int jumpBaseY;
	private static int energy;
	private static int boost;
	/**
	 * Two-point curve installed as curve 2 at each contact: from the contact point's height above
	 * the ground at px down to 0 at px + boost.
	 */
	private static int[] pathX;
	private static int[] pathY;
	private static int prevRunnerX;
	private static int prevRunnerY;
	/**
	 * World y of each extra sprite, 512 being ground level.
	 */
	private static int[] sceneSpriteY;
	/**
	 * Per layer, the sprite id of each object: 0 to 13 are icons or shapes, 14 and up name entries
	 * of spriteObjectSlots.
	 */
	private static byte[][] layerSpriteIds;
	/**
	 * Object slots of animated sprites: sprite id 14 + i draws the object in slot
	 * spriteObjectSlots[i].
	 */
	private static int[] spriteObjectSlots;
	/**
	 * Depth of each layer; screen offsets are world values times the screen width or verticalScale
	 * divided by the depth, so deeper layers scroll less.
	 */
	private static int[] sceneLayerDepths;
	/**
	 * World and precomputed screen positions of each layer's objects. On the play layer
	 * layerObjectY also marks live obstacles with 512, and updatePhysics sets it to 0 once one is
	 * met.
	 */
	private static int[][] layerObjectX;
	private static int[][] layerObjectY;
	private static int[][] layerObjectScreenX;
	private static int[][] layerObjectScreenY;
	/**
	 * World vertical scroll and each layer's horizontal offset in pixels.
	 */
	private static int worldScrollY;
	private static int[] layerScrollX;
	/**
	 * Screen x of the view's centre, half the screen width.
	 */
	private static int viewCenterX;
	private static int[] hiScorePoints;
	private static int[] hiScoreBonuses;
	/**
	 * Set while showTable runs: browsingTables lets left and right page through all four tables,
	 * and shownTable is the one on screen.
	 */
	private static boolean browsingTables;
	private static boolean scoreTableShown;
	private static int shownTable;
    /**
     * State that state 28 goes to when its wait ends.
     */
    private static int stateAfterWait;
    /**
     * Layer of each extra sprite.
     */
    private static int[] sceneSpriteLayer;
    private static int[] firstVisibleObject;
    /**
     * Background style of each layer: 2 draws the floor gradient, 3 the sky bands, and 4 marks the
     * play layer.
     */
    private static byte[] sceneLayerStyles;
    /**
     * Each layer's vertical offset in pixels.
     */
    private static int[] layerScrollY;
    /**
     * Screen y of height 0 before a layer's vertical offset.
     */
    private static int horizonY;
    /**
     * World horizontal scroll last applied by setScrollX.
     */
    private static int scrollX;
    /**
     * Stands in for the screen width in vertical conversions: 4/3 of the width.
     */
    private static int verticalScale;
    /**
     * Three colours per event for the floor gradient.
     */
    private static int[] floorColors;
    /**
     * Per target of the third event: [0] the label (low byte an index into digitChars, 256 for a
     * doubled label) and [1] the box colour, -1 until judged.
     */
    private static int[][] targetLabels;
  private static int[][] curveTable;
  /**
   * Power of the current attempt, built up by presses or drained by tween 1.
   */
  private static int powerValue;
  private static int focusedRow = -1;
  /**
   * Set once a single player has been asked for a name in this session.
   */
  private static boolean nameEntered = false;
  private static int tickCount;
  /**
   * State after the result screen (33 in a session, 7 from the event menu) and the state a retry
   * goes to.
   */
  private static int stateAfterResult;
  private static int retryState;
  /**
   * The target now in reach in the third event: its row, the key code that judges it and its score
   * column, with skipNext set while a doubled target still needs its first press.
   */
  private static int activeRow = -1;
  private static int activeKey = -1;
  private static boolean skipNext = false;
  private static int activeColumn;
  private static boolean flashing;
  private static boolean shaking;
  private static long transitionEndTime;
  /**
   * Coloured spans of the last parsed text as pairs of (start << 16) + length and colour, or null.
   */
  private static int[] colorSpans;
  // The date and time of a score entry, placeholders :0: to :5: of string 49; the offsets are digit counts.
  private static int[] calendarFields = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR, Calendar.HOUR, Calendar.MINUTE, Calendar.AM_PM};
  private static int[] calendarOffsets = {2, 2, 4, 2, 2, 0};
  /**
   * While set, setDisplayImage does nothing.
   */
  private static boolean waitImageDisabled;
    private static int scratchValue;
    private static int[] selKeys;
    private static int[] flagValues;
    private static int levelCount;
    private static long menuEnteredTime = -1L;
    private static byte[][] scriptData;
    private static int x;
    private static int y;
    private static int z;
    private static int[][] gridData;
    private static int difficulty;
    private static long settingsSaveTime;
    private static int activeCount;
    private static int cellCols;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int mapWidth;
    private static int mapHeight2;
    /**
     * Set while runLoop shows the pause screen.
     */
    private static boolean inPauseScreen;
    private static boolean focused;
  private static int[][] layoutTable;
  /**
   * Curve tables from /f.bin, read in state 0 and handed out in pairs to setKeyFrames.
   */
  private static int[][] keyFrameTables;
  /**
   * Marks the end of a phase: the tap gauge's sweeps in state 11, a press in state 20, the marker
   * sweep in state 21.
   */
  private static boolean phaseDone;
  /**
   * Last main-menu choice, highlighted when the menu is shown again.
   */
  private static int lastMainMenuChoice = -1;
  private static byte[][] levelData;
  private static int selectedSlot = -1;
  private static int selectedRow = -1;
  private static int[][] scoreRows = new int[3][];
  private static int originX;
  public static int lastResult;
  /**
   * Power left while the first event's runner moves, falling over six seconds.
   */
  private static int remainingPower;
  /**
   * Last step taken from curve 2, so the runner's scale changes only when the step does.
   */
  private static int lastStep;
  /**
   * World distance of the first event's run, from curve 1 of baseSize when state 14 starts.
   */
  private static int gaugeScale;
  private static byte[] saveData;
  /**
   * How many of the three marks have been judged in state 21.
   */
  private static int marksJudged;
  private static int requestedState;
  private static int screenHue;
  private static byte[][][] stageData;
  private static int jOldX;
  private static boolean introShown;
  /**
   * Measured clock granularity in ms, which throttle uses.
   */
  private static int clockTickMs;
  /**
   * Time carried from one frame's sleep into the next, at most 1000.
   */
  public static int accumulatedTime;
  /**
   * Set while a level loads, so accumulateTime holds back the pause screen.
   */
  private static boolean loadInProgress;
  /**
   * Time of the last key press and of the last release; gauges are read at these times.
   */
  private static volatile long lastPressTime;
  private static volatile long dragStartTime;
    private static boolean toggled = false;
    private static long lastFrameMs;
    private static long elapsedTime;
    private static long[] longTable;
    private static int[] tileTable;
    private static int[] faceTable = new int[3];
    private static byte[][] byteTables;
    private static int dragX;
    private static int dragY;
    private static int fingerX;
    private static int itemOffset;
    private static int indentX;
    private static int subMode;
    private static int textOffset;
    /**
     * Set during paint, so repaintAndWait called from inside a paint returns at once.
     */
    private static volatile boolean painting;
    private static volatile int heldKeyCode;

    static {
        int[] secondsPerUnit = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
        soundLoaded = false;
        vibrationEnabled = false;
        volume = 100;
        showHelp = true;
        decayingSetting = 0;
        settingsDirty = false;
        saveRequested = false;
        queuedSound = -1;
        menuItemIds = new int[]{1, 2, 5, 11, 10, 9, 12, 13};
        menuItemTypes = new int[]{0, 0, 0, 0, 0, 0, 2, 2};
        musicActive = false;
        effectsActive = false;
        prevState = -1;
        pendingState = -1;
        exitRequested = false;
        acceptInput = true;
        pauseRequested = false;
        keyHeld = false;
        needsRepaint = true;
        paintSuspended = false;
        softKeysVisible = false;
        lastKeyCode = -99999;
        gameKey = 0;
        lastReleasedCode = -99999;
        latchedKey = 0;
        keyPressPending = false;
        pointerDown = false;
        // 1024 makes throttle sleep the full requested time until it recalibrates.
        sleepScale = 1024;
    }

    // Reacts to an object's animation event (-1 marks the end of an animation).
    private static void handleAnimEvent(int obj, int anim, int event)
    {
        switch (sceneId)
        {
            case 0:
                switch (anim)
                {
                    case 5:
                        if (event == 2)
                        {
                            // State 2 is the state in which paint draws TextMenu screens; these
                            // text pops are skipped while one is up.
                            if (state != 2)
                            {
                                // -100 restores the animation's own duration scale (100 percent of
                                // it) before block 2 is jumped to and the result is shown.
                                setObjectScale(0, -100);
                                updateObjectFrame(0, 2);
                                playSound(13);
                                TextMenu.runScreen(58, 5000, -1459486720);
                                // Worked numbers: baseSize 1024 scores 100 and 512 scores 50.
                                // Power 712 scores 20 + 720×80/720 = 100.
                                startTransition(36, 5, 6, 100 - TextMenu.absValue(1024 - baseSize) * 100 / 1024, 20 + (maxGauge + 8) * 80 / 720);
                            }
                        }
                        else if (event == 1)
                        {
                            updateObjectFrame(1, 2);
                        }
                        break;

                    case 8:
                        // Loop count 0 means this was the last pass, so the check runs once as the
                        // animation really ends.
                        if (event == -1 && getObjectValue(obj, 2) == 0)
                        {
                            // Succeeds only above 200 power with baseSize in (944, 1104], a band
                            // around 1024.
                            if (maxGauge > 200 && baseSize > 944 && baseSize <= 1104)
                            {
                                initObject(obj, 9);
                            }
                            else
                            {
                                initObject(0, 4);
                                // The failure path scores power without the 20-point base, so
                                // power 712 gives 80 here against 100 on success.
                                startTransition(36, 5, 6, 100 - TextMenu.absValue(1024 - baseSize) * 100 / 1024, (maxGauge + 8) * 80 / 720);
                            }
                            resumeObject(0);
                        }
                        break;

                    case 9:
                        if (event == 1)
                        {
                            if (state != 2)
                            {
                                playSound(3);
                                // Moves baseX and sceneSpriteX[0] by the same quarter distance,
                                // so they stay in step.
                                int distance = toWorld(true, getObjectValue(obj, 8), sceneLayerDepths[sceneSpriteLayer[0]]) >> 2;
                                baseX -= distance;
                                sceneSpriteX[0] -= distance;
                            }
                        }
                        else if (event == -1)
                        {
                            // At the end of animation 9 the object jumps back to block 1, and
                            // object 0 gets scale 200 unless it already has it.
                            updateObjectFrame(obj, 1);
                            if (getObjectValue(0, 1) != 200)
                            {
                                setObjectScale(0, 200);
                                updateObjectFrame(0, 0);
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                switch (anim)
                {
                    case 2:
                        if (event == -1)
                        {
                            // Animation 2 replays until phaseDone is set, then animation 4
                            // takes over.
                            if (!phaseDone)
                            {
                                initObject(obj, 2);
                                return;
                            }
                            initObject(obj, 4);
                            return;
                        }
                        break;

                    case 7:
                        if (event == -1 && state != 2)
                        {
                            // The end of animation 7 in the second scene shows text 58 for up to
                            // three seconds.
                            playSound(13);
                            TextMenu.runScreen(58, 3000, -1459486720);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (obj)
                {
                    case 0:
                        if (event == 1)
                        {
                            // getRatio gives the average accuracy of each key column; a combined
                            // 100 or more plays animation 6 with the camera moved 640 units ahead,
                            // anything less plays animation 7.
                            if (getRatio(0) + getRatio(1) >= 100)
                            {
                                setScrollX(sceneSpriteX[0] + 640);
                                playSound(13);
                                initObject(1, 6);
                                return;
                            }
                            initObject(1, 7);
                            return;
                        }
                        break;

                    case 1:
                        {
                            int currentAnim = getObjectValue(obj, 0);
                            // When object 1 finishes the last loop of animation 6 or 7, the event
                            // ends with both column averages as its scores.
                            if ((currentAnim == 6 || currentAnim == 7) && event == -1 && getObjectValue(obj, 2) == 0)
                            {
                                startTransition(38, 12, 11, getRatio(0), getRatio(1));
                                resetKeyState();
                                return;
                            }
                            break;
                        }

                    case 2:
                        // Object 2 returns to animation 0 after any other animation, with bone 5
                        // shown (mask 32).
                        if (event == -1 && anim != 0)
                        {
                            initObject(obj, 0);
                            setObjectFlagBits(obj, 32, true);
                            return;
                        }
                        break;

                    default:
                        // For a target whose bone 0 is shown, mask 13 hides bones 0, 2 and 3, and
                        // writing flag 8 into the flags word stops the advanceObjectAnimation step
                        // that called this.
                        if (event == -1 && (anim == 9 || anim == 10) && (getObjectFlagBits(obj) & 1) != 0)
                        {
                            setObjectFlagBits(obj, 13, false);
                            int value = getObjectValue(obj, 3) | 8;
                            int fieldIndex = 3;
                            short[] data = objectStates[obj];
                            data[data[0] + fieldIndex] = (short) value;
                            return;
                        }
                        break;
                }
                break;

            default:
                break;
        }
    }

    // Loads a sprite image and its data from /b<n>.bin; refs hold the file index in the top byte.
    private static void loadSprite(int[] fileIds, int[] refs, int index)
    {
        // Example: tmcBankImages[0] is 16777216, file index 1 and entry 0, which with tmcBankFiles
        // {3, 0} loads entries 0 and 1 of /b0.bin.
        int fileIndex = refs[index] >> 24;
        int entry = refs[index] & 0xffffff;
        String path = new StringBuffer().append("/b").append(fileIds[fileIndex]).append(".bin").toString();
        TextMenu.openResourceFile(path);
        // Entry 2n of the file is the sheet and 2n+1 its region table; loadImage puts them in the
        // first free slot, so the order of calls decides the slot numbers that animation headers
        // refer to.
        Image image = TextMenu.loadImage(path, entry << 1, 0, 0);
        loadImage(image, TextMenu.openResourceStream(path, (entry << 1) + 1));
    }

    // Loads animation data from /a<n>.bin; refs hold (file and entry, parameter) pairs.
    private static void loadAnimation(int[] fileIds, int[] refs, int index)
    {
        // The pair's second value becomes header[3] in loadFrame, the first sheet slot the
        // animation's regions count from. Animations also take the first free slot, so load order
        // fixes the animation ids later passed to createObject and initObject.
        int pos = index << 1;
        int fileIndex = refs[pos] >> 24;
        int entry = refs[pos] & 0xffffff;
        String path = new StringBuffer().append("/a").append(fileIds[fileIndex]).append(".bin").toString();
        TextMenu.openResourceFile(path);
        loadFrame(TextMenu.openResourceStream(path, entry), refs[pos + 1]);
    }

    // Starts a tween on a channel, timed in milliseconds or, when frames > 0, in frames.
    private static void startTween(int channel, int startValue, int endValue, int duration, int frames, int repeats, boolean pingPong)
    {
        // Other counts are kept: -1 makes tickTween restart the channel forever, and n plays it n
        // times.
        if (repeats == 0)
        {
            repeats = 1;
        }

        // Per-channel layout: tweenStartTimes start clock, tweenStartValues start value, tweenEndValues end value,
        // currentValues current value, tweenDurations length in ms, tweenFrameCounts frame count, tweenTickCounts
        // tick counter, elapsedTimes ms counted so far, tweenRepeatsLeft repeats left, tweenPingPong ping-pong,
        // tweenSteps step, tweenMaxGaps largest ms gap counted per tick, tweenFinished finished,
        // tweenForceFinish forced finish.
        tweenStartTimes[channel] = System.currentTimeMillis();
        currentValues[channel] = tweenStartValues[channel] = startValue;
        tweenEndValues[channel] = endValue;
        tweenForceFinish[channel] = tweenFinished[channel] = false;
        tweenDurations[channel] = duration;
        tweenFrameCounts[channel] = frames;
        tweenTickCounts[channel] = 0;
        elapsedTimes[channel] = 0;
        tweenRepeatsLeft[channel] = repeats;
        tweenPingPong[channel] = pingPong;
        // Frame mode stores the per-tick step, truncated: 0 to 7 over 2 frames steps by 3,
        // reaching 6 on the second tick before the finish snaps it to 7. Time mode stores the
        // whole change.
        tweenSteps[channel] = frames > 0 ? (endValue - startValue) / frames : endValue - startValue;
        // No gap cap by default; callers that want one set tweenMaxGaps after this call, most
        // stages using 200.
        tweenMaxGaps[channel] = Integer.MAX_VALUE;
    }

    /**
     * Advances a channel one step and returns its value. Frame mode adds the step per call; time
     * mode recomputes from the clock, so its value does not depend on how often it is called. A
     * finished channel snaps to its end value and may restart for another repeat.
     */
    private static int tickTween(int channel)
    {
        tweenTickCounts[channel]++;
        if (tweenForceFinish[channel])
        {
            tweenFinished[channel] = true;
        }
        else if (tweenFrameCounts[channel] > 0)
        {
            currentValues[channel] += tweenSteps[channel];
            tweenFinished[channel] = tweenTickCounts[channel] >= tweenFrameCounts[channel];
        }
        else
        {
            long now = System.currentTimeMillis();
            // delta is the time since the previous tick, used only to spot stalls.
            int delta = (int)((now - tweenStartTimes[channel]) - elapsedTimes[channel]);
            elapsedTimes[channel] = (int)(now - tweenStartTimes[channel]);

            // A gap longer than the cap counts only as the cap, and the start time moves forward
            // by the rest. Example: cap 100 and a 500 ms stall advance the tween by 100 ms, and
            // tweenStartTimes moves forward by 400.
            if (delta > tweenMaxGaps[channel])
            {
                delta -= tweenMaxGaps[channel];
                elapsedTimes[channel] -= delta;
                tweenStartTimes[channel] += delta;
            }

            if (elapsedTimes[channel] < 0)
            {
                elapsedTimes[channel] = 0;
            }

            tweenFinished[channel] = elapsedTimes[channel] >= tweenDurations[channel];
            // Linear in time, with tweenSteps holding the full change. Example: 0 to 200 over 1000 ms
            // reads 50 at 250 ms. The duration must not be 0 here, and elapsed × change must fit
            // in an int.
            currentValues[channel] = tweenStartValues[channel] + (((elapsedTimes[channel] * tweenSteps[channel])) / tweenDurations[channel]);
        }

        if (tweenFinished[channel])
        {
            currentValues[channel] = tweenEndValues[channel];

            int remainingRepeats = tweenRepeatsLeft[channel];
            // Counts above 1 drop by one per run, while -1 never changes; a ping-pong channel
            // swaps start and end for the next run.
            if (remainingRepeats > 1 || remainingRepeats == -1)
            {
                int fromValue = tweenStartValues[channel];
                int toValue = tweenEndValues[channel];

                if (remainingRepeats > 1)
                {
                    remainingRepeats--;
                }

                if (tweenPingPong[channel])
                {
                    toValue = tweenStartValues[channel];
                    fromValue = tweenEndValues[channel];
                }

                // startTween resets the cap to unlimited, so the channel's cap is saved and put
                // back after the restart.
                int savedGapCap = tweenMaxGaps[channel];

                startTween(
                    channel,
                    fromValue,
                    toValue,
                    tweenDurations[channel],
                    tweenFrameCounts[channel],
                    remainingRepeats,
                    tweenPingPong[channel]);

                tweenMaxGaps[channel] = savedGapCap;
            }
        }

        return currentValues[channel];
    }

    /**
     * Like a time-mode tickTween of channel 1, but evaluated at the given time instead of now, so
     * a gauge can be read at the moment a key went down even though the frame runs later. A time
     * before the start reads as 0 elapsed.
     */
    private static int tweenAtTime(int animTag, long now)
    {
        // Frame-mode channels have no clock, so this falls back to an ordinary tick.
        if (tweenFrameCounts[1] > 0)
        {
            return tickTween(1);
        }
        
        tweenTickCounts[1]++;

        int delta = (int)((now - tweenStartTimes[1]) - elapsedTimes[1]);
        elapsedTimes[1] = (int)(now - tweenStartTimes[1]);
        
        if (delta > tweenMaxGaps[1])
        {
            delta -= tweenMaxGaps[1];
            elapsedTimes[1] -= delta;
            tweenStartTimes[1] += delta;
        }

        if (elapsedTimes[1] < 0)
        {
            elapsedTimes[1] = 0;
        }

        currentValues[1] = tweenStartValues[1] + (((elapsedTimes[1] * tweenSteps[1])) / tweenDurations[1]);
        tweenFinished[1] = tweenForceFinish[1] || elapsedTimes[1] >= tweenDurations[1];

        if (tweenFinished[1])
        {
            currentValues[1] = tweenEndValues[1];

            int remainingRepeats = tweenRepeatsLeft[1];
            if (remainingRepeats > 1 || remainingRepeats == -1)
            {
                int fromValue = tweenStartValues[1];
                int toValue = tweenEndValues[1];
                if (remainingRepeats > 1)
                {
                    remainingRepeats--;
                }

                if (tweenPingPong[1])
                {
                    toValue = tweenStartValues[1];
                    fromValue = tweenEndValues[1];
                }

                int savedGapCap = tweenMaxGaps[1];

                startTween(
                    1,
                    fromValue,
                    toValue,
                    tweenDurations[1],
                    tweenFrameCounts[1],
                    remainingRepeats,
                    tweenPingPong[1]);

                tweenMaxGaps[1] = savedGapCap;
            }
        }

        return currentValues[1];
    }

    /**
     * Ticks a channel, repaints and then sleeps, so the loading bar of state 0 is drawn after each
     * resource; returns the channel value.
     */
    private static int tickWithDelay(int channel, int delayMs)
    {
        int value = tickTween(channel);
        repaintAndWait();

        if (delayMs > 0)
        {
            throttle(delayMs);
        }

        return value;
    }

    /**
     * Makes the channel end on its next tick with no repeat, since repeats are set to 0 and tweenForceFinish
     * forces completion.
     */
    private static void finishTween(int channel)
    {
        tweenTickCounts[channel]++;
        tweenRepeatsLeft[channel] = 0;
        tweenForceFinish[channel] = true;

        // In frame mode the tick counter is set one short of the frame count, and with the forced
        // finish the channel ends on its next tick; time mode marks the whole duration as elapsed.
        if (tweenFrameCounts[channel] > 0)
        {
            elapsedTimes[channel] = (int)(System.currentTimeMillis() - tweenStartTimes[channel]);

            if (elapsedTimes[channel] > 60000)
            {
                elapsedTimes[channel] -= 60000;
                tweenStartTimes[channel] += 60000;
            }

            tweenTickCounts[channel] = tweenFrameCounts[channel] - 1;
        }
        else
        {
            elapsedTimes[channel] = tweenDurations[channel];
        }

    }

    /**
     * Replaces every curve; each must be set with setKeyFrames before interpolateKeyFrame reads
     * it.
     */
    private static void allocateKeyFrames(int count)
    {
        keyFrameTimes = new int[count][];
        keyFrameValues = new int[count][];
    }

    private static void setKeyFrames(int animIndex, int[] timeFrames, int[] values)
    {
        keyFrameTimes[animIndex] = timeFrames;
        keyFrameValues[animIndex] = values;
    }

    /**
     * Piecewise linear lookup on curve animIndex, with times ascending and values held flat
     * outside the first and last samples. Example: times {0, 100, 200} and values {0, 50, 200} at
     * time 150 start at idx 1, whose span (100, 200] holds 150, and give 50 + 50 × 150 / 100 =
     * 125.
     */
    private static int interpolateKeyFrame(int animIndex, int time)
    {
        int length = keyFrameTimes[animIndex].length < keyFrameValues[animIndex].length
            ? keyFrameTimes[animIndex].length
            : keyFrameValues[animIndex].length;

        if (time <= keyFrameTimes[animIndex][0])
        {
            return keyFrameValues[animIndex][0];
        }

        if (time >= keyFrameTimes[animIndex][length - 1])
        {
            return keyFrameValues[animIndex][length - 1];
        }

        // The search starts halfway and halves its step down to 1, stopping at the idx whose span
        // (times[idx], times[idx + 1]] holds time.
        int idx = (length - 1) >> 1;
        int searchStep = idx;

        while (keyFrameTimes[animIndex][idx] >= time
            || keyFrameTimes[animIndex][idx + 1] < time)
        {
            if (searchStep > 1)
            {
                searchStep >>= 1;
            }

            if (keyFrameTimes[animIndex][idx] < time)
            {
                idx += searchStep;
            }
            else
            {
                idx -= searchStep;
            }
        }

        // The division rounds toward zero, as all int division here does.
        return keyFrameValues[animIndex][idx]
            + ((time - keyFrameTimes[animIndex][idx])
                * (keyFrameValues[animIndex][idx + 1] - keyFrameValues[animIndex][idx]))
              / (keyFrameTimes[animIndex][idx + 1] - keyFrameTimes[animIndex][idx]);
    }

    /**
     * Draws a vector shape stream with its anchor placed at (originX, originY); a null stream
     * draws nothing.
     */
    private static void drawShapes(int[] stream, int originX, int originY)
    {      
        if (stream == null)
        {
            return;
        }

        Graphics g = graphics;
        final int start = 0;
        final int end = stream.length;
        int idx = start;

        int fillColor = 0;
        int anchorX = 0;
        int anchorY = 0;

        while (idx < end)
        {
            int type = stream[idx++];

            // A type 0 record is three ints, the type and a new anchor that later shapes are
            // offset by.
            if (type == 0)
            {
                anchorX = stream[idx++];
                anchorY = stream[idx++];
                continue;
            }

            // Any other record is seven ints: type, outline colour, fill colour, x, y, width and
            // height; types other than 1 and 3 are read and skipped.
            int outlineColor = stream[idx++];
            fillColor = stream[idx++];

            int x = originX - anchorX + stream[idx++];
            int y = originY - anchorY + stream[idx++];
            int w = stream[idx++];
            int h = stream[idx++];

            // Type mapping:
            // 1 = fill + outline rect
            // 3 = fill + outline ellipse
            // A colour of 0xFFFF00FF means "not drawn".
            switch (type)
            {
                case 1:
                    if (fillColor != 0xFFFF00FF)
                    {
                        g.setColor(fillColor);
                        g.fillRect(x, y, w, h);
                    }
                    if (outlineColor != 0xFFFF00FF)
                    {
                        g.setColor(outlineColor);
                        g.drawRect(x, y, w, h);
                    }
                    break;

                case 3:
                    if (fillColor != 0xFFFF00FF)
                    {
                        g.setColor(fillColor);
                        g.fillArc(x, y, w, h, 0, 360);
                    }
                    if (outlineColor != 0xFFFF00FF)
                    {
                        g.setColor(outlineColor);
                        g.drawArc(x, y, w, h, 0, 360);
                    }
                    break;
            }
        }
    }

    /**
     * Chooses a title and a help line by eventIndex. A negative eventIndex shows no title and picks the
     * help line from state.
     */
    private static void showStatusMessage()
    {
        int titleTextId = 0;
        int helpTextId = 0;

        switch (eventIndex)
        {
            case 0:
                titleTextId = 37;
                helpTextId = 41;
                break;

            case 1:
                titleTextId = 36;
                helpTextId = 39;
                break;

            case 2:
                titleTextId = 38;
                helpTextId = 42;
                break;

            default:
                switch (state)
                {
                    case 9:
                        helpTextId = 39;
                        break;

                    case 19:
                        helpTextId = 41;
                        break;

                    case 26:
                        helpTextId = 42;
                        break;

                    default:
                        break;
                }
                break;
        }

        int displayedId = titleTextId;

        if (eventIndex >= 0)
        {
            // With several players, the title is followed by the current player's name.
            if (playerCount > 1)
            {
                TextMenu.clearBuffer();
                TextMenu.appendString(titleTextId, false);
                TextMenu.outputBuffer.append(":\\");
                TextMenu.appendChars(playerNames[playerIndex], false);
                // -2 makes runScreen show the text built in outputBuffer, as in the other
                // runScreen(-2, ...) calls here.
                displayedId = -2;
            }

            // The title stays up to 30 seconds with one style value; the help line below uses
            // another.
            TextMenu.runScreen(displayedId, 30000, -1996488704);
        }

        if (showHelp)
        {
            TextMenu.runScreen(helpTextId, 30000, -2013265920);
        }
    }

    /**
     * Player menu: a 2 to 4 player slider, four name entries and a start entry. Returns false when
     * the player goes back, and true once a session has been requested, which ends the main menu
     * loop in state 7.
     */
    private static final boolean runMainMenu()
    {
        // highlightedId keeps the last choice so it is highlighted again each time the menu is
        // rebuilt.
        int highlightedId = 24;
        int selection = 14;

        // Keeps playerCount inside the slider's 2 to 4 range.
        if (playerCount == 1)
        {
            playerCount = 2;
        }

        while (selection == 14)
        {
            TextMenu.initMenu(0);
            TextMenu.setLabel(TextMenu.getString(26));

            TextMenu.addSliderItem(
                24,
                TextMenu.getString(24),
                2,
                4,
                playerCount,
                0,
                true,
                highlightedId == 24);

            // Ids -1 to -4 map to playerNames 0 to 3 through -id - 1.
            TextMenu.addItem(-1, playerNames[0], highlightedId == -1);
            TextMenu.addItem(-2, playerNames[1], highlightedId == -2);
            TextMenu.addItem(-3, playerNames[2], highlightedId == -3);
            TextMenu.addItem(-4, playerNames[3], highlightedId == -4);
            updateMenuFlags();

            TextMenu.addItem(25, TextMenu.getString(25), highlightedId == 25);
            TextMenu.addItem(14, TextMenu.getString(14), false);

            highlightedId = selection = TextMenu.runMenu(14);

            switch (selection)
            {
                case 14:
                    saveSettings();
                    return false;

                case 20:
                    runMainMenu();
                    continue;

                case 25:
                    // Asks for confirmation only when there is saved progress.
                    if (!TextMenu.hasRecord("game") && pausedState == -1
                        || TextMenu.runChoice(TextMenu.getString(44), null) == 0)
                    {
                        // Starting here drops any paused or stored game and requests state 32,
                        // which begins a session for playerCount players.
                        pausedState = -1;
                        deleteSave();
                        saveSettings();
                        setSoundState(1);
                        requestState(32, false);
                        continue;
                    }
                    selection = 14;
                    continue;

                default:
                    // Example: id -3 edits playerNames[2]. Names are limited to 10 characters.
                    int labelIndex = -selection - 1;
                    playerNames[labelIndex] = TextMenu.runTextInput(
                        TextMenu.getString(23),
                        TextMenu.getString(0),
                        playerNames[labelIndex],
                        10);

                    saveSettings();
                    selection = 14;
                    continue;
            }
        }

        return true;
    }

    private static void updateMenuFlags()
    {
        // Only the first playerCount name entries are editable; name 1 is always enabled.
        TextMenu.setItemEnabled(-2, playerCount >= 2);
        TextMenu.setItemEnabled(-3, playerCount >= 3);
        TextMenu.setItemEnabled(-4, playerCount >= 4);
    }

    /**
     * Options menu with switches for music, effects and help, a clear-scores entry and back; it is
     * rebuilt until runMenu returns a negative id.
     */
    private static void resetHighScores()
    {
        int menuOption = 0;

        while (menuOption >= 0)
        {
            TextMenu.initMenu(0);
            TextMenu.setLabel(TextMenu.getString(29));
            // The fourth argument matches the flag numbers handled by setFlag and isFlagSet: 2
            // music, 1 effects, 3 help.
            TextMenu.addToggleItem(31, TextMenu.getString(31), false, 2, false);
            TextMenu.addToggleItem(33, TextMenu.getString(33), false, 1, false);
            TextMenu.addToggleItem(30, TextMenu.getString(30), false, 3, false);
            TextMenu.addItem(32, TextMenu.getString(32), menuOption == 32);
            TextMenu.addItem(-1, TextMenu.getString(14), false);

            menuOption = TextMenu.runMenu(-1);
            if (menuOption == 32)
            {
                if (TextMenu.runChoice(TextMenu.getString(45), null) == 0)
                {
                    saveSettings();

                    try
                    {
                        // The open store is closed before topten is deleted; loadScores then finds
                        // no record, writes the default table and saves the settings.
                        TextMenu.closeStore(TextMenu.recordStore);
                        RecordStore.deleteRecordStore("topten");
                        loadScores();
                        decayingSetting = 0;
                        saveSettings();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        saveSettings();
    }

    /**
     * Result 1 seen while in state 1 returns to the previous state and raises pauseRequested. All
     * other results leave state unchanged.
     */
    private static void handleStateChange(int result)
    {
        int current = state;

        switch (result)
        {
            case 0:
                break;

            case 1:
                if (current == 1)
                {
                    state = prevState;
                    pauseRequested = true;
                }
                break;

            default:
                break;
        }
    }

    private static void setPaused(boolean pause) {
        if (pause) {
            stopAllSounds();
            // Only the first pause records pauseStartTime, so a second pause does not reset the start of
            // the pause. The extra 50 makes the shift on resume 50 ms shorter than the time since
            // currentTime.
            if (pauseStartTime == -1L && pausedState == -1) {
                pauseStartTime = currentTime + 50L;
                return;
            }
        } else {
            if (pauseStartTime != -1L) {
                // Timers are shifted forward by the length of the pause, so timed animations and
                // the stage clock carry on where they stopped. A negative gap leaves the timers alone
                // and skips resuming the sound.
                long timeAdjustment = System.currentTimeMillis() - pauseStartTime;
                pauseStartTime = -1L;
                if (timeAdjustment < 0L) {
                    return;
                }
                if (tweenStartTimes != null) {
                    for (int i = 0; i < tweenStartTimes.length; i++) {
                        tweenStartTimes[i] += timeAdjustment;
                    }
                }
                stageStartTime += timeAdjustment;
            }
            int sound;
            // playingMusicId is cleared first because playSound ignores a request for the id that is
            // already current. Music resumes only when musicOn is set.
            if ((sound = playingMusicId) != -1 && musicOn) {
                playingMusicId = -1;
                playSound(sound);
            }
        }
    }

    /**
     * Draws the frame for the current state. Play states call drawScene(Graphics) for the layers
     * and add their gauge on top, loading states draw bands and a progress line, and state 6 draws
     * another state under the transition grid.
     */
    private static void drawScene()
    {
        Graphics g = graphics;
        switch (state) {
        case 0:
            // The tween arrays exist only once state 0 starts, so paints before that draw nothing.
            if (screenWidth != 0 && tweenTickCounts != null) {
                Graphics gfx = graphics;
                int bandHeight = screenHeight / 3;
                graphics.setColor(8695229);
                gfx.fillRect(0, 0, screenWidth, bandHeight);
                graphics.setColor(6526125);
                gfx.fillRect(0, bandHeight, screenWidth, bandHeight);
                graphics.setColor(5409948);
                gfx.fillRect(0, bandHeight << 1, screenWidth, bandHeight);
                int loadTenths;
                if ((loadTenths = tweenTickCounts[1]) >= 0) {
                    int progressX = screenWidth >> 2;
                    int progressY = screenHeight >> 1;
                    int progressWidth = screenWidth >> 1;
                    int progressHeight = screenHeight >> 4;
                    gfx.setColor(-1);
                    gfx.fillRect(progressX - 2, progressY - 2, progressWidth + 3, progressHeight + 3);
                    gfx.setColor(-16777216);
                    gfx.drawRect(progressX - 2, progressY - 2, progressWidth + 3, progressHeight + 3);
                    Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    gfx.setFont(labelFont);
                    // tweenTickCounts[1] counts tenths, so 7 prints "70%" and fills 7/10 of the bar.
                    String percentText = new StringBuffer().append(loadTenths).append("0%").toString();
                    gfx.setColor(-16777216);
                    gfx.drawString(percentText, progressX + (progressWidth - labelFont.stringWidth(percentText) >> 1), progressY - labelFont.getHeight() - 8, Graphics.TOP | Graphics.LEFT);
                    gfx.fillRect(progressX, progressY, loadTenths * progressWidth / 10, progressHeight);
                }
                return;
            }
            break;
        case 1:
        case 3: {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(2129879);
            g.fillRect(0, 0, screenWidth, screenHeight);
            char[] help = TextMenu.getString(57);
            int textWidth = TextMenu.measureChars(0, help, 0, help.length);
            int textHeight = TextMenu.getFontGap(0);
            int cx = screenWidth >> 1;
            int cy = screenHeight >> 1;
            int menuType = TextMenu.menuType;
            // menuType is set to 0 for the call so drawBubble uses its cloud style with no tail,
            // then put back.
            TextMenu.menuType = 0;
            drawBubble(g, 0, -1, cx - (textWidth >> 1) - 10, cy - (textHeight >> 1) - 10, textWidth + 20, textHeight + 20);
            TextMenu.menuType = menuType;
            TextMenu.setFontColor(0, -16777216);
            TextMenu.drawChars(0, help, 0, help.length, cx - (textWidth >> 1), cy - (textHeight >> 1));
            return;
        }
        case 5:
            g.setColor(backgroundFillColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (backdropImage != null) {
                g.drawImage(backdropImage, screenWidth - backdropWidth >> 1, screenHeight - backdropHeight >> 1, Graphics.TOP | Graphics.LEFT);
                return;
            }
            break;
        case 6:
            // Screen transition: the target state is drawn underneath a growing or shrinking grid of black squares
            if (!transitionsDisabled) {
                Graphics gfx = graphics;
                int savedState = state;
                // state is switched to the target so the nested drawScene calls draw it; the real
                // state returns at the end.
                state = transitionState;
                transition: {
                    if (!transitionStarted) {
                        transitionStarted = true;
                        switch (transitionType) {
                            case 1:
                            case 2:
                                // Tween 8 runs from 0 to 20 for type 1 and from 20 to 0 for type
                                // 2; any other type sets tweenFinished[8] at once, so the target is
                                // shown with no grid.
                                startTween(8, transitionType == 2 ? 0 : 20, transitionType == 2 ? 20 : 0, 500, -1, 0, false);
                                break;
                            default:
                                tweenFinished[8] = true;
                                break transition;
                        }
                    }
                    transitionFilled = false;
                    switch (transitionType) {
                        case 2:
                            transitionFilled = true;
                            // fall through
                        case 1: {
                            drawScene();
                            TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                            gfx.setColor(-16777216);
                            // Worked example for a 176 pixel wide screen: cellSize 32, cols
                            // ceil(176/32) = 6, cellWidth ceil(176/6) = 30, and gridOffsetX (176 - 180 + 30)
                            // >> 1 = 13, so the cells are centred on the screen.
                            int cellSize = 32 * screenWidth / 176;
                            int cols = (screenWidth + cellSize - 1) / cellSize;
                            int rows = (screenHeight + cellSize - 1) / cellSize;
                            int cellWidth = (screenWidth + cols - 1) / cols;
                            int cellHeight = (screenHeight + rows - 1) / rows;
                            int gridOffsetX = screenWidth - cols * cellWidth + cellWidth >> 1;
                            int gridOffsetY = screenHeight - rows * cellHeight + cellHeight >> 1;
                            // A value of 20 fills each cell and 0 leaves it empty. tickTween here
                            // advances the transition once per paint, and that is what ends the
                            // wait loop in pauseGame.
                            int squareWidth = cellWidth * currentValues[8] / 20;
                            int squareHeight = cellHeight * currentValues[8] / 20;
                            tickTween(8);
                            for (int i = 0; i < cols; i++) {
                                for (int j = 0; j < rows; j++) {
                                    gfx.fillRect(i * cellWidth - (squareWidth >> 1) + gridOffsetX, j * cellHeight - (squareHeight >> 1) + gridOffsetY, squareWidth, squareHeight);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // After tweenFinished[8] is set, type 2 ends on a full black screen and type 1
                    // redraws the target over the grid.
                    if (tweenFinished[8]) {
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        if (transitionFilled) {
                            gfx.fillRect(0, 0, screenWidth, screenHeight);
                        } else {
                            drawScene();
                        }
                    }
                }
                state = savedState;
            }
            return;
        case 8:
        case 18:
        case 25: {
            Graphics gfx = graphics;
            int bandHeight = screenHeight / 3;
            graphics.setColor(bandColors[0]);
            gfx.fillRect(0, 0, screenWidth, bandHeight);
            graphics.setColor(bandColors[1]);
            gfx.fillRect(0, bandHeight, screenWidth, bandHeight);
            graphics.setColor(bandColors[2]);
            gfx.fillRect(0, bandHeight << 1, screenWidth, bandHeight);
            graphics.setColor(-1);
            // tweenEndValues[1] must not be zero. The line grows down the screen as tweenTickCounts[1] approaches
            // tweenEndValues[1].
            int lineLength = tweenTickCounts[1] * screenHeight / tweenEndValues[1];
            gfx.fillRect(screenWidth >> 1, 0, 1, lineLength);
            gfx.drawImage(loadingMarkerImage, screenWidth - loadingMarkerImage.getWidth() >> 1, lineLength - (loadingMarkerImage.getWidth() >> 1), Graphics.TOP | Graphics.LEFT);
            return;
        }
        case 9:
        case 19:
        case 26:
            drawScene(graphics);
            return;
        case 10:
        case 11: {
            Graphics gfx;
            drawScene(gfx = graphics);
            // State 10 is the countdown before the gauge, during which the rings flash and show
            // the digit 5; state 11 is the gauge itself.
            boolean showTimer = state == 10;
            boolean blink = false;
            if (showTimer) {
                blink = currentValues[1] % 60 < 30;
                int ringColor = blink ? -1 : 16711935;
                ringColors[3] = ringColor;
                ringColors[2] = ringColor;
                ringColors[1] = ringColor;
                ringColors[0] = ringColor;
            }
            Image ring = sprites[1];
            Image needle = sprites[2];
            // The four rings are drawn clockwise from the upper right around (cx, cy), each moved
            // by dialRadius × cos 45° on both axes.
            int ringHalf = ring.getWidth() >> 1;
            int needleHalf = needle.getWidth() >> 1;
            int radius = ringHalf - 2;
            int diameter = radius << 1;
            int dialSize = (getObjectValue(2, 9) >> 4 << 5) + ringHalf;
            int digitHalfW = TextMenu.measureChar(0, '5', false) >> 1;
            int digitHalfH = TextMenu.getFontGap(0) >> 1;
            int dialRadius = dialSize >> 1;
            int offset = dialRadius * TextMenu.cosDeg(45) >> 8;
            int cx = getObjectValue(3, 4) + getObjectValue(2, 4) >> 1;
            int cy = getObjectValue(3, 5) - (getObjectValue(3, 9) >> 4 << 3);
            // 16711935 marks a ring without a colored fill
            if (ringColors[0] != 16711935) {
                gfx.setColor(ringColors[0]);
                gfx.fillArc(cx - radius + offset, cy - radius - offset, diameter, diameter, 0, 360);
            }
            gfx.drawImage(ring, cx - ringHalf + offset, cy - ringHalf - offset, Graphics.TOP | Graphics.LEFT);
            if (blink) {
                TextMenu.drawNumber(0, 5, 1, cx + offset - digitHalfW, cy - offset - digitHalfH, false, false);
            }
            if (ringColors[1] != 16711935) {
                gfx.setColor(ringColors[1]);
                gfx.fillArc(cx - radius + offset, cy - radius + offset, diameter, diameter, 0, 360);
            }
            gfx.drawImage(ring, cx - ringHalf + offset, cy - ringHalf + offset, Graphics.TOP | Graphics.LEFT);
            if (blink) {
                TextMenu.drawNumber(0, 5, 1, cx + offset - digitHalfW, cy + offset - digitHalfH, false, false);
            }
            if (ringColors[2] != 16711935) {
                gfx.setColor(ringColors[2]);
                gfx.fillArc(cx - radius - offset, cy - radius + offset, diameter, diameter, 0, 360);
            }
            gfx.drawImage(ring, cx - ringHalf - offset, cy - ringHalf + offset, Graphics.TOP | Graphics.LEFT);
            if (blink) {
                TextMenu.drawNumber(0, 5, 1, cx - offset - digitHalfW, cy + offset - digitHalfH, false, false);
            }
            if (ringColors[3] != 16711935) {
                gfx.setColor(ringColors[3]);
                gfx.fillArc(cx - radius - offset, cy - radius - offset, diameter, diameter, 0, 360);
            }
            gfx.drawImage(ring, cx - ringHalf - offset, cy - ringHalf - offset, Graphics.TOP | Graphics.LEFT);
            if (blink) {
                TextMenu.drawNumber(0, 5, 1, cx - offset - digitHalfW, cy - offset - digitHalfH, false, false);
            }
            if (showTimer) {
                int boxHeight = 2 * TextMenu.getFontGap(0) + 5;
                int boxTop = (15 * screenHeight >> 4) - boxHeight;
                gfx.setColor(-1);
                gfx.fillRect(0, boxTop, screenWidth, boxHeight);
                gfx.setColor(-16777216);
                gfx.drawLine(0, boxTop, screenWidth, boxTop);
                gfx.drawLine(0, boxTop + boxHeight, screenWidth, boxTop + boxHeight);
                char[] options = TextMenu.getString(4);
                TextMenu.drawChars(0, options, 0, options.length, screenWidth - TextMenu.measureChars(0, options, 0, options.length) >> 1, boxTop + 2);
                int fontGap = TextMenu.getFontGap(0);
                int gaugeY = boxTop + (fontGap + 3);
                gfx.setColor(5409948);
                // The bar shrinks as tween 1 runs from 0 to 359 over three seconds.
                gfx.fillRect(screenWidth >> 2, gaugeY, (359 - tickTween(1)) * (screenWidth >> 1) / 359, fontGap);
                gfx.setColor(-16777216);
                gfx.drawRect(screenWidth >> 2, gaugeY, screenWidth >> 1, fontGap);
            }
            if (showTimer) {
                // During the countdown the needle stays at angle 0.
                gaugeReading = 0;
            }
            // The needle moves on a circle of dialRadius around (cx, cy), at gaugeReading degrees
            // counter-clockwise from the right, with 256 standing for 1 in the cosine and sine.
            gfx.drawImage(needle, cx - needleHalf + (dialRadius * TextMenu.cosDeg(gaugeReading) >> 8), cy - needleHalf - (dialRadius * TextMenu.sinDeg(gaugeReading) >> 8), Graphics.TOP | Graphics.LEFT);
            return;
        }
        case 12:
        case 13: {
            Graphics gfx;
            drawScene(gfx = graphics);
            int width = sprites[0].getWidth();
            // gaugeReading runs from 0 to 1536 and maps onto the 67 pixel bar; for example, 768 gives
            // 33. State 13 uncovers the first filled pixels, while state 12 keeps the bar fully
            // covered.
            int filled = gaugeReading * 67 / 1536;
            gfx.drawImage(sprites[0], screenWidth - width >> 1, 5, Graphics.TOP | Graphics.LEFT);
            gfx.setColor(-16776961);
            gfx.fillRect((screenWidth - width >> 1) + 6, 16, 67, 10);
            if (state != 12 && width > 0) {
                gfx.drawImage(sprites[0], screenWidth - width >> 1, 5, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(-16776961);
                gfx.fillRect((screenWidth - width >> 1) + filled + 6, 16, 67 - filled, 10);
            }
            return;
        }
        case 14:
        case 16:
            drawScene(graphics);
            return;
        case 20: {
            Graphics gfx = graphics;
            drawScene(graphics);
            int scaleWidth = sprites[0].getWidth();
            int scaleHeight = 7 * sprites[0].getHeight() / 8;
            int markerHalfSize = sprites[1].getWidth() >> 1;
            gfx.drawImage(sprites[0], 5, 5, Graphics.TOP | Graphics.LEFT);
            // gaugeReading from 0 to 90 moves the marker from 7/8 of the sprite height up to its top.
            int markerTop = scaleHeight - gaugeReading * scaleHeight / 90 - markerHalfSize;
            gfx.drawImage(sprites[1], scaleWidth + 5, markerTop + 5, Graphics.TOP | Graphics.LEFT);
            return;
        }
        case 21:
            drawDial();
            return;
        case 22:
        case 23:
        case 24:
            drawScene(graphics);
            return;
        case 27: {
            Graphics gfx;
            drawScene(gfx = graphics);
            // The default of -1, and also 0, hide the pointer; imageHalfWidth centres the image on
            // the point.
            if (pointerX > 0 && pointerImage != null) {
                gfx.drawImage(pointerImage, pointerX - imageHalfWidth, pointerY - imageHalfWidth, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        case 28: {
            Graphics gfx;
            drawScene(gfx = graphics);
            int boxHeight = 2 * TextMenu.getFontGap(0) + 5;
            int boxTop = (15 * screenHeight >> 4) - boxHeight;
            gfx.setColor(-1);
            gfx.fillRect(0, boxTop, screenWidth, boxHeight);
            gfx.setColor(-16777216);
            gfx.drawLine(0, boxTop, screenWidth, boxTop);
            gfx.drawLine(0, boxTop + boxHeight, screenWidth, boxTop + boxHeight);
            char[] options = TextMenu.getString(4);
            TextMenu.drawChars(0, options, 0, options.length, screenWidth - TextMenu.measureChars(0, options, 0, options.length) >> 1, boxTop + 2);
            int fontGap = TextMenu.getFontGap(0);
            int gaugeY = boxTop + (fontGap + 3);
            gfx.setColor(5409948);
            // Tween 1 runs from 100 to 0 in state 28, so the bar empties while the wait lasts.
            gfx.fillRect(screenWidth >> 2, gaugeY, tickTween(1) * (screenWidth >> 1) / 100, fontGap);
            gfx.setColor(-16777216);
            gfx.drawRect(screenWidth >> 2, gaugeY, screenWidth >> 1, fontGap);
            return;
        }
        case 31:
            drawScene(graphics);
            break;
        default:
            break;
        }
    }

    /**
     * Keeps the /sfx.bin samples whose bits are set in mask. Example: mask 8207 sets bits 0 to 3
     * and 13, so samples 0-3 and 13 stay in memory; mask 0 frees them all.
     */
    private static void loadSounds(int mask) {
        TextMenu.openResourceFile("/sfx.bin");
        effectSamples = new byte[17][];
        for (int i = 0, bit = 1; i < 17; i++, bit <<= 1) {
            if ((mask & bit) != 0) {
                effectSamples[i] = TextMenu.readResourceBytes("/sfx.bin", i);
            } else {
                effectSamples[i] = null;
            }
        }

        TextMenu.closeResourceFile();
        TextMenu.collectGarbage();
    }

    /**
     * Plays a sound id through soundDescriptors; ids from 17 up are music, lower ids effects. A
     * sound that may play first stops both players, since only one of each kind is kept.
     */
    private static void playSound(int soundID) {
        // Ids from 17 up are tracked in playingMusicId, so asking again for the same music does
        // nothing. Any lower id clears the tracking.
        if (soundID >= 17) {
            if (soundID == playingMusicId) {
                return;
            }
            playingMusicId = soundID;
        } else {
            playingMusicId = -1;
        }

        int soundEntry;
        if (soundID == -1 || (soundEntry = soundDescriptors[soundID]) == -1) {
            return;
        }

        try {
            // Music needs musicActive and sound effects need effectsActive; if the needed flag is
            // clear, nothing is stopped or loaded.
            if ((soundEntry & 0x80000000) == 0) {
                if (!effectsActive) {
                    return;
                }
            } else if (!musicActive) {
                return;
            }
            stopAllSounds();

            byte[] sampledata;
            int index = soundEntry & 0xFF;
            // Music comes from a MIDI resource named by the low byte minus 17, so a low byte of 17
            // reads /0.mid.
            if ((soundEntry & 0x80000000) != 0) {
                sampledata = TextMenu.readResourceBytes(new StringBuffer().append("/").append((index - 17)).append(".mid").toString(), -1);
            } else {
                // Effects use the sample preloaded by loadSounds when there is one, otherwise they
                // read it from /sfx.bin.
                sampledata = effectSamples == null || effectSamples[index] == null ? TextMenu.readResourceBytes("/sfx.bin", index) : effectSamples[index];
            }
            if (sampledata == null) {
                return;
            }
            playSound(soundEntry, sampledata);

            // Only descriptors with bit 0x1000 are started; music then loops without end.
            if ((soundEntry & 0x1000) != 0) {
                Player player;
                if ((soundEntry & 0x80000000) != 0) {
                    player = musicPlayer;
                    player.setLoopCount(-1);
                } else {
                    player = sfxPlayer;
                }
                player.setMediaTime(0L);
                player.start();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Mode 0, used in menus, plays music when musicOn and otherwise allows effects; mode 1, used
     * when play starts, allows effects and stops any music when soundEffectsOn, otherwise keeps
     * music allowed.
     */
    private static void setSoundState(int soundMode) {
        // appliedSoundState holds the last sound state, so repeated calls with the same value do nothing.
        // It starts at -1, so the first call always applies. Values other than 0 and 1 are only
        // recorded.
        if (appliedSoundState != soundMode) {
            appliedSoundState = soundMode;
            switch (soundMode) {
                case 0:
                    musicActive = musicOn;
                    if (musicOn) {
                        effectsActive = false;
                        playSound(17);
                    } else {
                        effectsActive = soundEffectsOn;
                    }
                    break;
                case 1:
                    effectsActive = soundEffectsOn;
                    if (soundEffectsOn) {
                        musicActive = false;
                        if (playingMusicId >= 0) {
                            stopSound(true);
                        }
                        playingMusicId = -1;
                    } else {
                        musicActive = musicOn;
                    }
                    break;
            }
        }
    }

    /**
     * Starts loading the /o.bin entries whose bits are set and returns their count; loadNextImage
     * then loads one per call. Example: mask 21 sets bits 0, 2 and 4, giving 3, one per load step
     * of state 30.
     */
    private static int loadImages(int mask) {
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                icons[i] = null;
            }
            // The old icons are dropped and collected first, so their memory can be reclaimed
            // before the new images load.
            System.gc();
        }
        icons = new Image[16];

        for (int i = 0; i < 16; i++) {
            icons[i] = null;
        }
        iconHeights = new int[16];
        iconWidths = new int[16];

        pendingImageMask = mask;
        nextImageIndex = 0;

        int count = 0;
        while (mask != 0) {
            if ((mask & 0x01) != 0) {
                count++;
            }
            mask >>>= 1;
        }

        TextMenu.openResourceFile("/o.bin");
        return count;
    }

    /**
     * Handles the next set bit per call, so a loading state can spread the work over frames. Once
     * the mask is empty, a call runs the index to 16 and returns true at once, which is why the
     * loading states can call it a fixed number of times.
     */
    private static boolean loadNextImage() {
        while ((pendingImageMask & (1 << nextImageIndex)) == 0 && nextImageIndex < 16) {
            nextImageIndex++;
        }
        if (nextImageIndex >= 16) {
            return true;
        }

        int tableIndex = -1;
        // Entries 2, 3 and 7 are int tables stored in shapeTables[2], shapeTables[0] and shapeTables[1];
        // every other entry is an image.
        switch (nextImageIndex) {
            case 2:
                tableIndex = 2;
                break;
            case 3:
                tableIndex = 0;
                break;
            case 7:
                tableIndex = 1;
                break;
        }
        if (tableIndex != -1) {
            shapeTables[tableIndex] = (int[]) TextMenu.readArray(TextMenu.openResourceStream("/o.bin", nextImageIndex), 4, 4);
        } else {
            if (icons[nextImageIndex] == null) {
                try {
                    icons[nextImageIndex] = TextMenu.loadImage("/o.bin", nextImageIndex, 0, 0);
                    iconWidths[nextImageIndex] = icons[nextImageIndex].getWidth();
                    iconHeights[nextImageIndex] = icons[nextImageIndex].getHeight();
                } catch (Exception e) {
                    icons[nextImageIndex] = null;
                    iconWidths[nextImageIndex] = 0;
                    iconHeights[nextImageIndex] = 0;
                }
            }
        }

        pendingImageMask &= ~(1 << nextImageIndex);
        nextImageIndex++;

        // Returns true once every requested bit has been handled. With mask 0b1100, the first call
        // loads shapeTables[2] and returns false, and the second loads shapeTables[0] and returns
        // true.
        return pendingImageMask == 0;
    }

    /**
     * Ends an event: stores the result title, two label ids and two scores for state 31, fades out
     * to a black screen and requests the results scene in state 30.
     */
    private static void startTransition(int titleTextId, int firstResultTextId, int secondResultTextId, int firstScore, int secondScore) {
        resultTitleTextId = titleTextId;
        firstResultLabelId = firstResultTextId;
        secondResultLabelId = secondResultTextId;
        firstResultScore = firstScore;
        secondResultScore = secondScore;
        resultStep = 0;
        // pauseGame is given the state from before the switch to 5; case 5 then draws on the black
        // backgroundFillColor set here.
        pauseGame(2, state);
        backgroundFillColor = -16777216;
        state = 5;
        requestState(30, false);
    }

    public static final Image toImage(Image image) {
        return image;
    }

    /**
     * Wraps text into textLayout for TextMenu and places its box. Style 1 may fill nearly the
     * whole screen, 0 and 3 half its height, and 2 half its width as well when flag 0x20000 is
     * set; messageFlags then becomes menuType, which layoutMessage and paint read.
     */
    public static final void setMessage(char[] text, int style, int messageFlags) {
        TextMenu.messageText = text;
        // With null text, only textLayout is cleared; menuType and the layout are left as they
        // were.
        if (text == null) {
            textLayout = null;
            return;
        }

        switch (style) {
            case 1:
                textLayout = TextMenu.wrapText(text, (char) 0, screenWidth - 20, screenHeight - 25, 0, 2, true);
                break;

            case 0:
                textLayout = TextMenu.wrapText(text, (char) 0, screenWidth - 20, screenHeight >> 1, 0, 2, true);
                pageReadTime = textLayout[14];
                break;

            case 2:
                if ((messageFlags & 0x20000) != 0) {
                    textLayout = TextMenu.wrapText(text, (char) 0, (screenWidth >> 1) - 20, screenHeight >> 1, 0, 2, true);
                    break;
                }
            case 3:
                textLayout = TextMenu.wrapText(text, (char) 0, screenWidth - 20, screenHeight >> 1, 0, 2, true);
                break;
        }

        pageReadTime = textLayout[14];
        TextMenu.menuType = messageFlags;
        layoutMessage(style);
    }

    /**
     * Bits 16 to 19 of menuType (mask 983040) choose where a style 2 box goes: 0x20000 top left at
     * the text width, 0x40000 top at nearly full width, 0 bottom at nearly full width, and any
     * other value centred at the top with room for two arrows.
     */
    private static void layoutMessage(int style) {
        switch (style) {
            default:
                break;

            case 2:
                switch (TextMenu.menuType & 983040) {
                    case 131072:
                        dialogHeight = textLayout[7];
                        dialogWidth = textLayout[5];
                        dialogX = 10;
                        dialogY = 10;
                        break;

                    case 262144:
                        dialogHeight = textLayout[7];
                        dialogWidth = screenWidth - 30;
                        dialogY = 15;
                        dialogX = 15;
                        break;

                    case 0:
                        dialogHeight = textLayout[7];
                        dialogWidth = screenWidth - 30;
                        dialogX = 15;
                        // dialogHeight is the box height and dialogY its top, so the box sits 15
                        // pixels above the bottom. For example, a height of 208 and a box of 60
                        // gives 133.
                        dialogY = screenHeight - dialogHeight - 15;
                        break;

                    default:
                        dialogHeight = textLayout[7] + 2 * (arrowImage == null ? 0 : arrowImage.getHeight());
                        dialogWidth = textLayout[5];
                        dialogX = screenWidth - dialogWidth >> 1;
                        dialogY = 10;
                        break;
                }
                break;

            case 3:
                // The box is three font gaps taller than the text, 20 pixels narrower than the
                // screen, centred across and 10 pixels above the bottom. A 176 wide screen gives
                // width 156 and dialogX 10. Other styles keep the previous values.
                dialogHeight = textLayout[8] + 3 * TextMenu.getFontGap(0);
                dialogWidth = screenWidth - 20;
                dialogX = screenWidth - dialogWidth >> 1;
                dialogY = screenHeight - dialogHeight - 10;
                break;
        }

    }

	/**
	 * Called while a message screen runs. Mode 0 turns pages by time, letting keys 1 and 3 move
	 * back or forward when menuType is 3; mode 2 turns pages on key presses or a timeout and
	 * closes the screen after the last page.
	 */
	public static final void updateTimer(int elapsed, int mode)
	{
		switch (mode) {
		case 0:
		{
			timeLeft -= elapsed;
			boolean forward = true;
			// Keys 1 and 3 end the current page at once, and key 1 goes back a page instead of
			// forward.
			if ((TextMenu.menuType == 3) && ((latchedKey == 1) || (latchedKey == 3))) {
				timeLeft = 0;
				if (latchedKey == 1) {
					forward = false;
				}
				resetKeyState();
			}
			if (timeLeft <= 0) {
				if (forward) {
					TextMenu.measurePage(TextMenu.messageText, textLayout);
				} else {
					TextMenu.measurePreviousPage(TextMenu.messageText, textLayout);
				}
				// Each new page gets its own reading time from textLayout[14].
				timeLeft = textLayout[14];
				return;
			}
			break;
		}
		case 2:
		{
			// The configured soft key closes the screen without a selection.
			if (latchedKey == TextMenu.softKeyCode) {
				TextMenu.done = true;
				TextMenu.wasSelected = false;
				return;
			}
			// nothing pressed and the timeout (if any) has not run out yet
			if ((latchedKey != 9) && (latchedKey != 10) && (latchedKey != 3) && (latchedKey != 1)
					&& ((TextMenu.screenTimeout < 0) || (System.currentTimeMillis() - TextMenu.startTime <= TextMenu.screenTimeout))) {
				break;
			}
			boolean forward = latchedKey != 1;
			// Going forward from the last page closes the screen, which counts as selected only
			// for keys 9 and 10.
			if (forward && TextMenu.isLastPage(textLayout)) {
				TextMenu.done = true;
				TextMenu.wasSelected = (latchedKey == 9) || (latchedKey == 10);
			} else {
				if (forward) {
					TextMenu.measurePage(TextMenu.messageText, textLayout);
				} else {
					TextMenu.measurePreviousPage(TextMenu.messageText, textLayout);
				}
				layoutMessage(mode);
				TextMenu.startTime = System.currentTimeMillis();
				// A timeout of -1 takes the page's reading time for the page just laid out.
				if (TextMenu.screenTimeout == -1) {
					TextMenu.screenTimeout = textLayout[14];
				}
			}
			resetKeyState();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Makes paint lay the menu box out again on its next frame and forget the focus it last
	 * scrolled for.
	 */
	public static final void resetCursor()
	{
		dialogWidth = -1;
		lastFocusIndex = -1;
		maxDialogHeight = 0;
	}

	/**
	 * Sets the prompt label and restarts its side scroll, with a step of -2 pixels per frame.
	 */
	public static final void setLabels(char[] text) {
		promptLabel = text;
		labelOffsetA = -20;
		labelScrollStep = -2;
	}

	/**
	 * arrowImage holds four frames side by side; the clip shows a window one frame wide and the
	 * image is shifted left by dir frames, so dir picks the frame. Frames above 0 are centred on
	 * x, while frame 0 starts at x.
	 */
	private static void drawArrow(Graphics graphics, int dir, int x, int y) {
		if (arrowImage != null) {
			int[] savedClip = TextMenu.getClipState(graphics);
			int frameWidth = arrowImage == null ? 0 : arrowImage.getWidth() >> 2;
			if (dir > 0) x -= (frameWidth >> 1);
			TextMenu.applyClip(graphics, x, y, frameWidth, arrowImage.getHeight());
			graphics.drawImage(arrowImage, x - dir * frameWidth, y, Graphics.TOP | Graphics.LEFT);
			TextMenu.restoreClip(graphics, savedClip);
		}
	}

	/**
	 * Draws a text bubble. With the sign bit of menuType set it is a rounded box with a triangular
	 * tail, otherwise a cloud of circles with a trail of shrinking circles. The tail needs flag
	 * 0x20000000 and a bubble target, and dir picks its side: 0 top, 1 right, 2 bottom, 3 left.
	 */
	private static void drawBubble(Graphics graphics, int style, int color, int x, int y, int w, int h) {
		int dir = 0;
		boolean hasTail = false;
		if (((TextMenu.menuType & 0x20000000) != 0) && ((bubbleTargetX != -1) || (bubbleTargetY != -1))) { hasTail = true;
			int pointDx = 0; int pointDy = 0;

			if (bubbleTargetX > x + w) pointDx = bubbleTargetX - x - w;
			else if (bubbleTargetX < x) pointDx = bubbleTargetX - x;
			if (bubbleTargetY > y + h) pointDy = bubbleTargetY - y - h;
			else if (bubbleTargetY < y) pointDy = bubbleTargetY - y;
			// The side with the larger distance to the target wins; a target inside the box leaves
			// dir at 0.
			if (pointDx >= TextMenu.absValue(pointDy)) dir = 1;
			else if (-pointDx >= TextMenu.absValue(pointDy)) dir = 3;
			else if (pointDy >= TextMenu.absValue(pointDx)) dir = 2;

			// A far target to the right or below drags the box, and dialogX and dialogY with it,
			// until the target is within an eighth of the width or a sixth of the height.
			if ((TextMenu.menuType & 0x80000000) != 0)
			{
				int followThreshold = screenWidth / 8;
				if (pointDx > followThreshold) {
					x += pointDx - followThreshold;
					dialogX += pointDx - followThreshold;
				}
				followThreshold = screenHeight / 6;
				if (pointDy > followThreshold) {
					y += pointDy - followThreshold;
					dialogY += pointDy - followThreshold;
				}
			}
		}if ((TextMenu.menuType & 0x80000000) != 0) {
			graphics.setColor(color);
			x -= 10;
			y -= 10;
			w += 20;
			h += 20;
			// Corners are rounded by at most 30 pixels and by no more than two thirds of the box
			// size.
			int cornerArcWidth = TextMenu.minInt(30, w * 2 / 3);
			int cornerArcHeight = TextMenu.minInt(30, h * 2 / 3);
			graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, cornerArcWidth, cornerArcHeight);
			graphics.setColor(0);
			graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, cornerArcWidth, cornerArcHeight);
			if (hasTail) {
				int[] tailXs = null; int[] tailYs = null;
				int tailBaseX = 0; int tailBaseY = 0;
				switch (dir) { case 0:
				case 2:
					tailBaseX = bubbleTargetX;
					tailBaseY = dir == 2 ? y + h - 1 : y + 1;
					int cornerInsetX = cornerArcWidth * 2 / 3;
					// The tail's 10-pixel base is kept clear of the rounded corners.
					if (tailBaseX - 5 < x + cornerInsetX) tailBaseX = x + cornerInsetX + 5;
					else if (tailBaseX + 5 > x + w - cornerInsetX) tailBaseX = x + w - cornerInsetX - 5;
					tailXs = new int[] { tailBaseX - 5, bubbleTargetX, tailBaseX + 5 };
					tailYs = new int[] { tailBaseY, bubbleTargetY, tailBaseY };
					break;
				case 1:
				case 3:
					tailBaseY = bubbleTargetY;
					tailBaseX = dir == 1 ? x + w - 1 : x + 1;
					int cornerInsetY = cornerArcHeight * 2 / 3;
					if (tailBaseY - 5 < y + cornerInsetY) tailBaseY = y + cornerInsetY + 5;
					else if (tailBaseY + 5 > y + h - cornerInsetY) tailBaseY = y + h - cornerInsetY - 5;
					tailXs = new int[] { tailBaseX, bubbleTargetX, tailBaseX };
					tailYs = new int[] { tailBaseY - 5, bubbleTargetY, tailBaseY + 5 };
				}

				TextMenu.fillTriangle(graphics, tailXs, 0, tailYs, 0, 3, color);
				TextMenu.drawPolyline(graphics, tailXs, 0, tailYs, 0, 3, 0);
			}
		} else {
			// The seed comes from the box geometry, so the same box gets the same cloud every
			// frame.
			TextMenu.setRandomSeed(0, (long) (x + (y << 8) + (w << 16) + (h << 24)));
			// cloud outline: a row of circles along each of the four edges
			for (int side = 0; side < 4; side++)
			{
				int endX;
				boolean horizontal;
				int endY;
				int px;
				int py;
				if (side < 2)
				{
					horizontal = true;
					px = x; endX = x + w;
					endY = py = side == 0 ? y : y + h;
				}
				else
				{
					horizontal = false;
					px = endX = side == 2 ? x : x + w;
					py = y; endY = y + h;
				}
				int last = -1;
				while ((px < endX) || (py < endY))
				{
					int tries = 0;
					int size;
					// try a few times not to repeat the previous circle size
					while ((size = TextMenu.minInt(10 + TextMenu.nextRandom(10), horizontal ? endX - px : endY - py)) == last && ++tries < 5) {}
					last = size;
					// Circles are centred on the edge line, half inside the box.
					int offX = horizontal ? 0 : size >> 1;
					int offY = horizontal ? size >> 1 : 0;
					graphics.setColor(color);
					graphics.fillArc(px - offX, py - offY, size, size, 0, 360);
					graphics.setColor(0);
					graphics.drawArc(px - offX, py - offY, size, size, 0, 360);
					if (horizontal) px += size; else
						py += size;
				}
			}

			// Filling the box afterwards covers the inner halves of the edge circles.
			graphics.setColor(color);
			graphics.fillRect(x, y, w, h);
			if (hasTail) {
				int trailStartX = 0; int trailStartY = 0;
				switch (dir) { case 0:
				case 2:
					trailStartY = dir == 2 ? y + h - 1 : y + 1;
					int pointX; if ((pointX = bubbleTargetX) < x + (w >> 1)) trailStartX = x + 10; else {
						trailStartX = x + w - 10;
					}
					break;
				case 1:
				case 3:
					trailStartX = dir == 1 ? x + w - 1 : x + 1;
					int pointY; if ((pointY = bubbleTargetY) < y + (h >> 1)) trailStartY = y + 10; else {
						trailStartY = y + h - 10;
					}
				}
				for (int n = 1; n <= 6; n++) {
					// Sizes run 18, 14, 10, 7 and 3, and the last circle, at the target itself, is
					// 4.
					int circleSize; if ((circleSize = 18 * (6 - n) / 5) <= 0) circleSize = 4;
					int circleX = trailStartX + (bubbleTargetX - trailStartX) * n / 6 - (circleSize >> 1);
					int circleY = trailStartY + (bubbleTargetY - trailStartY) * n / 6 - (circleSize >> 1);
					graphics.setColor(color);
					graphics.fillArc(circleX, circleY, circleSize, circleSize, 0, 360);
					graphics.setColor(0);
					graphics.drawArc(circleX, circleY, circleSize, circleSize, 0, 360);
				}
			}
		}
	}

	/**
	 * Menu tick hook: in text input with no visible rows it toggles the blink, and in message mode
	 * with flag 0x8000000 it keeps every object animating by 50 ms, matching the scene paint draws
	 * behind such messages.
	 */
	public static final void updateTiles()
	{
		if ((TextMenu.inputMode == 2) && (TextMenu.visibleCount == 0)) blinkOn = (!blinkOn);
		if ((TextMenu.inputMode == 1) && ((TextMenu.menuType & 0x8000000) != 0) && (objectStates != null)) {
			for (int i = 0; i < objectStates.length; i++)
				advanceObjectAnimation(i, 50);
		}
	}

	/**
	 * Key hook while a high-score table is shown: left and right page through the tables when
	 * browsing, and fire, the soft keys or key 14 close it with result -1.
	 */
	public static void handleListKey()
	{
		if (scoreTableShown) {
			switch (latchedKey) {
			case 2:
			case 4:
				if (browsingTables) {
					int step = latchedKey == 4 ? -1 : 1;
					// four pages of ten entries, wrapping around
					if ((shownTable += step) < 0) {
						shownTable = 3;
					} else if (shownTable > 3) {
						shownTable = 0;
					}
					for (int i = 0; i < 10; i++) {
						// Entries run up to 39, so hiScoreNames, hiScorePoints and hiScoreBonuses need at
						// least 40 items.
						int entry = i + shownTable * 10;
						TextMenu.itemIds[i] = (short) entry;
						TextMenu.itemTexts[i] = hiScoreNames[entry];
						// The value is the total in tenths, rounded as in showTable.
						TextMenu.itemValues[i] = (short) ((hiScorePoints[entry] + 5) / 10 + (hiScoreBonuses[entry] + 5) / 10);
					}
					// The detail line and the title follow the new table, and the box is laid out
					// again.
					showEntryDetails(TextMenu.itemIds[TextMenu.focusIndex]);
					showTitle();
					dialogWidth = -1;
					lastFocusIndex = -1;
					resetKeyState();
				}
				break;
			case 9:
			case 10:
			case 11:
			case 14:
				TextMenu.done = true;
				TextMenu.result = -1;
				resetKeyState();
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Callbacks that TextMenu items are linked to: option 0 is the player count, flags 1 to 3 are
	 * effects, music and help, and menu value 0 shows the focused score entry's details.
	 */
	public static final void setOption(int option, int value)
	{
		switch (option) {
		case 0:
			playerCount = value;
			updateMenuFlags();
		}
	}

	public static final void setFlag(int flag, boolean value) {
		switch (flag) {
		case 1:
			soundEffectsOn = value;
			break;
		case 2:
			musicOn = value;
			// Turning music on starts music 17 at once; turning it off only stops the music
			// player.
			if (musicOn) {
				currentSoundIndex = -1; currentMusicIndex = -1; setSoundState(0);
				playSound(17);
			} else {
				stopSound(true);
			}break;
		case 3:
			showHelp = value;
		}
	}

	public static final void setMenuValue(int option, int value) {
		switch (option) { case 0:
			showEntryDetails(value); }
	}

	public static final short getOption(int option)
	{
		switch (option) {
		case 0:
			return (short)playerCount;
		}
		return 0;
	}

	public static final boolean isFlagSet(int flag) {
		switch (flag) {
		case 1:
			return soundEffectsOn;
		case 2:
			return musicOn;
		case 3:
			return showHelp;
		}return false;
	}

	/**
	 * Returns the amount to apply while a slider or number item is held: 10 every 50 ms for item
	 * 35, 1 every 300 ms for others, and 0 when not yet due or when the focused item is of another
	 * type.
	 */
	public static int pollRepeat(int itemId)
	{
		int amount = 1;
		int delay = 300;

		switch (itemId)
		{
		case 35:
			amount = 10; delay = 50;
			break;
		}

		if ((System.currentTimeMillis() - lastRepeatTime > delay) && ((TextMenu.itemTypes[TextMenu.focusIndex] == 2) || (TextMenu.itemTypes[TextMenu.focusIndex] == 3)))
		{
			lastRepeatTime = System.currentTimeMillis();
			return amount;
		}
		return 0;
	}

	/**
	 * Item 24, the player-count slider, cycles 2, 3, 4 and back to 2 on each press and passes the
	 * value on through setOption. Returns whether the key is used up: slider and number items
	 * leave it, other items take it, and in a score table only Back does.
	 */
	public static boolean handleKey(int itemId, int itemType)
	{
		boolean keyConsumed = false;

		if (itemId == 24) {
			TextMenu.itemValues[TextMenu.focusIndex] += 1;
			if (TextMenu.itemValues[TextMenu.focusIndex] > 4) TextMenu.itemValues[TextMenu.focusIndex] = 2;
			if (TextMenu.itemLinks[TextMenu.focusIndex] >= 0) setOption(TextMenu.itemLinks[TextMenu.focusIndex], TextMenu.itemValues[TextMenu.focusIndex]);
		}

		if ((itemType == 2) || (itemType == 3)) {
			keyConsumed = false;
		} else {
			keyConsumed = true;
			if (scoreTableShown)
			{
				if (itemId == -1)
				{
					keyConsumed = true;
				} else {
					keyConsumed = false;
				}

			}

		}

		return keyConsumed;
	}

	/**
	 * Sets the input mode and state together and returns the old state so the caller can put it
	 * back.
	 */
	public static int swapKeyState(int newState, int newInputMode)
	{
		int previousState = state;
		TextMenu.inputMode = newInputMode;
		state = newState;

		return previousState;
	}

	public static final void beginMenu() {
		// Images load only once, but lastFocusIndex is reset on every call.
		if (arrowImage == null) {
			bracketImage = TextMenu.loadImage("/mb", -1, 0, 0);
			arrowImage = TextMenu.loadImage("/ma", -1, 0, 0);
		}
		lastFocusIndex = -1;
	}

	/**
	 * Tween 0 rises from 0 to 3 over 160 ms, with a 20 ms pause after each tick.
	 */
	public static final void runIntro() {
		startTween(0, 0, 3, 160, -1, 0, false);
		while (!tweenFinished[0]) {
			// The screen blinks on the low bit of each tick until tween 0 finishes, and blinkOn
			// is left true afterwards.
			blinkOn = ((tickWithDelay(0, 20) & 0x1) == 1);
			updateTiles();
		}
		blinkOn = true;
	}

	/**
	 * Starts the three-second landing shake on tween 1, running from 1 to 81 around the current
	 * vertical scroll.
	 */
	private static void initLevel()
	{
		startTween(1, 1, 81, 3000, -1, 1, false);
		shakeBaseY = worldScrollY;
		levelSoundPlayed = false;
	}

	/**
	 * Landing shake at the end of the first two events; when tween 1 finishes it either ends the
	 * event with scores or, with skip set, goes to state 24.
	 */
	private static void updateScene(int time, boolean skip)
	{
		for (int i = 1; i < objectStates.length; i++) {
			advanceObjectAnimation(i, time);
		}
		int shakeStep = tickTween(1);

		// shake that alternates direction and fades out
		int shakeOffset = 0;
		// The shake lasts only while shakeStep is 1 to 21, alternating sign and shrinking as shakeStep
		// grows. With a screen 320 high, shakeStep 1 gives 40, 2 gives -20 and 21 gives 1. ShakeStep must
		// not be 0 here.
		if (shakeStep <= 21) {
			shakeOffset = (screenHeight >> 3) / shakeStep; if (shakeStep % 2 == 0) shakeOffset = -shakeOffset;
		}
		setScrollY(shakeBaseY + shakeOffset);

		if (tweenFinished[1]) {
			if (!skip)
				startTransition(36, 5, 6, 100 - TextMenu.absValue(1024 - baseSize) * 100 / 1024, maxGauge * 80 / 720);
			else {
				requestState(24, false);
			}
		}
		// levelSoundPlayed makes this sound play once per level; initLevel clears it.
		if (!levelSoundPlayed) {
			playSound(5);
			levelSoundPlayed = true;
		}
	}

	/**
	 * Draws the second event's angle dial: three rings on the lower half-circle of the dial and
	 * the marker at gaugeReading degrees. Angle 0 lies left of the centre and 90 straight below
	 * it, since x subtracts the cosine and y adds the sine; centerY leaves room for the orbit and
	 * one ring radius below the centre.
	 */
	private static void drawDial()
	{
		Graphics g = graphics;
		drawScene(g);

		Image ringImage = sprites[2];
		Image markerImage = sprites[3];

		int ringRadius = ringImage.getWidth() >> 1;
		int markerRadius = markerImage.getWidth() >> 1;
		int discRadius = ringRadius - 2;
		int discDiameter = discRadius << 1;
		Image dialImage = sprites[4];
		int orbitDiameter = 3 * ringRadius / 2 + dialImage.getWidth(); int orbitRadius = orbitDiameter >> 1;
		int centerX = screenWidth >> 1; int centerY = screenHeight - orbitRadius - ringRadius;
		int markerAngle = gaugeReading;
		g.drawImage(dialImage, centerX - (dialImage.getWidth() >> 1), centerY - (dialImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 3; i++) {
			int degree = 30 + i * 45;
			// cosDeg and sinDeg results are shifted right 8 bits, so 256 stands for 1. The rings
			// sit at 30, 75 and 120 degrees on a circle of radius orbitRadius.
			int ringX = centerX - (TextMenu.cosDeg(degree) * orbitRadius >> 8), ringY = centerY + (TextMenu.sinDeg(degree) * orbitRadius >> 8);

			g.setColor(ringColors[i]);
			g.fillArc(ringX - discRadius, ringY - discRadius, discDiameter, discDiameter, 0, 360);
			g.setColor(-1);
			g.drawImage(ringImage, ringX - ringRadius, ringY - ringRadius, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(markerImage, centerX - markerRadius - (orbitRadius * TextMenu.cosDeg(markerAngle) >> 8), centerY - markerRadius + (orbitRadius * TextMenu.sinDeg(markerAngle) >> 8), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Moves the second event's runner one arc at a time on tween 1 from 0 to 1024. With energy the
	 * runner follows curve 0 scaled by energy above jumpBaseY and advances by boost, and curve 2
	 * fades the last contact's height to 0 over that distance; without energy it slides for half
	 * an arc.
	 */
	private static void updatePhysics(int time)
	{
		int delta = tickTween(1); int px; int py;
		if (energy > 0) {
			px = baseX + boost * delta / 1024;
			py = jumpBaseY + energy * interpolateKeyFrame(0, delta) / 1024 + interpolateKeyFrame(2, px);
		} else {
			px = baseX + boost / 2 * interpolateKeyFrame(0, delta) / 1024; py = jumpBaseY;
			// In a slide the tween ends at 512, which stops the runner.
			if (delta == 512) boost = 0;
		}
		sceneSpriteX[1] = px; sceneSpriteY[1] = py;
		// The camera follows px only between 3478 and 11176, and only after 700 ms past stageStartTime;
		// beyond 11176 it stays pinned there.
		if ((px > 3478) && (currentTime - stageStartTime > 700L) && (px <= 11176)) setScrollX(px); else if (px > 11176) setScrollX(11176);
		if ((px > 12000) && (delta == 1024)) { energy = 0; boost = 0;
		}
		int[] obstacleXs = layerObjectX[playLayer];
		// Obstacles are visited in array order and nextObstacle only moves forward, so each level's
		// list must be sorted by position. An entry is skipped once its flag is no longer 512 or
		// its far edge, obstacleXs plus twice its half-width, is behind px.
		while ((nextObstacle < obstacleXs.length) && ((layerObjectY[playLayer][nextObstacle] != 512) || (obstacleXs[nextObstacle] + 2 * obstacleHalfWidths[nextObstacle] < px))) {
			nextObstacle += 1;
		}if ((nextObstacle < obstacleXs.length) && (obstacleHalfWidths[nextObstacle] > 0)) {
			int obstacleX = obstacleXs[nextObstacle]; int halfWidth = obstacleHalfWidths[nextObstacle]; int obstacleTop = obstacleHeights[nextObstacle];
			// Overlap needs the x ranges to meet and the runner to be less than 512 above the
			// obstacle's top.
			if ((obstacleX - halfWidth < px + runnerHalfWidth) && (px - runnerHalfWidth < obstacleX + halfWidth) && (py < obstacleTop + 512)) {
				// Coming down in the second half of an arc from at least 512 above the top counts
				// as landing on the obstacle, which changes energy and boost by its code.
				if ((delta > 512) && (prevRunnerY - 512 >= obstacleHeights[nextObstacle])) {
					switch (obstacleCodes[nextObstacle]) {
					case 15:
						energy += 50; boost = (boost < 150 ? 20 : boost - 150); runBonus += 5; break;
					case 13:
						energy = (energy < 20 ? 10 : energy - 20); boost = (boost < 80 ? 20 : boost - 80); runBonus += 5; break;
					case 12:
						energy += 64; boost = (boost < 250 ? 20 : boost - 250); runBonus += 5; break;
					case 16:
						energy = (energy < 80 ? 10 : energy - 80); boost = (boost < 300 ? 20 : boost - 300); runBonus += 5; break;
					case 14:
						energy += 150; boost += 50; runBonus += 5; break;
					}
					pathX[0] = px; pathX[1] = (px + boost); pathY[0] = (py - jumpBaseY); pathY[1] = 0;
					if (layerSpriteIds[playLayer][nextObstacle] >= 14) {
						int cell = spriteObjectSlots[(layerSpriteIds[playLayer][nextObstacle] - 14)];
						if (obstacleCodes[nextObstacle] != 14) resumeObject(cell); else
							setObjectFlagBits(cell, 2, false);
					}
					layerObjectScreenY[playLayer][nextObstacle] = toScreen(false, 517, sceneLayerDepths[playLayer]);
				} else if (costTable[(obstacleCodes[nextObstacle] - 12)] > boost + energy) {
					playSound(8);
					energy += (boost >> 3); boost = (layerObjectX[playLayer][nextObstacle] - obstacleHalfWidths[nextObstacle] - (1 + boost / 512) * runnerHalfWidth - px);
					pathX[0] = (px + boost); pathX[1] = px; pathY[0] = 0; pathY[1] = (py - jumpBaseY);
				} else {
					// With enough momentum the obstacle breaks and starts sinking, energy grows by
					// half and boost falls to a third.
					breakingObstacle = nextObstacle;
					// Example: energy 100 and boost 300 give drainRate 800 / 256 = 3 pixels per
					// frame.
					drainRate = ((drainRate = energy * 5 + boost) < 256 ? 1 : drainRate / 256); energy = (3 * energy / 2); boost /= 3;
					pathX[0] = px; pathX[1] = (px + boost); pathY[0] = (py - jumpBaseY); pathY[1] = 0;
					runBonus += 5;
				}
				switch (obstacleCodes[nextObstacle]) {
				case 12:
					playSound(7); break;
				case 14:
					playSound(8); break;
				default:
					playSound(9);
				}
				// Every contact starts a fresh arc from px, its length taken from curve 1 of
				// energy.
				setKeyFrames(2, pathX, pathY); baseX = px; startTween(1, 0, 1024, interpolateKeyFrame(1, energy), 0, 0, false);
				tweenMaxGaps[1] = 200; delta = 0; prevArcProgress = 0; initObject(3, 4);
				layerObjectY[playLayer][nextObstacle] = 0;
			}
		}if (breakingObstacle != -1)
		{
			// The broken obstacle sinks while it is on screen and above -1000.
			if ((layerScrollX[playLayer] - viewCenterX - (screenWidth >> 2) < layerObjectScreenX[playLayer][breakingObstacle]) && (layerObjectScreenY[playLayer][breakingObstacle] > -1000)) layerObjectScreenY[playLayer][breakingObstacle] -= drainRate; else {
				breakingObstacle = -1;
			}
		}if ((energy > 0) && (delta == 1024) && (prevArcProgress != 1024))
		{
			// Example: energy 200 and boost 300 move baseX on by 300, leave boost at 172 and
			// energy at 136 after losing 64, and another arc starts. When energy runs out a slide
			// follows, lasting 4 ms per unit of boost.
			playSound(6); baseX += boost; boost = (boost <= 128 ? 0 : boost - 128);
			int mn;
			int tweenChannel;
			int tweenStart;
			int tweenEnd;
			if ((energy = energy <= (mn = boost > 0 ? 64 : 128) ? 0 : energy - mn) > 0) {
				initObject(3, 4);
				tweenChannel = 1; tweenStart = 0; tweenEnd = 1024; mn = interpolateKeyFrame(1, energy);
			} else {
				if (boost > 400) playSound(10);
				initObject(3, 2);
				tweenChannel = 1; tweenStart = 0; tweenEnd = 512; mn = boost <= 0 ? 1 : 4 * boost;
			}
			startTween(tweenChannel, tweenStart, tweenEnd, mn, 0, 0, false);
			tweenMaxGaps[1] = 200; delta = 0;
		} else if ((energy > 0) && (delta > 512) && (prevArcProgress < 512)) {
			// Crossing the middle of an arc switches object 3 to animation 3.
			initObject(3, 3);
		} else if ((energy == 0) && (boost == 0)) {
			// At rest the run ends: past 12000 in the landing shake of state 23, otherwise in
			// state 24.
			if (px > 12000) requestState(23, false); else {
				requestState(24, false);
			}
		}prevArcProgress = delta;
		// prevRunnerY keeps this frame's py for the landing test on the next frame.
		prevRunnerX = px; prevRunnerY = py;
		for (int i = 1; i < objectStates.length; i++)
			advanceObjectAnimation(i, time);
	}

    /**
     * Reads a level: entry 0 layer styles, 1 depths, 2 per-layer sprite ids, 3 and 4 per-layer
     * world x and y. It resets scrolling and converts every object position to pixels at its
     * layer's depth once, so drawing only adds offsets.
     */
    private static void loadLevel(String resourceFile, int[] objectSlots) {
        byte[] layerStyles = (byte[]) TextMenu.readArray(TextMenu.openResourceStream(resourceFile, 0), 1, 1);
        int[] layerDepths = (int[]) TextMenu.readArray(TextMenu.openResourceStream(resourceFile, 1), 4, 2);
        byte[][] layerSprites = (byte[][]) TextMenu.readArrayOfArrays(TextMenu.openResourceStream(resourceFile, 2), 1, 1);
        int[][] objectXs = (int[][]) TextMenu.readArrayOfArrays(TextMenu.openResourceStream(resourceFile, 3), 4, 2);
        int[][] objectYs = (int[][]) TextMenu.readArrayOfArrays(TextMenu.openResourceStream(resourceFile, 4), 4, 2);
        
        // objectSlots answers sprite ids from 14 up; see drawSprite.
        spriteObjectSlots = objectSlots;
        sceneLayerDepths = layerDepths;
        sceneLayerStyles = layerStyles;
        
        scrollX = worldScrollY = 0;
        
        layerScrollX = new int[layerDepths.length];
        layerScrollY = new int[layerDepths.length];
        
        // For a 240x320 screen, viewCenterX is 120 (the horizontal centre), horizonY is 80 and
        // verticalScale is 320.
        viewCenterX = screenWidth >> 1;
        horizonY = screenHeight >> 2;
        
        // Heights are converted with this instead of the screen width, so they come out 4/3 larger
        // than widths.
        verticalScale = 4 * screenWidth / 3;
        layerObjectY = objectYs;
        layerObjectX = objectXs;
        layerSpriteIds = layerSprites;
        
        layerObjectScreenX = new int[objectXs.length][];
        layerObjectScreenY = new int[objectXs.length][];
        // Precompute the scaled positions of every layer's objects
        for (int i = 0; i < layerDepths.length; i++) {
            int depth = layerDepths[i];
            if (layerObjectX[i] != null) {
                int n = layerObjectX[i].length;
                layerObjectScreenX[i] = new int[n];
                for (int j = 0; j < n; j++) {
                    layerObjectScreenX[i][j] = toScreen(true, objectXs[i][j], depth);
                }
            }
            
            if (layerObjectY[i] != null) {
                int m = layerObjectX[i].length;
                layerObjectScreenY[i] = new int[m];
                for (int j = 0; j < m; j++) {
                    layerObjectScreenY[i][j] = toScreen(false, objectYs[i][j], depth);
                }
            }
        }
        firstVisibleObject = new int[layerDepths.length];
    }

    /**
     * Scrolls every layer to the same world x, converting it at each layer's depth. Example: a
     * screen 240 wide, scroll 4096 and depth 1024 give an offset of 960.
     */
    private static void setScrollX(final int newScrollX) {
        final boolean scrollingLeft = newScrollX < scrollX;
        // Nothing is recomputed when the scroll has not moved.
        if (scrollX == newScrollX) return;
        scrollX = newScrollX;
        for (int i = 0; i < layerScrollX.length; ++i) {
            layerScrollX[i] = toScreen(true, newScrollX, sceneLayerDepths[i]);
        }
        for (int i = 0; i < layerScrollX.length; ++i) {
            // firstVisibleObject[i] is a cursor into layer i's ascending x list, aimed at one screen width
            // left of the visible left edge. It moves step by step from its last spot, so the cost
            // follows scroll distance, not object count.
            int leftBound = layerScrollX[i] - viewCenterX - screenWidth;
            int cursorIndex = firstVisibleObject[i];
            if (scrollingLeft) {
                while (cursorIndex > 0 && layerObjectScreenX[i][cursorIndex] > leftBound) cursorIndex--;
            } else {
                while (cursorIndex < layerObjectScreenX[i].length - 1 && layerObjectScreenX[i][cursorIndex] < leftBound) cursorIndex++;
            }
            firstVisibleObject[i] = cursorIndex;
        }
    }

    private static void setScrollY(final int newScrollY) {
        if (worldScrollY == newScrollY) {
            return;
        }
        worldScrollY = newScrollY;
        for (int i = 0; i < layerScrollY.length; ++i) {
            // This is the same result as toScreen(false, newScrollY, sceneLayerDepths[i]).
            layerScrollY[i] = verticalScale * newScrollY / sceneLayerDepths[i];
        }
    }

    /**
     * Converts a world length to pixels at a depth: width times value divided by depth. The depth
     * must not be 0.
     */
    private static int toScreen(boolean horizontal, final int worldValue, final int depth) {
        int width;
        if (horizontal) {
            width = screenWidth;
        }
        else
        {
            width = verticalScale;
        }
        return width * worldValue / depth;
    }

    /**
     * Inverse of toScreen up to rounding: with width 240, toScreen(true, 1000, 2048) is 117 and
     * toWorld(true, 117, 2048) gives 998.
     */
    private static int toWorld(boolean horizontal, final int screenValue, final int depth) {
        int width;
        if (horizontal) {
            width = screenWidth;
        }
        else
        {
            width = verticalScale;
        }
        return screenValue * depth / width;
    }

    /**
     * Draws the parallax scene from the deepest layer (highest index) to the nearest: each layer
     * draws its background style, its objects from firstVisibleObject rightwards, and then the
     * extra sprites assigned to it.
     */
    private static void drawScene(final Graphics graphics) {

        // nextExtra carries across layers, since the extras are walked once in layer order.
        int nextExtra = 0;
        TextMenu.applyClip(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        for (int layerIndex = sceneLayerDepths.length - 1; layerIndex >= 0; layerIndex--) {
            // toScreen of 0 is always 0, so groundY is horizonY + layerScrollY[layerIndex], this layer's ground
            // line.
            int groundY = horizonY
                    - (toScreen(false, 0, sceneLayerDepths[layerIndex]) - layerScrollY[layerIndex]);
            switch (sceneLayerStyles[layerIndex]) {
                case 2:
                    int stripTop = horizonY
                            - (toScreen(false, 512,
                                    sceneLayerDepths[layerIndex]) - layerScrollY[layerIndex]);
                    final int gradientTop = stripTop;
                    // Channels 2 and 3 serve as frame-mode counters on every such paint: 2 steps
                    // 0, 50 and 100, and 3 steps from this depth to the next in thirds, so the
                    // loop fills three strips, the second blended at 50 and the third at 100
                    // percent.
                    startTween(2, 0, 100, 0, 2, 0, false);
                    // Case 2 reads sceneLayerDepths[layerIndex - 1], so a layer coded 2 cannot be layer 0. Slot 3
                    // runs from this layer's depth to the next layer's, and slot 2 supplies the
                    // 0-100 blend percent.
                    startTween(3, sceneLayerDepths[layerIndex],
                            sceneLayerDepths[layerIndex - 1], 0, 3, 0, false);
                    int stripBottom = 0;
                    graphics.setColor(floorColors[0]);
                    // Each pass fills one strip from the previous edge to the height of 512 world
                    // units at the interpolated depth. The colour is set after the fill, so the
                    // first strip uses floorColors[0]. The loop ends only once tweenFinished[3] is set.
                    while (!tweenFinished[3]) {
                        int stripDepth = tickTween(3);
                        int scrollOffset = toScreen(false, worldScrollY, stripDepth);
                        int stripHeight = toScreen(false, 512, stripDepth);
                        stripBottom = horizonY - (stripHeight - scrollOffset);
                        graphics.fillRect(0, stripTop, screenWidth, stripBottom - stripTop);
                        stripTop = stripBottom;
                        graphics.setColor(TextMenu.blendArgb(floorColors[0], floorColors[1], floorColors[2],
                                tickTween(2)));
                    }
                    // Below the gradient a 20-pixel band in floorColors[0] is edged with 2-pixel
                    // black lines, and a black line marks the gradient's top.
                    graphics.setColor(floorColors[0]);
                    graphics.fillRect(0, stripBottom, screenWidth, 20);
                    graphics.setColor(0);
                    graphics.fillRect(0, stripBottom, screenWidth, 2);
                    graphics.fillRect(0, stripBottom + 20, screenWidth, 2);
                    graphics.setColor(0);
                    graphics.fillRect(0, gradientTop, screenWidth, 2);
                    break;
                case 3:
                    // Sky: two bands 512 world units tall above the ground line, blended at 0 and
                    // 33 percent, the rest of the sky in bandColors[0], and a fixed ground colour
                    // below groundY.
                    final int bandHeight = toScreen(false, 512, sceneLayerDepths[layerIndex]);
                    int bandTop = groundY;
                    for (int i = 0; i < 2; ++i) {
                        bandTop -= bandHeight;
                        graphics.setColor(TextMenu.blendArgb(bandColors[2], bandColors[1],
                                bandColors[0], i * 100 / 3));
                        graphics.fillRect(0, bandTop, screenWidth, bandHeight);
                    }
                    graphics.setColor(bandColors[0]);
                    graphics.fillRect(0, 0, screenWidth, bandTop);
                    graphics.setColor(12611584);
                    graphics.fillRect(0, groundY, screenWidth, screenHeight - groundY);
                    break;
                default:
                    break;
            }
            // An object's screen x is layerOriginX plus its precomputed x, and its y is layerBaseY
            // minus its precomputed height.
            final int layerBaseY = horizonY + layerScrollY[layerIndex];
            final int layerOriginX = viewCenterX - layerScrollX[layerIndex];
            final byte[] spriteIds = layerSpriteIds[layerIndex];
            if (layerSpriteIds[layerIndex] != null) {
                final int firstIndex = firstVisibleObject[layerIndex];
                final int rightLimit = layerScrollX[layerIndex] - viewCenterX
                        + screenWidth * 3 / 2;
                final int[] objectXs = layerObjectScreenX[layerIndex];
                // Drawing stops at the first object more than half a screen past the right edge.
                // Together with the cursor's lag on the left, this needs layerObjectScreenX[layerIndex] sorted
                // ascending.
                for (int j = firstIndex; j < objectXs.length && rightLimit > objectXs[j]; ++j) {
                    int spriteY = layerBaseY - layerObjectScreenY[layerIndex][j];
                    int spriteX = layerOriginX + objectXs[j];
                    drawSprite(graphics, (int) spriteIds[j], spriteX, spriteY);
                }
            }
            if (sceneSpriteX != null) {
                // Extra sprites are parallel arrays grouped by layer, in the same descending order
                // the layers are drawn. nextExtra only advances past entries whose sceneSpriteLayer value matches
                // the current layer, so one entry out of order holds back all that follow.
                int extraIndex = nextExtra;
                if (extraIndex < sceneSpriteX.length) {
                    final int extraDepth = sceneLayerDepths[sceneSpriteLayer[extraIndex]];
                    // Extras are drawn only within 2048 world units starting 512 left of the
                    // view's left edge at this layer's depth.
                    final int worldLeft = toWorld(true, layerScrollX[layerIndex] - viewCenterX,
                            sceneLayerDepths[layerIndex])
                            - 512;
                    while (extraIndex < sceneSpriteX.length
                            && sceneSpriteLayer[extraIndex] == layerIndex) {
                        if (sceneSpriteX[extraIndex] > worldLeft
                                && sceneSpriteX[extraIndex] < worldLeft + 2048) {
                            int extraY = layerBaseY
                                    - toScreen(false, sceneSpriteY[extraIndex], extraDepth);
                            int extraX = layerOriginX
                                    + toScreen(true, sceneSpriteX[extraIndex], extraDepth);
                            drawSprite(graphics, (int) sceneSpriteIds[extraIndex], extraX, extraY);
                        }
                        ++extraIndex;
                    }
                    nextExtra = extraIndex;
                }
            }
        }
    }

    /**
     * Draws one sprite id at a screen point: 0 to 13 are icons or vector shapes, 14 and up
     * animated objects whose parts are sheet regions or points.
     */
    private static void drawSprite(final Graphics graphics, final int spriteId, final int screenX, final int screenY) {
        if (spriteId >= 0 && spriteId < 14) {
            if (spriteId == 3) {
                // Ids 3, 7 and 2 are drawn from shapeTables shapes and return before any icon
                // lookup.
                drawShapes(shapeTables[0], screenX, screenY);
                return;
            }
            if (spriteId == 7) {
                drawShapes(shapeTables[1], screenX, screenY);
                return;
            }
            if (spriteId == 2) {
                drawShapes(shapeTables[2], screenX, screenY);
                return;
            }
            Image iconImage = null;
            // Icons are centred on x and stand on y, taking width and height from iconWidths and
            // iconHeights.
            if (spriteId <= 14 && icons[spriteId] != null) {
                iconImage = icons[spriteId];
                final int iconLeft = screenX - (iconWidths[spriteId] >> 1);
                int iconTop = screenY - iconHeights[spriteId];
                graphics.drawImage(iconImage, iconLeft, iconTop, Graphics.TOP | Graphics.LEFT);
                int[] clip = TextMenu.getClipState(graphics);
                // Sprite 5 fills the screen above the icon by repeating the icon's top 8 rows
                // upward in 8-pixel strips.
                if (spriteId == 5) {
                    int j = 0;
                    while (j < iconTop) {
                        graphics.setClip(0, j, screenWidth, 8);
                        graphics.drawImage(iconImage, iconLeft, j, Graphics.TOP | Graphics.LEFT);
                        j += 8;
                    }
                } else if (spriteId == 3 || spriteId == 11) {
                    int j = screenY;
                    while (j < screenHeight) {
                        graphics.setClip(0, j, screenWidth, 8);
                        graphics.drawImage(iconImage, iconLeft, j - iconHeights[spriteId] + 8, Graphics.TOP | Graphics.LEFT);
                        j += 8;
                    }
                }
                TextMenu.restoreClip(graphics, clip);
            }
            return;
        }
        // Ids from 14 up are animated objects: spriteId - 14 indexes spriteObjectSlots, which names the
        // objectStates slot.
        final int objectSlot = spriteObjectSlots[spriteId - 14];
        final short[] objectState = objectStates[objectSlot];
        // objectState[0] is the offset of the object's current record. The new screen position goes to
        // +4/+5 and the move since the last draw is added to +6/+7, all truncated to 16 bits.
        final short recordOffset = objectState[0];
        final int moveX = screenX - objectState[recordOffset + 4];
        final int moveY = screenY - objectState[recordOffset + 5];
        objectState[recordOffset + 4] = (short) screenX;
        objectState[recordOffset + 5] = (short) screenY;
        objectState[recordOffset + 6] += (short) moveX;
        objectState[recordOffset + 7] += (short) moveY;
        if (objectStates != null) {
            final short currentRecord = objectStates[objectSlot][0];
            short animIndex = objectStates[objectSlot][currentRecord];
            final short[] animHeader = frameHeaders[animIndex];
            final short[][] partFrames = animData[animIndex];
            final short partCount = animHeader[2];
            final short anchorX = objectStates[objectSlot][currentRecord + 4];
            final short anchorY = objectStates[objectSlot][currentRecord + 5];
            final byte[] partFlags = frameFlags[animIndex];
            for (int l = 0; l < partCount; ++l) {
                // Per-object state after the record head holds the part order from offset 10, then
                // two shorts per part after the partCount order entries. The first short of each pair is
                // the frame word.
                final short partIndex = objectStates[objectSlot][currentRecord + 10 + l];
                final short frameWord = objectStates[objectSlot][currentRecord + 10
                        + partCount
                        + (partIndex << 1)];
                // The high bit of a part's frame word means the part is shown; frame 32767 means
                // no key yet, and then the rest of the object is not drawn.
                if ((frameWord & Short.MIN_VALUE) != 0x0) {
                    final int partFrame = frameWord & 0x7FFF;
                    if (partFrame == 32767) {
                        return;
                    }
                    // Part flags sit after partCount leading bytes. Bits 1-2 equal to 1 mark a point
                    // part with 4 shorts per frame record, otherwise an image part with 5. Bit 7
                    // adds 2 more shorts to every record.
                    final byte flagByte = partFlags[partCount + partIndex];
                    int pointPart = ((flagByte >> 1 & 0x3) == 0x1) ? 1 : 0;
                    int recordSize = (pointPart == 1) ? 4 : 5;
                    if ((flagByte & 0x80) != 0x0) {
                        recordSize += 2;
                    }
                    final short[] frameRecords = partFrames[partIndex];
                    final int frameStart = partFrame * recordSize;
                    if (pointPart != 0) {
                        // A point part is active when its second short is positive; the scenes use
                        // its position as the bubble target or to place labels and numbers.
                        if (frameRecords[frameStart + 1] > 0) {
                            final int pointX = anchorX + frameRecords[frameStart + 2];
                            final int pointY = anchorY + frameRecords[frameStart + 3];
                            switch (sceneId) {
                                case 0: {
                                    switch (animIndex) {
                                        case 5: {
                                            bubbleTargetX = pointX;
                                            bubbleTargetY = pointY;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    switch (animIndex) {
                                        case 7: {
                                            bubbleTargetX = pointX;
                                            bubbleTargetY = pointY;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    switch (animIndex) {
                                        case 4: {
                                            bubbleTargetX = pointX;
                                            bubbleTargetY = pointY;
                                            break;
                                        }
                                        case 9:
                                        case 10: {
                                            if (partIndex == 3) {
                                                graphics.setColor(-1);
                                                graphics.drawLine(pointX, 0, pointX, pointY);
                                                break;
                                            }
                                            // Label data lives in targetLabels three slots below the
                                            // object slot. The low byte picks a digit from
                                            // digitChars, and any bit in the second byte doubles
                                            // it. The box is twice the text width, centred on the
                                            // point, and 1.5 font heights tall.
                                            final int labelRow = objectSlot - 2 - 1;
                                            String value = String.valueOf(digitChars[targetLabels[labelRow][0]
                                                    & 0xFF]);
                                            if ((targetLabels[labelRow][0] & 0xFF00) != 0x0) {
                                                value = value + value;
                                            }
                                            final int textWidth = TextMenu.measureString(2, value);
                                            final int fontHeight = TextMenu.getCharHeight(2);
                                            graphics.setColor(targetLabels[labelRow][1]);
                                            graphics.fillRect(pointX - textWidth, pointY, textWidth << 1, fontHeight * 3
                                                    / 2);
                                            graphics.setColor(-16777216);
                                            graphics.drawRect(pointX - textWidth, pointY, textWidth << 1, fontHeight * 3
                                                    / 2);
                                            if (targetLabels[labelRow][1] == -1) {
                                                TextMenu.setFontColor(2, -16777216);
                                            } else {
                                                TextMenu.setFontColor(2, -2894893);
                                            }
                                            TextMenu.drawString(2, value, pointX - (textWidth >> 1), pointY + fontHeight / 3);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    switch (animIndex) {
                                        case 0:
                                        case 1: {
                                            // In the results scene, parts of animations 0 and 1
                                            // show the two scores in tenths, 10 needing a second
                                            // digit, and partFrame 0 hides them. Example: a score
                                            // of 87 shows 9.
                                            if (partFrame > 0) {
                                                TextMenu.setFontColor(2, -16777216);
                                                final int roundedValue = (animIndex == 0) ? ((firstResultScore + 5) / 10)
                                                        : ((secondResultScore + 5) / 10);
                                                int numberWidth = (roundedValue == 10) ? TextMenu.measureChar(
                                                        2, '1', false)
                                                        : 0;
                                                numberWidth += TextMenu.measureChar(2, (char)
                                                        ('0' + roundedValue % 10), false) - 1;
                                                TextMenu.drawNumber(2, roundedValue, 2, pointX
                                                        - (numberWidth >> 1), pointY
                                                        - (TextMenu.getCharHeight(2) >> 1), false, false);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        final short packedWord = frameRecords[frameStart + 4];
                        final short regionIndex = frameRecords[frameStart + 1];
                        if (regionIndex >= 0) {
                            // Bits 4-6 of the packed word pick one of up to eight sheets counted
                            // from header[3], and bits 0-3 hold the flip and rotation code. Each
                            // region takes four shorts in sheetRegions: x, y, width, height.
                            final int sheetIndex = animHeader[3] + ((packedWord & 0x70) >> 4);
                            final int orientation = packedWord & 0xF;
                            final short[] regionTable = sheetRegions[sheetIndex];
                            final short partDx = frameRecords[frameStart + 2];
                            final short partDy = frameRecords[frameStart + 3];
                            final short regionX = regionTable[regionIndex << 2];
                            final short regionY = regionTable[(regionIndex << 2) + 1];
                            short regionWidth = regionTable[(regionIndex << 2) + 2];
                            short regionHeight = regionTable[(regionIndex << 2) + 3];
                            final Image image = tileImages[sheetIndex];
                            int transform = Sprite.TRANS_NONE;
                            final int mirrored = ((orientation & 0x1) != 0x0) ? 1 : 0;
                            final int flipped = ((orientation & 0x2) != 0x0) ? 1 : 0;
                            final int quarterTurns = orientation >> 2;
                            // Rotated regions swap width and height
                            switch (quarterTurns) {
                                case 1: {
                                    transform = Sprite.TRANS_ROT90;
                                    regionWidth = regionHeight;
                                    regionHeight = regionTable[(regionIndex << 2) + 2];
                                    break;
                                }
                                case 2: {
                                    transform = Sprite.TRANS_ROT180;
                                    break;
                                }
                                case 3: {
                                    transform = Sprite.TRANS_ROT270;
                                    regionWidth = regionHeight;
                                    regionHeight = regionTable[(regionIndex << 2) + 2];
                                    break;
                                }
                                default: {
                                    // Without rotation, mirror alone is TRANS_MIRROR, a vertical
                                    // flip alone is TRANS_MIRROR_ROT180, and both together equal a
                                    // half turn.
                                    if (mirrored != 0x0 && flipped == 0) {
                                        transform = Sprite.TRANS_MIRROR;
                                        break;
                                    }
                                    if (mirrored == 0 && flipped != 0) {
                                        transform = Sprite.TRANS_MIRROR_ROT180;
                                        break;
                                    }
                                    if (mirrored != 0x0 && flipped != 0) {
                                        transform = Sprite.TRANS_ROT180;
                                        break;
                                    }
                                    break;
                                }
                            }
                            try {
                                // An exception from drawRegion is ignored, so a bad region drops
                                // only that part.
                                graphics.drawRegion(image, (int) regionX, (int) regionY, (int) regionWidth, (int) regionHeight, transform, anchorX + partDx, anchorY + partDy, Graphics.TOP | Graphics.LEFT);
                            }
                            catch (Exception ex) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Camera pan before the third event (state 26): animates objects 2 to 17, lets fire or the
     * right soft key jump to the end, and once the pan ends waits in state 28 before play begins
     * in state 27.
     */
    private static void updateScroll() {
        for (int i = 15; i >= 0; --i) {
            advanceObjectAnimation(i + 2, 50);
        }
        // && binds tighter than ||, so slots 4 and 5 step in state 9, or in state 11 when
        // keyPressPending is set.
        if (keyPressPending && GameCanvas.latchedKey == 11 || GameCanvas.latchedKey == 9) {
            finishTween(4);
            finishTween(5);
        }
        if (tweenFinished[4]) {
            stateAfterWait = 27;
            requestState(28, false);
            return;
        }
        setScrollX(tickTween(4));
        setScrollY(tickTween(5));
    }

    /**
     * Average of one key column in the third event from the (sum, count) pairs in ringColors;
     * pairIndex 1 divides ringColors[2] by ringColors[3]. Example: a sum of 170 over 2 hits gives
     * 85, and a zero sum gives 0.
     */
    private static int getRatio(final int pairIndex) {
        final int numeratorIndex = pairIndex << 1;
        if (GameCanvas.ringColors[numeratorIndex] == 0) {
            return 0;
        }
        return GameCanvas.ringColors[numeratorIndex] / GameCanvas.ringColors[numeratorIndex + 1];
    }

  /**
   * Runs the third event: tween 4 moves the camera along the track and the player follows 180
   * behind. Each frame it picks the nearest target in reach as active, judges digit presses
   * against it by timing, and tests the player's sprite parts against it for a hit.
   */
  private static void updateTargets(int time) {
    int position = tickTween(4);
    for (int row = 15; row > 0; row--) {
      int target = sceneSpriteX[row];
      int base = sceneSpriteX[0];
      int objectIndex = row + 2;
      advanceObjectAnimation(objectIndex, time);
      boolean visible = (getObjectFlagBits(objectIndex) & 1) == 0;
      // Once the player's x passes the active target, that target stops being active.
      if (row == activeRow && target < base) {
        if (activeRow == 15) {
          pointerX = -1;
        }
        // The target scrolled past without being hit.
        if (targetLabels[activeRow - 1][1] == -1) {
          targetLabels[activeRow - 1][1] = -65536;
          playSound(12);
          ringColors[(activeColumn << 1) + 1]++;
        }
        activeKey = -1;
        activeRow = -1;
      }
      // A target becomes active when its bone 0 is hidden, it is at or ahead of the player and
      // less than 512 ahead of the camera.
      if (activeRow == -1 && visible && target >= base && target < position + 512) {
        activeRow = row;
        // A label above 255 is doubled: it scores in column 1 and needs two correct presses, the
        // first of which only clears skipNext.
        activeKey = digitCodes[targetLabels[row - 1][0] & 0xff];
        activeColumn = (skipNext = targetLabels[row - 1][0] > 255) ? 1 : 0;
      }
    }
    if (activeRow != -1) {
      if (sceneSpriteY[activeRow] != 512) {
        // While the player follows at position - 180, remaining is span less this frame's advance,
        // so an airborne target's height above 712 shrinks in step with the closing gap.
        int span = sceneSpriteX[activeRow] - sceneSpriteX[0];
        int remaining = sceneSpriteX[activeRow] - position + 180;
        int offset = sceneSpriteY[activeRow] - 512 - 200;
        int scaled = span == 0 ? 0 : offset * remaining / span;
        sceneSpriteY[activeRow] = scaled + 712;
      }
      // Fields 7 and 9 are the box top and height, so pointerY follows the target's vertical
      // centre.
      int left = getObjectValue(activeRow + 2, 7);
      int width = getObjectValue(activeRow + 2, 9);
      // pointerY keeps its old value while the target's centre is left of 0.
      if (left + (width >> 1) >= 0) {
        pointerY = left + (width >> 1);
      }
    }
    if (!tweenFinished[4]) {
      setScrollX(position);
    }
    // Past position 12538 the end sequence starts once. From then on sceneSpriteX[0] stops following
    // the track.
    if (position > 12538 && getObjectValue(0, 0) != 5) {
      initObject(0, 5);
      resumeObject(0);
      updateObjectFrame(2, 0);
      resumeObject(2);
    } else if (tweenFinished[4]) {
      if (getObjectValue(2, 0) != 0) {
        initObject(2, 0);
      }
      setObjectFlagBits(2, 32, false);
      stopObject(0);
      advanceObjectAnimation(0, time);
      advanceObjectAnimation(1, time);
      if (keyPressPending) {
        resetKeyState();
        startTransition(38, 12, 11, getRatio(0), getRatio(1));
      }
    } else {
      if (position <= 12538) {
        sceneSpriteX[0] = position - 180;
      }
      if (activeRow != -1) {
        int objectIndex;
        int objectFlags;
        if (getObjectValue(2, 0) != 0
            && ((objectFlags = getObjectFlagBits(objectIndex = activeRow + 2)) & 1) == 0
            && (objectFlags & 4) != 0) {
          int boxX = getObjectValue(objectIndex, 6);
          int boxY = getObjectValue(objectIndex, 7);
          int boxWidth = getObjectValue(objectIndex, 8);
          int boxHeight = getObjectValue(objectIndex, 9);
          // Animation 9 gets a larger box: twice as wide, reaching a full width further left, and
          // twice as tall, centred on the old box.
          if (getObjectValue(objectIndex, 0) == 9) {
            boxX -= boxWidth;
            boxWidth <<= 1;
            boxY -= boxHeight >> 1;
            boxHeight <<= 1;
          }
          int hitMask = 0;
          short[] player = objectStates[2];
          short header = player[0];
          short playerX = player[header + 6];
          short playerY = player[header + 7];
          short playerWidth = player[header + 8];
          short playerHeight = player[header + 9];
          int hit;
          // Tests the player's sprite parts against the target box; each overlapping part sets one bit.
          check: {
            if (playerX + playerWidth - 1 >= boxX && playerX <= boxX + boxWidth - 1
                && playerY + playerHeight - 1 >= boxY && playerY <= boxY + boxHeight - 1) {
              short animIndex = player[header];
              short[] frameHeader = frameHeaders[animIndex];
              short partCount = frameHeader[2];
              short[][] frames = animData[animIndex];
              byte[] partFlags = frameFlags[animIndex];
              int slot = header + 10 + partCount;
              int bit = 1;
              short anchorX = player[header + 4];
              short anchorY = player[header + 5];
              for (int part = 0; part < partCount; part++, slot += 2, bit <<= 1) {
                byte partFlag;
                short partState;
                // Only shown image parts are tested; point parts and hidden parts are skipped.
                if (bit != 0 && ((partFlag = partFlags[partCount + part]) >> 1 & 3) != 1
                    && ((partState = player[slot]) & 0x8000) != 0) {
                  int partFrame = partState & 0x7fff;
                  if (partFrame == 32767) {
                    hit = 0;
                    break check;
                  }
                  int stride = 5;
                  if ((partFlag & 0x80) != 0) {
                    stride += 2;
                  }
                  short[] frameData = frames[part];
                  int offset = partFrame * stride;
                  short attributes = frameData[offset + 4];
                  short spriteIndex = frameData[offset + 1];
                  if (spriteIndex >= 0) {
                    short[] rects = sheetRegions[frameHeader[3] + ((attributes & 0x70) >> 4)];
                    int partX = frameData[offset + 2] + anchorX;
                    int partY = frameData[offset + 3] + anchorY;
                    short partWidth = rects[(spriteIndex << 2) + 2];
                    short partHeight = rects[(spriteIndex << 2) + 3];
                    if (partX + partWidth - 1 >= boxX && partX <= boxX + boxWidth - 1
                        && partY + partHeight - 1 >= boxY && partY <= boxY + boxHeight - 1) {
                      hitMask |= bit;
                    }
                  }
                }
              }
              hit = hitMask;
            } else {
              hit = 0;
            }
          }
          // A hit shows bone 0, plays sound 11, sets scale 150 and frees the active slot.
          if (hit != 0) {
            updateObjectFrame(objectIndex, 0);
            setObjectFlagBits(objectIndex, 1, true);
            playSound(11);
            setObjectScale(objectIndex, 150);
            if (activeRow == 15) {
              pointerX = -1;
            }
            activeKey = -1;
            activeRow = -1;
          }
        }
        if (activeKey != -1) {
          int keyIndex;
          // Finds which digit key was pressed last; other keys are ignored here.
          for (keyIndex = 0; keyIndex < digitCodes.length && digitCodes[keyIndex] != lastKeyCode; keyIndex++) {}
          if (keyIndex < digitCodes.length) {
            if (lastKeyCode == activeKey) {
              // A correct key counts only while the player is in animation 0; otherwise it is just
              // cleared.
              if (getObjectValue(2, 0) == 0) {
                resetKeyState();
                if (skipNext) {
                  skipNext = false;
                } else if (targetLabels[activeRow - 1][1] == -1) {
                  // Accuracy compares the target's x with position + 170, error 0 at the same
                  // point and 100 at 350 units. Example: 70 units give error 20, which adds 80 to
                  // the column's sum and 1 to its count.
                  int distance = TextMenu.absValue(position + 170 - sceneSpriteX[activeRow]);
                  int error = distance * 100 / 350;
                  targetLabels[activeRow - 1][1] = TextMenu.blendArgb(-7278960, -256, -65536, error);
                  ringColors[activeColumn << 1] += 100 - error;
                  ringColors[(activeColumn << 1) + 1]++;
                  // The player jumps with animation 2 for a ground target and 1 for an airborne
                  // one.
                  initObject(2, sceneSpriteY[activeRow] == 512 ? 2 : 1);
                }
              } else {
                resetKeyState();
              }
            } else {
              // Wrong key pressed.
              resetKeyState();
              targetLabels[activeRow - 1][1] = -65536;
              playSound(12);
              ringColors[(activeColumn << 1) + 1]++;
            }
          }
        }
      }
    }
    // Keys are cleared every frame, so a press counts only in the frame that first sees it.
    resetKeyState();
    advanceObjectAnimation(2, time);
  }

  /**
   * Sets the picture drawn behind menus and transitions, centred on a fill colour.
   */
  private static void setImage(Image img, int fillColor) {
    backdropImage = img;
    backdropWidth = img.getWidth();
    backdropHeight = img.getHeight();
    backgroundFillColor = fillColor;
  }

  /**
   * Runs a blocking screen transition to dialogValue: types 3, 4, 5 and 9 become type 1, which
   * reveals, and 6 and 10 become type 2, which covers. It switches to state 6, repaints until
   * tween 8, which paint advances, finishes or fire skips it, then restores the state and clears
   * the transition.
   */
  private static void pauseGame(int dialogType, int dialogValue) {
    if (dialogType == 3 || dialogType == 4) {
      dialogType = 1;
    }
    if (dialogType == 5) {
      dialogType = 1;
    } else if (dialogType == 6) {
      dialogType = 2;
    }
    if (dialogType == 9) {
      dialogType = 1;
    } else if (dialogType == 10) {
      dialogType = 2;
    }

    resetKeyState();

    final int originalState = state;
    transitionState = dialogValue;
    // State 6 makes drawScene draw transitionState under the grid.
    state = 6;
    transitionType = dialogType;
    tweenFinished[8] = false;
    transitionStarted = false;

    // waitImageDisabled is forced true while the dialog is up. It is restored afterwards, like state.
    final boolean originalWaitImageDisabled = waitImageDisabled;
    waitImageDisabled = true;

    while (!tweenFinished[8]) {
      repaintAndWait();

      // The loop ends when latchedKey is 9. It also ends when shaking is set without flashing
      // and at least 300 ms have passed since transitionEndTime.
      if (latchedKey != 9 && (flashing || !shaking || (System.currentTimeMillis() - transitionEndTime) >= 300L)) {
        continue;
      }

      resetKeyState();
      // A skip snaps the grid to its end value.
      currentValues[8] = tweenEndValues[8];
      tweenFinished[8] = true;
      shaking = flashing;
    }

    repaintAndWait();

    waitImageDisabled = originalWaitImageDisabled;
    // Restarting transitionEndTime makes the next 300 ms guard count from this dialog's close.
    transitionEndTime = System.currentTimeMillis();
    state = originalState;
    transitionType = -1;
    transitionStarted = false;
  }

  // Strips "^n" colour codes and records the coloured spans in colorSpans.
  private static char[] parseColorCodes(char[] rawText) {
    StringBuffer parsed = TextMenu.outputBuffer;

    // Room for 40 spans.
    int[] spanData = new int[80];
    int currentColor = -16777216;
    int spanCount = 0;
    int spanStart = 0;

    parsed.setLength(0);
    parsed.append(rawText);

    int index;
    for (index = 0; index < parsed.length(); index++) {
      if (parsed.charAt(index) != '^') {
        continue;
      }

      // The character after '^' is the colour digit; digits beyond highlightColors keep the
      // current colour.
      int colorIndex = parsed.charAt(index + 1) - 48;

      parsed.delete(index, index + 2);

      // Each span stores (start << 16) + length with the colour in force before the code. Example:
      // "a^1bc" becomes "abc" with spans (0, 1) in black and (1, 2) in highlightColors[1].
      spanData[spanCount << 1] = (spanStart << 16) + index - spanStart;
      spanData[(spanCount << 1) + 1] = currentColor;

      spanStart = index;

      if (colorIndex < highlightColors.length) {
        currentColor = highlightColors[colorIndex];
      }

      spanCount++;
    }

    if (spanCount > 0) {
      spanData[spanCount << 1] = (spanStart << 16) + index - spanStart;
      spanData[(spanCount << 1) + 1] = currentColor;
      spanCount++;

      colorSpans = new int[spanCount << 1];
      System.arraycopy(spanData, 0, colorSpans, 0, colorSpans.length);
    } else {
      colorSpans = null;
    }

    char[] chars = new char[parsed.length()];

    parsed.getChars(0, chars.length, chars, 0);
    parsed.setLength(0);

    return chars;
  }

  /**
   * Reads the high scores, or builds and saves a default table when none can be read, then reads
   * the settings, or builds four default names and saves them.
   */
  private static void loadScores() {
    playerNames = new char[4][];

    if (!tryLoadScores()) {
      hiScorePoints = new int[40];
      hiScoreBonuses = new int[40];
      dates = new long[40];
      hiScoreNames = new char[40][];

      long date = System.currentTimeMillis();

      for (int index = 0; index < 40; index++) {
        hiScoreNames[index] = "Nostromo".toCharArray();

        // Example: rows 0, 1 and 2 of a table get 50, 50 and 40 points with bonuses 10, 0 and 10;
        // the totals table, rows 30 to 39, triples both.
        hiScorePoints[index] = (10 - index % 10 + 1) / 2 * ((index >= 30) ? 3 : 1) * 10;
        hiScoreBonuses[index] = (1 - index % 2) * ((index >= 30) ? 3 : 1) * 10;
        dates[index] = date;
      }

      saveScores();
    }

    if (!loadSettings()) {
      playerCount = 1;
      playerNames = new char[4][];
      // Default names are text 22 followed by a space and the player number 1 to 4.
      char[] name = TextMenu.getString(22);

      for (int player = 0; player < 4; player++) {
        playerNames[player] = new char[name.length + 2];
        System.arraycopy(name, 0, playerNames[player], 0, name.length);
        playerNames[player][name.length] = ' ';
        playerNames[player][name.length + 1] = (char) (player + '1');
      }

      decayingSetting = 0;
      saveSettings();
    }
  }

  /**
   * Record layout: 40 int points, 40 int bonuses, 40 long dates, then each name as a length byte
   * and its chars; tryLoadScores reads the same order. setDisplayImage(2) shows the wait picture
   * meanwhile.
   */
  private static void saveScores() {
    setDisplayImage(2);

    DataOutputStream out = TextMenu.openRecordOutput("topten", false);

    try {
      for (int i = 0; i < 40; i++) {
        out.writeInt(hiScorePoints[i]);
      }

      for (int i = 0; i < 40; i++) {
        out.writeInt(hiScoreBonuses[i]);
      }

      for (int i = 0; i < 40; i++) {
        out.writeLong(dates[i]);
      }

      for (int i = 0; i < 40; i++) {
        char[] name = hiScoreNames[i];
        int length = name.length;

        out.writeByte((byte) length);

        for (int j = 0; j < length; j++) {
          out.writeChar(name[j]);
        }
      }

      TextMenu.closeRecordOutput();
    } catch (Exception e) {
    }

    setDisplayImage(-1);
  }

  /**
   * Returns false when the record is missing or cannot be read in full, which makes loadScores
   * rebuild the defaults.
   */
  private static boolean tryLoadScores() {
    DataInputStream in;

    if ((in = TextMenu.openRecordInput("topten")) == null) {
      return false;
    }

    setDisplayImage(1);

    try {
      int index = 0;
      hiScorePoints = new int[40];

      for (index = 0; index < 40; index++) {
        hiScorePoints[index] = in.readInt();
      }

      hiScoreBonuses = new int[40];

      for (index = 0; index < 40; index++) {
        hiScoreBonuses[index] = in.readInt();
      }

      dates = new long[40];

      for (index = 0; index < dates.length; index++) {
        dates[index] = in.readLong();
      }

      hiScoreNames = new char[40][];

      for (index = 0; index < hiScoreNames.length; index++) {
        byte size = in.readByte();
        char[] name = new char[size];
        hiScoreNames[index] = name;

        for (int j = 0; j < size; j++) {
          name[j] = in.readChar();
        }
      }

      TextMenu.closeStore(TextMenu.recordStore);
    } catch (Exception ex) {
      TextMenu.closeStore(TextMenu.recordStore);
      setDisplayImage(-1);
      return false;
    }

    setDisplayImage(-1);

    return true;
  }

  /**
   * The "game" layout is playerCount, eventIndex and playerIndex as bytes, then two shorts per player.
   */
  private static void saveGame() {
    DataOutputStream out = TextMenu.openRecordOutput("game", false);
    setDisplayImage(2);
    try {
      out.writeByte(playerCount);
      out.writeByte(eventIndex);
      out.writeByte(playerIndex);
      for (int index = 0; index < playerCount; index++) {
        out.writeShort(playerScoreTotals[index]);
        out.writeShort(playerBonusTotals[index]);
      }
      TextMenu.closeRecordOutput();
    } catch (Exception e) {
    }
    setDisplayImage(-1);
  }

  private static void deleteSave() {
    try {
      RecordStore.deleteRecordStore("game");
    } catch (Exception ex) {
    }
  }

  /**
   * Reads back the game record written by saveGame; without a record nothing changes.
   */
  private static void loadGame() {
    DataInputStream in;

    if ((in = TextMenu.openRecordInput("game")) == null) {
      return;
    }

    setDisplayImage(1);

    try {
      playerCount = in.readByte();
      eventIndex = in.readByte();
      playerIndex = in.readByte();

      // The totals arrays are sized by the stored player count.
      playerScoreTotals = new int[playerCount];
      playerBonusTotals = new int[playerCount];

      for (int index = 0; index < playerCount; index++) {
        playerScoreTotals[index] = in.readShort();
        playerBonusTotals[index] = in.readShort();
      }

    } catch (Exception e) {
    }

    TextMenu.closeStore(TextMenu.recordStore);
    setDisplayImage(-1);
  }

  /**
   * Adds one event result for the current player, rounded to tens (87 adds 90), updates or removes
   * the game record, enters the result in that event's table, and after the last player of the
   * last event shows the ranked totals.
   */
  private static void addPlayerScore(int score, int bonus) {
    playerScoreTotals[playerIndex] += (score + 5) / 10 * 10;
    playerBonusTotals[playerIndex] += (bonus + 5) / 10 * 10;

    // After the last player of event 2 the game is over, so the save is removed instead of updated.
    if ((eventIndex == 2) && (playerIndex == (playerCount - 1))) {
      try {
        RecordStore.deleteRecordStore("game");
      } catch (Exception ignore) {
      }
    } else {
      saveGame();
    }

    insertScore(eventIndex, playerIndex, score, bonus);

    if (eventIndex == 2) {
      // Event 2 also ranks the player's running totals in table 3.
      insertScore(3, playerIndex, playerScoreTotals[playerIndex], playerBonusTotals[playerIndex]);

      if (playerIndex == (playerCount - 1)) {
        TextMenu.clearBuffer();

        TextMenu.outputBuffer.append("^1");

        if (playerCount == 1) {
          TextMenu.appendString(20, false);
        } else {
          TextMenu.appendString(26, false);
        }

        // A backslash separates lines, and ^1 and ^0 switch colour through parseColorCodes.
        TextMenu.outputBuffer.append("^0\\");

        int[] playerOrder = new int[playerCount];

        for (int index = 0; index < playerCount; index++) {
          playerOrder[index] = index;
        }

        // Sorts the players by total score, restarting after every swap.
        restartSort:
        while (true) {
          for (int index = 0; index < (playerCount - 1); index++) {
            int left = (playerScoreTotals[playerOrder[index]] + 5) / 10
                + (playerBonusTotals[playerOrder[index]] + 5) / 10;
            int right = (playerScoreTotals[playerOrder[index + 1]] + 5) / 10
                + (playerBonusTotals[playerOrder[index + 1]] + 5) / 10;

            if (left < right) {
              int temp = playerOrder[index];
              playerOrder[index] = playerOrder[index + 1];
              playerOrder[index + 1] = temp;
              continue restartSort;
            }
          }

          for (int index = 0; index < playerCount; index++) {
            if (playerCount > 1) {
              TextMenu.outputBuffer.append(index + 1);
              TextMenu.outputBuffer.append(". ");
            }

            TextMenu.outputBuffer.append("^2");
            TextMenu.appendChars(playerNames[playerOrder[index]], false);
            TextMenu.outputBuffer.append(": ^0");
            TextMenu.outputBuffer.append(
                (playerScoreTotals[playerOrder[index]] + 5) / 10
                    + (playerBonusTotals[playerOrder[index]] + 5) / 10);
            TextMenu.outputBuffer.append('\\');
          }

          // The trailing line break is dropped.
          TextMenu.outputBuffer.setLength(TextMenu.outputBuffer.length() - 1);

          char[] message =
              parseColorCodes(TextMenu.outputBuffer.toString().toCharArray());

          TextMenu.outputBuffer.setLength(0);

          TextMenu.outputBuffer.append(message);

          TextMenu.runScreen(-2, 45000, -2013265920);

          // Resets colorSpans to null so later text is not drawn with these colour spans.
          parseColorCodes("".toCharArray());
          return;
        }
      }
    }
  }

  /**
   * Ranks a result in one of the four tables of ten: rows compare by rounded total, ties by raw
   * score. Lower rows move down one and the tenth row drops off.
   */
  private static void insertScore(int group, int playerNumber, int newScore,
                                  int newBonus) {
    int rows = 10;

    group *= rows;

    int inserted = -1;
    int newTotal = (newScore + 5) / 10 + (newBonus + 5) / 10;

    for (int row = 0; row < rows; row++) {
      int position = group + row;
      int rowTotal = (hiScorePoints[position] + 5) / 10 + (hiScoreBonuses[position] + 5) / 10;

      if ((newTotal > rowTotal)
          || ((newTotal == rowTotal) && (newScore > hiScorePoints[position]))) {
        inserted = row;

        for (int inner = rows - 1; inner > row; inner--) {
          int lowerRow = group + inner;
          int upperRow = (group + inner) - 1;

          hiScorePoints[lowerRow] = hiScorePoints[upperRow];
          hiScoreBonuses[lowerRow] = hiScoreBonuses[upperRow];
          hiScoreNames[lowerRow] = hiScoreNames[upperRow];
          dates[lowerRow] = dates[upperRow];
        }

        dates[position] = System.currentTimeMillis();
        hiScorePoints[position] = newScore;
        hiScoreBonuses[position] = newBonus;

        // A single player is asked for a name the first time a result enters a table in the
        // session.
        if (!nameEntered && (playerCount == 1)) {
          nameEntered = true;

          playerNames[0] =
              TextMenu.runTextInput(TextMenu.getString(23),
                  TextMenu.getString(0), playerNames[0], 10);
        }

        hiScoreNames[position] = new char[playerNames[playerNumber].length];
        System.arraycopy(
            playerNames[playerNumber], 0, hiScoreNames[position], 0, playerNames[playerNumber].length);
        break;
      }
    }

    if (inserted >= 0) {
      saveScores();
      // Sound 15 plays for the totals table and 14 for an event table; the table is then shown
      // with the new row highlighted.
      playSound((group == (3 * rows)) ? 15 : 14);
      showTable(group / rows, inserted);
    }
  }

  /**
   * Shows one table of ten as a menu with a Back item and blocks until it closes; group -1 opens
   * table 3 with paging on.
   */
  private static void showTable(int group, int selectedEntry) {
    shownTable = group;

    // Group -1 shows table 3 with browsingTables on.
    if (group == -1) {
      shownTable = 3;
    }

    TextMenu.initMenu(0);
    showTitle();

    for (int index = shownTable * 10; index < ((shownTable * 10) + 10);
         index++) {
      int total = (hiScorePoints[index] + 5) / 10 + (hiScoreBonuses[index] + 5) / 10;

      TextMenu.addNumberItem(
          index,
          hiScoreNames[index],
          total,
          index == (shownTable * 10) + selectedEntry);
    }

    TextMenu.addItem(-1, TextMenu.getString(14), false);
    TextMenu.focusOptionId = 0;
    scoreTableShown = true;

    if (group == -1) {
      browsingTables = true;
    }

    TextMenu.runMenu(-1);

    browsingTables = false;
    scoreTableShown = false;
  }

  private static void showTitle() {
    switch (shownTable) {
      case 0:
        TextMenu.setLabel(TextMenu.getString(37));
        break;

      case 1:
        TextMenu.setLabel(TextMenu.getString(36));
        break;

      case 2:
        TextMenu.setLabel(TextMenu.getString(38));
        break;

      case 3:
        TextMenu.setLabel(TextMenu.getString(48));
        break;
    }
  }

  /**
   * Builds the detail line of a score entry from text 49: points and bonus in tenths, two label
   * texts chosen by table, and the date. Entry -1, the Back row, shows text 14 instead.
   */
  private static void showEntryDetails(int entryIndex) {
    int prompt;

    if (entryIndex == -1) {
      prompt = 14;
    } else {
      Calendar date = Calendar.getInstance();

      date.setTime(new Date(dates[entryIndex]));

      TextMenu.clearBuffer();

      TextMenu.appendString(49, false);
      TextMenu.replaceWithNumber(8, (hiScorePoints[entryIndex] + 5) / 10, 0);
      TextMenu.replaceWithNumber(9, (hiScoreBonuses[entryIndex] + 5) / 10, 0);

      int firstLabelId = -1;

      int secondLabelId = -1;

      switch (shownTable) {
        case 0:
          firstLabelId = 7;
          secondLabelId = 8;

          break;

        case 1:
          firstLabelId = 5;
          secondLabelId = 6;

          break;

        case 2:
          firstLabelId = 12;
          secondLabelId = 11;

          break;

        case 3:
          firstLabelId = 9;
          secondLabelId = 10;

          break;
      }

      TextMenu.replaceWithString(10, firstLabelId);
      TextMenu.replaceWithString(11, secondLabelId);

      for (int index = calendarFields.length - 1; index >= 0; index--) {
        if (index == 5) {
          StringBuffer buffer = new StringBuffer();

          buffer.append(' ');
          // AM_PM is 0 or 1, picking text 50 or 51.
          buffer.append(TextMenu.getString(50 + date.get(calendarFields[index])));
          TextMenu.replacePlaceholder(index, buffer.toString().toCharArray());
        } else if (index == 1) {
          // Calendar months start at 0, so 1 is added.
          TextMenu.replaceWithNumber(
              index, date.get(calendarFields[index]) + 1, calendarOffsets[index]);
        } else {
          TextMenu.replaceWithNumber(
              index, date.get(calendarFields[index]), calendarOffsets[index]);
        }
      }

      prompt = -2;
    }

    TextMenu.setPrompt(TextMenu.getString(prompt));
  }

    private static void saveSettings() {
        setDisplayImage(2);
        DataOutputStream dataOutputStream = TextMenu.openRecordOutput("prefs", false);
        try {
            // Layout: player count byte, four player names (length byte, then chars), music flag, difficulty
            // byte, help flag, decayingSetting byte, save time.
            dataOutputStream.writeByte(playerCount);
            for (int i = 0; i < 4; i++) {
                char[] name = playerNames[i];
                int length = name.length;
                dataOutputStream.writeByte((byte) length);
                for (int charIndex = 0; charIndex < length; charIndex++) {
                    dataOutputStream.writeChar(name[charIndex]);
                }
            }
            dataOutputStream.writeBoolean(musicOn);
            dataOutputStream.writeByte(difficulty);
            dataOutputStream.writeBoolean(showHelp);
            dataOutputStream.writeByte(decayingSetting);
            settingsSaveTime = System.currentTimeMillis();
            dataOutputStream.writeLong(settingsSaveTime);
            TextMenu.closeRecordOutput();
        } catch (Exception unused) {
        }
        setDisplayImage(-1);
    }

    private static boolean loadSettings() {
        DataInputStream input = TextMenu.openRecordInput("prefs");
        if (input == null) {
            return false;
        }
        setDisplayImage(1);
        // difficulty defaults to 50 in case the read stops early.
        difficulty = 50;
        try {
            playerCount = input.readByte();
            for (int i = 0; i < 4; i++) {
                byte nameLength = input.readByte();
                char[] name = new char[nameLength];
                playerNames[i] = name;
                for (int charIndex = 0; charIndex < nameLength; charIndex++) {
                    name[charIndex] = input.readChar();
                }
            }
            musicOn = input.readBoolean();
            difficulty = input.readByte();
            showHelp = input.readBoolean();
            decayingSetting = input.readUnsignedByte();
            settingsSaveTime = input.readLong();
            // drops by 100 for every three days since the last save
            decayingSetting = (int) (decayingSetting - (((System.currentTimeMillis() - settingsSaveTime) / 259200000L) * 100L));
            if (decayingSetting < 0) {
                decayingSetting = 0;
            }
            TextMenu.closeStore(TextMenu.recordStore);
            // Saving right away stores the lowered value with a new time, so the decay restarts
            // from now and any part of a three-day period is dropped.
            saveSettings();
        } catch (Exception unused) {
            TextMenu.closeStore(TextMenu.recordStore);
        }
        setDisplayImage(-1);
        return true;
    }

    /**
     * Allocates empty slot tables for animations, objects and images, dropping the previous level;
     * calls with zeros free everything before a new level loads.
     */
    private static void resetLevelBuffers(int animSlots, int objectSlots, int imageSlots, int unusedCount) {
        frameHeaders = new short[animSlots][];
        frameFlags = new byte[animSlots][];
        frameDataBlocks = new byte[animSlots][][];
        animData = new short[animSlots][][];
        sheetRegions = new short[imageSlots][];
        if (tileImages != null) {
            for (int imageIndex = 0; imageIndex < tileImages.length; imageIndex++) {
                tileImages[imageIndex] = null;
            }
            System.gc();
        }
        tileImages = new Image[imageSlots];
        imageCount = 0;
        objectStates = new short[objectSlots][];
        cellCols = 0;
        activeCount = 0;
        mapHeight2 = 0;
        mapWidth = 0;
        tileOffsetX = screenWidth;
        tileOffsetY = screenHeight;
    }

    /**
     * Reads one animation into the first free slot and returns it, or -1 when no slot is free or
     * reading fails (the slot is then cleared). Layout: bone count byte, duration scale short,
     * loop count byte, the drawing-order bytes, block count, blocks of one byte per bone, the part
     * flags, a key count per bone, then each bone's key records.
     */
    private static int loadFrame(DataInputStream dataInputStream, int baseImageSlot) {
        int freeSlot = -1;
        for (int candidate = 0; candidate < frameHeaders.length; candidate++) {
            if (frameHeaders[candidate] == null) {
                freeSlot = candidate;
                break;
            }
        }
        if (freeSlot >= 0) {
            try {
                short boneCount = (short) dataInputStream.readByte();
                short durationScale = dataInputStream.readShort();
                short loopCount = (short) dataInputStream.readByte();
                frameFlags[freeSlot] = new byte[boneCount << 1];
                for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                    frameFlags[freeSlot][boneIndex] = dataInputStream.readByte();
                }
                short blockCount = (short) dataInputStream.readByte();
                frameHeaders[freeSlot] = new short[]{durationScale, loopCount, boneCount, (short) baseImageSlot};
                frameDataBlocks[freeSlot] = new byte[blockCount][];
                for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
                    frameDataBlocks[freeSlot][blockIndex] = new byte[boneCount];
                    for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                        frameDataBlocks[freeSlot][blockIndex][boneIndex] = dataInputStream.readByte();
                    }
                }
                for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                    frameFlags[freeSlot][boneCount + boneIndex] = dataInputStream.readByte();
                }
                byte[] keyCounts = new byte[boneCount];
                for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                    keyCounts[boneIndex] = dataInputStream.readByte();
                }
                animData[freeSlot] = new short[boneCount][];
                for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                    int boneFlags = frameFlags[freeSlot][boneCount + boneIndex];
                    int recordSize = ((boneFlags >> 1) & 3) == 1 ? 4 : 5;
                    if ((boneFlags & 0x80) != 0) {
                        recordSize += 2;
                    }
                    int shortCount = keyCounts[boneIndex] * recordSize;
                    animData[freeSlot][boneIndex] = new short[shortCount];
                    for (int shortIndex = 0; shortIndex < shortCount; shortIndex++) {
                        animData[freeSlot][boneIndex][shortIndex] = dataInputStream.readShort();
                    }
                }
            } catch (Exception unused) {
                frameHeaders[freeSlot] = null;
                frameDataBlocks[freeSlot] = null;
                frameFlags[freeSlot] = null;
                animData[freeSlot] = null;
                return -1;
            }
        }
        return freeSlot;
    }

    /**
     * Stores a sheet and its region table (a count byte, then four shorts per region) in the first
     * free slot; returns the slot, or -1 when full or when reading fails.
     */
    private static int loadImage(Image image, DataInputStream dataInputStream) {
        int freeSlot = -1;
        for (int candidate = 0; candidate < sheetRegions.length; candidate++) {
            if (sheetRegions[candidate] == null) {
                freeSlot = candidate;
                break;
            }
        }
        if (freeSlot >= 0) {
            try {
                int shortCount = dataInputStream.readByte() << 2;
                sheetRegions[freeSlot] = new short[shortCount];
                for (int shortIndex = 0; shortIndex < shortCount; shortIndex++) {
                    sheetRegions[freeSlot][shortIndex] = dataInputStream.readShort();
                }
                tileImages[freeSlot] = image;
                imageCount++;
            } catch (Exception unused) {
                tileImages[freeSlot] = null;
                sheetRegions[freeSlot] = null;
                return -1;
            }
        }
        return freeSlot;
    }

    /**
     * Puts a new object in the first free slot and starts animation animId there when it is not
     * negative; returns the slot or -1. The initial array gives record offset 1 and position 0, 0.
     */
    private static int createObject(int animId, short[] ignoredArray, int ignoredFirst, int ignoredSecond) {
        int freeSlot = -1;
        for (int candidate = 0; candidate < objectStates.length; candidate++) {
            if (objectStates[candidate] == null) {
                freeSlot = candidate;
                break;
            }
        }
        if (freeSlot >= 0) {
            objectStates[freeSlot] = new short[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            objectStates[freeSlot][1] = (short) animId;
            if (animId >= 0) {
                initObject(freeSlot, animId);
            }
        }
        return freeSlot;
    }

    /**
     * Reads one field of the object's current record; field numbers are listed at objectStates.
     */
    private static int getObjectValue(int objectIndex, int fieldOffset) {
        short[] objectState = objectStates[objectIndex];
        return objectState[objectState[0] + fieldOffset];
    }

    /**
     * Switches an object to animation animId, keeping anything before its record and its position,
     * and resets every bone.
     */
    private static void initObject(int objectIndex, int animId) {
        short[] oldState = objectStates[objectIndex];
        short headerOffset = 1;
        short posX = 0;
        short posY = 0;
        if (oldState != null) {
            headerOffset = oldState[0];
            posX = oldState[headerOffset + 4];
            posY = oldState[headerOffset + 5];
        }
        short[] frameHeader = frameHeaders[animId];
        byte[] boneFlags = frameFlags[animId];
        short boneCount = frameHeader[2];
        // Seven shorts per bone follow: a drawing-order entry, the key word and timer, and four
        // for the part's rectangle.
        int boneDataStart = headerOffset + 10;
        short[] newState = new short[boneDataStart + (boneCount * 7)];
        objectStates[objectIndex] = newState;
        System.arraycopy(oldState, 0, newState, 0, headerOffset);
        newState[headerOffset] = (short) animId;
        short scaleSlot = (short) (headerOffset + 1);
        newState[scaleSlot] = frameHeader[0];
        short loopSlot = (short) (headerOffset + 2);
        newState[loopSlot] = frameHeader[1];
        short flagsSlot = (short) (headerOffset + 3);
        newState[flagsSlot] = (short) (newState[flagsSlot] | 4);
        short posXSlot = (short) (headerOffset + 4);
        newState[posXSlot] = posX;
        short posYSlot = (short) (headerOffset + 5);
        newState[posYSlot] = posY;
        // Flag 1 lets events fire, and flag 2 marks an animation with event blocks.
        newState[flagsSlot] = (short) ((frameDataBlocks[animId].length > 0 ? 2 : 0) | 1);
        int writeSlot = boneDataStart;
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            short startSlot = (short) writeSlot;
            writeSlot++;
            newState[startSlot] = (short) boneFlags[boneIndex];
        }
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            short keySlot = (short) writeSlot;
            int timerSlot = writeSlot + 1;
            // Key index 32767 means no key yet; the first advance wraps it to 0.
            newState[keySlot] = (short) ((((boneFlags[boneCount + boneIndex] & 1) == 1 ? (short) 32768 : (short) 0) | 32767) & 65535);
            writeSlot = timerSlot + 1;
        }
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            short rectXSlot = (short) writeSlot;
            int rectYSlot = writeSlot + 1;
            // An empty rectangle stores x and y at the largest short and width and height at the
            // smallest.
            newState[rectXSlot] = 32767;
            int rectWidthSlot = rectYSlot + 1;
            newState[rectYSlot] = 32767;
            int rectHeightSlot = rectWidthSlot + 1;
            newState[rectWidthSlot] = -32768;
            writeSlot = rectHeightSlot + 1;
            newState[rectHeightSlot] = -32768;
        }
        // Flag 8 tells an advanceObjectAnimation step that may be running for this object that it
        // was rebuilt.
        newState[flagsSlot] = (short) (newState[flagsSlot] | 8);
        // A 0 ms advance finds every timer at 0, so all bones move to key 0 at once and bone 0
        // fires event 0.
        advanceObjectAnimation(objectIndex, 0);
    }

    /**
     * Sets the multiplier for key durations; a negative value is a percent of the animation's own
     * scale, so -80 with base 10 gives 8. Running timers are rescaled, so a timer of 50 going from
     * scale 10 to 8 becomes 40.
     */
    private static void setObjectScale(int objectIndex, int newScale) {
        short[] objectState = objectStates[objectIndex];
        short headerOffset = objectState[0];
        short animId = objectState[headerOffset];
        short[] frameHeader = frameHeaders[animId];
        short baseScale = frameHeader[0];
        short currentScale = objectState[headerOffset + 1];
        if (newScale < 0) {
            newScale = (-newScale) * baseScale / 100;
        }
        if (newScale != currentScale) {
            objectState[headerOffset + 1] = (short) newScale;
            short boneCount = frameHeader[2];
            for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                int timerSlot = headerOffset + 10 + boneCount + (boneIndex << 1) + 1;
                boolean wasPositive = objectState[timerSlot] >= 0;
                // Running timers are rescaled against the current multiplier. A positive one
                // that overflows is clamped to 32767.
                objectState[timerSlot] = (short) ((objectState[timerSlot] * newScale) / currentScale);
                if (wasPositive && objectState[headerOffset + 10 + boneCount + (boneIndex << 1) + 1] < 0) {
                    objectState[headerOffset + 10 + boneCount + (boneIndex << 1) + 1] = Short.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Jumps every bone to event block blockNumber (1-based). A value of 0 means key 0 with its duration. A
     * value of -1 means a key that wraps to 0 on the next step. Sets flag 8 so a step in progress
     * stops.
     */
    private static void updateObjectFrame(int objectIndex, int blockNumber) {
        short[] objectState = objectStates[objectIndex];
        short headerOffset = objectState[0];
        short animId = objectState[headerOffset];
        byte[][] eventBlocks = frameDataBlocks[animId];
        short[] frameHeader = frameHeaders[animId];
        short[][] boneKeys = animData[animId];
        short boneCount = frameHeader[2];
        byte[] eventBlock = blockNumber > 0 ? eventBlocks[blockNumber - 1] : null;
        int keySlot = headerOffset + 10 + boneCount;
        byte[] boneFlags = frameFlags[animId];
        objectState[headerOffset + 3] = (short) (objectState[headerOffset + 3] | 8);
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            short[] keyRecords = boneKeys[boneIndex];
            int keyIndex = 0;
            short stepTimer = 0;
            if (blockNumber > 0) {
                keyIndex = eventBlock[boneIndex];
                int flagByte = boneFlags[boneCount + boneIndex];
                int pointMode = (flagByte >> 1) & 3;
                pointMode = pointMode == 1 ? 1 : 0;
                int recordSize = pointMode != 0 ? 4 : 5;
                if ((flagByte & 128) != 0) {
                    recordSize += 2;
                }
                boolean scalePositive = objectState[headerOffset + 1] >= 0;
                stepTimer = (short) (objectState[headerOffset + 1] * keyRecords[keyIndex * recordSize]);
                if (scalePositive && stepTimer < 0) {
                    stepTimer = Short.MAX_VALUE;
                }
            } else if (blockNumber == -1) {
                keyIndex = Short.MAX_VALUE;
            } else {
                boolean scalePositive = objectState[headerOffset + 1] >= 0;
                stepTimer = (short) (objectState[headerOffset + 1] * keyRecords[0]);
                if (scalePositive && stepTimer < 0) {
                    stepTimer = Short.MAX_VALUE;
                }
            }
            objectState[keySlot] = (short) ((((short) (objectState[keySlot] & 32768)) + keyIndex) & 65535);
            objectState[keySlot + 1] = stepTimer;
            keySlot += 2;
        }
    }

    /**
     * Flag 16 makes advanceObjectAnimation leave the object untouched until resumeObject clears
     * it.
     */
    private static void pauseObject(int objectIndex) {
        short[] objectState = objectStates[objectIndex];
        if (objectState == null || objectState.length == 0) {
            return;
        }
        int flagsSlot = objectState[0] + 3;
        objectState[flagsSlot] = (short) (objectState[flagsSlot] | 16);
    }

    private static void resumeObject(int objectIndex) {
        short[] objectState = objectStates[objectIndex];
        if (objectState == null || objectState.length == 0) {
            return;
        }
        int flagsSlot = objectState[0] + 3;
        objectState[flagsSlot] = (short) (objectState[flagsSlot] & (-17));
    }

    private static void stopObject(int objectIndex) {
        short[] objectState = objectStates[objectIndex];
        // The loop count drops to 0: the animation plays out once, fires its events and rests.
        objectState[objectState[0] + 2] = 0;
    }

    /**
     * Advances every bone of an object by elapsed ms. A bone whose timer runs out moves to its
     * next key, firing bone 0's events on the way, updates its part rectangle and any offset, and
     * adds the key's scaled duration to its timer. The object's bounding box is then rebuilt from
     * all part rectangles.
     */
    private static void advanceObjectAnimation(int objectIndex, int elapsed) {
        short[] objectState = objectStates[objectIndex];
        if (objectState == null || objectState.length == 0) {
            return;
        }
        short headerOffset = objectState[0];
        short animId = objectState[headerOffset];
        if (animId < 0) {
            return;
        }
        short[] frameHeader = frameHeaders[animId];
        short[][] boneKeys = animData[animId];
        short boneCount = frameHeader[2];
        int keySlot = headerOffset + 10 + boneCount;
        boolean keyChanged = false;
        // flags as they were before this step; the checks below use this snapshot
        short startFlags = objectState[headerOffset + 3];
        if ((startFlags & 16) != 0) {
            return;
        }
        // Flag 8 is cleared first, so a flag 8 seen after an event call can only come from that
        // call.
        objectState[headerOffset + 3] = (short) (objectState[headerOffset + 3] & (-9));
        byte[] boneFlags = frameFlags[animId];
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            objectState[keySlot + 1] = (short) (objectState[keySlot + 1] - elapsed);
            if (objectState[keySlot + 1] <= 0) {
                int flagByte = boneFlags[boneCount + boneIndex];
                boolean pointMode = ((flagByte >> 1) & 3) == 1;
                boolean hasOffset = (flagByte & 128) != 0;
                int recordSize = pointMode ? 4 : 5;
                if (hasOffset) {
                    recordSize += 2;
                }
                keyChanged = true;
                short keyWord = objectState[keySlot];
                boolean highBit = (keyWord & 32768) != 0;
                int nextKey = (keyWord & 32767) + 1;
                if (nextKey == 32768) {
                    nextKey = 0;
                } else if (nextKey >= boneKeys[boneIndex].length / recordSize) {
                    // The end event fires on bone 0 passing its last key, unless the animation has
                    // already finished (loop count -2) or events are off.
                    if (boneIndex == 0 && objectState[headerOffset + 2] != -2 && (startFlags & 1) != 0) {
                        handleAnimEvent(objectIndex, animId, -1);
                        // handleAnimEvent may re-init the object, jump it to another frame (both set flag
                        // 8) or replace its array. The indices held here would then be stale, so
                        // the step stops.
                        if (objectState != objectStates[objectIndex] || (objectState[headerOffset + 3] & 8) != 0) {
                            return;
                        }
                    }
                    // A loop count of 0 or less, other than -1, ends the animation: the count
                    // becomes -2 and flag 16 pauses it. -1 loops forever.
                    if (objectState[headerOffset + 2] <= 0 && objectState[headerOffset + 2] != -1) {
                        objectState[headerOffset + 2] = -2;
                        objectState[headerOffset + 3] = (short) (objectState[headerOffset + 3] | 16);
                        return;
                    }
                    nextKey = 0;
                    // Otherwise the count drops once per cycle, on the last bone.
                    if (boneIndex == boneCount - 1 && objectState[headerOffset + 2] > 0) {
                        objectState[headerOffset + 2] = (short) (objectState[headerOffset + 2] - 1);
                    }
                }
                if (boneIndex == 0) {
                    if (nextKey == 0 && (startFlags & 1) != 0) {
                        handleAnimEvent(objectIndex, animId, 0);
                        if (objectState != objectStates[objectIndex] || (objectState[headerOffset + 3] & 8) != 0) {
                            return;
                        }
                    }
                    if (nextKey > 0 && (startFlags & 2) != 0) {
                        byte[][] eventBlocks = frameDataBlocks[animId];
                        for (int blockIndex = eventBlocks.length - 1; blockIndex >= 0; blockIndex--) {
                            // An event block's first byte is the bone-0 key that fires it.
                            // handleAnimEvent receives the block index plus one, 0 for key 0 and -1 for
                            // the end of the list.
                            if (nextKey == eventBlocks[blockIndex][0]) {
                                handleAnimEvent(objectIndex, animId, blockIndex + 1);
                                if (objectState != objectStates[objectIndex] || (objectState[headerOffset + 3] & 8) != 0) {
                                    return;
                                }
                                break;
                            }
                        }
                    }
                }
                short[] keyRecords = boneKeys[boneIndex];
                int recordStart = nextKey * recordSize;
                int rectSlot = (headerOffset + 10) + (boneCount * 3) + (boneIndex << 2);
                boolean emptyRect = true;
                // Only shown image parts get a rectangle; hidden and point parts get the empty
                // one.
                if (highBit && !pointMode) {
                    short packedWord = keyRecords[recordStart + 4];
                    int clipIndex = keyRecords[recordStart + 1];
                    if (clipIndex >= 0) {
                        emptyRect = false;
                        short[] clipTable = sheetRegions[frameHeader[3] + ((packedWord & 112) >> 4)];
                        int ySlot = rectSlot + 1;
                        objectState[rectSlot] = keyRecords[recordStart + 2];
                        rectSlot = ySlot + 1;
                        objectState[ySlot] = keyRecords[recordStart + 3];
                        int heightSlot = rectSlot + 1;
                        objectState[rectSlot] = clipTable[(clipIndex << 2) + 2];
                        rectSlot = heightSlot + 1;
                        objectState[heightSlot] = clipTable[(clipIndex << 2) + 3];
                    }
                }
                if (emptyRect) {
                    int emptyYSlot = rectSlot + 1;
                    objectState[rectSlot] = Short.MAX_VALUE;
                    rectSlot = emptyYSlot + 1;
                    objectState[emptyYSlot] = Short.MAX_VALUE;
                    int emptyHeightSlot = rectSlot + 1;
                    objectState[rectSlot] = Short.MIN_VALUE;
                    rectSlot = emptyHeightSlot + 1;
                    objectState[emptyHeightSlot] = Short.MIN_VALUE;
                }
                // A key offset moves the whole object.
                if (hasOffset) {
                    short keyDx = keyRecords[recordStart + recordSize - 2];
                    short keyDy = keyRecords[recordStart + recordSize - 1];
                    if (keyDx != 0 || keyDy != 0) {
                        objectState[headerOffset + 4] = (short) (objectState[headerOffset + 4] + keyDx);
                        objectState[headerOffset + 5] = (short) (objectState[headerOffset + 5] + keyDy);
                        if (objectState != objectStates[objectIndex] || (objectState[headerOffset + 3] & 8) != 0) {
                            return;
                        }
                    }
                }
                objectState[keySlot] = (short) (nextKey | (highBit ? (short) 32768 : (short) 0));
                boolean timerPositive = objectState[keySlot + 1] >= 0;
                // Leftover negative time carries over: a timer at -10 with scale 10 and a duration
                // of 5 becomes 40.
                objectState[keySlot + 1] = (short) (objectState[keySlot + 1] + (objectState[headerOffset + 1] * keyRecords[recordStart]));
                // A positive timer that overflows is clamped to 32767.
                if (timerPositive && objectState[keySlot + 1] < 0) {
                    objectState[keySlot + 1] = Short.MAX_VALUE;
                }
            }
            keySlot += 2;
        }
        // Flag 4 marks that some key changed this step; with no change the box is left as it was.
        if (!keyChanged) {
            objectState[headerOffset + 3] = (short) (objectState[headerOffset + 3] & (-5));
            return;
        }
        objectState[headerOffset + 3] = (short) (objectState[headerOffset + 3] | 4);
        // bounding box over all bone rectangles
        int boxSlot = headerOffset + 10 + boneCount * 3;
        short minX = Short.MAX_VALUE;
        short minY = Short.MAX_VALUE;
        int maxRight = Short.MIN_VALUE;
        int maxBottom = Short.MIN_VALUE;
        for (int rectIndex = 0; rectIndex < boneCount; rectIndex++) {
            short rectX = objectState[boxSlot];
            boxSlot++;
            short rectY = objectState[boxSlot];
            boxSlot++;
            short rectWidth = objectState[boxSlot];
            boxSlot++;
            short rectHeight = objectState[boxSlot];
            boxSlot++;
            if (minX > rectX) {
                minX = rectX;
            }
            if (minY > rectY) {
                minY = rectY;
            }
            if (maxRight < rectX + rectWidth) {
                maxRight = rectX + rectWidth;
            }
            if (maxBottom < rectY + rectHeight) {
                maxBottom = rectY + rectHeight;
            }
        }
        // Fields 6 to 9 become the box's left, top, width and height, offset by the object's
        // position.
        objectState[headerOffset + 6] = (short) (objectState[headerOffset + 4] + minX);
        objectState[headerOffset + 7] = (short) (objectState[headerOffset + 5] + minY);
        objectState[headerOffset + 8] = (short) (maxRight - minX);
        objectState[headerOffset + 9] = (short) (maxBottom - minY);
    }

    /**
     * Shows (enable) or hides the parts whose bits are set in boneMask, bit n for bone n, through
     * the high bit of each key word.
     */
    private static void setObjectFlagBits(int objectIndex, int boneMask, boolean enable) {
        short[] objectState = objectStates[objectIndex];
        short headerOffset = objectState[0];
        short boneCount = frameHeaders[objectState[headerOffset]][2];
        int bit = 1;
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            if ((boneMask & bit) != 0) {
                int keySlot = headerOffset + 10 + boneCount + (boneIndex << 1);
                objectState[keySlot] = (short) ((objectState[keySlot] & Short.MAX_VALUE) | (enable ? Short.MIN_VALUE : (short) 0));
            }
            bit <<= 1;
        }
    }

    /**
     * Returns bit n set for each shown bone n.
     */
    private static int getObjectFlagBits(int objectIndex) {
        short[] objectState = objectStates[objectIndex];
        short headerOffset = objectState[0];
        short boneCount = frameHeaders[objectState[headerOffset]][2];
        int bit = 1;
        int mask = 0;
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            if ((objectState[headerOffset + 10 + boneCount + (boneIndex << 1)] & 32768) != 0) {
                mask |= bit;
            }
            bit <<= 1;
        }
        return mask;
    }

    /**
     * Creates a player for the data without starting it. Bits 8 to 23 pick the content type,
     * 0x1100 MIDI, 0x1200 WAV, 0x1300 AMR and 0x1400 SMAF, and bit 0x1000 must be set. The player
     * is realized and prefetched where possible and stored in the music slot for negative codes,
     * otherwise in the effects slot.
     */
    private static void playSound(int typeCode, byte[] soundData) {
        if (typeCode == -1 || soundData == null) {
            return;
        }
        try {
            int format = typeCode & 16776960;
            if ((format & 4096) == 0) {
                return;
            }
            Player newPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData), format == 4352 ? "audio/midi" : format == 4608 ? "audio/x-wav" : format == 4864 ? "audio/amr" : format == 5120 ? "audio/x-smaf" : null);
            if (newPlayer.getState() == Player.UNREALIZED) {
                try {
                    newPlayer.realize();
                } catch (Exception unused) {
                }
            }
            if (newPlayer.getState() == Player.REALIZED) {
                try {
                    newPlayer.prefetch();
                } catch (Exception unused2) {
                }
            }
            // The sign bit of typeCode selects the music slot; otherwise the effects slot is used.
            if ((typeCode & Integer.MIN_VALUE) == 0) {
                sfxPlayer = newPlayer;
            } else {
                musicPlayer = newPlayer;
            }
        } catch (Exception unused3) {
        }
    }

    private static void stopAllSounds() {
        stopSound(true);
        stopSound(false);
    }

    /**
     * Clears the slot first, then stops, deallocates and closes the player, ignoring each failure.
     */
    private static void stopSound(boolean music) {
        Player player = music ? musicPlayer : sfxPlayer;
        if (music) {
            musicPlayer = null;
        } else {
            sfxPlayer = null;
        }
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception unused) {
                }
            }
            try {
                player.deallocate();
            } catch (Exception unused2) {
            }
            try {
                player.close();
            } catch (Exception unused3) {
            }
        }
    }

    /**
     * Sets the shared instance, midlet and display, and starts in state 0.
     */
    public GameCanvas(MIDlet owner, Display appDisplay) {
        instance = this;
        midlet = (MainMidlet) owner;
        display = appDisplay;
        state = 0;
        handleStateChange(0);
    }

    /**
     * Starts the game thread once. When called after loading has begun, state 1 is set and
     * handleStateChange(1) at once puts prevState back and raises pauseRequested, so the next
     * frame shows the pause screen.
     */
    public final synchronized void startOrResume() {
        if (state != 0) {
            prevState = state;
            state = 1;
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        handleStateChange(1);
    }

    /**
     * When the canvas is hidden, asks for the pause screen unless it is already shown or
     * requested.
     */
    public final void hideNotify() {
        if (inPauseScreen || pauseRequested) {
            return;
        }
        pauseRequested = true;
        handleStateChange(4);
    }

    /**
     * Clearing gameThread makes run's loop stop at its next check; both players are released.
     */
    public static void shutdown() {
        gameThread = null;
        handleStateChange(3);
        stopAllSounds();
    }

    /**
     * Pause screen: stops sound and notes the pause start, waits in state 3 for a key, then
     * restores the state and shifts the timers by the pause through setPaused(false).
     */
    private static void runLoop() {
        if (inPauseScreen || !pauseRequested) {
            return;
        }
        pauseRequested = false;
        focused = true;
        inPauseScreen = true;
        setPaused(true);
        latchedKey = 0;
        int savedState = state;
        state = 3;
        // Stays in state 3, repainting roughly every 200 ms, until latchedKey becomes non-zero.
        while (latchedKey == 0) {
            repaintAndWait();
            throttle(200);
        }
        resetKeyState();
        state = savedState;
        setPaused(false);
        currentTime = System.currentTimeMillis();
        pauseRequested = false;
        inPauseScreen = false;
        focused = false;
    }

  /**
   * Game thread: waits until the canvas is shown and has a size, measures the clock, then runs one
   * frame per pass until shut down or asked to exit.
   */
  public final void run() {
    int frameTime = 50;
    setFullScreenMode(true);
    while (display.getCurrent() != this)
    {
      display.setCurrent(this);
      try
      {
        Thread.sleep(20L);
      }
      catch(Exception ignored) { }
    }
    setFullScreenMode(true);
    while (screenWidth == 0 || screenHeight == 0)
    {
      screenWidth = getWidth();
      screenHeight = getHeight();
      try
      {
        Thread.sleep(100L);
      }
      catch(Exception ignored) { }
    }
    repaintAndWait();
    TextMenu.collectGarbage();

    // measure the timer resolution
    clockTickMs = 0;
    // clockTickMs becomes the average of eight clock steps, which throttle uses to tell real
    // oversleep from timer granularity.
    for (int i = 0; i < 8; i++)
    {
      long millisStart = System.currentTimeMillis();
      long millisLast;
      while ((millisLast = System.currentTimeMillis()) == millisStart)
        Thread.yield();
      int tickMillis;
      while ((tickMillis = (int) (System.currentTimeMillis() - millisLast)) == 0)
        Thread.yield();
      clockTickMs += tickMillis;
    }
    clockTickMs >>= 3;
    handleStateChange(7);

    while (Thread.currentThread() == gameThread && !exitRequested) {
      currentTime = System.currentTimeMillis();
      stateSwitch: switch(state) {
        case 0:
          loadInProgress = true;
          tweenStartTimes = new long[12];
          tweenDurations = new int[12];
          elapsedTimes = new int[12];
          tweenStartValues = new int[12];
          tweenEndValues = new int[12];
          tweenTickCounts = new int[12];
          tweenFrameCounts = new int[12];
          tweenFinished = new boolean[12];
          tweenForceFinish = new boolean[12];
          tweenPingPong = new boolean[12];
          tweenRepeatsLeft = new int[12];
          tweenSteps = new int[12];
          currentValues = new int[12];
          tweenMaxGaps = new int[12];

          // Tween 1 only counts ticks here: drawScene reads tweenTickCounts[1] as tenths, and ten
          // tickWithDelay calls follow, so the bar reaches 100 percent.
          startTween(1, 0, 10, -1, -1, 1, false);
          tickWithDelay(1, 1);

          TextMenu.loadStrings(TextMenu.openResourceStream("/t", -1));
          tickWithDelay(1, 1);

          TextMenu.initFonts(3);
          for(int i = 0; i < 3; i++)
          {
            TextMenu.loadFont(i, TextMenu.loadImage("/FNT.bin", i << 1, 0, 0), TextMenu.readResourceBytes("/FNT.bin", (i << 1) + 1));
            TextMenu.textIds[i] = 0;
            fontGaps[i] = TextMenu.getFontGap(i);
          }
          tickWithDelay(1, 1);

          waitImage = TextMenu.loadImage("/w", -1, 0, 0);
          tickWithDelay(1, 1);
          tickWithDelay(1, 1);

          loadingMarkerImage = TextMenu.loadImage("/p0", -1, 0, 0);
          tickWithDelay(1, 1);
          DataInputStream coordStream;
          keyFrameTables = (int[][])TextMenu.readArrayOfArrays(coordStream = TextMenu.openResourceStream("/f.bin", -1), 4, 2);
          // stored as unsigned 16-bit values, restore the sign
          for (int k = 0; k < keyFrameTables.length; k++)
          {
            for (int j = 0; j < keyFrameTables[k].length; j++)
            {
              if (keyFrameTables[k][j] > 32767)
                keyFrameTables[k][j] -= 65536;
            }
          }
          tickWithDelay(1, 1);
          tickWithDelay(1, 1);
          tickWithDelay(1, 1);
          loadScores();
          tickWithDelay(1, 1);

          currentValues[1] = -1;

          // The loading screen fades out before the intro is requested.
          pauseGame(2, 0);
          requestState(5, false);
          loadInProgress = false;
          screenHue = -16777216;
          state = 5;
          finishTween(9);
          break;

        case 1:
          state = prevState;
          runLoop();
          break;
        default:
        {
          int stepMillis = frameTime;
          // The right soft key (11) during a play state saves the game and opens the menu,
          // recording pausedState and when the menu opened.
          switch(latchedKey) {
            case 11:
              switch(state) {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 16:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 26:
                case 27:
                case 28:
                  // pause the running game and open the menu
                  pausedState = state;
                  menuEnteredTime = System.currentTimeMillis();
                  requestState(7, false);
                  resetKeyState();
                  saveGame();
                  break stateSwitch;
                default:
                  break;
              }
              break;
            default:
              break;
          }
          switch(state) {
            case 5:
            {
              int previousPhase = currentValues[1];
              int phase = tickTween(1);
              if(previousPhase == 0 && (phase == 1 || keyPressPending))
              {
                pauseGame(2, 5);
                setImage(TextMenu.loadImage("/s", -1, 0, 0), -16777077);
                pauseGame(1, 5);
                screenHue = -16777077;
                // Choice 0, the first answer, sets both musicOn and soundEffectsOn.
                musicOn = soundEffectsOn = TextMenu.runChoice(TextMenu.getString(47), null) == 0;
                selectedSlot = -1;
                setSoundState(0);
                playSound(17);
                introShown = false;
                startTween(1, 1, 5000, 5000, 0, 0, false);
                resetKeyState();
              }
              if(!tweenFinished[1] && !keyPressPending)
                break;
              requestState(7, false);
              break;
            }

            case 7:
            {
              setSoundState(0);
              if(pausedState != -1)
              {
                for(int i = 0; i < tileImages.length; i++)
                {
                  tileImages[i] = null;
                }
                System.gc();
              }
              boolean menuImageLoaded = false;
              if(backdropImage == null)
              {
                pauseGame(2, state);
                setImage(TextMenu.loadImage("/s", -1, 0, 0), -16776961);
                menuImageLoaded = true;
                pauseGame(1, 5);
              }
              boolean showMenuAgain = true;
              while(showMenuAgain)
              {
                showMenuAgain = false;
                TextMenu.initMenu(0);
                TextMenu.setLabel(TextMenu.getString(19));
                // savedHighlight keeps the earlier highlight. Whenever the continue entry exists, the highlight
                // is forced onto it, and the continue branch puts savedHighlight back.
                int savedHighlight = lastMainMenuChoice;
                if(TextMenu.hasRecord("game") || pausedState != -1)
                {
                  lastMainMenuChoice = 15;
                  TextMenu.addItem(15, TextMenu.getString(15), lastMainMenuChoice == 15);
                }
                TextMenu.addItem(20, TextMenu.getString(20), lastMainMenuChoice == 20);
                TextMenu.addItem(27, TextMenu.getString(27), lastMainMenuChoice == 27);
                TextMenu.addItem(26, TextMenu.getString(26), lastMainMenuChoice == 26);
                TextMenu.addItem(29, TextMenu.getString(29), lastMainMenuChoice == 29);
                TextMenu.addItem(28, TextMenu.getString(28), lastMainMenuChoice == 28);
                TextMenu.addItem(18, TextMenu.getString(18), lastMainMenuChoice == 18);
                TextMenu.addItem(13, TextMenu.getString(13), lastMainMenuChoice == 13);
                TextMenu.addItem(16, TextMenu.getString(16), lastMainMenuChoice == 16);
                int menuItem;
                lastMainMenuChoice = menuItem = TextMenu.runMenu(-1);
                // Inside this switch, `continue` re-tests showMenuAgain. When showMenuAgain is false the menu loop
                // ends. When it is true the menu is built again. A `break` falls through to the
                // line after the switch, which always sets showMenuAgain to true and shows the menu again.
                switch(menuItem)
                {
                  case 13:
                  {
                    TextMenu.clearBuffer();
                    TextMenu.appendString(52, false);
                    char[] text = parseColorCodes(TextMenu.outputBuffer.toString().toCharArray());
                    TextMenu.outputBuffer.setLength(0);
                    TextMenu.outputBuffer.append(text);
                    TextMenu.replacePlaceholder(0, TextMenu.getAppPropertyChars("MIDlet-Version"));
                    TextMenu.softKeyCode = 11;
                    TextMenu.runScreen(-2, 15000, -2080374784);
                    TextMenu.softKeyCode = -999;
                    parseColorCodes("".toCharArray());
                    break;
                  }
                  case 15:
                    lastMainMenuChoice = savedHighlight;
                    if(pausedState != -1)
                    {
                      if(menuImageLoaded)
                      {
                        pauseGame(2, 5);
                        setSoundState(1);
                        backdropImage = null;
                        System.gc();
                        // The pause path cleared tileImages, so the ranges of pausedState decide
                        // which stage's images come back: 8..17, 18..24 or 25..29. A paused state
                        // outside these ranges resumes with the images cleared.
                        if(pausedState >= 8 && pausedState < 18)
                        {
                          for(int i = 0; i < tmcBankImages.length; i++)
                          {
                            int bank = tmcBankImages[i] >> 24;
                            int index = tmcBankImages[i] & 0xffffff;
                            tileImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tmcBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        } else
                        if(pausedState >= 18 && pausedState < 25)
                        {
                          for(int i = 0; i < tokBankImages.length; i++)
                          {
                            int bank = tokBankImages[i] >> 24;
                            int index = tokBankImages[i] & 0xffffff;
                            tileImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tokBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        } else
                        if(pausedState >= 25 && pausedState < 30)
                        {
                          for(int i = 0; i < tsbBankImages.length; i++)
                          {
                            int bank = tsbBankImages[i] >> 24;
                            int index = tsbBankImages[i] & 0xffffff;
                            tileImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tsbBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        }
                        pauseGame(1, pausedState);
                      }
                      state = pausedState;
                      jOldX = -1;
                      prevState = -1;
                      pausedState = -1;
                      // shift all timers by the time spent in the menu
                      int pausedMillis = (int)(System.currentTimeMillis() - menuEnteredTime);
                      if(tweenStartTimes != null)
                      {
                        for(int i = 0; i < tweenStartTimes.length; i++)
                        {
                          tweenStartTimes[i] += (long)pausedMillis;
                        }
                      }
                      stageStartTime += (long)pausedMillis;
                      currentTime = System.currentTimeMillis();
                      resetKeyState();
                      continue;
                    }
                    // With no paused game, this continues from a stored game through state 33,
                    // which moves on from the playerIndex and eventIndex in effect at that point.
                    loadGame();
                    setSoundState(1);
                    requestState(33, false);
                    continue;
                  case 16:
                    if(TextMenu.runChoice(TextMenu.getString(43), null) == 0)
                    {
                      pauseGame(2, 5);
                      saveSettings();
                      exitRequested = true;
                      continue;
                    }
                    break;
                  case 18:
                  {
                    TextMenu.clearBuffer();
                    TextMenu.appendString(40, false);
                    TextMenu.outputBuffer.append("~^1");
                    TextMenu.appendString(37, false);
                    TextMenu.outputBuffer.append("^0\\\\");
                    TextMenu.appendString(41, false);
                    TextMenu.outputBuffer.append("~^1");
                    TextMenu.appendString(36, false);
                    TextMenu.outputBuffer.append("^0\\\\");
                    TextMenu.appendString(39, false);
                    TextMenu.outputBuffer.append("~^1");
                    TextMenu.appendString(38, false);
                    TextMenu.outputBuffer.append("^0\\\\");
                    TextMenu.appendString(42, false);
                    char[] text = parseColorCodes(TextMenu.outputBuffer.toString().toCharArray());
                    TextMenu.outputBuffer.setLength(0);
                    TextMenu.outputBuffer.append(text);
                    TextMenu.softKeyCode = 11;
                    TextMenu.runScreen(-2, 15000, -2080374784);
                    TextMenu.softKeyCode = -999;
                    parseColorCodes("".toCharArray());
                    break;
                  }
                  case 20:
                    if(!TextMenu.hasRecord("game") && pausedState == -1
                      || TextMenu.runChoice(TextMenu.getString(44), null) == 0)
                    {
                      pausedState = -1;
                      deleteSave();
                      playerCount = 1;
                      nameEntered = false;
                      saveSettings();
                      setSoundState(1);
                      requestState(32, false);
                      showMenuAgain = false;
                      continue;
                    }
                    showMenuAgain = true;
                    continue;
                  case 26:
                    // When runMainMenu returns true the menu loop ends.
                    showMenuAgain = !runMainMenu();
                    continue;
                  case 27:
                  {
                    TextMenu.initMenu(0);
                    TextMenu.setLabel(TextMenu.getString(27));
                    TextMenu.addItem(-18, TextMenu.getString(37), true);
                    TextMenu.addItem(-8, TextMenu.getString(36), false);
                    TextMenu.addItem(-25, TextMenu.getString(38), false);
                    TextMenu.addItem(14, TextMenu.getString(14), false);
                    int choice = TextMenu.runMenu(14);
                    showMenuAgain = true;
                    if(choice < 0 && (!TextMenu.hasRecord("game") && pausedState == -1
                      || TextMenu.runChoice(TextMenu.getString(44), null) == 0))
                    {
                      deleteSave();
                      saveSettings();
                      stateAfterResult = 7;
                      playerIndex = -1;
                      // eventIndex -1 marks this as a single event, so no result is recorded.
                      eventIndex = -1;
                      pausedState = -1;
                      requestState(-choice, false);
                      setSoundState(1);
                      levelData = null;
                      TextMenu.collectGarbage();
                      showMenuAgain = false;
                    }
                    continue;
                  }
                  case 28:
                    showTable(-1, 0);
                    break;
                  case 29:
                    resetHighScores();
                    break;
                  default:
                    continue;
                }
                showMenuAgain = true;
              }
              backdropImage = null;
              break;
            }
            case 8:
            {
              int loadStep;
              // A loading state takes one step per frame, so render keeps running between steps.
              // Step 0 allocates. Steps 1..15 load chunks. The next tmcBankImages.length steps
              // load one bank image each, and the next tmcAnimRefs.length/2 steps load one
              // sprite frame pair each. With 5 images and 24 entries, steps 16..20 load images,
              // steps 21..32 load frames and step 33 finishes. The bounds must follow the table
              // lengths.
              if((loadStep = currentValues[1]) == 0)
              {
                loadInProgress = true;
                loadImages(191);
                resetLevelBuffers(12, 10, 10, 10);
              } else
              if(loadStep <= 15)
              {
                loadNextImage();
              } else
              if(loadStep > 15 && loadStep <= 15 + tmcBankImages.length)
              {
                loadSprite(tmcBankFiles, tmcBankImages, loadStep - 15 - 1);
              } else
              if(loadStep > 15 + tmcBankImages.length && loadStep <= 15 + tmcBankImages.length + tmcAnimRefs.length / 2)
              {
                int animationIndex = loadStep - (15 + tmcBankImages.length) - 1;
                loadAnimation(tmcAnimFiles, tmcAnimRefs, animationIndex);
              } else
              {
                TextMenu.closeResourceFile();
                int[] objectSlots = new int[10];
                objectSlots[8] = createObject(4, null, 0, 0);
                objectSlots[4] = createObject(6, null, 0, 0);
                objectSlots[9] = createObject(2, null, 0, 0);
                objectSlots[5] = createObject(11, null, 0, 0);
                loadLevel("/TMC.bin", objectSlots);
                sprites = new Image[3];
                sprites[0] = TextMenu.loadImage("/p3", -1, 0, 0);
                sprites[1] = TextMenu.loadImage("/c0", -1, 0, 0);
                sprites[2] = TextMenu.loadImage("/c1", -1, 0, 0);
                allocateKeyFrames(4);
                setKeyFrames(0, keyFrameTables[0], keyFrameTables[1]);
                setKeyFrames(1, keyFrameTables[2], keyFrameTables[3]);
                setKeyFrames(2, keyFrameTables[6], keyFrameTables[7]);
                setKeyFrames(3, keyFrameTables[4], keyFrameTables[5]);
                loadSounds(8207);
                loadInProgress = false;
                requestState(9, false);
              }
              tickTween(1);
              break;
            }
            case 9:
              // The operators group as (keyPressPending && latchedKey == 11) || latchedKey == 9.
              // Either case jumps both camera tweens to their ends.
              if(keyPressPending && latchedKey == 11 || latchedKey == 9)
              {
                finishTween(4);
                finishTween(5);
              }
              if(tweenFinished[4])
              {
                requestState(10, false);
              } else
              {
                setScrollX(tickTween(4));
                horizonY = tickTween(5);
              }
              advanceObjectAnimation(0, 50);
              break;

            case 10:
            case 11:
            {
              int frameStep = stepMillis;
              if(state == 10)
              {
                gaugeReading = tickTween(1);
                if(keyPressPending)
                {
                  if(latchedKey == 9)
                  {
                    finishTween(1);
                  }
                  resetKeyState();
                }
                if(tweenFinished[1])
                {
                  requestState(11, false);
                }
                break;
              }
              boolean handled = false;
              if(keyPressPending)
              {
                if(latchedKey == 9)
                {
                  playSound(0);
                  handled = true;
                  int angle;
                  int quad;
                  if((angle = tweenAtTime(1, lastPressTime)) >= 270)
                  {
                    quad = 3;
                    angle -= 270;
                  } else
                  if(angle >= 180)
                  {
                    quad = 2;
                    angle -= 180;
                  } else
                  if(angle >= 90)
                  {
                    quad = 1;
                    angle -= 90;
                  } else
                  {
                    quad = 0;
                  }
                  int dist;
                  if((dist = angle - 45) < 0)
                  {
                    dist = -dist;
                  }
                  ringColors[quad] = TextMenu.blendArgb(-7278960, -256, -65536, dist * 100 / 45);
                  int gain = 45 - dist << 1;
                  int oldPower = powerValue;
                  int newPower = powerValue += gain;
                  if(oldPower < 200 && newPower >= 200)
                  {
                    initObject(3, 7);
                  }
                  if(oldPower != newPower)
                  {
                    int speedPercent;
                    // Each 100 of powerValue is one speed band: below 100 it is 100, below 200 it is
                    // 80, below 300 it is 66, below 400 it is 50, and from 400 up it is 33. The
                    // value is passed negated. State 12 uses the same table.
                    switch(newPower / 100)
                    {
                      case 0:
                        speedPercent = 100;
                        break;
                      case 1:
                        speedPercent = 80;
                        break;
                      case 2:
                        speedPercent = 66;
                        break;
                      case 3:
                        speedPercent = 50;
                        break;
                      default:
                        speedPercent = 33;
                        break;
                    }
                    setObjectScale(3, -speedPercent);
                    setObjectScale(2, -speedPercent);
                  }
                  // shorten the running tween and keep its progress proportional
                  int newDuration = tweenDurations[1] - (gain << 1);
                  // Example: with a duration of 4000, 1000 elapsed and a gain of 80, newDuration is
                  // 3840 and newElapsed is 960. The start time moves 40 ms later, so the tween
                  // reads 960 elapsed. tweenDurations[1] must not be 0 here.
                  int newElapsed = elapsedTimes[1] * newDuration / tweenDurations[1];
                  tweenStartTimes[1] += (long)(elapsedTimes[1] - newElapsed);
                  elapsedTimes[1] = newElapsed;
                  tweenDurations[1] = newDuration;
                }
                resetKeyState();
              }
              int oldAngle = gaugeReading;
              gaugeReading = tickTween(1);
              if(!handled)
              {
                int oldQuad = oldAngle / 90 & 3;
                int newQuad = gaugeReading / 90 & 3;
                if(oldQuad != newQuad)
                {
                  if(ringColors[oldQuad] == 16711935)
                  {
                    ringColors[oldQuad] = -65536;
                  }
                  ringColors[newQuad] = 16711935;
                }
              }
              // The assignment is intended: phaseDone takes the end flag of tween 1 on every frame.
              if(phaseDone = tweenFinished[1])
              {
                requestState(12, false);
              }
              advanceObjectAnimation(2, frameStep);
              advanceObjectAnimation(3, frameStep);
              break;
            }
            case 12:
            {
              int frameStep = stepMillis;
              advanceObjectAnimation(2, frameStep);
              advanceObjectAnimation(3, frameStep);
              if(gameKey == 0 && !tweenFinished[1])
              {
                int oldPower = powerValue;
                int newPower = powerValue = tickTween(1);
                if(oldPower != newPower)
                {
                  int speedPercent;
                  switch(newPower / 100)
                  {
                    case 0:
                      speedPercent = 100;
                      break;
                    case 1:
                      speedPercent = 80;
                      break;
                    case 2:
                      speedPercent = 66;
                      break;
                    case 3:
                      speedPercent = 50;
                      break;
                    default:
                      speedPercent = 33;
                      break;
                  }
                  setObjectScale(3, -speedPercent);
                  if(oldPower >= 200 && newPower < 200)
                  {
                    initObject(3, 10);
                  }
                }
              }
              if(tweenFinished[1])
              {
                TextMenu.runScreen(1, 3000, -1996488704);
                startTransition(36, 5, 6, 0, 0);
                break;
              }
              if(gameKey == 9)
              {
                requestState(13, false);
                maxGauge = powerValue;
              }
              break;
            }

            case 13:
            {
              int frameStep = stepMillis;
              if(gameKey != 0 && !tweenFinished[1])
              {
                gaugeReading = tickTween(1);
              } else
              {
                if(!tweenFinished[1])
                {
                  gaugeReading = tweenAtTime(1, dragStartTime);
                }
                baseSize = powerValue = gaugeReading;
                phaseDone = true;
                requestState(14, false);
                playSound(2);
                if(powerValue > 40)
                {
                  initObject(2, 3);
                } else
                {
                  initObject(2, 2);
                }
              }
              advanceObjectAnimation(2, frameStep);
              advanceObjectAnimation(3, frameStep);
              break;
            }
            case 14:
            {
              int frameStep = stepMillis;
              int stageTime = (int)(currentTime - stageStartTime);
              // interpolateKeyFrame(0) is read as a fraction scaled by 1024. With gaugeScale at 2000 and a
              // curve value of 512, the position is baseX + 1000.
              sceneSpriteX[0] = baseX + gaugeScale * interpolateKeyFrame(0, stageTime) / 1024;
              if(sceneSpriteX[0] > 3000 && getObjectValue(0, 0) != 5 && getObjectValue(3, 0) != 8)
              {
                initObject(0, 5);
                resumeObject(0);
              }
              remainingPower = (6000 - stageTime) * maxGauge / 6000;
              if(stageTime < 5500 && remainingPower <= 0)
              {
                remainingPower = 10;
              }
              if(sceneSpriteX[0] > 4300)
              {
                remainingPower = 0;
                requestState(16, false);
                break;
              }
              if(remainingPower <= 0)
              {
                int runnerAnim;
                if((runnerAnim = getObjectValue(3, 0)) != 8 && runnerAnim != 9)
                {
                  initObject(3, 8);
                  updateObjectFrame(1, 1);
                }
              } else
              {
                if(remainingPower < 200 && getObjectValue(3, 0) == 7)
                {
                  initObject(3, 10);
                }
                int step;
                if((step = interpolateKeyFrame(2, remainingPower)) != lastStep)
                {
                  lastStep = step;
                  setObjectScale(3, interpolateKeyFrame(3, step));
                }
              }
              if(baseSize > 40)
              {
                if(baseSize < 256)
                {
                  setScrollX(sceneSpriteX[0]);
                } else
                if(stageTime > 700 && sceneSpriteX[0] < 3450)
                {
                  setScrollX(sceneSpriteX[0] + 256);
                }
              }
              advanceObjectAnimation(3, frameStep);
              if(getObjectValue(3, 0) == 9)
              {
                advanceObjectAnimation(0, frameStep);
              }
              break;
            }
            case 16:
              updateScene(stepMillis, false);
              break;

            case 18:
            {
              int loadStep;
              if((loadStep = currentValues[1]) == 0)
              {
                loadInProgress = true;
                loadImages(12477);
                resetLevelBuffers(12, 15, 15, 15);
              } else
              if(loadStep <= 15)
              {
                loadNextImage();
              } else
              if(loadStep > 15 && loadStep <= 15 + tokBankImages.length)
              {
                loadSprite(tokBankFiles, tokBankImages, loadStep - 15 - 1);
              } else
              if(loadStep > 15 + tokBankImages.length && loadStep <= 15 + tokBankImages.length + tokAnimRefs.length / 2)
              {
                int animationIndex = loadStep - (15 + tokBankImages.length) - 1;
                loadAnimation(tokAnimFiles, tokAnimRefs, animationIndex);
              } else
              {
                TextMenu.closeResourceFile();
                int[] objectSlots = new int[10];
                objectSlots[8] = createObject(6, null, 0, 0);
                objectSlots[4] = createObject(8, null, 0, 0);
                objectSlots[9] = createObject(0, null, 0, 0);
                objectSlots[3] = createObject(5, null, 0, 0);
                resumeObject(1);
                loadLevel("/TOK.bin", objectSlots);
                sprites = new Image[6];
                sprites[0] = TextMenu.loadImage("/a5", -1, 0, 0);
                sprites[1] = TextMenu.loadImage("/a6", -1, 0, 0);
                sprites[2] = TextMenu.loadImage("/c0", -1, 0, 0);
                sprites[3] = TextMenu.loadImage("/c1", -1, 0, 0);
                sprites[4] = TextMenu.loadImage("/m0", -1, 0, 0);
                allocateKeyFrames(5);
                setKeyFrames(0, keyFrameTables[8], keyFrameTables[9]);
                setKeyFrames(1, keyFrameTables[10], keyFrameTables[11]);
                setKeyFrames(3, keyFrameTables[12], keyFrameTables[13]);
                loadSounds(14289);
                loadInProgress = false;
                requestState(19, false);
              }
              tickTween(1);
              break;
            }

            case 19:
            {
              int stageTime = (int)(currentTime - stageStartTime);
              if(keyPressPending && latchedKey == 11 || latchedKey == 9)
              {
                stateAfterWait = 20;
                requestState(28, false);
                initObject(0, 6);
                setScrollX(550);
                setScrollY(800);
                stateAfterWait = 20;
                requestState(28, false);
                break;
              }
              if(stageTime < 1000)
              {
                advanceObjectAnimation(0, 50);
                break;
              }
              if(stageTime < 9000)
              {
                if(getObjectValue(0, 0) != 7)
                {
                  initObject(0, 7);
                  updateObjectFrame(0, 1);
                  TextMenu.runScreen(2, 3000, -1459486720);
                  startTween(4, 11176, 3422, 3000, 0, 1, false);
                  startTween(5, 800, 800, 3000, 0, 1, false);
                  tweenMaxGaps[4] = tweenMaxGaps[5] = 200;
                  break;
                }
                setScrollX(tickTween(4));
                setScrollY(tickTween(5));
                advanceObjectAnimation(3, 50);
                break;
              }
              if(getObjectValue(0, 0) != 6)
              {
                initObject(0, 6);
                startTween(4, 3422, 550, 3000, 0, 1, false);
                startTween(5, 800, 800, 3000, 0, 1, false);
                tweenMaxGaps[4] = tweenMaxGaps[5] = 200;
              }
              advanceObjectAnimation(3, 50);
              advanceObjectAnimation(0, 50);
              if(tweenFinished[4])
              {
                stateAfterWait = 20;
                requestState(28, false);
                break;
              }
              setScrollX(tickTween(4));
              setScrollY(tickTween(5));
              break;
            }
            case 20:
            {
              int frameStep = stepMillis;
              advanceObjectAnimation(2, frameStep);
              advanceObjectAnimation(3, frameStep);
              int scrollPosition = tickTween(4);
              sceneSpriteX[0] = scrollPosition - 180;
              setScrollX(scrollPosition);
              setScrollY(tickTween(5));
              // Reaching 300 before sceneSpriteX[1] ends the approach. With a press, the angle
              // goes through curve 3 and play moves to state 21. Without one, play goes to state
              // 24.
              if(sceneSpriteX[0] >= sceneSpriteX[1] - 300)
              {
                if(phaseDone)
                {
                  maxGauge = gaugeReading = interpolateKeyFrame(3, gaugeReading);
                  phaseDone = true;
                  requestState(21, false);
                  resetKeyState();
                  break;
                }
                resumeObject(2);
                TextMenu.runScreen(1, 3000, -1996488704);
                requestState(24, true);
                break;
              }
              if(!phaseDone)
              {
                if(keyPressPending)
                {
                  if(latchedKey == 9)
                  {
                    gaugeReading = powerValue = tweenAtTime(1, lastPressTime);
                    phaseDone = true;
                  }
                  resetKeyState();
                } else
                {
                  gaugeReading = tickTween(1);
                }
              }
              break;
            }

            case 21:
            {
              int pressSound = 0;
              gaugeReading = tickTween(1);
              phaseDone = tweenFinished[1];
              if(gaugeReading > 45 && marksJudged == 0 ||
                gaugeReading > 90 && marksJudged == 1 ||
                gaugeReading > 135 && marksJudged == 2)
              {
                keyPressPending = true;
                latchedKey = 9;
                lastPressTime = System.currentTimeMillis();
                pressSound = 12;
              }
              if(keyPressPending)
              {
                if(latchedKey == 9)
                {
                  int angle = tweenAtTime(1, lastPressTime);
                  int markOffset;
                  switch(marksJudged)
                  {
                    case 0:
                      markOffset = angle - 30;
                      break;
                    case 1:
                      markOffset = angle - 75;
                      break;
                    default:
                      markOffset = angle - 120;
                      break;
                  }
                  if(marksJudged >= 0 && marksJudged < 3)
                  {
                    playSound(pressSound);
                    int dist;
                    // The score per mark is 15 minus the distance in degrees, and anything outside
                    // 0..15 counts as 0. Example: 80 degrees at mark 1 gives markOffset 5 and adds 10,
                    // with a colour blend of 66.
                    if((dist = 15 - TextMenu.absValue(markOffset)) < 0 || dist > 15)
                    {
                      dist = 0;
                    }
                    ringColors[marksJudged] = TextMenu.blendArgb(-65536, -256, -7278960, dist * 100 / 15);
                    powerValue += dist;
                    marksJudged++;
                  }
                }
                resetKeyState();
              }
              if(phaseDone)
              {
                baseSize = powerValue;
                requestState(22, false);
                if(baseSize > 0)
                {
                  playSound(5);
                  initObject(2, 1);
                  initObject(3, 3);
                }
              }
              break;
            }
            case 22:
              updatePhysics(stepMillis);
              break;

            case 23:
              updateScene(stepMillis, true);
              break;

            case 24:
            {
              int frameStep = stepMillis;
              tickTween(1);
              if(tweenFinished[1])
              {
                int resultScore;
                // Example: sceneSpriteX[1] of 8000 gives 50. Only the upper side is capped at
                // 100.
                if((resultScore = 100 * (sceneSpriteX[1] - 4000) / 8000) > 100)
                {
                  resultScore = 100;
                }
                startTransition(37, 7, 8, resultScore, 2 * runBonus);
              }
              advanceObjectAnimation(0, frameStep);
              advanceObjectAnimation(1, frameStep);
              break;
            }

            case 25:
            {
              int loadStep;
              if((loadStep = currentValues[1]) == 0)
              {
                loadInProgress = true;
                loadImages(12479);
                resetLevelBuffers(11, 18, 10, 10);
              } else
              if(loadStep <= 15)
              {
                loadNextImage();
              } else
              if(loadStep > 15 && loadStep <= 15 + tsbBankImages.length)
              {
                loadSprite(tsbBankFiles, tsbBankImages, loadStep - 15 - 1);
              } else
              if(loadStep > 15 + tsbBankImages.length && loadStep <= 15 + tsbBankImages.length + tsbAnimRefs.length / 2)
              {
                int animationIndex = loadStep - (15 + tsbBankImages.length) - 1;
                loadAnimation(tsbAnimFiles, tsbAnimRefs, animationIndex);
              } else
              {
                TextMenu.closeResourceFile();
                int[] objectSlots = new int[25];
                objectSlots[8] = createObject(4, null, 0, 0);
                objectSlots[4] = createObject(8, null, 0, 0);
                objectSlots[9] = createObject(0, null, 0, 0);
                setObjectFlagBits(2, 32, true);
                loadLevel("/TSB.bin", objectSlots);
                sprites = new Image[2];
                loadSounds(14336);
                requestState(26, false);
                loadInProgress = false;
              }
              tickTween(1);
              break;
            }

            case 26:
              updateScroll();
              break;

            case 27:
              updateTargets(stepMillis);
              break;

            // State 28 waits for tween 1 to end or for event 9, then goes to the state stored in
            // stateAfterWait.
            case 28:
              tickTween(1);
              if(tweenFinished[1] || latchedKey == 9)
              {
                requestState(stateAfterWait, false);
              }
              resetKeyState();
              break;

            case 30:
            {
              int loadStep;
              if((loadStep = currentValues[1]) == 0)
              {
                loadSounds(0);
                levelData = null;
                TextMenu.collectGarbage();
                loadImages(21);
                resetLevelBuffers(2, 2, 1, 1);
              } else
              if(loadStep <= 3)
              {
                loadNextImage();
              } else
              if(loadStep > 3 && loadStep <= 3 + tjrBankImages.length)
              {
                loadSprite(tjrBankFiles, tjrBankImages, loadStep - 3 - 1);
              } else
              if(loadStep > 3 + tjrBankImages.length && loadStep <= 3 + tjrBankImages.length + tjrAnimRefs.length / 2)
              {
                int animationIndex = loadStep - (3 + tjrBankImages.length) - 1;
                loadAnimation(tjrAnimFiles, tjrAnimRefs, animationIndex);
              } else
              {
                TextMenu.closeResourceFile();
                int[] objectSlots = new int[10];
                objectSlots[6] = createObject(0, null, 0, 0);
                objectSlots[7] = createObject(1, null, 0, 0);
                loadLevel("/TJR.bin", objectSlots);
                requestState(31, false);
              }
              tickTween(1);
              break;
            }

            case 31:
            {
              long now = System.currentTimeMillis();
              switch(resultStep) {
                case 0:
                  if(now - resultStepTime <= 1000L && !keyPressPending)
                  {
                    break;
                  }
                  TextMenu.runScreen(resultTitleTextId, 3000, -1996226560);
                  resultStep++;
                  resultStepTime = now;
                  break;

                case 1:
                case 3:
                  if(now - resultStepTime <= 2000L && !keyPressPending && latchedKey != TextMenu.softKeyCode)
                  {
                    advanceObjectAnimation(0, 50);
                    advanceObjectAnimation(1, 50);
                    break;
                  }
                  if(latchedKey != TextMenu.softKeyCode)
                  {
                    TextMenu.runScreen(resultStep == 1 ? firstResultLabelId : secondResultLabelId, 3000, -1996488704);
                  }
                  resultStep++;
                  resultStepTime = now;
                  break;

                case 2:
                case 4:
                {
                  if(now - resultStepTime <= 1000L && !keyPressPending && latchedKey != TextMenu.softKeyCode)
                  {
                    break;
                  }
                  int slot = resultStep == 2 ? 0 : 1;
                  updateObjectFrame(slot, 1);
                  setObjectScale(slot, 100);
                  updateObjectFrame(slot, 1);
                  resultStep++;
                  resultStepTime = now;
                  break;
                }

                case 5:
                {
                  if(now - resultStepTime <= 5000L && !keyPressPending)
                  {
                    advanceObjectAnimation(0, 50);
                    advanceObjectAnimation(1, 50);
                    break;
                  }
                  TextMenu.softKeyCode = -999;
                  int nextState = stateAfterResult;
                  // eventIndex is below 0 only for a single event started from the event menu. That
                  // run records nothing and offers a retry, which goes to retryState.
                  if(eventIndex >= 0)
                  {
                    addPlayerScore(firstResultScore, secondResultScore);
                  } else
                  {
                    bubbleTargetX = -1;
                    bubbleTargetY = -1;
                    if(TextMenu.runChoice(TextMenu.getString(46), null) == 0)
                    {
                      nextState = retryState;
                    }
                  }
                  requestState(nextState, false);
                  loadInProgress = false;
                  break;
                }
                default:
                  break;
              }
              // While latchedKey equals softKeyCode, input is not cleared, so the same event
              // skips step after step until step 5.
              if(latchedKey == TextMenu.softKeyCode && resultStep != 5)
              {
                break;
              }
              resetKeyState();
              break;
            }
            case 32:
              // With playerIndex at -1 and eventIndex at 0, the first pass through state 33 gives
              // playerIndex 0 with eventIndex still 0, so play starts at state 18.
              playerIndex = -1;
              eventIndex = 0;
              playerScoreTotals = new int[playerCount];
              playerBonusTotals = new int[playerCount];
              saveGame();
              requestState(33, false);
              break;

            case 33:
            {
              pauseGame(2, state);
              // playerIndex repeats the current event playerCount times, then eventIndex moves on. With
              // playerCount at 1 the order is 18, 8, 25 and then the menu.
              if(playerIndex < playerCount - 1)
              {
                playerIndex++;
              } else
              {
                playerIndex = 0;
                eventIndex++;
              }
              int nextState;
              switch(eventIndex)
              {
                case 0:
                  nextState = 18;
                  break;
                case 1:
                  nextState = 8;
                  break;
                case 2:
                  nextState = 25;
                  break;
                default:
                  pausedState = -1;
                  nextState = 7;
                  break;
              }
              // stateAfterResult holds the state that follows the result screen. Here that is 33, the
              // next event.
              stateAfterResult = 33;
              requestState(nextState, false);
              break;
            }
            default:
              break;
          }
          break;
        }
      }
      repaintAndWait();
      long millisEnd = System.currentTimeMillis();
      int sleepMillis;
      if((sleepMillis = (int)(50L - millisEnd + currentTime + accumulatedTime)) > 0)
        throttle(sleepMillis);
      else
        throttle(1);
      long wakeTime;
      int frameLength = (int)((wakeTime = System.currentTimeMillis()) - currentTime);
      if((accumulatedTime = (int)(sleepMillis - (wakeTime - millisEnd))) > 1000)
        accumulatedTime = 1000;
      // The measured length of this frame, passed through accumulateTime, becomes the time step that
      // the next frame's advanceObjectAnimation and stage update calls use.
      frameTime = accumulateTime(frameLength);
      applyPendingState();
    }
    // handleStateChange(8) runs on every way out of the loop. exitRequested is passed on only when the
    // menu asked to quit.
    handleStateChange(8);
    if(exitRequested)
      midlet.exitRequested();
  }

    private static void requestState(int nextState, boolean apply) {
        requestedState = nextState;
        if (apply) {
            applyPendingState();
        }
    }

    private static void applyPendingState() {
        // A negative requestedState means no request is pending.
        if (requestedState >= 0) {
            int i;
            prevState = state;
            state = requestedState;
            requestedState = -1;
            switch (state) {
                case 5:
                    {
                        // The overlay is loaded once and kept until state 8, 18 or 25 is entered, which
                        // drops it.
                        if (backdropImage == null) {
                            setImage(TextMenu.loadImage("/n", -1, 0, 0), -1);
                        }
                        pauseGame(1, 5);
                        startTween(1, 0, 2, 3000, 0, 0, false);
                        resetKeyState();
                        return;
                    }
                case 8:
                    backdropImage = null;
                    System.gc();

                    resetLevelBuffers(0, 0, 0, 0);
                    bandColors = new int[]{12421029, 11363468, 10376060};
                    floorColors = new int[]{13080878, 14330685, 16764249};
                    startTween(1, 0, tmcLoadSteps, -1, tmcLoadSteps, 1, false);
                    sceneId = 0;
                    retryState = 8;
                    baseSize = 0;
                    maxGauge = 0;
                    pauseGame(1, state);
                    break;
                case 9:
                    {
                        sceneSpriteIds = new byte[]{19};
                        sceneSpriteX = new int[]{350};
                        sceneSpriteY = new int[]{512};
                        sceneSpriteLayer = new int[]{2};
                        setScrollX(4096);
                        setScrollY(800);
                        // Each entry into state 9 doubles horizonY.
                        horizonY = horizonY << 1;
                        pauseObject(0);
                        pauseObject(1);
                        showStatusMessage();
                        resumeObject(0);
                        resumeObject(1);
                        startTween(4, 4096, 300, 5000, 0, 1, false);
                        startTween(5, horizonY, horizonY / 2, 5000, 0, 1, false);
                        tweenMaxGaps[5] = 200;
                        tweenMaxGaps[4] = 200;
                        initObject(2, 2);
                        initObject(3, 11);
                        resetKeyState();
                        return;
                    }
                case 10:
                case 11:
                    if (state == 10) {
                        horizonY = horizonY;
                        startTween(1, 0, 359, 3000, 0, 1, false);
                        tweenMaxGaps[1] = 200;
                        ringColors = new int[]{16777215, 16777215, 16777215, 16777215};
                    } else {
                        startTween(1, 0, 359, 3000, 0, 2, false);
                        tweenMaxGaps[1] = 200;
                        powerValue = 0;
                        gaugeReading = 0;
                        ringColors = new int[]{16711935, 16711935, 16711935, 16711935};
                        initObject(2, 1);
                        initObject(3, 10);
                    }
                    resetKeyState();
                    return;
                case 12:
                    playSound(1);
                    startTween(1, powerValue, 0, 2000, 0, 1, false);
                    initObject(2, 0);
                    resetKeyState();
                    return;
                case 13:
                    gaugeReading = 0;
                    startTween(1, 0, 1536, 1000, 0, 1, false);
                    tweenMaxGaps[1] = 200;
                    updateObjectFrame(2, 1);
                    baseX = sceneSpriteX[0] + 80;
                    // Writing the sum back makes each entry into state 13 advance sceneSpriteX[0] by
                    // 80, for example from 350 to 430.
                    sceneSpriteX[0] = baseX;
                    dragStartTime = System.currentTimeMillis();
                    return;
                case 14:
                    gaugeScale = interpolateKeyFrame(1, baseSize);
                    remainingPower = maxGauge;
                    lastStep = -1;
                    stageStartTime = currentTime;
                    baseX = sceneSpriteX[0];
                    resetKeyState();
                    return;
                case 16:
                    initLevel();
                    return;
                case 18:
                    backdropImage = null;
                    System.gc();

                    resetLevelBuffers(0, 0, 0, 0);
                    bandColors = new int[]{8695229, 6526125, 5409948};
                    floorColors = new int[]{8874807, 9402175, 10452807};
                    retryState = 18;
                    startTween(1, 0, tokLoadSteps, 0, tokLoadSteps, 1, false);
                    sceneId = 1;
                    runBonus = 0;
                    pauseGame(1, state);
                    return;
                case 19:
                    {
                        sceneSpriteIds = new byte[]{23, 17};
                        sceneSpriteX = new int[]{350, 3422};
                        sceneSpriteY = new int[]{512, 512};
                        sceneSpriteLayer = new int[]{2, 2};
                        horizonY = 2 * screenHeight / 5;
                        setScrollX(11176);
                        setScrollY(800);

                        horizonY = horizonY;
                        playLayer = 0;
                        // sceneLayerStyles must contain a 4, or the scan runs past the end of the array.
                        while (sceneLayerStyles[playLayer] != 4) {
                            playLayer++;
                        }
                        // The old row is kept in obstacleCodes for reading, and a fresh row of the same
                        // length takes the rewritten sceneLayerStyles.
                        obstacleCodes = layerSpriteIds[playLayer];
                        layerSpriteIds[playLayer] = new byte[obstacleCodes.length];
                        byte[] newCodes = layerSpriteIds[playLayer];
                        int[] newCellIndices = new int[spriteObjectSlots.length + obstacleCodes.length];
                        obstacleHalfWidths = new int[obstacleCodes.length];
                        obstacleHeights = new int[obstacleCodes.length];
                        nextObstacle = 0;
                        // i is left at spriteObjectSlots.length after the copy, so each created object
                        // is appended at the next free position.
                        for (i = 0; i < spriteObjectSlots.length; ++i) {
                            newCellIndices[i] = spriteObjectSlots[i];
                        }
                        spriteObjectSlots = newCellIndices;
                        // New objects are appended after the copied indices
                        for (int j = 0; j < obstacleCodes.length; ++j) {
                            int type = -1;
                            switch (obstacleCodes[j]) {
                                case 14:
                                    type = 10;
                                    break;
                                case 15:
                                    type = 11;
                                    break;
                                case 16:
                                    type = 9;
                            }
                            if (type != -1) {
                                int slot = createObject(type, null, 0, 0);
                                newCellIndices[i] = slot;
                                if (obstacleCodes[j] != 14) {
                                    pauseObject(slot);
                                }
                                // Object entries are stored as their spriteObjectSlots position plus 14,
                                // so codes 14 and up address spriteObjectSlots[code - 14]. The byte cast
                                // keeps this positive only while i + 14 stays at or below 127.
                                newCodes[j] = (byte) (i + 14);
                                ++i;
                                obstacleHalfWidths[j] = getObjectValue(slot, 8);
                                obstacleHeights[j] = getObjectValue(slot, 9);
                                continue;
                            }
                            newCodes[j] = obstacleCodes[j];
                            if (newCodes[j] < 14 && layerObjectY[playLayer][j] == 512) {
                                obstacleHalfWidths[j] = iconWidths[newCodes[j]];
                                obstacleHeights[j] = iconHeights[newCodes[j]];
                                continue;
                            }
                            obstacleHalfWidths[j] = 0;
                            obstacleHeights[j] = 0;
                        }
                        for (i = 0; i < obstacleHalfWidths.length; ++i) {
                            if (obstacleHalfWidths[i] <= 0) continue;
                            obstacleHalfWidths[i] = 3 * toWorld(true, obstacleHalfWidths[i] >> 1, sceneLayerDepths[playLayer]) / 4;
                            obstacleHeights[i] = 3 * toWorld(false, obstacleHeights[i], sceneLayerDepths[playLayer]) / 4;
                        }
                        showStatusMessage();
                        initObject(3, 5);
                        resetKeyState();
                        stageStartTime = currentTime;
                        return;
                    }
                case 20:
                    {
                        playSound(4);
                        startTween(1, 0, 90, 750, 0, -1, true);
                        tweenMaxGaps[1] = 200;
                        gaugeReading = 0;
                        phaseDone = false;
                        resetKeyState();
                        startTween(4, 550, 3328, 4000, 0, 1, false);
                        startTween(5, 800, 800, 4000, 0, 1, false);
                        tweenMaxGaps[5] = 200;
                        tweenMaxGaps[4] = 200;
                        stageStartTime = currentTime;
                        return;
                    }
                case 21:
                    startTween(1, 0, 160, 2500, 0, 1, false);
                    tweenMaxGaps[1] = 200;
                    powerValue = 0;
                    gaugeReading = 0;
                    ringColors = new int[]{479084, 479084, 479084};
                    resetKeyState();
                    marksJudged = 0;
                    pauseObject(2);
                    return;
                case 22:
                    stageStartTime = currentTime;
                    prevArcProgress = 0;
                    baseX = sceneSpriteX[1];
                    jumpBaseY = sceneSpriteY[1];
                    energy = baseSize * TextMenu.sinDeg(maxGauge) / 20;
                    boost = baseSize * TextMenu.cosDeg(maxGauge) / 4;
                    pathX = new int[2];
                    pathY = new int[2];
                    breakingObstacle = -1;
                    runnerHalfWidth = toWorld(true, getObjectValue(3, 8), sceneLayerDepths[playLayer]) >> 2;
                    setKeyFrames(2, pathX, pathY);
                    startTween(1, 0, 1024, interpolateKeyFrame(1, energy), 0, 0, false);
                    tweenMaxGaps[1] = 200;
                    return;
                case 23:
                    initLevel();
                    return;
                case 24:
                    pauseObject(3);
                    // Each pass with sceneSpriteX[1] above 11000 adds 15, so the long branch is
                    // reached from the second such pass on (0, then 15, then 30). State 18 resets
                    // runBonus to 0.
                    if (sceneSpriteX[1] > 11000) {
                        runBonus += 15;
                    }
                    if (runBonus >= 25) {
                        setScrollX(11176);
                        startTween(1, 0, 1, 6000, 0, 1, false);
                        initObject(0, 7);
                        resumeObject(1);
                        setObjectScale(0, 250);
                        setObjectScale(1, 600);
                        return;
                    }
                    startTween(1, 0, 1, 2000, 0, 1, false);
                    return;
                case 25:
                    backdropImage = null;
                    System.gc();

                    resetLevelBuffers(0, 0, 0, 0);
                    bandColors = new int[]{10009991, 8105316, 7052883};
                    floorColors = new int[]{8874807, 9402175, 10452807};
                    startTween(1, 0, tsbLoadSteps, 0, tsbLoadSteps, 1, false);
                    sceneId = 2;
                    retryState = 25;
                    pauseGame(1, state);
                    return;
                case 26:
                    {
                        horizonY = horizonY;

                        sceneSpriteIds = new byte[16];
                        sceneSpriteX = new int[16];
                        sceneSpriteY = new int[16];
                        sceneSpriteLayer = new int[16];
                        targetLabels = new int[15][];
                        sceneSpriteIds[0] = 23;
                        sceneSpriteX[0] = 350;
                        sceneSpriteY[0] = 512;
                        sceneSpriteLayer[0] = 1;
                        TextMenu.setRandomSeed(0, System.currentTimeMillis());
                        int prevKind = -1;
                        int slot = 0;
                        while (slot < 15) {
                            int entryIndex = slot + 1;
                            int rnd;
                            int kind = (rnd = TextMenu.nextRandom(256)) & 1;
                            int type = kind == 0 ? 9 : 10;
                            int spd = 328 - rnd;
                            int objectId = createObject(type, null, 0, 0);
                            // Same encoding as in state 19: slot + 24 is 14 plus the spriteObjectSlots
                            // position slot + 10. spriteObjectSlots must therefore hold at least 25
                            // entries.
                            sceneSpriteIds[entryIndex] = (byte) (slot + 10 + 14);
                            spriteObjectSlots[slot + 10] = objectId;
                            // Spreads the 15 objects across the track. For entryIndex = 1 and rnd = 100
                            // this is 512 + 682 + 128 - 100 = 1222.
                            sceneSpriteX[entryIndex] = 512 + entryIndex * 10240 / 15 + 128 - rnd;
                            sceneSpriteY[entryIndex] = type == 10 ? 512 : spd + 512;
                            sceneSpriteLayer[entryIndex] = 1;
                            int col;
                            // Draw until the kind differs from the previous one
                            while ((col = TextMenu.nextRandom(5 * digitChars.length)) % digitChars.length == prevKind) {
                            }
                            prevKind = col % digitChars.length;
                            targetLabels[slot] = new int[]{prevKind | (col > 3 * digitChars.length ? 256 : 0), -1};
                            ++slot;
                        }
                        setScrollX(12388);
                        setScrollY(800);
                        pauseObject(0);
                        pauseObject(1);
                        showStatusMessage();
                        TextMenu.runScreen(59, 5000, -1459486720);
                        resumeObject(0);
                        resumeObject(1);
                        startTween(4, 12388, 550, 5869, 0, 1, false);
                        startTween(5, 800, 800, 5869, 0, 1, false);
                        tweenMaxGaps[5] = 200;
                        tweenMaxGaps[4] = 200;
                        resetKeyState();

                        sprites = new Image[]{pointerImage = TextMenu.loadImage("/c1", -1, 0, 0)};
                        return;
                    }
                case 27:
                    stageStartTime = currentTime;
                    startTween(4, 550, 12638, 35214, 0, 1, false);
                    tweenMaxGaps[4] = 200;
                    initObject(0, 3);
                    resetKeyState();
                    activeRow = -1;
                    pointerX = (screenWidth << 1) / 3;
                    pointerY = screenHeight >> 1;
                    // pointerImage must already be loaded, as state 26 does, or this call fails.
                    imageHalfWidth = pointerImage.getWidth() >> 1;
                    ringColors = new int[4];
                    return;
                case 28:
                    startTween(1, 100, 0, 3000, 0, 0, false);
                    resetKeyState();
                    return;
                case 30:
                    resetLevelBuffers(0, 0, 0, 0);
                    startTween(1, 0, tjrLoadSteps, 0, tjrLoadSteps, 1, false);
                    sceneId = 3;
                    return;
                case 31:
                    // Clears the cached image before waitImageDisabled is set below, since later calls
                    // would be ignored.
                    setDisplayImage(-1);
                    sceneSpriteIds = null;
                    sceneSpriteX = null;
                    sceneSpriteLayer = null;
                    sceneSpriteY = null;
                    setScrollX(512);
                    setScrollY(800);
                    resetKeyState();

                    resultStepTime = System.currentTimeMillis();
                    waitImageDisabled = true;
                    TextMenu.softKeyCode = 11;
                    pauseGame(1, state);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void resetFrameTimer() {
        currentTime = System.currentTimeMillis();
    }

    public static final int accumulateTime(int ms) {
        if (ms == -1) {
            ms = (int) (System.currentTimeMillis() - currentTime);
        }
        elapsedTime += (long) ms;
        lastFrameMs += (long) ms;
        // A pause request runs only on the game thread and only when loadInProgress is clear, and the
        // frame is then reported as 50 ms whatever was measured.
        if (pauseRequested && Thread.currentThread() == gameThread && !loadInProgress) {
            pauseRequested = true;
            runLoop();
            ms = 50;
        }
        return ms;
    }

    // Sleeps for the scaled time and recalibrates the scale from the measured delay
    public static final int throttle(int ms) {
        long startMillis = System.currentTimeMillis();
        // sleepScale is a 1024-based scale, so 1024 sleeps exactly ms; with ms 40 and sleepScale 512
        // the sleep is 20 ms.
        int slept = ms * sleepScale >> 10;
        try {
            Thread.sleep(slept);
        } catch (Exception exception) {
        }
        int measuredMillis;
        if ((measuredMillis = (int) (System.currentTimeMillis() - startMillis)) > 0) {
            // Recalibrates only when the requested sleep exceeds clockTickMs and the
            // measured time is over twice that. For example, slept 40 and measured 80 give
            // sleepScale 40 * 1024 / 80 = 512, halving later sleeps.
            if (slept > clockTickMs && measuredMillis > clockTickMs << 1) {
                sleepScale = slept * 1024 / measuredMillis;
            }
        } else {
            measuredMillis = slept;
        }
        return measuredMillis;
    }

    public static final void setDisplayImage(int imageIndex) {
        // After state 31 sets waitImageDisabled, every call is ignored, including clears.
        if (waitImageDisabled) {
            return;
        }
        if (imageIndex == -1) {
            cachedImage = null;
            return;
        }
        if (Thread.currentThread() != gameThread) {
            return;
        }
        cachedImage = waitImage;
        repaintAndWait();
    }

    public final void paint(Graphics graphics) {
        if (paintSuspended) {
            return;
        }
        painting = true;
        GameCanvas.graphics = graphics;
        TextMenu.saveClip(graphics);
        TextMenu.applyClip(graphics, 0, 0, screenWidth, screenHeight);
        // A cached image replaces the whole frame, centred on screen.
        if (cachedImage != null) {
            graphics.drawImage(cachedImage, screenWidth - cachedImage.getWidth() >> 1, screenHeight - cachedImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        } else {
            GameCanvas.drawScene();
            if (state == 2) {
                switch (TextMenu.inputMode) {
                    case 0: {
                        if (TextMenu.itemTexts == null) break;
                        Graphics gfx = GameCanvas.graphics;
                        TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                        if (TextMenu.savedState != 31) {
                            if (backdropImage != null) {
                                gfx.setColor(backgroundFillColor);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                                gfx.drawImage(backdropImage, screenWidth - backdropWidth >> 1, screenHeight - backdropHeight >> 1, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            GameCanvas.drawScene(gfx);
                        }
                        int lineHeight = TextMenu.getFontGap(0) + 2;
                        int focusScroll = 0;
                        // lay out the menu box once after it has been reset
                        if (dialogWidth < 0) {
                            dialogWidth = screenWidth;
                            TextMenu.editCursor = 0;
                            if (maxDialogHeight == 0) {
                                // The box may take at most this height; with screenHeight 320 it
                                // is 213. editCursor ends as the number of rows that fit within it,
                                // and fittingHeight as their total height.
                                maxDialogHeight = 2 * screenHeight / 3;
                            }
                            indentX = 0;
                            subMode = 5;
                            int widgetWidth = 0;
                            // Room for an icon a quarter of the width of arrowImage, plus 2
                            // pixels. There is none for menuType 3 or without that image.
                            int iconWidth = TextMenu.menuType != 3 && arrowImage != null ? (arrowImage == null ? 0 : arrowImage.getWidth() >> 2) + 2 : 0;
                            int scrollBarWidth = 0;
                            dialogHeight = 0;
                            int textWidth = 0;
                            if (TextMenu.messageText != null) {
                                dialogHeight += textLayout[8];
                                dialogWidth = TextMenu.maxInt(dialogWidth, textLayout[5]);
                            }
                            if (promptLabel != null) {
                                dialogHeight += TextMenu.getFontGap(1);
                            }
                            int fittingHeight = dialogHeight;
                            if (TextMenu.menuType != 3) {
                                for (int item = 0; item < TextMenu.itemCount; item++) {
                                    char[] text = TextMenu.itemTexts[item];
                                    int width = TextMenu.measureChars(0, text, 0, text.length);
                                    int itemHeight = lineHeight;
                                    if (TextMenu.itemTypes[item] == 1) {
                                        widgetWidth = TextMenu.maxInt(widgetWidth, 20);
                                    } else if (TextMenu.itemTypes[item] == 2) {
                                        widgetWidth = TextMenu.maxInt(widgetWidth, 40);
                                    } else if (TextMenu.itemTypes[item] == 3) {
                                        widgetWidth = TextMenu.maxInt(widgetWidth, 10 + (bracketImage.getWidth() << 1));
                                    } else if (TextMenu.itemTypes[item] == 4) {
                                        widgetWidth = TextMenu.maxInt(widgetWidth, 20);
                                    }
                                    dialogWidth = TextMenu.maxInt(dialogWidth, width);
                                    textWidth = TextMenu.maxInt(textWidth, width);
                                    dialogHeight += itemHeight + 1;
                                    if (dialogHeight <= maxDialogHeight) {
                                        fittingHeight = dialogHeight;
                                        TextMenu.editCursor = item + 1;
                                    }
                                }
                                dialogWidth += iconWidth + widgetWidth;
                                textWidth += iconWidth + widgetWidth;
                            }
                            switch (TextMenu.menuType) {
                                case 3: {
                                    TextMenu.visibleCount = 1;
                                }
                                case 2: {
                                    dialogWidth = TextMenu.minInt(dialogWidth + 10, screenWidth);
                                    break;
                                }
                                default: {
                                    dialogWidth = TextMenu.minInt(dialogWidth + (iconWidth << 1), screenWidth);
                                    // Centres the text column in the box, but never more than 4
                                    // pixels left of the edge. Example: dialogWidth 240, textWidth
                                    // 100 and iconWidth 10 give (140 >> 1) - 10 = 60.
                                    itemOffset = TextMenu.maxInt((dialogWidth - textWidth >> 1) - iconWidth, -4);
                                    break;
                                }
                            }
                            if (TextMenu.editCursor == 0) {
                                TextMenu.editCursor = 1;
                                fittingHeight += lineHeight;
                            }
                            if (TextMenu.visibleCount > TextMenu.editCursor) {
                                scrollBarWidth = 10;
                                dialogWidth = TextMenu.minInt(dialogWidth + 10, screenWidth);
                                dialogHeight = fittingHeight;
                            }
                            dialogX = screenWidth - dialogWidth >> 1;
                            dialogHeight = TextMenu.minInt(dialogHeight, maxDialogHeight);
                            if (widgetWidth > 0) {
                                itemOffset /= 2;
                                // indentX is where the column of controls starts, measured from
                                // dialogX.
                                indentX = dialogWidth - widgetWidth - scrollBarWidth + 5 - itemOffset;
                            }
                            dialogHeight = TextMenu.minInt(dialogHeight + 10, screenHeight);
                        }
                        if (lastFocusIndex != TextMenu.focusIndex) {
                            lastFocusIndex = TextMenu.focusIndex;
                            itemTextScroll = 0;
                            itemTextScrollStep = 1;
                        }
                        switch (TextMenu.menuType) {
                            case 0: {
                                dialogY = screenHeight - dialogHeight;
                                break;
                            }
                            case 3: {
                                if (backdropImage != null) {
                                    dialogY = 10;
                                    dialogX = 10;
                                    dialogWidth = screenWidth - 20;
                                    // Scales fixed positions from a 176 by 220 layout to the size
                                    // of the overlay and centres them on screen. Example: an
                                    // overlay 176 wide on a 240 wide screen gives bubbleTargetX 165 + 32 =
                                    // 197.
                                    bubbleTargetX = 165 * backdropWidth / 176 + (screenWidth - backdropWidth >> 1);
                                    bubbleTargetY = 137 * backdropHeight / 220 + (screenHeight - backdropHeight >> 1);
                                    break;
                                }
                                dialogY = screenHeight - dialogHeight >> 1;
                                break;
                            }
                            default: {
                                dialogY = screenHeight - dialogHeight >> 1;
                                break;
                            }
                        }
                        int boxY = dialogY;
                        int boxHeight = dialogHeight;
                        if (TextMenu.menuType == 3) {
                            int savedType = TextMenu.menuType;
                            TextMenu.menuType = 1610612736;
                            GameCanvas.drawBubble(gfx, 0, -1, dialogX, boxY, dialogWidth, boxHeight);
                            TextMenu.menuType = savedType;
                        } else {
                            gfx.setColor(-1);
                            gfx.fillRect(0, boxY, screenWidth, boxHeight);
                            gfx.setColor(-16777216);
                            gfx.drawLine(0, boxY, dialogX + screenWidth, boxY);
                            gfx.drawLine(0, boxY + boxHeight, dialogX + screenWidth, boxY + boxHeight);
                        }
                        if (promptLabel != null) {
                            TextMenu.setFontColor(1, -2894893);
                            int labelY = dialogY + dialogHeight - TextMenu.getFontGap(1);
                            int labelWidth = TextMenu.measureChars(1, promptLabel, 0, promptLabel.length);
                            int labelX = dialogWidth - 6 - labelWidth >> 1;
                            int labelScroll;
                            // scroll the label back and forth when it does not fit
                            if (labelX < 0) {
                                labelX = 0;
                                // textOffset bounces between -35 and labelWidth - dialogWidth + 35,
                                // but the drawn offset is clamped 30 pixels inside those limits,
                                // so the text pauses at each end. Example: a 300 pixel label in a
                                // 240 box turns at 95 and is drawn at most 65 pixels scrolled.
                                textOffset += labelScrollStep;
                                if (textOffset > labelWidth - dialogWidth + 35 || textOffset <= -35) {
                                    labelScrollStep = -labelScrollStep;
                                }
                                labelScroll = TextMenu.maxInt(TextMenu.minInt(textOffset, labelWidth - dialogWidth + 5), -5);
                            } else {
                                labelScroll = 0;
                                textOffset = 0;
                            }
                            int[] clipState = TextMenu.getClipState(gfx);
                            TextMenu.applyClip(gfx, dialogX + 3, labelY - 4, dialogWidth - 6, dialogHeight);
                            TextMenu.drawChars(1, promptLabel, 0, promptLabel.length, dialogX + labelX - labelScroll, labelY - 4);
                            TextMenu.restoreClip(gfx, clipState);
                        }
                        if (TextMenu.messageText != null) {
                            if (TextMenu.menuType != 3) {
                                int font;
                                TextMenu.setFontColor(font = textLayout[13], -11834152);
                                GameCanvas.graphics.setColor(-8014759);
                                GameCanvas.graphics.setColor(-16777216);
                                int savedId = TextMenu.textIds[font];
                                TextMenu.textIds[font] = Integer.MIN_VALUE;
                                TextMenu.drawWrapped(dialogX + (dialogWidth >> 1), dialogY + 2, 16711935, 9, TextMenu.messageText, textLayout, null);
                                TextMenu.textIds[font] = savedId;
                            } else {
                                TextMenu.setFontColor(textLayout[13], -16777216);
                                TextMenu.drawWrapped(screenWidth >> 1, dialogY + subMode, 16711935, 9, TextMenu.messageText, textLayout, colorSpans);
                                if (textLayout[3] > 0) {
                                    GameCanvas.drawArrow(gfx, 1, dialogX + (dialogWidth >> 1), dialogY + 2);
                                }
                                if (textLayout[4] < textLayout[0]) {
                                    GameCanvas.drawArrow(gfx, 2, dialogX + (dialogWidth >> 1), dialogY + dialogHeight - 10);
                                }
                            }
                            // Item rows start below the wrapped text block, whose height
                            // textLayout[8] was added to the box height during layout.
                            dialogY += textLayout[8];
                        }
                        int rowY = 0;
                        int columnWidth = dialogWidth - 5;
                        int columnX = -columnWidth;
                        // keep the selected row inside the visible rows
                        if (TextMenu.focusRowIndex >= TextMenu.scrollOffset + TextMenu.editCursor) {
                            // Example: editCursor 4 and focusRowIndex 6 with scrollOffset 0 give
                            // scrollOffset 3, so rows 3 to 6 are shown.
                            TextMenu.scrollOffset = TextMenu.focusRowIndex - TextMenu.editCursor + 1;
                        } else if (TextMenu.scrollOffset > TextMenu.focusRowIndex) {
                            TextMenu.scrollOffset = TextMenu.focusRowIndex;
                        }
                        int row = 0;
                        for (int item = 0; item < TextMenu.itemCount; item++) {
                            if (item % TextMenu.visibleCount == 0) {
                                row = 0;
                                rowY = 0;
                                columnX += columnWidth;
                            }
                            row++;
                            // Draws only rows scrollOffset through scrollOffset + editCursor - 1 of
                            // each column.
                            if (row - 1 >= TextMenu.scrollOffset && row <= TextMenu.scrollOffset + TextMenu.editCursor) {
                                char[] text = TextMenu.itemTexts[item];
                                int cellX = dialogX + 5 + columnX + itemOffset;
                                int textX = dialogX + 5 + columnX + itemOffset;
                                int textY = dialogY + subMode + rowY;
                                switch (TextMenu.menuType) {
                                    case 2: {
                                        textX += columnWidth - TextMenu.measureChars(0, text, 0, text.length) >> 1;
                                        break;
                                    }
                                    case 3: {
                                        textY = screenHeight - TextMenu.getFontGap(0) - 2;
                                        columnWidth = TextMenu.measureChars(0, text, 0, text.length) + 4;
                                        cellX = item * (screenWidth - columnWidth);
                                        textX = cellX + 2;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                int itemHeight = lineHeight;
                                if (item == TextMenu.focusIndex && TextMenu.menuType != 3) {
                                    gfx.setColor(-2894893);
                                    int markerX = textX + ((arrowImage == null ? 0 : arrowImage.getWidth() >> 2) >> 1);
                                    gfx.drawLine(0, dialogY + 2, screenWidth, dialogY + 2);
                                    gfx.drawLine(markerX, dialogY + 2, markerX, textY + (arrowImage == null ? 0 : arrowImage.getHeight()));
                                    GameCanvas.drawArrow(gfx, 0, textX, textY + (itemHeight + TextMenu.getCharHeight(0) - (arrowImage == null ? 0 : arrowImage.getHeight()) >> 1));
                                    if (browsingTables) {
                                        int halfWidth = bracketImage.getWidth() >> 1;
                                        int height = bracketImage.getHeight();
                                        int frameY = dialogY - height + 1;
                                        gfx.setClip(5, frameY, halfWidth, height);
                                        gfx.drawImage(bracketImage, 5, frameY, Graphics.TOP | Graphics.LEFT);
                                        gfx.setClip(screenWidth - halfWidth - 5, frameY, halfWidth, height);
                                        gfx.drawImage(bracketImage, screenWidth - (halfWidth << 1) - 5, frameY, Graphics.TOP | Graphics.LEFT);
                                    }
                                    int focusedWidth = TextMenu.measureChars(0, TextMenu.itemTexts[item], 0, TextMenu.itemTexts[item].length);
                                    int availableWidth = (indentX > 0 ? indentX + dialogX : dialogWidth + dialogX) - (textX + 10) - 3 - (TextMenu.visibleCount > TextMenu.editCursor ? 8 : 0);
                                    if (indentX > 0 && TextMenu.itemTypes[item] == 0) {
                                        availableWidth += dialogWidth - indentX;
                                    }
                                    // scroll the focused text back and forth when it does not fit
                                    if (focusedWidth > availableWidth) {
                                        itemTextScroll += itemTextScrollStep;
                                        if (itemTextScroll > focusedWidth - availableWidth + 25 || itemTextScroll <= -25) {
                                            itemTextScrollStep = -itemTextScrollStep;
                                        }
                                        focusScroll = TextMenu.maxInt(TextMenu.minInt(itemTextScroll, focusedWidth - availableWidth + 5), -5);
                                    } else {
                                        itemTextScroll = 0;
                                        focusScroll = 0;
                                    }
                                }
                                int textColor = item == TextMenu.focusIndex ? -3511040 : -16777216;
                                int widgetColor = -8676104;
                                if (TextMenu.itemDisabled[item]) {
                                    widgetColor = -8947849;
                                    textColor = -8947849;
                                }
                                if (TextMenu.menuType == 3) {
                                    textColor = -16777216;
                                    GameCanvas.drawBubble(gfx, 0, -1, cellX, textY, columnWidth, itemHeight);
                                    if (TextMenu.itemDisabled[item]) {
                                        textColor = -8947849;
                                    }
                                }
                                TextMenu.setFontColor(0, textColor);
                                rowY += itemHeight + 1;
                                if (TextMenu.menuType != 3) {
                                    TextMenu.applyClip(gfx, textX + 10, textY, (indentX > 0 && TextMenu.itemTypes[item] != 0 ? indentX + dialogX : dialogWidth + dialogX) - (textX + 10) - 3 - (TextMenu.visibleCount > TextMenu.editCursor ? 8 : 0), dialogHeight << 1);
                                } else {
                                    TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                                }
                                // While blinkOn is false the focused text is skipped. In mode 2
                                // the same flag also hides the input cursor and a focused soft key
                                // label.
                                if (item != TextMenu.focusIndex || blinkOn) {
                                    TextMenu.drawChars(0, text, 0, text.length, textX + (TextMenu.menuType != 3 ? 10 : 0) - (item == TextMenu.focusIndex ? focusScroll : 0), textY + 1);
                                }
                                TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                                GameCanvas.graphics.setColor(widgetColor);
                                int boxSize = TextMenu.minInt(lineHeight, 12) - 2;
                                int boxTop = TextMenu.maxInt(lineHeight - boxSize, 0) >> 1;
                                switch (TextMenu.itemTypes[item]) {
                                    case 1: {
                                        int checkOffset;
                                        if (dialogWidth - indentX > 40) {
                                            checkOffset = 20;
                                        } else {
                                            checkOffset = 0;
                                        }
                                        gfx.drawRect(indentX + dialogX + checkOffset, textY + boxTop, boxSize, boxSize);
                                        if (TextMenu.itemValues[item] != 0) {
                                            gfx.drawLine(indentX + dialogX + 2 + checkOffset, textY + 2 + boxTop, indentX + dialogX - 2 + boxSize + checkOffset, textY - 2 + boxSize + boxTop);
                                            gfx.drawLine(indentX + dialogX + 2 + checkOffset, textY - 2 + boxSize + boxTop, indentX + dialogX - 2 + boxSize + checkOffset, textY + 2 + boxTop);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        gfx.drawRect(indentX + dialogX, textY + boxTop, 30, boxSize);
                                        short value = TextMenu.itemValues[item];
                                        int maxValue = TextMenu.itemRanges[item] >> 16;
                                        short minValue = (short) TextMenu.itemRanges[item];
                                        int barWidth = 27 * (value - minValue) / (maxValue - minValue);
                                        gfx.fillRect(indentX + dialogX + 2, textY + 2 + boxTop, barWidth, boxSize - 3);
                                        break;
                                    }
                                    case 3: {
                                        int numberX = indentX + dialogX;
                                        int numberY = textY;
                                        int width = bracketImage.getWidth();
                                        int height = bracketImage.getHeight();
                                        int digitWidth = TextMenu.measureString(0, "0");
                                        TextMenu.applyClip(gfx, numberX - width, numberY + 5, width >> 1, height);
                                        gfx.drawImage(bracketImage, numberX - width, numberY + 5, Graphics.TOP | Graphics.LEFT);
                                        TextMenu.applyClip(gfx, numberX + digitWidth + (width >> 1), numberY + 5, width >> 1, height);
                                        gfx.drawImage(bracketImage, numberX + digitWidth, numberY + 5, Graphics.TOP | Graphics.LEFT);
                                        TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                                        TextMenu.drawNumber(0, TextMenu.itemValues[item], 1, numberX + 1, numberY, false, false);
                                        break;
                                    }
                                    case 4: {
                                        TextMenu.setFontColor(1, widgetColor);
                                        TextMenu.drawNumber(1, TextMenu.itemValues[item], 30 / TextMenu.measureChar(1, '0', false), indentX + dialogX, textY + 4, false, false);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                        if (TextMenu.visibleCount > TextMenu.editCursor) {
                            gfx.setColor(-11834152);
                            int barHeight = dialogHeight;
                            if (TextMenu.messageText != null) {
                                barHeight -= textLayout[8];
                            }
                            if (promptLabel != null) {
                                barHeight -= TextMenu.getFontGap(1);
                            }
                            gfx.drawRect(dialogX + dialogWidth - 9, dialogY + 5, 6, barHeight - 10);
                            // The thumb length is the visible share of the track, rounded up, and
                            // its offset is the share hidden above. Example: a track of 100
                            // (barHeight 113) with editCursor 4 of visibleCount 10 gives a 40 pixel
                            // thumb, and scrollOffset 3 puts it 30 pixels down.
                            int thumbHeight = ((barHeight - 13) * TextMenu.editCursor + TextMenu.visibleCount - 1) / TextMenu.visibleCount;
                            int thumbY = (barHeight - 13) * TextMenu.scrollOffset / TextMenu.visibleCount;
                            gfx.setColor(-11834152);
                            gfx.fillRect(dialogX + dialogWidth - 7, dialogY + 7 + thumbY, 3, thumbHeight);
                        }
                        break;
                    }
                    case 1: {
                        Graphics gfx = GameCanvas.graphics;
                        gfx.setClip(-100, -100, 1000, 1000);
                        if ((TextMenu.menuType & 0x8000000) == 0) {
                            gfx.setColor(backgroundFillColor);
                            gfx.fillRect(0, 0, screenWidth, screenHeight);
                            if (backdropImage != null) {
                                gfx.drawImage(backdropImage, screenWidth - backdropWidth >> 1, screenHeight - backdropHeight >> 1, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            GameCanvas.drawScene(gfx);
                        }
                        TextMenu.setFontColor(textLayout[13], messageTextColor);
                        int bubbleX = TextMenu.maxInt(dialogX - 3, 0);
                        int bubbleY = dialogY - 3;
                        int bubbleWidth = TextMenu.minInt(dialogWidth + 6, screenWidth);
                        int bubbleHeight = dialogHeight + 6;
                        // A bubbleColor of 16711935 means no bubble is drawn; the input panel
                        // in mode 2 follows the same rule.
                        if (bubbleColor != 16711935) {
                            GameCanvas.drawBubble(gfx, 0, bubbleColor, bubbleX, bubbleY, bubbleWidth, bubbleHeight);
                        }
                        int textX = bubbleWidth - textLayout[5] >> 1;
                        int textY = dialogHeight - textLayout[7] >> 1;
                        TextMenu.drawWrapped(dialogX + textX, dialogY + textY, 16711935, 1, TextMenu.messageText, textLayout, colorSpans);
                        if ((TextMenu.menuType & 0x1000000) == 0) {
                            if (textLayout[3] > 0) {
                                GameCanvas.drawArrow(gfx, 1, bubbleX + (bubbleWidth >> 1), bubbleY - 8);
                            }
                            // Arrow 3 replaces the down arrow when textLayout[4] equals
                            // textLayout[0].
                            if (textLayout[4] <= textLayout[0]) {
                                int arrow = 2;
                                if (textLayout[4] == textLayout[0]) {
                                    arrow = 3;
                                }
                                GameCanvas.drawArrow(gfx, arrow, bubbleX + (bubbleWidth >> 1), bubbleY + bubbleHeight - 2);
                            }
                        }
                        break;
                    }
                    case 2: {
                        Graphics gfx = GameCanvas.graphics;
                        gfx.setColor(backgroundFillColor);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        if (backdropImage != null) {
                            gfx.drawImage(backdropImage, screenWidth - backdropWidth >> 1, screenHeight - backdropHeight >> 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                            GameCanvas.drawScene(gfx);
                        }
                        GameCanvas.graphics.setClip(-100, -100, 1000, 1000);
                        TextMenu.setFontColor(textLayout[13], -16777216);
                        int font = textLayout[13];
                        int fontGap = TextMenu.getFontGap(font);
                        int savedType = TextMenu.menuType;
                        TextMenu.menuType = 1073741824;
                        if (bubbleColor != 16711935) {
                            gfx.setColor(bubbleColor);
                            int top = dialogY + 13;
                            gfx.fillRect(0, top, screenWidth, screenHeight - top);
                            gfx.setColor(-16777216);
                            gfx.drawLine(0, top - 1, screenWidth, top - 1);
                            gfx.drawLine(0, screenHeight, screenWidth, screenHeight);
                        }
                        TextMenu.setFontColor(font, -11834152);
                        TextMenu.drawWrapped(dialogX + (dialogWidth >> 1), dialogY + 14, 16711935, 9, TextMenu.messageText, textLayout, null);
                        gfx.setColor(-2894893);
                        gfx.drawLine(0, dialogY + 13 + textLayout[8], screenWidth, dialogY + 13 + textLayout[8]);
                        TextMenu.setFontColor(font, -16777216);
                        int inputWidth = TextMenu.measureChars(font, TextMenu.itemTexts[0], 0, TextMenu.editCursor + 1);
                        int inputX = dialogWidth - 10 - inputWidth >> 1;
                        // When the typed text is wider than the field, doubling the negative
                        // offset puts the end of the text flush with the right edge of the clip.
                        // Example: dialogWidth 240 and inputWidth 260 give (230 - 260) >> 1 = -15,
                        // doubled to -30, so the text ends at dialogX + 5 - 30 + 260 = dialogX +
                        // 235, the right edge of the clip.
                        if (inputX < 0) {
                            inputX <<= 1;
                        }
                        int[] clipState = TextMenu.getClipState(gfx);
                        // mark the character under the input cursor
                        if (TextMenu.focusIndex == 0 && blinkOn) {
                            gfx.setColor(-16777216);
                            // Draws lines above and below the character at editCursor, the last one
                            // drawn, extending one pixel past it on each side.
                            int charWidth = TextMenu.measureChar(font, TextMenu.itemTexts[0][TextMenu.editCursor], false);
                            int left = dialogX + 5 + inputX + inputWidth - charWidth - 1;
                            int right = left + charWidth + 2;
                            int top = dialogY + 15 + textLayout[8];
                            int bottom = top + fontGap + 2;
                            gfx.drawLine(left, top, right, top);
                            gfx.drawLine(left, bottom, right, bottom);
                        }
                        TextMenu.applyClip(gfx, dialogX + 5, dialogY + 15 + textLayout[8], dialogWidth - 10, fontGap);
                        TextMenu.drawChars(font, TextMenu.itemTexts[0], 0, TextMenu.editCursor + 1, dialogX + 5 + inputX, dialogY + 15 + textLayout[8]);
                        TextMenu.restoreClip(gfx, clipState);
                        if (TextMenu.focusIndex != 1 || blinkOn) {
                            TextMenu.drawChars(font, TextMenu.itemTexts[1], 0, TextMenu.itemTexts[1].length, 2, screenHeight - fontGap - 6);
                        }
                        if (TextMenu.focusIndex != 2 || blinkOn) {
                            TextMenu.drawChars(font, TextMenu.itemTexts[2], 0, TextMenu.itemTexts[2].length, screenWidth - TextMenu.measureChars(font, TextMenu.itemTexts[2], 0, TextMenu.itemTexts[2].length) - 2, screenHeight - fontGap - 6);
                        }
                        TextMenu.menuType = savedType;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        GameCanvas.graphics = null;
        painting = false;
    }

    public static final void repaintAndWait() {
        if (painting) {
            return;
        }
        paintSuspended = false;
        instance.repaint();
        instance.serviceRepaints();
        try {
            Thread.sleep(10L);
        }
        catch (Exception exception) {
        }
        paintSuspended = true;
    }

    public final void sizeChanged(int width, int height) {
    }

    public final void keyPressed(int keyCode) {
        keyPressPending = true;
        lastKeyCode = keyCode;
        heldKeyCode = keyCode;
        lastPressTime = System.currentTimeMillis();
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                gameKey = 5;
                break;
            }
            case Canvas.KEY_NUM2: {
                gameKey = 1;
                break;
            }
            case Canvas.KEY_NUM4: {
                gameKey = 4;
                break;
            }
            case Canvas.KEY_NUM6: {
                gameKey = 2;
                break;
            }
            case Canvas.KEY_NUM8: {
                gameKey = 3;
                break;
            }
            case Canvas.KEY_NUM5: {
                gameKey = 9;
                break;
            }
            case Canvas.KEY_NUM7: {
                gameKey = 7;
                break;
            }
            case Canvas.KEY_NUM9: {
                gameKey = 8;
                break;
            }
            case Canvas.KEY_STAR: {
                gameKey = 12;
                break;
            }
            case Canvas.KEY_POUND: {
                gameKey = 13;
                break;
            }
            case -6: {
                gameKey = 10;
                break;
            }
            case -7: {
                gameKey = 11;
                break;
            }
            default: {
                try {
                    switch (instance.getGameAction(keyCode)) {
                        case Canvas.UP: {
                            gameKey = 1;
                            break;
                        }
                        case Canvas.LEFT: {
                            gameKey = 4;
                            break;
                        }
                        case Canvas.RIGHT: {
                            gameKey = 2;
                            break;
                        }
                        case Canvas.DOWN: {
                            gameKey = 3;
                            break;
                        }
                        case Canvas.FIRE: {
                            gameKey = 9;
                            break;
                        }
                        default: {
                            gameKey = 17;
                        }
                    }
                }
                catch (Exception exception) {
                }
            }
        }
        // latchedKey latches the key. keyReleased clears gameKey but leaves latchedKey and
        // pauseRequested alone, so only resetKeyState clears latchedKey. Key 12 comes from '*'.
        if ((latchedKey = gameKey) == 12) {
            pauseRequested = true;
        }
    }

    public final void keyReleased(int keyCode) {
        gameKey = 0;
        heldKeyCode = -99999;
        dragStartTime = System.currentTimeMillis();
    }

    public static final void resetKeyState() {
        latchedKey = 0;
        gameKey = 0;
        lastKeyCode = -99999;
        heldKeyCode = -99999;
        keyPressPending = false;
    }

}
