/**
 * Drives screen layers, a queue of modal pages and scripted units, all through GameEngine's static
 * fields. Layer slots 0 to KEY_COUNT - 1 map to layer ids through KEY_CODES; keysDown says which
 * slots are open, keysPressed holds last frame's value for the edge checks in updateEntities, and
 * levelRows carries per-slot bit flags that handleInput, applyActiveFlags and updateEntities read.
 * Pages sit in mapRegions with mapWidth as their count; showPage opens the head page's slot and
 * advancePage pops it. Units go from scanReadyUnits into the tileFlags queue, processQueue
 * activates up to three, updateUnits runs their beat scripts through executeOp and
 * evaluateCondition, and triggerEvents moves waiting steps on when game events arrive. initArrays
 * and resetState must run before the rest, since they allocate the shared arrays.
 */
public final class ScreenController {

    /**
     * Allocates the five-row page queue only when it is missing: mapRegions rows of six ints, plus
     * labelNames and tileLabels. It then empties the queue by setting mapWidth to 0. Existing rows
     * are kept, because the queue's count checks in advancePage, tickRecovery and hasQueuedPage go
     * by mapWidth. advancePage shifts rows 1 to 4 down into 0 to 3.
     */
    static void resetState() {
        if (GameEngine.mapRegions == null) {
            GameEngine.mapRegions = new int[5][6];
        }
        if (GameEngine.labelNames == null) {
            GameEngine.labelNames = new String[5];
        }
        if (GameEngine.tileLabels == null) {
            GameEngine.tileLabels = new String[5];
        }
        // debugLabel holds the head page's title, since advancePage copies labelNames[0] into it.
        // onPhaseChange and onUiEvent write it into a text cell on event 6, so it is cleared along
        // with the queue.
        GameEngine.debugLabel = null;
        GameEngine.mapWidth = 0;
        GameEngine.pageTimer = 0;
    }

