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
    private static int chapter;
    private static long[] tickTimes;
    private static int[] durations2;
    private static int[] elapsedTimes;
    private static int[] channelVolumes;
    private static int[] columnOffsets;
    private static int[] flags;
    private static int[] flags2;
    private static int[] colors;
    private static boolean[] activeFlags;
    private static boolean[] active;
    private static boolean[] dirty2;
    private static int[] tileIds;
    private static int[] angles;
    private static int[] currentValues;
    private static int[][] keyFrameTimes;
    private static int[][] keyFrameValues;
    private static int[] counters = new int[3];
    private static int[][] gridCells;
    private static int gridWidth;
    private static int gridHeight;
    private static int[] cellValues;
    private static Image[] sprites;
    private static boolean isLoaded;
    private static int selectedIndex = -1;
    private static int level = 1;
    private static boolean gameOver = false;
    private static long startTime = -1L;
    private static int counter = 1;
    private static int gameMode;
    private static int lastState = -1;
    private static long endTime = -1L;
    private static Image background;
    private static Image backgroundImage;
    private static int frameIndex;
    private static int[] keyCodes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5133, 5134, 5135, -1, -2147478511};
    private static byte[][] animData2;
    private static int cursorRow = -1;
    private static int currentSound = -1;
    private static int[][] cacheData = new int[3][];
    private static Image[] tileImages;
    private static int[] baseValues;
    private static int[] bonusValues;
    private static int viewX;
    private static int viewY;
    private static int[] tjrBankFiles = {1};
    private static int[] tjrSpriteFiles = {1};
    private static int[] tjrBankImages = {0};
    private static int[] tjrSpriteFrames = {0, 0, 1, 0};
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelStep;
    private static int panelTop;
    private static int panelBottom;
    private static int panelCount;
    private static int mapHeight = tjrBankImages.length + tjrSpriteFrames.length / 2 + 3 + 1;
    private static long menuTime;
    /**
     * These equal Canvas.KEY_NUM8, KEY_NUM6, KEY_NUM7 and KEY_NUM5.
     */
    public static int keyCode8 = 56;
    public static int keyCode6 = 54;
    public static int keyCode7 = 55;
    public static int keyCode5 = 53;
    private static int backgroundColor = -1;
    private static int clearColor = -16777216;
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
    private static char[] labels;
    private static int textX;
    private static int textY;
    private static Image frameImage;
    private static int frameCount;
    private static int pageIndex = 0;
    private static int pageCount = 1;
    private static int[] pageOrder;
    public static int score;
    private static boolean firstFrame = true;
    private static long pageTime;
    private static Image overlayImage;
    private static int[] tmcBankFiles = {3, 0};
    private static int[] tmcSpriteFiles = {3, 0};
    private static int[] tmcBankImages = {16777216, 1, 2, 3, 16777217};
    private static int[] tmcSpriteFrames = {16777216, 0, 16777217, 0, 16777218, 0, 0, 1, 2, 2, 3, 2, 4, 3, 16777219, 4, 16777220, 4,
            16777221, 4, 16777222, 4, 16777223, 4};
    /**
     * The anim refs hold two ints per entry, so their length is halved.
     */
    private static int mainWidth = tmcBankImages.length + tmcSpriteFrames.length / 2 + 15 + 2;
    private static int maxGauge;
    private static int aimX;
    private static int aimY;
    private static int aimSpeed;
    private static int baseSize;
    private static int baseX;
    private static long shotTime;
    private static int shotPhase;
    private static boolean shotFired;
    private static int[] tokBankFiles = {3, 2};
    private static int[] tokSpriteFiles = {3, 2};
    private static int[] tokBankImages = {0, 1, 16777216, 2, 3, 16777217};
    private static int[] tokSpriteFrames = {1, 0, 0, 1, 16777219, 2, 16777220, 2, 16777221, 2, 16777222, 2, 2, 3, 3, 3, 4, 4,
            16777217, 5, 16777216, 5, 16777218, 5};
    private static int[] costTable = {1000, 1500, 1000, 1300, 1300};
    private static byte[] byteBuf;
    private static int[] trackX;
    private static int[] trackY;
    private static int trackLength;
    private static int trackPos;
    private static int trackSpeed;
    private static int trackStart;
    private static int trackEnd;
    private static int trackLap;
    private static int rowWidth = tokBankImages.length + tokSpriteFrames.length / 2 + 15 + 2;
    private static int lapCount;
    private static int lapTime;
    private static int winner;
    private static int[] scores;
    private static int[] bestScores;
    private static int roundCount;
    private static int roundIndex;
    private static int roundTimer;
    private static byte[] rawBytes;
    private static int[] durations;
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
    private static int[] tsbBankFiles = {3, 4};
    private static int[] tsbSpriteFiles = {3, 4};
    private static int[] tsbBankImages = {0, 16777216, 2, 16777217, 3, 16777218, 16777219};
    private static int[] tsbSpriteFrames = {1, 0, 16777216, 0, 16777217, 0, 2, 2, 3, 2, 16777218, 2, 16777219, 4, 16777220, 4, 4, 4,
            16777221, 6, 16777222, 6};
    private static int faceCount = tsbBankImages.length + tsbSpriteFrames.length / 2 + 15 + 2;
    private static int[][] keyMap;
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
    private static Image backgroundImage2;
    private static int popupId;
    private static boolean popupVisible;
    private static int popupValue;
    private static boolean popupPending;
    private static boolean popupModal;
    private static long popupTime;
    private static Image hudImage;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    public static final String[] PROPERTY_KEYS = {"MIDlet-Version"};
    private static int[] highlightColors = {-16777216, -11834152, -3511040};
    private static int[] hiScoreSlots;
    private static int[] hiScoreRanks;
    private static int[] hiScoreValues;
    private static long[] dates;
    private static char[][] labelRows;
    private static char[][] menuLabels;
    private static boolean soundLoaded;
    private static boolean vibrationEnabled;
    private static int volume;
    private static boolean showHelp;
    private static int menuCursor;
    private static long lastSaveTime;
    private static boolean settingsDirty;
    private static boolean saveRequested;
    private static int queuedSound;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private static int[] menuItemIds;
    private static int[] menuItemTypes;
    private static short[][] animHeaders;
    private static byte[][][] frameDataBlocks;
    private static byte[][] frameFlags;
    private static short[][][] animData;
    private static short[][] frameHeaders;
    private static Image[] icons;
    private static int imageCount;
    private static short[][] objectStates;
    private static int objectCount;
    private static int activeObject;
    private static int objectX;
    private static int objectY;
    private static int objectFrame;
    private static int objectTimer;
    private static boolean musicActive;
    private static boolean audioReady;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static GameCanvas instance;
    public static MainMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int state;
    private static int prevState;
    private static int pendingState;
    private static boolean exitRequested;
    private static boolean acceptInput;
    private static volatile boolean actionPending;
    private static boolean keyHeld;
    private static int frameDelay;
    public static long currentTime;
    public static int frameNumber;
    private static long lastTick = -1L;
    private static long tickTime;
    private static volatile boolean needsRepaint;
    private static volatile boolean paintSuspended;
    public static Graphics graphics;
    public static int screenWidth;
    private static int screenHeight;
    private static Image cachedImage;
    private static boolean softKeysVisible;
    private static volatile int lastKeyCode;
    public static volatile int gameKey;
    private static volatile int lastReleasedCode;
    public static volatile int currentState;
    private static volatile boolean animating2;
    private static volatile long keyPressTime;
    private static volatile long keyReleaseTime;
    private static boolean pointerDown;
    private static int tickRate;
    private static int fadeStep2;
    private static int[] ringColors;
    private static int[] iconOffsetX;
    private static int[] iconOffsetY;
    private static int procmask;
    private static int bonusPoints;
    private static int scrollY;
    private static int frameCounter2;
    private static int boardX;
    private static int boardY;
    private static int boardW;
    private static int hoverCol;
    private static int hoverRow;
    private static int cameraX;
    private static int cameraY;
    public static int itemCount;
    private static long deadline;
    private static int[] bandColors;
    private static int lastLevel = -1;
    private static int lastPhase = -1;
    private static int imageHalfWidth = -1;
    private static int transitionType;
    private static boolean transitionStarted;
    private static int transitionState;
    private static boolean transitionFilled;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int backgroundFillColor;
    private static boolean isPaused;
    private static boolean transitionsDisabled;
	private static int mode;
	private static int selectedRing;
	private static boolean spritesLoaded;
	private static int pendingSound = -1;
	private static int stage;
	private static int currentMusicIndex = -1;
	private static int currentSoundIndex = -1;
	private static int drawX;
	private static int animFrame;
	private static int iconIndex;
	private static int focusIndex;
	private static int labelOffsetA;
	private static int labelOffsetB;
	public static int timeLeft;
	private static boolean animating = true;
	private static long lastRepeatTime;
	private static int baseAngle;
	private static int[] hitRadii;
	private static int lineCount;
	private static int levelIndex;
	private static int activeSlot;
	private static int drainRate;
	private static int baseAngle2;
	private static int cellMargin;
	private static int originY;
	private static int energy;
	private static int boost;
	private static int[] pathX;
	private static int[] pathY;
	private static int prevPosition;
	private static int prevOffset;
	private static int[] enemyStats;
	private static byte[][] cellFlags;
	private static int[] cellIndices;
	private static int[] delays;
	private static int[][] gapSpans;
	private static int[][] flags3;
	private static int[][] gapLimits;
	private static int[][] cellStates;
	private static int baseTime;
	private static int[] jumpTable;
	private static int fadeAmount;
	private static int[] bufY;
	private static int[] bufZ;
	private static boolean clearingMode;
	private static boolean drawingList;
	private static int highlightIndex;
    private static int offFrame;
    private static int[] counts;
    private static int[] lookupA;
    private static byte[] codes;
    private static int[] jumpTarget;
    private static int fadeStep;
    private static int scrollX;
    private static int fadeLimit;
    private static int[] colorsB;
    private static int[][] cellColors;
  private static int[][] curveTable;
  private static int cursor;
  private static int focusedRow = -1;
  private static boolean dirty = false;
  private static int tickCount;
  private static int frameMillis;
  private static int focusRow;
  private static int activeRow = -1;
  private static int activeKey = -1;
  private static boolean skipNext = false;
  private static int activeColumn;
  private static boolean flashing;
  private static boolean shaking;
  private static long pauseStart;
  private static int[] bufX;
  // The date and time of a score entry, placeholders :0: to :5: of string 49; the offsets are digit counts.
  private static int[] calendarFields = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR, Calendar.HOUR, Calendar.MINUTE, Calendar.AM_PM};
  private static int[] calendarOffsets = {2, 2, 4, 2, 2, 0};
  private static boolean disposed;
    private static int scratchValue;
    private static int[] selKeys;
    private static int[] flagValues;
    private static int levelCount;
    private static long lastEventTime = -1L;
    private static byte[][] scriptData;
    private static int x;
    private static int y;
    private static int z;
    private static int[][] gridData;
    private static int difficulty;
    private static long saveTimer;
    private static int activeCount;
    private static int cellCols;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int mapWidth;
    private static int mapHeight2;
    private static boolean loading;
    private static boolean focused;
  private static int[][] layoutTable;
  private static int[][] frameCoords;
  private static boolean paused;
  private static int frameCount2 = -1;
  private static byte[][] levelData;
  private static int selectedSlot = -1;
  private static int selectedRow = -1;
  private static int[][] scoreRows = new int[3][];
  private static int originX;
  public static int lastResult;
  private static int previous;
  private static int lastStep;
  private static int gaugeScale;
  private static byte[] saveData;
  private static int comboCount;
  private static int lastSelectedLevel;
  private static int screenHue;
  private static byte[][][] stageData;
  private static int jOldX;
  private static boolean introShown;
  private static int calibratedFrameMs;
  public static int accumulatedTime;
  private static boolean busy2;
  private static volatile long eventTime;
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
    private static volatile boolean painting;
    private static volatile int heldKeyCode;

    static {
        int[] secondsPerUnit = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
        soundLoaded = false;
        vibrationEnabled = false;
        volume = 100;
        showHelp = true;
        menuCursor = 0;
        settingsDirty = false;
        saveRequested = false;
        queuedSound = -1;
        // Paired by index with menuItemTypes, so both arrays must keep the same length.
        menuItemIds = new int[]{1, 2, 5, 11, 10, 9, 12, 13};
        menuItemTypes = new int[]{0, 0, 0, 0, 0, 0, 2, 2};
        musicActive = false;
        audioReady = false;
        prevState = -1;
        pendingState = -1;
        exitRequested = false;
        acceptInput = true;
        actionPending = false;
        keyHeld = false;
        needsRepaint = true;
        paintSuspended = false;
        softKeysVisible = false;
        lastKeyCode = -99999;
        gameKey = 0;
        lastReleasedCode = -99999;
        currentState = 0;
        animating2 = false;
        pointerDown = false;
        tickRate = 1024;
    }

    // Reacts to an object's animation event (-1 marks the end of an animation).
    private static void handleAnimEvent(int obj, int anim, int event)
    {
        switch (chapter)
        {
            case 0:
                switch (anim)
                {
                    case 5:
                        if (event == 2)
                        {
                            if (state != 2)
                            {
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
                                // The same second score without the 20 added on success.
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
                                // Moves baseX and durations[0] by the same quarter distance,
                                // so they stay in step.
                                int distance = toWorld(true, getObjectValue(obj, 8), delays[counts[0]]) >> 2;
                                baseX -= distance;
                                durations[0] -= distance;
                            }
                        }
                        else if (event == -1)
                        {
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
                            // Animation 2 replays until paused is set, then animation 4
                            // takes over.
                            if (!paused)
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
                            // The two ratios together must reach 100. On success the camera target
                            // is set 640 past object 0.
                            if (getRatio(0) + getRatio(1) >= 100)
                            {
                                setScrollX(durations[0] + 640);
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
                            if ((currentAnim == 6 || currentAnim == 7) && event == -1 && getObjectValue(obj, 2) == 0)
                            {
                                startTransition(38, 12, 11, getRatio(0), getRatio(1));
                                resetKeyState();
                                return;
                            }
                            break;
                        }

                    case 2:
                        if (event == -1 && anim != 0)
                        {
                            initObject(obj, 0);
                            setObjectFlagBits(obj, 32, true);
                            return;
                        }
                        break;

                    default:
                        // Bits 1, 4 and 8 make 13, so clearing them also clears the bit 1 checked
                        // here, and this branch runs once per object.
                        if (event == -1 && (anim == 9 || anim == 10) && (getObjectFlagBits(obj) & 1) != 0)
                        {
                            setObjectFlagBits(obj, 13, false);
                            int value = getObjectValue(obj, 3) | 8;
                            int fieldIndex = 3;
                            // data[0] holds the offset at which the value fields of the row start.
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
        int fileIndex = refs[index] >> 24;
        int entry = refs[index] & 0xffffff;
        String path = new StringBuffer().append("/b").append(fileIds[fileIndex]).append(".bin").toString();
        TextMenu.openResourceFile(path);
        Image image = TextMenu.loadImage(path, entry << 1, 0, 0);
        loadImage(image, TextMenu.openResourceStream(path, (entry << 1) + 1));
    }

    // Loads animation data from /a<n>.bin; refs hold (file and entry, parameter) pairs.
    private static void loadAnimation(int[] fileIds, int[] refs, int index)
    {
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
        // A repeat count of 0 is treated as 1. Each run that ends with more than 1 left restarts
        // with one fewer, so n gives n runs in total, and -1 restarts without end.
        if (repeats == 0)
        {
            repeats = 1;
        }

        // Per-channel layout: tickTimes start clock, tileIds start value, angles end value,
        // currentValues current value, durations2 length in ms, columnOffsets frame count, flags
        // tick counter, elapsedTimes ms counted so far, colors repeats left, active ping-pong,
        // flags2 step, channelVolumes largest ms gap counted per tick, activeFlags finished,
        // dirty2 forced finish.
        tickTimes[channel] = System.currentTimeMillis();
        currentValues[channel] = tileIds[channel] = startValue;
        angles[channel] = endValue;
        dirty2[channel] = activeFlags[channel] = false;
        durations2[channel] = duration;
        columnOffsets[channel] = frames;
        flags[channel] = 0;
        elapsedTimes[channel] = 0;
        colors[channel] = repeats;
        active[channel] = pingPong;
        // In frame mode this is a per-frame step, cut by integer division; the final value is
        // snapped to endValue when the run ends. Example: 0 to 100 over 3 frames gives a step of
        // 33, so the values are 33, 66, then 100 instead of 99.
        flags2[channel] = frames > 0 ? (endValue - startValue) / frames : endValue - startValue;
        // No gap cap by default. A caller may lower it after starting; the restarts below keep the
        // lowered cap.
        channelVolumes[channel] = Integer.MAX_VALUE;
    }

    /**
     * Advances a channel by one tick and returns its value. A finished channel snaps to the end
     * value and restarts while repeats remain.
     */
    private static int tickTween(int channel)
    {
        flags[channel]++;
        // Set by finishTween; ends the run on this tick whatever the time or frame count.
        if (dirty2[channel])
        {
            activeFlags[channel] = true;
        }
        else if (columnOffsets[channel] > 0)
        {
            currentValues[channel] += flags2[channel];
            activeFlags[channel] = flags[channel] >= columnOffsets[channel];
        }
        else
        {
            long now = System.currentTimeMillis();
            // Milliseconds since the previous tick of this channel.
            int delta = (int)((now - tickTimes[channel]) - elapsedTimes[channel]);
            elapsedTimes[channel] = (int)(now - tickTimes[channel]);

            // A gap longer than the cap counts only as the cap, and the start time moves forward
            // by the rest. Example: cap 100 and a 500 ms stall advance the tween by 100 ms, and
            // tickTimes moves forward by 400.
            if (delta > channelVolumes[channel])
            {
                delta -= channelVolumes[channel];
                elapsedTimes[channel] -= delta;
                tickTimes[channel] += delta;
            }

            // Guards against the clock stepping back or the start time moving past now.
            if (elapsedTimes[channel] < 0)
            {
                elapsedTimes[channel] = 0;
            }

            activeFlags[channel] = elapsedTimes[channel] >= durations2[channel];
            // Linear in time, with flags2 holding the full change. Example: 0 to 200 over 1000 ms
            // reads 50 at 250 ms. The duration must not be 0 here, and elapsed × change must fit
            // in an int.
            currentValues[channel] = tileIds[channel] + (((elapsedTimes[channel] * flags2[channel])) / durations2[channel]);
        }

        if (activeFlags[channel])
        {
            // Discards rounding so a finished run lands exactly on its end value.
            currentValues[channel] = angles[channel];

            int remainingRepeats = colors[channel];
            if (remainingRepeats > 1 || remainingRepeats == -1)
            {
                int fromValue = tileIds[channel];
                int toValue = angles[channel];

                if (remainingRepeats > 1)
                {
                    remainingRepeats--;
                }

                if (active[channel])
                {
                    toValue = tileIds[channel];
                    fromValue = angles[channel];
                }

                // startTween resets the cap to Integer.MAX_VALUE, so it is saved here and put back
                // after the restart.
                int prevVolume = channelVolumes[channel];

                startTween(
                    channel,
                    fromValue,
                    toValue,
                    durations2[channel],
                    columnOffsets[channel],
                    remainingRepeats,
                    active[channel]);

                channelVolumes[channel] = prevVolume;
            }
        }

        return currentValues[channel];
    }

    /**
     * The same update as tickTween, for channel 1 only. Time-based runs use the given time instead
     * of reading the clock; frame-based runs go through tickTween.
     */
    private static int tweenAtTime(int animTag, long now)
    {
        if (columnOffsets[1] > 0)
        {
            return tickTween(1);
        }
        
        flags[1]++;

        int delta = (int)((now - tickTimes[1]) - elapsedTimes[1]);
        elapsedTimes[1] = (int)(now - tickTimes[1]);
        
        if (delta > channelVolumes[1])
        {
            delta -= channelVolumes[1];
            elapsedTimes[1] -= delta;
            tickTimes[1] += delta;
        }

        if (elapsedTimes[1] < 0)
        {
            elapsedTimes[1] = 0;
        }

        currentValues[1] = tileIds[1] + (((elapsedTimes[1] * flags2[1])) / durations2[1]);
        activeFlags[1] = dirty2[1] || elapsedTimes[1] >= durations2[1];

        if (activeFlags[1])
        {
            currentValues[1] = angles[1];

            int remainingRepeats = colors[1];
            if (remainingRepeats > 1 || remainingRepeats == -1)
            {
                int fromValue = tileIds[1];
                int toValue = angles[1];
                if (remainingRepeats > 1)
                {
                    remainingRepeats--;
                }

                if (active[1])
                {
                    toValue = tileIds[1];
                    fromValue = angles[1];
                }

                int prevVolume = channelVolumes[1];

                startTween(
                    1,
                    fromValue,
                    toValue,
                    durations2[1],
                    columnOffsets[1],
                    remainingRepeats,
                    active[1]);

                channelVolumes[1] = prevVolume;
            }
        }

        return currentValues[1];
    }

    /**
     * Ticks a channel, repaints and waits, then throttles only for a positive delay.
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
     * Makes the channel end on its next tick with no repeat, since repeats are set to 0 and dirty2
     * forces completion.
     */
    private static void finishTween(int channel)
    {
        flags[channel]++;
        colors[channel] = 0;
        dirty2[channel] = true;

        if (columnOffsets[channel] > 0)
        {
            elapsedTimes[channel] = (int)(System.currentTimeMillis() - tickTimes[channel]);

            if (elapsedTimes[channel] > 60000)
            {
                elapsedTimes[channel] -= 60000;
                tickTimes[channel] += 60000;
            }

            // The next tick's increment brings the frame counter up to the frame count.
            flags[channel] = columnOffsets[channel] - 1;
        }
        else
        {
            // A time-based channel reads as complete right away.
            elapsedTimes[channel] = durations2[channel];
        }

    }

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
     * Piecewise-linear lookup. Times must ascend and there must be at least one key frame. Times
     * before the first or after the last clamp to the end values. Example: times {0,100,200} and
     * values {0,50,250} at time 150 give 50 + 50×200/100 = 150.
     */
    private static int interpolateKeyFrame(int animIndex, int time)
    {
        // Arrays of unequal length are cut to the shorter one.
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

        // Steps halve down to 1 and then walk. The loop stops at the idx where times[idx] < time
        // <= times[idx+1], so the divisor below is never 0 for ascending times.
        int idx = (length - 1) >> 1;
        int shift2 = idx;

        while (keyFrameTimes[animIndex][idx] >= time
            || keyFrameTimes[animIndex][idx + 1] < time)
        {
            if (shift2 > 1)
            {
                shift2 >>= 1;
            }

            if (keyFrameTimes[animIndex][idx] < time)
            {
                idx += shift2;
            }
            else
            {
                idx -= shift2;
            }
        }

        return keyFrameValues[animIndex][idx]
            + ((time - keyFrameTimes[animIndex][idx])
                * (keyFrameValues[animIndex][idx + 1] - keyFrameValues[animIndex][idx]))
              / (keyFrameTimes[animIndex][idx + 1] - keyFrameTimes[animIndex][idx]);
    }

    /**
     * The stream is a run of records. Type 0 is followed by ox, oy, which are subtracted from
     * every later shape. Any other type is followed by six ints: outline colour, fill colour, x,
     * y, w, h. A null stream draws nothing, and a truncated record throws.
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

        int colorB = 0;
        int ox = 0;
        int oy = 0;

        while (idx < end)
        {
            int type = stream[idx++];

            if (type == 0)
            {
                ox = stream[idx++];
                oy = stream[idx++];
                continue;
            }

            // Records of types other than 1 and 3 still use up their six ints but draw nothing.
            int colorA = stream[idx++];
            colorB = stream[idx++];

            int x = originX - ox + stream[idx++];
            int y = originY - oy + stream[idx++];
            int w = stream[idx++];
            int h = stream[idx++];

            // Type mapping:
            // 1 = fill + outline rect
            // 3 = fill + outline ellipse
            // A colour of 0xFFFF00FF means "not drawn".
            switch (type)
            {
                // The fill goes first so the outline stays visible on top of it.
                case 1:
                    if (colorB != 0xFFFF00FF)
                    {
                        g.setColor(colorB);
                        g.fillRect(x, y, w, h);
                    }
                    if (colorA != 0xFFFF00FF)
                    {
                        g.setColor(colorA);
                        g.drawRect(x, y, w, h);
                    }
                    break;

                case 3:
                    if (colorB != 0xFFFF00FF)
                    {
                        g.setColor(colorB);
                        g.fillArc(x, y, w, h, 0, 360);
                    }
                    if (colorA != 0xFFFF00FF)
                    {
                        g.setColor(colorA);
                        g.drawArc(x, y, w, h, 0, 360);
                    }
                    break;
            }
        }
    }

    /**
     * Chooses a title and a help line by gameMode. A negative mode shows no title and picks the
     * help line from state.
     */
    private static void showStatusMessage()
    {
        int line1Id = 0;
        int line2Id = 0;

        switch (gameMode)
        {
            case 0:
                line1Id = 37;
                line2Id = 41;
                break;

            case 1:
                line1Id = 36;
                line2Id = 39;
                break;

            case 2:
                line1Id = 38;
                line2Id = 42;
                break;

            default:
                switch (state)
                {
                    case 9:
                        line2Id = 39;
                        break;

                    case 19:
                        line2Id = 41;
                        break;

                    case 26:
                        line2Id = 42;
                        break;

                    default:
                        break;
                }
                break;
        }

        int displayedId = line1Id;

        if (gameMode >= 0)
        {
            // With several players, the title is followed by the current player's name.
            if (level > 1)
            {
                TextMenu.clearBuffer();
                TextMenu.appendString(line1Id, false);
                TextMenu.outputBuffer.append(":\\");
                TextMenu.appendChars(menuLabels[counter], false);
                displayedId = -2;
            }

            TextMenu.runScreen(displayedId, 30000, -1996488704);
        }

        if (showHelp)
        {
            TextMenu.runScreen(line2Id, 30000, -2013265920);
        }
    }

    private static final boolean runMainMenu()
    {
        // Remembers the last choice so the menu reopens with it highlighted.
        int topIndex = 24;
        int selection = 14;

        // Keeps level inside the slider's 2 to 4 range.
        if (level == 1)
        {
            level = 2;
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
                level,
                0,
                true,
                topIndex == 24);

            // Ids -1 to -4 map to menuLabels 0 to 3 through -id - 1.
            TextMenu.addItem(-1, menuLabels[0], topIndex == -1);
            TextMenu.addItem(-2, menuLabels[1], topIndex == -2);
            TextMenu.addItem(-3, menuLabels[2], topIndex == -3);
            TextMenu.addItem(-4, menuLabels[3], topIndex == -4);
            updateMenuFlags();

            TextMenu.addItem(25, TextMenu.getString(25), topIndex == 25);
            TextMenu.addItem(14, TextMenu.getString(14), false);

            topIndex = selection = TextMenu.runMenu(14);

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
                    if (!TextMenu.hasRecord("game") && lastState == -1
                        || TextMenu.runChoice(TextMenu.getString(44), null) == 0)
                    {
                        lastState = -1;
                        deleteSave();
                        saveSettings();
                        setSoundState(1);
                        // Selection is 25 here, so the loop ends and the method returns true.
                        requestState(32, false);
                        continue;
                    }
                    // Declining keeps the loop going and reopens the menu.
                    selection = 14;
                    continue;

                default:
                    // Example: id -3 edits menuLabels[2]. Names are limited to 10 characters.
                    int labelIndex = -selection - 1;
                    menuLabels[labelIndex] = TextMenu.runTextInput(
                        TextMenu.getString(23),
                        TextMenu.getString(0),
                        menuLabels[labelIndex],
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
        // Only the first level name entries are editable; name 1 is always enabled.
        TextMenu.setItemEnabled(-2, level >= 2);
        TextMenu.setItemEnabled(-3, level >= 3);
        TextMenu.setItemEnabled(-4, level >= 4);
    }

    private static void resetHighScores()
    {
        int menuOption = 0;

        // Runs until the back item, id -1, is chosen.
        while (menuOption >= 0)
        {
            TextMenu.initMenu(0);
            TextMenu.setLabel(TextMenu.getString(29));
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
                        // RMS will not delete a record store that is still open, so the store held
                        // by TextMenu is closed first. Any failure here is swallowed and the menu
                        // stays open.
                        TextMenu.closeStore(TextMenu.recordStore);
                        RecordStore.deleteRecordStore("topten");
                        loadScores();
                        menuCursor = 0;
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
     * Result 1 seen while in state 1 returns to the previous state and raises actionPending. All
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
                    actionPending = true;
                }
                break;

            default:
                break;
        }
    }

    private static void setPaused(boolean pause) {
        if (pause) {
            stopAllSounds();
            // Only the first pause records lastTick, so a second pause does not reset the start of
            // the pause. The extra 50 makes the shift on resume 50 ms shorter than the time since
            // currentTime.
            if (lastTick == -1L && lastState == -1) {
                lastTick = currentTime + 50L;
                return;
            }
        } else {
            if (lastTick != -1L) {
                // Timers are shifted forward by the length of the pause, so timed animations and
                // the deadline carry on where they stopped. A negative gap leaves the timers alone
                // and skips resuming the sound.
                long timeAdjustment = System.currentTimeMillis() - lastTick;
                lastTick = -1L;
                if (timeAdjustment < 0L) {
                    return;
                }
                if (tickTimes != null) {
                    for (int i = 0; i < tickTimes.length; i++) {
                        tickTimes[i] += timeAdjustment;
                    }
                }
                deadline += timeAdjustment;
            }
            int sound;
            // currentSound is cleared first because playSound ignores a request for the id that is
            // already current. Music resumes only when isPaused is set.
            if ((sound = currentSound) != -1 && isPaused) {
                currentSound = -1;
                playSound(sound);
            }
        }
    }

    private static void drawScene()
    {
        Graphics g = graphics;
        switch (state) {
        case 0:
            if (screenWidth != 0 && flags != null) {
                Graphics gfx = graphics;
                int spy = screenHeight / 3;
                graphics.setColor(8695229);
                gfx.fillRect(0, 0, screenWidth, spy);
                graphics.setColor(6526125);
                gfx.fillRect(0, spy, screenWidth, spy);
                graphics.setColor(5409948);
                gfx.fillRect(0, spy << 1, screenWidth, spy);
                int spartial;
                if ((spartial = flags[1]) >= 0) {
                    int sfx = screenWidth >> 2;
                    int sfy = screenHeight >> 1;
                    int sfw = screenWidth >> 1;
                    int sfh = screenHeight >> 4;
                    gfx.setColor(-1);
                    gfx.fillRect(sfx - 2, sfy - 2, sfw + 3, sfh + 3);
                    gfx.setColor(-16777216);
                    gfx.drawRect(sfx - 2, sfy - 2, sfw + 3, sfh + 3);
                    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    gfx.setFont(f);
                    // flags[1] counts tenths, so 7 prints "70%" and fills 7/10 of the bar.
                    String num = new StringBuffer().append(spartial).append("0%").toString();
                    gfx.setColor(-16777216);
                    gfx.drawString(num, sfx + (sfw - f.stringWidth(num) >> 1), sfy - f.getHeight() - 8, Graphics.TOP | Graphics.LEFT);
                    gfx.fillRect(sfx, sfy, spartial * sfw / 10, sfh);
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
            int lw = TextMenu.measureChars(0, help, 0, help.length);
            int lh = TextMenu.getFontGap(0);
            int cx = screenWidth >> 1;
            int cy = screenHeight >> 1;
            int menuType = TextMenu.menuType;
            // The bubble is drawn with menuType 0, and the caller's value is then restored so the
            // active message keeps its flags.
            TextMenu.menuType = 0;
            drawBubble(g, 0, -1, cx - (lw >> 1) - 10, cy - (lh >> 1) - 10, lw + 20, lh + 20);
            TextMenu.menuType = menuType;
            TextMenu.setFontColor(0, -16777216);
            TextMenu.drawChars(0, help, 0, help.length, cx - (lw >> 1), cy - (lh >> 1));
            return;
        }
        case 5:
            g.setColor(backgroundFillColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (overlayImage != null) {
                g.drawImage(overlayImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT);
                return;
            }
            break;
        case 6:
            // Screen transition: the target state is drawn underneath a growing or shrinking grid of black squares
            if (!transitionsDisabled) {
                Graphics gfx = graphics;
                // The target screen is drawn by switching state to transitionState and calling
                // drawScene again; the real state is put back at the end.
                int savedState = state;
                state = transitionState;
                // The labelled block lets the default case skip the grid and still reach the line
                // that puts state back; any early exit must also restore state, or the canvas
                // stays in the target state.
                transition: {
                    if (!transitionStarted) {
                        transitionStarted = true;
                        switch (transitionType) {
                            case 1:
                            case 2:
                                // Tween 8 runs from 0 to 20 for type 1 and from 20 to 0 for type
                                // 2; any other type sets activeFlags[8] at once, so the target is
                                // shown with no grid.
                                startTween(8, transitionType == 2 ? 0 : 20, transitionType == 2 ? 20 : 0, 500, -1, 0, false);
                                break;
                            default:
                                activeFlags[8] = true;
                                break transition;
                        }
                    }
                    // This is reset every frame; only type 2 sets it, through the fall-through
                    // below.
                    transitionFilled = false;
                    switch (transitionType) {
                        case 2:
                            transitionFilled = true;
                            // fall through
                        case 1: {
                            drawScene();
                            TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                            gfx.setColor(-16777216);
                            // Worked example for a 176 pixel wide screen: spScale 32, cols
                            // ceil(176/32) = 6, norCol ceil(176/6) = 30, and osx (176 - 180 + 30)
                            // >> 1 = 13, so the cells are centred on the screen.
                            int spScale = 32 * screenWidth / 176;
                            int cols = (screenWidth + spScale - 1) / spScale;
                            int rows = (screenHeight + spScale - 1) / spScale;
                            int norCol = (screenWidth + cols - 1) / cols;
                            int norRow = (screenHeight + rows - 1) / rows;
                            int osx = screenWidth - cols * norCol + norCol >> 1;
                            int osy = screenHeight - rows * norRow + norRow >> 1;
                            // A tween value of 20 fills the whole cell and 0 draws nothing; each
                            // square is centred on its cell point. The size is read before
                            // tickTween(8), so the frame uses the value from before that call.
                            int szCol = norCol * currentValues[8] / 20;
                            int szRow = norRow * currentValues[8] / 20;
                            tickTween(8);
                            for (int i = 0; i < cols; i++) {
                                for (int j = 0; j < rows; j++) {
                                    gfx.fillRect(i * norCol - (szCol >> 1) + osx, j * norRow - (szRow >> 1) + osy, szCol, szRow);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // After activeFlags[8] is set, type 2 ends on a full black screen and type 1
                    // redraws the target over the grid.
                    if (activeFlags[8]) {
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
            int spy = screenHeight / 3;
            graphics.setColor(bandColors[0]);
            gfx.fillRect(0, 0, screenWidth, spy);
            graphics.setColor(bandColors[1]);
            gfx.fillRect(0, spy, screenWidth, spy);
            graphics.setColor(bandColors[2]);
            gfx.fillRect(0, spy << 1, screenWidth, spy);
            graphics.setColor(-1);
            // angles[1] must not be zero. The line grows down the screen as flags[1] approaches
            // angles[1].
            int lineh = flags[1] * screenHeight / angles[1];
            gfx.fillRect(screenWidth >> 1, 0, 1, lineh);
            gfx.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, lineh - (backgroundImage.getWidth() >> 1), Graphics.TOP | Graphics.LEFT);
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
            boolean showTimer = state == 10;
            boolean blink = false;
            if (showTimer) {
                // Blinks during the first 30 of every 60 counts; while blinking, all four rings
                // get the same fill and show a digit.
                blink = currentValues[1] % 60 < 30;
                int ringColor = blink ? -1 : 16711935;
                ringColors[3] = ringColor;
                ringColors[2] = ringColor;
                ringColors[1] = ringColor;
                ringColors[0] = ringColor;
            }
            Image ring = sprites[1];
            Image needle = sprites[2];
            int ringHalf = ring.getWidth() >> 1;
            int needleHalf = needle.getWidth() >> 1;
            int radius = ringHalf - 2;
            int diameter = radius << 1;
            // Clearing the low 4 bits and doubling: a layout value of 100 gives 6 * 32 = 192
            // before ringHalf is added.
            int dialSize = (getObjectValue(2, 9) >> 4 << 5) + ringHalf;
            int digitHalfW = TextMenu.measureChar(0, '5', false) >> 1;
            int digitHalfH = TextMenu.getFontGap(0) >> 1;
            int dialRadius = dialSize >> 1;
            // The four rings are drawn at the diagonals of (cx, cy): upper right, lower right,
            // lower left, then upper left.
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
                int bh = 2 * TextMenu.getFontGap(0) + 5;
                int bs = (15 * screenHeight >> 4) - bh;
                gfx.setColor(-1);
                gfx.fillRect(0, bs, screenWidth, bh);
                gfx.setColor(-16777216);
                gfx.drawLine(0, bs, screenWidth, bs);
                gfx.drawLine(0, bs + bh, screenWidth, bs + bh);
                char[] options = TextMenu.getString(4);
                TextMenu.drawChars(0, options, 0, options.length, screenWidth - TextMenu.measureChars(0, options, 0, options.length) >> 1, bs + 2);
                int fontGap = TextMenu.getFontGap(0);
                int barY = bs + (fontGap + 3);
                gfx.setColor(5409948);
                // The bar is full at 0 and empty at 359; in state 28 the bar instead grows from 0
                // to 100.
                gfx.fillRect(screenWidth >> 2, barY, (359 - tickTween(1)) * (screenWidth >> 1) / 359, fontGap);
                gfx.setColor(-16777216);
                gfx.drawRect(screenWidth >> 2, barY, screenWidth >> 1, fontGap);
            }
            if (showTimer) {
                // In state 10 the needle always points at angle 0; state 11 uses the angle set
                // elsewhere.
                fadeStep2 = 0;
            }
            gfx.drawImage(needle, cx - needleHalf + (dialRadius * TextMenu.cosDeg(fadeStep2) >> 8), cy - needleHalf - (dialRadius * TextMenu.sinDeg(fadeStep2) >> 8), Graphics.TOP | Graphics.LEFT);
            return;
        }
        case 12:
        case 13: {
            Graphics gfx;
            drawScene(gfx = graphics);
            int width = sprites[0].getWidth();
            // fadeStep2 runs from 0 to 1536 and maps onto the 67 pixel bar; for example, 768 gives
            // 33. State 13 uncovers the first filled pixels, while state 12 keeps the bar fully
            // covered.
            int filled = fadeStep2 * 67 / 1536;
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
            int sw = sprites[0].getWidth();
            int sh = 7 * sprites[0].getHeight() / 8;
            int bw = sprites[1].getWidth() >> 1;
            gfx.drawImage(sprites[0], 5, 5, Graphics.TOP | Graphics.LEFT);
            // fadeStep2 from 0 to 90 moves the marker from 7/8 of the sprite height up to its top.
            int lposy = sh - fadeStep2 * sh / 90 - bw;
            gfx.drawImage(sprites[1], sw + 5, lposy + 5, Graphics.TOP | Graphics.LEFT);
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
            if (lastLevel > 0 && hudImage != null) {
                gfx.drawImage(hudImage, lastLevel - imageHalfWidth, lastPhase - imageHalfWidth, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        case 28: {
            Graphics gfx;
            drawScene(gfx = graphics);
            int bh = 2 * TextMenu.getFontGap(0) + 5;
            int bs = (15 * screenHeight >> 4) - bh;
            gfx.setColor(-1);
            gfx.fillRect(0, bs, screenWidth, bh);
            gfx.setColor(-16777216);
            gfx.drawLine(0, bs, screenWidth, bs);
            gfx.drawLine(0, bs + bh, screenWidth, bs + bh);
            char[] options = TextMenu.getString(4);
            TextMenu.drawChars(0, options, 0, options.length, screenWidth - TextMenu.measureChars(0, options, 0, options.length) >> 1, bs + 2);
            int fontGap = TextMenu.getFontGap(0);
            int barY = bs + (fontGap + 3);
            gfx.setColor(5409948);
            gfx.fillRect(screenWidth >> 2, barY, tickTween(1) * (screenWidth >> 1) / 100, fontGap);
            gfx.setColor(-16777216);
            gfx.drawRect(screenWidth >> 2, barY, screenWidth >> 1, fontGap);
            return;
        }
        case 31:
            drawScene(graphics);
            break;
        default:
            break;
        }
    }

    private static void loadSounds(int mask) {
        TextMenu.openResourceFile("/sfx.bin");
        animData2 = new byte[17][];
        // Bit i of mask keeps entry i in memory. Only bits 0 to 16 are used.
        for (int i = 0, b = 1; i < 17; i++, b <<= 1) {
            if ((mask & b) != 0) {
                animData2[i] = TextMenu.readResourceBytes("/sfx.bin", i);
            } else {
                animData2[i] = null;
            }
        }

        TextMenu.closeResourceFile();
        TextMenu.collectGarbage();
    }

    private static void playSound(int soundID) {
        // Ids from 17 up are tracked in currentSound, so asking again for the same music does
        // nothing. Any lower id clears the tracking.
        if (soundID >= 17) {
            if (soundID == currentSound) {
                return;
            }
            currentSound = soundID;
        } else {
            currentSound = -1;
        }

        int sound;
        if (soundID == -1 || (sound = keyCodes[soundID]) == -1) {
            return;
        }

        try {
            // Music needs musicActive and sound effects need audioReady; if the needed flag is
            // clear, nothing is stopped or loaded.
            if ((sound & 0x80000000) == 0) {
                if (!audioReady) {
                    return;
                }
            } else if (!musicActive) {
                return;
            }
            stopAllSounds();

            byte[] sampledata;
            int index = sound & 0xFF;
            if ((sound & 0x80000000) != 0) {
                // Music files are numbered from 17, so an entry whose low byte is 17 loads
                // "/0.mid".
                sampledata = TextMenu.readResourceBytes(new StringBuffer().append("/").append((index - 17)).append(".mid").toString(), -1);
            } else {
                // Effects left out by loadSounds are read from the file each time they are played.
                sampledata = animData2 == null || animData2[index] == null ? TextMenu.readResourceBytes("/sfx.bin", index) : animData2[index];
            }
            if (sampledata == null) {
                return;
            }
            playSound(sound, sampledata);

            // Without 0x1000 the player is prepared but not started. Exceptions are swallowed, so
            // sound failures never reach the caller.
            if ((sound & 0x1000) != 0) {
                Player player;
                if ((sound & 0x80000000) != 0) {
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

    private static void setSoundState(int state) {
        // cursorRow holds the last sound state, so repeated calls with the same value do nothing.
        // It starts at -1, so the first call always applies. Values other than 0 and 1 are only
        // recorded.
        if (cursorRow != state) {
            cursorRow = state;
            switch (state) {
                case 0:
                    musicActive = isPaused;
                    if (isPaused) {
                        audioReady = false;
                        playSound(17);
                    } else {
                        audioReady = isLoaded;
                    }
                    break;
                case 1:
                    audioReady = isLoaded;
                    if (isLoaded) {
                        // When sound effects are on, music is turned off and any tracked sound is
                        // stopped.
                        musicActive = false;
                        if (currentSound >= 0) {
                            stopSound(true);
                        }
                        currentSound = -1;
                    } else {
                        musicActive = isPaused;
                    }
                    break;
            }
        }
    }

    private static int loadImages(int mask) {
        // The old icons are dropped and collected before the new arrays are allocated, so the two
        // sets are not held at once.
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                icons[i] = null;
            }
            System.gc();
        }
        icons = new Image[16];

        for (int i = 0; i < 16; i++) {
            icons[i] = null;
        }
        iconOffsetY = new int[16];
        iconOffsetX = new int[16];

        procmask = mask;
        bonusPoints = 0;

        int count = 0;
        // Counts the set bits, which is how many loadNextImage calls hold real work. For example,
        // mask 0b1011 gives 3. "/o.bin" stays open for those calls.
        while (mask != 0) {
            if ((mask & 0x01) != 0) {
                count++;
            }
            mask >>>= 1;
        }

        TextMenu.openResourceFile("/o.bin");
        return count;
    }

    private static boolean loadNextImage() {
        // Unset bits are skipped. Bit 16 and above are never loaded, and the loop ends when the
        // index reaches 16.
        while ((procmask & (1 << bonusPoints)) == 0 && bonusPoints < 16) {
            bonusPoints++;
        }
        if (bonusPoints >= 16) {
            return true;
        }

        int val = -1;
        // Entries 2, 3 and 7 are int tables stored in cacheData[2], cacheData[0] and cacheData[1];
        // every other entry is an image.
        switch (bonusPoints) {
            case 2:
                val = 2;
                break;
            case 3:
                val = 0;
                break;
            case 7:
                val = 1;
                break;
        }
        if (val != -1) {
            cacheData[val] = (int[]) TextMenu.readArray(TextMenu.openResourceStream("/o.bin", bonusPoints), 4, 4);
        } else {
            if (icons[bonusPoints] == null) {
                try {
                    icons[bonusPoints] = TextMenu.loadImage("/o.bin", bonusPoints, 0, 0);
                    iconOffsetX[bonusPoints] = icons[bonusPoints].getWidth();
                    iconOffsetY[bonusPoints] = icons[bonusPoints].getHeight();
                } catch (Exception e) {
                    icons[bonusPoints] = null;
                    iconOffsetX[bonusPoints] = 0;
                    iconOffsetY[bonusPoints] = 0;
                }
            }
        }

        procmask &= ~(1 << bonusPoints);
        bonusPoints++;

        // Returns true once every requested bit has been handled. With mask 0b1100, the first call
        // loads cacheData[2] and returns false, and the second loads cacheData[0] and returns
        // true.
        return procmask == 0;
    }

    private static void startTransition(int sx, int sy, int x, int y, int ss) {
        scrollY = sx;
        frameCounter2 = sy;
        boardX = x;
        boardY = y;
        boardW = ss;
        frameCount = 0;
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

    public static final void setMessage(char[] text, int style, int flags) {
        TextMenu.textBuffer = text;
        // With null text, only pageOrder is cleared; menuType and the layout are left as they
        // were.
        if (text == null) {
            pageOrder = null;
            return;
        }

        switch (style) {
            case 1:
                pageOrder = TextMenu.wrapText(text, (char) 0, screenWidth - 20, screenHeight - 25, 0, 2, true);
                break;

            case 0:
                pageOrder = TextMenu.wrapText(text, (char) 0, screenWidth - 20, screenHeight >> 1, 0, 2, true);
                itemCount = pageOrder[14];
                break;

            case 2:
                // Style 2 with flag 0x20000 wraps to half the screen width; without it, style 2
                // falls through to the full width used by style 3.
                if ((flags & 0x20000) != 0) {
                    pageOrder = TextMenu.wrapText(text, (char) 0, (screenWidth >> 1) - 20, screenHeight >> 1, 0, 2, true);
                    break;
                }
            case 3:
                pageOrder = TextMenu.wrapText(text, (char) 0, screenWidth - 20, screenHeight >> 1, 0, 2, true);
                break;
        }

        itemCount = pageOrder[14];
        // menuType must be set before layoutMessage, which reads it.
        TextMenu.menuType = flags;
        layoutMessage(style);
    }

    private static void layoutMessage(int style) {
        switch (style) {
            default:
                break;

            case 2:
                // 983040 is 0xF0000, so bits 16 to 19 pick the placement; 131072 is 0x20000 and
                // 262144 is 0x40000.
                switch (TextMenu.menuType & 983040) {
                    case 131072:
                        hoverRow = pageOrder[7];
                        hoverCol = pageOrder[5];
                        cameraX = 10;
                        cameraY = 10;
                        break;

                    case 262144:
                        hoverRow = pageOrder[7];
                        hoverCol = screenWidth - 30;
                        cameraY = 15;
                        cameraX = 15;
                        break;

                    case 0:
                        hoverRow = pageOrder[7];
                        hoverCol = screenWidth - 30;
                        cameraX = 15;
                        // hoverRow is the box height and cameraY its top, so the box sits 15
                        // pixels above the bottom. For example, a height of 208 and a box of 60
                        // gives 133.
                        cameraY = screenHeight - hoverRow - 15;
                        break;

                    default:
                        hoverRow = pageOrder[7] + 2 * (backgroundImage2 == null ? 0 : backgroundImage2.getHeight());
                        hoverCol = pageOrder[5];
                        cameraX = screenWidth - hoverCol >> 1;
                        cameraY = 10;
                        break;
                }
                break;

            case 3:
                // The box is three font gaps taller than the text, 20 pixels narrower than the
                // screen, centred across and 10 pixels above the bottom. A 176 wide screen gives
                // width 156 and cameraX 10. Other styles keep the previous values.
                hoverRow = pageOrder[8] + 3 * TextMenu.getFontGap(0);
                hoverCol = screenWidth - 20;
                cameraX = screenWidth - hoverCol >> 1;
                cameraY = screenHeight - hoverRow - 10;
                break;
        }

    }

	public static final void updateTimer(int elapsed, int mode)
	{
		switch (mode) {
		case 0:
		{
			timeLeft -= elapsed;
			boolean forward = true;
			// In menu type 3, key 3 skips forward and key 1 goes back at once by forcing the
			// countdown to zero.
			if ((TextMenu.menuType == 3) && ((currentState == 1) || (currentState == 3))) {
				timeLeft = 0;
				if (currentState == 1) {
					forward = false;
				}
				resetKeyState();
			}
			if (timeLeft <= 0) {
				if (forward) {
					TextMenu.measurePage(TextMenu.textBuffer, pageOrder);
				} else {
					TextMenu.fillLines(TextMenu.textBuffer, pageOrder);
				}
				timeLeft = pageOrder[14];
				return;
			}
			break;
		}
		case 2:
		{
			if (currentState == TextMenu.softKeyCode) {
				TextMenu.done = true;
				TextMenu.wasSelected = false;
				return;
			}
			// nothing pressed and the timeout (if any) has not run out yet
			if ((currentState != 9) && (currentState != 10) && (currentState != 3) && (currentState != 1)
					&& ((TextMenu.selectionLimit < 0) || (System.currentTimeMillis() - TextMenu.startTime <= TextMenu.selectionLimit))) {
				break;
			}
			boolean forward = currentState != 1;
			// At the last slide only keys 9 and 10 accept; key 3 or an expired timeout closes
			// without accepting.
			if (forward && TextMenu.lineBreaker(pageOrder)) {
				TextMenu.done = true;
				TextMenu.wasSelected = (currentState == 9) || (currentState == 10);
			} else {
				if (forward) {
					TextMenu.measurePage(TextMenu.textBuffer, pageOrder);
				} else {
					TextMenu.fillLines(TextMenu.textBuffer, pageOrder);
				}
				layoutMessage(mode);
				TextMenu.startTime = System.currentTimeMillis();
				// A timeout of -1 turns on timed advance after the first step; other negative
				// values stay untimed.
				if (TextMenu.selectionLimit == -1) {
					TextMenu.selectionLimit = pageOrder[14];
				}
			}
			resetKeyState();
			break;
		}
		default:
			break;
		}
	}

	public static final void resetCursor()
	{
		hoverCol = -1;
		iconIndex = -1;
		focusIndex = 0;
	}

	public static final void setLabels(char[] text) {
		labels = text;
		labelOffsetA = -20;
		labelOffsetB = -2;
	}

	private static void drawArrow(Graphics graphics, int dir, int x, int y) {
		if (backgroundImage2 != null) {
			int[] arrayOfInt = TextMenu.getClipState(graphics);
			// The image holds four frames side by side. The clip shows one frame, and dir selects
			// it by shifting the image left dir frame widths.
			int w = backgroundImage2 == null ? 0 : backgroundImage2.getWidth() >> 2;
			if (dir > 0) x -= (w >> 1);
			TextMenu.applyClip(graphics, x, y, w, backgroundImage2.getHeight());
			graphics.drawImage(backgroundImage2, x - dir * w, y, Graphics.TOP | Graphics.LEFT);
			TextMenu.restoreClip(graphics, arrayOfInt);
		}
	}

	private static void drawBubble(Graphics graphics, int style, int color, int x, int y, int w, int h) {
		int dir = 0;
		boolean bool = false;
		if (((TextMenu.menuType & 0x20000000) != 0) && ((drawX != -1) || (animFrame != -1))) { bool = true;
			int i = 0; int j = 0;

			if (drawX > x + w) i = drawX - x - w;
			else if (drawX < x) i = drawX - x;
			if (animFrame > y + h) j = animFrame - y - h;
			else if (animFrame < y) j = animFrame - y;
			// dir is the side of the box the point lies on: 0 above by default, 1 right, 2 below,
			// 3 left. Ties go to the left and right sides.
			if (i >= TextMenu.absValue(j)) dir = 1;
			else if (-i >= TextMenu.absValue(j)) dir = 3;
			else if (j >= TextMenu.absValue(i)) dir = 2;

			if ((TextMenu.menuType & 0x80000000) != 0)
			{
				// Only for points right of or below the box: past an eighth of the width or a
				// sixth of the height, the box and camera move toward the point by the excess.
				int k = screenWidth / 8;
				if (i > k) {
					x += i - k;
					cameraX += i - k;
				}
				k = screenHeight / 6;
				if (j > k) {
					y += j - k;
					cameraY += j - k;
				}
			}
		}if ((TextMenu.menuType & 0x80000000) != 0) {
			graphics.setColor(color);
			x -= 10;
			y -= 10;
			w += 20;
			h += 20;
			int i1 = TextMenu.minInt(30, w * 2 / 3);
			int j1 = TextMenu.minInt(30, h * 2 / 3);
			graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, i1, j1);
			graphics.setColor(0);
			graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, i1, j1);
			if (bool) {
				int[] arrayOfInt1 = null; int[] arrayOfInt2 = null;
				int k = 0; int m = 0;
				switch (dir) { case 0:
				case 2:
					k = drawX;
					m = dir == 2 ? y + h - 1 : y + 1;
					int n = i1 * 2 / 3;
					// The tail base stays 5 pixels clear of the rounded corners.
					if (k - 5 < x + n) k = x + n + 5;
					else if (k + 5 > x + w - n) k = x + w - n - 5;
					arrayOfInt1 = new int[] { k - 5, drawX, k + 5 };
					arrayOfInt2 = new int[] { m, animFrame, m };
					break;
				case 1:
				case 3:
					m = animFrame;
					k = dir == 1 ? x + w - 1 : x + 1;
					int i2 = j1 * 2 / 3;
					if (m - 5 < y + i2) m = y + i2 + 5;
					else if (m + 5 > y + h - i2) m = y + h - i2 - 5;
					arrayOfInt1 = new int[] { k, drawX, k };
					arrayOfInt2 = new int[] { m - 5, animFrame, m + 5 };
				}

				TextMenu.fillTriangle(graphics, arrayOfInt1, 0, arrayOfInt2, 0, 3, color);
				TextMenu.drawPolyline(graphics, arrayOfInt1, 0, arrayOfInt2, 0, 3, 0);
			}
		} else {
			// Seeding from the box geometry draws the same cloud outline every frame while the box
			// is unchanged.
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
					// Offsetting by half the size centres each circle on the edge line.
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

			graphics.setColor(color);
			graphics.fillRect(x, y, w, h);
			if (bool) {
				int k = 0; int m = 0;
				switch (dir) { case 0:
				case 2:
					m = dir == 2 ? y + h - 1 : y + 1;
					// The trail starts 10 pixels in from the corner nearer the point.
					int j1; if ((j1 = drawX) < x + (w >> 1)) k = x + 10; else {
						k = x + w - 10;
					}
					break;
				case 1:
				case 3:
					k = dir == 1 ? x + w - 1 : x + 1;
					int i1; if ((i1 = animFrame) < y + (h >> 1)) m = y + 10; else {
						m = y + h - 10;
					}
				}
				for (int n = 1; n <= 6; n++) {
					// The trail circles shrink toward the point: 14, 14, 10, 7, 3, and 4 for the
					// last, where the formula gives 0.
					int i3; if ((i3 = 18 * (6 - n) / 5) <= 0) i3 = 4;
					int i2 = k + (drawX - k) * n / 6 - (i3 >> 1);
					int i4 = m + (animFrame - m) * n / 6 - (i3 >> 1);
					graphics.setColor(color);
					graphics.fillArc(i2, i4, i3, i3, 0, 360);
					graphics.setColor(0);
					graphics.drawArc(i2, i4, i3, i3, 0, 360);
				}
			}
		}
	}

	public static final void updateTiles()
	{
		// This toggles on every call, so tiles blink while nothing is visible in input mode 2.
		if ((TextMenu.inputMode == 2) && (TextMenu.visibleCount == 0)) animating = (!animating);
		if ((TextMenu.inputMode == 1) && ((TextMenu.menuType & 0x8000000) != 0) && (objectStates != null)) {
			for (int i = 0; i < objectStates.length; i++)
				advanceObjectAnimation(i, 50);
		}
	}

	public static void handleListKey()
	{
		if (drawingList) {
			switch (currentState) {
			case 2:
			case 4:
				if (clearingMode) {
					int step = currentState == 4 ? -1 : 1;
					// four pages of ten entries, wrapping around
					if ((highlightIndex += step) < 0) {
						highlightIndex = 3;
					} else if (highlightIndex > 3) {
						highlightIndex = 0;
					}
					for (int i = 0; i < 10; i++) {
						// Entries run up to 39, so labelRows, bufY and bufZ need at
						// least 40 items.
						int entry = i + highlightIndex * 10;
						TextMenu.itemIds[i] = (short) entry;
						TextMenu.itemTexts[i] = labelRows[entry];
						// Each tenths value is rounded to the nearest whole before adding: 14 and
						// 15 give 1 + 2 = 3.
						TextMenu.itemValues[i] = (short) ((bufY[entry] + 5) / 10 + (bufZ[entry] + 5) / 10);
					}
					showEntryDetails(TextMenu.itemIds[TextMenu.focusIndex]);
					showTitle();
					hoverCol = -1;
					iconIndex = -1;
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

	public static final void setOption(int option, int value)
	{
		switch (option) {
		case 0:
			level = value;
			updateMenuFlags();
		}
	}

	public static final void setFlag(int flag, boolean value) {
		switch (flag) {
		case 1:
			isLoaded = value;
			break;
		case 2:
			isPaused = value;
			if (isPaused) {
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
			return (short)level;
		}
		return 0;
	}

	public static final boolean isFlagSet(int flag) {
		switch (flag) {
		case 1:
			return isLoaded;
		case 2:
			return isPaused;
		case 3:
			return showHelp;
		}return false;
	}

	public static int pollRepeat(int key)
	{
		int amount = 1;
		int delay = 300;

		switch (key)
		{
		case 35:
			// Key 35 repeats fast, 10 per 50 ms; other keys step 1 per 300 ms.
			amount = 10; delay = 50;
			break;
		}

		// Repeat applies only to item types 2 and 3, and the timer restarts only when a step is
		// returned.
		if ((System.currentTimeMillis() - lastRepeatTime > delay) && ((TextMenu.itemTypes[TextMenu.focusIndex] == 2) || (TextMenu.itemTypes[TextMenu.focusIndex] == 3)))
		{
			lastRepeatTime = System.currentTimeMillis();
			return amount;
		}
		return 0;
	}

	public static boolean handleKey(int key, int type)
	{
		boolean bool = false;

		if (key == 24) {
			TextMenu.itemValues[TextMenu.focusIndex] += 1;
			// Key 24 cycles the value through 2, 3, 4 and back to 2.
			if (TextMenu.itemValues[TextMenu.focusIndex] > 4) TextMenu.itemValues[TextMenu.focusIndex] = 2;
			if (TextMenu.itemLinks[TextMenu.focusIndex] >= 0) setOption(TextMenu.itemLinks[TextMenu.focusIndex], TextMenu.itemValues[TextMenu.focusIndex]);
		}

		// Types 2 and 3 are never consumed; while the list is open, only key -1 is.
		if ((type == 2) || (type == 3)) {
			bool = false;
		} else {
			bool = true;
			if (drawingList)
			{
				if (key == -1)
				{
					bool = true;
				} else {
					bool = false;
				}

			}

		}

		return bool;
	}

	public static int swapKeyState(int newKey, int newType)
	{
		int oldKey = state;
		TextMenu.inputMode = newType;
		state = newKey;

		return oldKey;
	}

	public static final void beginMenu() {
		// Images load only once, but iconIndex is reset on every call.
		if (backgroundImage2 == null) {
			frameImage = TextMenu.loadImage("/mb", -1, 0, 0);
			backgroundImage2 = TextMenu.loadImage("/ma", -1, 0, 0);
		}
		iconIndex = -1;
	}

	public static final void runIntro() {
		startTween(0, 0, 3, 160, -1, 0, false);
		while (!activeFlags[0]) {
			// The screen blinks on the low bit of each tick until tween 0 finishes, and animating
			// is left true afterwards.
			animating = ((tickWithDelay(0, 20) & 0x1) == 1);
			updateTiles();
		}
		animating = true;
	}

	private static void initLevel()
	{
		startTween(1, 1, 81, 3000, -1, 1, false);
		baseAngle = baseTime;
		gameOver = false;
	}

	private static void updateScene(int time, boolean skip)
	{
		for (int i = 1; i < objectStates.length; i++) {
			advanceObjectAnimation(i, time);
		}
		int delta = tickTween(1);

		// shake that alternates direction and fades out
		int doff = 0;
		// The shake lasts only while delta is 1 to 21, alternating sign and shrinking as delta
		// grows. With a screen 320 high, delta 1 gives 40, 2 gives -20 and 21 gives 1. Delta must
		// not be 0 here.
		if (delta <= 21) {
			doff = (screenHeight >> 3) / delta; if (delta % 2 == 0) doff = -doff;
		}
		setScrollY(baseAngle + doff);

		if (activeFlags[1]) {
			if (!skip)
				startTransition(36, 5, 6, 100 - TextMenu.absValue(1024 - baseSize) * 100 / 1024, maxGauge * 80 / 720);
			else {
				requestState(24, false);
			}
		}
		// gameOver makes this sound play once per level; initLevel clears it.
		if (!gameOver) {
			playSound(5);
			gameOver = true;
		}
	}

	private static void drawDial()
	{
		Graphics g = graphics;
		drawScene(g);

		Image imgC = sprites[2];
		Image imgD = sprites[3];

		int r1 = imgC.getWidth() >> 1;
		int r2 = imgD.getWidth() >> 1;
		// The colour disc is 2 pixels smaller than the ring image so it stays inside the ring.
		int r1s = r1 - 2;
		int r1d = r1s << 1;
		Image imgDD = sprites[4];
		int cdir = 3 * r1 / 2 + imgDD.getWidth(); int cir = cdir >> 1;
		int cx = screenWidth >> 1; int cy = screenHeight - cir - r1;
		int xa = fadeStep2;
		g.drawImage(imgDD, cx - (imgDD.getWidth() >> 1), cy - (imgDD.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 3; i++) {
			int degree = 30 + i * 45;
			// cosDeg and sinDeg results are shifted right 8 bits, so 256 stands for 1. The rings
			// sit at 30, 75 and 120 degrees on a circle of radius cir.
			int x = cx - (TextMenu.cosDeg(degree) * cir >> 8), y = cy + (TextMenu.sinDeg(degree) * cir >> 8);

			g.setColor(ringColors[i]);
			g.fillArc(x - r1s, y - r1s, r1d, r1d, 0, 360);
			g.setColor(-1);
			g.drawImage(imgC, x - r1, y - r1, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(imgD, cx - r2 - (cir * TextMenu.cosDeg(xa) >> 8), cy - r2 + (cir * TextMenu.sinDeg(xa) >> 8), Graphics.TOP | Graphics.LEFT);
	}

	private static void updatePhysics(int time)
	{
		int delta = tickTween(1); int px; int py;
		if (energy > 0) {
			px = baseX + boost * delta / 1024;
			py = originY + energy * interpolateKeyFrame(0, delta) / 1024 + interpolateKeyFrame(2, px);
		} else {
			px = baseX + boost / 2 * interpolateKeyFrame(0, delta) / 1024; py = originY;
			// The slide tween stops at 512, so boost is cleared only when it ends.
			if (delta == 512) boost = 0;
		}
		durations[1] = px; enemyStats[1] = py;
		// The camera follows px only between 3478 and 11176, and only after 700 ms past deadline;
		// beyond 11176 it stays pinned there.
		if ((px > 3478) && (currentTime - deadline > 700L) && (px <= 11176)) setScrollX(px); else if (px > 11176) setScrollX(11176);
		if ((px > 12000) && (delta == 1024)) { energy = 0; boost = 0;
		}
		int[] col = gapSpans[levelIndex];
		// Obstacles are visited in array order and lineCount only moves forward, so each level's
		// list must be sorted by position. An entry is skipped once its flag is no longer 512 or
		// its far edge, col plus twice its half-width, is behind px.
		while ((lineCount < col.length) && ((flags3[levelIndex][lineCount] != 512) || (col[lineCount] + 2 * offsetsX[lineCount] < px))) {
			lineCount += 1;
		}if ((lineCount < col.length) && (offsetsX[lineCount] > 0)) {
			int x = col[lineCount]; int w = offsetsX[lineCount]; int h = hitRadii[lineCount];
			if ((x - w < px + baseAngle2) && (px - baseAngle2 < x + w) && (py < h + 512)) {
				// A landing counts only on the falling half of the arc (delta above 512), and only
				// when last frame's height was at or above the obstacle top; anything else is a
				// side hit.
				if ((delta > 512) && (prevOffset - 512 >= hitRadii[lineCount])) {
					switch (byteBuf[lineCount]) {
					case 15:
						energy += 50; boost = (boost < 150 ? 20 : boost - 150); cellMargin += 5; break;
					case 13:
						energy = (energy < 20 ? 10 : energy - 20); boost = (boost < 80 ? 20 : boost - 80); cellMargin += 5; break;
					case 12:
						energy += 64; boost = (boost < 250 ? 20 : boost - 250); cellMargin += 5; break;
					case 16:
						energy = (energy < 80 ? 10 : energy - 80); boost = (boost < 300 ? 20 : boost - 300); cellMargin += 5; break;
					case 14:
						energy += 150; boost += 50; cellMargin += 5; break;
					}
					pathX[0] = px; pathX[1] = (px + boost); pathY[0] = (py - originY); pathY[1] = 0;
					if (cellFlags[levelIndex][lineCount] >= 14) {
						int cell = cellIndices[(cellFlags[levelIndex][lineCount] - 14)];
						if (byteBuf[lineCount] != 14) resumeObject(cell); else
							setObjectFlagBits(cell, 2, false);
					}
					cellStates[levelIndex][lineCount] = toScreen(false, 517, delays[levelIndex]);
				} else if (costTable[(byteBuf[lineCount] - 12)] > boost + energy) {
					playSound(8);
					energy += (boost >> 3); boost = (gapSpans[levelIndex][lineCount] - offsetsX[lineCount] - (1 + boost / 512) * baseAngle2 - px);
					pathX[0] = (px + boost); pathX[1] = px; pathY[0] = 0; pathY[1] = (py - originY);
				} else {
					activeSlot = lineCount;
					// Breaking through drains the obstacle by (energy*5 + boost)/256 per frame, at
					// least 1. For example, energy 100 and boost 300 give 800/256 = 3.
					drainRate = ((drainRate = energy * 5 + boost) < 256 ? 1 : drainRate / 256); energy = (3 * energy / 2); boost /= 3;
					pathX[0] = px; pathX[1] = (px + boost); pathY[0] = (py - originY); pathY[1] = 0;
					cellMargin += 5;
				}
				switch (byteBuf[lineCount]) {
				case 12:
					playSound(7); break;
				case 14:
					playSound(8); break;
				default:
					playSound(9);
				}
				setKeyFrames(2, pathX, pathY); baseX = px; startTween(1, 0, 1024, interpolateKeyFrame(1, energy), 0, 0, false);
				channelVolumes[1] = 200; delta = 0; frameIndex = 0; initObject(3, 4);
				// Clearing the 512 flag makes the scan above skip this obstacle, so it is hit only
				// once.
				flags3[levelIndex][lineCount] = 0;
			}
		}if (activeSlot != -1)
		{
			if ((jumpTable[levelIndex] - fadeAmount - (screenWidth >> 2) < gapLimits[levelIndex][activeSlot]) && (cellStates[levelIndex][activeSlot] > -1000)) cellStates[levelIndex][activeSlot] -= drainRate; else {
				activeSlot = -1;
			}
		}if ((energy > 0) && (delta == 1024) && (frameIndex != 1024))
		{
			playSound(6); baseX += boost; boost = (boost <= 128 ? 0 : boost - 128);
			int mn;
			int tt;
			int per;
			int max;
			// Each bounce costs 64 energy while boost remains and 128 otherwise. Energy 200 with
			// no boost leaves 72; energy at or below the cost becomes 0 and starts the slide.
			if ((energy = energy <= (mn = boost > 0 ? 64 : 128) ? 0 : energy - mn) > 0) {
				initObject(3, 4);
				tt = 1; per = 0; max = 1024; mn = interpolateKeyFrame(1, energy);
			} else {
				if (boost > 400) playSound(10);
				initObject(3, 2);
				// The slide tween ends at 512, and its length is four times boost, at least 1 so a
				// zero boost still ends.
				tt = 1; per = 0; max = 512; mn = boost <= 0 ? 1 : 4 * boost;
			}
			startTween(tt, per, max, mn, 0, 0, false);
			channelVolumes[1] = 200; delta = 0;
		} else if ((energy > 0) && (delta > 512) && (frameIndex < 512)) {
			initObject(3, 3);
		} else if ((energy == 0) && (boost == 0)) {
			if (px > 12000) requestState(23, false); else {
				requestState(24, false);
			}
		}frameIndex = delta;
		// prevOffset keeps this frame's py for the landing test on the next frame.
		prevPosition = px; prevOffset = py;
		for (int i = 1; i < objectStates.length; i++)
			advanceObjectAnimation(i, time);
	}

    private static void loadLevel(String type, int[] indices) {
        byte[] data = (byte[]) TextMenu.readArray(TextMenu.openResourceStream(type, 0), 1, 1);
        int[] blocks = (int[]) TextMenu.readArray(TextMenu.openResourceStream(type, 1), 4, 2);
        byte[][] datas = (byte[][]) TextMenu.readArrayOfArrays(TextMenu.openResourceStream(type, 2), 1, 1);
        int[][] enemyData = (int[][]) TextMenu.readArrayOfArrays(TextMenu.openResourceStream(type, 3), 4, 2);
        int[][] xCoords = (int[][]) TextMenu.readArrayOfArrays(TextMenu.openResourceStream(type, 4), 4, 2);
        
        cellIndices = indices;
        delays = blocks;
        codes = data;
        
        scrollX = baseTime = 0;
        
        jumpTable = new int[blocks.length];
        jumpTarget = new int[blocks.length];
        
        // For a 240x320 screen, fadeAmount is 120 (the horizontal centre), fadeStep is 80 and
        // fadeLimit is 320.
        fadeAmount = screenWidth >> 1;
        fadeStep = screenHeight >> 2;
        
        fadeLimit = 4 * screenWidth / 3;
        flags3 = xCoords;
        gapSpans = enemyData;
        cellFlags = datas;
        
        gapLimits = new int[enemyData.length][];
        cellStates = new int[enemyData.length][];
        // Precompute the scaled positions of every layer's objects
        for (int i = 0; i < blocks.length; i++) {
            int w = blocks[i];
            if (gapSpans[i] != null) {
                int n = gapSpans[i].length;
                gapLimits[i] = new int[n];
                for (int j = 0; j < n; j++) {
                    gapLimits[i][j] = toScreen(true, enemyData[i][j], w);
                }
            }
            
            if (flags3[i] != null) {
                int m = gapSpans[i].length;
                cellStates[i] = new int[m];
                for (int j = 0; j < m; j++) {
                    cellStates[i][j] = toScreen(false, xCoords[i][j], w);
                }
            }
        }
        lookupA = new int[blocks.length];
    }

    private static void setScrollX(final int n) {
        // The direction is taken before scrollX is overwritten. An unchanged value returns early
        // and leaves every cursor as it is.
        final boolean b = n < scrollX;
        if (scrollX == n) return;
        scrollX = n;
        for (int i = 0; i < jumpTable.length; ++i) {
            jumpTable[i] = toScreen(true, n, delays[i]);
        }
        for (int i = 0; i < jumpTable.length; ++i) {
            // lookupA[i] is a cursor into layer i's ascending x list, aimed at one screen width
            // left of the visible left edge. It moves step by step from its last spot, so the cost
            // follows scroll distance, not object count.
            int val = jumpTable[i] - fadeAmount - screenWidth;
            int jVal = lookupA[i];
            if (b) {
                while (jVal > 0 && gapLimits[i][jVal] > val) jVal--;
            } else {
                while (jVal < gapLimits[i].length - 1 && gapLimits[i][jVal] < val) jVal++;
            }
            lookupA[i] = jVal;
        }
    }

    private static void setScrollY(final int n) {
        if (baseTime == n) {
            return;
        }
        baseTime = n;
        for (int i = 0; i < jumpTarget.length; ++i) {
            // This is the same result as toScreen(false, n, delays[i]).
            jumpTarget[i] = fadeLimit * n / delays[i];
        }
    }

    /**
     * This scales a world value by layer depth as width * value / depth, truncating. With
     * screenWidth 240 and depth 1024, value 512 maps to 120. width * value must stay within int
     * range.
     */
    private static int toScreen(boolean b, final int type, final int time) {
        int width;
        if (b) {
            width = screenWidth;
        }
        else
        {
            width = fadeLimit;
        }
        return width * type / time;
    }

    /**
     * This is the inverse of toScreen: 120 at depth 1024 on a 240-wide screen gives 512 back.
     * Truncation in either direction can lose precision on a round trip.
     */
    private static int toWorld(boolean b, final int ratio, final int time) {
        int width;
        if (b) {
            width = screenWidth;
        }
        else
        {
            width = fadeLimit;
        }
        return ratio * time / width;
    }

    private static void drawScene(final Graphics graphics) {

        int n11 = 0;
        TextMenu.applyClip(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        for (int draw = delays.length - 1; draw >= 0; draw--) {
            // toScreen of 0 is always 0, so n is fadeStep + jumpTarget[draw], this layer's ground
            // line.
            int n = fadeStep
                    - (toScreen(false, 0, delays[draw]) - jumpTarget[draw]);
            switch (codes[draw]) {
                case 2:
                    int n3 = fadeStep
                            - (toScreen(false, 512,
                                    delays[draw]) - jumpTarget[draw]);
                    final int n4 = n3;
                    startTween(2, 0, 100, 0, 2, 0, false);
                    // Case 2 reads delays[draw - 1], so a layer coded 2 cannot be layer 0. Slot 3
                    // runs from this layer's depth to the next layer's, and slot 2 supplies the
                    // 0-100 blend percent.
                    startTween(3, delays[draw],
                            delays[draw - 1], 0, 3, 0, false);
                    int n10 = 0;
                    graphics.setColor(colorsB[0]);
                    // Each pass fills one strip from the previous edge to the height of 512 world
                    // units at the interpolated depth. The colour is set after the fill, so the
                    // first strip uses colorsB[0]. The loop ends only once activeFlags[3] is set.
                    while (!activeFlags[3]) {
                        int n6 = tickTween(3);
                        int n7 = toScreen(false, baseTime, n6);
                        int n8 = toScreen(false, 512, n6);
                        n10 = fadeStep - (n8 - n7);
                        graphics.fillRect(0, n3, screenWidth, n10 - n3);
                        n3 = n10;
                        graphics.setColor(TextMenu.blendArgb(colorsB[0], colorsB[1], colorsB[2],
                                tickTween(2)));
                    }
                    graphics.setColor(colorsB[0]);
                    graphics.fillRect(0, n10, screenWidth, 20);
                    graphics.setColor(0);
                    graphics.fillRect(0, n10, screenWidth, 2);
                    graphics.fillRect(0, n10 + 20, screenWidth, 2);
                    graphics.setColor(0);
                    graphics.fillRect(0, n4, screenWidth, 2);
                    break;
                case 3:
                    final int n17 = toScreen(false, 512, delays[draw]);
                    int bandTop = n;
                    // Two strips of 512 world units stack upward from the ground line with blends
                    // of 0 and 33 percent (i*100/3). Everything above the top strip takes
                    // bandColors[0].
                    for (int i = 0; i < 2; ++i) {
                        bandTop -= n17;
                        graphics.setColor(TextMenu.blendArgb(bandColors[2], bandColors[1],
                                bandColors[0], i * 100 / 3));
                        graphics.fillRect(0, bandTop, screenWidth, n17);
                    }
                    graphics.setColor(bandColors[0]);
                    graphics.fillRect(0, 0, screenWidth, bandTop);
                    graphics.setColor(12611584);
                    graphics.fillRect(0, n, screenWidth, screenHeight - n);
                    break;
                default:
                    break;
            }
            final int n18 = fadeStep + jumpTarget[draw];
            final int n19 = fadeAmount - jumpTable[draw];
            final byte[] array = cellFlags[draw];
            if (cellFlags[draw] != null) {
                final int n20 = lookupA[draw];
                final int n21 = jumpTable[draw] - fadeAmount
                        + screenWidth * 3 / 2;
                final int[] array2 = gapLimits[draw];
                // Drawing stops at the first object more than half a screen past the right edge.
                // Together with the cursor's lag on the left, this needs gapLimits[draw] sorted
                // ascending.
                for (int j = n20; j < array2.length && n21 > array2[j]; ++j) {
                    int n22 = n18 - cellStates[draw][j];
                    int n23 = n19 + array2[j];
                    drawSprite(graphics, (int) array[j], n23, n22);
                }
            }
            if (durations != null) {
                // Extra sprites are parallel arrays grouped by layer, in the same descending order
                // the layers are drawn. n11 only advances past entries whose counts value matches
                // the current layer, so one entry out of order holds back all that follow.
                int n24 = n11;
                if (n24 < durations.length) {
                    final int n25 = delays[counts[n24]];
                    // This is the world x of this layer's left screen edge, less 512. Entries are
                    // drawn only within the 2048 world units from there.
                    final int n26 = toWorld(true, jumpTable[draw] - fadeAmount,
                            delays[draw])
                            - 512;
                    while (n24 < durations.length
                            && counts[n24] == draw) {
                        if (durations[n24] > n26
                                && durations[n24] < n26 + 2048) {
                            int n27 = n18
                                    - toScreen(false, enemyStats[n24], n25);
                            int n28 = n19
                                    + toScreen(true, durations[n24], n25);
                            drawSprite(graphics, (int) rawBytes[n24], n28, n27);
                        }
                        ++n24;
                    }
                    n11 = n24;
                }
            }
        }
    }

    private static void drawSprite(final Graphics graphics, final int n, final int n2, final int n3) {
        if (n >= 0 && n < 14) {
            final int n4 = n;
            final int n5 = n2;
            final int n6 = n3;
            final Graphics graphics2 = graphics;
            if (n4 == 3) {
                // Ids 3, 7 and 2 are drawn from cacheData shapes and return before any icon
                // lookup.
                drawShapes(cacheData[0], n5, n6);
                return;
            }
            if (n4 == 7) {
                drawShapes(cacheData[1], n5, n6);
                return;
            }
            if (n4 == 2) {
                drawShapes(cacheData[2], n5, n6);
                return;
            }
            Object o = null;
            // Icons are centred on x and stand on y, taking width and height from iconOffsetX and
            // iconOffsetY.
            if (n4 <= 14 && icons[n4] != null) {
                o = icons[n4];
                final int n9 = n5 - (iconOffsetX[n4] >> 1);
                int iy = n6 - iconOffsetY[n4];
                graphics2.drawImage((Image) o, n9, iy, Graphics.TOP | Graphics.LEFT);
                int[] clip = TextMenu.getClipState(graphics2);
                // Id 5 repeats its top 8 rows in clipped 8-pixel strips from the screen top down
                // to the image. Id 11 repeats its bottom 8 rows from y to the bottom edge. The
                // clip is saved before and restored after.
                if (n4 == 5) {
                    int j = 0;
                    while (j < iy) {
                        graphics2.setClip(0, j, screenWidth, 8);
                        graphics2.drawImage((Image) o, n9, j, Graphics.TOP | Graphics.LEFT);
                        j += 8;
                    }
                } else if (n4 == 3 || n4 == 11) {
                    int j = n6;
                    while (j < screenHeight) {
                        graphics2.setClip(0, j, screenWidth, 8);
                        graphics2.drawImage((Image) o, n9, j - iconOffsetY[n4] + 8, Graphics.TOP | Graphics.LEFT);
                        j += 8;
                    }
                }
                TextMenu.restoreClip(graphics2, clip);
            }
            return;
        }
        // Ids from 14 up are animated objects: n - 14 indexes cellIndices, which names the
        // objectStates slot.
        final int n10 = n - 14;
        final int n11 = cellIndices[n10];
        final int n12 = n3;
        final int n13 = n2;
        final short[] array = objectStates[n11];
        // array[0] is the offset of the object's current record. The new screen position goes to
        // +4/+5 and the move since the last draw is added to +6/+7, all truncated to 16 bits.
        final short n14 = array[0];
        final int n15 = n13 - array[n14 + 4];
        final int n16 = n12 - array[n14 + 5];
        array[n14 + 4] = (short) n13;
        array[n14 + 5] = (short) n12;
        array[n14 + 6] += (short) n15;
        array[n14 + 7] += (short) n16;
        if (objectStates != null) {
            final short n17 = objectStates[n11][0];
            short n18 = objectStates[n11][n17];
            final short[] array2 = frameHeaders[n18];
            final short[][] array3 = animData[n18];
            final short n19 = array2[2];
            final short n20 = objectStates[n11][n17 + 4];
            final short n21 = objectStates[n11][n17 + 5];
            final byte[] array4 = frameFlags[n18];
            for (int l = 0; l < n19; ++l) {
                // Per-object state after the record head holds the part order from offset 10, then
                // two shorts per part after the n19 order entries. The first short of each pair is
                // the frame word.
                final short n22 = objectStates[n11][n17 + 10 + l];
                final short n23 = objectStates[n11][n17 + 10
                        + n19
                        + (n22 << 1)];
                // The high bit marks a part shown this frame, and the low 15 bits are its frame
                // index. The all-ones value 32767 stops drawing the rest of this object, not just
                // this part.
                if ((n23 & Short.MIN_VALUE) != 0x0) {
                    final int n24 = n23 & 0x7FFF;
                    if (n24 == 32767) {
                        return;
                    }
                    // Part flags sit after n19 leading bytes. Bits 1-2 equal to 1 mark a point
                    // part with 4 shorts per frame record, otherwise an image part with 5. Bit 7
                    // adds 2 more shorts to every record.
                    final byte b = array4[n19 + n22];
                    int n20x = ((b >> 1 & 0x3) == 0x1) ? 1 : 0;
                    int n25 = (n20x == 1) ? 4 : 5;
                    final int n26 = ((b & 0x80) != 0x0) ? 1 : 0;
                    if (n26 != 0x0) {
                        n25 += 2;
                    }
                    final short[] array5 = array3[n22];
                    final int n27 = n24 * n25;
                    if (n20x != 0) {
                        if (array5[n27 + 1] > 0) {
                            final int n28 = n20 + array5[n27 + 2];
                            final int n29 = n21 + array5[n27 + 3];
                            switch (chapter) {
                                case 0: {
                                    switch (n18) {
                                        case 5: {
                                            drawX = n28;
                                            animFrame = n29;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    switch (n18) {
                                        case 7: {
                                            drawX = n28;
                                            animFrame = n29;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    switch (n18) {
                                        case 4: {
                                            drawX = n28;
                                            animFrame = n29;
                                            break;
                                        }
                                        case 9:
                                        case 10: {
                                            if (n22 == 3) {
                                                graphics.setColor(-1);
                                                graphics.drawLine(n28, 0, n28, n29);
                                                break;
                                            }
                                            // Label data lives in cellColors three slots below the
                                            // object slot. The low byte picks a digit from
                                            // digitChars, and any bit in the second byte doubles
                                            // it. The box is twice the text width, centred on the
                                            // point, and 1.5 font heights tall.
                                            final int n30 = n11 - 2 - 1;
                                            String value = String.valueOf(digitChars[cellColors[n30][0]
                                                    & 0xFF]);
                                            if ((cellColors[n30][0] & 0xFF00) != 0x0) {
                                                value = value + value;
                                            }
                                            final int n31 = TextMenu.measureString(2, value);
                                            final int f = TextMenu.getCharHeight(2);
                                            graphics.setColor(cellColors[n30][1]);
                                            graphics.fillRect(n28 - n31, n29, n31 << 1, f * 3
                                                    / 2);
                                            graphics.setColor(-16777216);
                                            graphics.drawRect(n28 - n31, n29, n31 << 1, f * 3
                                                    / 2);
                                            // A box filled with -1 gets black text; any other fill
                                            // gets the alternate text colour.
                                            if (cellColors[n30][1] == -1) {
                                                TextMenu.setFontColor(2, -16777216);
                                            } else {
                                                TextMenu.setFontColor(2, -2894893);
                                            }
                                            TextMenu.drawString(2, value, n28 - (n31 >> 1), n29 + f / 3);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    switch (n18) {
                                        case 0:
                                        case 1: {
                                            if (n24 > 0) {
                                                TextMenu.setFontColor(2, -16777216);
                                                // The value is rounded to the nearest ten and shown
                                                // in tens: 47 gives 5, 95 gives 10. The width adds a
                                                // '1' only for 10, plus the last digit's width less
                                                // one, and the number is centred on the point.
                                                final int n32 = (n18 == 0) ? ((boardY + 5) / 10)
                                                        : ((boardW + 5) / 10);
                                                int n33 = (n32 == 10) ? TextMenu.measureChar(
                                                        2, '1', false)
                                                        : 0;
                                                n33 += TextMenu.measureChar(2, (char)
                                                        ('0' + n32 % 10), false) - 1;
                                                TextMenu.drawNumber(2, n32, 2, n28
                                                        - (n33 >> 1), n29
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
                        final short n33 = array5[n27 + 4];
                        final short n34 = array5[n27 + 1];
                        if (n34 >= 0) {
                            // Bits 4-6 of the packed word pick one of up to eight sheets counted
                            // from header[3], and bits 0-3 hold the flip and rotation code. Each
                            // region takes four shorts in animHeaders: x, y, width, height.
                            final int n35 = array2[3] + ((n33 & 0x70) >> 4);
                            final int n36 = n33 & 0xF;
                            final short[] array8 = animHeaders[n35];
                            final short n37 = array5[n27 + 2];
                            final short n38 = array5[n27 + 3];
                            final short n39 = array8[n34 << 2];
                            final short n40 = array8[(n34 << 2) + 1];
                            short n41 = array8[(n34 << 2) + 2];
                            short n42 = array8[(n34 << 2) + 3];
                            final Image image = tileImages[n35];
                            int transform = Sprite.TRANS_NONE;
                            final int n43 = ((n36 & 0x1) != 0x0) ? 1 : 0;
                            final int n44 = ((n36 & 0x2) != 0x0) ? 1 : 0;
                            final int n45 = n36 >> 2;
                            // Rotated regions swap width and height
                            switch (n45) {
                                // Values are the MIDP Sprite transform constants: 5 rotates 90
                                // degrees, 3 rotates 180, 6 rotates 270. A rotation ignores the
                                // flip bits.
                                case 1: {
                                    transform = Sprite.TRANS_ROT90;
                                    n41 = n42;
                                    n42 = array8[(n34 << 2) + 2];
                                    break;
                                }
                                case 2: {
                                    transform = Sprite.TRANS_ROT180;
                                    break;
                                }
                                case 3: {
                                    transform = Sprite.TRANS_ROT270;
                                    n41 = n42;
                                    n42 = array8[(n34 << 2) + 2];
                                    break;
                                }
                                default: {
                                    // With no rotation, bit 0 alone mirrors (2) and bit 1 alone is
                                    // a vertical flip (1). Both together equal a 180-degree turn
                                    // (3).
                                    if (n43 != 0x0 && n44 == 0) {
                                        transform = Sprite.TRANS_MIRROR;
                                        break;
                                    }
                                    if (n43 == 0 && n44 != 0) {
                                        transform = Sprite.TRANS_MIRROR_ROT180;
                                        break;
                                    }
                                    if (n43 != 0x0 && n44 != 0) {
                                        transform = Sprite.TRANS_ROT180;
                                        break;
                                    }
                                    break;
                                }
                            }
                            // drawRegion throws when the region falls outside the image. The catch
                            // skips that part and keeps drawing the rest of the object.
                            try {
                                graphics.drawRegion(image, (int) n39, (int) n40, (int) n41, (int) n42, transform, n20 + n37, n21 + n38, Graphics.TOP | Graphics.LEFT);
                            }
                            catch (Exception ex) {}
                        }
                    }
                }
            }
        }
    }

    private static void updateScroll() {
        for (int i = 15; i >= 0; --i) {
            advanceObjectAnimation(i + 2, 50);
        }
        // && binds tighter than ||, so slots 4 and 5 step in state 9, or in state 11 when
        // animating2 is set.
        if (animating2 && GameCanvas.currentState == 11 || GameCanvas.currentState == 9) {
            finishTween(4);
            finishTween(5);
        }
        // Once slot 4 is flagged, control passes to state 28 with phase 27, and the last scroll
        // values are not applied.
        if (activeFlags[4]) {
            offFrame = 27;
            requestState(28, false);
            return;
        }
        setScrollX(tickTween(4));
        setScrollY(tickTween(5));
    }

    private static int getRatio(final int n) {
        final int n2 = n << 1;
        // Pairs sit at 2n and 2n+1 as numerator and denominator. A zero numerator returns 0 before
        // dividing; otherwise the denominator must be non-zero. The result truncates, so 7 and 2
        // give 3.
        if (GameCanvas.ringColors[n2] == 0) {
            return 0;
        }
        return GameCanvas.ringColors[n2] / GameCanvas.ringColors[n2 + 1];
    }

  private static void updateTargets(int time) {
    int position = tickTween(4);
    for (int row = 15; row > 0; row--) {
      int target = durations[row];
      int base = durations[0];
      int objectIndex = row + 2;
      advanceObjectAnimation(objectIndex, time);
      boolean visible = (getObjectFlagBits(objectIndex) & 1) == 0;
      // The active target fell behind the base. If it was never judged it counts as a miss, and
      // the row is released either way.
      if (row == activeRow && target < base) {
        if (activeRow == 15) {
          lastLevel = -1;
        }
        // The target scrolled past without being hit.
        if (cellColors[activeRow - 1][1] == -1) {
          cellColors[activeRow - 1][1] = -65536;
          playSound(12);
          ringColors[(activeColumn << 1) + 1]++;
        }
        activeKey = -1;
        activeRow = -1;
      }
      // A row becomes active only when no other row is active, it is visible (flag bit 1 clear),
      // and its target lies within 512 ahead of the track position.
      if (activeRow == -1 && visible && target >= base && target < position + 512) {
        activeRow = row;
        activeKey = digitCodes[cellColors[row - 1][0] & 0xff];
        // The low byte picks the expected key. A value above 255 puts the target in column 1 and
        // arms skipNext.
        activeColumn = (skipNext = cellColors[row - 1][0] > 255) ? 1 : 0;
      }
    }
    if (activeRow != -1) {
      // Moves the stat toward 712 in proportion to how much of the approach is left. For stat 912,
      // span 1000 and remaining 500, it becomes 812. A stat of exactly 512 is never changed.
      if (enemyStats[activeRow] != 512) {
        int span = durations[activeRow] - durations[0];
        int remaining = durations[activeRow] - position + 180;
        int offset = enemyStats[activeRow] - 512 - 200;
        int scaled = span == 0 ? 0 : offset * remaining / span;
        enemyStats[activeRow] = scaled + 712;
      }
      int left = getObjectValue(activeRow + 2, 7);
      int width = getObjectValue(activeRow + 2, 9);
      // lastPhase keeps its old value while the target's centre is left of 0.
      if (left + (width >> 1) >= 0) {
        lastPhase = left + (width >> 1);
      }
    }
    if (!activeFlags[4]) {
      setScrollX(position);
    }
    // Past position 12538 the end sequence starts once. From then on durations[0] stops following
    // the track.
    if (position > 12538 && getObjectValue(0, 0) != 5) {
      initObject(0, 5);
      resumeObject(0);
      updateObjectFrame(2, 0);
      resumeObject(2);
    } else if (activeFlags[4]) {
      if (getObjectValue(2, 0) != 0) {
        initObject(2, 0);
      }
      setObjectFlagBits(2, 32, false);
      stopObject(0);
      advanceObjectAnimation(0, time);
      advanceObjectAnimation(1, time);
      if (animating2) {
        resetKeyState();
        startTransition(38, 12, 11, getRatio(0), getRatio(1));
      }
    } else {
      if (position <= 12538) {
        // The base trails the track position by 180.
        durations[0] = position - 180;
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
          // Type 9 targets get a box twice as wide and twice as high. For x 10 and width 4 it
          // spans 6 to 13, centred on the old left edge.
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
              short originX = player[header + 4];
              short originY = player[header + 5];
              // bit doubles per part, so from the 33rd part on it is 0 and those parts are never
              // tested.
              for (int part = 0; part < partCount; part++, slot += 2, bit <<= 1) {
                byte partFlag;
                short partState;
                if (bit != 0 && ((partFlag = partFlags[partCount + part]) >> 1 & 3) != 1
                    && ((partState = player[slot]) & 0x8000) != 0) {
                  int frameIndex = partState & 0x7fff;
                  // A part on frame 32767 makes the whole test report no hit, even if earlier
                  // parts already overlapped.
                  if (frameIndex == 32767) {
                    hit = 0;
                    break check;
                  }
                  // Frame records are 5 shorts, or 7 when the part flag has 0x80. Fields 1 to 4
                  // are sprite index, x, y and attributes.
                  int stride = 5;
                  if ((partFlag & 0x80) != 0) {
                    stride += 2;
                  }
                  short[] frameData = frames[part];
                  int offset = frameIndex * stride;
                  short attributes = frameData[offset + 4];
                  short spriteIndex = frameData[offset + 1];
                  if (spriteIndex >= 0) {
                    // Attribute bits 4 to 6 pick one of eight rect tables counted from
                    // frameHeader[3]. Each sprite uses 4 shorts, with width at +2 and height at
                    // +3.
                    short[] rects = animHeaders[frameHeader[3] + ((attributes & 0x70) >> 4)];
                    int partX = frameData[offset + 2] + originX;
                    int partY = frameData[offset + 3] + originY;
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
          if (hit != 0) {
            updateObjectFrame(objectIndex, 0);
            setObjectFlagBits(objectIndex, 1, true);
            playSound(11);
            setObjectScale(objectIndex, 150);
            if (activeRow == 15) {
              lastLevel = -1;
            }
            activeKey = -1;
            activeRow = -1;
          }
        }
        if (activeKey != -1) {
          int keyIndex;
          for (keyIndex = 0; keyIndex < digitCodes.length && digitCodes[keyIndex] != lastKeyCode; keyIndex++) {}
          // Keys not in digitCodes are ignored. Any other listed key counts as a miss on every
          // press, even on a target that was already judged.
          if (keyIndex < digitCodes.length) {
            if (lastKeyCode == activeKey) {
              if (getObjectValue(2, 0) == 0) {
                resetKeyState();
                // On a column 1 target the first correct press only clears skipNext. A second
                // correct press is needed to score it.
                if (skipNext) {
                  skipNext = false;
                } else if (cellColors[activeRow - 1][1] == -1) {
                  // Timing error is in percent of 350. A distance of 70 gives error 20 and adds 80
                  // points to the column's score.
                  int distance = TextMenu.absValue(position + 170 - durations[activeRow]);
                  int error = distance * 100 / 350;
                  cellColors[activeRow - 1][1] = TextMenu.blendArgb(-7278960, -256, -65536, error);
                  ringColors[activeColumn << 1] += 100 - error;
                  ringColors[(activeColumn << 1) + 1]++;
                  initObject(2, enemyStats[activeRow] == 512 ? 2 : 1);
                }
              } else {
                resetKeyState();
              }
            } else {
              // Wrong key pressed.
              resetKeyState();
              cellColors[activeRow - 1][1] = -65536;
              playSound(12);
              ringColors[(activeColumn << 1) + 1]++;
            }
          }
        }
      }
    }
    // The key is cleared every frame, so one press is judged at most once.
    resetKeyState();
    advanceObjectAnimation(2, time);
  }

  private static void setImage(Image img, int fillColor) {
    overlayImage = img;
    backgroundWidth = img.getWidth();
    backgroundHeight = img.getHeight();
    backgroundFillColor = fillColor;
  }

  private static void pauseGame(int dialogType, int dialogValue) {
    // Dialog types 3, 4, 5 and 9 show as type 1; types 6 and 10 show as type 2.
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
    state = 6;
    transitionType = dialogType;
    activeFlags[8] = false;
    transitionStarted = false;

    // disposed is forced true while the dialog is up. It is restored afterwards, like state.
    final boolean originalDisposed = disposed;
    disposed = true;

    while (!activeFlags[8]) {
      repaintAndWait();

      // The loop ends when currentState is 9. It also ends when shaking is set without flashing
      // and at least 300 ms have passed since pauseStart.
      if (currentState != 9 && (flashing || !shaking || (System.currentTimeMillis() - pauseStart) >= 300L)) {
        continue;
      }

      resetKeyState();
      currentValues[8] = angles[8];
      activeFlags[8] = true;
      shaking = flashing;
    }

    repaintAndWait();

    disposed = originalDisposed;
    // Restarting pauseStart makes the next 300 ms guard count from this dialog's close.
    pauseStart = System.currentTimeMillis();
    state = originalState;
    transitionType = -1;
    transitionStarted = false;
  }

  // Strips "^n" colour codes and records the coloured spans in bufX.
  private static char[] parseColorCodes(char[] bytes) {
    // Uses the shared output buffer and clears it on entry and exit, so callers must copy its
    // content out first.
    StringBuffer parsed = TextMenu.outputBuffer;

    // Room for 40 spans, that is, up to 39 codes.
    int[] spanData = new int[80];
    int currentColor = -16777216;
    int skipTotal = 0;
    int spanStart = 0;

    parsed.setLength(0);
    parsed.append(bytes);

    int index;
    for (index = 0; index < parsed.length(); index++) {
      if (parsed.charAt(index) != '^') {
        continue;
      }

      int colorIndex = parsed.charAt(index + 1) - 48;

      parsed.delete(index, index + 2);

      // Each span packs start << 16 plus length, with the colour that was in effect before the
      // code. "ab^1cd" gives (0 << 16) + 2 in black, then (2 << 16) + 2 in highlight 1.
      spanData[skipTotal << 1] = (spanStart << 16) + index - spanStart;
      spanData[(skipTotal << 1) + 1] = currentColor;

      spanStart = index;

      // A digit past the colour table still ends a span but keeps the current colour.
      if (colorIndex < highlightColors.length) {
        currentColor = highlightColors[colorIndex];
      }

      skipTotal++;
    }

    if (skipTotal > 0) {
      spanData[skipTotal << 1] = (spanStart << 16) + index - spanStart;
      spanData[(skipTotal << 1) + 1] = currentColor;
      skipTotal++;

      bufX = new int[skipTotal << 1];
      System.arraycopy(spanData, 0, bufX, 0, bufX.length);
    } else {
      // null means the text has no colour codes.
      bufX = null;
    }

    char[] chars = new char[parsed.length()];

    parsed.getChars(0, chars.length, chars, 0);
    parsed.setLength(0);

    return chars;
  }

  private static void loadScores() {
    menuLabels = new char[4][];

    if (!tryLoadScores()) {
      bufY = new int[40];
      bufZ = new int[40];
      dates = new long[40];
      labelRows = new char[40][];

      long date = System.currentTimeMillis();

      // 40 rows form four tables of 10; table 3 holds values three times larger.
      for (int index = 0; index < 40; index++) {
        labelRows[index] = "Nostromo".toCharArray();

        // Defaults fall by row. Row 0 gets 50 and 10, and row 9 gets 10 and 0.
        bufY[index] = (10 - index % 10 + 1) / 2 * ((index >= 30) ? 3 : 1) * 10;
        bufZ[index] = (1 - index % 2) * ((index >= 30) ? 3 : 1) * 10;
        dates[index] = date;
      }

      saveScores();
    }

    // Default player names are string 22 followed by " 1" to " 4".
    if (!loadSettings()) {
      level = 1;
      menuLabels = new char[4][];
      char[] name = TextMenu.getString(22);

      for (int player = 0; player < 4; player++) {
        menuLabels[player] = new char[name.length + 2];
        System.arraycopy(name, 0, menuLabels[player], 0, name.length);
        menuLabels[player][name.length] = ' ';
        menuLabels[player][name.length + 1] = (char) (player + '1');
      }

      menuCursor = 0;
      saveSettings();
    }
  }

  /**
   * The "topten" layout is 40 ints, 40 ints, 40 longs, then 40 names, each a length byte and
   * chars. Write failures are dropped silently.
   */
  private static void saveScores() {
    setDisplayImage(2);

    DataOutputStream out = TextMenu.openRecordOutput("topten", false);

    try {
      for (int i = 0; i < 40; i++) {
        out.writeInt(bufY[i]);
      }

      for (int i = 0; i < 40; i++) {
        out.writeInt(bufZ[i]);
      }

      for (int i = 0; i < 40; i++) {
        out.writeLong(dates[i]);
      }

      for (int i = 0; i < 40; i++) {
        char[] name = labelRows[i];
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

  private static boolean tryLoadScores() {
    DataInputStream in;

    if ((in = TextMenu.openRecordInput("topten")) == null) {
      return false;
    }

    setDisplayImage(1);

    try {
      int index = 0;
      bufY = new int[40];

      for (index = 0; index < 40; index++) {
        bufY[index] = in.readInt();
      }

      bufZ = new int[40];

      for (index = 0; index < 40; index++) {
        bufZ[index] = in.readInt();
      }

      dates = new long[40];

      for (index = 0; index < dates.length; index++) {
        dates[index] = in.readLong();
      }

      labelRows = new char[40][];

      for (index = 0; index < labelRows.length; index++) {
        // The length is read back as the signed byte written by saveScores.
        byte size = in.readByte();
        char[] name = new char[size];
        labelRows[index] = name;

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
   * The "game" layout is level, mode and counter as bytes, then two shorts per player.
   */
  private static void saveGame() {
    DataOutputStream out = TextMenu.openRecordOutput("game", false);
    setDisplayImage(2);
    try {
      out.writeByte(level);
      out.writeByte(gameMode);
      out.writeByte(counter);
      for (int index = 0; index < level; index++) {
        out.writeShort(hiScoreSlots[index]);
        out.writeShort(hiScoreRanks[index]);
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

  private static void loadGame() {
    DataInputStream in;

    if ((in = TextMenu.openRecordInput("game")) == null) {
      return;
    }

    setDisplayImage(1);

    // A failed read keeps the fields already read, and the score arrays may be left partly zero.
    try {
      level = in.readByte();
      gameMode = in.readByte();
      counter = in.readByte();

      hiScoreSlots = new int[level];
      hiScoreRanks = new int[level];

      for (int index = 0; index < level; index++) {
        hiScoreSlots[index] = in.readShort();
        hiScoreRanks[index] = in.readShort();
      }

    } catch (Exception e) {
    }

    TextMenu.closeStore(TextMenu.recordStore);
    setDisplayImage(-1);
  }

  private static void addPlayerScore(int score, int bonus) {
    // Rounds to the nearest 10, so 1234 becomes 1230 and 1235 becomes 1240.
    hiScoreSlots[counter] += (score + 5) / 10 * 10;
    hiScoreRanks[counter] += (bonus + 5) / 10 * 10;

    // After the last player in mode 2 the game is over, so the save is removed instead of updated.
    if ((gameMode == 2) && (counter == (level - 1))) {
      try {
        RecordStore.deleteRecordStore("game");
      } catch (Exception ignore) {
      }
    } else {
      saveGame();
    }

    insertScore(gameMode, counter, score, bonus);

    if (gameMode == 2) {
      // Mode 2 also ranks the player's running totals in table 3.
      insertScore(3, counter, hiScoreSlots[counter], hiScoreRanks[counter]);

      if (counter == (level - 1)) {
        TextMenu.clearBuffer();

        TextMenu.outputBuffer.append("^1");

        if (level == 1) {
          TextMenu.appendString(20, false);
        } else {
          TextMenu.appendString(26, false);
        }

        TextMenu.outputBuffer.append("^0\\");

        int[] table = new int[level];

        for (int index = 0; index < level; index++) {
          table[index] = index;
        }

        // Sorts the players by total score, restarting after every swap.
        math:
        while (true) {
          // Descending by total in tenths; equal totals keep their order.
          for (int index = 0; index < (level - 1); index++) {
            int left = (hiScoreSlots[table[index]] + 5) / 10
                + (hiScoreRanks[table[index]] + 5) / 10;
            int right = (hiScoreSlots[table[index + 1]] + 5) / 10
                + (hiScoreRanks[table[index + 1]] + 5) / 10;

            if (left < right) {
              int temp = table[index];
              table[index] = table[index + 1];
              table[index + 1] = temp;
              continue math;
            }
          }

          for (int index = 0; index < level; index++) {
            if (level > 1) {
              TextMenu.outputBuffer.append(index + 1);
              TextMenu.outputBuffer.append(". ");
            }

            TextMenu.outputBuffer.append("^2");
            TextMenu.appendChars(menuLabels[table[index]], false);
            TextMenu.outputBuffer.append(": ^0");
            TextMenu.outputBuffer.append(
                (hiScoreSlots[table[index]] + 5) / 10
                    + (hiScoreRanks[table[index]] + 5) / 10);
            TextMenu.outputBuffer.append('\\');
          }

          // Drops the trailing '\\' line break.
          TextMenu.outputBuffer.setLength(TextMenu.outputBuffer.length() - 1);

          char[] message =
              parseColorCodes(TextMenu.outputBuffer.toString().toCharArray());

          TextMenu.outputBuffer.setLength(0);

          TextMenu.outputBuffer.append(message);

          TextMenu.runScreen(-2, 45000, -2013265920);

          // Resets bufX to null so later text is not drawn with these colour spans.
          parseColorCodes("".toCharArray());
          return;
        }
      }
    }
  }

  private static void insertScore(int group, int index, int playerOne,
                                  int playerTwo) {
    int rows = 10;

    group *= rows;

    int inserted = -1;
    int activity = (playerOne + 5) / 10 + (playerTwo + 5) / 10;

    for (int row = 0; row < rows; row++) {
      int position = group + row;
      int score = (bufY[position] + 5) / 10 + (bufZ[position] + 5) / 10;

      // Rows are ranked by the rounded total, and ties go to the larger first value.
      if ((activity > score)
          || ((activity == score) && (playerOne > bufY[position]))) {
        inserted = row;

        // Shifts lower rows down; the bottom row of the table is dropped.
        for (int inner = rows - 1; inner > row; inner--) {
          int current = group + inner;
          int previous = (group + inner) - 1;

          bufY[current] = bufY[previous];
          bufZ[current] = bufZ[previous];
          labelRows[current] = labelRows[previous];
          dates[current] = dates[previous];
        }

        dates[position] = System.currentTimeMillis();
        bufY[position] = playerOne;
        bufZ[position] = playerTwo;

        // The name prompt appears only once, and only in single-player; the result becomes player
        // 1's name.
        if (!dirty && (level == 1)) {
          dirty = true;

          menuLabels[0] =
              TextMenu.runTextInput(TextMenu.getString(23),
                  TextMenu.getString(0), menuLabels[0], 10);
        }

        labelRows[position] = new char[menuLabels[index].length];
        System.arraycopy(
            menuLabels[index], 0, labelRows[position], 0, menuLabels[index].length);
        break;
      }
    }

    if (inserted >= 0) {
      saveScores();
      playSound((group == (3 * rows)) ? 15 : 14);
      showTable(group / rows, inserted);
    }
  }

  private static void showTable(int group, int selectedEntry) {
    highlightIndex = group;

    // Group -1 shows table 3 with clearingMode on.
    if (group == -1) {
      highlightIndex = 3;
    }

    TextMenu.initMenu(0);
    showTitle();

    for (int index = highlightIndex * 10; index < ((highlightIndex * 10) + 10);
         index++) {
      int activity = (bufY[index] + 5) / 10 + (bufZ[index] + 5) / 10;

      // Item ids are absolute row indices from 0 to 39, which showEntryDetails reads directly.
      TextMenu.addNumberItem(
          index,
          labelRows[index],
          activity,
          index == (highlightIndex * 10) + selectedEntry);
    }

    TextMenu.addItem(-1, TextMenu.getString(14), false);
    TextMenu.selectedId = 0;
    drawingList = true;

    if (group == -1) {
      clearingMode = true;
    }

    TextMenu.runMenu(-1);

    clearingMode = false;
    drawingList = false;
  }

  private static void showTitle() {
    switch (highlightIndex) {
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

  private static void showEntryDetails(int entryIndex) {
    int prompt;

    // -1 is the id of the back item.
    if (entryIndex == -1) {
      prompt = 14;
    } else {
      Calendar date = Calendar.getInstance();

      date.setTime(new Date(dates[entryIndex]));

      TextMenu.clearBuffer();

      TextMenu.appendString(49, false);
      TextMenu.replaceWithNumber(8, (bufY[entryIndex] + 5) / 10, 0);
      TextMenu.replaceWithNumber(9, (bufZ[entryIndex] + 5) / 10, 0);

      int activity = -1;

      int untilScore = -1;

      switch (highlightIndex) {
        case 0:
          activity = 7;
          untilScore = 8;

          break;

        case 1:
          activity = 5;
          untilScore = 6;

          break;

        case 2:
          activity = 12;
          untilScore = 11;

          break;

        case 3:
          activity = 9;
          untilScore = 10;

          break;
      }

      TextMenu.replaceWithString(10, activity);
      TextMenu.replaceWithString(11, untilScore);

      for (int index = calendarFields.length - 1; index >= 0; index--) {
        if (index == 5) {
          StringBuffer buffer = new StringBuffer();

          buffer.append(' ');
          buffer.append(TextMenu.getString(50 + date.get(calendarFields[index])));
          TextMenu.replacePlaceholder(index, buffer.toString().toCharArray());
        } else if (index == 1) {
          // Field 1 is shown one higher than Calendar returns it.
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
            // Layout: language byte, four labels (length byte, then chars), music flag, difficulty
            // byte, help flag, menu value byte, save time.
            dataOutputStream.writeByte(level);
            for (int i = 0; i < 4; i++) {
                char[] cArr = menuLabels[i];
                int length = cArr.length;
                dataOutputStream.writeByte((byte) length);
                for (int i2 = 0; i2 < length; i2++) {
                    dataOutputStream.writeChar(cArr[i2]);
                }
            }
            dataOutputStream.writeBoolean(isPaused);
            dataOutputStream.writeByte(difficulty);
            dataOutputStream.writeBoolean(showHelp);
            dataOutputStream.writeByte(menuCursor);
            saveTimer = System.currentTimeMillis();
            dataOutputStream.writeLong(saveTimer);
            TextMenu.closeRecordOutput();
        } catch (Exception unused) {
        }
        setDisplayImage(-1);
    }

    private static boolean loadSettings() {
        DataInputStream openRecordInput = TextMenu.openRecordInput("prefs");
        if (openRecordInput == null) {
            return false;
        }
        setDisplayImage(1);
        // Once the record exists the method returns true, even if a read fails partway. Fields not
        // yet reached keep their values, with difficulty at 50.
        difficulty = 50;
        try {
            // The read order must match saveSettings field for field.
            level = openRecordInput.readByte();
            for (int i = 0; i < 4; i++) {
                byte readByte = openRecordInput.readByte();
                char[] cArr = new char[readByte];
                menuLabels[i] = cArr;
                for (int i2 = 0; i2 < readByte; i2++) {
                    cArr[i2] = openRecordInput.readChar();
                }
            }
            isPaused = openRecordInput.readBoolean();
            difficulty = openRecordInput.readByte();
            showHelp = openRecordInput.readBoolean();
            menuCursor = openRecordInput.readUnsignedByte();
            saveTimer = openRecordInput.readLong();
            // drops by 100 for every three days since the last save
            menuCursor = (int) (menuCursor - (((System.currentTimeMillis() - saveTimer) / 259200000L) * 100L));
            // Seven days since the save are two whole periods, so 250 drops to 50. The floor is 0.
            if (menuCursor < 0) {
                menuCursor = 0;
            }
            // The store is closed before saveSettings reopens it. The rewrite stamps a new save
            // time, so the decay is not counted twice.
            TextMenu.closeStore(TextMenu.recordStore);
            saveSettings();
        } catch (Exception unused) {
            TextMenu.closeStore(TextMenu.recordStore);
        }
        setDisplayImage(-1);
        return true;
    }

    private static void resetLevelBuffers(int i, int i2, int i3, int i4) {
        frameHeaders = new short[i][];
        frameFlags = new byte[i][];
        frameDataBlocks = new byte[i][][];
        animData = new short[i][][];
        animHeaders = new short[i3][];
        // Old images are released and a collection requested before the new image array is made,
        // so both sets are not held at once.
        if (tileImages != null) {
            for (int i5 = 0; i5 < tileImages.length; i5++) {
                tileImages[i5] = null;
            }
            System.gc();
        }
        tileImages = new Image[i3];
        imageCount = 0;
        objectStates = new short[i2][];
        cellCols = 0;
        activeCount = 0;
        mapHeight2 = 0;
        mapWidth = 0;
        tileOffsetX = screenWidth;
        tileOffsetY = screenHeight;
    }

    /**
     * Loads one animated frame definition into the first free slot. Returns the slot, or -1 when
     * no slot is free or the read fails.
     */
    private static int loadFrame(DataInputStream dataInputStream, int i) {
        int i2 = -1;
        for (int i3 = 0; i3 < frameHeaders.length; i3++) {
            if (frameHeaders[i3] == null) {
                i2 = i3;
                break;
            }
        }
        if (i2 >= 0) {
            try {
                short readByte = (short) dataInputStream.readByte();
                short readShort = dataInputStream.readShort();
                short readByte2 = (short) dataInputStream.readByte();
                // Sized for two bytes per bone: start values are read now and flag bytes after the
                // event blocks. The stream order must stay exactly as read here.
                frameFlags[i2] = new byte[readByte << 1];
                for (int i4 = 0; i4 < readByte; i4++) {
                    frameFlags[i2][i4] = dataInputStream.readByte();
                }
                short readByte3 = (short) dataInputStream.readByte();
                // Header: duration multiplier, loop count, bone count, base image slot. Bits 4-6
                // of a key's packed short pick an image slot counted from that base.
                frameHeaders[i2] = new short[]{readShort, readByte2, readByte, (short) i};
                frameDataBlocks[i2] = new byte[readByte3][];
                for (int i5 = 0; i5 < readByte3; i5++) {
                    frameDataBlocks[i2][i5] = new byte[readByte];
                    for (int i6 = 0; i6 < readByte; i6++) {
                        frameDataBlocks[i2][i5][i6] = dataInputStream.readByte();
                    }
                }
                for (int i7 = 0; i7 < readByte; i7++) {
                    frameFlags[i2][readByte + i7] = dataInputStream.readByte();
                }
                byte[] keyCounts = new byte[readByte];
                for (int i8 = 0; i8 < readByte; i8++) {
                    keyCounts[i8] = dataInputStream.readByte();
                }
                animData[i2] = new short[readByte][];
                for (int i9 = 0; i9 < readByte; i9++) {
                    int i10 = frameFlags[i2][readByte + i9];
                    // A key record has 4 shorts when bits 1-2 of the bone's flag byte equal 1,
                    // else 5. Bit 0x80 adds a dx,dy pair, so 3 keys of 5+2 shorts read 21 shorts.
                    int i12 = ((i10 >> 1) & 3) == 1 ? 4 : 5;
                    if ((i10 & 0x80) != 0) {
                        i12 += 2;
                    }
                    int i13 = keyCounts[i9] * i12;
                    animData[i2][i9] = new short[i13];
                    for (int i14 = 0; i14 < i13; i14++) {
                        animData[i2][i9][i14] = dataInputStream.readShort();
                    }
                }
            } catch (Exception unused) {
                // A failed read empties the slot again so it can be reused. Negative counts in the
                // stream end here too, through a negative array size.
                frameHeaders[i2] = null;
                frameDataBlocks[i2] = null;
                frameFlags[i2] = null;
                animData[i2] = null;
                return -1;
            }
        }
        return i2;
    }

    private static int loadImage(Image image, DataInputStream dataInputStream) {
        int i = -1;
        for (int i2 = 0; i2 < animHeaders.length; i2++) {
            if (animHeaders[i2] == null) {
                i = i2;
                break;
            }
        }
        if (i >= 0) {
            try {
                int readByte = dataInputStream.readByte() << 2;
                animHeaders[i] = new short[readByte];
                for (int i3 = 0; i3 < readByte; i3++) {
                    animHeaders[i][i3] = dataInputStream.readShort();
                }
                tileImages[i] = image;
                imageCount++;
            } catch (Exception unused) {
                tileImages[i] = null;
                animHeaders[i] = null;
                return -1;
            }
        }
        return i;
    }

    private static int createObject(int i, short[] sArr, int i2, int i3) {
        int i4 = -1;
        for (int i5 = 0; i5 < objectStates.length; i5++) {
            if (objectStates[i5] == null) {
                i4 = i5;
                break;
            }
        }
        if (i4 >= 0) {
            // Element 0 set to 1 puts the header right after it. A negative frame index leaves the
            // object without bones.
            objectStates[i4] = new short[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            objectStates[i4][1] = (short) i;
            if (i >= 0) {
                initObject(i4, i);
            }
        }
        return i4;
    }

    private static int getObjectValue(int i, int i2) {
        short[] sArr = objectStates[i];
        // Fields are read relative to the header offset kept in element 0.
        return sArr[sArr[0] + i2];
    }

    /**
     * State layout: element 0 is the header offset s, and elements before s are carried over
     * unchanged. The header at s holds the frame, duration multiplier, loop count, flags, position
     * (s+4, s+5) and bounding box (s+6 to s+9).
     */
    private static void initObject(int i, int i2) {
        short[] previous = objectStates[i];
        short s3 = 1;
        short s4 = 0;
        short s5 = 0;
        if (previous != null) {
            // A re-init keeps the old prefix length and position. An object fresh from
            // createObject brings prefix 1 and position 0,0.
            s3 = previous[0];
            s4 = previous[s3 + 4];
            s5 = previous[s3 + 5];
        }
        short[] sArr = frameHeaders[i2];
        byte[] bArr = frameFlags[i2];
        short s6 = sArr[2];
        int i3 = s3 + 10;
        // After the prefix come 10 header shorts, then per bone a start value, a key/timer pair
        // and a 4-short rectangle. For example, prefix 1 and 3 bones give 1+10+21 = 32 shorts.
        short[] sArr2 = new short[i3 + (s6 * 7)];
        objectStates[i] = sArr2;
        System.arraycopy(previous, 0, sArr2, 0, s3);
        sArr2[s3] = (short) i2;
        short s7 = (short) (s3 + 1);
        sArr2[s7] = sArr[0];
        short s8 = (short) (s3 + 2);
        sArr2[s8] = sArr[1];
        short s9 = (short) (s3 + 3);
        sArr2[s9] = (short) (sArr2[s9] | 4);
        short s10 = (short) (s3 + 4);
        sArr2[s10] = s4;
        short s11 = (short) (s3 + 5);
        sArr2[s11] = s5;
        // The flags are replaced outright: bit 1 enables callbacks, and bit 2 is set only when the
        // frame has event blocks.
        sArr2[s9] = (short) ((frameDataBlocks[i2].length > 0 ? 2 : 0) | 1);
        int i4 = i3;
        for (int i5 = 0; i5 < s6; i5++) {
            short s12 = (short) i4;
            i4++;
            sArr2[s12] = (short) bArr[i5];
        }
        for (int i6 = 0; i6 < s6; i6++) {
            short s13 = (short) i4;
            int i7 = i4 + 1;
            // The low 15 bits get 32767 so the first step wraps the key to 0. The high bit comes
            // from bit 0 of the bone's flag byte. The timer slot after it stays 0, so a
            // zero-length step fires at once.
            sArr2[s13] = (short) ((((bArr[s6 + i6] & 1) == 1 ? (short) 32768 : (short) 0) | 32767) & 65535);
            i4 = i7 + 1;
        }
        for (int i8 = 0; i8 < s6; i8++) {
            short s14 = (short) i4;
            int i9 = i4 + 1;
            sArr2[s14] = 32767;
            int i10 = i9 + 1;
            sArr2[i9] = 32767;
            int i11 = i10 + 1;
            sArr2[i10] = -32768;
            i4 = i11 + 1;
            sArr2[i11] = -32768;
        }
        sArr2[s9] = (short) (sArr2[s9] | 8);
        // Flag 8 is set and every timer is 0, so this step loads key 0 of every bone, fires the
        // start callback and builds the first bounding box.
        advanceObjectAnimation(i, 0);
    }

    private static void setObjectScale(int i, int i2) {
        short[] sArr = objectStates[i];
        short s = sArr[0];
        short s2 = sArr[s];
        short[] sArr2 = frameHeaders[s2];
        short s3 = sArr2[0];
        short current = sArr[s + 1];
        if (i2 < 0) {
            // A negative value is a percentage of the frame's own multiplier: -50 with a base of
            // 20 gives 10.
            i2 = (-i2) * s3 / 100;
        }
        if (i2 != current) {
            sArr[s + 1] = (short) i2;
            short s4 = sArr2[2];
            for (int i3 = 0; i3 < s4; i3++) {
                int i4 = s + 10 + s4 + (i3 << 1) + 1;
                boolean z = sArr[i4] >= 0;
                // Running timers are rescaled against the current multiplier. A positive one
                // that overflows is clamped to 32767.
                sArr[i4] = (short) ((sArr[i4] * i2) / current);
                if (z && sArr[s + 10 + s4 + (i3 << 1) + 1] < 0) {
                    sArr[s + 10 + s4 + (i3 << 1) + 1] = Short.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Jumps every bone to event block i2 (1-based). A value of 0 means key 0 with its duration. A
     * value of -1 means a key that wraps to 0 on the next step. Sets flag 8 so a step in progress
     * stops.
     */
    private static void updateObjectFrame(int i, int i2) {
        short[] sArr = objectStates[i];
        short s = sArr[0];
        short s2 = sArr[s];
        byte[][] bArr = frameDataBlocks[s2];
        short[] sArr2 = frameHeaders[s2];
        short[][] sArr3 = animData[s2];
        short s3 = sArr2[2];
        byte[] bArr2 = i2 > 0 ? bArr[i2 - 1] : null;
        int i3 = s + 10 + s3;
        byte[] bArr3 = frameFlags[s2];
        sArr[s + 3] = (short) (sArr[s + 3] | 8);
        for (int i4 = 0; i4 < s3; i4++) {
            short[] sArr4 = sArr3[i4];
            int i5 = 0;
            short s4 = 0;
            if (i2 > 0) {
                i5 = bArr2[i4];
                int i6 = bArr3[s3 + i4];
                int i7 = (i6 >> 1) & 3;
                i7 = i7 == 1 ? 1 : 0;
                int i8 = i7 != 0 ? 4 : 5;
                if ((i6 & 128) != 0) {
                    i8 += 2;
                }
                boolean z = sArr[s + 1] >= 0;
                s4 = (short) (sArr[s + 1] * sArr4[i5 * i8]);
                if (z && s4 < 0) {
                    s4 = Short.MAX_VALUE;
                }
            } else if (i2 == -1) {
                i5 = Short.MAX_VALUE;
            } else {
                boolean z2 = sArr[s + 1] >= 0;
                s4 = (short) (sArr[s + 1] * sArr4[0]);
                if (z2 && s4 < 0) {
                    s4 = Short.MAX_VALUE;
                }
            }
            // Keeps the bone's high bit and replaces only the key index.
            sArr[i3] = (short) ((((short) (sArr[i3] & 32768)) + i5) & 65535);
            sArr[i3 + 1] = s4;
            i3 += 2;
        }
    }

    private static void pauseObject(int i) {
        short[] sArr = objectStates[i];
        if (sArr == null || sArr.length == 0) {
            return;
        }
        int i2 = sArr[0] + 3;
        // While bit 16 is set, advanceObjectAnimation returns without change.
        sArr[i2] = (short) (sArr[i2] | 16);
    }

    private static void resumeObject(int i) {
        short[] sArr = objectStates[i];
        if (sArr == null || sArr.length == 0) {
            return;
        }
        int i2 = sArr[0] + 3;
        sArr[i2] = (short) (sArr[i2] & (-17));
    }

    private static void stopObject(int i) {
        short[] sArr = objectStates[i];
        // The loop count drops to 0: the animation plays out once, fires its events and rests.
        sArr[sArr[0] + 2] = 0;
    }

    private static void advanceObjectAnimation(int i, int i2) {
        short[] sArr = objectStates[i];
        if (sArr == null || sArr.length == 0) {
            return;
        }
        short s = sArr[0];
        short s2 = sArr[s];
        if (s2 < 0) {
            return;
        }
        short[] sArr2 = frameHeaders[s2];
        short[][] sArr3 = animData[s2];
        short s3 = sArr2[2];
        int i3 = s + 10 + s3;
        boolean z = false;
        // flags as they were before this step; the checks below use this snapshot
        short startFlags = sArr[s + 3];
        if ((startFlags & 16) != 0) {
            return;
        }
        // Flag 8 is cleared here so a callback that re-inits or jumps the object can be detected.
        sArr[s + 3] = (short) (sArr[s + 3] & (-9));
        byte[] bArr = frameFlags[s2];
        for (int i4 = 0; i4 < s3; i4++) {
            sArr[i3 + 1] = (short) (sArr[i3 + 1] - i2);
            if (sArr[i3 + 1] <= 0) {
                int i5 = bArr[s3 + i4];
                boolean z2 = ((i5 >> 1) & 3) == 1;
                boolean z3 = (i5 & 128) != 0;
                int i6 = z2 ? 4 : 5;
                if (z3) {
                    i6 += 2;
                }
                z = true;
                short s4 = sArr[i3];
                boolean z4 = (s4 & 32768) != 0;
                int i7 = (s4 & 32767) + 1;
                if (i7 == 32768) {
                    i7 = 0;
                } else if (i7 >= sArr3[i4].length / i6) {
                    // Only bone 0 reports the end of its key list. A loop count of -2 marks an
                    // object that already finished, so a resumed one does not report the end
                    // again.
                    if (i4 == 0 && sArr[s + 2] != -2 && (startFlags & 1) != 0) {
                        handleAnimEvent(i, s2, -1);
                        // handleAnimEvent may re-init the object, jump it to another frame (both set flag
                        // 8) or replace its array. The indices held here would then be stale, so
                        // the step stops.
                        if (sArr != objectStates[i] || (sArr[s + 3] & 8) != 0) {
                            return;
                        }
                    }
                    // Loop count rule: -1 repeats forever, and a positive count keeps playing. Any
                    // other value of 0 or less finishes here, storing -2 and setting the pause bit
                    // 16.
                    if (sArr[s + 2] <= 0 && sArr[s + 2] != -1) {
                        sArr[s + 2] = -2;
                        sArr[s + 3] = (short) (sArr[s + 3] | 16);
                        return;
                    }
                    i7 = 0;
                    // A positive count drops by one each time the last bone wraps, so a count of 2
                    // gives three passes before finishing.
                    if (i4 == s3 - 1 && sArr[s + 2] > 0) {
                        sArr[s + 2] = (short) (sArr[s + 2] - 1);
                    }
                }
                if (i4 == 0) {
                    if (i7 == 0 && (startFlags & 1) != 0) {
                        handleAnimEvent(i, s2, 0);
                        if (sArr != objectStates[i] || (sArr[s + 3] & 8) != 0) {
                            return;
                        }
                    }
                    if (i7 > 0 && (startFlags & 2) != 0) {
                        byte[][] bArr2 = frameDataBlocks[s2];
                        for (int length = bArr2.length - 1; length >= 0; length--) {
                            // An event block's first byte is the bone-0 key that fires it.
                            // handleAnimEvent receives the block index plus one, 0 for key 0 and -1 for
                            // the end of the list.
                            if (i7 == bArr2[length][0]) {
                                handleAnimEvent(i, s2, length + 1);
                                if (sArr != objectStates[i] || (sArr[s + 3] & 8) != 0) {
                                    return;
                                }
                                break;
                            }
                        }
                    }
                }
                short[] sArr5 = sArr3[i4];
                int i8 = i7 * i6;
                int i9 = (s + 10) + (s3 * 3) + (i4 << 2);
                boolean z5 = true;
                // Only bones with the high bit set and not in 4-short mode get a rectangle. The
                // rest get the empty MAX,MAX,MIN,MIN rectangle, which the min/max pass below never
                // picks.
                if (z4 && !z2) {
                    short s5 = sArr5[i8 + 4];
                    int i10 = sArr5[i8 + 1];
                    if (i10 >= 0) {
                        z5 = false;
                        // The clip index selects 4 shorts in the image's clip table. Entries 2 and
                        // 3 give width and height, and the key gives x,y.
                        short[] sArr6 = animHeaders[sArr2[3] + ((s5 & 112) >> 4)];
                        int i11 = i9 + 1;
                        sArr[i9] = sArr5[i8 + 2];
                        i9 = i11 + 1;
                        sArr[i11] = sArr5[i8 + 3];
                        int i12 = i9 + 1;
                        sArr[i9] = sArr6[(i10 << 2) + 2];
                        i9 = i12 + 1;
                        sArr[i12] = sArr6[(i10 << 2) + 3];
                    }
                }
                if (z5) {
                    int i13 = i9 + 1;
                    sArr[i9] = Short.MAX_VALUE;
                    i9 = i13 + 1;
                    sArr[i13] = Short.MAX_VALUE;
                    int i14 = i9 + 1;
                    sArr[i9] = Short.MIN_VALUE;
                    i9 = i14 + 1;
                    sArr[i14] = Short.MIN_VALUE;
                }
                if (z3) {
                    short s6 = sArr5[i8 + i6 - 2];
                    short s7 = sArr5[i8 + i6 - 1];
                    if (s6 != 0 || s7 != 0) {
                        // Key offsets move the object's position as the key is entered.
                        sArr[s + 4] = (short) (sArr[s + 4] + s6);
                        sArr[s + 5] = (short) (sArr[s + 5] + s7);
                        if (sArr != objectStates[i] || (sArr[s + 3] & 8) != 0) {
                            return;
                        }
                    }
                }
                sArr[i3] = (short) (i7 | (z4 ? (short) 32768 : (short) 0));
                boolean z6 = sArr[i3 + 1] >= 0;
                // The timer adds multiplier × duration on top of any overshoot from this step, so
                // multiplier 2, duration 30 and timer -5 give 55. A positive timer that overflows
                // is clamped to 32767.
                sArr[i3 + 1] = (short) (sArr[i3 + 1] + (sArr[s + 1] * sArr5[i8]));
                if (z6 && sArr[i3 + 1] < 0) {
                    sArr[i3 + 1] = Short.MAX_VALUE;
                }
            }
            i3 += 2;
        }
        // Flag 4 means some bone changed key in this step and the box was rebuilt.
        if (!z) {
            sArr[s + 3] = (short) (sArr[s + 3] & (-5));
            return;
        }
        sArr[s + 3] = (short) (sArr[s + 3] | 4);
        // bounding box over all bone rectangles
        int i15 = s + 10 + s3 * 3;
        short s8 = Short.MAX_VALUE;
        short s9 = Short.MAX_VALUE;
        int i16 = Short.MIN_VALUE;
        int i18 = Short.MIN_VALUE;
        for (int i17 = 0; i17 < s3; i17++) {
            short s10 = sArr[i15];
            i15++;
            short s11 = sArr[i15];
            i15++;
            short s12 = sArr[i15];
            i15++;
            short s13 = sArr[i15];
            i15++;
            if (s8 > s10) {
                s8 = s10;
            }
            if (s9 > s11) {
                s9 = s11;
            }
            if (i16 < s10 + s12) {
                i16 = s10 + s12;
            }
            if (i18 < s11 + s13) {
                i18 = s11 + s13;
            }
        }
        // The box is position plus the smallest corner, sized to the farthest edge. Rects
        // (2,3,10,10) and (8,1,4,4) at position 100,50 give 102,51, size 10 by 12.
        sArr[s + 6] = (short) (sArr[s + 4] + s8);
        sArr[s + 7] = (short) (sArr[s + 5] + s9);
        sArr[s + 8] = (short) (i16 - s8);
        sArr[s + 9] = (short) (i18 - s9);
    }

    private static void setObjectFlagBits(int i, int i2, boolean z) {
        short[] sArr = objectStates[i];
        short s = sArr[0];
        short s2 = frameHeaders[sArr[s]][2];
        int i3 = 1;
        // Bit n of the mask selects bone n, so the int mask reaches bones 0 to 31 only.
        for (int i4 = 0; i4 < s2; i4++) {
            if ((i2 & i3) != 0) {
                int i5 = s + 10 + s2 + (i4 << 1);
                sArr[i5] = (short) ((sArr[i5] & Short.MAX_VALUE) | (z ? Short.MIN_VALUE : (short) 0));
            }
            i3 <<= 1;
        }
    }

    private static int getObjectFlagBits(int i) {
        short[] sArr = objectStates[i];
        short s = sArr[0];
        short s2 = frameHeaders[sArr[s]][2];
        int i2 = 1;
        int i3 = 0;
        for (int i4 = 0; i4 < s2; i4++) {
            if ((sArr[s + 10 + s2 + (i4 << 1)] & 32768) != 0) {
                i3 |= i2;
            }
            i2 <<= 1;
        }
        return i3;
    }

    private static void playSound(int i, byte[] bArr) {
        if (i == -1 || bArr == null) {
            return;
        }
        try {
            // The low byte is dropped and bit 0x1000 must be set. 0x1100, 0x1200, 0x1300 and
            // 0x1400 choose MIDI, WAV, AMR and SMAF.
            int i2 = i & 16776960;
            if ((i2 & 4096) == 0) {
                return;
            }
            Player createPlayer = Manager.createPlayer(new ByteArrayInputStream(bArr), i2 == 4352 ? "audio/midi" : i2 == 4608 ? "audio/x-wav" : i2 == 4864 ? "audio/amr" : i2 == 5120 ? "audio/x-smaf" : null);
            // 100 and 200 are the MMAPI UNREALIZED and REALIZED states. The player is only
            // prepared here, never started.
            if (createPlayer.getState() == Player.UNREALIZED) {
                try {
                    createPlayer.realize();
                } catch (Exception unused) {
                }
            }
            if (createPlayer.getState() == Player.REALIZED) {
                try {
                    createPlayer.prefetch();
                } catch (Exception unused2) {
                }
            }
            // The sign bit of i selects the music slot; otherwise the effects slot is used.
            if ((i & Integer.MIN_VALUE) == 0) {
                sfxPlayer = createPlayer;
            } else {
                musicPlayer = createPlayer;
            }
        } catch (Exception unused3) {
        }
    }

    private static void stopAllSounds() {
        stopSound(true);
        stopSound(false);
    }

    private static void stopSound(boolean z) {
        Player player = z ? musicPlayer : sfxPlayer;
        // The slot is cleared first, so it stays empty even if a call below throws.
        if (z) {
            musicPlayer = null;
        } else {
            sfxPlayer = null;
        }
        if (player != null) {
            // 400 is STARTED. deallocate and close run regardless, each under its own guard.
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

    public GameCanvas(MIDlet mIDlet, Display display2) {
        instance = this;
        midlet = (MainMidlet) mIDlet;
        display = display2;
        state = 0;
        handleStateChange(0);
    }

    public final synchronized void start2() {
        // State 0 marks the first start. Later starts remember the current state and switch to 1.
        if (state != 0) {
            prevState = state;
            state = 1;
        }
        // Only one game thread is created while the field is set; shutdown clears it.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        handleStateChange(1);
    }

    public final void hideNotify() {
        // Only raises a request; runLoop performs the pause on the game thread. Notifications
        // arriving while one is pending or running are ignored.
        if (loading || actionPending) {
            return;
        }
        actionPending = true;
        handleStateChange(4);
    }

    public static void shutdown() {
        gameThread = null;
        handleStateChange(3);
        stopAllSounds();
    }

    private static void runLoop() {
        if (loading || !actionPending) {
            return;
        }
        actionPending = false;
        focused = true;
        loading = true;
        setPaused(true);
        currentState = 0;
        int i = state;
        state = 3;
        // Stays in state 3, repainting roughly every 200 ms, until currentState becomes non-zero.
        while (currentState == 0) {
            repaintAndWait();
            throttle(200);
        }
        resetKeyState();
        state = i;
        setPaused(false);
        // currentTime is re-stamped after the wait so it does not date from before the pause.
        currentTime = System.currentTimeMillis();
        actionPending = false;
        loading = false;
        focused = false;
    }

  public final void run() {
    int frameTime = 50;
    setFullScreenMode(true);
    // setCurrent is repeated until the display actually shows this canvas.
    while (display.getCurrent() != this)
    {
      display.setCurrent(this);
      try
      {
        Thread.sleep(20L);
      }
      catch(Exception exception1) { }
    }
    setFullScreenMode(true);
    // The size is polled until both sides are nonzero, because the layout that follows needs them.
    while (screenWidth == 0 || screenHeight == 0)
    {
      screenWidth = getWidth();
      screenHeight = getHeight();
      try
      {
        Thread.sleep(100L);
      }
      catch(Exception exception2) { }
    }
    repaintAndWait();
    TextMenu.collectGarbage();

    // measure the timer resolution
    calibratedFrameMs = 0;
    for (int i = 0; i < 8; i++)
    {
      long millisStart = System.currentTimeMillis();
      long millisLast;
      // Waiting for the clock to change first lines the count up with a tick boundary, so the
      // second loop measures one whole tick.
      while ((millisLast = System.currentTimeMillis()) == millisStart)
        Thread.yield();
      int millisPerCicyle;
      while ((millisPerCicyle = (int) (System.currentTimeMillis() - millisLast)) == 0)
        Thread.yield();
      calibratedFrameMs += millisPerCicyle;
    }
    // Shifting by 3 averages the 8 samples. Ticks of 10 ms give 10.
    calibratedFrameMs >>= 3;
    handleStateChange(7);

    // The loop also ends as soon as gameThread no longer refers to this thread.
    while (Thread.currentThread() == gameThread && !exitRequested) {
      currentTime = System.currentTimeMillis();
      stateSwitch: switch(state) {
        case 0:
          busy2 = true;
          tickTimes = new long[12];
          durations2 = new int[12];
          elapsedTimes = new int[12];
          tileIds = new int[12];
          angles = new int[12];
          flags = new int[12];
          columnOffsets = new int[12];
          activeFlags = new boolean[12];
          dirty2 = new boolean[12];
          active = new boolean[12];
          colors = new int[12];
          flags2 = new int[12];
          currentValues = new int[12];
          channelVolumes = new int[12];

          startTween(1, 0, 10, -1, -1, 1, false);
          tickWithDelay(1, 1);

          TextMenu.loadStrings(TextMenu.openResourceStream("/t", -1));
          tickWithDelay(1, 1);

          TextMenu.initFonts(3);
          for(int i = 0; i < 3; i++)
          {
            // Font i uses entry 2i of "/FNT.bin" for its image and entry 2i+1 for its data. For
            // example, font 2 uses entries 4 and 5.
            TextMenu.loadFont(i, TextMenu.loadImage("/FNT.bin", i << 1, 0, 0), TextMenu.readResourceBytes("/FNT.bin", (i << 1) + 1));
            TextMenu.textIds[i] = 0;
            counters[i] = TextMenu.getFontGap(i);
          }
          tickWithDelay(1, 1);

          background = TextMenu.loadImage("/w", -1, 0, 0);
          tickWithDelay(1, 1);
          tickWithDelay(1, 1);

          backgroundImage = TextMenu.loadImage("/p0", -1, 0, 0);
          tickWithDelay(1, 1);
          DataInputStream dis;
          frameCoords = (int[][])TextMenu.readArrayOfArrays(dis = TextMenu.openResourceStream("/f.bin", -1), 4, 2);
          // stored as unsigned 16-bit values, restore the sign
          for (int k = 0; k < frameCoords.length; k++)
          {
            for (int i1 = 0; i1 < frameCoords[k].length; i1++)
            {
              // For example, 65535 becomes -1 and 32768 becomes -32768. Values up to 32767 are
              // unchanged.
              if (frameCoords[k][i1] > 32767)
                frameCoords[k][i1] -= 65536;
            }
          }
          tickWithDelay(1, 1);
          tickWithDelay(1, 1);
          tickWithDelay(1, 1);
          loadScores();
          tickWithDelay(1, 1);

          currentValues[1] = -1;

          pauseGame(2, 0);
          requestState(5, false);
          busy2 = false;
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
          int millisPerCicyle = frameTime;
          // Event 11 pauses only the states listed below. A new in-play state has to be added to
          // this list, or it will never save and never reach the menu.
          switch(currentState) {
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
                  lastState = state;
                  lastEventTime = System.currentTimeMillis();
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
              int loadStep = currentValues[1];
              int progress = tickTween(1);
              if(loadStep == 0 && (progress == 1 || animating2))
              {
                pauseGame(2, 5);
                setImage(TextMenu.loadImage("/s", -1, 0, 0), -16777077);
                pauseGame(1, 5);
                screenHue = -16777077;
                // Choice 0, the first answer, sets both isPaused and isLoaded.
                isPaused = isLoaded = TextMenu.runChoice(TextMenu.getString(47), null) == 0;
                selectedSlot = -1;
                setSoundState(0);
                playSound(17);
                introShown = false;
                startTween(1, 1, 5000, 5000, 0, 0, false);
                resetKeyState();
              }
              if(!activeFlags[1] && !animating2)
                break;
              requestState(7, false);
              break;
            }

            case 7:
            {
              setSoundState(0);
              // Returning from a paused game frees the stage's bank images while the menu is
              // shown. Continue loads them again.
              if(lastState != -1)
              {
                for(int i = 0; i < tileImages.length; i++)
                {
                  tileImages[i] = null;
                }
                System.gc();
              }
              boolean flag0 = false;
              if(overlayImage == null)
              {
                pauseGame(2, state);
                setImage(TextMenu.loadImage("/s", -1, 0, 0), -16776961);
                flag0 = true;
                pauseGame(1, 5);
              }
              boolean flag1 = true;
              while(flag1)
              {
                flag1 = false;
                TextMenu.initMenu(0);
                TextMenu.setLabel(TextMenu.getString(19));
                // k keeps the earlier highlight. Whenever the continue entry exists, the highlight
                // is forced onto it, and the continue branch puts k back.
                int k = frameCount2;
                if(TextMenu.hasRecord("game") || lastState != -1)
                {
                  frameCount2 = 15;
                  TextMenu.addItem(15, TextMenu.getString(15), frameCount2 == 15);
                }
                TextMenu.addItem(20, TextMenu.getString(20), frameCount2 == 20);
                TextMenu.addItem(27, TextMenu.getString(27), frameCount2 == 27);
                TextMenu.addItem(26, TextMenu.getString(26), frameCount2 == 26);
                TextMenu.addItem(29, TextMenu.getString(29), frameCount2 == 29);
                TextMenu.addItem(28, TextMenu.getString(28), frameCount2 == 28);
                TextMenu.addItem(18, TextMenu.getString(18), frameCount2 == 18);
                TextMenu.addItem(13, TextMenu.getString(13), frameCount2 == 13);
                TextMenu.addItem(16, TextMenu.getString(16), frameCount2 == 16);
                int menuItem;
                frameCount2 = menuItem = TextMenu.runMenu(-1);
                // Inside this switch, `continue` re-tests flag1. When flag1 is false the menu loop
                // ends. When it is true the menu is built again. A `break` falls through to the
                // line after the switch, which always sets flag1 to true and shows the menu again.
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
                    frameCount2 = k;
                    if(lastState != -1)
                    {
                      if(flag0)
                      {
                        pauseGame(2, 5);
                        setSoundState(1);
                        overlayImage = null;
                        System.gc();
                        // The pause path cleared tileImages, so the ranges of lastState decide
                        // which stage's images come back: 8..17, 18..24 or 25..29. A paused state
                        // outside these ranges resumes with the images cleared.
                        if(lastState >= 8 && lastState < 18)
                        {
                          for(int i = 0; i < tmcBankImages.length; i++)
                          {
                            // Each entry packs a bank number in the top byte and an image index in
                            // the low 24 bits. For example, 16777217 gives bank 1 and index 1,
                            // which reads entry 2 of "/b" + tmcBankFiles[1] + ".bin". The bank
                            // number must be a valid index into tmcBankFiles.
                            int bank = tmcBankImages[i] >> 24;
                            int index = tmcBankImages[i] & 0xffffff;
                            tileImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tmcBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        } else
                        if(lastState >= 18 && lastState < 25)
                        {
                          for(int i = 0; i < tokBankImages.length; i++)
                          {
                            int bank = tokBankImages[i] >> 24;
                            int index = tokBankImages[i] & 0xffffff;
                            tileImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tokBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        } else
                        if(lastState >= 25 && lastState < 30)
                        {
                          for(int i = 0; i < tsbBankImages.length; i++)
                          {
                            int bank = tsbBankImages[i] >> 24;
                            int index = tsbBankImages[i] & 0xffffff;
                            tileImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tsbBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        }
                        pauseGame(1, lastState);
                      }
                      state = lastState;
                      jOldX = -1;
                      prevState = -1;
                      lastState = -1;
                      // shift all timers by the time spent in the menu
                      int playTime = (int)(System.currentTimeMillis() - lastEventTime);
                      if(tickTimes != null)
                      {
                        for(int i = 0; i < tickTimes.length; i++)
                        {
                          tickTimes[i] += (long)playTime;
                        }
                      }
                      // The stage clock that states 14 and 19 measure from moves by the same
                      // amount, so time spent in the menu does not count as stage time. Example: a
                      // 4000 ms pause adds 4000 to every start time.
                      deadline += (long)playTime;
                      currentTime = System.currentTimeMillis();
                      resetKeyState();
                      continue;
                    }
                    // With no paused game, this continues from a stored game through state 33,
                    // which moves on from the counter and gameMode in effect at that point.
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
                    // Without a save and without a paused game there is nothing to lose, so the
                    // question is skipped. Refusing shows the menu again.
                    if(!TextMenu.hasRecord("game") && lastState == -1
                      || TextMenu.runChoice(TextMenu.getString(44), null) == 0)
                    {
                      lastState = -1;
                      deleteSave();
                      level = 1;
                      dirty = false;
                      saveSettings();
                      setSoundState(1);
                      requestState(32, false);
                      flag1 = false;
                      continue;
                    }
                    flag1 = true;
                    continue;
                  case 26:
                    // When runMainMenu returns true the menu loop ends.
                    flag1 = !runMainMenu();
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
                    flag1 = true;
                    // Events are added with negated state numbers, so a negative choice selects a
                    // stage to start directly, and 14 is the back entry. Confirmation is needed
                    // only when a save or a paused game exists.
                    if(choice < 0 && (!TextMenu.hasRecord("game") && lastState == -1
                      || TextMenu.runChoice(TextMenu.getString(44), null) == 0))
                    {
                      deleteSave();
                      saveSettings();
                      // After a single event the result screen returns to the menu, state 7.
                      frameMillis = 7;
                      counter = -1;
                      // gameMode -1 marks this as a single event, so no result is recorded.
                      gameMode = -1;
                      lastState = -1;
                      requestState(-choice, false);
                      setSoundState(1);
                      levelData = null;
                      TextMenu.collectGarbage();
                      flag1 = false;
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
                flag1 = true;
              }
              overlayImage = null;
              break;
            }
            case 8:
            {
              int palette;
              // A loading state takes one step per frame, so render keeps running between steps.
              // Step 0 allocates. Steps 1..15 load chunks. The next tmcBankImages.length steps
              // load one bank image each, and the next tmcSpriteFrames.length/2 steps load one
              // sprite frame pair each. With 5 images and 24 entries, steps 16..20 load images,
              // steps 21..32 load frames and step 33 finishes. The bounds must follow the table
              // lengths.
              if((palette = currentValues[1]) == 0)
              {
                busy2 = true;
                loadImages(191);
                resetLevelBuffers(12, 10, 10, 10);
              } else
              if(palette <= 15)
              {
                loadNextImage();
              } else
              if(palette > 15 && palette <= 15 + tmcBankImages.length)
              {
                loadSprite(tmcBankFiles, tmcBankImages, palette - 15 - 1);
              } else
              if(palette > 15 + tmcBankImages.length && palette <= 15 + tmcBankImages.length + tmcSpriteFrames.length / 2)
              {
                int x = palette - (15 + tmcBankImages.length) - 1;
                loadAnimation(tmcSpriteFiles, tmcSpriteFrames, x);
              } else
              {
                TextMenu.closeResourceFile();
                int[] resources = new int[10];
                resources[8] = createObject(4, null, 0, 0);
                resources[4] = createObject(6, null, 0, 0);
                resources[9] = createObject(2, null, 0, 0);
                resources[5] = createObject(11, null, 0, 0);
                loadLevel("/TMC.bin", resources);
                sprites = new Image[3];
                sprites[0] = TextMenu.loadImage("/p3", -1, 0, 0);
                sprites[1] = TextMenu.loadImage("/c0", -1, 0, 0);
                sprites[2] = TextMenu.loadImage("/c1", -1, 0, 0);
                allocateKeyFrames(4);
                setKeyFrames(0, frameCoords[0], frameCoords[1]);
                setKeyFrames(1, frameCoords[2], frameCoords[3]);
                setKeyFrames(2, frameCoords[6], frameCoords[7]);
                setKeyFrames(3, frameCoords[4], frameCoords[5]);
                loadSounds(8207);
                busy2 = false;
                requestState(9, false);
              }
              tickTween(1);
              break;
            }
            case 9:
              // The operators group as (animating2 && currentState == 11) || currentState == 9.
              // Either case jumps both camera tweens to their ends.
              if(animating2 && currentState == 11 || currentState == 9)
              {
                finishTween(4);
                finishTween(5);
              }
              if(activeFlags[4])
              {
                requestState(10, false);
              } else
              {
                setScrollX(tickTween(4));
                fadeStep = tickTween(5);
              }
              advanceObjectAnimation(0, 50);
              break;

            case 10:
            case 11:
            {
              int iFrameTime = millisPerCicyle;
              if(state == 10)
              {
                fadeStep2 = tickTween(1);
                if(animating2)
                {
                  if(currentState == 9)
                  {
                    finishTween(1);
                  }
                  resetKeyState();
                }
                if(activeFlags[1])
                {
                  requestState(11, false);
                }
                break;
              }
              boolean handled = false;
              if(animating2)
              {
                if(currentState == 9)
                {
                  playSound(0);
                  handled = true;
                  int angle;
                  int quad;
                  // The angle of tween 1 at the moment of the press is split into a quadrant from
                  // 0 to 3 and an offset from 0 to 89 inside it. dist is how far the offset is
                  // from 45.
                  if((angle = tweenAtTime(1, eventTime)) >= 270)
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
                  // The shift binds more loosely than the minus, so this computes (45 - dist) * 2.
                  // A press at 130 degrees gives quadrant 1, offset 40, dist 5 and gain 80. A
                  // press exactly on a quadrant edge gains 0.
                  int gain = 45 - dist << 1;
                  int oldCursor = cursor;
                  int newCursor = cursor += gain;
                  if(oldCursor < 200 && newCursor >= 200)
                  {
                    initObject(3, 7);
                  }
                  if(oldCursor != newCursor)
                  {
                    int dx;
                    // Each 100 of cursor is one speed band: below 100 it is 100, below 200 it is
                    // 80, below 300 it is 66, below 400 it is 50, and from 400 up it is 33. The
                    // value is passed negated. State 12 uses the same table.
                    switch(newCursor / 100)
                    {
                      case 0:
                        dx = 100;
                        break;
                      case 1:
                        dx = 80;
                        break;
                      case 2:
                        dx = 66;
                        break;
                      case 3:
                        dx = 50;
                        break;
                      default:
                        dx = 33;
                        break;
                    }
                    setObjectScale(3, -dx);
                    setObjectScale(2, -dx);
                  }
                  // shorten the running tween and keep its progress proportional
                  int width = durations2[1] - (gain << 1);
                  // Example: with a duration of 4000, 1000 elapsed and a gain of 80, the width is
                  // 3840 and the share is 960. The start time moves 40 ms later, so the tween
                  // reads 960 elapsed. durations2[1] must not be 0 here.
                  int share = elapsedTimes[1] * width / durations2[1];
                  tickTimes[1] += (long)(elapsedTimes[1] - share);
                  elapsedTimes[1] = share;
                  durations2[1] = width;
                }
                resetKeyState();
              }
              int oldAnimStep = fadeStep2;
              fadeStep2 = tickTween(1);
              if(!handled)
              {
                // Without a press, the quadrant the tween is in is marked with 16711935. The old
                // quadrant is reset only if it still holds that mark, so a colour set by a press
                // stays.
                int eqQuad = oldAnimStep / 90 & 3;
                int newEqQuad = fadeStep2 / 90 & 3;
                if(eqQuad != newEqQuad)
                {
                  if(ringColors[eqQuad] == 16711935)
                  {
                    ringColors[eqQuad] = -65536;
                  }
                  ringColors[newEqQuad] = 16711935;
                }
              }
              // The assignment is intended: paused takes the end flag of tween 1 on every frame.
              if(paused = activeFlags[1])
              {
                requestState(12, false);
              }
              advanceObjectAnimation(2, iFrameTime);
              advanceObjectAnimation(3, iFrameTime);
              break;
            }
            case 12:
            {
              int iFrameTime = millisPerCicyle;
              advanceObjectAnimation(2, iFrameTime);
              advanceObjectAnimation(3, iFrameTime);
              if(gameKey == 0 && !activeFlags[1])
              {
                int oldY = cursor;
                int newY = cursor = tickTween(1);
                if(oldY != newY)
                {
                  int nFrame;
                  switch(newY / 100)
                  {
                    case 0:
                      nFrame = 100;
                      break;
                    case 1:
                      nFrame = 80;
                      break;
                    case 2:
                      nFrame = 66;
                      break;
                    case 3:
                      nFrame = 50;
                      break;
                    default:
                      nFrame = 33;
                      break;
                  }
                  setObjectScale(3, -nFrame);
                  if(oldY >= 200 && newY < 200)
                  {
                    initObject(3, 10);
                  }
                }
              }
              if(activeFlags[1])
              {
                TextMenu.runScreen(1, 3000, -1996488704);
                startTransition(36, 5, 6, 0, 0);
                break;
              }
              if(gameKey == 9)
              {
                requestState(13, false);
                maxGauge = cursor;
              }
              break;
            }

            case 13:
            {
              int iFrameTime = millisPerCicyle;
              // While a key is held and tween 1 runs, the value follows the tween. On release it
              // takes the tween's value at dragStartTime. If the tween has already ended, the last
              // value stays.
              if(gameKey != 0 && !activeFlags[1])
              {
                fadeStep2 = tickTween(1);
              } else
              {
                if(!activeFlags[1])
                {
                  fadeStep2 = tweenAtTime(1, dragStartTime);
                }
                baseSize = cursor = fadeStep2;
                paused = true;
                requestState(14, false);
                playSound(2);
                if(cursor > 40)
                {
                  initObject(2, 3);
                } else
                {
                  initObject(2, 2);
                }
              }
              advanceObjectAnimation(2, iFrameTime);
              advanceObjectAnimation(3, iFrameTime);
              break;
            }
            case 14:
            {
              int iFrameTime = millisPerCicyle;
              int timeInMenu = (int)(currentTime - deadline);
              // interpolateKeyFrame(0) is read as a fraction scaled by 1024. With gaugeScale at 2000 and a
              // curve value of 512, the position is baseX + 1000.
              durations[0] = baseX + gaugeScale * interpolateKeyFrame(0, timeInMenu) / 1024;
              if(durations[0] > 3000 && getObjectValue(0, 0) != 5 && getObjectValue(3, 0) != 8)
              {
                initObject(0, 5);
                resumeObject(0);
              }
              // Power falls in a straight line from maxGauge to 0 over 6000 ms. Example: maxGauge
              // 300 at 3000 ms gives 150.
              previous = (6000 - timeInMenu) * maxGauge / 6000;
              // Before 5500 ms the power stays at least 10, so the runner does not stop early.
              if(timeInMenu < 5500 && previous <= 0)
              {
                previous = 10;
              }
              // Passing 4300 ends this phase before the power and camera updates run.
              if(durations[0] > 4300)
              {
                previous = 0;
                requestState(16, false);
                break;
              }
              if(previous <= 0)
              {
                int s_16_x;
                if((s_16_x = getObjectValue(3, 0)) != 8 && s_16_x != 9)
                {
                  initObject(3, 8);
                  updateObjectFrame(1, 1);
                }
              } else
              {
                if(previous < 200 && getObjectValue(3, 0) == 7)
                {
                  initObject(3, 10);
                }
                int step;
                if((step = interpolateKeyFrame(2, previous)) != lastStep)
                {
                  lastStep = step;
                  setObjectScale(3, interpolateKeyFrame(3, step));
                }
              }
              // The camera follows only throws above 40. Below 256 it sits on the position. From
              // 256 up it leads by 256, but only after 700 ms and only until the position reaches
              // 3450.
              if(baseSize > 40)
              {
                if(baseSize < 256)
                {
                  setScrollX(durations[0]);
                } else
                if(timeInMenu > 700 && durations[0] < 3450)
                {
                  setScrollX(durations[0] + 256);
                }
              }
              advanceObjectAnimation(3, iFrameTime);
              if(getObjectValue(3, 0) == 9)
              {
                advanceObjectAnimation(0, iFrameTime);
              }
              break;
            }
            case 16:
              updateScene(millisPerCicyle, false);
              break;

            case 18:
            {
              int palette;
              if((palette = currentValues[1]) == 0)
              {
                busy2 = true;
                loadImages(12477);
                resetLevelBuffers(12, 15, 15, 15);
              } else
              if(palette <= 15)
              {
                loadNextImage();
              } else
              if(palette > 15 && palette <= 15 + tokBankImages.length)
              {
                loadSprite(tokBankFiles, tokBankImages, palette - 15 - 1);
              } else
              if(palette > 15 + tokBankImages.length && palette <= 15 + tokBankImages.length + tokSpriteFrames.length / 2)
              {
                int x = palette - (15 + tokBankImages.length) - 1;
                loadAnimation(tokSpriteFiles, tokSpriteFrames, x);
              } else
              {
                TextMenu.closeResourceFile();
                int[] resources = new int[10];
                resources[8] = createObject(6, null, 0, 0);
                resources[4] = createObject(8, null, 0, 0);
                resources[9] = createObject(0, null, 0, 0);
                resources[3] = createObject(5, null, 0, 0);
                resumeObject(1);
                loadLevel("/TOK.bin", resources);
                sprites = new Image[6];
                sprites[0] = TextMenu.loadImage("/a5", -1, 0, 0);
                sprites[1] = TextMenu.loadImage("/a6", -1, 0, 0);
                sprites[2] = TextMenu.loadImage("/c0", -1, 0, 0);
                sprites[3] = TextMenu.loadImage("/c1", -1, 0, 0);
                sprites[4] = TextMenu.loadImage("/m0", -1, 0, 0);
                allocateKeyFrames(5);
                setKeyFrames(0, frameCoords[8], frameCoords[9]);
                setKeyFrames(1, frameCoords[10], frameCoords[11]);
                setKeyFrames(3, frameCoords[12], frameCoords[13]);
                loadSounds(14289);
                busy2 = false;
                requestState(19, false);
              }
              tickTween(1);
              break;
            }

            case 19:
            {
              int timeInMenu = (int)(currentTime - deadline);
              // Skipping the intro jumps the camera to its end position and goes through state 28
              // into state 20.
              if(animating2 && currentState == 11 || currentState == 9)
              {
                offFrame = 20;
                requestState(28, false);
                initObject(0, 6);
                setScrollX(550);
                setScrollY(800);
                offFrame = 20;
                requestState(28, false);
                break;
              }
              if(timeInMenu < 1000)
              {
                advanceObjectAnimation(0, 50);
                break;
              }
              if(timeInMenu < 9000)
              {
                if(getObjectValue(0, 0) != 7)
                {
                  initObject(0, 7);
                  updateObjectFrame(0, 1);
                  TextMenu.runScreen(2, 3000, -1459486720);
                  startTween(4, 11176, 3422, 3000, 0, 1, false);
                  startTween(5, 800, 800, 3000, 0, 1, false);
                  channelVolumes[4] = channelVolumes[5] = 200;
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
                channelVolumes[4] = channelVolumes[5] = 200;
              }
              advanceObjectAnimation(3, 50);
              advanceObjectAnimation(0, 50);
              if(activeFlags[4])
              {
                offFrame = 20;
                requestState(28, false);
                break;
              }
              setScrollX(tickTween(4));
              setScrollY(tickTween(5));
              break;
            }
            case 20:
            {
              int iFrameTime = millisPerCicyle;
              advanceObjectAnimation(2, iFrameTime);
              advanceObjectAnimation(3, iFrameTime);
              int dialogPen = tickTween(4);
              durations[0] = dialogPen - 180;
              setScrollX(dialogPen);
              setScrollY(tickTween(5));
              // Reaching 300 before durations[1] ends the approach. With a press, the angle
              // goes through curve 3 and play moves to state 21. Without one, play goes to state
              // 24.
              if(durations[0] >= durations[1] - 300)
              {
                if(paused)
                {
                  maxGauge = fadeStep2 = interpolateKeyFrame(3, fadeStep2);
                  paused = true;
                  requestState(21, false);
                  resetKeyState();
                  break;
                }
                resumeObject(2);
                TextMenu.runScreen(1, 3000, -1996488704);
                requestState(24, true);
                break;
              }
              if(!paused)
              {
                if(animating2)
                {
                  if(currentState == 9)
                  {
                    fadeStep2 = cursor = tweenAtTime(1, eventTime);
                    paused = true;
                  }
                  resetKeyState();
                } else
                {
                  fadeStep2 = tickTween(1);
                }
              }
              break;
            }

            case 21:
            {
              int tempAnimStep = 0;
              fadeStep2 = tickTween(1);
              paused = activeFlags[1];
              // Each of the three marks at 30, 75 and 120 degrees gets an automatic press once the
              // tween passes 45, 90 or 135 without one, and that press plays sound 12.
              if(fadeStep2 > 45 && comboCount == 0 ||
                fadeStep2 > 90 && comboCount == 1 ||
                fadeStep2 > 135 && comboCount == 2)
              {
                animating2 = true;
                currentState = 9;
                eventTime = System.currentTimeMillis();
                tempAnimStep = 12;
              }
              if(animating2)
              {
                if(currentState == 9)
                {
                  int angle = tweenAtTime(1, eventTime);
                  int dt;
                  switch(comboCount)
                  {
                    case 0:
                      dt = angle - 30;
                      break;
                    case 1:
                      dt = angle - 75;
                      break;
                    default:
                      dt = angle - 120;
                      break;
                  }
                  if(comboCount >= 0 && comboCount < 3)
                  {
                    playSound(tempAnimStep);
                    int dist;
                    // The score per mark is 15 minus the distance in degrees, and anything outside
                    // 0..15 counts as 0. Example: 80 degrees at mark 1 gives dt 5 and adds 10,
                    // with a colour blend of 66.
                    if((dist = 15 - TextMenu.absValue(dt)) < 0 || dist > 15)
                    {
                      dist = 0;
                    }
                    ringColors[comboCount] = TextMenu.blendArgb(-65536, -256, -7278960, dist * 100 / 15);
                    cursor += dist;
                    comboCount++;
                  }
                }
                resetKeyState();
              }
              if(paused)
              {
                baseSize = cursor;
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
              updatePhysics(millisPerCicyle);
              break;

            case 23:
              updateScene(millisPerCicyle, true);
              break;

            case 24:
            {
              int iFrameTime_ = millisPerCicyle;
              tickTween(1);
              if(activeFlags[1])
              {
                int hp;
                // Example: durations[1] of 8000 gives 50. Only the upper side is capped at
                // 100.
                if((hp = 100 * (durations[1] - 4000) / 8000) > 100)
                {
                  hp = 100;
                }
                startTransition(37, 7, 8, hp, 2 * cellMargin);
              }
              advanceObjectAnimation(0, iFrameTime_);
              advanceObjectAnimation(1, iFrameTime_);
              break;
            }

            case 25:
            {
              int colourBank;
              if((colourBank = currentValues[1]) == 0)
              {
                busy2 = true;
                loadImages(12479);
                resetLevelBuffers(11, 18, 10, 10);
              } else
              if(colourBank <= 15)
              {
                loadNextImage();
              } else
              if(colourBank > 15 && colourBank <= 15 + tsbBankImages.length)
              {
                loadSprite(tsbBankFiles, tsbBankImages, colourBank - 15 - 1);
              } else
              if(colourBank > 15 + tsbBankImages.length && colourBank <= 15 + tsbBankImages.length + tsbSpriteFrames.length / 2)
              {
                int x = colourBank - (15 + tsbBankImages.length) - 1;
                loadAnimation(tsbSpriteFiles, tsbSpriteFrames, x);
              } else
              {
                TextMenu.closeResourceFile();
                int[] resources = new int[25];
                resources[8] = createObject(4, null, 0, 0);
                resources[4] = createObject(8, null, 0, 0);
                resources[9] = createObject(0, null, 0, 0);
                setObjectFlagBits(2, 32, true);
                loadLevel("/TSB.bin", resources);
                sprites = new Image[2];
                loadSounds(14336);
                requestState(26, false);
                busy2 = false;
              }
              tickTween(1);
              break;
            }

            case 26:
              updateScroll();
              break;

            case 27:
              updateTargets(millisPerCicyle);
              break;

            // State 28 waits for tween 1 to end or for event 9, then goes to the state stored in
            // offFrame.
            case 28:
              tickTween(1);
              if(activeFlags[1] || currentState == 9)
              {
                requestState(offFrame, false);
              }
              resetKeyState();
              break;

            case 30:
            {
              int loadStep;
              // This state uses the same step layout with 3 chunks. Steps 1..3 load chunks, step 4
              // loads the single bank image, steps 5..6 load the two frame pairs and step 7
              // finishes.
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
              if(loadStep > 3 + tjrBankImages.length && loadStep <= 3 + tjrBankImages.length + tjrSpriteFrames.length / 2)
              {
                int x = loadStep - (3 + tjrBankImages.length) - 1;
                loadAnimation(tjrSpriteFiles, tjrSpriteFrames, x);
              } else
              {
                TextMenu.closeResourceFile();
                int[] resources = new int[10];
                resources[6] = createObject(0, null, 0, 0);
                resources[7] = createObject(1, null, 0, 0);
                loadLevel("/TJR.bin", resources);
                requestState(31, false);
              }
              tickTween(1);
              break;
            }

            case 31:
            {
              long now = System.currentTimeMillis();
              // The result sequence advances one step after each wait: 1000, 2000, 1000, 2000,
              // 1000 and finally 5000 ms. A key event cuts a wait short.
              switch(frameCount) {
                case 0:
                  if(now - startTime <= 1000L && !animating2)
                  {
                    break;
                  }
                  TextMenu.runScreen(scrollY, 3000, -1996226560);
                  frameCount++;
                  startTime = now;
                  break;

                case 1:
                case 3:
                  if(now - startTime <= 2000L && !animating2 && currentState != TextMenu.softKeyCode)
                  {
                    advanceObjectAnimation(0, 50);
                    advanceObjectAnimation(1, 50);
                    break;
                  }
                  if(currentState != TextMenu.softKeyCode)
                  {
                    TextMenu.runScreen(frameCount == 1 ? frameCounter2 : boardX, 3000, -1996488704);
                  }
                  frameCount++;
                  startTime = now;
                  break;

                case 2:
                case 4:
                {
                  if(now - startTime <= 1000L && !animating2 && currentState != TextMenu.softKeyCode)
                  {
                    break;
                  }
                  int slot = frameCount == 2 ? 0 : 1;
                  updateObjectFrame(slot, 1);
                  setObjectScale(slot, 100);
                  updateObjectFrame(slot, 1);
                  frameCount++;
                  startTime = now;
                  break;
                }

                case 5:
                {
                  if(now - startTime <= 5000L && !animating2)
                  {
                    advanceObjectAnimation(0, 50);
                    advanceObjectAnimation(1, 50);
                    break;
                  }
                  TextMenu.softKeyCode = -999;
                  int nextFrame = frameMillis;
                  // gameMode is below 0 only for a single event started from the event menu. That
                  // run records nothing and offers a retry, which goes to focusRow.
                  if(gameMode >= 0)
                  {
                    addPlayerScore(boardY, boardW);
                  } else
                  {
                    drawX = -1;
                    animFrame = -1;
                    if(TextMenu.runChoice(TextMenu.getString(46), null) == 0)
                    {
                      nextFrame = focusRow;
                    }
                  }
                  requestState(nextFrame, false);
                  busy2 = false;
                  break;
                }
                default:
                  break;
              }
              // While currentState equals softKeyCode, input is not cleared, so the same event
              // skips step after step until step 5.
              if(currentState == TextMenu.softKeyCode && frameCount != 5)
              {
                break;
              }
              resetKeyState();
              break;
            }
            case 32:
              // With counter at -1 and gameMode at 0, the first pass through state 33 gives
              // counter 0 with gameMode still 0, so play starts at state 18.
              counter = -1;
              gameMode = 0;
              hiScoreSlots = new int[level];
              hiScoreRanks = new int[level];
              saveGame();
              requestState(33, false);
              break;

            case 33:
            {
              pauseGame(2, state);
              // counter repeats the current event level times, then gameMode moves on. With
              // level at 1 the order is 18, 8, 25 and then the menu.
              if(counter < level - 1)
              {
                counter++;
              } else
              {
                counter = 0;
                gameMode++;
              }
              int nextFrame;
              switch(gameMode)
              {
                case 0:
                  nextFrame = 18;
                  break;
                case 1:
                  nextFrame = 8;
                  break;
                case 2:
                  nextFrame = 25;
                  break;
                default:
                  lastState = -1;
                  nextFrame = 7;
                  break;
              }
              // frameMillis holds the state that follows the result screen. Here that is 33, the
              // next event.
              frameMillis = 33;
              requestState(nextFrame, false);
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
      int millisOverhead;
      // Each frame aims at 50 ms: the work already spent is subtracted, and accumulatedTime adds
      // back what the previous sleep left over or overran. Example: the frame starts at 1000,
      // rendering ends at 1030 and accumulatedTime is 0, so it sleeps 20 ms. If the result is zero
      // or negative it still sleeps 1 ms, so other threads get to run.
      if((millisOverhead = (int)(50L - millisEnd + currentTime + accumulatedTime)) > 0)
        throttle(millisOverhead);
      else
        throttle(1);
      long realTick;
      int realDTms = (int)((realTick = System.currentTimeMillis()) - currentTime);
      // This is the part of the requested sleep that did not happen. Example: a 20 ms request that
      // returns after 25 ms leaves -5, so the next frame sleeps 5 ms less. Only the upper side is
      // capped, at 1000. A long overrun carries a negative balance into the following frames.
      if((accumulatedTime = (int)(millisOverhead - (realTick - millisEnd))) > 1000)
        accumulatedTime = 1000;
      // The measured length of this frame, passed through accumulateTime, becomes the time step that
      // the next frame's advanceObjectAnimation and stage update calls use.
      frameTime = accumulateTime(realDTms);
      applyPendingState();
    }
    // handleStateChange(8) runs on every way out of the loop. exitRequested is passed on only when the
    // menu asked to quit.
    handleStateChange(8);
    if(exitRequested)
      midlet.exitRequested();
  }

    private static void requestState(int selectedLevel, boolean apply) {
        lastSelectedLevel = selectedLevel;
        if (apply) {
            applyPendingState();
        }
    }

    private static void applyPendingState() {
        // A negative lastSelectedLevel means no request is pending.
        if (lastSelectedLevel >= 0) {
            int i;
            prevState = state;
            state = lastSelectedLevel;
            // The pending request is cleared before the switch runs, so a request made by code
            // called from a case stays pending instead of being wiped.
            lastSelectedLevel = -1;
            switch (state) {
                case 5:
                    {
                        // The overlay is loaded once and kept until a chapter entry (8, 18 or 25)
                        // drops it.
                        if (overlayImage == null) {
                            setImage(TextMenu.loadImage("/n", -1, 0, 0), -1);
                        }
                        pauseGame(1, 5);
                        startTween(1, 0, 2, 3000, 0, 0, false);
                        resetKeyState();
                        return;
                    }
                case 8:
                    // Dropping the overlay before the collection lets its memory be reclaimed
                    // ahead of the new level buffers.
                    overlayImage = null;
                    System.gc();

                    resetLevelBuffers(0, 0, 0, 0);
                    bandColors = new int[]{12421029, 11363468, 10376060};
                    colorsB = new int[]{13080878, 14330685, 16764249};
                    startTween(1, 0, mainWidth, -1, mainWidth, 1, false);
                    chapter = 0;
                    focusRow = 8;
                    baseSize = 0;
                    maxGauge = 0;
                    pauseGame(1, state);
                    break;
                case 9:
                    {
                        rawBytes = new byte[]{19};
                        durations = new int[]{350};
                        enemyStats = new int[]{512};
                        counts = new int[]{2};
                        setScrollX(4096);
                        setScrollY(800);
                        // Each entry into state 9 doubles fadeStep.
                        fadeStep = fadeStep << 1;
                        pauseObject(0);
                        pauseObject(1);
                        showStatusMessage();
                        resumeObject(0);
                        resumeObject(1);
                        startTween(4, 4096, 300, 5000, 0, 1, false);
                        startTween(5, fadeStep, fadeStep / 2, 5000, 0, 1, false);
                        channelVolumes[5] = 200;
                        channelVolumes[4] = 200;
                        initObject(2, 2);
                        initObject(3, 11);
                        resetKeyState();
                        return;
                    }
                case 10:
                case 11:
                    if (state == 10) {
                        fadeStep = fadeStep;
                        startTween(1, 0, 359, 3000, 0, 1, false);
                        channelVolumes[1] = 200;
                        ringColors = new int[]{16777215, 16777215, 16777215, 16777215};
                    } else {
                        startTween(1, 0, 359, 3000, 0, 2, false);
                        channelVolumes[1] = 200;
                        cursor = 0;
                        fadeStep2 = 0;
                        ringColors = new int[]{16711935, 16711935, 16711935, 16711935};
                        initObject(2, 1);
                        initObject(3, 10);
                    }
                    resetKeyState();
                    return;
                case 12:
                    playSound(1);
                    startTween(1, cursor, 0, 2000, 0, 1, false);
                    initObject(2, 0);
                    resetKeyState();
                    return;
                case 13:
                    fadeStep2 = 0;
                    startTween(1, 0, 1536, 1000, 0, 1, false);
                    channelVolumes[1] = 200;
                    updateObjectFrame(2, 1);
                    baseX = durations[0] + 80;
                    // Writing the sum back makes each entry into state 13 advance durations[0] by
                    // 80, for example from 350 to 430.
                    durations[0] = baseX;
                    dragStartTime = System.currentTimeMillis();
                    return;
                case 14:
                    gaugeScale = interpolateKeyFrame(1, baseSize);
                    previous = maxGauge;
                    lastStep = -1;
                    deadline = currentTime;
                    baseX = durations[0];
                    resetKeyState();
                    return;
                case 16:
                    initLevel();
                    return;
                case 18:
                    overlayImage = null;
                    System.gc();

                    resetLevelBuffers(0, 0, 0, 0);
                    bandColors = new int[]{8695229, 6526125, 5409948};
                    colorsB = new int[]{8874807, 9402175, 10452807};
                    focusRow = 18;
                    startTween(1, 0, rowWidth, 0, rowWidth, 1, false);
                    chapter = 1;
                    cellMargin = 0;
                    pauseGame(1, state);
                    return;
                case 19:
                    {
                        rawBytes = new byte[]{23, 17};
                        durations = new int[]{350, 3422};
                        enemyStats = new int[]{512, 512};
                        counts = new int[]{2, 2};
                        fadeStep = 2 * screenHeight / 5;
                        setScrollX(11176);
                        setScrollY(800);

                        fadeStep = fadeStep;
                        levelIndex = 0;
                        // codes must contain a 4, or the scan runs past the end of the array.
                        while (codes[levelIndex] != 4) {
                            levelIndex++;
                        }
                        // The old row is kept in byteBuf for reading, and a fresh row of the same
                        // length takes the rewritten codes.
                        byteBuf = cellFlags[levelIndex];
                        cellFlags[levelIndex] = new byte[byteBuf.length];
                        byte[] cellIdx = cellFlags[levelIndex];
                        int[] cells = new int[cellIndices.length + byteBuf.length];
                        offsetsX = new int[byteBuf.length];
                        hitRadii = new int[byteBuf.length];
                        lineCount = 0;
                        // i is left at cellIndices.length after the copy, so each created object
                        // is appended at the next free position.
                        for (i = 0; i < cellIndices.length; ++i) {
                            cells[i] = cellIndices[i];
                        }
                        cellIndices = cells;
                        // New objects are appended after the copied indices
                        for (int j = 0; j < byteBuf.length; ++j) {
                            int type = -1;
                            switch (byteBuf[j]) {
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
                                cells[i] = slot;
                                // Only code 14 leaves its object running; objects for codes 15 and
                                // 16 start paused.
                                if (byteBuf[j] != 14) {
                                    pauseObject(slot);
                                }
                                // Object entries are stored as their cellIndices position plus 14,
                                // so codes 14 and up address cellIndices[code - 14]. The byte cast
                                // keeps this positive only while i + 14 stays at or below 127.
                                cellIdx[j] = (byte) (i + 14);
                                ++i;
                                offsetsX[j] = getObjectValue(slot, 8);
                                hitRadii[j] = getObjectValue(slot, 9);
                                continue;
                            }
                            cellIdx[j] = byteBuf[j];
                            if (cellIdx[j] < 14 && flags3[levelIndex][j] == 512) {
                                offsetsX[j] = iconOffsetX[cellIdx[j]];
                                hitRadii[j] = iconOffsetY[cellIdx[j]];
                                continue;
                            }
                            offsetsX[j] = 0;
                            hitRadii[j] = 0;
                        }
                        for (i = 0; i < offsetsX.length; ++i) {
                            // Entries with no positive X offset are skipped, and their radius is
                            // left unscaled too. X is halved before conversion, then both values
                            // are taken at three quarters.
                            if (offsetsX[i] <= 0) continue;
                            offsetsX[i] = 3 * toWorld(true, offsetsX[i] >> 1, delays[levelIndex]) / 4;
                            hitRadii[i] = 3 * toWorld(false, hitRadii[i], delays[levelIndex]) / 4;
                        }
                        showStatusMessage();
                        initObject(3, 5);
                        resetKeyState();
                        deadline = currentTime;
                        return;
                    }
                case 20:
                    {
                        playSound(4);
                        startTween(1, 0, 90, 750, 0, -1, true);
                        channelVolumes[1] = 200;
                        fadeStep2 = 0;
                        paused = false;
                        resetKeyState();
                        startTween(4, 550, 3328, 4000, 0, 1, false);
                        startTween(5, 800, 800, 4000, 0, 1, false);
                        channelVolumes[5] = 200;
                        channelVolumes[4] = 200;
                        deadline = currentTime;
                        return;
                    }
                case 21:
                    startTween(1, 0, 160, 2500, 0, 1, false);
                    channelVolumes[1] = 200;
                    cursor = 0;
                    fadeStep2 = 0;
                    ringColors = new int[]{479084, 479084, 479084};
                    resetKeyState();
                    comboCount = 0;
                    pauseObject(2);
                    return;
                case 22:
                    deadline = currentTime;
                    frameIndex = 0;
                    baseX = durations[1];
                    originY = enemyStats[1];
                    energy = baseSize * TextMenu.sinDeg(maxGauge) / 20;
                    boost = baseSize * TextMenu.cosDeg(maxGauge) / 4;
                    pathX = new int[2];
                    pathY = new int[2];
                    activeSlot = -1;
                    baseAngle2 = toWorld(true, getObjectValue(3, 8), delays[levelIndex]) >> 2;
                    setKeyFrames(2, pathX, pathY);
                    startTween(1, 0, 1024, interpolateKeyFrame(1, energy), 0, 0, false);
                    channelVolumes[1] = 200;
                    return;
                case 23:
                    initLevel();
                    return;
                case 24:
                    pauseObject(3);
                    // Each pass with durations[1] above 11000 adds 15, so the long branch is
                    // reached from the second such pass on (0, then 15, then 30). State 18 resets
                    // cellMargin to 0.
                    if (durations[1] > 11000) {
                        cellMargin += 15;
                    }
                    if (cellMargin >= 25) {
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
                    overlayImage = null;
                    System.gc();

                    resetLevelBuffers(0, 0, 0, 0);
                    bandColors = new int[]{10009991, 8105316, 7052883};
                    colorsB = new int[]{8874807, 9402175, 10452807};
                    startTween(1, 0, faceCount, 0, faceCount, 1, false);
                    chapter = 2;
                    focusRow = 25;
                    pauseGame(1, state);
                    return;
                case 26:
                    {
                        fadeStep = fadeStep;

                        rawBytes = new byte[16];
                        durations = new int[16];
                        enemyStats = new int[16];
                        counts = new int[16];
                        cellColors = new int[15][];
                        // Entry 0 is fixed; the random objects fill entries 1 to 15.
                        rawBytes[0] = 23;
                        durations[0] = 350;
                        enemyStats[0] = 512;
                        counts[0] = 1;
                        TextMenu.setRandomSeed(0, System.currentTimeMillis());
                        int prevKind = -1;
                        int slot = 0;
                        while (slot < 15) {
                            int k = slot + 1;
                            int rnd = 0;
                            // The low bit of the random value picks the object type, and the same
                            // value also lowers spd.
                            int kind = (rnd = TextMenu.nextRandom(256)) & 1;
                            int type = kind == 0 ? 9 : 10;
                            int spd = 328 - rnd;
                            int slotIdx = createObject(type, null, 0, 0);
                            // Same encoding as in state 19: slot + 24 is 14 plus the cellIndices
                            // position slot + 10. cellIndices must therefore hold at least 25
                            // entries.
                            rawBytes[k] = (byte) (slot + 10 + 14);
                            cellIndices[slot + 10] = slotIdx;
                            // Spreads the 15 objects across the track. For k = 1 and rnd = 100
                            // this is 512 + 682 + 128 - 100 = 1222.
                            durations[k] = 512 + k * 10240 / 15 + 128 - rnd;
                            enemyStats[k] = type == 10 ? 512 : spd + 512;
                            counts[k] = 1;
                            int col;
                            // Draw until the kind differs from the previous one
                            while ((col = TextMenu.nextRandom(5 * digitChars.length)) % digitChars.length == prevKind) {
                            }
                            prevKind = col % digitChars.length;
                            // A draw above 3 * 6 = 18 adds the 256 flag. For example, col 20 gives
                            // index 2 and the value 258.
                            cellColors[slot] = new int[]{prevKind | (col > 3 * digitChars.length ? 256 : 0), -1};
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
                        channelVolumes[5] = 200;
                        channelVolumes[4] = 200;
                        resetKeyState();

                        sprites = new Image[]{hudImage = TextMenu.loadImage("/c1", -1, 0, 0)};
                        return;
                    }
                case 27:
                    deadline = currentTime;
                    startTween(4, 550, 12638, 35214, 0, 1, false);
                    channelVolumes[4] = 200;
                    initObject(0, 3);
                    resetKeyState();
                    activeRow = -1;
                    // Two thirds of the width, for example 160 on a 240-pixel screen.
                    lastLevel = (screenWidth << 1) / 3;
                    lastPhase = screenHeight >> 1;
                    // hudImage must already be loaded, as state 26 does, or this call fails.
                    imageHalfWidth = hudImage.getWidth() >> 1;
                    ringColors = new int[4];
                    return;
                case 28:
                    startTween(1, 100, 0, 3000, 0, 0, false);
                    resetKeyState();
                    return;
                case 30:
                    resetLevelBuffers(0, 0, 0, 0);
                    startTween(1, 0, mapHeight, 0, mapHeight, 1, false);
                    chapter = 3;
                    return;
                case 31:
                    // Clears the cached image before disposed is set below, since later calls
                    // would be ignored.
                    setDisplayImage(-1);
                    rawBytes = null;
                    durations = null;
                    counts = null;
                    enemyStats = null;
                    setScrollX(512);
                    setScrollY(800);
                    resetKeyState();

                    startTime = System.currentTimeMillis();
                    disposed = true;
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
        // -1 means measure the time since the last resetFrameTimer call.
        if (ms == -1) {
            ms = (int) (System.currentTimeMillis() - currentTime);
        }
        elapsedTime += (long) ms;
        lastFrameMs += (long) ms;
        // A pending action runs only on the game thread and only when busy2 is clear, and the
        // frame is then reported as 50 ms whatever was measured.
        if (actionPending && Thread.currentThread() == gameThread && !busy2) {
            actionPending = true;
            runLoop();
            ms = 50;
        }
        return ms;
    }

    // Sleeps for the scaled time and recalibrates the scale from the measured delay
    public static final int throttle(int ms) {
        long t = System.currentTimeMillis();
        // tickRate is a 1024-based scale, so 1024 sleeps exactly ms; with ms 40 and tickRate 512
        // the sleep is 20 ms.
        int slept = ms * tickRate >> 10;
        try {
            Thread.sleep(slept);
        } catch (Exception exception) {
        }
        int elapsedTime;
        // A measured time of zero or less is replaced by the requested sleep, so callers never see
        // a non-positive duration unless slept itself was zero.
        if ((elapsedTime = (int) (System.currentTimeMillis() - t)) > 0) {
            // Recalibrates only when the requested sleep exceeds calibratedFrameMs and the
            // measured time is over twice that. For example, slept 40 and measured 80 give
            // tickRate 40 * 1024 / 80 = 512, halving later sleeps.
            if (slept > calibratedFrameMs && elapsedTime > calibratedFrameMs << 1) {
                tickRate = slept * 1024 / elapsedTime;
            }
        } else {
            elapsedTime = slept;
        }
        return elapsedTime;
    }

    public static final void setDisplayImage(int imageIndex) {
        // After state 31 sets disposed, every call is ignored, including clears.
        if (disposed) {
            return;
        }
        if (imageIndex == -1) {
            cachedImage = null;
            return;
        }
        // Clearing the cache with -1 works from any thread, but the copy and the synchronous
        // repaint happen only on the game thread.
        if (Thread.currentThread() != gameThread) {
            return;
        }
        cachedImage = background;
        repaintAndWait();
    }

    /**
     * Draws only while repaintAndWait has lifted paintSuspended. The static graphics field is
     * valid only from here until the end of paint, where it is cleared again.
     */
    public final void paint(Graphics graphics) {
        if (paintSuspended) {
            return;
        }
        painting = true;
        GameCanvas.graphics = graphics;
        TextMenu.saveClip(graphics);
        TextMenu.applyClip(graphics, 0, 0, screenWidth, screenHeight);
        // A cached image replaces the whole frame, centred on screen. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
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
                            if (overlayImage != null) {
                                gfx.setColor(backgroundFillColor);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                                gfx.drawImage(overlayImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            GameCanvas.drawScene(gfx);
                        }
                        int lineHeight = TextMenu.getFontGap(0) + 2;
                        int scrollX = 0;
                        // lay out the menu box once after it has been reset
                        if (hoverCol < 0) {
                            // The width starts at screenWidth and only grows before the clamps
                            // below, so it ends at screenWidth for every menu type. Only menuType
                            // 3 with an overlay narrows it later.
                            hoverCol = screenWidth;
                            TextMenu.editCursor = 0;
                            if (focusIndex == 0) {
                                // The box may take at most this height; with screenHeight 320 it
                                // is 213. cursorPos ends as the number of rows that fit within it,
                                // and fittingHeight as their total height.
                                focusIndex = 2 * screenHeight / 3;
                            }
                            indentX = 0;
                            subMode = 5;
                            int widgetWidth = 0;
                            // Room for an icon a quarter of the width of backgroundImage2, plus 2
                            // pixels. There is none for menuType 3 or without that image.
                            int iconWidth = TextMenu.menuType != 3 && backgroundImage2 != null ? (backgroundImage2 == null ? 0 : backgroundImage2.getWidth() >> 2) + 2 : 0;
                            int scrollBarWidth = 0;
                            hoverRow = 0;
                            int textWidth = 0;
                            if (TextMenu.textBuffer != null) {
                                hoverRow += pageOrder[8];
                                hoverCol = TextMenu.maxInt(hoverCol, pageOrder[5]);
                            }
                            if (labels != null) {
                                hoverRow += TextMenu.getFontGap(1);
                            }
                            int fittingHeight = hoverRow;
                            if (TextMenu.menuType != 3) {
                                for (int item = 0; item < TextMenu.itemCount; item++) {
                                    char[] text = TextMenu.itemTexts[item];
                                    int width = TextMenu.measureChars(0, text, 0, text.length);
                                    int itemHeight = lineHeight;
                                    // Reserve width on the right for the widest control any item
                                    // shows: 20 for types 1 and 4, 40 for type 2, and two frame
                                    // image widths plus 10 for type 3.
                                    if (TextMenu.itemTypes[item] == 1) {
                                        widgetWidth = TextMenu.maxInt(widgetWidth, 20);
                                    } else if (TextMenu.itemTypes[item] == 2) {
                                        widgetWidth = TextMenu.maxInt(widgetWidth, 40);
                                    } else if (TextMenu.itemTypes[item] == 3) {
                                        widgetWidth = TextMenu.maxInt(widgetWidth, 10 + (frameImage.getWidth() << 1));
                                    } else if (TextMenu.itemTypes[item] == 4) {
                                        widgetWidth = TextMenu.maxInt(widgetWidth, 20);
                                    }
                                    hoverCol = TextMenu.maxInt(hoverCol, width);
                                    textWidth = TextMenu.maxInt(textWidth, width);
                                    hoverRow += itemHeight + 1;
                                    if (hoverRow <= focusIndex) {
                                        fittingHeight = hoverRow;
                                        TextMenu.editCursor = item + 1;
                                    }
                                }
                                hoverCol += iconWidth + widgetWidth;
                                textWidth += iconWidth + widgetWidth;
                            }
                            switch (TextMenu.menuType) {
                                // No break: menuType 3 shows one row per column and then takes the
                                // same width rule as menuType 2.
                                case 3: {
                                    TextMenu.visibleCount = 1;
                                }
                                case 2: {
                                    hoverCol = TextMenu.minInt(hoverCol + 10, screenWidth);
                                    break;
                                }
                                default: {
                                    hoverCol = TextMenu.minInt(hoverCol + (iconWidth << 1), screenWidth);
                                    // Centres the text column in the box, but never more than 4
                                    // pixels left of the edge. Example: hoverCol 240, textWidth
                                    // 100 and iconWidth 10 give (140 >> 1) - 10 = 60.
                                    itemOffset = TextMenu.maxInt((hoverCol - textWidth >> 1) - iconWidth, -4);
                                    break;
                                }
                            }
                            // At least one row is always shown, even when the first item alone
                            // exceeds the height limit.
                            if (TextMenu.editCursor == 0) {
                                TextMenu.editCursor = 1;
                                fittingHeight += lineHeight;
                            }
                            // With more items than visible rows, reserve 10 pixels for the scroll
                            // bar and size the box to the rows that fit.
                            if (TextMenu.visibleCount > TextMenu.editCursor) {
                                scrollBarWidth = 10;
                                hoverCol = TextMenu.minInt(hoverCol + 10, screenWidth);
                                hoverRow = fittingHeight;
                            }
                            cameraX = screenWidth - hoverCol >> 1;
                            hoverRow = TextMenu.minInt(hoverRow, focusIndex);
                            if (widgetWidth > 0) {
                                itemOffset /= 2;
                                // indentX is where the column of controls starts, measured from
                                // cameraX.
                                indentX = hoverCol - widgetWidth - scrollBarWidth + 5 - itemOffset;
                            }
                            hoverRow = TextMenu.minInt(hoverRow + 10, screenHeight);
                        }
                        // A change of focus restarts the scroll of the focused text from 0, moving
                        // forward.
                        if (iconIndex != TextMenu.focusIndex) {
                            iconIndex = TextMenu.focusIndex;
                            pageIndex = 0;
                            pageCount = 1;
                        }
                        switch (TextMenu.menuType) {
                            case 0: {
                                // menuType 0 pins the box to the bottom of the screen; the other
                                // types centre it vertically.
                                cameraY = screenHeight - hoverRow;
                                break;
                            }
                            case 3: {
                                if (overlayImage != null) {
                                    cameraY = 10;
                                    cameraX = 10;
                                    hoverCol = screenWidth - 20;
                                    // Scales fixed positions from a 176 by 220 layout to the size
                                    // of the overlay and centres them on screen. Example: an
                                    // overlay 176 wide on a 240 wide screen gives drawX 165 + 32 =
                                    // 197.
                                    drawX = 165 * backgroundWidth / 176 + (screenWidth - backgroundWidth >> 1);
                                    animFrame = 137 * backgroundHeight / 220 + (screenHeight - backgroundHeight >> 1);
                                    break;
                                }
                                cameraY = screenHeight - hoverRow >> 1;
                                break;
                            }
                            default: {
                                cameraY = screenHeight - hoverRow >> 1;
                                break;
                            }
                        }
                        int boxY = cameraY;
                        int boxHeight = hoverRow;
                        if (TextMenu.menuType == 3) {
                            // menuType is swapped only for the drawBubble call and put back right
                            // after, so the rest of paint sees the real type.
                            int savedType = TextMenu.menuType;
                            TextMenu.menuType = 1610612736;
                            GameCanvas.drawBubble(gfx, 0, -1, cameraX, boxY, hoverCol, boxHeight);
                            TextMenu.menuType = savedType;
                        } else {
                            // -1 draws white and -16777216 black, since setColor ignores the top
                            // byte.
                            gfx.setColor(-1);
                            gfx.fillRect(0, boxY, screenWidth, boxHeight);
                            gfx.setColor(-16777216);
                            gfx.drawLine(0, boxY, cameraX + screenWidth, boxY);
                            gfx.drawLine(0, boxY + boxHeight, cameraX + screenWidth, boxY + boxHeight);
                        }
                        if (labels != null) {
                            TextMenu.setFontColor(1, -2894893);
                            // The label sits on the bottom line of the box.
                            int labelY = cameraY + hoverRow - TextMenu.getFontGap(1);
                            int labelWidth = TextMenu.measureChars(1, labels, 0, labels.length);
                            int labelX = hoverCol - 6 - labelWidth >> 1;
                            int labelScroll;
                            // scroll the label back and forth when it does not fit
                            if (labelX < 0) {
                                labelX = 0;
                                // textOffset bounces between -35 and labelWidth - hoverCol + 35,
                                // but the drawn offset is clamped 30 pixels inside those limits,
                                // so the text pauses at each end. Example: a 300 pixel label in a
                                // 240 box turns at 95 and is drawn at most 65 pixels scrolled.
                                textOffset += labelOffsetB;
                                if (textOffset > labelWidth - hoverCol + 35 || textOffset <= -35) {
                                    labelOffsetB = -labelOffsetB;
                                }
                                labelScroll = TextMenu.maxInt(TextMenu.minInt(textOffset, labelWidth - hoverCol + 5), -5);
                            } else {
                                labelScroll = 0;
                                textOffset = 0;
                            }
                            // The clip is saved and restored around the label so later drawing is
                            // not limited to the label strip.
                            int[] clipState = TextMenu.getClipState(gfx);
                            TextMenu.applyClip(gfx, cameraX + 3, labelY - 4, hoverCol - 6, hoverRow);
                            TextMenu.drawChars(1, labels, 0, labels.length, cameraX + labelX - labelScroll, labelY - 4);
                            TextMenu.restoreClip(gfx, clipState);
                        }
                        if (TextMenu.textBuffer != null) {
                            if (TextMenu.menuType != 3) {
                                int font;
                                TextMenu.setFontColor(font = pageOrder[13], -11834152);
                                GameCanvas.graphics.setColor(-8014759);
                                GameCanvas.graphics.setColor(-16777216);
                                int savedId = TextMenu.textIds[font];
                                // The entry is set to Integer.MIN_VALUE only for drawWrapped and
                                // restored afterwards.
                                TextMenu.textIds[font] = Integer.MIN_VALUE;
                                TextMenu.drawWrapped(cameraX + (hoverCol >> 1), cameraY + 2, 16711935, 9, TextMenu.textBuffer, pageOrder, null);
                                TextMenu.textIds[font] = savedId;
                            } else {
                                TextMenu.setFontColor(pageOrder[13], -16777216);
                                TextMenu.drawWrapped(screenWidth >> 1, cameraY + subMode, 16711935, 9, TextMenu.textBuffer, pageOrder, bufX);
                                if (pageOrder[3] > 0) {
                                    GameCanvas.drawArrow(gfx, 1, cameraX + (hoverCol >> 1), cameraY + 2);
                                }
                                if (pageOrder[4] < pageOrder[0]) {
                                    GameCanvas.drawArrow(gfx, 2, cameraX + (hoverCol >> 1), cameraY + hoverRow - 10);
                                }
                            }
                            // Item rows start below the wrapped text block, whose height
                            // pageOrder[8] was added to the box height during layout.
                            cameraY += pageOrder[8];
                        }
                        int rowY = 0;
                        int columnWidth = hoverCol - 5;
                        int columnX = -columnWidth;
                        // keep the selected row inside the visible rows
                        if (TextMenu.pageIndex >= TextMenu.scrollOffset + TextMenu.editCursor) {
                            // Example: cursorPos 4 and selectedRow 6 with scrollOffset 0 give
                            // scrollOffset 3, so rows 3 to 6 are shown.
                            TextMenu.scrollOffset = TextMenu.pageIndex - TextMenu.editCursor + 1;
                        } else if (TextMenu.scrollOffset > TextMenu.pageIndex) {
                            TextMenu.scrollOffset = TextMenu.pageIndex;
                        }
                        int row = 0;
                        // Items fill columns of visibleCount rows each. columnX starts at
                        // -columnWidth so the first column lands at 0. visibleCount must not be 0
                        // here.
                        for (int item = 0; item < TextMenu.itemCount; item++) {
                            if (item % TextMenu.visibleCount == 0) {
                                row = 0;
                                rowY = 0;
                                columnX += columnWidth;
                            }
                            row++;
                            // Draws only rows scrollOffset through scrollOffset + cursorPos - 1 of
                            // each column.
                            if (row - 1 >= TextMenu.scrollOffset && row <= TextMenu.scrollOffset + TextMenu.editCursor) {
                                char[] text = TextMenu.itemTexts[item];
                                int cellX = cameraX + 5 + columnX + itemOffset;
                                int textX = cameraX + 5 + columnX + itemOffset;
                                int textY = cameraY + subMode + rowY;
                                switch (TextMenu.menuType) {
                                    case 2: {
                                        textX += columnWidth - TextMenu.measureChars(0, text, 0, text.length) >> 1;
                                        break;
                                    }
                                    case 3: {
                                        textY = screenHeight - TextMenu.getFontGap(0) - 2;
                                        columnWidth = TextMenu.measureChars(0, text, 0, text.length) + 4;
                                        // Item 0 lands at the left edge and item 1 flush against
                                        // the right edge.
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
                                    int markerX = textX + ((backgroundImage2 == null ? 0 : backgroundImage2.getWidth() >> 2) >> 1);
                                    gfx.drawLine(0, cameraY + 2, screenWidth, cameraY + 2);
                                    gfx.drawLine(markerX, cameraY + 2, markerX, textY + (backgroundImage2 == null ? 0 : backgroundImage2.getHeight()));
                                    GameCanvas.drawArrow(gfx, 0, textX, textY + (itemHeight + TextMenu.getCharHeight(0) - (backgroundImage2 == null ? 0 : backgroundImage2.getHeight()) >> 1));
                                    if (clearingMode) {
                                        int halfWidth = frameImage.getWidth() >> 1;
                                        int height = frameImage.getHeight();
                                        int frameY = cameraY - height + 1;
                                        gfx.setClip(5, frameY, halfWidth, height);
                                        gfx.drawImage(frameImage, 5, frameY, Graphics.TOP | Graphics.LEFT);
                                        gfx.setClip(screenWidth - halfWidth - 5, frameY, halfWidth, height);
                                        gfx.drawImage(frameImage, screenWidth - (halfWidth << 1) - 5, frameY, Graphics.TOP | Graphics.LEFT);
                                    }
                                    int focusedWidth = TextMenu.measureChars(0, TextMenu.itemTexts[item], 0, TextMenu.itemTexts[item].length);
                                    // This width must match the clip width used when the text is
                                    // drawn below, or the scroll limits and the visible area will
                                    // differ.
                                    int availableWidth = (indentX > 0 ? indentX + cameraX : hoverCol + cameraX) - (textX + 10) - 3 - (TextMenu.visibleCount > TextMenu.editCursor ? 8 : 0);
                                    if (indentX > 0 && TextMenu.itemTypes[item] == 0) {
                                        availableWidth += hoverCol - indentX;
                                    }
                                    // scroll the focused text back and forth when it does not fit
                                    if (focusedWidth > availableWidth) {
                                        // This uses the same back-and-forth as the label, with
                                        // turns at -25 and at focusedWidth - availableWidth + 25,
                                        // and the drawn offset clamped 20 pixels inside them.
                                        pageIndex += pageCount;
                                        if (pageIndex > focusedWidth - availableWidth + 25 || pageIndex <= -25) {
                                            pageCount = -pageCount;
                                        }
                                        scrollX = TextMenu.maxInt(TextMenu.minInt(pageIndex, focusedWidth - availableWidth + 5), -5);
                                    } else {
                                        pageIndex = 0;
                                        scrollX = 0;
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
                                    TextMenu.applyClip(gfx, textX + 10, textY, (indentX > 0 && TextMenu.itemTypes[item] != 0 ? indentX + cameraX : hoverCol + cameraX) - (textX + 10) - 3 - (TextMenu.visibleCount > TextMenu.editCursor ? 8 : 0), hoverRow << 1);
                                } else {
                                    TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                                }
                                // While animating is false the focused text is skipped. In mode 2
                                // the same flag also hides the input cursor and a focused soft key
                                // label.
                                if (item != TextMenu.focusIndex || animating) {
                                    TextMenu.drawChars(0, text, 0, text.length, textX + (TextMenu.menuType != 3 ? 10 : 0) - (item == TextMenu.focusIndex ? scrollX : 0), textY + 1);
                                }
                                TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                                GameCanvas.graphics.setColor(widgetColor);
                                // The control box is at most 10 pixels square and centred in the
                                // row: lineHeight 16 gives boxSize 10 and boxTop 3.
                                int boxSize = TextMenu.minInt(lineHeight, 12) - 2;
                                int boxTop = TextMenu.maxInt(lineHeight - boxSize, 0) >> 1;
                                switch (TextMenu.itemTypes[item]) {
                                    case 1: {
                                        int checkOffset;
                                        // Shifts the box 20 pixels right when more than 40 pixels
                                        // remain after indentX.
                                        if (hoverCol - indentX > 40) {
                                            checkOffset = 20;
                                        } else {
                                            checkOffset = 0;
                                        }
                                        gfx.drawRect(indentX + cameraX + checkOffset, textY + boxTop, boxSize, boxSize);
                                        // A nonzero value draws a cross in the box.
                                        if (TextMenu.itemValues[item] != 0) {
                                            gfx.drawLine(indentX + cameraX + 2 + checkOffset, textY + 2 + boxTop, indentX + cameraX - 2 + boxSize + checkOffset, textY - 2 + boxSize + boxTop);
                                            gfx.drawLine(indentX + cameraX + 2 + checkOffset, textY - 2 + boxSize + boxTop, indentX + cameraX - 2 + boxSize + checkOffset, textY + 2 + boxTop);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        gfx.drawRect(indentX + cameraX, textY + boxTop, 30, boxSize);
                                        short value = TextMenu.itemValues[item];
                                        // itemRanges packs the maximum in the high 16 bits and the
                                        // signed minimum in the low 16 bits. The bar fills up to
                                        // 27 pixels inside the 30 pixel frame: min 0, max 10 and
                                        // value 5 give 13. The maximum and minimum must differ.
                                        int maxValue = TextMenu.itemRanges[item] >> 16;
                                        short minValue = (short) TextMenu.itemRanges[item];
                                        int barWidth = 27 * (value - minValue) / (maxValue - minValue);
                                        gfx.fillRect(indentX + cameraX + 2, textY + 2 + boxTop, barWidth, boxSize - 3);
                                        break;
                                    }
                                    case 3: {
                                        int numberX = indentX + cameraX;
                                        int numberY = textY;
                                        int width = frameImage.getWidth();
                                        int height = frameImage.getHeight();
                                        int digitWidth = TextMenu.measureString(0, "0");
                                        // The clips show only the left half of the first frame
                                        // copy before the number and only the right half of the
                                        // second copy after it, so the two halves bracket one
                                        // digit width.
                                        TextMenu.applyClip(gfx, numberX - width, numberY + 5, width >> 1, height);
                                        gfx.drawImage(frameImage, numberX - width, numberY + 5, Graphics.TOP | Graphics.LEFT);
                                        TextMenu.applyClip(gfx, numberX + digitWidth + (width >> 1), numberY + 5, width >> 1, height);
                                        gfx.drawImage(frameImage, numberX + digitWidth, numberY + 5, Graphics.TOP | Graphics.LEFT);
                                        TextMenu.applyClip(gfx, 0, 0, screenWidth, screenHeight);
                                        TextMenu.drawNumber(0, TextMenu.itemValues[item], 1, numberX + 1, numberY, false, false);
                                        break;
                                    }
                                    case 4: {
                                        TextMenu.setFontColor(1, widgetColor);
                                        // The digit count is how many '0' glyphs fit in 30 pixels:
                                        // a 6 pixel digit gives 5. measureChar must not return 0
                                        // here.
                                        TextMenu.drawNumber(1, TextMenu.itemValues[item], 30 / TextMenu.measureChar(1, '0', false), indentX + cameraX, textY + 4, false, false);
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
                            int barHeight = hoverRow;
                            if (TextMenu.textBuffer != null) {
                                barHeight -= pageOrder[8];
                            }
                            if (labels != null) {
                                barHeight -= TextMenu.getFontGap(1);
                            }
                            gfx.drawRect(cameraX + hoverCol - 9, cameraY + 5, 6, barHeight - 10);
                            // The thumb length is the visible share of the track, rounded up, and
                            // its offset is the share hidden above. Example: a track of 100
                            // (barHeight 113) with cursorPos 4 of visibleCount 10 gives a 40 pixel
                            // thumb, and scrollOffset 3 puts it 30 pixels down.
                            int thumbHeight = ((barHeight - 13) * TextMenu.editCursor + TextMenu.visibleCount - 1) / TextMenu.visibleCount;
                            int thumbY = (barHeight - 13) * TextMenu.scrollOffset / TextMenu.visibleCount;
                            gfx.setColor(-11834152);
                            gfx.fillRect(cameraX + hoverCol - 7, cameraY + 7 + thumbY, 3, thumbHeight);
                        }
                        break;
                    }
                    case 1: {
                        Graphics gfx = GameCanvas.graphics;
                        // Widens the clip beyond the screen on all sides before drawing.
                        gfx.setClip(-100, -100, 1000, 1000);
                        // Bit 0x8000000 of menuType draws the scene behind the bubble instead of
                        // the fill colour and overlay.
                        if ((TextMenu.menuType & 0x8000000) == 0) {
                            gfx.setColor(backgroundFillColor);
                            gfx.fillRect(0, 0, screenWidth, screenHeight);
                            if (overlayImage != null) {
                                gfx.drawImage(overlayImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            GameCanvas.drawScene(gfx);
                        }
                        TextMenu.setFontColor(pageOrder[13], clearColor);
                        int bubbleX = TextMenu.maxInt(cameraX - 3, 0);
                        int bubbleY = cameraY - 3;
                        int bubbleWidth = TextMenu.minInt(hoverCol + 6, screenWidth);
                        int bubbleHeight = hoverRow + 6;
                        // A backgroundColor of 16711935 means no bubble is drawn; the input panel
                        // in mode 2 follows the same rule.
                        if (backgroundColor != 16711935) {
                            GameCanvas.drawBubble(gfx, 0, backgroundColor, bubbleX, bubbleY, bubbleWidth, bubbleHeight);
                        }
                        int textX = bubbleWidth - pageOrder[5] >> 1;
                        int textY = hoverRow - pageOrder[7] >> 1;
                        TextMenu.drawWrapped(cameraX + textX, cameraY + textY, 16711935, 1, TextMenu.textBuffer, pageOrder, bufX);
                        // Bit 0x1000000 of menuType hides the page arrows.
                        if ((TextMenu.menuType & 0x1000000) == 0) {
                            if (pageOrder[3] > 0) {
                                GameCanvas.drawArrow(gfx, 1, bubbleX + (bubbleWidth >> 1), bubbleY - 8);
                            }
                            // Arrow 3 replaces the down arrow when pageOrder[4] equals
                            // pageOrder[0].
                            if (pageOrder[4] <= pageOrder[0]) {
                                int arrow = 2;
                                if (pageOrder[4] == pageOrder[0]) {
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
                        if (overlayImage != null) {
                            gfx.drawImage(overlayImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                            GameCanvas.drawScene(gfx);
                        }
                        GameCanvas.graphics.setClip(-100, -100, 1000, 1000);
                        TextMenu.setFontColor(pageOrder[13], -16777216);
                        int font = pageOrder[13];
                        int fontGap = TextMenu.getFontGap(font);
                        int savedType = TextMenu.menuType;
                        // Restored at the end of this case, after the text and soft key labels are
                        // drawn.
                        TextMenu.menuType = 1073741824;
                        if (backgroundColor != 16711935) {
                            gfx.setColor(backgroundColor);
                            int top = cameraY + 13;
                            gfx.fillRect(0, top, screenWidth, screenHeight - top);
                            gfx.setColor(-16777216);
                            gfx.drawLine(0, top - 1, screenWidth, top - 1);
                            gfx.drawLine(0, screenHeight, screenWidth, screenHeight);
                        }
                        TextMenu.setFontColor(font, -11834152);
                        TextMenu.drawWrapped(cameraX + (hoverCol >> 1), cameraY + 14, 16711935, 9, TextMenu.textBuffer, pageOrder, null);
                        gfx.setColor(-2894893);
                        gfx.drawLine(0, cameraY + 13 + pageOrder[8], screenWidth, cameraY + 13 + pageOrder[8]);
                        TextMenu.setFontColor(font, -16777216);
                        int inputWidth = TextMenu.measureChars(font, TextMenu.itemTexts[0], 0, TextMenu.editCursor + 1);
                        int inputX = hoverCol - 10 - inputWidth >> 1;
                        // When the typed text is wider than the field, doubling the negative
                        // offset puts the end of the text flush with the right edge of the clip.
                        // Example: hoverCol 240 and inputWidth 260 give (230 - 260) >> 1 = -15,
                        // doubled to -30, so the text ends at cameraX + 5 - 30 + 260 = cameraX +
                        // 235, the right edge of the clip.
                        if (inputX < 0) {
                            inputX <<= 1;
                        }
                        int[] clipState = TextMenu.getClipState(gfx);
                        // mark the character under the input cursor
                        if (TextMenu.focusIndex == 0 && animating) {
                            gfx.setColor(-16777216);
                            // Draws lines above and below the character at cursorPos, the last one
                            // drawn, extending one pixel past it on each side.
                            int charWidth = TextMenu.measureChar(font, TextMenu.itemTexts[0][TextMenu.editCursor], false);
                            int left = cameraX + 5 + inputX + inputWidth - charWidth - 1;
                            int right = left + charWidth + 2;
                            int top = cameraY + 15 + pageOrder[8];
                            int bottom = top + fontGap + 2;
                            gfx.drawLine(left, top, right, top);
                            gfx.drawLine(left, bottom, right, bottom);
                        }
                        TextMenu.applyClip(gfx, cameraX + 5, cameraY + 15 + pageOrder[8], hoverCol - 10, fontGap);
                        TextMenu.drawChars(font, TextMenu.itemTexts[0], 0, TextMenu.editCursor + 1, cameraX + 5 + inputX, cameraY + 15 + pageOrder[8]);
                        TextMenu.restoreClip(gfx, clipState);
                        // Soft key labels: itemTexts[1] goes at the bottom left and itemTexts[2]
                        // at the bottom right.
                        if (TextMenu.focusIndex != 1 || animating) {
                            TextMenu.drawChars(font, TextMenu.itemTexts[1], 0, TextMenu.itemTexts[1].length, 2, screenHeight - fontGap - 6);
                        }
                        if (TextMenu.focusIndex != 2 || animating) {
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

    /**
     * Paint only runs inside this window. paintSuspended is lifted, serviceRepaints blocks until
     * paint returns, then painting is suspended again, so repaints the platform asks for at other
     * times draw nothing. Called while painting is true, it returns at once instead of nesting a
     * repaint.
     */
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
        animating2 = true;
        lastKeyCode = keyCode;
        heldKeyCode = keyCode;
        eventTime = System.currentTimeMillis();
        // Digit keys use the MIDP KEY_NUM codes, which equal the ASCII characters ('1' is 49, '*'
        // is 42, '#' is 35). Each direction digit maps to the same gameKey as its game action
        // below: '2' and UP give 1, '4' and LEFT give 4, '6' and RIGHT give 2, '8' and DOWN give
        // 3, '5' and FIRE give 9.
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
                    // getGameAction throws on a code the device does not know, and the empty catch
                    // then leaves gameKey at its previous value. Actions with no mapping here
                    // become 17.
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
        // currentState latches the key. keyReleased clears gameKey but leaves currentState and
        // actionPending alone, so only resetKeyState clears currentState. Key 12 comes from '*'.
        if ((currentState = gameKey) == 12) {
            actionPending = true;
        }
    }

    public final void keyReleased(int keyCode) {
        gameKey = 0;
        // -99999 marks that no key is held; resetKeyState uses the same value.
        heldKeyCode = -99999;
        dragStartTime = System.currentTimeMillis();
    }

    public static final void resetKeyState() {
        currentState = 0;
        gameKey = 0;
        lastKeyCode = -99999;
        heldKeyCode = -99999;
        animating2 = false;
    }

}
