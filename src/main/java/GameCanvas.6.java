import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Main game canvas: settings, animated objects, sound and the game thread.
public final class GameCanvas extends Canvas implements Runnable {
    private static int scratchValue;
    private static long[] tickTimes;
    private static int[] selKeys;
    private static int[] elapsedTimes;
    private static int[] flagValues;
    private static int[] colors;
    private static int[] tileIds;
    private static int languageIndex = 1;
    private static int levelCount;
    private static long lastEventTime = -1L;
    private static byte[][] scriptData;
    private static int[][] cacheData = new int[3][];
    private static int x;
    private static int y;
    private static int z;
    private static long startTime;
    public static int buildNumber = 53;
    private static int[][] gridData;
    private static char[][] menuLabels;
    private static int difficulty;
    private static boolean showHelp;
    private static int mainMenuIndex;
    private static long saveTimer;
    private static short[][] frameHeaders;
    private static byte[][][] frameDataBlocks; // per frame: key poses, one frame index per bone
    private static byte[][] frameFlags; // per frame: 2 bytes/bone (start value, then flags)
    private static short[][][] animData; // per frame, per bone: flat int16 key data (4 or 5 shorts per key, 2 more with offsets)
    private static short[][] animHeaders; // per image: packed clip tables, 4 shorts per clip
    private static Image[] tileImages;
    private static int imageCount;
    private static short[][] objectStates;
    private static int activeCount;
    private static int cellCols;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int mapWidth;
    private static int mapHeight2;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static GameCanvas instance;
    public static MainMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int state;
    private static int prevState;
    private static boolean loading;
    private static volatile boolean actionPending;
    private static boolean focused;
    public static long currentTime;
    public static int screenWidth;
    private static int screenHeight;
    public static volatile int currentState;
    private static boolean musicOn;

    private static void saveSettings() {
        setDisplayImage(2);
        DataOutputStream dataOutputStream = TextMenu.openRecordOutput("prefs", false);
        try {
            // Layout: language byte, four labels (length byte, then chars), music flag, difficulty
            // byte, help flag, menu value byte, save time.
            dataOutputStream.writeByte(languageIndex);
            for (int i = 0; i < 4; i++) {
                char[] cArr = menuLabels[i];
                int length = cArr.length;
                dataOutputStream.writeByte((byte) length);
                for (int i2 = 0; i2 < length; i2++) {
                    dataOutputStream.writeChar(cArr[i2]);
                }
            }
            dataOutputStream.writeBoolean(musicOn);
            dataOutputStream.writeByte(difficulty);
            dataOutputStream.writeBoolean(showHelp);
            dataOutputStream.writeByte(mainMenuIndex);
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
            languageIndex = openRecordInput.readByte();
            for (int i = 0; i < 4; i++) {
                byte readByte = openRecordInput.readByte();
                char[] cArr = new char[readByte];
                menuLabels[i] = cArr;
                for (int i2 = 0; i2 < readByte; i2++) {
                    cArr[i2] = openRecordInput.readChar();
                }
            }
            musicOn = openRecordInput.readBoolean();
            difficulty = openRecordInput.readByte();
            showHelp = openRecordInput.readBoolean();
            mainMenuIndex = openRecordInput.readByte();
            saveTimer = openRecordInput.readLong();
            // drops by 100 for every three days since the last save
            mainMenuIndex = (int) (mainMenuIndex - (((System.currentTimeMillis() - saveTimer) / 259200000L) * 100L));
            // Seven days since the save are two whole periods, so 250 drops to 50. The floor is 0.
            if (mainMenuIndex < 0) {
                mainMenuIndex = 0;
            }
            // The store is closed before saveSettings reopens it. The rewrite stamps a new save
            // time, so the decay is not counted twice.
            TextMenu.closeStore(TextMenu.recordStore);
            saveSettings();
        } catch (Exception unused) {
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
        sArr2[s10] = (short) s4;
        short s11 = (short) (s3 + 5);
        sArr2[s11] = (short) s5;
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
        if (i2 < 0) {
            // A negative value is a percentage of the frame's own multiplier: -50 with a base of
            // 20 gives 10.
            i2 = (-i2) * s3 / 100;
        }
        if (i2 != s3) {
            sArr[s + 1] = (short) i2;
            short s4 = sArr2[2];
            for (int i3 = 0; i3 < s4; i3++) {
                int i4 = s + 10 + s4 + (i3 << 1) + 1;
                boolean z = sArr[i4] >= 0;
                // Running timers are rescaled against the frame's base multiplier. A positive one
                // that overflows is clamped to 32767.
                sArr[i4] = (short) ((sArr[i4] * i2) / s3);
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
                        onAction(i, s2, -1);
                        // onAction may re-init the object, jump it to another frame (both set flag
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
                        onAction(i, s2, 0);
                        if (sArr != objectStates[i] || (sArr[s + 3] & 8) != 0) {
                            return;
                        }
                    }
                    if (i7 > 0 && (startFlags & 2) != 0) {
                        byte[][] bArr2 = frameDataBlocks[s2];
                        for (int length = bArr2.length - 1; length >= 0; length--) {
                            // An event block's first byte is the bone-0 key that fires it.
                            // onAction receives the block index plus one, 0 for key 0 and -1 for
                            // the end of the list.
                            if (i7 == bArr2[length][0]) {
                                onAction(i, s2, length + 1);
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
                    short s6 = sArr5[i8 + 5];
                    short s7 = sArr5[i8 + 6];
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
            if (createPlayer.getState() == 100) {
                try {
                    createPlayer.realize();
                } catch (Exception unused) {
                }
            }
            if (createPlayer.getState() == 200) {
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
            if (player.getState() == 400) {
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
}
