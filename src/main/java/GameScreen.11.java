/**
 * Keeps one game screen's state in static fields and changes it through scene handlers and
 * placement routines that work on a TreeNode tree of rows, cells and slot nodes. handleEvent,
 * handleStage and handleTick are called with a scene or phase code; code 0 opens busy, lock and
 * depth scopes that code 1 closes with the matching end and pop calls, so the two must come in
 * pairs. prepareStage and commitMove read the target from playerRow, curCol and activeIndex3,
 * write a unit or accessory into the cell's slot node, and keep the counts in step with
 * incrementSlot, decrementSlot and addPending. Both then finish with exitMode. Sprites in sprites2
 * are indexed by the slot number a unit node holds in values[2].
 */
public final class GameScreen extends GameCanvas {

    static final int screenWidth = ScreenSize.width;
    /**
     * Half the width by a right shift, so a width of 240 gives 120.
     */
    private static int halfWidth = screenWidth >> 1;
    private static int halfHeight = ScreenSize.height >> 1;
    private static boolean muted = false;
    private static String statusText;
    private static int focusIndex;
    private static String message;
    private static boolean autoPlay = false;
    private static boolean cancelled = false;
    private int frameCounter = 0;
    private static int currentScreen = -1;
    private static int lastCell = -1;
    private static int hoverIndex = -1;
    private static int tickCount = 0;
    private static int animPhase = 0;
    private static String pendingText = null;
    private static int levelLength = 10;
    private static int timeLimit = 300;
    private static int animPhase2 = 0;
    private static int selectedSlot = -1;
    private static int[] actionCodes;
    static boolean[] flags = null;
    private static int actionDelay;
    private static int currentScore;
    private static Cursor animator = new Cursor();
    public static int[] counters = new int[4];
    private static int pendingBonus = 0;
    private static int hoverCount = 0;
    private static int selectedSlot2 = -1;
    private static boolean hasInput = false;
    private static boolean exitRequested2 = false;
    private static int scrollOffset2 = 0;
    private static int[] activeSlots2 = new int[3];
    private static int[] cardValues = new int[3];
    private static int activeCount;
    private static int animFrame = 0;
    private static int focusIndex2 = -1;
    private static int[][][] cardRules;
    private static int[][][] borderTiles;
    private static int[][][][] cellLayers;
    private static boolean loaded = false;
    private static int[] arrowDelta = new int[4];
    private static int cursorRow = -1;
    private static int cursorCol = -1;
    private static int focusIndex3 = -1;
    private static int savedA = 0;
    private static int homeX = 0;
    private static int homeY = 0;
    /**
     * Each row is written by recordMove as kind, from, to and a trailing 1. The table holds 24
     * rows.
     */
    private static int[][] slotTable = new int[24][4];
    private static int moveCount = 0;
    private static int idleTicks = 0;
    private static int[] bonusSlots = new int[4];
    private static long timeLimit2 = 10000;
    private static Cursor2 currentLevel2 = null;
    private static int choiceCount = 0;
    private static int[] counters3 = new int[7];
    private static short[][] bankData;
    private static short[][] animTimes;
    private static short[][] animTargets;
    private static int[][] defaultTable = {
            {5},
            {1, 2, 5},
            {0x12, 0x12, 0x10, 0x11, 6, 7, 8, 0xf, 11, 0xc, 0xd, 0xe, 1, 2, 3, 4, 9, 19, 20, 0x15, 0x16, 0x17, 10, 5},
            {1, 2, 5},
            {2, 5},
            {5}
    };

    static int cameraX2 = 0;
    static boolean anyFlag = false;
    /**
     * Ten reusable argument strings for substitutePlaceholders. Scene 4 of handleEvent overwrites
     * only the first two.
     */
    private static String[] formatArgs = {"", "", "", "", "", "", "", "", "", ""};
    private static int cursorCol2;

    static short[][][] tileData;

