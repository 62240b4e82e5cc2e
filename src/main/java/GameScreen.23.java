/*
 * Moves game-screen state between a tree of saved TreeNode records and the static fields and
 * arrays shown here. restoreSavedState copies values from fixed positions in the root node into
 * the live slot, stat and card arrays, and decayTimers subtracts real elapsed time from timers
 * held in the root and in occupied unit nodes. The scan methods each walk the cells of one tree
 * row and test the pointer target against a unit's screen rectangle through intersects with a
 * per-scan mask. On a hit they record the cell in playerRow and curCol, fire event 30 and branch
 * on the slot's state. scanSpawnTargets builds a new group subtree whose size comes from the point
 * counts of the loaded sprite.
 */
import java.util.Date;

public final class GameScreen extends GameCanvas {
    static final int screenWidth = Config.screenWidth;
    /**
     * Half the screen size, taken with a right shift; scanSpawnTargets moves the pointer target
     * back to this centre after it finishes.
     */
    private static int halfWidth = Config.screenWidth >> 1;
    private static int halfHeight = Config.screenHeight >> 1;
    private static int[][] grid = null;
    private static String statusText;
    private static int activeIndex = -1;
    private static int currentScreen = -1;
    private static int hoverIndex = -1;
    private static StringBuffer logBuffer = new StringBuffer();
    private static String pendingText = null;
    private static int activeMode = 1;
    private static int levelLength = 10;
    private static int selectedSlot = -1;
    /**
     * 700 shifted left by 8 bits, which is 179200.
     */
    private static int defaultDelay = 700 << 8;
    private static int[] actionCodes;
    static boolean[] flags = null;
    private static int actionDelay;
    private static int currentScore;
    public static int[] counters = new int[4];
    public static int firstStepIndex = 0;
    private static int focusRow = -1;
    private static int focusCol = -1;
    private static int activeSlot = -1;
    private static int scrollOffset2 = 0;
    /**
     * Three entries, one per active slot; restoreSavedState fills them from root values 5 to 7.
     */
    private static int[] activeSlots2 = new int[3];
    /**
     * Three entries, refilled from root values 70 to 72 by restoreSavedState.
     */
    private static int[] cardValues = new int[3];
    private static int activeCount;
    private static int animFrame = 0;
    private static int[][] slotStats;
    private static int[][][] borderTiles;
    private static int[][][] cardTemplates;
    private static int[] cellIndex = new int[3];
    private static int bonusScore = 0;
    private static int[][][][] cellLayers;
    private static int animationSpeed = 100;
    private static int lastTreeSlot = -1;
    private static int activeIndex2 = -1;
    private static int activeCount2 = 0;
    private static int fadeLevel = 0;
    private static long timeLimit2 = 10000L;
    private static int menuA = -1;
    private static int menuB = -1;
    private static int menuC = -1;
    private static int menuD = -1;
    private static int cursorX;
    private static int choiceCount = 0;
    /**
     * Indexed by mapLayerB[index][1] in scanSpawnTargets, so every such value must be below 57.
     */
    static Sprite[] sprites = new Sprite[57];
    private static short[][] mapLayerB;
    private static short[][] mapLayerC;
    private static int[][] defaultTable = {{5}, {1, 2, 5},
            {18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5}, {1, 2, 5}, {2, 5},
            {5}};
    private static int doneSteps;
    /**
     * Subtracted, together with cameraY, from readSlots coordinates to turn map positions into
     * screen positions before hit testing.
     */
    static int cameraX2 = 0;
    static int cameraY = 0;
    static boolean anyFlag = false;
    private static int checkpointIndex = 0;
    private static int mapId = -1;
    private static int keyRepeat;
    private static String[][] labelTable;
    private static int animPhase3;
    private static boolean[] dirtyFlags3 = new boolean[1];
    private static int[][] costTable;
    public static Effects[] sprites2;
    /**
     * Passed to TreeNode.maxId so that each new node gets an id one above the largest id of its
     * type.
     */
    private static TreeNode currentTree;
    private static int activeIndex3;
    /**
     * Set to the row of the last hit, and read as the only row the scan methods visit.
     */
    static int playerRow;
    static int curCol;
    private static int cursorTargetRow;
    private static int cursorTargetCol;
    /**
     * Row that scanSpawnTargets fills next; it goes up by one after each group is built.
     */
    private static int currentRow2;
    static boolean gameOver2;
    /**
     * Read by decayTimers as the start of the elapsed span; that method leaves it unchanged.
     */
    private static long lastTickTime;
    /**
     * A hit in any scan needs this to be 11 or 5; most scans set it to -1 once they use it.
     */
    static int pendingAction3;
    private static boolean chainPending;
    /**
     * With targetY, the point tested against unit rectangles; it is compared only while
     * cursorVisible is true.
     */
    static int targetX;
    static int targetY;
    static boolean cursorVisible;
    /**
     * The four masks are passed to intersects: A by scanAttackableTargets, B by both branches of
     * scanBuildableTiles, C by scanSelectableUnits and D by scanMovableUnits.
     */
    private static int[] blockedMaskA;
    private static int[] blockedMaskB;
    private static int[] blockedMaskC;
    private static int[] blockedMaskD;

