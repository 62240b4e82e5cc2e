/*
 * Holds the game rules and save logic for the per-save state kept in GameEngine statics. The
 * save's tree is reached through getRootNode. Each type-3 row child has a first child whose
 * children are type-4 cells, and each cell holds slot nodes of types 5, 6, 7 and 11; a filled slot
 * carries a unit or helper node as its first child. Input handlers hit-test the cursor against
 * slot positions from findLocation, then change the tree, the counts in tileMap, overlayMap and
 * fabricHitMask, and the UI cells. checkAchievement and checkTrigger turn that progress into flag
 * bits and queued event ids. selectSave picks the slot index that every record key and getRootNode
 * use and then loads each record, saveAll writes them back, and the inventory, storage, collection
 * and achievement readers start at offset 4, past the header bytes their writers copy from
 * getLoadBuffer.
 */
import java.util.Date;

public final class PetRegistry {

    /**
     * Moves the grid cursor for one key code. infoMode (key 17: open the info screen) is cleared before the active check,
     * so after key 17 it stays true for a single call only.
     */
    static void updateMovement() {
        // When the grid is not shown nothing changes, not even infoMode; the per-call clear of
        // infoMode only happens after this check passes.
        if (!GameEngine.creatureShow) return;
        GameEngine.infoMode = false;
        if (!ScreenController.isInBattle()) {
            return;
        }

        // rowStart is the cursor rounded down to a multiple of columns, the first cell of its row,
        // and rowPart is 0 for the row's first three cells and 1 for the next three. With 6
        // columns and cursor 10: rowStart is 6 and rowPart is (10 - 6) / 3 = 1.
        final int rowStart = GameEngine.hurdleStepTimer / GameEngine.currentMenu.columns * GameEngine.currentMenu.columns;
        final int rowPart = (GameEngine.hurdleStepTimer - rowStart) / 3;
        int previousCursor;
        // formIndex holds the key code, and codes 1/14, 2/8, 3/12 and 4/10 share branches. Each
        // branch has a dirty-menu form, which works on rowStart and rowPart, and a plain form,
        // which works on groups of five entries.
        switch (GameEngine.formIndex) {
            case 1:
            case 14:
                if (GameEngine.currentMenu.dirty) {
                    // From the second half of a row the cursor returns to the row's first cell;
                    // from the first half the grid closes and a full redraw is requested.
                    if (rowPart == 1) {
                        GameEngine.hurdleStepTimer = rowStart;
                        GameEngine.playSound(-1, false);
                        GameEngine.musicPlaying = true;
                    } else {
                        GameEngine.creatureShow = false;
                        GameEngine.setMenuVisible(false);
                        ListView.scrolling = false;
                        GameEngine.playSound(-1, false);
                        GameEngine.needsFullRedraw = true;
                    }
                } else if (GameEngine.hurdleStepTimer % 5 > 0) {
                    // Plain form: inside a group of five the cursor steps back one and the scroll
                    // offset follows by one cellHeight. At a group's first entry (index divisible
                    // by 5) the grid closes instead, so cursor 7 goes to 6 and cursor 5 closes the
                    // grid.
                    --GameEngine.hurdleStepTimer;
                    GameEngine.currentSubStage -= GameEngine.currentMenu.cellHeight;
                    GameEngine.currentMenu.handleDrag(5, GameEngine.hurdleStepTimer, true);
                    GameEngine.playSound(-1, false);
                } else {
                    GameEngine.creatureShow = false;
                    GameEngine.setMenuVisible(false);
                    ListView.scrolling = false;
                }
                break;
            case 2:
            case 8:
                if (GameEngine.currentMenu.dirty) {
                    if (rowPart == 0) {
                        // rowStart + 3 is the first cell of the row's second half; with 6 columns
                        // cursor 1 becomes 3. From the second half this key moves nothing.
                        GameEngine.hurdleStepTimer = rowStart + 2 + 1;
                        GameEngine.playSound(-1, false);
                        GameEngine.musicPlaying = true;
                    }
                } else if (GameEngine.hurdleStepTimer % 5 < 4 && GameEngine.hurdleStepTimer < GameEngine.effectCount - 1) {
                    // Steps forward unless the cursor is on a group's last entry (index % 5 == 4)
                    // or on the last entry overall, effectCount - 1.
                    ++GameEngine.hurdleStepTimer;
                    GameEngine.currentSubStage += GameEngine.currentMenu.cellHeight;
                    GameEngine.currentMenu.handleDrag(5, GameEngine.hurdleStepTimer, true);
                    GameEngine.playSound(-1, false);
                }
                break;
            case 3:
            case 12:
                // previousCursor lets a move that lands below 0 be undone further down.
                previousCursor = GameEngine.hurdleStepTimer;
                if (GameEngine.currentMenu.dirty) {
                    // From the first cell of a row the cursor goes back three, into the previous
                    // row, and scrolling is set to mark the row change. With 6 columns cursor 6
                    // becomes 3.
                    if (GameEngine.hurdleStepTimer == rowStart && rowPart == 0) {
                        GameEngine.hurdleStepTimer -= 3;
                        if (GameEngine.hurdleStepTimer >= 0) {
                            GameEngine.playSound(-1, false);
                        }
                        GameEngine.musicPlaying = true;
                        ListView.scrolling = true;
                    } else if (GameEngine.hurdleStepTimer - 3 == rowStart && rowPart == 1) {
                        // From the first cell of the second half the cursor goes back columns - 1,
                        // so with 6 columns cursor 9 becomes 4.
                        GameEngine.hurdleStepTimer -= GameEngine.currentMenu.columns - 1;
                        if (GameEngine.hurdleStepTimer >= 0) {
                            GameEngine.playSound(-1, false);
                        }
                        GameEngine.musicPlaying = true;
                        ListView.scrolling = true;
                    } else {
                        --GameEngine.hurdleStepTimer;
                        GameEngine.playSound(-1, false);
                        GameEngine.musicPlaying = true;
                        ListView.scrolling = false;
                    }
                    // A negative result only skipped the sound above; here the cursor itself is
                    // put back, so the cursor stays on the very first cell.
                    if (GameEngine.hurdleStepTimer < 0) {
                        GameEngine.hurdleStepTimer = previousCursor;
                    }
                } else {
                    // Plain form: back one group of five, except from the first group, where the
                    // cursor stays put; handleDrag and the sound run either way.
                    if (GameEngine.hurdleStepTimer >= 5) {
                        GameEngine.hurdleStepTimer -= 5;
                    }
                    GameEngine.currentMenu.handleDrag(5, GameEngine.hurdleStepTimer, false);
                    GameEngine.playSound(-1, false);
                }
                break;
            case 4:
            case 10:
                previousCursor = GameEngine.hurdleStepTimer;
                if (GameEngine.currentMenu.dirty) {
                    // From the last cell of the first half the cursor jumps three forward; with 6
                    // columns cursor 2 becomes 5.
                    if (GameEngine.hurdleStepTimer - 2 == rowStart && rowPart == 0) {
                        GameEngine.hurdleStepTimer += 3;
                        if (GameEngine.hurdleStepTimer < GameEngine.effectCount) {
                            GameEngine.playSound(-1, false);
                        }
                        GameEngine.musicPlaying = true;
                        ListView.scrolling = true;
                    } else if (GameEngine.hurdleStepTimer - (GameEngine.currentMenu.columns - 1) == rowStart && rowPart == 1) {
                        // From the row's last cell (rowStart + columns - 1) in the second half the
                        // cursor moves forward columns - 1 into the next row: with 6 columns
                        // cursor 5 becomes 10.
                        GameEngine.hurdleStepTimer += GameEngine.currentMenu.columns - 1;
                        if (GameEngine.hurdleStepTimer < GameEngine.effectCount) {
                            GameEngine.playSound(-1, false);
                        }
                        GameEngine.musicPlaying = true;
                        ListView.scrolling = true;
                    } else {
                        ++GameEngine.hurdleStepTimer;
                        GameEngine.playSound(-1, false);
                        GameEngine.musicPlaying = true;
                        ListView.scrolling = false;
                    }
                    // A move past the last entry is undone, mirroring the below-zero check used
                    // for the opposite key.
                    if (GameEngine.hurdleStepTimer >= GameEngine.effectCount) {
                        GameEngine.hurdleStepTimer = previousCursor;
                    }
                } else {
                    // Plain form: forward one group of five only while a full group remains ahead.
                    // With effectCount 12, cursor 6 goes to 11 and cursor 7 stays.
                    if (GameEngine.hurdleStepTimer < GameEngine.effectCount - 5) {
                        GameEngine.hurdleStepTimer += 5;
                    }
                    GameEngine.currentMenu.handleDrag(5, GameEngine.hurdleStepTimer, false);
                    GameEngine.playSound(-1, false);
                }
                break;
            case 17:
                GameEngine.musicPlaying = true;
                GameEngine.playSound(-1, false);
                GameEngine.infoMode = true;
                break;
            default:
                break;
        }

        // The flag is written after the switch so that it follows any close made above; a closed
        // grid clears it.
        SoundRegistry.setCellFlag(71, 17, GameEngine.creatureShow);
    }

