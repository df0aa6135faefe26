import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Utility class providing menu handling, text input, persistence,
 * math helpers, resource loading, string tables and font drawing.
 */
public final class TextMenu {

    // Record store for persistence
    public static RecordStore recordStore;
    private static ByteArrayOutputStream recordBuffer;

    public static int recordIndex = 0;

    /**
     * Closes a record store repeatedly until it reports that it is no longer open.
     *
     * @param store The record store to close
     */
    public static void closeStore(RecordStore store) {
        if (store == null) return;

        boolean closed = false;
        while (!closed) {
            try {
                store.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e) {
                closed = true;
            }
            catch (Exception exception) {
                // Ignore
            }
        }
    }

    /**
     * Opens a record store and reads the last record.
     * Note: store remains open for caller to close.
     *
     * @param recordName Name of the record store
     * @return Byte array of the record data, or null on error
     */
    private static byte[] readRecord(String recordName) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            return recordStore.getRecord(recordStore.getNextRecordID() - 1);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a record store for reading as a DataInputStream.
     *
     * @param recordName Name of the record store
     * @return DataInputStream for reading, or null on error
     */
    public static final DataInputStream openRecordInput(String recordName) {
        byte[] recordData = readRecord(recordName);
        if (recordData == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(recordData));
    }