    // Copies the three active slots and their stats back from the saved values of the root node.
    private static void restoreSavedState() {
        // Does nothing unless isActive() is true; the root values array must hold at least 75
        // entries, and values 5 to 7 must be valid slotStats and cardTemplates indices.
        if (isActive()) {
            TreeNode tree;
            // Root value layout: 5 to 7 are slot indices, 8 is the count, 9 to 17 hold three stats
            // per slot, 18 to 65 hold card template fields, and 66 to 74 hold cell indices, bonus,
            // card values, frame and scroll.
            int slotA = (tree = rootNode()).values[5];
            int slotB = tree.values[6];
            int slotC = tree.values[7];
            activeSlots2[0] = slotA;
            activeSlots2[1] = slotB;
            activeSlots2[2] = slotC;
            // Clears the first cell layer, so anything that draws from it has to rebuild it after
            // a restore.
            cellLayers[0] = null;
            activeCount = tree.values[8];
            // Each slot reads three values in a row: slotA uses 9 to 11 for stats 3, 4 and 9,
            // slotB uses 12 to 14, and slotC uses 15 to 17.
            slotStats[slotA][3] = tree.values[9];
            slotStats[slotA][4] = tree.values[10];
            slotStats[slotA][9] = tree.values[11];
            slotStats[slotB][3] = tree.values[12];
            slotStats[slotB][4] = tree.values[13];
            slotStats[slotB][9] = tree.values[14];
            slotStats[slotC][3] = tree.values[15];
            slotStats[slotC][4] = tree.values[16];
            slotStats[slotC][9] = tree.values[17];
            // Template fields are stored field by field with the three slots side by side. Row 0
            // uses values 18 to 29 for fields 1, 2, 6 and 8, then row 2 uses 30 to 41 for the same
            // fields.
            cardTemplates[slotA][0][1] = tree.values[18];
            cardTemplates[slotB][0][1] = tree.values[19];
            cardTemplates[slotC][0][1] = tree.values[20];
            cardTemplates[slotA][0][2] = tree.values[21];
            cardTemplates[slotB][0][2] = tree.values[22];
            cardTemplates[slotC][0][2] = tree.values[23];
            cardTemplates[slotA][0][6] = tree.values[24];
            cardTemplates[slotB][0][6] = tree.values[25];
            cardTemplates[slotC][0][6] = tree.values[26];
            cardTemplates[slotA][0][8] = tree.values[27];
            cardTemplates[slotB][0][8] = tree.values[28];
            cardTemplates[slotC][0][8] = tree.values[29];
            cardTemplates[slotA][2][1] = tree.values[30];
            cardTemplates[slotB][2][1] = tree.values[31];
            cardTemplates[slotC][2][1] = tree.values[32];
            cardTemplates[slotA][2][2] = tree.values[33];
            cardTemplates[slotB][2][2] = tree.values[34];
            cardTemplates[slotC][2][2] = tree.values[35];
            cardTemplates[slotA][2][6] = tree.values[36];
            cardTemplates[slotB][2][6] = tree.values[37];
            cardTemplates[slotC][2][6] = tree.values[38];
            cardTemplates[slotA][2][8] = tree.values[39];
            cardTemplates[slotB][2][8] = tree.values[40];
            cardTemplates[slotC][2][8] = tree.values[41];
            // Row 1 holds eight fields (1, 2, 6, 8, 9, 10, 11, 12), so it takes 24 values, 42 to
            // 65.
            cardTemplates[slotA][1][1] = tree.values[42];
            cardTemplates[slotB][1][1] = tree.values[43];
            cardTemplates[slotC][1][1] = tree.values[44];
            cardTemplates[slotA][1][2] = tree.values[45];
            cardTemplates[slotB][1][2] = tree.values[46];
            cardTemplates[slotC][1][2] = tree.values[47];
            cardTemplates[slotA][1][6] = tree.values[48];
            cardTemplates[slotB][1][6] = tree.values[49];
            cardTemplates[slotC][1][6] = tree.values[50];
            cardTemplates[slotA][1][8] = tree.values[51];
            cardTemplates[slotB][1][8] = tree.values[52];
            cardTemplates[slotC][1][8] = tree.values[53];
            cardTemplates[slotA][1][9] = tree.values[54];
            cardTemplates[slotB][1][9] = tree.values[55];
            cardTemplates[slotC][1][9] = tree.values[56];
            cardTemplates[slotA][1][10] = tree.values[57];
            cardTemplates[slotB][1][10] = tree.values[58];
            cardTemplates[slotC][1][10] = tree.values[59];
            cardTemplates[slotA][1][11] = tree.values[60];
            cardTemplates[slotB][1][11] = tree.values[61];
            cardTemplates[slotC][1][11] = tree.values[62];
            cardTemplates[slotA][1][12] = tree.values[63];
            cardTemplates[slotB][1][12] = tree.values[64];
            cardTemplates[slotC][1][12] = tree.values[65];
            cellIndex[0] = tree.values[66];
            cellIndex[1] = tree.values[67];
            cellIndex[2] = tree.values[68];
            bonusScore = tree.values[69];
            cardValues[0] = tree.values[70];
            cardValues[1] = tree.values[71];
            cardValues[2] = tree.values[72];
            animFrame = tree.values[73];
            scrollOffset2 = tree.values[74];
        }
    }