    private static String[][] labelTable;
    private static int bonusPoints;
    private static int animPhase3;
    private static byte[][] commandBytes;
    private static boolean[] dirtyFlags3;
    public static Effects[] sprites2;
    static int difficulty;
    private static TreeNode currentTree;
    static int drawMode;
    private static int activeIndex3;
    static int playerRow;
    static int curCol;
    private static byte[][][] boardBytes;
    private static int[][] cellCoords;
    private static int cellCount;
    private static int pendingIndex;
    private static int[] buttonIds;
    static int pendingAction3;
    private static int currentCmdType;
    private static int targetIndex;
    /**
     * Cleared by prepareStage, commitMove and scene 9 of handleStage. Scene 9 of handleEvent reads
     * it to choose between restarting the cursor at 0 and restoring it to cursorPos.
     */
    private static boolean chainPending;
    private static int confirmedIndex;
    private static int activeIndex4;
    /**
     * A flat index over groups of five: the group is cursorPos / 5 and the column is cursorPos %
     * 5.
     */
    private static int cursorPos;
    static int targetX;
    static int targetY;
    private static int anchorSlot;
    private static int anchorOffsetY;
    static boolean lockedA;
    static boolean advanceFlag;
    private static int animTimer;

    /**
     * Places the unit from bankData[activeIndex3][14] into the cell at playerRow and curCol. If
     * the cell's slot flag values[1] is 0, it builds a new type-8 node. Otherwise it refunds and
     * reuses the unit node that is already there. In both cases it then checks the row's pairs for
     * a bonus leaf.
     */
    private static void prepareStage() {
        int i = activeIndex3;
        chainPending = false;

        // Exactly one of the two flags is set, depending on isActive.
        if (!isActive()) {
            lockedA = true;
        } else {
            advanceFlag = true;
        }

        incrementSlot(1, i);
        TreeNode treenode = findChild(playerRow, curCol, 0);
        queueSound(11, false);

        // A zero values[1] on the slot node means nothing is placed here yet, so a new unit node
        // is built instead of reusing children[0].
        if (treenode.values[1] == 0) {
            TreeNode cell = rootTree().children[playerRow].children[0].children[curCol];
            TreeNode treenode1 = null;
            short unitId = bankData[i][14];

            // the cell's slot node is its child of type 5
            for (int idx = 0; idx < cell.size; idx++) {
                if (cell.children[idx].type == 5) {
                    treenode1 = cell.children[idx];
                }
            }

            TreeNode treenode2;
            (treenode2 = new TreeNode()).type = 8;
            treenode2.values = new int[11];
            // The count is taken before addChild below, so the new node does not count itself.
            // With 3 existing type-8 nodes it gets 4.
            treenode2.values[0] = TreeNode.countOfType(currentTree, 8) + 1;
            treenode2.values[1] = unitId;
            // values[2] is the sprite slot allocated for this unit. Every sprites2 access below
            // goes through it.
            treenode2.values[2] = allocSlot(unitId, 0);

            int[] pos;
            sprites2[treenode2.values[2]].x = (pos = readSlots(
                    playerRow, curCol, 0, null))[0];
            sprites2[treenode2.values[2]].y = pos[1];
            sprites2[treenode2.values[2]].placeAt(playerRow, curCol);
            treenode2.values[3] = getPetValue(unitId);
            treenode2.values[4] = -1;
            treenode2.values[5] = 0;
            treenode2.values[6] = findItemIndex(unitId);
            treenode2.values[7] = getPetTimer(unitId);
            treenode2.values[8] = 0;
            treenode2.values[9] = 0;
            treenode2.values[10] = -1;

            treenode1.addChild(treenode2);
            // Marks the slot as occupied, so the next placement in this cell takes the reuse
            // branch.
            treenode1.values[1] = 1;
            updatePetSprites(playerRow, curCol);
            sprites2[treenode2.values[2]].setAccessory(treenode2.values[10]);
            countEvent();
            sprites2[treenode2.values[2]].play(5, 1);
            // Events 5 and 6 fire only when this placement brings the row to exactly four
            // children.
            if (childCount(playerRow) == 4) {
                onEvent(5, playerRow);
                onEvent(6, playerRow);
            }
        } else {
            // The old unit's item index in values[6] is refunded before the node is overwritten.
            decrementSlot(1, treenode.children[0].values[6]);
            addPending(1, treenode.children[0].values[6]);
            // Removes any accessory from the old unit first, so it goes back to the counts instead
            // of carrying over to the new unit.
            clearPendingMove();
            TreeNode cell = rootTree().children[playerRow].children[0].children[curCol];
            TreeNode treenode1 = null;
            short unitId = bankData[i][14];

            for (int idx = 0; idx < cell.size; idx++) {
                if (cell.children[idx].type == 5) {
                    treenode1 = cell.children[idx];
                }
            }

            TreeNode treenode2;
            // The old sprite slot is released before a new one is allocated. values[8] is left as
            // it was, unlike the fresh-node branch.
            sprites2[(treenode2 = treenode1.children[0]).values[2]].release();
            treenode2.values[1] = unitId;
            treenode2.values[2] = allocSlot(unitId, 0);

            int[] pos;
            sprites2[treenode2.values[2]].x = (pos = readSlots(
                    playerRow, curCol, 0, null))[0];
            sprites2[treenode2.values[2]].y = pos[1];
            sprites2[treenode2.values[2]].placeAt(playerRow, curCol);
            treenode2.values[3] = getPetValue(unitId);
            treenode2.values[4] = -1;
            treenode2.values[5] = 0;
            treenode2.values[6] = findItemIndex(unitId);
            treenode2.values[7] = getPetTimer(unitId);
            treenode2.values[9] = 0;
            treenode2.values[10] = -1;
            updatePetSprites(playerRow, curCol);
            sprites2[treenode2.values[2]].setAccessory(treenode2.values[10]);
            countEvent();
            sprites2[treenode2.values[2]].play(5, 1);
        }

        TreeNode row = rootTree().children[playerRow].children[0];

        // Columns are checked in pairs, 0 with 1 and 2 with 3. A leaf is added at the first column
        // of a pair when that column's type-4 node has values[1] == 0 and both slot nodes are
        // occupied. Child counts other than 2 or 4 add nothing.
        switch (childCount(playerRow)) {
            case 2:
            {
                TreeNode first = findChild(playerRow, 0, 0);
                TreeNode second = findChild(playerRow, 1, 0);

                if (findChild(playerRow, 0, 4).values[1] == 0 &&
                        first.values[1] == 1 &&
                        second.values[1] == 1) {
                    addLeaf(
                            getTile(0, row.values[1], 14),
                            playerRow, 0);
                }

                break;
            }
            case 4:
            {
                TreeNode first = findChild(playerRow, 0, 0);
                TreeNode second = findChild(playerRow, 1, 0);

                if (findChild(playerRow, 0, 4).values[1] == 0 &&
                        first.values[1] == 1 &&
                        second.values[1] == 1) {
                    addLeaf(
                            getTile(
                                    0, row.values[1], 14),
                            playerRow, 0);
                }

                TreeNode third = findChild(playerRow, 2, 0);
                TreeNode fourth = findChild(playerRow, 3, 0);

                if (findChild(playerRow, 2, 4).values[1] == 0 &&
                        third.values[1] == 1 &&
                        fourth.values[1] == 1) {
                    addLeaf(
                            getTile(
                                    0, row.values[1], 14),
                            playerRow, 2);
                }

                break;
            }
        }

        exitMode();
    }

