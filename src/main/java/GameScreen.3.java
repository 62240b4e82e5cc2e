/*
 * Routes per-screen events: handleEvent takes a screen key, a phase code and a value, records the
 * key in selectedSlot, and then either runs an inline branch for that key or passes the phase code
 * and value to a per-screen routine. Most inline branches follow one phase pattern: 0 opens a
 * screen with lock, depth and busy marks; 1 closes it with the matching end calls; 2 updates every
 * frame; 3 and 4 move objects or draw; 5 reacts to a pressed action value; 6 and 7 start slides in
 * and out. All state is in static fields shared by every screen, so one screen's phase can read
 * values that another filled, such as rectBounds, animTimer and the score parts. The imported
 * RecordStore type is used only for the recordStoreHandle field here.
 */
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the class works as one global controller, and its fields keep their
 * values across screens and calls until some branch overwrites them.
 */
public final class GameScreen extends BaseScreen {

    /**
     * Copied from Config when the class is initialised, as are the next three fields, which stay
     * non-final. The halves use a right shift, so an odd size rounds down: for example, 175 >> 1
     * is 87.
     */
    static final int screenWidth = Config.screenWidth;
    private static int screenHeight = Config.screenHeight;
    private static int halfWidth = Config.screenWidth >> 1;
    private static int halfHeight = Config.screenHeight >> 1;

    private static boolean paused = false;
    private static boolean muted = false;
    private static int[][] gridData = null;

    private static String statusText;
    private static int focusIndex;
    private static String message;
    private static int selectedIndex = -1;
    private static int scrollOffset = 0;

    private static boolean autoPlay = false;
    private static boolean redrawPending = false;
    private static boolean inputLocked = false;
    private static boolean dirty5 = false;

    private static int currentScreen = -1;
    private static int previousScreen = -1;
    private static int tickCount = 0;
    private static int frameCount = 0;

    private static boolean soundOn = true;
    private static boolean vibrateOn = true;

    private static MenuPanel currentMenu = null;
    private static String pendingText = null;
    private static int itemLimit = 10;

    private static int bonus = 0;

    /**
     * The shown branches test 1 and 2. Mode 1 lets key 3 enable its level buttons, and mode 2
     * narrows the buttons offered by the key 5 panel.
     */
    public static int gameMode = 0;
    private static int scrollPos = 0;

    private static int lastRow = -1;
    private static int lastCol = -1;
    /**
     * Receives every key passed to handleEvent, including keys that fall to the default branch, so
     * it always names the last dispatched screen.
     */
    private static int selectedSlot = -1;

    // Slide speed of the pop-up panels, in 8-bit fixed point per second
    private static int defaultDelay = 700 << 8;
    /**
     * Per-panel codes. Entries 48 and 49 are passed to setLocked and setSelectedRow when the key 5
     * and key 6 panels finish sliding in.
     */
    private static int[] actionCodes;
    /**
     * Indexed flags. Entries 48 and 49 gate drawing of the two sliding panels' cursors, and
     * entries such as 23, 24, 25 and 36 steer which buttons and message ids are chosen.
     */
    static boolean[] flags = null;
    /**
     * Index 48 holds the key 5 panel's state: 0 at rest, 1 sliding in, 2 sliding out, 3 counting
     * pendingKey down.
     */
    private static int[] actionSlots = null;
    /**
     * Per-panel slide arguments. Slot [2] is the position in 8-bit fixed point, moved by
     * defaultDelay each frame. Slot [0] for panel 48, or slot [1] for panel 49, is the coordinate
     * that BaseScreen.scaleValue derives from it.
     */
    private static int[][] actionArgs = null;
    private static String[] textLines;

    /**
     * Shared cursor animator for the list screens 35, 46 and 43. They call moveTo with the saved
     * cursorPos when chainPending is set, and key 35 resets it after drawing its frame.
     */
    private static Cursor animator = new Cursor();
    public static int[] soundIds = new int[4];
    private static int[] historyValues = new int[20];

    private static boolean hasInput = false;
    private static boolean exitRequested2 = false;
    private static int focusRow = -1;
    private static int activeId = -1;
    private static int hoverId = -1;

    private static int scrollOffset2 = 0;
    /**
     * Up to three owner ids offered by the key 6 panel. Action values 2, 3 and 4 select entries 0,
     * 1 and 2.
     */
    private static int[] activeSlots2 = new int[3];
    private static int[] slotCounts = new int[3];
    /**
     * Number of usable entries in activeSlots2. Counts 1 to 3 choose the key 6 button list and its
     * cursor's vertical offset. A count of 0 together with a bonusScore of 0 makes key 39's
     * confirm raise message 6.
     */
    private static int activeCount;

    private static int animFrame = 0;
    private static int focusIndex2 = -1;
    /**
     * Set from activeSlots2 when the key 6 panel confirms a choice, just before key state 18 is
     * set.
     */
    private static int currentOwner;
    /**
     * Rows indexed by focusIndex2. Column 1 decides whether key 39 shows label 9, and columns 7
     * and 8 are string ids for its labels.
     */
    private static int[][] slotStats;
    /**
     * For each focusIndex2, a list of operand rows whose first entry is an op code. Key 39 reads
     * op-10 rows as three base values in slots 1 to 3 and three additions in slots 4 to 6.
     */
    private static int[][][] borderTiles;
    private static int[] modeValues = new int[3];
    private static int bonusScore = 0;
    private static int[] stageValues = new int[3];
    private static int[][][][] layerData;
    /**
     * Together with savedFlag and savedBonusIndex, these hold copies of playerRow, dirty and
     * bonusIndex. Key 32 writes them back once and clears restorePending, so the restore cannot
     * repeat between its open and confirm phases.
     */
    private static int savedRow = -1;
    private static boolean restorePending = false;
    private static Scene scene;

    private static boolean active = false;
    private static boolean active4 = false;
    private static int pendingAction = 0;
    private static int pendingAction2 = 0;
    private static boolean lockActive = false;
    private static boolean dirty = false;
    /**
     * Distance the key 6 panel travels: it rests at y 160 - progressStep, so a value of 40 gives a
     * rest position of 120.
     */
    private static int progressStep;
    /**
     * Multiplier applied to getLevelProgress before clampHeight in key 4. At the default 100, a
     * progress of 3 gives a height of 300.
     */
    private static int animationSpeed = 100;
    /**
     * Key 4 keeps the last level index from findLevelIndex here. Zero means nothing has been
     * recorded yet, so the first change only stores the index and chooses no message.
     */
    private static int coinPayments = 0;
    /**
     * Flags key 33 walks through while the tracked block passes three zones. active2 means it
     * entered item 3, confirmed that it left it, exitPending that it entered item 4, gameStarted
     * that it left it, and debugOn that it entered item 5. The three step-done flags record which
     * zones a press hit.
     */
    private static boolean active2;
    private static boolean confirmed;
    private static boolean exitPending;
    private static boolean gameStarted;
    private static boolean debugOn;
    private static boolean isStepOneDone;
    private static boolean isStepTwoDone;
    private static boolean isStepThreeDone;
    /**
     * Count of zone hits in key 33. Each hit passes the old value to getTileOffset and then
     * increments it, and a positive count enables the priceF bonus of 10 per extra hit.
     */
    private static int bonusCount = 0;
    /**
     * Scratch rectangles of four ints. arrowPos receives a zone's HUD bounds and arrowDelta the
     * tracked block's screen rectangle; both are refilled before every containment test.
     */
    private static int[] arrowPos = new int[4];
    private static int[] arrowDelta = new int[4];

    private static boolean hasShownHint = false;
    private static int cursorRow = -1;
    private static int targetRow = -1;

