/**
 * Tracks progress counters, one-shot flags and per-layer slot counts, all kept in static state
 * that every method shares. onEvent and onProgress test incoming events against tree-node bits and
 * thresholds read from column 0 of iconTable rows 17 to 32; qualifying event types are appended to
 * eventLog by recordEvent, and newly set flag indices go to queueB by setFlag. Both methods then
 * bump pendingRedraw. save writes the counters, both logs and slotTable as 4-byte ints into
 * dataBytes under a key built from the active profile, and load reads them back or falls back to
 * createDefaults. inventorySlots and optionData hold, per layer, a count offset by 1000 once
 * unlocked and a pending count; initCounters and resetNotified size them, and must run before any
 * slot method indexes them.
 */
public final class GameScreen extends GameCanvas {

    static final int screenWidth;
    private static String statusText;
    private static int lastIndex;
    private static int activeIndex;
    private static int animPhase;
    private static int activeMode;
    private static int countThreshold;
    private static int levelLength;
    private static int timeLimit;
    private static int bonus;
    private static int animPhase2;
    private static int lastCol;
    private static int dirtyCount;
    /**
     * Holds 24 rows of 4 ints. save writes every row and load reads every row back, in row order.
     */
    private static int[][] slotTable;
    /**
     * Read back from offset 68 by load and written as the last fixed field by save.
     */
    private static int moveCount;
    private static long timeLimit2;
    private static int[] menuItems;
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
    /**
     * Column 0 of rows 17 to 32 holds the thresholds and match values that onProgress compares
     * against.
     */
    static int[][] iconTable;
    private static int[][] defaultTable;
    private static int loadStageIndex;
    private static int dirty3;
    private static int pageIndex;
    private static int doneSteps;
    private static int animCount;
    private static int fadeDelay2;
    /**
     * Holds four entries, allocated in the static initializer.
     */
    private static int[] bonusTotals;
    private static int counterIndex;
    static boolean anyFlag;
    private static int[] counterBase;

    private static int fadeDelay;
    private static int heldKey;

    /**
     * The buffer that save writes into and hands to saveRecord, so every save reuses the same
     * array.
     */
    private static byte[] dataBytes;

    /**
     * Set by save to 72 plus 4 bytes per eventLog and queueB entry plus 16 bytes per slotTable
     * row. The 72 equals the fixed part that load reads, offsets 0 through 68.
     */
    private static int bankKey;
    private static boolean[] dirtyFlags2;
    /**
     * Cleared at the end of save.
     */
    private static boolean isSaving;
    /**
     * save writes its first entry ahead of the counters.
     */
    private static byte[] saveHeader;
    static short[][][] tileData;
    private static String[][] labelTable;
    private static boolean[] availableFlags;
    private static boolean[] dirtyFlags3;
    static int enabledA;
    static int difficulty;
    static int enabledC;

    /**
     * values[1] of this node is appended to the record key, so save and load use a separate record
     * for each profile.
     */
    private static TreeNode activeProfile;

    static int drawMode;
    static int playerRow;
    static int curCol;

    private static int menuRow;
    /**
     * Event types appended by recordEvent. eventLogCount is the next free index, and both are
     * saved and loaded together.
     */
    private static int[] eventLog;
    /**
     * Flag indices, queued by setFlag in the order they were first set. pendingRows is the next
     * free index.
     */
    private static int[] queueB;
    private static int eventLogCount;
    private static int pendingRows;
    /**
     * Accumulates every bit that setFlag newly turned on in soundCount; no method shown here
     * clears it.
     */
    private static int changedFlags;
    /**
     * Bitmask of flags set by setFlag and tested by isFlagSet. Bit n corresponds to onProgress
     * type n.
     */
    private static int soundCount;
    /**
     * Running total for onProgress type 0. It only grows while it is below its threshold.
     */
    private static int effectCount;
    /**
     * progressB to progressG count calls of onProgress types 2, 3, 5, 6, 7 and 8, and each stops
     * at its threshold.
     */
    private static int progressB;
    private static int progressC;
    private static int progressD;
    private static int progressE;
    private static int progressF;
    private static int progressG;

    /**
     * flagV to flagY become 1 when onProgress type 10 receives the matching value from iconTable
     * rows 29 to 32.
     */
    private static int flagV;
    private static int flagW;
    private static int flagX;
    private static int flagY;
    /**
     * maxEventValue and maxRewardValue hold the best value seen so far for event types 2 and 4,
     * with 0 meaning nothing has been stored yet.
     */
    private static int maxEventValue;
    private static int maxRewardValue;
    /**
     * Incremented by bumpVersion after every handled event or progress call.
     */
    private static int pendingRedraw;
    /** Per-slot counters; values of 1000 and above mark an unlocked slot. */
    private static short[][] inventorySlots;
    /**
     * Per-layer pending counts, indexed like inventorySlots. hasPending treats any value above 0
     * as pending.
     */
    private static short[][] optionData;
    /**
     * onProgress type 11 tests the last byte of every row from group 1 onward.
     */
    private static byte[][][] boardBytes;
    /**
     * Incremented whenever a pending entry is added or used up, each time followed by
     * onPendingChanged.
     */
    private static int changeCount;