    /**
     * Handles one scene code for the unit-selection panel. Code 9 lays it out, 0 and 1 open and
     * close the scopes, 2 reacts to input, 3 and 10 draw the frame, and 4 fills the detail fields
     * for the entry under cursorPos.
     */
    private static void handleEvent(int scene, int tick) {
        if (scene == 9) {
            prepareUnitMove(44, 45, 3, 1, 4, 5, 6, 0, 8, 9, 7);
            spawnGroup(10, 4);
            animator.visible = true;

            // Without a chained step the list restarts at entry 0. With one, the animator returns
            // to the remembered position.
            if (!chainPending) {
                cursorPos = 0;
            } else if (chainPending) {
                animator.moveTo(5, cursorPos, false);
            }
        }

        if (scene == 10) {
            drawFrame();
        }

        if (scene == 0) {
            currentCmdType = -1;
            beginBusy();
            beginLock();
            pushDepth();
            setKeyVisible(indexOfKeyCode(selectedSlot), true);
            markKeyDirty(indexOfKeyCode(selectedSlot));
        }

        if (scene == 2) {
            updateHoverState();

            if (hasInput) {
                // A cell that is already unlocked and has nothing pending only plays sound 19.
                // Entering mode 5 requires a pending entry or the ability to unlock it, and also a
                // pending hint. Without the hint, a message is queued instead.
                if (!hasPending(4, currentCellValue()) &&
                        isUnlocked(4, currentCellValue())) {
                    queueSound(19, false);
                } else if (hasPending(4, currentCellValue()) ||
                        canUnlock(4, currentCellValue())) {
                    if (hasPendingHint()) {
                        if (getTile(4, currentCellValue(), 5) == 1) {
                            queueSound(20, false);
                        } else {
                            queueSound(13, false);
                        }

                        resetNavigation();

                        // The target point depends only on the side: row 0 gets (168,120) and any
                        // other row gets (1,120). Only when anyFlag is false does the camera get
                        // updated after entering the mode.
                        if (anyFlag) {
                            if (playerRow == 0) {
                                targetX = 168;
                                targetY = 120;
                            } else {
                                targetX = 1;
                                targetY = 120;
                            }
                        }

                        enterMode(5, currentCellValue());
                        anchorSlot = 0;
                        anchorOffsetY = 36;

                        if (!anyFlag) {
                            updateCamera();
                        }
                    } else {
                        enqueueCommand(1, getString(139), 30, getString(135));
                    }
                }
            } else if (exitRequested2) {
                queueSound(6, false);
                setSelectedCell(4, currentCellValue());
            }
        }

        if (scene == 3) {
            drawFrame();
        }

        if (scene == 4) {
            drawLayerWithOffset(43, 0, 0);
            int pos = cursorPos;
            // All five values come from group 10, row cursorPos / 5. With cursorPos 12, that is
            // row 2.
            short bonus = getTile(10, pos / 5, 4);
            short nameId = getTile(10, pos / 5, 0);
            short value5 = getTile(10, pos / 5, 1);
            short value6 = getTile(10, pos / 5, 2);
            short value8 = getTile(10, pos / 5, 3);
            setField(44, 1, 5, value5);
            setField(44, 1, 6, value6);
            setField(44, 1, 8, value8);
            setLabel(44, 3, getString(nameId));

            // A zero last byte in the row's board data switches the panel to the count message.
            // formatArgs[0] gets the group count and formatArgs[1] gets "5", field 12 is disabled,
            // and label 4 uses string 129.
            if (boardBytes[4][pos / 5][boardBytes[4][pos / 5].length - 1] == 0) {
                String string = getString(587);
                formatArgs[0] = "" + countInGroup(10, pos / 5);
                formatArgs[1] = "" + 5;
                String s1 = substitutePlaceholders(string, formatArgs, '%');
                setSpecial(44, 5, true);
                setLabel(44, 5, s1);
                setActive(44, 12, false);
                setLabel(44, 4, getString(129));
            } else {
                setSpecial(44, 5, false);
                setActive(44, 12, true);
                setLabel(44, 4, getString(130));
            }

            setLabel(44, 6, new StringBuffer().append("+").append(bonus).toString());

            // When chained and active, the two arrow fields follow the cursor. With hoverCount 20,
            // positions 15 and up hide field 13, 10 to 14 show it, below 5 hides field 14, and 5
            // to 9 show it.
            if (chainPending) {
                if (isActive()) {
                    if (cursorPos >= hoverCount - 5) {
                        tileData[44][13][10] = 0;
                    } else if (cursorPos >= 5 && cursorPos < 10) {
                        tileData[44][14][10] = 1;
                    }

                    if (cursorPos < 5) {
                        tileData[44][14][10] = 0;
                    } else if (cursorPos < hoverCount - 5 && cursorPos >= hoverCount - 10) {
                        tileData[44][13][10] = 1;
                    }
                } else {
                    setActive(52, 11, isActive());
                    setActive(52, 10, isActive());
                }
            } else {
                setActive(44, 14, !isActive());
                setActive(44, 13, !isActive());
            }

            // Column and group select frames. cursorPos 12 gives 11 + 2 = 13 and 27 + 2 = 29.
            setField(71, 16, 6, 11 + cursorPos % 5);
            setField(44, 15, 6, 27 + cursorPos / 5);
            drawLayerWithOffset(44, 0, 0);
            drawBoard(false);
        }

        if (scene == 1) {
            releaseKey(selectedSlot);
            endBusy();
            endLock();
            popDepth();
        }
    }

