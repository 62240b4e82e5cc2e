/**
 * Draws the detail panel for the entry under the cursor and records the player's choice into a
 * tree of nodes. Entries sit in rows of four, five or six, so a position maps to row = pos / n and
 * column = 5 + pos % n in the groupRefs tables. getTile supplies the labels and cost, and the last
 * byte of the matching boardBytes row picks between the placeholder message and the normal one.
 * Every field is static, so drawing, selection and action handling all share the cursor, chain,
 * hover and flag state. handleAction2 runs one step per action code: 0 and 1 open and close a
 * busy/lock/depth bracket, 2 confirms, 4 draws the four-per-row panel, and 9 sets up.
 */
public final class GameScreen extends GameCanvas {
    static final int screenWidth = DisplayInfo.width;
    private static int screenHeight = DisplayInfo.height;
    /**
     * Shifting right by one halves the width, for example 240 gives 120.
     */
    private static int halfWidth = DisplayInfo.width >> 1;
    private static boolean paused = false;
    private static boolean muted = false;
    private static String statusText;
    private static int tickCount = 0;
    private static String pendingText = null;
    private static int activeMode = 1;
    private static int levelLength = 10;
    private static int timeLimit = 300;
    private static int bonus = 0;
    private static int animPhase2 = 0;
    private static int lastRow = -1;
    private static int lastCol = -1;
    private static int selectedSlot = -1;
    /**
     * Equals 179200, which is 700 multiplied by 256 through the shift.
     */
    private static int defaultDelay = 700 << 8;
    /**
     * Stays null until assigned elsewhere; the code here reads indices 29, 41 and 42, so any use
     * before assignment throws.
     */
    static boolean[] flags = null;
    private static int actionDelay;
    private static Cursor animator = new Cursor();
    public static int[] counters = new int[4];
    private static int hoverCount = 0;
    private static int selectedSlot2 = -1;
    private static boolean hasInput = false;
    private static boolean exitRequested2 = false;
    private static int pendingAction2 = -1;
    private static int scrollOffset2 = 0;
    private static int[] activeSlots2 = new int[3];
    private static int activeCount;
    private static int animFrame = 0;
    private static int focusIndex2 = -1;
    /**
     * The layer tables below are shared by every panel here, and a draw overwrites the entries of
     * the previous one.
     */
    private static int[][][] cardRules;
    private static int[][][] borderTiles;
    private static int[] cellIndex = new int[3];
    private static int[][][][] cellLayers;
    private static boolean isEditing = false;
    /**
     * Maps a page index 0 to 4 to the key ids that openPage turns on; resetKeys clears the same
     * five ids.
     */
    private static int[] getRankIndex = {42, 41, 44, 43, 45};
    private static int endCol = 0;
    private static int cursorRow = -1;
    private static int cursorCol = -1;
    private static long timeLimit2 = 10000L;
    private static int choiceCount = 0;
    private static short[][] groupRefs3;
    private static short[][] groupRefs2;
    private static short[][] groupRefs0;
    private static short[][] groupRefs1;
    private static short[][] animTargets;
    static boolean anyFlag = false;
    static int alignMode = 0;
    /**
     * A shared scratch buffer for substitutePlaceholders; only slots 0 and 1 are written here, and
     * each panel draw overwrites them.
     */
    private static String[] formatArgs = {"", "", "", "", "", "", "", "", "", ""};
    private static int cursorCol2;
    static short[][][] tileData;
    private static short[][] extraRefs;
    private static String[][] textTable;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static boolean[] lockFlags;
    private static boolean[] dirtyFlags3;
    private static int[][] slotGrid;
    static int stageIndex;
    private static TreeNode treeRoot;
    static int levelIndex;
    private static int activeIndex3;
    static int playerRow;
    static int curCol;
    private static int hoverX;
    private static int hoverY;
    /**
     * Indexed first by panel kind: 0 for rows of six (tile set 6), 1 for rows of four (set 7), 2
     * for set 8 and 3 for set 9, both in rows of five.
     */
    private static byte[][][] boardBytes;
    static int pendingAction3;
    private static int currentCmdType;
    private static boolean chainPending;
    /**
     * A flat entry index; dividing by the row size gives the group row, and the remainder gives
     * the entry within it.
     */
    private static int cursorPos;
    static int targetX;
    static int targetY;
    private static int comboCount;
    private static int anchorSlot;

