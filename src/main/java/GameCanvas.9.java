import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int chapter;
    private static long[] tickTimes;
    private static int[] elapsedTimes;
    private static int[] angles;
    private static int level = 1;
    private static int backgroundColor = -1;
    private static int clearColor = -16777216;
    private static int drawX;
    private static int animFrame;
    private static int hoverCol;
    private static int hoverRow;
    private static int cameraX;
    private static int cameraY;
    private static int focusIndex;
    private static int itemOffset;
    private static int indentX;
    private static int subMode;
    private static char[] labels;
    private static int textOffset;
    private static int labelOffsetB;
    private static Image backgroundImage2;
    private static int iconIndex;
    private static int pageIndex = 0;
    private static int pageCount = 1;
    private static int[] pageOrder;
    private static boolean animating = true;
    private static Image frameImage;
    private static Image overlayImage;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int backgroundFillColor;
    private static int[] bufX;
    private static boolean clearingMode;
    private static GameCanvas instance;
    private static volatile int state;
    private static volatile boolean actionPending;
    private static volatile boolean paintSuspended;
    private static volatile boolean painting;
    public static Graphics graphics;
    public static int screenWidth;
    private static int screenHeight;
    private static Image cachedImage;
    private static volatile int heldKeyCode;
    public static volatile int gameKey;
    private static volatile int lastKeyCode;
    public static volatile int currentState;
    private static volatile boolean keyDown;
    private static volatile long eventTime;
    private static volatile long dragStartTime;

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
            graphics.drawImage(cachedImage, screenWidth - cachedImage.getWidth() >> 1, screenHeight - cachedImage.getHeight() >> 1, 20);
        } else {
            GameCanvas.paintScene();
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
                                gfx.drawImage(overlayImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, 20);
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
                            TextMenu.cursorPos = 0;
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
                                        TextMenu.cursorPos = item + 1;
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
                            if (TextMenu.cursorPos == 0) {
                                TextMenu.cursorPos = 1;
                                fittingHeight += lineHeight;
                            }
                            // With more items than visible rows, reserve 10 pixels for the scroll
                            // bar and size the box to the rows that fit.
                            if (TextMenu.visibleCount > TextMenu.cursorPos) {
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
                        if (TextMenu.selectedRow >= TextMenu.scrollOffset + TextMenu.cursorPos) {
                            // Example: cursorPos 4 and selectedRow 6 with scrollOffset 0 give
                            // scrollOffset 3, so rows 3 to 6 are shown.
                            TextMenu.scrollOffset = TextMenu.selectedRow - TextMenu.cursorPos + 1;
                        } else if (TextMenu.scrollOffset > TextMenu.selectedRow) {
                            TextMenu.scrollOffset = TextMenu.selectedRow;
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
                            if (row - 1 >= TextMenu.scrollOffset && row <= TextMenu.scrollOffset + TextMenu.cursorPos) {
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
                                    GameCanvas.drawArrow(gfx, 0, textX, textY + (itemHeight + TextMenu.getFontHeight(0) - (backgroundImage2 == null ? 0 : backgroundImage2.getHeight()) >> 1));
                                    if (clearingMode) {
                                        int halfWidth = frameImage.getWidth() >> 1;
                                        int height = frameImage.getHeight();
                                        int frameY = cameraY - height + 1;
                                        gfx.setClip(5, frameY, halfWidth, height);
                                        gfx.drawImage(frameImage, 5, frameY, 20);
                                        gfx.setClip(screenWidth - halfWidth - 5, frameY, halfWidth, height);
                                        gfx.drawImage(frameImage, screenWidth - (halfWidth << 1) - 5, frameY, 20);
                                    }
                                    int focusedWidth = TextMenu.measureChars(0, TextMenu.itemTexts[item], 0, TextMenu.itemTexts[item].length);
                                    // This width must match the clip width used when the text is
                                    // drawn below, or the scroll limits and the visible area will
                                    // differ.
                                    int availableWidth = (indentX > 0 ? indentX + cameraX : hoverCol + cameraX) - (textX + 10) - 3 - (TextMenu.visibleCount > TextMenu.cursorPos ? 8 : 0);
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
                                    TextMenu.applyClip(gfx, textX + 10, textY, (indentX > 0 && TextMenu.itemTypes[item] != 0 ? indentX + cameraX : hoverCol + cameraX) - (textX + 10) - 3 - (TextMenu.visibleCount > TextMenu.cursorPos ? 8 : 0), hoverRow << 1);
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
                                        gfx.drawImage(frameImage, numberX - width, numberY + 5, 20);
                                        TextMenu.applyClip(gfx, numberX + digitWidth + (width >> 1), numberY + 5, width >> 1, height);
                                        gfx.drawImage(frameImage, numberX + digitWidth, numberY + 5, 20);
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
                        if (TextMenu.visibleCount > TextMenu.cursorPos) {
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
                            int thumbHeight = ((barHeight - 13) * TextMenu.cursorPos + TextMenu.visibleCount - 1) / TextMenu.visibleCount;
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
                                gfx.drawImage(overlayImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, 20);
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
                            gfx.drawImage(overlayImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, 20);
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
                        int inputWidth = TextMenu.measureChars(font, TextMenu.itemTexts[0], 0, TextMenu.cursorPos + 1);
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
                            int charWidth = TextMenu.measureChar(font, TextMenu.itemTexts[0][TextMenu.cursorPos], false);
                            int left = cameraX + 5 + inputX + inputWidth - charWidth - 1;
                            int right = left + charWidth + 2;
                            int top = cameraY + 15 + pageOrder[8];
                            int bottom = top + fontGap + 2;
                            gfx.drawLine(left, top, right, top);
                            gfx.drawLine(left, bottom, right, bottom);
                        }
                        TextMenu.applyClip(gfx, cameraX + 5, cameraY + 15 + pageOrder[8], hoverCol - 10, fontGap);
                        TextMenu.drawChars(font, TextMenu.itemTexts[0], 0, TextMenu.cursorPos + 1, cameraX + 5 + inputX, cameraY + 15 + pageOrder[8]);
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
        keyDown = true;
        lastKeyCode = keyCode;
        heldKeyCode = keyCode;
        eventTime = System.currentTimeMillis();
        // Digit keys use the MIDP KEY_NUM codes, which equal the ASCII characters ('1' is 49, '*'
        // is 42, '#' is 35). Each direction digit maps to the same gameKey as its game action
        // below: '2' and UP give 1, '4' and LEFT give 4, '6' and RIGHT give 2, '8' and DOWN give
        // 3, '5' and FIRE give 9.
        switch (keyCode) {
            case 49: {
                gameKey = 5;
                break;
            }
            case 50: {
                gameKey = 1;
                break;
            }
            case 52: {
                gameKey = 4;
                break;
            }
            case 54: {
                gameKey = 2;
                break;
            }
            case 56: {
                gameKey = 3;
                break;
            }
            case 53: {
                gameKey = 9;
                break;
            }
            case 55: {
                gameKey = 7;
                break;
            }
            case 57: {
                gameKey = 8;
                break;
            }
            case 42: {
                gameKey = 12;
                break;
            }
            case 35: {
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
                        case 1: {
                            gameKey = 1;
                            break;
                        }
                        case 2: {
                            gameKey = 4;
                            break;
                        }
                        case 5: {
                            gameKey = 2;
                            break;
                        }
                        case 6: {
                            gameKey = 3;
                            break;
                        }
                        case 8: {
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
        keyDown = false;
    }
}
