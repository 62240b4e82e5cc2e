/*
 * Holds the static state of one game screen: map and table layers picked by index, per-profile
 * save records, collection progress, grid cursor navigation, an idle test over many flags, and
 * camera targeting. Each load method reads a record keyed by a fixed prefix plus
 * currentTree.values[1] and falls back to fresh defaults when no record is read; each save method
 * writes the same layout back behind saveHeader. collectItem marks slots in boardBytes, and
 * markCollected then sets an entry's completion byte and queues follow-up events. The two cursor
 * movers change cursorPos according to currentCmdType, and updateCamera sets targetX and targetY
 * from drawMode.
 */
import java.util.Date;

public final class GameScreen extends GameCanvas {
    static final int screenWidth = Config.width;
    private static int screenHeight = Config.height;

    private static String statusText = null;

    private static int selectedIndex = -1;

    private static int activeMode = 1;

    public static int gameMode = 0;

    private static int lastRow = -1;
    private static int lastCol = -1;

    private static int[] actionCodes;

    static boolean[] flags = null;
    private static Cursor animator = new Cursor();

    public static int[] counters = new int[4];
    /**
     * Upper bound on cursorPos in both cursor movers; it is also the number of entryParams entries
     * searched for a jump target.
     */
    private static int hoverCount = 0;

    /**
     * Only counters2[0] is read here, compared with cursorMode to decide whether a pending jump
     * target applies.
     */
    private static int[] counters2 = new int[20];

    private static int[] entryParams = new int[20];

    /**
     * Both cursor movers clear this first, and only command type 17 sets it back to true, so it is
     * true only right after such a move.
     */
    private static boolean exitRequested2 = false;

    private static int[] counters3 = new int[3];

    private static int[][][] borderTiles;

    private static int[][][][] cellLayers;

    private static boolean paused2 = false;
    /**
     * In moveCursorHorizontal, zero blocks moves from positions 4 and 5 and limits the second step
     * to positions 2 and 3; any other value bounds moves by hoverCount instead.
     */
    private static int endCol = 0;

    private static int currentLevel = -1;
    private static int currentRow = -1;

    static Sprite[] sprites = new Sprite[57];

    private static short[][] bankData;
    private static short[][] recordLayout;

    private static short[][] mapLayerB;
    private static short[][] mapLayerC;

    private static short[][] groupRefs3;
    private static short[][] groupRefs2;
    private static short[][] groupRefs0;
    private static short[][] groupRefs1;

    private static short[][] animTables;
    private static short[][] animTimes;
    private static short[][] animTargets;

    private static int fadeDelay2 = 0;

    private static int counterIndex;

    private static int lastSlot = -1;
    private static int levelIndex;

    private static int lastLevel = -1;

    private static int flashTimer = 0;
    static int cameraY = 0;
    private static int fadeSpeed = 10;

    private static int bonusIndex = 0;

    /**
     * Rectangle running from the origin to the configured screen width and height.
     */
    private static int[] counterBase = {
        0, 0,
        Config.width, Config.height
    };

    private static int fadeTarget = 0;
    private static int checkpointIndex = 0;
    private static int fadeDelay = 0;

    private static int heldKey = -1;
    private static int mapId = -1;

    private static int[] layoutValues;
    private static boolean[] layoutFlags;

    private static int keyRepeat;
    private static int bankKey;
    private static int bankLevel;

    private static int cursorCol2;

    /**
     * Copied byte for byte to the start of every saved record; the loaders read their first count
     * at offset 4.
     */
    private static byte[] saveHeader;
    static short[][][] tileData;
    private static String[][] labelTable;
    private static int pageX;

    private static int bonusPoints;

    private static boolean active3;

    private static boolean isFrozen;
    public static Effects[] sprites2;

    private static TreeNode currentTree;
    static int drawMode;

    static int playerRow;
    static int curCol;

    private static boolean gameOverPending;
    private static int[][] frameTable;

