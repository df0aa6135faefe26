import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Game canvas: tweens, key-frame interpolation, shape drawing, scene
// animation events and the player and options menus.
public final class GameCanvas extends Canvas implements Runnable {
    private static int scene;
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
    private static int[] slotValues = new int[3];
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
    private static int counter;
    private static int gameMode;
    private static int lastState = -1;
    private static long endTime = -1L;
    private static Image background;
    private static Image backgroundImage;
    private static int frameIndex;
    private static int[] trackTable = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5133, 5134, 5135, -1, -2147478511};
    private static byte[][] soundData;
    private static int soundState = -1;
    private static int lastSound = -1;
    private static int[][] layerData = new int[3][];
    private static Image[] tileImages;
    private static int[] baseValues;
    private static int[] bonusValues;
    private static int viewX;
    private static int viewY;
    private static int[] menuGroupIds = {1};
    private static int[] menuGroupCounts = {1};
    private static int[] menuSpriteRefs = {0};
    private static int[] gridSpec = {0, 0, 1, 0};
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelStep;
    private static int panelTop;
    private static int panelBottom;
    private static int panelCount;
    private static int menuResourceCount = menuSpriteRefs.length + gridSpec.length / 2 + 3 + 1;
    private static long menuTime;
    /**
     * These equal Canvas.KEY_NUM8, KEY_NUM6, KEY_NUM7 and KEY_NUM5.
     */
    public static int keyCode8 = 56;
    public static int keyCode6 = 54;
    public static int keyCode7 = 55;
    public static int keyCode5 = 53;
    private static int textColor = -1;
    private static int backColor = -16777216;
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
    private static int currentPage = 0;
    private static int pageCount = 1;
    private static int[] pageOffsets;
    public static int score;
    private static boolean firstFrame = true;
    private static long pageTime;
    private static Image overlayImage;
    private static int[] stage1SpriteFiles = {3, 0};
    private static int[] stage1AnimFiles = {3, 0};
    private static int[] stage1SpriteRefs = {16777216, 1, 2, 3, 16777217};
    private static int[] stage1AnimRefs = {16777216, 0, 16777217, 0, 16777218, 0, 0, 1, 2, 2, 3, 2, 4, 3, 16777219, 4, 16777220, 4,
            16777221, 4, 16777222, 4, 16777223, 4};
    /**
     * The anim refs hold two ints per entry, so their length is halved.
     */
    private static int stage1ResourceCount = stage1SpriteRefs.length + stage1AnimRefs.length / 2 + 15 + 2;
    private static int power;
    private static int aimX;
    private static int aimY;
    private static int aimSpeed;
    private static int aimAngle;
    private static int scrollPos;
    private static long shotTime;
    private static int shotPhase;
    private static boolean shotFired;
    private static int[] stage2SpriteFiles = {3, 2};
    private static int[] stage2AnimFiles = {3, 2};
    private static int[] stage2SpriteRefs = {0, 1, 16777216, 2, 3, 16777217};
    private static int[] stage2AnimRefs = {1, 0, 0, 1, 16777219, 2, 16777220, 2, 16777221, 2, 16777222, 2, 2, 3, 3, 3, 4, 4,
            16777217, 5, 16777216, 5, 16777218, 5};
    private static int[] stageDurations = {1000, 1500, 1000, 1300, 1300};
    private static byte[] byteBuf;
    private static int[] trackX;
    private static int[] trackY;
    private static int trackLength;
    private static int trackPos;
    private static int trackSpeed;
    private static int trackStart;
    private static int trackEnd;
    private static int trackLap;
    private static int stage2ResourceCount = stage2SpriteRefs.length + stage2AnimRefs.length / 2 + 15 + 2;
    private static int lapCount;
    private static int lapTime;
    private static int attemptCount;
    private static int winner;
    private static int[] scores;
    private static int[] bestScores;
    private static int roundCount;
    private static int roundIndex;
    private static int roundTimer;
    private static byte[] rawBytes;
    private static int[] positions;
    private static int[] speeds;
    private static int[] selectedItems;
    private static byte[][] animData2;
    private static int[] targetX;
    private static int[] targetY;
    private static byte[] itemFlags;
    private static int[] itemValues;
    private static int[][] pathX;
    private static int[][] pathY;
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
    private static int[] stage3SpriteFiles = {3, 4};
    private static int[] stage3AnimFiles = {3, 4};
    private static int[] stage3SpriteRefs = {0, 16777216, 2, 16777217, 3, 16777218, 16777219};
    private static int[] stage3AnimRefs = {1, 0, 16777216, 0, 16777217, 0, 2, 2, 3, 2, 16777218, 2, 16777219, 4, 16777220, 4, 4, 4,
            16777221, 6, 16777222, 6};
    private static int stage3ResourceCount = stage3SpriteRefs.length + stage3AnimRefs.length / 2 + 15 + 2;
    private static int[][] keyMap;
    private static char[] sideKeyChars = {'1', '3', '4', '6', '7', '9'};
    /**
     * These are the character codes of sideKeyChars, matched by index.
     */
    private static int[] sideKeyCodes = {49, 51, 52, 54, 55, 57};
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
    private static int[] palette = {-16777216, -11834152, -3511040};
    private static int[] hiScoreSlots;
    private static int[] hiScoreRanks;
    private static int[] hiScoreValues;
    private static long[] rankDates;
    private static char[][] rankNames;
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
    private static long lastTick;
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
        switch (scene)
        {
            case 0:
                switch (anim)
                {
                    case 5:
                        if (event == 2)
                        {
                            if (state != 2)
                            {
                                setObjectY(0, -100);
                                setObjectState(0, 2);
                                playSound(13);
                                TextMenu.runScreen(58, 5000, -1459486720);
                                // Worked numbers: aimAngle 1024 scores 100 and 512 scores 50.
                                // Power 712 scores 20 + 720×80/720 = 100.
                                showResult(36, 5, 6, 100 - TextMenu.abs(1024 - aimAngle) * 100 / 1024, 20 + (power + 8) * 80 / 720);
                            }
                        }
                        else if (event == 1)
                        {
                            setObjectState(1, 2);
                        }
                        break;

                    case 8:
                        if (event == -1 && getObjectValue(obj, 2) == 0)
                        {
                            // Succeeds only above 200 power with aimAngle in (944, 1104], a band
                            // around 1024.
                            if (power > 200 && aimAngle > 944 && aimAngle <= 1104)
                            {
                                setAnimation(obj, 9);
                            }
                            else
                            {
                                setAnimation(0, 4);
                                // The same second score without the 20 added on success.
                                showResult(36, 5, 6, 100 - TextMenu.abs(1024 - aimAngle) * 100 / 1024, (power + 8) * 80 / 720);
                            }
                            resetObject(0);
                        }
                        break;

                    case 9:
                        if (event == 1)
                        {
                            if (state != 2)
                            {
                                playSound(3);
                                // Moves scrollPos and positions[0] by the same quarter distance,
                                // so they stay in step.
                                int distance = toWorld(true, baseValues[4], itemValues[selectedItems[0]]) >> 2;
                                scrollPos -= distance;
                                positions[0] -= distance;
                            }
                        }
                        else if (event == -1)
                        {
                            setObjectState(obj, 1);
                            if (getObjectValue(0, 1) != 200)
                            {
                                setObjectY(0, 200);
                                setObjectState(0, 0);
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
                            // Animation 2 replays until attemptCount is non-zero, then animation 4
                            // takes over.
                            if (attemptCount == 0)
                            {
                                setAnimation(obj, 2);
                                return;
                            }
                            setAnimation(obj, 4);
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
                                setCameraTarget(positions[0] + 640);
                                playSound(13);
                                setAnimation(1, 6);
                                return;
                            }
                            setAnimation(1, 7);
                            return;
                        }
                        break;

                    case 1:
                        {
                            int currentAnim = getObjectValue(obj, 0);
                            if ((currentAnim == 6 || currentAnim == 7) && event == -1 && getObjectValue(obj, 2) == 0)
                            {
                                showResult(38, 12, 11, getRatio(0), getRatio(1));
                                finishRound();
                                return;
                            }
                            break;
                        }

                    case 2:
                        if (event == -1 && anim != 0)
                        {
                            setAnimation(obj, 0);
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
        TextMenu.openResource(path);
        Image image = TextMenu.loadImage(path, entry << 1, 0, 0);
        addSprite(image, TextMenu.loadData(path, (entry << 1) + 1));
    }

    // Loads animation data from /a<n>.bin; refs hold (file and entry, parameter) pairs.
    private static void loadAnimation(int[] fileIds, int[] refs, int index)
    {
        int pos = index << 1;
        int fileIndex = refs[pos] >> 24;
        int entry = refs[pos] & 0xffffff;
        String path = new StringBuffer().append("/a").append(fileIds[fileIndex]).append(".bin").toString();
        TextMenu.openResource(path);
        addAnimation(TextMenu.loadData(path, entry), refs[pos + 1]);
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

        currentValues[1] = tileIds[1] + (((elapsedTimes[1] * flags2[1])) / durations2[1]);
        activeFlags[1] = elapsedTimes[1] >= durations2[1];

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
                TextMenu.clearOutput();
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
                        || TextMenu.runChoice(TextMenu.getString(44), (char[][]) null) == 0)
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
                if (TextMenu.runChoice(TextMenu.getString(45), (char[][]) null) == 0)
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

}
