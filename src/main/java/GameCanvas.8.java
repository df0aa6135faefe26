import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int buildNumber = 53;

    private static volatile Thread gameThread;
    private static volatile boolean actionPending;

    private static boolean busy2;
    private static boolean disposed;
    private static boolean paused;
    private static boolean toggled = false;

    private static volatile int state;
    private static int prevState;
    private static int lastSelectedLevel;
    private static int levelIndex;

    private static int frameIndex;
    private static int cursor;
    private static int counter = 1;
    private static int tickRate;
    private static int calibratedFrameMs;
    private static int lineCount;
    private static int fadeStep;
    private static int fadeStep2;
    private static int chapter;
    private static int focusRow;

    // Sizes derived from tables declared elsewhere in the class
    private static int faceCount = GameCanvas.faceTiles.length + GameCanvas.facePairs.length / 2 + 15 + 2;
    /**
     * Java runs static initializers in textual order, so the tile and pair tables must already be
     * set when these sizes are computed.
     */
    private static int mainWidth = GameCanvas.mainTiles.length + GameCanvas.mainPairs.length / 2 + 15 + 2;
    private static int rowWidth = GameCanvas.rowTiles.length + GameCanvas.rowPairs.length / 2 + 15 + 2;
    private static int mapHeight = GameCanvas.mapTiles.length + GameCanvas.mapPairs.length / 2 + 3 + 1;

    private static int boost;
    private static int energy;
    private static int previous;
    private static int maxGauge;
    private static int baseSize;
    private static int gaugeScale;

    private static int baseX;
    private static int baseAngle2;
    private static int lastStep;
    private static int originY;
    private static int comboCount;
    private static int cellMargin;
    private static int activeSlot;

    public static int screenWidth;
    private static int screenHeight;

    public static long currentTime;

    private static long lastFrameMs;
    private static long elapsedTime;
    private static long deadline;
    private static long lastEventTime = -1L;
    private static long startTime;

    private static long[] longTable;

    /**
     * -1 marks these values unset until state 27 computes them.
     */
    private static int lastLevel = -1;
    private static int lastPhase = -1;
    private static int activeRow = -1;
    private static int imageHalfWidth = -1;

    private static int[] tileTable;
    private static int[] angles;
    private static int[] offsetsX;
    private static int[] hitRadii;
    private static int[] ringColors;
    private static char[] digitChars = {'1', '3', '4', '6', '7', '9'};
    private static int[] bandColors;
    private static int[] colorsB;

    private static int[] channelVolumes;

    private static int[] pathX;
    private static int[] pathY;

    private static int[] durations;
    private static int[] enemyStats;
    private static int[] counts;

    private static int[] colors;
    private static int[] columnOffsets;
    private static int[] flags2;
    private static int[] counters;
    private static int[] cellIndices;
    private static int[] faceTable = new int[3];
    private static int[] delays;
    private static int[] iconOffsetX;
    private static int[] iconOffsetY;

    private static byte[] codes;
    private static byte[] rawBytes;
    private static byte[] byteBuf;

    private static byte[][] byteTables;
    private static byte[][] cellFlags;

    private static int[][] cellColors;
    private static int[][] flags3;

    private static int dragX;
    private static int dragY;
    private static int fingerX;
    private static volatile long dragStartTime;

    private static Image overlayImage;
    private static Image background;
    private static Image cachedImage;

    private static Image[] sprites;
    private static Image hudImage;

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
                            setOverlayImage(TextMenu.loadImage("/n", -1, 0, 0), -1);
                        }
                        runMode(1, 5);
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
                    runMode(1, state);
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
                    runMode(1, state);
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
                    runMode(1, state);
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
                    runMode(1, state);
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
}
