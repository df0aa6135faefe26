import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas draws a layered side-scrolling scene. All state is static, so every instance shares
 * one scene. Each layer i has a depth delays[i] that divides its scroll offset and object
 * positions.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int chapter;
    private static long[] tickTimes;
    private static int[] elapsedTimes;
    private static int[] columnOffsets;
    private static int[] flags2;
    private static boolean[] activeFlags;
    private static int[][] keyFrameValues;
    private static int[] counters = new int[3];
    private static int[] ringColors;
    private static int lastState = -1;
    private static int phase;
    private static int[][] cacheData = new int[3][];
    private static Image[] icons;
    private static int[] iconOffsetX;
    private static int[] iconOffsetY;
    private static int boardY;
    private static int boardW;
    private static int drawX;
    private static int animFrame;
    private static long deadline;
    private static byte[] rawBytes;
    private static int[] durations;
    private static int[] enemyStats;
    private static int[] counts;
    private static byte[][] cellFlags;
    private static int[] lookupA;
    private static int[] cellIndices;
    private static byte[] codes;
    private static int[] delays;
    
    private static int[] jumpTable;
    private static int[][] gapSpans;
    private static int[][] flags3;
    private static int fadeAmount;
    private static int[][] cellStates;
    private static int[][] gapLimits;
    private static int[] jumpTarget;
    private static int fadeStep;
    private static int scrollX;
    private static int baseTime;
    
    private static int fadeLimit;
    private static int[] colorsB;
    private static int[] bandColors;
    private static int[][] cellColors;
    private static char[] DIGIT_CHARS = {'1', '3', '4', '6', '7', '9'};
    
    public static final String[] PROPERTY_KEYS = new String[] { "MIDlet-Version" };
    
    private static short[][] frameHeaders;
    private static byte[][] frameFlags;
    private static short[][][] animData;
    private static short[][] animHeaders;
    private static Image[] tileImages;
    private static short[][] objectStates;
    
    public static int screenWidth;
    private static int screenHeight;
    public static volatile int currentState;
    private static volatile boolean stateFlag;

    private static void loadLevel(String type, int[] indices) {
        byte[] data = (byte[]) Util.readArray(Util.loadResource(type, 0), 1, 1);
        int[] blocks = (int[]) (int[]) Util.readArray(Util.loadResource(type, 1), 4, 2);
        byte[][] datas = (byte[][]) (byte[][]) Util.readArray2D(Util.loadResource(type, 2), 1, 1);
        int[][] enemyData = (int[][]) (int[][]) Util.readArray2D(Util.loadResource(type, 3), 4, 2);
        int[][] xCoords = (int[][]) (int[][]) Util.readArray2D(Util.loadResource(type, 4), 4, 2);
        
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
        gapSpans = xCoords;
        flags3 = enemyData;
        cellFlags = datas;
        
        cellStates = new int[enemyData.length][];
        gapLimits = new int[enemyData.length][];
        // Precompute the scaled positions of every layer's objects
        for (int i = 0; i < blocks.length; i++) {
            int w = blocks[i];
            if (flags3[i] != null) {
                int n = flags3[i].length;
                cellStates[i] = new int[n];
                for (int j = 0; j < n; j++) {
                    cellStates[i][j] = toScreen(true, enemyData[i][j], w);
                }
            }
            
            if (gapSpans[i] != null) {
                int m = flags3[i].length;
                gapLimits[i] = new int[m];
                for (int j = 0; j < m; j++) {
                    gapLimits[i][j] = toScreen(false, xCoords[i][j], w);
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
                while (jVal > 0 && cellStates[i][jVal] > val) jVal--;
            } else {
                while (jVal < cellStates[i].length - 1 && cellStates[i][jVal] < val) jVal++;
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
        Util.setClip(graphics, 0, 0, screenWidth, screenHeight);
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
                    startInterpolation(2, 0, 100, 0, 2, 0, false);
                    // Case 2 reads delays[draw - 1], so a layer coded 2 cannot be layer 0. Slot 3
                    // runs from this layer's depth to the next layer's, and slot 2 supplies the
                    // 0-100 blend percent.
                    startInterpolation(3, delays[draw],
                            delays[draw - 1], 0, 3, 0, false);
                    int n10 = 0;
                    graphics.setColor(colorsB[0]);
                    // Each pass fills one strip from the previous edge to the height of 512 world
                    // units at the interpolated depth. The colour is set after the fill, so the
                    // first strip uses colorsB[0]. The loop ends only once activeFlags[3] is set.
                    while (!activeFlags[3]) {
                        int n6 = interpolationValue(3);
                        int n7 = toScreen(false, baseTime, n6);
                        int n8 = toScreen(false, 512, n6);
                        n10 = fadeStep - (n8 - n7);
                        graphics.fillRect(0, n3, screenWidth, n10 - n3);
                        n3 = n10;
                        graphics.setColor(Util.blendColor(colorsB[0], colorsB[1], colorsB[2],
                                interpolationValue(2)));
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
                        graphics.setColor(Util.blendColor(bandColors[2], bandColors[1],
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
                final int[] array2 = cellStates[draw];
                // Drawing stops at the first object more than half a screen past the right edge.
                // Together with the cursor's lag on the left, this needs cellStates[draw] sorted
                // ascending.
                for (int j = n20; j < array2.length && n21 > array2[j]; ++j) {
                    int n22 = n18 - gapLimits[draw][j];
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
            // iconOffsetY. Anchor 20 is TOP|LEFT.
            if (n4 <= 14 && icons[n4] != null) {
                o = icons[n4];
                final int n9 = n5 - (iconOffsetX[n4] >> 1);
                int iy = n6 - iconOffsetY[n4];
                graphics2.drawImage((Image) o, n9, iy, 20);
                int[] clip = Util.getClip(graphics2);
                // Id 5 repeats its top 8 rows in clipped 8-pixel strips from the screen top down
                // to the image. Id 11 repeats its bottom 8 rows from y to the bottom edge. The
                // clip is saved before and restored after.
                if (n4 == 5) {
                    int j = 0;
                    while (j < iy) {
                        graphics2.setClip(0, j, screenWidth, 8);
                        graphics2.drawImage((Image) o, n9, j, 20);
                        j += 8;
                    }
                } else if (n4 == 3 || n4 == 11) {
                    int j = n6;
                    while (j < screenHeight) {
                        graphics2.setClip(0, j, screenWidth, 8);
                        graphics2.drawImage((Image) o, n9, j - iconOffsetY[n4] + 8, 20);
                        j += 8;
                    }
                }
                Util.restoreClip(graphics2, clip);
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
                                            // DIGIT_CHARS, and any bit in the second byte doubles
                                            // it. The box is twice the text width, centred on the
                                            // point, and 1.5 font heights tall.
                                            final int n30 = n11 - 2 - 1;
                                            String value = String.valueOf(DIGIT_CHARS[cellColors[n30][0]
                                                    & 0xFF]);
                                            if ((cellColors[n30][0] & 0xFF00) != 0x0) {
                                                value = value + value;
                                            }
                                            final int n31 = Util.stringWidth(2, value);
                                            final int f = Util.fontHeight(2);
                                            graphics.setColor(cellColors[n30][1]);
                                            graphics.fillRect(n28 - n31, n29, n31 << 1, f * 3
                                                    / 2);
                                            graphics.setColor(-16777216);
                                            graphics.drawRect(n28 - n31, n29, n31 << 1, f * 3
                                                    / 2);
                                            // A box filled with -1 gets black text; any other fill
                                            // gets the alternate text colour.
                                            if (cellColors[n30][1] == -1) {
                                                Util.setFontColor(2, -16777216);
                                            } else {
                                                Util.setFontColor(2, -2894893);
                                            }
                                            Util.drawString(2, value, n28 - (n31 >> 1), n29 + f / 3);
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
                                                Util.setFontColor(2, -16777216);
                                                // The value is rounded to the nearest ten and shown
                                                // in tens: 47 gives 5, 95 gives 10. The width adds a
                                                // '1' only for 10, plus the last digit's width less
                                                // one, and the number is centred on the point.
                                                final int n32 = (n18 == 0) ? ((boardY + 5) / 10)
                                                        : ((boardW + 5) / 10);
                                                int n33 = (n32 == 10) ? Util.charWidth(
                                                        2, '1', false)
                                                        : 0;
                                                n33 += Util.charWidth(2, (char)
                                                        ('0' + n32 % 10), false) - 1;
                                                Util.drawNumber(2, n32, 2, n28
                                                        - (n33 >> 1), n29
                                                        - (Util.fontHeight(2) >> 1), false, false);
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
                            int transform = 0;
                            final int n43 = ((n36 & 0x1) != 0x0) ? 1 : 0;
                            final int n44 = ((n36 & 0x2) != 0x0) ? 1 : 0;
                            final int n45 = n36 >> 2;
                            // Rotated regions swap width and height
                            switch (n45) {
                                // Values are the MIDP Sprite transform constants: 5 rotates 90
                                // degrees, 3 rotates 180, 6 rotates 270. A rotation ignores the
                                // flip bits.
                                case 1: {
                                    transform = 5;
                                    n41 = n42;
                                    n42 = array8[(n34 << 2) + 2];
                                    break;
                                }
                                case 2: {
                                    transform = 3;
                                    break;
                                }
                                case 3: {
                                    transform = 6;
                                    n41 = n42;
                                    n42 = array8[(n34 << 2) + 2];
                                    break;
                                }
                                default: {
                                    // With no rotation, bit 0 alone mirrors (2) and bit 1 alone is
                                    // a vertical flip (1). Both together equal a 180-degree turn
                                    // (3).
                                    if (n43 != 0x0 && n44 == 0) {
                                        transform = 2;
                                        break;
                                    }
                                    if (n43 == 0 && n44 != 0) {
                                        transform = 1;
                                        break;
                                    }
                                    if (n43 != 0x0 && n44 != 0) {
                                        transform = 3;
                                        break;
                                    }
                                    break;
                                }
                            }
                            // drawRegion throws when the region falls outside the image. The catch
                            // skips that part and keeps drawing the rest of the object.
                            try {
                                graphics.drawRegion(image, (int) n39, (int) n40, (int) n41, (int) n42, transform, n20 + n37, n21 + n38, 20);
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
        // stateFlag is set.
        if (stateFlag && GameCanvas.currentState == 11 || GameCanvas.currentState == 9) {
            stepInterpolation(4);
            stepInterpolation(5);
        }
        // Once slot 4 is flagged, control passes to state 28 with phase 27, and the last scroll
        // values are not applied.
        if (activeFlags[4]) {
            phase = 27;
            requestState(28, false);
            return;
        }
        setScrollX(interpolationValue(4));
        setScrollY(interpolationValue(5));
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
}
