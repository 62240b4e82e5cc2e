import java.util.Date;

public final class PetRegistry {

    /**
     * Moves the grid cursor for one key code. confirmPressed is cleared before the active check,
     * so after key 17 it stays true for a single call only.
     */
    static void updateMovement() {
        if (!GameEngine.gridActive) return;
        GameEngine.confirmPressed = false;
        if (!ScreenManager.isActive()) {
            return;
        }

        // rowStart is the first index of the cursor's row, and rowPart says which group of three
        // cells the cursor is in. With columns = 6 and cursor = 8: rowStart = 6 and rowPart = (8 -
        // 6) / 3 = 0.
        final int rowStart = GameEngine.cursor / GameEngine.grid.columns * GameEngine.grid.columns;
        final int rowPart = (GameEngine.cursor - rowStart) / 3;
        int previousCursor;
        // Each case pairs a code bound by registerSecondaryKeys with one bound by
        // registerPrimaryKeys (1 with 14, 2 with 8, 3 with 12, 4 with 10), so movement works under
        // either binding.
        switch (GameEngine.inputKey) {
            case 1:
            case 14:
                // In the dirty layout, moving up from the second group returns to the row start.
                // From the first group the same key closes the grid instead.
                if (GameEngine.grid.dirty) {
                    if (rowPart == 1) {
                        GameEngine.cursor = rowStart;
                        GameEngine.playSound(-1, false);
                        GameEngine.needsRedraw = true;
                    } else {
                        GameEngine.gridActive = false;
                        GameEngine.setGridVisible(false);
                        ListView.scrolling = false;
                        GameEngine.playSound(-1, false);
                        GameEngine.needsFullRedraw = true;
                    }
                } else if (GameEngine.cursor % 5 > 0) {
                    --GameEngine.cursor;
                    GameEngine.scrollY -= GameEngine.grid.cellHeight;
                    GameEngine.grid.handleDrag(5, GameEngine.cursor, true);
                    GameEngine.playSound(-1, false);
                } else {
                    GameEngine.gridActive = false;
                    GameEngine.setGridVisible(false);
                    ListView.scrolling = false;
                }
                break;
            case 2:
            case 8:
                if (GameEngine.grid.dirty) {
                    if (rowPart == 0) {
                        // Moves to the first cell of the second group, rowStart + 3.
                        GameEngine.cursor = rowStart + 2 + 1;
                        GameEngine.playSound(-1, false);
                        GameEngine.needsRedraw = true;
                    }
                } else if (GameEngine.cursor % 5 < 4 && GameEngine.cursor < GameEngine.itemCount - 1) {
                    ++GameEngine.cursor;
                    GameEngine.scrollY += GameEngine.grid.cellHeight;
                    GameEngine.grid.handleDrag(5, GameEngine.cursor, true);
                    GameEngine.playSound(-1, false);
                }
                break;
            case 3:
            case 12:
                previousCursor = GameEngine.cursor;
                if (GameEngine.grid.dirty) {
                    // Stepping left off the start of a row's first group lands three cells back,
                    // in the previous row's second group. From the start of the second group the
                    // cursor moves back by columns - 1: with columns = 6 and cursor = 9 it lands
                    // on 4.
                    if (GameEngine.cursor == rowStart && rowPart == 0) {
                        GameEngine.cursor -= 3;
                        if (GameEngine.cursor >= 0) {
                            GameEngine.playSound(-1, false);
                        }
                        GameEngine.needsRedraw = true;
                        ListView.scrolling = true;
                    } else if (GameEngine.cursor - 3 == rowStart && rowPart == 1) {
                        GameEngine.cursor -= GameEngine.grid.columns - 1;
                        if (GameEngine.cursor >= 0) {
                            GameEngine.playSound(-1, false);
                        }
                        GameEngine.needsRedraw = true;
                        ListView.scrolling = true;
                    } else {
                        --GameEngine.cursor;
                        GameEngine.playSound(-1, false);
                        GameEngine.needsRedraw = true;
                        ListView.scrolling = false;
                    }
                    // A move that would leave the list plays no sound but still redraws and sets
                    // scrolling. The cursor then returns to where it was.
                    if (GameEngine.cursor < 0) {
                        GameEngine.cursor = previousCursor;
                    }
                } else {
                    // In the first column the cursor stays put, but handleDrag and the sound still
                    // run.
                    if (GameEngine.cursor >= 5) {
                        GameEngine.cursor -= 5;
                    }
                    GameEngine.grid.handleDrag(5, GameEngine.cursor, false);
                    GameEngine.playSound(-1, false);
                }
                break;
            case 4:
            case 10:
                previousCursor = GameEngine.cursor;
                if (GameEngine.grid.dirty) {
                    // This mirrors the left move. The last cell of the first group jumps three
                    // ahead, and the first cell of the second group jumps columns - 1 ahead.
                    if (GameEngine.cursor - 2 == rowStart && rowPart == 0) {
                        GameEngine.cursor += 3;
                        if (GameEngine.cursor < GameEngine.itemCount) {
                            GameEngine.playSound(-1, false);
                        }
                        GameEngine.needsRedraw = true;
                        ListView.scrolling = true;
                    } else if (GameEngine.cursor - (GameEngine.grid.columns - 1) == rowStart && rowPart == 1) {
                        GameEngine.cursor += GameEngine.grid.columns - 1;
                        if (GameEngine.cursor < GameEngine.itemCount) {
                            GameEngine.playSound(-1, false);
                        }
                        GameEngine.needsRedraw = true;
                        ListView.scrolling = true;
                    } else {
                        ++GameEngine.cursor;
                        GameEngine.playSound(-1, false);
                        GameEngine.needsRedraw = true;
                        ListView.scrolling = false;
                    }
                    // This is the same restore as the left move, bounded by itemCount instead of
                    // 0.
                    if (GameEngine.cursor >= GameEngine.itemCount) {
                        GameEngine.cursor = previousCursor;
                    }
                } else {
                    // The cursor only moves when a full column of five remains to the right.
                    if (GameEngine.cursor < GameEngine.itemCount - 5) {
                        GameEngine.cursor += 5;
                    }
                    GameEngine.grid.handleDrag(5, GameEngine.cursor, false);
                    GameEngine.playSound(-1, false);
                }
                break;
            case 17:
                GameEngine.needsRedraw = true;
                GameEngine.playSound(-1, false);
                GameEngine.confirmPressed = true;
                break;
            default:
                break;
        }

        // Mirrors whether the grid is still open after this input; the branches that close the
        // grid turn the flag off.
        SoundRegistry.setCellFlag(71, 17, GameEngine.gridActive);
    }