    /**
     * Handles an event only while isActive holds. Whatever the event type, bumpVersion and
     * countEvent run afterward, even when nothing is recorded.
     */
    private static void onEvent(int eventType, int value) {
        if (GameScreen.isActive()) {
            switch (eventType) {
                case 0:
                    // Event types 0, 5 and 6 only go on when allSlotsFilled(value) holds. Here
                    // value is a child index of the current tree.
                    if (GameScreen.allSlotsFilled(value)) {
                        TreeNode node = GameScreen.currentTree().children[value].children[0];
                        boolean allDone = true;
                        // Looks only at children whose values[1] is 1. All of them need bit 1 of
                        // values[9] on their first child; children with any other values[1] are
                        // ignored.
                        for (int k = 0; k < node.childCount; k++) {
                            TreeNode child;
                            if ((child = GameScreen.findChild(value, k, 0)).values[1] == 1) {
                                if ((child.children[0].values[9] & 1) == 0) {
                                    allDone = false;
                                    break;
                                }
                            }
                        }
                        if (allDone) {
                            recordEvent(eventType);
                            TreeNode child = GameScreen.currentTree().children[value].children[0];
                            // Clears bit 1 on the same children once the event is recorded, so the
                            // same set of bits has to be collected again before this event can
                            // repeat.
                            for (int k = 0; k < child.childCount; k++) {
                                TreeNode child2;
                                if ((child2 = GameScreen.findChild(value, k, 0)).values[1] == 1) {
                                    child2.children[0].values[9] &= ~1;
                                }
                            }
                        }
                    }
                    break;
                case 3: {
                    TreeNode node = GameScreen.findChild(playerRow, curCol, 0).children[0];
                    // ORs the incoming bits into the flags of the current cell at playerRow and
                    // curCol. For example, calls with 2, 4 and 8 in any order leave bits 2, 4 and
                    // 8 set, and the last of those calls records the event.
                    node.values[9] |= value;
                    if ((node.values[9] & 2) != 0) {
                        if ((node.values[9] & 4) != 0) {
                            if ((node.values[9] & 8) != 0) {
                                recordEvent(eventType);
                                // Clears the three bits after recording, so a new round needs all
                                // three again. Other bits in values[9] are left untouched.
                                node.values[9] &= ~2;
                                node.values[9] &= ~4;
                                node.values[9] &= ~8;
                            }
                        }
                    }
                    break;
                }
                case 4:
                    // The first value only seeds the maximum and records nothing. For example, 0
                    // then 7 stores 7 silently, a later 9 records and stores 9, and a later 9
                    // again records nothing because it is not strictly greater.
                    if (GameScreen.maxRewardValue == 0) {
                        GameScreen.maxRewardValue = value;
                        break;
                    }
                    if (value > GameScreen.maxRewardValue) {
                        GameScreen.maxRewardValue = value;
                        recordEvent(eventType);
                        break;
                    }
                    break;
                case 2:
                    if (GameScreen.maxEventValue == 0) {
                        GameScreen.maxEventValue = value;
                        break;
                    }
                    if (value > GameScreen.maxEventValue) {
                        GameScreen.maxEventValue = value;
                        recordEvent(eventType);
                        break;
                    }
                    break;
                case 1: {
                    TreeNode node = GameScreen.findChild(playerRow, curCol, 0).children[0];
                    // Works like type 3 but with bits 0x10, 0x20 and 0x40 of the same values[9]
                    // word, so the two events track their bits independently.
                    node.values[9] |= value;
                    if ((node.values[9] & 0x10) != 0) {
                        if ((node.values[9] & 0x20) != 0) {
                            if ((node.values[9] & 0x40) != 0) {
                                recordEvent(eventType);
                                node.values[9] &= ~0x10;
                                node.values[9] &= ~0x20;
                                node.values[9] &= ~0x40;
                            }
                        }
                    }
                    break;
                }
                case 5:
                    // Records the event whenever allSlotsFilled(value) holds, with no further
                    // test.
                    if (GameScreen.allSlotsFilled(value)) {
                        recordEvent(eventType);
                        break;
                    }
                    break;
                case 6:
                    if (GameScreen.allSlotsFilled(value)) {
                        int slot = value;
                        TreeNode node = GameScreen.currentTree().children[value].children[0];
                        boolean allOk = true;
                        int firstGroup = -1;
                        // Every qualifying child's values[6] must appear in columns 5 to 8 of a
                        // groupRefs1 row, and all of them must match the same row. The first
                        // matching row wins for each child. A value found in no row leaves allOk
                        // unchanged.
                        for (int k = 0; k < node.childCount; k++) {
                            TreeNode child;
                            if ((child = GameScreen.findChild(slot, k, 0)).values[1] == 1) {
                                TreeNode leaf = child.children[0];
                                for (int g = 0; g < groupRefs1.length; g++) {
                                    if ((leaf.values[6] == groupRefs1[g][5] || leaf.values[6] == groupRefs1[g][6] ||
                                            leaf.values[6] == groupRefs1[g][7] || leaf.values[6] == groupRefs1[g][8])) {
                                        if (firstGroup == -1 || g == firstGroup) {
                                            firstGroup = g;
                                        } else {
                                            allOk = false;
                                        }
                                        break;
                                    }
                                }
                                // Stops scanning children as soon as a second, different group is
                                // seen.
                                if (!allOk) {
                                    break;
                                }
                            }
                        }
                        if (allOk) {
                            recordEvent(eventType);
                            break;
                        }
                        break;
                    }
                    break;
            }
            GameScreen.bumpVersion();
            GameScreen.countEvent();
        }
    }

