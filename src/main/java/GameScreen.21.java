/**
 * Drives a static, state-heavy game canvas. updateInput turns queued navigation actions and button
 * presses into selection moves and screen changes, and updateCursor then repaints the entries of
 * tileData layer 12 that those moves touched. The two share flags: active3 gates both, dirty2 asks
 * updateCursor to repaint, and restartFlag asks for a full redraw instead of a partial one, so a
 * frame that should show this input's effect must call updateInput before updateCursor. loadSprite
 * copies a bankData payload into costTable2, loads the stage resource and fills a new Effects
 * object, and allocSlot places such sprites into sprites2. The remaining methods set up, score and
 * tear down a level or menu; showResults reads currentCanvas, which releaseResources sets to null,
 * so it has to run first.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Fixed when the class is initialised; a later change to ScreenConfig.width is not seen here.
     */
    static final int screenWidth = ScreenConfig.width;
    private static int screenHeight = ScreenConfig.height;
    private static boolean muted = false;
    private static int[][] grid = null;
    private static String statusText;
    private static int focusIndex;
    private static String titleText;
    private static int selectedIndex = -1;
    private static boolean pendingReset = false;
    private int frameCounter = 0;
    private static int currentScreen = -1;
    private static int savedScreen = -1;
    private static int previousMode = 0;
    private static int activeMode = 1;
    private static int bonus = 0;
    public static int gameMode = 0;
    static boolean[] flags = null;
    public static int[] statusValues = new int[4];
    private static int[] entryParams = new int[20];
    private static int tickInterval = 1000;
    private static int[] slotValues = new int[3];
    private static int[][][] cardRules;
    private static boolean overlayVisible = false;
    private static boolean overlayPending = false;
    private static boolean dirty = false;
    private static int endRow = 0;
    private static boolean confirmed;
    private static boolean gameStarted;
    private static boolean isStepOneDone;
    private static boolean isStepTwoDone;
    private static boolean isStepThreeDone;
    private static boolean isStepFourDone;
    private static boolean isStepFiveDone;
    private static boolean isStepSixDone;
    private static int bonusCount = 0;
    private static int[] offsets = new int[4];
    private static int cursorRow = -1;
    private static int focusIndex3 = -1;
    private static int savedA = 0;
    private static int homeX = 0;
    private static int homeY = 0;
    private static boolean savedFlag = false;
    private static int progressStep = 0;
    private static int progressTotal = 0;
    private static int pendingIndex = -1;
    private static int pendingCount = 0;
    private static long timeLimit = 10000L;
    private static int[] bonusValues = new int[7];
    private static int[] counters3 = new int[7];
    /**
     * Holds 57 entries; loadStage passes this array to ensureSprite along with an index offset by
     * 17.
     */
    static SpriteImage[] sprites = new SpriteImage[57];
    /**
     * Each row is matched on column 14 against a sprite id by findSpriteData, and its columns from
     * 18 onward form that sprite's payload.
     */
    private static short[][] bankData;
    private static short[][] groupRefs1;
    private static short[][] animTimes;
    static int[][] iconTable;
    private static int[][] grid2;
    static int cameraX2 = 0;
    static boolean levelActive = false;
    private static int bonusIndex = 0;
    private static int mapId = -1;
    private static int[][] slotTable;
    private static boolean[] buttonStates;
    private static boolean[] dirtyFlags2;
    private static boolean awaitingRestart;
    private static int bankLevel;
    private static int cursorCol2;
    private static boolean levelChanged;
    /**
     * Indexed as [layer][entry][field]; layer 12 is the one navigated here, where field 11 holds
     * the key code an entry produces and fields 8 and 18 are swapped in temporarily to draw the
     * highlight.
     */
    static short[][][] tileData;
    private static int slotCount;
    private static boolean[] availableFlags;
    private static int itemCount;
    private static int visibleCount;
    private static int firstItem;
    private static int cellRow;
    /**
     * Set to targetIndex when an entry is activated and read once by updateInput, which sets it
     * back to -1, so every activation yields exactly one key.
     */
    private static int focusIndex4;
    /**
     * Picks which key table updateInput dispatches on, with values 0 through 7; it also selects
     * the extra drawing that updateCursor does when it is 2.
     */
    private static int lastAction;
    /**
     * Gates both updateInput and updateCursor; when false, neither does anything.
     */
    private static boolean active3;
    /**
     * Repaint request: set by any navigation or toggle, and cleared by updateCursor at the end of
     * every repaint.
     */
    private static boolean dirty2;
    /**
     * When set together with dirty2, updateCursor redraws the whole of layer 12 rather than only
     * the entries that changed.
     */
    private static boolean restartFlag;
    /**
     * One-shot request that turns active3 on and forces a repaint; updateInput consumes it on its
     * next call.
     */
    private static boolean isFrozen;
    /**
     * One-shot request that turns active3 off; it is ignored in any call where isFrozen is also
     * set, because it is checked in the else branch.
     */
    private static boolean pendingStop;
    private static int languageIndex;
    /**
     * Rows are indexed by sprite id; loadSprite fills row id from bankData, and loadStage reads
     * element 1 of that row.
     */
    private static int[][] costTable2;
    /**
     * Slot table filled by allocSlot; a null entry counts as free.
     */
    public static Effects[] sprites2;
    static int resourceBase;
    /**
     * Read by showResults for the spawn position and animation, and set to null by
     * releaseResources.
     */
    public static Effects currentCanvas;
    static Effects[] blockList;
    private static int bonusCount2;
    /**
     * baseScore, bonusScoreA, bonusScoreB, extraScore and priceG are always summed together by
     * updateTurn and showResults.
     */
    private static int baseScore;
    private static int bonusScoreA;
    private static int bonusScoreB;
    private static int extraScore;
    private static int priceG;
    static int difficulty;
    private static int totalScore;
    /**
     * Written by startLevel from its price argument; 0 makes updateTurn fire event 2, and 1 makes
     * saveState restore cameraX2.
     */
    private static int bossTimer;
    private static int nextLevel;
    static int playerRow;
    static int curCol;
    private static boolean menuRestored;
    /**
     * Counted down by updateInput, once per call while timerOn is set, and otherwise only while
     * isActive() is false; case 19 acts only after it has run out.
     */
    private static int cooldown;
    /**
     * While set, updateInput spends every call counting down cooldown and handles no input.
     */
    private static boolean timerOn;
    private static boolean exitRequested;
    private static int[] menuEntries;
    /**
     * Navigation action that updateInput reads on each call: 1/8 step up, 2/14 step down, 5/11
     * activate, 18 and 19 back-style actions.
     */
    static int pendingAction3;
    /**
     * Highlighted entry of layer 12; only values from 7 to 7 + visibleCount - 1 are drawn as
     * highlighted.
     */
    private static int targetIndex;
    private static int animStep2;
    private static int transitionStep;
    /**
     * Last entry drawn highlighted, which the partial redraw in updateCursor compares with
     * targetIndex.
     */
    private static int prevIndex;
    private static int confirmedIndex;
    private static int buyState;
    static int targetX;
    static int targetY;
    private static boolean dirtyScreen;
    private static int menuTick;
    private static int menuFrame;

    /**
     * Runs once per call: it applies pending activate or deactivate requests, turns pendingAction3
     * into a selection move or a key, adds the two hardware buttons, then dispatches the key
     * through the table for lastAction.
     */
    private static void updateInput() {
        int key2;

        // isFrozen is tested first, so if both requests are pending in the same call, the canvas
        // is switched on and pendingStop waits for a later call.
        if (isFrozen) {
            isFrozen = false;
            active3 = true;
            dirty2 = true;
        } else if (pendingStop) {
            pendingStop = false;
            active3 = false;
        }
        if (!active3) {
            return;
        }

        // Trace with cooldown = 10, as set by key 62: ten calls take it to 0, the eleventh starts
        // DelayedAction, blocks this thread for 1000 ms, and leaves cooldown at -1.
        if (timerOn) {
            if (cooldown <= 0) {
                timerOn = false;
                try {
                    new Thread(new DelayedAction()).start();
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException _ex) {
                    }
                } catch (Exception _ex) {
                }
            }
            // Runs on every timed call, including the one that fires, so no input is read until
            // timerOn has been cleared.
            cooldown--;
            return;
        }

        // Outside the timed state, cooldown runs down only while isActive() is false; case 19
        // below checks the same condition.
        if (cooldown > 0 && !isActive()) {
            cooldown--;
        }
        // Key to use when no entry key is produced: 2 maps to 29 and 3 maps to 11, as applied
        // after the button checks.
        int fallbackKey = -1;
        switch (pendingAction3) {
            case 1:
            case 8:
                if (targetIndex != 7 && (targetIndex != 8 || bankLevel != 0)) {
                    queueSound(-1, false);
                }
                dirty2 = true;
                // At the first visible entry, moving up scrolls the list by lowering firstItem
                // unless atFirstItem() says it is already at the start, and it asks for a full
                // redraw.
                if (targetIndex == 7) {
                    restartFlag = true;
                    if (atFirstItem()) {
                    } else {
                        restartFlag = true;
                        dirty2 = true;
                        firstItem--;
                        queueSound(-1, false);
                    }
                    applyLayout();
                }
                // Clears the lock mark on the old entry before moving and sets it on the new one,
                // so exactly one entry of layer 12 stays marked.
                setLocked(12, targetIndex, false);
                // The upper bound here uses itemCount, while the down case uses visibleCount.
                targetIndex = stepIndex(targetIndex, 7, ((7) + itemCount) - 1, false);
                setLocked(12, targetIndex, true);
                break;

            case 2:
            case 14:
                if (targetIndex != ((7) + visibleCount) - 1 && (targetIndex != 8 || bankLevel != 2)) {
                    queueSound(-1, false);
                }
                dirty2 = true;
                // Mirrors the up case: at the last visible entry, moving down raises firstItem
                // unless atLastItem() holds.
                if (targetIndex == ((7) + visibleCount) - 1) {
                    restartFlag = true;
                    if (atLastItem()) {
                    } else {
                        restartFlag = true;
                        dirty2 = true;
                        firstItem++;
                        queueSound(-1, false);
                    }
                    applyLayout();
                }
                setLocked(12, targetIndex, false);
                targetIndex = stepIndex(targetIndex, 7, ((7) + visibleCount) - 1, true);
                setLocked(12, targetIndex, true);
                break;

            case 5:
            case 11:
                // Activating an entry asks for a full redraw, except when lastAction is 2.
                if (lastAction != 2) {
                    restartFlag = true;
                }
                focusIndex4 = targetIndex;
                break;

            case 18:
                // Back action: on page 0 it falls back to key 11 and on page 2 to key 29, so each
                // page handles it through its own table.
                if (lastAction == 0) {
                    fallbackKey = 3;
                    restartFlag = true;
                } else if (lastAction == 2) {
                    fallbackKey = 2;
                    restartFlag = true;
                }
                break;

            case 19:
                // While the countdown is still running and isActive() is false, this action is
                // ignored.
                if (cooldown > 0 && !isActive()) {
                } else {
                    restartFlag = true;
                    if (lastAction == 0) {
                        fallbackKey = 2;
                    }
                }
                break;
        }
        // An activated entry supplies its key from field 11 of the current cellRow layer; -1 means
        // nothing was activated.
        if (focusIndex4 == -1) {
            key2 = -1;
        } else {
            key2 = tileData[cellRow][focusIndex4][11];
            focusIndex4 = -1;
        }
        // Button 128 closes the screen outright; button 256 opens screen 4 from page 0, becomes
        // the back key -100 on other pages, and on page 4 only plays a sound and clears
        // pressedKey.
        if (isButtonPressed(128)) {
            closeScreen();
            queueSound(6, false);
        } else if (isButtonPressed(256)) {
            if (lastAction != 4) {
                if (lastAction == 0) {
                    openScreen(4);
                    queueSound(7, false);
                } else {
                    key2 = -100;
                }
            } else {
                queueSound(7, false);
                BaseCanvas.pressedKey = -1;
            }
        }
        // Cases that play their own sound clear this, so sound 6 is queued only for keys that
        // don't.
        boolean setScreen = true;

        // The fallback also replaces -100 from button 256. On page 2 this is harmless, because
        // -100 and 29 share a case there.
        if (key2 < 0) {
            if (fallbackKey == 2) {
                key2 = 29;
            } else if (fallbackKey == 3) {
                key2 = 11;
            }
        }
        if (key2 != -1) {
            switch (lastAction) {
                case 0:
                    switch (key2) {
                        case 12:
                            awaitingRestart = false;
                            SoundManager.stopAll();
                            setPhase2(1);
                            break;

                        case 49:
                            awaitingRestart = true;
                            setPhase2(1);
                            break;

                        case 10:
                            if ((buttonStates[0] && buttonStates[1])) {
                                setScreen = false;
                            }
                            requestScreen(11, false, true);
                            break;

                        case 13:
                        case 29:
                        case -100:
                            setScreen = false;
                            queueSound(7, false);
                            markMenuVisible();
                            // Leaving the menu picks the last entry only when isActive() is false,
                            // buyState is not 24 and no exit was requested; otherwise it returns
                            // to confirmedIndex.
                            if (!isActive() && (buyState == 24) == false && exitRequested == false) {
                                targetIndex = menuEntries.length - 1;
                            } else {
                                targetIndex = confirmedIndex;
                            }
                            animStep2 = confirmedIndex;
                            exitRequested = false;
                            // Slots are redrawn only when the menu was not restored, flag 14 is
                            // set and buyState is none of 47, 9 or 25.
                            if (buyState != 47 && buyState != 9 && buyState != 25 && menuRestored == false && flags[14]) {
                                redrawSlotsAlt();
                            }
                            closeScreen();
                            restartFlag = true;
                            dirtyScreen = true;
                            break;

                        case 62:
                            queueSound(7, false);
                            // Starts the timed state described above, so the delayed action runs
                            // after roughly eleven more calls.
                            cooldown = 10;
                            timerOn = true;
                            break;

                        case 7:
                            openScreen(2);
                            break;

                        case 14:
                            openScreen(3);
                            break;

                        case 37:
                            openScreen(5);
                            break;

                        case 11:
                            setScreen = false;
                            queueSound(6, false);
                            openScreen(4);
                            break;
                    }

                    break;

                case 4:
                    switch (key2) {
                        case -100:
                        case 2:
                            setScreen = false;
                            queueSound(7, false);
                            openScreen(0);
                            break;

                        case 1:
                            setScreen = false;
                            autoSave();
                            break;
                    }

                    break;

                case 3:
                    switch (key2) {
                        case -100:
                        case 2:
                            setScreen = false;
                            queueSound(7, false);
                            openScreen(0);
                            break;

                        case 1:
                            setScreen(4, true);
                            break;
                    }

                    break;

                case 1:
                    switch (key2) {
                        case -100:
                        case 2:
                            setScreen = false;
                            queueSound(7, false);
                            openScreen(0);
                            break;

                        case 1:
                            openScreen(5);
                            break;
                    }

                    break;

                case 2:
                    switch (key2) {
                        case -100:
                        case 29:
                            SoundManager.stopAll();
                            queueSound(7, false);
                            setScreen = false;
                            setMode(1);
                            openScreen(0);
                            break;

                        case 50:
                            // Each toggle pair swaps the entry's own key, 50 to 51 or 52 to 53 and
                            // back, with replaceItem, so the same entry alternates between the two
                            // cases.
                            setEnabled(0, false);
                            replaceItem(50, 51);
                            setMode(0);
                            dirty2 = true;
                            restartFlag = true;
                            break;

                        case 51:
                            setEnabled(0, true);
                            replaceItem(51, 50);
                            BaseCanvas.soundOverride = true;
                            SoundManager.stopAll();
                            BaseCanvas.soundOverride = false;
                            SoundManager.stopAll();
                            dirty2 = true;
                            restartFlag = true;
                            break;

                        case 52:
                            setEnabled(1, false);
                            replaceItem(52, 53);
                            setMode(1);
                            setScreen = false;
                            dirty2 = true;
                            restartFlag = true;
                            break;

                        case 53:
                            setScreen = false;
                            setEnabled(1, true);
                            replaceItem(53, 52);
                            SoundManager.stopAll();
                            queueSound(1, false);
                            dirty2 = true;
                            restartFlag = true;
                            break;

                        case 9:
                            requestScreen(10, false, true);
                            break;
                    }

                    break;

                case 5:
                    switch (key2) {
                        case -100:
                        case 2:
                            setScreen = false;
                            queueSound(7, false);
                            openScreen(0);
                            break;

                        case 1:
                            // Sets levelChanged and resets transitionStep before switching to
                            // screen 5; saveFlag(false) runs only while isActive() is true.
                            levelChanged = true;
                            transitionStep = 0;
                            drawObject(12, 0, 0, 0);
                            setScreen(5, true);
                            if (isActive()) {
                                saveFlag(false);
                            }
                            break;
                    }

                    break;

                case 6:
                    switch (key2) {
                        case 692:
                            mapId = 0;
                            openScreen(7);
                            break;

                        case -100:
                            queueSound(7, false);
                            setScreen = false;
                            openScreen(2);
                            break;
                    }

                    break;

                case 7:
                    switch (key2) {
                        case 1:
                            // Before screen 5 is entered, cursorCol2 takes bankLevel. When
                            // isActive() is true, bankLevel is then set to -1 instead of setting
                            // levelChanged.
                            showSplash(mapId);
                            dirtyFlags2[11] = true;
                            transitionStep = 0;
                            cursorCol2 = bankLevel;
                            if (!isActive()) {
                                levelChanged = true;
                            } else {
                                cursorCol2 = bankLevel;
                                bankLevel = -1;
                            }
                            setScreen(5, true);
                            break;

                        case -100:
                        case 2:
                            setScreen = false;
                            queueSound(7, false);
                            openScreen(6);
                            break;
                    }

                    break;
            }
            // Plays the generic confirm sound only for keys whose case left setScreen true.
            if (setScreen) {
                queueSound(6, false);
            }

            return;
        } else {
            return;
        }

    }

    /**
     * Repaints layer 12 only when active3 and dirty2 are both set; a full redraw happens first if
     * restartFlag is set, and then only the entries that changed are drawn.
     */
    private static void updateCursor() {
        short shape, type;

        if (!(active3 && dirty2)) {
            return;
        }

        if (restartFlag) {
            // On page 2, entry 10 copies fields 6 and 8 from entry 11 when they differ, so the
            // full redraw shows entry 11's values.
            if (lastAction == 2 && tileData[12][10][6] != tileData[12][11][6]) {
                tileData[12][10][6] = tileData[12][11][6];
                tileData[12][10][8] = tileData[12][11][8];
            }
            drawLayerWithOffset(12, 0, 0);
            if (targetIndex >= 7 && targetIndex < 7 + visibleCount) {
                // draw the selected entry with its highlight style, then restore its fields
                shape = tileData[12][targetIndex][8];
                type = tileData[12][targetIndex][18];
                setField(12, targetIndex, 8, 18);
                setField(12, targetIndex, 18, -1);
                drawItem(12, targetIndex, 0, 0);
                setField(12, targetIndex, 8, shape);
                setField(12, targetIndex, 18, type);
            }
        }
        // Page 2 also draws frame 75 of sprites[0] at the position stored in fields 2 and 3 of
        // tileData[28][9].
        if (lastAction == 2) {
            short x = tileData[28][9][2];
            short y = tileData[28][9][3];
            sprites[0].draw(BaseCanvas.graphics, 75, x, y, 0, 0, 0);
        }
        // The partial redraw runs only when no full redraw happened and the highlight is in the
        // visible range; it repaints the entry at prevIndex so the old highlight is removed.
        if (!restartFlag && targetIndex >= 7 && targetIndex < 7 + visibleCount) {
            for (int i = 0; i < (tileData[12]).length; i++) {
                if ((i != targetIndex && i != prevIndex) || targetIndex == prevIndex) {
                    if (lastAction == 2) {
                        drawObject(12, i, 0, 0);
                    }
                } else {
                    drawObject(12, i, 0, 0);
                }
            }
        }
        // Records the highlighted entry in prevIndex so the next partial redraw knows which entry
        // to repaint, then draws the highlight using the same swap of fields 8 and 18.
        if (targetIndex >= 7 && targetIndex < 7 + visibleCount) {
            prevIndex = targetIndex;
            shape = tileData[12][targetIndex][8];
            type = tileData[12][targetIndex][18];
            setField(12, targetIndex, 8, 18);
            setField(12, targetIndex, 18, -1);
            drawItem(12, targetIndex, 0, 0);
            setField(12, targetIndex, 8, shape);
            setField(12, targetIndex, 18, type);
        }
        // Clearing both flags makes later calls return at once until input asks for another
        // repaint.
        restartFlag = false;
        dirty2 = false;
    }

    /**
     * Stores the new languageIndex before applyKeyState(6, ...) runs, so that call sees the new
     * value.
     */
    private static void setPhase(int n) {
        languageIndex = n;
        applyKeyState(6, true, false, 0);
    }

    /**
     * Builds an Effects object for a sprite id; id 0 always gives null, so callers must allow for
     * that.
     */
    private static Effects loadSprite(int id, int type, boolean skipStage) {
        if (id == 0) {
            return null;
        }
        int[] data = findSpriteData(id);
        try {
            // Fills costTable2[id] from the bank payload first, because loadStage reads
            // costTable2[id][1]; any exception from the copy is swallowed.
            BaseCanvas.copyArray(data, 0, costTable2[id], 0, costTable2[id].length);
        } catch (Exception _ex) {
        }
        Effects sprite = Effects.create(type, id);

        if (!skipStage) {
            loadStage(id);
        }
        try {
            // The sprite's colorData receives costTable2[id], which keeps its earlier contents if
            // the first copy threw.
            BaseCanvas.copyArray(costTable2[id], 0, sprite.colorData, 0, costTable2[id].length);
        } catch (Exception _ex) {
        }
        return sprite;
    }

    /**
     * Scans every bankData row without stopping early, so the last row whose column 14 equals id
     * wins; for a row 25 long the result holds the 7 values from column 18 on, and it is null when
     * no row matches.
     */
    private static int[] findSpriteData(int id) {
        int[] data = null;
        for (int i = 0; i < bankData.length; i++) {
            if (bankData[i][14] == id) {
                data = new int[bankData[i].length - 18];
                try {
                    for (int j = 0; j < data.length; j++) {
                        data[j] = bankData[i][j + 18];
                    }
                } catch (Exception _ex) {
                }
            }
        }
        return data;
    }

    /**
     * Emptying every slot lets allocSlot hand out slots again from index 0.
     */
    private static void clearSlots2() {
        for (int i = 0; i < sprites2.length; i++) {
            sprites2[i] = null;
        }
    }

    /**
     * Returns the slot index holding a newly loaded, reset and activated sprite, or -1.
     */
    private static int allocSlot(int spriteId, int extra) {
        int slot = -1;
        int i = 0;
        // Takes the lowest null slot; the slot == -1 test keeps later null slots from overwriting
        // the first one found.
        for (i = 0; i < (sprites2).length; i++) {
            if (sprites2[i] == null && slot == -1) {
                slot = i;
            }
        }
        for (i = 0; i < (sprites2).length; i++) {
            if (slot == -1 && sprites2[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            sprites2[slot] = loadSprite(spriteId, 0, false);
            (sprites2[slot]).reset();
            (sprites2[slot]).activate();
            return slot;
        }
        // Replaces the first sprite whose flags have bit 1024 set.
        for (i = 0; i < (sprites2).length; i++) {
            if ((sprites2[i].flags & 1024) != 0) {
                sprites2[i] = loadSprite(spriteId, 0, false);
                (sprites2[i]).reset();
                (sprites2[i]).activate();
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the resource, loads the sprite named by costTable2[stage][1] into sprites with
     * resourceBase 17 added, and closes the resource again; costTable2[stage] must be filled
     * before this runs.
     */
    private static void loadStage(int stage) {
        BaseCanvas.openResource("/5");
        resourceBase = 17;
        ensureSprite(costTable2[stage][1] + 17, sprites);
        BaseCanvas.closeResource();
    }

    /**
     * Stores cost as nextLevel and price as bossTimer, clears cooldown, and applies key states 24
     * on and 34 off around clearTransitions(). It finishes with mode 1 and bonus 2.
     */
    private static void startLevel(int cost, int price) {
        cooldown = 0;
        nextLevel = cost;
        bossTimer = price;
        applyKeyState(24, true, false, 0);
        clearTransitions();
        applyKeyState(34, false, false, 0);
        setMode(1);
        bonus = 2;
    }

    /**
     * Restores saved values: dirty from savedFlag, bonusIndex from progressStep, the target from
     * homeX and homeY, and cameraX2 from savedA only when bossTimer is 1. It then resets the
     * cursor and sets bonus to 1.
     */
    private static void saveState() {
        dirty = savedFlag;
        bonusIndex = progressStep;
        if (bossTimer == 1) {
            cameraX2 = savedA;
        }
        targetX = homeX;
        targetY = homeY;
        resetCursor();
        bonus = 1;
    }

    /**
     * Totals the five score parts, advances the player node's counter, refreshes its timer and
     * overlays, checks pairs of children, then fires score events and spawns coins and rewards at
     * the player's slot position.
     */
    private static void updateTurn() {
        TreeNode tree;
        int difficultyLevel = difficulty;
        totalScore = baseScore + bonusScoreA + bonusScoreB + extraScore + priceG;
        tree = findChild(playerRow, curCol, 0);
        // Counter at values[8] wraps at currentTree().values[77]; with a limit of 4, 3 becomes 0.
        tree.children[0].values[8] = (tree.children[0].values[8] + 1) % currentTree().values[77];

        if (difficultyLevel == 0) {
            int fallbackRow = getItemValue(cursorRow, 17);
            int row = getPetTimer(cursorRow);
            int col = getPetValue(cursorRow);
            // Timer is the item's field 16 times 1000, and the grid bonuses are added in the same
            // units.
            tree.children[0].values[4] = getItemValue(cursorRow, 16) * 1000;
            // Row and column are clamped into grid2, and a column of 2 or more resets to
            // fallbackRow and column 1. With col 3, the loop adds grid2[fallbackRow][1] and then
            // grid2[fallbackRow][0], each times 1000.
            if (row >= grid2.length) {
                row = grid2.length - 1;
            }
            if (col >= (grid2[row]).length) {
                col = (grid2[row]).length - 1;
            }
            if (col >= 2) {
                row = fallbackRow;
                col = 1;
            }
            if (isActive() && row < grid2.length && col < (grid2[row]).length) {
                while (col >= 0) {
                    tree.children[0].values[4] += grid2[row][col] * 1000;
                    row = fallbackRow;
                    col--;
                }
            }
            if (sprites2[tree.children[0].values[2]].overlay != null) {
                (sprites2[tree.children[0].values[2]].overlay).dispose();
                (sprites2[tree.children[0].values[2]].shadow).dispose();
                sprites2[tree.children[0].values[2]].overlay = null;
            }
        } else if (tree.children[0].values[4] <= 0) {
            if (sprites2[tree.children[0].values[2]].overlay != null) {
                (sprites2[tree.children[0].values[2]].overlay).dispose();
                (sprites2[tree.children[0].values[2]].shadow).dispose();
                updatePetSprites(playerRow, curCol);
            }
        }
        availableFlags[0] = true;

        // With 2 children one pair (0, 1) is checked, and with 4 children a second pair (2, 3) as
        // well. Frame 0 is set only when all three nodes have values[1] == 1 and both children
        // have bit 128 set in values[9].
        switch (childCount(playerRow)) {
            case 2:
                TreeNode firstChild = findChild(playerRow, 0, 0);
                TreeNode secondChild = findChild(playerRow, 1, 0);
                tree = findChild(playerRow, 0, 4);
                if (tree.values[1] == 1 && firstChild.values[1] == 1 && secondChild.values[1] == 1) {
                    if ((firstChild.children[0].values[9] & 128) != 0 && (secondChild.children[0].values[9] & 128) != 0) {
                        Effects.byId(tree.children[0].values[0]).setFrame(0);
                    }
                }
                break;

            case 4:
                firstChild = findChild(playerRow, 0, 0);
                secondChild = findChild(playerRow, 1, 0);
                tree = findChild(playerRow, 0, 4);
                if (tree.values[1] == 1 && firstChild.values[1] == 1 && secondChild.values[1] == 1) {
                    if ((firstChild.children[0].values[9] & 128) != 0 && (secondChild.children[0].values[9] & 128) != 0) {
                        Effects.byId(tree.children[0].values[0]).setFrame(0);
                    }
                }
                firstChild = findChild(playerRow, 2, 0);
                secondChild = findChild(playerRow, 3, 0);
                tree = findChild(playerRow, 2, 4);
                if (tree.values[1] == 1 && firstChild.values[1] == 1 && secondChild.values[1] == 1) {
                    if ((firstChild.children[0].values[9] & 128) != 0 && (secondChild.children[0].values[9] & 128) != 0) {
                        Effects.byId(tree.children[0].values[0]).setFrame(0);
                    }
                }
                break;
        }
        if (childCount(playerRow) == 4) {
            onEvent(0, playerRow);
        }
        if (bossTimer == 0) {
            onEvent(2, totalScore);
        }
        onProgress(1, totalScore);
        onProgress(8, 0);
        applyEvent(35, totalScore, bossTimer, -1);
        applyEvent(37, bonusCount2, bossTimer, -1);
        int[] slots = readSlots(playerRow, curCol, 0, null);
        if (totalScore > 0) {
            // Coins are split into two spawns: a total of 7 gives 3 and 4, so no coin is lost to
            // integer division.
            int firstHalf = totalScore / 2;
            int secondHalf = totalScore - firstHalf;
            Effects.spawnCoins(firstHalf, slots[0], slots[1] + 7);
            Effects.spawnCoins(secondHalf, slots[0], slots[1] + 7);
        }
        if (bonusCount2 > 0) {
            int remaining;
            // Spawns one reward per unit of bonusCount2.
            for (remaining = bonusCount2; remaining > 0; --remaining) {
                Effects.spawnReward(1, 2, 1, slots[0], slots[1] + 7, difficulty, playerRow, curCol, cursorRow, true);
            }
        }
    }

    /**
     * Clears Effects groups 2 to 5 and layers 0 and 1, releases 2 to 4, and drops currentCanvas,
     * so anything that reads currentCanvas must run before this.
     */
    private static void releaseResources() {
        availableFlags[0] = true;
        Effects.clearGroup(2);
        Effects.clearGroup(3);
        Effects.clearGroup(4);
        Effects.clearGroup(5);
        Effects.clearLayer(0);
        Effects.clearLayer(1);
        Effects.release(2);
        Effects.release(3);
        Effects.release(4);
        currentCanvas = null;
    }

    /**
     * Chooses iconTable row 6, 7 or 8 from the player node's values[3] and adds base * 10; value 1
     * with base 3 gives iconTable[7][0] + 30, and any other value gives 0.
     */
    private static int getTileOffset(int base) {
        TreeNode tree = findChild(playerRow, curCol, 0);
        switch (tree.children[0].values[3]) {
            case 0:
                return iconTable[6][0] + base * 10;

            case 1:
                return iconTable[7][0] + base * 10;

            case 2:
                return iconTable[8][0] + base * 10;
        }
        return 0;
    }

    /**
     * Makes blockList a one-element array holding screen, applies key states 26 on and 25 off, and
     * resets the menu counters and all six step flags before drawing the navigation.
     */
    public static void enterScreen(Effects screen) {
        (blockList = new Effects[1])[0] = screen;
        applyKeyState(26, true, false, 0);
        applyKeyState(25, false, false, 0);
        menuTick = 0;
        menuFrame = 0;
        bonusCount = 0;
        // Chained assignment sets confirmed, gameStarted and the first three step flags to false
        // in one statement.
        confirmed = (gameStarted = (isStepOneDone = (isStepTwoDone = (isStepThreeDone = false))));
        isStepFourDone = false;
        isStepFiveDone = false;
        isStepSixDone = false;
        drawNavigation(true);
    }

    /**
     * Starts a cooldown of 10, stops all sound and plays sound 4, then spawns effects around
     * currentCanvas and sets its animation 11, so currentCanvas must not be null.
     */
    private static void showResults() {
        cooldown = 10;
        int diff = baseScore + bonusScoreA + bonusScoreB + extraScore + priceG;
        SoundManager.stopAll();
        queueSound(4, false);
        if (diff > 0) {
            // For any int, nextInt() % 25 lies in -24 to 24, so each offset falls between 86 and
            // 134.
            int xl = 110 + BaseCanvas.random.nextInt() % 25;
            int xr = 110 + BaseCanvas.random.nextInt() % 25;
            Effects.spawn(currentCanvas.posX - xl, currentCanvas.posY + 15, 10, 4, 18, true, 3, -1, false, false, 1);
            Effects.spawn(currentCanvas.posX - xr, currentCanvas.posY + 15, 10, 4, 18, true, 3, -1, false, false, 1);
        }
        if (bonusCount2 > 0) {
            int count = bonusCount2;
            while (count > 0) {
                --count;
                int x = 110 + BaseCanvas.random.nextInt() % 25;
                // One effect appears to the right of the canvas per unit of bonusCount2, with a
                // new random offset each time.
                Effects.spawn(currentCanvas.posX + x, currentCanvas.posY + 15, 10, 4, 21, true, 3, -1, false, false, 1);
            }
        }
        currentCanvas.setAnimation(11);
        currentCanvas.setAnimationLoop(11, 4);
    }

    /**
     * blockList gets 7 entries: index 0 holds anim, 1 to 4 are spawned hidden, and 5 and 6 stay
     * null, so code using blockList must allow for null entries.
     */
    public static void initMenu(Effects anim) {
        (blockList = new Effects[7])[0] = anim;
        blockList[1] = Effects.spawn(0, 0, 10, 15, 4, false, 3, -1, false, false, -1);
        blockList[2] = Effects.spawn(0, 0, 10, 15, 4, false, 3, -1, false, false, -1);
        blockList[3] = Effects.spawn(0, 0, 10, 15, 4, false, 3, -1, false, false, -1);
        blockList[4] = Effects.spawn(0, 0, 10, 15, 4, false, 3, -1, false, false, -1);
        blockList[1].setHidden(true);
        blockList[2].setHidden(true);
        blockList[3].setHidden(true);
        blockList[4].setHidden(true);
        applyKeyState(25, false, false, 0);
        menuTick = 0;
        menuFrame = 0;
    }

}