    /**
     * Ragged table of shorts, read from and written to the PETINVENTORY record of the current
     * profile.
     */
    private static short[][] inventorySlots;
    private static short[][] optionData;
    /**
     * Indexed [group][entry][slot]: groups 0 to 3 follow groupRefs0 to groupRefs3 and group 4
     * follows animTargets, with one byte per ref slot from index 5 on plus a final completion
     * byte.
     */
    private static byte[][][] boardBytes;

    private static int deCounter;

    private static int dfCounter;

    /**
     * Incremented on every change made to boardBytes.
     */
    private static int dirtyCount2;
    /**
     * Milliseconds since the epoch, as returned by Date.getTime or read back from the DATE record.
     */
    private static long lastTickTime;

    private static int keyAction;
    /**
     * Pending jump target for moveCursorHorizontal; it is used once and then both this and
     * cursorMode are reset to -1.
     */
    private static int cursorRow2;

    private static int cursorMode;

    public static boolean debugMode;

    private static int[] buttonIds;

    private static int currentCmdType;

    private static int targetIndex;

    /**
     * Both cursor movers return at once while this is false, and some moves at an edge set it to
     * false.
     */
    private static boolean chainPending;

    private static int activeIndex4;

    private static int cursorPos;

    static int targetX;

    static int targetY;
    /**
     * Offset within a pair of positions in moveCursorHorizontal; moves of two change it by one.
     */
    private static int comboCount;

    static int camLayer;
    static int camSide;
    private static int anchorOffsetY;
    /**
     * Running offsets that change by animator.stepY (scoreA) and animator.stepX (scoreB) as the
     * cursor moves.
     */
    private static int scoreA;
    private static int scoreB;

    /**
     * Maps layer numbers 0 to 10 to their tables; any other number gives null, so getTile on it
     * throws NullPointerException.
     */
    private static short[][] getLayer(int layer) {
        switch (layer) {
            case 0: return mapLayerB;
            case 1: return bankData;
            case 2: return mapLayerC;
            case 3: return recordLayout;
            case 4: return animTimes;
            case 5: return animTables;
            case 6: return groupRefs0;
            case 7: return groupRefs1;
            case 8: return groupRefs2;
            case 9: return groupRefs3;
            case 10: return animTargets;
            default: return null;
        }
    }