    /**
     * Advances the progress counter for progressType and, when its condition is met, sets the flag
     * with the same index and points menuRow at it. bumpVersion always runs at the end.
     */
    private static void onProgress(int progressType, int amount) {
        switch (progressType) {
            case 0:
                // Adds amount only while effectCount is still below the threshold. For example,
                // with a threshold of 10 and effectCount at 8, an amount of 3 makes 11 and sets
                // the flag; later calls skip, because 11 is not below 10.
                if (GameScreen.effectCount < GameScreen.iconTable[17][0]
                        && (GameScreen.effectCount += amount) >= GameScreen.iconTable[17][0]) {
                    setFlag(progressType);
                    menuRow = 0;
                }
                break;
            case 1:
                // Compares a single amount against the threshold with no running total, so setFlag
                // may run again on later calls; it only queues the first time.
                if (amount > GameScreen.iconTable[18][0]) {
                    setFlag(progressType);
                    menuRow = 1;
                }
                break;
            case 2:
                if (GameScreen.progressB < GameScreen.iconTable[19][0]) {
                    // Counts calls, not amounts, and the flag is set on the call that makes the
                    // counter equal the threshold. Cases 3 and 5 to 8 work the same with their own
                    // counters.
                    if (++GameScreen.progressB == GameScreen.iconTable[19][0]) {
                        setFlag(progressType);
                        menuRow = 2;
                    }
                }
                break;
            case 3:
                if (GameScreen.progressC < GameScreen.iconTable[20][0]) {
                    if (++GameScreen.progressC == GameScreen.iconTable[20][0]) {
                        setFlag(progressType);
                        menuRow = 3;
                    }
                }
                break;
            case 4: {
                boolean allSet = true;
                // Every layer-0 entry must be available for the flag to be set.
                for (int k = 0; k < mapLayerB.length; k++) {
                    if (!GameScreen.isAvailable(0, k)) {
                        allSet = false;
                        break;
                    }
                }
                if (allSet) {
                    setFlag(progressType);
                    menuRow = 4;
                    break;
                }
                break;
            }
            case 5:
                if (GameScreen.progressD < GameScreen.iconTable[21][0]) {
                    if (++GameScreen.progressD == GameScreen.iconTable[21][0]) {
                        setFlag(progressType);
                        menuRow = 5;
                    }
                }
                break;
            case 6:
                if (GameScreen.progressE < GameScreen.iconTable[22][0]) {
                    if (++GameScreen.progressE == GameScreen.iconTable[22][0]) {
                        setFlag(progressType);
                        menuRow = 6;
                    }
                }
                break;
            case 7:
                if (GameScreen.progressF < GameScreen.iconTable[23][0]) {
                    if (++GameScreen.progressF == GameScreen.iconTable[23][0]) {
                        setFlag(progressType);
                        menuRow = 7;
                    }
                }
                break;
            case 8:
                if (GameScreen.progressG < GameScreen.iconTable[24][0]) {
                    if (++GameScreen.progressG == GameScreen.iconTable[24][0]) {
                        setFlag(progressType);
                        menuRow = 8;
                    }
                }
                break;
            case 9:
                if (GameScreen.getResourceCount(2) >= GameScreen.iconTable[25][0]) {
                    // The isFlagSet check keeps the flag from being set again once resource 2 has
                    // reached the threshold.
                    if (!GameScreen.isFlagSet(progressType)) {
                        setFlag(progressType);
                        menuRow = 9;
                    }
                }
                break;
            case 10:
                // At most one of the four flags is set per call, the first whose iconTable value
                // equals amount. Only flagV and flagW are tested to set this flag.
                if (GameScreen.iconTable[29][0] == amount) {
                    GameScreen.flagV = 1;
                } else if (GameScreen.iconTable[30][0] == amount) {
                    GameScreen.flagW = 1;
                } else if (GameScreen.iconTable[31][0] == amount) {
                    GameScreen.flagX = 1;
                } else if (GameScreen.iconTable[32][0] == amount) {
                    GameScreen.flagY = 1;
                }
                if (GameScreen.flagV == 1 && GameScreen.flagW == 1) {
                    setFlag(progressType);
                    menuRow = 10;
                    break;
                }
                break;
            case 11: {
                boolean allSet = true;
                // Starts at group 1, so group 0 is not checked. The inner break leaves only the
                // inner loop, but once allSet is false it stays false.
                for (int g = 1; g < boardBytes.length; g++) {
                    for (int h = 0; h < boardBytes[g].length; h++) {
                        if (boardBytes[g][h][boardBytes[g][h].length - 1] == 0) {
                            allSet = false;
                            break;
                        }
                    }
                }
                if (allSet) {
                    setFlag(progressType);
                    menuRow = 11;
                    break;
                }
                break;
            }
        }
        GameScreen.bumpVersion();
    }