    private static int homeX = 0;
    private static int homeY = 0;
    private static boolean savedFlag = false;
    private static int savedBonusIndex = 0;
    private static int[][] cellRects = new int[24][4];
    private static int turnCount = 0;
    private static int resultCount = 0;
    private static boolean pendingNotice = false;
    private static int idleTicks = 0;
    private static int pauseTicks = 0;
    private static int[] rewardTable = new int[7];
    private static int[] childTable = new int[7];
    private static short[][] costTable;
    static int[][] iconTable;
    private static boolean isFirstRun = true;
    private static boolean busyFlag;
    static int itemCount = 0;
    static boolean anyFlag = false;
    private static int bonusIndex = 0;
    static int alignMode = 0;
    /**
     * Shared argument array for substitutePlaceholders, with '#' as the marker. The branches here
     * write only slot 0 before each call, and the other nine slots keep their earlier strings.
     */
    private static String[] formatArgs = {"", "", "", "", "", "", "", "", "", ""};
    private static boolean[] leafFlags;
    private static RecordStore recordStoreHandle;
    static short[][][] tileData;
    private static short[][] cellFlags;
    private static String[][] textTable;
    private static int cameraMode;
    /**
     * Filled by collectHudBounds when key 33 checks a press, then read as four values passed to
     * inRect.
     */
    public static int[] clipRect;
    private static boolean[] availableFlags;
    private static boolean[] dirtyFlags3;
    private static boolean isFrozen;
    /**
     * Key 33 tracks element 0 against its zones and sets the whole array to null once its
     * five-second run ends.
     */
    static Block[] blockList;
    private static int bonusCount2;
    /**
     * Score parts that key 33 computes when its timer expires and key 32 shows as '+' labels. They
     * are the base score, the extra score, two child bonuses, priceF as a percent, priceG as that
     * percent of the sum, and totalScore.
     */
    private static int baseScore;
    private static int bonusScoreA;
    private static int bonusScoreB;
    private static int extraScore;
    private static int priceF;
    private static int priceG;
    static int difficulty;
    private static int totalScore;
    /**
     * Key 30 switches its labels on the values 0 and 1. Key 32 passes it to applyEvent and
     * restores the camera when it is 1.
     */
    private static int bossTimer;
    private static int countdown;
    static int drawMode;
    static int playerRow;
    static int curCol;
    private static int leftCursor;
    private static int messageId;
    private static boolean hintPending;
    /**
     * Set to 30 when key 32 confirms, and to 10 when key 5 opens screen 0 while an inactive screen
     * has a single button.
     */
    private static int cooldown;
    private static int dropCount;
    /**
     * Countdown for key 5 panel state 3. The -1 that step 6 stores makes the next state-3 tick
     * finish at once.
     */
    private static int pendingKey;
    private static boolean advanceQueued;
    /**
     * Ordered item ids that the current panel's cursor walks through. targetIndex indexes it, and
     * the array is replaced whenever a panel finishes sliding in.
     */
    private static int[] buttonIds;
    /**
     * Pending action code read by several screens: 5 and 11 confirm, 16 and 17 change the level.
     * Confirm handlers set it to -1 and call BaseScreen.resetInput, so the same press is handled
     * once.
     */
    static int pendingAction3;
    private static int hoverIndex;
    private static int targetIndex;
    private static int dropMode;
    private static boolean chainPending;
    private static int cursorPos;
    static int targetX;
    static int targetY;
    private static int comboCount;
    /**
     * Key 3 fills rectBounds as left, top, right and bottom of the 12-pixel strip at the right
     * screen edge, and rectOffsets as the strip at x 0 to 12. Key 4 recentres the target when the
     * target lies inside rectBounds, edges included.
     */
    private static int[] rectBounds;
    private static int[] rectOffsets;
    /**
     * Camera layer and chosen child side. A camSide of -1 means no leaf was picked, and key 3
     * resets camLayer to 0 for every value except 4.
     */
    static int camLayer;
    static int camSide;
    private static int dirtyCount;
    /**
     * Set to 36 by key 46 and to 20 by key 43 when they enter their mode.
     */
    private static int anchorOffsetY;
    private static boolean dirtyScreen;
    private static boolean isMovingCursor;
    /**
     * Millisecond accumulator shared by keys 32, 39 and 33. Each resets it on open, and frameTime
     * is added once per update tick.
     */
    private static int animTimer;
    /**
     * Progress through key 33's zones, from 0 to 3. Block exits raise it up to the zone's number,
     * and each confirm press raises it again to pick which zone to test.
     */
    private static int hintStep;