    /**
     * Maps selectedSlot2 to animTargets, using row selectedSlot2 / 5 and column 5 + selectedSlot2
     * % 5. For example, 7 reads animTargets[1][7]. Each row needs at least ten entries.
     */
    private static int currentCellValue() {
        int i = selectedSlot2 / 5;
        int j = 5 + selectedSlot2 % 5;
        return animTargets[i][j];
    }

    /**
     * Attaches accessory activeIndex3 to the unit in the current cell's slot, recording it in
     * values[10]. If an accessory was already attached, it is refunded first. The sprite is then
     * updated, and the mode is left.
     */
    private static void commitMove() {
        int i = activeIndex3;
        chainPending = false;
        incrementSlot(4, i);
        TreeNode treenode;

        // values[10] == -1 means no accessory. Any other value is the index that decrementSlot and
        // addPending refund.
        if ((treenode = findChild(playerRow, curCol, 0)).children[0].values[10] == -1) {
            treenode.children[0].values[10] = i;
            queueSound(11, false);
        } else {
            queueSound(11, false);
            decrementSlot(4, treenode.children[0].values[10]);
            addPending(4, treenode.children[0].values[10]);
            treenode.children[0].values[10] = i;
        }

        updateAttachments();
        sprites2[treenode.children[0].values[2]].setAccessory(treenode.children[0].values[10]);
        exitMode();
    }