    /**
     * In every set of the category, marks each entry equal to targetId. Set entries start at index
     * 5 and map to collections index j - 5. Entries already at 1 are skipped, so bumpCounterC and
     * revealCell run once per newly marked entry. An id that appears in several sets marks each of
     * them.
     */
    static void revealTiles(int categoryIndex, int targetId) {
        switch (categoryIndex) {
            case 0:
                for (int i = 0; i < GameEngine.rowSets.length; i++) {
                    for (int j = 5; j < GameEngine.rowSets[i].length; j++) {
                        if (GameEngine.rowSets[i][j] == targetId && GameEngine.collections[0][i][j - 5] == 0) {
                            GameEngine.collections[0][i][j - 5] = 1;
                            bumpCounterC();
                            revealCell(0, i);
                        }
                    }
                }
                return;
            case 1:
                for (int i = 0; i < GameEngine.itemSets.length; i++) {
                    for (int j = 5; j < GameEngine.itemSets[i].length; j++) {
                        if (GameEngine.itemSets[i][j] == targetId && GameEngine.collections[1][i][j - 5] == 0) {
                            GameEngine.collections[1][i][j - 5] = 1;
                            bumpCounterC();
                            revealCell(1, i);
                        }
                    }
                }
                return;
            case 2:
                for (int i = 0; i < GameEngine.slotSets.length; i++) {
                    for (int j = 5; j < GameEngine.slotSets[i].length; j++) {
                        if (GameEngine.slotSets[i][j] == targetId && GameEngine.collections[2][i][j - 5] == 0) {
                            GameEngine.collections[2][i][j - 5] = 1;
                            bumpCounterC();
                            revealCell(2, i);
                        }
                    }
                }
                return;
            case 3:
                for (int i = 0; i < GameEngine.skillSets.length; i++) {
                    for (int j = 5; j < GameEngine.skillSets[i].length; j++) {
                        if (GameEngine.skillSets[i][j] == targetId && GameEngine.collections[3][i][j - 5] == 0) {
                            GameEngine.collections[3][i][j - 5] = 1;
                            bumpCounterC();
                            revealCell(3, i);
                        }
                    }
                }
                return;
            case 4:
                for (int i = 0; i < GameEngine.toolSets.length; i++) {
                    for (int j = 5; j < GameEngine.toolSets[i].length; j++) {
                        if (GameEngine.toolSets[i][j] == targetId && GameEngine.collections[4][i][j - 5] == 0) {
                            GameEngine.collections[4][i][j - 5] = 1;
                            bumpCounterC();
                            revealCell(4, i);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a type-13 unit record and attaches it under the current slot of resultTree.
     */
    static TreeNode createUnitNode(int nodeType, int unitId, int entityId, int hp, int maxHP, int atkBase, int atkBonus, int atkConverted, int defBonus, int defBase) {
        TreeNode unitMember = new TreeNode();
        unitMember.type = 13;
        unitMember.values = new int[11];
        // The id is one past the largest type-13 value found in saveTree, not in resultTree, where
        // the node is attached.
        unitMember.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 13) + 1;
        unitMember.values[1] = nodeType;
        unitMember.values[2] = unitId;
        unitMember.values[3] = entityId;
        unitMember.values[4] = hp;
        unitMember.values[5] = maxHP;
        unitMember.values[6] = atkBase;
        unitMember.values[7] = atkBonus;
        // Slot order differs from parameter order: defBonus and defBase take slots 8 and 9, and
        // atkConverted goes last at slot 10.
        unitMember.values[8] = defBonus;
        unitMember.values[9] = defBase;
        unitMember.values[10] = atkConverted;

        getCurrentPlayerNode().addChild(unitMember);
        bumpStateCounter();

        return unitMember;
    }

    static void decrementCount(int categoryIndex, int targetId) {
        // Only plain counts below 1000 are lowered. Owned values are left as they are.
        if (GameEngine.inventory[categoryIndex][targetId] < 1000) {
            --GameEngine.inventory[categoryIndex][targetId];
            incrementCounter();
        }
    }

    /**
     * Only the current row is scanned. lastRow equals the starting row, so the loop runs once.
     */
    static void handleSelection() {
        GameEngine.openScreen(47, true, false, 0);
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        for (int row = lastRow = GameEngine.currentRow; row <= lastRow; ++row) {
            TreeNode rowNode;
            if ((rowNode = root.children[row]).values[1] == 1) {
                TreeNode cells = rowNode.children[0];

                for (int column = 0; column < cells.childCount; ++column) {
                    TreeNode cell = cells.children[column];

                    for (int k = 0; k < cell.childCount; ++k) {
                        if (cell.children[k].type == 5 && cell.children[k].values[1] == 1) {
                            int[] position = GameEngine.cellPosition(row, column, 0, null);
                            int hit = -1;
                            if (GameEngine.pointerDown && (GameEngine.pointerEvent == 11 || GameEngine.pointerEvent == 5) && hitTest(GameEngine.pointerX, GameEngine.pointerY, GameEngine.petHitBox, position[0] - GameEngine.cameraX, position[1] - GameEngine.cameraY)) {
                                // Consuming the event keeps later slots in the same loop from
                                // matching the same press.
                                GameEngine.pointerEvent = -1;
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.currentRow = row;
                                GameEngine.currentColumn = column;
                                ScreenManager.triggerMatching(30, row, column, -1);
                                // selectedItem is kept in a local because finishTurn sets it to -1
                                // at the end.
                                int item = GameEngine.selectedItem;
                                GameEngine.gridActive = false;
                                incrementAndAction(3, item);
                                // findChildNode returns the cell's last type-5 child. That child's
                                // first child is the unit record, whose values[2] indexes units.
                                TreeNode unit = findChildNode(GameEngine.currentRow, GameEngine.currentColumn, 0).children[0];
                                Entity.spawnPet(unit.values[2], unit.values[1], item, 0, GameEngine.currentRow, GameEngine.currentColumn);
                                GameEngine.playSound(11, false);
                                int[] unitPosition = new int[2];
                                unitPosition[0] = GameEngine.units[unit.values[2]].posX;
                                unitPosition[1] = GameEngine.units[unit.values[2]].posY;
                                updateCameraFocus();
                                checkAchievement(5, 0);
                                ScreenManager.triggerMatching(38, 3, getEntryField(3, item, 15), -1);
                                finishTurn();
                            }
                        }
                    }
                }
            }
        }
    }

    static void registerPrimaryKeys() {
        GameEngine.bindKey(false, 50, 8);
        GameEngine.bindKey(false, 52, 10);
        GameEngine.bindKey(false, 53, 11);
        GameEngine.bindKey(false, 54, 12);
        GameEngine.bindKey(false, 56, 14);
    }

    /**
     * Appends at eventQueueSize, and popQueue takes entries from the front. saveAchievements
     * writes both the queue and its size.
     */
    private static void recordEvent(int eventId) {
        GameEngine.eventQueue[GameEngine.eventQueueSize] = eventId;
        ++GameEngine.eventQueueSize;
    }

    static void drawSprite(int row, int column, TreeNode node, boolean preview) {
        int slotType = node.values[1];
        short sprite = GameEngine.slotTypes[slotType][1];
        short frame = GameEngine.slotTypes[slotType][2];
        int[] position = GameEngine.cellPosition(row, column, 2, null);
        // The preview is drawn 18 higher when the slot's parent is a type-6 node.
        if (preview) {
            AnimationCursor.drawPreview(GameEngine.sprites[sprite], frame, position[0] - GameEngine.layout[0][6],
                    node.parent.type == 6 ? position[1] - GameEngine.layout[0][7] - 18 : position[1] - GameEngine.layout[0][7]);
        } else {
            // The clip is narrowed for the sprite and then widened to the full view by
            // drawOverlay, so later draws are not cut off.
            clipToView();
            GameEngine.sprites[sprite].draw(GameEngine.graphics, frame, position[0] - GameEngine.cameraX, position[1] - GameEngine.cameraY, 0, 0, 0);
            drawOverlay();
        }
    }

    /**
     * A type-3 node with values[1] = 0 is an empty row, which processEntry and enterScene look
     * for.
     */
    static TreeNode addEmptyChild(TreeNode parent) {
        TreeNode child;
        (child = new TreeNode()).type = 3;
        child.values = new int[2];
        child.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 3) + 1;
        child.values[1] = 0;
        parent.addChild(child);
        return child;
    }

    /**
     * When every slot is taken, index 0 is overwritten and the unit that was there is dropped.
     */
    static int allocateSlot(final int initialState, final int mode) {
        int slotIndex = -1;

        // Find first free (null) slot
        for (int i = 0; i < GameEngine.units.length; ++i) {
            if (GameEngine.units[i] == null && slotIndex == -1) {
                slotIndex = i;
            }
        }

        // Without a free slot this takes the first index
        for (int i = 0; i < GameEngine.units.length; ++i) {
            if (slotIndex == -1) {
                slotIndex = i;
                break;
            }
        }

        // If we found a slot, create and initialize the entity
        if (slotIndex != -1) {
            // resetState and then initState run after createUnit on every path.
            GameEngine.units[slotIndex] = GameEngine.createUnit(initialState, 0, false);
            GameEngine.units[slotIndex].resetState();
            GameEngine.units[slotIndex].initState();
            return slotIndex;
        }

        // Otherwise look for a slot with flag 0x400 set and replace it.
        for (int i = 0; i < GameEngine.units.length; ++i) {
            if ((GameEngine.units[i].flags & 1024) != 0) {
                GameEngine.units[i] = GameEngine.createUnit(initialState, 0, false);
                GameEngine.units[i].resetState();
                GameEngine.units[i].initState();
                return i;
            }
        }

        // No suitable slot found
        return -1;
    }

    public static void restoreState() {
        GameEngine.freeCamera = GameEngine.savedFreeCamera;
        GameEngine.cameraTargetY = GameEngine.savedCameraTargetY;
        // cameraX is restored only in battleMode 1. In other modes the camera keeps its current X.
        if (GameEngine.battleMode == 1) {
            GameEngine.cameraX = GameEngine.savedCameraX;
        }
        GameEngine.pointerX = GameEngine.savedPointerX;
        GameEngine.pointerY = GameEngine.savedPointerY;
        ScreenManager.resetSession();
        ScreenManager.requestScreen(1);
    }

    static void enterScene(int targetScreen, int candidateIndex) {
        // The free-camera state is saved before it is cleared, and cases 2 to 5 read
        // savedFreeCamera to learn it. When this block is skipped, savedFreeCamera keeps whatever
        // it held before.
        if (GameEngine.freeCamera && !GameEngine.screenOpen[37]) {
            GameEngine.focusRow(GameEngine.currentRow);
            GameEngine.savedFreeCamera = GameEngine.freeCamera;
            GameEngine.freeCamera = false;
            // Frames the row 64 above its top: row 2 gives 200 + 320 - 64 = 456.
            GameEngine.cameraTargetY = getRowY(GameEngine.currentRow) - 64;
        }
        GameEngine.sceneBusy = true;
        SoundRegistry.setCellEnabled(3, 0, false);
        SoundRegistry.setCellEnabled(3, 1, false);
        SoundRegistry.setActive(3, 3, false);
        SoundRegistry.setCellFlag(3, 4, false);
        PetGameScreens.updateSprites();

        GameEngine.sceneMode = targetScreen;
        SoundRegistry.setCellEnabled(29, 0, false);

        switch (targetScreen) {
            case 1:
                SoundRegistry.setCellEnabled(4, 7, false);
                GameEngine.sceneIndex = 0;
                GameEngine.addingRow = true;

                TreeNode root = getRootNode();
                int[] coords = new int[2];

                // first empty row
                for (int i = 0; i < root.childCount; ++i) {
                    // If no empty row exists, coords stays at 0,0.
                    if (root.children[i].type == 3 && root.children[i].values[1] == 0) {
                        coords[0] = getRowY(i);
                        coords[1] = 117;
                        break;
                    }
                }

                int[] coords2 = coords;

                GameEngine.pointerX = coords[0] - GameEngine.cameraX;
                GameEngine.pointerY = coords2[1] - GameEngine.cameraX + 80;
                // rowCount is the index the new row will take.
                GameEngine.focusRow(GameEngine.rowCount);
                GameEngine.pendingCells = new int[]{0};
                break;

            case 2:
                // dialogPending is set unless the camera was fixed and actionCode is an action
                // code.
                if (!GameEngine.savedFreeCamera) {
                    if (!PetGameScreens.isActionCode(GameEngine.actionCode)) {
                        GameEngine.dialogPending = true;
                    }
                } else {
                    GameEngine.dialogPending = true;
                }
                GameEngine.sceneIndex = 1;
                if (ScreenManager.isActive()) {
                    SoundRegistry.setCellEnabled(4, 7, true);
                }
                GameEngine.showMessage(GameEngine.text(724));
                break;

            case 3:
                if (!GameEngine.savedFreeCamera) {
                    if (!PetGameScreens.isActionCode(GameEngine.actionCode)) {
                        GameEngine.dialogPending = true;
                    }
                } else {
                    GameEngine.dialogPending = true;
                }
                GameEngine.sceneIndex = 2;
                SoundRegistry.setCellEnabled(4, 7, true);
                break;

            case 4:
                if (!GameEngine.savedFreeCamera) {
                    if (!PetGameScreens.isActionCode(GameEngine.actionCode)) {
                        GameEngine.dialogPending = true;
                    }
                } else {
                    GameEngine.dialogPending = true;
                }
                GameEngine.sceneIndex = 3;
                SoundRegistry.setCellEnabled(4, 7, true);
                break;

            case 5:
                if (!GameEngine.savedFreeCamera) {
                    if (!PetGameScreens.isActionCode(GameEngine.actionCode)) {
                        GameEngine.dialogPending = true;
                    }
                } else {
                    GameEngine.dialogPending = true;
                }
                GameEngine.sceneIndex = 4;
                SoundRegistry.setCellEnabled(4, 7, true);
                break;

            default:
                break;
        }

        ScreenManager.triggerMatching(43, -1, -1, -1);
        GameEngine.selectedItem = candidateIndex;

        SoundRegistry.markDirty();
        ScreenManager.refreshIfNeeded();

        // finishTurn shows these cells again, according to ScreenManager.isActive().
        SoundRegistry.setCellVisible(4, 1, false);
        SoundRegistry.setCellVisible(4, 0, false);
    }

    static void cancelSelection() {
        // Scene modes 2, 4 and 5 target column 1 on layer 0. Mode 3 uses layer 1 raised by a fixed
        // 20, and falls back to column 0 when column 1 is locked.
        if (GameEngine.sceneMode == 2 || GameEngine.sceneMode == 4 || GameEngine.sceneMode == 5) {
            GameEngine.focusType = 0;
            GameEngine.focusColumn = 1;
            int[] position = GameEngine.cellPosition(GameEngine.currentRow, GameEngine.focusColumn, 0, null);
            GameEngine.pointerX = position[0] - GameEngine.cameraX;
            GameEngine.pointerY = position[1] - GameEngine.cameraY - GameEngine.focusOffsetY;
            GameEngine.lastPointerX = GameEngine.pointerX;
            GameEngine.lastPointerY = GameEngine.pointerY;

        } else if (GameEngine.sceneMode == 3) {
            GameEngine.focusType = 0;
            if (!isLocked(GameEngine.currentRow, 1)) {
                GameEngine.focusColumn = 1;
            } else {
                GameEngine.focusColumn = 0;
            }
            int[] position = GameEngine.cellPosition(GameEngine.currentRow, GameEngine.focusColumn, 1, null);
            GameEngine.pointerX = position[0] - GameEngine.cameraX;
            GameEngine.pointerY = position[1] - GameEngine.cameraY - 20;
            GameEngine.lastPointerX = GameEngine.pointerX;
            GameEngine.lastPointerY = GameEngine.pointerY;
        } else if (GameEngine.gameState == 1 && GameEngine.screenOpen[47] || GameEngine.screenId == 26 || GameEngine.screenId == 27) {
            GameEngine.pointerX = GameEngine.screenWidth / 2;
            GameEngine.pointerY = GameEngine.screenHeight / 2;
            GameEngine.lastPointerX = GameEngine.pointerX;
            GameEngine.lastPointerY = GameEngine.pointerY;
        }

        // This runs on every path, so even when no branch is taken currentColumn still takes
        // focusColumn.
        GameEngine.currentColumn = GameEngine.focusColumn;
    }

    /**
     * Counts table entries whose field 6 equals categoryIndex. An unknown actionIndex gives 0.
     */
    static int categoryOf(final int actionIndex, final int categoryIndex) {
        int count = 0;

        switch (actionIndex) {
            case 0:
                for (int k = 0; k < GameEngine.rowTypes.length; ++k) {
                    if (getEntryField(0, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            case 1:
                for (int k = 0; k < GameEngine.itemTypes.length; ++k) {
                    if (getEntryField(1, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            case 2:
                for (int k = 0; k < GameEngine.slotTypes.length; ++k) {
                    if (getEntryField(2, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            case 3:
                for (int k = 0; k < GameEngine.skillTypes.length; ++k) {
                    if (getEntryField(3, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            case 4:
                for (int k = 0; k < GameEngine.toolTypes.length; ++k) {
                    if (getEntryField(4, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            default:
                break;
        }

        return count;
    }

    /**
     * Reads the layout written by savePetStorage. Without a record, or while ScreenManager is
     * inactive, storage starts at all zeros.
     */
    static void loadStorage() {
        String key = new StringBuffer().append("PETSTORAGE").append(GameEngine.saveTree.values[1]).toString();

        byte[] data = null;
        if (ScreenManager.isActive()) data = GameEngine.loadRecord(key);

        int i = 4;
        if (data != null && ScreenManager.isActive()) {
            GameEngine.storage = new short[GameEngine.readShort(data, i)][];

            for (int category = 0; category < GameEngine.storage.length; ++category) {
                i += 2;
                GameEngine.storage[category] = new short[GameEngine.readShort(data, i)];

                for (int item = 0; item < GameEngine.storage[category].length; ++item) {
                    i += 2;
                    GameEngine.storage[category][item] = GameEngine.readShort(data, i);
                }
            }
        } else {
            allocateStorage();
        }
    }

    static boolean isFlagSet(int flagIndex) {
        // Indexes above 31 wrap the same way: 1 << 32 is 1.
        return (GameEngine.achievementMask & 1 << flagIndex) != 0;
    }

    /**
     * Each case sets its flag once its threshold is met. Counters stop at their threshold, so
     * cases 2, 3 and 5 to 8 can test with ==. Case 0 adds count, which may jump past the
     * threshold, so it tests with >=.
     */
    static void checkAchievement(int achievement, int count) {
        switch (achievement) {
            case 0:
                if (GameEngine.collectedTotal < GameEngine.tuning[17][0]) {
                    GameEngine.collectedTotal += count;
                    if (GameEngine.collectedTotal >= GameEngine.tuning[17][0]) {
                        setFlag(0);
                        GameEngine.lastAchievement = 0;
                    }
                }
                break;

            case 1:
                // Only this call's count is compared. Nothing accumulates between calls.
                if (count > GameEngine.tuning[18][0]) {
                    setFlag(1);
                    GameEngine.lastAchievement = 1;
                }
                break;

            case 2:
                if (GameEngine.chestCount < GameEngine.tuning[19][0]) {
                    ++GameEngine.chestCount;
                    if (GameEngine.chestCount == GameEngine.tuning[19][0]) {
                        setFlag(2);
                        GameEngine.lastAchievement = 2;
                    }
                }
                break;

            case 3:
                if (GameEngine.skillCount < GameEngine.tuning[20][0]) {
                    ++GameEngine.skillCount;
                    if (GameEngine.skillCount == GameEngine.tuning[20][0]) {
                        setFlag(3);
                        GameEngine.lastAchievement = 3;
                    }
                }
                break;

            case 4:
                boolean allCategoriesFull = true;
                for (int j = 0; j < GameEngine.rowTypes.length; ++j) {
                    if (!isMaxed(0, j)) {
                        allCategoriesFull = false;
                        break;
                    }
                }
                if (allCategoriesFull) {
                    setFlag(4);
                    GameEngine.lastAchievement = 4;
                }
                break;

            case 5:
                if (GameEngine.turnCount < GameEngine.tuning[21][0]) {
                    ++GameEngine.turnCount;
                    if (GameEngine.turnCount == GameEngine.tuning[21][0]) {
                        setFlag(5);
                        GameEngine.lastAchievement = 5;
                    }
                }
                break;

            case 6:
                if (GameEngine.eventCount < GameEngine.tuning[22][0]) {
                    ++GameEngine.eventCount;
                    if (GameEngine.eventCount == GameEngine.tuning[22][0]) {
                        setFlag(6);
                        GameEngine.lastAchievement = 6;
                    }
                }
                break;

            case 7:
                if (GameEngine.battleCount < GameEngine.tuning[23][0]) {
                    ++GameEngine.battleCount;
                    if (GameEngine.battleCount == GameEngine.tuning[23][0]) {
                        setFlag(7);
                        GameEngine.lastAchievement = 7;
                    }
                }
                break;

            case 8:
                if (GameEngine.repairCount < GameEngine.tuning[24][0]) {
                    ++GameEngine.repairCount;
                    if (GameEngine.repairCount == GameEngine.tuning[24][0]) {
                        setFlag(8);
                        GameEngine.lastAchievement = 8;
                    }
                }
                break;

            case 9:
                // The isFlagSet guard keeps lastAchievement from being set again on later calls.
                if (ScreenManager.readStat(2) >= GameEngine.tuning[25][0] && !isFlagSet(9)) {
                    setFlag(9);
                    GameEngine.lastAchievement = 9;
                }
                break;

            case 10:
                // At most one mark is set per call. count is matched against tuning rows 29 to 32
                // in turn.
                if (GameEngine.tuning[29][0] == count) {
                    GameEngine.firstMarked = 1;
                } else if (GameEngine.tuning[30][0] == count) {
                    GameEngine.secondMarked = 1;
                } else if (GameEngine.tuning[31][0] == count) {
                    GameEngine.thirdMarked = 1;
                } else if (GameEngine.tuning[32][0] == count) {
                    GameEngine.fourthMarked = 1;
                }

                // only the first two marks complete this one
                if (GameEngine.firstMarked == 1 && GameEngine.secondMarked == 1) {
                    setFlag(10);
                    GameEngine.lastAchievement = 10;
                }
                break;

            case 11:
                int allComplete = 1;

                // Category 0 is left out because revealCell never sets the completion byte for
                // category 0.
                for (int category = 1; category < GameEngine.collections.length; ++category) {
                    for (int set = 0; set < GameEngine.collections[category].length; ++set) {
                        // the last byte of a set marks it complete
                        byte[] matrix = GameEngine.collections[category][set];
                        byte lastByte = matrix[matrix.length - 1];
                        if (lastByte == 0) {
                            allComplete = 0;
                            // This leaves only the set loop. allComplete stays 0 while the
                            // remaining categories are scanned.
                            break;
                        }
                    }
                }

                if (allComplete != 0) {
                    setFlag(11);
                    GameEngine.lastAchievement = 11;
                }
                break;

            default:
                break;
        }

        // The version is bumped on every call, whether or not a flag changed.
        bumpVersion();
    }

    static void onItemUsed(int modeIndex, int itemIndex) {
        // Unlike incrementAndAction, the amount here is field 4 as it stands, without
        // categoryMultiplier.
        GameEngine.addResource(getEntryField(modeIndex, itemIndex, 5), getEntryField(modeIndex, itemIndex, 4), false);
        GameEngine.markUsed(modeIndex, itemIndex);
        revealTiles(modeIndex, itemIndex);
        ScreenManager.triggerMatching(17, modeIndex, itemIndex, -1);
        GameEngine.inventoryVersion++;
        bumpCounterD();
    }

    /**
     * Saves the whole resultTree under the fixed key "TreeRes", as header bytes followed by the
     * serialized tree. The key is the same for every slot.
     */
    public static boolean saveTreeRecord() {
        String key = "TreeRes";
        byte[] payloadA = GameEngine.headerBytes();
        byte[] payloadB = TreeNode.toBytes(GameEngine.resultTree);
        byte[] buffer = new byte[payloadA.length + payloadB.length];

        int position = 0;
        for (int i = 0; i < payloadA.length; ++i) {
            GameEngine.writeByte(buffer, position, payloadA[i]);
            position++;
        }

        for (int i = 0; i < payloadB.length; ++i) {
            GameEngine.writeByte(buffer, position, payloadB[i]);
            position++;
        }

        if (payloadB != null) {
            GameEngine.saveRecord(key, buffer);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The path runs from root child parentIndex to its row node and then to cell childIndex.
     * Returns the last child of the requested kind (0 gives type 5, 1 gives type 7, 2 gives type
     * 6, 4 gives type 11). Returns null when no such child exists or childType is 3 or any other
     * value.
     */
    static TreeNode findChildNode(final int parentIndex, final int childIndex, final int childType) {
        TreeNode result = null;

        TreeNode container = getRootNode().children[parentIndex].children[0].children[childIndex];

        switch (childType) {
            case 0:
                for (int i = 0; i < container.childCount; ++i) {
                    if (container.children[i].type == 5) {
                        result = container.children[i];
                    }
                }
                break;

            case 1:
                for (int i = 0; i < container.childCount; ++i) {
                    if (container.children[i].type == 7) {
                        result = container.children[i];
                    }
                }
                break;

            case 2:
                for (int i = 0; i < container.childCount; ++i) {
                    if (container.children[i].type == 6) {
                        result = container.children[i];
                    }
                }
                break;

            case 4:
                for (int i = 0; i < container.childCount; ++i) {
                    if (container.children[i].type == 11) {
                        result = container.children[i];
                    }
                }
                break;

            default:
                break;
        }

        return result;
    }

    public static void beginLevel(final int levelIndex, final int mode) {
        GameEngine.hudTimer = 0;
        GameEngine.levelIndex = levelIndex;
        GameEngine.battleMode = mode;
        GameEngine.openScreen(24, true, false, 0);
        ScreenManager.refreshIfNeeded();
        PetGameScreens.prepareLevel();
        SoundRegistry.setMode(1);
        ScreenManager.requestScreen(2);
    }

    /**
     * Undoes the state set by enterScene.
     */
    static void finishTurn() {
        SoundRegistry.setCellEnabled(29, 0, true);
        GameEngine.sceneBusy = false;
        if (!ScreenManager.isActive()) {
            GameEngine.localOnly = false;
            GameEngine.layoutDirty = true;
        }
        // The buttons come back only when screens 1 and 2 are both closed.
        if (!GameEngine.screenOpen[1] && !GameEngine.screenOpen[2]) {
            SoundRegistry.setCellEnabled(3, 0, true);
            SoundRegistry.setCellEnabled(3, 1, true);
            SoundRegistry.setCellFlag(3, 4, true);
        }
        SoundRegistry.setCellVisible(4, 1, ScreenManager.isActive());
        SoundRegistry.setCellVisible(4, 0, ScreenManager.isActive());
        GameEngine.sceneMode = 0;
        GameEngine.focusLayer = 0;
        GameEngine.focusOffsetY = 0;
        GameEngine.sceneIndex = -1;
        GameEngine.selectedItem = -1;
        GameEngine.editing = false;
        SoundRegistry.markDirty();
        SoundRegistry.setCellEnabled(4, 7, false);
        if (!GameEngine.screenOpen[2] && !GameEngine.screenOpen[1]) ScreenManager.resetSession();
        GameEngine.turnFinished = true;
        // A row added during the scene moves the pointer back onto the focused cell.
        if (GameEngine.addingRow) {
            GameEngine.addingRow = false;
            updateCameraFocus();
        }
        GameEngine.needsFullRedraw = true;
        GameEngine.needsRedraw = true;
    }

    static void loadDate() {
        String key = new StringBuffer().append("DATE").append(GameEngine.saveTree.values[1]).toString();

        byte[] data = null;
        if (ScreenManager.isActive()) data = GameEngine.loadRecord(key);

        if (data != null && ScreenManager.isActive()) {
            GameEngine.lastSaveTime = GameEngine.readLong(data);
        } else {
            stampTime();
        }
    }

    /**
     * Only a bit that was not already set is added to newAchievementMask and queued. Repeated
     * calls for one achievement therefore queue it once. flagIndex must lie between 0 and 31,
     * because Java shifts an int by the low five bits only, so 32 would set bit 0.
     */
    private static void setFlag(int flagIndex) {
        int oldMask = GameEngine.achievementMask;
        int bit = 1 << flagIndex;

        GameEngine.achievementMask |= bit;

        if (oldMask != GameEngine.achievementMask) {
            GameEngine.newAchievementMask |= bit;
            GameEngine.flagQueue[GameEngine.flagQueueSize] = flagIndex;
            GameEngine.flagQueueSize++;
        }
    }

    /**
     * Turns unit progress bits and counters into entries in eventQueue. While ScreenManager is
     * inactive nothing happens, and neither version counter is bumped.
     */
    static void checkTrigger(final int selectionType, final int candidateIndex) {
        if (!ScreenManager.isActive()) return;
        switch (selectionType) {
            case 0:
                // Fires once every occupied slot in a fully occupied row has bit 0 set on its
                // unit. It then clears that bit on all of them, so the next event needs every unit
                // to set it again.
                if (isFullyExplored(candidateIndex)) {
                    TreeNode treeNode = getRootNode().children[candidateIndex].children[0];
                    boolean allCharted = true;

                    for (int i = 0; i < treeNode.childCount; ++i) {
                        TreeNode gridNode = findChildNode(candidateIndex, i, 0);
                        if (gridNode.values[1] != 1) continue;
                        if (((gridNode.children[0].values[9] & 1) != 0)) {
                            continue;
                        }
                        allCharted = false;
                        break;
                    }

                    if (allCharted) {
                        recordEvent(selectionType);

                        TreeNode checkNode = getRootNode().children[candidateIndex].children[0];

                        for (int i = 0; i < checkNode.childCount; ++i) {
                            TreeNode gridNode = findChildNode(candidateIndex, i, 0);
                            if (gridNode.values[1] != 1) continue;
                            gridNode.children[0].values[9] &= ~1;
                        }
                    }
                }
                break;
            case 1:
                TreeNode unitNode = findChildNode(GameEngine.currentRow, GameEngine.currentColumn, 0).children[0];
                // candidateIndex is ORed in as a bit mask. Bits 16, 32 and 64 may arrive in
                // separate calls. The event fires on the call that completes all three, and that
                // call then clears them.
                unitNode.values[9] |= candidateIndex;

                if ((unitNode.values[9] & 16) != 0 &&
                        (unitNode.values[9] & 32) != 0 &&
                        (unitNode.values[9] & 64) != 0) {
                    recordEvent(selectionType);
                    unitNode.values[9] &= ~16;
                    unitNode.values[9] &= ~32;
                    unitNode.values[9] &= ~64;
                }
                break;
            case 2:
                // A recordBase of 0 means no base has been stored yet, so the first nonzero value
                // is only stored. After that, only a value above recordHigh raises recordHigh and
                // records the event. A candidate of 0 leaves the base unset.
                if (GameEngine.recordBase == 0) {
                    GameEngine.recordBase = candidateIndex;
                } else if (candidateIndex > GameEngine.recordHigh) {
                    GameEngine.recordHigh = candidateIndex;
                    recordEvent(selectionType);
                }
                break;
            case 3:
                TreeNode unitNode2 = findChildNode(GameEngine.currentRow, GameEngine.currentColumn, 0).children[0];
                // This works like case 1, with bits 2, 4 and 8.
                unitNode2.values[9] |= candidateIndex;

                if ((unitNode2.values[9] & 2) != 0 &&
                        (unitNode2.values[9] & 4) != 0 &&
                        (unitNode2.values[9] & 8) != 0) {
                    recordEvent(selectionType);
                    unitNode2.values[9] &= ~2;
                    unitNode2.values[9] &= ~4;
                    unitNode2.values[9] &= ~8;
                }
                break;
            case 4:
                // Unlike case 2, the base itself is raised here, so each new maximum records one
                // event.
                if (GameEngine.recordBase == 0) {
                    GameEngine.recordBase = candidateIndex;
                } else if (candidateIndex > GameEngine.recordBase) {
                    GameEngine.recordBase = candidateIndex;
                    recordEvent(selectionType);
                }
                break;
            case 5:
                if (isFullyExplored(candidateIndex)) {
                    recordEvent(selectionType);
                }
                break;
            case 6:
                if (isFullyExplored(candidateIndex)) {
                    final int rowIndex = candidateIndex;
                    TreeNode treeNode = getRootNode().children[rowIndex].children[0];
                    boolean executionConditionMet = true;
                    int matchedCategoryIndex = -1;
                    // Each occupied slot's unit values[6] is compared with entries 5 to 8 of every
                    // itemSets entry. A unit that matches no set does not fail the check. Only two
                    // units that match different sets do.
                    for (int i = 0; i < treeNode.childCount; ++i) {
                        final TreeNode gridNode = findChildNode(rowIndex, i, 0);
                        if (gridNode.values[1] == 1) {
                            final TreeNode checkNode = gridNode.children[0];
                            int categoryIndex = 0;
                            while (categoryIndex < GameEngine.itemSets.length) {
                                final int required = checkNode.values[6];
                                if (required == GameEngine.itemSets[categoryIndex][5]
                                        || required == GameEngine.itemSets[categoryIndex][6]
                                        || required == GameEngine.itemSets[categoryIndex][7]
                                        || required == GameEngine.itemSets[categoryIndex][8]) {

                                    // every unit must come from the same set
                                    if (matchedCategoryIndex != -1 && categoryIndex != matchedCategoryIndex) {
                                        executionConditionMet = false;
                                        // This break leaves only the while loop. The test after
                                        // the loop then ends the scan of the row.
                                        break;
                                    }
                                    matchedCategoryIndex = categoryIndex;
                                    break;
                                }
                                ++categoryIndex;
                            }

                            if (!executionConditionMet) {
                                break;
                            }
                        }
                    }

                    if (executionConditionMet) {
                        recordEvent(selectionType);
                    }
                }
                break;
            default:
                break;
        }

        bumpVersion();
        bumpStateCounter();
    }

    public static boolean saveTimestampRecord() {
        // The tree record uses the fixed key "Tree" and covers every slot. Only the DATE record is
        // kept per slot.
        String key = "Tree";
        String dateKey = new StringBuffer().append("DATE").append(GameEngine.saveTree.values[1]).toString();
        byte[] treeBytes = GameEngine.headerBytes();
        // The buffer holds four header bytes plus an 8-byte long.
        byte[] dateBytes = new byte[12];

        int position = 0;
        for (int i = 0; i < treeBytes.length; ++i) {
            GameEngine.writeByte(dateBytes, position, treeBytes[i]);
            position++;
        }

        // lastSaveTime is refreshed here, and updateTimers measures elapsed time from this value.
        GameEngine.lastSaveTime = new Date().getTime();
        GameEngine.writeLong(dateBytes, position, GameEngine.lastSaveTime);
        GameEngine.saveRecord(dateKey, dateBytes);

        byte[] payloadA = GameEngine.headerBytes();
        byte[] payloadB = TreeNode.toBytes(GameEngine.saveTree);
        byte[] buffer = new byte[payloadA.length + payloadB.length];

        position = 0;
        for (int i = 0; i < payloadA.length; ++i) {
            GameEngine.writeByte(buffer, position, payloadA[i]);
            position++;
        }

        for (int i = 0; i < payloadB.length; ++i) {
            GameEngine.writeByte(buffer, position, payloadB[i]);
            position++;
        }

        if (payloadB != null) {
            GameEngine.saveRecord(key, buffer);
            return true;
        } else {
            return false;
        }
    }

    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return i;
            }
        }

        return -1;
    }

    static void refreshSelection() {
        GameEngine.openScreen(47, true, false, 0);
        SoundRegistry.setCellEnabled(3, 1, false);
        SoundRegistry.setCellEnabled(3, 0, false);
        SoundRegistry.setCellFlag(3, 4, false);
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        for (int i = lastRow = GameEngine.currentRow; i <= lastRow; ++i) {
            TreeNode node;
            if ((node = root.children[i]).values[1] == 1) {
                TreeNode nodeList = node.children[0];
                for (int j = 0; j < nodeList.childCount; ++j) {
                    TreeNode list = nodeList.children[j];

                    for (int k = 0; k < list.childCount; ++k) {
                        if (list.children[k].type == 5) {
                            // Occupied slots shift the hit box 5 to the right.
                            int offset = 0;
                            if (list.children[k].values[1] == 1) {
                                offset = 5;
                            }
                            int[] position = GameEngine.cellPosition(i, j, 0, null);
                            int hit = -1;
                            // This handler leaves pointerEvent as it is, so the same press stays
                            // visible to the other slots in the loop.
                            if (GameEngine.pointerDown && (GameEngine.pointerEvent == 11 || GameEngine.pointerEvent == 5)
                                    && hitTest(GameEngine.pointerX, GameEngine.pointerY, GameEngine.slotHitBox, position[0] - GameEngine.cameraX + offset, position[1] - GameEngine.cameraY)) {
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.currentRow = i;
                                GameEngine.currentColumn = j;
                                // With a bound cell set, only that cell acts, and
                                // setSelectionBounds(-1, -1) removes the restriction. currentRow
                                // and currentColumn change even when the bound rejects the tap.
                                if (GameEngine.boundRow >= 0 && GameEngine.boundColumn >= 0) {
                                    if (GameEngine.boundRow == i && GameEngine.boundColumn == j) {
                                        ScreenManager.triggerMatching(30, i, j, -1);
                                        if (list.children[k].values[1] == 0) {
                                            PetGameScreens.closeCurrentScene();
                                            GameEngine.beginPlace();
                                        } else {
                                            TreeNode slot = findChildNode(GameEngine.currentRow, GameEngine.currentColumn, 0);
                                            // params[43] of 0 lets the use go ahead. Any other
                                            // value shows the dialog instead.
                                            if (GameEngine.units[slot.children[0].values[2]].params[43] == 0) {
                                                GameEngine.showNotice(GameEngine.text(725));
                                                GameEngine.beginUse();
                                                PetGameScreens.closeCurrentScene();
                                            } else {
                                                GameEngine.showDialog(0, GameEngine.text(126), -1, null);
                                            }
                                        }
                                    }
                                } else {
                                    ScreenManager.triggerMatching(30, i, j, -1);
                                    if (list.children[k].values[1] == 0) {
                                        PetGameScreens.closeCurrentScene();
                                        GameEngine.beginPlace();
                                    } else {
                                        TreeNode slot = findChildNode(GameEngine.currentRow, GameEngine.currentColumn, 0);
                                        if (GameEngine.units[slot.children[0].values[2]].params[43] == 0) {
                                            GameEngine.showNotice(GameEngine.text(725));
                                            GameEngine.beginUse();
                                            PetGameScreens.closeCurrentScene();
                                        } else {
                                            GameEngine.showDialog(0, GameEngine.text(126), -1, null);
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

    /**
     * Entries whose field 6 is 1 start at 1000, the owned marker, and all others start at 0. There
     * are six categories, indexed as getEntryField uses them, with 5 holding effectTypes.
     */
    static void initCounters() {
        GameEngine.inventory = new short[6][];
        GameEngine.inventory[0] = new short[GameEngine.rowTypes.length];

        short index;
        for (index = 0; index < GameEngine.rowTypes.length; ++index) {
            if ((getEntryField(0, index, 6)) == 1) {
                GameEngine.inventory[0][index] = 1000;
            } else {
                GameEngine.inventory[0][index] = 0;
            }
        }

        GameEngine.inventory[3] = new short[GameEngine.skillTypes.length];

        for (index = 0; index < GameEngine.skillTypes.length; ++index) {
            if ((getEntryField(3, index, 6)) == 1) {
                GameEngine.inventory[3][index] = 1000;
            } else {
                GameEngine.inventory[3][index] = 0;
            }
        }

        GameEngine.inventory[4] = new short[GameEngine.toolTypes.length];

        for (index = 0; index < GameEngine.toolTypes.length; ++index) {
            if ((getEntryField(4, index, 6)) == 1) {
                GameEngine.inventory[4][index] = 1000;
            } else {
                GameEngine.inventory[4][index] = 0;
            }
        }

        GameEngine.inventory[2] = new short[GameEngine.slotTypes.length];

        for (index = 0; index < GameEngine.slotTypes.length; ++index) {
            if ((getEntryField(2, index, 6)) == 1) {
                GameEngine.inventory[2][index] = 1000;
            } else {
                GameEngine.inventory[2][index] = 0;
            }
        }

        GameEngine.inventory[1] = new short[GameEngine.itemTypes.length];

        for (index = 0; index < GameEngine.itemTypes.length; ++index) {
            if ((getEntryField(1, index, 6)) == 1) {
                GameEngine.inventory[1][index] = 1000;
            } else {
                GameEngine.inventory[1][index] = 0;
            }
        }

        GameEngine.inventory[5] = new short[GameEngine.effectTypes.length];
        for (index = 0; index < GameEngine.effectTypes.length; ++index) {
            if ((getEntryField(5, index, 6)) == 1) {
                GameEngine.inventory[5][index] = 1000;
            } else {
                GameEngine.inventory[5][index] = 0;
            }
        }
    }

    /**
     * Layout: header, then a byte with the category count. Each category has a byte with its set
     * count, and each set has a byte with its length followed by its flag bytes. A (byte) cast
     * keeps only the low 8 bits, so counts and lengths must stay below 256 to be stored intact.
     */
    static void saveCollections() {
        String key = new StringBuffer().append("PETCOLLECTIONS").append(GameEngine.saveTree.values[1]).toString();
        byte[] header = GameEngine.headerBytes();
        int size = 1 + header.length;

        for (int category = 0; category < GameEngine.collections.length; ++category) {
            size += GameEngine.collections[category].length;

            for (int set = 0; set < GameEngine.collections[category].length; ++set) {
                size += GameEngine.collections[category][set].length;

                for (int k = 0; k < GameEngine.collections[category][set].length; ++k) {
                    ++size;
                }
            }
        }

        byte[] buffer = new byte[size];
        int position = 0;

        int i;
        for (i = 0; i < header.length; ++i) {
            GameEngine.writeByte(buffer, position, header[i]);
            ++position;
        }

        GameEngine.writeByte(buffer, position, (byte) GameEngine.collections.length);

        for (i = 0; i < GameEngine.collections.length; ++i) {
            ++position;
            GameEngine.writeByte(buffer, position, (byte) GameEngine.collections[i].length);

            for (int set = 0; set < GameEngine.collections[i].length; ++set) {
                ++position;
                GameEngine.writeByte(buffer, position, (byte) GameEngine.collections[i][set].length);

                for (int k = 0; k < GameEngine.collections[i][set].length; ++k) {
                    ++position;
                    GameEngine.writeByte(buffer, position, GameEngine.collections[i][set][k]);
                }
            }
        }

        GameEngine.saveRecord(key, buffer);
    }

    static void processUseAction() {
        GameEngine.openScreen(47, true, false, 0);
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        for (int i = lastRow = GameEngine.currentRow; i <= lastRow; ++i) {
            TreeNode node;
            if ((node = root.children[i]).values[1] == 1) {
                TreeNode nodeList = node.children[0];
                for (int j = 0; j < nodeList.childCount; ++j) {
                    TreeNode list = nodeList.children[j];
                    for (int k = 0; k < list.childCount; ++k) {
                        if (list.children[k].type == 5 && list.children[k].values[1] == 1) {
                            int[] position = GameEngine.cellPosition(i, j, 0, null);
                            int hit = -1;
                            if (GameEngine.pointerDown && (GameEngine.pointerEvent == 11 || GameEngine.pointerEvent == 5) && hitTest(GameEngine.pointerX, GameEngine.pointerY, GameEngine.useHitBox, position[0] - GameEngine.cameraX, position[1] - GameEngine.cameraY)) {
                                GameEngine.pointerEvent = -1;
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.currentRow = i;
                                GameEngine.currentColumn = j;
                                ScreenManager.triggerMatching(30, i, j, -1);
                                // A unit values[10] of -1 opens the use menu. Any other value asks
                                // for confirmation.
                                if (list.children[k].children[0].values[10] == -1) {
                                    PetGameScreens.showUseMenu();
                                } else {
                                    GameEngine.confirm(GameEngine.text(143), 40, GameEngine.text(135));
                                    GameEngine.playSound(19, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void drawSideSprite(int row, int column, TreeNode node, boolean preview) {
        int slotType = node.values[1];
        short sprite = GameEngine.slotTypes[slotType][1];
        short frame = GameEngine.slotTypes[slotType][2];
        int[] position = GameEngine.cellPosition(row, column, 1, null);
        if (preview) {
            AnimationCursor.drawPreview(GameEngine.sprites[sprite], frame, position[0] - GameEngine.layout[0][6],
                    node.parent.type == 7 ? position[1] - GameEngine.layout[0][7] - 18 : position[1] - GameEngine.layout[0][7]);
        } else {
            clipToView();
            GameEngine.sprites[sprite].draw(GameEngine.graphics, frame, position[0] - GameEngine.cameraX, position[1] - GameEngine.cameraY, 0, 0, 0);
            drawOverlay();
        }
    }

    public static void incrementCounter() {
        GameEngine.inventoryVersion++;
    }

    /**
     * Negative coordinates count as locked. Otherwise the cell is locked when its first child, the
     * type-5 slot, has no children.
     */
    static boolean isLocked(final int row, final int column) {
        if (row >= 0 && column >= 0) {
            boolean empty;
            if ((getRootNode().children[row].children[0].children[column].children[0].childCount) == 0) {
                empty = true;
            } else {
                empty = false;
            }

            return empty;
        } else {
            return true;
        }
    }

    static void registerSecondaryKeys() {
        GameEngine.bindKey(false, 50, 1);
        GameEngine.bindKey(false, 52, 3);
        GameEngine.bindKey(false, 53, 5);
        GameEngine.bindKey(false, 54, 4);
        GameEngine.bindKey(false, 56, 2);
    }

    /**
     * A focusColumn of -1, set when an empty row takes focus, is reset to column 1 on the focus
     * layer with focusOffsetY. Otherwise layer 0 is used without an offset. With no rows the
     * pointer goes to 0,0.
     */
    static void updateCameraFocus() {
        if (GameEngine.focusColumn >= 0) {
            GameEngine.focusType = 0;
            if (GameEngine.rowCount > 0) {
                int[] position = GameEngine.cellPosition(GameEngine.currentRow, GameEngine.focusColumn, 0, null);
                GameEngine.pointerX = position[0] - GameEngine.cameraX;
                GameEngine.pointerY = position[1] - GameEngine.cameraY;
            } else {
                GameEngine.pointerX = 0;
                GameEngine.pointerY = 0;
            }
        } else {
            GameEngine.focusType = 0;
            GameEngine.focusColumn = 1;
            if (GameEngine.cellPosition(GameEngine.currentRow, GameEngine.focusColumn, GameEngine.focusLayer, null) != null) {
                int[] position = GameEngine.cellPosition(GameEngine.currentRow, GameEngine.focusColumn, GameEngine.focusLayer, null);
                GameEngine.pointerX = position[0] - GameEngine.cameraX;
                GameEngine.pointerY = position[1] - GameEngine.cameraY - GameEngine.focusOffsetY;
            }
        }
    }

    static boolean tryConsume(int category, int index) {
        short[] entry = GameEngine.tableFor(category)[index];
        // The amount is field 4 times the category multiplier, spent from the resource named in
        // field 5.
        return GameEngine.spendResource(entry[5], entry[4] * GameEngine.categoryMultiplier(category), true);
    }

    public static void renderHud() {
        GameEngine.hudTimer = 10;
        int rewards = GameEngine.rewardBase + GameEngine.rewardBonus + GameEngine.rewardCombo + GameEngine.rewardStreak + GameEngine.rewardExtra;
        SoundPlayer.reset();
        GameEngine.playSound(4, false);
        int remaining;
        int offset;
        if (rewards > 0) {
            // nextInt() % 23 keeps the sign of nextInt and gives -22 to 22, so 74 + r - 48 lies
            // between 4 and 48.
            remaining = 74 + GameEngine.random.nextInt() % 23 - 48;
            offset = 74 + GameEngine.random.nextInt() % 23 - 48;
            Entity.spawnParticle(GameEngine.hero.posX - remaining, GameEngine.hero.posY + 15, 10, 4, 18, true, 3, -1, false, false, 1);
            Entity.spawnParticle(GameEngine.hero.posX - offset, GameEngine.hero.posY + 15, 10, 4, 18, true, 3, -1, false, false, 1);
        }

        if (GameEngine.dropCount > 0) {
            // One particle is spawned per drop.
            for (remaining = GameEngine.dropCount; remaining > 0; --remaining) {
                offset = 74 + GameEngine.random.nextInt() % 23 - 48;
                Entity.spawnParticle(GameEngine.hero.posX + offset, GameEngine.hero.posY + 15, 10, 4, 21, true, 3, -1, false, false, 1);
            }
        }

        GameEngine.hero.setAnimation(11);
        GameEngine.hero.playAnimation(11, 4);
    }

    /**
     * All four box values are shifted by the same cell offset. Callers pass that offset in screen
     * space, with the camera already subtracted.
     */
    private static boolean hitTest(int pointerX, int pointerY, int[] screenBounds, int hitBoxX, int hitBoxY) {
        return SoundRegistry.inRect(pointerX, pointerY, screenBounds[0] + hitBoxX, screenBounds[1] + hitBoxY,
                screenBounds[2] + hitBoxX, screenBounds[3] + hitBoxY);
    }

    static TreeNode createHelperNode(int agentId, int gridSectionIndex, int gridCellIndex) {
        TreeNode currentNode = getRootNode().children[gridSectionIndex].children[0].children[gridCellIndex];
        // The last type-11 child is used. A cell without one leaves tileNode null, and addChild
        // below then throws.
        TreeNode tileNode = null;
        // Locate the tile node in current node
        for (int i = 0; i < currentNode.childCount; ++i) {
            if (currentNode.children[i].type == 11) {
                tileNode = currentNode.children[i];
            }
        }
        TreeNode helperNode = new TreeNode();
        helperNode.type = 12;
        helperNode.values = new int[3];
        helperNode.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 12) + 1;
        helperNode.values[1] = agentId;
        helperNode.values[2] = 0;

        tileNode.addChild(helperNode);
        // Mark tile as assigned
        tileNode.values[1] = 1;
        Entity.assignHelper(gridSectionIndex, gridCellIndex, agentId, helperNode.values[0], 0);
        return helperNode;
    }

    /**
     * Moves the loaded sprites from one row to another. With jumpPending, the source is currentRow
     * and the target is nextRow or previousRow. Otherwise currentRow has already moved, so the
     * source is the row it left (currentRow - 1 when direction is true) and the target is
     * currentRow.
     */
    static void drawTileSprite(final boolean direction) {
        // The first call links row 0, so previousItems has something to copy.
        if (!GameEngine.linkedOnce) {
            linkItems(0);
            GameEngine.linkedOnce = true;
        }

        GameEngine.openPack("/5");
        PetGameScreens.updateSprites();
        TreeNode root = getRootNode();
        TreeNode sourceRow;
        if (GameEngine.jumpPending) {
            sourceRow = root.children[GameEngine.currentRow];
        } else if (direction) {
            sourceRow = root.children[GameEngine.currentRow - 1];
        } else {
            sourceRow = root.children[GameEngine.currentRow + 1];
        }

        TreeNode sourceNode = sourceRow.children[0];
        int sourceType = sourceNode.values[1];
        short sourceSprite = GameEngine.rowTypes[sourceType][1];
        TreeNode targetRow;
        if (GameEngine.jumpPending) {
            if (direction) {
                targetRow = root.children[GameEngine.nextRow];
            } else {
                targetRow = root.children[GameEngine.previousRow];
            }
        } else {
            targetRow = root.children[GameEngine.currentRow];
        }

        TreeNode targetNode = targetRow.children[0];
        int targetType = targetNode.values[1];
        short targetSprite = GameEngine.rowTypes[targetType][1];
        GameEngine.sprites[sourceSprite] = null;
        int sourceIndex = GameEngine.jumpPending ? GameEngine.currentRow : (direction ? GameEngine.currentRow - 1 : GameEngine.currentRow + 1);
        if (GameEngine.linkedItems != null) {
            // Copied before linkItems overwrites the links, so the old row's item sprites can be
            // released below.
            GameEngine.previousItems = new int[GameEngine.linkedItems.length];
            System.arraycopy(GameEngine.linkedItems, 0, GameEngine.previousItems, 0, GameEngine.linkedItems.length);
        }

        if (GameEngine.linkedTools != null) {
            GameEngine.previousTools = new int[GameEngine.linkedTools.length];
            System.arraycopy(GameEngine.linkedTools, 0, GameEngine.previousTools, 0, GameEngine.linkedTools.length);
        }

        // Cleared here because linkItems leaves these fields untouched when it finds nothing.
        GameEngine.linkedItems = null;
        GameEngine.linkedTools = null;
        GameEngine.linkedEffect = -1;
        if (GameEngine.overlayActive) {
            for (int layer = 0; layer < 5; ++layer) {
                if ((Entity.layerFlags[layer] & 4) == 0) {
                    for (Entity entity = Entity.layers[layer]; entity != null; entity = entity.next) {
                        if (entity.kind == 9 && entity.params != null && entity.params[3] == sourceIndex) {
                            AnimationCursor.scrollTo(0, entity.spriteId, GameEngine.cameraX, -18, true);
                            break;
                        }
                    }
                }
            }
        }

        // The jump is applied after the effect scroll, which uses sourceIndex from before the
        // move.
        if (GameEngine.jumpPending) {
            if (direction) {
                GameEngine.currentRow = GameEngine.nextRow;
            } else {
                GameEngine.currentRow = GameEngine.previousRow;
            }

            GameEngine.focusRow(GameEngine.currentRow);
            GameEngine.jumpPending = false;
        }

        linkItems(GameEngine.currentRow);
        int i;
        if (GameEngine.previousItems != null) {
            for (i = 0; i < GameEngine.previousItems.length; ++i) {
                int spriteIndex = 17 + GameEngine.itemSprites[GameEngine.itemTypes[GameEngine.previousItems[i]][14]][1];
                GameEngine.sprites[spriteIndex] = null;
            }
        }

        PetGameScreens.updateSprites();
        if (GameEngine.linkedItems != null) {
            GameEngine.loadItemSprites(GameEngine.linkedItems, true);

            for (i = 0; i < GameEngine.linkedItems.length; ++i) {
                short itemSprite = GameEngine.itemTypes[GameEngine.linkedItems[i]][14];
                if (GameEngine.sprites[GameEngine.spriteBase + GameEngine.itemSprites[itemSprite][1]] == null) {
                    ScreenManager.setSelection(GameEngine.spriteBase + GameEngine.itemSprites[itemSprite][1], GameEngine.sprites);
                }
            }
        }

        // transferRow runs before the target row's sprite is loaded.
        GameEngine.transferRow(targetNode, sourceNode);
        GameEngine.sprites[targetSprite] = GameEngine.loadSprite(targetSprite, true);
        if (GameEngine.linkedEffect != -1 && GameEngine.sprites[GameEngine.effectTypes[GameEngine.linkedEffect][17]] == null) {
            GameEngine.sprites[GameEngine.effectTypes[GameEngine.linkedEffect][17]] = GameEngine.loadSprite(GameEngine.effectTypes[GameEngine.linkedEffect][17], false);
        }

        GameEngine.closePack();
    }

    /**
     * Rows are 160 apart, starting at 200: row 0 is at 200 and row 3 at 680.
     */
    static int getRowY(final int node) {
        return 200 + node * 160;
    }

    public static void saveAll() {
        ScreenManager.beginSave();
        saveTimestampRecord();
        saveTreeRecord();
        PetGameScreens.savePetStatus();
        saveInventory();
        savePetStorage();
        saveCollections();
        saveAchievements();
        SoundRegistry.saveGame();
    }

    static void saveAchievements() {
        byte[] header = GameEngine.headerBytes();
        SoundRegistry.syncState();
        // The 72 bytes are four header bytes plus 17 ints. After them come one int per queue entry
        // and four per achievement slot, which assumes every slot holds four values.
        byte[] buffer = GameEngine.allocBuffer(72 + (GameEngine.eventQueue.length << 2) + (GameEngine.flagQueue.length << 2) + (GameEngine.achievementSlots.length << 4));
        int position = GameEngine.writeByte(buffer, 0, header[0]);
        position = GameEngine.writeByte(buffer, position, header[1]);
        position = GameEngine.writeByte(buffer, position, header[2]);
        position = GameEngine.writeByte(buffer, position, header[3]);
        // The field order must match the fixed offsets read in ensureInitializedAndLoad: the mask
        // at 4, collectedTotal at 8, and so on through bonusCounter at 68, with the queues
        // starting at 72.
        position = GameEngine.writeInt(buffer, position, GameEngine.achievementMask);
        position = GameEngine.writeInt(buffer, position, GameEngine.collectedTotal);
        position = GameEngine.writeInt(buffer, position, GameEngine.chestCount);
        position = GameEngine.writeInt(buffer, position, GameEngine.skillCount);
        position = GameEngine.writeInt(buffer, position, GameEngine.turnCount);
        position = GameEngine.writeInt(buffer, position, GameEngine.eventCount);
        position = GameEngine.writeInt(buffer, position, GameEngine.battleCount);
        position = GameEngine.writeInt(buffer, position, GameEngine.repairCount);
        position = GameEngine.writeInt(buffer, position, GameEngine.firstMarked);
        position = GameEngine.writeInt(buffer, position, GameEngine.secondMarked);
        position = GameEngine.writeInt(buffer, position, GameEngine.thirdMarked);
        position = GameEngine.writeInt(buffer, position, GameEngine.fourthMarked);
        position = GameEngine.writeInt(buffer, position, GameEngine.recordBase);
        position = GameEngine.writeInt(buffer, position, GameEngine.recordHigh);
        position = GameEngine.writeInt(buffer, position, GameEngine.eventQueueSize);
        position = GameEngine.writeInt(buffer, position, GameEngine.flagQueueSize);
        position = GameEngine.writeInt(buffer, position, GameEngine.bonusCounter);

        int i;
        for (i = 0; i < GameEngine.eventQueue.length; ++i) {
            position = GameEngine.writeInt(buffer, position, GameEngine.eventQueue[i]);
        }

        for (i = 0; i < GameEngine.flagQueue.length; ++i) {
            position = GameEngine.writeInt(buffer, position, GameEngine.flagQueue[i]);
        }

        for (i = 0; i < GameEngine.achievementSlots.length; ++i) {
            position = GameEngine.writeInt(buffer, position, GameEngine.achievementSlots[i][0]);
            position = GameEngine.writeInt(buffer, position, GameEngine.achievementSlots[i][1]);
            position = GameEngine.writeInt(buffer, position, GameEngine.achievementSlots[i][2]);
            position = GameEngine.writeInt(buffer, position, GameEngine.achievementSlots[i][3]);
        }

        GameEngine.saveRecord(new StringBuffer().append("PETACHIVEMENTS").append(GameEngine.saveTree.values[1]).toString(), buffer);
        GameEngine.achievementsDirty = false;
    }

    public static int countChildren(int index) {
        return getRootNode().children[index].children[0].childCount;
    }

    /**
     * Every index not listed, negatives included, gives 1.
     */
    public static int itemCategory(int itemIndex) {
        switch (itemIndex) {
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

    static void updateNodeScroll() {
        // Allows one row width beyond the rows that are owned or stored, capped at six rows: 2
        // gives 480, and 5 or more gives 960.
        PetGameScreens.setScrollBounds(
                Math.min((countAvailable2(0) + 1) * 160, 960),
                GameEngine.screenHeight
        );
    }

    /**
     * Uses the same layout as savePetStorage, and loadInventory reads it from offset 4.
     */
    static void saveInventory() {
        String key = new StringBuffer().append("PETINVENTORY").append(GameEngine.saveTree.values[1]).toString();
        byte[] header = GameEngine.headerBytes();
        int size = 1;

        for (int i = 0; i < GameEngine.inventory.length; ++i) {
            size += GameEngine.inventory[i].length;

            for (int j = 0; j < GameEngine.inventory[i].length; ++j) {
                ++size;
            }
        }

        byte[] buffer = new byte[(size << 1) + 4];
        int position = 0;

        int i;
        for (i = 0; i < header.length; ++i) {
            GameEngine.writeByte(buffer, position, header[i]);
            ++position;
        }

        GameEngine.writeShort(buffer, position, (short) GameEngine.inventory.length);

        for (i = 0; i < GameEngine.inventory.length; ++i) {
            position += 2;
            GameEngine.writeShort(buffer, position, (short) GameEngine.inventory[i].length);

            for (int j = 0; j < GameEngine.inventory[i].length; ++j) {
                position += 2;
                GameEngine.writeShort(buffer, position, GameEngine.inventory[i][j]);
            }
        }

        GameEngine.saveRecord(key, buffer);
    }

    static void loadItemSprite(int itemSprite) {
        GameEngine.openPack("/5");
        GameEngine.spriteBase = 17;
        ScreenManager.setSelection(
                17 + GameEngine.itemSprites[itemSprite][1],
                GameEngine.sprites
        );
        GameEngine.closePack();
    }

    static TreeNode getCurrentPlayerNode() {
        return GameEngine.resultTree.children[GameEngine.resultTree.values[1]];
    }

    /**
     * This is the inverse of saveLevelState. Both must use the same root.values indices, 5 to 74.
     */
    public static void loadNodeState() {
        if (!ScreenManager.isActive()) {
            return;
        }
        TreeNode root = getRootNode();
        int first = root.values[5];
        int second = root.values[6];
        int third = root.values[7];
        GameEngine.activeUnits[0] = first;
        GameEngine.activeUnits[1] = second;
        GameEngine.activeUnits[2] = third;
        GameEngine.cachedImages[0] = null;
        GameEngine.levelSeed = root.values[8];
        GameEngine.unitStats[first][3] = root.values[9];
        GameEngine.unitStats[first][4] = root.values[10];
        GameEngine.unitStats[first][9] = root.values[11];
        GameEngine.unitStats[second][3] = root.values[12];
        GameEngine.unitStats[second][4] = root.values[13];
        GameEngine.unitStats[second][9] = root.values[14];
        GameEngine.unitStats[third][3] = root.values[15];
        GameEngine.unitStats[third][4] = root.values[16];
        GameEngine.unitStats[third][9] = root.values[17];
        GameEngine.unitSkills[first][0][1] = root.values[18];
        GameEngine.unitSkills[second][0][1] = root.values[19];
        GameEngine.unitSkills[third][0][1] = root.values[20];
        GameEngine.unitSkills[first][0][2] = root.values[21];
        GameEngine.unitSkills[second][0][2] = root.values[22];
        GameEngine.unitSkills[third][0][2] = root.values[23];
        GameEngine.unitSkills[first][0][6] = root.values[24];
        GameEngine.unitSkills[second][0][6] = root.values[25];
        GameEngine.unitSkills[third][0][6] = root.values[26];
        GameEngine.unitSkills[first][0][8] = root.values[27];
        GameEngine.unitSkills[second][0][8] = root.values[28];
        GameEngine.unitSkills[third][0][8] = root.values[29];
        GameEngine.unitSkills[first][2][1] = root.values[30];
        GameEngine.unitSkills[second][2][1] = root.values[31];
        GameEngine.unitSkills[third][2][1] = root.values[32];
        GameEngine.unitSkills[first][2][2] = root.values[33];
        GameEngine.unitSkills[second][2][2] = root.values[34];
        GameEngine.unitSkills[third][2][2] = root.values[35];
        GameEngine.unitSkills[first][2][6] = root.values[36];
        GameEngine.unitSkills[second][2][6] = root.values[37];
        GameEngine.unitSkills[third][2][6] = root.values[38];
        GameEngine.unitSkills[first][2][8] = root.values[39];
        GameEngine.unitSkills[second][2][8] = root.values[40];
        GameEngine.unitSkills[third][2][8] = root.values[41];
        GameEngine.unitSkills[first][1][1] = root.values[42];
        GameEngine.unitSkills[second][1][1] = root.values[43];
        GameEngine.unitSkills[third][1][1] = root.values[44];
        GameEngine.unitSkills[first][1][2] = root.values[45];
        GameEngine.unitSkills[second][1][2] = root.values[46];
        GameEngine.unitSkills[third][1][2] = root.values[47];
        GameEngine.unitSkills[first][1][6] = root.values[48];
        GameEngine.unitSkills[second][1][6] = root.values[49];
        GameEngine.unitSkills[third][1][6] = root.values[50];
        GameEngine.unitSkills[first][1][8] = root.values[51];
        GameEngine.unitSkills[second][1][8] = root.values[52];
        GameEngine.unitSkills[third][1][8] = root.values[53];
        GameEngine.unitSkills[first][1][9] = root.values[54];
        GameEngine.unitSkills[second][1][9] = root.values[55];
        GameEngine.unitSkills[third][1][9] = root.values[56];
        GameEngine.unitSkills[first][1][10] = root.values[57];
        GameEngine.unitSkills[second][1][10] = root.values[58];
        GameEngine.unitSkills[third][1][10] = root.values[59];
        GameEngine.unitSkills[first][1][11] = root.values[60];
        GameEngine.unitSkills[second][1][11] = root.values[61];
        GameEngine.unitSkills[third][1][11] = root.values[62];
        GameEngine.unitSkills[first][1][12] = root.values[63];
        GameEngine.unitSkills[second][1][12] = root.values[64];
        GameEngine.unitSkills[third][1][12] = root.values[65];
        GameEngine.enemyStats[0] = root.values[66];
        GameEngine.enemyStats[1] = root.values[67];
        GameEngine.enemyStats[2] = root.values[68];
        GameEngine.levelScore = root.values[69];
        GameEngine.enemyLevels[0] = root.values[70];
        GameEngine.enemyLevels[1] = root.values[71];
        GameEngine.enemyLevels[2] = root.values[72];
        GameEngine.levelTurns = root.values[73];
        GameEngine.levelGold = root.values[74];
    }

    static void resetState() {
        ensureInitialized();
        GameEngine.achievementMask = 0;
        GameEngine.collectedTotal = 0;
        GameEngine.chestCount = 0;
        GameEngine.skillCount = 0;
        GameEngine.turnCount = 0;
        GameEngine.eventCount = 0;
        GameEngine.battleCount = 0;
        GameEngine.repairCount = 0;
        GameEngine.firstMarked = 0;
        GameEngine.secondMarked = 0;
        GameEngine.thirdMarked = 0;
        GameEngine.fourthMarked = 0;
        GameEngine.recordHigh = 0;
        GameEngine.recordBase = 0;
        GameEngine.eventQueueSize = 0;
        GameEngine.flagQueueSize = 0;
        GameEngine.bonusCounter = 0;
        int i;
        for (i = 0; i < GameEngine.eventQueue.length; ++i) {
            GameEngine.eventQueue[i] = -1;
        }

        for (i = 0; i < GameEngine.flagQueue.length; ++i) {
            GameEngine.flagQueue[i] = -1;
        }

        for (i = 0; i < GameEngine.achievementSlots.length; ++i) {
            for (int j = 0; j < GameEngine.achievementSlots[i].length; ++j) {
                GameEngine.achievementSlots[i][j] = -1;
            }
        }

        bumpVersion();
    }

    static void scanRoutes() {
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        GameEngine.previousRow = 0;
        GameEngine.nextRow = 0;
        int[] position = new int[2];
        int[] routePosition = new int[2];
        TreeNode root = getRootNode();
        int lastRow;
        // With fewer than six rows and a free camera, the first unbuilt row at index rowCount is
        // scanned too, so its empty-row hit box responds.
        if (GameEngine.rowCount < 6) {
            lastRow = GameEngine.freeCamera ? GameEngine.rowCount : GameEngine.rowCount - 1;
        } else {
            lastRow = GameEngine.rowCount - 1;
        }
        for (int row = 0; row <= lastRow; ++row) {
            TreeNode rowNode;
            if ((rowNode = root.children[row]).values[1] == 1) {
                TreeNode cells = rowNode.children[0];
                routePosition[0] = 0;
                routePosition[0] = 0;
                position[0] = 0;
                position[1] = 0;

                for (int column = 0; column < cells.childCount; ++column) {
                    TreeNode cell = cells.children[column];

                    for (int k = 0; k < cell.childCount; ++k) {
                        if (cell.children[k].type == 5 && cell.children[k].values[1] == 1) {
                            GameEngine.storeCellPosition(row, column, position, 0);
                            // Only units whose timer is at or below zero count as ready. On the
                            // current row they count only under a free camera.
                            if ((row != GameEngine.currentRow || row == GameEngine.currentRow && GameEngine.freeCamera) && cell.children[k].children[0].values[4] <= 0) {
                                // Under a free camera, a ready slot on the current row falls into
                                // the previous-row branch.
                                if (row >= GameEngine.currentRow && (row != GameEngine.currentRow || !GameEngine.freeCamera)) {
                                    // Once nextRow is above currentRow it stays there, so it ends
                                    // as the nearest ready row above. previousRow is overwritten
                                    // on each hit, so it ends as the last ready row below in scan
                                    // order.
                                    if (GameEngine.nextRow <= GameEngine.currentRow) {
                                        GameEngine.nextRow = row;
                                    }

                                    // While screen 48 is open the next-row button stays off;
                                    // screen 49 does the same for the previous-row button.
                                    if (GameEngine.screenOpen[48]) {
                                        SoundRegistry.setActive(3, 6, false);
                                        SoundRegistry.setCellFlag(3, 12, false);
                                    } else {
                                        SoundRegistry.setActive(3, 6, true);
                                        SoundRegistry.setCellFlag(3, 12, true);
                                    }
                                } else {
                                    GameEngine.previousRow = row;
                                    if (GameEngine.screenOpen[49]) {
                                        SoundRegistry.setActive(3, 5, false);
                                        SoundRegistry.setCellFlag(3, 11, false);
                                    } else {
                                        SoundRegistry.setActive(3, 5, true);
                                        SoundRegistry.setCellFlag(3, 11, true);
                                    }
                                }
                            }
                        } else if (cell.children[k].type == 5) {
                            GameEngine.cellPosition(row, column, 0, position);
                            if (GameEngine.isOnScreen(position[0], position[1])) {
                                routePosition[0] = 0;
                                routePosition[0] = 0;
                                GameEngine.cellPosition(row, column, 0, routePosition);
                                int hit = -1;
                                if (GameEngine.pointerDown && (GameEngine.pointerEvent == 11 || GameEngine.pointerEvent == 5)) {
                                    // A press while ScreenManager is inactive ends the whole scan
                                    // at this point.
                                    if (!ScreenManager.isActive()) {
                                        return;
                                    }

                                    if (hitTest(GameEngine.pointerX, GameEngine.pointerY, GameEngine.routeHitBox, routePosition[0] - GameEngine.cameraX, routePosition[1] - GameEngine.cameraY)) {
                                        // The event is consumed, so no later cell reacts to the
                                        // same press in this pass.
                                        GameEngine.pointerEvent = -1;
                                        hit = 0;
                                        GameEngine.playSound(6, false);
                                    }
                                }

                                if (hit >= 0) {
                                    GameEngine.routeRow = row;
                                    GameEngine.routeColumn = column;
                                    GameEngine.routeMode = 1;
                                    GameEngine.openScreen(40, true, false, 0);
                                    GameEngine.popupOpen = true;
                                    GameEngine.popupDirty = true;
                                    GameEngine.needsRedraw = true;
                                    showPending();
                                    GameEngine.pendingIndex = indexOf(GameEngine.pendingCells, 8);
                                    SoundRegistry.setCellMarked(71, 8, true);
                                    SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
                                    GameEngine.gridActive = true;
                                }
                            }
                        }
                    }
                }
            } else {
                int hit = -1;
                // The pointer is repositioned whenever the press lands on an unbuilt row, even
                // when the hit box is missed.
                if (GameEngine.pointerDown && (GameEngine.pointerEvent == 11 || GameEngine.pointerEvent == 5) && ScreenManager.isActive()) {
                    // The box is offset by getRowY(row) across and 67 + 43 = 110 down, each minus
                    // the camera.
                    if (hitTest(GameEngine.pointerX, GameEngine.pointerY, GameEngine.emptyRowHitBox, getRowY(row) - GameEngine.cameraX, 67 - GameEngine.cameraY + 43)) {
                        hit = 0;
                    }

                    if (!GameEngine.freeCamera) {
                        GameEngine.pointerX = GameEngine.anchors[3][10][2];
                        GameEngine.pointerY = GameEngine.anchors[3][10][3] - 10;
                    }

                    GameEngine.focusType = 3;
                    GameEngine.focusColumn = -1;
                    if (!GameEngine.freeCamera) {
                        GameEngine.pointerX = GameEngine.homeX;
                        GameEngine.pointerY = GameEngine.homeY;
                    }

                    GameEngine.lastPointerX = GameEngine.pointerX;
                    GameEngine.lastPointerY = GameEngine.pointerY;
                }

                // No shop opens while overlayActive is set.
                if (hit >= 0 && !GameEngine.overlayActive) {
                    GameEngine.openScreen(40, true, false, 0);
                    GameEngine.popupOpen = true;
                    GameEngine.popupDirty = true;
                    GameEngine.needsRedraw = true;
                    SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
                    GameEngine.gridActive = true;
                    ScreenManager.openShop(0);
                }
            }
        }
    }

    private static void drawOverlay() {
        if (GameEngine.clipEnabled) {
            int width = GameEngine.viewWidth;
            int height = GameEngine.viewHeight;

            GameEngine.setClip(GameEngine.graphics, 0, 0, width, height);
        }
    }

    /**
     * An itemId past the end of the category counts as not filled. Filled means owned, at 1000 or
     * more.
     */
    static boolean isFilled(final int category, final int itemId) {
        if (itemId < GameEngine.inventory[category].length) {
            if (GameEngine.inventory[category][itemId] >= 1000) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Shifts the queue left by one. The last element keeps its old value, so only the first
     * flagQueueSize entries carry meaning.
     */
    static int popFirstFlag() {
        int first = GameEngine.flagQueue[0];

        for (int i = 1; i < GameEngine.flagQueue.length; ++i) {
            GameEngine.flagQueue[i - 1] = GameEngine.flagQueue[i];
        }

        --GameEngine.flagQueueSize;
        return first;
    }

    public static void updateNode() {
        // rewardTotal is fixed first, because checkTrigger, the achievements and the coin split
        // below all read it.
        GameEngine.rewardTotal = GameEngine.rewardBase + GameEngine.rewardBonus + GameEngine.rewardCombo + GameEngine.rewardStreak + GameEngine.rewardExtra;
        int actionType = GameEngine.actionType;
        int row = GameEngine.currentRow;
        int column = GameEngine.currentColumn;
        int actionTarget = GameEngine.actionTarget;
        TreeNode slot = findChildNode(row, column, 0);
        // values[8] steps round modulo root.values[77]. With a modulus of 3 it goes 0, 1, 2, 0. A
        // fresh slot from selectSave sets the modulus to 1, which keeps the count at 0. A modulus
        // of 0 would throw ArithmeticException.
        slot.children[0].values[8] = (slot.children[0].values[8] + 1) % getRootNode().values[77];
        if (actionType == 0) {
            int fallbackRow = PetGameScreens.statOf(actionTarget, 17);
            int timeRow = PetGameScreens.rowOf(actionTarget);
            int timeColumn = PetGameScreens.columnOf(actionTarget);
            // The timer is held in milliseconds. Stat 16 and each growTimes entry are multiplied
            // by 1000, and updateTimers subtracts wall-clock milliseconds from it.
            slot.children[0].values[4] = PetGameScreens.statOf(actionTarget, 16) * 1000;
            if (timeRow >= GameEngine.growTimes.length) {
                timeRow = GameEngine.growTimes.length - 1;
            }

            if (timeColumn >= GameEngine.growTimes[timeRow].length) {
                timeColumn = GameEngine.growTimes[timeRow].length - 1;
            }

            // A column of 2 or more is replaced by column 1 of fallbackRow, so at most two
            // growTimes entries are summed.
            if (timeColumn >= 2) {
                timeRow = fallbackRow;
                timeColumn = 1;
            }

            if (ScreenManager.isActive() && timeRow < GameEngine.growTimes.length && timeColumn < GameEngine.growTimes[timeRow].length) {
                // Walks from timeColumn down to 0. The clamped timeRow is used for the first entry
                // only, and fallbackRow for the rest. Example: stat 16 = 5, growTimes[timeRow][1]
                // = 30 and growTimes[fallbackRow][0] = 10 give 5000 + 30000 + 10000 = 45000.
                for (; timeColumn >= 0; timeColumn--) {
                    slot.children[0].values[4] += GameEngine.growTimes[timeRow][timeColumn] * 1000;
                    timeRow = fallbackRow;
                }
            }

            if (GameEngine.units[slot.children[0].values[2]].trail != null) {
                GameEngine.units[slot.children[0].values[2]].trail.stop();
                GameEngine.units[slot.children[0].values[2]].glow.stop();
                GameEngine.units[slot.children[0].values[2]].trail = null;
            }
        } else if (slot.children[0].values[4] <= 0 && GameEngine.units[slot.children[0].values[2]].trail != null) {
            GameEngine.units[slot.children[0].values[2]].trail.stop();
            GameEngine.units[slot.children[0].values[2]].glow.stop();
            PetGameScreens.releaseCell(row, column);
        }

        GameEngine.layerDirty[0] = true;
        int currentRow;
        // Tiles sit on every even cell, because processEntry adds them at index i << 1. Cells 0
        // and 1 therefore share the tile on cell 0, and cells 2 and 3 share the tile on cell 2. A
        // tile's entity goes to state 0 only when the tile is assigned and both cells' units carry
        // bit 0x80.
        switch (countChildren(currentRow = GameEngine.currentRow)) {
            case 2: {
                TreeNode first = findChildNode(currentRow, 0, 0);
                TreeNode second = findChildNode(currentRow, 1, 0);
                TreeNode tile;
                if ((tile = findChildNode(currentRow, 0, 4)).values[1] == 1 && first.values[1] == 1 && second.values[1] == 1
                        && (first.children[0].values[9] & 0x80) != 0 && (second.children[0].values[9] & 0x80) != 0) {
                    Entity.findById(tile.children[0].values[0]).setState(0);
                }
                break;
            }
            case 4: {
                TreeNode first = findChildNode(currentRow, 0, 0);
                TreeNode second = findChildNode(currentRow, 1, 0);
                TreeNode tile;
                if ((tile = findChildNode(currentRow, 0, 4)).values[1] == 1 && first.values[1] == 1 && second.values[1] == 1
                        && (first.children[0].values[9] & 0x80) != 0 && (second.children[0].values[9] & 0x80) != 0) {
                    Entity.findById(tile.children[0].values[0]).setState(0);
                }
                TreeNode third = findChildNode(currentRow, 2, 0);
                TreeNode fourth = findChildNode(currentRow, 3, 0);
                TreeNode secondTile;
                if ((secondTile = findChildNode(currentRow, 2, 4)).values[1] == 1 && third.values[1] == 1 && fourth.values[1] == 1
                        && (third.children[0].values[9] & 0x80) != 0 && (fourth.children[0].values[9] & 0x80) != 0) {
                    Entity.findById(secondTile.children[0].values[0]).setState(0);
                }
                break;
            }
            default:
                break;
        }

        if (countChildren(GameEngine.currentRow) == 4) {
            checkTrigger(0, GameEngine.currentRow);
        }

        // The record check only runs in battleMode 0.
        if (GameEngine.battleMode == 0) {
            checkTrigger(2, GameEngine.rewardTotal);
        }

        checkAchievement(1, GameEngine.rewardTotal);
        checkAchievement(8, 0);
        ScreenManager.triggerMatching(35, GameEngine.rewardTotal, GameEngine.battleMode, -1);
        ScreenManager.triggerMatching(37, GameEngine.dropCount, GameEngine.battleMode, -1);
        int[] position = GameEngine.cellPosition(GameEngine.currentRow, GameEngine.currentColumn, 0, null);

        if (GameEngine.rewardTotal > 0) {
            // An odd total puts the extra coin in the second batch: 7 splits into 3 and 4.
            int half = GameEngine.rewardTotal / 2;
            int rest = GameEngine.rewardTotal - half;
            Entity.spawnCoins(half, position[0], position[1] + 7);
            Entity.spawnCoins(rest, position[0], position[1] + 7);
        }

        if (GameEngine.dropCount > 0) {
            int remaining = GameEngine.dropCount;

            while (remaining > 0) {
                --remaining;
                Entity.spawnDrop(1, 2, 1, position[0], position[1] + 7, GameEngine.actionType, GameEngine.currentRow, GameEngine.currentColumn, GameEngine.actionTarget, true);
            }
        }
    }

    /**
     * Adds a row when the root's child at index rowCount is still empty. Otherwise nothing
     * happens.
     */
    static void processEntry() {
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        // The loop runs once, for row = rowCount, so root must have more than rowCount children.
        for (int row = lastRow = GameEngine.rowCount; row <= lastRow; ++row) {
            if (root.children[row].values[1] == 0) {
                int item = GameEngine.selectedItem;
                GameEngine.gridActive = false;
                incrementAndAction(0, item);
                TreeNode currentRoot = getRootNode();
                TreeNode searchRoot = getRootNode();
                int index = 0;
                TreeNode emptyRow;
                // first empty row, or null
                while (true) {
                    if (index >= searchRoot.childCount) {
                        emptyRow = null;
                        break;
                    }
                    if (searchRoot.children[index].type == 3 && searchRoot.children[index].values[1] == 0) {
                        emptyRow = searchRoot.children[index];
                        break;
                    }
                    index++;
                }

                TreeNode target = emptyRow;
                if (emptyRow != null) {
                    TreeNode rowNode;
                    (rowNode = new TreeNode()).type = 2;
                    rowNode.values = new int[2];
                    rowNode.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 2) + 1;
                    rowNode.values[1] = item;
                    target.addChild(rowNode);
                    target.values[1] = 1;
                    // Only one row-type sprite is kept loaded. The current row's sprite is freed
                    // before the new type's sprite is loaded.
                    if (GameEngine.sprites[GameEngine.rowTypes[item][1]] == null) {
                        int currentType = currentRoot.children[GameEngine.currentRow].children[0].values[1];
                        short currentSprite = GameEngine.rowTypes[currentType][1];
                        GameEngine.sprites[currentSprite] = null;
                        GameEngine.sprites[GameEngine.rowTypes[item][1]] = PetGameScreens.loadSprite(GameEngine.rowTypes[item][1], false);
                    }

                    GameEngine.buildRow(GameEngine.rowCount);
                    short sprite = GameEngine.rowTypes[item][1];
                    short frame = GameEngine.rowTypes[item][2];
                    // points() returns x,y pairs, so half its length is the count: 10 values give
                    // 5 cells.
                    int cellCount = GameEngine.sprites[sprite].points(frame, null, 0, 0).length >> 1;

                    // Cells are created first, because every later loop indexes
                    // rowNode.children[i].
                    for (int i = 0; i < cellCount; ++i) {
                        TreeNode parent = rowNode;
                        TreeNode cell;
                        (cell = new TreeNode()).type = 4;
                        cell.values = new int[1];
                        cell.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 4) + 1;
                        parent.addChild(cell);
                    }

                    // The type-5 slot is added first, so it becomes children[0] of its cell.
                    // isLocked depends on that position.
                    for (int i = 0; i < cellCount; ++i) {
                        TreeNode parent = rowNode.children[i];
                        TreeNode slot;
                        (slot = new TreeNode()).type = 5;
                        slot.values = new int[2];
                        slot.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 5) + 1;
                        slot.values[1] = 0;
                        parent.addChild(slot);
                    }

                    short sprite2 = GameEngine.rowTypes[item][1];
                    short frame2 = GameEngine.rowTypes[item][2];
                    // Upper, side and tile counts come from further point groups of the same
                    // frame. None may exceed the cell count, and tiles may use at most half of it.
                    int upperCount = GameEngine.sprites[sprite2].points(frame2, null, 0, 1).length >> 1;

                    for (int i = 0; i < upperCount; ++i) {
                        TreeNode parent = rowNode.children[i];
                        TreeNode slot;
                        (slot = new TreeNode()).type = 7;
                        slot.values = new int[2];
                        slot.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 7) + 1;
                        slot.values[1] = 0;
                        parent.addChild(slot);
                    }

                    short sprite3 = GameEngine.rowTypes[item][1];
                    short frame3 = GameEngine.rowTypes[item][2];
                    int sideCount = GameEngine.sprites[sprite3].points(frame3, null, 0, 2).length >> 1;

                    for (int i = 0; i < sideCount; ++i) {
                        TreeNode parent = rowNode.children[i];
                        TreeNode slot;
                        (slot = new TreeNode()).type = 6;
                        slot.values = new int[2];
                        slot.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 6) + 1;
                        slot.values[1] = 0;
                        parent.addChild(slot);
                    }

                    short sprite4 = GameEngine.rowTypes[item][1];
                    short frame4 = GameEngine.rowTypes[item][2];
                    int tileCount = GameEngine.sprites[sprite4].points(frame4, null, 0, 4).length >> 1;

                    // Tiles go on even cells only, one per pair of cells. updateNode relies on
                    // that pairing.
                    for (int i = 0; i < tileCount; ++i) {
                        TreeNode parent = rowNode.children[i << 1];
                        TreeNode slot;
                        (slot = new TreeNode()).type = 11;
                        slot.values = new int[2];
                        slot.values[0] = TreeNode.maxValueOf(GameEngine.saveTree, 11) + 1;
                        slot.values[1] = 0;
                        parent.addChild(slot);
                    }

                    bumpStateCounter();
                    // The new row becomes current before rowCount grows, so its index is the old
                    // rowCount.
                    GameEngine.currentRow = GameEngine.rowCount;
                    GameEngine.addingRow = false;
                    ++GameEngine.rowCount;
                }

                GameEngine.refreshFlags[0] = true;
                GameEngine.layoutDirty = true;
                if (!ScreenManager.isActive()) {
                    GameEngine.graphics.setColor(16505247);
                    int x = GameEngine.screenWidth >> 1;
                    int y = GameEngine.screenHeight - 18;
                    int width = GameEngine.screenWidth;
                    GameEngine.fillRect(GameEngine.graphics, x, y, width, 18);
                }

                updateNodeScroll();
                GameEngine.playSound(5, false);
                checkAchievement(4, 0);
                finishTurn();
                GameEngine.pointerX = GameEngine.homeX;
                GameEngine.pointerY = GameEngine.homeY;
                GameEngine.lastPointerX = GameEngine.pointerX;
                GameEngine.lastPointerY = GameEngine.pointerY;
                return;
            }
        }
    }

    static void stampTime() {
        GameEngine.lastSaveTime = new Date().getTime();
    }

    /**
     * Returns true for a plain count of 1 to 999 and for any value above 1000. Zero, negative
     * values and exactly 1000 return false.
     */
    static boolean isMaxed(final int category, final int itemId) {
        if (GameEngine.inventory[category][itemId] < 1000) {
            if (GameEngine.inventory[category][itemId] > 0) {
                return true;
            } else {
                return false;
            }
        } else if (GameEngine.inventory[category][itemId] > 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the mark on every pending cell of the current screen's panel.
     */
    public static void showPending() {
        for (int i = 0; i < GameEngine.pendingCells.length; ++i) {
            SoundRegistry.setCellMarked(GameEngine.screenPanels[GameEngine.screenId], GameEngine.pendingCells[i], false);
        }
    }

    static short getEntryField(int category, int index, int field) {
        return GameEngine.tableFor(category)[index][field];
    }

    static void allocateFlagMatrix() {
        GameEngine.collections = new byte[5][][];
        GameEngine.collections[0] = new byte[GameEngine.rowSets.length][];

        int i;
        for (i = 0; i < GameEngine.collections[0].length; ++i) {
            // Each set gets one byte per entry from index 5 on, plus a last byte that marks the
            // set complete. A set of length 9 gets 4 + 1 = 5 bytes.
            GameEngine.collections[0][i] = new byte[GameEngine.rowSets[i].length - 5 + 1];
        }

        GameEngine.collections[1] = new byte[GameEngine.itemSets.length][];

        for (i = 0; i < GameEngine.collections[1].length; ++i) {
            GameEngine.collections[1][i] = new byte[GameEngine.itemSets[i].length - 5 + 1];
        }

        GameEngine.collections[2] = new byte[GameEngine.slotSets.length][];

        for (i = 0; i < GameEngine.collections[2].length; ++i) {
            GameEngine.collections[2][i] = new byte[GameEngine.slotSets[i].length - 5 + 1];
        }

        GameEngine.collections[3] = new byte[GameEngine.skillSets.length][];

        for (i = 0; i < GameEngine.collections[3].length; ++i) {
            GameEngine.collections[3][i] = new byte[GameEngine.skillSets[i].length - 5 + 1];
        }

        GameEngine.collections[4] = new byte[GameEngine.toolSets.length][];

        for (i = 0; i < GameEngine.collections[4].length; ++i) {
            GameEngine.collections[4][i] = new byte[GameEngine.toolSets[i].length - 5 + 1];
        }
    }

    static void allocateStorage() {
        GameEngine.storage = new short[6][];
        GameEngine.storage[0] = new short[GameEngine.rowTypes.length];

        int i;
        for (i = 0; i < GameEngine.rowTypes.length; ++i) {
            GameEngine.storage[0][i] = 0;
        }

        GameEngine.storage[3] = new short[GameEngine.skillTypes.length];

        for (i = 0; i < GameEngine.skillTypes.length; ++i) {
            GameEngine.storage[3][i] = 0;
        }

        GameEngine.storage[4] = new short[GameEngine.toolTypes.length];

        for (i = 0; i < GameEngine.toolTypes.length; ++i) {
            GameEngine.storage[4][i] = 0;
        }

        GameEngine.storage[2] = new short[GameEngine.slotTypes.length];

        for (i = 0; i < GameEngine.slotTypes.length; ++i) {
            GameEngine.storage[2][i] = 0;
        }

        GameEngine.storage[1] = new short[GameEngine.itemTypes.length];

        for (i = 0; i < GameEngine.itemTypes.length; ++i) {
            GameEngine.storage[1][i] = 0;
        }

        GameEngine.storage[5] = new short[GameEngine.effectTypes.length];

        for (i = 0; i < GameEngine.effectTypes.length; ++i) {
            GameEngine.storage[5][i] = 0;
        }
    }

    /**
     * Moves the cursor in a two-column list laid out in blocks of four. cursor % 2 is the column,
     * and cursorRow, 0 or 1, is the row within the block.
     */
    static void updateTurnState() {
        if (!GameEngine.gridActive) {
            return;
        }
        GameEngine.confirmPressed = false;
        if (!ScreenManager.isActive()) {
            return;
        }

        int i;
        if (GameEngine.pendingItemId >= 0 && GameEngine.pendingTab == GameEngine.tabIds[0]) {
            for (i = 0; i < GameEngine.itemCount; ++i) {
                if (GameEngine.itemIds[i] == GameEngine.pendingItemId) {
                    GameEngine.cursor = i;
                    // Indices 2 and 3 of a block form its second row: cursor 6 gives 6 % 4 = 2, so
                    // the row is 1.
                    if (i != 0 && GameEngine.cursor % 4 > 1) {
                        GameEngine.cursorRow = 1;
                    }

                    GameEngine.grid.handleDrag(4, GameEngine.cursor, false);
                    break;
                }
            }

            GameEngine.pendingItemId = -1;
            GameEngine.pendingTab = -1;
        }

        switch (GameEngine.inputKey) {
            case 1:
            case 14:
                if (GameEngine.cursorRow > 0) {
                    GameEngine.cursor -= 2;
                    --GameEngine.cursorRow;
                    GameEngine.scrollY -= GameEngine.grid.cellHeight;
                    GameEngine.needsRedraw = true;
                    GameEngine.playSound(-1, false);
                } else {
                    GameEngine.gridActive = false;
                    GameEngine.setGridVisible(false);
                    GameEngine.needsFullRedraw = true;
                    if (GameEngine.cursor < 0) {
                        GameEngine.cursor = 0;
                    } else {
                        GameEngine.playSound(-1, false);
                    }
                }
                break;
            case 2:
            case 8:
                // In listMode 0, cursors 4 and 5 cannot move down.
                if ((GameEngine.listMode != 0 || GameEngine.cursor != 4 && GameEngine.cursor != 5) && GameEngine.cursorRow < 1) {
                    GameEngine.cursor += 2;
                    ++GameEngine.cursorRow;
                    GameEngine.scrollY += GameEngine.grid.cellHeight;
                    GameEngine.needsRedraw = true;
                    GameEngine.playSound(-1, false);
                }
                break;
            case 3:
            case 12:
                if (GameEngine.cursor % 2 == 0) {
                    // Left from the left column of any block after the first lands in the right
                    // column of the previous block: 4 becomes 1 and 6 becomes 3.
                    if (GameEngine.cursor >= 4) {
                        GameEngine.cursor -= 3;
                        GameEngine.scrollX += GameEngine.grid.cellWidth;
                        GameEngine.grid.handleDrag(4, GameEngine.cursor, false);
                        GameEngine.needsRedraw = true;
                        GameEngine.playSound(-1, false);
                    }
                } else {
                    ListView.scrolling = false;
                    --GameEngine.cursor;
                    GameEngine.needsRedraw = true;
                    GameEngine.scrollX -= GameEngine.grid.cellWidth;
                    GameEngine.playSound(-1, false);
                }
                break;
            case 4:
            case 10:
                if (GameEngine.cursor % 2 == 1) {
                    // Right from the right column lands in the next block's left column: 1 becomes
                    // 4.
                    if (GameEngine.cursor < GameEngine.itemCount - 4) {
                        GameEngine.cursor += 3;
                        GameEngine.scrollX -= GameEngine.grid.cellWidth;
                        GameEngine.playSound(-1, false);
                        GameEngine.needsRedraw = true;
                    } else if (GameEngine.listMode == 0 && GameEngine.cursor == 3) {
                        GameEngine.cursor = 4;
                        GameEngine.cursorRow = 0;
                        GameEngine.scrollX = 0;
                        GameEngine.playSound(-1, false);
                        GameEngine.needsRedraw = true;
                    }

                    GameEngine.grid.handleDrag(4, GameEngine.cursor, false);
                } else {
                    ListView.scrolling = false;
                    ++GameEngine.cursor;
                    GameEngine.needsRedraw = true;
                    GameEngine.scrollX += GameEngine.grid.cellWidth;
                    GameEngine.playSound(-1, false);
                }
                break;
            case 17:
                GameEngine.needsRedraw = true;
                GameEngine.playSound(-1, false);
                GameEngine.confirmPressed = true;
                break;
            default:
                break;
        }

        SoundRegistry.setCellFlag(71, 17, GameEngine.gridActive);
    }

    static void bumpVersion() {
        GameEngine.version++;
    }

    private static void clipToView() {
        if (GameEngine.clipEnabled) {
            int width = GameEngine.viewWidth;
            // The clip height leaves out layout[0][9] at the bottom of the view.
            int height = GameEngine.viewHeight - GameEngine.layout[0][9];

            GameEngine.setClip(GameEngine.graphics, 0, 0, width, height);
        }
    }

    static boolean hasPositive(final int category, final int itemId) {
        if (GameEngine.storage[category][itemId] > 0) {
            return true;
        } else {
            return false;
        }
    }

    static int[] computeCoords(final int category, final int itemId, final int targetId) {
        return GameEngine.cellPosition(category, itemId, targetId, null);
    }

    public static boolean canSave() {
        // Requires every listed screen to be closed and the engine to be ready, not loading, not
        // transitioning and not paused. While ScreenManager is inactive it also needs localOnly,
        // or screen 27 or 25 open. The ternary binds loosest, so the whole && chain is its
        // condition.
        return !GameEngine.screenOpen[24] && !GameEngine.screenOpen[6] && !GameEngine.screenOpen[32] && !GameEngine.screenOpen[23] && !GameEngine.screenOpen[26] && !GameEngine.screenOpen[17] && !GameEngine.screenOpen[20] && !GameEngine.screenOpen[19] && !GameEngine.screenOpen[31] && !GameEngine.screenOpen[36] && !GameEngine.screenOpen[39] && !GameEngine.screenOpen[3] && !GameEngine.screenOpen[1] && !GameEngine.screenOpen[2] && !GameEngine.screenOpen[43] && !GameEngine.screenOpen[44] && !GameEngine.screenOpen[41] && !GameEngine.screenOpen[45] && !GameEngine.screenOpen[42] && !GameEngine.screenOpen[49] && !GameEngine.screenOpen[18] && !GameEngine.screenOpen[37] && !GameEngine.screenOpen[34] && !GameEngine.screenOpen[30] && !GameEngine.screenOpen[33] && !GameEngine.screenOpen[11] && !GameEngine.screenOpen[48] && !GameEngine.screenOpen[14] && !GameEngine.screenOpen[16] && !GameEngine.screenOpen[8] && !GameEngine.screenOpen[10] && !GameEngine.screenOpen[11] && !GameEngine.screenOpen[13] && !GameEngine.screenOpen[12] && !GameEngine.screenOpen[28] && !GameEngine.screenOpen[21] && !GameEngine.screenOpen[22] && !GameEngine.screenOpen[5] && !GameEngine.loading && !GameEngine.transitioning && !GameEngine.paused && GameEngine.ready ? (!ScreenManager.isActive() ? GameEngine.localOnly || GameEngine.screenOpen[27] || GameEngine.screenOpen[25] : true) : false;
    }

    public static void updateTimers() {
        TreeNode root = getRootNode();
        long deltaTime;
        // deltaTime is the number of milliseconds since lastSaveTime. A gap above 2,000,000,000
        // zeroes the timer, because an (int) cast of a larger difference, past about
        // 2,147,483,647, would wrap to the wrong sign. A zero or negative delta, from a clock set
        // back, leaves every timer untouched. lastSaveTime is not advanced here, so each call
        // subtracts the full time since the last save again.
        if ((deltaTime = new Date().getTime() - GameEngine.lastSaveTime) > 0L) {
            if (deltaTime > 2000000000L) {
                root.values[75] = 0;
            } else {
                root.values[75] = (int) (root.values[75] - deltaTime);
            }
        }

        for (int row = 0; row < root.childCount; ++row) {
            if (root.children[row].type == 3 && root.children[row].values[1] == 1) {
                TreeNode cells = root.children[row].children[0];

                for (int column = 0; column < cells.childCount; ++column) {
                    if (cells.children[column].type == 4) {
                        TreeNode cell = cells.children[column];
                        for (int k = 0; k < cell.childCount; ++k) {
                            if (cell.children[k].type == 5 && cell.children[k].values[1] == 1) {
                                TreeNode unit = cell.children[k].children[0];
                                // Timers may end below zero. scanRoutes treats any value at or
                                // below zero as ready.
                                if (deltaTime > 0L) {
                                    if (deltaTime > 2000000000L) {
                                        unit.values[4] = 0;
                                    } else {
                                        unit.values[4] = (int) (unit.values[4] - deltaTime);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void resetAndRestart() {
        ScreenManager.resetSession();
        GameEngine.updatesPaused = false;
        GameEngine.restarting = true;
    }

    static void setSelectionBounds(int row, int column) {
        GameEngine.boundRow = row;
        GameEngine.boundColumn = column;
    }

    /**
     * Record layout: header, then a short with the category count, then for each category a short
     * length followed by its values. loadStorage starts reading at offset 4, so headerBytes must
     * stay four bytes long.
     */
    static void savePetStorage() {
        String key = new StringBuffer().append("PETSTORAGE").append(GameEngine.saveTree.values[1]).toString();
        byte[] header = GameEngine.headerBytes();
        int size = 1;

        for (int i = 0; i < GameEngine.storage.length; ++i) {
            size += GameEngine.storage[i].length;

            for (int j = 0; j < GameEngine.storage[i].length; ++j) {
                ++size;
            }
        }

        byte[] buffer = new byte[(size << 1) + 4];
        int position = 0;

        int i;
        for (i = 0; i < header.length; ++i) {
            GameEngine.writeByte(buffer, position, header[i]);
            ++position;
        }

        GameEngine.writeShort(buffer, position, (short) GameEngine.storage.length);

        for (i = 0; i < GameEngine.storage.length; ++i) {
            // position points at the last field written and is advanced before each write. With
            // categories of lengths 1 and 2: the count is at 4, the lengths at 6 and 10, and the
            // values at 8, 12 and 14.
            position += 2;
            GameEngine.writeShort(buffer, position, (short) GameEngine.storage[i].length);

            for (int j = 0; j < GameEngine.storage[i].length; ++j) {
                position += 2;
                GameEngine.writeShort(buffer, position, GameEngine.storage[i][j]);
            }
        }

        GameEngine.saveRecord(key, buffer);
    }

    /**
     * Scans every byte except the last one. A set completes only once, when every entry is 1 and
     * the completion byte is still 0. Category 0 never completes here.
     */
    private static void revealCell(int category, int set) {
        int complete = 1;
        for (int i = 0; i < GameEngine.collections[category][set].length - 1; ++i) {
            if (GameEngine.collections[category][set][i] == 0) {
                complete = 0;
            }
        }

        if (complete != 0 && GameEngine.collections[category][set][GameEngine.collections[category][set].length - 1] == 0 && category != 0) {
            GameEngine.collections[category][set][GameEngine.collections[category][set].length - 1] = 1;
            checkAchievement(11, 0);
            ScreenManager.triggerMatching(28, set, category, -1);
            bumpCounterC();
            GameEngine.completedCategory = category;
            GameEngine.completedIndex = set;
            GameEngine.showDialog(23, "", -1, null);
        }
    }

    /**
     * This is the same left shift for eventQueue, and the last element again keeps its old value.
     */
    static int popQueue() {
        int first = GameEngine.eventQueue[0];
        for (int i = 1; i < GameEngine.eventQueue.length; ++i) {
            GameEngine.eventQueue[i - 1] = GameEngine.eventQueue[i];
        }

        --GameEngine.eventQueueSize;
        return first;
    }

    /**
     * Collects the item and tool types of entities on row, from layers whose flag 4 is clear. Each
     * item entity adds at most one item and one tool, and a kind-9 entity on the row sets
     * linkedEffect. Nothing is written when there is no match, so callers clear the previous links
     * first.
     */
    private static void linkItems(int row) {
        int[] items = new int[GameEngine.itemTypes.length];
        int[] tools = new int[GameEngine.toolTypes.length];
        byte itemCount = 0;
        byte toolCount = 0;

        for (int layer = 0; layer < 5; ++layer) {
            if ((Entity.layerFlags[layer] & 4) == 0) {
                for (Entity entity = Entity.layers[layer]; entity != null; entity = entity.next) {
                    if (entity.itemType > 0 && entity.params[39] == row) {
                        for (int i = 0; i < GameEngine.itemTypes.length; ++i) {
                            if (GameEngine.itemTypes[i][14] == entity.itemType) {
                                items[itemCount] = i;
                                ++itemCount;
                                break;
                            }
                        }

                        for (int i = 0; i < GameEngine.toolTypes.length; ++i) {
                            if (i == entity.params[42]) {
                                tools[toolCount] = i;
                                ++toolCount;
                                break;
                            }
                        }
                    } else if (entity.kind == 9 && entity.params[3] == row) {
                        GameEngine.linkedEffect = GameEngine.rowTypes[row][14];
                    }
                }
            }
        }

        if (itemCount > 0) {
            GameEngine.linkedItems = new int[itemCount];

            for (int i = 0; i < itemCount; ++i) {
                GameEngine.linkedItems[i] = items[i];
            }
        }

        if (toolCount > 0) {
            GameEngine.linkedTools = new int[toolCount];

            for (int i = 0; i < toolCount; ++i) {
                GameEngine.linkedTools[i] = tools[i];
            }
        }
    }

    public static void ensureInitializedAndLoad() {
        byte[] data = null;
        int position = 0;
        ensureInitialized();
        String key = new StringBuffer().append("PETACHIVEMENTS").append(GameEngine.saveTree.values[1]).toString();
        if (ScreenManager.isActive()) data = GameEngine.loadRecord(key);
        if (data != null && ScreenManager.isActive()) {
            // Offsets mirror saveAchievements: four header bytes, then 17 ints at offsets 4 to 68.
            // position ends at 72, where the queues begin.
            position += 4;
            GameEngine.achievementMask = GameEngine.readInt(data, 4);
            position += 4;
            GameEngine.collectedTotal = GameEngine.readInt(data, 8);
            position += 4;
            GameEngine.chestCount = GameEngine.readInt(data, 12);
            position += 4;
            GameEngine.skillCount = GameEngine.readInt(data, 16);
            position += 4;
            GameEngine.turnCount = GameEngine.readInt(data, 20);
            position += 4;
            GameEngine.eventCount = GameEngine.readInt(data, 24);
            position += 4;
            GameEngine.battleCount = GameEngine.readInt(data, 28);
            position += 4;
            GameEngine.repairCount = GameEngine.readInt(data, 32);
            position += 4;
            GameEngine.firstMarked = GameEngine.readInt(data, 36);
            position += 4;
            GameEngine.secondMarked = GameEngine.readInt(data, 40);
            position += 4;
            GameEngine.thirdMarked = GameEngine.readInt(data, 44);
            position += 4;
            GameEngine.fourthMarked = GameEngine.readInt(data, 48);
            position += 4;
            GameEngine.recordBase = GameEngine.readInt(data, 52);
            position += 4;
            GameEngine.recordHigh = GameEngine.readInt(data, 56);
            position += 4;
            GameEngine.eventQueueSize = GameEngine.readInt(data, 60);
            position += 4;
            GameEngine.flagQueueSize = GameEngine.readInt(data, 64);
            position += 4;
            GameEngine.bonusCounter = GameEngine.readInt(data, 68);
            position += 4;

            int i;
            // Reads as many entries as the arrays already hold, so their lengths must equal the
            // lengths used when saving.
            for (i = 0; i < GameEngine.eventQueue.length; ++i) {
                GameEngine.eventQueue[i] = GameEngine.readInt(data, position);
                position += 4;
            }

            for (i = 0; i < GameEngine.flagQueue.length; ++i) {
                GameEngine.flagQueue[i] = GameEngine.readInt(data, position);
                position += 4;
            }

            for (i = 0; i < GameEngine.achievementSlots.length; ++i) {
                GameEngine.achievementSlots[i][0] = GameEngine.readInt(data, position);
                position += 4;
                GameEngine.achievementSlots[i][1] = GameEngine.readInt(data, position);
                position += 4;
                GameEngine.achievementSlots[i][2] = GameEngine.readInt(data, position);
                position += 4;
                GameEngine.achievementSlots[i][3] = GameEngine.readInt(data, position);
                position += 4;
            }
        } else {
            resetState();
        }
    }

    static void loadInventory() {
        String key = new StringBuffer().append("PETINVENTORY").append(GameEngine.saveTree.values[1]).toString();
        byte[] data = null;
        if (ScreenManager.isActive()) data = GameEngine.loadRecord(key);

        int position = 4;
        if (data != null && ScreenManager.isActive()) {
            GameEngine.inventory = new short[GameEngine.readShort(data, 4)][];

            for (int category = 0; category < GameEngine.inventory.length; ++category) {
                position += 2;
                GameEngine.inventory[category] = new short[GameEngine.readShort(data, position)];

                for (int item = 0; item < GameEngine.inventory[category].length; ++item) {
                    position += 2;
                    GameEngine.inventory[category][item] = GameEngine.readShort(data, position);
                }
            }
        } else {
            initCounters();
        }
    }

    static void decrementAndRelease(int category, int item) {
        // Only an owned value drops by 1000, back to its plain count: 1003 becomes 3.
        if (GameEngine.inventory[category][item] >= 1000) {
            GameEngine.inventory[category][item] -= 1000;
            incrementCounter();
        }
    }

    static void incrementAndAction(final int category, final int item) {
        // values from 1000 up mark an owned entry
        if (GameEngine.inventory[category][item] < 1000) {
            ++GameEngine.inventory[category][item];
            if (GameEngine.inventory[category][item] >= 1000) {
                GameEngine.inventory[category][item] = 999;
            }
        } else {
            // From 1000 up the value counts from 1000 to 1999 and then wraps. 1999 steps to 2000
            // and returns to 1000, so the value never leaves the owned range.
            ++GameEngine.inventory[category][item];
            if (GameEngine.inventory[category][item] >= 2000) {
                GameEngine.inventory[category][item] = 1000;
            }
        }

        revealTiles(category, item);
        incrementCounter();
        short resource = getEntryField(category, item, 5);
        int amount = getEntryField(category, item, 4) * GameEngine.categoryMultiplier(category);
        // With nothing in storage the resource is granted now, scaled by categoryMultiplier.
        // Otherwise the item goes to storage.
        if (!hasPositive(category, item)) {
            ScreenManager.triggerMatching(17, category, item, -1);
            GameEngine.addResource(resource, amount, false);
        } else {
            GameEngine.storeItem(category, item);
        }
    }

    static int countAvailable(int itemType) {
        final int column = itemType;
        int resultCount = 0;

        // A specific category counts its completed sets; -1 sums all categories.
        if (column != -1) {
            for (int i = 0; i < GameEngine.collections[column].length; ++i) {
                int lastIndex = GameEngine.collections[column][i].length - 1;
                if (GameEngine.collections[column][i][lastIndex] == 1) {
                    ++resultCount;
                }
            }
        } else {
            resultCount = 0 + countAvailable(0) + countAvailable(1) + countAvailable(3) + countAvailable(2) + countAvailable(4);
        }
        return resultCount;
    }

    public static void bumpStateCounter() {
        GameEngine.stateCounter++;
    }

    /**
     * Counts entries not yet owned, below 1000. An unknown category gives 0.
     */
    static int countLocked(final int category) {
        int count = 0;
        switch (category) {
            case 0:
                for (int i = 0; i < GameEngine.rowTypes.length; ++i) {
                    if (!isFilled(0, i)) {
                        ++count;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < GameEngine.itemTypes.length; ++i) {
                    if (!isFilled(1, i)) {
                        ++count;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < GameEngine.slotTypes.length; ++i) {
                    if (!isFilled(2, i)) {
                        ++count;
                    }
                }
                break;
            case 3:
                for (short i = 0; i < GameEngine.skillTypes.length; ++i) {
                    if (!isFilled(3, i)) {
                        ++count;
                    }
                }
                break;
            case 4:
                for (int i = 0; i < GameEngine.toolTypes.length; ++i) {
                    if (!isFilled(4, i)) {
                        ++count;
                    }
                }
                break;
            default:
                break;
        }

        return count;
    }

    static int forwardResolve(int first, int second, int third, boolean firstFlag, boolean secondFlag) {
        return GameEngine.resolve(first, second, third, firstFlag, secondFlag);
    }

    /**
     * Index layout: 5 to 7 hold the active units and 8 the seed. 9 to 17 hold three stats per
     * unit. 18 to 65 hold skill fields, grouped field by field with the three units side by side.
     * 66 to 74 hold enemy and level totals.
     */
    public static void saveLevelState() {
        int first = GameEngine.activeUnits[0];
        int second = GameEngine.activeUnits[1];
        int third = GameEngine.activeUnits[2];
        TreeNode root = getRootNode();
        root.values[5] = first;
        root.values[6] = second;
        root.values[7] = third;
        root.values[8] = GameEngine.levelSeed;
        root.values[9] = GameEngine.unitStats[first][3];
        root.values[10] = GameEngine.unitStats[first][4];
        root.values[11] = GameEngine.unitStats[first][9];
        root.values[12] = GameEngine.unitStats[second][3];
        root.values[13] = GameEngine.unitStats[second][4];
        root.values[14] = GameEngine.unitStats[second][9];
        root.values[15] = GameEngine.unitStats[third][3];
        root.values[16] = GameEngine.unitStats[third][4];
        root.values[17] = GameEngine.unitStats[third][9];
        root.values[18] = GameEngine.unitSkills[first][0][1];
        root.values[19] = GameEngine.unitSkills[second][0][1];
        root.values[20] = GameEngine.unitSkills[third][0][1];
        root.values[21] = GameEngine.unitSkills[first][0][2];
        root.values[22] = GameEngine.unitSkills[second][0][2];
        root.values[23] = GameEngine.unitSkills[third][0][2];
        root.values[24] = GameEngine.unitSkills[first][0][6];
        root.values[25] = GameEngine.unitSkills[second][0][6];
        root.values[26] = GameEngine.unitSkills[third][0][6];
        root.values[27] = GameEngine.unitSkills[first][0][8];
        root.values[28] = GameEngine.unitSkills[second][0][8];
        root.values[29] = GameEngine.unitSkills[third][0][8];
        root.values[30] = GameEngine.unitSkills[first][2][1];
        root.values[31] = GameEngine.unitSkills[second][2][1];
        root.values[32] = GameEngine.unitSkills[third][2][1];
        root.values[33] = GameEngine.unitSkills[first][2][2];
        root.values[34] = GameEngine.unitSkills[second][2][2];
        root.values[35] = GameEngine.unitSkills[third][2][2];
        root.values[36] = GameEngine.unitSkills[first][2][6];
        root.values[37] = GameEngine.unitSkills[second][2][6];
        root.values[38] = GameEngine.unitSkills[third][2][6];
        root.values[39] = GameEngine.unitSkills[first][2][8];
        root.values[40] = GameEngine.unitSkills[second][2][8];
        root.values[41] = GameEngine.unitSkills[third][2][8];
        root.values[42] = GameEngine.unitSkills[first][1][1];
        root.values[43] = GameEngine.unitSkills[second][1][1];
        root.values[44] = GameEngine.unitSkills[third][1][1];
        root.values[45] = GameEngine.unitSkills[first][1][2];
        root.values[46] = GameEngine.unitSkills[second][1][2];
        root.values[47] = GameEngine.unitSkills[third][1][2];
        root.values[48] = GameEngine.unitSkills[first][1][6];
        root.values[49] = GameEngine.unitSkills[second][1][6];
        root.values[50] = GameEngine.unitSkills[third][1][6];
        root.values[51] = GameEngine.unitSkills[first][1][8];
        root.values[52] = GameEngine.unitSkills[second][1][8];
        root.values[53] = GameEngine.unitSkills[third][1][8];
        root.values[54] = GameEngine.unitSkills[first][1][9];
        root.values[55] = GameEngine.unitSkills[second][1][9];
        root.values[56] = GameEngine.unitSkills[third][1][9];
        root.values[57] = GameEngine.unitSkills[first][1][10];
        root.values[58] = GameEngine.unitSkills[second][1][10];
        root.values[59] = GameEngine.unitSkills[third][1][10];
        root.values[60] = GameEngine.unitSkills[first][1][11];
        root.values[61] = GameEngine.unitSkills[second][1][11];
        root.values[62] = GameEngine.unitSkills[third][1][11];
        root.values[63] = GameEngine.unitSkills[first][1][12];
        root.values[64] = GameEngine.unitSkills[second][1][12];
        root.values[65] = GameEngine.unitSkills[third][1][12];
        root.values[66] = GameEngine.enemyStats[0];
        root.values[67] = GameEngine.enemyStats[1];
        root.values[68] = GameEngine.enemyStats[2];
        root.values[69] = GameEngine.levelScore;
        root.values[70] = GameEngine.enemyLevels[0];
        root.values[71] = GameEngine.enemyLevels[1];
        root.values[72] = GameEngine.enemyLevels[2];
        root.values[73] = GameEngine.levelTurns;
        root.values[74] = GameEngine.levelGold;
        bumpStateCounter();
    }

    public static boolean isAllowedState(int state) {
        boolean allowed = false;
        switch (state) {
            case -1:
            case 0:
            case 4:
            case 7:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                allowed = true;
                break;
            default:
                break;
        }

        // -1 appears in the list but still returns false.
        if (state == -1) {
            return false;
        }
        return allowed;
    }

    static TreeNode getRootNode() {
        return GameEngine.saveTree.children[GameEngine.saveTree.values[1]];
    }

    public static void bumpCounterC() {
        GameEngine.collectionCounter++;
    }

    /**
     * Picks tuning row 6, 7 or 8 by the unit's values[3] and adds 10 per actionIndex: a base of 40
     * with actionIndex 2 gives 60. Any other values[3] gives 0.
     */
    public static int pickDamageBase(int actionIndex) {
        switch (findChildNode(GameEngine.currentRow, GameEngine.currentColumn, 0).children[0].values[3]) {
            case 0:
                return GameEngine.tuning[6][0] + actionIndex * 10;
            case 1:
                return GameEngine.tuning[7][0] + actionIndex * 10;
            case 2:
                return GameEngine.tuning[8][0] + actionIndex * 10;
            default:
                return 0;
        }
    }

    /**
     * Counts entries that pass isMaxed or have stock in storage.
     */
    static int countAvailable2(final int category) {
        int count = 0;
        switch (category) {
            case 0:
                for (int i = 0; i < GameEngine.rowTypes.length; ++i) {
                    if (isMaxed(0, i) || hasPositive(0, i)) {
                        ++count;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < GameEngine.itemTypes.length; ++i) {
                    if (isMaxed(1, i) || hasPositive(1, i)) {
                        ++count;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < GameEngine.slotTypes.length; ++i) {
                    if (isMaxed(2, i) || hasPositive(2, i)) {
                        ++count;
                    }
                }
                break;
            case 3:
                for (short i = 0; i < GameEngine.skillTypes.length; ++i) {
                    if (isMaxed(3, i) || hasPositive(3, i)) {
                        ++count;
                    }
                }
                break;
            case 4:
                for (int i = 0; i < GameEngine.toolTypes.length; ++i) {
                    if (isMaxed(4, i) || hasPositive(4, i)) {
                        ++count;
                    }
                }
                break;
            default:
                break;
        }
        return count;
    }

    public static void bumpCounterD() {
        GameEngine.useCounter++;
    }

    /**
     * A non-null secondaryTable marks the tables as loaded. Both tables are loaded, then both are
     * prepared, all inside one open pack.
     */
    private static void ensureInitialized() {
        if (GameEngine.secondaryTable != null) {
            return;
        }

        GameEngine.openPack("/7");
        GameEngine.primaryTable = (int[][]) GameEngine.loadTable(11);
        GameEngine.secondaryTable = (int[][]) GameEngine.loadTable(18);
        GameEngine.primaryTable = PetGameScreens.prepareTable(GameEngine.primaryTable);
        GameEngine.secondaryTable = PetGameScreens.prepareTable(GameEngine.secondaryTable);
        GameEngine.closePack();
    }

    /**
     * Does nothing unless slot is an index of saveTree's children.
     */
    static void selectSave(int slot) {
        for (int i = 0; i < GameEngine.saveTree.childCount; ++i) {
            if (i == slot) {
                // Both trees must point at the same slot before the loads run, because every
                // record key and getRootNode read saveTree.values[1].
                GameEngine.saveTree.values[1] = slot;
                GameEngine.resultTree.values[1] = slot;
                PetGameScreens.resetScreens();
                loadDate();
                loadInventory();
                loadStorage();
                loadCollections();
                ensureInitializedAndLoad();
                if (!ScreenManager.isActive()) {
                    TreeNode node;
                    (node = new TreeNode()).type = 1;
                    // The 78 values cover indices 5 to 74 used by saveLevelState and
                    // loadNodeState, the timer at 75 and the modulus at 77.
                    node.values = new int[78];
                    node.values[0] = GameEngine.saveTree.children[i].values[0];
                    node.values[1] = 1000;
                    node.values[2] = 0;
                    node.values[3] = 0;
                    node.values[4] = 0;
                    // values[77] is the modulus in updateNode, so it must not be 0.
                    node.values[77] = 1;

                    // Six empty rows are created. processEntry reads root.children[rowCount], so
                    // rows can only be added while rowCount is below this count.
                    for (int k = 0; k < 6; ++k) {
                        addEmptyChild(node);
                    }

                    GameEngine.saveTree.children[slot] = node;
                    TreeNode resultNode;
                    (resultNode = new TreeNode()).type = 1;
                    resultNode.values = new int[78];
                    resultNode.values[0] = GameEngine.saveTree.children[i].values[0];
                    resultNode.values[1] = 1000;
                    resultNode.values[2] = 0;
                    resultNode.values[3] = 0;
                    resultNode.values[4] = 0;
                    GameEngine.resultTree.children[slot] = resultNode;
                } else {
                    loadNodeState();
                }

                PetGameScreens.refreshLayout();
                Entity.clearAll();
                resetLayers();
                GameEngine.startSession();
                GameEngine.sessionStarted = false;
                ScreenManager.setAllFlags(false);
                setSelectionBounds(-1, -1);
                ScreenManager.setCursor(-1, -1);
                GameEngine.gameState = 1;
                // finishTurn clears any scene state left over from the previous slot.
                finishTurn();
            }
        }
    }

    /**
     * Panel cells are numbered 6 below their pending values. Every marker first gets frame 58,
     * then the selected one is set to frame 141.
     */
    public static void drawPendingMarkers() {
        for (int i = 0; i < GameEngine.pendingCells.length; ++i) {
            SoundRegistry.setCellFrame(GameEngine.screenPanels[GameEngine.screenId], GameEngine.pendingCells[i] - 6, 58);
        }

        SoundRegistry.setCellFrame(GameEngine.screenPanels[GameEngine.screenId], GameEngine.pendingCells[GameEngine.pendingSelection] - 6, 141);
    }

    static void pauseUpdates() {
        ScreenManager.refreshIfNeeded();
        GameEngine.updatesPaused = true;
        GameEngine.restarting = false;
        GameEngine.pauseTicks = 0;
    }

    /**
     * Every cell's type-5 slot must have values[1] = 1. A cell without a type-5 slot makes
     * findChildNode return null, and this method then throws.
     */
    private static boolean isFullyExplored(int row) {
        TreeNode cells = getRootNode().children[row].children[0];
        boolean full = true;

        for (int i = 0; i < cells.childCount; ++i) {
            if (findChildNode(row, i, 0).values[1] == 0) {
                full = false;
                break;
            }
        }

        return full;
    }

    /**
     * Reads from offset 4 with the same advance-then-read stepping used by saveCollections.
     * Without a record, a fresh all-zero matrix is built.
     */
    static void loadCollections() {
        String key = new StringBuffer().append("PETCOLLECTIONS").append(GameEngine.saveTree.values[1]).toString();
        byte[] data = null;
        if (ScreenManager.isActive()) {
            data = GameEngine.loadRecord(key);
        }

        int position = 4;
        if (data != null && ScreenManager.isActive()) {
            GameEngine.collections = new byte[GameEngine.readByte(data, 4)][][];

            for (int category = 0; category < GameEngine.collections.length; ++category) {
                ++position;
                GameEngine.collections[category] = new byte[GameEngine.readByte(data, position)][];

                for (int set = 0; set < GameEngine.collections[category].length; ++set) {
                    ++position;
                    GameEngine.collections[category][set] = new byte[GameEngine.readByte(data, position)];

                    for (int k = 0; k < GameEngine.collections[category][set].length; ++k) {
                        ++position;
                        GameEngine.collections[category][set][k] = GameEngine.readByte(data, position);
                    }
                }
            }
        } else {
            allocateFlagMatrix();
        }
    }

    public static void resetLayers() {
        GameEngine.layerDirty[0] = true;
        Entity.clearLayer(2);
        Entity.clearLayer(3);
        Entity.clearLayer(4);
        Entity.clearLayer(5);
        Entity.resetLayer(0);
        Entity.resetLayer(1);
        Entity.hideLayer(2);
        Entity.hideLayer(3);
        Entity.hideLayer(4);
        GameEngine.hero = null;
    }

    static void handleActions() {
        GameEngine.openScreen(47, true, false, 0);
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        for (int row = lastRow = GameEngine.currentRow; row <= lastRow; ++row) {
            TreeNode rowNode;
            if ((rowNode = root.children[row]).values[1] == 1) {
                TreeNode cells = rowNode.children[0];

                for (int column = 0; column < cells.childCount; ++column) {
                    TreeNode cell = cells.children[column];
                    TreeNode slot = findChildNode(row, column, 0);

                    for (int k = 0; k < cell.childCount; ++k) {
                        // Type 7 slots use layer 1 and type 6 slots use layer 2, matching
                        // drawSideSprite and drawSprite. Both need the cell's type-5 slot to be
                        // occupied.
                        if (cell.children[k].type == 7 && slot.values[1] == 1) {
                            int[] position = GameEngine.cellPosition(row, column, 1, null);
                            int hit = -1;
                            if (GameEngine.pointerDown && (GameEngine.pointerEvent == 11 || GameEngine.pointerEvent == 5) && hitTest(GameEngine.pointerX, GameEngine.pointerY, GameEngine.sideHitBox, position[0] - GameEngine.cameraX, position[1] - GameEngine.cameraY)) {
                                GameEngine.pointerEvent = -1;
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.currentRow = row;
                                GameEngine.currentColumn = column;
                                ScreenManager.triggerMatching(30, row, column, -1);
                                if (cell.children[k].values[1] == 0) {
                                    PetGameScreens.openSlotMenu();
                                } else {
                                    GameEngine.confirm(GameEngine.text(142), 38, GameEngine.text(134));
                                    GameEngine.playSound(19, false);
                                }
                            }
                        } else if (cell.children[k].type == 6 && slot.values[1] == 1) {
                            int[] position = GameEngine.cellPosition(row, column, 2, null);
                            int hit = -1;
                            if (GameEngine.pointerDown && (GameEngine.pointerEvent == 11 || GameEngine.pointerEvent == 5) && hitTest(GameEngine.pointerX, GameEngine.pointerY, GameEngine.sideHitBox, position[0] - GameEngine.cameraX, position[1] - GameEngine.cameraY)) {
                                GameEngine.pointerEvent = -1;
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.currentRow = row;
                                GameEngine.currentColumn = column;
                                ScreenManager.triggerMatching(30, row, column, -1);
                                if (cell.children[k].values[1] == 0) {
                                    PetGameScreens.openSideSlotMenu();
                                } else {
                                    GameEngine.confirm(GameEngine.text(142), 39, GameEngine.text(134));
                                    GameEngine.playSound(19, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
