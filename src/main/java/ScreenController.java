public final class ScreenController {

    /**
     * The page queue holds 5 pages of 6 ints: [0] action kind, [1] its argument, [2] item id and
     * [5] layer index. Arrays are created once and only cleared after that.
     */
    static void resetState() {
        if (GameData.pageQueue == null) {
            GameData.pageQueue = new int[5][6];
        }
        if (GameData.pageTitles == null) {
            GameData.pageTitles = new String[5];
        }
        if (GameData.pageTexts == null) {
            GameData.pageTexts = new String[5];
        }
        GameData.currentPageTitle = null;
        GameData.queuedPages = 0;
        GameData.pageTimer = 0;
    }

    /**
     * Turns every layer off through setFlag. The argument is not used.
     */
    static void clearAllFlags(boolean allowedOverride) {
        for (int i = 0; i < GameData.layerCount; i++) {
            setFlag(i, false);
        }
    }

    /**
     * Keeps the previous state in wasActive before writing the new one.
     */
    static void setFlag(int id, boolean pressed) {
        GameData.wasActive[id] = GameData.active[id];
        GameData.active[id] = pressed;
    }

    static void resetEvents() {
        GameData.setLayer(47, false, false, 0);
        GameData.setLayer(48, false, false, 0);
    }

    /**
     * Carries out a queued mode change. The old mode is cleaned up first, then the new one
     * entered. nextMode 0 means no change, and it is cleared on every call.
     */
    static void applyPendingInput() {

        if (GameData.nextMode != 0) {
            int nowPending = GameData.nextMode;
            GameData.previousMode = GameData.mode;
            GameData.mode = nowPending;
            switch (GameData.previousMode) {
                case 1:
                    GameData.setLayer(46, false, false, 0);
                    break;

                case 2:
                    PetManager.exitMode();
                    break;
            }

            switch (GameData.mode) {
                case 1:
                    if (GameData.previousMode == 2) {
                        // A negative slot is moved to 0 before the record lookup.
                        if (GameData.slotIndex < 0) {
                            GameData.slotIndex = 0;
                        }
                        PetRecord record = PetManager.getRecord(GameData.pageIndex, GameData.slotIndex, 0);
                        // Nothing is reset when the slot record has no child.
                        if (record != null && record.children != null && record.children.length >= 1) {
                            PetRecord pet = PetManager.getRecord(GameData.pageIndex, GameData.slotIndex, 0).children[0];
                            GameData.characters[pet.values[2]].setState( 3 );
                            GameData.characters[pet.values[2]].attributes[41] = 0;
                            pet.values[5] = 0;

                            // The saved page position is restored only once per save.
                            if( GameData.restorePending ) {
                                GameData.pageIndex = GameData.savedPageIndex;
                                GameData.atEnd = GameData.savedAtEnd;
                                GameData.scrollX = GameData.savedScrollX;
                                GameData.restorePending = false;
                            }
                        }
                    }

                    GameData.dirtyFlags[0] = true;
                    break;

                case 2:
                    GameData.dirtyFlags[0] = true;
                    GameData.enterShop(GameData.shopCategory, GameData.shopMode);
                    Screens.unloadAssets();
                    break;
            }
        }
        GameData.nextMode = 0;
    }

    public static void resetLevel() {
        GameData.effectCount = 0;
        GameData.selectedSlot = -1;
        GameData.menuScroller.reset();
    }

    static void clearSelection() {
        GameData.hoverIndex = -1;

        // An active notice is closed by showing notice 22 with empty text.
        if (GameData.noticeCount > 0 && GameData.noticeTimer > 0) {
            GameData.noticeTimer = 0;
            GameData.showNotice(22, "", -1, null);
        }
    }

    static void resetTimers() {
        GameData.setLayer(42, false, false, 0);
        GameData.setLayer(41, false, false, 0);
        GameData.setLayer(44, false, false, 0);
        GameData.setLayer(43, false, false, 0);
        GameData.setLayer(45, false, false, 0);

        // Ends any pending page restore so applyPendingInput does not apply it later.
        if ( GameData.restorePending ) {
            GameData.restorePending = false;
        }
    }

    /**
     * Moves queued units into active slots while any are pending and fewer than three are active.
     * pendingUnitCount must equal the number of pendingUnits entries that are not -1. The loop
     * only ends by using them up or by filling three slots.
     */
    static void processQueue() {
        while (GameData.pendingUnitCount > 0 && GameData.activeUnitCount < 3) {
            // Find the first queued unit
            int slot = -1;
            for (int s = 0; s < GameData.pendingUnits.length; s++) {
                if (GameData.pendingUnits[s] != -1) {
                    slot = GameData.pendingUnits[s];
                    break;
                }
            }

            if (slot >= 0) {
                // The sound plays once for every unit activated.
                GameData.playSound(16, false);

                // Remove the found entry from the queue
                for (int i = 0; i < GameData.pendingUnits.length; i++) {
                    // Finds the position of the value found above, so that this entry, and not a
                    // later copy, is cleared.
                    if (GameData.pendingUnits[i] == -1 || GameData.pendingUnits[i] != slot) {
                        continue;
                    }
                    int queued = GameData.pendingUnits[i];
                    activateUnit(queued);
                    GameData.pendingUnits[i] = -1;
                    GameData.pendingUnitCount--;
                    break;
                }

                // Runs after every activation so the unit list and buttons show the new count.
                refreshUnits();
                updateUnitButtons();
            }
        }
    }

    /**
     * Runs every active unit's beat scripts for one frame. Beat 0 is the entrance, and the last
     * beat is the retreat that runs once [8] is 1. The beats between run in parallel. A beat state
     * holds [1] finished, [2] pc, [4] skip mode and [8] retreat started.
     */
    static final void updateUnits() {
        // Drive all active units
        for (int u = 0; u < GameData.activeUnitCount; u++) {
            int unit = GameData.activeUnits[u];
            // With three beats, last is 2, the same beat that activateUnit reopens and
            // restoreUnits saves.
            int last = GameData.beatStates[unit].length - 1;

            // Beat 0's [1] stays 0 until its script has run out. activateUnit sets it to 0.
            if (GameData.beatStates[unit][0][1] == 0) {
                // Unit is still entering
                boolean go = true;

                while (go) {
                    int pc;
                    // pc at or past the script length means the script is finished. Scripts are
                    // arrays of instructions indexed by pc.
                    if ((pc = GameData.beatStates[unit][0][2]) >= GameData.beatScripts[unit][0].length) {
                        // Entrance script finished
                        GameData.beatStates[unit][0][1] = 1;

                        // Reset all beats to idle
                        for (int b = 1; b < GameData.beatStates[unit].length - 1; b++) {
                            // activateUnit marked these beats finished so triggerEvents would not
                            // feed them during the entrance. Reopening them here starts them.
                            GameData.beatStates[unit][b][1] = 0;
                        }

                        refreshUnits();
                        // u-- together with the loop's u++ runs this same unit again this frame,
                        // now in the active branch.
                        u--;
                        break;
                    }

                    // u is passed as the unit's position in activeUnits, which case 51 of
                    // executeOp uses to index unitTimers. [4] == 1 is passed as skip, so executeOp
                    // steps past each instruction without running it.
                    go = executeOp(unit, 0, pc, u, GameData.beatStates[unit][0][4] == 1);
                }
            } else {
                // Unit is active
                if (GameData.beatStates[unit][last][8] == 1) {
                    // In retreat
                    boolean advanced = true;
                    while (advanced) {
                        int pc;
                        if ((pc = GameData.beatStates[unit][last][2]) >= GameData.beatScripts[unit][last].length) {
                            GameData.beatStates[unit][last][1] = 1;

                            // [2] = 1 with [3] = 0 marks the unit as done. scanReadyUnits only
                            // queues units whose [2] and [3] are both 0, so a done unit is not
                            // queued again.
                            GameData.unitStates[unit][2] = 1;
                            GameData.unitStates[unit][3] = 0;

                            // Removes slot u by shifting the later active units down by one. This
                            // must happen before activeUnitCount is lowered below.
                            for (int i = u; i < GameData.activeUnitCount - 1; i++) {
                                GameData.activeUnits[i] = GameData.activeUnits[i + 1];
                            }

                            if (GameData.beatScripts[0] != null) {
                                GameData.beatScripts[0] = null;
                            }

                            GameData.activeUnitCount--;
                            // Opcode 20 releases units waiting on this unit. Their condition
                            // matches when its [2] equals this unit's [1].
                            scanReadyUnits(20, GameData.unitStates[unit][1]);

                            // A unit with [11] > 0 goes to returnQueue, which holds three entries,
                            // the number restoreUnits saves. evaluateCondition sets [11] to -1
                            // when a condition passes.
                            if (GameData.unitStates[unit][11] > 0) {
                                GameData.returnQueue[GameData.returnQueueSize] = unit;
                                GameData.returnQueueSize++;
                            } else {
                                updateUnitButtons();
                                // This is checked before finishedUnitCount is raised below, so
                                // unitCount - 1 means this unit is the last one. Example: with
                                // unitCount 4 and three units already finished, this return shows
                                // the message.
                                if (GameData.finishedUnitCount == GameData.unitCount - 1) {
                                    // Last return completes the battle
                                    GameData.showMessage(5, GameData.getText(308), -1);
                                }
                            }

                            // This count is also used by refreshUnits. restoreUnits reloads it
                            // from saved value 74.
                            GameData.finishedUnitCount++;
                            refreshUnits();
                            break;
                        }

                        advanced = executeOp(unit, last, pc, u, GameData.beatStates[unit][last][4] == 1);
                    }
                } else {

                    // Walk through all other beats
                    for (int b = 1; b < GameData.beatStates[unit].length - 1; b++) {

                        if (GameData.beatStates[unit][b][1] == 1) {
                            // Beat already finished
                        } else {
                            boolean running = true;
                            // [4] == 1 puts this beat in skip mode, so its instructions are passed
                            // over without effect.
                            boolean isFirstUnit = GameData.beatStates[unit][b][4] == 1;

                            while (running) {
                                int pc;
                                if ((pc = GameData.beatStates[unit][b][2]) >= GameData.beatScripts[unit][b].length) {
                                    // Parallel beat finished
                                    GameData.beatStates[unit][b][1] = 1;
                                    // unitStates[unit][4] counts the parallel beats still running.
                                    // restoreUnits reloads it.
                                    GameData.unitStates[unit][4]--;

                                    boolean allDone = true;
                                    // Only the middle beats are checked, not beat 0 or the last
                                    // beat.
                                    for (int i = 1; i < GameData.beatStates[unit].length - 1; i++) {
                                        if (GameData.beatStates[unit][i][1] == 0) {
                                            allDone = false;
                                            break;
                                        }
                                    }

                                    if (allDone) {
                                        // Marks the last beat as in retreat. The next update of
                                        // this unit then runs its retreat script.
                                        GameData.beatStates[unit][GameData.beatStates[unit].length - 1][8] = 1;
                                    }

                                    refreshUnits();
                                    // Makes the outer loop run this unit again. The loop over b
                                    // still continues after this break.
                                    u--;
                                    break;
                                }

                                running = executeOp(unit, b, pc, u, isFirstUnit);
                            }
                        }
                    }
                }
            }
        }

        // Tick status timers
        for (int u = 0; u < GameData.activeUnitCount; u++) {
            int unit = GameData.activeUnits[u];

            // unitTimers is indexed by the position u, not the unit id, matching how case 51 of
            // executeOp fills it.
            if (GameData.unitTimers[u] > 0) {
                GameData.unitTimers[u] -= GameData.frameDelta;
                if (GameData.unitTimers[u] <= 0) {
                    // Fires once, on the frame the timer reaches zero or below. Code 1 matches
                    // opcode 104 waiting on this unit.
                    triggerEvents(1, unit, -1, -1);
                }
            }
        }
    }

    /**
     * Pops queued pages whose layer has been closed. advancePage shows the next page, which
     * rewrites pageQueue[0][5], so each pass tests the new head.
     */
    static void tickRecovery() {
        // Drop queued pages whose layer is no longer active
        while (GameData.queuedPages > 0) {
            // [5] is the layer index that showPage stored for the page now shown.
            int itemId = GameData.pageQueue[0][5];
            if (false == GameData.active[itemId]) {
                advancePage();
            } else {
                // Layer still shown, keep the page timer running
                GameData.pageTimer += GameData.frameDelta;
                // The timer wraps at 16 bits. Example: 65530 + 10 gives 4.
                GameData.pageTimer &= 0xffff;
                break;
            }
        }
    }

    /**
     * Maps an opcode or event id to a category number. Ids not listed return 0, like 53, 58, 126
     * and 127.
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
     * Sets up a menu screen from its layout. Layout entry 0 holds the frame: [2] and [3] position,
     * [5] and [6] offsets, [7] and [8] size, [9] margin and [11] wrapping. The layout must contain
     * at least one type 6 object, or the index lookups below get -1.
     */
    public static void startStage(int type, int x, int y, int width, int height, int tx, int ty, int ox, int oy, int tw) {
        GameData.menuX = x;
        GameData.menuY = y;

        GameData.menuOffsetX = ox;
        GameData.menuWidth = width;
        GameData.menuHeight = height;
        GameData.menuTextX = tx;
        GameData.menuTextY = ty;
        GameData.menuOffsetY = oy;
        GameData.menuTextWidth = tw;

        int m = FormWidgets.getObjectType(type, 0);
        GameData.menuScroller.enabled = false;

        // Object type 8 is a menu, type 6 starts a menu item
        switch (m) {
            case 8:
                resetLevel();
                // menuScreen must be set before findPageIndex, which reads it.
                GameData.menuScreen = type;
                GameData.menuBounds[0] = GameData.layouts[type][0][2] + (GameData.layouts[type][0][5]);
                GameData.menuBounds[1] = GameData.layouts[type][0][3] + (GameData.layouts[type][0][6]);
                GameData.menuBounds[2] = GameData.layouts[type][0][7];
                GameData.menuBounds[3] = GameData.layouts[type][0][8];
                GameData.firstMenuItem = -1;

                for (int i = 1; i < GameData.layouts[type].length; i++) {
                    if (FormWidgets.getObjectType(type, i) == 6) {
                        GameData.firstMenuItem = i;
                        break;
                    }
                }

                // p counts the type 6 objects, which are the menu items.
                int p = 0;
                for (int i = GameData.firstMenuItem; i < GameData.layouts[type].length; i++) {
                    if (FormWidgets.getObjectType(type, i) == 6) {
                        p++;
                    }
                }

                FormWidgets.getObjectRect(GameData.menuItemRect, GameData.menuScreen, GameData.firstMenuItem);
                // rect[3] - rect[1] + 1 gives an inclusive height. Example: 20 to 59 gives 40.
                int sw = GameData.menuItemRect[3] - GameData.menuItemRect[1] + 1;
                int sm = GameData.layouts[type][0][9];
                int fp = 1;
                if (p > 1) {
                    int lastIndex = findPageIndex(p - 1);

                    int slast = GameData.layouts[type][lastIndex][2];
                    int findex = findPageIndex(0);
                    int first = GameData.layouts[type][findex][2];

                    int range = slast - first;
                    // Item spacing is the x distance from the first item to the last, divided by
                    // the number of gaps. Example: items at x 10 and 70 with p = 4 gives 60 / 3 =
                    // 20. With one item it stays 1.
                    fp = range / (p - 1);
                }

                int lm = sm + sw;

                GameData.menuScroller.reset();
                GameData.menuScroller.setItemCount(p);
                GameData.menuScroller.setViewSize(sw);
                GameData.menuScroller.setItemSpacing(fp);
                GameData.menuScroller.setContentSize(lm);

                int firstfix = findPageIndex(0);
                int fx = GameData.layouts[type][firstfix][2];
                int fy = GameData.layouts[type][firstfix][3];

                GameData.menuCursorX = GameData.menuItemRect[0] + fx;
                GameData.menuCursorY = GameData.menuItemRect[1] + fy;
                GameData.menuScroller.setWrapping(0 != GameData.layouts[type][0][11]);

                // Counts the objects after the first item up to and including the next item.
                // Example: items at 3 and 7 give 4. Without a second item it counts to the end of
                // the layout.
                GameData.menuItemPartCount = 0;
                for (int j = GameData.firstMenuItem + 1; j < GameData.layouts[type].length; j++) {
                    GameData.menuItemPartCount++;
                    if (FormWidgets.getObjectType(type, j) == 6) {
                        break;
                    }
                }
                break;
        }
    }

    static void resetBattle() {
        Screens.unloadAssets();
        // Only a request to the JVM, made after the assets are released.
        System.gc();

        GameData.refreshRequested = true;
        GameData.fullRedraw = true;
        GameData.frozen = false;
    }

    /**
     * Adds an entry at the end. The list holds 20 entries, and further calls are ignored.
     */
    public static void addEffect(int itemId, int value, boolean removable) {
        int count = GameData.effectCount;
        if (GameData.effectCount < 20) {
            GameData.effectCount++;
            GameData.menuScroller.setEntryCount(GameData.effectCount);

            GameData.slotSelected[count] = false;
            GameData.effectItems[count] = itemId;
            GameData.effectValues[count] = value;
            GameData.effectVisible[count] = true;
            GameData.effectTimers[count] = 0;
            GameData.effectDone[count] = false;
        }
    }

    /**
     * Town screen events. Action 0 opens it, 1 closes it, 2 and 4 clear the popup, and 5 picks a
     * tab by target 6, 8, 10, 12 or 14.
     */
    public static void onMenuEvent(int action, int value) {
        if (action == 0) {
            Screens.loadTown();
            Screens.initTownLayout();
            FormWidgets.resetWidgets();
            resetEvents();

            GameData.townCursor = 0;
            GameData.townScroll = 0;

            if (isInBattle()) {
                GameData.townMenuOpen = false;
                FormWidgets.setFocus(71, 6, true);
                FormWidgets.setVisible(71, 0, true);
                FormWidgets.setHighlighted(71, 17, true);
            } else {
                FormWidgets.setVisible(71, 0, false);
                FormWidgets.setHighlighted(71, 17, false);

                // The menu starts closed only on the first town visit.
                if (GameData.townVisits != 1) {
                    GameData.townMenuOpen = true;
                } else {
                    GameData.townMenuOpen = false;
                }
            }

            // The tab request is used once, and tab 0 is the default.
            selectTownTab(GameData.pendingTownTab);
            GameData.pendingTownTab = 0;
        }

        if (action == 1) {
            Screens.unloadTown();
            Screens.closePages();

            GameData.slotCursor = 0;
            FormWidgets.clearForms();

            if (GameData.gameMode == 0) {
                showMainMenu();
            }
            GameData.redrawFlags[0] = true;

            GameData.dragX = -1;
            GameData.dragY = -1;
        }

        if (action == 2 && GameData.popupPending) {
            FormWidgets.setVisible(71, 0, false);
            GameData.popupPending = false;
        }

        if (action == 4 && GameData.popupPending) {
            GameData.popupPending = false;
        }

        if (action == 5 ) {
            switch (value) {
                case 0:
                    GameData.playSound(7, false);
                    closeAll();
                    Screens.unloadAssets();
                    break;
                case 6:
                    if (!GameData.townMenuOpen) {
                        GameData.playSound(-1, false);
                    }
                    selectTownTab(0);
                    break;
                case 8:
                    if (!GameData.townMenuOpen) {
                        GameData.playSound(-1, false);
                    }
                    selectTownTab(1);
                    break;
                case 10:
                    if (!GameData.townMenuOpen) {
                        GameData.playSound(-1, false);
                    }
                    selectTownTab(2);
                    break;
                case 12:
                    if (!GameData.townMenuOpen) {
                        GameData.playSound(-1, false);
                    }
                    selectTownTab(3);
                    break;
                case 14:
                    if (!GameData.townMenuOpen) {
                        GameData.playSound(-1, false);
                    }
                    selectTownTab(4);
                    break;
            }
        }
    }

    /**
     * Handles phase changes of the pause menu and confirm page. from 0 opens, 1 closes, 5 picks a
     * choice in to, and 6 sets the title. For from 0, indexOfId(currentLayerId) must find the
     * layer.
     */
    public static void onPhaseChange(int from, int to) {
        int choice;

        if (from == 0) {
            // Pause menu open
            setLocked(indexOfId(GameData.currentLayerId), true);

            if (GameData.active[16]) {
                PetManager.hideMenu();
            }

            if (GameData.active[37]) {
                FormWidgets.setVisible(60, 3, false);
            } else if (GameData.active[32]) {
                FormWidgets.setVisible(38, 11, false);
            } else if (GameData.gameMode != 0) {
                FormWidgets.setVisible(4, 7, false);
            }

            if (GameData.active[11]) {
                FormWidgets.setVisible(17, 4, false);
            }

            if (GameData.active[12]) {
                FormWidgets.setVisible(78, 4, false);
            }

            // Modes 2, 3 and 5 always fill the bottom 40 px strip. Other modes fill it only while
            // layer 32 is active.
            if (GameData.gameMode != 5 && GameData.gameMode != 3 && GameData.gameMode != 2) {
                if ( GameData.active[32]) {
                    GameData.graphics.setColor( 0x86a3d1 );
                    GameData.fillRect( GameData.graphics, 0, GameData.screenHeight - 40, GameData.screenWidth, 40 );
                }
            } else {
                GameData.graphics.setColor( 0xf9cb86 );
                GameData.fillRect( GameData.graphics, 0, GameData.screenHeight - 40, GameData.screenWidth, 40 );
            }
        }

        if (from == 5 ) {
            choice = to;

            if (to == 3 ) {
                GameData.playSound( 7, false );
            } else if (choice == 2 ) {
                if (GameData.pageQueue[0][2] == 38 || GameData.pageQueue[0][2] == 39 || GameData.pageQueue[0][2] == 40) {
                    GameData.playSound( -1, false );
                } else if (GameData.pageQueue[0][2] == 38 || GameData.pageQueue[0][2] == 39) {
                    GameData.playSound( -1, false );
                } else if (GameData.pageQueue[0][2] != 22) {
                    GameData.playSound(6, false);
                }
            }

            // Choice 2 accepts and 3 declines, as passed to confirmPage.
            switch (choice) {
                case 2:
                case 3:
                    deselectById(GameData.currentLayerId);

                    if (GameData.active[32] && choice == 3) {
                        GameData.redrawMenu = true;
                        GameData.confirmState = 1;
                    }

                    if (GameData.gameMode != 0) {
                        FormWidgets.setVisible(4, 7, true);
                    }

                    GameData.closeDialog();

                    GameData.lastKey = -1;
                    GameData.pendingKey = -1;

                    // A negative item id means the page has no confirm action.
                    if (GameData.pageQueue[0][2] >= 0) {
                        confirmPage(choice == 2);
                    }
                    advancePage();
                    break;
            }
        }

        if (from == 6) {
            FormWidgets.setText(9, 1, GameData.currentPageTitle);
            GameData.layerStates[3] = 0;
        }

        if (from == 1) {
            // Pause menu close
            GameData.switchLayer(3, false, false);
            setLocked(3, false);

            if (GameData.active[37]) {
                FormWidgets.setVisible(60, 3, true);
            } else if (GameData.active[39]) {
                FormWidgets.setVisible(60, 3, true);
                if (!GameData.keepSelection) {
                    GameData.selectOption(GameData.cursor, false, 0);
                } else {
                    GameData.selectOption(GameData.cursor, true, 0);
                }
                // The cursor is moved back to where it was before the menu opened.
                GameData.cursor = GameData.previousCursor;
                GameData.previousCursor = -1;
                GameData.selectOption(GameData.cursor, true, 0);
            } else if (GameData.active[32]) {
                FormWidgets.setVisible(38, 11, true);
                FormWidgets.setFocus(38, GameData.cursorTargets[GameData.cursor], true);
            } else if (GameData.active[16]) {
                FormWidgets.setVisible(19, 5, true);
                FormWidgets.setVisible(19, 4, true);
            }

            if (GameData.active[11]) {
                FormWidgets.setVisible(17, 4, true);
            }

            if (GameData.active[12]) {
                FormWidgets.setVisible(78, 4, true);
            }

            if (GameData.active[16] && !GameData.active[8] && !GameData.active[12]) {
                PetManager.showMenu();
            }

            if (GameData.active[18]) {
                GameData.setLayer(16, false, false, 0);
            }
        }
    }

    /**
     * Creates the per-layer arrays once, sized by layerCount, and clears them on every call. A
     * later change to layerCount does not resize them. Offset [2] is not cleared.
     */
    static void initArrays() {
        if (GameData.active == null) {
            GameData.active = new boolean[GameData.layerCount];
        }

        if (GameData.wasActive == null) {
            GameData.wasActive = new boolean[GameData.layerCount];
        }

        if (GameData.layerFlags == null) {
            GameData.layerFlags = new int[GameData.layerCount];
        }

        if (GameData.layerStates == null) {
            GameData.layerStates = new int[GameData.layerCount];
        }

        if (GameData.layerShown == null) {
            GameData.layerShown = new boolean[GameData.layerCount];
        }

        if (GameData.layerOffsets == null) {
            GameData.layerOffsets = new int[GameData.layerCount][3];
        }

        if (GameData.layerRefCounts == null) {
            GameData.layerRefCounts = new int[GameData.layerCount];
        }

        for (int id = 0; id < GameData.layerCount; id++) {
            GameData.active[id] = false;
            GameData.wasActive[id] = false;
            GameData.layerFlags[id] = 0;
            GameData.layerRefCounts[id] = 0;
            GameData.layerStates[id] = 0;
            GameData.layerShown[id] = false;

            GameData.layerOffsets[id][0] = 0;
            GameData.layerOffsets[id][1] = 0;
        }

        clearAllFlags(false);
    }

    static void setAllFlags(boolean value) {
        for (int i = 0; i < GameData.layerCount; i++) {
            setFlagBit(i, value);
        }
    }

    /**
     * Tests the condition at the beat's current pc. A condition that passes moves pc on and sets
     * unitStates[itemId][11] to -1. Values worked out here go into beat state fields 6 and 9,
     * compared against field 5 or raw[2].
     */
    static boolean evaluateCondition(int itemId, int beatIndex) {
        boolean flag = false;

        int[] raw = GameData.beatScripts[itemId][beatIndex][GameData.beatStates[itemId][beatIndex][2]];
        // A nonzero raw[6] is an action, not a condition, so it never passes here.
        if (raw[6] != 0) {
            return false;
        }

        switch (raw[0]) { // opcode
            case -15: { // count matching grandchildren
                if (raw[1] > 0) {
                    int[] data = GameData.beatStates[itemId][beatIndex];
                    PetRecord root = PetManager.getCurrentRecord();
                    int count = 0;
                    // Every child with values[1] == 1 must have children[0]. Every counted entry
                    // child of type 5 with values[1] == 1 must also have children[0].
                    for (int a = 0; a < root.childCount; a++) {
                        if (root.children[a].values[1] == 1) {
                            PetRecord group = root.children[a].children[0];
                            for (int b = 0; b < group.childCount; b++) {
                                PetRecord entry = group.children[b];
                                for (int c = 0; c < entry.childCount; c++) {
                                    if (entry.children[c].type == 5 && entry.children[c].values[1] == 1
                                            && entry.children[c].children[0].values[10] != -1) {
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    // Stored in [9], the same field that code 47 of triggerEvents adds to.
                    data[9] = count;

                    if (raw[2] <= GameData.beatStates[itemId][beatIndex][9]) {
                        flag = true;
                    }
                }

                break;
            }

            case -1: { // stat total
                // The stat total is only polled when raw[2] is 255. A raw[3] not listed below
                // leaves [6] unchanged, so the previous value is compared again.
                if (raw[1] > 0 && raw[2] == 255) {
                    if ( raw[3] == 255 ) {
                        GameData.beatStates[itemId][beatIndex][6] = PetManager.getStatTotal( -1 );
                    } else if ( raw[3] == 1 ) {
                        GameData.beatStates[itemId][beatIndex][6] = PetManager.getStatTotal( 1 );
                    } else if ( raw[3] == 3 ) {
                        GameData.beatStates[itemId][beatIndex][6] = PetManager.getStatTotal( 3 );
                    } else if ( raw[3] == 2 ) {
                        GameData.beatStates[itemId][beatIndex][6] = PetManager.getStatTotal( 2 );
                    } else if ( raw[3] == 50 ) {
                        // 50 selects the sum of stat totals 2 and 3.
                        GameData.beatStates[itemId][beatIndex][6] = PetManager.getStatTotal( 2 ) + PetManager.getStatTotal( 3 );
                    } else if ( raw[3] == 4 ) {
                        GameData.beatStates[itemId][beatIndex][6] = PetManager.getStatTotal( 4 );
                    } else if ( raw[3] == 0 ) {
                        GameData.beatStates[itemId][beatIndex][6] = PetManager.getStatTotal( 0 );
                    }

                    if (GameData.beatStates[itemId][beatIndex][6] >= GameData.beatStates[itemId][beatIndex][5]) {
                        flag = true;
                    }
                }

                break;
            }

            case 118: { // free capacity
                if (raw[1] > 0) {
                    if (raw[2] == 1) {
                        // Passes when the current count plus the amount in [5] goes past
                        // petSlots.length - 5. Example: with 20 slots, a count of 13 and 3
                        // requested, 16 > 15, so it passes.
                        if (PetManager.getCount(1) + GameData.beatStates[itemId][beatIndex][5] > GameData.petSlots.length - 1 - 4) {
                            flag = true;
                        }
                    } else if (raw[2] == 0 && PetManager.getCount(0) + GameData.beatStates[itemId][beatIndex][5] > GameData.itemSlots.length) {
                        flag = true;
                    }
                }

                break;
            }

            case 122: {
                if (raw[2] == 255 && raw[1] > 0) {
                    GameData.beatStates[itemId][beatIndex][6] = GameData.getItemCount(1) + GameData.getItemCount(2);
                    if (GameData.beatStates[itemId][beatIndex][6] >= GameData.beatStates[itemId][beatIndex][5]) {
                        flag = true;
                    }
                }
                break;
            }
            case 123: {
                if (raw[2] == 255 && raw[1] > 0) {
                    GameData.beatStates[itemId][beatIndex][6] = GameData.getItemCount(2);
                    if (GameData.beatStates[itemId][beatIndex][6] >= GameData.beatStates[itemId][beatIndex][5]) {
                        flag = true;
                    }
                }
                break;
            }
        }

        if (flag) {
            GameData.beatStates[itemId][beatIndex][2]++;

            // -1 keeps updateUnits from putting this unit in returnQueue, which needs [11] > 0.
            GameData.unitStates[itemId][11] = -1;
        }

        return flag;
    }

    /**
     * Reads one byte and returns the offset just past it.
     */
    static int readOperand(byte[] data, int offset, int[] dst) {
        dst[0] = GameData.readByte(data, offset);
        offset += 1;
        return offset;
    }

    /**
     * Runs one instruction for a beat. instr[6] 0 is a condition and 1 is an action. Returns false
     * only when a condition was tested, which ends the caller's loop for this frame. Actions
     * return true so the next instruction runs at once. beatType receives the active-slot position
     * from updateUnits. instr[6] must be 0 or 1: any other value returns true without moving pc,
     * and the caller's while loop never ends.
     */
    private static boolean executeOp(int itemId, int beatIndex, int ip, int beatType, boolean skip) {
        int[] instr = GameData.beatScripts[itemId][beatIndex][ip];
        boolean resume = true;
        switch (instr[6]) {
            case 0: { // condition
                // In skip mode a condition is passed over without being tested.
                if (skip) {
                    GameData.beatStates[itemId][beatIndex][2]++;
                    break;
                }
                // The result is not used. evaluateCondition moves pc itself when the condition
                // holds.
                evaluateCondition( itemId, beatIndex);
                // The caller's loop stops here whether or not the condition held, so a waiting
                // beat costs one test per frame.
                resume = false;
            }
            break;

            case 1: { // action
                if (!skip) {
                    GameData.scriptUnit = itemId;
                    switch (instr[0]) {
                        case -10:
                            if (!skip) {
                                if (instr[4] == 1) {
                                    int textId = instr[2];
                                    boolean checked = instr[3] > 0;
                                    GameData.setLayer(4, true, false, 0);
                                    int sprite = GameData.unitStates[GameData.scriptUnit][5];
                                    int frame = Screens.getUnitSprite(sprite, 1);
                                    int offset = Screens.getUnitSprite(sprite, 2);
                                    FormWidgets.setProperty(10, 1, 5, frame);
                                    FormWidgets.setOffset(10, 1, offset);
                                    FormWidgets.setText(10, 2, GameData.getText(textId));
                                    FormWidgets.setChecked(10, 3, checked);
                                    // Zeroing then adding sets layer 4's offset to exactly
                                    // instr[7], instr[8].
                                    GameData.layerOffsets[4][0] = 0;
                                    GameData.layerOffsets[4][1] = 0;
                                    GameData.layerOffsets[4][0] += instr[7];
                                    GameData.layerOffsets[4][1] += instr[8];
                                } else {
                                    GameData.layerOffsets[4][0] = 0;
                                    GameData.layerOffsets[4][1] = 0;
                                    GameData.layerOffsets[4][0] += instr[7];
                                    GameData.layerOffsets[4][1] += instr[8];
                                    GameData.setLayer(4, false, false, 0);
                                }
                                FormWidgets.setInteractive(3, 0, true);
                            }
                            break;
                        case 50: {
                            int layer = instr[2];
                            int item = instr[3];
                            if (instr[4] != 0) {
                                setGuideActive(true);
                                GameData.guideLocked = true;
                                GameData.guideLayer = layer;
                                GameData.guideItem = item;
                                setSelectedById(-1, false);
                            }
                            setHighlightTarget(layer, item);
                            FormWidgets.setInteractive(3, 0, false);
                            break;
                        }
                        case 51:
                            if (!skip) {
                                // Indexed by active-slot position, the same index the timer tick
                                // in updateUnits reads.
                                GameData.unitTimers[beatType] = instr[2];
                            }
                            break;
                        case 52:
                            if (!skip) {
                                if (instr[4] != -1) {
                                    GameData.showPrompt(instr[2], GameData.getText(instr[3]), GameData.getText(instr[4]));
                                } else {
                                    GameData.showNotice(instr[2], GameData.getText(instr[3]), -1, null);
                                }
                                FormWidgets.setInteractive(3, 0, true);
                            }
                            break;
                        case 53:
                            Screens.unloadAssets();
                            PetManager.prepareBattle();
                            PetManager.getCurrentRecord().values[4] = 1;
                            PetManager.commitBattle();
                            Screens.setMode(0, 1);
                            FormWidgets.setInteractive(82, 0, false);
                            GameData.setBattleMode(true);
                            FormWidgets.setInteractive(3, 1, false);
                            FormWidgets.setInteractive(3, 0, false);
                            break;
                        case 54:
                            if (!skip) {
                                // instr[2] is a bit mask that case 54 sets and case 55 clears in
                                // player.flags.
                                GameData.player.flags |= instr[2];
                            }
                            break;
                        case 55:
                            if (!skip) {
                                GameData.player.flags &= ~instr[2];
                            }
                            break;
                        case 56: {
                            int page = instr[2];
                            if (instr[3] != 0) {
                                setGuideActive(true);
                                // setCursor adds 5 to y, so the pointer ends at 170 - viewY.
                                setCursor(PetManager.getPageX(page) - GameData.viewX, 180 - GameData.viewY - 15);
                            }
                            PetManager.setHighlight(page, -1);
                            break;
                        }
                        case 57: {
                            int layer = instr[2];
                            int item = instr[3];
                            if (instr[4] != 0) {
                                setGuideActive(true);
                                int[] position = GameData.getObjectPosition(layer, item, 0, null);
                                // setCursor adds 5 to y, so the pointer ends at position[1] -
                                // viewY, 5 px left of position[0] - viewX.
                                setCursor(position[0] - GameData.viewX - 5, position[1] - GameData.viewY - 5);
                            }
                            FormWidgets.setInteractive(3, 0, false);
                            PetManager.setHighlight(layer, item);
                            break;
                        }
                        case 58:
                            setGuideActive(false);
                            if (!GameData.active[48]) {
                                FormWidgets.setInteractive(3, 0, true);
                            }
                            break;
                        case 63: {
                            SpriteFactory sprite;
                            if ((sprite = SpriteFactory.get(instr[2])) != null) {
                                setGuideActive(true);
                                sprite.attach(GameData.highlightSprite);
                            }
                            break;
                        }
                        case 64:
                            setGuideActive(true);
                            setCursor(instr[2], instr[3]);
                            break;
                        case 67:
                            GameData.showArrow = instr[2] > 0;
                            break;
                        case 68: {
                            boolean selected = instr[2] > 0;
                            FormWidgets.setInteractive(3, 1, true);
                            // Selection changes only when instr[4] is 255. instr[3] 255 means all
                            // layers.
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
                            if (instr[2] > 0) {
                                PetManager.setHighlight(100, 100);
                                break;
                            }
                            PetManager.setHighlight(-1, -1);
                            break;
                        case 70:
                            break;
                        case 71:
                            GameData.unitStates[itemId][5] = instr[2];
                            break;
                        case 72:
                            Screens.spawnEffect(instr[2], instr[3], instr[4], instr[5]);
                            break;
                        case 73:
                            break;
                        case 74:
                            GameData.addStat(2, instr[2], true);
                            break;
                        default:
                            break;
                    }
                }

                // An action always moves pc on, even in skip mode, so skipped scripts still reach
                // their end.
                GameData.beatStates[itemId][beatIndex][2]++;
            }
            break;
        }

        return resume;
    }

    /**
     * Queues idle units whose conditions are all met. opcode and param describe the event that
     * just happened. Matching conditions latch [1] = 1 and stay set. A unit with no conditions is
     * never queued by this method.
     */
    static void scanReadyUnits(int opcode, int param) {
        // Queue any idle units whose conditions are now met.
        for (int i = 0; i < GameData.unitCount; i++) {
            // Units that are active ([3] = 1) or done ([2] = 1) are skipped.
            if (GameData.unitStates[i][2] != 0 || GameData.unitStates[i][3] != 0) {
                continue;
            }

            boolean allTrue = GameData.unitConditions[i].length > 0;

            for (int j = 0; j < GameData.unitConditions[i].length; j++) {
                // Conditions registered for other opcodes must
                // already be set.
                if (opcode != GameData.unitConditions[i][j][0]) {
                    // A condition for another opcode counts only if it was already latched by an
                    // earlier call.
                    if (GameData.unitConditions[i][j][1] == 0) {
                        allTrue = false;
                    }
                } else {
                    switch (opcode) {
                        case 20:
                            // Returning unit ready
                            if (GameData.unitConditions[i][j][2] == param) {
                                GameData.unitConditions[i][j][1] = 1;
                            } else {
                                // Even an earlier latch does not help here: a mismatching param
                                // clears allTrue for this pass.
                                allTrue = false;
                            }
                            break;

                        case 21:
                            // Ready once the parameter reaches the threshold
                            if (param >= GameData.unitConditions[i][j][2]) {
                                GameData.unitConditions[i][j][1] = 1;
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

            boolean duplicate = false;
            // A unit that is already queued is not added a second time.
            for (int k = 0; k < GameData.pendingUnits.length; k++) {
                if (GameData.pendingUnits[k] == slot) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                // When no slot holds -1 the unit is not queued, but the unit list is still
                // refreshed.
                for (int k = 0; k < GameData.pendingUnits.length; k++) {
                    if (GameData.pendingUnits[k] == -1) {
                        GameData.pendingUnits[k] = slot;
                        GameData.pendingUnitCount++;
                        break;
                    }
                }
                PetManager.updateUnitList();
            }
        }
    }

    /**
     * Places a queued unit in the next active slot. activeUnitCount must be below the capacity of
     * activeUnits, which processQueue keeps under 3.
     */
    static void activateUnit(int unit) {
        GameData.activeUnits[GameData.activeUnitCount] = unit;

        // Middle beats start as finished so triggerEvents skips them while the entrance runs.
        // updateUnits reopens them once beat 0 ends.
        for (int i = 1; i < GameData.beatStates[unit].length - 1; i++) {
            GameData.beatStates[unit][i][2] = 0;
            GameData.beatStates[unit][i][1] = 1;
            GameData.beatStates[unit][i][6] = 0;
        }

        // Opens the entrance beat at pc 0.
        GameData.beatStates[unit][0][2] = 0;
        GameData.beatStates[unit][0][1] = 0;

        // Beat 2 is opened as well. With three beats it is the retreat beat, which only runs once
        // its [8] is 1.
        GameData.beatStates[unit][2][2] = 0;
        GameData.beatStates[unit][2][1] = 0;

        // [3] = 1 keeps scanReadyUnits from queueing this unit again while it is active.
        GameData.unitStates[unit][2] = 0;
        GameData.unitStates[unit][3] = 1;
        GameData.unitStates[unit][9] = 1;

        GameData.activeUnitCount++;
    }

    /**
     * Feeds one event into every active unit. Each beat whose current instruction is a condition
     * (raw[6] == 0) and matches the event code moves past that instruction. param1 to param3 mean
     * something different for each code. The return value is true if any beat matched.
     */
    static boolean triggerEvents(int code, int param1, int param2, int param3) {
        boolean isMatch = false;

        for (int i = 0; i < GameData.activeUnitCount; i++) {
            int unit = GameData.activeUnits[i];

            // Beat 0 and the last beat are scanned as well, so an entering or retreating unit can
            // also consume events.
            for (int beat = 0; beat < GameData.beatStates[unit].length; beat++) {
                // Skip beats that are done or past their script
                if (GameData.beatStates[unit][beat][1] == 1 || GameData.beatStates[unit][beat][2] >= GameData.beatScripts[unit][beat].length) {
                    continue;
                }

                int[] raw = GameData.beatScripts[unit][beat][GameData.beatStates[unit][beat][2]];
                int[] state = GameData.beatStates[unit][beat];

                int opcode = raw[0];

                // Only condition ops wait for events
                if (raw[6] == 0) {
                    switch (code) {
                        case 0:
                        case 3:
                            // Codes 0 and 3 are treated the same.
                            if (opcode == 106 && param1 == raw[2]) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 1:
                            // For code 1, param1 is a unit index, as raised by the timer tick in
                            // updateUnits.
                            if (opcode == 104 && param1 == unit) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 2:
                            // Raised by sendCommand with a layer id and a command. A match also
                            // clears the highlight target.
                            if (opcode == 101 && param1 == raw[2] && param2 == raw[3]) {
                                advanceStep(unit, beat);
                                setHighlightTarget(-1, -1);
                                isMatch = true;
                            }
                            break;

                        case 4:
                            // Code 4 is raised by advancePage. It only passes once no page is left
                            // queued.
                            if (opcode == 105 && !hasQueuedPage()) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 8:
                            if (opcode == 108) {
                                // raw[2] == 100 selects bit collection. state[10] gathers the bits
                                // 1, 2 and 4, and the step advances only once all three are set.
                                // Only bit 1 is set here, when param1 is 0 and param3 reaches
                                // raw[4].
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
                                // 255 in raw[2] or raw[3] matches any param1 or param2. param3
                                // must always reach raw[4].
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

                        case 12:
                            if (opcode == 123 && (param1 == raw[2] || raw[2] == 255)) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 17:
                            if (opcode == 118) {
                                if (param1 != raw[2] && raw[2] != 255) {
                                    // raw[2] 50 and 51 are group selectors. 50 matches param1 3 or
                                    // 2, and 51 matches param1 4 or 2. Any other mismatching
                                    // raw[2] does not match.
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

                        case 28:
                            if (opcode == -1 && (param1 == raw[2] || raw[2] == 255)) {
                                if (param2 != raw[3] && raw[3] != 255) {
                                    // As in evaluateCondition, where raw[3] == 50 sums stat totals
                                    // 2 and 3, 50 here matches param2 values 3 and 2.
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

                        case 30:
                            if (opcode == 102 && param1 == raw[2] && param2 == raw[3]) {
                                advanceStep(unit, beat);
                                PetManager.setHighlight(-1, -1);
                                isMatch = true;
                            }
                            break;

                        case 31:
                            if (opcode == 103 && param1 == raw[2]) {
                                advanceStep(unit, beat);
                                PetManager.setHighlight(-1, -1);
                                isMatch = true;
                            }
                            break;

                        case 32:
                            if (opcode == 109 && (param1 == raw[2] || raw[2] == 255)) {
                                advanceStep(unit, beat);
                                isMatch = true;
                            }
                            break;

                        case 33:
                            // Codes 33 and 34 feed the same opcode -3. raw[3] decides which one
                            // counts: 1 for code 33, 0 for code 34. state[9] gathers param1 until
                            // it reaches raw[2], then resets.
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

                        case 35:
                            if (opcode == -4) {
                                boolean hasCast = false;
                                if (param2 == raw[2] || raw[2] == 255) {
                                    // raw[3] == 1 means one event alone must reach raw[4].
                                    // Otherwise param1 is summed in state[9] across events.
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

                        case 38:
                            if (opcode == -7 && (param1 == raw[2] || raw[2] == 255)) {
                                // Only raw[3] - 1 earlier values are kept, in state[9] onward,
                                // with the count in state[12]. raw[3] must be at most 4, or the
                                // stored values run into state[12] and overwrite the count.
                                if (state[12] < raw[3] - 1) {
                                    // Not enough values stored yet
                                    state[9 + state[12]] = param2;
                                    state[12]++;
                                    break;
                                }

                                // The current value plus the stored ones must reach raw[4].
                                // Example: raw[3] = 3 and raw[4] = 100. Stored 30 and 40 with a
                                // new 50 gives 120, so the step advances. A new 20 gives 90, so it
                                // does not.
                                int total = param2;
                                for (int j = 0; j < state[12]; j++) {
                                    total += state[j + 9];
                                }

                                if (total < raw[4]) {
                                    // Replace the lowest stored value
                                    int lowest = 0;
                                    // The lowest stored value is replaced by param2 even when
                                    // param2 is lower still. With 30 and 40 stored and a new 20,
                                    // the stored pair becomes 20 and 40.
                                    for (int j = 1; j < state[12]; j++) {
                                        if (state[lowest + 9] > state[j + 9]) {
                                            lowest = j;
                                        }
                                    }
                                    state[lowest + 9] = param2;
                                    break;
                                }

                                // Fields 9 to 12 are cleared so a later use of this beat state
                                // starts with no stored values.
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

                        case 40:
                            if (opcode == -9) {
                                boolean hasCast = false;
                                // raw[4] > 0 advances on any code 40 event, before the item checks
                                // below.
                                if (raw[4] > 0) {
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                    break;
                                }
                                // param1 100 never matches here, even when raw[2] is the 255
                                // wildcard.
                                if ((param1 == raw[2] || raw[2] == 255) && param1 != 100) {
                                    if (raw[3] > 0) {
                                        // raw[3] > 0 limits the match to the item ids in itemTable
                                        // rows 29 to 32.
                                        if (param1 == GameData.itemTable[29][0]
                                                || param1 == GameData.itemTable[30][0]
                                                || param1 == GameData.itemTable[31][0]
                                                || param1 == GameData.itemTable[32][0]) {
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
                                PetManager.setHighlight(-1, -1);
                                isMatch = true;
                            }
                            break;

                        case 44:
                            if (opcode == -12 && param2 == raw[3]) {
                                // state[9] is not reset on advance here, unlike codes 33 to 37.
                                state[9] += param1;
                                if (state[9] >= raw[2]) {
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

                        case 47:
                            if (opcode == -15) {
                                state[9] += param1;
                                if (raw[2] <= state[9]) {
                                    advanceStep(unit, beat);
                                    isMatch = true;
                                }
                            }
                            break;

                        case 48:
                            if (opcode == -16) {
                                // This case advances the step without setting isMatch, so the
                                // return value stays false for it.
                                advanceStep(unit, beat);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // true when at least one beat moved on because of this event.
        return isMatch;
    }

    /**
     * Applies an item's effects. Only type 10 does anything. Trial builds use the base values [1]
     * to [3], and full builds add the bonuses [4] to [6]. Example: {10, 5, 3, 0, 2, 1, 4} gives
     * attack 5 and defense 3 in trial, and attack 7, defense 4 and brw 4 otherwise.
     */
    public static void applyItemEffect(int itemId) {
        if (GameData.itemEffects[itemId] == null) {
            return;
        }

        for (int i = 0; i < GameData.itemEffects[itemId].length; i++) {
            int[] effect = GameData.itemEffects[itemId][i];

            switch (effect[0]) {

                case 10:
                {
                    int brw = 0;
                    int defense = 0;
                    int attack = 0;

                    if ( GameData.isTrial() ) {
                        attack = effect[1];
                        defense = effect[2];
                        brw = effect[3];
                    } else {
                        attack = effect[1] + effect[4];
                        defense = effect[2] + effect[5];
                        brw = effect[3] + effect[6];
                    }

                    // Only positive totals are applied, so a negative total changes nothing.
                    if(attack > 0){
                        GameData.addStat(0, attack, true);
                    }

                    if(brw > 0){
                        GameData.addStat(1, brw, true);
                    }

                    if(defense > 0){
                        GameData.addStat(2, defense, true);
                    }
                }

                // Type 10 runs on into this break, which has no effect.
                default:
                    break;
            }
        }
    }

    /**
     * Only records the request. The dialog is closed first.
     */
    public static void startAnimation(int type, boolean a, boolean b) {
        GameData.closeDialog();

        GameData.transitionTarget = type;
        GameData.transitionKeep = b;
        GameData.transitionShow = a;
        GameData.transitionPending = true;
    }

    public static void updateSelection() {
        GameData.showSlotHint = false;

        for (int i = 0; i < GameData.effectCount; i++) {
            GameData.slotSelected[i] = false;
        }

        if (isInBattle()) {
            if (GameData.townMenuOpen) {
                GameData.slotSelected[GameData.slotCursor] = true;
            }
        } else {
            // The selection blinks: shown while blinkCounter is below 10.
            if (GameData.blinkCounter < 10) {
                GameData.slotSelected[GameData.slotCursor] = true;
            } else {
                GameData.slotSelected[GameData.slotCursor] = false;
            }
        }

        GameData.selectedSlot = GameData.slotCursor;

        // Key 11 or 5 shows the slot hint unless layer 6 is active. In trial mode it also needs
        // fullRedraw to be false.
        if ((GameData.pendingKey == 11 || GameData.pendingKey == 5) && (!GameData.isTrial() || !GameData.fullRedraw) && !GameData.active[6]) {
            GameData.showSlotHint = true;
        }
    }

    /**
     * Loads a level slot once. Returns false when it is already loaded.
     */
    public static boolean loadSlot(int index, CameraHelper[] level) {
        if (level[index] != null) {
            return false;
        }

        level[index] = GameData.loadLevel(index, 0, 0);
        return true;
    }

    /**
     * Sends event 2 to active layers without flag 0x1, top first. It stops after the first layer
     * that was active last frame and is locked with 0x2, so layers below it get nothing.
     */
    static void applyActiveFlags() {
        for (int id = 0; id < GameData.layerCount; id++) {
            if (GameData.active[id]) {
                if (!isFlagSet(id)) {
                    GameData.sendLayerEvent(GameData.layerIds[id], 2, 0);
                }
            }

            if (GameData.wasActive[id] && (GameData.layerFlags[id] & 0x2) != 0) {
                break;
            }
        }
    }

    /**
     * Returns the layout index of the index-th type 6 object on menuScreen, or -1 when there are
     * fewer.
     */
    public static int findPageIndex(int index) {
        for (int i = 1; i < GameData.layouts[GameData.menuScreen].length; i++) {
            if (FormWidgets.getObjectType(GameData.menuScreen, i) == 6) {
                if (index == 0) {
                    return i;
                }

                index--;
            }
        }

        return -1;
    }

    /**
     * Puts the player at x 800 with the preview sprite 80 px to the left, at 720.
     */
    private static void startBuildPreview() {
        Screens.scrollTo(1800, GameData.screenHeight);
        GameData.player.x = 800;

        SpriteFactory.place( GameData.player.x - 80, GameData.player.y);
        SpriteFactory.setAnimation( GameData.buildVariant, 0);

        Screens.moveCamera( GameData.player.x, GameData.player.y);

        GameData.player.setState(3);
        GameData.player.setDirection(2, 3);
    }

    /**
     * id -1 applies to every layer. Any other id must be in layerIds, or setFlagBit gets index -1.
     */
    private static void setSelectedById(int id, boolean flag) {
        if (id >= 0) {
            int itemIndex = -1;
            for (int i = 0; i < GameData.layerIds.length; i++) {
                if (GameData.layerIds[i] == id) {
                    itemIndex = i;
                    break;
                }
            }

            setFlagBit(itemIndex, flag);
        } else {
            setAllFlags(flag);
        }
    }

    /**
     * Bit 0x1 keeps handleInput from passing keys to the layer, and applyActiveFlags from sending
     * event 2.
     */
    private static void setFlagBit(int id, boolean allowed) {
        if (allowed) {
            GameData.layerFlags[id] |= 0x1;
        } else {
            GameData.layerFlags[id] &= ~0x1;
        }
    }

    private static boolean isFlagSet(int id) {
        return (GameData.layerFlags[id] & 0x1) != 0;
    }

    static void setActive(int index, boolean active) {
        GameData.setLayer(index, active, false, 0);
    }

    static void openShop() {
        GameData.setLayer(38, true, false, 0);
        Screens.updateLayers();
    }

    static void showMainMenu() {
        GameData.setLayer(47, true, false, 0);
        Screens.updateLayers();
    }

    /**
     * Turns off only the first layer with this id. Nothing happens when none has it.
     */
    static void deselectById(int id) {
        for (int i = 0; i < GameData.layerCount; i++) {
            if (GameData.layerIds[i] == id) {
                GameData.switchLayer(i, false, false);
                return;
            }
        }
    }

    /**
     * Bit 0x2 stops the scans in handleInput and applyActiveFlags at this layer.
     */
    static void setLocked(int index, boolean value) {
        if (value) {
            GameData.layerFlags[index] |= 0x2;
        } else {
            GameData.layerFlags[index] &= ~0x2;
        }
    }

    /**
     * Bit 0x4 hides the layers below this one in updateEntities.
     */
    static void setHighlight(int index) {
        GameData.layerFlags[index] |= 0x4;
    }

    /**
     * Returns -1 when the id is not in layerIds.
     */
    static int indexOfId(int id) {
        for (int i = 0; i < GameData.layerCount; i++) {
            if (GameData.layerIds[i] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Drops the head page and shows the next one, or closes the pages when none are left. Returns
     * true while pages remain. Event 4 fires whenever the queue is empty afterwards, even when it
     * was empty already.
     */
    static boolean advancePage() {
        if (GameData.queuedPages > 0) {
            // Shifts entries 1 to 4 down. Entry 4 keeps its old contents, so only entries below
            // queuedPages are meaningful.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 6; j++) {
                    GameData.pageQueue[i][j] = GameData.pageQueue[i + 1][j];
                }

                GameData.pageTitles[i] = GameData.pageTitles[i + 1];
                GameData.pageTexts[i] = GameData.pageTexts[i + 1];
            }

            GameData.queuedPages--;
            GameData.currentPageTitle = GameData.pageTitles[0];

            if (GameData.queuedPages <= 0) {
                Screens.closePages();
            } else {
                showPage();
            }
        }

        // Releases beats waiting on opcode 105 for the queue to empty.
        if (false == hasQueuedPage()) {
            triggerEvents(4, -1, -1, -1);
        }

        if (GameData.queuedPages > 0) {
            return true;
        }

        return false;
    }

    /**
     * Opens the layer for the head page's action and records it in [5], which tickRecovery
     * watches. Example: action 17 opens layer 5.
     */
    static void showPage() {
        int some_kind_of_action = GameData.pageQueue[0][0];
        int some_second_int_for_an_action = GameData.pageQueue[0][1];
        int currentItem = GameData.pageQueue[0][2];

        // The page timer restarts for every page shown.
        GameData.pageTimer = 0;

        for (int i = 0; i < GameData.effectCount; i++) {
            GameData.slotSelected[i] = false;
            GameData.effectDone[i] = false;
        }

        switch ( some_kind_of_action ) {
            case 0:
                for (int i = 0; i < GameData.layerCount; i++) {
                    if (GameData.active[i] && i != 38) {
                        GameData.focusLayer = i;
                        break;
                    }
                }

                // Bounds checks come before the lookup, so a stale cursor does not index past
                // cursorTargets or the layout.
                if (GameData.gameMode != 2 && GameData.cursor < GameData.cursorTargets.length
                        && GameData.cursorTargets[GameData.cursor] < GameData.layouts[GameData.layerIds[GameData.focusLayer]].length) {
                    FormWidgets.setFocus(GameData.layerIds[GameData.focusLayer], GameData.cursorTargets[GameData.cursor], false);
                }

                GameData.pageQueue[0][5] = 1;
                GameData.switchLayer(1, true, true);

                if (currentItem == 26) {
                    GameData.setLayer(47, false, false, 0);
                }

                FormWidgets.setVisible(7, 4, true);
                break;

            case 1:
                GameData.pageQueue[0][5] = 3;
                GameData.switchLayer(3, true, true);

                FormWidgets.setVisible(9, 2, some_second_int_for_an_action != 0);
                FormWidgets.setVisible(9, 3, some_second_int_for_an_action != 0);

                if (currentItem == 28) {
                    FormWidgets.setVisible(78, 4, false);
                }
                break;

            case 5:
                GameData.pageQueue[0][5] = 1;
                GameData.switchLayer(1, true, true);
                FormWidgets.setVisible(7, 4, true);
                break;

            case 17:
                GameData.pageQueue[0][5] = 5;
                GameData.switchLayer(5, true, true);
                break;

            case 18:
                GameData.pageQueue[0][5] = 9;
                GameData.switchLayer(9, true, true);
                break;

            case 19:
                GameData.pageQueue[0][5] = 10;
                GameData.switchLayer(10, true, true);
                break;

            case 20:
                GameData.pageQueue[0][5] = 11;
                GameData.switchLayer(11, true, true);
                break;

            case 21:
                GameData.pageQueue[0][5] = 36;
                GameData.setLayer(36, true, false, 0);
                break;

            case 22:
                GameData.pageQueue[0][5] = 20;
                GameData.setLayer(20, true, false, 0);
                break;

            case 23:
                GameData.pageQueue[0][5] = 19;
                GameData.setLayer(19, true, false, 0);
                break;

            case 24:
                GameData.pageQueue[0][5] = 21;
                GameData.setLayer(21, true, false, 0);
                break;

            case 25:
                GameData.pageQueue[0][5] = 17;
                GameData.setLayer(17, true, false, 0);
                break;

            case 26:
                GameData.pageQueue[0][5] = 22;
                GameData.setLayer(22, true, false, 0);
                break;

            default:
                break;
        }
    }

    /**
     * x 0 to 2 returns record values 1 to 3. Any other value returns -1.
     */
    public static int getStat(int x) {
        PetRecord pet = PetManager.getCurrentRecord();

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

    /**
     * The id is not used; this always returns layer 49's state.
     */
    static int getLevelCounter(int id) {
        return GameData.layerStates[49];
    }

    /**
     * Shows, hides and draws the layers once per frame. Layer index 0 is the top. Drawing runs
     * from the highest index down, so upper layers are drawn last. The wasActive value from the
     * previous frame decides visibility, and it is updated at the end of each layer.
     */
    static void updateEntities() {
        // Find the topmost layer that hides those below it
        int highSelect = GameData.layerCount - 1;
        for (int i = 0; i < GameData.layerCount; i++) {
            // Layers below the first previously active layer with flag 0x4 are treated as hidden.
            if (GameData.wasActive[i] && (GameData.layerFlags[i] & 0x4) != 0) {
                highSelect = i;
                break;
            }
        }

        // Update every layer
        for (int i = GameData.layerCount - 1; i >= 0; i--) {
            int layerId = GameData.layerIds[i];

            // Should be enabled and visible
            if (i <= highSelect && GameData.wasActive[i]) {
                // Event 9 is sent once when a layer becomes shown, and event 10 once when it
                // becomes hidden.
                if (false == GameData.layerShown[i]) {
                    GameData.layerShown[i] = true;
                    GameData.sendLayerEvent(layerId, 9, 0);
                }

                if (!isInBattle()) {

                    // Flag 0x10 means draw once. 0x20 records that the draw has happened.
                    if ( (GameData.layerFlags[i] & 0x10 ) != 0 ) {
                        if ( (GameData.layerFlags[i] & 0x20 ) == 0 ) {
                            drawSlot(i);
                            GameData.layerFlags[i] |= 0x20;
                        }
                    } else {
                        drawSlot(i);
                    }

                    // Outside battle, layer 48 is drawn a second time right after layer 4, so it
                    // appears over layer 4.
                    if (i == 4 && 48 <= highSelect && GameData.wasActive[48]) {
                        drawSlot(48);
                    }
                } else {

                    if ((GameData.layerFlags[i] & 0x10) != 0) {
                        // Only draw once
                        if ((GameData.layerFlags[i] & 0x20) == 0) {
                            drawSlot(i);

                            // Remember the layer has been drawn
                            GameData.layerFlags[i] |= 0x20;
                        }
                    } else {
                        drawSlot(i);
                    }
                }
            } else {
                if (GameData.layerShown[i]) {
                    // Hide the layer
                    GameData.layerShown[i] = false;
                    GameData.sendLayerEvent(layerId, 10, 0);

                    if (GameData.active[39]) {
                        if (i < 39 && i != 38) {
                            GameData.refreshBottom = true;
                            GameData.refreshTop = true;
                        }
                    }
                }
            }

            if (GameData.wasActive[i] && !GameData.active[i]) {
                // Sends event 1 once for each outstanding reference, then raises code 32 for beats
                // waiting on opcode 109.
                while (GameData.layerRefCounts[i] > 0) {
                    GameData.layerRefCounts[i]--;
                    GameData.sendLayerEvent(layerId, 1, 0);
                }

                triggerEvents(32, layerId, -1, -1);
            }

            GameData.wasActive[i] = GameData.active[i];
        }
    }

    /**
     * A positive values[4] on the first save child means a battle is running.
     */
    static final boolean isInBattle() {
        return GameData.saveRoot.children[0].values[4] > 0;
    }

    private static boolean hasQueuedPage() {
        return GameData.queuedPages > 0;
    }

    /**
     * Draws the guide overlay and the blinking highlight. No highlight is drawn while any active
     * layer has flag 0x8.
     */
    static void drawCharacters() {
        if (!isInBattle()) {
            if (GameData.guideActive && GameData.guideLayer == 5 && GameData.guideItem == 5
                    && !GameData.guideLocked && !GameData.active[40]) {
                GameData.drawLayer(2, 0, 0);
            } else if (GameData.guideActive && GameData.guideLayer == 71 && GameData.guideItem == 8
                    && !GameData.guideLocked && !GameData.active[40]) {
                GameData.drawLayer(2, 0, 0);
            }
        }

        {
            boolean v4 = true;

            for (int i = 0; i < GameData.layerCount; i++) {
                if (GameData.active[i]) {
                    if ((GameData.layerFlags[i] & 0x8) != 0) {
                        v4 = false;
                        break;
                    }
                }
            }

            if (v4) {
                int o = GameData.highlightItem;
                int p = GameData.highlightLayer;

                if (o >= 0) {
                    int slot = indexOfId(p);

                    // The highlight blinks on blinkCounter. Below 10 it is focused. Otherwise it
                    // is unfocused, and a 33x40 block is filled at the bottom right unless layers
                    // 48, 40 and 32 were all inactive last frame.
                    if (GameData.blinkCounter < 10) {
                        FormWidgets.setFocus(p, o, true);
                    } else {
                        FormWidgets.setFocus(p, o, false);

                        GameData.graphics.setColor(0xf9cb86);

                        if (false == GameData.wasActive[48] &&
                                false == GameData.wasActive[40] &&
                                false == GameData.wasActive[32]) {
                            GameData.fillRect(GameData.graphics, GameData.screenWidth - 33, GameData.screenHeight - 40, 33, 40);
                        }
                    }

                    int originX;
                    int originY;

                    // A highlight layer that is not in layerIds is drawn at the origin.
                    if (slot >= 0) {
                        originX = GameData.layerOffsets[slot][0];
                        originY = GameData.layerOffsets[slot][1];
                    } else {
                        originX = 0;
                        originY = 0;
                    }

                    if (GameData.showHighlightParts && !GameData.active[40] && p != 5 && o != 5) {
                        if (GameData.layouts[p][o][9] != 0) {
                            GameData.drawObject(GameData.graphics, p, o, originX, originY);
                        }

                        // Draws the parts that belong to the highlighted item, stopping at the
                        // next type 6 object.
                        for (int x = o + 1; x < GameData.layouts[p].length; x++) {
                            // Stop at the next menu item
                            if (FormWidgets.getObjectType(p, x) == 6) {
                                break;
                            }

                            FormWidgets.drawPart(p, x, originX, originY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one layer between events 3 and 4. When drawEnabled is false only the events are sent.
     * Layer 4 while layer 39 is active gets event 3 but not event 4.
     */
    private static void drawSlot(int slot) {
        int layerId = GameData.layerIds[slot];

        // On the first frame, layer 3 is skipped, and so is layer 49 while layer 1 is active.
        // onUiEvent clears firstFrame on phase 2.
        if (GameData.firstFrame) {
            if (layerId == 3) {
                return;
            }

            if (layerId == 49 && GameData.active[1]) {
                return;
            }
        }

        GameData.sendLayerEvent(layerId, 3, 0);

        if (GameData.drawEnabled) {
            if (layerId == 4 && GameData.active[39]) {
                return;
            }

            GameData.drawLayer(layerId, GameData.layerOffsets[slot][0], GameData.layerOffsets[slot][1]);
        }

        GameData.sendLayerEvent(layerId, 4, 0);
    }

    /**
     * Net offset is +5 on y. Example: y 100 gives 105.
     */
    private static void setCursor(int x, int y) {
        GameData.pointerX = x;
        GameData.pointerY = y - 10 + 15;
    }

    /**
     * Handles phases of the message dialog. from 0 opens, 2 is a frame, 5 is a key or close in to,
     * and 6 sets the title.
     */
    public static void onUiEvent(int from, int to) {
        if (from == 0) {
            // Open
            if (GameData.active[39] && !GameData.active[6]) {
                FormWidgets.setVisible(59, 3, false);
            } else if (GameData.active[47] && GameData.active[1] && GameData.bottomBarVisible) {
                setFlag(47, false);
            }

            if ( GameData.bottomBarVisible && GameData.active[47]) {
                GameData.setLayer(47, false, false, 0);
                // Records that layer 47 was hidden here, so closing turns it back on.
                GameData.bottomBarHidden = 1;
            }

            if (GameData.active[16]) {
                FormWidgets.setVisible( 19, 5, false);
                FormWidgets.setVisible( 19, 4, false);
            } else if (GameData.active[47] && GameData.active[1]) {
                setFlag(47, false);
            }

            setLocked(indexOfId(GameData.currentLayerId), true);

            if (GameData.pageIndex == 0) {
                FormWidgets.setVisible(3, 10, false);
            }

            if (GameData.active[39]) {
                GameData.graphics.setColor(0xea9a8a);
                // Fills the middle three quarters of the width from y 299 down. Example: width 240
                // gives x 30, width 180.
                GameData.fillRect(GameData.graphics, GameData.screenWidth >> 3, 299, GameData.screenWidth * 3 >> 2, GameData.screenHeight - 299);

                GameData.graphics.setColor( 0xdf68a7);
                GameData.fillRect(GameData.graphics, 0, 50, 20, 30 );
                GameData.fillRect(GameData.graphics, GameData.screenWidth - 20, 50, 20, 30 );
            }
        }
        if (from == 2) {
            GameData.firstFrame = false;

            if ( FormWidgets.isKeyboardOpen() ) {
                // Blinks the prompt: shown for 300 of every 500 ticks. Example: tick 1234 leaves
                // 234, so it is hidden.
                if (GameData.tick % 500 >= 200) {
                    FormWidgets.setText(7, 3, GameData.getText(33));
                } else {
                    FormWidgets.setText(7, 3, null );
                }
            }

            if (GameData.pageIndex == 0) {
                FormWidgets.setVisible(3, 10, false);
            }
        }
        if (from == 5 ) {
            boolean keyboardOpened = FormWidgets.isKeyboardOpen();

            // The dialog closes on to == 4, or on key 11 or 5 while the keyboard is open.
            if (to == 4 || ((GameData.lastKey == 11 || GameData.lastKey == 5) && keyboardOpened)) {
                if (keyboardOpened) {
                    GameData.playSound( -1, false );
                } else {
                    GameData.playSound( 7, false );
                }
                // Closed
                if( GameData.bottomBarHidden == 1 ) {
                    GameData.setLayer(47, true, false, 0);
                    GameData.bottomBarHidden = 0;
                }
                if (GameData.active[16]) {
                    FormWidgets.setVisible(19, 5, true);
                    FormWidgets.setVisible(19, 4, true);
                } else if (!GameData.active[47] && GameData.active[1] && GameData.mode != 2 && GameData.gameMode != 2) {
                    setFlag(47, true);
                }

                GameData.switchLayer(1, false, false);

                if (!GameData.active[6] && !GameData.active[39] && !GameData.active[38]) {
                    GameData.setLayer(38, true, false, 0);
                }

                if (GameData.active[6]) {
                    FormWidgets.setVisible(25, 2, true);
                } else if (GameData.active[39]) {
                    FormWidgets.setVisible(59, 3, true);
                }

                if (GameData.pageQueue[0][2] >= 0) {
                    confirmPage(true);
                }

                advancePage();

                // A deferred event is turned into queuedEvent 10 once the dialog has closed.
                if( GameData.eventPending ) {
                    GameData.eventPending = false;
                    GameData.queuedEvent = 10;
                }
            }

            if (to >= 0) {
                GameData.lastKey = -1;
            }

            if (GameData.bottomBarVisible && !GameData.labels[7][2].equals(GameData.getText(126))) {
                FormWidgets.setVisible(3, 0, true);
                FormWidgets.setVisible(3, 1, true);
                FormWidgets.setHighlighted(3, 4, true);
                FormWidgets.setHighlighted(3, 7, true);
            }

            if (to == 4) {
                if (GameData.active[6]) {
                    GameData.cursorTargets = new int[]{22, 23};
                } else if (GameData.active[39]) {
                    GameData.cursorTargets = new int[]{19, 22, 25};
                    GameData.redrawMenu = true;

                    GameData.switchLayer(1, false, false);
                    FormWidgets.setVisible(59, 36, true);
                    FormWidgets.setVisible(59, 37, true);
                    FormWidgets.setHighlighted(59, 32, true);
                }
            }
        }
        if (from == 6) {
            FormWidgets.setText(7, 2, GameData.currentPageTitle);

            GameData.layerStates[1] = 0;

            if (GameData.active[6]) {
                FormWidgets.setScroll(25, 22, 0, 0 );
                FormWidgets.setScroll(25, 23, 0, 0 );
            }
        }
    }

    static void closeAll() {
        deselectById(71);
        resetTimers();
    }

    /**
     * slotGrid has 6 entries per row, starting at column 5. Example: slot 8 gives row 1, column 7.
     * After resetLevel sets -1, Java's remainder gives row 0, column 4.
     */
    static int getSlotValue() {
        int row = GameData.selectedSlot / 6;
        int column = 5 + GameData.selectedSlot % 6;
        return GameData.slotGrid[row][column];
    }

    static void resetClip() {
        GameData.setClip(GameData.graphics, 0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    static void requestRefresh(int code) {
        GameData.refreshRequested = true;
        GameData.refreshCode = code;
    }

    /**
     * Removes and returns the head of returnQueue. returnQueueSize must be above 0. With 0 it
     * returns entry 0 and the size goes negative.
     */
    static int popReturnedUnit() {
        int unit = GameData.returnQueue[0];
        for (int i = 0; i < GameData.returnQueueSize - 1; i++) {
            GameData.returnQueue[i] = GameData.returnQueue[i + 1];
        }
        GameData.returnQueueSize--;
        return unit;
    }

    /**
     * Runs a build menu command against the selected slot's record. getRecord(pageIndex,
     * slotIndex, 0) must have children[0]; this method does not check it.
     */
    static void handleBuildCommand(int command) {
        for (int i = 0; i < GameData.layerCount; i++) {
            if (GameData.active[i] && i != 38) {
                GameData.focusLayer = i;
                break;
            }
        }
        PetManager.resetView();
        PetRecord record = PetManager.getRecord(GameData.pageIndex, GameData.slotIndex, 0).children[0];
        switch (command) {
            case 0:
                GameData.savedCursor = GameData.cursor;
                FormWidgets.showScreen(0);
                break;
            case 4:
                if (record.values[4] <= 0) {
                    GameData.playSound(13, false);
                } else {
                    GameData.playSound(19, false);
                }
                switch (GameData.shopMode) {
                    case 0:
                        if (record.values[4] <= 0) {
                            GameData.buildType = 12;
                            GameData.buildVariant = 0;
                            PetManager.unlock(1, 16);
                            // Bits 1 and 0x80 are set together, giving 0x81, on every successful
                            // build path.
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            placeBuildPreview();
                            GameData.setLayer(24, false, false, 0);
                            GameData.setLayer(25, true, false, 0);
                            GameData.lastKey = -1;
                            GameData.pointerX = 118;
                            GameData.pointerY = 210;
                            return;
                        }
                        GameData.showPrompt(0, GameData.getText(290), GameData.getText(291));
                        return;
                    case 1:
                        if (record.values[4] <= 0) {
                            GameData.buildType = 0;
                            GameData.buildVariant = 0;
                            PetManager.unlock(1, 16);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            GameData.setLayer(24, false, false, 0);
                            startBuildPreview();
                            return;
                        }
                        GameData.showPrompt(0, GameData.getText(290), GameData.getText(291));
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                Sound.stopAll();
                GameData.playSound(20, false);
                switch (GameData.shopMode) {
                    case 0:
                        // Each build checks its cost from itemTable before spending it. Variant 1
                        // uses row 9, and variant 2 uses row 10.
                        if (GameData.canAfford(1, GameData.itemTable[9][0], true)) {
                            GameData.buildType = 13;
                            GameData.buildVariant = 1;
                            GameData.spend(1, GameData.itemTable[9][0], false);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            PetManager.unlock(1, 32);
                            placeBuildPreview();
                            GameData.setLayer(24, false, false, 0);
                            GameData.setLayer(25, true, false, 0);
                            GameData.lastKey = -1;
                            GameData.pointerX = 118;
                            GameData.pointerY = 210;
                            return;
                        }
                        break;
                    case 1:
                        if (GameData.canAfford(1, GameData.itemTable[9][0], true)) {
                            GameData.buildType = 0;
                            GameData.buildVariant = 1;
                            GameData.spend(1, GameData.itemTable[9][0], false);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            GameData.setLayer(24, false, false, 0);
                            startBuildPreview();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                Sound.stopAll();
                GameData.playSound(20, false);
                switch (GameData.shopMode) {
                    case 0:
                        if (GameData.canAfford(1, GameData.itemTable[10][0], true)) {
                            GameData.buildType = 14;
                            GameData.buildVariant = 2;
                            GameData.spend(1, GameData.itemTable[10][0], false);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            PetManager.unlock(1, 64);
                            GameData.setLayer(24, false, false, 0);
                            GameData.setLayer(25, true, false, 0);
                            placeBuildPreview();
                            GameData.lastKey = -1;
                            GameData.pointerX = 118;
                            GameData.pointerY = 210;
                            return;
                        }
                        break;
                    case 1:
                        if (GameData.canAfford(1, GameData.itemTable[10][0], true)) {
                            GameData.buildType = 0;
                            GameData.buildVariant = 2;
                            GameData.spend(1, GameData.itemTable[10][0], false);
                            record.values[9] |= 1;
                            record.values[9] |= 0x80;
                            GameData.setLayer(24, false, false, 0);
                            startBuildPreview();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                GameData.inputDelay = 30;
                PetManager.cancel();
                GameData.playSound(7, false);
                GameData.setLayer(24, false, false, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Store confirm screen. Action 0 opens, 1 closes, 4 redraws the popup, and 5 picks 2 (buy) or
     * 3 (cancel).
     */
    public static void onStoreScreen(int action, int value) {
        if (action == 0) {
            setLocked(5, true);
            if (GameData.active[39]) {
                FormWidgets.setVisible(59, 3, false);
            } else if (GameData.active[40]) {
                FormWidgets.setVisible(71, 0, false);
                FormWidgets.setHighlighted(71, 17, false);
            } else if (GameData.active[24]) {
                FormWidgets.setVisible(30, 7, false);
            } else if (GameData.active[18]) {
                FormWidgets.setVisible(41, 11, false);
            }
            FormWidgets.refreshLayout();
            FormWidgets.setText(63, 1, GameData.currentPageTitle);
            FormWidgets.setText(63, 6, GameData.getText(1));
            FormWidgets.setText(63, 7, GameData.getText(2));
            if (GameData.isTrial() && false == GameData.isTrial()) {
                GameData.objectFlags[63][2] |= 8;
                FormWidgets.setSelectable(63, 2, false);
            }
            if (GameData.active[39]) {
                GameData.graphics.setColor(0xea9a8a);
                GameData.fillRect(GameData.graphics, GameData.screenWidth >> 3, 299, GameData.screenWidth * 3 >> 2, GameData.screenHeight - 299);
                GameData.fillRect(GameData.graphics, 200, 280, 40, 40);
                GameData.graphics.setColor(0xdf68a7);
                GameData.fillRect(GameData.graphics, 0, 50, 20, 30);
                GameData.fillRect(GameData.graphics, GameData.screenWidth - 20, 50, 20, 30);
            }
        }
        if (action == 4 && GameData.popupPending) {
            if (GameData.active[39]) {
                GameData.drawLayer(59, 0, 0);
                GameData.drawLayer(4, 0, 0);
            } else if (GameData.active[18]) {
                GameData.drawLayer(41, 0, 0);
            } else if (!GameData.popupPending && GameData.active[40]) {
                deselectById(GameData.currentLayerId);
            }
            if (GameData.active[39] || GameData.active[18]) {
                GameData.popupPending = false;
            }
        }
        if (action == 5) {
            GameData.pendingKey = -1;
            switch (value) {
                case 2:
                    GameData.playSound(6, false);
                    deselectById(GameData.currentLayerId);
                    advancePage();
                    // paymentType 0 opens store 1, and other types open store 0. In trial mode the
                    // battle is reset and only the currency name is set.
                    if (GameData.paymentType == 0) {
                        if (GameData.isTrial()) {
                            resetBattle();
                            GameData.currencyName = "Coin";
                            break;
                        }
                        FormWidgets.openStore(1);
                        break;
                    }
                    if (GameData.isTrial()) {
                        resetBattle();
                        GameData.currencyName = "Cash";
                        break;
                    }
                    FormWidgets.openStore(0);
                    break;
                case 3:
                    GameData.playSound(7, false);
                    deselectById(GameData.currentLayerId);
                    advancePage();
                    if (!GameData.active[40] && !GameData.active[39]) {
                        PetManager.resetView();
                    }
                    break;
                default:
                    break;
            }
        }
        if (action == 1) {
            FormWidgets.setHighlighted(59, 32, true);
            if (GameData.active[39]) {
                FormWidgets.setVisible(59, 3, true);
            } else if (GameData.active[40]) {
                FormWidgets.setVisible(71, 0, true);
                FormWidgets.setHighlighted(71, 17, true);
            } else if (GameData.active[24]) {
                FormWidgets.setVisible(30, 7, true);
            } else if (GameData.active[18]) {
                FormWidgets.setVisible(41, 11, true);
            }
            deselectById(GameData.currentLayerId);
            if (GameData.active[39] && !GameData.active[6]) {
                GameData.cursor = GameData.savedCursor;
                FormWidgets.setFocus(59, GameData.cursorTargets[GameData.cursor], true);
                GameData.redrawMenu = true;
                return;
            }
            if (GameData.active[18] && !GameData.active[6]) {
                GameData.cursor = GameData.savedCursor;
                FormWidgets.setFocus(41, GameData.cursorTargets[GameData.cursor], true);
                GameData.redrawMenu = true;
            }
        }
    }

    /**
     * The preview moves from 80 px left of the player within the bounds taken from layout 33.
     */
    private static void placeBuildPreview() {
        short startX = GameData.layouts[33][0][2];
        short startY = GameData.layouts[33][0][3];
        short endX = GameData.layouts[33][1][2];
        SpriteFactory.moveTo(GameData.player.x - 80, GameData.player.y, startX, endX, startY);
        GameData.player.setState(3);
        GameData.player.setDirection(2, 3);
    }

    /**
     * The unit list is refreshed only while units are active or all have finished.
     */
    public static void refreshUnits() {
        if (GameData.activeUnitCount > 0 || GameData.finishedUnitCount >= GameData.unitCount) {
            PetManager.updateUnitList();
        }
    }

    /**
     * Runs the commands of the bottom bar and page arrows. Command 0 toggles panel 48, 1 toggles
     * panel 49 in battle, and 9 and 10 page forward and back.
     */
    static void handleMenuCommand(int command) {
        switch (command) {
            case 0:
                // State 2 of layer 48 is treated as not open for toggling.
                if (GameData.active[48] && GameData.layerStates[48] != 2) {
                    GameData.playSound(7, false);
                    if (isInBattle()) {
                        GameData.switchLayer(48, false, true);
                        return;
                    }
                    break;
                }
                GameData.playSound(6, false);
                if (GameData.active[49]) {
                    GameData.switchLayer(49, false, true);
                    GameData.panelSwapped = true;
                    return;
                }
                GameData.switchLayer(48, true, true);
                return;
            case 1:
                if (GameData.activeUnitCount != 0) {
                    if (GameData.active[49] && GameData.layerStates[49] != 2) {
                        GameData.playSound(7, false);
                        GameData.switchLayer(49, false, true);
                        return;
                    }
                    GameData.playSound(6, false);
                    // Panel 49 only opens when layer 48 is not active in state 0. Otherwise layer
                    // 48 is closed and panelSwapped is set.
                    if (GameData.active[48] && GameData.layerStates[48] == 0) {
                        GameData.switchLayer(48, false, true);
                        GameData.panelSwapped = true;
                        return;
                    }
                    GameData.switchLayer(49, true, true);
                    return;
                }
                // inputDelay goes up by 2. It must start at 0 or above for both clears to run and
                // for event 6 to be queued. Example: 0 gives 2, so event 6 is queued and the delay
                // is reset. -1 ends at 1, and nothing is queued.
                for (int n = 0; n <= 1; n++) {
                    if (GameData.inputDelay >= 0) {
                        setFlag(48, false);
                    }
                    GameData.inputDelay++;
                }
                if (GameData.inputDelay >= 2) {
                    GameData.queuedEvent = 6;
                    GameData.inputDelay = 0;
                    return;
                }
                break;
            case 8:
                GameData.switchLayer(35, true, false);
                return;
            case 9:
                if (GameData.atEnd) {
                    return;
                }
                if (GameData.gameMode != 0 && GameData.pageIndex == GameData.pageTotal - 1) {
                    return;
                }
                // Forward paging stops at page index 5 and while extraPage is set.
                if (!GameData.extraPage && GameData.pageIndex < 5) {
                    if (GameData.pageIndex >= GameData.pageTotal - 1) {
                        GameData.atEnd = true;
                    }
                    if (GameData.pageIndex < GameData.pageTotal) {
                        // On the last page the next index is loaded without moving pageIndex.
                        if (GameData.pageIndex == GameData.pageTotal - 1) {
                            GameData.loadPage(GameData.pageIndex + 1);
                            return;
                        }
                        if (GameData.pageScrolling) {
                            return;
                        }
                        GameData.pageIndex++;
                        GameData.pointerX = GameData.layouts[3][10][2];
                        GameData.pointerMode = 3;
                        GameData.loadPage(GameData.pageIndex);
                        PetManager.scrollPage(true);
                    }
                }
                break;
            case 10: {
                boolean wasAtEnd = GameData.atEnd;
                GameData.atEnd = true;
                GameData.atEnd = false;
                if (GameData.extraPage) {
                    GameData.extraPage = false;
                    GameData.redrawFlags[0] = true;
                    return;
                }
                if (GameData.pageIndex >= 0) {
                    if (GameData.pageScrolling) {
                        return;
                    }
                    int pageX = PetManager.getPageX(GameData.pageIndex + 1);
                    if (GameData.pageIndex > 0 || wasAtEnd) {
                        GameData.pageScrolling = true;
                    }
                    if (GameData.scrollX == pageX - 120) {
                        GameData.loadPage(GameData.pageIndex);
                        return;
                    }
                    if (GameData.pageIndex == 0) {
                        return;
                    }
                    if (GameData.extraPage) {
                        GameData.extraPage = false;
                    }
                    GameData.pageIndex--;
                    GameData.pointerX = GameData.layouts[3][9][2];
                    GameData.pointerMode = 3;
                    GameData.loadPage(GameData.pageIndex);
                    PetManager.scrollPage(false);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    static void setLayerState(int index, byte state) {
        GameData.layerStates[index] = state;
    }

    /**
     * Rebuilds unit progress from the current save record, only while isInBattle holds. All three
     * slots are written even when fewer units are active, so saved values 5 to 7 must always be
     * valid unit indices. Layout of the saved values: 8 is the active count. 9 to 17 are unit
     * fields 3, 4 and 9, three per unit. 18 to 41 are beats 0 and 2, fields 1, 2, 6 and 8. 42 to
     * 65 are beat 1, fields 1, 2, 6 and 8 to 12. 66 to 69 are the pending queue, 70 to 73 the
     * return queue, and 74 the finished count.
     */
    public static void restoreUnits() {
        if (isInBattle()) {
            PetRecord saved = PetManager.getCurrentRecord();
            int first = saved.values[5];
            int second = saved.values[6];
            int third = saved.values[7];
            GameData.activeUnits[0] = first;
            GameData.activeUnits[1] = second;
            GameData.activeUnits[2] = third;
            GameData.beatScripts[0] = null;
            GameData.activeUnitCount = saved.values[8];
            GameData.unitStates[first][3] = saved.values[9];
            GameData.unitStates[first][4] = saved.values[10];
            GameData.unitStates[first][9] = saved.values[11];
            GameData.unitStates[second][3] = saved.values[12];
            GameData.unitStates[second][4] = saved.values[13];
            GameData.unitStates[second][9] = saved.values[14];
            GameData.unitStates[third][3] = saved.values[15];
            GameData.unitStates[third][4] = saved.values[16];
            GameData.unitStates[third][9] = saved.values[17];
            GameData.beatStates[first][0][1] = saved.values[18];
            GameData.beatStates[second][0][1] = saved.values[19];
            GameData.beatStates[third][0][1] = saved.values[20];
            GameData.beatStates[first][0][2] = saved.values[21];
            GameData.beatStates[second][0][2] = saved.values[22];
            GameData.beatStates[third][0][2] = saved.values[23];
            GameData.beatStates[first][0][6] = saved.values[24];
            GameData.beatStates[second][0][6] = saved.values[25];
            GameData.beatStates[third][0][6] = saved.values[26];
            GameData.beatStates[first][0][8] = saved.values[27];
            GameData.beatStates[second][0][8] = saved.values[28];
            GameData.beatStates[third][0][8] = saved.values[29];
            GameData.beatStates[first][2][1] = saved.values[30];
            GameData.beatStates[second][2][1] = saved.values[31];
            GameData.beatStates[third][2][1] = saved.values[32];
            GameData.beatStates[first][2][2] = saved.values[33];
            GameData.beatStates[second][2][2] = saved.values[34];
            GameData.beatStates[third][2][2] = saved.values[35];
            GameData.beatStates[first][2][6] = saved.values[36];
            GameData.beatStates[second][2][6] = saved.values[37];
            GameData.beatStates[third][2][6] = saved.values[38];
            GameData.beatStates[first][2][8] = saved.values[39];
            GameData.beatStates[second][2][8] = saved.values[40];
            GameData.beatStates[third][2][8] = saved.values[41];
            GameData.beatStates[first][1][1] = saved.values[42];
            GameData.beatStates[second][1][1] = saved.values[43];
            GameData.beatStates[third][1][1] = saved.values[44];
            GameData.beatStates[first][1][2] = saved.values[45];
            GameData.beatStates[second][1][2] = saved.values[46];
            GameData.beatStates[third][1][2] = saved.values[47];
            GameData.beatStates[first][1][6] = saved.values[48];
            GameData.beatStates[second][1][6] = saved.values[49];
            GameData.beatStates[third][1][6] = saved.values[50];
            GameData.beatStates[first][1][8] = saved.values[51];
            GameData.beatStates[second][1][8] = saved.values[52];
            GameData.beatStates[third][1][8] = saved.values[53];
            // Fields 9 to 12 of beat 1 hold event counters and stored values, the same ones
            // triggerEvents uses.
            GameData.beatStates[first][1][9] = saved.values[54];
            GameData.beatStates[second][1][9] = saved.values[55];
            GameData.beatStates[third][1][9] = saved.values[56];
            GameData.beatStates[first][1][10] = saved.values[57];
            GameData.beatStates[second][1][10] = saved.values[58];
            GameData.beatStates[third][1][10] = saved.values[59];
            GameData.beatStates[first][1][11] = saved.values[60];
            GameData.beatStates[second][1][11] = saved.values[61];
            GameData.beatStates[third][1][11] = saved.values[62];
            GameData.beatStates[first][1][12] = saved.values[63];
            GameData.beatStates[second][1][12] = saved.values[64];
            GameData.beatStates[third][1][12] = saved.values[65];
            // pendingUnitCount must match the non -1 entries restored here, or processQueue will
            // not finish.
            GameData.pendingUnits[0] = saved.values[66];
            GameData.pendingUnits[1] = saved.values[67];
            GameData.pendingUnits[2] = saved.values[68];
            GameData.pendingUnitCount = saved.values[69];
            GameData.returnQueue[0] = saved.values[70];
            GameData.returnQueue[1] = saved.values[71];
            GameData.returnQueue[2] = saved.values[72];
            GameData.returnQueueSize = saved.values[73];
            GameData.finishedUnitCount = saved.values[74];
        }
    }

    /**
     * Carries out the head page's confirm action. Unlisted item ids send event 8 to the page's
     * layer, with 0 for accept and 1 for decline. Case 26 runs whether accepted or not.
     */
    static void confirmPage(boolean accepted) {
        switch (GameData.pageQueue[0][2]) {
            case 21:
                if (accepted) {
                    requestRefresh(0);
                    return;
                }
                break;
            case 22:
                if (accepted) {
                    GameData.resetTown();
                    GameData.refreshRequested = true;
                    return;
                }
                break;
            case 24:
                if (accepted) {
                    Screens.confirmSelection();
                    return;
                }
                break;
            case 25:
                if (accepted) {
                    if (GameData.active[39]) {
                        GameData.cursor = 0;
                        GameData.selectOption(0, true, 0);
                        FormWidgets.setFocus(59, 19, true);
                        FormWidgets.setFocus(59, 22, false);
                        FormWidgets.setFocus(59, 25, false);
                    }
                    deselectById(19);
                    GameData.refreshHud();
                    return;
                }
                break;
            case 26:
                FormWidgets.clearForms();
                deselectById(19);
                GameData.refreshHud();
                return;
            case 27:
                if (accepted) {
                    deselectById(17);
                    GameData.updateHud();
                    if (GameData.active[39]) {
                        GameData.cursor = 0;
                        GameData.selectOption(0, true, 0);
                        FormWidgets.setFocus(59, 19, true);
                        FormWidgets.setFocus(59, 22, false);
                        FormWidgets.setFocus(59, 25, false);
                    }
                    GameData.refreshHud();
                    return;
                }
                break;
            case 28:
                FormWidgets.setVisible(78, 4, true);
                if (accepted) {
                    deselectById(78);
                    GameData.updateHud();
                    if (GameData.active[39]) {
                        FormWidgets.setFocus(59, 19, true);
                        FormWidgets.setFocus(59, 22, false);
                        FormWidgets.setFocus(59, 25, false);
                    }
                    GameData.refreshHud();
                    return;
                }
                break;
            case 29:
                if (accepted) {
                    GameData.lockedSlot = -1;
                    return;
                }
                break;
            case 30:
                if (accepted) {
                    PetManager.applyChoice(4, Screens.getSelectedFood());
                    return;
                }
                break;
            case 31:
                if (accepted) {
                    PetManager.applyChoice(3, Screens.getSelectedGear());
                    return;
                }
                break;
            case 32:
                if (accepted) {
                    PetManager.applyChoice(2, Screens.getSelectedCharm());
                    return;
                }
                break;
            case 33:
                if (accepted) {
                    PetManager.applyChoice(1, Screens.getSelectedPet());
                    return;
                }
                break;
            case 34:
                if (accepted) {
                    GameData.setLayer(37, false, false, 0);
                    GameData.setLayer(39, true, false, 0);
                    GameData.setLayer(47, true, false, 0);
                    GameData.selectOption(0, true, 0);
                    return;
                }
                // Declining page 34 still asks for a menu redraw.
                GameData.redrawMenu = true;
                return;
            case 35:
                if (accepted) {
                    GameData.setLayer(32, false, false, 0);
                    GameData.setLayer(31, true, false, 0);
                    GameData.setLayer(47, false, false, 0);
                    return;
                }
                FormWidgets.setFocus(38, 12, true);
                return;
            case 36:
                if (accepted) {
                    Screens.confirmRemoval();
                    GameData.setLayer(32, false, false, 0);
                    return;
                }
                break;
            case 37:
                if (accepted) {
                    Screens.confirmRelease();
                    return;
                }
                break;
            case 38:
                if (accepted) {
                    Screens.confirmTrade();
                    return;
                }
                break;
            case 39:
                if (accepted) {
                    Screens.confirmSwap();
                    return;
                }
                break;
            case 40:
                if (accepted) {
                    Screens.confirmSale();
                    return;
                }
                break;
            default: {
                int layer = GameData.pageQueue[0][5];
                GameData.sendLayerEvent(GameData.layerIds[layer], 8, accepted ? 0 : 1);
                break;
            }
        }
    }

    private static void setGuideActive(boolean active) {
        GameData.guideActive = active;
        GameData.guideLocked = false;
    }

    /**
     * Shows one row per active unit: objects 2 to 4 hold the icons and 5 to 7 the checks. Layer
     * state 49 becomes 1, which getLevelCounter returns.
     */
    static void showUnitList() {
        GameData.layerStates[49] = 1;
        for (int i = 0; i < GameData.activeUnitCount; i++) {
            FormWidgets.setVisible(6, i + 2, true);
            int icon = GameData.beatStates[GameData.activeUnits[i]][1][7];
            FormWidgets.setProperty(6, i + 2, 15, 7);
            FormWidgets.setProperty(6, i + 2, 16, icon);
            FormWidgets.setProperty(6, i + 2, 6, icon);
            FormWidgets.setProperty(6, i + 2, 8, icon);
            FormWidgets.setChecked(6, i + 5, GameData.unitStates[GameData.activeUnits[i]][9] == 1);
        }
        // Hides the rows of unused slots, up to three.
        for (int i = GameData.activeUnitCount; i < 3 && i >= 0; i++) {
            FormWidgets.setVisible(6, i + 2, false);
        }
        // Example: 3 units give 50 + 66 = 116.
        GameData.dialogHeight = 50 + 22 * GameData.activeUnitCount;
        // 160 << 8 = 40960, that is 160 scaled by 256.
        GameData.layerOffsets[49][2] = 160 << 8;
    }

    /**
     * Raises code 2 first, so beats waiting on this layer and command advance before the layer
     * sees event 5. -1 skips the beats but is still sent to the layer.
     */
    static void sendCommand(int layerId, int command) {
        if (command != -1) {
            triggerEvents(2, layerId, command, -1);
        }
        GameData.sendLayerEvent(layerId, 5, command);
    }

    /**
     * Handles the current key. Layers are scanned from index 0, the top. An active layer without
     * flag 0x1 gets the key. The scan stops at the first layer that sends a command or that is
     * locked with 0x2. pendingCommand is cleared first, so only commands set in this call are
     * sent.
     */
    static void handleInput() {
        GameData.pendingCommand = -1;
        boolean stopped = false;
        int id;
        for (id = 0; id < GameData.layerCount; id++) {
            if (GameData.active[id] && !isFlagSet(id) && !GameData.inputLocked) {
                // inputDelay drops once for every active, unflagged layer, so with several such
                // layers it runs out in fewer calls.
                if (GameData.inputDelay > 0) {
                    GameData.inputDelay--;
                } else {
                    layers:
                    switch (id) {
                        case 1:
                            if (GameData.lastKey == 18) {
                                GameData.pendingCommand = 4;
                            }
                            break;
                        case 3:
                            switch (GameData.lastKey) {
                                case 3:
                                case 12:
                                    // The sound plays only when the cursor is not already at the
                                    // end it is moving toward.
                                    if (GameData.cursor != GameData.cursorTargets.length - 1) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(9, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                    FormWidgets.setFocus(9, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                case 4:
                                case 10:
                                    if (GameData.cursor != 0) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(9, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                    FormWidgets.setFocus(9, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (GameData.lastKey) {
                                case 3:
                                case 10:
                                    if (GameData.cursor != 0) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(63, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                    FormWidgets.setFocus(63, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                case 4:
                                case 12:
                                    if (GameData.cursor != GameData.cursorTargets.length - 1) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(63, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                    FormWidgets.setFocus(63, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (GameData.lastKey) {
                                case 3:
                                case 12:
                                    if (GameData.cursor != 0) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(25, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                    FormWidgets.setFocus(25, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                case 4:
                                case 10:
                                    if (GameData.cursor != GameData.cursorTargets.length - 1) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(25, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                    FormWidgets.setFocus(25, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                case 18:
                                    GameData.pendingCommand = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            switch (GameData.lastKey) {
                                case 1:
                                case 14:
                                    if (GameData.cursor != 0) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(23, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                    FormWidgets.setFocus(23, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                case 2:
                                case 8:
                                    if (GameData.cursor != GameData.cursorTargets.length - 1) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(23, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                    FormWidgets.setFocus(23, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            if (GameData.lastKey == 11 || GameData.lastKey == 18) {
                                GameData.pendingCommand = 4;
                            }
                            break;
                        case 10:
                            if (GameData.lastKey == 18) {
                                GameData.pendingCommand = 4;
                            } else if (GameData.lastKey == 19) {
                                GameData.pendingCommand = 3;
                            }
                            break;
                        case 11:
                            if (GameData.lastKey == 18) {
                                GameData.pendingCommand = 4;
                            }
                            break;
                        case 12:
                            GameData.handleMapInput();
                            break;
                        case 14:
                            switch (GameData.lastKey) {
                                case 1:
                                case 8:
                                    if (GameData.cursor != 0) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(14, GameData.cursorTargets[GameData.cursor], false);
                                    // Each row has a second object 6 before its target, moved to
                                    // 138 when focused and 58 when not. Target 30 uses the object
                                    // 7 before it and never gets the 138 offset.
                                    if (GameData.cursorTargets[GameData.cursor] != 30) {
                                        FormWidgets.setOffset(14, GameData.cursorTargets[GameData.cursor] - 6, 58);
                                    } else {
                                        FormWidgets.setOffset(14, GameData.cursorTargets[GameData.cursor] - 6 - 1, 58);
                                    }
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                    FormWidgets.setFocus(14, GameData.cursorTargets[GameData.cursor], true);
                                    FormWidgets.setOffset(14, GameData.cursorTargets[GameData.cursor] - 6, 138);
                                    break;
                                case 2:
                                case 14:
                                    if (GameData.cursorTargets[GameData.cursor] != 30) {
                                        GameData.playSound(-1, false);
                                        FormWidgets.setFocus(14, GameData.cursorTargets[GameData.cursor], false);
                                        FormWidgets.setOffset(14, GameData.cursorTargets[GameData.cursor] - 6, 58);
                                        GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                        FormWidgets.setFocus(14, GameData.cursorTargets[GameData.cursor], true);
                                        if (GameData.cursorTargets[GameData.cursor] != 30) {
                                            FormWidgets.setOffset(14, GameData.cursorTargets[GameData.cursor] - 6, 138);
                                        }
                                    }
                                    break;
                                case 18:
                                    GameData.pendingCommand = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16:
                            switch (GameData.lastKey) {
                                case 6: GameData.pendingCommand = 6; break;
                                case 7: GameData.pendingCommand = 7; break;
                                case 8: GameData.pendingCommand = 8; break;
                                case 9: GameData.pendingCommand = 9; break;
                                case 10: GameData.pendingCommand = 10; break;
                                case 11: GameData.pendingCommand = 11; break;
                                case 12: GameData.pendingCommand = 12; break;
                                case 13: GameData.pendingCommand = 13; break;
                                case 14: GameData.pendingCommand = 14; break;
                                case 15: GameData.pendingCommand = 15; break;
                                case 16: GameData.pendingCommand = 17; break;
                                case 17: GameData.pendingCommand = 3; break;
                                case 18: GameData.pendingCommand = 5; break;
                                case 19: GameData.pendingCommand = 4; break;
                                default: break;
                            }
                            break;
                        case 18:
                            switch (GameData.lastKey) {
                                case 3:
                                case 10:
                                    if (GameData.cursor != 0) {
                                        GameData.playSound(-1, false);
                                        GameData.redrawMenu = true;
                                    }
                                    FormWidgets.setFocus(41, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                    FormWidgets.setFocus(41, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                case 4:
                                case 12:
                                    if (GameData.cursor != GameData.cursorTargets.length - 1) {
                                        GameData.playSound(-1, false);
                                        GameData.redrawMenu = true;
                                    }
                                    FormWidgets.setFocus(41, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                    FormWidgets.setFocus(41, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                case 18:
                                    GameData.pendingCommand = 11;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 24:
                            if (isInBattle()) {
                                switch (GameData.lastKey) {
                                    case 3:
                                    case 12:
                                        if (GameData.cursor != 0) {
                                            GameData.playSound(-1, false);
                                        }
                                        FormWidgets.setFocus(30, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                        FormWidgets.setFocus(30, GameData.cursorTargets[GameData.cursor], true);
                                        break;
                                    case 4:
                                    case 10:
                                        if (GameData.cursor != GameData.cursorTargets.length - 1) {
                                            GameData.playSound(-1, false);
                                        }
                                        FormWidgets.setFocus(30, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                        FormWidgets.setFocus(30, GameData.cursorTargets[GameData.cursor], true);
                                        break;
                                    case 18:
                                        GameData.pendingCommand = 7;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 31:
                            if (isInBattle()) {
                                switch (GameData.lastKey) {
                                    case 3:
                                    case 12:
                                        GameData.playSound(-1, false);
                                        FormWidgets.setFocus(61, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                        FormWidgets.setFocus(61, GameData.cursorTargets[GameData.cursor], true);
                                        break;
                                    case 4:
                                    case 10:
                                        GameData.playSound(-1, false);
                                        FormWidgets.setFocus(61, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                        FormWidgets.setFocus(61, GameData.cursorTargets[GameData.cursor], true);
                                        break;
                                    case 18:
                                        GameData.pendingCommand = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 32:
                            if (!isInBattle()) {
                                if (GameData.lastKey == 18) {
                                    // Outside battle, key 18 only sends 11 while the guide points
                                    // at layer 38 item 11.
                                    if (GameData.guideActive && GameData.guideLayer == 38 && GameData.guideItem == 11) {
                                        GameData.pendingCommand = 11;
                                    } else {
                                        GameData.pendingCommand = -1;
                                    }
                                }
                            } else {
                                switch (GameData.lastKey) {
                                    case 3:
                                    case 12:
                                        if (GameData.cursor != 0) {
                                            GameData.playSound(-1, false);
                                            GameData.redrawMenu = true;
                                        }
                                        FormWidgets.setFocus(38, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                        FormWidgets.setFocus(38, GameData.cursorTargets[GameData.cursor], true);
                                        break;
                                    case 4:
                                    case 10:
                                        if (GameData.cursor != (byte) GameData.cursorTargets.length - 1) {
                                            GameData.playSound(-1, false);
                                            GameData.redrawMenu = true;
                                        }
                                        FormWidgets.setFocus(38, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                        FormWidgets.setFocus(38, GameData.cursorTargets[GameData.cursor], true);
                                        break;
                                    case 18:
                                        GameData.pendingCommand = 11;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 33:
                            if (GameData.lastKey == 18) {
                                GameData.pendingCommand = 38;
                            }
                            break;
                        case 37:
                            if (GameData.lastKey == 18) {
                                GameData.pendingCommand = 3;
                            }
                            break;
                        case 39:
                            if (GameData.cursor == -1) {
                                GameData.cursor = 0;
                                GameData.selectOption(0, true, 0);
                            }
                            // Restores the choice saved by key 17 below when this layer is handled
                            // again.
                            if (GameData.restoreChoice) {
                                GameData.cursor = GameData.savedChoice;
                                GameData.restoreChoice = false;
                            }
                            GameData.redrawMenu = true;
                            if (GameData.dialogState == 0) {
                                switch (GameData.lastKey) {
                                    case 3:
                                    case 12:
                                        // Bit 0x80 is cleared on all three options before the
                                        // selection moves.
                                        GameData.objectFlags[59][19] &= ~0x80;
                                        GameData.objectFlags[59][22] &= ~0x80;
                                        GameData.objectFlags[59][25] &= ~0x80;
                                        GameData.refreshTop = true;
                                        GameData.playSound(-1, false);
                                        FormWidgets.setFocus(59, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.selectOption(GameData.cursor, false, 0);
                                        GameData.selectOption(GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, true), true, 2);
                                        FormWidgets.setFocus(59, GameData.cursorTargets[GameData.cursor], true);
                                        GameData.redrawMenu = true;
                                        break;
                                    case 4:
                                    case 10:
                                        GameData.objectFlags[59][19] &= ~0x80;
                                        GameData.objectFlags[59][22] &= ~0x80;
                                        GameData.objectFlags[59][25] &= ~0x80;
                                        GameData.refreshTop = true;
                                        GameData.playSound(-1, false);
                                        FormWidgets.setFocus(59, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.selectOption(GameData.cursor, false, 0);
                                        GameData.selectOption(GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, true), true, 1);
                                        FormWidgets.setFocus(59, GameData.cursorTargets[GameData.cursor], true);
                                        GameData.redrawMenu = true;
                                        break;
                                    case 17:
                                        GameData.redrawMenu = true;
                                        GameData.objectFlags[59][19] &= ~0x80;
                                        GameData.objectFlags[59][22] &= ~0x80;
                                        GameData.objectFlags[59][25] &= ~0x80;
                                        GameData.refreshTop = true;
                                        GameData.playSound(-1, false);
                                        // Each option maps to its own command: 19 to 29, 22 to 30,
                                        // others to 31. The cursor is saved for onStoreScreen and
                                        // confirmPage to restore.
                                        if (GameData.cursorTargets[GameData.cursor] == 19) {
                                            GameData.pendingCommand = 29;
                                            GameData.savedCursor = GameData.cursor;
                                        } else if (GameData.cursorTargets[GameData.cursor] == 22) {
                                            GameData.pendingCommand = 30;
                                            GameData.savedCursor = GameData.cursor;
                                        } else {
                                            GameData.pendingCommand = 31;
                                            GameData.savedCursor = GameData.cursor;
                                        }
                                        GameData.savedChoice = GameData.savedCursor;
                                        GameData.restoreChoice = true;
                                        break;
                                    case 18:
                                        GameData.pendingCommand = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 40:
                            // While the town menu is open only key 18 is handled.
                            if (GameData.townMenuOpen && GameData.lastKey != 18) {
                                break;
                            }
                            FormWidgets.setChecked(71, 1 + GameData.townCursor, false);
                            if (GameData.resetTownTargets) {
                                // These targets are the values onMenuEvent action 5 maps to tabs 0
                                // to 4.
                                GameData.cursorTargets = new int[]{6, 8, 10, 12, 14};
                                GameData.resetTownTargets = false;
                            }
                            switch (GameData.lastKey) {
                                case 3:
                                case 12: {
                                    if (0 != GameData.cursorTargets[GameData.townCursor] && GameData.townCursor != 0) {
                                        GameData.playSound(-1, false);
                                    }
                                    int previous = GameData.cursorTargets[GameData.townCursor];
                                    FormWidgets.setFocus(71, GameData.cursorTargets[GameData.townCursor], false);
                                    GameData.townCursor = PetManager.moveCursor(GameData.townCursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                    FormWidgets.setFocus(71, GameData.cursorTargets[GameData.townCursor], true);
                                    if (previous != GameData.cursorTargets[GameData.townCursor]) {
                                        // Moving to another tab queues that tab's target as the
                                        // command. The layer 40 branch below sends it.
                                        GameData.pendingCommand = GameData.cursorTargets[GameData.townCursor];
                                    }
                                    break;
                                }
                                case 4:
                                case 10: {
                                    if (0 != GameData.cursorTargets[GameData.townCursor] && GameData.townCursor != GameData.cursorTargets.length - 1) {
                                        GameData.playSound(-1, false);
                                    }
                                    int previous = GameData.cursorTargets[GameData.townCursor];
                                    FormWidgets.setFocus(71, GameData.cursorTargets[GameData.townCursor], false);
                                    GameData.townCursor = PetManager.moveCursor(GameData.townCursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                    FormWidgets.setFocus(71, GameData.cursorTargets[GameData.townCursor], true);
                                    if (previous != GameData.cursorTargets[GameData.townCursor]) {
                                        GameData.pendingCommand = GameData.cursorTargets[GameData.townCursor];
                                    }
                                    break;
                                }
                                case 18:
                                    if (!isInBattle()) {
                                        // Outside battle, key 18 leaves the switch at once and
                                        // skips the highlight update below.
                                        break layers;
                                    }
                                    GameData.pendingCommand = 0;
                                    GameData.townMenuOpen = false;
                                    GameData.switchLayer(47, true, true);
                                    break;
                                default:
                                    break;
                            }
                            FormWidgets.setHighlighted(71, 17, GameData.townMenuOpen);
                            break;
                        case 41:
                            PetManager.handleListInput();
                            break;
                        case 42:
                            PetManager.handleListInput();
                            break;
                        case 43:
                            PetManager.handleGridInput();
                            break;
                        case 44:
                            PetManager.handleGridInput();
                            break;
                        case 45:
                            PetManager.handleGridInput();
                            break;
                        case 48:
                            switch (GameData.lastKey) {
                                case 1:
                                case 8:
                                    if (GameData.cursor != 0) {
                                        GameData.playSound(-1, false);
                                        // Moving up from store tab 2 switches the store back to
                                        // tab 1 and starts storeTabTimer.
                                        if (GameData.cursor == GameData.storeTab && GameData.storeTab == 2) {
                                            GameData.layerStates[48] = 3;
                                            FormWidgets.setChecked(5, 10, false);
                                            GameData.storeTabTimer = 5;
                                            GameData.storeTab = 1;
                                        }
                                        FormWidgets.setFocus(5, GameData.cursorTargets[GameData.cursor], false);
                                        GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                        FormWidgets.setFocus(5, GameData.cursorTargets[GameData.cursor], true);
                                    }
                                    break;
                                case 2:
                                case 14:
                                    if (GameData.cursor != GameData.cursorTargets.length - 1) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(5, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                    FormWidgets.setFocus(5, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 49:
                            switch (GameData.lastKey) {
                                case 1:
                                case 8:
                                    if (GameData.cursor != 0) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(6, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), false, false);
                                    FormWidgets.setFocus(6, GameData.cursorTargets[GameData.cursor], true);
                                    break;
                                case 2:
                                case 14:
                                    if (GameData.cursor != GameData.cursorTargets.length - 1) {
                                        GameData.playSound(-1, false);
                                    }
                                    FormWidgets.setFocus(6, GameData.cursorTargets[GameData.cursor], false);
                                    GameData.cursor = PetManager.moveCursor(GameData.cursor, 0, (byte) (GameData.cursorTargets.length - 1), true, false);
                                    FormWidgets.setFocus(6, GameData.cursorTargets[GameData.cursor], true);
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
            // The command stage runs for every active layer but 4 once inputDelay has run out,
            // even for layers flagged 0x1 above.
            if (GameData.active[id] && id != 4 && GameData.inputDelay <= 0) {
                if (!isInBattle() && id == 38) {
                    // Outside battle layer 38 is skipped here, and its lock check below is skipped
                    // too.
                    continue;
                }
                int layer = id;
                int command;
                if (!GameData.inputBlocked) {
                    if (layer == 47) {
                        if (!GameData.pageScrolling) {
                            if (GameData.lastKey == 18) {
                                // Key 18 sends 0 unless the guide points elsewhere outside battle,
                                // or leaving is not allowed. Key 19 sends 1 in battle. Other keys
                                // hit-test the arrow rects.
                                command = !isInBattle() && GameData.guideActive && GameData.guideLayer != 3 && GameData.guideItem != 0
                                        || GameData.inputDelay > 0 ? -1
                                        : !GameData.canLeave && !GameData.active[49]
                                        && (!GameData.active[48] || GameData.active[20] && GameData.active[19] && GameData.active[17])
                                        ? -1 : 0;
                            } else if (GameData.lastKey != 19) {
                                if (!GameData.pageScrolling && !GameData.active[49] && !GameData.active[48]) {
                                    if (!isInBattle()) {
                                        command = -1;
                                    } else if (GameData.active[47]) {
                                        // Pointer over the page arrows
                                        if (GameData.pointerX >= GameData.nextArrowRect[0] && GameData.pointerX <= GameData.nextArrowRect[2]
                                                && GameData.pointerY >= GameData.nextArrowRect[1] && GameData.pointerY <= GameData.nextArrowRect[3]) {
                                            // Rects are inclusive on both edges. 9 and 10 are the
                                            // values handleMenuCommand treats as next and previous
                                            // page.
                                            command = 9;
                                        } else if (GameData.pointerX >= GameData.prevArrowRect[0] && GameData.pointerX <= GameData.prevArrowRect[2]
                                                && GameData.pointerY >= GameData.prevArrowRect[1] && GameData.pointerY <= GameData.prevArrowRect[3]) {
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
                                command = !GameData.canLeave && !GameData.active[49] && !GameData.active[48] || GameData.gameMode != 0 ? -1 : 1;
                            } else {
                                command = -1;
                            }
                        } else {
                            command = -1;
                        }
                    } else if (layer == 40) {
                        // The first guided town visit raises townVisits to 2 and sends 8.
                        if (!isInBattle() && GameData.guideActive && GameData.townVisits == 1) {
                            GameData.townVisits++;
                            GameData.townMenuOpen = true;
                            GameData.playSound(-1, false);
                            command = 8;
                        } else if (GameData.townVisits != 1 && !isInBattle() && GameData.guideActive
                                && (GameData.lastKey == 11 || GameData.lastKey == 5)) {
                            if (++GameData.townVisits == 2) {
                                command = 8;
                            } else {
                                GameData.townMenuOpen = true;
                                command = -1;
                            }
                        } else if (!GameData.townMenuOpen) {
                            GameData.pendingKey = -1;
                            if (isInBattle() && (GameData.lastKey == 11 || GameData.lastKey == 5 || GameData.lastKey == 2 || GameData.lastKey == 14)) {
                                if (isInBattle()) {
                                    GameData.townMenuOpen = true;
                                }
                                FormWidgets.setChecked(71, 1 + GameData.townCursor, true);
                                GameData.playSound(-1, false);
                            }
                            // Takes the command queued by the cursor keys in the switch above and
                            // clears it so it is sent once.
                            int pending = GameData.pendingCommand;
                            GameData.pendingCommand = -1;
                            command = pending;
                        } else {
                            command = -1;
                        }
                    } else if (layer == 11 && (GameData.lastKey == 11 || GameData.lastKey == 5)) {
                        command = 3;
                    } else if (GameData.lastKey == 18 && FormWidgets.isVisible(4, 7) && GameData.queuedPages <= 0 && layer != 21) {
                        command = isInBattle() ? 7 : -1;
                    } else if (layer == 28 && !GameData.active[48]) {
                        command = 0;
                    } else if (GameData.pendingRewards > 0 && GameData.mode == 2 && (GameData.lastKey == 11 || GameData.lastKey == 5)
                            && !GameData.active[23] && GameData.active[48]) {
                        GameData.playSound(6, false);
                        FormWidgets.showScreen(0);
                        command = -1;
                    } else if (GameData.lastKey != 11 && GameData.lastKey != 5 || layer == 16 || layer == 2 || layer == 46) {
                        if (GameData.lastKey == 18 || GameData.lastKey == 19 || GameData.lastKey == 16 || GameData.lastKey == 17
                                || GameData.lastKey == 6 || GameData.lastKey == 7 || GameData.lastKey == 8 || GameData.lastKey == 9
                                || GameData.lastKey == 10 || GameData.lastKey == 11 || GameData.lastKey == 12 || GameData.lastKey == 13
                                || GameData.lastKey == 14 || GameData.lastKey == 15) {
                            int pending = GameData.pendingCommand;
                            GameData.pendingCommand = -1;
                            command = pending;
                        } else {
                            command = -1;
                        }
                    } else if (!isInBattle()) {
                        if ((GameData.guideActive || GameData.active[23] || GameData.active[26])
                                && (!GameData.active[32] || GameData.guideItem != 11)) {
                            command = GameData.cursorTargets[GameData.cursor];
                        } else {
                            command = -1;
                        }
                    } else if (layer != 38) {
                        command = GameData.cursorTargets[GameData.cursor];
                    } else {
                        command = -1;
                    }
                } else {
                    command = -1;
                }
                if (command >= 0) {
                    sendCommand(GameData.layerIds[id], command);
                    // A command that blocks input ends handling at once, skipping the layer 38
                    // event.
                    if (GameData.inputBlocked) {
                        return;
                    }
                    // The cursor is reset after a command unless one of these layers keeps its own
                    // cursor.
                    if (!GameData.active[39] && !GameData.active[37] && !GameData.active[32]
                            && !GameData.keepSelection && !GameData.active[11]) {
                        GameData.cursor = 0;
                    }
                    break;
                }
            }
            // A locked layer (0x2) stops the scan, so layers below it get no key.
            if (GameData.active[id] && (GameData.layerFlags[id] & 2) != 0) {
                stopped = true;
                break;
            }
        }
        // Layer 38 gets event 5 with -1 unless the scan stopped at a locked layer above index 38.
        // After a command, id is the index of the layer that sent it.
        if (GameData.active[38] && (!stopped || id >= 38)) {
            GameData.sendLayerEvent(GameData.layerIds[38], 5, -1);
        }
    }

    /**
     * Shows the active count. Check 3 is set in game mode 0 when any active unit has [9] == 1, and
     * cleared when none are active.
     */
    static void updateUnitButtons() {
        if (isInBattle()) {
            FormWidgets.setText(3, 4, "" + GameData.activeUnitCount);
            FormWidgets.setHighlighted(3, 7, false);
            FormWidgets.setChecked(3, 3, false);
            FormWidgets.setChecked(3, 2, false);
            for (int i = 0; i < GameData.activeUnitCount; i++) {
                if (GameData.unitStates[GameData.activeUnits[i]][9] == 1) {
                    FormWidgets.setHighlighted(3, 7, false);
                    if (GameData.gameMode == 0) {
                        FormWidgets.setChecked(3, 3, true);
                    }
                    FormWidgets.setChecked(3, 2, false);
                    break;
                }
            }
            if (GameData.activeUnitCount <= 0) {
                FormWidgets.setChecked(3, 3, false);
            }
            return;
        }
        FormWidgets.setHighlighted(3, 7, false);
        FormWidgets.setChecked(3, 3, false);
        FormWidgets.setChecked(3, 2, false);
    }

    /**
     * -1 for either value clears the target without touching visibility.
     */
    static void setHighlightTarget(int layer, int item) {
        GameData.highlightLayer = layer;
        GameData.highlightItem = item;
        if (layer != -1 && item != -1) {
            FormWidgets.setVisible(GameData.highlightLayer, GameData.highlightItem, true);
        }
    }

    /**
     * resetTimers turns off layers 41 to 45 first. The tab's layer is set after that, so it stays
     * on.
     */
    static void selectTownTab(int tab) {
        GameData.townTab = tab;
        resetTimers();
        GameData.setLayer(GameData.townTabLayers[tab], true, false, 0);
        if (!isInBattle()) {
            if (GameData.active[42]) {
                FormWidgets.setFocus(71, 6, true);
                FormWidgets.setChecked(71, 1 + GameData.townTab, true);
            } else if (GameData.active[41]) {
                PetManager.resetView();
                // On layer 41 the check of the tab before this one is cleared.
                FormWidgets.setChecked(71, 1 + GameData.townTab - 1, false);
                FormWidgets.setFocus(71, 8, true);
                FormWidgets.setChecked(71, 1 + GameData.townTab, true);
            }
        }
        // Check box 16 is set for every tab except 1.
        FormWidgets.setChecked(71, 16, tab != 1);
    }
}