    /**
     * Removes the accessory from the current cell's unit, if it has one. The accessory is returned
     * to the counts, the slot is reset to -1 and cleared from the sprite. With no accessory
     * attached, nothing happens.
     */
    private static void clearPendingMove() {
        TreeNode treenode;

        if ((treenode = findChild(playerRow, curCol, 0).children[0]).values[10] != -1) {
            decrementSlot(4, treenode.values[10]);
            addPending(4, treenode.values[10]);
            treenode.values[10] = -1;
            sprites2[treenode.values[2]].setAccessory(-1);
        }
    }

    /**
     * Handles one phase code for the level panel that startLevel fills. Phases 0 and 1 open and
     * close the scopes, phase 2 runs a timer, and phase 5 acts on a chosen button.
     */
    private static void handleTick(int phase, int selection) {
        if (phase == 0) {
            setKeyVisible(indexOfKeyCode(selectedSlot), true);
            markKeyDirty(indexOfKeyCode(selectedSlot));
            beginLock();
            pushDepth();
            beginBusy();
        }

        if (phase == 1) {
            endLock();
            popDepth();
            endBusy();
        }

        // Frame times are added to focusIndex3 only while cursorCol is 1, because of short-circuit
        // evaluation. startLevel resets it to 0. Once the sum passes 3000 and isActive holds, key
        // state 32 is applied.
        if (phase == 2 && cursorCol == 1 && (focusIndex3 += GameCanvas.frameTime) > 3000 && isActive()) {
            applyKeyState(32, false, false, 0);
        }

        if (phase == 5) {
            int i = selection;

            // In that same timed case, the selection is replaced with -1 so no button below can
            // act.
            if (cursorCol == 1 && isActive()) {
                i = -1;
            }

            switch (i) {
                case 11: {
                    queueSound(7, false);
                    applyKeyState(32, false, false, 0);
                    break;
                }
                case 12: {
                    queueSound(6, false);
                    // Before calling setCell, the current camera and target position are saved
                    // into savedA, homeX and homeY. values[8] of the unit chooses 1 or 0. Any
                    // other value sets nothing.
                    confirmedIndex = targetIndex;
                    TreeNode treenode = findChild(playerRow, curCol, 0).children[0];
                    savedA = cameraX2;
                    homeX = targetX;
                    homeY = targetY;

                    if (treenode.values[8] == 1) {
                        setCell(cursorRow, 1);
                    } else if (treenode.values[8] == 0) {
                        setCell(cursorRow, 0);
                    }

                    applyKeyState(32, false, false, 0);
                    break;
                }
                case 15: {
                    queueSound(19, false);

                    // Takes the lowest set flag other than 38. If no such flag is set,
                    // activeIndex4 keeps its previous value.
                    for (int j = 0; j < flagCount; j++) {
                        if (flags[j] && j != 38) {
                            activeIndex4 = j;
                            break;
                        }
                    }

                    redrawSlots();
                    TreeNode treenode1 = findChild(playerRow, curCol, 0).children[0];
                    // Asks a question built from string 88, the name of the unit's current
                    // accessory from values[10], and a question mark.
                    enqueueTyped(1, new StringBuffer().append(
                            getString(88)).append(
                            getString(getTile(4, treenode1.values[10], 0))).append(
                            "?").toString(),
                            36);

                    if (pendingAction3 == 18) {
                        pendingAction3 = -1;
                    }
                }
            }
        }
    }

