import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
	implements Runnable
{
	private static int mode;
	private static long[] tweenStartTimes;
	private static int[] tweenFrom;
	private static int[] tweenTo;
	private static int[] tweenDelays;
	private static int[] tweenDurations;
	private static int[] tweenValues;
	private static int[] tweenLoops;
	private static int[] tweenModes;
	private static boolean[] activeFlags;
	private static boolean[] tweenReverse;
	private static boolean[] tweenRunning;
	private static int[] tweenCurves;
	private static int[] tweenSteps;
	private static int[][] keyFramesX;
	private static int[][] keyFramesY;
	private static int[] channelStates = new int[3];
	private static int fadeStep2;
	private static int selectedRing;
	private static int[] ringColors;
	private static Image[] sprites;
	private static boolean spritesLoaded;
	private static int pendingSound = -1;
	private static int level = 1;
	private static int stage;
	private static int score;
	private static int currentMusicIndex = -1;
	private static int currentSoundIndex = -1;
	private static int frameDelay;
	private static int drawX;
	private static int animFrame;
	private static int current;
	private static int next;
	private static int cameraX;
	private static int cameraY;
	private static int state;
	private static char[] labels;
	private static int labelOffsetA;
	private static int labelOffsetB;
	private static Image backgroundImage2;
	private static int iconIndex;
	private static int[] timings;
	public static int timeLeft;
	private static boolean animating = true;
	private static long lastRepeatTime;
	private static Image frameImage;
	private static int maxGauge;
	private static int baseSize;
	private static int baseX;
	private static long deadline;
	private static int baseAngle;
	private static boolean gameOver;
	private static int[] costTable = {1000, 1500, 1000, 1300, 1300};
	private static byte[] byteBuf;
	private static int[] offsetsX;
	private static int[] hitRadii;
	private static int lineCount;
	private static int levelIndex;
	private static int activeSlot;
	private static int drainRate;
	private static int colOffset;
	private static int cellMargin;
	private static int originY;
	private static int energy;
	private static int boost;
	private static int[] pathX;
	private static int[] pathY;
	private static int frameIndex;
	private static int prevPosition;
	private static int prevOffset;
	private static int[] positionsX;
	private static int[] positionsY;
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
	private static int[] leftTenths;
	private static int[] rightTenths;
	private static char[][] pageLabels;
	private static boolean isLoaded;
	private static boolean isPaused;
	private static boolean showHelp;
	private static boolean pagingEnabled;
	private static boolean listVisible;
	private static int page;
	private static short[][] objectStates;
	private static volatile int activeKey;
	public static long currentTime;
	public static Graphics graphics;
	public static int screenWidth;
	private static int screenHeight;
	public static volatile int lastKey;

	public static final void updateTimer(int elapsed, int mode)
	{
		switch (mode) {
		case 0:
		{
			timeLeft -= elapsed;
			boolean forward = true;
			// In menu type 3, key 3 skips forward and key 1 goes back at once by forcing the
			// countdown to zero.
			if ((Engine.menuType == 3) && ((lastKey == 1) || (lastKey == 3))) {
				timeLeft = 0;
				if (lastKey == 1) {
					forward = false;
				}
				resetInput();
			}
			if (timeLeft <= 0) {
				if (forward) {
					Engine.stepForward(Engine.slides, timings);
				} else {
					Engine.stepBack(Engine.slides, timings);
				}
				timeLeft = timings[14];
				return;
			}
			break;
		}
		case 2:
		{
			if (lastKey == Engine.cancelKey) {
				Engine.menuDone = true;
				Engine.menuAccepted = true;
				return;
			}
			// nothing pressed and the timeout (if any) has not run out yet
			if ((lastKey != 9) && (lastKey != 10) && (lastKey != 3) && (lastKey != 1)
					&& ((Engine.timeout < 0) || (System.currentTimeMillis() - Engine.timeoutStart <= Engine.timeout))) {
				break;
			}
			boolean forward = lastKey != 1;
			// At the last slide only keys 9 and 10 accept; key 3 or an expired timeout closes
			// without accepting.
			if (forward && Engine.atEnd(timings)) {
				Engine.menuDone = true;
				Engine.menuAccepted = (lastKey == 9) || (lastKey == 10);
			} else {
				if (forward) {
					Engine.stepForward(Engine.slides, timings);
				} else {
					Engine.stepBack(Engine.slides, timings);
				}
				handleTimeout(mode);
				Engine.timeoutStart = System.currentTimeMillis();
				// A timeout of -1 turns on timed advance after the first step; other negative
				// values stay untimed.
				if (Engine.timeout == -1) {
					Engine.timeout = timings[14];
				}
			}
			resetInput();
			break;
		}
		default:
			break;
		}
	}

	public static final void resetKeyState()
	{
		next = -1;
		current = -1;
		state = 0;
	}

	public static final void setLabels(char[] text) {
		labels = text;
		labelOffsetA = -20;
		labelOffsetB = -2;
	}

	private static void drawArrow(Graphics graphics, int dir, int x, int y) {
		if (backgroundImage2 != null) {
			int[] arrayOfInt = Engine.getClipState(graphics);
			// The image holds four frames side by side. The clip shows one frame, and dir selects
			// it by shifting the image left dir frame widths.
			int w = backgroundImage2 == null ? 0 : backgroundImage2.getWidth() >> 2;
			if (dir > 0) x -= (w >> 1);
			Engine.applyClip(graphics, x, y, w, backgroundImage2.getHeight());
			graphics.drawImage(backgroundImage2, x - dir * w, y, 20);
			Engine.restoreClip(graphics, arrayOfInt);
		}
	}

	private static void drawBubble(Graphics graphics, int style, int color, int x, int y, int w, int h) {
		int dir = 0;
		boolean bool = false;
		if (((Engine.menuType & 0x20000000) != 0) && ((drawX != -1) || (animFrame != -1))) { bool = true;
			int i = 0; int j = 0;

			if (drawX > x + w) i = drawX - x - w;
			else if (drawX < x) i = drawX - x;
			if (animFrame > y + h) j = animFrame - y - h;
			else if (animFrame < y) j = animFrame - y;
			// dir is the side of the box the point lies on: 0 above by default, 1 right, 2 below,
			// 3 left. Ties go to the left and right sides.
			if (i >= Engine.absValue(j)) dir = 1;
			else if (-i >= Engine.absValue(j)) dir = 3;
			else if (j >= Engine.absValue(i)) dir = 2;

			if ((Engine.menuType & 0x80000000) != 0)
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
		}if ((Engine.menuType & 0x80000000) != 0) {
			graphics.setColor(color);
			x -= 10;
			y -= 10;
			w += 20;
			h += 20;
			int i1 = Engine.minInt(30, w * 2 / 3);
			int j1 = Engine.minInt(30, h * 2 / 3);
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

				Engine.fillTriangle(graphics, arrayOfInt1, 0, arrayOfInt2, 0, 3, color);
				Engine.drawPolyline(graphics, arrayOfInt1, 0, arrayOfInt2, 0, 3, 0);
			}
		} else {
			// Seeding from the box geometry draws the same cloud outline every frame while the box
			// is unchanged.
			Engine.setRandomSeed(0, (long) (x + (y << 8) + (w << 16) + (h << 24)));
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
					while ((size = Engine.minInt(10 + Engine.nextRandom(10), horizontal ? endX - px : endY - py)) == last && ++tries < 5) {}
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

			GameCanvas.graphics.setColor(color);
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
		if ((Engine.inputMode == 2) && (Engine.visibleCount == 0)) animating = (!animating);
		if ((Engine.inputMode == 1) && ((Engine.menuType & 0x8000000) != 0) && (objectStates != null)) {
			for (int i = 0; i < objectStates.length; i++)
				advanceObjectAnimation(i, 50);
		}
	}

	public static void handleListKey()
	{
		if (listVisible) {
			switch (lastKey) {
			case 2:
			case 4:
				if (pagingEnabled) {
					int step = lastKey == 4 ? -1 : 1;
					// four pages of ten entries, wrapping around
					if ((page += step) < 0) {
						page = 3;
					} else if (page > 3) {
						page = 0;
					}
					for (int i = 0; i < 10; i++) {
						// Entries run up to 39, so pageLabels, leftTenths and rightTenths need at
						// least 40 items.
						int entry = i + page * 10;
						Engine.itemIds[i] = (short) entry;
						Engine.itemLabels[i] = pageLabels[entry];
						// Each tenths value is rounded to the nearest whole before adding: 14 and
						// 15 give 1 + 2 = 3.
						Engine.itemValues[i] = (short) ((leftTenths[entry] + 5) / 10 + (rightTenths[entry] + 5) / 10);
					}
					showEntryDetails(Engine.itemIds[Engine.focusIndex]);
					refreshMenu();
					next = -1;
					current = -1;
					resetInput();
				}
				break;
			case 9:
			case 10:
			case 11:
			case 14:
				Engine.menuDone = true;
				Engine.menuResult = -1;
				resetInput();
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
		if ((System.currentTimeMillis() - lastRepeatTime > delay) && ((Engine.itemTypes[Engine.focusIndex] == 2) || (Engine.itemTypes[Engine.focusIndex] == 3)))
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
			Engine.itemValues[Engine.focusIndex] += 1;
			// Key 24 cycles the value through 2, 3, 4 and back to 2.
			if (Engine.itemValues[Engine.focusIndex] > 4) Engine.itemValues[Engine.focusIndex] = 2;
			if (Engine.itemLinks[Engine.focusIndex] >= 0) setOption(Engine.itemLinks[Engine.focusIndex], Engine.itemValues[Engine.focusIndex]);
		}

		// Types 2 and 3 are never consumed; while the list is open, only key -1 is.
		if ((type == 2) || (type == 3)) {
			bool = false;
		} else {
			bool = true;
			if (listVisible)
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
		int oldKey = activeKey;
		Engine.inputMode = newType;
		activeKey = newKey;

		return oldKey;
	}

	public static final void loadImages() {
		// Images load only once, but iconIndex is reset on every call.
		if (backgroundImage2 == null) {
			frameImage = Engine.loadImage("/mb", -1, 0, 0);
			backgroundImage2 = Engine.loadImage("/ma", -1, 0, 0);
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
				startTransition(36, 5, 6, 100 - Engine.absValue(1024 - baseSize) * 100 / 1024, maxGauge * 80 / 720);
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
		g.drawImage(imgDD, cx - (imgDD.getWidth() >> 1), cy - (imgDD.getHeight() >> 1), 20);
		for (int i = 0; i < 3; i++) {
			int degree = 30 + i * 45;
			// cosDeg and sinDeg results are shifted right 8 bits, so 256 stands for 1. The rings
			// sit at 30, 75 and 120 degrees on a circle of radius cir.
			int x = cx - (Engine.cosDeg(degree) * cir >> 8), y = cy + (Engine.sinDeg(degree) * cir >> 8);

			g.setColor(ringColors[i]);
			g.fillArc(x - r1s, y - r1s, r1d, r1d, 0, 360);
			g.setColor(-1);
			g.drawImage(imgC, x - r1, y - r1, 20);
		}
		g.drawImage(imgD, cx - r2 - (cir * Engine.cosDeg(xa) >> 8), cy - r2 + (cir * Engine.sinDeg(xa) >> 8), 20);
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
		positionsX[1] = px; positionsY[1] = py;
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
			if ((x - w < px + colOffset) && (px - colOffset < x + w) && (py < h + 512)) {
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
					energy += (boost >> 3); boost = (gapSpans[levelIndex][lineCount] - offsetsX[lineCount] - (1 + boost / 512) * colOffset - px);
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
				tweenDelays[1] = 200; delta = 0; frameIndex = 0; initObject(3, 4);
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
			tweenDelays[1] = 200; delta = 0;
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
}