    /**
     * Counts only non-null sprites2 entries whose position passes isPointVisible; it returns 0
     * when every entry is null, and sprites2 itself must not be null.
     */
    public static int countActiveUnits() {
        int count = 0;
        for (int i = 0; i < sprites2.length; i++) {
            if (sprites2[i] != null && isPointVisible(sprites2[i].posX, sprites2[i].posY)) {
                count++;
            }
        }
        return count;
    }

    // Subtracts the time passed since the last tick from the stored timers; very long gaps reset them to zero.
    private static void decayTimers() {
        TreeNode tree = rootNode();
        long elapsed;
        // Elapsed time is measured in milliseconds from lastTickTime; a zero or negative span
        // leaves the root timer as it is.
        if ((elapsed = new Date().getTime() - lastTickTime) > 0L) {
            // Spans above 2,000,000,000 ms set the timer straight to 0, which keeps the int cast
            // below it in range. For example, a timer of 5000 with 1500 ms elapsed becomes 3500,
            // and there is no floor, so it can go negative.
            if (elapsed > 2000000000L) {
                tree.values[75] = 0;
            } else {
                int[] timers = tree.values;
                timers[75] = (int) (timers[75] - elapsed);
            }
        }

        // Only occupied type-3 children (values[1] == 1) are visited. From each one the walk goes
        // into its first child, then type-4 steps, then occupied type-5 slots, and finally the
        // first child of each slot, whose values[4] is decayed.
        for (int i = 0; i < tree.childCount; i++) {
            if (tree.children[i].type == 3 && tree.children[i].values[1] == 1) {
                TreeNode group = tree.children[i].children[0];

                for (int groupIndex = 0; groupIndex < group.childCount; groupIndex++) {
                    if (group.children[groupIndex].type == 4) {
                        TreeNode step = group.children[groupIndex];

                        for (int stepIndex = 0; stepIndex < step.childCount; stepIndex++) {
                            if (step.children[stepIndex].type == 5 && step.children[stepIndex].values[1] == 1) {
                                TreeNode unit = step.children[stepIndex].children[0];
                                // The same elapsed span and the same 2,000,000,000 ms cutoff apply
                                // to each unit timer as to the root timer.
                                if (elapsed > 0L) {
                                    if (elapsed > 2000000000L) {
                                        unit.values[4] = 0;
                                    } else {
                                        int[] timers = unit.values;
                                        timers[4] = (int) (timers[4] - elapsed);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Groups terrain types into three classes: 0, 3, 4, 5, 6, 7, 11 and 12 give 0; 1, 8 and 13
     * give 2; every other value gives 1. For example, type 8 gives 2, type 2 gives 1, and -1 falls
     * to the default and gives 1.
     */
    public static int terrainCategory(int type) {
        switch (type) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
                return 0;
            case 1:
            case 8:
            case 13:
                return 2;
            default:
                return 1;
        }
    }

    private static void resetPhase() {
        // checkSlots runs before the save calls, so any slot changes it makes are in place when
        // the records below are written in this fixed order.
        checkSlots();
        saveDateRecord();
        saveTreeRecord();
        savePetRecords();
        saveInventory();
        saveStorage();
        saveCollections();
        save();
        saveGame();
    }

    /**
     * When both values are non-negative, scanAttackableTargets acts only on this cell; passing -1
     * for either one lifts that limit.
     */
    private static void setCursorTarget(int row, int col) {
        cursorTargetRow = row;
        cursorTargetCol = col;
    }

    private static void scanSelectableUnits() {
        // The same key-state call and the same seven group-3 flag calls come before each of the
        // first four scans.
        applyKeyState(47, true, false, 0);
        setEnabled(3, 1, false);
        setEnabled(3, 0, false);
        setSpecial(3, 4, false);
        setActive(3, 6, false);
        setActive(3, 5, false);
        setSpecial(3, 12, false);
        setSpecial(3, 11, false);
        TreeNode tree = rootNode();

        int last;
        // The loop runs exactly once, on row playerRow; last is captured first, so assigning
        // playerRow inside the body cannot extend it. tree.children[playerRow] must exist.
        for (int row = last = playerRow; row <= last; ++row) {
            TreeNode rowNode;
            // Rows whose node values[1] is not 1 are skipped entirely.
            if ((rowNode = tree.children[row]).values[1] == 1) {
                TreeNode cellsNode = rowNode.children[0];

                for (int col = 0; col < cellsNode.childCount; ++col) {
                    TreeNode cellNode = cellsNode.children[col];

                    for (int slot = 0; slot < cellNode.childCount; ++slot) {
                        if (cellNode.children[slot].type == 5 && cellNode.children[slot].values[1] == 1) {
                            // readSlots mode 0 returns the unit's map position in hits[0] and
                            // hits[1].
                            int[] hits = readSlots(row, col, 0, null);
                            int pick = -1;
                            if (cursorVisible && (pendingAction3 == 11 || pendingAction3 == 5) && intersects(targetX, targetY, blockedMaskC, hits[0] - cameraX2, hits[1] - cameraY)) {
                                // Clearing the pending action means that only the first matching
                                // slot in this call can pass the check; later slots fail it.
                                pendingAction3 = -1;
                                pick = 0;
                                queueSound(6, false);
                            }

                            if (pick >= 0) {
                                playerRow = row;
                                curCol = col;
                                applyEvent(30, row, col, -1);
                                // A unit whose first child has values[10] equal to -1 goes
                                // straight to commitMove. Any other value queues message 143/135
                                // with code 40 and plays sound 19.
                                if (cellNode.children[slot].children[0].values[10] == -1) {
                                    commitMove();
                                } else {
                                    enqueueCommand(1, getString(143), 40, getString(135));
                                    queueSound(19, false);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private static void scanMovableUnits() {
        applyKeyState(47, true, false, 0);
        setEnabled(3, 1, false);
        setEnabled(3, 0, false);
        setSpecial(3, 4, false);
        setActive(3, 6, false);
        setActive(3, 5, false);
        setSpecial(3, 12, false);
        setSpecial(3, 11, false);
        TreeNode tree = rootNode();

        int last;
        for (int row = last = playerRow; row <= last; ++row) {
            TreeNode rowNode;
            if ((rowNode = tree.children[row]).values[1] == 1) {
                TreeNode cellsNode = rowNode.children[0];

                for (int col = 0; col < cellsNode.childCount; ++col) {
                    TreeNode cellNode = cellsNode.children[col];

                    for (int slot = 0; slot < cellNode.childCount; ++slot) {
                        if (cellNode.children[slot].type == 5 && cellNode.children[slot].values[1] == 1) {
                            int[] hits = readSlots(row, col, 0, null);
                            int pick = -1;
                            // Same hit test as scanSelectableUnits, but it uses blockedMaskD.
                            if (cursorVisible && (pendingAction3 == 11 || pendingAction3 == 5) && intersects(targetX, targetY, blockedMaskD, hits[0] - cameraX2, hits[1] - cameraY)) {
                                pendingAction3 = -1;
                                pick = 0;
                                queueSound(6, false);
                            }

                            if (pick >= 0) {
                                playerRow = row;
                                curCol = col;
                                applyEvent(30, row, col, -1);
                                // activeIndex3 is read before incrementSlot and placeUnit are
                                // called, so both use the same index even if those calls change
                                // it.
                                int index = activeIndex3;
                                chainPending = false;
                                incrementSlot(3, index);
                                // Reads the cell's first type-5 unit child: values[2] indexes
                                // sprites2 and values[1] is passed to placeUnit as the unit's
                                // second value.
                                TreeNode effectNode = findChild(playerRow, curCol, 0).children[0];
                                Effects.placeUnit(effectNode.values[2], effectNode.values[1], index, 0, playerRow, curCol);
                                queueSound(11, false);
                                int[] ids;
                                (ids = new int[2])[0] = sprites2[effectNode.values[2]].posX;
                                ids[1] = sprites2[effectNode.values[2]].posY;
                                updateCursorOffset();
                                onProgress(5, 0);
                                // Reports event 38 with tile value 15 of the same group-3 index
                                // that was just incremented, and then leaves the mode.
                                applyEvent(38, 3, getTile(3, index, 15), -1);
                                exitMode();
                            }
                        }
                    }
                }
            }
        }

    }

    private static void scanBuildableTiles() {
        applyKeyState(47, true, false, 0);
        setEnabled(3, 1, false);
        setEnabled(3, 0, false);
        setSpecial(3, 4, false);
        setActive(3, 6, false);
        setActive(3, 5, false);
        setSpecial(3, 12, false);
        setSpecial(3, 11, false);
        TreeNode tree = rootNode();

        int last;
        for (int row = last = playerRow; row <= last; ++row) {
            TreeNode rowNode;
            if ((rowNode = tree.children[row]).values[1] == 1) {
                TreeNode cellsNode = rowNode.children[0];

                for (int col = 0; col < cellsNode.childCount; ++col) {
                    TreeNode cellNode = cellsNode.children[col];
                    // The occupancy of the cell's first unit (values[1] == 1) gates both branches
                    // below, so a cell without an occupied unit ignores hits on its type-6 and
                    // type-7 slots.
                    TreeNode unitNode = findChild(row, col, 0);

                    for (int slot = 0; slot < cellNode.childCount; ++slot) {
                        int[] hits;
                        int pick;
                        // Type-7 slots are located with readSlots mode 1 and type-6 slots with
                        // mode 2. Both use blockedMaskB.
                        if (cellNode.children[slot].type == 7 && unitNode.values[1] == 1) {
                            hits = readSlots(row, col, 1, null);
                            pick = -1;
                            if (cursorVisible && (pendingAction3 == 11 || pendingAction3 == 5) && intersects(targetX, targetY, blockedMaskB, hits[0] - cameraX2, hits[1] - cameraY)) {
                                pendingAction3 = -1;
                                pick = 0;
                                queueSound(6, false);
                            }

                            if (pick >= 0) {
                                playerRow = row;
                                curCol = col;
                                applyEvent(30, row, col, -1);
                                // A slot with values[1] == 0 opens selection B. Otherwise it shows
                                // message 142/134 with code 38; the type-6 branch below uses code
                                // 39 and selection A instead.
                                if (cellNode.children[slot].values[1] == 0) {
                                    enterSelectionB();
                                } else {
                                    enqueueCommand(1, getString(142), 38, getString(134));
                                    queueSound(19, false);
                                }
                            }
                        } else if (cellNode.children[slot].type == 6 && unitNode.values[1] == 1) {
                            hits = readSlots(row, col, 2, null);
                            pick = -1;
                            if (cursorVisible && (pendingAction3 == 11 || pendingAction3 == 5) && intersects(targetX, targetY, blockedMaskB, hits[0] - cameraX2, hits[1] - cameraY)) {
                                pendingAction3 = -1;
                                pick = 0;
                                queueSound(6, false);
                            }

                            if (pick >= 0) {
                                playerRow = row;
                                curCol = col;
                                applyEvent(30, row, col, -1);
                                if (cellNode.children[slot].values[1] == 0) {
                                    enterSelectionA();
                                } else {
                                    enqueueCommand(1, getString(142), 39, getString(134));
                                    queueSound(19, false);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private static void scanAttackableTargets() {
        applyKeyState(47, true, false, 0);
        setEnabled(3, 1, false);
        setEnabled(3, 0, false);
        setSpecial(3, 4, false);
        setActive(3, 6, false);
        setActive(3, 5, false);
        setSpecial(3, 12, false);
        setSpecial(3, 11, false);
        TreeNode tree = rootNode();

        int last;
        for (int row = last = playerRow; row <= last; ++row) {
            TreeNode rowNode;
            if ((rowNode = tree.children[row]).values[1] == 1) {
                TreeNode cellsNode = rowNode.children[0];

                for (int col = 0; col < cellsNode.childCount; ++col) {
                    TreeNode cellNode = cellsNode.children[col];

                    for (int slot = 0; slot < cellNode.childCount; ++slot) {
                        if (cellNode.children[slot].type == 5) {
                            // An occupied slot moves its hit area 35 pixels to the right of the
                            // readSlots position.
                            int offset = 0;
                            if (cellNode.children[slot].values[1] == 1) {
                                offset = 35;
                            }

                            int[] hits = readSlots(row, col, 0, null);
                            int pick = -1;
                            // Unlike the other scans, a hit here leaves pendingAction3 as it is,
                            // so every matching slot in the row can act during one call.
                            if (cursorVisible && (pendingAction3 == 11 || pendingAction3 == 5) && intersects(targetX, targetY, blockedMaskA, hits[0] - cameraX2 + offset, hits[1] - cameraY)) {
                                pick = 0;
                                queueSound(6, false);
                            }

                            if (pick >= 0) {
                                playerRow = row;
                                curCol = col;
                                // With a cursor target set, a hit on any other cell only updates
                                // playerRow and curCol, and only the matching cell goes on to fire
                                // event 30.
                                if (cursorTargetRow >= 0 && cursorTargetCol >= 0) {
                                    if (cursorTargetRow == row && cursorTargetCol == col) {
                                        applyEvent(30, row, col, -1);
                                        // An empty slot runs prepareStage and then setIdleTimer.
                                        // An occupied slot goes on only when its unit's sprite
                                        // stat 43 is 0, in which case it sets label 81 and starts
                                        // the countdown; otherwise it queues message 126.
                                        if (cellNode.children[slot].values[1] == 0) {
                                            prepareStage();
                                            setIdleTimer();
                                        } else {
                                            TreeNode unitNode = findChild(playerRow, curCol, 0);
                                            // sprites2 is indexed by the unit's values[2], which
                                            // must be a valid index with a non-null entry.
                                            if (sprites2[unitNode.children[0].values[2]].stats[43] == 0) {
                                                setLabel(81, 1, getString(725));
                                                setCountdownTimer();
                                                prepareStage();
                                            } else {
                                                enqueueCommand(0, getString(126), -1, null);
                                            }
                                        }
                                    }
                                } else {
                                    // Runs the same branches as the targeted case above, used when
                                    // no cursor target is set.
                                    applyEvent(30, row, col, -1);
                                    if (cellNode.children[slot].values[1] == 0) {
                                        prepareStage();
                                        setIdleTimer();
                                    } else {
                                        TreeNode unitNode = findChild(playerRow, curCol, 0);
                                        if (sprites2[unitNode.children[0].values[2]].stats[43] == 0) {
                                            setLabel(81, 1, getString(725));
                                            setCountdownTimer();
                                            prepareStage();
                                        } else {
                                            enqueueCommand(0, getString(126), -1, null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private static void scanSpawnTargets() {
        setActive(3, 6, false);
        setActive(3, 5, false);
        setSpecial(3, 12, false);
        setSpecial(3, 11, false);
        TreeNode tree = rootNode();
        currentTree = tree;

        int currentRow;
        // Visits only row currentRow2, and only when that row node is free (values[1] == 0);
        // otherwise the method does nothing.
        for (int row = currentRow = currentRow2; row <= currentRow; ++row) {
            if (tree.children[row].values[1] == 0) {
                // The group index is captured before chainPending is cleared and slot 0 is
                // incremented, and is then stored as the new group's values[1].
                int index = activeIndex3;
                chainPending = false;
                incrementSlot(0, index);
                TreeNode tree1 = rootNode();
                TreeNode tree2 = rootNode();
                int childIndex = 0;
                TreeNode target;
                // Finds the first free node of type 3.
                while (true) {
                    if (childIndex >= tree2.childCount) {
                        target = null;
                        break;
                    }

                    if (tree2.children[childIndex].type == 3 && tree2.children[childIndex].values[1] == 0) {
                        target = tree2.children[childIndex];
                        break;
                    }

                    ++childIndex;
                }

                TreeNode targetParent = target;
                // If no free type-3 node exists, no group is built and the row pointers stay as
                // they are, but the view reset, sound and exit below still run.
                if (target != null) {
                    TreeNode group;
                    (group = new TreeNode()).type = 2;
                    group.values = new int[2];
                    // Ids are one above the largest existing id of the same type, which keeps them
                    // unique within each type.
                    group.values[0] = TreeNode.maxId(currentTree, 2) + 1;
                    group.values[1] = index;
                    targetParent.addChild(group);
                    // Marks the type-3 node as occupied, so the next search skips it.
                    targetParent.values[1] = 1;
                    // When the sprite for this group is not loaded, the sprite used by the
                    // player's current row is dropped first and the needed one is loaded in its
                    // place.
                    if (sprites[mapLayerB[index][1]] == null) {
                        int slotRow = tree1.children[playerRow].children[0].values[1];
                        short layer = mapLayerB[slotRow][1];
                        sprites[layer] = null;
                        sprites[mapLayerB[index][1]] = loadSprite(mapLayerB[index][1], false);
                    }

                    loadUnitRects(currentRow2);
                    short layerA = mapLayerB[index][1];
                    short layerB = mapLayerB[index][2];
                    // getPoints returns x,y pairs, so half the array length is the point count;
                    // for example, 6 ints give 3 points. Kind 0 points decide how many type-4
                    // steps are created.
                    int countA = sprites[layerA].getPoints(layerB, null, 0, 0).length >> 1;

                    for (int i = 0; i < countA; ++i) {
                        TreeNode parent = group;
                        TreeNode child;
                        (child = new TreeNode()).type = 4;
                        child.values = new int[1];
                        child.values[0] = TreeNode.maxId(currentTree, 4) + 1;
                        parent.addChild(child);
                    }

                    int i;
                    // Every step gets exactly one free type-5 slot, with values[1] set to 0.
                    for (i = 0; i < countA; ++i) {
                        TreeNode parent = group.children[i];
                        TreeNode child;
                        (child = new TreeNode()).type = 5;
                        child.values = new int[2];
                        child.values[0] = TreeNode.maxId(currentTree, 5) + 1;
                        child.values[1] = 0;
                        parent.addChild(child);
                    }

                    i = mapLayerB[index][1];
                    short layerC = mapLayerB[index][2];
                    int countB = sprites[i].getPoints(layerC, null, 0, 1).length >> 1;

                    // Kind 1 points add type-7 nodes to the first countB steps, so countB must not
                    // exceed countA.
                    for (i = 0; i < countB; ++i) {
                        TreeNode parent = group.children[i];
                        TreeNode child;
                        (child = new TreeNode()).type = 7;
                        child.values = new int[2];
                        child.values[0] = TreeNode.maxId(currentTree, 7) + 1;
                        child.values[1] = 0;
                        parent.addChild(child);
                    }

                    i = mapLayerB[index][1];
                    short layerD = mapLayerB[index][2];
                    int countC = sprites[i].getPoints(layerD, null, 0, 2).length >> 1;

                    // Kind 2 points add type-6 nodes to the first countC steps, with the same
                    // limit.
                    for (i = 0; i < countC; ++i) {
                        TreeNode parent = group.children[i];
                        TreeNode child;
                        (child = new TreeNode()).type = 6;
                        child.values = new int[2];
                        child.values[0] = TreeNode.maxId(currentTree, 6) + 1;
                        child.values[1] = 0;
                        parent.addChild(child);
                    }

                    i = mapLayerB[index][1];
                    short layerE = mapLayerB[index][2];
                    int countD = sprites[i].getPoints(layerE, null, 0, 4).length >> 1;

                    for (i = 0; i < countD; ++i) {
                        // Kind 4 points attach to every second step, using i << 1; for example,
                        // countD = 2 fills steps 0 and 2, so 2 * countD - 1 must stay below
                        // countA.
                        TreeNode parent = group.children[i << 1];
                        TreeNode child;
                        (child = new TreeNode()).type = 11;
                        child.values = new int[2];
                        child.values[0] = TreeNode.maxId(currentTree, 11) + 1;
                        child.values[1] = 0;
                        parent.addChild(child);
                    }

                    countEvent();
                    // The player moves to the row just built, and currentRow2 advances so the next
                    // call fills the following row.
                    playerRow = currentRow2;
                    gameOver2 = false;
                    ++currentRow2;
                }

                dirtyFlags3[0] = true;
                centerView();
                queueSound(5, false);
                onProgress(4, 0);
                exitMode();
                targetX = halfWidth;
                targetY = halfHeight;
                // Returns after the first row it handles; the loop covers only that one row in any
                // case.
                return;
            }
        }

    }
}