    /**
     * Reveals every entry in one collection category whose id equals targetId. Categories 0 to 4
     * scan the wall, ladder, door, spike and coin layers. In each layer row the ids start at
     * column 5, and fabricHitMask[category][row][column - 5] records the reveal. Bytes already set
     * are skipped, so a repeat call neither recounts nor re-triggers, and any other category does
     * nothing.
     */
    static void revealTiles(int categoryIndex, int targetId) {
        switch (categoryIndex) {
            case 0:
                for (int i = 0; i < GameEngine.wallLayer.length; i++) {
                    for (int j = 5; j < GameEngine.wallLayer[i].length; j++) {
                        // An id repeated within one row is revealed once per column it appears in,
                        // and each reveal bumps collectionCounter.
                        if (GameEngine.wallLayer[i][j] == targetId && GameEngine.fabricHitMask[0][i][j - 5] == 0) {
                            GameEngine.fabricHitMask[0][i][j - 5] = 1;
                            bumpCounterC();
                            // revealCell runs after each new bit, so a set is marked complete on
                            // the same call that sets its last item.
                            revealCell(0, i);
                        }
                    }
                }
                return;
            case 1:
                for (int i = 0; i < GameEngine.ladderLayer.length; i++) {
                    for (int j = 5; j < GameEngine.ladderLayer[i].length; j++) {
                        if (GameEngine.ladderLayer[i][j] == targetId && GameEngine.fabricHitMask[1][i][j - 5] == 0) {
                            GameEngine.fabricHitMask[1][i][j - 5] = 1;
                            bumpCounterC();
                            revealCell(1, i);
                        }
                    }
                }
                return;
            case 2:
                for (int i = 0; i < GameEngine.doorLayer.length; i++) {
                    for (int j = 5; j < GameEngine.doorLayer[i].length; j++) {
                        if (GameEngine.doorLayer[i][j] == targetId && GameEngine.fabricHitMask[2][i][j - 5] == 0) {
                            GameEngine.fabricHitMask[2][i][j - 5] = 1;
                            bumpCounterC();
                            revealCell(2, i);
                        }
                    }
                }
                return;
            case 3:
                for (int i = 0; i < GameEngine.spikeLayer.length; i++) {
                    for (int j = 5; j < GameEngine.spikeLayer[i].length; j++) {
                        if (GameEngine.spikeLayer[i][j] == targetId && GameEngine.fabricHitMask[3][i][j - 5] == 0) {
                            GameEngine.fabricHitMask[3][i][j - 5] = 1;
                            bumpCounterC();
                            revealCell(3, i);
                        }
                    }
                }
                return;
            case 4:
                for (int i = 0; i < GameEngine.coinLayer.length; i++) {
                    for (int j = 5; j < GameEngine.coinLayer[i].length; j++) {
                        if (GameEngine.coinLayer[i][j] == targetId && GameEngine.fabricHitMask[4][i][j - 5] == 0) {
                            GameEngine.fabricHitMask[4][i][j - 5] = 1;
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
     * Builds a type-13 unit node, attaches it to the current player node in pauseScreen and bumps
     * stateCounter. Its values hold the id followed by the parameters at indices 1 to 10, but not
     * in parameter order: atkConverted goes last, at index 10, after defBonus at 8 and defBase at
     * 9.
     */
    static TreeNode createUnitNode(int nodeType, int unitId, int entityId, int hp, int maxHP, int atkBase, int atkBonus, int atkConverted, int defBonus, int defBase) {
        TreeNode unitMember = new TreeNode();
        unitMember.type = 13;
        unitMember.values = new int[11];
        // The id is one past the largest type-13 value found in resultTree, where the node is
        // attached.
        unitMember.values[0] = TreeNode.maxValueOfType(GameEngine.pauseScreen, 13) + 1;
        unitMember.values[1] = nodeType;
        unitMember.values[2] = unitId;
        unitMember.values[3] = entityId;
        unitMember.values[4] = hp;
        unitMember.values[5] = maxHP;
        unitMember.values[6] = atkBase;
        unitMember.values[7] = atkBonus;
        unitMember.values[8] = defBonus;
        unitMember.values[9] = defBase;
        unitMember.values[10] = atkConverted;

        getCurrentPlayerNode().addChild(unitMember);
        bumpStateCounter();

        return unitMember;
    }

    /**
     * Lowers an unowned count by one and bumps actionCount; owned entries, 1000 and up, are left
     * as they are. There is no lower limit, so 0 becomes -1, while 5 becomes 4 and 1003 stays.
     */
    static void decrementCount(int categoryIndex, int targetId) {
        if (GameEngine.tileMap[categoryIndex][targetId] < 1000) {
            --GameEngine.tileMap[categoryIndex][targetId];
            incrementCounter();
        }
    }

    /**
     * Handles a tap on a filled type-5 slot of the current row while a scene is open. It records
     * the row and column, adds the candidate held in cursorX to category 3 through
     * incrementAndAction, which also charges its cost, spawns the unit's enemy group and closes
     * the scene through finishTurn.
     */
    static void handleSelection() {
        GameEngine.applyKeyStateDetailed(47, true, false, 0);
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        // lastRow is set to levelGems in the loop header, so the loop body runs exactly once, for
        // the current row.
        for (int row = lastRow = GameEngine.levelGems; row <= lastRow; ++row) {
            TreeNode rowNode;
            // values[1] == 1 marks a row that processEntry has built; unbuilt rows have no cells
            // to test.
            if ((rowNode = root.children[row]).values[1] == 1) {
                TreeNode cells = rowNode.children[0];

                for (int column = 0; column < cells.childCount; ++column) {
                    TreeNode cell = cells.children[column];

                    for (int k = 0; k < cell.childCount; ++k) {
                        if (cell.children[k].type == 5 && cell.children[k].values[1] == 1) {
                            int[] position = GameEngine.findLocation(row, column, 0, null);
                            int hit = -1;
                            // A tap counts only while puzzleNeedsRedraw is set and formState is 11
                            // or 5. Setting formState to -1 makes every later slot in this pass
                            // fail the test, so one tap selects at most one slot.
                            if (GameEngine.puzzleNeedsRedraw && (GameEngine.formState == 11 || GameEngine.formState == 5) && hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, GameEngine.creatureIndexes, position[0] - GameEngine.cameraOffsetX, position[1] - GameEngine.cameraOffsetY)) {
                                GameEngine.formState = -1;
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.levelGems = row;
                                GameEngine.eatenGems = column;
                                ScreenController.triggerEvents(30, row, column, -1);
                                // cursorX was set by enterScene; it has to be read here because
                                // finishTurn below resets it to -1.
                                int item = GameEngine.cursorX;
                                GameEngine.creatureShow = false;
                                incrementAndAction(3, item);
                                // The unit is the first child of the type-5 slot at the chosen
                                // cell. Its values[2] and values[1] go to spawnEnemyGroup, and
                                // values[2] also indexes enemyList.
                                TreeNode unit = findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0];
                                Actor.spawnEnemyGroup(unit.values[2], unit.values[1], item, 0, GameEngine.levelGems, GameEngine.eatenGems);
                                GameEngine.playSound(11, false);
                                int[] unitPosition = new int[2];
                                unitPosition[0] = GameEngine.enemyList[unit.values[2]].posX;
                                unitPosition[1] = GameEngine.enemyList[unit.values[2]].posY;
                                updateCameraFocus();
                                // Counts towards achievement 5, whose threshold sits in
                                // viewBounds[21][0].
                                checkAchievement(5, 0);
                                // Event 38 carries field 15 of the candidate's category-3 entry.
                                ScreenController.triggerEvents(38, 3, getEntryField(3, item, 15), -1);
                                finishTurn();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds codes 50, 52, 53, 54 and 56 to 8, 10, 11, 12 and 14; registerSecondaryKeys binds the
     * same five codes to 1, 3, 5, 4 and 2.
     */
    static void registerPrimaryKeys() {
        GameEngine.setKeyBinding(false, 50, 8);
        GameEngine.setKeyBinding(false, 52, 10);
        GameEngine.setKeyBinding(false, 53, 11);
        GameEngine.setKeyBinding(false, 54, 12);
        GameEngine.setKeyBinding(false, 56, 14);
    }

    /**
     * Appends an event id to the seasonBonus queue at pendingTrigger, and popQueue takes ids from
     * the front. The queue holds seasonBonus.length ids, and saveAchievements stores it together
     * with the count.
     */
    private static void recordEvent(int eventId) {
        GameEngine.seasonBonus[GameEngine.pendingTrigger] = eventId;
        ++GameEngine.pendingTrigger;
    }

    /**
     * Draws the bgLayer sprite for node at its layer-2 position, the layer handleActions uses for
     * type-6 slots. node.values[1] picks the bgLayer row whose fields 1 and 2 give the sprite
     * index and frame.
     */
    static void drawSprite(int row, int column, TreeNode node, boolean preview) {
        int slotType = node.values[1];
        short sprite = GameEngine.bgLayer[slotType][1];
        short frame = GameEngine.bgLayer[slotType][2];
        int[] position = GameEngine.findLocation(row, column, 2, null);
        // Preview draws relative to scheduleTable[0][6] and [7] rather than to the camera, lifted
        // 18 pixels more when the node's parent is type 6.
        if (preview) {
            AnimationCursor.drawPreview(GameEngine.sprites[sprite], frame, position[0] - GameEngine.scheduleTable[0][6],
                    node.parent.type == 6 ? position[1] - GameEngine.scheduleTable[0][7] - 18 : position[1] - GameEngine.scheduleTable[0][7]);
        } else {
            // The clip shrinks the view by scheduleTable[0][9] for this draw, and drawOverlay
            // restores the full view afterwards, so the two calls must stay around the draw.
            clipToView();
            GameEngine.sprites[sprite].drawFrame(GameEngine.graphics, frame, position[0] - GameEngine.cameraOffsetX, position[1] - GameEngine.cameraOffsetY, 0, 0, 0);
            drawOverlay();
        }
    }

    /**
     * Appends an unbuilt type-3 row. values[0] is one past what TreeNode.maxValueOfType gives for
     * type 3 over the whole actionTree, and values[1] 0 marks the row as unbuilt, which enterScene
     * and processEntry look for.
     */
    static TreeNode addEmptyChild(TreeNode parent) {
        TreeNode child;
        (child = new TreeNode()).type = 3;
        child.values = new int[2];
        child.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 3) + 1;
        child.values[1] = 0;
        parent.addChild(child);
        return child;
    }

    /**
     * Finds an enemyList index for a new entity built by loadMapLayer(initialState, 0, false),
     * then runs resetState and reset on that entity.
     */
    static int allocateSlot(final int initialState, final int mode) {
        int slotIndex = -1;

        // Find first free (null) slot
        for (int i = 0; i < GameEngine.enemyList.length; ++i) {
            // The slotIndex == -1 test keeps the first null index; later null entries are passed
            // over.
            if (GameEngine.enemyList[i] == null && slotIndex == -1) {
                slotIndex = i;
            }
        }

        // Without a free slot this takes the first index
        for (int i = 0; i < GameEngine.enemyList.length; ++i) {
            if (slotIndex == -1) {
                slotIndex = i;
                break;
            }
        }

        // If we found a slot, create and initialize the entity
        if (slotIndex != -1) {
            // resetState and then reset run after createUnit on every path.
            GameEngine.enemyList[slotIndex] = GameEngine.loadMapLayer(initialState, 0, false);
            GameEngine.enemyList[slotIndex].resetState();
            GameEngine.enemyList[slotIndex].reset();
            // The returned index is where the new entity now sits. With an empty enemyList no loop
            // runs and -1 is returned.
            return slotIndex;
        }

        // Otherwise look for a slot with flag 0x400 set and replace it.
        for (int i = 0; i < GameEngine.enemyList.length; ++i) {
            if ((GameEngine.enemyList[i].flags & 1024) != 0) {
                GameEngine.enemyList[i] = GameEngine.loadMapLayer(initialState, 0, false);
                GameEngine.enemyList[i].resetState();
                GameEngine.enemyList[i].reset();
                return i;
            }
        }

        // No suitable slot found
        return -1;
    }

    /**
     * Copies stored values back into the live fields: inPlaceMode from dragActive, seasonTimer
     * from partySize and the cursor from cutsceneTimer and dialogStep. It then shows the main menu
     * and requests screen 1.
     */
    public static void restoreState() {
        GameEngine.inPlaceMode = GameEngine.dragActive;
        GameEngine.seasonTimer = GameEngine.partySize;
        // cameraOffsetX is restored only in battleMode 1. In other modes the camera keeps its current X.
        if (GameEngine.rewardType == 1) {
            GameEngine.cameraOffsetX = GameEngine.cutsceneStep;
        }
        GameEngine.cursorPosX = GameEngine.cutsceneTimer;
        GameEngine.cursorPosY = GameEngine.dialogStep;
        ScreenController.showMainMenu();
        ScreenController.requestScreen(1);
    }

    /**
     * Opens a placement scene. targetScreen goes into frameSpeed, which cancelSelection reads, and
     * candidateIndex goes into cursorX, which handleSelection and processEntry read. sceneBusy
     * stays set until finishTurn, which also undoes the cell changes made here.
     */
    static void enterScene(int targetScreen, int candidateIndex) {
        // Leaves place mode unless keysDown[37] is set: the current row's info is shown, the flag
        // moves to dragActive and seasonTimer becomes the row's x less 64. For row 2 that is 200 +
        // 2 * 160 - 64 = 456.
        if (GameEngine.inPlaceMode && !GameEngine.keysDown[37]) {
            GameEngine.showItemInfo(GameEngine.levelGems);
            GameEngine.dragActive = GameEngine.inPlaceMode;
            GameEngine.inPlaceMode = false;
            GameEngine.seasonTimer = getRowY(GameEngine.levelGems) - 64;
        }
        GameEngine.sceneBusy = true;
        SoundRegistry.setCellEnabledOn(3, 0, false);
        SoundRegistry.setCellEnabledOn(3, 1, false);
        SoundRegistry.setActive(3, 3, false);
        SoundRegistry.setCellFlag(3, 4, false);
        Screens.updateAllEntities();

        GameEngine.frameSpeed = targetScreen;
        SoundRegistry.setCellEnabledOn(29, 0, false);

        switch (targetScreen) {
            // Case 1 opens level selection, and levelSelectOpen makes finishTurn refocus the
            // camera later.
            case 1:
                SoundRegistry.setCellEnabledOn(4, 7, false);
                GameEngine.sceneIndex = 0;
                GameEngine.levelSelectOpen = true;

                TreeNode root = getRootNode();
                int[] coords = new int[2];

                // first empty row
                for (int i = 0; i < root.childCount; ++i) {
                    if (root.children[i].type == 3 && root.children[i].values[1] == 0) {
                        // coords becomes (getRowY(i), 117); with no unbuilt row it stays (0, 0).
                        // For row 3 the cursor x is 680 - cameraOffsetX.
                        coords[0] = getRowY(i);
                        coords[1] = 117;
                        break;
                    }
                }

                GameEngine.cursorPosX = coords[0] - GameEngine.cameraOffsetX;
                // The cursor sits 80 pixels below the row point.
                GameEngine.cursorPosY = coords[1] - GameEngine.cameraOffsetY + 80;
                GameEngine.showItemInfo(GameEngine.evolveType);
                // formList is read by showPending and drawPendingMarkers.
                GameEngine.formList = new int[]{0};
                break;

            case 2:
                // dialogPending is set unless the camera was fixed and the actionCode rectangle
                // is on screen.
                if (!GameEngine.dragActive) {
                    if (!Screens.isInsideViewport(GameEngine.actionCode)) {
                        GameEngine.dialogPending = true;
                    }
                } else {
                    GameEngine.dialogPending = true;
                }
                GameEngine.sceneIndex = 1;
                // Case 2 enables cell (4, 7) only when isInBattle() is true; cases 3 to 5 enable
                // it unconditionally and show no message.
                if (ScreenController.isInBattle()) {
                    SoundRegistry.setCellEnabledOn(4, 7, true);
                }
                GameEngine.showMessage(GameEngine.getString(724));
                break;

            case 3:
                if (!GameEngine.dragActive) {
                    if (!Screens.isInsideViewport(GameEngine.actionCode)) {
                        GameEngine.dialogPending = true;
                    }
                } else {
                    GameEngine.dialogPending = true;
                }
                GameEngine.sceneIndex = 2;
                SoundRegistry.setCellEnabledOn(4, 7, true);
                break;

            case 4:
                if (!GameEngine.dragActive) {
                    if (!Screens.isInsideViewport(GameEngine.actionCode)) {
                        GameEngine.dialogPending = true;
                    }
                } else {
                    GameEngine.dialogPending = true;
                }
                GameEngine.sceneIndex = 3;
                SoundRegistry.setCellEnabledOn(4, 7, true);
                break;

            case 5:
                if (!GameEngine.dragActive) {
                    if (!Screens.isInsideViewport(GameEngine.actionCode)) {
                        GameEngine.dialogPending = true;
                    }
                } else {
                    GameEngine.dialogPending = true;
                }
                GameEngine.sceneIndex = 4;
                SoundRegistry.setCellEnabledOn(4, 7, true);
                break;

            default:
                break;
        }

        ScreenController.triggerEvents(43, -1, -1, -1);
        GameEngine.cursorX = candidateIndex;

        // markDirty comes after all the cell changes above, and the event reset follows it.
        SoundRegistry.markDirty();
        ScreenController.resetEvents();

        // finishTurn shows these cells again, according to ScreenController.isInBattle().
        SoundRegistry.setCellVisible(4, 1, false);
        SoundRegistry.setCellVisible(4, 0, false);
    }

    /**
     * Places the cursor for the scene kind in frameSpeed and mirrors it into canvasW and canvasH.
     * Screens 2, 4 and 5 aim at column 1 of the current row on layer 0, lifted by focusOffsetY.
     * Screen 3 aims at column 1 on layer 1, or at column 0 when that cell is locked, 20 pixels up.
     * Otherwise the cursor is centred when keysDown[47] is set with cursorY 1, or when activeKey
     * is 26 or 27.
     */
    static void cancelSelection() {
        if (GameEngine.frameSpeed == 2 || GameEngine.frameSpeed == 4 || GameEngine.frameSpeed == 5) {
            GameEngine.hurdleState = 0;
            GameEngine.confirmTimer = 1;
            int[] position = GameEngine.findLocation(GameEngine.levelGems, GameEngine.confirmTimer, 0, null);
            GameEngine.cursorPosX = position[0] - GameEngine.cameraOffsetX;
            GameEngine.cursorPosY = position[1] - GameEngine.cameraOffsetY - GameEngine.focusOffsetY;
            GameEngine.canvasW = GameEngine.cursorPosX;
            GameEngine.canvasH = GameEngine.cursorPosY;

        } else if (GameEngine.frameSpeed == 3) {
            GameEngine.hurdleState = 0;
            if (!isLocked(GameEngine.levelGems, 1)) {
                GameEngine.confirmTimer = 1;
            } else {
                GameEngine.confirmTimer = 0;
            }
            int[] position = GameEngine.findLocation(GameEngine.levelGems, GameEngine.confirmTimer, 1, null);
            GameEngine.cursorPosX = position[0] - GameEngine.cameraOffsetX;
            GameEngine.cursorPosY = position[1] - GameEngine.cameraOffsetY - 20;
            GameEngine.canvasW = GameEngine.cursorPosX;
            GameEngine.canvasH = GameEngine.cursorPosY;
        } else if (GameEngine.cursorY == 1 && GameEngine.keysDown[47] || GameEngine.activeKey == 26 || GameEngine.activeKey == 27) {
            GameEngine.cursorPosX = GameEngine.GRID_COLUMNS / 2;
            GameEngine.cursorPosY = GameEngine.GRID_ROWS / 2;
            GameEngine.canvasW = GameEngine.cursorPosX;
            GameEngine.canvasH = GameEngine.cursorPosY;
        }

        // eatenGems takes confirmTimer on every path, so in the last two cases it gets whatever
        // confirmTimer already held.
        GameEngine.eatenGems = GameEngine.confirmTimer;
    }

    /**
     * Counts the entries of one layer whose field 6 equals categoryIndex. actionIndex 0 to 4 picks
     * itemLayer, levelTiles, bgLayer, enemyLayer or waterLayer as the loop bound, while
     * getEntryField reads through getLayerData, so the two must have the same length. Other
     * indices return 0.
     */
    static int categoryOf(final int actionIndex, final int categoryIndex) {
        int count = 0;

        switch (actionIndex) {
            case 0:
                for (int k = 0; k < GameEngine.itemLayer.length; ++k) {
                    if (getEntryField(0, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            case 1:
                for (int k = 0; k < GameEngine.levelTiles.length; ++k) {
                    if (getEntryField(1, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            case 2:
                for (int k = 0; k < GameEngine.bgLayer.length; ++k) {
                    if (getEntryField(2, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            case 3:
                for (int k = 0; k < GameEngine.enemyLayer.length; ++k) {
                    if (getEntryField(3, k, 6) == categoryIndex) {
                        count++;
                    }
                }
                break;

            case 4:
                for (int k = 0; k < GameEngine.waterLayer.length; ++k) {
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
     * Reads the layout written by savePetStorage. Without a record, or while ScreenController is
     * inactive, storage starts at all zeros.
     */
    static void loadStorage() {
        // The key is the prefix plus the save slot index in actionTree.values[1], the same key
        // savePetStorage writes.
        String key = new StringBuffer().append("PETSTORAGE").append(GameEngine.actionTree.values[1]).toString();

        byte[] data = null;
        // No record is read when isInBattle() is false; the second test below then sends the call
        // to allocateStorage.
        if (ScreenController.isInBattle()) data = GameEngine.loadRecord(key);

        // Reading starts at 4, past the header bytes. The layout is a short category count, then
        // for each category a short length followed by that many shorts, with each read moving i
        // on by 2, so the first length is at 6 and the first value at 8.
        int i = 4;
        if (data != null && ScreenController.isInBattle()) {
            GameEngine.overlayMap = new short[GameEngine.readShort(data, i)][];

            for (int category = 0; category < GameEngine.overlayMap.length; ++category) {
                i += 2;
                GameEngine.overlayMap[category] = new short[GameEngine.readShort(data, i)];

                for (int item = 0; item < GameEngine.overlayMap[category].length; ++item) {
                    i += 2;
                    GameEngine.overlayMap[category][item] = GameEngine.readShort(data, i);
                }
            }
        } else {
            allocateStorage();
        }
    }

    /**
     * Tests bit flagIndex of techPointCounter; flag 9 tests mask 512.
     */
    static boolean isFlagSet(int flagIndex) {
        return (GameEngine.techPointCounter & 1 << flagIndex) != 0;
    }

    /**
     * Advances one achievement counter and marks the achievement when its threshold in
     * viewBounds[k][0] is reached. k runs from 17 for achievement 0 to 25 for achievement 9,
     * skipping achievement 4, which has no threshold. Completion goes through setFlag, which
     * queues each flag once, while dropState is set to the achievement number on every call that
     * reaches completion.
     */
    static void checkAchievement(int achievement, int count) {
        switch (achievement) {
            case 0:
                // Achievement 0 adds count and stops counting once past the threshold. With
                // threshold 10, recruited 8 and count 5 it becomes 13 and sets the flag; later
                // calls skip because 13 is not below 10.
                if (GameEngine.recruited < GameEngine.viewBounds[17][0]) {
                    GameEngine.recruited += count;
                    if (GameEngine.recruited >= GameEngine.viewBounds[17][0]) {
                        setFlag(0);
                        GameEngine.dropState = 0;
                    }
                }
                break;

            case 1:
                // Achievement 1 keeps no counter: any single count above the threshold sets it,
                // and dropState is set again on each such call.
                if (count > GameEngine.viewBounds[18][0]) {
                    setFlag(1);
                    GameEngine.dropState = 1;
                }
                break;

            case 2:
                if (GameEngine.rainLevel < GameEngine.viewBounds[19][0]) {
                    ++GameEngine.rainLevel;
                    // These counters grow by one per call and compare with ==, so they stop
                    // exactly at the threshold; threshold 3 is reached on the third call.
                    if (GameEngine.rainLevel == GameEngine.viewBounds[19][0]) {
                        setFlag(2);
                        GameEngine.dropState = 2;
                    }
                }
                break;

            case 3:
                if (GameEngine.rainTimer < GameEngine.viewBounds[20][0]) {
                    ++GameEngine.rainTimer;
                    if (GameEngine.rainTimer == GameEngine.viewBounds[20][0]) {
                        setFlag(3);
                        GameEngine.dropState = 3;
                    }
                }
                break;

            case 4:
                // Achievement 4 requires isMaxed for every category-0 entry; an empty itemLayer
                // passes at once.
                boolean allCategoriesFull = true;
                for (int j = 0; j < GameEngine.itemLayer.length; ++j) {
                    if (!isMaxed(0, j)) {
                        allCategoriesFull = false;
                        break;
                    }
                }
                if (allCategoriesFull) {
                    setFlag(4);
                    GameEngine.dropState = 4;
                }
                break;

            case 5:
                if (GameEngine.currentRain < GameEngine.viewBounds[21][0]) {
                    ++GameEngine.currentRain;
                    if (GameEngine.currentRain == GameEngine.viewBounds[21][0]) {
                        setFlag(5);
                        GameEngine.dropState = 5;
                    }
                }
                break;

            case 6:
                if (GameEngine.rainForce < GameEngine.viewBounds[22][0]) {
                    ++GameEngine.rainForce;
                    if (GameEngine.rainForce == GameEngine.viewBounds[22][0]) {
                        setFlag(6);
                        GameEngine.dropState = 6;
                    }
                }
                break;

            case 7:
                if (GameEngine.wind < GameEngine.viewBounds[23][0]) {
                    ++GameEngine.wind;
                    if (GameEngine.wind == GameEngine.viewBounds[23][0]) {
                        setFlag(7);
                        GameEngine.dropState = 7;
                    }
                }
                break;

            case 8:
                if (GameEngine.windTimer < GameEngine.viewBounds[24][0]) {
                    ++GameEngine.windTimer;
                    if (GameEngine.windTimer == GameEngine.viewBounds[24][0]) {
                        setFlag(8);
                        GameEngine.dropState = 8;
                    }
                }
                break;

            case 9:
                // Achievement 9 reads stat 2 on each call, and the isFlagSet test keeps dropState
                // from being set again once the achievement is done.
                if (ScreenController.getStat(2) >= GameEngine.viewBounds[25][0] && !isFlagSet(9)) {
                    setFlag(9);
                    GameEngine.dropState = 9;
                }
                break;

            case 10:
                // Each count is matched against four marks in viewBounds[29] to [32]. A matched
                // mark stays at 1 and is saved with the other counters.
                if (GameEngine.viewBounds[29][0] == count) {
                    GameEngine.rainCount = 1;
                } else if (GameEngine.viewBounds[30][0] == count) {
                    GameEngine.rainAt = 1;
                } else if (GameEngine.viewBounds[31][0] == count) {
                    GameEngine.wallX = 1;
                } else if (GameEngine.viewBounds[32][0] == count) {
                    GameEngine.wallY = 1;
                }

                // only the first two marks complete this one
                if (GameEngine.rainCount == 1 && GameEngine.rainAt == 1) {
                    setFlag(10);
                    GameEngine.dropState = 10;
                }
                break;

            case 11:
                int allComplete = 1;

                // Category 0 is skipped because revealCell never sets a completion byte there.
                for (int category = 1; category < GameEngine.fabricHitMask.length; ++category) {
                    for (int set = 0; set < GameEngine.fabricHitMask[category].length; ++set) {
                        // the last byte of a set marks it complete
                        byte[] matrix = GameEngine.fabricHitMask[category][set];
                        byte lastByte = matrix[matrix.length - 1];
                        if (lastByte == 0) {
                            allComplete = 0;
                            // This break leaves only the set loop; the category loop goes on, but
                            // allComplete stays 0.
                            break;
                        }
                    }
                }

                if (allComplete != 0) {
                    setFlag(11);
                    GameEngine.dropState = 11;
                }
                break;

            default:
                break;
        }

        // version is bumped on every call, even when nothing changed.
        bumpVersion();
    }

    /**
     * After charging, the entry's count is raised through GameEngine.incrementCount rather than
     * incrementAndAction. Then its collection ids are revealed, event 17 fires, and both
     * actionCount and useCounter grow.
     */
    static void onItemUsed(int modeIndex, int itemIndex) {
        // Unlike incrementAndAction, the amount here is field 4 as it stands, without
        // getTypeSize.
        GameEngine.tryBuy(getEntryField(modeIndex, itemIndex, 5), getEntryField(modeIndex, itemIndex, 4), false);
        GameEngine.incrementCount(modeIndex, itemIndex);
        revealTiles(modeIndex, itemIndex);
        ScreenController.triggerEvents(17, modeIndex, itemIndex, -1);
        GameEngine.actionCount++;
        bumpCounterD();
    }

    /**
     * Writes the header bytes from getLoadBuffer followed by the serialized pauseScreen tree under
     * the fixed key TreeRes, one byte at a time with position as the running offset, and returns
     * true once saved.
     */
    public static boolean saveTreeRecord() {
        String key = "TreeRes";
        byte[] payloadA = GameEngine.getLoadBuffer();
        byte[] payloadB = TreeNode.serialize(GameEngine.pauseScreen);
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
     * Returns the slot node of one type in cell childIndex of row parentIndex, reached through the
     * row's first child; childType 0, 1, 2 and 4 select types 5, 7, 6 and 11. processEntry adds at
     * most one node of each type per cell, and the loop keeps the last match. null comes back when
     * nothing matches, and for childType 3 or any other value.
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

    /**
     * Starts a level: levelIndex goes to shopCategory and mode goes to rewardType, which
     * restoreState and updateNode branch on. musicOffset is reset to 0 before the home screen and
     * screen 2 are requested.
     */
    public static void beginLevel(final int levelIndex, final int mode) {
        GameEngine.musicOffset = 0;
        GameEngine.shopCategory = levelIndex;
        GameEngine.rewardType = mode;
        GameEngine.applyKeyStateDetailed(24, true, false, 0);
        ScreenController.resetEvents();
        Screens.openHomeScreen();
        SoundRegistry.setMode(1);
        ScreenController.requestScreen(2);
    }

    /**
     * Closes the current scene and undoes what enterScene set. frameSpeed, sceneIndex and cursorX
     * return to 0, -1 and -1, and the menu cells are re-enabled and the main menu shown unless
     * keysDown[1] or keysDown[2] is set.
     */
    static void finishTurn() {
        SoundRegistry.setCellEnabledOn(29, 0, true);
        GameEngine.sceneBusy = false;
        if (!ScreenController.isInBattle()) {
            GameEngine.localOnly = false;
            GameEngine.layoutDirty = true;
        }
        if (!GameEngine.keysDown[1] && !GameEngine.keysDown[2]) {
            SoundRegistry.setCellEnabledOn(3, 0, true);
            SoundRegistry.setCellEnabledOn(3, 1, true);
            SoundRegistry.setCellFlag(3, 4, true);
        }
        // The visibility of cells (4, 0) and (4, 1) follows isInBattle(), not the state they had
        // before the scene.
        SoundRegistry.setCellVisible(4, 1, ScreenController.isInBattle());
        SoundRegistry.setCellVisible(4, 0, ScreenController.isInBattle());
        GameEngine.frameSpeed = 0;
        GameEngine.focusLayer = 0;
        GameEngine.focusOffsetY = 0;
        GameEngine.sceneIndex = -1;
        GameEngine.cursorX = -1;
        GameEngine.editing = false;
        SoundRegistry.markDirty();
        SoundRegistry.setCellEnabledOn(4, 7, false);
        if (!GameEngine.keysDown[2] && !GameEngine.keysDown[1]) ScreenController.showMainMenu();
        GameEngine.turnFinished = true;
        // levelSelectOpen is set by enterScene case 1; clearing it before updateCameraFocus limits
        // the refocus to once per scene.
        if (GameEngine.levelSelectOpen) {
            GameEngine.levelSelectOpen = false;
            updateCameraFocus();
        }
        GameEngine.needsFullRedraw = true;
        GameEngine.musicPlaying = true;
    }

    /**
     * Reads the save time that saveTimestampRecord wrote under the same DATE key. Without a
     * record, or when isInBattle() is false, the current time is used instead, so updateTimers
     * then sees almost no elapsed time.
     */
    static void loadDate() {
        String key = new StringBuffer().append("DATE").append(GameEngine.actionTree.values[1]).toString();

        byte[] data = null;
        if (ScreenController.isInBattle()) data = GameEngine.loadRecord(key);

        if (data != null && ScreenController.isInBattle()) {
            GameEngine.lastSaveTime = GameEngine.readLong(data);
        } else {
            stampTime();
        }
    }

    /**
     * Sets one achievement bit. Only when the bit was new does it also set the bit in techPoints
     * and queue the flag index in skillList at pendingCount, for popFirstFlag to take. A mask of 5
     * (bits 0 and 2) with flag 3 becomes 13 and queues 3; a second setFlag(3) changes nothing.
     */
    private static void setFlag(int flagIndex) {
        int oldMask = GameEngine.techPointCounter;
        int bit = 1 << flagIndex;

        GameEngine.techPointCounter |= bit;

        if (oldMask != GameEngine.techPointCounter) {
            GameEngine.techPoints |= bit;
            GameEngine.skillList[GameEngine.pendingCount] = flagIndex;
            GameEngine.pendingCount++;
        }
    }

    /**
     * Turns unit progress bits and counters into entries in eventQueue. While ScreenController is
     * inactive nothing happens, and neither version counter is bumped.
     */
    static void checkTrigger(final int selectionType, final int candidateIndex) {
        if (!ScreenController.isInBattle()) return;
        switch (selectionType) {
            case 0:
                // Case 0 needs a fully built row in which every filled slot's unit has bit 1 in
                // values[9]. Then the event is recorded and bit 1 is cleared from those units, so
                // the next event needs fresh marks.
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
                // Cases 1 and 3 OR candidateIndex into the selected unit's values[9]. Case 1 fires
                // once 16, 32 and 64 are all set and then clears those three bits; calls with 16,
                // 32 and 64 in any order fire on the third, and a single call with 112 fires at
                // once.
                TreeNode unitNode = findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0];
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
                // Case 2: the first call only seeds dragY. After that an event fires whenever
                // candidateIndex beats the high mark in grassY, which then moves up; with grassY
                // 50, a value of 70 fires and moves the mark to 70, while 60 does not fire.
                if (GameEngine.dragY == 0) {
                    GameEngine.dragY = candidateIndex;
                } else if (candidateIndex > GameEngine.grassY) {
                    GameEngine.grassY = candidateIndex;
                    recordEvent(selectionType);
                }
                break;
            case 3:
                // Case 3 works like case 1 with bits 2, 4 and 8.
                TreeNode unitNode2 = findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0];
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
                // Case 4 keeps its high mark in dragY itself, the field case 2 uses as its seed,
                // so the two cases share that field.
                if (GameEngine.dragY == 0) {
                    GameEngine.dragY = candidateIndex;
                } else if (candidateIndex > GameEngine.dragY) {
                    GameEngine.dragY = candidateIndex;
                    recordEvent(selectionType);
                }
                break;
            case 5:
                // Case 5 fires for any fully built row, with no other condition.
                if (isFullyExplored(candidateIndex)) {
                    recordEvent(selectionType);
                }
                break;
            case 6:
                if (isFullyExplored(candidateIndex)) {
                    // Case 6 fires when every filled slot's unit has values[6] among columns 5 to
                    // 8 of one and the same ladderLayer row. A unit that matches no row does not
                    // block the event, and for each unit the first matching row is the one used.
                    final int rowIndex = candidateIndex;
                    TreeNode treeNode = getRootNode().children[rowIndex].children[0];
                    boolean executionConditionMet = true;
                    int matchedCategoryIndex = -1;
                    for (int i = 0; i < treeNode.childCount; ++i) {
                        final TreeNode gridNode = findChildNode(rowIndex, i, 0);
                        if (gridNode.values[1] == 1) {
                            final TreeNode checkNode = gridNode.children[0];
                            int categoryIndex = 0;
                            while (categoryIndex < GameEngine.ladderLayer.length) {
                                final int required = checkNode.values[6];
                                if (required == GameEngine.ladderLayer[categoryIndex][5]
                                        || required == GameEngine.ladderLayer[categoryIndex][6]
                                        || required == GameEngine.ladderLayer[categoryIndex][7]
                                        || required == GameEngine.ladderLayer[categoryIndex][8]) {

                                    // every unit must come from the same set
                                    if (matchedCategoryIndex != -1 && categoryIndex != matchedCategoryIndex) {
                                        executionConditionMet = false;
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

        // Both counters are bumped on every call that gets past the isInBattle() check, whether an
        // event fired or not.
        bumpVersion();
        bumpStateCounter();
    }

    /**
     * Writes two records. Under the DATE key it stores the header bytes followed by the current
     * time as a long, which also goes into lastSaveTime for updateTimers. Under the fixed key Tree
     * it stores the header plus the serialized actionTree.
     */
    public static boolean saveTimestampRecord() {
        String key = "Tree";
        String dateKey = new StringBuffer().append("DATE").append(GameEngine.actionTree.values[1]).toString();
        byte[] treeBytes = GameEngine.getLoadBuffer();
        // Twelve bytes hold the header and an 8-byte long when getLoadBuffer returns four bytes.
        byte[] dateBytes = new byte[12];

        int position = 0;
        for (int i = 0; i < treeBytes.length; ++i) {
            GameEngine.writeByte(dateBytes, position, treeBytes[i]);
            position++;
        }

        GameEngine.lastSaveTime = new Date().getTime();
        GameEngine.writeLong(dateBytes, position, GameEngine.lastSaveTime);
        GameEngine.saveRecord(dateKey, dateBytes);

        byte[] payloadA = GameEngine.getLoadBuffer();
        byte[] payloadB = TreeNode.serialize(GameEngine.actionTree);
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

    /**
     * Linear search that returns the first index of value, or -1; scanRoutes uses it to find entry
     * 8 in formList.
     */
    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A variant of handleSelection for placing a pet. It tests every type-5 slot of the current
     * row, filled or empty, against slotCost bounds, with filled slots shifted 5 pixels right.
     * formState is not cleared on a hit, so several slots in one pass can respond.
     */
    static void refreshSelection() {
        GameEngine.applyKeyStateDetailed(47, true, false, 0);
        SoundRegistry.setCellEnabledOn(3, 1, false);
        SoundRegistry.setCellEnabledOn(3, 0, false);
        SoundRegistry.setCellFlag(3, 4, false);
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        for (int i = lastRow = GameEngine.levelGems; i <= lastRow; ++i) {
            TreeNode node;
            if ((node = root.children[i]).values[1] == 1) {
                TreeNode nodeList = node.children[0];
                for (int j = 0; j < nodeList.childCount; ++j) {
                    TreeNode list = nodeList.children[j];

                    for (int k = 0; k < list.childCount; ++k) {
                        if (list.children[k].type == 5) {
                            int offset = 0;
                            if (list.children[k].values[1] == 1) {
                                offset = 5;
                            }
                            int[] position = GameEngine.findLocation(i, j, 0, null);
                            int hit = -1;
                            if (GameEngine.puzzleNeedsRedraw && (GameEngine.formState == 11 || GameEngine.formState == 5)
                                    && hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, GameEngine.slotCost, position[0] - GameEngine.cameraOffsetX + offset, position[1] - GameEngine.cameraOffsetY)) {
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.levelGems = i;
                                GameEngine.eatenGems = j;
                                // With bounds set by setSelectionBounds only the cell at gemIndex,
                                // gemUpdateTimer accepts; -1 in either field, as selectSave sets,
                                // lets any cell accept.
                                if (GameEngine.gemIndex >= 0 && GameEngine.gemUpdateTimer >= 0) {
                                    if (GameEngine.gemIndex == i && GameEngine.gemUpdateTimer == j) {
                                        ScreenController.triggerEvents(30, i, j, -1);
                                        // An empty slot gets the selected pet placed and the phase
                                        // reset; for a filled slot the outcome depends on the
                                        // unit's enemy.
                                        if (list.children[k].values[1] == 0) {
                                            Screens.placeSelectedPet();
                                            GameEngine.resetPhase();
                                        } else {
                                            TreeNode slot = findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0);
                                            // props[43] of 0 lets the use go ahead. Any other
                                            // value shows the dialog instead.
                                            if (GameEngine.enemyList[slot.children[0].values[2]].props[43] == 0) {
                                                GameEngine.showNotice(GameEngine.getString(725));
                                                GameEngine.startScrolling();
                                                Screens.placeSelectedPet();
                                            } else {
                                                GameEngine.queueMessage(0, GameEngine.getString(126), -1, null);
                                            }
                                        }
                                    }
                                } else {
                                    ScreenController.triggerEvents(30, i, j, -1);
                                    if (list.children[k].values[1] == 0) {
                                        Screens.placeSelectedPet();
                                        GameEngine.resetPhase();
                                    } else {
                                        TreeNode slot = findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0);
                                        if (GameEngine.enemyList[slot.children[0].values[2]].props[43] == 0) {
                                            GameEngine.showNotice(GameEngine.getString(725));
                                            GameEngine.startScrolling();
                                            Screens.placeSelectedPet();
                                        } else {
                                            GameEngine.queueMessage(0, GameEngine.getString(126), -1, null);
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
     * Creates tileMap with one array per category 0 to 5: itemLayer, levelTiles, bgLayer,
     * enemyLayer, waterLayer and platformLayer. Entries whose field 6 is 1 start at 1000, which
     * isFilled reads as owned, and the rest start at 0.
     */
    static void initCounters() {
        GameEngine.tileMap = new short[6][];
        GameEngine.tileMap[0] = new short[GameEngine.itemLayer.length];

        short index;
        for (index = 0; index < GameEngine.itemLayer.length; ++index) {
            if ((getEntryField(0, index, 6)) == 1) {
                GameEngine.tileMap[0][index] = 1000;
            } else {
                GameEngine.tileMap[0][index] = 0;
            }
        }

        GameEngine.tileMap[3] = new short[GameEngine.enemyLayer.length];

        for (index = 0; index < GameEngine.enemyLayer.length; ++index) {
            if ((getEntryField(3, index, 6)) == 1) {
                GameEngine.tileMap[3][index] = 1000;
            } else {
                GameEngine.tileMap[3][index] = 0;
            }
        }

        GameEngine.tileMap[4] = new short[GameEngine.waterLayer.length];

        for (index = 0; index < GameEngine.waterLayer.length; ++index) {
            if ((getEntryField(4, index, 6)) == 1) {
                GameEngine.tileMap[4][index] = 1000;
            } else {
                GameEngine.tileMap[4][index] = 0;
            }
        }

        GameEngine.tileMap[2] = new short[GameEngine.bgLayer.length];

        for (index = 0; index < GameEngine.bgLayer.length; ++index) {
            if ((getEntryField(2, index, 6)) == 1) {
                GameEngine.tileMap[2][index] = 1000;
            } else {
                GameEngine.tileMap[2][index] = 0;
            }
        }

        GameEngine.tileMap[1] = new short[GameEngine.levelTiles.length];

        for (index = 0; index < GameEngine.levelTiles.length; ++index) {
            if ((getEntryField(1, index, 6)) == 1) {
                GameEngine.tileMap[1][index] = 1000;
            } else {
                GameEngine.tileMap[1][index] = 0;
            }
        }

        GameEngine.tileMap[5] = new short[GameEngine.platformLayer.length];
        for (index = 0; index < GameEngine.platformLayer.length; ++index) {
            if ((getEntryField(5, index, 6)) == 1) {
                GameEngine.tileMap[5][index] = 1000;
            } else {
                GameEngine.tileMap[5][index] = 0;
            }
        }
    }

    /**
     * Stores fabricHitMask under the PETCOLLECTIONS key for loadCollections. The layout is the
     * header bytes, a byte with the category count, then for each category a byte with its set
     * count and for each set a length byte followed by its bytes. Counts and lengths are cast to
     * byte.
     */
    static void saveCollections() {
        String key = new StringBuffer().append("PETCOLLECTIONS").append(GameEngine.actionTree.values[1]).toString();
        byte[] header = GameEngine.getLoadBuffer();
        // size reserves the header, one byte, each category's set count and twice each set's
        // length.
        int size = 1 + header.length;

        for (int category = 0; category < GameEngine.fabricHitMask.length; ++category) {
            size += GameEngine.fabricHitMask[category].length;

            for (int set = 0; set < GameEngine.fabricHitMask[category].length; ++set) {
                size += GameEngine.fabricHitMask[category][set].length;

                for (int k = 0; k < GameEngine.fabricHitMask[category][set].length; ++k) {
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

        GameEngine.writeByte(buffer, position, (byte) GameEngine.fabricHitMask.length);

        // position moves before each write, so every write lands just after the previous one.
        for (i = 0; i < GameEngine.fabricHitMask.length; ++i) {
            ++position;
            GameEngine.writeByte(buffer, position, (byte) GameEngine.fabricHitMask[i].length);

            for (int set = 0; set < GameEngine.fabricHitMask[i].length; ++set) {
                ++position;
                GameEngine.writeByte(buffer, position, (byte) GameEngine.fabricHitMask[i][set].length);

                for (int k = 0; k < GameEngine.fabricHitMask[i][set].length; ++k) {
                    ++position;
                    GameEngine.writeByte(buffer, position, GameEngine.fabricHitMask[i][set][k]);
                }
            }
        }

        GameEngine.saveRecord(key, buffer);
    }

    /**
     * Works like handleSelection but for equipping: the bounds come from fleshTimers, and on a hit
     * the selected unit's values[10] decides the outcome. A value of -1 lets equipSelectedItem
     * run; any other value shows text 143 with 135 and plays sound 19.
     */
    static void processUseAction() {
        GameEngine.applyKeyStateDetailed(47, true, false, 0);
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        for (int i = lastRow = GameEngine.levelGems; i <= lastRow; ++i) {
            TreeNode node;
            if ((node = root.children[i]).values[1] == 1) {
                TreeNode nodeList = node.children[0];
                for (int j = 0; j < nodeList.childCount; ++j) {
                    TreeNode list = nodeList.children[j];
                    for (int k = 0; k < list.childCount; ++k) {
                        if (list.children[k].type == 5 && list.children[k].values[1] == 1) {
                            int[] position = GameEngine.findLocation(i, j, 0, null);
                            int hit = -1;
                            if (GameEngine.puzzleNeedsRedraw && (GameEngine.formState == 11 || GameEngine.formState == 5) && hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, GameEngine.fleshTimers, position[0] - GameEngine.cameraOffsetX, position[1] - GameEngine.cameraOffsetY)) {
                                GameEngine.formState = -1;
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.levelGems = i;
                                GameEngine.eatenGems = j;
                                ScreenController.triggerEvents(30, i, j, -1);
                                if (list.children[k].children[0].values[10] == -1) {
                                    Screens.equipSelectedItem();
                                } else {
                                    GameEngine.addTextMessage(GameEngine.getString(143), 40, GameEngine.getString(135));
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
        short sprite = GameEngine.bgLayer[slotType][1];
        short frame = GameEngine.bgLayer[slotType][2];
        int[] position = GameEngine.findLocation(row, column, 1, null);
        if (preview) {
            AnimationCursor.drawPreview(GameEngine.sprites[sprite], frame, position[0] - GameEngine.scheduleTable[0][6],
                    node.parent.type == 7 ? position[1] - GameEngine.scheduleTable[0][7] - 18 : position[1] - GameEngine.scheduleTable[0][7]);
        } else {
            clipToView();
            GameEngine.sprites[sprite].drawFrame(GameEngine.graphics, frame, position[0] - GameEngine.cameraOffsetX, position[1] - GameEngine.cameraOffsetY, 0, 0, 0);
            drawOverlay();
        }
    }

    public static void incrementCounter() {
        GameEngine.actionCount++;
    }

    /**
     * A cell counts as locked when its first child, the type-5 slot that processEntry adds first,
     * has no children, or when row or column is negative. cancelSelection falls back to column 0
     * when column 1 is locked.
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

    /**
     * Counterpart of registerPrimaryKeys, binding the same five codes.
     */
    static void registerSecondaryKeys() {
        GameEngine.setKeyBinding(false, 50, 1);
        GameEngine.setKeyBinding(false, 52, 3);
        GameEngine.setKeyBinding(false, 53, 5);
        GameEngine.setKeyBinding(false, 54, 4);
        GameEngine.setKeyBinding(false, 56, 2);
    }

    /**
     * With a column in confirmTimer the cursor goes to that cell's layer-0 point, or to (0, 0)
     * when evolveType is 0 or less. Otherwise confirmTimer is reset to 1 and the cell's point on
     * focusLayer is used, lifted by focusOffsetY. hurdleState is 0 after either path.
     */
    static void updateCameraFocus() {
        if (GameEngine.confirmTimer >= 0) {
            GameEngine.hurdleState = 0;
            if (GameEngine.evolveType > 0) {
                int[] position = GameEngine.findLocation(GameEngine.levelGems, GameEngine.confirmTimer, 0, null);
                GameEngine.cursorPosX = position[0] - GameEngine.cameraOffsetX;
                GameEngine.cursorPosY = position[1] - GameEngine.cameraOffsetY;
            } else {
                GameEngine.cursorPosX = 0;
                GameEngine.cursorPosY = 0;
            }
        } else {
            GameEngine.hurdleState = 0;
            GameEngine.confirmTimer = 1;
            // findLocation is called twice, once to test for null and once to get the point; when
            // it returns null the cursor keeps its position.
            if (GameEngine.findLocation(GameEngine.levelGems, GameEngine.confirmTimer, GameEngine.focusLayer, null) != null) {
                int[] position = GameEngine.findLocation(GameEngine.levelGems, GameEngine.confirmTimer, GameEngine.focusLayer, null);
                GameEngine.cursorPosX = position[0] - GameEngine.cameraOffsetX;
                GameEngine.cursorPosY = position[1] - GameEngine.cameraOffsetY - GameEngine.focusOffsetY;
            }
        }
    }

    /**
     * Asks hasEnough about the same cost incrementAndAction charges: the resource in field 5 and
     * an amount of field 4 times getTypeSize(category). A field 4 of 30 with type size 2 asks for
     * 60.
     */
    static boolean tryConsume(int category, int index) {
        short[] entry = GameEngine.getLayerData(category)[index];
        return GameEngine.hasEnough(entry[5], entry[4] * GameEngine.getTypeSize(category), true);
    }

    /**
     * Sums the same five reward parts as updateNode's totalReward. With any reward, two sprites of
     * kind 18 spawn left of the NPC, and one kind-21 sprite per charId spawns right of it, before
     * the NPC's rest and move animations are set to 11.
     */
    public static void renderHud() {
        GameEngine.musicOffset = 10;
        int rewards = GameEngine.baseReward + GameEngine.secondBonus + GameEngine.evolveValue + GameEngine.maxStats + GameEngine.bonusAmount;
        SoundPlayer.closeSoundTwo();
        GameEngine.playSound(4, false);
        int remaining;
        int offset;
        if (rewards > 0) {
            // nextInt() % 23 lies in -22..22 because Java keeps the sign of the dividend, so 74 +
            // it - 48 lies in 4..48; a remainder of -5 gives 21 pixels.
            remaining = 74 + GameEngine.random.nextInt() % 23 - 48;
            offset = 74 + GameEngine.random.nextInt() % 23 - 48;
            Actor.spawnSprite(GameEngine.currentNpc.posX - remaining, GameEngine.currentNpc.posY + 15, 10, 4, 18, true, 3, -1, false, false, 1);
            Actor.spawnSprite(GameEngine.currentNpc.posX - offset, GameEngine.currentNpc.posY + 15, 10, 4, 18, true, 3, -1, false, false, 1);
        }

        if (GameEngine.charId > 0) {
            for (remaining = GameEngine.charId; remaining > 0; --remaining) {
                offset = 74 + GameEngine.random.nextInt() % 23 - 48;
                Actor.spawnSprite(GameEngine.currentNpc.posX + offset, GameEngine.currentNpc.posY + 15, 10, 4, 21, true, 3, -1, false, false, 1);
            }
        }

        GameEngine.currentNpc.setRestAnim(11);
        GameEngine.currentNpc.queueMove(11, 4);
    }

    /**
     * screenBounds holds two corners of a rectangle relative to a point, and adding the hit box
     * origin moves it onto the slot. Bounds {-10, -10, 10, 10} at (100, 50) test x from 90 to 110
     * and y from 40 to 60.
     */
    private static boolean hitTest(int pointerX, int pointerY, int[] screenBounds, int hitBoxX, int hitBoxY) {
        return SoundRegistry.isInRect(pointerX, pointerY, screenBounds[0] + hitBoxX, screenBounds[1] + hitBoxY,
                screenBounds[2] + hitBoxX, screenBounds[3] + hitBoxY);
    }

    /**
     * Puts a type-12 helper under the type-11 tile node of one cell, marks the tile taken and
     * spawns its actor through spawnBullet with the helper id. processEntry adds type-11 nodes
     * only to even-numbered cells, and tileNode stays null in a cell without one, so gridCellIndex
     * must be one of those cells.
     */
    static TreeNode createHelperNode(int agentId, int gridSectionIndex, int gridCellIndex) {
        TreeNode currentNode = getRootNode().children[gridSectionIndex].children[0].children[gridCellIndex];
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
        // The id is one past TreeNode.maxValueOfType over actionTree for type 12; updateNode later
        // finds the actor by this id through Actor.findByTypeAndId.
        helperNode.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 12) + 1;
        helperNode.values[1] = agentId;
        helperNode.values[2] = 0;

        tileNode.addChild(helperNode);
        // Mark tile as assigned
        tileNode.values[1] = 1;
        Actor.spawnBullet(gridSectionIndex, gridCellIndex, agentId, helperNode.values[0], 0);
        return helperNode;
    }

    /**
     * Swaps the loaded row sprite when the current row changes. Without jumpPending, levelGems
     * already holds the new row and the source is the row beside it: levelGems - 1 when direction
     * is true, levelGems + 1 otherwise. With jumpPending the source is levelGems and the target is
     * nextRow or previousRow, as set by scanRoutes. Links are rebuilt for the new row, and the
     * sprites they need load between preloadResource and releaseResources.
     */
    static void drawTileSprite(final boolean direction) {
        // The first call links row 0, so previousTools has something to copy.
        if (!GameEngine.linkedOnce) {
            linkItems(0);
            GameEngine.linkedOnce = true;
        }

        GameEngine.preloadResource("/5");
        Screens.updateAllEntities();
        TreeNode root = getRootNode();
        TreeNode sourceRow;
        if (GameEngine.jumpPending) {
            sourceRow = root.children[GameEngine.levelGems];
        } else if (direction) {
            sourceRow = root.children[GameEngine.levelGems - 1];
        } else {
            sourceRow = root.children[GameEngine.levelGems + 1];
        }

        TreeNode sourceNode = sourceRow.children[0];
        int sourceType = sourceNode.values[1];
        short sourceSprite = GameEngine.itemLayer[sourceType][1];
        TreeNode targetRow;
        if (GameEngine.jumpPending) {
            if (direction) {
                targetRow = root.children[GameEngine.nextRow];
            } else {
                targetRow = root.children[GameEngine.previousRow];
            }
        } else {
            targetRow = root.children[GameEngine.levelGems];
        }

        TreeNode targetNode = targetRow.children[0];
        int targetType = targetNode.values[1];
        short targetSprite = GameEngine.itemLayer[targetType][1];
        // The source row's sprite is released before the target's is loaded.
        GameEngine.sprites[sourceSprite] = null;
        int sourceIndex = GameEngine.jumpPending ? GameEngine.levelGems : (direction ? GameEngine.levelGems - 1 : GameEngine.levelGems + 1);
        // previousTools keeps a copy of the old tool links before they are cleared.
        if (GameEngine.linkedTools != null) {
            GameEngine.previousTools = new int[GameEngine.linkedTools.length];
            System.arraycopy(GameEngine.linkedTools, 0, GameEngine.previousTools, 0, GameEngine.linkedTools.length);
        }

        // linkItems assigns these only when it finds something, so they are cleared first to keep
        // the old row's links from surviving; a linkedEffect of -1 means none.
        GameEngine.linkedItems = null;
        GameEngine.linkedTools = null;
        GameEngine.linkedEffect = -1;
        // With seasonFlag set, an AnimationCursor starts from the first task-9 entity tied to the
        // source row in each enabled layer.
        if (GameEngine.seasonFlag) {
            for (int layer = 0; layer < 5; ++layer) {
                if ((Actor.slotFlags[layer] & 4) == 0) {
                    for (Actor entity = Actor.slotHeads[layer]; entity != null; entity = entity.nextInSlot) {
                        if (entity.taskType == 9 && entity.props != null && entity.props[3] == sourceIndex) {
                            AnimationCursor.start(0, entity.sprite, GameEngine.cameraOffsetX, -18, true);
                            break;
                        }
                    }
                }
            }
        }

        // levelGems changes here only on a jump, and it changes before linkItems reads it.
        if (GameEngine.jumpPending) {
            if (direction) {
                GameEngine.levelGems = GameEngine.nextRow;
            } else {
                GameEngine.levelGems = GameEngine.previousRow;
            }

            GameEngine.showItemInfo(GameEngine.levelGems);
            GameEngine.jumpPending = false;
        }

        linkItems(GameEngine.levelGems);
        int i;

        Screens.updateAllEntities();
        if (GameEngine.linkedItems != null) {
            // The linked items are sorted, and each one's sprite slot, offset by enemyIndex, is
            // loaded only if it is not already present.
            GameEngine.sortAscending(GameEngine.linkedItems, true);

            for (i = 0; i < GameEngine.linkedItems.length; ++i) {
                short itemSprite = GameEngine.levelTiles[GameEngine.linkedItems[i]][14];
                if (GameEngine.sprites[GameEngine.enemyIndex + GameEngine.hitMasks[itemSprite][1]] == null) {
                    ScreenController.loadSlot(GameEngine.enemyIndex + GameEngine.hitMasks[itemSprite][1], GameEngine.sprites);
                }
            }
        }

        GameEngine.bindSpriteNodes(targetNode, sourceNode);
        GameEngine.sprites[targetSprite] = GameEngine.loadSprite(targetSprite, true);
        if (GameEngine.linkedEffect != -1 && GameEngine.sprites[GameEngine.platformLayer[GameEngine.linkedEffect][17]] == null) {
            GameEngine.sprites[GameEngine.platformLayer[GameEngine.linkedEffect][17]] = GameEngine.loadSprite(GameEngine.platformLayer[GameEngine.linkedEffect][17], false);
        }

        GameEngine.releaseResources();
    }

    /**
     * Row x in world pixels: 200 plus 160 per row, so row 3 is at 680.
     */
    static int getRowY(final int node) {
        return 200 + node * 160;
    }

    /**
     * refreshUnits runs first so that the trees written below hold current unit data; each save
     * that follows writes one record, except saveTimestampRecord, which writes two.
     */
    public static void saveAll() {
        ScreenController.refreshUnits();
        saveTimestampRecord();
        saveTreeRecord();
        Screens.savePetStatus();
        saveInventory();
        savePetStorage();
        saveCollections();
        saveAchievements();
        SoundRegistry.saveGame();
    }

    /**
     * The record size is 72 bytes for the four header bytes and seventeen ints, plus 4 bytes per
     * seasonBonus and skillList entry and 16 per achievementSlots row. ensureInitializedAndLoad
     * reads the seventeen ints back at offsets 4 to 68 in this order.
     */
    static void saveAchievements() {
        byte[] header = GameEngine.getLoadBuffer();
        SoundRegistry.waitForBusy();
        byte[] buffer = GameEngine.getRecordBuffer(72 + (GameEngine.seasonBonus.length << 2) + (GameEngine.skillList.length << 2) + (GameEngine.achievementSlots.length << 4));
        // writeByte and writeInt return the next offset, so each write chains on from the last.
        int position = GameEngine.writeByte(buffer, 0, header[0]);
        position = GameEngine.writeByte(buffer, position, header[1]);
        position = GameEngine.writeByte(buffer, position, header[2]);
        position = GameEngine.writeByte(buffer, position, header[3]);
        position = GameEngine.writeInt(buffer, position, GameEngine.techPointCounter);
        position = GameEngine.writeInt(buffer, position, GameEngine.recruited);
        position = GameEngine.writeInt(buffer, position, GameEngine.rainLevel);
        position = GameEngine.writeInt(buffer, position, GameEngine.rainTimer);
        position = GameEngine.writeInt(buffer, position, GameEngine.currentRain);
        position = GameEngine.writeInt(buffer, position, GameEngine.rainForce);
        position = GameEngine.writeInt(buffer, position, GameEngine.wind);
        position = GameEngine.writeInt(buffer, position, GameEngine.windTimer);
        position = GameEngine.writeInt(buffer, position, GameEngine.rainCount);
        position = GameEngine.writeInt(buffer, position, GameEngine.rainAt);
        position = GameEngine.writeInt(buffer, position, GameEngine.wallX);
        position = GameEngine.writeInt(buffer, position, GameEngine.wallY);
        position = GameEngine.writeInt(buffer, position, GameEngine.dragY);
        position = GameEngine.writeInt(buffer, position, GameEngine.grassY);
        position = GameEngine.writeInt(buffer, position, GameEngine.pendingTrigger);
        position = GameEngine.writeInt(buffer, position, GameEngine.pendingCount);
        position = GameEngine.writeInt(buffer, position, GameEngine.spawnTimer);

        int i;
        for (i = 0; i < GameEngine.seasonBonus.length; ++i) {
            position = GameEngine.writeInt(buffer, position, GameEngine.seasonBonus[i]);
        }

        for (i = 0; i < GameEngine.skillList.length; ++i) {
            position = GameEngine.writeInt(buffer, position, GameEngine.skillList[i]);
        }

        for (i = 0; i < GameEngine.achievementSlots.length; ++i) {
            position = GameEngine.writeInt(buffer, position, GameEngine.achievementSlots[i][0]);
            position = GameEngine.writeInt(buffer, position, GameEngine.achievementSlots[i][1]);
            position = GameEngine.writeInt(buffer, position, GameEngine.achievementSlots[i][2]);
            position = GameEngine.writeInt(buffer, position, GameEngine.achievementSlots[i][3]);
        }

        // saveLoaded goes false once the record has been handed to saveRecord.
        GameEngine.saveRecord(new StringBuffer().append("PETACHIVEMENTS").append(GameEngine.actionTree.values[1]).toString(), buffer);
        GameEngine.saveLoaded = false;
    }

    /**
     * Number of cells in a row, read through the row's first child; updateNode branches on 2 or 4.
     */
    public static int countChildren(int index) {
        return getRootNode().children[index].children[0].childCount;
    }

    /**
     * Maps indices 0, 3 to 7, 11 and 12 to 0, and 1, 8 and 13 to 2; every other value, negatives
     * included, gives 1.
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

    /**
     * The scroll width is 160 pixels per owned or stored category-0 entry, plus one more 160,
     * capped at 960. Three entries give 640, and five or more give 960.
     */
    static void updateNodeScroll() {
        Screens.setCursorPosition(
                Math.min((countAvailable2(0) + 1) * 160, 960),
                GameEngine.GRID_ROWS
        );
    }

    /**
     * Stores tileMap under PETINVENTORY for loadInventory. The layout is the header bytes, a short
     * category count, then for each category a short length followed by its shorts.
     */
    static void saveInventory() {
        String key = new StringBuffer().append("PETINVENTORY").append(GameEngine.actionTree.values[1]).toString();
        byte[] header = GameEngine.getLoadBuffer();
        int size = 1;

        for (int i = 0; i < GameEngine.tileMap.length; ++i) {
            size += GameEngine.tileMap[i].length;

            for (int j = 0; j < GameEngine.tileMap[i].length; ++j) {
                ++size;
            }
        }

        // size counts one plus each category's length twice, and the buffer takes two bytes per
        // counted item plus four.
        byte[] buffer = new byte[(size << 1) + 4];
        int position = 0;

        int i;
        for (i = 0; i < header.length; ++i) {
            GameEngine.writeByte(buffer, position, header[i]);
            ++position;
        }

        GameEngine.writeShort(buffer, position, (short) GameEngine.tileMap.length);

        for (i = 0; i < GameEngine.tileMap.length; ++i) {
            position += 2;
            GameEngine.writeShort(buffer, position, (short) GameEngine.tileMap[i].length);

            for (int j = 0; j < GameEngine.tileMap[i].length; ++j) {
                position += 2;
                GameEngine.writeShort(buffer, position, GameEngine.tileMap[i][j]);
            }
        }

        GameEngine.saveRecord(key, buffer);
    }

    /**
     * Loads one item's sprite slot with enemyIndex fixed at 17, the same base drawTileSprite adds
     * to hitMasks[...][1].
     */
    static void loadItemSprite(int itemSprite) {
        GameEngine.preloadResource("/5");
        GameEngine.enemyIndex = 17;
        ScreenController.loadSlot(
                17 + GameEngine.hitMasks[itemSprite][1],
                GameEngine.sprites
        );
        GameEngine.releaseResources();
    }

    /**
     * The pauseScreen child for the selected save; selectSave sets pauseScreen.values[1] together
     * with actionTree.values[1].
     */
    static TreeNode getCurrentPlayerNode() {
        return GameEngine.pauseScreen.children[GameEngine.pauseScreen.values[1]];
    }

    /**
     * Copies root values 5 to 74 back into the three active units' states, the tile flags and the
     * return queue, index for index as saveLevelState writes them, so a change to one layout needs
     * the same change in the other. Nothing is read when isInBattle() is false.
     */
    public static void loadNodeState() {
        if (!ScreenController.isInBattle()) {
            return;
        }
        TreeNode root = getRootNode();
        int first = root.values[5];
        int second = root.values[6];
        int third = root.values[7];
        GameEngine.activeUnits[0] = first;
        GameEngine.activeUnits[1] = second;
        GameEngine.activeUnits[2] = third;
        // unitScripts[0] is set to null here, and saveLevelState stores nothing for it.
        GameEngine.unitScripts[0] = null;
        GameEngine.activeUnitCount = root.values[8];
        GameEngine.unitStates[first][3] = root.values[9];
        GameEngine.unitStates[first][4] = root.values[10];
        GameEngine.unitStates[first][9] = root.values[11];
        GameEngine.unitStates[second][3] = root.values[12];
        GameEngine.unitStates[second][4] = root.values[13];
        GameEngine.unitStates[second][9] = root.values[14];
        GameEngine.unitStates[third][3] = root.values[15];
        GameEngine.unitStates[third][4] = root.values[16];
        GameEngine.unitStates[third][9] = root.values[17];
        GameEngine.beatStates[first][0][1] = root.values[18];
        GameEngine.beatStates[second][0][1] = root.values[19];
        GameEngine.beatStates[third][0][1] = root.values[20];
        GameEngine.beatStates[first][0][2] = root.values[21];
        GameEngine.beatStates[second][0][2] = root.values[22];
        GameEngine.beatStates[third][0][2] = root.values[23];
        GameEngine.beatStates[first][0][6] = root.values[24];
        GameEngine.beatStates[second][0][6] = root.values[25];
        GameEngine.beatStates[third][0][6] = root.values[26];
        GameEngine.beatStates[first][0][8] = root.values[27];
        GameEngine.beatStates[second][0][8] = root.values[28];
        GameEngine.beatStates[third][0][8] = root.values[29];
        GameEngine.beatStates[first][2][1] = root.values[30];
        GameEngine.beatStates[second][2][1] = root.values[31];
        GameEngine.beatStates[third][2][1] = root.values[32];
        GameEngine.beatStates[first][2][2] = root.values[33];
        GameEngine.beatStates[second][2][2] = root.values[34];
        GameEngine.beatStates[third][2][2] = root.values[35];
        GameEngine.beatStates[first][2][6] = root.values[36];
        GameEngine.beatStates[second][2][6] = root.values[37];
        GameEngine.beatStates[third][2][6] = root.values[38];
        GameEngine.beatStates[first][2][8] = root.values[39];
        GameEngine.beatStates[second][2][8] = root.values[40];
        GameEngine.beatStates[third][2][8] = root.values[41];
        GameEngine.beatStates[first][1][1] = root.values[42];
        GameEngine.beatStates[second][1][1] = root.values[43];
        GameEngine.beatStates[third][1][1] = root.values[44];
        GameEngine.beatStates[first][1][2] = root.values[45];
        GameEngine.beatStates[second][1][2] = root.values[46];
        GameEngine.beatStates[third][1][2] = root.values[47];
        GameEngine.beatStates[first][1][6] = root.values[48];
        GameEngine.beatStates[second][1][6] = root.values[49];
        GameEngine.beatStates[third][1][6] = root.values[50];
        GameEngine.beatStates[first][1][8] = root.values[51];
        GameEngine.beatStates[second][1][8] = root.values[52];
        GameEngine.beatStates[third][1][8] = root.values[53];
        GameEngine.beatStates[first][1][9] = root.values[54];
        GameEngine.beatStates[second][1][9] = root.values[55];
        GameEngine.beatStates[third][1][9] = root.values[56];
        GameEngine.beatStates[first][1][10] = root.values[57];
        GameEngine.beatStates[second][1][10] = root.values[58];
        GameEngine.beatStates[third][1][10] = root.values[59];
        GameEngine.beatStates[first][1][11] = root.values[60];
        GameEngine.beatStates[second][1][11] = root.values[61];
        GameEngine.beatStates[third][1][11] = root.values[62];
        GameEngine.beatStates[first][1][12] = root.values[63];
        GameEngine.beatStates[second][1][12] = root.values[64];
        GameEngine.beatStates[third][1][12] = root.values[65];
        GameEngine.tileFlags[0] = root.values[66];
        GameEngine.tileFlags[1] = root.values[67];
        GameEngine.tileFlags[2] = root.values[68];
        GameEngine.tileCount = root.values[69];
        GameEngine.returnQueue[0] = root.values[70];
        GameEngine.returnQueue[1] = root.values[71];
        GameEngine.returnQueue[2] = root.values[72];
        GameEngine.returnQueueSize = root.values[73];
        GameEngine.targetY = root.values[74];
    }

    /**
     * Starts achievement progress from scratch: the seventeen saved counters become 0, and every
     * seasonBonus, skillList and achievementSlots entry becomes -1. ensureInitialized runs first
     * so that the tables are loaded.
     */
    static void resetState() {
        ensureInitialized();
        GameEngine.techPointCounter = 0;
        GameEngine.recruited = 0;
        GameEngine.rainLevel = 0;
        GameEngine.rainTimer = 0;
        GameEngine.currentRain = 0;
        GameEngine.rainForce = 0;
        GameEngine.wind = 0;
        GameEngine.windTimer = 0;
        GameEngine.rainCount = 0;
        GameEngine.rainAt = 0;
        GameEngine.wallX = 0;
        GameEngine.wallY = 0;
        GameEngine.grassY = 0;
        GameEngine.dragY = 0;
        GameEngine.pendingTrigger = 0;
        GameEngine.pendingCount = 0;
        GameEngine.spawnTimer = 0;
        int i;
        for (i = 0; i < GameEngine.seasonBonus.length; ++i) {
            GameEngine.seasonBonus[i] = -1;
        }

        for (i = 0; i < GameEngine.skillList.length; ++i) {
            GameEngine.skillList[i] = -1;
        }

        for (i = 0; i < GameEngine.achievementSlots.length; ++i) {
            for (int j = 0; j < GameEngine.achievementSlots[i].length; ++j) {
                GameEngine.achievementSlots[i][j] = -1;
            }
        }

        bumpVersion();
    }

    /**
     * Scans the built rows. Filled slots whose unit has values[4] of 0 or less set previousRow and
     * nextRow and enable the matching cells. A tap on an empty slot in view opens the route popup,
     * and a tap on an unbuilt row opens the shop.
     */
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
        // Rows 0 to evolveType - 1 are scanned; below 6, place mode adds row evolveType as well.
        if (GameEngine.evolveType < 6) {
            lastRow = GameEngine.inPlaceMode ? GameEngine.evolveType : GameEngine.evolveType - 1;
        } else {
            lastRow = GameEngine.evolveType - 1;
        }
        for (int row = 0; row <= lastRow; ++row) {
            TreeNode rowNode;
            // values[1] == 1 marks a built row; the else branch below handles unbuilt rows.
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
                            GameEngine.getItemPosition(row, column, position, 0);
                            // Only units with values[4] at or below 0 count, and only on rows
                            // other than the current one, except that in place mode the current
                            // row counts too.
                            if ((row != GameEngine.levelGems || row == GameEngine.levelGems && GameEngine.inPlaceMode) && cell.children[k].children[0].values[4] <= 0) {
                                // Given the test above, this branch takes rows after levelGems,
                                // and the else branch takes earlier rows plus, in place mode, the
                                // current one.
                                if (row >= GameEngine.levelGems && (row != GameEngine.levelGems || !GameEngine.inPlaceMode)) {
                                    // nextRow is set by the first row past levelGems and then
                                    // kept, while previousRow ends as the last earlier row. With
                                    // levelGems 2 and qualifying rows 0, 4 and 5, the result is
                                    // previousRow 0 and nextRow 4.
                                    if (GameEngine.nextRow <= GameEngine.levelGems) {
                                        GameEngine.nextRow = row;
                                    }

                                    // The route cells stay off while keysDown[48] is set, as they
                                    // do for keysDown[49] in the branch below.
                                    if (GameEngine.keysDown[48]) {
                                        SoundRegistry.setActive(3, 6, false);
                                        SoundRegistry.setCellFlag(3, 12, false);
                                    } else {
                                        SoundRegistry.setActive(3, 6, true);
                                        SoundRegistry.setCellFlag(3, 12, true);
                                    }
                                } else {
                                    GameEngine.previousRow = row;
                                    if (GameEngine.keysDown[49]) {
                                        SoundRegistry.setActive(3, 5, false);
                                        SoundRegistry.setCellFlag(3, 11, false);
                                    } else {
                                        SoundRegistry.setActive(3, 5, true);
                                        SoundRegistry.setCellFlag(3, 11, true);
                                    }
                                }
                            }
                        } else if (cell.children[k].type == 5) {
                            // Empty type-5 slots are tested for a tap only while they are in view.
                            GameEngine.findLocation(row, column, 0, position);
                            if (GameEngine.isInView(position[0], position[1])) {
                                routePosition[0] = 0;
                                routePosition[0] = 0;
                                GameEngine.findLocation(row, column, 0, routePosition);
                                int hit = -1;
                                if (GameEngine.puzzleNeedsRedraw && (GameEngine.formState == 11 || GameEngine.formState == 5)) {
                                    // A press while ScreenController is inactive ends the whole scan
                                    // at this point.
                                    if (!ScreenController.isInBattle()) {
                                        return;
                                    }

                                    if (hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, GameEngine.creatureQueue, routePosition[0] - GameEngine.cameraOffsetX, routePosition[1] - GameEngine.cameraOffsetY)) {
                                        GameEngine.formState = -1;
                                        hit = 0;
                                        GameEngine.playSound(6, false);
                                    }
                                }

                                if (hit >= 0) {
                                    GameEngine.routeRow = row;
                                    GameEngine.routeColumn = column;
                                    GameEngine.pendingTownTab = 1;
                                    GameEngine.applyKeyStateDetailed(40, true, false, 0);
                                    GameEngine.popupOpen = true;
                                    GameEngine.popupDirty = true;
                                    GameEngine.musicPlaying = true;
                                    showPending();
                                    // formTimer becomes the position of entry 8 in formList, or -1
                                    // when it is absent.
                                    GameEngine.formTimer = indexOf(GameEngine.formList, 8);
                                    SoundRegistry.setCellSelected(71, 8, true);
                                    SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
                                    GameEngine.creatureShow = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // An unbuilt row is tested with slotImages bounds at its row x and at y 67 + 43 =
                // 110, less the camera.
                int hit = -1;
                if (GameEngine.puzzleNeedsRedraw && (GameEngine.formState == 11 || GameEngine.formState == 5) && ScreenController.isInBattle()) {
                    if (hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, GameEngine.slotImages, getRowY(row) - GameEngine.cameraOffsetX, 67 - GameEngine.cameraOffsetY + 43)) {
                        hit = 0;
                    }

                    if (!GameEngine.inPlaceMode) {
                        GameEngine.cursorPosX = GameEngine.animFrames[3][10][2];
                        GameEngine.cursorPosY = GameEngine.animFrames[3][10][3] - 10;
                    }

                    // Any press on an unbuilt row while isInBattle() is true resets hurdleState
                    // and confirmTimer and, outside place mode, moves the cursor, whether it hit
                    // or not.
                    GameEngine.hurdleState = 3;
                    GameEngine.confirmTimer = -1;
                    if (!GameEngine.inPlaceMode) {
                        GameEngine.cursorPosX = GameEngine.CELL_WIDTH;
                        GameEngine.cursorPosY = GameEngine.CELL_HEIGHT;
                    }

                    GameEngine.canvasW = GameEngine.cursorPosX;
                    GameEngine.canvasH = GameEngine.cursorPosY;
                }

                // No shop opens while blockedInput is set.
                if (hit >= 0 && !GameEngine.seasonFlag) {
                    GameEngine.applyKeyStateDetailed(40, true, false, 0);
                    GameEngine.popupOpen = true;
                    GameEngine.popupDirty = true;
                    GameEngine.musicPlaying = true;
                    SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
                    GameEngine.creatureShow = true;
                    ScreenController.selectTownTab(0);
                }
            }
        }
    }

    /**
     * Restores the clip to the full view after clipToView narrowed it; nothing happens when
     * clipEnabled is false.
     */
    private static void drawOverlay() {
        if (GameEngine.clipEnabled) {
            int width = GameEngine.viewWidth;
            int height = GameEngine.viewHeight;

            GameEngine.setClipArea(GameEngine.graphics, 0, 0, width, height);
        }
    }

    /**
     * True when the count is 1000 or more, the owned range. An itemId past the category's array
     * gives false rather than an exception.
     */
    static boolean isFilled(final int category, final int itemId) {
        if (itemId < GameEngine.tileMap[category].length) {
            if (GameEngine.tileMap[category][itemId] >= 1000) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Takes the oldest flag queued by setFlag and shifts the rest left. The last entry keeps its
     * old value, and pendingCount drops by one.
     */
    static int popFirstFlag() {
        int first = GameEngine.skillList[0];

        for (int i = 1; i < GameEngine.skillList.length; ++i) {
            GameEngine.skillList[i - 1] = GameEngine.skillList[i];
        }

        --GameEngine.pendingCount;
        return first;
    }

    /**
     * Applies the result of an action on the selected unit. totalReward sums the reward parts, and
     * the unit's values[8] cycles. Action type 0, read from hudAlpha, resets values[4] from item
     * data. Finished tile pairs change their helper actor's state, triggers and achievements
     * advance, and reward effects spawn at the unit's cell.
     */
    public static void updateNode() {
        GameEngine.totalReward = GameEngine.baseReward + GameEngine.secondBonus + GameEngine.evolveValue + GameEngine.maxStats + GameEngine.bonusAmount;
        int actionType = GameEngine.hudAlpha;
        int row = GameEngine.levelGems;
        int column = GameEngine.eatenGems;
        int actionTarget = GameEngine.spawnIndex;
        TreeNode slot = findChildNode(row, column, 0);
        // values[8] counts modulo root.values[77], so with modulus 3 the value 2 wraps to 0. A
        // slot created by selectSave has modulus 1, which keeps the value at 0.
        slot.children[0].values[8] = (slot.children[0].values[8] + 1) % getRootNode().values[77];
        if (actionType == 0) {
            int fallbackRow = Screens.getItemAttribute(actionTarget, 17);
            int timeRow = Screens.getStoredPetStage(actionTarget);
            int timeColumn = Screens.getStoredPetProgress(actionTarget);
            // values[4] starts at attribute 16 times 1000, and hudOffsets entries, also times
            // 1000, are added below.
            slot.children[0].values[4] = Screens.getItemAttribute(actionTarget, 16) * 1000;
            // Stage and progress are clamped to the table's size, and progress 2 or more switches
            // to fallbackRow at column 1.
            if (timeRow >= GameEngine.hudOffsets.length) {
                timeRow = GameEngine.hudOffsets.length - 1;
            }

            if (timeColumn >= GameEngine.hudOffsets[timeRow].length) {
                timeColumn = GameEngine.hudOffsets[timeRow].length - 1;
            }

            if (timeColumn >= 2) {
                timeRow = fallbackRow;
                timeColumn = 1;
            }

            if (ScreenController.isInBattle() && timeRow < GameEngine.hudOffsets.length && timeColumn < GameEngine.hudOffsets[timeRow].length) {
                // Adds from timeColumn down to 0, taking the first entry from timeRow and the rest
                // from fallbackRow. Stage 0 with progress 1 adds hudOffsets[0][1] and then
                // hudOffsets[fallbackRow][0].
                for (; timeColumn >= 0; timeColumn--) {
                    slot.children[0].values[4] += GameEngine.hudOffsets[timeRow][timeColumn] * 1000;
                    timeRow = fallbackRow;
                }
            }

            // For type 0 the head and tail parts are removed and headPart is cleared. Otherwise
            // they are removed only when values[4] is 0 or less, headPart is not cleared, and the
            // pet sprites are refreshed.
            if (GameEngine.enemyList[slot.children[0].values[2]].headPart != null) {
                GameEngine.enemyList[slot.children[0].values[2]].headPart.remove();
                GameEngine.enemyList[slot.children[0].values[2]].tailPart.remove();
                GameEngine.enemyList[slot.children[0].values[2]].headPart = null;
            }
        } else if (slot.children[0].values[4] <= 0 && GameEngine.enemyList[slot.children[0].values[2]].headPart != null) {
            GameEngine.enemyList[slot.children[0].values[2]].headPart.remove();
            GameEngine.enemyList[slot.children[0].values[2]].tailPart.remove();
            Screens.updatePetSprites(row, column);
        }

        GameEngine.achievementsActive[0] = true;
        int currentRow;
        // Cells 0 and 1, and in a four-cell row also cells 2 and 3, form pairs that share the
        // type-11 tile in the pair's first cell. When that tile is taken and both slots hold units
        // with 0x80 set in values[9], the helper actor, found by the id in the tile's first child,
        // gets state 0.
        switch (countChildren(currentRow = GameEngine.levelGems)) {
            case 2: {
                TreeNode first = findChildNode(currentRow, 0, 0);
                TreeNode second = findChildNode(currentRow, 1, 0);
                TreeNode tile;
                if ((tile = findChildNode(currentRow, 0, 4)).values[1] == 1 && first.values[1] == 1 && second.values[1] == 1
                        && (first.children[0].values[9] & 0x80) != 0 && (second.children[0].values[9] & 0x80) != 0) {
                    Actor.findByTypeAndId(tile.children[0].values[0]).applyState(0);
                }
                break;
            }
            case 4: {
                TreeNode first = findChildNode(currentRow, 0, 0);
                TreeNode second = findChildNode(currentRow, 1, 0);
                TreeNode tile;
                if ((tile = findChildNode(currentRow, 0, 4)).values[1] == 1 && first.values[1] == 1 && second.values[1] == 1
                        && (first.children[0].values[9] & 0x80) != 0 && (second.children[0].values[9] & 0x80) != 0) {
                    Actor.findByTypeAndId(tile.children[0].values[0]).applyState(0);
                }
                TreeNode third = findChildNode(currentRow, 2, 0);
                TreeNode fourth = findChildNode(currentRow, 3, 0);
                TreeNode secondTile;
                if ((secondTile = findChildNode(currentRow, 2, 4)).values[1] == 1 && third.values[1] == 1 && fourth.values[1] == 1
                        && (third.children[0].values[9] & 0x80) != 0 && (fourth.children[0].values[9] & 0x80) != 0) {
                    Actor.findByTypeAndId(secondTile.children[0].values[0]).applyState(0);
                }
                break;
            }
            default:
                break;
        }

        // Trigger 0 is checked only for four-cell rows, and trigger 2 only in reward mode 0.
        if (countChildren(GameEngine.levelGems) == 4) {
            checkTrigger(0, GameEngine.levelGems);
        }

        if (GameEngine.rewardType == 0) {
            checkTrigger(2, GameEngine.totalReward);
        }

        checkAchievement(1, GameEngine.totalReward);
        checkAchievement(8, 0);
        ScreenController.triggerEvents(35, GameEngine.totalReward, GameEngine.rewardType, -1);
        ScreenController.triggerEvents(37, GameEngine.charId, GameEngine.rewardType, -1);
        int[] position = GameEngine.findLocation(GameEngine.levelGems, GameEngine.eatenGems, 0, null);

        if (GameEngine.totalReward > 0) {
            // The reward is split between two effects, with the odd unit going to the second, so 7
            // gives 3 and 4.
            int half = GameEngine.totalReward / 2;
            int rest = GameEngine.totalReward - half;
            Actor.spawnEffect(half, position[0], position[1] + 7);
            Actor.spawnEffect(rest, position[0], position[1] + 7);
        }

        if (GameEngine.charId > 0) {
            int remaining = GameEngine.charId;

            while (remaining > 0) {
                --remaining;
                // Spawns one shot per charId, each carrying the action type, the cell and
                // spawnIndex.
                Actor.spawnShotEx(1, 2, 1, position[0], position[1] + 7, GameEngine.hudAlpha, GameEngine.levelGems, GameEngine.eatenGems, GameEngine.spawnIndex, true);
            }
        }
    }

    /**
     * Builds a new row from the candidate in cursorX. The loop runs once, for row evolveType. If
     * that row is unbuilt, the category-0 entry item is counted and charged and the first unbuilt
     * row is filled with a type-2 node and its cells. levelGems then moves to that row, evolveType
     * rises and the scene closes.
     */
    static void processEntry() {
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        for (int row = lastRow = GameEngine.evolveType; row <= lastRow; ++row) {
            if (root.children[row].values[1] == 0) {
                int item = GameEngine.cursorX;
                GameEngine.creatureShow = false;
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

                // When no unbuilt row is left, item has still been counted and charged, but no row
                // is built.
                TreeNode target = emptyRow;
                if (emptyRow != null) {
                    TreeNode rowNode;
                    (rowNode = new TreeNode()).type = 2;
                    rowNode.values = new int[2];
                    rowNode.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 2) + 1;
                    rowNode.values[1] = item;
                    target.addChild(rowNode);
                    target.values[1] = 1;
                    // The current row's sprite is released only when the new item's sprite has to
                    // be loaded.
                    if (GameEngine.sprites[GameEngine.itemLayer[item][1]] == null) {
                        int currentType = currentRoot.children[GameEngine.levelGems].children[0].values[1];
                        short currentSprite = GameEngine.itemLayer[currentType][1];
                        GameEngine.sprites[currentSprite] = null;
                        GameEngine.sprites[GameEngine.itemLayer[item][1]] = Screens.loadCameraData(GameEngine.itemLayer[item][1], false);
                    }

                    GameEngine.loadItemPositions(GameEngine.evolveType);
                    short sprite = GameEngine.itemLayer[item][1];
                    short frame = GameEngine.itemLayer[item][2];
                    // points returns x, y pairs, so half its length is the number of points, and
                    // layer 0 gives one cell per point; 8 ints give 4 cells.
                    int cellCount = GameEngine.sprites[sprite].points(frame, null, 0, 0).length >> 1;

                    for (int i = 0; i < cellCount; ++i) {
                        TreeNode parent = rowNode;
                        TreeNode cell;
                        (cell = new TreeNode()).type = 4;
                        cell.values = new int[1];
                        cell.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 4) + 1;
                        parent.addChild(cell);
                    }

                    // Every cell gets a type-5 slot as its first child, which findChildNode,
                    // isLocked and isFullyExplored rely on.
                    for (int i = 0; i < cellCount; ++i) {
                        TreeNode parent = rowNode.children[i];
                        TreeNode slot;
                        (slot = new TreeNode()).type = 5;
                        slot.values = new int[2];
                        slot.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 5) + 1;
                        slot.values[1] = 0;
                        parent.addChild(slot);
                    }

                    short sprite2 = GameEngine.itemLayer[item][1];
                    short frame2 = GameEngine.itemLayer[item][2];
                    // Layer-1 points give type-7 slots to the first cells and layer-2 points give
                    // type-6 slots, one slot per point.
                    int upperCount = GameEngine.sprites[sprite2].points(frame2, null, 0, 1).length >> 1;

                    for (int i = 0; i < upperCount; ++i) {
                        TreeNode parent = rowNode.children[i];
                        TreeNode slot;
                        (slot = new TreeNode()).type = 7;
                        slot.values = new int[2];
                        slot.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 7) + 1;
                        slot.values[1] = 0;
                        parent.addChild(slot);
                    }

                    short sprite3 = GameEngine.itemLayer[item][1];
                    short frame3 = GameEngine.itemLayer[item][2];
                    int sideCount = GameEngine.sprites[sprite3].points(frame3, null, 0, 2).length >> 1;

                    for (int i = 0; i < sideCount; ++i) {
                        TreeNode parent = rowNode.children[i];
                        TreeNode slot;
                        (slot = new TreeNode()).type = 6;
                        slot.values = new int[2];
                        slot.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 6) + 1;
                        slot.values[1] = 0;
                        parent.addChild(slot);
                    }

                    short sprite4 = GameEngine.itemLayer[item][1];
                    short frame4 = GameEngine.itemLayer[item][2];
                    int tileCount = GameEngine.sprites[sprite4].points(frame4, null, 0, 4).length >> 1;

                    // Type-11 tiles go to even cells, i << 1, so two layer-4 points put tiles in
                    // cells 0 and 2, the pair heads that updateNode checks.
                    for (int i = 0; i < tileCount; ++i) {
                        TreeNode parent = rowNode.children[i << 1];
                        TreeNode slot;
                        (slot = new TreeNode()).type = 11;
                        slot.values = new int[2];
                        slot.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 11) + 1;
                        slot.values[1] = 0;
                        parent.addChild(slot);
                    }

                    bumpStateCounter();
                    // levelGems takes the index evolveType, and then evolveType grows by one.
                    GameEngine.levelGems = GameEngine.evolveType;
                    GameEngine.levelSelectOpen = false;
                    ++GameEngine.evolveType;
                }

                GameEngine.achievementsUnlocked[0] = true;
                GameEngine.layoutDirty = true;
                if (!ScreenController.isInBattle()) {
                    // When isInBattle() is false, an 18-pixel strip is filled along the bottom,
                    // starting half way across.
                    GameEngine.graphics.setColor(16505247);
                    int x = GameEngine.GRID_COLUMNS >> 1;
                    int y = GameEngine.GRID_ROWS - 18;
                    int width = GameEngine.GRID_COLUMNS;
                    GameEngine.fillRectangle(GameEngine.graphics, x, y, width, 18);
                }

                updateNodeScroll();
                GameEngine.playSound(5, false);
                checkAchievement(4, 0);
                finishTurn();
                GameEngine.cursorPosX = GameEngine.CELL_WIDTH;
                GameEngine.cursorPosY = GameEngine.CELL_HEIGHT;
                GameEngine.canvasW = GameEngine.cursorPosX;
                GameEngine.canvasH = GameEngine.cursorPosY;
                // Only the first row that meets the test is handled.
                return;
            }
        }
    }

    /**
     * Sets lastSaveTime to now, so later elapsed-time updates count from this moment.
     */
    static void stampTime() {
        GameEngine.lastSaveTime = new Date().getTime();
    }

    /**
     * True for counts from 1 to 999 and above 1000; false for 0 or less and for exactly 1000. So 5
     * gives true, 1000 false and 1001 true.
     */
    static boolean isMaxed(final int category, final int itemId) {
        if (GameEngine.tileMap[category][itemId] < 1000) {
            if (GameEngine.tileMap[category][itemId] > 0) {
                return true;
            } else {
                return false;
            }
        } else if (GameEngine.tileMap[category][itemId] > 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deselects every cell listed in formList on the current key's screen.
     */
    public static void showPending() {
        for (int i = 0; i < GameEngine.formList.length; ++i) {
            SoundRegistry.setCellSelected(GameEngine.KEY_CODES[GameEngine.activeKey], GameEngine.formList[i], false);
        }
    }

    /**
     * Reads one short field of a layer entry. Callers here use field 4 as the cost amount, 5 as
     * the resource and 6 as the category.
     */
    static short getEntryField(int category, int index, int field) {
        return GameEngine.getLayerData(category)[index][field];
    }

    /**
     * Gives each set one byte per id column from column 5 onward plus a final completion byte, all
     * starting at 0. A layer row of length 9 has ids in columns 5 to 8 and gets 5 bytes.
     */
    static void allocateFlagMatrix() {
        GameEngine.fabricHitMask = new byte[5][][];
        GameEngine.fabricHitMask[0] = new byte[GameEngine.wallLayer.length][];

        int i;
        for (i = 0; i < GameEngine.fabricHitMask[0].length; ++i) {
            GameEngine.fabricHitMask[0][i] = new byte[GameEngine.wallLayer[i].length - 5 + 1];
        }

        GameEngine.fabricHitMask[1] = new byte[GameEngine.ladderLayer.length][];

        for (i = 0; i < GameEngine.fabricHitMask[1].length; ++i) {
            GameEngine.fabricHitMask[1][i] = new byte[GameEngine.ladderLayer[i].length - 5 + 1];
        }

        GameEngine.fabricHitMask[2] = new byte[GameEngine.doorLayer.length][];

        for (i = 0; i < GameEngine.fabricHitMask[2].length; ++i) {
            GameEngine.fabricHitMask[2][i] = new byte[GameEngine.doorLayer[i].length - 5 + 1];
        }

        GameEngine.fabricHitMask[3] = new byte[GameEngine.spikeLayer.length][];

        for (i = 0; i < GameEngine.fabricHitMask[3].length; ++i) {
            GameEngine.fabricHitMask[3][i] = new byte[GameEngine.spikeLayer[i].length - 5 + 1];
        }

        GameEngine.fabricHitMask[4] = new byte[GameEngine.coinLayer.length][];

        for (i = 0; i < GameEngine.fabricHitMask[4].length; ++i) {
            GameEngine.fabricHitMask[4][i] = new byte[GameEngine.coinLayer[i].length - 5 + 1];
        }
    }

    /**
     * Creates overlayMap with zeroed arrays for categories 0 to 5, each as long as that category's
     * layer, in the same shape initCounters gives tileMap.
     */
    static void allocateStorage() {
        GameEngine.overlayMap = new short[6][];
        GameEngine.overlayMap[0] = new short[GameEngine.itemLayer.length];

        int i;
        for (i = 0; i < GameEngine.itemLayer.length; ++i) {
            GameEngine.overlayMap[0][i] = 0;
        }

        GameEngine.overlayMap[3] = new short[GameEngine.enemyLayer.length];

        for (i = 0; i < GameEngine.enemyLayer.length; ++i) {
            GameEngine.overlayMap[3][i] = 0;
        }

        GameEngine.overlayMap[4] = new short[GameEngine.waterLayer.length];

        for (i = 0; i < GameEngine.waterLayer.length; ++i) {
            GameEngine.overlayMap[4][i] = 0;
        }

        GameEngine.overlayMap[2] = new short[GameEngine.bgLayer.length];

        for (i = 0; i < GameEngine.bgLayer.length; ++i) {
            GameEngine.overlayMap[2][i] = 0;
        }

        GameEngine.overlayMap[1] = new short[GameEngine.levelTiles.length];

        for (i = 0; i < GameEngine.levelTiles.length; ++i) {
            GameEngine.overlayMap[1][i] = 0;
        }

        GameEngine.overlayMap[5] = new short[GameEngine.platformLayer.length];

        for (i = 0; i < GameEngine.platformLayer.length; ++i) {
            GameEngine.overlayMap[5][i] = 0;
        }
    }

    /**
     * Moves a cursor over entries laid out in blocks of four, with cursorRow as the row inside a
     * block. It has the same creatureShow and isInBattle() early returns and the same infoMode
     * clear as updateMovement.
     */
    static void updateTurnState() {
        if (!GameEngine.creatureShow) {
            return;
        }
        GameEngine.infoMode = false;
        if (!ScreenController.isInBattle()) {
            return;
        }

        int i;
        // A pending item is applied once projectileCount matches counters[0]. The cursor goes to
        // the first entry whose gemTotals equals the item, with cursorRow 1 when the index % 4 is
        // 2 or 3, and both pending fields are cleared whether or not an entry matched.
        if (GameEngine.pendingItemId >= 0 && GameEngine.projectileCount == GameEngine.counters[0]) {
            for (i = 0; i < GameEngine.effectCount; ++i) {
                if (GameEngine.gemTotals[i] == GameEngine.pendingItemId) {
                    GameEngine.hurdleStepTimer = i;
                    if (i != 0 && GameEngine.hurdleStepTimer % 4 > 1) {
                        GameEngine.cursorRow = 1;
                    }

                    GameEngine.currentMenu.handleDrag(4, GameEngine.hurdleStepTimer, false);
                    break;
                }
            }

            GameEngine.pendingItemId = -1;
            GameEngine.projectileCount = -1;
        }

        switch (GameEngine.formIndex) {
            case 1:
            case 14:
                // Up: from row 1 the cursor goes back two. From row 0 the grid closes, and a
                // negative cursor is clamped to 0.
                if (GameEngine.cursorRow > 0) {
                    GameEngine.hurdleStepTimer -= 2;
                    --GameEngine.cursorRow;
                    GameEngine.currentSubStage -= GameEngine.currentMenu.cellHeight;
                    GameEngine.musicPlaying = true;
                    GameEngine.playSound(-1, false);
                } else {
                    GameEngine.creatureShow = false;
                    GameEngine.setMenuVisible(false);
                    GameEngine.needsFullRedraw = true;
                    if (GameEngine.hurdleStepTimer < 0) {
                        GameEngine.hurdleStepTimer = 0;
                    } else {
                        GameEngine.playSound(-1, false);
                    }
                }
                break;
            case 2:
            case 8:
                // Down goes forward two from row 0, except in listMode 0 at entries 4 and 5;
                // cursor 0 becomes 2 with cursorRow 1.
                if ((GameEngine.listMode != 0 || GameEngine.hurdleStepTimer != 4 && GameEngine.hurdleStepTimer != 5) && GameEngine.cursorRow < 1) {
                    GameEngine.hurdleStepTimer += 2;
                    ++GameEngine.cursorRow;
                    GameEngine.currentSubStage += GameEngine.currentMenu.cellHeight;
                    GameEngine.musicPlaying = true;
                    GameEngine.playSound(-1, false);
                }
                break;
            case 3:
            case 12:
                // Left: an odd entry steps back one, and an even entry from 4 on goes back three
                // into the previous block, so 4 becomes 1.
                if (GameEngine.hurdleStepTimer % 2 == 0) {
                    if (GameEngine.hurdleStepTimer >= 4) {
                        GameEngine.hurdleStepTimer -= 3;
                        GameEngine.stageIndex += GameEngine.currentMenu.cellWidth;
                        GameEngine.currentMenu.handleDrag(4, GameEngine.hurdleStepTimer, false);
                        GameEngine.musicPlaying = true;
                        GameEngine.playSound(-1, false);
                    }
                } else {
                    ListView.scrolling = false;
                    --GameEngine.hurdleStepTimer;
                    GameEngine.musicPlaying = true;
                    GameEngine.stageIndex -= GameEngine.currentMenu.cellWidth;
                    GameEngine.playSound(-1, false);
                }
                break;
            case 4:
            case 10:
                // Right: an even entry steps forward one. An odd entry goes forward three while it
                // is below effectCount - 4, so 1 becomes 4, and in listMode 0 entry 3 jumps to 4
                // with the row and stage reset.
                if (GameEngine.hurdleStepTimer % 2 == 1) {
                    if (GameEngine.hurdleStepTimer < GameEngine.effectCount - 4) {
                        GameEngine.hurdleStepTimer += 3;
                        GameEngine.stageIndex -= GameEngine.currentMenu.cellWidth;
                        GameEngine.playSound(-1, false);
                        GameEngine.musicPlaying = true;
                    } else if (GameEngine.listMode == 0 && GameEngine.hurdleStepTimer == 3) {
                        GameEngine.hurdleStepTimer = 4;
                        GameEngine.cursorRow = 0;
                        GameEngine.stageIndex = 0;
                        GameEngine.playSound(-1, false);
                        GameEngine.musicPlaying = true;
                    }

                    GameEngine.currentMenu.handleDrag(4, GameEngine.hurdleStepTimer, false);
                } else {
                    ListView.scrolling = false;
                    ++GameEngine.hurdleStepTimer;
                    GameEngine.musicPlaying = true;
                    GameEngine.stageIndex += GameEngine.currentMenu.cellWidth;
                    GameEngine.playSound(-1, false);
                }
                break;
            case 17:
                GameEngine.musicPlaying = true;
                GameEngine.playSound(-1, false);
                GameEngine.infoMode = true;
                break;
            default:
                break;
        }

        SoundRegistry.setCellFlag(71, 17, GameEngine.creatureShow);
    }

    static void bumpVersion() {
        GameEngine.version++;
    }

    /**
     * Clips drawing to the view less scheduleTable[0][9] pixels at the bottom; drawSprite and
     * drawSideSprite call drawOverlay after drawing to lift the clip again.
     */
    private static void clipToView() {
        if (GameEngine.clipEnabled) {
            int width = GameEngine.viewWidth;
            int height = GameEngine.viewHeight - GameEngine.scheduleTable[0][9];

            GameEngine.setClipArea(GameEngine.graphics, 0, 0, width, height);
        }
    }

    /**
     * True when the entry has a stored count above 0; incrementAndAction then uses up a stored
     * entry instead of charging.
     */
    static boolean hasPositive(final int category, final int itemId) {
        if (GameEngine.overlayMap[category][itemId] > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes its arguments to findLocation in the positions other callers use for row, column and
     * layer, with no output array.
     */
    static int[] computeCoords(final int category, final int itemId, final int targetId) {
        return GameEngine.findLocation(category, itemId, targetId, null);
    }

    public static boolean canSave() {
        // Requires every listed screen to be closed and the engine to be ready, not loading, not
        // transitioning and not paused. While ScreenController is inactive it also needs localOnly,
        // or screen 27 or 25 open. The ternary binds loosest, so the whole && chain is its
        // condition.
        return !GameEngine.keysDown[24] && !GameEngine.keysDown[6] && !GameEngine.keysDown[32] && !GameEngine.keysDown[23] && !GameEngine.keysDown[26] && !GameEngine.keysDown[17] && !GameEngine.keysDown[20] && !GameEngine.keysDown[19] && !GameEngine.keysDown[31] && !GameEngine.keysDown[36] && !GameEngine.keysDown[39] && !GameEngine.keysDown[3] && !GameEngine.keysDown[1] && !GameEngine.keysDown[2] && !GameEngine.keysDown[43] && !GameEngine.keysDown[44] && !GameEngine.keysDown[41] && !GameEngine.keysDown[45] && !GameEngine.keysDown[42] && !GameEngine.keysDown[49] && !GameEngine.keysDown[18] && !GameEngine.keysDown[37] && !GameEngine.keysDown[34] && !GameEngine.keysDown[30] && !GameEngine.keysDown[33] && !GameEngine.keysDown[11] && !GameEngine.keysDown[48] && !GameEngine.keysDown[14] && !GameEngine.keysDown[16] && !GameEngine.keysDown[8] && !GameEngine.keysDown[10] && !GameEngine.keysDown[11] && !GameEngine.keysDown[13] && !GameEngine.keysDown[12] && !GameEngine.keysDown[28] && !GameEngine.keysDown[21] && !GameEngine.keysDown[22] && !GameEngine.keysDown[5] && !GameEngine.achievementPending && !GameEngine.startRequested && !GameEngine.bandwagonPhase && GameEngine.usingMusic ? (!ScreenController.isInBattle() ? GameEngine.localOnly || GameEngine.keysDown[27] || GameEngine.keysDown[25] : true) : false;
    }

    /**
     * Subtracts the milliseconds since lastSaveTime from root.values[75] and from values[4] of
     * every unit in a filled type-5 slot of a built row. A gap over 2,000,000,000 ms zeroes them
     * instead, keeping the cast to int in range, and a zero or negative gap changes nothing.
     * lastSaveTime is not moved here, so a second call before the next stampTime or save subtracts
     * the same span again.
     */
    public static void updateTimers() {
        TreeNode root = getRootNode();
        long deltaTime;
        // The assignment inside the test keeps deltaTime for the unit loop below, which repeats
        // the same range checks.
        if ((deltaTime = new Date().getTime() - GameEngine.lastSaveTime) > 0L) {
            if (deltaTime > 2000000000L) {
                root.values[75] = 0;
            } else {
                root.values[75] = (int) (root.values[75] - deltaTime);
            }
        }

        for (int row = 0; row < root.childCount; ++row) {
            // Only built rows (type 3 with values[1] 1) and their type-4 cells are visited.
            if (root.children[row].type == 3 && root.children[row].values[1] == 1) {
                TreeNode cells = root.children[row].children[0];

                for (int column = 0; column < cells.childCount; ++column) {
                    if (cells.children[column].type == 4) {
                        TreeNode cell = cells.children[column];
                        for (int k = 0; k < cell.childCount; ++k) {
                            if (cell.children[k].type == 5 && cell.children[k].values[1] == 1) {
                                TreeNode unit = cell.children[k].children[0];
                                if (deltaTime > 0L) {
                                    if (deltaTime > 2000000000L) {
                                        unit.values[4] = 0;
                                    } else {
                                        // There is no floor: 12000 less a 15000 gap gives -3000,
                                        // which scanRoutes treats like 0.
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

    /**
     * Shows the main menu and reverses the drawGameOver and titleDone settings made by
     * pauseUpdates.
     */
    static void resetAndRestart() {
        ScreenController.showMainMenu();
        GameEngine.drawGameOver = false;
        GameEngine.titleDone = true;
    }

    /**
     * Limits refreshSelection to one cell; selectSave passes -1, -1 to lift the limit.
     */
    static void setSelectionBounds(int row, int column) {
        GameEngine.gemIndex = row;
        GameEngine.gemUpdateTimer = column;
    }

    /**
     * Stores overlayMap under PETSTORAGE in the layout loadStorage reads, sized in the same way as
     * saveInventory.
     */
    static void savePetStorage() {
        String key = new StringBuffer().append("PETSTORAGE").append(GameEngine.actionTree.values[1]).toString();
        byte[] header = GameEngine.getLoadBuffer();
        int size = 1;

        for (int i = 0; i < GameEngine.overlayMap.length; ++i) {
            size += GameEngine.overlayMap[i].length;

            for (int j = 0; j < GameEngine.overlayMap[i].length; ++j) {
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

        GameEngine.writeShort(buffer, position, (short) GameEngine.overlayMap.length);

        for (i = 0; i < GameEngine.overlayMap.length; ++i) {
            position += 2;
            GameEngine.writeShort(buffer, position, (short) GameEngine.overlayMap[i].length);

            for (int j = 0; j < GameEngine.overlayMap[i].length; ++j) {
                position += 2;
                GameEngine.writeShort(buffer, position, GameEngine.overlayMap[i][j]);
            }
        }

        GameEngine.saveRecord(key, buffer);
    }

    /**
     * Marks a set complete once every item byte before the last is non-zero: a set of length 5
     * completes when bytes 0 to 3 are set, and 1 is written into byte 4. Category 0 is never
     * completed, and the test on the completion byte lets this happen only once per set.
     */
    private static void revealCell(int category, int set) {
        int complete = 1;
        for (int i = 0; i < GameEngine.fabricHitMask[category][set].length - 1; ++i) {
            if (GameEngine.fabricHitMask[category][set][i] == 0) {
                complete = 0;
            }
        }

        if (complete != 0 && GameEngine.fabricHitMask[category][set][GameEngine.fabricHitMask[category][set].length - 1] == 0 && category != 0) {
            GameEngine.fabricHitMask[category][set][GameEngine.fabricHitMask[category][set].length - 1] = 1;
            checkAchievement(11, 0);
            // Event 28 carries the set and category, and completedCategory and completedIndex keep
            // them before message 23 is queued.
            ScreenController.triggerEvents(28, set, category, -1);
            bumpCounterC();
            GameEngine.completedCategory = category;
            GameEngine.completedIndex = set;
            GameEngine.queueMessage(23, "", -1, null);
        }
    }

    /**
     * Removes the oldest event id recorded by recordEvent, in the same way popFirstFlag does for
     * flags.
     */
    static int popQueue() {
        int first = GameEngine.seasonBonus[0];
        for (int i = 1; i < GameEngine.seasonBonus.length; ++i) {
            GameEngine.seasonBonus[i - 1] = GameEngine.seasonBonus[i];
        }

        --GameEngine.pendingTrigger;
        return first;
    }

    /**
     * For entities tied to one row, collects the levelTiles indices that match their kind and the
     * waterLayer indices in their props[42] into linkedItems and linkedTools. A task-9 entity tied
     * to the row sets linkedEffect from itemLayer[row][14].
     */
    private static void linkItems(int row) {
        int[] items = new int[GameEngine.levelTiles.length];
        int[] tools = new int[GameEngine.waterLayer.length];
        byte itemCount = 0;
        byte toolCount = 0;

        for (int layer = 0; layer < 5; ++layer) {
            // Layers with flag 4 set are skipped.
            if ((Actor.slotFlags[layer] & 4) == 0) {
                for (Actor entity = Actor.slotHeads[layer]; entity != null; entity = entity.nextInSlot) {
                    // props[39] ties an entity to a row, and for each such entity only the first
                    // levelTiles entry whose field 14 equals its kind is taken.
                    if (entity.kind > 0 && entity.props[39] == row) {
                        for (int i = 0; i < GameEngine.levelTiles.length; ++i) {
                            if (GameEngine.levelTiles[i][14] == entity.kind) {
                                items[itemCount] = i;
                                ++itemCount;
                                break;
                            }
                        }

                        // props[42] is stored only when it is a valid waterLayer index.
                        for (int i = 0; i < GameEngine.waterLayer.length; ++i) {
                            if (i == entity.props[42]) {
                                tools[toolCount] = i;
                                ++toolCount;
                                break;
                            }
                        }
                    } else if (entity.taskType == 9 && entity.props[3] == row) {
                        GameEngine.linkedEffect = GameEngine.itemLayer[row][14];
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

    /**
     * Loads the PETACHIVEMENTS record written by saveAchievements. The seventeen counters sit at
     * fixed offsets 4 to 68, and the queues and slots follow from offset 72, their lengths taken
     * from the arrays already in memory. Without a record, or when isInBattle() is false,
     * resetState starts fresh.
     */
    public static void ensureInitializedAndLoad() {
        byte[] data = null;
        int position = 0;
        ensureInitialized();
        String key = new StringBuffer().append("PETACHIVEMENTS").append(GameEngine.actionTree.values[1]).toString();
        if (ScreenController.isInBattle()) data = GameEngine.loadRecord(key);
        if (data != null && ScreenController.isInBattle()) {
            // position follows the fixed offsets, so that after the seventeen reads it stands at
            // 72.
            position += 4;
            GameEngine.techPointCounter = GameEngine.readInt(data, 4);
            position += 4;
            GameEngine.recruited = GameEngine.readInt(data, 8);
            position += 4;
            GameEngine.rainLevel = GameEngine.readInt(data, 12);
            position += 4;
            GameEngine.rainTimer = GameEngine.readInt(data, 16);
            position += 4;
            GameEngine.currentRain = GameEngine.readInt(data, 20);
            position += 4;
            GameEngine.rainForce = GameEngine.readInt(data, 24);
            position += 4;
            GameEngine.wind = GameEngine.readInt(data, 28);
            position += 4;
            GameEngine.windTimer = GameEngine.readInt(data, 32);
            position += 4;
            GameEngine.rainCount = GameEngine.readInt(data, 36);
            position += 4;
            GameEngine.rainAt = GameEngine.readInt(data, 40);
            position += 4;
            GameEngine.wallX = GameEngine.readInt(data, 44);
            position += 4;
            GameEngine.wallY = GameEngine.readInt(data, 48);
            position += 4;
            GameEngine.dragY = GameEngine.readInt(data, 52);
            position += 4;
            GameEngine.grassY = GameEngine.readInt(data, 56);
            position += 4;
            GameEngine.pendingTrigger = GameEngine.readInt(data, 60);
            position += 4;
            GameEngine.pendingCount = GameEngine.readInt(data, 64);
            position += 4;
            GameEngine.spawnTimer = GameEngine.readInt(data, 68);
            position += 4;

            int i;
            for (i = 0; i < GameEngine.seasonBonus.length; ++i) {
                GameEngine.seasonBonus[i] = GameEngine.readInt(data, position);
                position += 4;
            }

            for (i = 0; i < GameEngine.skillList.length; ++i) {
                GameEngine.skillList[i] = GameEngine.readInt(data, position);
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

    /**
     * Reads tileMap from the PETINVENTORY record in saveInventory's layout; without a record, or
     * when isInBattle() is false, initCounters builds fresh counts.
     */
    static void loadInventory() {
        String key = new StringBuffer().append("PETINVENTORY").append(GameEngine.actionTree.values[1]).toString();
        byte[] data = null;
        if (ScreenController.isInBattle()) data = GameEngine.loadRecord(key);

        int position = 4;
        if (data != null && ScreenController.isInBattle()) {
            GameEngine.tileMap = new short[GameEngine.readShort(data, 4)][];

            for (int category = 0; category < GameEngine.tileMap.length; ++category) {
                position += 2;
                GameEngine.tileMap[category] = new short[GameEngine.readShort(data, position)];

                for (int item = 0; item < GameEngine.tileMap[category].length; ++item) {
                    position += 2;
                    GameEngine.tileMap[category][item] = GameEngine.readShort(data, position);
                }
            }
        } else {
            initCounters();
        }
    }

    /**
     * Takes away ownership by subtracting 1000 and keeps the count below it, so 1003 becomes 3.
     * Unowned entries are left unchanged.
     */
    static void decrementAndRelease(int category, int item) {
        if (GameEngine.tileMap[category][item] >= 1000) {
            GameEngine.tileMap[category][item] -= 1000;
            incrementCounter();
        }
    }

    /**
     * Adds one to an entry's count without crossing the owned boundary, then reveals the entry's
     * collection ids, bumps actionCount and pays for the entry. An unowned count that would reach
     * 1000 stays at 999.
     */
    static void incrementAndAction(final int category, final int item) {
        // values from 1000 up mark an owned entry
        if (GameEngine.tileMap[category][item] < 1000) {
            ++GameEngine.tileMap[category][item];
            if (GameEngine.tileMap[category][item] >= 1000) {
                GameEngine.tileMap[category][item] = 999;
            }
        } else {
            // Owned counts run from 1000 to 1999, and 1999 plus one wraps to 1000.
            ++GameEngine.tileMap[category][item];
            if (GameEngine.tileMap[category][item] >= 2000) {
                GameEngine.tileMap[category][item] = 1000;
            }
        }

        revealTiles(category, item);
        incrementCounter();
        short resource = getEntryField(category, item, 5);
        int amount = getEntryField(category, item, 4) * GameEngine.getTypeSize(category);
        // With nothing in storage the cost is charged now, scaled by getTypeSize. Otherwise one
        // stored entry is used up instead and nothing is charged.
        if (!hasPositive(category, item)) {
            ScreenController.triggerEvents(17, category, item, -1);
            GameEngine.tryBuy(resource, amount, false);
        } else {
            GameEngine.tryUseItem(category, item);
        }
    }

    static int countAvailable(int itemType) {
        final int column = itemType;
        int resultCount = 0;

        // A specific category counts its completed sets; -1 sums all categories.
        if (column != -1) {
            for (int i = 0; i < GameEngine.fabricHitMask[column].length; ++i) {
                int lastIndex = GameEngine.fabricHitMask[column][i].length - 1;
                // Only the completion byte set by revealCell counts. A set with every item
                // revealed but no completion byte, as in category 0, is not counted.
                if (GameEngine.fabricHitMask[column][i][lastIndex] == 1) {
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
     * Counts the entries of one category that isFilled reports as not owned; categories outside 0
     * to 4 return 0.
     */
    static int countLocked(final int category) {
        int count = 0;
        switch (category) {
            case 0:
                for (int i = 0; i < GameEngine.itemLayer.length; ++i) {
                    if (!isFilled(0, i)) {
                        ++count;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < GameEngine.levelTiles.length; ++i) {
                    if (!isFilled(1, i)) {
                        ++count;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < GameEngine.bgLayer.length; ++i) {
                    if (!isFilled(2, i)) {
                        ++count;
                    }
                }
                break;
            case 3:
                for (short i = 0; i < GameEngine.enemyLayer.length; ++i) {
                    if (!isFilled(3, i)) {
                        ++count;
                    }
                }
                break;
            case 4:
                for (int i = 0; i < GameEngine.waterLayer.length; ++i) {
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
        return GameEngine.wrapIndex(first, second, third, firstFlag, secondFlag);
    }

    /**
     * Writes the three active units' states, the tile flags and the return queue into root values
     * 5 to 74, the layout loadNodeState reads back, then bumps stateCounter.
     */
    public static void saveLevelState() {
        int first = GameEngine.activeUnits[0];
        int second = GameEngine.activeUnits[1];
        int third = GameEngine.activeUnits[2];
        TreeNode root = getRootNode();
        root.values[5] = first;
        root.values[6] = second;
        root.values[7] = third;
        root.values[8] = GameEngine.activeUnitCount;
        root.values[9] = GameEngine.unitStates[first][3];
        root.values[10] = GameEngine.unitStates[first][4];
        root.values[11] = GameEngine.unitStates[first][9];
        root.values[12] = GameEngine.unitStates[second][3];
        root.values[13] = GameEngine.unitStates[second][4];
        root.values[14] = GameEngine.unitStates[second][9];
        root.values[15] = GameEngine.unitStates[third][3];
        root.values[16] = GameEngine.unitStates[third][4];
        root.values[17] = GameEngine.unitStates[third][9];
        root.values[18] = GameEngine.beatStates[first][0][1];
        root.values[19] = GameEngine.beatStates[second][0][1];
        root.values[20] = GameEngine.beatStates[third][0][1];
        root.values[21] = GameEngine.beatStates[first][0][2];
        root.values[22] = GameEngine.beatStates[second][0][2];
        root.values[23] = GameEngine.beatStates[third][0][2];
        root.values[24] = GameEngine.beatStates[first][0][6];
        root.values[25] = GameEngine.beatStates[second][0][6];
        root.values[26] = GameEngine.beatStates[third][0][6];
        root.values[27] = GameEngine.beatStates[first][0][8];
        root.values[28] = GameEngine.beatStates[second][0][8];
        root.values[29] = GameEngine.beatStates[third][0][8];
        root.values[30] = GameEngine.beatStates[first][2][1];
        root.values[31] = GameEngine.beatStates[second][2][1];
        root.values[32] = GameEngine.beatStates[third][2][1];
        root.values[33] = GameEngine.beatStates[first][2][2];
        root.values[34] = GameEngine.beatStates[second][2][2];
        root.values[35] = GameEngine.beatStates[third][2][2];
        root.values[36] = GameEngine.beatStates[first][2][6];
        root.values[37] = GameEngine.beatStates[second][2][6];
        root.values[38] = GameEngine.beatStates[third][2][6];
        root.values[39] = GameEngine.beatStates[first][2][8];
        root.values[40] = GameEngine.beatStates[second][2][8];
        root.values[41] = GameEngine.beatStates[third][2][8];
        root.values[42] = GameEngine.beatStates[first][1][1];
        root.values[43] = GameEngine.beatStates[second][1][1];
        root.values[44] = GameEngine.beatStates[third][1][1];
        root.values[45] = GameEngine.beatStates[first][1][2];
        root.values[46] = GameEngine.beatStates[second][1][2];
        root.values[47] = GameEngine.beatStates[third][1][2];
        root.values[48] = GameEngine.beatStates[first][1][6];
        root.values[49] = GameEngine.beatStates[second][1][6];
        root.values[50] = GameEngine.beatStates[third][1][6];
        root.values[51] = GameEngine.beatStates[first][1][8];
        root.values[52] = GameEngine.beatStates[second][1][8];
        root.values[53] = GameEngine.beatStates[third][1][8];
        root.values[54] = GameEngine.beatStates[first][1][9];
        root.values[55] = GameEngine.beatStates[second][1][9];
        root.values[56] = GameEngine.beatStates[third][1][9];
        root.values[57] = GameEngine.beatStates[first][1][10];
        root.values[58] = GameEngine.beatStates[second][1][10];
        root.values[59] = GameEngine.beatStates[third][1][10];
        root.values[60] = GameEngine.beatStates[first][1][11];
        root.values[61] = GameEngine.beatStates[second][1][11];
        root.values[62] = GameEngine.beatStates[third][1][11];
        root.values[63] = GameEngine.beatStates[first][1][12];
        root.values[64] = GameEngine.beatStates[second][1][12];
        root.values[65] = GameEngine.beatStates[third][1][12];
        root.values[66] = GameEngine.tileFlags[0];
        root.values[67] = GameEngine.tileFlags[1];
        root.values[68] = GameEngine.tileFlags[2];
        root.values[69] = GameEngine.tileCount;
        root.values[70] = GameEngine.returnQueue[0];
        root.values[71] = GameEngine.returnQueue[1];
        root.values[72] = GameEngine.returnQueue[2];
        root.values[73] = GameEngine.returnQueueSize;
        root.values[74] = GameEngine.targetY;
        bumpStateCounter();
    }

    /**
     * Returns true for states 0, 4, 7 and 17 to 32. -1 is in the case list, but the later test
     * returns false for it.
     */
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

        if (state == -1) {
            return false;
        }
        return allowed;
    }

    /**
     * The actionTree child for the save slot selected in actionTree.values[1]; the tree walks in
     * this class start from it.
     */
    static TreeNode getRootNode() {
        return GameEngine.actionTree.children[GameEngine.actionTree.values[1]];
    }

    public static void bumpCounterC() {
        GameEngine.collectionCounter++;
    }

    /**
     * Base damage from the selected unit's values[3], the entityId slot in createUnitNode. Values
     * 0, 1 and 2 pick viewBounds rows 6, 7 and 8, plus 10 per actionIndex, and other values give
     * 0. values[3] of 1 with actionIndex 2 gives viewBounds[7][0] + 20.
     */
    public static int pickDamageBase(int actionIndex) {
        switch (findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0].values[3]) {
            case 0:
                return GameEngine.viewBounds[6][0] + actionIndex * 10;
            case 1:
                return GameEngine.viewBounds[7][0] + actionIndex * 10;
            case 2:
                return GameEngine.viewBounds[8][0] + actionIndex * 10;
            default:
                return 0;
        }
    }

    /**
     * Counts the entries of a category for which isMaxed or hasPositive is true; updateNodeScroll
     * uses category 0.
     */
    static int countAvailable2(final int category) {
        int count = 0;
        switch (category) {
            case 0:
                for (int i = 0; i < GameEngine.itemLayer.length; ++i) {
                    if (isMaxed(0, i) || hasPositive(0, i)) {
                        ++count;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < GameEngine.levelTiles.length; ++i) {
                    if (isMaxed(1, i) || hasPositive(1, i)) {
                        ++count;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < GameEngine.bgLayer.length; ++i) {
                    if (isMaxed(2, i) || hasPositive(2, i)) {
                        ++count;
                    }
                }
                break;
            case 3:
                for (short i = 0; i < GameEngine.enemyLayer.length; ++i) {
                    if (isMaxed(3, i) || hasPositive(3, i)) {
                        ++count;
                    }
                }
                break;
            case 4:
                for (int i = 0; i < GameEngine.waterLayer.length; ++i) {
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
     * secondaryTable is assigned after primaryTable, so a non-null value means both loads have
     * run; removeDisabledRows then filters each table before the resource is released.
     */
    private static void ensureInitialized() {
        if (GameEngine.secondaryTable != null) {
            return;
        }

        GameEngine.preloadResource("/7");
        GameEngine.primaryTable = (int[][]) GameEngine.loadObject(11);
        GameEngine.secondaryTable = (int[][]) GameEngine.loadObject(18);
        GameEngine.primaryTable = Screens.removeDisabledRows(GameEngine.primaryTable);
        GameEngine.secondaryTable = Screens.removeDisabledRows(GameEngine.secondaryTable);
        GameEngine.releaseResources();
    }

    /**
     * Switches to save slot slot when it is below actionTree.childCount. Both tree indices are set
     * first because every load below builds its key from actionTree.values[1]. When isInBattle()
     * is false the loads fall back to defaults and fresh type-1 nodes replace the slot in both
     * trees; otherwise the level state is restored from the root. Actors, layers, selection and
     * cursor are then reset, and finishTurn closes any scene.
     */
    static void selectSave(int slot) {
        for (int i = 0; i < GameEngine.actionTree.childCount; ++i) {
            if (i == slot) {
                GameEngine.actionTree.values[1] = slot;
                GameEngine.pauseScreen.values[1] = slot;
                Screens.loadPetStatus();
                loadDate();
                loadInventory();
                loadStorage();
                loadCollections();
                ensureInitializedAndLoad();
                if (!ScreenController.isInBattle()) {
                    TreeNode node;
                    (node = new TreeNode()).type = 1;
                    node.values = new int[78];
                    node.values[0] = GameEngine.actionTree.children[i].values[0];
                    // values[77] below is set to 1, the modulus updateNode applies to a unit's
                    // values[8].
                    node.values[1] = 1000;
                    node.values[2] = 0;
                    node.values[3] = 0;
                    node.values[4] = 0;
                    node.values[77] = 1;

                    GameEngine.actionTree.children[slot] = node;
                    // Adds six unbuilt rows, each with a fresh id from addEmptyChild.
                    for (int k = 0; k < 6; ++k) {
                        addEmptyChild(node);
                    }

                    TreeNode resultNode;
                    (resultNode = new TreeNode()).type = 1;
                    resultNode.values = new int[78];
                    resultNode.values[0] = GameEngine.actionTree.children[i].values[0];
                    resultNode.values[1] = 1000;
                    resultNode.values[2] = 0;
                    resultNode.values[3] = 0;
                    resultNode.values[4] = 0;
                    GameEngine.pauseScreen.children[slot] = resultNode;
                } else {
                    loadNodeState();
                }

                Screens.refreshResourceLabels();
                Actor.destroyAll();
                resetLayers();
                GameEngine.clearMapLayers();
                GameEngine.sessionStarted = false;
                ScreenController.setAllFlags(false);
                setSelectionBounds(-1, -1);
                ScreenController.setCursor(-1, -1);
                GameEngine.cursorY = 1;
                finishTurn();
            }
        }
    }

    /**
     * Sets frame 58 on each formList cell, then frame 141 on the one at formCount; the cell
     * numbers are the formList entries less 6.
     */
    public static void drawPendingMarkers() {
        for (int i = 0; i < GameEngine.formList.length; ++i) {
            SoundRegistry.setCellFrame(GameEngine.KEY_CODES[GameEngine.activeKey], GameEngine.formList[i] - 6, 58);
        }

        SoundRegistry.setCellFrame(GameEngine.KEY_CODES[GameEngine.activeKey], GameEngine.formList[GameEngine.formCount] - 6, 141);
    }

    /**
     * Sets drawGameOver and resets the title state; resetAndRestart reverses it.
     */
    static void pauseUpdates() {
        ScreenController.resetEvents();
        GameEngine.drawGameOver = true;
        GameEngine.titleDone = false;
        GameEngine.titleStep = 0;
    }

    /**
     * True when every cell's type-5 slot has values[1] other than 0; a row with no cells counts as
     * full.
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
     * Reads fabricHitMask from the PETCOLLECTIONS record in saveCollections' byte layout, starting
     * after the header at 4; otherwise allocateFlagMatrix builds a zeroed matrix.
     */
    static void loadCollections() {
        String key = new StringBuffer().append("PETCOLLECTIONS").append(GameEngine.actionTree.values[1]).toString();
        byte[] data = null;
        if (ScreenController.isInBattle()) {
            data = GameEngine.loadRecord(key);
        }

        int position = 4;
        if (data != null && ScreenController.isInBattle()) {
            // Unlike the short-based records, each count and value here is a single byte, so
            // position moves by 1 per read.
            GameEngine.fabricHitMask = new byte[GameEngine.readByte(data, 4)][][];

            for (int category = 0; category < GameEngine.fabricHitMask.length; ++category) {
                ++position;
                GameEngine.fabricHitMask[category] = new byte[GameEngine.readByte(data, position)][];

                for (int set = 0; set < GameEngine.fabricHitMask[category].length; ++set) {
                    ++position;
                    GameEngine.fabricHitMask[category][set] = new byte[GameEngine.readByte(data, position)];

                    for (int k = 0; k < GameEngine.fabricHitMask[category][set].length; ++k) {
                        ++position;
                        GameEngine.fabricHitMask[category][set][k] = GameEngine.readByte(data, position);
                    }
                }
            }
        } else {
            allocateFlagMatrix();
        }
    }

    /**
     * Destroys slots 2 to 5, disables slots 0 and 1, enables slots 2 to 4 and drops currentNpc;
     * selectSave calls it after destroyAll.
     */
    public static void resetLayers() {
        GameEngine.achievementsActive[0] = true;
        Actor.destroySlot(2);
        Actor.destroySlot(3);
        Actor.destroySlot(4);
        Actor.destroySlot(5);
        Actor.disableSlot(0);
        Actor.disableSlot(1);
        Actor.enableSlot(2);
        Actor.enableSlot(3);
        Actor.enableSlot(4);
        GameEngine.currentNpc = null;
    }

    /**
     * Handles taps on the type-7 and type-6 slots of the current row, tested only in cells whose
     * type-5 slot is filled. Both use slotImageTimers bounds, type 7 at layer 1 and type 6 at
     * layer 2. A hit selects the cell; an empty slot then goes to confirmPetSelection or
     * confirmPetTransfer, while a filled one shows text 142 with code 38 or 39 and plays sound 19.
     */
    static void handleActions() {
        GameEngine.applyKeyStateDetailed(47, true, false, 0);
        SoundRegistry.setActive(3, 6, false);
        SoundRegistry.setActive(3, 5, false);
        SoundRegistry.setCellFlag(3, 12, false);
        SoundRegistry.setCellFlag(3, 11, false);
        TreeNode root = getRootNode();

        int lastRow;
        for (int row = lastRow = GameEngine.levelGems; row <= lastRow; ++row) {
            TreeNode rowNode;
            if ((rowNode = root.children[row]).values[1] == 1) {
                TreeNode cells = rowNode.children[0];

                for (int column = 0; column < cells.childCount; ++column) {
                    TreeNode cell = cells.children[column];
                    TreeNode slot = findChildNode(row, column, 0);

                    for (int k = 0; k < cell.childCount; ++k) {
                        if (cell.children[k].type == 7 && slot.values[1] == 1) {
                            int[] position = GameEngine.findLocation(row, column, 1, null);
                            int hit = -1;
                            if (GameEngine.puzzleNeedsRedraw && (GameEngine.formState == 11 || GameEngine.formState == 5) && hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, GameEngine.slotImageTimers, position[0] - GameEngine.cameraOffsetX, position[1] - GameEngine.cameraOffsetY)) {
                                GameEngine.formState = -1;
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.levelGems = row;
                                GameEngine.eatenGems = column;
                                ScreenController.triggerEvents(30, row, column, -1);
                                if (cell.children[k].values[1] == 0) {
                                    Screens.confirmPetSelection();
                                } else {
                                    GameEngine.addTextMessage(GameEngine.getString(142), 38, GameEngine.getString(134));
                                    GameEngine.playSound(19, false);
                                }
                            }
                        } else if (cell.children[k].type == 6 && slot.values[1] == 1) {
                            int[] position = GameEngine.findLocation(row, column, 2, null);
                            int hit = -1;
                            if (GameEngine.puzzleNeedsRedraw && (GameEngine.formState == 11 || GameEngine.formState == 5) && hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, GameEngine.slotImageTimers, position[0] - GameEngine.cameraOffsetX, position[1] - GameEngine.cameraOffsetY)) {
                                GameEngine.formState = -1;
                                hit = 0;
                                GameEngine.playSound(6, false);
                            }

                            if (hit >= 0) {
                                GameEngine.levelGems = row;
                                GameEngine.eatenGems = column;
                                ScreenController.triggerEvents(30, row, column, -1);
                                if (cell.children[k].values[1] == 0) {
                                    Screens.confirmPetTransfer();
                                } else {
                                    GameEngine.addTextMessage(GameEngine.getString(142), 39, GameEngine.getString(134));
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
