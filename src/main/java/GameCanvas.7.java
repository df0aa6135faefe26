import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static int tickCount;
  private static long[] tChangeStart;
  private static int[] animDurations;
  private static int[] animElapsed;
  private static int[] animParams;
  private static int[] animFrom;
  private static int[] animTo;
  private static int[] animMode;
  private static int[] animDelay;
  private static boolean[] activeFlags;
  private static boolean[] animLooping;
  private static boolean[] animReverse;
  private static int[] animCurrent;
  private static int[] animTarget;
  private static int[] currentValues;
  private static int[][] layoutTable;
  private static int[] counters = new int[3];
  private static int[][] frameCoords;
  private static int fadeStep2;
  private static int cursor;
  private static int[] ringColors;
  private static Image[] sprites;
  private static boolean isPaused;
  private static int frameCount2 = -1;
  private static int numTables = 1;
  private static boolean continued = false;
  private static int counter;
  private static int gameMode;
  private static int lastState = -1;
  private static long lastEventTime = -1L;
  private static Image background;
  private static Image backgroundImage;
  private static int offFrame;
  private static byte[][] levelData;
  private static int selectedSlot = -1;
  private static int selectedRow = -1;
  private static int[][] scoreRows = new int[3][];
  private static int originX;
  private static int originY;
  private static int[] tjrBankFiles = {1};
  private static int[] tjrSpriteFiles = {1};
  private static int[] tjrBankImages = {0};
  private static int[] tjrSpriteFrames = {0, 0, 1, 0};
  private static int frameMillis;
  private static int focusRow;
  private static int scrollY;
  private static int boardY;
  private static int boardX;
  private static int resultKey;
  private static int resultValue;
  private static int frameCount;
  private static long startTime;
  public static int keyNum8 = 56;
  public static int keyNum7 = 55;
  public static int keyNum5 = 53;
  private static int drawX;
  private static int animFrame;
  public static int lastResult;
  private static int[] tmcBankFiles = {3, 0};
  private static int[] tmcSpriteFiles = {3, 0};
  private static int[] tmcBankImages = {16777216, 1, 2, 3, 16777217};
  private static int[] tmcSpriteFrames = {16777216, 0, 16777217, 0, 16777218, 0, 0, 1, 2, 2, 3, 2, 4, 3, 16777219, 4, 16777220, 4,
      16777221, 4, 16777222, 4, 16777223, 4};
  private static int maxGauge;
  private static int lastStep;
  private static int powerStep;
  private static int state_14_y;
  private static int throwScore;
  private static int state_14_x;
  private static long lastRecordableValues;
  private static int[] tokBankFiles = {3, 2};
  private static int[] tokSpriteFiles = {3, 2};
  private static int[] tokBankImages = {0, 1, 16777216, 2, 3, 16777217};
  private static int[] tokSpriteFrames = {1, 0, 0, 1, 16777219, 2, 16777220, 2, 16777221, 2, 16777222, 2, 2, 3, 3, 3, 4, 4,
      16777217, 5, 16777216, 5, 16777218, 5};
  private static byte[] saveData;
  private static int screenX;
  private static int comboCount;
  private static int[] trackPositions;
  private static int lastSelectedLevel;
  private static int[] tsbBankFiles = {3, 4};
  private static int[] tsbSpriteFiles = {3, 4};
  private static int[] tsbBankImages = {0, 16777216, 2, 16777217, 3, 16777218, 16777219};
  private static int[] tsbSpriteFrames = {1, 0, 16777216, 0, 16777217, 0, 2, 2, 3, 2, 16777218, 2, 16777219, 4, 16777220, 4, 4, 4,
      16777221, 6, 16777222, 6};
  private static Image overlayImage;
  private static int screenHue;
  private static boolean keyOK;
  private static boolean opt;
  private static int[] highScoreTable;
  private static int[] fruit;
  private static byte[][][] stageData;
  private static Image[] bankImages;
  public static GameMidlet midlet;
  private static Display display;
  private static volatile Thread gameThread;
  private static volatile int state;
  private static int prevState;
  private static int jOldX;
  private static boolean exitRequested;
  private static boolean introShown;
  private static int numIterationsOn;
  public static long currentTime;
  public static int accumulatedTime;
  public static int screenWidth;
  private static int screenHeight;
  private static boolean busy2;
  public static volatile int gameKey;
  public static volatile int currentState;
  private static volatile boolean animating2;
  private static volatile long eventTime;
  private static volatile long dragStartTime;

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
    render();
    TextMenu.collectGarbage();

    // measure the timer resolution
    numIterationsOn = 0;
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
      numIterationsOn += millisPerCicyle;
    }
    // Shifting by 3 averages the 8 samples. Ticks of 10 ms give 10.
    numIterationsOn >>= 3;
    notifyMidlet(7);

    // The loop also ends as soon as gameThread no longer refers to this thread.
    while (Thread.currentThread() == gameThread && !exitRequested) {
      currentTime = System.currentTimeMillis();
      stateSwitch: switch(state) {
        case 0:
          busy2 = true;
          tChangeStart = new long[12];
          animDurations = new int[12];
          animElapsed = new int[12];
          animFrom = new int[12];
          animTo = new int[12];
          animMode = new int[12];
          animDelay = new int[12];
          activeFlags = new boolean[12];
          animLooping = new boolean[12];
          animReverse = new boolean[12];
          animCurrent = new int[12];
          animTarget = new int[12];
          currentValues = new int[12];
          animParams = new int[12];

          startTween(1, 0, 10, -1, -1, 1, false);
          advanceLoading(1, 1);

          TextMenu.loadStrings(TextMenu.openResourceStream("/t", -1));
          advanceLoading(1, 1);

          TextMenu.initFonts(3);
          for(int i = 0; i < 3; i++)
          {
            // Font i uses entry 2i of "/FNT.bin" for its image and entry 2i+1 for its data. For
            // example, font 2 uses entries 4 and 5.
            TextMenu.loadFont(i, TextMenu.loadImage("/FNT.bin", i << 1, 0, 0), TextMenu.readResourceBytes("/FNT.bin", (i << 1) + 1));
            TextMenu.textIds[i] = 0;
            counters[i] = TextMenu.getFontGap(i);
          }
          advanceLoading(1, 1);

          background = TextMenu.loadImage("/w", -1, 0, 0);
          advanceLoading(1, 1);
          advanceLoading(1, 1);

          backgroundImage = TextMenu.loadImage("/p0", -1, 0, 0);
          advanceLoading(1, 1);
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
          advanceLoading(1, 1);
          advanceLoading(1, 1);
          advanceLoading(1, 1);
          loadScores();
          advanceLoading(1, 1);

          currentValues[1] = -1;

          fadeScreen(2, 0);
          setState(5, false);
          busy2 = false;
          screenHue = -16777216;
          state = 5;
          completeTween(9);
          break;

        case 1:
          state = prevState;
          onResume();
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
                  setState(7, false);
                  clearInput();
                  saveGame(false);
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
              int progress = tweenValue(1);
              if(loadStep == 0 && (progress == 1 || animating2))
              {
                fadeScreen(2, 5);
                showSplash(TextMenu.loadImage("/s", -1, 0, 0), -16777077);
                fadeScreen(1, 5);
                screenHue = -16777077;
                // Choice 0, the first answer, sets both opt and keyOK.
                opt = keyOK = TextMenu.runChoice((char[])TextMenu.getString(47), (char[][])null) == 0;
                selectedSlot = -1;
                setSceneActive(0);
                playSound(17);
                introShown = false;
                startTween(1, 1, 5000, 5000, 0, 0, false);
                clearInput();
              }
              if(!activeFlags[1] && !animating2)
                break;
              setState(7, false);
              break;
            }

            case 7:
            {
              setSceneActive(0);
              // Returning from a paused game frees the stage's bank images while the menu is
              // shown. Continue loads them again.
              if(lastState != -1)
              {
                for(int i = 0; i < bankImages.length; i++)
                {
                  bankImages[i] = null;
                }
                System.gc();
              }
              boolean flag0 = false;
              if(overlayImage == null)
              {
                fadeScreen(2, state);
                showSplash(TextMenu.loadImage("/s", -1, 0, 0), -16776961);
                flag0 = true;
                fadeScreen(1, 5);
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
                    TextMenu.clearOutput();
                    TextMenu.appendString(52, false);
                    char[] text = parseColorCodes(TextMenu.outputBuffer.toString().toCharArray());
                    TextMenu.outputBuffer.setLength(0);
                    TextMenu.outputBuffer.append(text);
                    TextMenu.setParameter(0, TextMenu.getAppProperty("MIDlet-Version"));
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
                        fadeScreen(2, 5);
                        setSceneActive(1);
                        overlayImage = null;
                        System.gc();
                        // The pause path cleared bankImages, so the ranges of lastState decide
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
                            bankImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tmcBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        } else
                        if(lastState >= 18 && lastState < 25)
                        {
                          for(int i = 0; i < tokBankImages.length; i++)
                          {
                            int bank = tokBankImages[i] >> 24;
                            int index = tokBankImages[i] & 0xffffff;
                            bankImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tokBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        } else
                        if(lastState >= 25 && lastState < 30)
                        {
                          for(int i = 0; i < tsbBankImages.length; i++)
                          {
                            int bank = tsbBankImages[i] >> 24;
                            int index = tsbBankImages[i] & 0xffffff;
                            bankImages[i] = TextMenu.loadImage((new StringBuffer()).append("/b").append(tsbBankFiles[bank]).append(".bin").toString(), index << 1, 0, 0);
                          }
                        }
                        fadeScreen(1, lastState);
                      }
                      state = lastState;
                      jOldX = -1;
                      prevState = -1;
                      lastState = -1;
                      // shift all timers by the time spent in the menu
                      int playTime = (int)(System.currentTimeMillis() - lastEventTime);
                      if(tChangeStart != null)
                      {
                        for(int i = 0; i < tChangeStart.length; i++)
                        {
                          tChangeStart[i] += (long)playTime;
                        }
                      }
                      // The stage clock that states 14 and 19 measure from moves by the same
                      // amount, so time spent in the menu does not count as stage time. Example: a
                      // 4000 ms pause adds 4000 to every start time.
                      lastRecordableValues += (long)playTime;
                      currentTime = System.currentTimeMillis();
                      clearInput();
                      continue;
                    }
                    // With no paused game, this continues from a stored game through state 33,
                    // which moves on from the counter and gameMode in effect at that point.
                    restoreGame();
                    setSceneActive(1);
                    setState(33, false);
                    continue;
                  case 16:
                    if(TextMenu.runChoice((char[])TextMenu.getString(43), (char[][])null) == 0)
                    {
                      fadeScreen(2, 5);
                      saveOnExit();
                      exitRequested = true;
                      continue;
                    }
                    break;
                  case 18:
                  {
                    TextMenu.clearOutput();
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
                      || TextMenu.runChoice((char[])TextMenu.getString(44), (char[][])null) == 0)
                    {
                      lastState = -1;
                      deleteSave();
                      numTables = 1;
                      continued = false;
                      resetProgress();
                      setSceneActive(1);
                      setState(32, false);
                      flag1 = false;
                      continue;
                    }
                    flag1 = true;
                    continue;
                  case 26:
                    // When showOptions returns true the menu loop ends.
                    flag1 = !showOptions();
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
                      || TextMenu.runChoice((char[])TextMenu.getString(44), (char[][])null) == 0))
                    {
                      deleteSave();
                      resetProgress();
                      // After a single event the result screen returns to the menu, state 7.
                      frameMillis = 7;
                      counter = -1;
                      // gameMode -1 marks this as a single event, so no result is recorded.
                      gameMode = -1;
                      lastState = -1;
                      setState(-choice, false);
                      setSceneActive(1);
                      levelData = null;
                      TextMenu.collectGarbage();
                      flag1 = false;
                    }
                    continue;
                  }
                  case 28:
                    showHighScores(-1, 0);
                    break;
                  case 29:
                    showExtras();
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
                setLoadMask(191);
                allocateBanks(12, 10, 10, 10);
              } else
              if(palette <= 15)
              {
                loadNextChunk();
              } else
              if(palette > 15 && palette <= 15 + tmcBankImages.length)
              {
                loadBankImages(tmcBankFiles, tmcBankImages, palette - 15 - 1);
              } else
              if(palette > 15 + tmcBankImages.length && palette <= 15 + tmcBankImages.length + tmcSpriteFrames.length / 2)
              {
                int x = palette - (15 + tmcBankImages.length) - 1;
                loadSpriteFrames(tmcSpriteFiles, tmcSpriteFrames, x);
              } else
              {
                TextMenu.closeResourceFile();
                int[] resources = new int[10];
                resources[8] = loadResource(4, null, 0, 0);
                resources[4] = loadResource(6, null, 0, 0);
                resources[9] = loadResource(2, null, 0, 0);
                resources[5] = loadResource(11, null, 0, 0);
                loadStageData("/TMC.bin", resources);
                sprites = new Image[3];
                sprites[0] = TextMenu.loadImage("/p3", -1, 0, 0);
                sprites[1] = TextMenu.loadImage("/c0", -1, 0, 0);
                sprites[2] = TextMenu.loadImage("/c1", -1, 0, 0);
                prepareCharacters(4);
                setFrameCoords(0, frameCoords[0], frameCoords[1]);
                setFrameCoords(1, frameCoords[2], frameCoords[3]);
                setFrameCoords(2, frameCoords[6], frameCoords[7]);
                setFrameCoords(3, frameCoords[4], frameCoords[5]);
                initScene(8207);
                busy2 = false;
                setState(9, false);
              }
              tweenValue(1);
              break;
            }
            case 9:
              // The operators group as (animating2 && currentState == 11) || currentState == 9.
              // Either case jumps both camera tweens to their ends.
              if(animating2 && currentState == 11 || currentState == 9)
              {
                completeTween(4);
                completeTween(5);
              }
              if(activeFlags[4])
              {
                setState(10, false);
              } else
              {
                setCameraX(tweenValue(4));
                lastSelectedLevel = tweenValue(5);
              }
              animateActor(0, 50);
              break;

            case 10:
            case 11:
            {
              int iFrameTime = millisPerCicyle;
              if(state == 10)
              {
                fadeStep2 = tweenValue(1);
                if(animating2)
                {
                  if(currentState == 9)
                  {
                    completeTween(1);
                  }
                  clearInput();
                }
                if(activeFlags[1])
                {
                  setState(11, false);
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
                    setActorAnim(3, 7);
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
                    setActorSpeed(3, -dx);
                    setActorSpeed(2, -dx);
                  }
                  // shorten the running tween and keep its progress proportional
                  int width = animDurations[1] - (gain << 1);
                  // Example: with a duration of 4000, 1000 elapsed and a gain of 80, the width is
                  // 3840 and the share is 960. The start time moves 40 ms later, so the tween
                  // reads 960 elapsed. animDurations[1] must not be 0 here.
                  int share = animElapsed[1] * width / animDurations[1];
                  tChangeStart[1] += (long)(animElapsed[1] - share);
                  animElapsed[1] = share;
                  animDurations[1] = width;
                }
                clearInput();
              }
              int oldAnimStep = fadeStep2;
              fadeStep2 = tweenValue(1);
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
              // The assignment is intended: isPaused takes the end flag of tween 1 on every frame.
              if(isPaused = activeFlags[1])
              {
                setState(12, false);
              }
              animateActor(2, iFrameTime);
              animateActor(3, iFrameTime);
              break;
            }
            case 12:
            {
              int iFrameTime = millisPerCicyle;
              animateActor(2, iFrameTime);
              animateActor(3, iFrameTime);
              if(gameKey == 0 && !activeFlags[1])
              {
                int oldY = cursor;
                int newY = cursor = tweenValue(1);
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
                  setActorSpeed(3, -nFrame);
                  if(oldY >= 200 && newY < 200)
                  {
                    setActorAnim(3, 10);
                  }
                }
              }
              if(activeFlags[1])
              {
                TextMenu.runScreen(1, 3000, -1996488704);
                showResult(36, 5, 6, 0, 0);
                break;
              }
              if(gameKey == 9)
              {
                setState(13, false);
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
                fadeStep2 = tweenValue(1);
              } else
              {
                if(!activeFlags[1])
                {
                  fadeStep2 = tweenAtTime(1, dragStartTime);
                }
                throwScore = cursor = fadeStep2;
                isPaused = true;
                setState(14, false);
                playSound(2);
                if(cursor > 40)
                {
                  setActorAnim(2, 3);
                } else
                {
                  setActorAnim(2, 2);
                }
              }
              animateActor(2, iFrameTime);
              animateActor(3, iFrameTime);
              break;
            }
            case 14:
            {
              int iFrameTime = millisPerCicyle;
              int timeInMenu = (int)(currentTime - lastRecordableValues);
              // lookupCurve(0) is read as a fraction scaled by 1024. With state_14_y at 2000 and a
              // curve value of 512, the position is state_14_x + 1000.
              trackPositions[0] = state_14_x + state_14_y * lookupCurve(0, timeInMenu) / 1024;
              if(trackPositions[0] > 3000 && getActorAnim(0, 0) != 5 && getActorAnim(3, 0) != 8)
              {
                setActorAnim(0, 5);
                playEffect(0);
              }
              // Power falls in a straight line from maxGauge to 0 over 6000 ms. Example: maxGauge
              // 300 at 3000 ms gives 150.
              lastStep = (6000 - timeInMenu) * maxGauge / 6000;
              // Before 5500 ms the power stays at least 10, so the runner does not stop early.
              if(timeInMenu < 5500 && lastStep <= 0)
              {
                lastStep = 10;
              }
              // Passing 4300 ends this phase before the power and camera updates run.
              if(trackPositions[0] > 4300)
              {
                lastStep = 0;
                setState(16, false);
                break;
              }
              if(lastStep <= 0)
              {
                int s_16_x;
                if((s_16_x = getActorAnim(3, 0)) != 8 && s_16_x != 9)
                {
                  setActorAnim(3, 8);
                  restartActorAnim(1, 1);
                }
              } else
              {
                if(lastStep < 200 && getActorAnim(3, 0) == 7)
                {
                  setActorAnim(3, 10);
                }
                int step;
                if((step = lookupCurve(2, lastStep)) != powerStep)
                {
                  powerStep = step;
                  setActorSpeed(3, lookupCurve(3, step));
                }
              }
              // The camera follows only throws above 40. Below 256 it sits on the position. From
              // 256 up it leads by 256, but only after 700 ms and only until the position reaches
              // 3450.
              if(throwScore > 40)
              {
                if(throwScore < 256)
                {
                  setCameraX(trackPositions[0]);
                } else
                if(timeInMenu > 700 && trackPositions[0] < 3450)
                {
                  setCameraX(trackPositions[0] + 256);
                }
              }
              animateActor(3, iFrameTime);
              if(getActorAnim(3, 0) == 9)
              {
                animateActor(0, iFrameTime);
              }
              break;
            }
            case 16:
              updateLanding(millisPerCicyle, false);
              break;

            case 18:
            {
              int palette;
              if((palette = currentValues[1]) == 0)
              {
                busy2 = true;
                setLoadMask(12477);
                allocateBanks(12, 15, 15, 15);
              } else
              if(palette <= 15)
              {
                loadNextChunk();
              } else
              if(palette > 15 && palette <= 15 + tokBankImages.length)
              {
                loadBankImages(tokBankFiles, tokBankImages, palette - 15 - 1);
              } else
              if(palette > 15 + tokBankImages.length && palette <= 15 + tokBankImages.length + tokSpriteFrames.length / 2)
              {
                int x = palette - (15 + tokBankImages.length) - 1;
                loadSpriteFrames(tokSpriteFiles, tokSpriteFrames, x);
              } else
              {
                TextMenu.closeResourceFile();
                int[] resources = new int[10];
                resources[8] = loadResource(6, null, 0, 0);
                resources[4] = loadResource(8, null, 0, 0);
                resources[9] = loadResource(0, null, 0, 0);
                resources[3] = loadResource(5, null, 0, 0);
                playEffect(1);
                loadStageData("/TOK.bin", resources);
                sprites = new Image[6];
                sprites[0] = TextMenu.loadImage("/a5", -1, 0, 0);
                sprites[1] = TextMenu.loadImage("/a6", -1, 0, 0);
                sprites[2] = TextMenu.loadImage("/c0", -1, 0, 0);
                sprites[3] = TextMenu.loadImage("/c1", -1, 0, 0);
                sprites[4] = TextMenu.loadImage("/m0", -1, 0, 0);
                prepareCharacters(5);
                setFrameCoords(0, frameCoords[8], frameCoords[9]);
                setFrameCoords(1, frameCoords[10], frameCoords[11]);
                setFrameCoords(3, frameCoords[12], frameCoords[13]);
                initScene(14289);
                busy2 = false;
                setState(19, false);
              }
              tweenValue(1);
              break;
            }

            case 19:
            {
              int timeInMenu = (int)(currentTime - lastRecordableValues);
              // Skipping the intro jumps the camera to its end position and goes through state 28
              // into state 20.
              if(animating2 && currentState == 11 || currentState == 9)
              {
                offFrame = 20;
                setState(28, false);
                setActorAnim(0, 6);
                setCameraX(550);
                setCameraY(800);
                offFrame = 20;
                setState(28, false);
                break;
              }
              if(timeInMenu < 1000)
              {
                animateActor(0, 50);
                break;
              }
              if(timeInMenu < 9000)
              {
                if(getActorAnim(0, 0) != 7)
                {
                  setActorAnim(0, 7);
                  restartActorAnim(0, 1);
                  TextMenu.runScreen(2, 3000, -1459486720);
                  startTween(4, 11176, 3422, 3000, 0, 1, false);
                  startTween(5, 800, 800, 3000, 0, 1, false);
                  animParams[4] = animParams[5] = 200;
                  break;
                }
                setCameraX(tweenValue(4));
                setCameraY(tweenValue(5));
                animateActor(3, 50);
                break;
              }
              if(getActorAnim(0, 0) != 6)
              {
                setActorAnim(0, 6);
                startTween(4, 3422, 550, 3000, 0, 1, false);
                startTween(5, 800, 800, 3000, 0, 1, false);
                animParams[4] = animParams[5] = 200;
              }
              animateActor(3, 50);
              animateActor(0, 50);
              if(activeFlags[4])
              {
                offFrame = 20;
                setState(28, false);
                break;
              }
              setCameraX(tweenValue(4));
              setCameraY(tweenValue(5));
              break;
            }
            case 20:
            {
              int iFrameTime = millisPerCicyle;
              animateActor(2, iFrameTime);
              animateActor(3, iFrameTime);
              int dialogPen = tweenValue(4);
              trackPositions[0] = dialogPen - 180;
              setCameraX(dialogPen);
              setCameraY(tweenValue(5));
              // Reaching 300 before trackPositions[1] ends the approach. With a press, the angle
              // goes through curve 3 and play moves to state 21. Without one, play goes to state
              // 24.
              if(trackPositions[0] >= trackPositions[1] - 300)
              {
                if(isPaused)
                {
                  maxGauge = fadeStep2 = lookupCurve(3, fadeStep2);
                  isPaused = true;
                  setState(21, false);
                  clearInput();
                  break;
                }
                playEffect(2);
                TextMenu.runScreen(1, 3000, -1996488704);
                setState(24, true);
                break;
              }
              if(!isPaused)
              {
                if(animating2)
                {
                  if(currentState == 9)
                  {
                    fadeStep2 = cursor = tweenAtTime(1, eventTime);
                    isPaused = true;
                  }
                  clearInput();
                } else
                {
                  fadeStep2 = tweenValue(1);
                }
              }
              break;
            }

            case 21:
            {
              int tempAnimStep = 0;
              fadeStep2 = tweenValue(1);
              isPaused = activeFlags[1];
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
                clearInput();
              }
              if(isPaused)
              {
                throwScore = cursor;
                setState(22, false);
                if(throwScore > 0)
                {
                  playSound(5);
                  setActorAnim(2, 1);
                  setActorAnim(3, 3);
                }
              }
              break;
            }
            case 22:
              updateFlight(millisPerCicyle);
              break;

            case 23:
              updateLanding(millisPerCicyle, true);
              break;

            case 24:
            {
              int iFrameTime_ = millisPerCicyle;
              tweenValue(1);
              if(activeFlags[1])
              {
                int hp;
                // Example: trackPositions[1] of 8000 gives 50. Only the upper side is capped at
                // 100.
                if((hp = 100 * (trackPositions[1] - 4000) / 8000) > 100)
                {
                  hp = 100;
                }
                showResult(37, 7, 8, hp, 2 * screenX);
              }
              animateActor(0, iFrameTime_);
              animateActor(1, iFrameTime_);
              break;
            }

            case 25:
            {
              int colourBank;
              if((colourBank = currentValues[1]) == 0)
              {
                busy2 = true;
                setLoadMask(12479);
                allocateBanks(11, 18, 10, 10);
              } else
              if(colourBank <= 15)
              {
                loadNextChunk();
              } else
              if(colourBank > 15 && colourBank <= 15 + tsbBankImages.length)
              {
                loadBankImages(tsbBankFiles, tsbBankImages, colourBank - 15 - 1);
              } else
              if(colourBank > 15 + tsbBankImages.length && colourBank <= 15 + tsbBankImages.length + tsbSpriteFrames.length / 2)
              {
                int x = colourBank - (15 + tsbBankImages.length) - 1;
                loadSpriteFrames(tsbSpriteFiles, tsbSpriteFrames, x);
              } else
              {
                TextMenu.closeResourceFile();
                int[] resources = new int[25];
                resources[8] = loadResource(4, null, 0, 0);
                resources[4] = loadResource(8, null, 0, 0);
                resources[9] = loadResource(0, null, 0, 0);
                setStageOption(2, 32, true);
                loadStageData("/TSB.bin", resources);
                sprites = new Image[2];
                initScene(14336);
                setState(26, false);
                busy2 = false;
              }
              tweenValue(1);
              break;
            }

            case 26:
              updateThirdStage();
              break;

            case 27:
              updateBonusStage(millisPerCicyle);
              break;

            // State 28 waits for tween 1 to end or for event 9, then goes to the state stored in
            // offFrame.
            case 28:
              tweenValue(1);
              if(activeFlags[1] || currentState == 9)
              {
                setState(offFrame, false);
              }
              clearInput();
              break;

            case 30:
            {
              int loadStep;
              // This state uses the same step layout with 3 chunks. Steps 1..3 load chunks, step 4
              // loads the single bank image, steps 5..6 load the two frame pairs and step 7
              // finishes.
              if((loadStep = currentValues[1]) == 0)
              {
                unloadLevel(0);
                levelData = null;
                TextMenu.collectGarbage();
                setLoadMask(21);
                allocateBanks(2, 2, 1, 1);
              } else
              if(loadStep <= 3)
              {
                loadNextChunk();
              } else
              if(loadStep > 3 && loadStep <= 3 + tjrBankImages.length)
              {
                loadBankImages(tjrBankFiles, tjrBankImages, loadStep - 3 - 1);
              } else
              if(loadStep > 3 + tjrBankImages.length && loadStep <= 3 + tjrBankImages.length + tjrSpriteFrames.length / 2)
              {
                int x = loadStep - (3 + tjrBankImages.length) - 1;
                loadSpriteFrames(tjrSpriteFiles, tjrSpriteFrames, x);
              } else
              {
                TextMenu.closeResourceFile();
                int[] resources = new int[10];
                resources[6] = loadResource(0, null, 0, 0);
                resources[7] = loadResource(1, null, 0, 0);
                loadStageData("/TJR.bin", resources);
                setState(31, false);
              }
              tweenValue(1);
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
                    animateActor(0, 50);
                    animateActor(1, 50);
                    break;
                  }
                  if(currentState != TextMenu.softKeyCode)
                  {
                    TextMenu.runScreen(frameCount == 1 ? boardY : boardX, 3000, -1996488704);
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
                  restartActorAnim(slot, 1);
                  setActorSpeed(slot, 100);
                  restartActorAnim(slot, 1);
                  frameCount++;
                  startTime = now;
                  break;
                }

                case 5:
                {
                  if(now - startTime <= 5000L && !animating2)
                  {
                    animateActor(0, 50);
                    animateActor(1, 50);
                    break;
                  }
                  TextMenu.softKeyCode = -999;
                  int nextFrame = frameMillis;
                  // gameMode is below 0 only for a single event started from the event menu. That
                  // run records nothing and offers a retry, which goes to focusRow.
                  if(gameMode >= 0)
                  {
                    recordResult(resultKey, resultValue);
                  } else
                  {
                    drawX = -1;
                    animFrame = -1;
                    if(TextMenu.runChoice((char[])TextMenu.getString(46), (char[][])null) == 0)
                    {
                      nextFrame = focusRow;
                    }
                  }
                  setState(nextFrame, false);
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
              clearInput();
              break;
            }
            case 32:
              // With counter at -1 and gameMode at 0, the first pass through state 33 gives
              // counter 0 with gameMode still 0, so play starts at state 18.
              counter = -1;
              gameMode = 0;
              highScoreTable = new int[numTables];
              fruit = new int[numTables];
              resetScores();
              setState(33, false);
              break;

            case 33:
            {
              fadeScreen(2, state);
              // counter repeats the current event numTables times, then gameMode moves on. With
              // numTables at 1 the order is 18, 8, 25 and then the menu.
              if(counter < numTables - 1)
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
              setState(nextFrame, false);
              break;
            }
            default:
              break;
          }
          break;
        }
      }
      render();
      long millisEnd = System.currentTimeMillis();
      int millisOverhead;
      // Each frame aims at 50 ms: the work already spent is subtracted, and accumulatedTime adds
      // back what the previous sleep left over or overran. Example: the frame starts at 1000,
      // rendering ends at 1030 and accumulatedTime is 0, so it sleeps 20 ms. If the result is zero
      // or negative it still sleeps 1 ms, so other threads get to run.
      if((millisOverhead = (int)(50L - millisEnd + currentTime + accumulatedTime)) > 0)
        sleepFor(millisOverhead);
      else
        sleepFor(1);
      long realTick;
      int realDTms = (int)((realTick = System.currentTimeMillis()) - currentTime);
      // This is the part of the requested sleep that did not happen. Example: a 20 ms request that
      // returns after 25 ms leaves -5, so the next frame sleeps 5 ms less. Only the upper side is
      // capped, at 1000. A long overrun carries a negative balance into the following frames.
      if((accumulatedTime = (int)(millisOverhead - (realTick - millisEnd))) > 1000)
        accumulatedTime = 1000;
      // The measured length of this frame, passed through frameStep, becomes the time step that
      // the next frame's animateActor and stage update calls use.
      frameTime = frameStep(realDTms);
      endFrame();
    }
    // notifyMidlet(8) runs on every way out of the loop. exitRequested is passed on only when the
    // menu asked to quit.
    notifyMidlet(8);
    if(exitRequested)
      midlet.exitRequested();
  }
}
