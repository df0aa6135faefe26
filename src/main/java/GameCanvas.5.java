import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  private static int chapter;
  private static long[] tickTimes;
  private static int[] elapsedTimes;
  private static int[] columnOffsets;
  private static int[] flags;
  private static int[] flags2;
  private static int[] colors;
  private static boolean[] activeFlags;
  private static int[] tileIds;
  private static int[] angles;
  private static int[] currentValues;
  private static int[][] curveTable;
  private static int cursor;
  private static int[] ringColors;
  private static int focusedRow = -1;
  private static int level = 1;
  private static boolean dirty = false;
  private static int counter;
  private static int gameMode;
  private static Image background;
  private static int phase;
  private static byte[][] animData2;
  private static int cursorRow = -1;
  private static int currentSound = -1;
  private static int tickCount;
  private static int bonusPoints;
  private static int frameMillis;
  private static int focusRow;
  private static long startTime;
  public static int buildNumber = 53;
  private static long deadline;
  private static int[] durations;
  private static int[] enemyStats;
  private static int[][] cellStates;
  private static int[][] cellColors;
  private static int[] digitCodes = {49, 51, 52, 54, 55, 57};
  private static int activeRow = -1;
  private static int activeKey = -1;
  private static boolean skipNext = false;
  private static int activeColumn;
  private static int lastLevel = -1;
  private static int lastPhase = -1;
  private static int hudOffset;
  private static boolean busy;
  private static int hudAlpha;
  private static boolean flashing;
  private static boolean shaking;
  private static long pauseStart;
  private static Image overlayImage;
  private static int backgroundWidth;
  private static int backgroundHeight;
  private static int backgroundFillColor;
  private static int[] highlightColors = {-16777216, -11834152, -3511040};
  private static int[] bufX;
  private static int[] bufY;
  private static int[] bufZ;
  private static long[] dates;
  private static char[][] labelRows;
  private static char[][] menuLabels;
  private static int menuCursor;
  private static boolean clearingMode;
  private static boolean drawingList;
  private static int highlightIndex;
  private static int[] hiScoreSlots;
  private static int[] hiScoreRanks;
  private static int[] calendarFields;
  private static int[] calendarOffsets;
  private static short[][] frameHeaders;
  private static byte[][] frameFlags;
  private static short[][][] animData;
  private static short[][] animHeaders;
  private static short[][] objectStates;
  private static volatile int state;
  private static boolean disposed;
  private static volatile int lastKeyCode;
  public static volatile int currentState;
  private static volatile boolean animating2;

  private static void updateTargets(int time) {
    int position = getTrackPosition(4);
    for (int row = 15; row > 0; row--) {
      int target = durations[row];
      int base = durations[0];
      int objectIndex = row + 2;
      updateObject(objectIndex, time);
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
      updateTrack(position);
    }
    // Past position 12538 the end sequence starts once. From then on durations[0] stops following
    // the track.
    if (position > 12538 && getObjectValue(0, 0) != 5) {
      setObjectType(0, 5);
      resetObject(0);
      updateObjectFrame(2, 0);
      resetObject(2);
    } else if (activeFlags[4]) {
      if (getObjectValue(2, 0) != 0) {
        setObjectType(2, 0);
      }
      setObjectFlagBits(2, 32, false);
      stopObject(0);
      updateObject(0, time);
      updateObject(1, time);
      if (animating2) {
        resetKeyState();
        spawnEffect(38, 12, 11, getScreenCoord(0), getScreenCoord(1));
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
            setObjectTimer(objectIndex, 150);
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
                  int distance = TextMenu.abs(position + 170 - durations[activeRow]);
                  int error = distance * 100 / 350;
                  cellColors[activeRow - 1][1] = TextMenu.blendColor(-7278960, -256, -65536, error);
                  ringColors[activeColumn << 1] += 100 - error;
                  ringColors[(activeColumn << 1) + 1]++;
                  setObjectType(2, enemyStats[activeRow] == 512 ? 2 : 1);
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
    updateObject(2, time);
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
    hudAlpha = dialogValue;
    state = 6;
    hudOffset = dialogType;
    activeFlags[8] = false;
    busy = false;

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
    hudOffset = -1;
    busy = false;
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
    setInputLevel(2);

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

    setInputLevel(-1);
  }

  private static boolean tryLoadScores() {
    DataInputStream in;

    if ((in = TextMenu.openRecordInput("topten")) == null) {
      return false;
    }

    setInputLevel(1);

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

      TextMenu.closeStore(TextMenu.recordInput);
    } catch (Exception ex) {
      setInputLevel(-1);
      return false;
    }

    setInputLevel(-1);

    return true;
  }

  /**
   * The "game" layout is level, mode and counter as bytes, then two shorts per player.
   */
  private static void saveGame() {
    DataOutputStream out = TextMenu.openRecordOutput("game", false);
    setInputLevel(2);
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
    setInputLevel(-1);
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

    setInputLevel(1);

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

    TextMenu.closeStore(TextMenu.recordInput);
    setInputLevel(-1);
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
        TextMenu.clearOutput();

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

      TextMenu.clearOutput();

      TextMenu.appendString(49, false);
      TextMenu.appendPadded(8, (bufY[entryIndex] + 5) / 10, 0);
      TextMenu.appendPadded(9, (bufZ[entryIndex] + 5) / 10, 0);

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

      TextMenu.appendStringById(10, activity);
      TextMenu.appendStringById(11, untilScore);

      for (int index = calendarFields.length - 1; index >= 0; index--) {
        if (index == 5) {
          StringBuffer buffer = new StringBuffer();

          buffer.append(' ');
          buffer.append(TextMenu.getString(50 + date.get(calendarFields[index])));
          TextMenu.replaceToken(index, buffer.toString().toCharArray());
        } else if (index == 1) {
          // Field 1 is shown one higher than Calendar returns it.
          TextMenu.appendPadded(
              index, date.get(calendarFields[index]) + 1, calendarOffsets[index]);
        } else {
          TextMenu.appendPadded(
              index, date.get(calendarFields[index]), calendarOffsets[index]);
        }
      }

      prompt = -2;
    }

    TextMenu.setPrompt(TextMenu.getString(prompt));
  }
}