    /**
     * Runs setFlag(i, false) on every slot. Each slot's current open state is copied into
     * keysPressed first, so updateEntities still sees the close edge on its next pass for slots
     * that were open.
     */
    static void clearAllFlags(boolean allowedOverride) {
        for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
            setFlag(i, false);
        }
    }

    /**
     * Moves the slot's current state into keysPressed before writing the new one. updateEntities
     * treats keysPressed true with keysDown false as a slot that has just closed: it sends the
     * slot event 1 and fires script event 32. A slot closed through here therefore still gets that
     * close handling, although only these two arrays change.
     */
    static void setFlag(int id, boolean pressed) {
        GameEngine.keysPressed[id] = GameEngine.keysDown[id];
        GameEngine.keysDown[id] = pressed;
    }

    /**
     * Closes slots 47 and 48. onMenuEvent runs this when its screen opens (action 0).
     */
    static void resetEvents() {
        GameEngine.applyKeyStateDetailed(47, false, false, 0);
        GameEngine.applyKeyStateDetailed(48, false, false, 0);
    }

    /**
     * Carries out a mode change queued by requestScreen. cursorY holds the current mode and
     * previousMode receives the one being left; the leave step runs before the enter step.
     * Example: cursorY 1 and nextMode 2 give previousMode 1 and cursorY 2, so slot 46 is closed
     * and then enterLevel(shopCategory, rewardType) runs. A nextMode of 0 means nothing is
     * pending.
     */
    static void applyPendingInput() {

        if (GameEngine.nextMode != 0) {
            int nowPending = GameEngine.nextMode;
            GameEngine.previousMode = GameEngine.cursorY;
            GameEngine.cursorY = nowPending;
            // Leaving mode 1 closes slot 46 and leaving mode 2 calls PetRegistry.resetLayers;
            // other modes need no cleanup.
            switch (GameEngine.previousMode) {
                case 1:
                    GameEngine.applyKeyStateDetailed(46, false, false, 0);
                    break;

                case 2:
                    PetRegistry.resetLayers();
                    break;
            }

            switch (GameEngine.cursorY) {
                case 1:
                    // Only a return from mode 2 touches the pet record. A move into mode 1 from
                    // any other mode just sets the achievement flag below.
                    if (GameEngine.previousMode == 2) {
                        // A negative eatenGems is raised to 0 before it is used as a lookup index,
                        // and the raised value is kept in the field.
                        if (GameEngine.eatenGems < 0) {
                            GameEngine.eatenGems = 0;
                        }
                        TreeNode record = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0);
                        // The lookup runs twice. The guard on the first result makes sure
                        // children[0] exists when the second lookup reads it. A missing record, or
                        // one without children, skips both the reset and the restore below.
                        if (record != null && record.children != null && record.children.length >= 1) {
                            TreeNode pet = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0];
                            // pet.values[2] indexes enemyList. That entry goes back to rest
                            // animation 3 with props[41] cleared, and the record's values[5] is
                            // zeroed.
                            GameEngine.enemyList[pet.values[2]].setRestAnim( 3 );
                            GameEngine.enemyList[pet.values[2]].props[41] = 0;
                            pet.values[5] = 0;

                            // A pending restore puts levelGems, atEnd and cameraOffsetX back from
                            // savedPageIndex, savedAtEnd and cutsceneStep, and clears the flag so
                            // the restore happens once. resetTimers also clears this flag, so a
                            // resetTimers call before this point cancels the restore.
                            if( GameEngine.restorePending ) {
                                GameEngine.levelGems = GameEngine.savedPageIndex;
                                GameEngine.atEnd = GameEngine.savedAtEnd;
                                GameEngine.cameraOffsetX = GameEngine.cutsceneStep;
                                GameEngine.restorePending = false;
                            }
                        }
                    }

                    GameEngine.achievementsUnlocked[0] = true;
                    break;

                // Entering mode 2 sets the achievement flag, loads the level picked by
                // shopCategory and rewardType, and then refreshes every entity.
                case 2:
                    GameEngine.achievementsUnlocked[0] = true;
                    GameEngine.enterLevel(GameEngine.shopCategory, GameEngine.rewardType);
                    Screens.updateAllEntities();
                    break;
            }
        }
        // Cleared after the switch so the request is handled once; the next change needs another
        // requestScreen call.
        GameEngine.nextMode = 0;
    }

    /**
     * Queues a mode change. applyPendingInput carries it out.
     */
    static void requestScreen(int mode) {
        GameEngine.nextMode = mode;
    }

    /**
     * Empties the effect list that addEffect fills, sets selectedSlot to -1 and resets the current
     * menu's scroll offset. startStage calls this before it builds a menu from a layout.
     */
    public static void resetLevel() {
        GameEngine.effectCount = 0;
        GameEngine.selectedSlot = -1;
        GameEngine.currentMenu.resetOffset();
    }

    /**
     * Sets offsetX to -1. When notices exist and the current one still has time left, its time is
     * zeroed and message 22 is queued with an empty text and no extra data. With no notices, or
     * with an expired one, only offsetX changes.
     */
    static void clearSelection() {
        GameEngine.offsetX = -1;

        if (GameEngine.noticeCount > 0 && GameEngine.noticeTimeLeft > 0) {
            GameEngine.noticeTimeLeft = 0;
            GameEngine.queueMessage(22, "", -1, null);
        }
    }

    /**
     * Closes slots 42, 41, 44, 43 and 45 and drops any pending restore. While any of these slots
     * is open, handleInput calls PetRegistry.updateTurnState (slots 41 and 42) or updateMovement
     * (slots 43 to 45) on every pass, so closing them stops those updates. closeAll, selectTownTab
     * and onPhaseChange (with slot 16 open) call this.
     */
    static void resetTimers() {
        GameEngine.applyKeyStateDetailed(42, false, false, 0);
        GameEngine.applyKeyStateDetailed(41, false, false, 0);
        GameEngine.applyKeyStateDetailed(44, false, false, 0);
        GameEngine.applyKeyStateDetailed(43, false, false, 0);
        GameEngine.applyKeyStateDetailed(45, false, false, 0);

        // Clearing restorePending here means a later change from mode 2 to mode 1 in
        // applyPendingInput will not restore levelGems, atEnd or cameraOffsetX.
        if ( GameEngine.restorePending ) {
            GameEngine.restorePending = false;
        }
    }

    /**
     * Activates queued units while any are queued and fewer than three are active. tileCount must
     * equal the number of tileFlags entries other than -1: each round removes one entry and lowers
     * tileCount by one. Example: tileFlags {-1, 7, 4}, tileCount 2 and one active unit. Unit 7 is
     * activated, then unit 4, and the loop ends with three active units and tileCount 0.
     */
    static void processQueue() {
        while (GameEngine.tileCount > 0 && GameEngine.activeUnitCount < 3) {
            // Find the first queued unit
            int slot = -1;
            // Entries are taken by position, not by arrival. scanReadyUnits writes into the first
            // free entry, so after a removal a unit queued later can sit ahead of an earlier one.
            for (int s = 0; s < GameEngine.tileFlags.length; s++) {
                if (GameEngine.tileFlags[s] != -1) {
                    slot = GameEngine.tileFlags[s];
                    break;
                }
            }

            if (slot >= 0) {
                GameEngine.playSound(16, false);

                // Remove the found entry from the queue
                for (int i = 0; i < GameEngine.tileFlags.length; i++) {
                    // Entries that are free or hold another unit are skipped; the first entry
                    // equal to slot is the one found above.
                    if (GameEngine.tileFlags[i] == -1 || GameEngine.tileFlags[i] != slot) {
                        continue;
                    }
                    int queued = GameEngine.tileFlags[i];
                    // activateUnit appends at activeUnitCount and raises the count, which the
                    // while condition checks against 3 again.
                    activateUnit(queued);
                    GameEngine.tileFlags[i] = -1;
                    GameEngine.tileCount--;
                    break;
                }

                // refreshUnits saves level state now that a unit is active, and updateUnitButtons
                // shows the new active count.
                refreshUnits();
                updateUnitButtons();
            }
        }
    }

    /**
     * Steps every active unit's script once per call. Beat 0 is the entrance, the last beat is the
     * retreat, and the beats in between run side by side once the entrance is done. Per beat
     * state: [1] is 1 when finished, [2] is the program counter, [4] is the skip flag passed to
     * executeOp, and [8] on the last beat marks the retreat as started. executeOp returns true
     * after an action, so each while loop runs consecutive actions in one frame. It stops at the
     * first condition, which waits for a later frame or a matching triggerEvents call.
     */
    static final void updateUnits() {
        // Drive all active units
        units:
        for (int u = 0; u < GameEngine.activeUnitCount; u++) {
            int unit = GameEngine.activeUnits[u];
            // Index of the retreat beat. Scripts need at least three beats, since activateUnit
            // also writes beat 2.
            int last = GameEngine.beatStates[unit].length - 1;

            if (GameEngine.beatStates[unit][0][1] == 0) {
                // Unit is still entering
                boolean go = true;

                while (go) {
                    int pc;
                    if ((pc = GameEngine.beatStates[unit][0][2]) >= GameEngine.unitScripts[unit][0].length) {
                        // Entrance script finished
                        GameEngine.beatStates[unit][0][1] = 1;

                        // Reset all beats to idle
                        for (int b = 1; b < GameEngine.beatStates[unit].length - 1; b++) {
                            // Setting [1] to 0 lets the middle beats run. activateUnit left them
                            // at 1, which also kept triggerEvents from matching them during the
                            // entrance.
                            GameEngine.beatStates[unit][b][1] = 0;
                        }

                        refreshUnits();
                        // With beat 0 finished, u-- plus the for loop's increment visit this unit
                        // again at once, now through the active branch, so its middle beats start
                        // in the same frame.
                        u--;
                        break;
                    }

                    // A skip flag of 1 in [4] makes executeOp step past condition checks and
                    // action effects, moving only the counter.
                    go = executeOp(unit, 0, pc, u, GameEngine.beatStates[unit][0][4] == 1);
                }
            } else {
                // Unit is active
                if (GameEngine.beatStates[unit][last][8] == 1) {
                    // In retreat
                    boolean advanced = true;
                    while (advanced) {
                        int pc;
                        if ((pc = GameEngine.beatStates[unit][last][2]) >= GameEngine.unitScripts[unit][last].length) {
                            // Retreat finished. unitStates[2] 1 and [3] 0 mark the unit as done
                            // and no longer active; scanReadyUnits only considers units with both
                            // at 0.
                            GameEngine.beatStates[unit][last][1] = 1;

                            GameEngine.unitStates[unit][2] = 1;
                            GameEngine.unitStates[unit][3] = 0;

                            // Removes slot u by shifting the later active units and their timers
                            // down by one. This must happen before activeUnitCount is lowered below.
                            for (int i = u; i < GameEngine.activeUnitCount - 1; i++) {
                                GameEngine.activeUnits[i] = GameEngine.activeUnits[i + 1];
                                GameEngine.unitTimers[i] = GameEngine.unitTimers[i + 1];
                            }
                            // The freed last slot's timer is zeroed, so the next unit that
                            // activateUnit appends into that slot does not inherit a countdown.
                            GameEngine.unitTimers[GameEngine.activeUnitCount - 1] = 0;

                            // triggerEvents and this loop look up unitScripts only for units
                            // listed in activeUnits, which this unit has just left.
                            if (GameEngine.unitScripts[unit] != null) {
                                GameEngine.unitScripts[unit] = null;
                            }

                            GameEngine.activeUnitCount--;
                            // Reports this unit's unitStates[1] to units waiting on condition
                            // opcode 20. An idle unit whose rows are then all met goes into the
                            // tileFlags queue, which processQueue activates.
                            scanReadyUnits(20, GameEngine.unitStates[unit][1]);

                            // A positive unitStates[11] sends the unit to returnQueue, which
                            // popReturnedUnit reads back. evaluateCondition sets [11] to -1
                            // whenever a polled condition passes, and that sends the unit down the
                            // else branch instead.
                            if (GameEngine.unitStates[unit][11] > 0) {
                                GameEngine.returnQueue[GameEngine.returnQueueSize] = unit;
                                GameEngine.returnQueueSize++;
                            } else {
                                updateUnitButtons();
                                // This is checked before targetY is raised below, so
                                // unitCount - 1 means this unit is the last one. Example: with
                                // unitCount 4 and three units already finished, this return shows
                                // the message.
                                if (GameEngine.targetY == GameEngine.unitCount - 1) {
                                    // Last return completes the battle
                                    GameEngine.addMessageCode(5, GameEngine.getString(308), -1);
                                }
                            }

                            // targetY counts finished units. refreshUnits saves state once targetY
                            // reaches unitCount, even when no unit is active.
                            GameEngine.targetY++;
                            refreshUnits();
                            break;
                        }

                        advanced = executeOp(unit, last, pc, u, GameEngine.beatStates[unit][last][4] == 1);
                    }
                } else {

                    // Walk through all other beats
                    for (int b = 1; b < GameEngine.beatStates[unit].length - 1; b++) {

                        // Beats with [1] set to 1 finished earlier and are passed over.
                        if (GameEngine.beatStates[unit][b][1] == 1) {
                            // Beat already finished
                        } else {
                            boolean running = true;
                            boolean isFirstUnit = GameEngine.beatStates[unit][b][4] == 1;

                            while (running) {
                                int pc;
                                if ((pc = GameEngine.beatStates[unit][b][2]) >= GameEngine.unitScripts[unit][b].length) {
                                    // Parallel beat finished
                                    GameEngine.beatStates[unit][b][1] = 1;
                                    // unitStates[4] counts the unit's running middle beats;
                                    // restoreUnits reloads it from the saved node.
                                    GameEngine.unitStates[unit][4]--;

                                    // [8] on the last beat becomes 1 only when no middle beat is
                                    // still running. That sends the unit into the retreat branch
                                    // on its next visit, and the u-- below makes that visit happen
                                    // in this frame.
                                    boolean allDone = true;
                                    for (int i = 1; i < GameEngine.beatStates[unit].length - 1; i++) {
                                        if (GameEngine.beatStates[unit][i][1] == 0) {
                                            allDone = false;
                                            break;
                                        }
                                    }

                                    if (allDone) {
                                        GameEngine.beatStates[unit][GameEngine.beatStates[unit].length - 1][8] = 1;
                                    }

                                    refreshUnits();
                                    // Makes the outer loop run this unit again, from its first
                                    // beat that is still running.
                                    u--;
                                    continue units;
                                }

                                // Each call returns true after an action, so the beat keeps
                                // running. A condition ends the while for this beat, and the for
                                // loop moves on to the next beat.
                                running = executeOp(unit, b, pc, u, isFirstUnit);
                            }
                        }
                    }
                }
            }
        }

        // Tick status timers
        for (int u = 0; u < GameEngine.activeUnitCount; u++) {
            // unitTimers is indexed by active slot u, not by unit id. Opcode 51 in executeOp
            // writes the timer at the slot index it receives, and the retreat removal shifts
            // timers together with activeUnits.
            int unit = GameEngine.activeUnits[u];

            if (GameEngine.unitTimers[u] > 0) {
                // Subtracts the frames that passed since the last call. Example: a timer of 30
                // with frameCount 2 reaches 0 after fifteen calls. It fires once, because a value
                // at or below 0 fails the > 0 check on later calls.
                GameEngine.unitTimers[u] -= GameEngine.frameCount;
                if (GameEngine.unitTimers[u] <= 0) {
                    // Event 1 with this unit's id moves on any of its beats that are waiting on
                    // opcode 104.
                    triggerEvents(1, unit, -1, -1);
                }
            }
        }
    }

    /**
     * mapRegions[0][5] holds the slot that showPage opened for the head page. When that slot has
     * closed, advancePage pops the page and may show the next one, so the loop repeats. When the
     * head's slot is still open, pageTimer grows by frameCount and is kept to 16 bits: 65534 plus
     * 3 gives 1.
     */
    static void tickRecovery() {
        // Drop queued pages whose layer is no longer active
        while (GameEngine.mapWidth > 0) {
            int itemId = GameEngine.mapRegions[0][5];
            if (false == GameEngine.keysDown[itemId]) {
                advancePage();
            } else {
                // Layer still shown, keep the page timer running
                GameEngine.pageTimer += GameEngine.frameCount;
                GameEngine.pageTimer &= 0xffff;
                break;
            }
        }
    }

    /**
     * Maps an id to a small number through a fixed table; ids that are not listed, including 0,
     * give 0. Example: 10 gives 14, -10 gives 8, and 3 gives 0. Many of the keys are opcode values
     * that evaluateCondition and triggerEvents handle, such as -15, -1, 101 to 110, 118, 122 and
     * 123.
     */
    static int lookupCategory(int id) {
        switch (id) {
            case -16: return 1;
            case -15: return 2;
            case -14: return 1;
            case -13: return 2;
            case -12: return 3;
            case -11: return 1;
            case -10: return 8;
            case -9: return 4;
            case -8: return 2;
            case -7: return 5;
            case -6: return 5;
            case -5: return 3;
            case -4: return 5;
            case -3: return 6;
            case -2: return 1;
            case -1: return 3;
            case 1: return 10;
            case 2: return 6;
            case 10: return 14;
            case 13: return 4;
            case 14: return 4;
            case 20: return 1;
            case 21: return 1;
            case 50: return 4;
            case 51: return 2;
            case 52: return 5;
            case 53: return 0;
            case 54: return 4;
            case 55: return 4;
            case 56: return 3;
            case 57: return 4;
            case 58: return 0;
            case 59: return 1;
            case 63: return 3;
            case 64: return 5;
            case 67: return 1;
            case 68: return 3;
            case 69: return 1;
            case 70: return 1;
            case 71: return 1;
            case 72: return 4;
            case 73: return 1;
            case 74: return 1;
            case 101: return 3;
            case 102: return 3;
            case 103: return 2;
            case 104: return 1;
            case 105: return 1;
            case 106: return 3;
            case 107: return 1;
            case 108: return 5;
            case 109: return 2;
            case 110: return 2;
            case 112: return 2;
            case 118: return 3;
            case 122: return 2;
            case 123: return 2;
            case 126: return 0;
            case 127: return 0;
            default: break;
        }
        return 0;
    }

    /**
     * Copies its nine other parameters into GameEngine fields, then acts on the cell type of row 0
     * of layout type. Only type 8 does more: it records the layout as levelIndex, derives
     * levelThemes and the menu grid from the layout's rows, and places the menu cursor on the
     * first item. findPageIndex reads levelIndex, so levelIndex is set before its first call. Any
     * other type leaves the menu alone apart from clearing dirty.
     */
    public static void startStage(int type, int x, int y, int width, int height, int tx, int ty, int ox, int oy, int tw) {
        GameEngine.playerX = x;
        GameEngine.playerY = y;

        GameEngine.focusedTile = ox;
        GameEngine.playerFrame = width;
        GameEngine.menuHeight = height;
        GameEngine.playerMaxHealth = tx;
        GameEngine.playerTimer = ty;
        GameEngine.targetX = oy;
        GameEngine.focusedNpc = tw;

        int m = SoundRegistry.getCellType(type, 0);
        // dirty is cleared first, so only the menu case can set it again, from field 11 of the
        // header row.
        GameEngine.currentMenu.dirty = false;

        // Object type 8 is a menu, type 6 starts a menu item
        switch (m) {
            case 8:
                resetLevel();
                GameEngine.levelIndex = type;
                // Theme values come from header row 0: fields 2 plus 5, 3 plus 6, then 7 and 8.
                GameEngine.levelThemes[0] = GameEngine.animFrames[type][0][2] + (GameEngine.animFrames[type][0][5]);
                GameEngine.levelThemes[1] = GameEngine.animFrames[type][0][3] + (GameEngine.animFrames[type][0][6]);
                GameEngine.levelThemes[2] = GameEngine.animFrames[type][0][7];
                GameEngine.levelThemes[3] = GameEngine.animFrames[type][0][8];
                GameEngine.firstMenuItem = -1;

                // firstMenuItem is the first row after the header whose cell type is 6, or -1 when
                // no row has it.
                for (int i = 1; i < GameEngine.animFrames[type].length; i++) {
                    if (SoundRegistry.getCellType(type, i) == 6) {
                        GameEngine.firstMenuItem = i;
                        break;
                    }
                }

                // p counts the type 6 rows from firstMenuItem to the end and becomes the menu's
                // column count.
                int p = 0;
                for (int i = GameEngine.firstMenuItem; i < GameEngine.animFrames[type].length; i++) {
                    if (SoundRegistry.getCellType(type, i) == 6) {
                        p++;
                    }
                }

                SoundRegistry.drawSprite(GameEngine.hudAnims, GameEngine.levelIndex, GameEngine.firstMenuItem);
                // Inclusive height of the drawn sprite's bounds: hudAnims[1] 10 and hudAnims[3] 29
                // give 20.
                int sw = GameEngine.hudAnims[3] - GameEngine.hudAnims[1] + 1;
                int sm = GameEngine.animFrames[type][0][9];
                int fp = 1;
                // With two or more items, the column width is the x distance from the first item
                // to the last, spread over the gaps and truncated. Example: four items at x 10 and
                // x 100 give 90 / 3 = 30. A single item keeps width 1.
                if (p > 1) {
                    int lastIndex = findPageIndex(p - 1);

                    int slast = GameEngine.animFrames[type][lastIndex][2];
                    int findex = findPageIndex(0);
                    int first = GameEngine.animFrames[type][findex][2];

                    int range = slast - first;
                    fp = range / (p - 1);
                }

                // Row height is the header's field 9 plus the sprite height.
                int lm = sm + sw;

                GameEngine.currentMenu.resetOffset();
                GameEngine.currentMenu.setColumns(p);
                GameEngine.currentMenu.setRows(sw);
                GameEngine.currentMenu.setCellWidth(fp);
                GameEngine.currentMenu.setCellHeight(lm);

                int firstfix = findPageIndex(0);
                int fx = GameEngine.animFrames[type][firstfix][2];
                int fy = GameEngine.animFrames[type][firstfix][3];

                // The cursor starts at the sprite's top-left corner plus the first item's offset
                // in the layout.
                GameEngine.menuCursorX = GameEngine.hudAnims[0] + fx;
                GameEngine.menuCursorY = GameEngine.hudAnims[1] + fy;
                GameEngine.currentMenu.dirty = 0 != GameEngine.animFrames[type][0][11];

                // Counts the rows after firstMenuItem up to and including the next type 6 row, or
                // up to the layout's end. Example: items at rows 3 and 6 give 3, counting rows 4,
                // 5 and 6.
                GameEngine.menuItemPartCount = 0;
                for (int j = GameEngine.firstMenuItem + 1; j < GameEngine.animFrames[type].length; j++) {
                    GameEngine.menuItemPartCount++;
                    if (SoundRegistry.getCellType(type, j) == 6) {
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Refreshes every entity and asks the JVM for a garbage collection through System.gc, which is
     * only a hint. It then sets vibrationOn and standing and clears largeText. onStoreScreen runs
     * this on a confirmed purchase when purchaseRestricted is set.
     */
    static void resetBattle() {
        Screens.updateAllEntities();
        System.gc();

        GameEngine.vibrationOn = true;
        GameEngine.standing = true;
        GameEngine.largeText = false;
    }

    /**
     * Appends one entry to the parallel effect arrays while fewer than 20 are held; at 20 the call
     * is ignored. count, read before the increment, is the new entry's index: effectCount 3 writes
     * entry 3 and becomes 4. The menu's item count follows effectCount.
     */
    public static void addEffect(int itemId, int value, boolean removable) {
        int count = GameEngine.effectCount;
        if (GameEngine.effectCount < 20) {
            GameEngine.effectCount++;
            GameEngine.currentMenu.setItemCount(GameEngine.effectCount);

            GameEngine.unlockedFlags[count] = false;
            GameEngine.effectItems[count] = itemId;
            GameEngine.effectValues[count] = value;
            GameEngine.effectVisible[count] = true;
            GameEngine.effectTimers[count] = 0;
            GameEngine.effectDone[count] = false;
        }
    }

    /**
     * Handles this screen's events by action code: 0 opens, 1 closes, 2 and 4 answer a pending
     * popup, and 5 handles a choice in value. Under action 5, value 0 closes everything, while 6,
     * 8, 10, 12 and 14 open tabs 0 to 4, since (value - 6) / 2 gives the tab. These are the same
     * values that handleInput can load into formList for slot 40.
     */
    public static void onMenuEvent(int action, int value) {
        if (action == 0) {
            Screens.incrementBusyTimer();
            Screens.incrementWaitTimer();
            SoundRegistry.incrementTimer();
            resetEvents();

            GameEngine.formTimer = 0;
            GameEngine.cursorRow = 0;

            // When isInBattle holds, creatureShow starts false and cells 6, 0 and 17 of layout 71
            // are switched on. Otherwise cells 0 and 17 are switched off, and creatureShow is true
            // unless townVisits is exactly 1. handleInput's slot 40 reads creatureShow to decide
            // whether its navigation runs.
            if (isInBattle()) {
                GameEngine.creatureShow = false;
                SoundRegistry.setCellSelected(71, 6, true);
                SoundRegistry.setCellEnabledOn(71, 0, true);
                SoundRegistry.setCellFlag(71, 17, true);
            } else {
                SoundRegistry.setCellEnabledOn(71, 0, false);
                SoundRegistry.setCellFlag(71, 17, false);

                if (GameEngine.townVisits != 1) {
                    GameEngine.creatureShow = true;
                } else {
                    GameEngine.creatureShow = false;
                }
            }

            // The pending tab is opened and then reset to 0, so the next open without a new
            // request starts on tab 0.
            selectTownTab(GameEngine.pendingTownTab);
            GameEngine.pendingTownTab = 0;
        }

        // Closing lowers the timers raised on open, and with frameSpeed 0 slot 47 is opened
        // through showMainMenu. lastTickCount and borderScroll go to -1, which clears the guide
        // target that opcode 50 recorded and that drawCharacters and handleInput compare against.
        if (action == 1) {
            Screens.decrementBusyTimer();
            Screens.decrementWaitTimer();

            GameEngine.hurdleStepTimer = 0;
            SoundRegistry.incrementDecrement();

            if (GameEngine.frameSpeed == 0) {
                showMainMenu();
            }
            GameEngine.redrawFlags[0] = true;

            GameEngine.lastTickCount = -1;
            GameEngine.borderScroll = -1;
        }

        // Action 2 also switches off cell 0 of layout 71. Both action 2 and action 4 act only
        // while popupPending is set, and both clear it.
        if (action == 2 && GameEngine.popupPending) {
            SoundRegistry.setCellEnabledOn(71, 0, false);
            GameEngine.popupPending = false;
        }

        if (action == 4 && GameEngine.popupPending) {
            GameEngine.popupPending = false;
        }

        // For the tab choices, sound -1 plays only while creatureShow is false.
        if (action == 5 ) {
            switch (value) {
                case 0:
                    GameEngine.playSound(7, false);
                    closeAll();
                    Screens.updateAllEntities();
                    break;
                case 6:
                    if (!GameEngine.creatureShow) {
                        GameEngine.playSound(-1, false);
                    }
                    selectTownTab(0);
                    break;
                case 8:
                    if (!GameEngine.creatureShow) {
                        GameEngine.playSound(-1, false);
                    }
                    selectTownTab(1);
                    break;
                case 10:
                    if (!GameEngine.creatureShow) {
                        GameEngine.playSound(-1, false);
                    }
                    selectTownTab(2);
                    break;
                case 12:
                    if (!GameEngine.creatureShow) {
                        GameEngine.playSound(-1, false);
                    }
                    selectTownTab(3);
                    break;
                case 14:
                    if (!GameEngine.creatureShow) {
                        GameEngine.playSound(-1, false);
                    }
                    selectTownTab(4);
                    break;
            }
        }
    }

    /**
     * Handles phase changes of the pause menu and confirm page. from 0 opens, 1 closes, 5 picks a
     * choice in to, and 6 sets the title. For from 0, indexOfId(currentScreen) must find the
     * layer.
     */
    public static void onPhaseChange(int from, int to) {
        int choice;

        // Locking sets bit 0x2 on the screen's slot. handleInput stops scanning there, so slots
        // after it get no input while this screen is open. The close branch below unlocks slot 3.
        if (from == 0) {
            // Pause menu open
            setLocked(indexOfId(GameEngine.currentScreen), true);

            // With slot 16 open, slots 41 to 45 are closed and any pending restore is dropped.
            if (GameEngine.keysDown[16]) {
                resetTimers();
            }

            // One cell of the screen underneath is switched off, picked by the first match among
            // slot 37, slot 32 and a nonzero frameSpeed. The close branch switches cells (60,3)
            // and (38,11) back on, and a choice of 2 or 3 switches cell (4,7) back on.
            if (GameEngine.keysDown[37]) {
                SoundRegistry.setCellEnabledOn(60, 3, false);
            } else if (GameEngine.keysDown[32]) {
                SoundRegistry.setCellEnabledOn(38, 11, false);
            } else if (GameEngine.frameSpeed != 0) {
                SoundRegistry.setCellEnabledOn(4, 7, false);
            }

            if (GameEngine.keysDown[11]) {
                SoundRegistry.setCellEnabledOn(17, 4, false);
            }

            if (GameEngine.keysDown[12]) {
                SoundRegistry.setCellEnabledOn(78, 4, false);
            }

            // Paints a 40-pixel strip across the whole bottom of the screen. One colour is used
            // for frameSpeed 2, 3 or 5, another when slot 32 is open at any other speed, and
            // nothing is painted otherwise.
            if (GameEngine.frameSpeed != 5 && GameEngine.frameSpeed != 3 && GameEngine.frameSpeed != 2) {
                if ( GameEngine.keysDown[32]) {
                    GameEngine.graphics.setColor( 0x86a3d1 );
                    GameEngine.fillRectangle( GameEngine.graphics, 0, GameEngine.GRID_ROWS - 40, GameEngine.GRID_COLUMNS, 40 );
                }
            } else {
                GameEngine.graphics.setColor( 0xf9cb86 );
                GameEngine.fillRectangle( GameEngine.graphics, 0, GameEngine.GRID_ROWS - 40, GameEngine.GRID_COLUMNS, 40 );
            }
        }

        if (from == 5 ) {
            choice = to;

            // Sound for the choice: 3 plays sound 7. Choice 2 plays sound -1 for head page items
            // 38 to 40, nothing for item 22, and sound 6 for the rest.
            if (to == 3 ) {
                GameEngine.playSound( 7, false );
            } else if (choice == 2 ) {
                if (GameEngine.mapRegions[0][2] == 38 || GameEngine.mapRegions[0][2] == 39 || GameEngine.mapRegions[0][2] == 40) {
                    GameEngine.playSound( -1, false );
                } else if (GameEngine.mapRegions[0][2] == 38 || GameEngine.mapRegions[0][2] == 39) {
                    GameEngine.playSound( -1, false );
                } else if (GameEngine.mapRegions[0][2] != 22) {
                    GameEngine.playSound(6, false);
                }
            }

            // Choices 2 and 3 both close the page. The screen's slot closes, key state, formState
            // and formIndex are cleared, the head page's item runs confirmPage with accepted true
            // for choice 2 only, and advancePage pops the page and shows the next one. Items below
            // 0 skip confirmPage. Example: choice 3 on item 34 calls confirmPage(false), which
            // only sets redrawMenu.
            switch (choice) {
                case 2:
                case 3:
                    deselectById(GameEngine.currentScreen);

                    // Cancelling while slot 32 is open also sets confirmState to 1 and asks for a
                    // menu redraw.
                    if (GameEngine.keysDown[32] && choice == 3) {
                        GameEngine.redrawMenu = true;
                        GameEngine.confirmState = 1;
                    }

                    if (GameEngine.frameSpeed != 0) {
                        SoundRegistry.setCellEnabledOn(4, 7, true);
                    }

                    GameEngine.clearKeyState();

                    GameEngine.formState = -1;
                    GameEngine.formIndex = -1;

                    if (GameEngine.mapRegions[0][2] >= 0) {
                        confirmPage(choice == 2);
                    }
                    advancePage();
                    break;
            }
        }

        // Event 6 writes the head page's title into cell 1 of layout 9 and zeroes slot 3's state
        // in keyTimers.
        if (from == 6) {
            SoundRegistry.setCellText(9, 1, GameEngine.debugLabel);
            GameEngine.keyTimers[3] = 0;
        }

        if (from == 1) {
            // Pause menu close
            GameEngine.applyKeyState(3, false, false);
            // Slot 3 is closed by applyKeyState before its lock bit 0x2 is cleared.
            setLocked(3, false);

            if (GameEngine.keysDown[37]) {
                SoundRegistry.setCellEnabledOn(60, 3, true);
            } else if (GameEngine.keysDown[39]) {
                SoundRegistry.setCellEnabledOn(60, 3, true);
                if (!GameEngine.keepSelection) {
                    GameEngine.setScreenMode(GameEngine.formCount, false, 0);
                } else {
                    GameEngine.setScreenMode(GameEngine.formCount, true, 0);
                }
                GameEngine.formCount = GameEngine.previousCursor;
                GameEngine.previousCursor = -1;
                GameEngine.setScreenMode(GameEngine.formCount, true, 0);
            } else if (GameEngine.keysDown[32]) {
                SoundRegistry.setCellEnabledOn(38, 11, true);
                // With slot 32 open, cell 11 of layout 38 is switched back on and the current
                // entry is selected again.
                SoundRegistry.setCellSelected(38, GameEngine.formList[GameEngine.formCount], true);
            } else if (GameEngine.keysDown[16]) {
                SoundRegistry.setCellEnabledOn(19, 5, true);
                SoundRegistry.setCellEnabledOn(19, 4, true);
            }

            if (GameEngine.keysDown[11]) {
                SoundRegistry.setCellEnabledOn(17, 4, true);
            }

            if (GameEngine.keysDown[12]) {
                SoundRegistry.setCellEnabledOn(78, 4, true);
            }

            // PetRegistry.registerPrimaryKeys runs only when slot 16 is open and neither slot 8
            // nor slot 12 is.
            if (GameEngine.keysDown[16] && !GameEngine.keysDown[8] && !GameEngine.keysDown[12]) {
                PetRegistry.registerPrimaryKeys();
            }

            // With slot 18 open, slot 16 is closed.
            if (GameEngine.keysDown[18]) {
                GameEngine.applyKeyStateDetailed(16, false, false, 0);
            }
        }
    }

    /**
     * Allocates the per-slot arrays of length KEY_COUNT when they are missing, then zeroes them,
     * so it also serves as a full reset. Column 2 of tileGrid is left as it was; showUnitList
     * writes that column for slot 49.
     */
    static void initArrays() {
        if (GameEngine.keysDown == null) {
            GameEngine.keysDown = new boolean[GameEngine.KEY_COUNT];
        }

        if (GameEngine.keysPressed == null) {
            GameEngine.keysPressed = new boolean[GameEngine.KEY_COUNT];
        }

        if (GameEngine.levelRows == null) {
            GameEngine.levelRows = new int[GameEngine.KEY_COUNT];
        }

        if (GameEngine.keyTimers == null) {
            GameEngine.keyTimers = new int[GameEngine.KEY_COUNT];
        }

        if (GameEngine.keysReleased == null) {
            GameEngine.keysReleased = new boolean[GameEngine.KEY_COUNT];
        }

        if (GameEngine.tileGrid == null) {
            GameEngine.tileGrid = new int[GameEngine.KEY_COUNT][3];
        }

        if (GameEngine.levelCols == null) {
            GameEngine.levelCols = new int[GameEngine.KEY_COUNT];
        }

        for (int id = 0; id < GameEngine.KEY_COUNT; id++) {
            GameEngine.keysDown[id] = false;
            GameEngine.keysPressed[id] = false;
            GameEngine.levelRows[id] = 0;
            GameEngine.levelCols[id] = 0;
            GameEngine.keyTimers[id] = 0;
            GameEngine.keysReleased[id] = false;

            // tileGrid[id] holds the slot's drawing origin in columns 0 and 1, which drawSlot
            // passes to paintLayer.
            GameEngine.tileGrid[id][0] = 0;
            GameEngine.tileGrid[id][1] = 0;
        }

        // After the zeroing, setFlag copies false into keysPressed and keysDown again for every
        // slot.
        clearAllFlags(false);
    }

    /**
     * Sets or clears bit 0x1 on every slot; setSelectedById(-1, ...) uses this.
     */
    static void setAllFlags(boolean value) {
        for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
            setFlagBit(i, value);
        }
    }

    /**
     * Polls the condition at the beat's program counter for the opcodes whose test reads current
     * game state. Other opcodes return false here, and triggerEvents moves them on. A passing
     * condition moves the counter on and sets unitStates[11] to -1. executeOp ignores the return
     * value and stops the beat either way, so the next instruction runs on a later frame.
     */
    static boolean evaluateCondition(int itemId, int beatIndex) {
        boolean flag = false;

        int[] raw = GameEngine.unitScripts[itemId][beatIndex][GameEngine.beatStates[itemId][beatIndex][2]];
        // A nonzero instr[6] marks an action, so false comes back with no change.
        if (raw[6] != 0) {
            return false;
        }

        switch (raw[0]) { // opcode
            // Walks three levels under the root node. It takes children with values[1] 1, the
            // first child of each, that child's entries, and each entry's children of type 5 with
            // values[1] 1 whose first child has values[10] other than -1. The tally replaces
            // state[9], including any sum triggerEvents added there for event 47. The check passes
            // when raw[2] is at or below the tally, and only runs with a positive raw[1].
            case -15: { // count matching grandchildren
                if (raw[1] > 0) {
                    int[] data = GameEngine.beatStates[itemId][beatIndex];
                    TreeNode root = PetRegistry.getRootNode();
                    int count = 0;
                    for (int a = 0; a < root.childCount; a++) {
                        if (root.children[a].values[1] == 1) {
                            TreeNode group = root.children[a].children[0];
                            for (int b = 0; b < group.childCount; b++) {
                                TreeNode entry = group.children[b];
                                for (int c = 0; c < entry.childCount; c++) {
                                    if (entry.children[c].type == 5 && entry.children[c].values[1] == 1
                                            && entry.children[c].children[0].values[10] != -1) {
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    data[9] = count;

                    if (raw[2] <= GameEngine.beatStates[itemId][beatIndex][9]) {
                        flag = true;
                    }
                }

                break;
            }

            case -1: { // stat total
                // Only raw[2] 255 with a positive raw[1] is polled. raw[3] picks the
                // countAvailable argument: 255 passes -1, values 0 to 4 pass through, and 50 sums
                // the counts for 2 and 3; any other raw[3] leaves state[6] as it was. The check
                // passes when state[6] reaches state[5]. Example: raw[3] 50 with counts 3 and 1
                // and state[5] 4 stores 4 and passes.
                if (raw[1] > 0 && raw[2] == 255) {
                    if ( raw[3] == 255 ) {
                        GameEngine.beatStates[itemId][beatIndex][6] = PetRegistry.countAvailable( -1 );
                    } else if ( raw[3] == 1 ) {
                        GameEngine.beatStates[itemId][beatIndex][6] = PetRegistry.countAvailable( 1 );
                    } else if ( raw[3] == 3 ) {
                        GameEngine.beatStates[itemId][beatIndex][6] = PetRegistry.countAvailable( 3 );
                    } else if ( raw[3] == 2 ) {
                        GameEngine.beatStates[itemId][beatIndex][6] = PetRegistry.countAvailable( 2 );
                    } else if ( raw[3] == 50 ) {
                        GameEngine.beatStates[itemId][beatIndex][6] = PetRegistry.countAvailable( 2 ) + PetRegistry.countAvailable( 3 );
                    } else if ( raw[3] == 4 ) {
                        GameEngine.beatStates[itemId][beatIndex][6] = PetRegistry.countAvailable( 4 );
                    } else if ( raw[3] == 0 ) {
                        GameEngine.beatStates[itemId][beatIndex][6] = PetRegistry.countAvailable( 0 );
                    }

                    if (GameEngine.beatStates[itemId][beatIndex][6] >= GameEngine.beatStates[itemId][beatIndex][5]) {
                        flag = true;
                    }
                }

                break;
            }

            case 118: { // free capacity
                if (raw[1] > 0) {
                    if (raw[2] == 1) {
                        // raw[2] 1 compares countAvailable2(1) plus state[5] with petSlots.length
                        // minus 5. raw[2] 0 compares countAvailable2(0) plus state[5] with
                        // itemSlots.length. Passing needs the sum to be larger. Example: 20 pet
                        // slots give a limit of 15, so 12 plus 4 passes and 11 plus 4 does not.
                        if (PetRegistry.countAvailable2(1) + GameEngine.beatStates[itemId][beatIndex][5] > GameEngine.petSlots.length - 1 - 4) {
                            flag = true;
                        }
                    } else if (raw[2] == 0 && PetRegistry.countAvailable2(0) + GameEngine.beatStates[itemId][beatIndex][5] > GameEngine.itemSlots.length) {
                        flag = true;
                    }
                }

                break;
            }

            case 122: {
                if (raw[2] == 255 && raw[1] > 0) {
                    // Opcode 122 counts units of types 1 and 2 into state[6], and opcode 123
                    // counts only type 2. Each passes once the count reaches state[5], and both
                    // need raw[2] 255 and a positive raw[1].
                    GameEngine.beatStates[itemId][beatIndex][6] = GameEngine.countUnitsOfType(1) + GameEngine.countUnitsOfType(2);
                    if (GameEngine.beatStates[itemId][beatIndex][6] >= GameEngine.beatStates[itemId][beatIndex][5]) {
                        flag = true;
                    }
                }
                break;
            }
            case 123: {
                if (raw[2] == 255 && raw[1] > 0) {
                    GameEngine.beatStates[itemId][beatIndex][6] = GameEngine.countUnitsOfType(2);
                    if (GameEngine.beatStates[itemId][beatIndex][6] >= GameEngine.beatStates[itemId][beatIndex][5]) {
                        flag = true;
                    }
                }
                break;
            }
        }

        // Passing moves the counter directly, without advanceStep's repeat counting. It also sets
        // unitStates[11] to -1, so a later retreat of this unit skips returnQueue.
        if (flag) {
            GameEngine.beatStates[itemId][beatIndex][2]++;

            GameEngine.unitStates[itemId][11] = -1;
        }

        return flag;
    }

    /**
     * Reads one byte at offset into dst[0] and returns the next offset: offset 7 reads byte 7 and
     * returns 8.
     */
    static int readOperand(byte[] data, int offset, int[] dst) {
        dst[0] = GameEngine.readByte(data, offset);
        offset += 1;
        return offset;
    }

    /**
     * Runs one instruction of the beat and reports whether the beat may go on this frame. beatType
     * receives the caller's active-slot index u, which opcode 51 uses to pick its timer. instr[6]
     * 0 is a condition: with skip set the counter just moves on and the beat continues; otherwise
     * evaluateCondition polls it and false is returned whatever the outcome. instr[6] 1 is an
     * action: its effect runs unless skip is set, the counter moves on, and true is returned.
     */
    private static boolean executeOp(int itemId, int beatIndex, int ip, int beatType, boolean skip) {
        int[] instr = GameEngine.unitScripts[itemId][beatIndex][ip];
        boolean resume = true;
        switch (instr[6]) {
            case 0: { // condition
                if (skip) {
                    GameEngine.beatStates[itemId][beatIndex][2]++;
                    break;
                }
                evaluateCondition( itemId, beatIndex);
                resume = false;
            }
            break;

            case 1: { // action
                if (!skip) {
                    // scriptUnit names the unit for the callees. Opcode -10 reads its sprite from
                    // unitStates[scriptUnit][5], which opcode 71 sets.
                    GameEngine.scriptUnit = itemId;
                    switch (instr[0]) {
                        case -10:
                            if (!skip) {
                                // instr[4] 1 opens slot 4 with string instr[2], makes cell 3 of
                                // layout 10 active when instr[3] is positive, and uses the sprite
                                // set by opcode 71. Any other instr[4] closes slot 4. Both paths
                                // move slot 4's origin to (instr[7], instr[8]), for example (12,
                                // 40), and show cell 0 of layout 3.
                                if (instr[4] == 1) {
                                    int textId = instr[2];
                                    boolean checked = instr[3] > 0;
                                    GameEngine.applyKeyStateDetailed(4, true, false, 0);
                                    int sprite = GameEngine.unitStates[GameEngine.scriptUnit][5];
                                    int frame = Screens.getItemAttribute(sprite, 1);
                                    int offset = Screens.getItemAttribute(sprite, 2);
                                    SoundRegistry.setCellValue(10, 1, 5, frame);
                                    SoundRegistry.setCellFrame(10, 1, offset);
                                    SoundRegistry.setCellText(10, 2, GameEngine.getString(textId));
                                    SoundRegistry.setActive(10, 3, checked);
                                    // Zeroing and then adding sets the origin outright; drawSlot
                                    // paints slot 4 at these coordinates.
                                    GameEngine.tileGrid[4][0] = 0;
                                    GameEngine.tileGrid[4][1] = 0;
                                    GameEngine.tileGrid[4][0] += instr[7];
                                    GameEngine.tileGrid[4][1] += instr[8];
                                } else {
                                    GameEngine.tileGrid[4][0] = 0;
                                    GameEngine.tileGrid[4][1] = 0;
                                    GameEngine.tileGrid[4][0] += instr[7];
                                    GameEngine.tileGrid[4][1] += instr[8];
                                    GameEngine.applyKeyStateDetailed(4, false, false, 0);
                                }
                                SoundRegistry.setCellVisible(3, 0, true);
                            }
                            break;
                        // Points the highlight at cell instr[3] of layout instr[2]. With instr[4]
                        // nonzero, the guide is switched on, paused is set, the target is saved in
                        // lastTickCount and borderScroll, and bit 0x1 is cleared on every slot.
                        // setGuideActive clears paused, so it must run before paused is set here.
                        case 50: {
                            int layer = instr[2];
                            int item = instr[3];
                            if (instr[4] != 0) {
                                setGuideActive(true);
                                GameEngine.paused = true;
                                GameEngine.lastTickCount = layer;
                                GameEngine.borderScroll = item;
                                setSelectedById(-1, false);
                            }
                            setHighlightTarget(layer, item);
                            SoundRegistry.setCellVisible(3, 0, false);
                            break;
                        }
                        case 51:
                            if (!skip) {
                                // Starts the countdown for active slot beatType. The tick loop in
                                // updateUnits sends event 1 for this unit when the countdown runs
                                // out, and opcode 104 waits for that event.
                                GameEngine.unitTimers[beatType] = instr[2];
                            }
                            break;
                        case 52:
                            if (!skip) {
                                // An instr[4] other than -1 gives a message made from two strings;
                                // -1 queues one with only instr[3]'s string.
                                if (instr[4] != -1) {
                                    GameEngine.addMessage(instr[2], GameEngine.getString(instr[3]), GameEngine.getString(instr[4]));
                                } else {
                                    GameEngine.queueMessage(instr[2], GameEngine.getString(instr[3]), -1, null);
                                }
                                SoundRegistry.setCellVisible(3, 0, true);
                            }
                            break;
                        case 53:
                            // Opcode 53 sets root node values[4] to 1, bumps the registry version,
                            // stores the tutorial flag, and hides cells 1 and 0 of layout 3 and
                            // cell 0 of layout 82.
                            Screens.updateAllEntities();
                            PetRegistry.cancelSelection();
                            PetRegistry.getRootNode().values[4] = 1;
                            PetRegistry.bumpVersion();
                            Screens.updatePetSprites(0, 1);
                            SoundRegistry.setCellVisible(82, 0, false);
                            GameEngine.saveTutorialFlag(true);
                            SoundRegistry.setCellVisible(3, 1, false);
                            SoundRegistry.setCellVisible(3, 0, false);
                            break;
                        case 54:
                            if (!skip) {
                                // Opcodes 54 and 55 set and clear the mask in instr[2] on
                                // currentNpc.flags. Example: flags 0101 with opcode 54 and mask
                                // 0010 become 0111, then opcode 55 with mask 0001 gives 0110.
                                GameEngine.currentNpc.flags |= instr[2];
                            }
                            break;
                        case 55:
                            if (!skip) {
                                GameEngine.currentNpc.flags &= ~instr[2];
                            }
                            break;
                        case 56: {
                            int page = instr[2];
                            // With instr[3] nonzero, the guide cursor goes to the row of page
                            // instr[2] less the camera x, at y 180 - cameraOffsetY - 15. setCursor
                            // adds 5, so a zero camera gives y 170. The selection bounds are then
                            // set to the page with item -1.
                            if (instr[3] != 0) {
                                setGuideActive(true);
                                setCursor(PetRegistry.getRowY(page) - GameEngine.cameraOffsetX, 180 - GameEngine.cameraOffsetY - 15);
                            }
                            PetRegistry.setSelectionBounds(page, -1);
                            break;
                        }
                        case 57: {
                            int layer = instr[2];
                            int item = instr[3];
                            // The guide cursor is set 5 pixels left of and above the item's
                            // location, relative to the camera, and setCursor then adds 5 to y.
                            // Example: location (100, 60) with a zero camera gives cursor (95,
                            // 60).
                            if (instr[4] != 0) {
                                setGuideActive(true);
                                int[] position = GameEngine.findLocation(layer, item, 0, null);
                                setCursor(position[0] - GameEngine.cameraOffsetX - 5, position[1] - GameEngine.cameraOffsetY - 5);
                            }
                            SoundRegistry.setCellVisible(3, 0, false);
                            PetRegistry.setSelectionBounds(layer, item);
                            break;
                        }
                        case 58:
                            setGuideActive(false);
                            // Cell 0 of layout 3 reappears unless slot 48 is open.
                            if (!GameEngine.keysDown[48]) {
                                SoundRegistry.setCellVisible(3, 0, true);
                            }
                            break;
                        case 63: {
                            Actor sprite;
                            // Only an existing actor of type instr[2] turns the guide on, and its
                            // bounds are written into highlightSprite.
                            if ((sprite = Actor.findByType(instr[2])) != null) {
                                setGuideActive(true);
                                sprite.getBounds(GameEngine.highlightSprite);
                            }
                            break;
                        }
                        case 64:
                            setGuideActive(true);
                            setCursor(instr[2], instr[3]);
                            break;
                        case 67:
                            GameEngine.showArrow = instr[2] > 0;
                            break;
                        case 68: {
                            boolean selected = instr[2] > 0;
                            SoundRegistry.setCellVisible(3, 1, true);
                            // Cell 1 of layout 3 is shown for any operands, but bit 0x1 changes
                            // only when instr[4] is 255. Then instr[3] names one layer id, or 255
                            // means every slot. Example: {68, _, 1, 12, 255} sets bit 0x1 on the
                            // slot mapped to layer 12.
                            if (instr[4] == 255) {
                                if (instr[3] != 255) {
                                    setSelectedById(instr[3], selected);
                                    break;
                                }
                                setSelectedById(-1, selected);
                            }
                            break;
                        }
                        case 69:
                            // A positive instr[2] sets the selection bounds to (100, 100);
                            // otherwise they are cleared to (-1, -1).
                            if (instr[2] > 0) {
                                PetRegistry.setSelectionBounds(100, 100);
                                break;
                            }
                            PetRegistry.setSelectionBounds(-1, -1);
                            break;
                        // Opcodes 70 and 73 do nothing but still move the counter below.
                        case 70:
                            break;
                        case 71:
                            GameEngine.unitStates[itemId][5] = instr[2];
                            break;
                        case 72:
                            Screens.addPetProgress(instr[2], instr[3], instr[4], instr[5]);
                            break;
                        case 73:
                            break;
                        case 74:
                            GameEngine.applyStat(2, instr[2], true);
                            break;
                        default:
                            break;
                    }
                }

                // Every action instruction moves the counter by one, whether it was skipped or not
                // and whether its opcode is known or not.
                GameEngine.beatStates[itemId][beatIndex][2]++;
            }
            break;
        }

        return resume;
    }

    /**
     * Queues idle units whose start conditions are met after an event with this opcode and
     * parameter. mapTiles[i] lists unit i's conditions as {opcode, satisfied, parameter}. Rows for
     * other opcodes must already be satisfied. Rows for this opcode become satisfied under opcode
     * 20 when the parameter matches exactly, and under 21 when it reaches the threshold; they stay
     * satisfied even if the unit is not queued yet. A unit with no rows is not queued here.
     * Example: rows {20, 0, 5} and {21, 1, 3} with scanReadyUnits(20, 5) set the first row and
     * queue the unit.
     */
    static void scanReadyUnits(int opcode, int param) {
        // Queue any idle units whose conditions are now met.
        for (int i = 0; i < GameEngine.unitCount; i++) {
            // Units with a nonzero unitStates[2] (finished) or [3] (active) are not considered.
            if (GameEngine.unitStates[i][2] != 0 || GameEngine.unitStates[i][3] != 0) {
                continue;
            }

            boolean allTrue = GameEngine.mapTiles[i].length > 0;

            for (int j = 0; j < GameEngine.mapTiles[i].length; j++) {
                // Conditions registered for other opcodes must
                // already be set.
                if (opcode != GameEngine.mapTiles[i][j][0]) {
                    if (GameEngine.mapTiles[i][j][1] == 0) {
                        allTrue = false;
                    }
                } else {
                    // A matching row for an opcode other than 20 or 21 neither passes nor blocks
                    // the unit.
                    switch (opcode) {
                        case 20:
                            // Returning unit ready
                            if (GameEngine.mapTiles[i][j][2] == param) {
                                GameEngine.mapTiles[i][j][1] = 1;
                            } else {
                                allTrue = false;
                            }
                            break;

                        case 21:
                            // Ready once the parameter reaches the threshold
                            if (param >= GameEngine.mapTiles[i][j][2]) {
                                GameEngine.mapTiles[i][j][1] = 1;
                            } else {
                                allTrue = false;
                            }
                            break;
                    }
                }
            }

            if (!allTrue) {
                continue;
            }

            int slot = i;

            // A unit already in tileFlags is not added twice. With no free entry the unit is left
            // out this time, though its satisfied rows stay set.
            boolean duplicate = false;
            for (int k = 0; k < GameEngine.tileFlags.length; k++) {
                if (GameEngine.tileFlags[k] == slot) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                for (int k = 0; k < GameEngine.tileFlags.length; k++) {
                    if (GameEngine.tileFlags[k] == -1) {
                        GameEngine.tileFlags[k] = slot;
                        GameEngine.tileCount++;
                        break;
                    }
                }
                // Level state is saved for every unit that was not already queued, whether or not
                // a free entry was found.
                PetRegistry.saveLevelState();
            }
        }
    }

    /**
     * Moves the beat to its next instruction. A repeating instruction (instr[1] == 1) counts its
     * matches in state [6] and moves on only once [6] reaches [5]. refreshUnits runs after every
     * call.
     */
    static void advanceStep(int unit, int beat) {
        int pc = GameEngine.beatStates[unit][beat][2];
        if (GameEngine.unitScripts[unit][beat][pc][1] == 1) {
            // Example: [5] 3 and [6] 0 need three matching events, and the third moves the
            // counter. [6] is not reset here; activateUnit zeroes it for the middle beats.
            GameEngine.beatStates[unit][beat][6]++;
            if (GameEngine.beatStates[unit][beat][6] >= GameEngine.beatStates[unit][beat][5]) {
                GameEngine.beatStates[unit][beat][2]++;
            }
        } else {
            GameEngine.beatStates[unit][beat][2]++;
        }
        refreshUnits();
    }

    /**
     * Appends the unit to activeUnits at activeUnitCount and resets its beats. Callers must keep
     * the count below the array size, which processQueue does by stopping at three. Middle beats
     * get counter 0, repeat count 0 and [1] 1, which keeps them out of updateUnits and
     * triggerEvents until the entrance finishes. Beat 0 starts running from its first instruction.
     */
    static void activateUnit(int unit) {
        GameEngine.activeUnits[GameEngine.activeUnitCount] = unit;

        for (int i = 1; i < GameEngine.beatStates[unit].length - 1; i++) {
            GameEngine.beatStates[unit][i][2] = 0;
            GameEngine.beatStates[unit][i][1] = 1;
            GameEngine.beatStates[unit][i][6] = 0;
        }

        GameEngine.beatStates[unit][0][2] = 0;
        GameEngine.beatStates[unit][0][1] = 0;

        // Beat 2 is then marked as running. While the entrance lasts, updateUnits steps only beat
        // 0, but triggerEvents can already move beat 2. In a three-beat script, beat 2 is the
        // retreat.
        GameEngine.beatStates[unit][2][2] = 0;
        GameEngine.beatStates[unit][2][1] = 0;

        // unitStates[3] 1 marks the unit active, so scanReadyUnits skips it. [9] 1 is the value
        // that updateUnitButtons and showUnitList check.
        GameEngine.unitStates[unit][2] = 0;
        GameEngine.unitStates[unit][3] = 1;
        GameEngine.unitStates[unit][9] = 1;

        GameEngine.activeUnitCount++;
    }

    /**
     * Feeds one game event to every active unit. For each beat that is neither finished nor past
     * its script, the current instruction is examined. Only condition instructions react, each
     * event code matching one opcode and its operands. A match goes through advanceStep, which
     * also saves level state through refreshUnits, so several beats and units can move on one
     * event. Returns true when any beat moved, except that code 48 is not counted. State fields
     * [9] to [12] carry running sums and stored values between events.
     */
    static boolean triggerEvents(int code, int param1, int param2, int param3) {
        boolean isMatch = false;

        for (int i = 0; i < GameEngine.activeUnitCount; i++) {
            int unit = GameEngine.activeUnits[i];

            for (int beat = 0; beat < GameEngine.beatStates[unit].length; beat++) {
                // Skip beats that are done or past their script
                if (GameEngine.beatStates[unit][beat][1] == 1 || GameEngine.beatStates[unit][beat][2] >= GameEngine.unitScripts[unit][beat].length) {
                    continue;
                }

                int[] raw = GameEngine.unitScripts[unit][beat][GameEngine.beatStates[unit][beat][2]];
                int[] state = GameEngine.beatStates[unit][beat];

                int opcode = raw[0];

                // Only condition ops wait for events
                if (raw[6] == 0) {
                    switch (code) {
                        // Codes 0 and 3 both move opcode 106 when param1 equals raw[2].
                        case 0:
                        case 3:
                            if (opcode == 106 && param1 == raw[2]) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // The timer tick in updateUnits sends code 1 with the unit's id, so opcode
                        // 104 waits for this unit's own timer.
                        case 1:
                            if (opcode == 104 && param1 == unit) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // sendCommand sends code 2 with the layer id and the command. Opcode 101
                        // needs both to match, and a match also clears the highlight target.
                        case 2:
                            if (opcode == 101 && param1 == raw[2] && param2 == raw[3]) {
                                advanceStep(unit, beat);
                                setHighlightTarget(-1, -1);
                                isMatch = true;
                            }
                            break;

                        // advancePage sends code 4 once no page is queued, and the queue is
                        // checked again here.
                        case 4:
                            if (opcode == 105 && !hasQueuedPage()) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 8:
                            if (opcode == 108) {
                                // raw[2] 100 collects up to three bits in state[10]. param2 must
                                // match raw[3] unless raw[3] is 255, and param1 0 with param3 at
                                // least raw[4] sets bit 1. The set bits among 1, 2 and 4 are
                                // counted into state[9], and the step moves on when all three are
                                // set. This method sets only bit 1; restoreUnits reloads state[10]
                                // for beat 1.
                                if (raw[2] == 100) {
                                    if (param2 != raw[3] && raw[3] != 255) {
                                        break;
                                    }
                                    if (param1 == 0 && param3 >= raw[4]) {
                                        state[10] |= 1;
                                    }
                                    // Count the collected bits
                                    state[9] = 0;
                                    if ((state[10] & 1) != 0) {
                                        state[9]++;
                                    }
                                    if ((state[10] & 2) != 0) {
                                        state[9]++;
                                    }
                                    if ((state[10] & 4) != 0) {
                                        state[9]++;
                                    }
                                    if (state[9] == 3) {
                                        advanceStep(unit, beat);
                                        isMatch = true;
                                    }
                                    break;
                                }
                                // Otherwise param1 must equal raw[2] and param2 must equal raw[3],
                                // each unless that operand is 255, and param3 must reach raw[4].
                                // Example: raw {108, _, 255, 7, 10} moves on event (3, 7, 12) but
                                // not on (3, 7, 9).
                                if (param1 != raw[2] && raw[2] != 255 || param2 != raw[3] && raw[3] != 255 || param3 < raw[4]) {
                                    break;
                                }
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 9:
                            if (opcode == 107) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 10:
                            if (opcode == 112 && param1 == raw[2]) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // Opcodes 123 and 122 (code 21 below) are also polled each frame by
                        // evaluateCondition. Here they move on an event whose param1 matches
                        // raw[2], or on any event when raw[2] is 255.
                        case 12:
                            if (opcode == 123 && (param1 == raw[2] || raw[2] == 255)) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // When param1 matches raw[2], or raw[2] is 255, param2 must match raw[3]
                        // unless raw[3] is 255. raw[2] 50 also accepts param1 2 or 3, and raw[2]
                        // 51 accepts 4 or 2, each with the same raw[3] test. Example: raw[2] 50
                        // and raw[3] 255 move on event (3, 9).
                        case 17:
                            if (opcode == 118) {
                                if (param1 != raw[2] && raw[2] != 255) {
                                    if (raw[2] == 50) {
                                        if (param1 != 3 && param1 != 2 || param2 != raw[3] && raw[3] != 255) {
                                            break;
                                        }
                                        advanceStep(unit, beat);
                                        isMatch = true;
                                        break;
                                    }
                                    if (raw[2] == 51 && (param1 == 4 || param1 == 2) && (param2 == raw[3] || raw[3] == 255)) {
                                        advanceStep(unit, beat);
                                        isMatch = true;
                                    }
                                    break;
                                }
                                if (param2 != raw[3] && raw[3] != 255) {
                                    break;
                                }
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 21:
                            if (opcode == 122 && (param1 == raw[2] || raw[2] == 255)) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // Opcode -1 needs param1 to match raw[2] (or raw[2] 255), and param2 to
                        // match raw[3] unless it is 255. raw[3] 50 accepts param2 2 or 3, the same
                        // pair that evaluateCondition sums for 50.
                        case 28:
                            if (opcode == -1 && (param1 == raw[2] || raw[2] == 255)) {
                                if (param2 != raw[3] && raw[3] != 255) {
                                    if (raw[3] == 50 && (param2 == 3 || param2 == 2)) {
                                        advanceStep(unit, beat);
                                        isMatch = true;
                                    }
                                    break;
                                }
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 29:
                            if (opcode == -2) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // Opcodes 102 and 103 (code 31) also clear the selection bounds on a
                        // match.
                        case 30:
                            if (opcode == 102 && param1 == raw[2] && param2 == raw[3]) {
                                advanceStep(unit, beat);
                                PetRegistry.setSelectionBounds(-1, -1);
                                isMatch = true;
                            }
                            break;

                        case 31:
                            if (opcode == 103 && param1 == raw[2]) {
                                advanceStep(unit, beat);
                                PetRegistry.setSelectionBounds(-1, -1);
                                isMatch = true;
                            }
                            break;

                        // updateEntities sends code 32 with the layer id when an open slot closes,
                        // so opcode 109 waits for a layer to close.
                        case 32:
                            if (opcode == 109 && (param1 == raw[2] || raw[2] == 255)) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // Codes 33 and 34 add param1 to state[9] for opcode -3 with raw[3] 1 and 0
                        // respectively. The step moves on once the sum reaches raw[2], and the sum
                        // restarts at 0. Example: raw[2] 100 with events 40, 40 and 30 moves on
                        // the third, at 110.
                        case 33:
                            if (opcode == -3 && 1 == raw[3]) {
                                state[9] += param1;
                                if (state[9] >= raw[2]) {
                                    state[9] = 0;
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        case 34:
                            if (opcode == -3 && 0 == raw[3]) {
                                state[9] += param1;
                                if (state[9] >= raw[2]) {
                                    state[9] = 0;
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        // Opcodes -4 (code 35) and -6 (code 37) need param2 to match raw[2] unless
                        // raw[2] is 255. raw[3] 1 needs one event with param1 of at least raw[4];
                        // otherwise param1 adds up in state[9] until it reaches raw[4]. Events
                        // with a non-matching param2 add nothing.
                        case 35:
                            if (opcode == -4) {
                                boolean hasCast = false;
                                if (param2 == raw[2] || raw[2] == 255) {
                                    if (raw[3] == 1) {
                                        if (param1 >= raw[4]) {
                                            hasCast = true;
                                        }
                                    } else {
                                        state[9] += param1;
                                        if (state[9] >= raw[4]) {
                                            hasCast = true;
                                        }
                                    }
                                }

                                if (hasCast) {
                                    state[9] = 0;
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        // Opcode -5 adds param1 up in state[9] until the sum reaches raw[2].
                        case 36:
                            if (opcode == -5) {
                                state[9] += param1;
                                if (state[9] >= raw[2]) {
                                    state[9] = 0;
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        case 37:
                            if (opcode == -6) {
                                boolean hasCast = false;
                                if (param2 == raw[2] || raw[2] == 255) {
                                    if (raw[3] == 1) {
                                        if (param1 >= raw[4]) {
                                            hasCast = true;
                                        }
                                    } else {
                                        state[9] += param1;
                                        if (state[9] >= raw[4]) {
                                            hasCast = true;
                                        }
                                    }
                                }

                                if (hasCast) {
                                    state[9] = 0;
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        // Until raw[3] - 1 values are stored, each event's param2 is just stored.
                        // After that, each event sums param2 with the stored values; if the total
                        // misses raw[4], param2 replaces the lowest stored value. Stored values
                        // sit in state[9] to state[11], ahead of the count in state[12]. Example:
                        // raw[3] 3 and raw[4] 50 store 10 and 20; then 15 gives 45 and replaces
                        // 10, and 16 gives 51 and moves on.
                        case 38:
                            if (opcode == -7 && (param1 == raw[2] || raw[2] == 255)) {
                                if (state[12] < raw[3] - 1) {
                                    // Not enough values stored yet
                                    state[9 + state[12]] = param2;
                                    state[12]++;
                                    break;
                                }

                                int total = param2;
                                for (int j = 0; j < state[12]; j++) {
                                    total += state[j + 9];
                                }

                                if (total < raw[4]) {
                                    // Replace the lowest stored value
                                    int lowest = 0;
                                    for (int j = 1; j < state[12]; j++) {
                                        if (state[lowest + 9] > state[j + 9]) {
                                            lowest = j;
                                        }
                                    }
                                    state[lowest + 9] = param2;
                                    break;
                                }

                                // All four counters are cleared, so a later run of this step
                                // starts fresh.
                                state[9] = 0;
                                state[10] = 0;
                                state[11] = 0;
                                state[12] = 0;
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 39:
                            if (opcode == -8 && (param1 == raw[2] || raw[2] == 255)) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // A positive raw[4] moves on for any code 40 event. Otherwise param1 must
                        // match raw[2] (or raw[2] 255) and must not be 100. With raw[3] positive,
                        // param1 must also equal column 0 of one of viewBounds rows 29 to 32.
                        case 40:
                            if (opcode == -9) {
                                boolean hasCast = false;
                                if (raw[4] > 0) {
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                    break;
                                }
                                if ((param1 == raw[2] || raw[2] == 255) && param1 != 100) {
                                    if (raw[3] > 0) {
                                        if (param1 == GameEngine.viewBounds[29][0]
                                                || param1 == GameEngine.viewBounds[30][0]
                                                || param1 == GameEngine.viewBounds[31][0]
                                                || param1 == GameEngine.viewBounds[32][0]) {
                                            hasCast = true;
                                        }
                                    } else {
                                        hasCast = true;
                                    }
                                }

                                if (hasCast) {
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        case 41:
                            if (opcode == 110 && (param1 == raw[2] || raw[2] == 255)) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 43:
                            if (opcode == -11) {
                                advanceStep(unit, beat);
                                PetRegistry.setSelectionBounds(-1, -1);
                                isMatch = true;
                            }
                            break;

                        // Opcode -12 needs param2 to equal raw[3] and adds param1 up until the sum
                        // reaches raw[2].
                        case 44:
                            if (opcode == -12 && param2 == raw[3]) {
                                state[9] += param1;
                                if (state[9] >= raw[2]) {
                                    state[9] = 0;
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        case 46:
                            if (opcode == -14) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        // Opcode -15 adds param1 into state[9] without resetting it, while
                        // evaluateCondition overwrites state[9] with a fresh count each time it
                        // polls the same step.
                        case 47:
                            if (opcode == -15) {
                                state[9] += param1;
                                if (raw[2] <= state[9]) {
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        // Code 48 moves opcode -16 without setting isMatch, so the return value
                        // ignores it.
                        case 48:
                            if (opcode == -16) {
                                advanceStep(unit, beat);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return isMatch;
    }

    /**
     * Applies the stat rows of an item's levelMap entry; a null entry does nothing. Rows of kind
     * 10 give attack, brw and defense. While purchaseRestricted is set only base fields 1 to 3
     * count; otherwise bonus fields 4 to 6 are added. Only positive totals are applied. Example:
     * {10, 5, 0, 2, 3, 1, 0} unrestricted gives attack 8, defense 1 and brw 2, so applyStat runs
     * for stats 0, 1 and 2.
     */
    public static void applyItemEffect(int itemId) {
        if (GameEngine.levelMap[itemId] == null) {
            return;
        }

        for (int i = 0; i < GameEngine.levelMap[itemId].length; i++) {
            int[] effect = GameEngine.levelMap[itemId][i];

            switch (effect[0]) {

                case 10:
                {
                    int brw = 0;
                    int defense = 0;
                    int attack = 0;

                    if ( GameEngine.purchaseRestricted ) {
                        attack = effect[1];
                        defense = effect[2];
                        brw = effect[3];
                    } else {
                        attack = effect[1] + effect[4];
                        defense = effect[2] + effect[5];
                        brw = effect[3] + effect[6];
                    }

                    if(attack > 0){
                        GameEngine.applyStat(0, attack, true);
                    }

                    if(brw > 0){
                        GameEngine.applyStat(1, brw, true);
                    }

                    if(defense > 0){
                        GameEngine.applyStat(2, defense, true);
                    }
                }

                default:
                    break;
            }
        }
    }

    /**
     * Requests a switch to state type, which GameEngine.paint carries out on its next frame. The
     * dialog is closed first.
     */
    public static void startAnimation(int type, boolean a, boolean b) {
        GameEngine.clearKeyState();

        // Parameter a goes to transitionShow and b goes to transitionKeep; gameStarted marks the
        // request.
        GameEngine.previousScreenId = type;
        GameEngine.transitionKeep = b;
        GameEngine.transitionShow = a;
        GameEngine.gameStarted = true;
    }

    /**
     * Marks the effect entry at index hurdleStepTimer, copies that index into selectedSlot for
     * getSlotValue, and sets selectPressed when the conditions below hold. hurdleStepTimer must be
     * a valid effect index; onMenuEvent resets it to 0 on close. When isInBattle holds, the entry
     * is marked only while creatureShow is set; otherwise it is marked while borderTimer is below
     * 10.
     */
    public static void updateSelection() {
        GameEngine.selectPressed = false;

        for (int i = 0; i < GameEngine.effectCount; i++) {
            GameEngine.unlockedFlags[i] = false;
        }

        if (isInBattle()) {
            if (GameEngine.creatureShow) {
                GameEngine.unlockedFlags[GameEngine.hurdleStepTimer] = true;
            }
        } else {
            if (GameEngine.borderTimer < 10) {
                GameEngine.unlockedFlags[GameEngine.hurdleStepTimer] = true;
            } else {
                GameEngine.unlockedFlags[GameEngine.hurdleStepTimer] = false;
            }
        }

        GameEngine.selectedSlot = GameEngine.hurdleStepTimer;

        // Key 11 or 5 selects the slot unless layer 6 is active. With IAP on it also needs no
        // store request (vibrationOn) waiting; only then does the session take the request up.
        if ((GameEngine.formIndex == 11 || GameEngine.formIndex == 5) && (!GameEngine.isActive() || !GameEngine.vibrationOn) && !GameEngine.keysDown[6]) {
            GameEngine.selectPressed = true;
        }
    }

    /**
     * Loads entry index into level only when it is empty, and reports whether it loaded. Example:
     * the first call for index 3 loads and returns true; a second call returns false and keeps the
     * first load.
     */
    public static boolean loadSlot(int index, EffectPool[] level) {
        if (level[index] != null) {
            return false;
        }

        level[index] = GameEngine.loadSprite(index, 0, 0);
        return true;
    }

    /**
     * Sends input event 2 to each open slot whose bit 0x1 is clear, in slot order. The scan stops
     * after the first slot that was open last frame (keysPressed) and has lock bit 0x2, so that
     * slot gets its event but later slots do not.
     */
    static void applyActiveFlags() {
        for (int id = 0; id < GameEngine.KEY_COUNT; id++) {
            if (GameEngine.keysDown[id]) {
                if (!isFlagSet(id)) {
                    GameEngine.handleScreenEvent(GameEngine.KEY_CODES[id], 2, 0);
                }
            }

            if (GameEngine.keysPressed[id] && (GameEngine.levelRows[id] & 0x2) != 0) {
                break;
            }
        }
    }

    /**
     * Returns the row of the index-th type 6 row, counting from 0, in layout levelIndex, searching
     * from row 1. Returns -1 if there are fewer such rows. Example: type 6 at rows 2, 4 and 5
     * gives 2 for index 0, 5 for index 2 and -1 for index 3.
     */
    public static int findPageIndex(int index) {
        for (int i = 1; i < GameEngine.animFrames[GameEngine.levelIndex].length; i++) {
            if (SoundRegistry.getCellType(GameEngine.levelIndex, i) == 6) {
                if (index == 0) {
                    return i;
                }

                index--;
            }
        }

        return -1;
    }

    private static void startBuildPreview() {
        Screens.setCursorPosition(1800, GameEngine.GRID_ROWS);
        GameEngine.currentNpc.posX = 800;

        Actor.spawnCoin( GameEngine.currentNpc.posX - 80, GameEngine.currentNpc.posY);
        Actor.spawnWave( GameEngine.hudAlpha, 0);

        Screens.centerViewportAt( GameEngine.currentNpc.posX, GameEngine.currentNpc.posY);

        GameEngine.currentNpc.setRestAnim(3);
        GameEngine.currentNpc.queueMove(2, 3);
    }

    private static void setSelectedById(int id, boolean flag) {
        if (id >= 0) {
            int itemIndex = -1;
            for (int i = 0; i < GameEngine.KEY_CODES.length; i++) {
                if (GameEngine.KEY_CODES[i] == id) {
                    itemIndex = i;
                    break;
                }
            }

            setFlagBit(itemIndex, flag);
        } else {
            setAllFlags(flag);
        }
    }

    private static void setFlagBit(int id, boolean allowed) {
        if (allowed) {
            GameEngine.levelRows[id] |= 0x1;
        } else {
            GameEngine.levelRows[id] &= ~0x1;
        }
    }

    private static boolean isFlagSet(int id) {
        return (GameEngine.levelRows[id] & 0x1) != 0;
    }

    static void setActive(int index, boolean active) {
        GameEngine.applyKeyStateDetailed(index, active, false, 0);
    }

    static void openShop() {
        GameEngine.applyKeyStateDetailed(38, true, false, 0);
        Screens.refreshResourceLabels();
    }

    static void showMainMenu() {
        GameEngine.applyKeyStateDetailed(47, true, false, 0);
        Screens.refreshResourceLabels();
    }

    static void deselectById(int id) {
        for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
            if (GameEngine.KEY_CODES[i] == id) {
                GameEngine.applyKeyState(i, false, false);
                return;
            }
        }
    }

    static void setLocked(int index, boolean value) {
        if (value) {
            GameEngine.levelRows[index] |= 0x2;
        } else {
            GameEngine.levelRows[index] &= ~0x2;
        }
    }

    static void setHighlight(int index) {
        GameEngine.levelRows[index] |= 0x4;
    }

    static int indexOfId(int id) {
        for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
            if (GameEngine.KEY_CODES[i] == id) {
                return i;
            }
        }

        return -1;
    }

    static boolean advancePage() {
        if (GameEngine.mapWidth > 0) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 6; j++) {
                    GameEngine.mapRegions[i][j] = GameEngine.mapRegions[i + 1][j];
                }

                GameEngine.labelNames[i] = GameEngine.labelNames[i + 1];
                GameEngine.tileLabels[i] = GameEngine.tileLabels[i + 1];
            }

            GameEngine.mapWidth--;
            GameEngine.debugLabel = GameEngine.labelNames[0];

            if (GameEngine.mapWidth <= 0) {
                Screens.decrementWaitTimer();
            } else {
                showPage();
            }
        }

        if (false == hasQueuedPage()) {
            triggerEvents(4, -1, -1, -1);
        }

        if (GameEngine.mapWidth > 0) {
            return true;
        }

        return false;
    }

    static void showPage() {
        int some_kind_of_action = GameEngine.mapRegions[0][0];
        int some_second_int_for_an_action = GameEngine.mapRegions[0][1];
        int currentItem = GameEngine.mapRegions[0][2];

        GameEngine.pageTimer = 0;

        for (int i = 0; i < GameEngine.effectCount; i++) {
            GameEngine.unlockedFlags[i] = false;
            GameEngine.effectDone[i] = false;
        }

        switch ( some_kind_of_action ) {
            case 0:
                for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
                    if (GameEngine.keysDown[i] && i != 38) {
                        GameEngine.focusSlot = i;
                        break;
                    }
                }

                if (GameEngine.frameSpeed != 2 && GameEngine.formCount < GameEngine.formList.length
                        && GameEngine.formList[GameEngine.formCount] < GameEngine.animFrames[GameEngine.KEY_CODES[GameEngine.focusSlot]].length) {
                    SoundRegistry.setCellSelected(GameEngine.KEY_CODES[GameEngine.focusSlot], GameEngine.formList[GameEngine.formCount], false);
                }

                GameEngine.mapRegions[0][5] = 1;
                GameEngine.applyKeyState(1, true, true);

                if (currentItem == 26) {
                    GameEngine.applyKeyStateDetailed(47, false, false, 0);
                }

                SoundRegistry.setCellEnabledOn(7, 4, true);
                break;

            case 1:
                GameEngine.mapRegions[0][5] = 3;
                GameEngine.applyKeyState(3, true, true);

                SoundRegistry.setCellEnabledOn(9, 2, some_second_int_for_an_action != 0);
                SoundRegistry.setCellEnabledOn(9, 3, some_second_int_for_an_action != 0);

                if (currentItem == 28) {
                    SoundRegistry.setCellEnabledOn(78, 4, false);
                }
                break;

            case 5:
                GameEngine.mapRegions[0][5] = 1;
                GameEngine.applyKeyState(1, true, true);
                SoundRegistry.setCellEnabledOn(7, 4, true);
                break;

            case 17:
                GameEngine.mapRegions[0][5] = 5;
                GameEngine.applyKeyState(5, true, true);
                break;

            case 18:
                GameEngine.mapRegions[0][5] = 9;
                GameEngine.applyKeyState(9, true, true);
                break;

            case 19:
                GameEngine.mapRegions[0][5] = 10;
                GameEngine.applyKeyState(10, true, true);
                break;

            case 20:
                GameEngine.mapRegions[0][5] = 11;
                GameEngine.applyKeyState(11, true, true);
                break;

            case 21:
                GameEngine.mapRegions[0][5] = 36;
                GameEngine.applyKeyStateDetailed(36, true, false, 0);
                break;

            case 22:
                GameEngine.mapRegions[0][5] = 20;
                GameEngine.applyKeyStateDetailed(20, true, false, 0);
                break;

            case 23:
                GameEngine.mapRegions[0][5] = 19;
                GameEngine.applyKeyStateDetailed(19, true, false, 0);
                break;

            case 24:
                GameEngine.mapRegions[0][5] = 21;
                GameEngine.applyKeyStateDetailed(21, true, false, 0);
                break;

            case 25:
                GameEngine.mapRegions[0][5] = 17;
                GameEngine.applyKeyStateDetailed(17, true, false, 0);
                break;

            case 26:
                GameEngine.mapRegions[0][5] = 22;
                GameEngine.applyKeyStateDetailed(22, true, false, 0);
                break;

            default:
                break;
        }
    }

    public static int getStat(int x) {
        TreeNode pet = PetRegistry.getRootNode();

        switch (x) {
            case 0:
                return pet.values[1];
            case 1:
                return pet.values[2];
            case 2:
                return pet.values[3];
        }

        return -1;
    }

    static int getLevelCounter(int id) {
        return GameEngine.keyTimers[49];
    }

    static void updateEntities() {
        // Find the topmost layer that hides those below it
        int highSelect = GameEngine.KEY_COUNT - 1;
        for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
            if (GameEngine.keysPressed[i] && (GameEngine.levelRows[i] & 0x4) != 0) {
                highSelect = i;
                break;
            }
        }

        // Update every layer
        for (int i = GameEngine.KEY_COUNT - 1; i >= 0; i--) {
            int layerId = GameEngine.KEY_CODES[i];

            // Should be enabled and visible
            if (i <= highSelect && GameEngine.keysPressed[i]) {
                if (false == GameEngine.keysReleased[i]) {
                    GameEngine.keysReleased[i] = true;
                    GameEngine.handleScreenEvent(layerId, 9, 0);
                }

                if (!isInBattle()) {

                    if ( (GameEngine.levelRows[i] & 0x10 ) != 0 ) {
                        if ( (GameEngine.levelRows[i] & 0x20 ) == 0 ) {
                            drawSlot(i);
                            GameEngine.levelRows[i] |= 0x20;
                        }
                    } else {
                        drawSlot(i);
                    }

                    if (i == 4 && 48 <= highSelect && GameEngine.keysPressed[48]) {
                        drawSlot(48);
                    }
                } else {

                    if ((GameEngine.levelRows[i] & 0x10) != 0) {
                        // Only draw once
                        if ((GameEngine.levelRows[i] & 0x20) == 0) {
                            drawSlot(i);

                            // Remember the layer has been drawn
                            GameEngine.levelRows[i] |= 0x20;
                        }
                    } else {
                        drawSlot(i);
                    }
                }
            } else {
                if (GameEngine.keysReleased[i]) {
                    // Hide the layer
                    GameEngine.keysReleased[i] = false;
                    GameEngine.handleScreenEvent(layerId, 10, 0);

                    if (GameEngine.keysDown[39]) {
                        if (i < 39 && i != 38) {
                            GameEngine.refreshBottom = true;
                            GameEngine.refreshTop = true;
                        }
                    }
                }
            }

            if (GameEngine.keysPressed[i] && !GameEngine.keysDown[i]) {
                while (GameEngine.levelCols[i] > 0) {
                    GameEngine.levelCols[i]--;
                    GameEngine.handleScreenEvent(layerId, 1, 0);
                }

                triggerEvents(32, layerId, -1, -1);
            }

            GameEngine.keysPressed[i] = GameEngine.keysDown[i];
        }
    }

    static final boolean isInBattle() {
        return GameEngine.actionTree.children[0].values[4] > 0;
    }

    private static boolean hasQueuedPage() {
        return GameEngine.mapWidth > 0;
    }

    static void drawCharacters() {
        if (!isInBattle()) {
            if (GameEngine.npcDone && GameEngine.lastTickCount == 5 && GameEngine.borderScroll == 5
                    && !GameEngine.paused && !GameEngine.keysDown[40]) {
                GameEngine.paintLayer(2, 0, 0);
            } else if (GameEngine.npcDone && GameEngine.lastTickCount == 71 && GameEngine.borderScroll == 8
                    && !GameEngine.paused && !GameEngine.keysDown[40]) {
                GameEngine.paintLayer(2, 0, 0);
            }
        }

        {
            boolean v4 = true;

            for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
                if (GameEngine.keysDown[i]) {
                    if ((GameEngine.levelRows[i] & 0x8) != 0) {
                        v4 = false;
                        break;
                    }
                }
            }

            if (v4) {
                int o = GameEngine.cameraY;
                int p = GameEngine.cameraX;

                if (o >= 0) {
                    int slot = indexOfId(p);

                    if (GameEngine.borderTimer < 10) {
                        SoundRegistry.setCellSelected(p, o, true);
                    } else {
                        SoundRegistry.setCellSelected(p, o, false);

                        GameEngine.graphics.setColor(0xf9cb86);

                        if (false == GameEngine.keysPressed[48] &&
                                false == GameEngine.keysPressed[40] &&
                                false == GameEngine.keysPressed[32]) {
                            GameEngine.fillRectangle(GameEngine.graphics, GameEngine.GRID_COLUMNS - 33, GameEngine.GRID_ROWS - 40, 33, 40);
                        }
                    }

                    int originX;
                    int originY;

                    if (slot >= 0) {
                        originX = GameEngine.tileGrid[slot][0];
                        originY = GameEngine.tileGrid[slot][1];
                    } else {
                        originX = 0;
                        originY = 0;
                    }

                    if (GameEngine.bootPhase && !GameEngine.keysDown[40] && p != 5 && o != 5) {
                        if (GameEngine.animFrames[p][o][9] != 0) {
                            GameEngine.drawItemOn(GameEngine.graphics, p, o, originX, originY);
                        }

                        for (int x = o + 1; x < GameEngine.animFrames[p].length; x++) {
                            // Stop at the next menu item
                            if (SoundRegistry.getCellType(p, x) == 6) {
                                break;
                            }

                            SoundRegistry.drawCellAt(p, x, originX, originY);
                        }
                    }
                }
            }
        }
    }

    private static void drawSlot(int slot) {
        int layerId = GameEngine.KEY_CODES[slot];

        if (GameEngine.firstDialogFrame) {
            if (layerId == 3) {
                return;
            }

            if (layerId == 49 && GameEngine.keysDown[1]) {
                return;
            }
        }

        GameEngine.handleScreenEvent(layerId, 3, 0);

        if (GameEngine.drawEnabled) {
            if (layerId == 4 && GameEngine.keysDown[39]) {
                return;
            }

            GameEngine.paintLayer(layerId, GameEngine.tileGrid[slot][0], GameEngine.tileGrid[slot][1]);
        }

        GameEngine.handleScreenEvent(layerId, 4, 0);
    }

    static void setCursor(int x, int y) {
        GameEngine.cursorPosX = x;
        GameEngine.cursorPosY = y - 10 + 15;
    }

    public static void onUiEvent(int from, int to) {
        if (from == 0) {
            // Open
            if (GameEngine.keysDown[39] && !GameEngine.keysDown[6]) {
                SoundRegistry.setCellEnabledOn(59, 3, false);
            } else if (GameEngine.keysDown[47] && GameEngine.keysDown[1] && GameEngine.bottomBarVisible) {
                setFlag(47, false);
            }

            if ( GameEngine.bottomBarVisible && GameEngine.keysDown[47]) {
                GameEngine.applyKeyStateDetailed(47, false, false, 0);
                GameEngine.bottomBarHidden = 1;
            }

            if (GameEngine.keysDown[16]) {
                SoundRegistry.setCellEnabledOn( 19, 5, false);
                SoundRegistry.setCellEnabledOn( 19, 4, false);
            } else if (GameEngine.keysDown[47] && GameEngine.keysDown[1]) {
                setFlag(47, false);
            }

            setLocked(indexOfId(GameEngine.currentScreen), true);

            if (GameEngine.levelGems == 0) {
                SoundRegistry.setCellEnabledOn(3, 10, false);
            }

            if (GameEngine.keysDown[39]) {
                GameEngine.graphics.setColor(0xea9a8a);
                GameEngine.fillRectangle(GameEngine.graphics, GameEngine.GRID_COLUMNS >> 3, 299, GameEngine.GRID_COLUMNS * 3 >> 2, GameEngine.GRID_ROWS - 299);

                GameEngine.graphics.setColor( 0xdf68a7);
                GameEngine.fillRectangle(GameEngine.graphics, 0, 50, 20, 30 );
                GameEngine.fillRectangle(GameEngine.graphics, GameEngine.GRID_COLUMNS - 20, 50, 20, 30 );
            }
        }
        if (from == 2) {
            GameEngine.firstDialogFrame = false;

            if ( SoundRegistry.isSpecialCellSet() ) {
                if (GameEngine.tick % 500 >= 200) {
                    SoundRegistry.setCellText(7, 3, GameEngine.getString(33));
                } else {
                    SoundRegistry.setCellText(7, 3, null );
                }
            }

            if (GameEngine.levelGems == 0) {
                SoundRegistry.setCellEnabledOn(3, 10, false);
            }
        }
        if (from == 5 ) {
            boolean keyboardOpened = SoundRegistry.isSpecialCellSet();

            if (to == 4 || ((GameEngine.formState == 11 || GameEngine.formState == 5) && keyboardOpened)) {
                if (keyboardOpened) {
                    GameEngine.playSound( -1, false );
                } else {
                    GameEngine.playSound( 7, false );
                }
                // Closed
                if( GameEngine.bottomBarHidden == 1 ) {
                    GameEngine.applyKeyStateDetailed(47, true, false, 0);
                    GameEngine.bottomBarHidden = 0;
                }
                if (GameEngine.keysDown[16]) {
                    SoundRegistry.setCellEnabledOn(19, 5, true);
                    SoundRegistry.setCellEnabledOn(19, 4, true);
                } else if (!GameEngine.keysDown[47] && GameEngine.keysDown[1] && GameEngine.cursorY != 2 && GameEngine.frameSpeed != 2) {
                    setFlag(47, true);
                }

                GameEngine.applyKeyState(1, false, false);

                if (!GameEngine.keysDown[6] && !GameEngine.keysDown[39] && !GameEngine.keysDown[38]) {
                    GameEngine.applyKeyStateDetailed(38, true, false, 0);
                }

                if (GameEngine.keysDown[6]) {
                    SoundRegistry.setCellEnabledOn(25, 2, true);
                } else if (GameEngine.keysDown[39]) {
                    SoundRegistry.setCellEnabledOn(59, 3, true);
                }

                if (GameEngine.mapRegions[0][2] >= 0) {
                    confirmPage(true);
                }

                advancePage();

                if( GameEngine.eventPending ) {
                    GameEngine.eventPending = false;
                    GameEngine.queuedEvent = 10;
                }
            }

            if (to >= 0) {
                GameEngine.formState = -1;
            }

            if (GameEngine.bottomBarVisible && !GameEngine.textTable[7][2].equals(GameEngine.getString(126))) {
                SoundRegistry.setCellEnabledOn(3, 0, true);
                SoundRegistry.setCellEnabledOn(3, 1, true);
                SoundRegistry.setCellFlag(3, 4, true);
                SoundRegistry.setCellFlag(3, 7, true);
            }

            if (to == 4) {
                if (GameEngine.keysDown[6]) {
                    GameEngine.formList = new int[]{22, 23};
                } else if (GameEngine.keysDown[39]) {
                    GameEngine.formList = new int[]{19, 22, 25};
                    GameEngine.redrawMenu = true;

                    GameEngine.applyKeyState(1, false, false);
                    SoundRegistry.setCellEnabledOn(59, 36, true);
                    SoundRegistry.setCellEnabledOn(59, 37, true);
                    SoundRegistry.setCellFlag(59, 32, true);
                }
            }
        }
        if (from == 6) {
            SoundRegistry.setCellText(7, 2, GameEngine.debugLabel);

            GameEngine.keyTimers[1] = 0;

            if (GameEngine.keysDown[6]) {
                SoundRegistry.drawCellAt(25, 22, 0, 0 );
                SoundRegistry.drawCellAt(25, 23, 0, 0 );
            }
        }
    }

    static void closeAll() {
        deselectById(71);
        resetTimers();
    }

    /**
     * wallLayer has 6 entries per row, starting at column 5. Example: slot 8 gives row 1, column 7.
     * After resetLevel sets -1, Java's remainder gives row 0, column 4.
     */
    static int getSlotValue() {
        int row = GameEngine.selectedSlot / 6;
        int column = 5 + GameEngine.selectedSlot % 6;
        return GameEngine.wallLayer[row][column];
    }

    static void resetClip() {
        GameEngine.setClipArea(GameEngine.graphics, 0, 0, GameEngine.GRID_COLUMNS, GameEngine.GRID_ROWS);
    }

    static void requestRefresh(int code) {
        GameEngine.refreshRequested = true;
        GameEngine.refreshCode = code;
    }

    static int popReturnedUnit() {
        int unit = GameEngine.returnQueue[0];
        for (int i = 0; i < GameEngine.returnQueueSize - 1; i++) {
            GameEngine.returnQueue[i] = GameEngine.returnQueue[i + 1];
        }
        GameEngine.returnQueueSize--;
        return unit;
    }

    static void handleBuildCommand(int command) {
        for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
            if (GameEngine.keysDown[i] && i != 38) {
                GameEngine.focusSlot = i;
                break;
            }
        }
        PetRegistry.showPending();
        TreeNode record = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0];
        switch (command) {
            case 0:
                GameEngine.creatureIndex = GameEngine.formCount;
                SoundRegistry.enterState(0);
                break;
            case 4:
                if (record.values[4] <= 0) {
                    GameEngine.playSound(13, false);
                } else {
                    GameEngine.playSound(19, false);
                }
                switch (GameEngine.rewardType) {
                    case 0:
                        if (record.values[4] <= 0) {
                            GameEngine.buildType = 12;
                            GameEngine.hudAlpha = 0;
                            PetRegistry.checkTrigger(1, 16);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            placeBuildPreview();
                            GameEngine.applyKeyStateDetailed(24, false, false, 0);
                            GameEngine.applyKeyStateDetailed(25, true, false, 0);
                            GameEngine.formState = -1;
                            GameEngine.cursorPosX = 118;
                            GameEngine.cursorPosY = 210;
                            return;
                        }
                        GameEngine.addMessage(0, GameEngine.getString(290), GameEngine.getString(291));
                        return;
                    case 1:
                        if (record.values[4] <= 0) {
                            GameEngine.buildType = 0;
                            GameEngine.hudAlpha = 0;
                            PetRegistry.checkTrigger(1, 16);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            GameEngine.applyKeyStateDetailed(24, false, false, 0);
                            startBuildPreview();
                            return;
                        }
                        GameEngine.addMessage(0, GameEngine.getString(290), GameEngine.getString(291));
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                SoundPlayer.refreshSound();
                GameEngine.playSound(20, false);
                switch (GameEngine.rewardType) {
                    case 0:
                        if (GameEngine.hasEnough(1, GameEngine.viewBounds[9][0], true)) {
                            GameEngine.buildType = 13;
                            GameEngine.hudAlpha = 1;
                            GameEngine.tryBuy(1, GameEngine.viewBounds[9][0], false);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            PetRegistry.checkTrigger(1, 32);
                            placeBuildPreview();
                            GameEngine.applyKeyStateDetailed(24, false, false, 0);
                            GameEngine.applyKeyStateDetailed(25, true, false, 0);
                            GameEngine.formState = -1;
                            GameEngine.cursorPosX = 118;
                            GameEngine.cursorPosY = 210;
                            return;
                        }
                        break;
                    case 1:
                        if (GameEngine.hasEnough(1, GameEngine.viewBounds[9][0], true)) {
                            GameEngine.buildType = 0;
                            GameEngine.hudAlpha = 1;
                            GameEngine.tryBuy(1, GameEngine.viewBounds[9][0], false);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            GameEngine.applyKeyStateDetailed(24, false, false, 0);
                            startBuildPreview();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                SoundPlayer.refreshSound();
                GameEngine.playSound(20, false);
                switch (GameEngine.rewardType) {
                    case 0:
                        if (GameEngine.hasEnough(1, GameEngine.viewBounds[10][0], true)) {
                            GameEngine.buildType = 14;
                            GameEngine.hudAlpha = 2;
                            GameEngine.tryBuy(1, GameEngine.viewBounds[10][0], false);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            PetRegistry.checkTrigger(1, 64);
                            GameEngine.applyKeyStateDetailed(24, false, false, 0);
                            GameEngine.applyKeyStateDetailed(25, true, false, 0);
                            placeBuildPreview();
                            GameEngine.formState = -1;
                            GameEngine.cursorPosX = 118;
                            GameEngine.cursorPosY = 210;
                            return;
                        }
                        break;
                    case 1:
                        if (GameEngine.hasEnough(1, GameEngine.viewBounds[10][0], true)) {
                            GameEngine.buildType = 0;
                            GameEngine.hudAlpha = 2;
                            GameEngine.tryBuy(1, GameEngine.viewBounds[10][0], false);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            GameEngine.applyKeyStateDetailed(24, false, false, 0);
                            startBuildPreview();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                GameEngine.musicOffset = 30;
                PetRegistry.restoreState();
                GameEngine.playSound(7, false);
                GameEngine.applyKeyStateDetailed(24, false, false, 0);
                return;
            default:
                break;
        }
    }

    public static void onStoreScreen(int action, int value) {
        if (action == 0) {
            setLocked(5, true);
            if (GameEngine.keysDown[39]) {
                SoundRegistry.setCellEnabledOn(59, 3, false);
            } else if (GameEngine.keysDown[40]) {
                SoundRegistry.setCellEnabledOn(71, 0, false);
                SoundRegistry.setCellFlag(71, 17, false);
            } else if (GameEngine.keysDown[24]) {
                SoundRegistry.setCellEnabledOn(30, 7, false);
            } else if (GameEngine.keysDown[18]) {
                SoundRegistry.setCellEnabledOn(41, 11, false);
            }
            SoundRegistry.resetScroll();
            SoundRegistry.setCellText(63, 1, GameEngine.debugLabel);
            SoundRegistry.setCellText(63, 6, GameEngine.getString(1));
            SoundRegistry.setCellText(63, 7, GameEngine.getString(2));
            if (GameEngine.purchaseRestricted && false == GameEngine.purchaseRestricted) {
                GameEngine.animLengths[63][2] |= 8;
                SoundRegistry.setCellEnabledOn(63, 2, false);
            }
            if (GameEngine.keysDown[39]) {
                GameEngine.graphics.setColor(0xea9a8a);
                GameEngine.fillRectangle(GameEngine.graphics, GameEngine.GRID_COLUMNS >> 3, 299, GameEngine.GRID_COLUMNS * 3 >> 2, GameEngine.GRID_ROWS - 299);
                GameEngine.fillRectangle(GameEngine.graphics, 200, 280, 40, 40);
                GameEngine.graphics.setColor(0xdf68a7);
                GameEngine.fillRectangle(GameEngine.graphics, 0, 50, 20, 30);
                GameEngine.fillRectangle(GameEngine.graphics, GameEngine.GRID_COLUMNS - 20, 50, 20, 30);
            }
        }
        if (action == 4 && GameEngine.popupPending) {
            if (GameEngine.keysDown[39]) {
                GameEngine.paintLayer(59, 0, 0);
                GameEngine.paintLayer(4, 0, 0);
            } else if (GameEngine.keysDown[18]) {
                GameEngine.paintLayer(41, 0, 0);
            } else if (!GameEngine.popupPending && GameEngine.keysDown[40]) {
                deselectById(GameEngine.currentScreen);
            }
            if (GameEngine.keysDown[39] || GameEngine.keysDown[18]) {
                GameEngine.popupPending = false;
            }
        }
        if (action == 5) {
            GameEngine.formIndex = -1;
            switch (value) {
                case 2:
                    GameEngine.playSound(6, false);
                    deselectById(GameEngine.currentScreen);
                    advancePage();
                    if (GameEngine.paymentType == 0) {
                        if (GameEngine.purchaseRestricted) {
                            resetBattle();
                            GameEngine.statusText = "Coin";
                            break;
                        }
                        SoundRegistry.setDisplayState(1);
                        break;
                    }
                    if (GameEngine.purchaseRestricted) {
                        resetBattle();
                        GameEngine.statusText = "Cash";
                        break;
                    }
                    SoundRegistry.setDisplayState(0);
                    break;
                case 3:
                    GameEngine.playSound(7, false);
                    deselectById(GameEngine.currentScreen);
                    advancePage();
                    if (!GameEngine.keysDown[40] && !GameEngine.keysDown[39]) {
                        PetRegistry.showPending();
                    }
                    break;
                default:
                    break;
            }
        }
        if (action == 1) {
            SoundRegistry.setCellFlag(59, 32, true);
            if (GameEngine.keysDown[39]) {
                SoundRegistry.setCellEnabledOn(59, 3, true);
            } else if (GameEngine.keysDown[40]) {
                SoundRegistry.setCellEnabledOn(71, 0, true);
                SoundRegistry.setCellFlag(71, 17, true);
            } else if (GameEngine.keysDown[24]) {
                SoundRegistry.setCellEnabledOn(30, 7, true);
            } else if (GameEngine.keysDown[18]) {
                SoundRegistry.setCellEnabledOn(41, 11, true);
            }
            deselectById(GameEngine.currentScreen);
            if (GameEngine.keysDown[39] && !GameEngine.keysDown[6]) {
                GameEngine.formCount = GameEngine.creatureIndex;
                SoundRegistry.setCellSelected(59, GameEngine.formList[GameEngine.formCount], true);
                GameEngine.redrawMenu = true;
                return;
            }
            if (GameEngine.keysDown[18] && !GameEngine.keysDown[6]) {
                GameEngine.formCount = GameEngine.creatureIndex;
                SoundRegistry.setCellSelected(41, GameEngine.formList[GameEngine.formCount], true);
                GameEngine.redrawMenu = true;
            }
        }
    }

    private static void placeBuildPreview() {
        short startX = GameEngine.animFrames[33][0][2];
        short startY = GameEngine.animFrames[33][0][3];
        short endX = GameEngine.animFrames[33][1][2];
        Actor.spawnMover(GameEngine.currentNpc.posX - 80, GameEngine.currentNpc.posY, startX, endX, startY);
        GameEngine.currentNpc.setRestAnim(3);
        GameEngine.currentNpc.queueMove(2, 3);
    }

    public static void refreshUnits() {
        if (GameEngine.activeUnitCount > 0 || GameEngine.targetY >= GameEngine.unitCount) {
            PetRegistry.saveLevelState();
        }
    }

    /**
     * Screen 35, the category 0 list (layout 36, 6 entries per row), opened by command 8. Event 9
     * sets the screen order and tab 6, 10 clears, 0 opens, 2 reacts to input, 3 and 4 draw, and 1
     * closes with the matching end calls. A fresh visit resets creatureIndex and cursorRow;
     * otherwise the list scrolls back to the kept creatureIndex.
     */
    public static void handleScreen35(int event, int value) {
        if (event == 9) {
            startStage(36, 37, 3, 1, 6, 4, 5, 0, 8, 9);
            GameEngine.refreshTiles(6, 0, true);
            SoundRegistry.setActive(36, 11, isInBattle());
            SoundRegistry.setActive(36, 10, isInBattle());
            if (!GameEngine.creatureShow) {
                GameEngine.creatureIndex = 0;
                GameEngine.cursorRow = 0;
            } else if (GameEngine.creatureShow) {
                GameEngine.currentMenu.handleDrag(4, GameEngine.creatureIndex, false);
            }
        }
        if (event == 10) {
            resetClip();
            GameEngine.currentMenu.resetOffset();
        }
        if (event == 0) {
            GameEngine.formIndex = -1;
            Screens.incrementWaitTimer();
            Screens.incrementBusyTimer();
            SoundRegistry.incrementTimer();
            setLocked(indexOfId(GameEngine.currentScreen), true);
            setHighlight(indexOfId(GameEngine.currentScreen));
        }
        if (event == 2) {
            updateSelection();
            if (GameEngine.selectPressed) {
                // An entry that is neither owned nor counted is bought when tryConsume allows it,
                // with sound 20 if field 5 of its entry is 1 and 13 otherwise. An owned or counted
                // entry only plays sound 19; one that cannot be paid does nothing.
                if (!PetRegistry.isFilled(0, getSlotValue()) && !PetRegistry.isMaxed(0, getSlotValue())) {
                    if (PetRegistry.tryConsume(0, getSlotValue())) {
                        if (PetRegistry.getEntryField(0, getSlotValue(), 5) == 1) {
                            GameEngine.playSound(20, false);
                        } else {
                            GameEngine.playSound(13, false);
                        }
                        closeAll();
                        GameEngine.seasonFlag = false;
                        PetRegistry.enterScene(1, getSlotValue());
                        GameEngine.achievementsUnlocked[0] = true;
                    }
                } else {
                    GameEngine.playSound(19, false);
                }
            } else if (GameEngine.infoMode) {
                GameEngine.playSound(6, false);
                Screens.enterFightScreen(0, getSlotValue());
            }
        }
        if (event == 3) {
            resetClip();
        }
        if (event == 4) {
            Screens.refreshBuildingPanel();
            GameEngine.paintBoard(false);
        }
        if (event == 1) {
            deselectById(GameEngine.currentScreen);
            Screens.decrementWaitTimer();
            Screens.decrementBusyTimer();
            SoundRegistry.incrementDecrement();
        }
    }

    static void handleMenuCommand(int command) {
        switch (command) {
            case 0:
                if (GameEngine.keysDown[48] && GameEngine.keyTimers[48] != 2) {
                    GameEngine.playSound(7, false);
                    if (isInBattle()) {
                        GameEngine.applyKeyState(48, false, true);
                        return;
                    }
                    break;
                }
                GameEngine.playSound(6, false);
                if (GameEngine.keysDown[49]) {
                    GameEngine.applyKeyState(49, false, true);
                    GameEngine.panelSwapped = true;
                    return;
                }
                GameEngine.applyKeyState(48, true, true);
                return;
            case 1:
                if (GameEngine.activeUnitCount != 0) {
                    if (GameEngine.keysDown[49] && GameEngine.keyTimers[49] != 2) {
                        GameEngine.playSound(7, false);
                        GameEngine.applyKeyState(49, false, true);
                        return;
                    }
                    GameEngine.playSound(6, false);
                    if (GameEngine.keysDown[48] && GameEngine.keyTimers[48] == 0) {
                        GameEngine.applyKeyState(48, false, true);
                        GameEngine.panelSwapped = true;
                        return;
                    }
                    GameEngine.applyKeyState(49, true, true);
                    return;
                }
                for (int n = 0; n <= 1; n++) {
                    if (GameEngine.musicOffset >= 0) {
                        setFlag(48, false);
                    }
                    GameEngine.musicOffset++;
                }
                if (GameEngine.musicOffset >= 2) {
                    GameEngine.queuedEvent = 6;
                    GameEngine.musicOffset = 0;
                    return;
                }
                break;
            case 8:
                GameEngine.applyKeyState(35, true, false);
                return;
            case 9:
                if (GameEngine.atEnd) {
                    return;
                }
                if (GameEngine.frameSpeed != 0 && GameEngine.levelGems == GameEngine.evolveType - 1) {
                    return;
                }
                if (!GameEngine.extraPage && GameEngine.levelGems < 5) {
                    if (GameEngine.levelGems >= GameEngine.evolveType - 1) {
                        GameEngine.atEnd = true;
                    }
                    if (GameEngine.levelGems < GameEngine.evolveType) {
                        if (GameEngine.levelGems == GameEngine.evolveType - 1) {
                            GameEngine.highlightItem(GameEngine.levelGems + 1);
                            return;
                        }
                        if (GameEngine.seasonFlag) {
                            return;
                        }
                        GameEngine.levelGems++;
                        GameEngine.cursorPosX = GameEngine.animFrames[3][10][2];
                        GameEngine.pointerMode = 3;
                        GameEngine.highlightItem(GameEngine.levelGems);
                        PetRegistry.drawTileSprite(true);
                    }
                }
                break;
            case 10: {
                boolean wasAtEnd = GameEngine.atEnd;
                GameEngine.atEnd = true;
                GameEngine.atEnd = false;
                if (GameEngine.extraPage) {
                    GameEngine.extraPage = false;
                    GameEngine.redrawFlags[0] = true;
                    return;
                }
                if (GameEngine.levelGems >= 0) {
                    if (GameEngine.seasonFlag) {
                        return;
                    }
                    int pageX = PetRegistry.getRowY(GameEngine.levelGems + 1);
                    if (GameEngine.levelGems > 0 || wasAtEnd) {
                        GameEngine.seasonFlag = true;
                    }
                    if (GameEngine.cameraOffsetX == pageX - 64) {
                        GameEngine.highlightItem(GameEngine.levelGems);
                        return;
                    }
                    if (GameEngine.levelGems == 0) {
                        return;
                    }
                    if (GameEngine.extraPage) {
                        GameEngine.extraPage = false;
                    }
                    GameEngine.levelGems--;
                    GameEngine.cursorPosX = GameEngine.animFrames[3][9][2];
                    GameEngine.pointerMode = 3;
                    GameEngine.highlightItem(GameEngine.levelGems);
                    PetRegistry.drawTileSprite(false);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    static void setLayerState(int index, byte state) {
        GameEngine.keyTimers[index] = state;
    }

    public static void restoreUnits() {
        if (isInBattle()) {
            TreeNode saved = PetRegistry.getRootNode();
            int first = saved.values[5];
            int second = saved.values[6];
            int third = saved.values[7];
            GameEngine.activeUnits[0] = first;
            GameEngine.activeUnits[1] = second;
            GameEngine.activeUnits[2] = third;
            GameEngine.unitScripts[0] = null;
            GameEngine.activeUnitCount = saved.values[8];
            GameEngine.unitStates[first][3] = saved.values[9];
            GameEngine.unitStates[first][4] = saved.values[10];
            GameEngine.unitStates[first][9] = saved.values[11];
            GameEngine.unitStates[second][3] = saved.values[12];
            GameEngine.unitStates[second][4] = saved.values[13];
            GameEngine.unitStates[second][9] = saved.values[14];
            GameEngine.unitStates[third][3] = saved.values[15];
            GameEngine.unitStates[third][4] = saved.values[16];
            GameEngine.unitStates[third][9] = saved.values[17];
            GameEngine.beatStates[first][0][1] = saved.values[18];
            GameEngine.beatStates[second][0][1] = saved.values[19];
            GameEngine.beatStates[third][0][1] = saved.values[20];
            GameEngine.beatStates[first][0][2] = saved.values[21];
            GameEngine.beatStates[second][0][2] = saved.values[22];
            GameEngine.beatStates[third][0][2] = saved.values[23];
            GameEngine.beatStates[first][0][6] = saved.values[24];
            GameEngine.beatStates[second][0][6] = saved.values[25];
            GameEngine.beatStates[third][0][6] = saved.values[26];
            GameEngine.beatStates[first][0][8] = saved.values[27];
            GameEngine.beatStates[second][0][8] = saved.values[28];
            GameEngine.beatStates[third][0][8] = saved.values[29];
            GameEngine.beatStates[first][2][1] = saved.values[30];
            GameEngine.beatStates[second][2][1] = saved.values[31];
            GameEngine.beatStates[third][2][1] = saved.values[32];
            GameEngine.beatStates[first][2][2] = saved.values[33];
            GameEngine.beatStates[second][2][2] = saved.values[34];
            GameEngine.beatStates[third][2][2] = saved.values[35];
            GameEngine.beatStates[first][2][6] = saved.values[36];
            GameEngine.beatStates[second][2][6] = saved.values[37];
            GameEngine.beatStates[third][2][6] = saved.values[38];
            GameEngine.beatStates[first][2][8] = saved.values[39];
            GameEngine.beatStates[second][2][8] = saved.values[40];
            GameEngine.beatStates[third][2][8] = saved.values[41];
            GameEngine.beatStates[first][1][1] = saved.values[42];
            GameEngine.beatStates[second][1][1] = saved.values[43];
            GameEngine.beatStates[third][1][1] = saved.values[44];
            GameEngine.beatStates[first][1][2] = saved.values[45];
            GameEngine.beatStates[second][1][2] = saved.values[46];
            GameEngine.beatStates[third][1][2] = saved.values[47];
            GameEngine.beatStates[first][1][6] = saved.values[48];
            GameEngine.beatStates[second][1][6] = saved.values[49];
            GameEngine.beatStates[third][1][6] = saved.values[50];
            GameEngine.beatStates[first][1][8] = saved.values[51];
            GameEngine.beatStates[second][1][8] = saved.values[52];
            GameEngine.beatStates[third][1][8] = saved.values[53];
            GameEngine.beatStates[first][1][9] = saved.values[54];
            GameEngine.beatStates[second][1][9] = saved.values[55];
            GameEngine.beatStates[third][1][9] = saved.values[56];
            GameEngine.beatStates[first][1][10] = saved.values[57];
            GameEngine.beatStates[second][1][10] = saved.values[58];
            GameEngine.beatStates[third][1][10] = saved.values[59];
            GameEngine.beatStates[first][1][11] = saved.values[60];
            GameEngine.beatStates[second][1][11] = saved.values[61];
            GameEngine.beatStates[third][1][11] = saved.values[62];
            GameEngine.beatStates[first][1][12] = saved.values[63];
            GameEngine.beatStates[second][1][12] = saved.values[64];
            GameEngine.beatStates[third][1][12] = saved.values[65];
            GameEngine.tileFlags[0] = saved.values[66];
            GameEngine.tileFlags[1] = saved.values[67];
            GameEngine.tileFlags[2] = saved.values[68];
            GameEngine.tileCount = saved.values[69];
            GameEngine.returnQueue[0] = saved.values[70];
            GameEngine.returnQueue[1] = saved.values[71];
            GameEngine.returnQueue[2] = saved.values[72];
            GameEngine.returnQueueSize = saved.values[73];
            GameEngine.targetY = saved.values[74];
        }
    }

    static void confirmPage(boolean accepted) {
        switch (GameEngine.mapRegions[0][2]) {
            case 21:
                if (accepted) {
                    requestRefresh(0);
                    return;
                }
                break;
            case 22:
                if (accepted) {
                    GameEngine.resetTown();
                    GameEngine.refreshRequested = true;
                    return;
                }
                break;
            case 24:
                if (accepted) {
                    Screens.resetPendingAction();
                    return;
                }
                break;
            case 25:
                if (accepted) {
                    if (GameEngine.keysDown[39]) {
                        GameEngine.formCount = 0;
                        GameEngine.setScreenMode(0, true, 0);
                        SoundRegistry.setCellSelected(59, 19, true);
                        SoundRegistry.setCellSelected(59, 22, false);
                        SoundRegistry.setCellSelected(59, 25, false);
                    }
                    deselectById(19);
                    GameEngine.resetFrameState();
                    return;
                }
                break;
            case 26:
                SoundRegistry.incrementDecrement();
                deselectById(19);
                GameEngine.resetFrameState();
                return;
            case 27:
                if (accepted) {
                    deselectById(17);
                    GameEngine.updateHud();
                    if (GameEngine.keysDown[39]) {
                        GameEngine.formCount = 0;
                        GameEngine.setScreenMode(0, true, 0);
                        SoundRegistry.setCellSelected(59, 19, true);
                        SoundRegistry.setCellSelected(59, 22, false);
                        SoundRegistry.setCellSelected(59, 25, false);
                    }
                    GameEngine.resetFrameState();
                    return;
                }
                break;
            case 28:
                SoundRegistry.setCellEnabledOn(78, 4, true);
                if (accepted) {
                    deselectById(78);
                    GameEngine.updateHud();
                    if (GameEngine.keysDown[39]) {
                        SoundRegistry.setCellSelected(59, 19, true);
                        SoundRegistry.setCellSelected(59, 22, false);
                        SoundRegistry.setCellSelected(59, 25, false);
                    }
                    GameEngine.resetFrameState();
                    return;
                }
                break;
            case 29:
                if (accepted) {
                    GameEngine.lockedSlot = -1;
                    return;
                }
                break;
            case 30:
                if (accepted) {
                    PetRegistry.onItemUsed(4, Screens.getSelectedCategory4Item());
                    return;
                }
                break;
            case 31:
                if (accepted) {
                    PetRegistry.onItemUsed(3, Screens.getSelectedCategory3Item());
                    return;
                }
                break;
            case 32:
                if (accepted) {
                    PetRegistry.onItemUsed(2, Screens.getSelectedCategory2Item());
                    return;
                }
                break;
            case 33:
                if (accepted) {
                    PetRegistry.onItemUsed(1, Screens.getSelectedCategory1Item());
                    return;
                }
                break;
            case 34:
                if (accepted) {
                    GameEngine.applyKeyStateDetailed(37, false, false, 0);
                    GameEngine.applyKeyStateDetailed(39, true, false, 0);
                    GameEngine.applyKeyStateDetailed(47, true, false, 0);
                    GameEngine.setScreenMode(0, true, 0);
                    return;
                }
                GameEngine.redrawMenu = true;
                return;
            case 35:
                if (accepted) {
                    GameEngine.applyKeyStateDetailed(32, false, false, 0);
                    GameEngine.applyKeyStateDetailed(31, true, false, 0);
                    GameEngine.applyKeyStateDetailed(47, false, false, 0);
                    return;
                }
                SoundRegistry.setCellSelected(38, 12, true);
                return;
            case 36:
                if (accepted) {
                    Screens.unassignCurrentItem();
                    GameEngine.applyKeyStateDetailed(32, false, false, 0);
                    return;
                }
                break;
            case 37:
                if (accepted) {
                    Screens.placeSelectedPet();
                    return;
                }
                break;
            case 38:
                if (accepted) {
                    Screens.confirmPetSelection();
                    return;
                }
                break;
            case 39:
                if (accepted) {
                    Screens.confirmPetTransfer();
                    return;
                }
                break;
            case 40:
                if (accepted) {
                    Screens.equipSelectedItem();
                    return;
                }
                break;
            default: {
                int layer = GameEngine.mapRegions[0][5];
                GameEngine.handleScreenEvent(GameEngine.KEY_CODES[layer], 8, accepted ? 0 : 1);
                break;
            }
        }
    }

    private static void setGuideActive(boolean active) {
        GameEngine.npcDone = active;
        GameEngine.paused = false;
    }

    static void showUnitList() {
        GameEngine.keyTimers[49] = 1;
        for (int i = 0; i < GameEngine.activeUnitCount; i++) {
            SoundRegistry.setCellEnabledOn(6, i + 2, true);
            int icon = GameEngine.beatStates[GameEngine.activeUnits[i]][1][7];
            SoundRegistry.setCellValue(6, i + 2, 15, 7);
            SoundRegistry.setCellValue(6, i + 2, 16, icon);
            SoundRegistry.setCellValue(6, i + 2, 6, icon);
            SoundRegistry.setCellValue(6, i + 2, 8, icon);
            SoundRegistry.setActive(6, i + 5, GameEngine.unitStates[GameEngine.activeUnits[i]][9] == 1);
        }
        for (int i = GameEngine.activeUnitCount; i < 3 && i >= 0; i++) {
            SoundRegistry.setCellEnabledOn(6, i + 2, false);
        }
        GameEngine.dialogHeight = 50 + 22 * GameEngine.activeUnitCount;
        GameEngine.tileGrid[49][2] = 160 << 8;
    }

    static void sendCommand(int layerId, int command) {
        if (command != -1) {
            triggerEvents(2, layerId, command, -1);
        }
        GameEngine.handleScreenEvent(layerId, 5, command);
    }

    static void handleInput() {
        GameEngine.pendingCommand = -1;
        boolean stopped = false;
        int id;
        for (id = 0; id < GameEngine.KEY_COUNT; id++) {
            if (GameEngine.keysDown[id] && !isFlagSet(id) && !GameEngine.inCombo) {
                if (GameEngine.musicOffset > 0) {
                    GameEngine.musicOffset--;
                } else {
                    layers:
                    switch (id) {
                        case 1:
                            if (GameEngine.formState == 18) {
                                GameEngine.pendingCommand = 4;
                            }
                            break;
                        case 3:
                            switch (GameEngine.formState) {
                                case 3:
                                case 12:
                                    if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(9, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(9, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 4:
                                case 10:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(9, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(9, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (GameEngine.formState) {
                                case 3:
                                case 10:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(63, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(63, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 4:
                                case 12:
                                    if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(63, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(63, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (GameEngine.formState) {
                                case 3:
                                case 12:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(25, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(25, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 4:
                                case 10:
                                    if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(25, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(25, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 18:
                                    GameEngine.pendingCommand = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            switch (GameEngine.formState) {
                                case 1:
                                case 14:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(23, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(23, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 2:
                                case 8:
                                    if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(23, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(23, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            if (GameEngine.formState == 11 || GameEngine.formState == 18) {
                                GameEngine.pendingCommand = 4;
                            }
                            break;
                        case 10:
                            if (GameEngine.formState == 18) {
                                GameEngine.pendingCommand = 4;
                            } else if (GameEngine.formState == 19) {
                                GameEngine.pendingCommand = 3;
                            }
                            break;
                        case 11:
                            if (GameEngine.formState == 18) {
                                GameEngine.pendingCommand = 4;
                            }
                            break;
                        case 12:
                            switch (GameEngine.formState) {
                                case 1:
                                case 8:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(78, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(78, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 2:
                                case 14:
                                    if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(78, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(78, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 18:
                                    GameEngine.pendingCommand = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            switch (GameEngine.formState) {
                                case 1:
                                case 8:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(14, GameEngine.formList[GameEngine.formCount], false);
                                    if (GameEngine.formList[GameEngine.formCount] != 30) {
                                        SoundRegistry.setCellFrame(14, GameEngine.formList[GameEngine.formCount] - 6, 58);
                                    } else {
                                        SoundRegistry.setCellFrame(14, GameEngine.formList[GameEngine.formCount] - 6 - 1, 58);
                                    }
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(14, GameEngine.formList[GameEngine.formCount], true);
                                    SoundRegistry.setCellFrame(14, GameEngine.formList[GameEngine.formCount] - 6, 138);
                                    break;
                                case 2:
                                case 14:
                                    if (GameEngine.formList[GameEngine.formCount] != 30) {
                                        GameEngine.playSound(-1, false);
                                        SoundRegistry.setCellSelected(14, GameEngine.formList[GameEngine.formCount], false);
                                        SoundRegistry.setCellFrame(14, GameEngine.formList[GameEngine.formCount] - 6, 58);
                                        GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                        SoundRegistry.setCellSelected(14, GameEngine.formList[GameEngine.formCount], true);
                                        if (GameEngine.formList[GameEngine.formCount] != 30) {
                                            SoundRegistry.setCellFrame(14, GameEngine.formList[GameEngine.formCount] - 6, 138);
                                        }
                                    }
                                    break;
                                case 18:
                                    GameEngine.pendingCommand = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16:
                            switch (GameEngine.formState) {
                                case 6: GameEngine.pendingCommand = 6; break;
                                case 7: GameEngine.pendingCommand = 7; break;
                                case 8: GameEngine.pendingCommand = 8; break;
                                case 9: GameEngine.pendingCommand = 9; break;
                                case 10: GameEngine.pendingCommand = 10; break;
                                case 11: GameEngine.pendingCommand = 11; break;
                                case 12: GameEngine.pendingCommand = 12; break;
                                case 13: GameEngine.pendingCommand = 13; break;
                                case 14: GameEngine.pendingCommand = 14; break;
                                case 15: GameEngine.pendingCommand = 15; break;
                                case 16: GameEngine.pendingCommand = 17; break;
                                case 17: GameEngine.pendingCommand = 3; break;
                                case 18: GameEngine.pendingCommand = 5; break;
                                case 19: GameEngine.pendingCommand = 4; break;
                                default: break;
                            }
                            break;
                        case 18:
                            switch (GameEngine.formState) {
                                case 3:
                                case 10:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                        GameEngine.redrawMenu = true;
                                    }
                                    SoundRegistry.setCellSelected(41, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(41, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 4:
                                case 12:
                                    if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                        GameEngine.redrawMenu = true;
                                    }
                                    SoundRegistry.setCellSelected(41, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(41, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 18:
                                    GameEngine.pendingCommand = 11;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 24:
                            if (isInBattle()) {
                                switch (GameEngine.formState) {
                                    case 3:
                                    case 12:
                                        if (GameEngine.formCount != 0) {
                                            GameEngine.playSound(-1, false);
                                        }
                                        SoundRegistry.setCellSelected(30, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                        SoundRegistry.setCellSelected(30, GameEngine.formList[GameEngine.formCount], true);
                                        break;
                                    case 4:
                                    case 10:
                                        if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                            GameEngine.playSound(-1, false);
                                        }
                                        SoundRegistry.setCellSelected(30, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                        SoundRegistry.setCellSelected(30, GameEngine.formList[GameEngine.formCount], true);
                                        break;
                                    case 18:
                                        GameEngine.pendingCommand = 7;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 31:
                            if (isInBattle()) {
                                switch (GameEngine.formState) {
                                    case 3:
                                    case 12:
                                        GameEngine.playSound(-1, false);
                                        SoundRegistry.setCellSelected(61, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                        SoundRegistry.setCellSelected(61, GameEngine.formList[GameEngine.formCount], true);
                                        break;
                                    case 4:
                                    case 10:
                                        GameEngine.playSound(-1, false);
                                        SoundRegistry.setCellSelected(61, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                        SoundRegistry.setCellSelected(61, GameEngine.formList[GameEngine.formCount], true);
                                        break;
                                    case 18:
                                        GameEngine.pendingCommand = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 32:
                            if (!isInBattle()) {
                                if (GameEngine.formState == 18) {
                                    if (GameEngine.npcDone && GameEngine.lastTickCount == 38 && GameEngine.borderScroll == 11) {
                                        GameEngine.pendingCommand = 11;
                                    } else {
                                        GameEngine.pendingCommand = -1;
                                    }
                                }
                            } else {
                                switch (GameEngine.formState) {
                                    case 3:
                                    case 12:
                                        if (GameEngine.formCount != 0) {
                                            GameEngine.playSound(-1, false);
                                            GameEngine.redrawMenu = true;
                                        }
                                        SoundRegistry.setCellSelected(38, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                        SoundRegistry.setCellSelected(38, GameEngine.formList[GameEngine.formCount], true);
                                        break;
                                    case 4:
                                    case 10:
                                        if (GameEngine.formCount != (byte) GameEngine.formList.length - 1) {
                                            GameEngine.playSound(-1, false);
                                            GameEngine.redrawMenu = true;
                                        }
                                        SoundRegistry.setCellSelected(38, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                        SoundRegistry.setCellSelected(38, GameEngine.formList[GameEngine.formCount], true);
                                        break;
                                    case 18:
                                        GameEngine.pendingCommand = 11;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 33:
                            if (GameEngine.formState == 18) {
                                GameEngine.pendingCommand = 38;
                            }
                            break;
                        case 37:
                            if (GameEngine.formState == 18) {
                                GameEngine.pendingCommand = 3;
                            }
                            break;
                        case 39:
                            if (GameEngine.formCount == -1) {
                                GameEngine.formCount = 0;
                                GameEngine.setScreenMode(0, true, 0);
                            }
                            if (GameEngine.restoreChoice) {
                                GameEngine.formCount = GameEngine.savedChoice;
                                GameEngine.restoreChoice = false;
                            }
                            GameEngine.redrawMenu = true;
                            if (GameEngine.dialogState == 0) {
                                switch (GameEngine.formState) {
                                    case 3:
                                    case 12:
                                        GameEngine.animLengths[59][19] &= ~0x80;
                                        GameEngine.animLengths[59][22] &= ~0x80;
                                        GameEngine.animLengths[59][25] &= ~0x80;
                                        GameEngine.refreshTop = true;
                                        GameEngine.playSound(-1, false);
                                        SoundRegistry.setCellSelected(59, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.setScreenMode(GameEngine.formCount, false, 0);
                                        GameEngine.setScreenMode(GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, true), true, 2);
                                        SoundRegistry.setCellSelected(59, GameEngine.formList[GameEngine.formCount], true);
                                        GameEngine.redrawMenu = true;
                                        break;
                                    case 4:
                                    case 10:
                                        GameEngine.animLengths[59][19] &= ~0x80;
                                        GameEngine.animLengths[59][22] &= ~0x80;
                                        GameEngine.animLengths[59][25] &= ~0x80;
                                        GameEngine.refreshTop = true;
                                        GameEngine.playSound(-1, false);
                                        SoundRegistry.setCellSelected(59, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.setScreenMode(GameEngine.formCount, false, 0);
                                        GameEngine.setScreenMode(GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, true), true, 1);
                                        SoundRegistry.setCellSelected(59, GameEngine.formList[GameEngine.formCount], true);
                                        GameEngine.redrawMenu = true;
                                        break;
                                    case 17:
                                        GameEngine.redrawMenu = true;
                                        GameEngine.animLengths[59][19] &= ~0x80;
                                        GameEngine.animLengths[59][22] &= ~0x80;
                                        GameEngine.animLengths[59][25] &= ~0x80;
                                        GameEngine.refreshTop = true;
                                        GameEngine.playSound(-1, false);
                                        if (GameEngine.formList[GameEngine.formCount] == 19) {
                                            GameEngine.pendingCommand = 29;
                                            GameEngine.creatureIndex = GameEngine.formCount;
                                        } else if (GameEngine.formList[GameEngine.formCount] == 22) {
                                            GameEngine.pendingCommand = 30;
                                            GameEngine.creatureIndex = GameEngine.formCount;
                                        } else {
                                            GameEngine.pendingCommand = 31;
                                            GameEngine.creatureIndex = GameEngine.formCount;
                                        }
                                        GameEngine.savedChoice = GameEngine.creatureIndex;
                                        GameEngine.restoreChoice = true;
                                        break;
                                    case 18:
                                        GameEngine.pendingCommand = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 40:
                            if (GameEngine.creatureShow && GameEngine.formState != 18) {
                                break;
                            }
                            SoundRegistry.setActive(71, 1 + GameEngine.formTimer, false);
                            if (GameEngine.resetTownTargets) {
                                GameEngine.formList = new int[]{6, 8, 10, 12, 14};
                                GameEngine.resetTownTargets = false;
                            }
                            switch (GameEngine.formState) {
                                case 3:
                                case 12: {
                                    if (0 != GameEngine.formList[GameEngine.formTimer] && GameEngine.formTimer != 0) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    int previous = GameEngine.formList[GameEngine.formTimer];
                                    SoundRegistry.setCellSelected(71, GameEngine.formList[GameEngine.formTimer], false);
                                    GameEngine.formTimer = PetRegistry.forwardResolve(GameEngine.formTimer, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(71, GameEngine.formList[GameEngine.formTimer], true);
                                    if (previous != GameEngine.formList[GameEngine.formTimer]) {
                                        GameEngine.pendingCommand = GameEngine.formList[GameEngine.formTimer];
                                    }
                                    break;
                                }
                                case 4:
                                case 10: {
                                    if (0 != GameEngine.formList[GameEngine.formTimer] && GameEngine.formTimer != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    int previous = GameEngine.formList[GameEngine.formTimer];
                                    SoundRegistry.setCellSelected(71, GameEngine.formList[GameEngine.formTimer], false);
                                    GameEngine.formTimer = PetRegistry.forwardResolve(GameEngine.formTimer, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(71, GameEngine.formList[GameEngine.formTimer], true);
                                    if (previous != GameEngine.formList[GameEngine.formTimer]) {
                                        GameEngine.pendingCommand = GameEngine.formList[GameEngine.formTimer];
                                    }
                                    break;
                                }
                                case 18:
                                    if (!isInBattle()) {
                                        break layers;
                                    }
                                    GameEngine.pendingCommand = 0;
                                    GameEngine.creatureShow = false;
                                    GameEngine.applyKeyState(47, true, true);
                                    break;
                                default:
                                    break;
                            }
                            SoundRegistry.setCellFlag(71, 17, GameEngine.creatureShow);
                            break;
                        case 41:
                            PetRegistry.updateTurnState();
                            break;
                        case 42:
                            PetRegistry.updateTurnState();
                            break;
                        case 43:
                            PetRegistry.updateMovement();
                            break;
                        case 44:
                            PetRegistry.updateMovement();
                            break;
                        case 45:
                            PetRegistry.updateMovement();
                            break;
                        case 48:
                            switch (GameEngine.formState) {
                                case 1:
                                case 8:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                        if (GameEngine.formCount == GameEngine.storeTab && GameEngine.storeTab == 2) {
                                            GameEngine.keyTimers[48] = 3;
                                            SoundRegistry.setActive(5, 10, false);
                                            GameEngine.storeTabTimer = 5;
                                            GameEngine.storeTab = 1;
                                        }
                                        SoundRegistry.setCellSelected(5, GameEngine.formList[GameEngine.formCount], false);
                                        GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                        SoundRegistry.setCellSelected(5, GameEngine.formList[GameEngine.formCount], true);
                                    }
                                    break;
                                case 2:
                                case 14:
                                    if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(5, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(5, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 49:
                            switch (GameEngine.formState) {
                                case 1:
                                case 8:
                                    if (GameEngine.formCount != 0) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(6, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), false, false);
                                    SoundRegistry.setCellSelected(6, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                case 2:
                                case 14:
                                    if (GameEngine.formCount != GameEngine.formList.length - 1) {
                                        GameEngine.playSound(-1, false);
                                    }
                                    SoundRegistry.setCellSelected(6, GameEngine.formList[GameEngine.formCount], false);
                                    GameEngine.formCount = PetRegistry.forwardResolve(GameEngine.formCount, 0, (byte) (GameEngine.formList.length - 1), true, false);
                                    SoundRegistry.setCellSelected(6, GameEngine.formList[GameEngine.formCount], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (GameEngine.keysDown[id] && id != 4 && GameEngine.musicOffset <= 0) {
                if (!isInBattle() && id == 38) {
                    continue;
                }
                int layer = id;
                int command;
                if (!GameEngine.startRequested) {
                    if (layer == 47) {
                        if (!GameEngine.seasonFlag) {
                            if (GameEngine.formState == 18) {
                                command = !isInBattle() && GameEngine.npcDone && GameEngine.lastTickCount != 3 && GameEngine.borderScroll != 0
                                        || GameEngine.musicOffset > 0 ? -1
                                        : !GameEngine.puzzleNeedsRedraw && !GameEngine.keysDown[49]
                                        && (!GameEngine.keysDown[48] || GameEngine.keysDown[20] && GameEngine.keysDown[19] && GameEngine.keysDown[17])
                                        ? -1 : 0;
                            } else if (GameEngine.formState != 19) {
                                if (!GameEngine.seasonFlag && !GameEngine.keysDown[49] && !GameEngine.keysDown[48]) {
                                    if (!isInBattle()) {
                                        command = -1;
                                    } else if (GameEngine.keysDown[47]) {
                                        // Pointer over the page arrows
                                        if (GameEngine.cursorPosX >= GameEngine.nextArrowRect[0] && GameEngine.cursorPosX <= GameEngine.nextArrowRect[2]
                                                && GameEngine.cursorPosY >= GameEngine.nextArrowRect[1] && GameEngine.cursorPosY <= GameEngine.nextArrowRect[3]) {
                                            command = 9;
                                        } else if (GameEngine.cursorPosX >= GameEngine.prevArrowRect[0] && GameEngine.cursorPosX <= GameEngine.prevArrowRect[2]
                                                && GameEngine.cursorPosY >= GameEngine.prevArrowRect[1] && GameEngine.cursorPosY <= GameEngine.prevArrowRect[3]) {
                                            command = 10;
                                        } else {
                                            command = -1;
                                        }
                                    } else {
                                        command = -1;
                                    }
                                } else {
                                    command = -1;
                                }
                            } else if (isInBattle()) {
                                command = !GameEngine.puzzleNeedsRedraw && !GameEngine.keysDown[49] && !GameEngine.keysDown[48] || GameEngine.frameSpeed != 0 ? -1 : 1;
                            } else {
                                command = -1;
                            }
                        } else {
                            command = -1;
                        }
                    } else if (layer == 40) {
                        if (!isInBattle() && GameEngine.npcDone && GameEngine.townVisits == 1) {
                            GameEngine.townVisits++;
                            GameEngine.creatureShow = true;
                            GameEngine.playSound(-1, false);
                            command = 8;
                        } else if (GameEngine.townVisits != 1 && !isInBattle() && GameEngine.npcDone
                                && (GameEngine.formState == 11 || GameEngine.formState == 5)) {
                            if (++GameEngine.townVisits == 2) {
                                command = 8;
                            } else {
                                GameEngine.creatureShow = true;
                                command = -1;
                            }
                        } else if (!GameEngine.creatureShow) {
                            GameEngine.formIndex = -1;
                            if (isInBattle() && (GameEngine.formState == 11 || GameEngine.formState == 5 || GameEngine.formState == 2 || GameEngine.formState == 14)) {
                                if (isInBattle()) {
                                    GameEngine.creatureShow = true;
                                }
                                SoundRegistry.setActive(71, 1 + GameEngine.formTimer, true);
                                GameEngine.playSound(-1, false);
                            }
                            int pending = GameEngine.pendingCommand;
                            GameEngine.pendingCommand = -1;
                            command = pending;
                        } else {
                            command = -1;
                        }
                    } else if (layer == 11 && (GameEngine.formState == 11 || GameEngine.formState == 5)) {
                        command = 3;
                    } else if (GameEngine.formState == 18 && SoundRegistry.isCellActive(4, 7) && GameEngine.mapWidth <= 0 && layer != 21) {
                        command = isInBattle() ? 7 : -1;
                    } else if (layer == 28 && !GameEngine.keysDown[48]) {
                        command = 0;
                    } else if (GameEngine.busyCount > 0 && GameEngine.cursorY == 2 && (GameEngine.formState == 11 || GameEngine.formState == 5)
                            && !GameEngine.keysDown[23] && GameEngine.keysDown[48]) {
                        GameEngine.playSound(6, false);
                        SoundRegistry.enterState(0);
                        command = -1;
                    } else if (GameEngine.formState != 11 && GameEngine.formState != 5 || layer == 16 || layer == 2 || layer == 46) {
                        if (GameEngine.formState == 18 || GameEngine.formState == 19 || GameEngine.formState == 16 || GameEngine.formState == 17
                                || GameEngine.formState == 6 || GameEngine.formState == 7 || GameEngine.formState == 8 || GameEngine.formState == 9
                                || GameEngine.formState == 10 || GameEngine.formState == 11 || GameEngine.formState == 12 || GameEngine.formState == 13
                                || GameEngine.formState == 14 || GameEngine.formState == 15) {
                            int pending = GameEngine.pendingCommand;
                            GameEngine.pendingCommand = -1;
                            command = pending;
                        } else {
                            command = -1;
                        }
                    } else if (!isInBattle()) {
                        if ((GameEngine.npcDone || GameEngine.keysDown[23] || GameEngine.keysDown[26])
                                && (!GameEngine.keysDown[32] || GameEngine.borderScroll != 11)) {
                            command = GameEngine.formList[GameEngine.formCount];
                        } else {
                            command = -1;
                        }
                    } else if (layer != 38) {
                        command = GameEngine.formList[GameEngine.formCount];
                    } else {
                        command = -1;
                    }
                } else {
                    command = -1;
                }
                if (command >= 0) {
                    sendCommand(GameEngine.KEY_CODES[id], command);
                    // A command that opens the game's menu (enterState) ends handling at once,
                    // keeping the menu's cursor and skipping the layer 38 event.
                    if (GameEngine.startRequested) {
                        return;
                    }
                    if (!GameEngine.keysDown[39] && !GameEngine.keysDown[37] && !GameEngine.keysDown[32]
                            && !GameEngine.keepSelection && !GameEngine.keysDown[11]) {
                        GameEngine.formCount = 0;
                    }
                    break;
                }
            }
            if (GameEngine.keysDown[id] && (GameEngine.levelRows[id] & 2) != 0) {
                stopped = true;
                break;
            }
        }
        if (GameEngine.keysDown[38] && (!stopped || id >= 38)) {
            GameEngine.handleScreenEvent(GameEngine.KEY_CODES[38], 5, -1);
        }
    }

    static void updateUnitButtons() {
        if (isInBattle()) {
            SoundRegistry.setCellText(3, 4, "" + GameEngine.activeUnitCount);
            SoundRegistry.setCellFlag(3, 7, false);
            SoundRegistry.setActive(3, 3, false);
            SoundRegistry.setActive(3, 2, false);
            for (int i = 0; i < GameEngine.activeUnitCount; i++) {
                if (GameEngine.unitStates[GameEngine.activeUnits[i]][9] == 1) {
                    SoundRegistry.setCellFlag(3, 7, false);
                    if (GameEngine.frameSpeed == 0) {
                        SoundRegistry.setActive(3, 3, true);
                    }
                    SoundRegistry.setActive(3, 2, false);
                    break;
                }
            }
            if (GameEngine.activeUnitCount <= 0) {
                SoundRegistry.setActive(3, 3, false);
            }
            return;
        }
        SoundRegistry.setCellFlag(3, 7, false);
        SoundRegistry.setActive(3, 3, false);
        SoundRegistry.setActive(3, 2, false);
    }

    static void setHighlightTarget(int layer, int item) {
        GameEngine.cameraX = layer;
        GameEngine.cameraY = item;
        if (layer != -1 && item != -1) {
            SoundRegistry.setCellEnabledOn(GameEngine.cameraX, GameEngine.cameraY, true);
        }
    }

    static void selectTownTab(int tab) {
        GameEngine.listMode = tab;
        resetTimers();
        GameEngine.applyKeyStateDetailed(GameEngine.townTabLayers[tab], true, false, 0);
        if (!isInBattle()) {
            if (GameEngine.keysDown[42]) {
                SoundRegistry.setCellSelected(71, 6, true);
                SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
            } else if (GameEngine.keysDown[41]) {
                PetRegistry.showPending();
                SoundRegistry.setActive(71, 1 + GameEngine.listMode - 1, false);
                SoundRegistry.setCellSelected(71, 8, true);
                SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
            }
        }
        SoundRegistry.setActive(71, 16, tab != 1);
    }
}