    /**
     * endCol must be set before the branches below, because they compute element ids as 1 +
     * endCol. An index outside 0 to 4 fails on getRankIndex.
     */
    private static void openPage(int index) {
        endCol = index;
        // Clearing all five page keys first leaves only the chosen one set after the next call.
        resetKeys();
        applyKeyState(getRankIndex[index], true, false, 0);
        if (!isActive()) {
            if (flags[42]) {
                setLocked(71, 6, true);
                setActive(71, 1 + endCol, true);
            } else if (flags[41]) {
                redrawSlots();
                setActive(71, 1 + endCol - 1, false);
                setLocked(71, 8, true);
                setActive(71, 1 + endCol, true);
            }
        }
        // Element 16 of layer 71 is shown on every page except index 1.
        setActive(71, 16, index != 1);
    }

    private static void resetKeys() {
        applyKeyState(42, false, false, 0);
        applyKeyState(41, false, false, 0);
        applyKeyState(44, false, false, 0);
        applyKeyState(43, false, false, 0);
        applyKeyState(45, false, false, 0);
        // Editing mode always ends when the keys are reset.
        if (isEditing) {
            isEditing = false;
        }
    }

    private static void redrawFrame() {
        drawFrame();
    }

    /**
     * Clears the whole screen, from (0,0) to screenWidth by screenHeight, and draws nothing on it.
     */
    private static void drawFrame() {
        int width = screenWidth;
        int height = screenHeight;
        GameCanvas.clearArea(GameCanvas.graphics, 0, 0, width, height);
    }

    /**
     * Example: selectedSlot2 = 14 gives row 2 and column 5 + 2 = 7 of groupRefs0.
     */
    private static int currentCost6() {
        int row = selectedSlot2 / 6;
        int col = 5 + selectedSlot2 % 6;
        return groupRefs0[row][col];
    }

    /**
     * Fills layer 36 for rows of six: tile column 4 is the cost and columns 1 to 3 are labels, all
     * read from the group row position / 6.
     */
    private static void drawRow6Info() {
        int position = cursorPos;
        // Read before any drawing, this is later tested against the visible range.
        int animOffset = animator.offsetOf(position);
        short cost = getTile(6, position / 6, 4);
        short labelA = getTile(6, position / 6, 1);
        short labelB = getTile(6, position / 6, 2);
        short labelC = getTile(6, position / 6, 3);
        setField(36, 1, 5, labelA);
        setField(36, 1, 6, labelB);
        setField(36, 1, 8, labelC);
        // A zero in the last byte of the row shows string 587 with its '%' placeholders filled by
        // the group count and the row size 6, and hides element 9. A non-zero byte shows element 9
        // and string 130.
        if (boardBytes[0][position / 6][boardBytes[0][position / 6].length - 1] == 0) {
            String message = getString(587);
            formatArgs[0] = new StringBuffer().append("").append(countInGroup(6, position / 6)).toString();
            formatArgs[1] = new StringBuffer().append("").append(6).toString();
            String formatted = substitutePlaceholders(message, formatArgs, '%');
            setSpecial(36, 5, true);
            setActive(36, 9, false);
            setLabel(36, 5, formatted);
            setLabel(36, 4, getString(129));
        } else {
            setSpecial(36, 5, false);
            setActive(36, 9, true);
            setLabel(36, 4, getString(130));
        }
        setLabel(36, 6, new StringBuffer().append("+").append(cost).toString());
        int row;
        int col;
        boolean flag;
        // With a chain pending, elements 10 and 11 act as arrows that depend on the cursor row.
        // Example with hoverCount 18: positions 12 to 17 are the last row and zero element 10, and
        // positions 0 to 5 zero element 11.
        if (chainPending) {
            if (isActive()) {
                if (cursorPos >= hoverCount - 6) {
                    tileData[36][10][10] = 0;
                } else if (cursorPos >= 6 && cursorPos < 12) {
                    setActive(36, 11, isActive());
                }
                if (cursorPos < 6) {
                    tileData[36][11][10] = 0;
                } else if (cursorPos < hoverCount - 6 && cursorPos >= hoverCount - 12) {
                    row = 36;
                    col = 10;
                    flag = isActive();
                    setActive(row, col, flag);
                }
            } else {
                setActive(36, 11, isActive());
                row = 36;
                col = 10;
                flag = isActive();
                setActive(row, col, flag);
            }
        } else {
            setActive(36, 11, !isActive());
            row = 36;
            col = 10;
            flag = !isActive();
            setActive(row, col, flag);
        }
        setField(71, 16, 6, 5 + cursorPos % 6);
        // Dividing by six gives the row, so cursorPos 9 gives 30 + 1 = 31.
        setField(36, 12, 6, 30 + cursorPos / 6);
        // Draws only while the entry lies within six rows of the scroll base. Example: counters[1]
        // 10, itemHeight 20 and spacing 4 give 10 + 6 * 24 - 4 = 150.
        if (animOffset >= 0 && animOffset < counters[1] + 6 * (animator.itemHeight + animator.spacing) - animator.spacing) {
            drawLayerWithOffset(36, 0, 0);
        }
    }