    /**
     * Appends one move to slotTable at index moveCount and advances the index.
     */
    private static void recordMove(int kind, int from, int to) {
        slotTable[moveCount][0] = kind;
        slotTable[moveCount][1] = from;
        slotTable[moveCount][2] = to;
        slotTable[moveCount][3] = 1;
        moveCount++;
    }

    /**
     * Fills the level panel for row levelRow from the unit in the cell at treeNodeRow and
     * treeNodeCol. It stores the row and chosen difficulty in cursorRow and cursorCol, which
     * handleTick reads later.
     */
    static void startLevel(int levelRow, int treeNodeRow, int treeNodeCol, int chosenDiff) {
        cursorRow = levelRow;
        cursorCol = chosenDiff;
        applyKeyState(32, true, false, 0);
        int i = getItemValue(cursorRow, 1);
        int j = getItemValue(cursorRow, 2);
        int k = getItemValue(cursorRow, 3);
        int label = getItemValue(cursorRow, 0);
        setField(38, 3, 5, i);
        setFrame(38, 3, j);
        setAltFrame(38, 3, k);
        setLabel(38, 13, getString(label));
        TreeNode treenode = findChild(treeNodeRow, treeNodeCol, 0);
        String s1;

        // values[3] of the unit picks string 115, 116 or 117. Any other value shows "NOTMATCH",
        // and the second switch then leaves the fields unchanged.
        switch (treenode.children[0].values[3]) {
            case 0:
                s1 = getString(115);
                break;
            case 1:
                s1 = getString(116);
                break;
            case 2:
                s1 = getString(117);
                break;
            default:
                s1 = "NOTMATCH";
                break;
        }

        setLabel(38, 14, s1);

        switch (treenode.children[0].values[3]) {
            case 0:
                setField(38, 2, 5, 6);
                setField(38, 2, 6, 0);
                setField(38, 2, 8, 0);
                setField(38, 20, 10, 0);
                setField(38, 10, 8, 0);
                break;
            case 1:
                setField(38, 2, 5, 6);
                setField(38, 2, 6, 1);
                setField(38, 2, 8, 0);
                setField(38, 20, 10, 0);
                setField(38, 10, 8, 0);
                break;
            case 2:
                setField(38, 2, 5, 6);
                setField(38, 2, 6, 2);
                setField(38, 2, 8, 0);
                setField(38, 20, 10, 1);
                setField(38, 10, 8, 2);
                break;
        }

        setEnabled(38, 15, treenode.children[0].values[10] >= 0);

        // Difficulty 1 disables buttons 12 and 15, and 11 when active, and restarts the timer in
        // focusIndex3 that handleTick counts.
        if (cursorCol == 1) {
            Display.reset();
            queueSound(15, false);

            if (isActive()) {
                setEnabled(38, 11, false);
            }

            setEnabled(38, 12, false);
            setEnabled(38, 15, false);
            focusIndex3 = 0;
        }

        // This runs after the setEnabled calls above, so buttonIds reflects whether button 15
        // stayed enabled.
        if (isFlagSet(38, 15)) {
            buttonIds = new int[]{12, 15};
        } else {
            buttonIds = new int[]{12};
        }

        // The tens and ones digits of values[7] are added to the frame values the two fields
        // already hold. For 47, they add 4 and 7.
        setField(38, 18, 6, 0 + tileData[38][18][6] +
                treenode.children[0].values[7] / 10);
        setField(38, 19, 6, 0 + tileData[38][19][6] +
                treenode.children[0].values[7] % 10);
        // The bar height is proportional to values[7] over item value 17. With a range of 40, a
        // value of 30 and a maximum of 60, it is 40 * 30 / 60 = 20.
        int l = tileData[38][5][15] - tileData[38][5][14];
        int i1 = l * treenode.children[0].values[7] /
                getItemValue(cursorRow, 17);
        clampHeight(38, 5, i1);
    }