    // Dispatches an event to a screen; subCode selects the phase handled for that screen.
    private static void handleEvent(int key, int subCode, int value) {
        // Recorded before the switch, so keys with no branch still update selectedSlot.
        selectedSlot = key;

        // Steps are tested with independent ifs rather than else-ifs. A plain break inside a step
        // leaves the whole switch and skips any later step checks.
        switch (key) {

            // Key 4 keeps the height of item 8 in step with the level. Step 0 sets it from
            // getLevel(), step 2 recomputes it each frame from resource 2, step 3 updates the
            // layer, and step 5 handles the buttons.
            case 4: {
                int value1 = value;
                int step = subCode;
                if (subCode == 0) {
                    refreshPetLabels();
                    showLevelTitle();
                    // The height is progress times animationSpeed: progress 3 at the default 100
                    // gives 300.
                    clampHeight(4, 8, getLevelProgress(getLevel()) * animationSpeed);
                }
                if (step == 2) {
                    // Items 0 and 1 of screen 4 are hidden exactly while isActive() holds, and
                    // this is re-evaluated every frame.
                    setHidden(4, 1, isActive());
                    setHidden(4, 0, isActive());
                    // Maps the count of resource 2 to a level index. wonValue is local to this
                    // frame, while coinPayments carries the index across frames.
                    int wonValue = findLevelIndex(getResourceCount(2));
                    int c2 = getLevelProgress(wonValue) * animationSpeed;
                    // Only a change of level index re-titles the screen. A message id is chosen
                    // only when an earlier index was recorded and the index crosses from below 49
                    // to 49 or more, for example from 48 to 50.
                    if (wonValue != coinPayments) {
                        if (coinPayments != 0) {
                            if (coinPayments < 49 && wonValue >= 49 && !flags[36]) {
                                messageId = 8;
                            } else if (coinPayments < 49 && wonValue >= 49) {
                                messageId = 9;
                            }
                        }
                        coinPayments = wonValue;
                        showLevelTitle();
                    }

                    // A value of 0 or 1 in field 15 of item 8 collapses the height to 0 and marks
                    // item 11 special. Any larger value applies the computed height and clears the
                    // mark.
                    if (tileData[4][8][15] <= 1) {
                        setCellBounds(4, 1);
                        clampHeight(4, 8, 0);
                        setSpecial(4, 11, true);
                    } else {
                        setSpecial(4, 11, false);
                        clampHeight(4, 8, c2);
                    }
                }
                if (step == 3) {
                    updateLayer(key);
                }
                if (step == 5) {
                    switch (value1) {
                        // Action 7 leaves the screen. It plays a sound, queues text 97 when
                        // pendingNotice is set, restarts the idle timer, marks dirtyFlags3[0] and
                        // exits the mode.
                        case 7: {
                            queueSound(7, false);
                            if (pendingNotice) {
                                enqueueTyped(5, getString(97), -1);
                            }
                            setIdleTimer();
                            dirtyFlags3[0] = true;
                            drawBackLabel(playerRow);
                            exitMode();
                            // With rectBounds as key 3 fills it, a target inside the right-edge
                            // strip, edges inclusive, moves to the screen centre; on a 240-wide
                            // screen that is x 120. Both paths then leave the switch.
                            if (targetX >= rectBounds[0] && targetX <= rectBounds[2] && targetY >= rectBounds[1] && targetY <= rectBounds[3]) {
                                targetX = screenWidth / 2;
                                targetY = screenHeight / 2;
                                break;
                            }
                            break;
                        }

                        // Actions 1 and 0 choose phase 1 or 0 through setPhase. While isPaused()
                        // is true, the key is released instead and message is set to the matching
                        // word.
                        case 1:
                            queueSound(6, false);
                            if (isPaused()) {
                                releaseCurrentKey();
                                message = "Coin";
                                break;
                            }
                            setPhase(1);
                            break;
                        case 0:
                            queueSound(6, false);
                            if (isPaused()) {
                                releaseCurrentKey();
                                message = "Cash";
                                break;
                            }
                            setPhase(0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            // Key 3 is the level view. Step 0 sets the two edge strips, step 2 updates the level
            // buttons and handles level changes, step 5 routes keys, step 3 moves objects, and
            // step 4 toggles the info panel.
            case 3: {
                int value1 = value;
                int step = subCode;

                if (subCode == 0) {
                    showSummary();
                    // Bounds run left, top, right, bottom: x from screenWidth - 12 to screenWidth
                    // over the full height. rectOffsets is the matching 12-pixel strip at x 0.
                    rectBounds[0] = screenWidth - 12;
                    rectBounds[2] = screenWidth;
                    rectBounds[1] = 0;
                    rectBounds[3] = screenHeight;
                    rectOffsets[0] = 0;
                    rectOffsets[2] = 12;
                    rectOffsets[1] = 0;
                    rectOffsets[3] = screenHeight;
                }
                // The label lets a set anyFlag abandon the level-change handling with break
                // update, while the later step checks still run.
                update: {
                    if (step == 2) {
                        // Buttons 9 and 10 are usable only while the screen is active in gameMode
                        // 1. Button 10 is off at row 0 unless dirty, button 9 is off when dirty or
                        // at row 5, and drawMode 1 turns both off.
                        if (isActive() && gameMode == 1) {
                            if (playerRow == 0 && !dirty) {
                                setEnabled(3, 10, false);
                            }
                            if (dirty || playerRow == 5) {
                                setEnabled(3, 9, false);
                            }
                            if (drawMode == 1) {
                                setEnabled(3, 10, false);
                                setEnabled(3, 9, false);
                            }
                        } else {
                            setEnabled(3, 9, false);
                            setEnabled(3, 10, false);
                        }
                        // Action 16 with button 5 enabled calls loadLevel(false), and action 17
                        // with button 6 enabled calls loadLevel(true). Only the false path
                        // re-checks leftCursor to disable button 10.
                        if (isEnabled(3, 5) && pendingAction3 == 16) {
                            if (anyFlag) {
                                break update;
                            }
                            // The child count of playerRow before the load decides
                            // updateSelection's argument. It is true when the count is unchanged
                            // (2 before and 2 after) and false when it changed.
                            int oldCount = childCount(playerRow);
                            queueSound(-1, false);
                            isMovingCursor = true;
                            loadLevel(false);
                            if (leftCursor == 0) {
                                setEnabled(3, 10, false);
                            }
                            dirtyFlags3[0] = true;
                            availableFlags[0] = true;
                            if (oldCount == childCount(playerRow)) {
                                updateSelection(true);
                            } else {
                                updateSelection(false);
                            }
                            // A side of -1 on layer 3 resets to side 0, layer 0. After that every
                            // layer except 4 is forced to 0, so layer 4 is the only one kept
                            // across a level change.
                            if (camSide == -1 && camLayer == 3) {
                                camSide = 0;
                                camLayer = 0;
                            }
                            if (camLayer != 4) {
                                camLayer = 0;
                            }
                        }
                        if (isEnabled(3, 6) && pendingAction3 == 17 && !anyFlag) {
                            int oldCount = childCount(playerRow);
                            queueSound(-1, false);
                            isMovingCursor = true;
                            loadLevel(true);
                            dirtyFlags3[0] = true;
                            availableFlags[0] = true;
                            if (oldCount == childCount(playerRow)) {
                                updateSelection(true);
                            } else {
                                updateSelection(false);
                            }
                            if (camSide == -1 && camLayer == 3) {
                                camSide = 0;
                                camLayer = 0;
                            }
                            if (camLayer != 4) {
                                camLayer = 0;
                            }
                        }
                    }
                }
                // Step 5 passes the pressed value to handleKeyAction, and step 3 advances objects
                // by the frame's elapsed time.
                if (step == 5) {
                    handleKeyAction(value1);
                }
                if (step == 3) {
                    updateObjects(key, BaseScreen.frameTime);
                }
                // With anyFlag set while active, the info panel is hidden and button 0 disabled.
                // The panel is shown and button 0 enabled only when anyFlag is clear, the screen
                // is active, flags[48] is clear and drawMode is 0. When inactive without anyFlag,
                // the panel is hidden; the other blocked cases leave it as it was.
                if (step == 4) {
                    if (anyFlag && isActive()) {
                        setInfoVisible(false);
                        setEnabled(3, 0, false);
                        break;
                    }
                    if (anyFlag || !isActive() || flags[48] || (drawMode != 0)) {
                        if (!anyFlag && !isActive()) {
                            setInfoVisible(false);
                        }
                        break;
                    }
                    setInfoVisible(true);
                    setEnabled(3, 0, true);
                }
                break;
            }

            // Key 5 is a sliding panel tracked at index 48. Step 6 starts it sliding in from 300,
            // step 7 starts it sliding out from 0, step 2 moves it, and step 4 draws its cursor.
            case 5: {
                int value1 = value;
                int step = subCode;
                if (step == 0) {
                    setInfoVisible(false);
                }
                if (step == 2) {
                    // State 1 slides in and state 2 slides out. State 3 runs the pendingKey
                    // countdown, and state 0 only closes panel 49 if its flag is still set.
                    switch (actionSlots[48]) {
                        case 0:
                            if (flags[49]) {
                                applyKeyState(49, false, false, 0);
                            }
                            break;
                        case 1:
                            // The position drops by defaultDelay per second of frame time. A 50 ms
                            // frame removes 179200 * 50 / 1000 = 8960, which is 35 in 8-bit fixed
                            // point. The product stays within int range for frames up to about
                            // 11.9 seconds.
                            actionArgs[48][2] -= defaultDelay * BaseScreen.frameTime / 1000;
                            actionArgs[48][0] = BaseScreen.scaleValue(actionArgs[48][2]);
                            // Reaching 0 clamps the coordinate and ends the slide. The button list
                            // then depends on isActive(), active, active4, gameMode and the
                            // pending action pair.
                            if (actionArgs[48][0] <= 0) {
                                actionArgs[48][0] = 0;
                                actionSlots[48] = 0;
                                // When inactive: button 7 alone if active without active4, or in
                                // gameMode 2. Buttons 5 and 7 if active with both pending actions
                                // equal to 5. Otherwise buttonIds stays as it was.
                                if (!isActive()) {
                                    if ((active && !active4) || gameMode == 2) {
                                        targetIndex = 0;
                                        buttonIds = new int[]{7};
                                        setLocked(actionCodes[48], buttonIds[targetIndex], true);
                                    } else if (active && pendingAction == 5 && pendingAction2 == 5) {
                                        targetIndex = 0;
                                        buttonIds = new int[]{5, 7};
                                        setLocked(actionCodes[48], buttonIds[targetIndex], true);
                                    }
                                } else if (isActive()) {
                                    if (!active && flags[25]) {
                                        targetIndex = 0;
                                        buttonIds = new int[]{7};
                                        setLocked(actionCodes[48], buttonIds[targetIndex], true);
                                    } else if (gameMode == 2 && !flags[23] && !flags[24]) {
                                        targetIndex = 0;
                                        buttonIds = new int[]{7};
                                        setLocked(actionCodes[48], buttonIds[targetIndex], true);
                                    } else {
                                        targetIndex = 2;
                                        buttonIds = new int[]{4, 6, 5, 2, 8, 9, 7};
                                        setLocked(actionCodes[48], buttonIds[targetIndex], true);
                                    }
                                }
                                // Runs after every branch once the slide ends, including the one
                                // that keeps the old button list.
                                setSelectedRow(actionCodes[48]);
                            }
                            break;
                        case 2:
                            actionArgs[48][2] += defaultDelay * BaseScreen.frameTime / 1000;
                            actionArgs[48][0] = BaseScreen.scaleValue(actionArgs[48][2]);
                            // The outgoing slide ends at coordinate 300, the value step 6 starts
                            // from. applyKeyState then closes panel 48, and any queued advance is
                            // dropped.
                            if (actionArgs[48][0] >= 300) {
                                applyKeyState(48, false, false, 0);
                                if (advanceQueued) {
                                    advanceQueued = false;
                                }
                            }
                            break;
                        // State 3 lowers field 2 of item 1 by 10 each tick before counting down. A
                        // pendingKey of 2 runs three ticks (2 to 1, 1 to 0, 0 to -1) and lowers
                        // the field by 30.
                        case 3:
                            setField(5, 1, 2, tileData[5][1][2] - 10);
                            --pendingKey;
                            if (pendingKey < 0) {
                                actionArgs[48][0] = 0;
                                actionSlots[48] = 0;
                                setEnabled(5, 6, true);
                                setEnabled(5, 4, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (step == 4) {
                    // The cursor is drawn only while panel 48 is at rest, open and not frozen. On
                    // an inactive screen buttonIds is rebuilt here as {5, 7}, or as {7} when
                    // drawMode is 1 or 2 or dropMode is 3.
                    if (getActionValue(48) == 0 && flags[48] && !isFrozen) {
                        if (!isActive() && flags[48] && getActionValue(48) == 0) {
                            if (drawMode != 1 && drawMode != 2 && dropMode != 3) {
                                buttonIds = new int[]{5, 7};
                            } else {
                                buttonIds = new int[]{7};
                            }
                        }
                        // Fields 2 and 3 of the button's item in screen 5 give the position of
                        // sprite 60.
                        drawSprite(tileData[5][buttonIds[targetIndex]][2], tileData[5][buttonIds[targetIndex]][3], 60);
                    }
                }
                if (step == 5) {
                    // Button 10 of screen 3 is disabled whenever a key 5 action arrives at row 0.
                    if (playerRow == 0) {
                        setEnabled(3, 10, false);
                    }
                    switch (value1) {
                        // Action 6 consumes input, pauses, closes panel 48, enables items 19 and
                        // 20 of screen 56, and sets isFirstRun.
                        case 6:
                            pendingAction3 = -1;
                            BaseScreen.resetInput();
                            queueSound(6, false);
                            enterPause();
                            updateKey(48, false, false);
                            setEnabled(56, 20, true);
                            setEnabled(56, 19, true);
                            isFirstRun = true;
                            break;
                        // Action 7 opens screen 0. When the screen is inactive and offers a single
                        // button, cooldown is set to 10 first.
                        case 7:
                            queueSound(6, false);
                            if (!isActive() && buttonIds.length == 1) {
                                cooldown = 10;
                            }
                            openScreen(0);
                            releaseSprites();
                            break;
                        // Actions 9 and 8 close the panel and choose phase 0 or 1. Action 9 tests
                        // autoPlay before choosing, and action 8 tests isPaused().
                        case 9:
                            queueSound(6, false);
                            updateKey(48, false, false);
                            if (autoPlay) {
                                releaseCurrentKey();
                                message = "Cash";
                                break;
                            }
                            setPhase(0);
                            break;
                        case 8:
                            queueSound(6, false);
                            updateKey(48, false, false);
                            if (isPaused()) {
                                releaseCurrentKey();
                                message = "Coin";
                                break;
                            }
                            setPhase(1);
                            break;
                        // Actions 2, 4 and 5 set key states 39, 33 and 40 and close the panel.
                        // Action 4 also marks the screen dirty and clears transitions, while 2 and
                        // 5 release sprites.
                        case 2:
                            queueSound(6, false);
                            setKeyState(39, true);
                            updateKey(48, false, false);
                            releaseSprites();
                            break;
                        case 4:
                            queueSound(6, false);
                            dirtyScreen = true;
                            clearTransitions();
                            setKeyState(33, true);
                            updateKey(48, false, false);
                            break;
                        case 5:
                            queueSound(6, false);
                            setKeyState(40, true);
                            updateKey(48, false, false);
                            releaseSprites();
                            break;
                        // Action -2 closes the panel with updateKey's third argument set, and only
                        // while the panel is at rest in state 0.
                        case -2:
                            if (getActionValue(48) == 0) {
                                updateKey(48, false, true);
                                queueSound(-1, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Step 6 sets dropCount to 2 and pendingKey to -1, and makes item 10 active only
                // when isActive() holds and gameMode is not 2. It then enters state 1 from 300 <<
                // 8 = 76800, which step 2 lowers to 0.
                if (step == 6) {
                    dropCount = 2;
                    pendingKey = -1;

                    if (isActive() && (gameMode != 2)) {
                        setActive(5, 10, true);
                    } else {
                        setActive(5, 10, false);
                    }
                    setActionValue(48, (byte) 1);
                    actionArgs[48][2] = 300 << 8;
                }
                // Step 7 starts the outgoing slide from 0, and step 2 raises it to 300.
                if (step == 7) {
                    setActionValue(48, (byte) 2);
                    actionArgs[48][2] = 0;
                }
                break;
            }

            // Key 6 is a second sliding panel, at index 49. It moves vertically between 160 and
            // 160 - progressStep and lists up to three owners.
            case 6: {
                int value1 = value;
                int step = subCode;
                if (step == 0) {
                    // Step 0 sets field 6 of item 1 from activeCount: 146 for one entry, 147 for
                    // two. Other counts keep the current value.
                    if (activeCount == 1) {
                        setField(6, 1, 6, 146);
                    }

                    if (activeCount == 2) {
                        setField(6, 1, 6, 147);
                    }
                }

                if (step == 2) {
                    switch (getActionValue(49)) {
                        case 1:
                            actionArgs[49][2] -= defaultDelay * BaseScreen.frameTime / 1000;
                            actionArgs[49][1] = BaseScreen.scaleValue(actionArgs[49][2]);
                            // Sliding in stops at 160 - progressStep, and then buttonIds grows
                            // with activeCount: {2}, {2, 3} or {2, 3, 4}. A count of 0 or above 3
                            // keeps the previous list.
                            if (actionArgs[49][1] <= 160 - progressStep) {
                                actionArgs[49][1] = 160 - progressStep;
                                setActionValue(49, (byte) 0);
                                targetIndex = 0;
                                if (activeCount == 1) {
                                    buttonIds = new int[]{2};
                                } else if (activeCount == 2) {
                                    buttonIds = new int[]{2, 3};
                                } else if (activeCount == 3) {
                                    buttonIds = new int[]{2, 3, 4};
                                }
                                setLocked(actionCodes[49], buttonIds[targetIndex], true);
                                setSelectedRow(actionCodes[49]);
                            }
                            break;
                        case 2:
                            actionArgs[49][2] += defaultDelay * BaseScreen.frameTime / 1000;
                            actionArgs[49][1] = BaseScreen.scaleValue(actionArgs[49][2]);
                            // Sliding out stops at 160 and closes panel 49. A queued advance is
                            // then passed to panel 48 through updateKey(48, true, true).
                            if (actionArgs[49][1] >= 160) {
                                updateKey(49, false, false);
                                if (advanceQueued) {
                                    advanceQueued = false;
                                    updateKey(48, true, true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // updateLayer(6) runs every frame, whatever the slide state.
                    updateLayer(6);
                }
                if (step == 4) {
                    if (getActionValue(49) == 0 && flags[49] && !isFrozen) {
                        // The sprite is placed 40 plus 22 per missing entry lower. activeCount 1
                        // adds 40 + 22 * 2 = 84, and activeCount 3 adds 40.
                        drawSprite(tileData[6][buttonIds[targetIndex]][2], tileData[6][buttonIds[targetIndex]][3] + 40 + 22 * (3 - activeCount), 61);
                    }
                }
                if (step == 5) {
                    switch (value1) {
                        case 2:
                        case 3:
                        case 4:
                            queueSound(6, false);
                            updateKey(49, false, false);
                            // Values 2, 3 and 4 map to activeSlots2[0], [1] and [2]; value 3, for
                            // example, selects activeSlots2[1]. Key state 18 is then set.
                            currentOwner = activeSlots2[value1 - 2];
                            setKeyState(18, true);
                            break;
                        case -2:
                            if (getActionValue(49) == 0) {
                                updateKey(49, false, true);
                                queueSound(-1, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Step 6 leaves opening to resetPanel. Step 7 starts the slide out from (160 -
                // progressStep) << 8, because shift binds more loosely than subtraction; a
                // progressStep of 40 gives 30720.
                if (step == 6) {
                    resetPanel();
                }
                if (step == 7) {
                    setActionValue(49, (byte) 2);
                    actionArgs[49][2] = 160 - progressStep << 8;
                }
                break;
            }
            // These keys are handled by separate routines that receive the same phase code and
            // value.
            case 81:
                handleLayerEvent(subCode, value);
                break;
            case 71:
                handleNavEvent(subCode, value);
                break;

            // Key 32 shows the score breakdown. Step 0 opens it and fills '+' labels from the
            // score fields, step 2 blinks the prompt, step 5 confirms, and step 1 closes and
            // chooses the camera side.
            case 32: {
                int value1 = value;
                int step = subCode;
                if (subCode == 0) {
                    beginLock();
                    pushDepth();
                    beginBusy();
                    setKeyVisible(indexOfKeyCode(key), true);
                    markKeyDirty(indexOfKeyCode(key));
                    setHidden(4, 1, true);
                    setHidden(4, 0, true);
                    animTimer = 0;
                    // lj is the first child of node 0 under playerRow and curCol; its values[8]
                    // decides how label 10 is worded.
                    TreeNode lj = findChild(playerRow, curCol, 0).children[0];
                    // Each number is padded by BaseScreen.formatNumber with alignMode and a
                    // non-breaking space, then prefixed with '+'.
                    setLabel(32, 8, new StringBuffer().append("+").append(BaseScreen.formatNumber(baseScore, alignMode, "\u00a0")).toString());
                    setLabel(32, 17, new StringBuffer().append("+").append(BaseScreen.formatNumber(extraScore, alignMode, "\u00a0")).toString());
                    setLabel(32, 9, new StringBuffer().append("+").append(BaseScreen.formatNumber(bonusScoreA + bonusScoreB, alignMode, "\u00a0")).toString());
                    // A values[8] other than 1 shows template 591 with priceF, the percentage, in
                    // place of '#'. A value of 1 shows priceG, the amount that percentage
                    // produced.
                    if (lj.values[8] != 1) {
                        String value2 = BaseScreen.formatNumber(priceF, alignMode, "\u00a0");
                        String template = getString(591);
                        formatArgs[0] = value2;
                        setLabel(32, 10, substitutePlaceholders(template, formatArgs, '#'));
                    } else {
                        setLabel(32, 10, new StringBuffer().append("+").append(BaseScreen.formatNumber(priceG, alignMode, "\u00a0")).toString());
                    }
                    setLabel(32, 11, new StringBuffer().append("+").append(BaseScreen.formatNumber(totalScore, alignMode, "\u00a0")).toString());
                    setLabel(32, 20, new StringBuffer().append("+").append(BaseScreen.formatNumber(bonusCount2, alignMode, "\u00a0")).toString());
                    updateTurn();
                    // A pending restore puts back playerRow, dirty and bonusIndex and clears the
                    // flag, so the same block in step 5 does nothing afterwards.
                    if (restorePending) {
                        playerRow = savedRow;
                        dirty = savedFlag;
                        bonusIndex = savedBonusIndex;
                        restorePending = false;
                    }
                }
                if (step == 2) {
                    // Nothing blinks until one second of frame time has accumulated. After that,
                    // bit 9 of the clock flips every 512 ms, giving a 1024 ms on-off cycle.
                    if (animTimer >= 1000) {
                        // Blinks the prompt while the screen is shown
                        setSpecial(32, 6, (System.currentTimeMillis() & 512) != 0);
                    } else {
                        animTimer += BaseScreen.frameTime;
                    }
                }
                // The screen confirms on value 21 or on pending action 11 or 5. Setting
                // pendingAction3 to -1 and calling resetInput at the end consume the press.
                if (step == 5 && (value1 == 21 || pendingAction3 == 11 || pendingAction3 == 5)) {
                    cooldown = 30;
                    queueSound(6, false);
                    if (restorePending) {
                        playerRow = savedRow;
                        dirty = savedFlag;
                        bonusIndex = savedBonusIndex;
                        restorePending = false;
                    }
                    // applyEvent receives 8, bossTimer, cursorRow and priceF. The camera then
                    // follows updateCamera unless dirty is set, in which case the target is
                    // centred instead.
                    applyEvent(8, bossTimer, cursorRow, priceF);
                    setKeyState(indexOfKeyCode(key), false);
                    if (!dirty) {
                        updateCamera();
                    } else {
                        targetX = screenWidth / 2;
                        targetY = screenHeight / 2;
                    }
                    pendingAction3 = -1;
                    BaseScreen.resetInput();
                }
                // Step 1 saves state and ends the lock, depth and busy marks that step 0 began, so
                // it must follow an earlier step 0.
                if (step == 1) {
                    saveState();
                    endLock();
                    popDepth();
                    endBusy();
                    if (bossTimer == 1) {
                        restoreCamera();
                    }
                    setZoom(2);
                    // On layer 0 the first non-empty leaf of playerRow is recorded and camSide
                    // names it. With two children only leaf 0 is tested and leaf 1 is the
                    // fallback. Otherwise leaves 0, 1 and 2 are tested and leaf 3 is the fallback,
                    // so empty leaves 0 and 1 select leaf 2.
                    if (camLayer == 0) {
                        if (childCount(playerRow) == 2) {
                            if (!isEmptyLeaf(playerRow, 0)) {
                                recordStore(playerRow, 0, dirtyCount);
                                camSide = 0;
                            } else {
                                recordStore(playerRow, 1, dirtyCount);
                                camSide = 1;
                            }
                        } else if (!isEmptyLeaf(playerRow, 0)) {
                            recordStore(playerRow, 0, dirtyCount);
                            camSide = 0;
                        } else if (!isEmptyLeaf(playerRow, 1)) {
                            recordStore(playerRow, 1, dirtyCount);
                            camSide = 1;
                        } else if (!isEmptyLeaf(playerRow, 2)) {
                            recordStore(playerRow, 2, dirtyCount);
                            camSide = 2;
                        } else {
                            recordStore(playerRow, 3, dirtyCount);
                            camSide = 3;
                        }
                        // On layer 0 the target goes home only when dirty is clear. Any other
                        // layer always sends the target home and sets camSide to -1.
                        if (!dirty) {
                            targetX = homeX;
                            targetY = homeY;
                        }
                        camLayer = 0;
                    } else {
                        targetX = homeX;
                        targetY = homeY;
                        camSide = -1;
                    }
                }
                break;
            }

            // Key 35 is a list screen over category 0. Phase 9 prepares moves and tab 6, 10 draws
            // and resets the animator, 0 opens, 2 reacts to input, 3 and 4 draw, and 1 closes with
            // the matching end calls.
            case 35: {
                int value1 = subCode;
                if (subCode == 9) {
                    prepareUnitMove(36, 37, 3, 1, 6, 4, 5, 0, 8, 9, 7);
                    selectTab(6, 0);
                    setActive(36, 11, isActive());
                    setActive(36, 10, isActive());
                    // Without chainPending the cursor position and combo restart at 0. With it,
                    // the animator is moved to the saved cursorPos.
                    if (!chainPending) {
                        cursorPos = 0;
                        comboCount = 0;
                    } else if (chainPending) {
                        animator.moveTo(4, cursorPos, false);
                    }
                }
                if (value1 == 10) {
                    drawFrame();
                    animator.reset();
                }
                if (value1 == 0) {
                    hoverIndex = -1;
                    beginBusy();
                    beginLock();
                    pushDepth();
                    setKeyVisible(indexOfKeyCode(key), true);
                    markKeyDirty(indexOfKeyCode(key));
                }
                if (value1 == 2) {
                    updateHoverState();
                    if (hasInput) {
                        // An entry that is neither unlocked nor available enters mode 1 when
                        // canUnlock allows it, with sound 20 if field 5 of its tile is 1 and sound
                        // 13 otherwise. An unlocked or available entry only plays sound 19, and an
                        // entry that cannot be unlocked does nothing.
                        if (!isUnlocked(0, currentCost6()) && !isAvailable(0, currentCost6())) {
                            if (canUnlock(0, currentCost6())) {
                                if (getTile(0, currentCost6(), 5) == 1) {
                                    queueSound(20, false);
                                } else {
                                    queueSound(13, false);
                                }
                                resetNavigation();
                                anyFlag = false;
                                enterMode(1, currentCost6());
                                dirtyFlags3[0] = true;
                            }
                        } else {
                            queueSound(19, false);
                        }
                    } else if (exitRequested2) {
                        queueSound(6, false);
                        setSelectedCell(0, currentCost6());
                    }
                }
                if (value1 == 3) {
                    redrawFrame();
                }
                if (value1 == 4) {
                    drawRow6Info();
                    drawBoard(false);
                }
                if (value1 == 1) {
                    closeList();
                    endBusy();
                    endLock();
                    popDepth();
                }
                break;
            }

            // Key 46 repeats key 35's list pattern over category 3 with tab 9, and enters mode 4.
            case 46: {
                int value1 = subCode;
                if (subCode == 9) {
                    prepareUnitMove(44, 45, 3, 1, 4, 5, 6, 0, 8, 9, 7);
                    selectTab(9, 3);
                    animator.hasHit = true;
                    if (!chainPending) {
                        cursorPos = 0;
                    } else if (chainPending) {
                        animator.moveTo(5, cursorPos, false);
                    }
                }
                if (value1 == 10) {
                    drawFrame();
                }
                if (value1 == 0) {
                    hoverIndex = -1;
                    beginBusy();
                    beginLock();
                    pushDepth();
                    setKeyVisible(indexOfKeyCode(key), true);
                    markKeyDirty(indexOfKeyCode(key));
                }
                if (value1 == 2) {
                    updateHoverState();
                    if (hasInput) {
                        // An unlocked entry with no pending work plays sound 19. A pending or
                        // unlockable entry enters mode 4 when hasPendingHint() allows it;
                        // otherwise text 138 is queued with 31 and 133.
                        if (!hasPending(3, cellFlagsValue()) && isUnlocked(3, cellFlagsValue())) {
                            queueSound(19, false);
                        } else if (hasPending(3, cellFlagsValue()) || canUnlock(3, cellFlagsValue())) {
                            if (hasPendingHint()) {
                                if (getTile(3, cellFlagsValue(), 5) == 1) {
                                    queueSound(20, false);
                                } else {
                                    queueSound(13, false);
                                }
                                resetNavigation();
                                // With anyFlag set, the target jumps to x 168 on row 0 or x 1 on
                                // other rows, both at y 120, and updateCamera is skipped.
                                if (anyFlag) {
                                    if (playerRow == 0) {
                                        targetX = 168;
                                        targetY = 120;
                                    } else {
                                        targetX = 1;
                                        targetY = 120;
                                    }
                                }
                                enterMode(4, cellFlagsValue());
                                // dirtyCount 0 and anchor 36 set this mode apart from key 43's
                                // values of 1 and 20. Key 32 later passes dirtyCount to
                                // recordStore.
                                dirtyCount = 0;
                                anchorOffsetY = 36;
                                if (!anyFlag) {
                                    updateCamera();
                                }
                            } else {
                                enqueueTextValue(getString(138), 31, getString(133));
                            }
                        }
                    } else if (exitRequested2) {
                        queueSound(6, false);
                        setSelectedCell(3, cellFlagsValue());
                    }
                }
                if (value1 == 3) {
                    redrawFrame();
                }
                if (value1 == 4) {
                    drawPanel(43);
                    drawRow5Info();
                    drawBoard(false);
                }
                if (value1 == 1) {
                    closeList();
                    endBusy();
                    endLock();
                    popDepth();
                }
                break;
            }

            // Key 43 repeats key 46 for category 2 with tab 8, mode 3, dirtyCount 1 and
            // anchorOffsetY 20; its refusal text uses strings 140, 32 and 134.
            case 43: {
                int value1 = subCode;
                if (subCode == 9) {
                    prepareUnitMove(44, 45, 3, 1, 4, 5, 6, 0, 8, 9, 7);
                    selectTab(8, 2);
                    animator.hasHit = true;
                    if (!chainPending) {
                        cursorPos = 0;
                    } else if (chainPending) {
                        animator.moveTo(5, cursorPos, false);
                    }
                }
                if (value1 == 10) {
                    drawFrame();
                }
                if (value1 == 0) {
                    hoverIndex = -1;
                    beginBusy();
                    beginLock();
                    pushDepth();
                    setKeyVisible(indexOfKeyCode(key), true);
                    markKeyDirty(indexOfKeyCode(key));
                }
                if (value1 == 2) {
                    updateHoverState();
                    if (hasInput) {
                        if (!hasPending(2, currentSelection()) && isUnlocked(2, currentSelection())) {
                            queueSound(19, false);
                        } else if (hasPending(2, currentSelection()) || canUnlock(2, currentSelection())) {
                            if (hasPendingHint()) {
                                if (getTile(2, currentSelection(), 5) == 1) {
                                    queueSound(20, false);
                                } else {
                                    queueSound(13, false);
                                }
                                resetNavigation();
                                if (anyFlag) {
                                    if (playerRow == 0) {
                                        targetX = 168;
                                        targetY = 120;
                                    } else {
                                        targetX = 1;
                                        targetY = 120;
                                    }
                                }
                                enterMode(3, currentSelection());
                                dirtyCount = 1;
                                if (!anyFlag) {
                                    updateCamera();
                                }
                                anchorOffsetY = 20;
                            } else {
                                enqueueTextValue(getString(140), 32, getString(134));
                            }
                        }
                    } else if (exitRequested2) {
                        queueSound(6, false);
                        setSelectedCell(2, currentSelection());
                    }
                }
                if (value1 == 3) {
                    redrawFrame();
                }
                if (value1 == 4) {
                    drawRow4Info();
                    drawBoard(false);
                }
                if (value1 == 1) {
                    closeList();
                    endBusy();
                    endLock();
                    popDepth();
                }
                break;
            }
            case 7:
                handleSelectEvent(subCode, value);
                break;
            case 38:
                handleTick(subCode, value);
                break;
            case 23:
                handleAction(subCode, value);
                break;
            case 67:
                runRewardPhase(subCode, value);
                break;
            case 51:
                handleAction2(subCode, value);
                break;
            case 76:
                handleSpecialEvent(subCode, value);
                break;

            // Key 39 shows the entry at focusIndex2. Step 0 closes both sliding panels and fills
            // the labels, step 2 blinks item 17, step 5 confirms, and step 1 closes.
            case 39: {
                int value1 = value;
                int step = subCode;

                if (step == 0) {
                    setKeyVisible(indexOfKeyCode(key), true);
                    markKeyDirty(indexOfKeyCode(key));
                    // Both sliding panels, 48 and 49, are closed before the lock and depth push.
                    applyKeyState(48, false, false, 0);
                    applyKeyState(49, false, false, 0);
                    beginLock();
                    pushDepth();
                    beginBusy();
                    queueSound(15, false);
                    // A non-zero column 1 shows string slotStats[focusIndex2][7]; zero sets the
                    // label to an empty string.
                    if (slotStats[focusIndex2][1] != 0) {
                        setLabel(39, 9, getString(slotStats[focusIndex2][7]));
                    } else {
                        setLabel(39, 9, "");
                    }
                    setLabel(39, 20, getString(slotStats[focusIndex2][8]));
                    if (isActive()) {
                        setActive(39, 4, false);
                    }
                    // Only op-10 rows write labels 11 to 13, so if several such rows exist the
                    // last one wins. With autoPlay the additions in slots 4 to 6 are left out. The
                    // row {10, 5, 3, 0, 2, 1, 0} shows 7, 4 and 0 without autoPlay, and 5, 3 and 0
                    // with it.
                    for (int idx = 0; idx < borderTiles[focusIndex2].length; ++idx) {
                        int[] operands;
                        switch ((operands = borderTiles[focusIndex2][idx])[0]) {
                            case 10: {
                                int valueA, valueB, valueC;
                                if (autoPlay) {
                                    valueA = operands[1];
                                    valueB = operands[2];
                                    valueC = operands[3];
                                } else {
                                    valueA = operands[1] + operands[4];
                                    valueB = operands[2] + operands[5];
                                    valueC = operands[3] + operands[6];
                                }
                                setLabel(39, 11, new StringBuffer().append("+").append(formatPadded(valueA)).toString());
                                setLabel(39, 12, new StringBuffer().append("+").append(formatPadded(valueB)).toString());
                                setLabel(39, 13, new StringBuffer().append("+").append(formatPadded(valueC)).toString());
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    animTimer = 0;
                    showSummary();
                }
                if (step == 1) {
                    endLock();
                    popDepth();
                    endBusy();
                    resetTarget();
                }
                if (step == 2) {
                    if (animTimer >= 1000) {
                        setSpecial(39, 17, (System.currentTimeMillis() & 512) != 0);
                    } else {
                        animTimer += BaseScreen.frameTime;
                    }
                }
                // The screen confirms on value 19 or on pending action 11 or 5, and clears key
                // state 17. With no active entries and a bonusScore of 0, message 6 is queued
                // through hintPending.
                if (step == 5 && (value1 == 19 || pendingAction3 == 11 || pendingAction3 == 5)) {
                    applyKeyState(17, false, false, 0);
                    if ((activeCount == 0) && (bonusScore == 0)) {
                        messageId = 6;
                        hintPending = true;
                    }
                    queueSound(6, false);
                    pendingAction3 = -1;
                    BaseScreen.resetInput();
                }
                break;
            }

            // Key 33 runs a timed sequence in which blockList[0] should pass HUD zones 3, 4 and 5
            // in order. Step 2 tracks the block and scores after five seconds; step 5 checks a
            // press against the zone named by hintStep.
            case 33: {
                int value1 = subCode;
                if (subCode == 0) {
                    setFrame(33, 3, 35);
                    setFrame(33, 4, 35);
                    setFrame(33, 5, 35);
                    hasShownHint = false;
                    animTimer = 0;
                    hintStep = 0;
                    bonusCount = 0;
                    active2 = false;
                    confirmed = false;
                    exitPending = false;
                    gameStarted = false;
                    debugOn = false;
                    isStepOneDone = false;
                    isStepTwoDone = false;
                    isStepThreeDone = false;
                }
                // Tracks the block entering and leaving each of the three target zones
                if (value1 == 2 && !busyFlag) {
                    if (!active2) {
                        // Each test refills arrowPos with the zone's HUD bounds, and arrowDelta
                        // with the block's shape fitted at its camera-relative position, before
                        // BaseScreen.contains compares them.
                        collectHudBounds(arrowPos, 33, 3);
                        blockList[0].owner.shape.fitInto(arrowDelta, blockList[0].owner.size, blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY());
                        if (BaseScreen.contains(arrowPos, arrowDelta)) {
                            active2 = true;
                        }
                    }
                    if (active2 && !exitPending) {
                        collectHudBounds(arrowPos, 33, 3);
                        blockList[0].owner.shape.fitInto(arrowDelta, blockList[0].owner.size, blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY());
                        // Leaving zone 3 sets confirmed. Until zone 4 is entered this repeats
                        // every tick, setting frame 76 and playing sound 19 while step one is not
                        // done. The hintStep guard keeps hintStep at most 1.
                        if (!BaseScreen.contains(arrowPos, arrowDelta) && active2) {
                            confirmed = true;
                            if (!isStepOneDone) {
                                setFrame(33, 3, 76);
                                setAltFrame(33, 3, 3);
                                if (hintStep < 1) {
                                    ++hintStep;
                                }
                                queueSound(19, false);
                            }
                        }
                    }
                    if (!exitPending && confirmed) {
                        collectHudBounds(arrowPos, 33, 4);
                        blockList[0].owner.shape.fitInto(arrowDelta, blockList[0].owner.size, blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY());
                        if (BaseScreen.contains(arrowPos, arrowDelta)) {
                            exitPending = true;
                        }
                    }
                    // Zone 4 follows the same enter-then-leave pattern and lifts hintStep to at
                    // most 2.
                    if (exitPending && !debugOn) {
                        collectHudBounds(arrowPos, 33, 4);
                        blockList[0].owner.shape.fitInto(arrowDelta, blockList[0].owner.size, blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY());
                        if (!BaseScreen.contains(arrowPos, arrowDelta) && exitPending) {
                            gameStarted = true;
                            if (!isStepTwoDone) {
                                setFrame(33, 4, 76);
                                setAltFrame(33, 4, 3);
                                if (hintStep < 2) {
                                    ++hintStep;
                                }
                                queueSound(19, false);
                            }
                        }
                    }
                    // Entering zone 5 clears gameStarted, so this entry test stops. Leaving zone 5
                    // while step three is not done sets frame 76 and lifts hintStep to at most 3.
                    // Sound 19 plays only once, guarded by hasShownHint.
                    if (gameStarted) {
                        collectHudBounds(arrowPos, 33, 5);
                        blockList[0].owner.shape.fitInto(arrowDelta, blockList[0].owner.size, blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY());
                        if (BaseScreen.contains(arrowPos, arrowDelta)) {
                            debugOn = true;
                            gameStarted = false;
                        }
                    }
                    if (debugOn) {
                        collectHudBounds(arrowPos, 33, 5);
                        blockList[0].owner.shape.fitInto(arrowDelta, blockList[0].owner.size, blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY());
                        if (!BaseScreen.contains(arrowPos, arrowDelta) && debugOn && !isStepThreeDone) {
                            setFrame(33, 5, 76);
                            setAltFrame(33, 5, 3);
                            if (hintStep < 3) {
                                ++hintStep;
                            }
                            if (!hasShownHint) {
                                queueSound(19, false);
                                hasShownHint = true;
                            }
                        }
                    }
                    // After 5000 ms of frame time the run ends: the block is pushed 1000 units
                    // right, countdown is set to 3000, and the score parts are computed.
                    if ((animTimer += BaseScreen.frameTime) >= 5000) {
                        blockList[0].posX += 1000;
                        countdown = 3000;
                        baseScore = getItemValue(cursorRow, 15);
                        TreeNode lj = findChild(playerRow, curCol, 1);
                        TreeNode lj2 = findChild(playerRow, curCol, 2);
                        TreeNode lj3 = findChild(playerRow, curCol, 0);
                        bonusScoreA = 0;
                        bonusScoreB = 0;
                        // Each side child whose values[1] is 1 adds field 14 of the category-2
                        // tile named by its first child. Child 1 feeds bonusScoreB and child 2
                        // feeds bonusScoreA.
                        if (lj.values[1] == 1) {
                            bonusScoreB = getTile(2, lj.children[0].values[1], 14);
                        }
                        if (lj2.values[1] == 1) {
                            bonusScoreA = getTile(2, lj2.children[0].values[1], 14);
                        }
                        // Difficulty picks rows 0/1, 2/3 or 4/5 of iconTable for extraScore and
                        // bonusCount2. Any other difficulty uses row 0 for extraScore and leaves
                        // bonusCount2 unchanged.
                        switch (difficulty) {
                            case 0:
                                extraScore = iconTable[0][0];
                                bonusCount2 = iconTable[1][0];
                                break;
                            case 1:
                                extraScore = iconTable[2][0];
                                bonusCount2 = iconTable[3][0];
                                break;
                            case 2:
                                extraScore = iconTable[4][0];
                                bonusCount2 = iconTable[5][0];
                                break;
                            default:
                                extraScore = iconTable[0][0];
                                break;
                        }
                        priceF = 0;
                        // priceF is non-zero only when bonusCount is positive. It takes row 6, 7
                        // or 8 by the type in values[3], plus 10 per hit beyond the first, so a
                        // row value of 5 with 3 hits gives 25.
                        if (bonusCount > 0) {
                            switch (lj3.children[0].values[3]) {
                                case 0:
                                    priceF = iconTable[6][0] + (bonusCount - 1) * 10;
                                    break;
                                case 1:
                                    priceF = iconTable[7][0] + (bonusCount - 1) * 10;
                                    break;
                                case 2:
                                    priceF = iconTable[8][0] + (bonusCount - 1) * 10;
                                    break;
                                default:
                                    priceF = 0;
                                    break;
                            }
                        }
                        // Integer percent of the summed parts. priceF 15 on 100 + 50 + 20 + 30 =
                        // 200 gives 30, for a totalScore of 230; a sum of 199 gives 2985 / 100 =
                        // 29.
                        priceG = priceF * (extraScore + bonusScoreA + bonusScoreB + baseScore) / 100;
                        // On difficulty 0 a non-zero type drops bonusCount2 to 0. Key 30 uses the
                        // same condition to leave out label 15.
                        if (difficulty == 0 && (lj3.children[0].values[3] != 0)) {
                            bonusCount2 = 0;
                        }
                        totalScore = baseScore + bonusScoreA + bonusScoreB + extraScore + priceG;
                        setKeyState(26, false);
                        setAltFrame(33, 3, 0);
                        setAltFrame(33, 4, 0);
                        setAltFrame(33, 5, 0);
                        showResults();
                        // Once blockList is null, the next step-2 tick of this screen needs a new
                        // block list.
                        blockList = null;
                        animTimer = 0;
                    }
                }
                // A press consumes input and raises hintStep, and the new value picks the zone to
                // test. Because block exits also raise hintStep, a press after the block has left
                // zone 3 tests zone 4.
                if (value1 == 5 && (pendingAction3 == 11 || pendingAction3 == 5)) {
                    setMode(0);
                    pendingAction3 = -1;
                    BaseScreen.resetInput();
                    ++hintStep;
                    if (hintStep == 1) {
                        collectHudBounds(clipRect, 33, 3);
                        // A hit marks the step done and passes the pre-increment bonusCount to
                        // getTileOffset (0 on the first hit). The result is shown in template 591,
                        // with sound 9 on difficulty 0 and sound 10 otherwise. A hit returns from
                        // handleEvent at once.
                        if (inRect(blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY(), clipRect[0], clipRect[1], clipRect[2], clipRect[3])) {
                            isStepOneDone = true;
                            int wonValue = getTileOffset(bonusCount++);
                            setMode(0);
                            if (difficulty == 0) {
                                queueSound(9, false);
                            } else {
                                queueSound(10, false);
                            }
                            String template = getString(591);
                            formatArgs[0] = new StringBuffer().append("").append(wonValue).toString();
                            setLabel(33, 8, substitutePlaceholders(template, formatArgs, '#'));
                            setAltFrame(33, 3, 2);
                            return;
                        }
                        // A miss clears the done flag and shows frame 76 with sound 19.
                        isStepOneDone = false;
                        queueSound(19, false);
                        setFrame(33, 3, 76);
                        setAltFrame(33, 3, 3);
                        return;
                    }
                    if (hintStep == 2) {
                        collectHudBounds(clipRect, 33, 4);
                        if (inRect(blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY(), clipRect[0], clipRect[1], clipRect[2], clipRect[3])) {
                            isStepTwoDone = true;
                            int wonValue = getTileOffset(bonusCount++);
                            setMode(0);
                            if (difficulty == 0) {
                                queueSound(9, false);
                            } else {
                                queueSound(10, false);
                            }
                            String template = getString(591);
                            formatArgs[0] = new StringBuffer().append("").append(wonValue).toString();
                            setLabel(33, 9, substitutePlaceholders(template, formatArgs, '#'));
                            setAltFrame(33, 4, 2);
                            return;
                        }
                        isStepTwoDone = false;
                        queueSound(19, false);
                        setFrame(33, 4, 76);
                        setAltFrame(33, 4, 3);
                        return;
                    }
                    // A zone 5 press gets the same hit and miss handling. A hintStep above 3 tests
                    // no zone.
                    if (hintStep == 3) {
                        collectHudBounds(clipRect, 33, 5);
                        if (inRect(blockList[0].posX - getCameraX(), blockList[0].posY - getCameraY(), clipRect[0], clipRect[1], clipRect[2], clipRect[3])) {
                            isStepThreeDone = true;
                            int wonValue = getTileOffset(bonusCount++);
                            setMode(0);
                            if (difficulty == 0) {
                                queueSound(9, false);
                            } else {
                                queueSound(10, false);
                            }
                            String value2 = getString(591);
                            formatArgs[0] = new StringBuffer().append("").append(wonValue).toString();
                            setLabel(33, 10, substitutePlaceholders(value2, formatArgs, '#'));
                            setAltFrame(33, 5, 2);
                            return;
                        }
                        isStepThreeDone = false;
                        queueSound(19, false);
                        setFrame(33, 5, 76);
                        setFrame(33, 5, 76);
                        setAltFrame(33, 5, 3);
                    }
                }
                break;
            }

            case 19:
                runCodeEntryPhase(subCode, value);
                break;
            case 66:
                runScreenPhase(subCode, value);
                break;
            case 63:
                handlePurchaseEvent(subCode, value);
                break;
            case 16:
                runExitPhase(subCode, value);
                break;
            case 41:
                handleCommandArgs(subCode, value);
                break;
            case 22:
                runInfoPhase(subCode, value);
                break;
            case 17:
                runSettingsPhase(subCode, value);
                break;
            case 58:
                runStatsPhase(subCode, value);
                break;
            case 25:
                runCampPhase(subCode, value);
                break;
            case 60:
                runPhase(subCode, value);
                break;
            case 62:
                runTradePhase(subCode, value);
                break;
            case 70:
                runGalleryPhase(subCode, value);
                break;
            // runMapPhase and runMainMenu receive only the phase code; the value is dropped for
            // them.
            case 64:
                runMapPhase(subCode);
                break;
            case 77:
                runMainMenu(subCode);
                break;
            case 13:
                runPurchasePhase(subCode, value);
                break;
            case 78:
                runOptionsPhase(subCode, value);
                break;
            case 14:
                runDetailsPhase(subCode, value);
                break;
            case 59:
                drawMissionScreen(subCode, value);
                break;
            case 61:
                runMenuPhase(subCode, value);
                break;
            // Key 30 is built from the first child of node 0. Step 0 fills labels from iconTable,
            // step 2 refreshes a timer text, and step 5 passes the value to handleStage.
            case 30: {
                int value1 = value;
                int step = subCode;
                if (subCode == 0) {
                    TreeNode lj = findChild(playerRow, curCol, 0).children[0];
                    setText(30, 4, getString(281));
                    setText(30, 5, new StringBuffer().append("").append(iconTable[9][0]).toString());
                    setText(30, 6, new StringBuffer().append("").append(iconTable[10][0]).toString());
                    // Label 15 shows iconTable row 1 only for type 0. Labels 16 to 20 show rows 3,
                    // 5, 0, 2 and 4, the rows key 33 reads as extraScore and bonusCount2 for each
                    // difficulty.
                    if (lj.values[3] == 0) {
                        setLabel(30, 15, new StringBuffer().append("+").append(iconTable[1][0]).toString());
                    } else {
                        setField(30, 24, 10, 0);
                    }
                    setLabel(30, 16, new StringBuffer().append("+").append(iconTable[3][0]).toString());
                    setLabel(30, 17, new StringBuffer().append("+").append(iconTable[5][0]).toString());
                    setLabel(30, 18, new StringBuffer().append("+").append(iconTable[0][0]).toString());
                    setLabel(30, 19, new StringBuffer().append("+").append(iconTable[2][0]).toString());
                    setLabel(30, 20, new StringBuffer().append("+").append(iconTable[4][0]).toString());
                    // A bossTimer of 0 or 1 selects label 8 and fields 19 to 21 of items 4 to 6.
                    // Any other value leaves them as they were.
                    if (bossTimer == 0) {
                        setLabel(30, 8, getString(263));
                        setField(30, 4, 19, 13);
                        setField(30, 5, 19, 14);
                        setField(30, 6, 19, 15);
                    } else if (bossTimer == 1) {
                        setLabel(30, 8, getString(282));
                        setField(30, 4, 19, 51);
                        setField(30, 5, 19, 53);
                        setField(30, 6, 19, 55);
                        setField(30, 4, 20, 0);
                        setField(30, 5, 20, 1);
                        setField(30, 6, 20, 2);
                        setField(30, 4, 21, 0);
                        setField(30, 5, 21, 1);
                        setField(30, 6, 21, 2);
                    }
                    if (lj.values[4] > 0) {
                        setShown(30, 4, true);
                    } else {
                        setShown(30, 4, false);
                    }
                    if (!isActive()) {
                        setShown(30, 7, true);
                        setShown(30, 5, true);
                        setShown(30, 6, true);
                    }
                }
                // While values[4] is positive, text 4 shows it through formatTime each frame. At 0
                // or below the text goes back to string 281.
                if (step == 2) {
                    TreeNode lj = findChild(playerRow, curCol, 0).children[0];
                    if (lj.values[4] > 0) {
                        setText(30, 4, formatTime(lj.values[4]));
                        setShown(30, 4, false);
                    } else {
                        setShown(30, 4, false);
                        setText(30, 4, getString(281));
                    }
                }
                if (step == 5) {
                    handleStage(value1);
                }
                break;
            }

            case 9:
                runInventoryPhase(subCode, value);
                break;
            // Key 10 refreshes its status panel on every update tick and on every action.
            case 10: {
                int step = subCode;
                if (subCode == 2) {
                    updateStatusPanel();
                    updateLayer(key);
                }
                if (step == 5) {
                    updateStatusPanel();
                }
                break;
            }
            // Key 15 shows and marks key index 13 directly rather than through indexOfKeyCode, and
            // advances objects on step 3.
            case 15: {
                int step = subCode;
                if (subCode == 0) {
                    setKeyVisible(13, true);
                    markKeyDirty(13);
                }
                if (step == 3) {
                    updateObjects(15, BaseScreen.frameTime);
                }
                break;
            }
            // Key 31 re-shows items 0 and 1 of screen 4, which keys 4 and 32 hide, and clears its
            // own three special marks.
            case 31: {
                int step = subCode;
                if (subCode == 0) {
                    setShown(4, 1, true);
                    setShown(4, 0, true);
                    setSpecial(31, 1, false);
                    setSpecial(31, 2, false);
                    setSpecial(31, 3, false);
                }
                if (step == 4) {
                    drawPanel(2);
                }
                break;
            }
            case 49:
                runGuidePhase(subCode, value);
                break;
            case 55:
                runQuestPhase(subCode, value);
                break;
            // Unknown keys change nothing except selectedSlot.
            default:
                break;
        }
    }
}
