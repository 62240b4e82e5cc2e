/*
 * Routes per-screen events of a canvas-based game through one static dispatcher, keeping nearly
 * all interface and game state in static fields that the Layout, ScreenController, Screens and
 * World helpers share. handleScreenEvent records the screen id and then switches on it: many ids
 * are forwarded to helper methods, while the slide-out menu, the options panel, the statistics
 * bar, the detail, result and reward screens and the three-target run are handled inline. Each
 * inline handler branches on the event code: phase 0 fills labels and layout, phase 2 advances
 * slides and timers, phases 3 and 4 paint, phase 5 acts on a command value, and phases 6 and 7
 * start panel slides. Slides keep a scaled position per panel and step it by slideSpeed *
 * frameDelta / 1000 on each update, so frameDelta and graphics must be current before an event is
 * dispatched.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {
    /**
     * Used with screenHeight to build the edge scroll zones, to place the cleared bottom bar 18
     * pixels above the bottom edge and to centre the cursor, so every position derived here
     * follows the current canvas size.
     */
    static final int screenWidth;
    static final int screenHeight;
    static boolean startupDone;
    static boolean resumed;
    static int[][] gridData;
    static String titleText;
    static String subtitleText;
    static String messageText;
    static String infoText;
    /**
     * Set to "Cash" or "Coin" just before the store-unavailable notice is shown, so it records
     * which currency the refused purchase was for; nothing in this dispatcher clears it.
     */
    static String purchaseCurrency;
    /**
     * When true, the menu's store commands 8 and 9 show the unavailable notice instead of opening
     * a store, and type 10 reward entries show only their base amounts without the extra parts.
     */
    private static boolean purchaseRestricted;
    public static int frameCount;
    public static GameFont activeFont;
    private static StringBuffer textBuffer;
    public static String statusText;
    public static int selectedItem;
    public static int gameMode;
    static int animationFrame;
    static int currentScreen;
    /**
     * Slide rate for panels 48 and 49. Each update moves the scaled position by slideSpeed *
     * frameDelta / 1000, e.g. 25600 * 40 / 1000 = 1024 scaled units, which is 4 pixels given that
     * a 300-pixel travel starts at 300 << 8.
     */
    private static int slideSpeed;
    /**
     * Maps a panel index to the layout screen that owns it; the slide code reads entries 48 and 49
     * when it moves focus after a panel settles.
     */
    static final int[] panelScreens;
    static final int panelTotal;
    /**
     * Parallel arrays indexed by panel number; panel 48 is driven by screen 5 and panel 49 by
     * screen 6 below, and panelVisible also gates pointer drawing and the choice of focus lists.
     */
    static boolean[] panelVisible;
    static boolean[] panelLocked;
    static boolean[] panelEnabled;
    static int[] panelState;
    /**
     * Index [1] holds the pixel offset tested against the slide limits and index [2] the same
     * offset scaled up by 256 (an opening starts it at 300 << 8); updates change [2] and derive
     * [1] through toPixels, so progress below a pixel carries over between frames.
     */
    static int[][] panelPosition;
    /**
     * On entry 48, bit 0x10 is set when screen 5 starts without a touch screen and bit 0x20 is
     * cleared on every opening-slide update; no other bits are changed here.
     */
    static int[] panelFlags;
    static int[] panelTimers;
    static String[] textTable;
    static int currentLevel;
    /**
     * Shared popup; screen 46 marks it active on event 9 and reopens it at the stored scroll
     * position when a scroll is being restored.
     */
    public static Popup popup;
    public static int cashAmount;
    public static int coinAmount;
    public static int experience;
    public static int energy;
    public static int population;
    static int offsetX;
    static int offsetY;
    public static int tutorialStep;
    /**
     * Value chosen by each options-panel row: command 2, 3 or 4 selects optionValues[cmd - 2], so
     * the array needs at least as many entries as rows shown.
     */
    static int[] optionValues;
    /**
     * Number of options-panel rows: counts 1 to 3 build the focus list {2}, {2, 3} or {2, 3, 4},
     * and the pointer moves down 22 pixels for each row below three.
     */
    static int optionCount;
    /**
     * Selects one row of rewardInfo and of rewardEntries when screen 39 starts; it must be a valid
     * row of both.
     */
    static int rewardIndex;
    static int selectedOption;
    /**
     * Per reward: a non-zero column 1 gives label 9 the text at index column 7, otherwise label 9
     * is emptied; column 8 is always the text index of label 20.
     */
    static int[][] rewardInfo;
    /**
     * Per reward, a list of entries whose element 0 is a type; only type 10 is read here, with
     * three base amounts in elements 1 to 3 and three extras in 4 to 6.
     */
    static int[][][] rewardEntries;
    static int pendingRewards;
    /**
     * savedArea, savedFreeCursor and savedViewState are copied back by screen 32 while restoreArea
     * is set; the flag is cleared on copy, so the restore runs at most once per save.
     */
    static int savedArea;
    static boolean restoreArea;
    static Scene scene;
    static boolean tutorialActive;
    static boolean tutorialDone;
    static int tutorialStage;
    static int tutorialSubStage;
    public static boolean needsRedraw;
    public static boolean freeCursor;
    /**
     * Distance the options panel rises above 160: the slide-in stops at 160 - panelOffset pixels
     * and phase 7 starts the close from there.
     */
    static int panelOffset;
    static boolean repaintAll;
    /**
     * Multiplies the progressFor result to give the value written into element 8 of screen 4.
     */
    private static int barScale;
    /**
     * Last level seen by the statistics update; while it is 0 a level change only records the new
     * level, so the level 49 hints fire only on later changes.
     */
    private static int lastLevel;
    static boolean hintShown;
    /**
     * Progress flags for screen 33: a touched flag is set when the actor's frame overlaps a target
     * and a left flag when it later stops overlapping; they are raised in target order and are not
     * reset in this dispatcher.
     */
    static boolean touchedFirst;
    static boolean leftFirst;
    static boolean touchedSecond;
    static boolean leftSecond;
    static boolean touchedThird;
    static boolean firstDone;
    static boolean secondDone;
    static boolean thirdDone;
    static int bonusLevel;
    /**
     * Reused by the screen 33 overlap tests together with actorRect, one holding the layout target
     * and the other the actor's current frame, so no arrays are created per frame.
     */
    private static int[] targetRect;
    private static int[] actorRect;
    static int stageIndex;
    static int savedCursorX;
    static int savedCursorY;
    static boolean savedFreeCursor;
    static int savedViewState;
    static boolean resultShowing;
    static boolean hintsEnabled;
    /**
     * Reward constants read only from column 0: rows 0 to 5 are tier and extra rewards in pairs,
     * rows 6 to 8 base bonus percents per node type, and rows 9 and 10 are shown as plain numbers
     * on screen 30.
     */
    static int[][] bonusTable;
    public static boolean blinkActive;
    public static boolean bottomBarDirty;
    private static boolean menuClosed;
    public static boolean paused;
    static boolean inputLocked;
    static int viewState;
    static int numberGrouping;
    static String[] formatArgs;
    /**
     * Indexed [screen][element][property]; this code reads properties 2 and 3 as the pointer
     * position, 8 and 12 as the two values chosen by isHighlighted, and property 15 of element 8
     * on screen 4 as the bar check.
     */
    static short[][][] layoutData;
    /**
     * Text per [screen][element], handed back to drawElementText when screens 32 and 39 redraw
     * labels on top of the layout each update.
     */
    static String[][] layoutTexts;
    /**
     * Per-layer flags; entry 0 of both layerDirty and layerChanged is set whenever the area is
     * cycled or re-entered from the statistics screen.
     */
    static boolean[] layerDirty;
    static boolean[] layerChanged;
    static boolean overlayDirty;
    static boolean overlayPending;
    static boolean overlayActive;
    static boolean overlayDrawn;
    /**
     * Set on touch devices while panel 48 slides out; the idle menu branch clears it only on
     * non-touch devices after moving focus back to screen 3.
     */
    private static boolean panelClosedRedraw;
    static boolean fullRedraw;
    static boolean statsRedraw;
    static boolean slideRedraw;
    static boolean mapRedraw;
    static boolean pointerHidden;
    /**
     * actors[0] is the moving actor tested against the three targets on screen 33; the array is
     * set to null when the run ends.
     */
    static Actor[] actors;
    /**
     * Reward figures computed at the end of a screen 33 run and shown by screen 32: totalReward is
     * baseReward + firstBonus + secondBonus + tierReward + bonusAmount, while extraReward has its
     * own label and is not added in.
     */
    static int extraReward;
    static int baseReward;
    static int secondBonus;
    static int firstBonus;
    static int tierReward;
    private static int bonusPercent;
    static int bonusAmount;
    static int tierIndex;
    static int totalReward;
    static int rewardType;
    static int resultDelay;
    static int viewMode;
    static int currentArea;
    static int currentSlot;
    static int buildMode;
    public static int cursorTargetX;
    public static int cursorTargetY;
    /**
     * Hint number queued for display: the statistics update sets 8 or 9 when the level crosses 49,
     * and screen 39 sets 6 when no options or rewards are left.
     */
    public static int pendingHint;
    private static boolean hintQueued;
    /**
     * Set to 10 when tab 0 opens from a one-entry menu without touch and to 30 when the result
     * screen closes; it is only written here.
     */
    public static int messageDelay;
    public static int panelCloseMode;
    /**
     * Counts shake updates of panel 48 in state 3: each update lowers element 1's property 3 by 5
     * and the shake ends once the counter drops below 0; opening sets it to -1 so no shake runs by
     * default.
     */
    public static int shakeTimer;
    /**
     * When set, finishing the slide-out of panel 48 or 49 opens the other panel animated; it is
     * cleared at that moment so the swap happens once per request.
     */
    public static boolean swapPanels;
    /**
     * Element ids the pointer can rest on, with optionIndex picking the current one; optionIndex
     * must stay below menuOptions.length because pointer and focus code index the array directly.
     */
    static int[] menuOptions;
    /**
     * Id of the last pressed button: 16 and 17 cycle areas on screen 3, 11 and 5 also close
     * screens 32 and 39, and -1 marks no press after a command is handled.
     */
    static int pressedButton;
    static int focusIndex;
    static int optionIndex;
    static int areaType;
    /**
     * Decides on event 9 of screen 46 whether scrollPosition is reset to 0 or the popup reopens at
     * it, and while set it also holds back overlay repaints until overlayDrawn.
     */
    static boolean restoringScroll;
    static int scrollPosition;
    static int cursorX;
    static int cursorY;
    /**
     * Rectangles stored as [x0, y0, x1, y1] with inclusive bounds; entering screen 3 fills both
     * with 12-pixel strips at the right and left edges spanning the full height.
     */
    static int[] rightScrollZone;
    static int[] leftScrollZone;
    /**
     * dragState and dragSlot track an item being placed: state 3 with slot -1 is restarted at slot
     * 0, state 4 survives an area change, and state 0 on leaving screen 32 puts dragItem into a
     * slot.
     */
    static int dragState;
    static int dragSlot;
    static int dragItem;
    public static boolean shopOpened;
    static boolean areaSwitched;
    public static int dirtyMask;
    /**
     * Milliseconds accumulated from frameDelta: screens 32 and 39 begin blinking after 1000 and
     * screen 33 ends its run after 3500; each of these screens sets it to 0 when it starts.
     */
    public static int elapsed;
    /**
     * Targets completed on screen 33; each step raises it only up to its own number, so this code
     * never takes it past 3 however many frames repeat a step.
     */
    public static int tutorialProgress;
    /**
     * Drawing target for direct painting; it starts null, so it must be assigned before a paint
     * phase or the end of a run reaches code that draws.
     */
    public static Graphics graphics = null;
    /**
     * Milliseconds since the previous update, used by every slide and timer; slide steps divide by
     * 1000 after multiplying, so a small delta at a low speed can round to a step of 0.
     */
    static int frameDelta;

    // Dispatches a lifecycle event of the given screen to the code handling that screen.
    public static void handleScreenEvent(int screen, int event, int value) {
        // Stored before dispatch so handlers that call Layout.paint(currentScreen) or
        // parentScreen(currentScreen) act on the screen being handled.
        currentScreen = screen;
        switch (screen) {
            case 3:
                {
                    int cmd = value;
                    int phase = event;
                    // Entering screen 3 rebuilds both edge zones from the current size, e.g. a
                    // 240-pixel width gives a right zone from x 228 to 240 and a left zone from 0
                    // to 12, each as tall as the screen.
                    if (event == 0) {
                        needsRedraw = true;
                        ScreenController.resetTouch();
                        rightScrollZone[0] = screenWidth - 12;
                        rightScrollZone[2] = screenWidth;
                        rightScrollZone[1] = 0;
                        rightScrollZone[3] = screenHeight;
                        leftScrollZone[0] = 0;
                        leftScrollZone[2] = 12;
                        leftScrollZone[1] = 0;
                        leftScrollZone[3] = screenHeight;
                    }
                    // Labelled so that a locked input on the previous-area button leaves the whole
                    // update block at once, also skipping the next-area check in that frame.
                    update: {
                        if (phase == 2) {
                            // On touch screens in game mode 1 elements 9 and 10 are hidden case by
                            // case, and the view mode 1 test runs last so it hides both whatever
                            // the earlier tests chose; otherwise both are always hidden.
                            if (ScreenController.hasTouchScreen() && gameMode == 1) {
                                if (currentArea == 0 && !freeCursor) {
                                    Layout.setVisible(3, 10, false);
                                }
                                if (freeCursor || currentArea == 5) {
                                    Layout.setVisible(3, 9, false);
                                }
                                if (viewMode == 1) {
                                    Layout.setVisible(3, 10, false);
                                    Layout.setVisible(3, 9, false);
                                }
                            } else {
                                Layout.setVisible(3, 9, false);
                                Layout.setVisible(3, 10, false);
                            }
                            // Needs both the layout press on element 5 and pressedButton 16, so a
                            // press of element 5 from another button does nothing.
                            if (Layout.isPressed(3, 5) && pressedButton == 16) {
                                if (inputLocked) {
                                    break update;
                                }
                                // The area size is sampled before cycling so the refresh can tell
                                // whether the new area has the same size: equal sizes call
                                // refreshAreaView(true), a change calls it with false.
                                int sizeBefore = World.getAreaSize(currentArea);
                                playSound(-1, false);
                                areaSwitched = true;
                                World.cycleArea(false);
                                if (buildMode == 0) {
                                    Layout.setVisible(3, 10, false);
                                }
                                fullRedraw = true;
                                layerChanged[0] = true;
                                layerDirty[0] = true;
                                if (sizeBefore == World.getAreaSize(currentArea)) {
                                    refreshAreaView(true);
                                } else {
                                    refreshAreaView(false);
                                }
                                // A drag in state 3 with no slot is restarted at slot 0; every
                                // drag state other than 4 is then cleared, so only state 4 carries
                                // across an area change.
                                if (dragSlot == -1 && dragState == 3) {
                                    dragSlot = 0;
                                    dragState = 0;
                                }
                                mapRedraw = true;
                                if (dragState != 4) {
                                    dragState = 0;
                                }
                            }
                            // Mirrors the previous-area branch with cycleArea(true), except that
                            // element 10 stays as it is and a locked input only skips this branch.
                            if (Layout.isPressed(3, 6) && pressedButton == 17 && !inputLocked) {
                                int sizeBefore = World.getAreaSize(currentArea);
                                playSound(-1, false);
                                areaSwitched = true;
                                World.cycleArea(true);
                                fullRedraw = true;
                                layerChanged[0] = true;
                                layerDirty[0] = true;
                                if (sizeBefore == World.getAreaSize(currentArea)) {
                                    refreshAreaView(true);
                                } else {
                                    refreshAreaView(false);
                                }
                                if (dragSlot == -1 && dragState == 3) {
                                    dragSlot = 0;
                                    dragState = 0;
                                }
                                mapRedraw = true;
                                if (dragState != 4) {
                                    dragState = 0;
                                }
                            }
                        }
                    }
                    if (phase == 5) {
                        ScreenController.handleAreaCommand(cmd);
                    }
                    if (phase == 3) {
                        updateScene(currentScreen, frameDelta);
                    }
                    if (phase == 4) {
                        if (!ScreenController.hasTouchScreen() && tutorialStep == 4 || tutorialStep == 5) {
                            showTutorialPointer(2, 0, 0);
                        }
                        // Without a touch screen the bottom-left corner is cleared: the clip is
                        // saved, narrowed to a 50 by 18 box at the bottom, filled and restored, so
                        // only that box changes although the fill spans the full width.
                        if (!ScreenController.hasTouchScreen()) {
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            int barY = screenHeight - 18;
                            setClip(graphics, 0, barY, 50, 18);
                            graphics.setColor(16505247);
                            int fillY = screenHeight - 18;
                            int width = screenWidth;
                            fillRect(graphics, 0, fillY, width, 18);
                            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                    return;
                }
            case 4:
                {
                    int cmd = value;
                    int phase = event;
                    // Entry computes the bar from getExperience, while each update uses
                    // ScreenController.getStat(2); both pass through progressFor and are
                    // multiplied by barScale.
                    if (event == 0) {
                        repaintAll = true;
                        Screens.prepareStats();
                        updateProgressBar();
                        Layout.setValue(4, 8, progressFor(getExperience()) * barScale);
                    }
                    if (phase == 2) {
                        Layout.setEnabled(4, 1, ScreenController.hasTouchScreen());
                        Layout.setEnabled(4, 0, ScreenController.hasTouchScreen());
                        int level;
                        // The level is derived once per update and reused for both the
                        // level-change test and the bar value.
                        int barValue = progressFor(level = levelFor(ScreenController.getStat(2))) * barScale;
                        // Level-crossing hints are checked only when the stored level is non-zero,
                        // so the first level recorded never raises a hint.
                        if (level != lastLevel) {
                            if (lastLevel != 0) {
                                if (lastLevel < 49 && level >= 49 && !panelVisible[36]) {
                                    pendingHint = 8;
                                }
                                if (lastLevel < 49 && level >= 49) {
                                    pendingHint = 9;
                                }
                            }
                            lastLevel = level;
                            updateProgressBar();
                        }
                        // A check value of 1 or less forces the bar to 0, resets element 1 and
                        // raises flag 11; otherwise flag 11 is lowered and the computed bar value
                        // is applied.
                        if (layoutData[4][8][15] <= 1) {
                            Layout.resetElement(4, 1);
                            Layout.setValue(4, 8, 0);
                            Layout.setFlag(4, 11, true);
                        } else {
                            Layout.setFlag(4, 11, false);
                            Layout.setValue(4, 8, barValue);
                        }
                    }
                    if (phase == 3) {
                        Layout.paint(currentScreen);
                    }
                    if (phase == 5) {
                        // Commands 0 and 1 open store 0 or store 1 unless isStoreUnavailable, in
                        // which case the notice is shown and the currency recorded before leaving.
                        switch (cmd) {
                            case 0:
                                playSound(6, false);
                                if (isStoreUnavailable()) {
                                    ScreenController.showStoreUnavailable();
                                    purchaseCurrency = "Cash";
                                    return;
                                }
                                Layout.openStore(0);
                                break;
                            case 1:
                                playSound(6, false);
                                if (isStoreUnavailable()) {
                                    ScreenController.showStoreUnavailable();
                                    purchaseCurrency = "Coin";
                                    return;
                                }
                                Layout.openStore(1);
                                return;
                            case 7:
                                playSound(7, false);
                                if (hintsEnabled) {
                                    showMessage(5, getText(97), -1);
                                }
                                closeMenus();
                                layerChanged[0] = true;
                                fullRedraw = true;
                                enterArea(currentArea);
                                World.enterCurrentArea();
                                // After the area is re-entered, a cursor inside the right-edge
                                // zone is moved to the centre, e.g. 120,160 on a 240 by 320
                                // screen, and the target is set to the same point so no move back
                                // starts.
                                if (cursorX >= rightScrollZone[0] && cursorX <= rightScrollZone[2] && cursorY >= rightScrollZone[1] && cursorY <= rightScrollZone[3]) {
                                    cursorX = screenWidth / 2;
                                    cursorY = screenHeight / 2;
                                    cursorTargetX = cursorX;
                                    cursorTargetY = cursorY;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 5:
                {
                    int cmd = value;
                    int phase = event;
                    // Elements 2 and 4 to 9 get property 6 from column 12 when isHighlighted is
                    // true and from column 8 otherwise; the same seven calls run again after every
                    // update so the choice follows highlight changes.
                    if (event == 0) {
                        if (!ScreenController.hasTouchScreen()) {
                            panelFlags[48] |= 0x10;
                        }
                        Layout.setProperty(5, 5, 6, isHighlighted(5) ? (int) layoutData[5][5][12] : (int) layoutData[5][5][8]);
                        Layout.setProperty(5, 2, 6, isHighlighted(2) ? (int) layoutData[5][2][12] : (int) layoutData[5][2][8]);
                        Layout.setProperty(5, 4, 6, isHighlighted(4) ? (int) layoutData[5][4][12] : (int) layoutData[5][4][8]);
                        Layout.setProperty(5, 6, 6, isHighlighted(6) ? (int) layoutData[5][6][12] : (int) layoutData[5][6][8]);
                        Layout.setProperty(5, 7, 6, isHighlighted(7) ? (int) layoutData[5][7][12] : (int) layoutData[5][7][8]);
                        Layout.setProperty(5, 8, 6, isHighlighted(8) ? (int) layoutData[5][8][12] : (int) layoutData[5][8][8]);
                        Layout.setProperty(5, 9, 6, isHighlighted(9) ? (int) layoutData[5][9][12] : (int) layoutData[5][9][8]);
                    }
                    if (phase == 2) {
                        // panelState[48] drives the menu: 0 is idle, 1 moves toward 0 and settles,
                        // 2 moves toward 300 and hides the panel, 3 shakes.
                        switch (panelState[48]) {
                            case 0:
                                // While idle the options panel is closed if still visible, and on
                                // non-touch devices focus returns once to element 0 of screen 3
                                // after a close.
                                if (panelVisible[49]) {
                                    setPanel(49, false, false, 0);
                                }
                                if (panelClosedRedraw && !ScreenController.hasTouchScreen()) {
                                    Layout.setFocus(3, 0, true);
                                    Layout.resetScroll(3, 0, 0, 0);
                                    panelClosedRedraw = false;
                                }
                                break;
                            case 1:
                                needsRedraw = true;
                                if (gameMode == 1) {
                                    fullRedraw = true;
                                    mapRedraw = true;
                                }
                                // The scaled position falls by slideSpeed * frameDelta / 1000;
                                // multiplying first keeps precision, e.g. 25600 * 40 / 1000 = 1024
                                // scaled units in one frame.
                                panelPosition[48][2] -= slideSpeed * frameDelta / 1000;
                                panelPosition[48][1] = toPixels(panelPosition[48][2]);
                                // On reaching 0 the panel is clamped, marked idle and given a
                                // focus list; without touch the list is {7} in an unfinished
                                // tutorial or mode 2, and {5, 7} at tutorial stage 5, sub-stage 5.
                                if (panelPosition[48][1] <= 0) {
                                    panelPosition[48][1] = 0;
                                    panelState[48] = 0;
                                    if (!ScreenController.hasTouchScreen()) {
                                        if (tutorialActive && !tutorialDone || gameMode == 2) {
                                            optionIndex = 0;
                                            menuOptions = new int[]{7};
                                            Layout.setFocus(panelScreens[48], menuOptions[optionIndex], true);
                                        } else if (tutorialActive && tutorialStage == 5 && tutorialSubStage == 5) {
                                            optionIndex = 0;
                                            menuOptions = new int[]{5, 7};
                                            Layout.setFocus(panelScreens[48], menuOptions[optionIndex], true);
                                        }
                                    } else if (ScreenController.hasTouchScreen()) {
                                        if (!tutorialActive && panelVisible[25]) {
                                            optionIndex = 0;
                                            menuOptions = new int[]{7};
                                            Layout.setFocus(panelScreens[48], menuOptions[optionIndex], true);
                                        } else if (gameMode == 2 && !panelVisible[23] && !panelVisible[24]) {
                                            optionIndex = 0;
                                            menuOptions = new int[]{7};
                                            Layout.setFocus(panelScreens[48], menuOptions[optionIndex], true);
                                        } else {
                                            optionIndex = 2;
                                            menuOptions = new int[]{4, 6, 5, 2, 8, 9, 7};
                                            Layout.setFocus(panelScreens[48], menuOptions[optionIndex], true);
                                        }
                                    }
                                    Layout.refresh(panelScreens[48]);
                                }
                                if (!ScreenController.hasTouchScreen()) {
                                    panelFlags[48] &= ~0x20;
                                }
                                repaintAll = true;
                                break;
                            case 2:
                                needsRedraw = true;
                                if (slideRedraw || gameMode == 2) {
                                    mapRedraw = true;
                                }
                                // Sliding out adds the same step; at 300 pixels or more the menu
                                // is hidden and a pending swap opens the options panel animated.
                                panelPosition[48][2] += slideSpeed * frameDelta / 1000;
                                panelPosition[48][1] = toPixels(panelPosition[48][2]);
                                if (panelPosition[48][1] >= 300) {
                                    setPanel(48, false, false, 0);
                                    if (swapPanels) {
                                        swapPanels = false;
                                        setPanel(49, true, true, 0);
                                    }
                                }
                                if (!ScreenController.hasTouchScreen()) {
                                    bottomBarDirty = true;
                                }
                                overlayDirty = true;
                                if (ScreenController.hasTouchScreen()) {
                                    panelClosedRedraw = true;
                                }
                                if (panelVisible[48]) {
                                    fullRedraw = true;
                                }
                                // Clears the right quarter of the bottom bar without touch or in
                                // mode 2, e.g. x 180 to 240 on a 240-wide screen, 18 pixels tall.
                                if (!ScreenController.hasTouchScreen() || gameMode == 2) {
                                    graphics.setColor(16505247);
                                    int barX = screenWidth - (screenWidth >> 2);
                                    int barY = screenHeight - 18;
                                    int barWidth = screenWidth >> 2;
                                    fillRect(graphics, barX, barY, barWidth, 18);
                                }
                                repaintAll = true;
                                break;
                            case 3:
                                // Each shake update lowers element 1's property 3 by 5; with
                                // shakeTimer 4 the test passes on the fifth update after a total
                                // shift of 25, and the menu then goes idle with elements 4 and 6
                                // shown.
                                Layout.setProperty(5, 1, 3, layoutData[5][1][3] - 5);
                                if (--shakeTimer < 0) {
                                    panelPosition[48][1] = 0;
                                    panelState[48] = 0;
                                    Layout.setVisible(5, 6, true);
                                    Layout.setVisible(5, 4, true);
                                }
                                break;
                            default:
                                break;
                        }
                        Layout.setProperty(5, 5, 6, isHighlighted(5) ? (int) layoutData[5][5][12] : (int) layoutData[5][5][8]);
                        Layout.setProperty(5, 2, 6, isHighlighted(2) ? (int) layoutData[5][2][12] : (int) layoutData[5][2][8]);
                        Layout.setProperty(5, 4, 6, isHighlighted(4) ? (int) layoutData[5][4][12] : (int) layoutData[5][4][8]);
                        Layout.setProperty(5, 6, 6, isHighlighted(6) ? (int) layoutData[5][6][12] : (int) layoutData[5][6][8]);
                        Layout.setProperty(5, 7, 6, isHighlighted(7) ? (int) layoutData[5][7][12] : (int) layoutData[5][7][8]);
                        Layout.setProperty(5, 8, 6, isHighlighted(8) ? (int) layoutData[5][8][12] : (int) layoutData[5][8][8]);
                        Layout.setProperty(5, 9, 6, isHighlighted(9) ? (int) layoutData[5][9][12] : (int) layoutData[5][9][8]);
                    }
                    // The pointer is drawn only while the menu is idle, visible and pointerHidden
                    // is false.
                    if (phase == 4 && panelState[48] == 0 && panelVisible[48] && !pointerHidden) {
                        // Without touch the list is rebuilt on every paint, to {5, 7} normally or
                        // to {7} in view modes 1 and 2 or area type 3, so optionIndex must already
                        // fit the rebuilt list.
                        if (!ScreenController.hasTouchScreen() && panelVisible[48] && panelState[48] == 0) {
                            if (viewMode != 1 && viewMode != 2 && areaType != 3) {
                                menuOptions = new int[]{5, 7};
                            } else {
                                menuOptions = new int[]{7};
                            }
                        }
                        int option = menuOptions[optionIndex];
                        short pointerX = layoutData[5][option][2];
                        int optionRow = menuOptions[optionIndex];
                        drawPointer(pointerX, layoutData[5][optionRow][3], 60);
                    }
                    if (phase == 5) {
                        if (currentArea == 0) {
                            Layout.setVisible(3, 10, false);
                        }
                        switch (cmd) {
                            // Command -2 starts an animated close only from the idle state, so
                            // presses during a slide or a shake are ignored.
                            case -2:
                                if (panelState[48] == 0) {
                                    setPanel(48, false, true, 0);
                                    playSound(-1, false);
                                }
                                break;
                            case 2:
                                playSound(6, false);
                                setPanel(39, true, false, 0);
                                setPanel(48, false, false, 0);
                                Screens.closeMenu();
                                break;
                            // Marks the shop as opened before showing panel 33; while shopOpened
                            // stays set, screen 39 draws no blinking frame around element 17.
                            case 4:
                                {
                                    playSound(6, false);
                                    shopOpened = true;
                                    ScreenController.openShop();
                                    boolean show = true;
                                    int shopPanel = 33;
                                    setPanel(33, show, false, 0);
                                    boolean animated = false;
                                    boolean shown = false;
                                    int menuPanel = 48;
                                    setPanel(48, shown, animated, 0);
                                    break;
                                }
                            case 5:
                                playSound(6, false);
                                setPanel(40, true, false, 0);
                                setPanel(48, false, false, 0);
                                Screens.closeMenu();
                                break;
                            // Clears the pressed button and input before closing the area menu,
                            // then shows elements 19 and 20 of screen 56 and records menuClosed.
                            case 6:
                                pressedButton = -1;
                                resetInput();
                                playSound(6, false);
                                World.closeAreaMenu();
                                setPanel(48, false, false, 0);
                                Layout.setVisible(56, 20, true);
                                Layout.setVisible(56, 19, true);
                                menuClosed = true;
                                break;
                            case 7:
                                playSound(6, false);
                                // A one-entry menu without touch sets messageDelay to 10 before
                                // tab 0 opens.
                                if (!ScreenController.hasTouchScreen() && menuOptions.length == 1) {
                                    messageDelay = 10;
                                }
                                Layout.openTab(0);
                                Screens.closeMenu();
                                break;
                            case 8:
                                playSound(6, false);
                                // Store commands 8 and 9 close the menu first with togglePanel and
                                // then test purchaseRestricted rather than isStoreUnavailable.
                                togglePanel(48, false, false);
                                if (purchaseRestricted) {
                                    ScreenController.showStoreUnavailable();
                                    purchaseCurrency = "Coin";
                                    break;
                                }
                                Layout.openStore(1);
                                break;
                            case 9:
                                playSound(6, false);
                                togglePanel(48, false, false);
                                if (purchaseRestricted) {
                                    ScreenController.showStoreUnavailable();
                                    purchaseCurrency = "Cash";
                                    break;
                                }
                                Layout.openStore(0);
                                break;
                            default:
                                break;
                        }
                    }
                    // Phase 6 prepares an opening: no shake, close mode 2, element 10 active only
                    // on touch outside mode 2, and the scaled position set to 300 << 8 so the
                    // slide starts at 300 pixels and runs to 0.
                    if (phase == 6) {
                        panelCloseMode = 2;
                        shakeTimer = -1;
                        if (ScreenController.hasTouchScreen() && gameMode != 2) {
                            Layout.setActive(5, 10, true);
                        } else {
                            Layout.setActive(5, 10, false);
                        }
                        ScreenController.setPanelState(48, (byte) 1);
                        panelPosition[48][2] = 300 << 8;
                    }
                    // Phase 7 starts a close from position 0, so the slide-out covers the full 300
                    // pixels.
                    if (phase == 7) {
                        ScreenController.setPanelState(48, (byte) 2);
                        panelPosition[48][2] = 0;
                    }
                    return;
                }
            case 6:
                {
                    int cmd = value;
                    int phase = event;
                    if (event == 2) {
                        // The options panel takes its state from getOptionsPanelState rather than
                        // panelState; 1 moves toward its stop, 2 moves back to 160 and closes,
                        // other states only repaint.
                        switch (ScreenController.getOptionsPanelState()) {
                            case 1:
                                needsRedraw = true;
                                if (gameMode == 1) {
                                    fullRedraw = true;
                                    mapRedraw = true;
                                }
                                panelPosition[49][2] -= slideSpeed * frameDelta / 1000;
                                panelPosition[49][1] = toPixels(panelPosition[49][2]);
                                // The opening slide stops at 160 - panelOffset pixels, e.g. 100
                                // when panelOffset is 60; the focus list then holds elements 2 up
                                // to 1 + optionCount, and any other count keeps the previous list.
                                if (panelPosition[49][1] <= 160 - panelOffset) {
                                    panelPosition[49][1] = 160 - panelOffset;
                                    ScreenController.setPanelState(49, (byte) 0);
                                    optionIndex = 0;
                                    if (optionCount == 1) {
                                        menuOptions = new int[]{2};
                                    } else if (optionCount == 2) {
                                        menuOptions = new int[]{2, 3};
                                    } else if (optionCount == 3) {
                                        menuOptions = new int[]{2, 3, 4};
                                    }
                                    Layout.setFocus(panelScreens[49], menuOptions[optionIndex], true);
                                    Layout.refresh(panelScreens[49]);
                                }
                                repaintAll = true;
                                break;
                            case 2:
                                needsRedraw = true;
                                // The closing slide rises back to 160, where the panel is toggled
                                // off and a pending swap reopens the menu animated.
                                panelPosition[49][2] += slideSpeed * frameDelta / 1000;
                                panelPosition[49][1] = toPixels(panelPosition[49][2]);
                                if (panelPosition[49][1] >= 160) {
                                    togglePanel(49, false, false);
                                    if (swapPanels) {
                                        swapPanels = false;
                                        togglePanel(48, true, true);
                                    }
                                }
                                fullRedraw = true;
                                panelClosedRedraw = true;
                                if (!ScreenController.hasTouchScreen()) {
                                    bottomBarDirty = true;
                                }
                                repaintAll = true;
                                break;
                            default:
                                break;
                        }
                        // The options screen is painted on every update whatever its state.
                        Layout.paint(6);
                    }
                    if (phase == 4 && ScreenController.getOptionsPanelState() == 0 && panelVisible[49] && !pointerHidden) {
                        int option = menuOptions[optionIndex];
                        short pointerX = layoutData[6][option][2];
                        int optionRow = menuOptions[optionIndex];
                        // The pointer y adds 38 plus 22 for each row below three, e.g. optionCount
                        // 2 adds 60 to property 3 of the focused element.
                        drawPointer(pointerX, layoutData[6][optionRow][3] + 38 + 22 * (3 - optionCount), 61);
                    }
                    if (phase == 5) {
                        switch (cmd) {
                            case -2:
                                if (ScreenController.getOptionsPanelState() == 0) {
                                    togglePanel(49, false, true);
                                    playSound(-1, false);
                                }
                                break;
                            // Rows 2 to 4 map to optionValues[cmd - 2], so command 3 selects
                            // optionValues[1]; the panel closes before the switch to screen 18.
                            case 2:
                            case 3:
                            case 4:
                                playSound(6, false);
                                togglePanel(49, false, false);
                                selectedOption = optionValues[cmd - 2];
                                ScreenController.switchScreen(18, true);
                                break;
                            default:
                                break;
                        }
                    }
                    if (phase == 6) {
                        ScreenController.prepareOptionsPanel();
                    }
                    if (phase == 7) {
                        ScreenController.setPanelState(49, (byte) 2);
                        // The shift applies to the whole difference because subtraction binds
                        // tighter than <<: panelOffset 60 gives 100 << 8 = 25600, the scaled form
                        // of the opening stop.
                        panelPosition[49][2] = 160 - panelOffset << 8;
                    }
                    return;
                }
            // These screen ids are forwarded with the event and value to ScreenController or
            // Screens; screens 43, 64, 67 and 77 receive only the event.
            case 7:
                ScreenController.handleScreen7(event, value);
                return;
            case 9:
                ScreenController.handleScreen9(event, value);
                return;
            case 10:
                {
                    int phase = event;
                    if (event == 2) {
                        // The inventory is updated on every update and again on every command; at
                        // tutorial step 7 bit 2 of dirtyMask is raised on each update.
                        updateInventory();
                        if (tutorialStep == 7) {
                            dirtyMask |= 2;
                        }
                        Layout.paint(currentScreen);
                    }
                    // Without touch during tutorial steps 1 to 5, the same bit is raised with a
                    // full redraw after each paint.
                    if (phase == 4 && !ScreenController.hasTouchScreen() && tutorialStep >= 1 && tutorialStep <= 5) {
                        dirtyMask |= 2;
                        fullRedraw = true;
                    }
                    if (phase == 5) {
                        updateInventory();
                    }
                    return;
                }
            case 13:
                Screens.handleScreen13(event, value);
                return;
            case 14:
                Screens.handleScreen14(event, value);
                return;
            case 15:
                {
                    int phase = event;
                    // Entering screen 15 prepares and shows screen 13 beneath it.
                    if (event == 0) {
                        ScreenController.prepareScreen(13, true);
                        ScreenController.showScreen(13);
                        fullRedraw = true;
                    }
                    if (phase == 3) {
                        Layout.paint(15);
                    }
                    return;
                }
            case 16:
                Screens.handleScreen16(event, value);
                return;
            case 17:
                Screens.handleScreen17(event, value);
                return;
            case 19:
                Screens.handleScreen19(event, value);
                return;
            case 22:
                Screens.handleScreen22(event, value);
                return;
            case 23:
                Screens.handleScreen23(event, value);
                return;
            case 25:
                Screens.handleScreen25(event, value);
                return;
            case 30:
                {
                    int cmd = value;
                    int phase = event;
                    if (event == 0) {
                        // The detail node is child 0 of slot node 0 for the current area and slot;
                        // its value 3 decides whether label 15 shows a bonus and its value 4 is
                        // shown as a remaining time.
                        DataNode node = World.getNode(currentArea, currentSlot, 0).children[0];
                        Layout.setText(30, 4, getText(281));
                        // Rows 9 and 10 of bonusTable are shown as plain numbers; appending to an
                        // empty string only turns the int into text.
                        Layout.setText(30, 5, new StringBuffer().append("").append(bonusTable[9][0]).toString());
                        Layout.setText(30, 6, new StringBuffer().append("").append(bonusTable[10][0]).toString());
                        if (node.values[3] == 0) {
                            Layout.setLabel(30, 15, new StringBuffer().append("+").append(bonusTable[1][0]).toString());
                        } else {
                            Layout.setProperty(30, 24, 10, 0);
                        }
                        Layout.setLabel(30, 16, new StringBuffer().append("+").append(bonusTable[3][0]).toString());
                        Layout.setLabel(30, 17, new StringBuffer().append("+").append(bonusTable[5][0]).toString());
                        Layout.setLabel(30, 18, new StringBuffer().append("+").append(bonusTable[0][0]).toString());
                        Layout.setLabel(30, 19, new StringBuffer().append("+").append(bonusTable[2][0]).toString());
                        Layout.setLabel(30, 20, new StringBuffer().append("+").append(bonusTable[4][0]).toString());
                        // Reward types 0 and 1 set label 8 and property 19 of elements 4 to 6,
                        // type 1 also sets properties 20 and 21; any other type keeps the layout's
                        // values.
                        if (rewardType == 0) {
                            Layout.setLabel(30, 8, getText(263));
                            Layout.setProperty(30, 4, 19, 13);
                            Layout.setProperty(30, 5, 19, 14);
                            Layout.setProperty(30, 6, 19, 15);
                        } else if (rewardType == 1) {
                            Layout.setLabel(30, 8, getText(282));
                            Layout.setProperty(30, 4, 19, 51);
                            Layout.setProperty(30, 5, 19, 53);
                            Layout.setProperty(30, 6, 19, 55);
                            Layout.setProperty(30, 4, 20, 0);
                            Layout.setProperty(30, 5, 20, 1);
                            Layout.setProperty(30, 6, 20, 2);
                            Layout.setProperty(30, 4, 21, 0);
                            Layout.setProperty(30, 5, 21, 1);
                            Layout.setProperty(30, 6, 21, 2);
                        }
                        // Element 4 starts hidden while the node's value 4 is positive; the update
                        // branch shows it again with the formatted time.
                        if (node.values[4] > 0) {
                            Layout.setHidden(30, 4, true);
                        } else {
                            Layout.setHidden(30, 4, false);
                        }
                        // Without touch, elements 5 to 7 are hidden for the whole screen.
                        if (!ScreenController.hasTouchScreen()) {
                            Layout.setHidden(30, 7, true);
                            Layout.setHidden(30, 5, true);
                            Layout.setHidden(30, 6, true);
                        }
                        statsRedraw = true;
                    }
                    if (phase == 2) {
                        DataNode node;
                        // Each update reads the node again: a positive value 4 is shown through
                        // Layout.formatTime, and 0 or less shows the fixed text 281.
                        if ((node = World.getNode(currentArea, currentSlot, 0).children[0]).values[4] > 0) {
                            Layout.setText(30, 4, Layout.formatTime(node.values[4]));
                            Layout.setHidden(30, 4, false);
                            Layout.setHidden(30, 4, false);
                            Layout.setOffset(30, 4, 0, 0);
                        } else {
                            Layout.setText(30, 4, getText(281));
                            Layout.setOffset(30, 4, 0, 0);
                            Layout.setHidden(30, 4, false);
                        }
                    }
                    if (phase == 4) {
                        repaintAll = true;
                    }
                    if (phase == 5) {
                        ScreenController.handleDetailsCommand(cmd);
                    }
                    return;
                }
            case 31:
                {
                    int phase = event;
                    if (event == 0) {
                        Layout.setHidden(4, 1, true);
                        Layout.setHidden(4, 0, true);
                        Layout.setFlag(31, 1, true);
                        Layout.setFlag(31, 2, false);
                        Layout.setFlag(31, 3, true);
                        fullRedraw = true;
                    }
                    if (phase == 4) {
                        Layout.repaintScreen(2);
                    }
                    return;
                }
            case 32:
                {
                    int cmd = value;
                    int phase = event;
                    if (event == 0) {
                        // Screen 32 saves layout, state and cursor, then shows its parent beneath
                        // it; phase 1 restores them in reverse order.
                        Screens.saveLayout();
                        Layout.saveState();
                        Screens.hideCursor();
                        ScreenController.prepareScreen(ScreenController.parentScreen(currentScreen), true);
                        ScreenController.showScreen(ScreenController.parentScreen(currentScreen));
                        Layout.setEnabled(4, 1, true);
                        Layout.setEnabled(4, 0, true);
                        elapsed = 0;
                        DataNode node = World.getNode(currentArea, currentSlot, 0).children[0];
                        // Reward labels get a plus sign and are grouped by formatNumber using
                        // numberGrouping and a non-breaking space as separator.
                        Layout.setLabel(32, 8, new StringBuffer().append("+").append(formatNumber(baseReward, numberGrouping, "\u00a0")).toString());
                        Layout.setLabel(32, 17, new StringBuffer().append("+").append(formatNumber(tierReward, numberGrouping, "\u00a0")).toString());
                        Layout.setLabel(32, 9, new StringBuffer().append("+").append(formatNumber(secondBonus + firstBonus, numberGrouping, "\u00a0")).toString());
                        // When node value 8 is not 1, the bonus label shows the percent through
                        // text 591, whose '#' marks are filled from formatArgs; when it is 1, the
                        // absolute bonusAmount is shown.
                        if (node.values[8] != 1) {
                            String percentText = formatNumber(bonusPercent, numberGrouping, "\u00a0");
                            String template = getText(591);
                            formatArgs[0] = percentText;
                            Layout.setLabel(32, 10, Layout.format(template, formatArgs, '#'));
                        } else {
                            Layout.setLabel(32, 10, new StringBuffer().append("+").append(formatNumber(bonusAmount, numberGrouping, "\u00a0")).toString());
                        }
                        Layout.setLabel(32, 11, new StringBuffer().append("+").append(formatNumber(totalReward, numberGrouping, "\u00a0")).toString());
                        Layout.setLabel(32, 20, new StringBuffer().append("+").append(formatNumber(extraReward, numberGrouping, "\u00a0")).toString());
                        World.clearSelection();
                        // Restores the area, cursor mode and view state saved before the run;
                        // clearing restoreArea turns the same block in the close command into a
                        // no-op.
                        if (restoreArea) {
                            currentArea = savedArea;
                            freeCursor = savedFreeCursor;
                            viewState = savedViewState;
                            restoreArea = false;
                        }
                        resultShowing = true;
                    }
                    if (phase == 2) {
                        // The flag blink starts only after 1000 ms; bit 0x200 of the clock flips
                        // every 512 ms, so flag and text alternate at that rate.
                        if (elapsed >= 1000) {
                            Layout.setFlag(32, 6, (System.currentTimeMillis() & 0x200L) != 0L);
                        } else {
                            elapsed += frameDelta;
                        }
                        // Element 6 gets its colour on every update but its text only in the on
                        // half of the 512 ms cycle.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            setElementColor(32, 6, -1291106);
                            drawElementText(layoutTexts[32][6], 32, 6, 0, 0);
                        } else {
                            setElementColor(32, 6, -1291106);
                        }
                        setElementColor(32, 12, -736559);
                        drawElementText(layoutTexts[32][12], 32, 12, 0, 0);
                        setElementColor(32, 13, -736559);
                        drawElementText(layoutTexts[32][13], 32, 13, 0, 0);
                        setElementColor(32, 14, -736559);
                        drawElementText(layoutTexts[32][14], 32, 14, 0, 0);
                        setElementColor(32, 18, -736559);
                        drawElementText(layoutTexts[32][18], 32, 18, 0, 0);
                        drawElementFrame(32, 15, -12788691, 2, 7);
                        drawElementText(layoutTexts[32][15], 32, 15, 0, 0);
                    }
                    if (phase == 4) {
                        resultShowing = false;
                    }
                    // Closing accepts command 21 or buttons 11 and 5, stores the result through
                    // saveResult and returns to the parent screen, then lets World centre the
                    // cursor or puts it at the screen centre in free-cursor mode.
                    if (phase == 5 && (cmd == 21 || pressedButton == 11 || pressedButton == 5)) {
                        messageDelay = 30;
                        playSound(6, false);
                        if (restoreArea) {
                            currentArea = savedArea;
                            freeCursor = savedFreeCursor;
                            viewState = savedViewState;
                            restoreArea = false;
                        }
                        ScreenController.saveResult(8, rewardType, stageIndex, bonusPercent);
                        ScreenController.switchScreen(ScreenController.parentScreen(currentScreen), false);
                        if (!freeCursor) {
                            World.centerCursor();
                        } else {
                            cursorX = screenWidth / 2;
                            cursorY = screenHeight / 2;
                        }
                        pressedButton = -1;
                        resetInput();
                    }
                    // Phase 1 restores what phase 0 saved, then puts the dragged item into the
                    // area if dragState is 0.
                    if (phase == 1) {
                        World.resumeArea();
                        Screens.restoreCursor();
                        Layout.restoreState();
                        Screens.restoreLayout();
                        resetView();
                        fullRedraw = true;
                        if (dragState == 0) {
                            // Areas of size 2 check only slots 0 and 1; other areas take the first
                            // free slot of 0 to 2 and otherwise slot 3 without a check, and
                            // dragSlot records the slot used.
                            if (World.getAreaSize(currentArea) == 2) {
                                if (!World.isSlotOccupied(currentArea, 0)) {
                                    World.placeItem(currentArea, 0, dragItem);
                                    dragSlot = 0;
                                } else {
                                    World.placeItem(currentArea, 1, dragItem);
                                    dragSlot = 1;
                                }
                            } else if (!World.isSlotOccupied(currentArea, 0)) {
                                World.placeItem(currentArea, 0, dragItem);
                                dragSlot = 0;
                            } else if (!World.isSlotOccupied(currentArea, 1)) {
                                World.placeItem(currentArea, 1, dragItem);
                                dragSlot = 1;
                            } else if (!World.isSlotOccupied(currentArea, 2)) {
                                World.placeItem(currentArea, 2, dragItem);
                                dragSlot = 2;
                            } else {
                                World.placeItem(currentArea, 3, dragItem);
                                dragSlot = 3;
                            }
                            // Fixed-cursor mode returns to the saved cursor; the target is synced
                            // either way so no cursor move starts.
                            if (!freeCursor) {
                                cursorX = savedCursorX;
                                cursorY = savedCursorY;
                            }
                            cursorTargetX = cursorX;
                            cursorTargetY = cursorY;
                            dragState = 0;
                            return;
                        }
                        // Any other drag state restores the saved cursor and sets the slot to -1.
                        cursorX = savedCursorX;
                        cursorY = savedCursorY;
                        dragSlot = -1;
                    }
                    return;
                }
            case 33:
                {
                    int phase = event;
                    if (event == 0) {
                        // All three targets start on frame 35 and switch to frame 76 with
                        // animation 3 as the actor leaves each one.
                        Layout.setFrame(33, 3, 35);
                        Layout.setFrame(33, 4, 35);
                        Layout.setFrame(33, 5, 35);
                    }
                    // Nothing advances while paused, including the 3500 ms run timer.
                    if (phase == 2 && !paused) {
                        if (!touchedFirst) {
                            // Both rectangles are in screen space: the target comes from the
                            // layout and the actor's frame from its world position minus the
                            // camera offset.
                            Layout.getRect(targetRect, 33, 3);
                            actors[0].sprite.animation.getFrameRect(actorRect, actors[0].sprite.frame, actors[0].x - getCameraX(), actors[0].y - getCameraY());
                            if (intersects(targetRect, actorRect)) {
                                touchedFirst = true;
                            }
                        }
                        // After the first target is touched, a frame without overlap marks it
                        // left, changes its frame, raises progress to at most 1 and plays sound
                        // 19.
                        if (touchedFirst && !touchedSecond) {
                            Layout.getRect(targetRect, 33, 3);
                            actors[0].sprite.animation.getFrameRect(actorRect, actors[0].sprite.frame, actors[0].x - getCameraX(), actors[0].y - getCameraY());
                            if (!intersects(targetRect, actorRect) && touchedFirst) {
                                leftFirst = true;
                                if (!firstDone) {
                                    Layout.setFrame(33, 3, 76);
                                    Layout.setAnimation(33, 3, 3);
                                    if (tutorialProgress < 1) {
                                        tutorialProgress++;
                                    }
                                    playSound(19, false);
                                }
                            }
                        }
                        // The second target is tested only after the first is left and the third
                        // only after the second is left, so the targets must be passed in order.
                        if (!touchedSecond && leftFirst) {
                            Layout.getRect(targetRect, 33, 4);
                            actors[0].sprite.animation.getFrameRect(actorRect, actors[0].sprite.frame, actors[0].x - getCameraX(), actors[0].y - getCameraY());
                            if (intersects(targetRect, actorRect)) {
                                touchedSecond = true;
                            }
                        }
                        if (touchedSecond && !touchedThird) {
                            Layout.getRect(targetRect, 33, 4);
                            actors[0].sprite.animation.getFrameRect(actorRect, actors[0].sprite.frame, actors[0].x - getCameraX(), actors[0].y - getCameraY());
                            if (!intersects(targetRect, actorRect) && touchedSecond) {
                                leftSecond = true;
                                if (!secondDone) {
                                    Layout.setFrame(33, 4, 76);
                                    Layout.setAnimation(33, 4, 3);
                                    if (tutorialProgress < 2) {
                                        tutorialProgress++;
                                    }
                                    playSound(19, false);
                                }
                            }
                        }
                        if (leftSecond) {
                            Layout.getRect(targetRect, 33, 5);
                            actors[0].sprite.animation.getFrameRect(actorRect, actors[0].sprite.frame, actors[0].x - getCameraX(), actors[0].y - getCameraY());
                            // Touching the third target clears leftSecond, which stops this test
                            // from running again.
                            if (intersects(targetRect, actorRect)) {
                                touchedThird = true;
                                leftSecond = false;
                            }
                        }
                        if (touchedThird) {
                            Layout.getRect(targetRect, 33, 5);
                            actors[0].sprite.animation.getFrameRect(actorRect, actors[0].sprite.frame, actors[0].x - getCameraX(), actors[0].y - getCameraY());
                            if (!intersects(targetRect, actorRect) && touchedThird && !thirdDone) {
                                Layout.setFrame(33, 5, 76);
                                Layout.setAnimation(33, 5, 3);
                                if (tutorialProgress < 3) {
                                    tutorialProgress++;
                                }
                                playSound(19, false);
                            }
                        }
                        // The run ends after 3500 ms of unpaused updates whatever the progress;
                        // the actor is moved 1000 units along x and the rewards are computed.
                        if ((elapsed += frameDelta) >= 3500) {
                            actors[0].x += 1000;
                            mapRedraw = true;
                            resultDelay = 3000;
                            baseReward = Screens.getReward(stageIndex, 15);
                            DataNode slotOneNode = World.getNode(currentArea, currentSlot, 1);
                            DataNode slotTwoNode = World.getNode(currentArea, currentSlot, 2);
                            DataNode rootNode = World.getNode(currentArea, currentSlot, 0);
                            secondBonus = 0;
                            firstBonus = 0;
                            // A slot node whose value 1 is 1 adds World.computeBonus of its
                            // child's value 1; otherwise that bonus stays 0.
                            if (slotOneNode.values[1] == 1) {
                                firstBonus = World.computeBonus(2, slotOneNode.children[0].values[1], 14);
                            }
                            if (slotTwoNode.values[1] == 1) {
                                secondBonus = World.computeBonus(2, slotTwoNode.children[0].values[1], 14);
                            }
                            // tierIndex 0 to 2 reads the row pairs 0 and 1, 2 and 3, 4 and 5; any
                            // other index uses row 0 and leaves extraReward unchanged.
                            switch (tierIndex) {
                                case 0:
                                    tierReward = bonusTable[0][0];
                                    extraReward = bonusTable[1][0];
                                    break;
                                case 1:
                                    tierReward = bonusTable[2][0];
                                    extraReward = bonusTable[3][0];
                                    break;
                                case 2:
                                    tierReward = bonusTable[4][0];
                                    extraReward = bonusTable[5][0];
                                    break;
                                default:
                                    tierReward = bonusTable[0][0];
                                    break;
                            }
                            bonusPercent = 0;
                            // The percent is the table value for the node type plus 10 for each
                            // bonus level above 1, e.g. a table value of 5 at bonusLevel 3 gives
                            // 25; level 0 or another type gives 0.
                            if (bonusLevel > 0) {
                                switch (rootNode.children[0].values[3]) {
                                    case 0:
                                        bonusPercent = bonusTable[6][0] + (bonusLevel - 1) * 10;
                                        break;
                                    case 1:
                                        bonusPercent = bonusTable[7][0] + (bonusLevel - 1) * 10;
                                        break;
                                    case 2:
                                        bonusPercent = bonusTable[8][0] + (bonusLevel - 1) * 10;
                                        break;
                                    default:
                                        bonusPercent = 0;
                                        break;
                                }
                            }
                            // The percent applies to base, both slot bonuses and tier together
                            // with integer division: 25 percent of 100 + 20 + 0 + 30 is 3750 / 100
                            // = 37, giving a total of 187.
                            bonusAmount = bonusPercent * (tierReward + secondBonus + firstBonus + baseReward) / 100;
                            // Tier 0 keeps its extra reward only when the node type is 0.
                            if (tierIndex == 0 && rootNode.children[0].values[3] != 0) {
                                extraReward = 0;
                            }
                            totalReward = baseReward + secondBonus + firstBonus + tierReward + bonusAmount;
                            // Switches to screen 26 before the round is finished and actors
                            // cleared, then clears the bottom bar and resets elapsed.
                            ScreenController.switchScreen(26, false);
                            fullRedraw = true;
                            Layout.setAnimation(33, 3, 0);
                            Layout.setAnimation(33, 4, 0);
                            Layout.setAnimation(33, 5, 0);
                            World.finishRound();
                            actors = null;
                            graphics.setColor(16505247);
                            int barY = screenHeight - 18;
                            int width = screenWidth;
                            fillRect(graphics, 0, barY, width, 18);
                            elapsed = 0;
                        }
                    }
                    // Any command on this screen finishes the tutorial.
                    if (phase == 5) {
                        Screens.finishTutorial();
                    }
                    return;
                }
            case 35:
                ScreenController.handleScreen35(event, value);
                return;
            case 38:
                Screens.handleScreen38(event, value);
                return;
            case 39:
                {
                    int cmd = value;
                    int phase = event;
                    // Entering screen 39 shows its parent, closes both panels, saves layout and
                    // cursor, and fills labels from the selected rewardInfo row.
                    if (event == 0) {
                        ScreenController.prepareScreen(ScreenController.parentScreen(currentScreen), true);
                        ScreenController.showScreen(ScreenController.parentScreen(currentScreen));
                        setPanel(48, false, false, 0);
                        setPanel(49, false, false, 0);
                        Screens.saveLayout();
                        Layout.saveState();
                        Screens.hideCursor();
                        playSound(15, false);
                        if (rewardInfo[rewardIndex][1] != 0) {
                            Layout.setLabel(39, 9, getText(rewardInfo[rewardIndex][7]));
                        } else {
                            Layout.setLabel(39, 9, "");
                        }
                        Layout.setLabel(39, 20, getText(rewardInfo[rewardIndex][8]));
                        if (ScreenController.hasTouchScreen()) {
                            Layout.setActive(39, 4, false);
                        }
                        // Only type 10 entries change labels, so with several the last one wins.
                        // With purchaseRestricted only base amounts are shown, otherwise base plus
                        // extra, e.g. 100 and 50 give +150 through formatAmount.
                        for (int entryIndex = 0; entryIndex < rewardEntries[rewardIndex].length; entryIndex++) {
                            int[] entry;
                            switch ((entry = rewardEntries[rewardIndex][entryIndex])[0]) {
                                case 10:
                                    {
                                        int firstAmount;
                                        int secondAmount;
                                        int thirdAmount;
                                        if (purchaseRestricted) {
                                            firstAmount = entry[1];
                                            secondAmount = entry[2];
                                            thirdAmount = entry[3];
                                        } else {
                                            firstAmount = entry[1] + entry[4];
                                            secondAmount = entry[2] + entry[5];
                                            thirdAmount = entry[3] + entry[6];
                                        }
                                        Layout.setLabel(39, 11, new StringBuffer().append("+").append(Layout.formatAmount(firstAmount)).toString());
                                        Layout.setLabel(39, 12, new StringBuffer().append("+").append(Layout.formatAmount(secondAmount)).toString());
                                        Layout.setLabel(39, 13, new StringBuffer().append("+").append(Layout.formatAmount(thirdAmount)).toString());
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        elapsed = 0;
                        ScreenController.resetTouch();
                        resultShowing = true;
                    }
                    // Phase 1 restores the saved cursor, state and layout and refreshes the HUD.
                    if (phase == 1) {
                        Screens.restoreCursor();
                        Layout.restoreState();
                        Screens.restoreLayout();
                        ScreenController.refreshHud();
                        fullRedraw = true;
                    }
                    if (phase == 2) {
                        if (elapsed >= 1000) {
                            Layout.setFlag(39, 17, (System.currentTimeMillis() & 0x200L) != 0L);
                        } else {
                            elapsed += frameDelta;
                        }
                        // blinkActive is set on every update and not cleared here; the frame
                        // around element 17 is drawn unless the shop was opened, with its text
                        // only in the on half.
                        blinkActive = true;
                        if (!shopOpened) {
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawElementFrame(39, 17, -1291106, 2, 8);
                                drawElementText(layoutTexts[39][17], 39, 17, 0, 0);
                            } else {
                                drawElementFrame(39, 17, -1291106, 2, 8);
                            }
                        }
                        setElementColor(39, 9, -1291106);
                        drawElementText(layoutTexts[39][9], 39, 9, 0, 0);
                        setElementColor(39, 20, -1291106);
                        drawElementText(layoutTexts[39][20], 39, 20, 0, 0);
                    }
                    if (phase == 4) {
                        resultShowing = false;
                    }
                    // Closing accepts command 19 or buttons 11 and 5; when neither options nor
                    // pending rewards remain, hint 6 is queued.
                    if (phase == 5 && (cmd == 19 || pressedButton == 11 || pressedButton == 5)) {
                        setPanel(17, false, false, 0);
                        if (optionCount == 0 && pendingRewards == 0) {
                            pendingHint = 6;
                            hintQueued = true;
                        }
                        playSound(6, false);
                        pressedButton = -1;
                        resetInput();
                    }
                    return;
                }
            case 41:
                Screens.handleScreen41(event, value);
                return;
            case 43:
                Screens.handleScreen43(event);
                return;
            case 46:
                {
                    int phase = event;
                    // Event 9 sets the screen order and soft keys, activates the popup and then
                    // either resets the scroll or reopens the popup with 5 and the saved position.
                    if (event == 9) {
                        ScreenController.setScreenOrder(44, 45, 3, 1, 4, 5, 6, 0, 8, 9, 7);
                        setSoftKeys(9, 3, true);
                        popup.active = true;
                        if (!restoringScroll) {
                            scrollPosition = 0;
                        } else if (restoringScroll) {
                            popup.open(5, scrollPosition, false);
                        }
                    }
                    if (phase == 10) {
                        ScreenController.paintOverlay();
                    }
                    if (phase == 0) {
                        focusIndex = -1;
                        Screens.hideCursor();
                        Screens.saveLayout();
                        Layout.saveState();
                        ScreenController.prepareScreen(ScreenController.parentScreen(currentScreen), true);
                        ScreenController.showScreen(ScreenController.parentScreen(currentScreen));
                    }
                    if (phase == 2) {
                        ScreenController.updateOverlay();
                        Screens.updateOverlayHint();
                    }
                    if (phase == 3) {
                        ScreenController.paintOverlay();
                    }
                    // While a scroll is being restored, repaints wait until overlayDrawn is set;
                    // overlayPending is consumed on every paint, and overlayDrawn is cleared
                    // whenever the overlay is inactive.
                    if (phase == 4) {
                        if ((overlayDirty || overlayActive) && (!restoringScroll || overlayDrawn)) {
                            Layout.repaintScreen(43);
                        }
                        if (overlayPending && (!restoringScroll || overlayDrawn)) {
                            Screens.drawOverlayHint();
                        }
                        // If panel 43 is visible while a hint is pending, the overlay is switched
                        // off and hintShown cleared.
                        if (panelVisible[43] && overlayPending) {
                            setOverlay(false);
                            hintShown = false;
                        }
                        overlayPending = false;
                        if (!overlayActive) {
                            overlayDrawn = false;
                        }
                    }
                    // Phase 1 leaves the screen and restores layout, cursor and state saved in
                    // phase 0.
                    if (phase == 1) {
                        ScreenController.leaveScreen(currentScreen);
                        Screens.restoreLayout();
                        Screens.restoreCursor();
                        Layout.restoreState();
                    }
                    return;
                }
            case 49:
                Screens.handleScreen49(event, value);
                return;
            case 51:
                Screens.handleScreen51(event, value);
                return;
            case 55:
                Screens.handleScreen55(event, value);
                return;
            case 58:
                Screens.handleScreen58(event, value);
                return;
            case 59:
                Screens.handleScreen59(event, value);
                return;
            case 60:
                Screens.handleScreen60(event, value);
                return;
            case 61:
                Screens.handleScreen61(event, value);
                return;
            case 62:
                Screens.handleScreen62(event, value);
                return;
            case 63:
                ScreenController.handleScreen63(event, value);
                return;
            case 64:
                Screens.handleScreen64(event);
                return;
            case 66:
                Screens.handleScreen66(event, value);
                return;
            case 67:
                Screens.handleScreen67(event);
                return;
            case 70:
                Screens.handleScreen70(event, value);
                return;
            case 71:
                ScreenController.handleScreen71(event, value);
                return;
            case 76:
                Screens.handleScreen76(event, value);
                return;
            case 77:
                Screens.handleScreen77(event);
                return;
            case 78:
                handleBonusScreen(event, value);
                return;
            // Screen 81 goes to handleEventScreen; ids without a case are ignored.
            case 81:
                handleEventScreen(event, value);
                break;
            default:
                break;
        }
    }
}