    /**
     * Opens a record store for writing as a DataOutputStream.
     * An existing store that already holds records is deleted and recreated.
     *
     * @param recordName Name of the record store
     * @param unusedFlag Unused flag
     * @return DataOutputStream for writing, or null on error
     */
    public static final DataOutputStream openRecordOutput(String recordName, boolean unusedFlag) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(recordName);
                recordStore = RecordStore.openRecordStore(recordName, true);
            }
            recordBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(recordBuffer);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes the record output and writes buffered data to the store.
     */
    public static final void closeRecordOutput() {
        if (recordBuffer.size() > 0) {
            byte[] data = recordBuffer.toByteArray();
            try {
                recordStore.addRecord(data, 0, data.length);
                recordBuffer.reset();
            }
            catch (Exception e) {
                // Ignore
            }
        }
        recordBuffer = null;
        closeStore(recordStore);
    }

    /**
     * Checks if a record store exists and contains data.
     *
     * @param recordName Name of the record store
     * @return True if the store exists and is valid
     */
    public static final boolean hasRecord(String recordName) {
        boolean hasValidRecord = false;
        RecordStore tempStore = null;
        try {
            tempStore = RecordStore.openRecordStore(recordName, false);
            tempStore.getRecord(tempStore.getNextRecordID() - 1);
            closeStore(tempStore);
            hasValidRecord = true;
        }
        catch (Exception e) {
            closeStore(tempStore);
        }
        return hasValidRecord;
    }

    /**
     * Requests garbage collection to free memory.
     */
    public static final void collectGarbage() {
        for (int i = 0; i < 4; i++) {
            System.gc();
        }
    }

    /**
     * Blends two ARGB colors at the specified percentage.
     *
     * @param color1 First ARGB color
     * @param color2 Second ARGB color
     * @param percent Blend percentage (0-100)
     * @return Blended ARGB color
     */
    private static int mixArgb(int color1, int color2, int percent) {
        int inversePercent = 100 - percent;
        int alpha = (color1 >>> 24) * inversePercent + (color2 >>> 24) * percent;
        alpha /= 100;
        alpha <<= 24;
        int red = (color1 >>> 16 & 255) * inversePercent + (color2 >>> 16 & 255) * percent;
        red /= 100;
        red <<= 16;
        int green = (color1 >>> 8 & 255) * inversePercent + (color2 >>> 8 & 255) * percent;
        green /= 100;
        green <<= 8;
        int blue = (color1 & 255) * inversePercent + (color2 & 255) * percent;
        blue /= 100;
        return alpha + red + green + blue;
    }

    /**
     * Blends three ARGB colors based on a percentage (creates a color ramp).
     *
     * @param color1 First ARGB color
     * @param color2 Middle ARGB color
     * @param color3 Third ARGB color
     * @param percent Blend percentage (0-100)
     * @return Blended ARGB color
     */
    public static final int blendArgb(int color1, int color2, int color3, int percent) {
        return percent > 50 ? mixArgb(color2, color3, percent - 50 << 1) : mixArgb(color1, color2, percent << 1);
    }

    /**
     * Returns the absolute value of an integer.
     *
     * @param value Input value
     * @return Absolute value
     */
    public static final int absValue(int value) {
        return value >= 0 ? value : -value;
    }

    /**
     * Returns the maximum of two integers.
     *
     * @param val1 First value
     * @param val2 Second value
     * @return Maximum value
     */
    public static final int maxInt(int val1, int val2) {
        return val1 >= val2 ? val1 : val2;
    }

    /**
     * Returns the minimum of two integers.
     *
     * @param val1 First value
     * @param val2 Second value
     * @return Minimum value
     */
    public static final int minInt(int val1, int val2) {
        return val1 <= val2 ? val1 : val2;
    }

    private static Random[] randoms = {new Random()};

    public static final void setRandomSeed(int index, long seed) {
        randoms[index].setSeed(seed);
    }

    public static final int nextRandom(int range) {
        long normalizedRandom = randoms[0].nextInt() & 0xFFFFFFFFL;
        return (int) ((normalizedRandom * range) >> 32);
    }

    // Precomputed sine lookup table (0-89 degrees, values 0-256)
    private static int[] sinTable = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79,
        83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139,
        143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190,
        193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226,
        228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248,
        249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256
    };

    /**
     * Computes sine in degrees using a lookup table.
     * @param degrees Angle in degrees
     * @return Sine value scaled to -256 to 256 range
     */
    public static final int sinDeg(int degrees) {
        if (degrees < 0) {
            degrees += 360;
        } else if (degrees >= 360) {
            degrees -= 360;
        }

        if (degrees < 90) {
            return sinTable[degrees];
        } else if (degrees < 180) {
            return sinTable[179 - degrees];
        } else if (degrees < 270) {
            return -sinTable[degrees - 180];
        } else {
            return -sinTable[359 - degrees];
        }
    }

    /**
     * Computes cosine in degrees using sine.
     * @param degrees Angle in degrees
     * @return Cosine value scaled to -256 to 256 range
     */
    public static final int cosDeg(int degrees) {
        return sinDeg(degrees + 90);
    }

    /**
     * Reads raw bytes from a resource file.
     *
     * @param resourceFile Resource file path
     * @param recordIndex Record index (negative for whole file)
     * @return Byte array of resource data
     */
    public static final byte[] readResourceBytes(String resourceFile, int recordIndex) {
        return recordIndex >= 0 ? readResourceRecord(resourceFile, recordIndex) : readWholeResource(resourceFile);
    }

    /**
     * Reads an entire resource file into a byte array.
     *
     * @param resourceFile Resource file path
     * @return Byte array containing the file contents
     */
    private static final byte[] readWholeResource(String resourceFile) {
        GameCanvas.setDisplayImage(0);
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        try {
            InputStream inputStream = GameCanvas.midlet.getClass().getResourceAsStream(resourceFile);
            int byteValue;
            while ((byteValue = inputStream.read()) != -1) {
                outputBuffer.write(byteValue);
            }
            inputStream.close();
        }
        catch (Exception e) {
            // Ignore
        }
        GameCanvas.setDisplayImage(-1);
        return outputBuffer.toByteArray();
    }

    /**
     * Opens a resource stream, optionally positioned at a record.
     *
     * @param resourceFile Resource file path
     * @param recordIndex Record index (negative for direct file access)
     * @return DataInputStream, or null if the record is empty
     */
    public static DataInputStream openResourceStream(String resourceFile, int recordIndex) {
        GameCanvas.setDisplayImage(0);
        GameCanvas.setDisplayImage(-1);
        if (recordIndex >= 0) {
            DataInputStream previousStream = resourceStream;
            String previousPath = resourcePath;
            int previousOffset = resourceOffset;
            int[] previousOffsetTable = offsetTable;
            resourceStream = null;
            resourcePath = null;
            offsetTable = null;
            openResourceFile(resourceFile);
            int startOffset = offsetTable[recordIndex];
            if (startOffset != offsetTable[recordIndex + 1]) {
                try {
                    resourceStream.skip(startOffset - resourceOffset);
                }
                catch (Exception e) {
                    // Ignore
                }
                DataInputStream result = resourceStream;
                resourceStream = previousStream;
                resourcePath = previousPath;
                resourceOffset = previousOffset;
                offsetTable = previousOffsetTable;
                return result;
            }
            closeResourceFile();
            resourceStream = previousStream;
            resourcePath = previousPath;
            resourceOffset = previousOffset;
            offsetTable = previousOffsetTable;
            return null;
        }
        return new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream(resourceFile));
    }

    /**
     * Loads an image from a resource file.
     *
     * @param resourceFile Resource file path
     * @param recordIndex Record index (negative for direct file)
     * @param width Unused
     * @param height Unused
     * @return Loaded Image
     */
    public static final Image loadImage(String resourceFile, int recordIndex, int width, int height) {
        byte[] imageBytes = readResourceBytes(resourceFile, recordIndex);
        Image image = null;
        if (imageBytes != null && imageBytes.length != 0) {
            image = Image.createImage(imageBytes, 0, imageBytes.length);
        }
        return GameCanvas.toImage(image);
    }

    /**
     * Reads an integer of the specified width from a stream.
     * One and two byte values are unsigned.
     *
     * @param inputStream Data stream
     * @param byteWidth Width in bytes (1, 2 or 4)
     * @return Integer value, or 0 for other widths
     * @throws IOException on read error
     */
    private static int readUnsigned(DataInputStream inputStream, int byteWidth) throws IOException {
        switch (byteWidth) {
            case 1:
                return inputStream.readByte() & 0xFF;
            case 2:
                return inputStream.readShort() & 0xFFFF;
            case 4:
                return inputStream.readInt();
            default:
                return 0;
        }
    }

    /**
     * Reads an array from a resource stream.
     *
     * @param inputStream Data stream
     * @param elementType Array type (1=byte, 2=short, 4=int)
     * @param elementBytes Bytes per element
     * @return Array object, or null on error
     */
    public static final Object readArray(DataInputStream inputStream, int elementType, int elementBytes) {
        byte[] byteArray = null;
        short[] shortArray = null;
        int[] intArray = null;
        Object array = null;
        try {
            int length = readUnsigned(inputStream, 2);
            switch (elementType) {
                case 1:
                    array = byteArray = new byte[length];
                    break;
                case 2:
                    array = shortArray = new short[length];
                    break;
                case 4:
                    array = intArray = new int[length];
                    break;
            }
            for (int i = 0; i < length; ++i) {
                switch (elementType) {
                    case 1:
                        byteArray[i] = (byte) readUnsigned(inputStream, elementBytes);
                        break;
                    case 2:
                        shortArray[i] = (short) readUnsigned(inputStream, elementBytes);
                        break;
                    case 4:
                        intArray[i] = readUnsigned(inputStream, elementBytes);
                }
            }
        }
        catch (Exception e) {
            return null;
        }
        return array;
    }

    /**
     * Reads an array of arrays from a resource stream.
     *
     * @param inputStream Data stream
     * @param elementType Array type (1=byte, 2=short, 4=int)
     * @param elementBytes Bytes per element
     * @return Array of arrays, or null on error
     */
    public static final Object readArrayOfArrays(DataInputStream inputStream, int elementType, int elementBytes) {
        byte[][] byteArrays = null;
        short[][] shortArrays = null;
        int[][] intArrays = null;
        Object[] result = null;
        try {
            int length = readUnsigned(inputStream, 2);
            switch (elementType) {
                case 1:
                    result = byteArrays = new byte[length][];
                    break;
                case 2:
                    result = shortArrays = new short[length][];
                    break;
                case 4:
                    result = intArrays = new int[length][];
            }
            for (int i = 0; i < length; ++i) {
                Object array = readArray(inputStream, elementType, elementBytes);
                switch (elementType) {
                    case 1:
                        byteArrays[i] = (byte[]) array;
                        break;
                    case 2:
                        shortArrays[i] = (short[]) array;
                        break;
                    case 4:
                        intArrays[i] = (int[]) array;
                }
            }
        }
        catch (Exception e) {
            return null;
        }
        return result;
    }

    // Currently open packed resource file
    private static DataInputStream resourceStream;
    private static int[] offsetTable;
    private static String resourcePath;
    private static int resourceOffset = -1;

    /**
     * Opens a packed resource file and reads its record offset table.
     *
     * @param resourceFile Resource file path (null to close current)
     */
    public static final void openResourceFile(String resourceFile) {
        if (resourceFile == null) {
            closeResourceFile();
            return;
        }
        if (resourceFile.equals(resourcePath)) {
            return;
        }
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourcePath = resourceFile;
            resourceStream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream(resourceFile));
            resourceStream.skip(3L);
            resourceOffset = resourceStream.readInt();
            offsetTable = new int[resourceOffset >> 2];
            offsetTable[0] = resourceOffset;
            for (int i = 1; i < offsetTable.length; ++i) {
                offsetTable[i] = resourceStream.readInt();
            }
        }
        catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Closes the currently open resource file.
     */
    public static final void closeResourceFile() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = null;
            offsetTable = null;
            resourcePath = null;
            resourceOffset = -1;
        }
        catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Reads a record from a resource file.
     * Opens the resource file if needed and restores the previously open file afterwards.
     *
     * @param resourceFile Resource file path
     * @param recordIndex Record index
     * @return Record data as byte array, or null on error
     */
    private static byte[] readResourceRecord(String resourceFile, int recordIndex) {
        GameCanvas.setDisplayImage(0);
        byte[] recordData = null;
        try {
            boolean shouldClose = false;
            String savedPath = resourcePath;
            if (resourceStream == null || resourceOffset == -1 || !resourceFile.equals(savedPath)) {
                openResourceFile(resourceFile);
                shouldClose = true;
            }
            int startOffset = offsetTable[recordIndex];
            int endOffset = offsetTable[recordIndex + 1];
            if (startOffset < resourceOffset) {
                resourcePath = null;
                openResourceFile(resourceFile);
            }
            resourceStream.skip(startOffset - resourceOffset);
            recordData = new byte[endOffset - startOffset];
            resourceStream.readFully(recordData);
            resourceOffset = endOffset;
            if (shouldClose) {
                closeResourceFile();
                if (savedPath != null) {
                    openResourceFile(savedPath);
                }
            }
        }
        catch (Exception e) {
            // Ignore
        }

        System.gc();

        GameCanvas.setDisplayImage(-1);
        return recordData;
    }

    // ==================== Menu System ====================

    // Menu item storage (max 26 items per menu)
    public static int itemCount;
    public static char[][] itemTexts;
    public static short[] itemIds;
    public static byte[] itemTypes;
    public static short[] itemValues;
    public static int[] itemRanges;
    public static int[] itemLinks;
    public static boolean[] itemDisabled;

    public static int focusOptionId;

    public static int focusIndex;
    public static int visibleCount;

    public static int menuType;

    public static int screenTimeout;

    public static int softKeyCode = -999;

    // Selection state
    public static int focusRowIndex;
    private static boolean discardItemsOnExit;

    public static int result = -1;
    public static boolean wasSelected = false;

    // Key state saved while a menu or screen is running
    public static int savedState;

    // Text drawn below the menu when set
    public static char[] messageText;

    // Cursor position in the text input buffer
    public static int editCursor;

    // String table for localization
    private static char[][] strings;

    // Output buffer for text building
    public static StringBuffer outputBuffer = new StringBuffer();

    /**
     * Initializes a menu with item storage.
     *
     * @param type Menu type (1 is treated as 0)
     */
    public static final void initMenu(int type) {
        GameCanvas.setDisplayImage(3);
        GameCanvas.setDisplayImage(-1);

        itemTexts = new char[26][];
        itemIds = new short[26];
        itemTypes = new byte[26];
        itemValues = new short[26];
        itemRanges = new int[26];
        itemLinks = new int[26];
        focusOptionId = -1;
        itemDisabled = new boolean[26];
        focusIndex = -1;

        itemCount = 0;
        menuType = type;

        if (type == 1) {
            menuType = 0;
        }

        discardItemsOnExit = true;

        GameCanvas.resetCursor();
    }

    /**
     * Sets label text for the menu.
     *
     * @param text Label text
     */
    public static final void setLabel(char[] text) {
        GameCanvas.setMessage(text, 0, menuType);
    }

    /**
     * Sets prompt/instruction text.
     *
     * @param labels Prompt text
     */
    public static final void setPrompt(char[] labels) {
        GameCanvas.setLabels(labels);
    }

    /**
     * Adds a basic selectable item to the menu.
     *
     * @param itemId Item identifier
     * @param itemText Display text
     * @param highlighted Whether the item gets the focus
     */
    public static final void addItem(int itemId, char[] itemText, boolean highlighted) {
        itemIds[itemCount] = (short)itemId;
        itemLinks[itemCount] = -1;
        itemTexts[itemCount] = itemText;

        if (highlighted) {
            focusIndex = itemCount;
        }

        itemCount++;
    }

    /**
     * Adds an item carrying a numeric value.
     *
     * @param itemId Item identifier
     * @param label Display text
     * @param value Initial numeric value
     * @param highlighted Whether the item gets the focus
     */
    public static final void addNumberItem(int itemId, char[] label, int value, boolean highlighted) {
        itemIds[itemCount] = (short)itemId;
        itemLinks[itemCount] = -1;
        itemTexts[itemCount] = label;

        itemTypes[itemCount] = 4;
        itemValues[itemCount] = (short)value;

        if (highlighted) {
            focusIndex = itemCount;
        }

        itemCount++;
    }

    /**
     * Adds a toggle item linked to a flag.
     *
     * @param itemId Item identifier
     * @param itemText Display label
     * @param value Unused
     * @param optionId Linked flag ID
     * @param highlighted Unused
     */
    public static final void addToggleItem(int itemId, char[] itemText, boolean value, int optionId, boolean highlighted) {
        itemIds[itemCount] = (short)itemId;
        itemTexts[itemCount] = itemText;
        itemTypes[itemCount] = 1;
        itemValues[itemCount] = 0;
        itemLinks[itemCount] = optionId;
        itemCount++;
        discardItemsOnExit = false;
    }

    /**
     * Adds a slider item with a fixed range of 2 to 4, linked to option 0.
     *
     * @param sliderId Unused (the item ID is always 24)
     * @param label Display label
     * @param minValue Unused
     * @param maxValue Unused
     * @param stepValue Initial slider value
     * @param initialValue Unused
     * @param showLabel Unused
     * @param highlighted Whether the item gets the focus
     */
    public static final void addSliderItem(int sliderId, char[] label, int minValue, int maxValue,
            int stepValue, int initialValue, boolean showLabel, boolean highlighted) {

        itemIds[itemCount] = 24;
        itemTexts[itemCount] = label;
        itemTypes[itemCount] = 3;
        itemValues[itemCount] = (short)stepValue;
        // maximum in the upper half, minimum in the lower half
        itemRanges[itemCount] = (4 << 16) + 2;
        itemLinks[itemCount] = 0;

        if (highlighted) {
            focusIndex = itemCount;
        }

        itemCount++;
        discardItemsOnExit = false;
    }

    /**
     * Enables or disables a menu item.
     *
     * @param itemId Item identifier
     * @param enabled true to enable, false to disable
     */
    public static final void setItemEnabled(int itemId, boolean enabled) {
        for (int i = 0; i < itemCount; ++i) {
            if (itemIds[i] == itemId) {
                itemDisabled[i] = !enabled;
            }
        }
    }

    /**
     * Runs the menu input loop and returns the selected item ID.
     *
     * @param backItemId ID of the item chosen by the back keys
     * @return Selected item ID, or -1 if the menu is empty
     */
    public static int runMenu(int backItemId) {
        wasSelected = false;
        GameCanvas.beginMenu();

        int backItemIndex = -1;
        for (int i = itemCount - 1; i >= 0; --i) {
            if (itemIds[i] == backItemId) {
                backItemIndex = i;
            }
        }

        if (itemCount <= 0) {
            return -1;
        }

        visibleCount = itemCount;

        // Focus the first enabled item if none was chosen
        if (focusIndex < 0) {
            for (int i = 0; i < itemCount; ++i) {
                if (!itemDisabled[i]) {
                    focusIndex = i;
                    break;
                }
            }
            if (focusIndex < 0) {
                focusIndex = 0;
            }
        }

        GameCanvas.setMenuValue(focusOptionId, itemIds[focusIndex]);

        focusRowIndex = focusIndex % visibleCount;
        scrollOffset = 0;

        done = false;
        result = -1;

        GameCanvas.resetKeyState();

        savedState = GameCanvas.swapKeyState(2, 0);

        int frameTime = 50;

        // Synchronous menu loop
        while (!done) {
            GameCanvas.resetFrameTimer();

            int currentFocus = focusIndex;
            boolean inputConsumed = true;
            int currentKey = GameCanvas.gameKey;
            int savedLatchedKey = GameCanvas.latchedKey;

            if (GameCanvas.latchedKey != 0 || GameCanvas.gameKey != 0) {
                GameCanvas.handleListKey();
            }

            switch (GameCanvas.latchedKey) {
                case 0:
                default:
                    break;

                case 1:
                    if (menuType != 3 && --focusIndex < 0) {
                        focusIndex = itemCount - 1;
                    }
                    break;

                case 2:
                case 4:
                    // Adjust slider values
                    if (menuType != 3 && (itemTypes[focusIndex] == 2 || itemTypes[focusIndex] == 3)
                            && !itemDisabled[focusIndex]) {
                        if (GameCanvas.gameKey != GameCanvas.latchedKey) {
                            GameCanvas.latchedKey = 0;
                        }
                        int currentValue = itemValues[focusIndex];
                        int maxValue = itemRanges[focusIndex] >> 16;
                        short minValue = (short)itemRanges[focusIndex];
                        int step = GameCanvas.pollRepeat(itemIds[focusIndex]);
                        if (GameCanvas.latchedKey == 4 && currentValue > minValue &&
                                (currentValue -= step) < minValue) {
                            currentValue = minValue;
                        }
                        if (GameCanvas.latchedKey == 2 && currentValue < maxValue && (currentValue += step) > maxValue) {
                            currentValue = maxValue;
                        }
                        itemValues[focusIndex] = (short)currentValue;
                        if (itemLinks[focusIndex] >= 0) {
                            GameCanvas.setOption(itemLinks[focusIndex], currentValue);
                        }
                        inputConsumed = false;
                    }
                    break;

                case 3:
                    if (menuType != 3 && ++focusIndex >= itemCount) {
                        focusIndex = 0;
                    }
                    break;

                case 9:
                case 10:
                    if (GameCanvas.handleKey(itemIds[focusIndex], itemTypes[focusIndex])) {
                        if (menuType == 3) {
                            if (!itemDisabled[0]) {
                                result = itemIds[0];
                                done = true;
                            }
                        } else {
                            switch (itemTypes[focusIndex]) {
                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                    if (!itemDisabled[focusIndex]) {
                                        result = itemIds[focusIndex];
                                        done = true;
                                    }
                                    break;

                                case 1:
                                    if (!itemDisabled[focusIndex]) {

                                        itemValues[focusIndex] = (short)(1 - itemValues[focusIndex]);
                                        GameCanvas.runIntro();
                                        if (itemLinks[focusIndex] >= 0) {
                                            GameCanvas.setFlag(itemLinks[focusIndex],
                                                    itemValues[focusIndex] == 1);
                                        }
                                    }
                                    break;
                            }
                        }
                        if (done) {
                            GameCanvas.runIntro();
                        }
                    }
                    break;

                case 11:
                case 14:
                    if (backItemIndex >= 0) {
                        result = itemIds[backItemIndex];
                        done = true;
                        focusIndex = backItemIndex;
                        GameCanvas.runIntro();
                    }
                    break;
            }

            focusRowIndex = focusIndex % visibleCount;
            if (inputConsumed) {
                GameCanvas.resetKeyState();
            } else {
                GameCanvas.gameKey = currentKey;
                GameCanvas.latchedKey = savedLatchedKey;
            }

            if (currentFocus != focusIndex) {
                GameCanvas.setMenuValue(focusOptionId, itemIds[focusIndex]);
            }

            // Refresh linked item values
            for (int i = 0; i < itemCount; ++i) {
                if (itemLinks[i] >= 0) {
                    if (itemTypes[i] == 1) {
                        itemValues[i] = (short)(GameCanvas.isFlagSet(itemLinks[i]) ? 1 : 0);
                    } else {
                        itemValues[i] = GameCanvas.getOption(itemLinks[i]);
                    }
                }
            }

            GameCanvas.updateTiles();

            if (!done && messageText != null) {
                GameCanvas.updateTimer(frameTime, 0);
            }

            GameCanvas.repaintAndWait();

            frameTime = waitFrame();
        }

        GameCanvas.swapKeyState(savedState, -1);
        itemTexts = null;
        itemTypes = null;
        itemRanges = null;
        itemLinks = null;

        GameCanvas.setMessage(null, -1, -1);
        GameCanvas.setLabels(null);
        itemDisabled = null;

        if (backItemIndex >= 0) {
            wasSelected = result == itemIds[backItemIndex];
        }

        if (discardItemsOnExit) {
            itemIds = null;
            itemValues = null;
            itemCount = 0;
        }

        GameCanvas.resetFrameTimer();
        return result;
    }

    /**
     * Shows a two-option choice menu.
     *
     * @param title Title text
     * @param choices Unused
     * @return Selected item ID (0 or 1)
     */
    public static final int runChoice(char[] title, char[][] choices) {
        initMenu(3);
        GameCanvas.setMessage(title, 1, 3);
        addItem(0, getString(GameCanvas.yesTextId), true);
        addItem(1, getString(GameCanvas.noTextId), false);
        return runMenu(1);
    }

    /**
     * Shows a text screen until it is dismissed.
     *
     * @param messageId String ID of the text
     * @param timeLimit Display limit (-1 for the canvas default)
     * @param alignment Alignment flags
     */
    public static final void runScreen(int messageId, int timeLimit, int alignment) {
        char[] text = getString(messageId);

        GameCanvas.setMessage(text, 2, alignment);
        screenTimeout = timeLimit;

        if (timeLimit == -1) {
            screenTimeout = GameCanvas.pageReadTime;
        }

        boolean softKeyHeld = GameCanvas.latchedKey == softKeyCode;
        GameCanvas.resetKeyState();

        if (softKeyHeld) {
            GameCanvas.latchedKey = softKeyCode;
        }

        savedState = GameCanvas.swapKeyState(2, 1);
        inputMode = 1;
        startTime = System.currentTimeMillis();
        done = false;

        wasSelected = false;

        // Synchronous text display/update loop
        while (!done) {
            GameCanvas.resetFrameTimer();
            GameCanvas.updateTimer(timeLimit, 2);
            GameCanvas.updateTiles();
            GameCanvas.repaintAndWait();
            waitFrame();
        }

        GameCanvas.swapKeyState(savedState, -1);

        savedState = -1;

        GameCanvas.setMessage(null, -1, -1);
        GameCanvas.resetFrameTimer();

        softKeyHeld = GameCanvas.latchedKey == softKeyCode;
        GameCanvas.resetKeyState();

        if (softKeyHeld) {
            GameCanvas.latchedKey = softKeyCode;
        }
    }

    /**
     * Runs the text input interface for entering a name or text.
     *
     * @param prompt Prompt text
     * @param allowedChars Characters that can be chosen
     * @param initialValue Initial text value
     * @param flag Unused
     * @return Entered text
     */
    public static final char[] runTextInput(char[] prompt, char[] allowedChars, char[] initialValue, int flag) {
        initMenu(0);
        GameCanvas.setMessage(prompt, 3, -1);
        GameCanvas.resetKeyState();

        savedState = GameCanvas.swapKeyState(2, 2);

        done = false;

        GameCanvas.resetKeyState();

        char[] inputBuffer = new char[10];

        int length = initialValue.length;
        if (length > 10) {
            length = 10;
        }
        System.arraycopy(initialValue, 0, inputBuffer, 0, length);
        itemTexts[0] = inputBuffer;
        itemTexts[1] = getString(GameCanvas.okTextId);
        itemTexts[2] = getString(GameCanvas.cancelTextId);

        editCursor = length > 0 ? length - 1 : 0;
        focusIndex = 0;

        int charIndex = 0;
        boolean cursorMoved = true;
        long nextRepeatTime = System.currentTimeMillis();
        // visibleCount serves here as a toggle so held keys act on every other frame
        visibleCount = 0;

        // Synchronous text editing loop
        while (!done) {
            GameCanvas.resetFrameTimer();
            if (GameCanvas.latchedKey == 10 || GameCanvas.latchedKey == 11 || GameCanvas.latchedKey == 9) {
                visibleCount = 1;
                GameCanvas.gameKey = GameCanvas.latchedKey;
            }

            if (visibleCount == 0) {
                visibleCount = 1;
            } else {
                switch (GameCanvas.gameKey) {
                    case 1: {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime >= nextRepeatTime) {
                            inputBuffer[editCursor] = charIndex > 0 ? allowedChars[--charIndex] : allowedChars[charIndex = allowedChars.length - 1];
                            nextRepeatTime = currentTime + 300L;
                        }
                        break;
                    }

                    case 2:
                        if (editCursor < 9) {
                            ++editCursor;
                            inputBuffer[editCursor] = inputBuffer[editCursor - 1];
                            cursorMoved = true;
                        }
                        break;

                    case 3: {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime >= nextRepeatTime) {
                            inputBuffer[editCursor] = charIndex < allowedChars.length - 1 ? allowedChars[++charIndex] : allowedChars[charIndex = 0];
                            nextRepeatTime = currentTime + 300L;
                        }
                        break;
                    }

                    case 4:
                        if (editCursor > 0) {
                            inputBuffer[editCursor--] = '\u0000';
                            cursorMoved = true;
                        }
                        break;

                    case 11:
                        // Cancel restores the initial text
                        inputBuffer = initialValue;
                        editCursor = initialValue.length - 1;
                        // fall through

                    case 9:
                    case 10:
                        focusIndex = GameCanvas.gameKey == 11 ? 2 : 1;
                        done = true;
                        break;

                    default:
                        break;
                }
                visibleCount = 0;
            }
            if (cursorMoved) {
                GameCanvas.gameKey = 0;
                if (inputBuffer[editCursor] == '\u0000') {
                    charIndex = 0;
                } else {
                    // Find the current character in the allowed set, ignoring case
                    for (charIndex = 0; charIndex < allowedChars.length; charIndex++) {

                        if (inputBuffer[editCursor] == allowedChars[charIndex]) break;

                        boolean caseInsensitiveMatch = Character.toUpperCase(inputBuffer[editCursor])
                                == Character.toUpperCase(allowedChars[charIndex]);
                        if (caseInsensitiveMatch) break;
                    }
                }

                cursorMoved = false;
            }

            GameCanvas.updateTiles();
            GameCanvas.repaintAndWait();

            waitFrame();
        }

        GameCanvas.runIntro();
        GameCanvas.swapKeyState(savedState, -1);
        GameCanvas.setMessage(null, -1, -1);
        GameCanvas.resetFrameTimer();
        GameCanvas.resetKeyState();

        char[] resultBuffer = new char[editCursor + 1];
        System.arraycopy(inputBuffer, 0, resultBuffer, 0, editCursor + 1);

        initMenu(0);
        return resultBuffer;
    }

    public static int scrollOffset;

    public static boolean done = false;

    public static int inputMode = -1;

    public static long startTime;

    private static int waitFrame() {
        long now = System.currentTimeMillis();
        int holdTime = (int) (50L - now + GameCanvas.currentTime + GameCanvas.accumulatedTime);
        if (holdTime > 0) {
            GameCanvas.throttle(holdTime);
        } else {
            GameCanvas.throttle(1);
        }
        long after = System.currentTimeMillis();
        int deltaTime = (int) (after - GameCanvas.currentTime);
        GameCanvas.accumulatedTime = (int) (holdTime - (after - now));
        if (GameCanvas.accumulatedTime > 1000) {
            GameCanvas.accumulatedTime = 1000;
        }
        return GameCanvas.accumulateTime(deltaTime);
    }

    /**
     * Loads the string table. Characters are stored as single bytes
     * that are mapped into character ranges.
     *
     * @param stream String table data
     */
    public static final void loadStrings(InputStream stream) {
        try {
            int count = stream.read() & 0xff | (stream.read() & 0xff) << 8;
            strings = new char[count][];
            int maxLength = stream.read() & 0xff | (stream.read() & 0xff) << 8;
            int rangeCount = stream.read() * 3;
            // each range: first code, code count, first character
            int[] ranges = new int[rangeCount];
            for (int r = 0; r < rangeCount; r += 3) {
                ranges[r] = stream.read() & 0xff;
                ranges[r + 1] = stream.read() & 0xff;
                ranges[r + 2] = stream.read() & 0xff | (stream.read() & 0xff) << 8;
            }
            stream.read();
            stream.read();
            int skipCount = (stream.read() & 0xff | (stream.read() & 0xff) << 8) << 1;
            for (int s = 0; s < skipCount; s++) {
                stream.read();
            }
            char[] buffer = new char[maxLength];
            for (int n = 0; n < strings.length; n++) {
                int length = 0;
                int code;
                while ((code = stream.read() & 0xff) != 255) {
                    int r;
                    for (r = 0; r < ranges.length && (code < ranges[r] || code >= ranges[r] + ranges[r + 1]); r += 3) {}
                    buffer[length] = (char) (code - ranges[r] + ranges[r + 2]);
                    length++;
                }
                strings[n] = new char[length];
                System.arraycopy(buffer, 0, strings[n], 0, length);
            }
            stream.close();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Returns a string: -2 takes and clears the output buffer,
     * -3 and below read an application property, others come from the string table.
     *
     * @param id String ID
     * @return String characters, empty if the ID is unknown
     */
    public static final char[] getString(int id) {
        if (id == -2) {
            int length = outputBuffer.length();
            char[] chars = new char[length];
            outputBuffer.getChars(0, length, chars, 0);
            outputBuffer.setLength(0);
            return chars;
        }
        if (id <= -3) {
            return getAppPropertyChars(GameCanvas.PROPERTY_KEYS[-id - 3]);
        }
        if (id >= 0 && id < strings.length) {
            return strings[id];
        }
        return new char[0];
    }

    public static void clearBuffer() {
        outputBuffer.setLength(0);
    }

    public static void appendString(int id, boolean unused) {
        outputBuffer.append(getString(id));
    }

    public static void appendChars(char[] chars, boolean unused) {
        outputBuffer.append(chars);
    }

    public static void replaceWithString(int key, int id) {
        replacePlaceholder(key, getString(id));
    }

    /**
     * Replaces a placeholder with a number padded with leading zeros.
     */
    public static void replaceWithNumber(int key, int value, int digits) {
        String text;
        for (text = String.valueOf(value); text.length() < digits; text = "0" + text) {}
        replacePlaceholder(key, text.toCharArray());
    }

    /**
     * Replaces every ":key:" placeholder in the output buffer.
     *
     * @param key Placeholder number
     * @param value Replacement text
     */
    public static void replacePlaceholder(int key, char[] value) {
        String text = outputBuffer.toString();
        int shift = 0;
        String placeholder = ":" + key + ":";
        int searchFrom = -1;
        int found;
        while ((found = text.indexOf(placeholder, searchFrom + 1)) >= 0) {
            searchFrom = found;
            int position = found + shift;
            outputBuffer.delete(position, position + placeholder.length());
            outputBuffer.insert(position, value);
            shift += value.length - placeholder.length();
        }
    }

    /**
     * Reads an application property.
     *
     * @param key Property name
     * @return Property value, empty if missing
     */
    public static final char[] getAppPropertyChars(String key) {
        String value = GameCanvas.midlet.getAppProperty(key);
        if (value == null) {
            value = "";
        }
        return value.toCharArray();
    }

    private static int[] wordReadTimes = new int[] { 750, 500, 250 };

    private static int basePageTime = 3 * wordReadTimes[1];
    private static int timePerWord = wordReadTimes[1];

    private static char[] dashChars = new char[] {'-'};

    private static Image[] fonts;
    private static String[] fontChars;
    private static int[][] glyphRects;

    private static int[][] glyphMetrics;

    private static short[] fontSpacing;
    private static short[] fontAdvance;
    private static boolean[] fontCaseSensitive;
    private static boolean[] fontHasFillRects;
    private static int[][][] glyphFillRects;
    private static int[] fontColors;

    public static int[] textIds;

    // Shared buffers and state for drawing/layout routines
    private static char[] numberBuffer;
    private static int[] defaultColorData = {0, 0};
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    public static final void initFonts(int fontCapacity) {
        fonts = new Image[3];
        fontChars = new String[3];
        fontAdvance = new short[3];
        fontSpacing = new short[3];
        fontCaseSensitive = new boolean[3];
        fontHasFillRects = new boolean[3];

        glyphMetrics = new int[3][];
        glyphRects = new int[3][];
        glyphFillRects = new int[3][][];

        fontColors = new int[3];
        textIds = new int[3];
    }

    public static final void loadFont(int fontIndex, Image fontImage, byte[] fontData) {
        fonts[fontIndex] = fontImage;
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(fontData));
        try {
            int glyphCount = inputStream.readShort();

            int fontFlags = inputStream.readByte();

            fontCaseSensitive[fontIndex] = (fontFlags & 1) == 1;
            fontHasFillRects[fontIndex] = (fontFlags & 2) == 2;
            fontAdvance[fontIndex] = inputStream.readShort();
            fontSpacing[fontIndex] = inputStream.readShort();

            int[] metrics = glyphMetrics[fontIndex] = new int[glyphCount];
            // Fonts without the case-sensitive flag store an upper case variant for each glyph
            int indexShift = fontCaseSensitive[fontIndex] ? 0 : 1;
            char[] chars = new char[glyphCount << indexShift];
            int[] rects = glyphRects[fontIndex] = new int[glyphCount];
            int[][] fillRects = glyphFillRects[fontIndex] = new int[glyphCount][];

            for (int i = 0; i < glyphCount; ++i) {
                chars[i << indexShift] = inputStream.readChar();

                if (indexShift > 0) {
                    if (chars[i << indexShift] < 0x80) {
                        chars[(i << indexShift) + 1] = Character.toUpperCase(chars[i << indexShift]);
                    } else {
                        chars[(i << indexShift) + 1] = inputStream.readChar();
                    }
                }
                if (fontHasFillRects[fontIndex]) {
                    byte fillCount = inputStream.readByte();
                    fillRects[i] = new int[fillCount];
                    for (int k = 0; k < fillCount; ++k) {
                        fillRects[i][k] = inputStream.readInt();
                    }
                }
                rects[i] = inputStream.readInt();
                metrics[i] = inputStream.readInt();
            }

            fontChars[fontIndex] = String.valueOf(chars);
            inputStream.close();
        } catch (Exception ignored) {
        }
    }

    public static final int measureString(int fontIndex, String text) {
        char[] chars = text.toCharArray();
        return measureChars(fontIndex, chars, 0, chars.length);
    }

    public static final void drawString(int fontIndex, String text, int x, int y) {
        char[] chars = text.toCharArray();
        drawChars(fontIndex, chars, 0, chars.length, x, y);
    }

    public static final void drawNumber(int fontIndex, int number, int digits, int x, int y, boolean unusedFlagA, boolean unusedFlagB) {
        boolean negative = number < 0;
        if (negative) {
            number = -number;
        }

        if (digits == -1) {
            int rest = number;
            digits = 0;
            do {
                if (rest < 0) {
                    break;
                }
                digits++;
            } while ((rest /= 10) != 0);
        }

        int length = digits + (negative ? 1 : 0);
        if (numberBuffer == null || numberBuffer.length < length) {
            numberBuffer = new char[length];
        }

        // Leading zeros become spaces
        for (int i = length - 1; i >= 0; --i) {
            numberBuffer[i] = (char) ('0' + number % 10);
            if (number == 0 && i < length - 1) {
                numberBuffer[i] = ' ';
            }
            number /= 10;
        }
        if (negative) {
            numberBuffer[0] = '-';
        }
        drawChars(fontIndex, numberBuffer, 0, length, x, y);
    }

    /**
     * Splits text into lines and builds a layout array.
     * Line entries start at index 16: start in the upper half, length in the lower
     * 15 bits, bit 15 marks a hyphenated line.
     */
    public static final int[] wrapText(char[] text, char delimiter, int maxWidth, int maxHeight, int charSpacing, int alignment, boolean justified) {
        GameCanvas.setDisplayImage(4);

        int lineLength = text.length;
        int chunkCount = 0;
        int maxLineWidth = 0;
        int[] wrapBuffer = new int[100];

        // The narrow 'i' gives an upper bound on characters per line
        int narrowCharWidth = measureChar(0, 'i', true);
        if (narrowCharWidth <= 0) {
            narrowCharWidth = 2;
        }

        int maxCharsPerLine = Math.max(maxWidth / narrowCharWidth, 1);
        int chunkStart = 0;
        int totalLength = text.length;
        for (; lineLength >= 0 && chunkCount < 100; chunkCount++) {
            int width = 0;
            lineLength = Math.min(maxCharsPerLine, totalLength - chunkStart);

            int fitLength = -1;
            int endIndex = -1;
            int breakIndex = -1;
            int backSlashIndex = -1;
            int spaceIndex = -1;
            boolean hyphenate = false;
            if (lineLength <= 0) {
                break;
            }
            for (int i = 0; i < lineLength && endIndex == -1 && backSlashIndex == -1; i++) {
                if (width <= maxWidth) {
                    fitLength = i + 1;
                } else if (spaceIndex >= 0) {
                    break;
                }

                char ch = text[chunkStart + i];
                if (ch == ' ') {
                    spaceIndex = i;
                } else if (backSlashIndex == -1 && ch == '\\') {
                    backSlashIndex = i;
                } else if (breakIndex == -1 && ch == '~') {
                    breakIndex = i;
                } else if (breakIndex == -1 && ch == '_') {
                    breakIndex = i;
                } else if (endIndex == -1 && i == lineLength - 1 && chunkStart + lineLength == text.length) {
                    endIndex = i + 1;
                } else if (ch == '|') {
                    text[chunkStart + i] = ' ';
                    ch = ' ';
                }

                width += measureChar(0, ch, true);
            }

            if (spaceIndex > -1) {
                lineLength = spaceIndex;
            }
            if (backSlashIndex > -1) {
                lineLength = backSlashIndex;
            }
            if (endIndex > -1) {
                lineLength = endIndex;
            }
            if (breakIndex > -1) {
                lineLength = breakIndex;
            }

            int skip = 1;
            if (fitLength < lineLength) {
                // No break point fits: cut the word and add a hyphen
                lineLength = fitLength - 3;
                skip = 0;
                hyphenate = true;
            }
            int lineWidth = measureChars(0, text, chunkStart, lineLength);

            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }

            wrapBuffer[chunkCount] = (chunkStart << 16) + lineLength + (hyphenate ? 32768 : 0);
            chunkStart += lineLength + skip;
        }

        int[] layout = new int[chunkCount + 16];

        int lineHeight = getFontGap(0) + 2;
        int maxVisibleLines = maxHeight / lineHeight;
        layout[0] = chunkCount;
        layout[15] = 2;
        layout[1] = maxVisibleLines;
        layout[3] = -1;
        layout[4] = 0;
        layout[5] = maxLineWidth;
        layout[6] = chunkCount * lineHeight;

        if (chunkCount > 0) {
            layout[11] = maxVisibleLines * lineHeight / chunkCount;
            layout[12] = (maxVisibleLines * lineHeight) % chunkCount;
        }

        layout[10] = -1;
        layout[9] = 0;
        layout[13] = 0;

        System.arraycopy(wrapBuffer, 0, layout, 16, chunkCount);

        // Find the tallest page
        layout[8] = 0;
        while (!isLastPage(layout)) {
            measurePage(text, layout);
            if (layout[8] < layout[7]) {
                layout[8] = layout[7];
            }
        }
        measurePage(text, layout);

        GameCanvas.setDisplayImage(-1);
        return layout;
    }

    public static final void measurePreviousPage(char[] text, int[] layout) {
        if (layout[3] <= 0) return;
        int targetLine = layout[3];
        layout[3] = -1;
        layout[4] = 0;
        while (layout[4] < targetLine || layout[3] == -1) {
            measurePage(text, layout);
        }
    }

    /**
     * Measures the next page of a layout, restarting at the first page when all lines are used.
     */
    public static final void measurePage(char[] text, int[] layout) {
        if (isLastPage(layout)) {
            layout[3] = -1;
            layout[4] = 0;
        }

        int startIndex = layout[3] = layout[4];
        int lineCount = layout[1];
        if (lineCount > layout[0] - startIndex) {
            lineCount = layout[0] - startIndex;
        }
        int i = 0;
        int wordCount = 0;
        int maxWidth = 0;
        layout[14] = basePageTime;

        while (i < lineCount) {
            int entry = layout[16 + startIndex + i];
            int lineStart = entry >>> 16;
            int lineLen = entry & 0x7FFF;
            int lastSpace = lineStart;
            int w = measureChars(layout[13], text, lineStart, lineLen);

            if (w > maxWidth) {
                maxWidth = w;
            }

            for (int pos = lineStart; pos < lineStart + lineLen; pos++) {
                if (text[pos] == ' ') {
                    // Only words longer than three characters are counted
                    if (pos - lastSpace > 3) {
                        ++wordCount;
                    }
                    lastSpace = pos;
                }
            }
            if (lineStart + lineLen - lastSpace > 3) {
                ++wordCount;
            }

            i++;

            // '~' and '_' end the page, '_' also resets the word count
            if (text.length > lineStart + lineLen) {
                char next = text[lineStart + lineLen];
                if (next == '_') {
                    wordCount = 0;
                }
                if (next == '~' || next == '_') {
                    break;
                }
            }
        }

        layout[4] = startIndex + i;
        layout[2] = i;
        layout[14] += wordCount * timePerWord;
        layout[7] = i * (getFontGap(layout[13]) + layout[15]);
        layout[5] = maxWidth;
        ++layout[10];
    }

    public static final boolean isLastPage(int[] layout) {
        return layout == null || layout[4] >= layout[0];
    }

    /**
     * Draws the current page of wrapped text.
     * colorData holds pairs of (start << 16 | length, color).
     */
    public static final void drawWrapped(int x, int y, int paddingFlags, int alignment, char[] text, int[] layout, int[] colorData) {
        if (layout == null) {
            layout = wrapText(text, '\u0000', GameCanvas.screenWidth, 1000, 0, 2, true);
        }

        int fontIndex = layout[13];
        if (colorData == null) {
            colorData = defaultColorData;
            colorData[0] = text.length;
            colorData[1] = fontColors[fontIndex];
        }

        int lineHeight = getFontGap(fontIndex) + layout[15];
        int layoutOffset = 16 + layout[3];
        int wrapLineWidth = layout[5];

        switch (alignment & 12) {
            case 4:
                x -= layout[5];
                break;
            case 8:
                x -= layout[5] >> 1;
        }

        switch (alignment & 48) {
            case 32:
                y -= layout[7] >> 1;
                break;
            case 16:
                y -= layout[7];
        }

        // Keep the text on screen
        if ((alignment & 64) != 0) {
            if (x < 0) {
                x = 0;
            } else if (x + layout[5] > GameCanvas.screenWidth) {
                x = GameCanvas.screenWidth - layout[5];
            }

            if (y < 0) {
                y = 0;
            }
        }

        int endY = layout[7] + y;
        int fontColorPos = 0;
        int colorRunEnd = (colorData[0] >>> 16) + (colorData[0] & 0xFFFF);

        while (layoutOffset < layout.length && y + lineHeight <= endY) {
            int lineOffset = 0;
            int entryStart = layout[layoutOffset] >>> 16;
            int len = layout[layoutOffset] & 0xFFFF;

            while (entryStart > colorRunEnd) {
                fontColorPos += 2;
                colorRunEnd = (colorData[fontColorPos] >>> 16) + (colorData[fontColorPos] & 0xFFFF);
            }

            fontColors[fontIndex] = colorData[fontColorPos + 1];
            boolean hyphenated = false;
            if (len >>> 15 == 1) {
                len = len & 0x7FFF;
                hyphenated = true;
            }

            int lineWidth = measureChars(fontIndex, text, entryStart, len);
            switch (alignment & 3) {
                case 2:
                    lineOffset = wrapLineWidth - lineWidth;
                    break;

                case 1:
                    lineOffset = (wrapLineWidth - lineWidth) >> 1;
            }

            if (lineOffset < 0) {
                lineOffset = 0;
            }

            int drawnWidth = 0;

            // Draw the parts of the line that use different colors
            while (entryStart + len > colorRunEnd) {
                int partLength = colorRunEnd - entryStart;
                if (partLength > 0) {
                    drawChars(fontIndex, text, entryStart, partLength, x + lineOffset + drawnWidth, y);
                    drawnWidth += measureChars(fontIndex, text, entryStart, partLength);
                    entryStart += partLength;
                    len -= partLength;
                }
                fontColorPos += 2;
                colorRunEnd = (colorData[fontColorPos] >>> 16) + (colorData[fontColorPos] & 0xFFFF);
                fontColors[fontIndex] = colorData[fontColorPos + 1];
            }

            drawChars(fontIndex, text, entryStart, len, x + lineOffset + drawnWidth, y);
            if (hyphenated) {
                drawChars(fontIndex, dashChars, 0, 1, x + lineOffset + lineWidth, y);
            }

            y += lineHeight;

            ++layoutOffset;
            layout[4] = layoutOffset - 16;
            if (text.length > entryStart + len) {
                char nextCh = text[entryStart + len];
                if (nextCh == '~' || nextCh == '_') {
                    break;
                }
            }
        }
    }

    private static void setClipRect(Graphics gfx, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (clipX < 0) {
            clipWidth += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }

        if (clipWidth < 0) {
            clipWidth = 0;
        }

        if (clipHeight < 0) {
            clipHeight = 0;
        }
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static final void applyClip(Graphics g, int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        setClipRect(g, x, y, width, height);
    }

    public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
        int x1 = clipX > x ? clipX : x;
        int y1 = clipY > y ? clipY : y;
        int x2 = clipX + clipWidth < x + width ? clipX + clipWidth : x + width;
        int y2 = clipY + clipHeight < y + height ? clipY + clipHeight : y + height;
        setClipRect(g, x1, y1, x2 - x1, y2 - y1);
    }

    public static final int[] getClipState(Graphics g) {
        int[] out = new int[8];
        out[0] = g.getClipX();
        out[1] = g.getClipY();
        out[2] = g.getClipWidth();
        out[3] = g.getClipHeight();
        out[4] = clipX;
        out[5] = clipY;
        out[6] = clipWidth;
        out[7] = clipHeight;
        return out;
    }

    public static final void restoreClip(Graphics g, int[] clipState) {
        applyClip(g, clipState[4], clipState[5], clipState[6], clipState[7]);
        setClipRect(g, clipState[0], clipState[1], clipState[2], clipState[3]);
    }

    public static final void fillTriangle(Graphics g, int[] xs, int vertexCount, int[] ys, int offset, int fillColor, int color) {
        g.setColor(color);
        for (int i = 1; i < 2; ++i) {
            g.fillTriangle(xs[0], ys[0], xs[i], ys[i], xs[i + 1], ys[i + 1]);
        }
    }

    public static final void drawPolyline(Graphics g, int[] xs, int vertexCount, int[] ys, int offset, int fillColor, int color) {
        g.setColor(color);
        for (int i = 0; i < 2; ++i) {
            g.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
        }
    }

    public static final int measureChars(int fontIndex, char[] chars, int offset, int length) {
        int width = 0;
        String fontString = fontChars[fontIndex];
        int[] metrics = glyphMetrics[fontIndex];
        int spaceAdvance = fontAdvance[fontIndex] >>> 8;
        int letterSpacing = (byte)fontAdvance[fontIndex];
        int indexShift = !fontCaseSensitive[fontIndex] ? 1 : 0;
        for (int i = offset + length - 1; i >= offset; --i) {
            char ch = chars[i];
            int glyphIndex = fontString.indexOf(ch) >> indexShift;
            if (glyphIndex >= 0) {
                width += (metrics[glyphIndex] >>> 8 & 255) + letterSpacing;
                continue;
            }
            if (ch != ' ') continue;
            width += spaceAdvance + letterSpacing;
        }

        return width - letterSpacing;
    }

    public static final int measureChar(int fontIndex, char ch, boolean includeSpacing) {
        int width = 0;
        String fontString = fontChars[fontIndex];
        int[] metrics = glyphMetrics[fontIndex];
        int spaceAdvance = fontAdvance[fontIndex] >>> 8;
        int letterSpacing = (byte) (includeSpacing ? fontAdvance[fontIndex] & 255 : 0);
        int indexShift = !fontCaseSensitive[fontIndex] ? 1 : 0;
        int glyphIndex = fontString.indexOf(ch) >> indexShift;
        if (glyphIndex >= 0) {
            width += (metrics[glyphIndex] >>> 8 & 255) + letterSpacing;
        } else if (ch == ' ') {
            width += spaceAdvance + letterSpacing;
        }
        return width;
    }

    public static final int getFontGap(int fontIndex) {
        return (fontSpacing[fontIndex] >>> 8) - (fontSpacing[fontIndex] & 255);
    }

    public static final int getCharHeight(int fontIndex) {
        return fontSpacing[fontIndex] & 255;
    }

    public static final void drawChars(int fontIndex, char[] chars, int offset, int length, int x, int y) {
        if (length <= 0) return;
        Graphics g = GameCanvas.graphics;
        String fontString = fontChars[fontIndex];
        int[] rects = glyphRects[fontIndex];
        int[] metrics = glyphMetrics[fontIndex];
        int spaceAdvance = fontAdvance[fontIndex] >>> 8;
        int letterSpacing = (byte)fontAdvance[fontIndex];
        Image fontImage = fonts[fontIndex];
        int indexShift = !fontCaseSensitive[fontIndex] ? 1 : 0;
        int color = fontColors[fontIndex];
        boolean hasFillRects = fontHasFillRects[fontIndex];
        int[][] fillRects = null;
        int end = offset + length;
        int[] clipState = getClipState(g);
        if (hasFillRects) {
            fillRects = glyphFillRects[fontIndex];
            g.setColor(color);
        }
        for (int i = offset; i < end; ++i) {
            char ch = chars[i];
            int glyphIndex = fontString.indexOf(ch) >> indexShift;
            if (glyphIndex >= 0) {
                int rect = rects[glyphIndex];
                int metric = metrics[glyphIndex];
                int dx = metric >>> 24;
                int dy = metric >>> 16 & 255;
                int imageX = x - (rect >>> 24) + dx;
                int imageY = y - (rect >>> 16 & 255) + dy;
                // Clip to the glyph so only its part of the font image is drawn
                intersectClip(g, x + dx, y + dy, rect >>> 8 & 255, rect & 255);

                if (hasFillRects && color != 0xFF00FF) {
                    int[] glyphFills = fillRects[glyphIndex];
                    for (int j = glyphFills.length - 1; j >= 0; --j) {
                        int fill = glyphFills[j];
                        g.fillRect(x + (fill >>> 24), y + (fill >>> 16 & 255), fill >>> 8 & 255, fill & 255);
                    }
                }
                g.drawImage(fontImage, imageX, imageY, 0);
                x += (metric >>> 8 & 255) + letterSpacing;
                continue;
            }
            if (ch != ' ') continue;
            x += spaceAdvance + letterSpacing;
        }
        restoreClip(g, clipState);
    }

    public static final void setFontColor(int fontIndex, int color) {
        fontColors[fontIndex] = color;
    }
}