    /**
     * Example: selectedSlot2 = 7 gives row 1 and column 5 + 2 = 7 of groupRefs3.
     */
    private static int currentCost5() {
        int row = selectedSlot2 / 5;
        int col = 5 + selectedSlot2 % 5;
        return groupRefs3[row][col];
    }

    /**
     * Does the same work on layer 44 for tile set 9 in rows of five, with tile column 0 as a
     * string id for label 3 and columns 1 to 3 as field values.
     */
    private static void drawRow5Info() {
        int position = cursorPos;
        short cost = getTile(9, position / 5, 4);
        short labelA = getTile(9, position / 5, 0);
        short labelB = getTile(9, position / 5, 1);
        short labelC = getTile(9, position / 5, 2);
        short labelD = getTile(9, position / 5, 3);
        setField(44, 1, 5, labelB);
        setField(44, 1, 6, labelC);
        setField(44, 1, 8, labelD);
        setLabel(44, 3, getString(labelA));
        if (boardBytes[3][position / 5][boardBytes[3][position / 5].length - 1] == 0) {
            String message = getString(587);
            formatArgs[0] = new StringBuffer().append("").append(countInGroup(9, position / 5)).toString();
            formatArgs[1] = new StringBuffer().append("").append(5).toString();
            String formatted = substitutePlaceholders(message, formatArgs, '%');
            setSpecial(44, 5, true);
            setLabel(44, 5, formatted);
            setActive(44, 12, false);
            setLabel(44, 4, getString(129));
        } else {
            setSpecial(44, 5, false);
            setActive(44, 12, true);
            setLabel(44, 4, getString(130));
        }
        // The cost is padded through formatNumber using alignMode and a non-breaking space, unlike
        // the other panels, which append the raw number.
        setLabel(44, 6, new StringBuffer().append("+").append(GameCanvas.formatNumber(cost, alignMode, "\u00a0")).toString());
        int row;
        int col;
        boolean flag;
        // flags[29] turns off the chain arrows even while a chain is pending. In this branch the
        // arrow states are written straight into tileData column 10 rather than through setActive.
        if (chainPending && !flags[29]) {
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
                setActive(44, 14, isActive());
                row = 44;
                col = 13;
                flag = isActive();
                setActive(row, col, flag);
            }
        } else {
            setActive(44, 14, !isActive());
            row = 44;
            col = 13;
            flag = !isActive();
            setActive(row, col, flag);
        }
        setField(71, 16, 6, 11 + cursorPos % 5);
        setField(44, 15, 6, 27 + cursorPos / 5);
        drawLayerWithOffset(44, 0, 0);
    }

    /**
     * Example: selectedSlot2 = 12 gives row 2 and column 5 + 2 = 7 of groupRefs2.
     */
    private static int currentFlag5() {
        int row = selectedSlot2 / 5;
        int col = 5 + selectedSlot2 % 5;
        return groupRefs2[row][col];
    }

    /**
     * Stores the entry at activeIndex3 as the type-2 choice for the cell at playerRow and curCol,
     * then leaves the mode. The counts change first: the new entry is always incremented, and an
     * entry being replaced is decremented and re-added as pending.
     */
    private static void enterSelectionA() {
        int cursorIndex = activeIndex3;
        GameCanvas.clearKeyStates();
        pendingAction3 = -1;
        chainPending = false;
        dirtyFlags3[0] = true;
        incrementSlot(2, cursorIndex);
        TreeNode node;
        // A zero in values[1] means the cell has no choice yet, so a new child node is created.
        // Otherwise the existing child's value is swapped in place.
        if ((node = findChild(playerRow, curCol, 2)).values[1] == 0) {
            int playerRowLocal = playerRow;
            int curColLocal = curCol;
            TreeNode parent = currentTree().children[playerRowLocal].children[0].children[curColLocal];
            TreeNode target = null;
            // The loop does not stop early, so the last child of type 6 wins. If there is none,
            // target stays null and addChild throws.
            for (int i1 = 0; i1 < parent.childCount; i1++) {
                if (parent.children[i1].type == 6) {
                    target = parent.children[i1];
                }
            }
            TreeNode newNode;
            (newNode = new TreeNode()).type = 9;
            newNode.values = new int[2];
            // The new id is one more than TreeNode.maxId returns for type 9, which keeps ids of
            // that type increasing.
            newNode.values[0] = TreeNode.maxId(treeRoot, 9) + 1;
            newNode.values[1] = cursorIndex;
            target.addChild(newNode);
            // Setting target.values[1] to 1 marks that the slot now holds a choice.
            target.values[1] = 1;
            queueSound(11, false);
        } else {
            queueSound(11, false);
            decrementSlot(2, node.children[0].values[1]);
            addPending(2, node.children[0].values[1]);
            node.children[0].values[1] = cursorIndex;
        }
        updateCursorOffset();
        onProgress(6, 0);
        // Column 14 of the chosen tile row is passed on as the event value.
        applyEvent(38, 2, getTile(2, cursorIndex, 14), -1);
        exitMode();
    }

    /**
     * Mirrors enterSelectionA for the type-1 choice: it looks for a type-7 child, creates type-10
     * nodes and numbers them with maxId over type 10.
     */
    private static void enterSelectionB() {
        GameCanvas.clearKeyStates();
        pendingAction3 = -1;
        int cursorIndex = activeIndex3;
        chainPending = false;
        dirtyFlags3[0] = true;
        incrementSlot(2, cursorIndex);
        TreeNode node;
        if ((node = findChild(playerRow, curCol, 1)).values[1] == 0) {
            int playerRowLocal = playerRow;
            int curColLocal = curCol;
            TreeNode parent = currentTree().children[playerRowLocal].children[0].children[curColLocal];
            TreeNode target = null;
            for (int i1 = 0; i1 < parent.childCount; i1++) {
                if (parent.children[i1].type == 7) {
                    target = parent.children[i1];
                }
            }
            TreeNode newNode;
            (newNode = new TreeNode()).type = 10;
            newNode.values = new int[2];
            newNode.values[0] = TreeNode.maxId(treeRoot, 10) + 1;
            newNode.values[1] = cursorIndex;
            target.addChild(newNode);
            target.values[1] = 1;
            queueSound(11, false);
        } else {
            queueSound(11, false);
            decrementSlot(2, node.children[0].values[1]);
            addPending(2, node.children[0].values[1]);
            node.children[0].values[1] = cursorIndex;
        }
        updateCursorOffset();
        onProgress(6, 0);
        applyEvent(38, 2, getTile(2, cursorIndex, 14), -1);
        exitMode();
    }

    /**
     * Matches drawRow5Info but reads tile set 8 and boardBytes[2]. The cost is appended raw,
     * without formatNumber.
     */
    private static void drawRow5InfoB() {
        int position = cursorPos;
        short cost = getTile(8, position / 5, 4);
        short labelA = getTile(8, position / 5, 0);
        short labelB = getTile(8, position / 5, 1);
        short labelC = getTile(8, position / 5, 2);
        short labelD = getTile(8, position / 5, 3);
        setField(44, 1, 5, labelB);
        setField(44, 1, 6, labelC);
        setField(44, 1, 8, labelD);
        setLabel(44, 3, getString(labelA));
        if (boardBytes[2][position / 5][boardBytes[2][position / 5].length - 1] == 0) {
            String message = getString(587);
            formatArgs[0] = new StringBuffer().append("").append(countInGroup(8, position / 5)).toString();
            formatArgs[1] = new StringBuffer().append("").append(5).toString();
            String formatted = substitutePlaceholders(message, formatArgs, '%');
            setSpecial(44, 5, true);
            setActive(44, 12, false);
            setLabel(44, 5, formatted);
            setLabel(44, 4, getString(129));
        } else {
            setSpecial(44, 5, false);
            setActive(44, 12, true);
            setLabel(44, 4, getString(130));
        }
        setLabel(44, 6, new StringBuffer().append("+").append(cost).toString());
        int row;
        int col;
        boolean flag;
        if (chainPending && !flags[29]) {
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
                setActive(44, 14, isActive());
                row = 44;
                col = 13;
                flag = isActive();
                setActive(row, col, flag);
            }
        } else {
            setActive(44, 14, !isActive());
            row = 44;
            col = 13;
            flag = !isActive();
            setActive(row, col, flag);
        }
        setField(71, 16, 6, 11 + cursorPos % 5);
        setField(44, 15, 6, 27 + cursorPos / 5);
        drawLayerWithOffset(44, 0, 0);
    }

    /**
     * The action checks are separate ifs, but each compares the same code, so one call runs at
     * most one block. Actions 0 and 1 must be paired: 0 calls beginBusy, beginLock and pushDepth,
     * and 1 calls the matching end and pop.
     */
    private static void handleAction2(int action, int value) {
        if (action == 9) {
            prepareUnitMove(52, 53, 3, 1, 5, 4, 6, 0, 8, 9, 7);
            spawnGroup(7, 1);
            // Without a chain the cursor and combo restart at zero. With a chain the animator
            // scrolls so the kept cursor is visible.
            if (!chainPending) {
                cursorPos = 0;
                comboCount = 0;
            } else if (chainPending) {
                animator.scrollTo(4, cursorPos, false);
            }
        }
        if (action == 10) {
            drawFrame();
        }
        if (action == 0) {
            currentCmdType = -1;
            // Element 7 of layer 53 simply takes the value of isActive().
            if (!isActive()) {
                setActive(53, 7, false);
            } else {
                setActive(53, 7, true);
            }
            beginBusy();
            beginLock();
            pushDepth();
            setKeyVisible(indexOfKeyCode(selectedSlot), true);
            markKeyDirty(indexOfKeyCode(selectedSlot));
        }
        if (action == 2) {
            // Refreshed first so that hasInput and the hover coordinates are current for the
            // checks below.
            updateHoverState();
            if (hasInput) {
                // A special entry with nothing pending and no availability, while active, ends
                // navigation and sets key 39 instead of selecting.
                if (isSpecialItem(currentRow4Value()) && !hasPending(1, currentRow4Value()) && !isAvailable(1, currentRow4Value()) && isActive()) {
                    releaseSprites();
                    resetNavigation();
                    queueSound(13, false);
                    applyKeyState(39, true, false, 0);
                } else if (!hasPending(1, currentRow4Value()) && (isSpecialItem(currentRow4Value()) || isUnlocked(1, currentRow4Value()) || isAvailable(1, currentRow4Value()))) {
                    queueSound(19, false);
                } else if (hasPending(1, currentRow4Value()) || canUnlock(1, currentRow4Value())) {
                    // Tile column 5 equal to 1 picks sound 20; any other value picks sound 13.
                    if (getTile(1, currentRow4Value(), 5) == 1) {
                        queueSound(20, false);
                    } else {
                        queueSound(13, false);
                    }
                    // Navigation starts only when the current tree holds at least one type-2 node.
                    // Otherwise an entry that is not pending queues a message command.
                    if ((TreeNode.countOfType(currentTree(), 2) > 0 ? 1 : 0) != 0) {
                        resetNavigation();
                        // With anyFlag set, the target is (168,120) for player row 0 and (1,120)
                        // for any other row.
                        if (anyFlag) {
                            if (playerRow == 0) {
                                targetX = 168;
                                targetY = 120;
                            } else {
                                targetX = 1;
                                targetY = 120;
                            }
                        }
                        // A negative hoverX means no stored cell, so mode 2 opens for a choice.
                        // Otherwise the stored cell becomes playerRow/curCol, the stage is
                        // prepared at once and the hover is reset to -1.
                        if (hoverX < 0) {
                            enterMode(2, currentRow4Value());
                        } else {
                            int rowValue = currentRow4Value();
                            playerRow = hoverX;
                            curCol = hoverY;
                            activeIndex3 = rowValue;
                            prepareStage();
                            hoverX = -1;
                            hoverY = -1;
                        }
                        anchorSlot = 0;
                        // The camera moves only when anyFlag is clear, because the fixed target
                        // above is used otherwise.
                        if (!anyFlag) {
                            updateCamera();
                        }
                    } else if (!hasPending(1, currentRow4Value())) {
                        enqueueCommand(1, getString(137), 33, getString(131));
                    }
                }
            } else if (exitRequested2) {
                queueSound(6, false);
                setSelectedCell(1, currentRow4Value());
            }
        }
        if (action == 3) {
            drawFrame();
        }
        // Draws the four-per-row panel on layer 52 from tile set 7 and boardBytes[1], using the
        // same placeholder, arrow and visibility rules as the six-per-row panel but with a stride
        // of 4.
        if (action == 4) {
            int position = cursorPos;
            int animOffset = animator.offsetOf(position);
            short cost = getTile(7, position / 4, 4);
            short labelA = getTile(7, position / 4, 0);
            short labelB = getTile(7, position / 4, 1);
            short labelC = getTile(7, position / 4, 2);
            short labelD = getTile(7, position / 4, 3);
            setField(52, 1, 5, labelB);
            setField(52, 1, 6, labelC);
            setField(52, 1, 8, labelD);
            setLabel(52, 3, getString(labelA));
            if (boardBytes[1][position / 4][boardBytes[1][position / 4].length - 1] == 0) {
                String message = getString(587);
                formatArgs[0] = new StringBuffer().append("").append(countInGroup(7, position / 4)).toString();
                formatArgs[1] = new StringBuffer().append("").append(4).toString();
                String formatted = substitutePlaceholders(message, formatArgs, '%');
                setSpecial(52, 5, true);
                setActive(52, 9, false);
                setLabel(52, 5, formatted);
                setLabel(52, 4, getString(129));
            } else {
                setSpecial(52, 5, false);
                setActive(52, 9, true);
                setLabel(52, 4, getString(130));
            }
            setLabel(52, 6, new StringBuffer().append("+").append(cost).toString());
            int row;
            int col;
            boolean flag;
            if (chainPending && !flags[29]) {
                if (isActive()) {
                    if (cursorPos >= hoverCount - 4) {
                        tileData[52][10][10] = 0;
                    } else if (cursorPos >= 4 && cursorPos < 8) {
                        setActive(52, 11, isActive());
                    }
                    if (cursorPos < 4) {
                        tileData[52][11][10] = 0;
                    } else if (cursorPos < hoverCount - 4 && cursorPos >= hoverCount - 8) {
                        row = 52;
                        col = 10;
                        flag = isActive();
                        setActive(row, col, flag);
                    }
                } else {
                    setActive(52, 11, isActive());
                    row = 52;
                    col = 10;
                    flag = isActive();
                    setActive(row, col, flag);
                }
            } else {
                setActive(52, 11, !isActive());
                row = 52;
                col = 10;
                flag = !isActive();
                setActive(row, col, flag);
            }
            setField(52, 12, 6, 23 + cursorPos / 4);
            // Example: counters[1] 0, itemHeight 30 and spacing 2 give 0 + 4 * 32 - 2 = 126 as the
            // upper bound.
            if (animOffset >= 0 && animOffset < counters[1] + 4 * (animator.itemHeight + animator.spacing) - animator.spacing) {
                drawLayerWithOffset(52, 0, 0);
            }
            // The board is redrawn after the panel on every action 4, even when the visibility
            // check skipped the panel.
            drawBoard(false);
        }
        if (action == 1) {
            releaseKey(selectedSlot);
            endBusy();
            endLock();
            popDepth();
        }
    }

    /**
     * Example: selectedSlot2 = 9 gives row 2 and column 5 + 1 = 6 of groupRefs1.
     */
    private static int currentRow4Value() {
        int row = selectedSlot2 / 4;
        int col = 5 + selectedSlot2 % 4;
        return groupRefs1[row][col];
    }

    /**
     * True exactly when the current tree holds at least one node of type 8.
     */
    private static boolean hasPendingHint() {
        if (TreeNode.countOfType(currentTree(), 8) > 0) {
            return true;
        }
        return false;
    }

}