    /**
     * Only layers 0 to 4 have a nonzero size (2 for layer 1, 1 for the rest); layers 5 to 10 and
     * unknown numbers give 0.
     */
    private static int getLayerSize(int layer) {
        switch (layer) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 1;
            case 3: return 1;
            case 4: return 1;
            default: return 0;
        }
    }

    /**
     * No bounds check: a row or column out of range throws ArrayIndexOutOfBoundsException.
     */
    static short getTile(int layer, int row, int col) {
        return getLayer(layer)[row][col];
    }

    /**
     * Layout read: a short row count at offset 4, then for each row a short length followed by its
     * values, each read advancing two bytes. For count 2, row lengths 1 and 2: count at 4, row 0
     * length at 6, its value at 8, row 1 length at 10, values at 12 and 14.
     */
    private static void loadInventory() {
        String key = "PETINVENTORY" + currentTree.values[1];
        byte[] data = null;
        if (isActive()) {
            data = GameCanvas.loadRecord(key);
        }
        int offset = 4;
        // The isActive test is repeated, so an inactive screen always starts from fresh counters,
        // even if data was somehow set.
        if (data == null || !isActive()) {
            initCounters();
            return;
        }
        inventorySlots = new short[GameCanvas.readShort(data, 0x04)][];
        for (int row = 0; row < inventorySlots.length; row++) {
            offset += 2;
            inventorySlots[row] = new short[GameCanvas.readShort(data, offset)];
            for (int col = 0; col < inventorySlots[row].length; col++) {
                offset += 2;
                inventorySlots[row][col] = GameCanvas.readShort(data, offset);
            }
        }
    }

    private static void stampTime() {
        lastTickTime = new Date().getTime();
        return;
    }

    /**
     * Reads the stored time with readLong over the record; without a record the current time is
     * stamped instead.
     */
    private static void loadDate() {
        String key = "DATE" + currentTree.values[1];
        byte[] data = null;
        if (isActive()) {
            data = GameCanvas.loadRecord(key);
        }
        if (data == null || !isActive()) {
            stampTime();
            return;
        }
        lastTickTime = GameCanvas.readLong(data);
    }

    /**
     * Same short-based layout as loadInventory, filling optionData, with resetNotified as the
     * fallback.
     */
    private static void loadStorage() {
        String key = "PETSTORAGE" + currentTree.values[1];
        byte[] data = null;
        if (isActive()) {
            data = GameCanvas.loadRecord(key);
        }
        int offset = 4;
        if (data == null || !isActive()) {
            resetNotified();
            return;
        }
        optionData = new short[GameCanvas.readShort(data, 0x04)][];
        for (int row = 0; row < optionData.length; row++) {
            offset += 2;
            optionData[row] = new short[GameCanvas.readShort(data, offset)];
            for (int col = 0; col < optionData[row].length; col++) {
                offset += 2;
                optionData[row][col] = GameCanvas.readShort(data, offset);
            }
        }
    }

    /**
     * Counts and values are single bytes here: group count at offset 4, then per group its entry
     * count, and per entry its length followed by that many slot bytes, each read advancing one
     * byte.
     */
    private static void loadCollections() {
        String key = "PETCOLLECTIONS" + currentTree.values[1];
        byte[] data = null;
        if (isActive()) {
            data = GameCanvas.loadRecord(key);
        }
        int offset = 4;
        if (data == null || !isActive()) {
            initCollectionFlags();
            return;
        }
        boardBytes = new byte[GameCanvas.readByte(data, 0x04)][][];
        for (int group = 0; group < boardBytes.length; group++) {
            offset++;
            boardBytes[group] = new byte[GameCanvas.readByte(data, offset)][];
            for (int entry = 0; entry < boardBytes[group].length; entry++) {
                offset++;
                boardBytes[group][entry] = new byte[GameCanvas.readByte(data, offset)];
                for (int slot = 0; slot < boardBytes[group][entry].length; slot++) {
                    offset++;
                    boardBytes[group][entry][slot] = GameCanvas.readByte(data, offset);
                }
            }
        }
    }

    // The last byte of each entry marks the whole set as completed.
    private static void markCollected(int group, int entry) {
        // Stays 1 unless a slot before the final byte is zero, so an entry holding only the
        // completion byte counts as complete at once.
        int all = 1;
        for (int slot = 0; slot < boardBytes[group][entry].length - 1; slot++) {
            if (boardBytes[group][entry][slot] == 0) {
                all = 0;
            }
        }
        // The completion byte must still be zero, so the events below fire once per entry; group 0
        // is never marked complete.
        if (all != 0 && boardBytes[group][entry][boardBytes[group][entry].length - 1] == 0 && group != 0) {
            boardBytes[group][entry][boardBytes[group][entry].length - 1] = 1;
            onProgress(11, 0);
            applyEvent(28, entry, group, -1);
            incDirtyCount();

            // Records which entry was just completed, before command 23 is queued.
            currentLevel = group;
            currentRow = entry;

            enqueueCommand(23, "", -1, null);
        }
    }

    /**
     * Type picks the ref table; ref slot s from index 5 maps to boardBytes slot s - 5, and every
     * row holding the value is marked. For example, groupRefs1[2][7] equal to value sets
     * boardBytes[1][2][2]. Types other than 0 to 4 do nothing.
     */
    private static void collectItem(int type, int value) {
        switch (type) {
            case 0:
                for (int index = 0; index < groupRefs0.length; index++) {
                    for (int slot = 5; slot < groupRefs0[index].length; slot++) {
                        if (groupRefs0[index][slot] == value) {
                            // Only a zero-to-one change counts, so collecting the same value again
                            // neither bumps dirtyCount2 nor reruns markCollected.
                            if (boardBytes[0][index][slot - 5] == 0) {
                                boardBytes[0][index][slot - 5] = 1;
                                incDirtyCount();
                                markCollected(0, index);
                            }
                        }
                    }
                }
                break;
            case 1:
                for (int index = 0; index < groupRefs1.length; index++) {
                    for (int slot = 5; slot < groupRefs1[index].length; slot++) {
                        if (groupRefs1[index][slot] == value) {
                            if (boardBytes[1][index][slot - 5] == 0) {
                                boardBytes[1][index][slot - 5] = 1;
                                incDirtyCount();
                                markCollected(1, index);
                            }
                        }
                    }
                }
                break;
            case 2:
                for (int index = 0; index < groupRefs2.length; index++) {
                    for (int slot = 5; slot < groupRefs2[index].length; slot++) {
                        if (groupRefs2[index][slot] == value) {
                            if (boardBytes[2][index][slot - 5] == 0) {
                                boardBytes[2][index][slot - 5] = 1;
                                incDirtyCount();
                                markCollected(2, index);
                            }
                        }
                    }
                }
                break;
            case 3:
                for (int index = 0; index < groupRefs3.length; index++) {
                    for (int slot = 5; slot < groupRefs3[index].length; slot++) {
                        if (groupRefs3[index][slot] == value) {
                            if (boardBytes[3][index][slot - 5] == 0) {
                                boardBytes[3][index][slot - 5] = 1;
                                incDirtyCount();
                                markCollected(3, index);
                            }
                        }
                    }
                }
                break;
            case 4:
                for (int index = 0; index < animTargets.length; index++) {
                    for (int slot = 5; slot < animTargets[index].length; slot++) {
                        if (animTargets[index][slot] == value) {
                            if (boardBytes[4][index][slot - 5] == 0) {
                                boardBytes[4][index][slot - 5] = 1;
                                incDirtyCount();
                                markCollected(4, index);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Counts entries whose completion byte is exactly 1; -1 sums all five groups by recursion.
     */
    private static int countCollected(int group) {
        int count = 0;
        if (group != -1) {
            for (int index = 0; index < boardBytes[group].length; index++) {
                if (boardBytes[group][index][boardBytes[group][index].length - 1] == 1) {
                    count++;
                }
            }
        } else {
            count = 0 + countCollected(0)
                    + countCollected(1)
                    + countCollected(3)
                    + countCollected(2)
                    + countCollected(4);
        }
        return count;
    }

    /**
     * Sizes each entry as its ref row length minus 5 plus one completion byte; a ref row of 9
     * shorts gives slots 5 to 8, so 4 bytes plus 1. The ref tables must be loaded before this
     * runs.
     */
    private static void initCollectionFlags() {
        boardBytes = new byte[5][][];
        boardBytes[0] = new byte[groupRefs0.length][];
        for (int index = 0; index < boardBytes[0].length; index++) {
            boardBytes[0][index] = new byte[groupRefs0[index].length - 5 + 1];
        }
        boardBytes[1] = new byte[groupRefs1.length][];
        for (int index = 0; index < boardBytes[1].length; index++) {
            boardBytes[1][index] = new byte[groupRefs1[index].length - 5 + 1];
        }
        boardBytes[2] = new byte[groupRefs2.length][];
        for (int index = 0; index < boardBytes[2].length; index++) {
            boardBytes[2][index] = new byte[groupRefs2[index].length - 5 + 1];
        }
        boardBytes[3] = new byte[groupRefs3.length][];
        for (int index = 0; index < boardBytes[3].length; index++) {
            boardBytes[3][index] = new byte[groupRefs3[index].length - 5 + 1];
        }
        boardBytes[4] = new byte[animTargets.length][];
        for (int index = 0; index < boardBytes[4].length; index++) {
            boardBytes[4][index] = new byte[animTargets[index].length - 5 + 1];
        }
    }

    private static void incDirtyCount() {
        dirtyCount2++;
    }

    /**
     * Writes saveHeader, then the group count, then per group its entry count and per entry its
     * length and slot bytes; with a four-byte header this lines up with what loadCollections reads
     * from offset 4.
     */
    private static void saveCollections() {
        String key = "PETCOLLECTIONS" + currentTree.values[1];
        byte[] header = saveHeader;
        int size = 1 + header.length;
        for (int group = 0; group < boardBytes.length; group++) {
            size += boardBytes[group].length;
            for (int entry = 0; entry < boardBytes[group].length; entry++) {
                size += boardBytes[group][entry].length;
                for (int slot = 0; slot < boardBytes[group][entry].length; slot++) {
                    size++;
                }
            }
        }
        byte[] data = new byte[size];
        int pos = 0;
        for (int index = 0; index < header.length; index++) {
            GameCanvas.writeByte(data, pos, header[index]);
            pos++;
        }
        GameCanvas.writeByte(data, pos, (byte) boardBytes.length);
        // pos moves forward before each write, so every byte lands right after the previous one
        // written.
        for (int group = 0; group < boardBytes.length; group++) {
            pos++;
            GameCanvas.writeByte(data, pos, (byte) boardBytes[group].length);
            for (int entry = 0; entry < boardBytes[group].length; entry++) {
                pos++;
                GameCanvas.writeByte(data, pos, (byte) boardBytes[group][entry].length);
                for (int slot = 0; slot < boardBytes[group][entry].length; slot++) {
                    pos++;
                    GameCanvas.writeByte(data, pos, boardBytes[group][entry][slot]);
                }
            }
        }
        GameCanvas.saveRecord(key, data);
    }

    private static void incDeCounter() {
        deCounter++;
    }

    private static void incDfCounter() {
        dfCounter++;
    }

    /**
     * Writes saveHeader, then a short row count, then per row a short length and its values, two
     * bytes apart, the layout loadInventory reads.
     */
    private static void saveInventory() {
        String key = "PETINVENTORY" + currentTree.values[1];
        byte[] header = saveHeader;
        int size = 1;
        for (int row = 0; row < inventorySlots.length; row++) {
            size += inventorySlots[row].length;
            for (int col = 0; col < inventorySlots[row].length; col++) {
                size++;
            }
        }
        byte[] data = new byte[4 + (size << 1)];
        int pos = 0;
        for (int index = 0; index < header.length; index++) {
            GameCanvas.writeByte(data, pos, header[index]);
            pos++;
        }
        GameCanvas.writeShort(data, pos, (short) inventorySlots.length);
        for (int row = 0; row < inventorySlots.length; row++) {
            pos += 2;
            GameCanvas.writeShort(data, pos, (short) inventorySlots[row].length);
            for (int col = 0; col < inventorySlots[row].length; col++) {
                pos += 2;
                GameCanvas.writeShort(data, pos, inventorySlots[row][col]);
            }
        }
        GameCanvas.saveRecord(key, data);
    }

    /**
     * Same layout as saveInventory, writing optionData to the PETSTORAGE record.
     */
    private static void saveStorage() {
        String key = "PETSTORAGE" + currentTree.values[1];
        byte[] header = saveHeader;
        int size = 1;
        for (int row = 0; row < optionData.length; row++) {
            size += optionData[row].length;
            for (int col = 0; col < optionData[row].length; col++) {
                size++;
            }
        }
        byte[] data = new byte[4 + (size << 1)];
        int pos = 0;
        for (int index = 0; index < header.length; index++) {
            GameCanvas.writeByte(data, pos, header[index]);
            pos++;
        }
        GameCanvas.writeShort(data, pos, (short) optionData.length);
        for (int row = 0; row < optionData.length; row++) {
            pos += 2;
            GameCanvas.writeShort(data, pos, (short) optionData[row].length);
            for (int col = 0; col < optionData[row].length; col++) {
                pos += 2;
                GameCanvas.writeShort(data, pos, optionData[row][col]);
            }
        }
        GameCanvas.saveRecord(key, data);
    }

    /**
     * Action 1 swaps sprite slots with true, action 2 with false; any other value is only stored
     * in keyAction.
     */
    private static void setPhase2(int action) {
        keyAction = action;
        if (action == 1) {
            swapSpriteSlots(true);
        } else {
            if (action == 2) {
                swapSpriteSlots(false);
            }
        }
    }

    /**
     * Clamps instead of wrapping: stepping forward from 4 with max 4 stays at 4, and stepping back
     * from 0 with min 0 stays at 0.
     */
    private static int stepIndex(int value, int min, int max, boolean forward) {
        if (forward) {
            if (++value > max) value = max;
        } else {
            if (--value < min) value = min;
        }
        return value;
    }

    /**
     * In grid mode, base is the first position of the cursor's row of animator.columns, and phase
     * tells which group of three the cursor is in. With 6 columns and cursorPos 10, base is 6 and
     * phase is (10 - 6) / 3 = 1. Outside grid mode rows are five positions wide.
     */
    private static void moveCursorVertical() {
        if (chainPending == false)
            return;
        exitRequested2 = false;
        if (!isActive()) {
            return;
        }
        int base = cursorPos / animator.columns * animator.columns;
        int phase = (cursorPos - base) / 3;
        switch (currentCmdType) {
            case 1:
            case 8:
                int saved = cursorPos;
                // Phase 1 jumps to the row start; otherwise the cursor moves to base - 2 and goes
                // back to its old position if that is negative.
                if (animator.gridMode) {
                    if (phase == 1) {
                        cursorPos = base;
                        queueSound(-1, false);
                        return;
                    }
                    if ((cursorPos = base - 2) < 0) {
                        cursorPos = saved;
                    }
                    queueSound(-1, false);
                    return;
                }
                // Moves one step left only when not in the first column of a row of five, shifting
                // scoreB by one stepX.
                if (cursorPos % 5 > 0) {
                    cursorPos--;
                    scoreB -= animator.stepX;
                    animator.scrollTo(5, cursorPos, true);
                    queueSound(-1, false);
                    return;
                }
                break;
            case 2:
            case 14:
                int saved2 = cursorPos;
                if (animator.gridMode) {
                    // Phase 0 jumps to base + 3; otherwise base + 5 is tried and dropped if it
                    // reaches hoverCount.
                    if (phase == 0) {
                        cursorPos = base + 2 + 1;
                        queueSound(-1, false);
                        return;
                    }
                    cursorPos = base + 5;
                    if (cursorPos >= hoverCount) {

                        cursorPos = saved2;
                        return;
                    }

                    break;
                }
                // Moves one step right only when not in the last of five columns and not on the
                // last entry.
                if (cursorPos % 5 < 4 && cursorPos < hoverCount - 1) {
                    cursorPos++;
                    scoreB += animator.stepX;
                    animator.scrollTo(5, cursorPos, true);

                    queueSound(-1, false);
                    return;
                }
                break;
            case 3:
            case 10:
                int saved3 = cursorPos;
                if (animator.gridMode) {
                    // Steps back one; landing below 0 or in column 2 or 4 of five rejects the
                    // move, clears chainPending and restores the old position.
                    cursorPos--;
                    queueSound(-1, false);
                    if (cursorPos >= 0 && cursorPos % 5 != 4 && cursorPos % 5 != 2) {

                        break;
                    }
                    chainPending = false;
                    cursorPos = saved3;
                    return;
                }
                // Moves up a row of five; on the top row the position stays and chainPending is
                // cleared.
                if (cursorPos >= 5) {
                    cursorPos -= 5;
                } else {
                    chainPending = false;
                }

                animator.scrollTo(5, cursorPos, false);
                queueSound(-1, false);
                return;
            case 4:
            case 12:
                int saved4 = cursorPos;
                if (animator.gridMode) {
                    cursorPos++;
                    queueSound(-1, false);
                    // Steps forward one; landing at or past hoverCount or in column 0 or 3 of five
                    // rejects the move.
                    if (cursorPos < hoverCount && cursorPos % 5 != 3 && cursorPos % 5 != 0) {

                        break;
                    }
                    cursorPos = saved4;
                    return;
                }
                // Moves down a row of five only if a whole row remains before hoverCount.
                if (cursorPos < hoverCount - 5) {
                    cursorPos += 5;
                }
                animator.scrollTo(5, cursorPos, false);
                queueSound(-1, false);
                return;
            case 17:
                queueSound(-1, false);
                exitRequested2 = true;
                break;
            case 18:
                return;
        }
    }

    private static void moveCursorHorizontal() {
        if (chainPending == false)
            return;
        exitRequested2 = false;
        if (!isActive()) {
            return;
        }
        // Applies a pending jump first: the first entryParams index equal to cursorRow2 becomes
        // cursorPos, and a nonzero index in the right half of a four-wide row, such as 6, sets
        // comboCount to 1.
        if (cursorRow2 >= 0 && cursorMode == counters2[0]) {
            for (int index = 0; index < hoverCount; index++) {
                if (entryParams[index] == cursorRow2) {
                    cursorPos = index;
                    if (index != 0) {
                        if ((cursorPos % 4) > 1) {
                            comboCount = 1;
                        }
                    }
                    animator.scrollTo(4, cursorPos, false);
                    break;
                }
            }
            cursorRow2 = -1;
            cursorMode = -1;
        }
        switch (currentCmdType) {
            case 1:
            case 8:
                // With comboCount above 0 the cursor moves back two and comboCount drops;
                // otherwise from position 4 up it also moves back two, but comboCount rises. From
                // 6 with comboCount 0, the cursor goes to 4, comboCount to 1 and scoreA grows by
                // stepY.
                if (comboCount > 0) {
                    cursorPos -= 2;
                    comboCount--;
                    scoreB -= animator.stepX;
                    queueSound(-1, false);
                    return;
                }
                if (cursorPos >= 4) {
                    cursorPos -= 2;
                    comboCount++;

                    scoreA += animator.stepY;
                    animator.scrollTo(4, cursorPos, false);
                    queueSound(-1, false);
                    return;
                }
                break;
            case 2:
            case 14:
                // When endCol is zero, positions 4 and 5 end the move with no change.
                if (endCol == 0)
                    if (cursorPos == 4 || cursorPos == 5) {
                        break;
                    }
                // With comboCount 0 the cursor moves ahead two and comboCount becomes 1; the
                // scroll below is skipped by the return.
                if (comboCount < 1) {
                    cursorPos += 2;
                    comboCount++;
                    scoreB += animator.stepX;
                    queueSound(-1, false);
                    return;
                }
                // The second step moves ahead two and lowers comboCount, from positions 2 or 3
                // only when endCol is zero, otherwise while more than four entries remain; the
                // view scrolls even when no step is taken.
                if (endCol == 0) {
                    if (cursorPos == 2 || cursorPos == 3) {
                        cursorPos += 2;
                        comboCount--;
                        scoreA -= animator.stepY;
                        queueSound(-1, false);
                    }
                } else {
                    if (cursorPos < hoverCount - 4) {
                        cursorPos += 2;
                        comboCount--;
                        scoreA -= animator.stepY;
                        queueSound(-1, false);
                    }
                }
                animator.scrollTo(4, cursorPos, false);

                return;
            case 3:
            case 10:
                // An even position clears chainPending and stays put; an odd one steps back by
                // one.
                if (cursorPos % 2 == 0) {
                    chainPending = false;
                    if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                    queueSound(-1, false);
                    return;
                }
                cursorPos--;
                scoreA -= animator.stepY;

                queueSound(-1, false);
                return;
            case 4:
            case 12:
                // An odd position stops the move; an even one steps forward by one.
                if (cursorPos % 2 == 1)
                    break;
                cursorPos++;
                scoreA += animator.stepY;

                queueSound(-1, false);
                return;
            case 17:
                queueSound(-1, false);
                exitRequested2 = true;
                break;
            case 18:
                return;
        }
    }

    /**
     * Always draws with sprites[4], passing zeros for the last three arguments.
     */
    private static void drawSprite(int x, int y, int frame) {
        sprites[4].draw(GameCanvas.graphics, frame, x, y, 0, 0, 0);
        return;
    }

    private static boolean isIdle() {
        // True only when none of the listed flags is set, active3, isFrozen and gameOverPending
        // are false and debugMode is true; flags needs at least 50 entries. When not active, one
        // of paused2, flags[27] or flags[25] must also be set.
        if (!flags[24] && !flags[6] && !flags[32] && !flags[23] && !flags[26] && !flags[17] && !flags[20] && !flags[19]
                && !flags[31] && !flags[36] && !flags[39] && !flags[3] && !flags[1] && !flags[2] && !flags[43] && !flags[44]
                && !flags[41] && !flags[45] && !flags[42] && !flags[49] && !flags[18] && !flags[37] && !flags[34] && !flags[30]
                && !flags[33] && !flags[11] && !flags[48] && !flags[14] && !flags[16] && !flags[8] && !flags[10] && !flags[11]
                && !flags[13] && !flags[12] && !flags[28] && !flags[21] && !flags[22] && !flags[5] && !active3 && !isFrozen
                && !gameOverPending && debugMode) {
            if (!isActive()) {
                if (!paused2 && !flags[27] && !flags[25]) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first index holding target, or -1 when none does, including for an empty array.
     */
    private static int indexOf2(int[] values, int target) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == target) {
                return index;
            }

        }

        return -1;
    }

    /**
     * Every button uses the same actionCodes[activeIndex4] entry.
     */
    private static void redrawSlots() {
        for (int index = 0; index < buttonIds.length; index++) {
            setLocked(actionCodes[activeIndex4], buttonIds[index], false);
        }
    }

    /**
     * Sets every button frame to 58, then sets the targetIndex button to 138, so only that one
     * differs; button IDs are shifted down by 6 here.
     */
    private static void redrawSlotsAlt() {
        for (int index = 0; index < buttonIds.length; index++) {
            setFrame(actionCodes[activeIndex4], buttonIds[index] - 6, 58);
        }
        setFrame(actionCodes[activeIndex4], buttonIds[targetIndex] - 6, 138);
    }

    /**
     * Shifts all four rect values by the offsets before the inRect test, so one rectangle can be
     * tested at several positions.
     */
    private static boolean intersects(int x, int y, int[] rect, int offsetX, int offsetY) {
        return inRect(x, y, rect[0] + offsetX, rect[1] + offsetY, rect[2] + offsetX, rect[3] + offsetY);
    }

    /**
     * Applies the same state to items 0 to 10 of element 33, using setSpecial for 7 to 10 and
     * setActive for the rest.
     */
    private static void drawNavigation(boolean active) {
        setActive(33, 0, active);
        setActive(33, 1, active);
        setActive(33, 2, active);
        setActive(33, 3, active);
        setActive(33, 4, active);
        setActive(33, 5, active);
        setSpecial(33, 8, active);
        setSpecial(33, 9, active);
        setSpecial(33, 10, active);
        setActive(33, 6, active);
        setSpecial(33, 7, active);
    }

    private static void updateCamera() {

        if (drawMode == 2 || drawMode == 4 || drawMode == 5) {
            camLayer = 0;

            camSide = 1;

            // Reads both sides of playerRow; targetY is the mean of their y values relative to
            // cameraY. With y values 200 and 100 and cameraY 50, (150 + 50) >> 1 gives 100, then
            // anchorOffsetY is taken off.
            int[] pos = readSlots(playerRow, camSide, 0, null);

            int[] pos1 = readSlots(playerRow, 0, 0, null);
            targetX = screenWidth >> 1;
            targetY = ((pos[1] - cameraY) + (pos1[1] - cameraY)) >> 1;
            targetY -= anchorOffsetY;
        } else if (drawMode == 3) {

            camLayer = 0;

            // Side 1 is used unless that leaf is empty; (camSide + 1) & 1 then picks the other
            // side.
            if (!isEmptyLeaf(playerRow, 1)) {

                camSide = 1;
            } else {

                camSide = 0;

            }

            int[] pos = readSlots(playerRow, camSide, 1, null);

            int[] pos1 = readSlots(playerRow, ((camSide + 1) & 1), 1, null);

            targetX = screenWidth >> 1;
            targetY = ((pos[1] - cameraY) + (pos1[1] - cameraY)) >> 1;

            targetY -= 20;

        }
        else if ((gameMode == 1 && flags[47]) || (activeIndex4 == 26) || activeIndex4 == 27) {
            targetX = screenWidth / 2;
            targetY = screenHeight / 2;
        }

        // Runs in every branch, so curCol takes camSide even when this call left camSide
        // unchanged.
        curCol = camSide;
    }
}