    /**
     * Handles one scene code for the stage screen. Code 9 queues pending cells in batches, 0 and 1
     * open and close the scopes, 2 blinks a field, 4 draws the board, and 5 leaves the screen.
     */
    private static void handleStage(int scene, int drawOffset) {
        if (scene == 9) {
            chainPending = false;
            prepareUnitMove(50, 54, 0, 3, -1, 2, -1, -1, -1, -1, -1);
            resetSelection();

            int i;

            // at most three queued entries per step
            for (i = 0; i < 3 && cellCount > pendingIndex; i++) {
                enqueueEntry(cellCoords[pendingIndex][0], cellCoords[pendingIndex][1], true);
                pendingIndex++;
            }

            if (i == 1) {
                pendingBonus += counters[2] / 3;
            } else if (i == 2) {
                pendingBonus += counters[2] / 6;
            }

            // When cells remain, idleTicks is counted and key state 38 is applied again for the
            // next batch. Once all cells are queued, both index and count go back to 0.
            if (pendingIndex < cellCount) {
                idleTicks++;
                clearTransitions();
                applyKeyState(38, false, false, 0);
            } else {
                pendingIndex = 0;
                cellCount = 0;
            }
        }

        if (scene == 10 && drawMode == 0) {
            // The cursor is reset only when neither flags[1] nor flags[2] is set.
            if (!flags[1] && !flags[2]) {
                resetCursor();
            }

            showOptions();
        }

        if (scene == 0) {
            applyKeyState(48, false, false, 0);
            applyKeyState(49, false, false, 0);
            animTimer = 0;
            setKeyVisible(indexOfKeyCode(selectedSlot), true);
            markKeyDirty(indexOfKeyCode(selectedSlot));
            showLevelTitle();
            int j = findLevelIndex(getResourceCount(2));

            // Shows the level index plus one, so index 0 is shown as 1.
            setLabel(49, 7, new StringBuffer().append("").append(j + 1).toString());
            Display.reset();
            queueSound(16, false);
            beginBusy();
            beginLock();
            // beginBusy is called twice here and endBusy twice in scene 1, so the two must stay
            // matched.
            beginBusy();
            pushDepth();
        }

        if (scene == 1) {
            endBusy();
            endLock();
            endBusy();
            popDepth();
        }

        if (scene == 2) {
            updateHoverState();

            if (animTimer >= 1000) {
                // After 1000 of summed frame time, field 8 blinks with bit 0x200 of the clock,
                // flipping every 512 ms.
                setSpecial(49, 8, (System.currentTimeMillis() & 0x200L) != 0L);
            } else {
                animTimer += GameCanvas.frameTime;
            }
        }

        if (scene == 4) {
            drawBoard(false);
        }

        // Leaves on button 11 or on a pending action of 11 or 5. pendingAction3 is cleared so the
        // exit does not repeat.
        if (scene == 5 && (drawOffset == 11 || pendingAction3 == 11 || pendingAction3 == 5)) {
            releaseKey(selectedSlot);
            queueSound(6, false);
            pendingAction3 = -1;
            GameCanvas.goBack();
        }
    }
}