    /**
     * Tests bit flagIndex of soundCount; for example, with soundCount 0b1010, index 1 gives true
     * and index 2 gives false.
     */
    private static boolean isFlagSet(int flagIndex) {
        if ((GameScreen.soundCount & 1 << flagIndex) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Appends at eventLogCount. The slot must lie within eventLog, whose length is fixed outside
     * these methods.
     */
    private static void recordEvent(int eventType) {
        GameScreen.eventLog[GameScreen.eventLogCount] = eventType;
        ++GameScreen.eventLogCount;
    }

    /**
     * Only a bit that was not already set is queued. For example, with soundCount 0b101,
     * setFlag(1) adds bit 2 to changedFlags and queues 1, while setFlag(2) changes nothing.
     */
    private static void setFlag(int flagIndex) {
        int oldSound = GameScreen.soundCount;
        int bit = 1 << flagIndex;
        GameScreen.soundCount |= bit;
        if (oldSound != GameScreen.soundCount) {
            GameScreen.changedFlags |= bit;
            queueB[GameScreen.pendingRows] = flagIndex;
            ++GameScreen.pendingRows;
        }
    }

    private static void bumpVersion() {
        ++GameScreen.pendingRedraw;
    }

    /** Writes header, counters, event log, unlock queue and slot table as 4-byte ints and stores them. */
    private static void save() {
        byte[] header = GameScreen.saveHeader;
        // Runs before any field of the buffer is written.
        GameScreen.waitForSave();
        bankKey = 72 + GameScreen.eventLog.length * 4 +
            queueB.length * 4 + GameScreen.slotTable.length * 4 * 4;
        byte[] buffer;
        // Each writeInt call's return value is passed as the offset of the next write, so the
        // nested calls below write the header, then the counters, in order from the innermost call
        // outward.
        int h1 = GameCanvas.writeInt(buffer = dataBytes, 0, header[0]);
        // Despite its name, hash holds the running write offset, threaded through every writeInt
        // call that follows.
        int hash = GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer,
                GameCanvas.writeInt(buffer, GameCanvas.writeInt(buffer,
                        h1,
                        soundCount), effectCount), progressB), progressC), progressD), progressE), progressF), progressG), flagV),
                flagW), flagX), flagY), maxRewardValue), maxEventValue), eventLogCount), pendingRows), moveCount);
        // The arrays follow the fixed fields in the order eventLog, queueB, then slotTable, which
        // is the order that load reads them in.
        for (int i = 0; i < GameScreen.eventLog.length; i++) {
            hash = GameCanvas.writeInt(buffer, hash, GameScreen.eventLog[i]);
        }
        for (int i = 0; i < queueB.length; i++) {
            hash = GameCanvas.writeInt(buffer, hash, queueB[i]);
        }
        for (int i = 0; i < GameScreen.slotTable.length; i++) {
            hash = GameCanvas.writeInt(buffer, GameCanvas.writeInt(buffer,
                    GameCanvas.writeInt(buffer, GameCanvas.writeInt(buffer, hash, GameScreen.slotTable[i][0]), GameScreen.slotTable[i][1]), GameScreen.slotTable[i][2]), GameScreen.slotTable[i][3]);
        }
        // The record key is the same one load builds from activeProfile.values[1].
        GameCanvas.saveRecord(new StringBuffer().append("PETACHIVEMENTS").append(GameScreen.activeProfile.values[1]).toString(), buffer);
        GameScreen.isSaving = false;
    }

    /**
     * Reads the saved state for the active profile, or builds defaults when there is no record or
     * isActive fails. resetState runs first in both cases.
     */
    private static void load() {
        byte[] data = null;
        int offset = 0;
        resetState();
        String key = new StringBuffer().append("PETACHIVEMENTS").append(GameScreen.activeProfile.values[1]).toString();
        if (GameScreen.isActive()) {
            data = GameCanvas.loadRecord(key);
        }
        if (data != null) {
            if (GameScreen.isActive()) {
                // The fixed fields are read at literal offsets 4 to 68, which equal the running
                // offset at each step. The int at offset 0 is skipped, and offset reaches 72
                // before the arrays are read.
                offset += 4;
                GameScreen.soundCount = GameCanvas.readInt(data, 4);
                offset += 4;
                GameScreen.effectCount = GameCanvas.readInt(data, 8);
                offset += 4;
                GameScreen.progressB = GameCanvas.readInt(data, 12);
                offset += 4;
                GameScreen.progressC = GameCanvas.readInt(data, 16);
                offset += 4;
                GameScreen.progressD = GameCanvas.readInt(data, 20);
                offset += 4;
                GameScreen.progressE = GameCanvas.readInt(data, 24);
                offset += 4;
                GameScreen.progressF = GameCanvas.readInt(data, 28);
                offset += 4;
                GameScreen.progressG = GameCanvas.readInt(data, 32);
                offset += 4;
                GameScreen.flagV = GameCanvas.readInt(data, 36);
                offset += 4;
                GameScreen.flagW = GameCanvas.readInt(data, 40);
                offset += 4;
                GameScreen.flagX = GameCanvas.readInt(data, 44);
                offset += 4;
                GameScreen.flagY = GameCanvas.readInt(data, 48);
                offset += 4;
                GameScreen.maxRewardValue = GameCanvas.readInt(data, 52);
                offset += 4;
                GameScreen.maxEventValue = GameCanvas.readInt(data, 56);
                offset += 4;
                GameScreen.eventLogCount = GameCanvas.readInt(data, 60);
                offset += 4;
                GameScreen.pendingRows = GameCanvas.readInt(data, 64);
                offset += 4;
                GameScreen.moveCount = GameCanvas.readInt(data, 68);
                offset += 4;
                // Array lengths come from the arrays already in memory, not from the record, so
                // the record has to hold at least that many ints.
                for (int i = 0; i < GameScreen.eventLog.length; i++) {
                    GameScreen.eventLog[i] = GameCanvas.readInt(data, offset);
                    offset += 4;
                }
                for (int i = 0; i < GameScreen.queueB.length; i++) {
                    GameScreen.queueB[i] = GameCanvas.readInt(data, offset);
                    offset += 4;
                }
                for (int i = 0; i < GameScreen.slotTable.length; i++) {
                    GameScreen.slotTable[i][0] = GameCanvas.readInt(data, offset);
                    offset += 4;
                    GameScreen.slotTable[i][1] = GameCanvas.readInt(data, offset);
                    offset += 4;
                    GameScreen.slotTable[i][2] = GameCanvas.readInt(data, offset);
                    offset += 4;
                    GameScreen.slotTable[i][3] = GameCanvas.readInt(data, offset);
                    offset += 4;
                }
                // Returns here so that createDefaults runs only when nothing was loaded.
                return;
            }
        }
        createDefaults();
    }

    /**
     * Allocates a zeroed pending count for every entry of each layer, using the same
     * layer-to-table order as initCounters: 0 mapLayerB, 1 bankData, 2 mapLayerC, 3 recordLayout,
     * 4 animTimes, 5 animTables.
     */
    private static void resetNotified() {
        (GameScreen.optionData = new short[6][])[0] = new short[mapLayerB.length];
        for (int i = 0; i < mapLayerB.length; i++) {
            GameScreen.optionData[0][i] = 0;
        }
        GameScreen.optionData[3] = new short[GameScreen.recordLayout.length];
        for (int i = 0; i < GameScreen.recordLayout.length; i++) {
            GameScreen.optionData[3][i] = 0;
        }
        GameScreen.optionData[4] = new short[GameScreen.animTimes.length];
        for (int i = 0; i < GameScreen.animTimes.length; i++) {
            GameScreen.optionData[4][i] = 0;
        }
        GameScreen.optionData[2] = new short[GameScreen.mapLayerC.length];
        for (int i = 0; i < GameScreen.mapLayerC.length; i++) {
            GameScreen.optionData[2][i] = 0;
        }
        GameScreen.optionData[1] = new short[GameScreen.bankData.length];
        for (int i = 0; i < GameScreen.bankData.length; i++) {
            GameScreen.optionData[1][i] = 0;
        }
        GameScreen.optionData[5] = new short[GameScreen.animTables.length];
        for (int i = 0; i < GameScreen.animTables.length; i++) {
            GameScreen.optionData[5][i] = 0;
        }
    }

    /**
     * Sizes each layer's counters to its table. An entry whose tile field 6 equals 1 starts at
     * 1000, which is unlocked with a count of 0; every other entry starts at 0.
     */
    private static void initCounters() {
        (GameScreen.inventorySlots = new short[6][])[0] = new short[mapLayerB.length];
        for (short idx = 0; idx < mapLayerB.length; idx++) {
            if (getTile(0, idx, 6) == 1) {
                GameScreen.inventorySlots[0][idx] = 1000;
            } else {
                GameScreen.inventorySlots[0][idx] = 0;
            }
        }
        GameScreen.inventorySlots[3] = new short[GameScreen.recordLayout.length];
        for (short idx = 0; idx < GameScreen.recordLayout.length; idx++) {
            if (getTile(3, idx, 6) == 1) {
                GameScreen.inventorySlots[3][idx] = 1000;
            } else {
                GameScreen.inventorySlots[3][idx] = 0;
            }
        }
        GameScreen.inventorySlots[4] = new short[GameScreen.animTimes.length];
        for (short idx = 0; idx < GameScreen.animTimes.length; idx++) {
            if (getTile(4, idx, 6) == 1) {
                GameScreen.inventorySlots[4][idx] = 1000;
            } else {
                GameScreen.inventorySlots[4][idx] = 0;
            }
        }
        GameScreen.inventorySlots[2] = new short[GameScreen.mapLayerC.length];
        for (short idx = 0; idx < GameScreen.mapLayerC.length; idx++) {
            if (getTile(2, idx, 6) == 1) {
                GameScreen.inventorySlots[2][idx] = 1000;
            } else {
                GameScreen.inventorySlots[2][idx] = 0;
            }
        }
        GameScreen.inventorySlots[1] = new short[GameScreen.bankData.length];
        for (short idx = 0; idx < GameScreen.bankData.length; idx++) {
            if (getTile(1, idx, 6) == 1) {
                GameScreen.inventorySlots[1][idx] = 1000;
            } else {
                GameScreen.inventorySlots[1][idx] = 0;
            }
        }
        GameScreen.inventorySlots[5] = new short[GameScreen.animTables.length];
        for (short idx = 0; idx < GameScreen.animTables.length; idx++) {
            if (getTile(5, idx, 6) == 1) {
                GameScreen.inventorySlots[5][idx] = 1000;
            } else {
                GameScreen.inventorySlots[5][idx] = 0;
            }
        }
    }

    /**
     * Charges tile fields 5 and 4 without scaling by the layer size, adds one pending entry, then
     * fires applyEvent 17 and notifies of the change.
     */
    private static void unlockSlot(int layer, int index) {
        GameScreen.consumeResource(getTile(layer, index, 5), getTile(layer, index, 4), false);
        GameScreen.addPending(layer, index);
        GameScreen.collectItem(layer, index);
        applyEvent(17, layer, index, -1);
        ++GameScreen.changeCount;
        GameScreen.onPendingChanged();
    }

    private static void incrementSlot(int layer, int index) {
        // Below 1000 the count climbs but is held at 999, so it never crosses into the unlocked
        // range. For example, 999 goes to 1000 and is set back to 999.
        if (GameScreen.inventorySlots[layer][index] < 1000) {
            ++GameScreen.inventorySlots[layer][index];
            if (GameScreen.inventorySlots[layer][index] >= 1000) {
                GameScreen.inventorySlots[layer][index] = 999;
            }
        } else {
            // From 1000 up the count wraps: 1999 goes to 2000 and is reset to 1000, so it never
            // drops below the unlocked floor.
            ++GameScreen.inventorySlots[layer][index];
            if (GameScreen.inventorySlots[layer][index] >= 2000) {
                GameScreen.inventorySlots[layer][index] = 1000;
            }
        }
        GameScreen.collectItem(layer, index);
        GameScreen.onSlotsChanged();
        short cost = getTile(layer, index, 5);
        // The price is tile field 4 times the layer size, the same value canUnlock checks.
        int amount = getTile(layer, index, 4) * getLayerSize(layer);
        // Without a pending entry, the step fires applyEvent 17 and charges the cost. With one, a
        // pending entry is used up instead and nothing is charged.
        if (!hasPending(layer, index)) {
            applyEvent(17, layer, index, -1);
            GameScreen.consumeResource(cost, amount, false);
            return;
        }
        int slot = index;
        int group = layer;
        // Always true once hasPending has returned true, since that requires a count above 0.
        if (GameScreen.optionData[group][slot] >= 1) {
            ++GameScreen.changeCount;
            GameScreen.onPendingChanged();
            --GameScreen.optionData[group][slot];
        }
    }

    /**
     * Changes only locked counts (below 1000); there is no floor check here, and unlocked values
     * are left as they are.
     */
    private static void decrementSlot(int layer, int index) {
        if (GameScreen.inventorySlots[layer][index] < 1000) {
            --GameScreen.inventorySlots[layer][index];
            GameScreen.onSlotsChanged();
        }
    }

    private static boolean isUnlocked(int layer, int index) {
        // An index past the end of the layer counts as locked, not as an error.
        if (index < GameScreen.inventorySlots[layer].length) {
            if (GameScreen.inventorySlots[layer][index] >= 1000) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private static void claimSlot(int layer, int index) {
        // Subtracting 1000 keeps the count but moves it into the locked range; for example, 1003
        // becomes 3.
        if (GameScreen.inventorySlots[layer][index] >= 1000) {
            GameScreen.inventorySlots[layer][index] -= 1000;
            GameScreen.onSlotsChanged();
        }
    }

    /**
     * True when the count above its base is positive: 5 and 1002 are available, while 0 and 1000
     * are not.
     */
    private static boolean isAvailable(int layer, int index) {
        if (GameScreen.inventorySlots[layer][index] < 1000) {
            if (GameScreen.inventorySlots[layer][index] > 0) {
                return true;
            }
            return false;
        } else {
            if (GameScreen.inventorySlots[layer][index] > 1000) {
                return true;
            }
            return false;
        }
    }

    /**
     * Counts entries whose tile field 6 equals value. Layer 5 and any other layer are not handled
     * and give 0.
     */
    private static int countWithValue(int layer, int value) {
        int count = 0;
        switch (layer) {
            case 0:
                for (int k = 0; k < mapLayerB.length; k++) {
                    if (getTile(0, k, 6) == value) {
                        ++count;
                    }
                }
                break;
            case 1:
                for (int k = 0; k < GameScreen.bankData.length; k++) {
                    if (getTile(1, k, 6) == value) {
                        ++count;
                    }
                }
                break;
            case 2:
                for (int k = 0; k < GameScreen.mapLayerC.length; k++) {
                    if (getTile(2, k, 6) == value) {
                        ++count;
                    }
                }
                break;
            case 3:
                for (int k = 0; k < GameScreen.recordLayout.length; k++) {
                    if (getTile(3, k, 6) == value) {
                        ++count;
                    }
                }
                break;
            case 4:
                for (int k = 0; k < GameScreen.animTimes.length; k++) {
                    if (getTile(4, k, 6) == value) {
                        ++count;
                    }
                }
                break;
        }
        return count;
    }

    /**
     * Counts entries below 1000 for layers 0 to 4; any other layer gives 0.
     */
    private static int countLocked(int layer) {
        int count = 0;
        switch (layer) {
            case 0:
                for (int k = 0; k < mapLayerB.length; k++) {
                    if (!GameScreen.isUnlocked(0, k)) {
                        ++count;
                    }
                }
                break;
            case 1:
                for (int k = 0; k < GameScreen.bankData.length; k++) {
                    if (!GameScreen.isUnlocked(1, k)) {
                        ++count;
                    }
                }
                break;
            case 2:
                for (int k = 0; k < GameScreen.mapLayerC.length; k++) {
                    if (!GameScreen.isUnlocked(2, k)) {
                        ++count;
                    }
                }
                break;
            case 3:
                for (short idx = 0; idx < GameScreen.recordLayout.length; idx++) {
                    if (!GameScreen.isUnlocked(3, idx)) {
                        ++count;
                    }
                }
                break;
            case 4:
                for (int k = 0; k < GameScreen.animTimes.length; k++) {
                    if (!GameScreen.isUnlocked(4, k)) {
                        ++count;
                    }
                }
                break;
        }
        return count;
    }

    /**
     * An entry counts if it has a count above its base or a pending entry. Layers outside 0 to 4
     * give 0.
     */
    private static int countActive(int layer) {
        int count = 0;
        switch (layer) {
            case 0:
                for (int k = 0; k < mapLayerB.length; k++) {
                    if (GameScreen.isAvailable(0, k) || GameScreen.hasPending(0, k)) {
                        ++count;
                    }
                }
                break;
            case 1:
                for (int k = 0; k < GameScreen.bankData.length; k++) {
                    if (GameScreen.isAvailable(1, k) || GameScreen.hasPending(1, k)) {
                        ++count;
                    }
                }
                break;
            case 2:
                for (int k = 0; k < GameScreen.mapLayerC.length; k++) {
                    if (GameScreen.isAvailable(2, k) || GameScreen.hasPending(2, k)) {
                        ++count;
                    }
                }
                break;
            case 3:
                for (short idx = 0; idx < GameScreen.recordLayout.length; idx++) {
                    if (GameScreen.isAvailable(3, idx) || GameScreen.hasPending(3, idx)) {
                        ++count;
                    }
                }
                break;
            case 4:
                for (int k = 0; k < GameScreen.animTimes.length; k++) {
                    if (GameScreen.isAvailable(4, k) || GameScreen.hasPending(4, k)) {
                        ++count;
                    }
                }
                break;
        }
        return count;
    }

    /**
     * Layers 6 to 10 select groupRefs0, groupRefs1, groupRefs2, groupRefs3 and animTargets.
     * Columns from 5 onward of the chosen row are entry indices into layers 0 to 4, each tested as
     * in countActive.
     */
    private static int countInGroup(int layer, int group) {
        int count = 0;
        switch (layer) {
            case 6: {
                for (int k = 5; k < GameScreen.groupRefs0[group].length; k++) {
                    if (GameScreen.isAvailable(0, GameScreen.groupRefs0[group][k]) || GameScreen.hasPending(0, GameScreen.groupRefs0[group][k])) {
                        ++count;
                    }
                }
                break;
            }
            case 7: {
                for (int k = 5; k < GameScreen.groupRefs1[group].length; k++) {
                    if (GameScreen.isAvailable(1, GameScreen.groupRefs1[group][k]) || GameScreen.hasPending(1, GameScreen.groupRefs1[group][k])) {
                        ++count;
                    }
                }
                break;
            }
            case 8: {
                for (int k = 5; k < GameScreen.groupRefs2[group].length; k++) {
                    if (GameScreen.isAvailable(2, GameScreen.groupRefs2[group][k]) || GameScreen.hasPending(2, GameScreen.groupRefs2[group][k])) {
                        ++count;
                    }
                }
                break;
            }
            case 9: {
                for (int k = 5; k < GameScreen.groupRefs3[group].length; k++) {
                    if (GameScreen.isAvailable(3, GameScreen.groupRefs3[group][k]) || GameScreen.hasPending(3, GameScreen.groupRefs3[group][k])) {
                        ++count;
                    }
                }
                break;
            }
            case 10: {
                for (int k = 5; k < GameScreen.animTargets[group].length; k++) {
                    if (GameScreen.isAvailable(4, GameScreen.animTargets[group][k]) || GameScreen.hasPending(4, GameScreen.animTargets[group][k])) {
                        ++count;
                    }
                }
                break;
            }
        }
        return count;
    }

    private static boolean canUnlock(int layer, int index) {
        short[] entry;
        // Checks that resource field 5 can cover field 4 times the layer size. This is the same
        // price incrementSlot charges, but checked with true where the charge passes false.
        return GameScreen.checkResource((entry = getLayer(layer)[index])[5], entry[4] * getLayerSize(layer), true);
    }

    private static boolean hasPending(int layer, int index) {
        if (GameScreen.optionData[layer][index] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Raises the pending count for this entry, so the next incrementSlot for it uses that entry
     * instead of charging.
     */
    private static void addPending(int layer, int index) {
        ++GameScreen.changeCount;
        GameScreen.onPendingChanged();
        ++GameScreen.optionData[layer][index];
        GameScreen.collectItem(layer, index);
    }

    static {
        screenWidth = Config.screenWidth;
        activeIndex = -1;
        animPhase = 0;
        activeMode = 1;
        countThreshold = 50;
        levelLength = 10;
        timeLimit = 300;
        animPhase2 = 0;
        lastCol = -1;
        // 24 rows of 4 ints, which makes 384 bytes in every save.
        slotTable = new int[24][4];
        timeLimit2 = 10000L;
        // The rows have different lengths: 1, 3, 24, 3, 2 and 1 entries.
        defaultTable = new int[][] { { 5 }, { 1, 2, 5 },
            { 18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5 }, { 1, 2, 5 },
            { 2, 5 }, { 5 } };
        animCount = 0;
        fadeDelay2 = 0;
        bonusTotals = new int[4];
        // The last two entries are the screen size taken from Config.
        counterBase = new int[] { 0, 0, Config.screenWidth, Config.screenHeight };
        fadeDelay = 0;
        heldKey = -1;
    }

}
