import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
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
    private static int[][] keyFrameTimes;
    private static int fadeStep2;
    private static int[] ringColors;
    private static Image[] sprites;
    private static int level = 1;
    private static long lastTick = -1L;
    private static int gameMode;
    private static int lastState = -1;
    private static Image backgroundImage;
    // Sound table: the low byte is the resource index, 0x1000 starts playback and the sign bit marks looping MIDI music
    private static int[] keyCodes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5133, 5134, 5135, -1, -2147478511};
    private static byte[][] animData2;
    private static int cursorRow = -1;
    private static int currentSound = -1;
    private static int[][] cacheData = new int[3][];
    private static Image[] icons;
    private static int[] iconOffsetX;
    private static int[] iconOffsetY;
    private static int procmask;
    private static int bonusPoints;
    private static int scrollY;
    private static int frameCounter2;
    private static int boardX;
    private static int boardY;
    private static int boardW;
    private static int animStep;
    public static int configValue = 53;
    private static int hoverCol;
    private static int hoverRow;
    private static int cameraX;
    private static int cameraY;
    private static Image backgroundImage2;
    private static int[] pageOrder;
    public static int itemCount;
    private static long deadline;
    private static int[] bandColors;
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static int pointerOffset = -1;
    private static Image pointerImage;
    private static int transitionType;
    private static boolean transitionStarted;
    private static int transitionState;
    private static boolean transitionFilled;
    private static Image splashImage;
    private static int backgroundW;
    private static int backgroundH;
    private static int backgroundColor;
    private static boolean isLoaded;
    private static boolean isPaused;
    private static boolean audioReady;
    private static boolean musicActive;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static volatile int state;
    private static boolean transitionsDisabled;
    public static long currentTime;
    public static Graphics graphics;
    public static int screenWidth;
    private static int screenHeight;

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
                    Font f = Font.getFont(0, 1, 8);
                    gfx.setFont(f);
                    // flags[1] counts tenths, so 7 prints "70%" and fills 7/10 of the bar.
                    String num = new StringBuffer().append(spartial).append("0%").toString();
                    gfx.setColor(-16777216);
                    gfx.drawString(num, sfx + (sfw - f.stringWidth(num) >> 1), sfy - f.getHeight() - 8, 20);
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
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                g.drawImage(splashImage, screenWidth - backgroundW >> 1, screenHeight - backgroundH >> 1, 20);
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
                            TextMenu.clip(gfx, 0, 0, screenWidth, screenHeight);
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
            gfx.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, lineh - (backgroundImage.getWidth() >> 1), 20);
            return;
        }
        case 9:
        case 19:
        case 26:
            drawMenuBg(graphics);
            return;
        case 10:
        case 11: {
            Graphics gfx;
            drawMenuBg(gfx = graphics);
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
            int dialSize = (getLayoutValue(2, 9) >> 4 << 5) + ringHalf;
            int digitHalfW = TextMenu.measureChar(0, '5', false) >> 1;
            int digitHalfH = TextMenu.getFontGap(0) >> 1;
            int dialRadius = dialSize >> 1;
            // The four rings are drawn at the diagonals of (cx, cy): upper right, lower right,
            // lower left, then upper left.
            int offset = dialRadius * TextMenu.cos(45) >> 8;
            int cx = getLayoutValue(3, 4) + getLayoutValue(2, 4) >> 1;
            int cy = getLayoutValue(3, 5) - (getLayoutValue(3, 9) >> 4 << 3);
            // 16711935 marks a ring without a colored fill
            if (ringColors[0] != 16711935) {
                gfx.setColor(ringColors[0]);
                gfx.fillArc(cx - radius + offset, cy - radius - offset, diameter, diameter, 0, 360);
            }
            gfx.drawImage(ring, cx - ringHalf + offset, cy - ringHalf - offset, 20);
            if (blink) {
                TextMenu.drawNumber(0, 5, 1, cx + offset - digitHalfW, cy - offset - digitHalfH, false, false);
            }
            if (ringColors[1] != 16711935) {
                gfx.setColor(ringColors[1]);
                gfx.fillArc(cx - radius + offset, cy - radius + offset, diameter, diameter, 0, 360);
            }
            gfx.drawImage(ring, cx - ringHalf + offset, cy - ringHalf + offset, 20);
            if (blink) {
                TextMenu.drawNumber(0, 5, 1, cx + offset - digitHalfW, cy + offset - digitHalfH, false, false);
            }
            if (ringColors[2] != 16711935) {
                gfx.setColor(ringColors[2]);
                gfx.fillArc(cx - radius - offset, cy - radius + offset, diameter, diameter, 0, 360);
            }
            gfx.drawImage(ring, cx - ringHalf - offset, cy - ringHalf + offset, 20);
            if (blink) {
                TextMenu.drawNumber(0, 5, 1, cx - offset - digitHalfW, cy + offset - digitHalfH, false, false);
            }
            if (ringColors[3] != 16711935) {
                gfx.setColor(ringColors[3]);
                gfx.fillArc(cx - radius - offset, cy - radius - offset, diameter, diameter, 0, 360);
            }
            gfx.drawImage(ring, cx - ringHalf - offset, cy - ringHalf - offset, 20);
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
            gfx.drawImage(needle, cx - needleHalf + (dialRadius * TextMenu.cos(fadeStep2) >> 8), cy - needleHalf - (dialRadius * TextMenu.sin(fadeStep2) >> 8), 20);
            return;
        }
        case 12:
        case 13: {
            Graphics gfx;
            drawMenuBg(gfx = graphics);
            int width = sprites[0].getWidth();
            // fadeStep2 runs from 0 to 1536 and maps onto the 67 pixel bar; for example, 768 gives
            // 33. State 13 uncovers the first filled pixels, while state 12 keeps the bar fully
            // covered.
            int filled = fadeStep2 * 67 / 1536;
            gfx.drawImage(sprites[0], screenWidth - width >> 1, 5, 20);
            gfx.setColor(-16776961);
            gfx.fillRect((screenWidth - width >> 1) + 6, 16, 67, 10);
            if (state != 12 && width > 0) {
                gfx.drawImage(sprites[0], screenWidth - width >> 1, 5, 20);
                gfx.setColor(-16776961);
                gfx.fillRect((screenWidth - width >> 1) + filled + 6, 16, 67 - filled, 10);
            }
            return;
        }
        case 14:
        case 16:
            drawMenuBg(graphics);
            return;
        case 20: {
            Graphics gfx = graphics;
            drawMenuBg(graphics);
            int sw = sprites[0].getWidth();
            int sh = 7 * sprites[0].getHeight() / 8;
            int bw = sprites[1].getWidth() >> 1;
            gfx.drawImage(sprites[0], 5, 5, 20);
            // fadeStep2 from 0 to 90 moves the marker from 7/8 of the sprite height up to its top.
            int lposy = sh - fadeStep2 * sh / 90 - bw;
            gfx.drawImage(sprites[1], sw + 5, lposy + 5, 20);
            return;
        }
        case 21:
            drawDial();
            return;
        case 22:
        case 23:
        case 24:
            drawMenuBg(graphics);
            return;
        case 27: {
            Graphics gfx;
            drawMenuBg(gfx = graphics);
            // The default of -1, and also 0, hide the pointer; pointerOffset centres the image on
            // the point.
            if (pointerX > 0 && pointerImage != null) {
                gfx.drawImage(pointerImage, pointerX - pointerOffset, pointerY - pointerOffset, 20);
            }
            return;
        }
        case 28: {
            Graphics gfx;
            drawMenuBg(gfx = graphics);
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
            drawMenuBg(graphics);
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
            preparePlayer(sound, sampledata);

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
        icons = new Image[14];

        for (int i = 0; i < 14; i++) {
            icons[i] = null;
        }
        iconOffsetY = new int[14];
        iconOffsetX = new int[14];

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
                    icons[bonusPoints] = TextMenu.loadImageNonMaskedColor("/o.bin", bonusPoints, 0, 0);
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
        animStep = 0;
        // runMode is given the state from before the switch to 5; case 5 then draws on the black
        // backgroundColor set here.
        runMode(2, state);
        backgroundColor = -16777216;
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
}
