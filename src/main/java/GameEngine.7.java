/*
 * Runs a phone game's main loop on a canvas, split into numbered phases that share one large set
 * of static fields. Phase 0 resets the scene and loads tables, phase 1 advances input, session,
 * bonus screen, level and timers by one frame, and phase 2 repaints the parts of the screen that
 * changed. Phases 3, 4 and 5 release subsystems, close panels and force a full repaint. Many
 * fields act as one-shot requests or counters: other code sets them, and the update pass consumes
 * them once and clears them. Flags computed in one pass, such as hudDirty, decide what the next
 * pass repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The class is both the drawing surface and the Runnable, and it keeps its state in static fields,
 * so the phase routine and any other code read and write the same values without passing them
 * around.
 */
public final class GameEngine extends Canvas implements Runnable {
    static final int screenWidth;
    static final int screenHeight;
    static boolean loaded;
    static boolean hasCharges;
    static boolean hasIcons;
    /**
     * Loaded the first time the session screen opens and kept afterwards, because the load only
     * runs while this is still null.
     */
    static int[][] sessionTable;
    static String sessionName;
    static String sessionInfo;
    static String sessionDetail;
    static String sessionNote;
    /**
     * -1 means nothing is chosen. Session state 6 sends footerText2 only once this is 0 or more.
     */
    static int selectedIndex;
    static String footerText2;
    static int pendingIndex;
    /**
     * menuCommand is the session state for this frame and commandState the state for the last one.
     * Both are set to -1 on entry, so any reported state other than -1 counts as a change.
     */
    private static int menuCommand;
    private static int commandState;
    /**
     * Countdown set when session state 1 is entered and reduced by frameDelta each frame. When it
     * reaches 0 or below, a new session is started.
     */
    private static int timerTicks;
    private static boolean active;
    static boolean frameRequested;
    /**
     * Last value read from Session.state(). It is read again only when frameRequested is set or
     * the value is still 0; otherwise the cached value is reused.
     */
    private int frameTick;
    /**
     * Running tick total, kept in 0..65535 by the mask in the update pass.
     */
    public static int frame;
    private static EffectPool baseFont;
    public static String statusText;
    public static int scrollOffset;
    public static int gameMode;
    static int focusedItem;
    static int currentLevel2;
    static int coinCount;
    static final int[] keyCodes;
    static final int angleBase;
    static boolean[] unlockedFlags;
    static boolean[] achievementFlags;
    static int[] counters;
    static int[][] keyTimers;
    static int[] angleTable;
    static String[] keyHeldFlags;
    static String debugLabel;
    static int rowCount;
    public static ListView currentMenu;
    public static int dialogChoice;
    public static int combo;
    public static int bonus;
    public static int fadeStep;
    public static int itemTotal;
    public static boolean[] itemVisible;
    public static int offsetY2;
    static int comboCount;
    static int bonusValue;
    static int focusedNpc;
    static int animTimer;
    static int countLayer;
    static int buttonLayer;
    public static int cameraX2;
    static int offsetZ;
    static int levelIndex;
    static int[][] levelTable;
    static EffectPool currentFrame;
    static AnimationCursor frameCounter;
    static boolean clinicOpen;
    static boolean crecheOpen;
    static int cursorX;
    static int cursorY;
    /**
     * Cycles through 0..19. The draw pass highlights the focused sprite for values below 10 and
     * shows the unhighlighted form for 10 and above.
     */
    static int blinkTick;
    private static boolean seasonChanged;
    public static boolean musicOn3;
    static boolean needsLayout;
    private static int lastRoomIndex;
    static int pendingDraw;
    public static int attemptCount;
    static boolean cheatMode;
    static int textCursor;
    static int pendingPrompt;
    static EffectPool[] sprites;
    public static boolean hudDirty;
    public static boolean fogOn;
    public static boolean largeText;
    /**
     * The update pass sets largeText only while this is 0 or below, and largeText gates the
     * overlay and controls drawing.
     */
    public static int sleepTimer;
    public static boolean outOfFunds;
    /**
     * While positive, the viewport is kept busy and the two mapData cells stay 0 outside map mode.
     * A negative value is clamped back to 0.
     */
    public static int busyCount;
    static int bonusCount;
    static int bonusTimer;
    static boolean blockedInput;
    static int listPageSize;
    static int cameraTargetY;
    static int formatWidth;
    private static int dayLength;
    static short[][][] mapData;
    static short[][] tileFlags;
    static String[][] textTable;
    static int bonusMode;
    static boolean inputLocked;
    static boolean effectsOn;
    /**
     * While positive, effectsOn stays set and the key 18 panel toggle is blocked. A negative value
     * is clamped to 0.
     */
    static int popupTimer;
    static boolean hudVisible;
    static boolean minimapVisible;
    static boolean errorShown;
    static boolean confirmExit;
    static boolean dirtyFlag;
    static boolean menuReady;
    static boolean hudDirty2;
    static int[][] baseTable;
    static int pageMode;
    static int menuSelection2;
    private static boolean popupBlocked;
    /**
     * pendingReload and the counters below are requests. The update pass runs each requested
     * action once and zeroes the counter, so several requests in one frame collapse into one call.
     */
    static int pendingReload;
    static int drawMode;
    static int hintIndex;
    static int currentStage;
    static int pageIndex;
    private static int labelOffsetY;
    static boolean bonusActive;
    static boolean isAnimating;
    static boolean isTransitioning;
    static int hintRow;
    static int bonusStage;
    private static int hintLayer;
    static int menuSelection;
    static int[][] rewardTable;
    static int pendingTrigger;
    static int pendingCount;
    static int pendingRefresh;
    public static int changedCount;
    static int actionCount;
    static int pendingUpdate;
    static int pendingCollect;
    private static boolean overlayVisible;
    public static int nextScene;
    private static boolean autoAdvance;
    public static boolean minimapBlocked;
    private static String lastMessage;
    public static int delayTicks;
    public static boolean minimapEnabled;
    public static boolean minimapDirty;
    static int[] currentPath;
    static int pressedKey;
    static int cursorStep;
    static int trapState;
    static int savedSelection;
    static int centerX;
    static int centerY;
    /**
     * Set after the map cursor is drawn. Outside map mode it follows !minimapEnabled. It takes
     * part in the bottom-bar test in the draw pass.
     */
    static boolean centerLocked;
    static int cursorMode;
    static boolean touchLatched;
    public static boolean exitRequested2;
    public static int[] buttonX;
    public static int[] buttonY;
    public static int[] buttonW;
    public static int[] buttonH;
    public static int[] buttonHover;
    public static int[] buttonTimers;
    public static Graphics screenGraphics = null;
    static boolean gameStarted;
    /**
     * Width and height of the area from the origin that is repainted when the fallback redraw case
     * applies to an unlocked world.
     */
    static int menuX = 128;
    static int panelY = 160;
    /**
     * Amount added to frame and subtracted from every countdown in one update pass, so all timers
     * advance at the same rate.
     */
    static int frameDelta;
    private static int hudFlags;
    static final int waveBase;

    // Phase 1 advances the game by one frame and phase 2 draws it.
    private void runPhase(int phase) {
        // Parts 0 and 1 of sprite group 4 are hidden as soon as any condition fails: flag 40 or 39
        // set, mode 2, world locked, or a hint showing (hintIndex 0 or more). They are made active
        // again only while flag 34 is also clear.
        if (!unlockedFlags[40] && !unlockedFlags[39] && gameMode != 2 && World.isUnlocked() && hintIndex < 0) {
            if (!unlockedFlags[34]) {
                Sprites.setActive(4, 1, true);
                Sprites.setActive(4, 0, true);
            }
        } else {
            Sprites.setHidden(4, 1, true);
            Sprites.setHidden(4, 0, true);
        }
        // While the world is locked, being in the clinic at cell (38,11) sets sprite flag (30,7).
        // Any other position clears both flags shown.
        if (!World.isUnlocked()) {
            if (clinicOpen && cursorX == 38 && cursorY == 11) {
                Sprites.setFlag(30, 7, true);
            } else {
                Sprites.setFlag(38, 11, false);
                Sprites.setFlag(30, 7, false);
            }
        }
        // Key 18 is dropped here, before any phase runs, while flag 34 is set and flag 2 is not.
        // Neither the panel toggle nor the bonus exit below then sees it.
        if (unlockedFlags[34] && pressedKey == 18 && !unlockedFlags[2]) {
            pressedKey = -1;
        }
        if (phase == 0) {
            // The room index is captured before the reset below clears the cursor, camera and
            // world state.
            lastRoomIndex = currentRoomIndex();
            // The six button arrays are bound to sprite groups 42, 29, 72, 74, 73 and 82 before
            // Sprites.reset and Sprites.clear run further down.
            Sprites.bindFrames(buttonX, 42, 0);
            Sprites.bindFrames(buttonY, 29, 0);
            Sprites.bindFramesAt(buttonW, 72, 0, 0, 0);
            Sprites.bindFramesAt(buttonH, 74, 0, 0, 0);
            Sprites.bindFramesAt(buttonHover, 73, 0, 0, 0);
            Sprites.bindFramesAt(buttonTimers, 82, 0, 0, 0);
            // The animation cursor is built once from sprites[0], and only while currentFrame is
            // null and the world is locked. Later resets keep the existing one.
            if (currentFrame == null && !World.isUnlocked()) {
                currentFrame = sprites[0];
                frameCounter = new AnimationCursor(currentFrame, 5, -1);
            }
            // Clinic, creche, cursor cell and camera are zeroed, so the special-cell checks at
            // (5,5), (71,8), (38,11) and (3,0) cannot match a stale position.
            clinicOpen = false;
            crecheOpen = false;
            cursorX = 0;
            cursorY = 0;
            cameraX2 = 0;
            if (!World.isUnlocked()) {
                World.setPhase(0);
            }
            Viewport.resetView();
            Viewport.resetScroll();
            World.resetState();
            busyCount = 0;
            Viewport.setBusy(false);
            Sprites.reset();
            // Table 14 of resource "/7" is read into baseTable only when no session is active. The
            // read sits between openResource and closeResource, the same bracket used for
            // sessionTable.
            if (!active) {
                openResource("/7");
                baseTable = Viewport.prepare(baseTable = (int[][]) readTable(14));
                closeResource();
            }
            bonusCount = 0;
            bonusTimer = 0;
            blockedInput = false;
            listPageSize = 10;
            cameraTargetY = 0;
            Sprites.clear();
            bonusCount = 132;
            bonusTimer = 0;
            World.setPaused(false);
            // Loader.prepare and Loader.finish bracket the whole initialisation: screens, world,
            // objects, speed, page count and the first world update all run between them.
            Loader.prepare();
            Screens.init();
            World.init();
            World.loadObjects();
            World.setSpeed(1);
            TreeNode root = Screens.rootNode();
            // pageIndex becomes the number of root children that have children of their own. For
            // example, a root with four children, three of them non-empty, gives 3, and stage 2 is
            // then treated as the last page in the drawMode cases.
            int filled = 0;
            for (int index = 0; index < root.childCount; index++) {
                if (root.children[index].childCount > 0) {
                    filled++;
                }
            }
            if (filled != pageIndex) {
                pageIndex = filled;
            }
            // Sprite (82,0) is hidden whenever the world is locked and shown when it is unlocked.
            if (!World.isUnlocked()) {
                Sprites.setHidden(82, 0, true);
            } else {
                Sprites.setHidden(82, 0, false);
            }
            World.update();
            // Saved screens are restored only for an unlocked world, and only after the first
            // World.update of the new scene.
            if (World.isUnlocked()) {
                Screens.restore();
            }
            Loader.finish();
            if (!World.isUnlocked()) {
                Sprites.setHidden(3, 0, true);
            }
        }
        if (phase == 1) {
            // While input is locked, the update only advances sprites. Session handling, the frame
            // counter, world, timers and the level are all left untouched until input is unlocked.
            if (inputLocked) {
                Sprites.update();
            }
            if (!inputLocked) {
                Sprites.update();
                // The ternary applies to the whole && and || chain inside its parentheses, so it
                // yields 1 only when loaded is false and at least one listed condition fails. The
                // toggle also needs no effects, key 18 pressed, flag 23 clear and delayTicks at 0
                // or below.
                if (!effectsOn && (!unlockedFlags[26] && !unlockedFlags[25] && !unlockedFlags[11] && !inputLocked
                        && (!clinicOpen || cursorX != 5 || cursorY != 5 || crecheOpen || unlockedFlags[40])
                        && (!clinicOpen || cursorX != 71 || cursorY != 8 || crecheOpen || unlockedFlags[40])
                        && (gameMode != 2 || unlockedFlags[24] || unlockedFlags[25] || unlockedFlags[23])
                        || loaded ? 0 : 1) != 0 && pressedKey == 18 && !unlockedFlags[23] && delayTicks <= 0) {
                    // The phase 4 handler saves cursorStep the same way when it closes these
                    // panels.
                    savedSelection = cursorStep;
                    // With flag 48 clear, panel 48 opens with sound 6 and, in mode 2, the viewport
                    // pauses. With flag 48 set, the panel closes with sound 7 and the viewport
                    // resumes. needsLayout and musicOn3 are raised so the next draw pass cannot
                    // take the narrow redraw branch.
                    if (!unlockedFlags[48]) {
                        playSound(6, false);
                        setPanel(48, true, true, 0);
                        if (gameMode == 2) {
                            if (unlockedFlags[26]) {
                                updateOverlay(false);
                            }
                            Viewport.pause();
                        }
                    } else {
                        if (unlockedFlags[26]) {
                            updateOverlay(true);
                        }
                        needsLayout = true;
                        musicOn3 = true;
                        playSound(7, false);
                        setPanel(48, false, true, 0);
                        Viewport.resume();
                    }
                }
                // Session handling runs only while active. Otherwise any poll request is dropped
                // every frame.
                if (active) {
                    // hasCharges is a one-shot request to enter the session screen. The reset
                    // inside runs only when not already loaded; the flag changes after it happen
                    // every time.
                    if (hasCharges) {
                        if (!loaded) {
                            menuCommand = -1;
                            commandState = -1;
                            sessionName = null;
                            sessionInfo = null;
                            sessionDetail = null;
                            sessionNote = null;
                            selectedIndex = -1;
                            pendingIndex = -1;
                            // Table 17 is read under the same open and close bracket as in phase
                            // 0, and only on the first entry.
                            if (sessionTable == null) {
                                openResource("/7");
                                sessionTable = Viewport.prepare(sessionTable = (int[][]) readTable(17));
                                closeResource();
                            }
                            // Entering pauses the viewport and sprites, hides the viewport and
                            // locks controls layer 5. The leave branch undoes each of these with
                            // resume, resumeAll, resetView and unlock(5).
                            Viewport.pause();
                            Sprites.pauseAll();
                            Viewport.hide();
                            Controls.lock(5);
                        }
                        hasCharges = false;
                        loaded = true;
                        frameRequested = true;
                    } else if (hasIcons) {
                        if (loaded) {
                            commandState = menuCommand;
                            closeSessionScreen();
                            World.restore(19);
                            Viewport.resume();
                            Sprites.resumeAll();
                            Viewport.resetView();
                            Controls.unlock(5);
                            // On leaving with flag 18 set, bit 0x20 of angleTable[18] is cleared
                            // and its other bits are kept.
                            if (unlockedFlags[18]) {
                                angleTable[18] &= ~0x20;
                            }
                        }
                        hasIcons = false;
                        loaded = false;
                        frameRequested = false;
                    }
                    if (loaded) {
                        if (active) {
                            // For example, state 6 with a selection sends and sets frameRequested,
                            // so the next frame polls Session.state() again instead of reusing 6.
                            if (frameRequested || frameTick == 0) {
                                frameTick = Session.state();
                            }
                            frameRequested = false;
                            menuCommand = frameTick;
                            // Enter the new session state only when it changed since the last frame.
                            if (commandState != menuCommand) {
                                // The screen of the previous state is closed before the new state
                                // opens its panels, so two session panels are never opened
                                // together from here.
                                closeSessionScreen();
                                switch (menuCommand) {
                                    case 0:
                                        Session.start(sessionParams(formatWidth));
                                        selectedIndex = -1;
                                        break;
                                    case 1:
                                        // 40000 units of frameDelta. For example, with frameDelta
                                        // 50 this lasts 800 update frames before the restart in
                                        // the per-frame switch below.
                                        timerTicks = 30000 + 10000;
                                        setPanel(13, true, false, 0);
                                        break;
                                    case 2:
                                        pendingIndex = -1;
                                        setPanel(16, true, false, 0);
                                        // Moving from state 1 straight to state 2 also opens panel
                                        // 8.
                                        if (commandState == 1) {
                                            setPanel(8, true, false, 0);
                                        }
                                        break;
                                    case 3:
                                        {
                                            int errorCode = Session.errorCode();
                                            String label;
                                            // When text 535 is missing or empty, the label is
                                            // built from the error code and the state. For
                                            // example, error 7 in state 3 gives "7(3)".
                                            if ((label = getText(535)) == null || label.length() == 0) {
                                                label = new StringBuffer().append("").append(errorCode).append("(")
                                                        .append(menuCommand).append(")").toString();
                                            }
                                            debugLabel = label;
                                            setPanel(11, true, false, 0);
                                            // If still connected, panel 16 opens; otherwise the
                                            // menu is reset. Panel 8 is closed in both cases.
                                            // State 8 follows the same pattern with panel 12.
                                            if (Session.isConnected()) {
                                                setPanel(16, true, false, 0);
                                            } else {
                                                resetMenu();
                                            }
                                            setPanel(8, false, false, 0);
                                            break;
                                        }
                                    case 4:
                                        resetMenu();
                                        break;
                                    case 5:
                                        Session.close();
                                        resetMenu();
                                        break;
                                    case 6:
                                        setPanel(14, true, false, 0);
                                        break;
                                    case 7:
                                        openSettings();
                                        break;
                                    case 8:
                                        debugLabel = getText(535);
                                        setPanel(12, true, false, 0);
                                        if (Session.isConnected()) {
                                            setPanel(16, true, false, 0);
                                        } else {
                                            resetMenu();
                                        }
                                        setPanel(8, false, false, 0);
                                        break;
                                    default:
                                        resetMenu();
                                        break;
                                }
                            }
                            // This second switch runs on every frame that a state holds, not only
                            // on the frame it is entered.
                            switch (menuCommand) {
                                case 1:
                                    // While timerTicks is positive, state 1 counts down and
                                    // requests a fresh poll each frame. Once it reaches 0 or
                                    // below, it resets the menu and starts a new session with the
                                    // same parameters as state 0.
                                    if (timerTicks > 0) {
                                        timerTicks -= frameDelta;
                                        frameRequested = true;
                                        break;
                                    }
                                    resetMenu();
                                    frameRequested = true;
                                    Session.start(sessionParams(formatWidth));
                                    selectedIndex = -1;
                                    debugLabel = getText(535);
                                    setPanel(11, true, false, 0);
                                    break;
                                case 2:
                                    refreshMenu();
                                    break;
                                case 3:
                                case 8:
                                    refreshMenu();
                                    break;
                                case 6:
                                    if (selectedIndex >= 0) {
                                        Session.send(selectedIndex, footerText2);
                                        frameRequested = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Storing the state here means the entry switch above fires only on
                            // the next change. The HUD, minimap and error flags are raised on
                            // every loaded frame.
                            commandState = menuCommand;
                            hudVisible = true;
                            minimapVisible = true;
                            errorShown = true;
                        } else {
                            resetMenu();
                            frameRequested = false;
                        }
                    }
                } else {
                    frameRequested = false;
                }
                // The mask wraps the counter at 16 bits: 65530 plus a frameDelta of 10 gives
                // 65540, which masks to 4.
                frame = (frame += frameDelta) & 0xffff;
                World.update();
                // Bonus navigation is ignored while input is locked or in bonus stage 1. Keys 3/12
                // lower menuSelection and keys 4/10 raise it, kept within 0..11. Each change sets
                // exitRequested2 so the draw pass repaints panel 56 once.
                if (bonusActive && (!inputLocked && bonusStage != 1)) {
                    switch (pressedKey) {
                        case 3:
                        case 12:
                            // The move sound plays unless cursorStep is already at that end of
                            // currentPath. The selection change below still happens independently.
                            if (cursorStep != 0) {
                                playSound(-1, false);
                            }
                            if (menuSelection > 0) {
                                exitRequested2 = true;
                                menuSelection--;
                                refreshBonus();
                            }
                            break;
                        case 4:
                        case 10:
                            if (cursorStep != currentPath.length - 1) {
                                playSound(-1, false);
                            }
                            if (menuSelection < 11) {
                                exitRequested2 = true;
                                menuSelection++;
                                refreshBonus();
                            }
                            break;
                        // Key 18 leaves the bonus through Screens and is consumed, so no later
                        // check in this frame reacts to it. The step and selection return to 0.
                        case 18:
                            playSound(7, false);
                            Screens.leaveBonus();
                            pressedKey = -1;
                            cursorStep = 0;
                            menuSelection = 0;
                            break;
                        default:
                            break;
                    }
                }
                // isAnimating and isTransitioning are one-shot requests cleared on read. If both
                // are set, opening wins and the close waits a frame. The bonusActive checks make
                // repeated requests harmless.
                if (isAnimating) {
                    isAnimating = false;
                    if (!bonusActive) {
                        bonusActive = true;
                        setPanel(38, false, false, 0);
                        setPanel(48, false, false, 0);
                        // The path has one element, so cursorStep 0 is both its first and last
                        // index, and both move sounds are skipped while this path is in use.
                        currentPath = new int[]{4};
                        cursorStep = 0;
                        exitRequested2 = true;
                        Viewport.pause();
                        Sprites.pauseAll();
                        Viewport.hide();
                        refreshBonus();
                        Sprites.setFlag(56, 18, true);
                        // Stage 1 restarts the hintLayer timer and clears the (56,18) flag that
                        // was just set.
                        if (bonusStage == 1) {
                            hintLayer = 0;
                            Sprites.setFlag(56, 18, false);
                        }
                    }
                } else if (isTransitioning) {
                    isTransitioning = false;
                    if (bonusActive) {
                        bonusActive = false;
                        menuSelection = 0;
                        Sprites.resumeAll();
                        closeBonus();
                        setPanel(38, true, false, 0);
                        setPanel(47, true, false, 0);
                        Viewport.resume();
                        Viewport.resetView();
                        dirtyFlag = true;
                    }
                }
                // In stage 1, sprite 81 is hidden and frameDelta accumulates in hintLayer. Past
                // 5000 the bonus is left: with frameDelta 40, the 126th frame reaches 5040 and
                // exits. Sprite 81 returns only if flag 46 is set.
                if (bonusActive && bonusStage == 1) {
                    Sprites.setVisible(81, 0, false);
                    Sprites.setEnabled(81, 1, false);
                    if ((hintLayer += frameDelta) > 5000) {
                        Screens.leaveBonus();
                        if (unlockedFlags[46]) {
                            Sprites.setVisible(81, 0, true);
                            Sprites.setEnabled(81, 1, true);
                        }
                    }
                }
                if (!inputLocked) {
                    World.updateInput();
                }
                World.updateActors();
                World.updateEffects();
                World.updateCamera();
                // Above state 2, parts 6 and 8 of sprite 71 are animated every frame.
                if (trapState > 2) {
                    Sprites.animate(71, 6, 8, 32);
                    Sprites.animate(71, 8, 8, 32);
                }
                // The counter goes 1, 2 … 19, then reaches 20 and is reset to 0, giving a 20-frame
                // blink cycle.
                if (++blinkTick % 20 == 0) {
                    blinkTick = 0;
                }
                // seasonChanged defaults to true, so with no focused item (focusedItem negative)
                // the focused sprite may be drawn. Otherwise the achievement flag of the item's
                // slot decides.
                int item = focusedItem;
                seasonChanged = true;
                if (currentMenu != null) {
                    currentMenu.setLockScroll(false);
                }
                if (item >= 0) {
                    int slot = World.slotOf(item);
                    seasonChanged = achievementFlags[slot];
                }
                // A negative count is clamped to 0 so a later increment makes it positive again.
                if (busyCount > 0) {
                    Viewport.setBusy(true);
                } else {
                    busyCount = 0;
                    Viewport.setBusy(false);
                }
                largeText = sleepTimer <= 0;
                if (popupTimer > 0) {
                    effectsOn = true;
                } else {
                    popupTimer = 0;
                    effectsOn = false;
                }
                updateState();
                // In mode 1, dayLength counts down by frameDelta and is reset to 15000 on the
                // frame after it goes negative, unless out of funds. From 15000 with frameDelta
                // 100, it reaches -100 after 151 frames and resets on the 152nd.
                if (gameMode == 1) {
                    if (dayLength < 0 && !outOfFunds) {
                        dayLength = 15000;
                    } else {
                        dayLength -= frameDelta;
                    }
                }
                // Out of funds, the whole world advance is skipped, including the viewport and
                // control updates. Controls.pending is still cleared afterwards.
                if (!outOfFunds) {
                    if (gameMode == 1) {
                        if (!outOfFunds && pendingDraw > 0) {
                            // The four elements of the pending rectangle are passed to redraw in
                            // order.
                            int[] rect;
                            Viewport.redraw((rect = Viewport.pendingRect())[0], rect[1], rect[2], rect[3]);
                        }
                        int levelStarted;
                        // A level starts only when none is loaded (levelIndex negative) and
                        // currentLevel2 is positive. levelStarted keeps World.updateLevel from
                        // also running on the frame the level loads.
                        if (levelIndex < 0 && currentLevel2 > 0) {
                            World.loadLevel(levelIndex = World.nextLevel());
                            World.startLevel();
                            // A nonzero second column in the level's row queues message 25;
                            // otherwise the intro is skipped.
                            if (levelTable[levelIndex][1] != 0) {
                                queueMessage(25, "", -1, null);
                            } else {
                                World.skipIntro();
                            }
                            Screens.signal(7, 0);
                            levelStarted = 1;
                        } else {
                            levelStarted = 0;
                        }
                        if (levelStarted == 0) {
                            World.updateLevel();
                        }
                        // Columns are paid crosswise: column 1 goes to kind 0, column 0 to kind 1
                        // and column 2 to kind 2, and only positive amounts are paid. A row of {5,
                        // 0, 2} pays 5 of kind 1 and 2 of kind 2.
                        if (!outOfFunds && pendingCount > 0) {
                            int reward = Screens.rewardIndex();
                            int firstAmount = rewardTable[reward][0];
                            int secondAmount = rewardTable[reward][1];
                            int thirdAmount = rewardTable[reward][2];
                            if (secondAmount > 0) {
                                addReward(0, secondAmount, true);
                            }
                            if (firstAmount > 0) {
                                addReward(1, firstAmount, true);
                            }
                            if (thirdAmount > 0) {
                                addReward(2, thirdAmount, true);
                            }
                            // hintRow records the row that was paid before panel 30 opens to show
                            // it.
                            hintRow = reward;
                            setPanel(30, true, false, 0);
                            Screens.refresh();
                        }
                        if (!outOfFunds && pendingTrigger > 0) {
                            textCursor = Screens.triggerIndex();
                            setPanel(34, true, false, 0);
                            World.trigger(46, -1, -1, -1);
                        }
                        Viewport.updateScroll();
                        // One third of hudFlags is taken from waveBase before the sine lookup. The
                        // result is scaled by 640 through mulFixed and roundShift; for example,
                        // hudFlags 9 gives step 3.
                        int step = hudFlags / 3;
                        labelOffsetY = roundShift(mulFixed(sinLookup(waveBase - step), 640));
                        // drawMode picks the active screen's update. Modes 1–5 hide their own part
                        // of sprite 71 and set dirtyFlag. Modes 2–5 clear flag (3,9) on the last
                        // page. Modes 1 and 2 clear bit 0x20 of angleTable[48] while the world is
                        // locked.
                        switch (drawMode) {
                            case 0:
                                if (touchLatched) {
                                    touchLatched = false;
                                }
                                Screens.updateMap();
                                break;
                            case 1:
                                Sprites.setVisible(71, 1, false);
                                if (!World.isUnlocked()) {
                                    Sprites.setFlag(4, 7, false);
                                }
                                Screens.updateShop();
                                dirtyFlag = true;
                                if (!World.isUnlocked()) {
                                    angleTable[48] &= ~0x20;
                                }
                                break;
                            case 2:
                                if (currentStage == pageIndex - 1) {
                                    Sprites.setFlag(3, 9, false);
                                }
                                Sprites.setVisible(71, 2, false);
                                if (!World.isUnlocked()) {
                                    Sprites.setFlag(4, 7, false);
                                }
                                Screens.updateClinic();
                                dirtyFlag = true;
                                if (!World.isUnlocked()) {
                                    angleTable[48] &= ~0x20;
                                }
                                break;
                            case 3:
                                Sprites.setVisible(71, 3, false);
                                Screens.updateTrade();
                                dirtyFlag = true;
                                if (currentStage == pageIndex - 1) {
                                    Sprites.setFlag(3, 9, false);
                                }
                                break;
                            case 4:
                                Sprites.setVisible(71, 4, false);
                                Screens.updateStorage();
                                dirtyFlag = true;
                                if (currentStage == pageIndex - 1) {
                                    Sprites.setFlag(3, 9, false);
                                }
                                break;
                            case 5:
                                Sprites.setVisible(71, 5, false);
                                Screens.updateService();
                                dirtyFlag = true;
                                if (currentStage == pageIndex - 1) {
                                    Sprites.setFlag(3, 9, false);
                                }
                                break;
                            default:
                                break;
                        }
                        // The animation cursor is moved to the bonus count and timer after the
                        // screen update, on every mode-1 frame.
                        AnimationCursor.moveTo(bonusCount, bonusTimer);
                        if (fogOn) {
                            Sprites.updateFog();
                        }
                    } else if (gameMode == 2 && menuSelection2 > 0) {
                        // Mode 2 counts menuSelection2 down. Sound 15 plays once when it first
                        // lands between 750 and 1500, guarded by popupBlocked, and panel 23 opens
                        // at 0 or below. From 1600 with frameDelta 200, the sound plays at 1400
                        // and the panel opens at 0.
                        if ((menuSelection2 -= frameDelta) < 1500 && menuSelection2 > 750 && !popupBlocked) {
                            popupBlocked = true;
                            playSound(15, false);
                        }
                        if (menuSelection2 <= 0) {
                            popupBlocked = false;
                            setPanel(23, true, false, 0);
                        }
                    }
                    Viewport.update();
                    int action = -1;
                    // Map actions are read only in map mode on drawMode 0, then passed to the
                    // world as trigger 3.
                    if (Screens.isMapMode() && drawMode == 0) {
                        action = Controls.pendingAction();
                    }
                    if (action >= 0) {
                        World.trigger(3, action, -1, -1);
                    }
                    Controls.update();
                }
                // Cleared at the end of every unlocked update, including out-of-funds frames, so
                // input not used this frame is not carried into the next.
                Controls.pending = null;
            }
            // Message 22 is queued once, and attemptCount is zeroed so it does not repeat until
            // both counts are positive again.
            if (changedCount > 0 && attemptCount > 0) {
                attemptCount = 0;
                queueMessage(22, "", -1, null);
            }
            // Deferred work runs in a fixed order, only for an unlocked world: reload, prompt,
            // actions, updates, collect, refresh, then a sprite commit.
            if (World.isUnlocked()) {
                if (pendingReload > 0) {
                    Screens.reloadItems();
                    Screens.reloadLayout();
                    pendingReload = 0;
                }
                if (pendingPrompt > 0) {
                    Viewport.prompt();
                    pendingPrompt = 0;
                }
                if (actionCount > 0) {
                    Screens.applyActions();
                    actionCount = 0;
                }
                if (pendingUpdate > 0) {
                    Screens.applyUpdates();
                    pendingUpdate = 0;
                }
                if (pendingCollect > 0) {
                    Screens.collect();
                    pendingCollect = 0;
                }
                if (pendingRefresh > 0) {
                    pendingRefresh = 0;
                    Screens.refresh();
                }
                Sprites.commit(false);
            }
            // overlayVisible is a one-shot request. The world syncs only when active, unlocked and
            // connected, and the flag is cleared either way.
            if (overlayVisible) {
                if (active && World.isUnlocked() && Session.isConnected()) {
                    World.sync();
                }
                overlayVisible = false;
            }
        }
        if (phase == 2) {
            // With input locked, only the locked sprite view is drawn, but the map cursor and
            // mapData handling after this block still run.
            if (inputLocked) {
                Sprites.drawLocked();
            } else {
                // Forcing these three flags rules out the narrow redraw branch below for as long
                // as the world is locked.
                if (!World.isUnlocked()) {
                    hudDirty = true;
                    needsLayout = true;
                    musicOn3 = true;
                }
                // The ternary gives 0 only when flags 8, 9, 10, 11, 13, 14, 15 and 16 are all
                // clear. This branch therefore needs those clear, flag 47 set, and both hudDirty
                // and musicOn3 clear. It repaints below the 18-pixel top bar.
                if (!hudDirty && unlockedFlags[47] && (!unlockedFlags[8] && !unlockedFlags[9] && !unlockedFlags[10]
                        && !unlockedFlags[11] && !unlockedFlags[13] && !unlockedFlags[14] && !unlockedFlags[15]
                        && !unlockedFlags[16] ? 0 : 1) == 0 && !musicOn3) {
                    // With screenHeight 320 the limit is 302. At centerY 250, 280 is below it, so
                    // the bar is skipped and rows 18..301 are repainted. Otherwise the repaint
                    // runs to the screen bottom.
                    if (!unlockedFlags[48] && !unlockedFlags[49] && centerY + 30 < screenHeight - 18) {
                        redrawArea(screenGraphics, 0, 18, screenWidth, screenHeight - 36);
                    } else {
                        redrawArea(screenGraphics, 0, 18, screenWidth, screenHeight - 18);
                    }
                } else if (!World.isUnlocked() && (angleTable[24] & 0x20) != 0 && unlockedFlags[24]) {
                    redrawArea(screenGraphics, 0, 73, screenWidth, 74);
                } else if (!World.isUnlocked() && (tileFlags[33][6] & 0x80) != 0 && (tileFlags[33][7] & 0x80) != 0
                        && unlockedFlags[26]) {
                    redrawArea(screenGraphics, 0, 46, screenWidth, 115);
                } else if (drawMode != 2 && drawMode != 3 && drawMode != 5 && drawMode != 4 || unlockedFlags[3]
                        || needsLayout || unlockedFlags[36] || unlockedFlags[21]) {
                    if (World.isUnlocked()) {
                        redrawArea(screenGraphics, 0, 0, menuX, panelY);
                    }
                } else {
                    redrawArea(screenGraphics, 0, 18, screenWidth, screenHeight - 36);
                }
                // A pending scene is handled only when largeText is set and the player is not out
                // of funds, or minimapDirty or nextScene is set, and it is then reset to 0. Scene
                // 6 clears autoAdvance, so a later 8 or 9 shows text 716 and sets minimapBlocked
                // instead of restarting the level.
                if (gameMode == 1) {
                    if (largeText && (!outOfFunds || minimapDirty || nextScene != 0)) {
                        drawOverlay();
                        if (nextScene > 0) {
                            if (nextScene == 1 && !unlockedFlags[1] && !unlockedFlags[2]) {
                                queueMessage(5, getText(127), -1, null);
                                playSound(19, false);
                            } else if (nextScene == 2) {
                                queueMessage(0, getText(96), -1, null);
                            } else if (nextScene == 3) {
                                queueMessage(0, getText(93), -1, null);
                            } else if (nextScene == 4) {
                                queueMessage(0, getText(94), -1, null);
                            } else if (nextScene == 5) {
                                queueMessage(0, getText(95), -1, null);
                            } else if (nextScene == 6) {
                                autoAdvance = false;
                                addMessageCode(5, getText(308), -1);
                                World.startLevel();
                            } else if (nextScene == 7) {
                                queueMessage(0, lastMessage, -1, null);
                            } else if (nextScene == 8) {
                                if (autoAdvance) {
                                    addMessageCode(5, getText(308), -1);
                                    World.startLevel();
                                } else {
                                    queueMessage(0, getText(716), -1, null);
                                    minimapBlocked = true;
                                }
                            } else if (nextScene == 9) {
                                if (autoAdvance) {
                                    addMessageCode(5, getText(308), -1);
                                    World.startLevel();
                                    queueMessage(0, getText(717), -1, null);
                                } else {
                                    queueMessage(0, getText(716), -1, null);
                                    minimapBlocked = true;
                                }
                            } else if (nextScene == 10) {
                                queueMessage(0, getText(717), -1, null);
                            }
                            nextScene = 0;
                        }
                    }
                } else if (gameMode == 2) {
                    // Mode 2 handles only scene 7 and clears only that value. Other values stay
                    // until mode 1 handles them.
                    if (largeText) {
                        Controls.draw();
                    }
                    if (nextScene == 7) {
                        queueMessage(0, lastMessage, -1, null);
                        nextScene = 0;
                    }
                }
                World.drawWorld();
                if (gameMode == 2 && !unlockedFlags[24] && !unlockedFlags[23]) {
                    drawPanel(2, 0, 0);
                }
                // hudDirty is worked out for the next draw pass. It is clear only in mode 1 on
                // drawMode 0, with flags 47 and 38 set and every listed flag clear.
                if (gameMode == 1 && unlockedFlags[47] && unlockedFlags[38] && !unlockedFlags[39] && !unlockedFlags[32]
                        && !unlockedFlags[37] && !unlockedFlags[18] && !unlockedFlags[6] && !unlockedFlags[19]
                        && !unlockedFlags[22] && drawMode == 0) {
                    hudDirty = false;
                } else {
                    hudDirty = true;
                }
                Sprites.draw();
                // Out of funds, the viewport is not painted, matching the update pass that skipped
                // it.
                if (!outOfFunds) {
                    Viewport.paint(screenGraphics);
                }
                // At cells (5,5) and (71,8) in the clinic, with no creche and flag 40 clear, panel
                // 2 is drawn over a locked world.
                if (!World.isUnlocked()) {
                    if (clinicOpen && cursorX == 5 && cursorY == 5 && !crecheOpen && !unlockedFlags[40]) {
                        drawPanel(2, 0, 0);
                    } else if (clinicOpen && cursorX == 71 && cursorY == 8 && !crecheOpen && !unlockedFlags[40]) {
                        drawPanel(2, 0, 0);
                    }
                }
                // The focused sprite blinks: at blinkTick 0–9 it is highlighted, and at 10–19 it
                // is unhighlighted and a box is filled. Item 5 is never highlighted.
                if (World.hasFocus()) {
                    int level = currentLevel2;
                    int item = focusedItem;
                    if (level >= 0) {
                        int slot = World.slotOf(item);
                        if (blinkTick < 10) {
                            if (item != 5) {
                                Sprites.highlight(item, level, true);
                            }
                        } else {
                            if (item != 5) {
                                Sprites.highlight(item, level, false);
                            }
                            // setColor takes a packed 0xRRGGBB int. The box covers the 33 by 18
                            // corner at the bottom right, unless achievement flag 48, 40 or 32 is
                            // set or cameraX2 is 5.
                            screenGraphics.setColor(16505247);
                            if (!achievementFlags[48] && !achievementFlags[40] && !achievementFlags[32] && cameraX2 != 5) {
                                fillBox(screenGraphics, screenWidth - 33, screenHeight - 18, 33, 18);
                            }
                        }
                        int offsetX;
                        int offsetY;
                        // The draw offset comes from the slot's row in keyTimers. A negative slot
                        // draws with no offset.
                        if (slot >= 0) {
                            offsetX = keyTimers[slot][0];
                            offsetY = keyTimers[slot][1];
                        } else {
                            offsetX = 0;
                            offsetY = 0;
                        }
                        // seasonChanged was set in the update pass. The sprite is not drawn when
                        // flag 40 is set or when item or level is 5.
                        if (seasonChanged) {
                            if ((angleTable[32] & 0x100) != 0) {
                                cheatMode = true;
                            }
                            if (!unlockedFlags[40] && item != 5 && level != 5) {
                                Sprites.drawAt(item, level, offsetX, offsetY);
                            }
                        }
                    }
                    // In trap state 3 at camera 4, a 31 by 30 area starting at the row stored in
                    // mapData[38][4][3] is repainted before four parts of sprite 38 are drawn over
                    // it.
                    if (trapState == 3 && unlockedFlags[32] && !World.isUnlocked()) {
                        if (!unlockedFlags[4] && cameraX2 == 4) {
                            short top = mapData[38][4][3];
                            redrawArea(screenGraphics, 0, top, 31, 30);
                            Sprites.drawPart(38, 1, 0, 0);
                            Sprites.drawPart(38, 12, 0, 0);
                            Sprites.drawPart(38, 4, 0, 0);
                            Sprites.drawPart(38, 5, 0, 0);
                        }
                        if (cameraX2 == 7) {
                            Sprites.drawPart(38, 11, 0, 0);
                        }
                    }
                }
                // Controls layer 5 is drawn after the world and sprites, so it sits on top of
                // them.
                Controls.drawLayer(5);
                // Panel 56 is repainted only after a navigation or while gameStarted. Clearing
                // exitRequested2 means the next repaint needs another move.
                if (bonusActive && (exitRequested2 || gameStarted)) {
                    drawPanel(56, 0, 0);
                    exitRequested2 = false;
                }
                if (!unlockedFlags[38]) {
                    setPanel(38, true, false, 0);
                }
                // The bottom bar is drawn when flag 48 or 49 is set, or when the cursor comes
                // within 30 pixels of it while centerLocked. The strip is filled only on drawMode
                // 0 with both flags clear.
                if (unlockedFlags[47] && World.isUnlocked() && (unlockedFlags[48] || unlockedFlags[49]
                        || centerY + 30 >= screenHeight - 18 && centerLocked)) {
                    if (drawMode == 0 && !unlockedFlags[49] && !unlockedFlags[48] && centerY + 30 >= screenHeight - 18) {
                        screenGraphics.setColor(16505247);
                        fillBox(screenGraphics, 0, screenHeight - 18, screenWidth, 18);
                    }
                    Sprites.drawPart(3, 0, 0, 0);
                    Sprites.drawPart(3, 1, 0, 0);
                    Sprites.drawPart(3, 2, 0, 0);
                    Sprites.drawPart(3, 3, 0, 0);
                    Sprites.drawPart(3, 4, 0, 0);
                    Sprites.drawPart(3, 7, 0, 0);
                }
            }
            // The map cursor is kept at x 7 or more: a centerX of 3 is drawn at 7. Cursor mode 4
            // draws it 3 pixels higher.
            if (Screens.isMapMode()) {
                if (gameMode == 1 || pageMode != 0) {
                    if (!blockedInput && (!clinicOpen || cursorX != 3 || cursorY != 0 || World.isUnlocked())) {
                        if (centerX < 7 && centerX >= 0) {
                            drawCursor(7, centerY, 59);
                        } else if (cursorMode == 4) {
                            drawCursor(centerX, centerY - 3, 59);
                        } else {
                            drawCursor(centerX, centerY, 59);
                        }
                    }
                    centerLocked = true;
                }
                // Cells [3][9][10] and [3][10][10] are set to 1 while flags 48 and 49 respectively
                // are clear, and to 0 once they are set.
                if (!unlockedFlags[48]) {
                    mapData[3][9][10] = 1;
                } else {
                    mapData[3][9][10] = 0;
                }
                if (!unlockedFlags[49]) {
                    mapData[3][10][10] = 1;
                } else {
                    mapData[3][10][10] = 0;
                }
            } else {
                // Outside map mode, both cells are 1 only when the world is unlocked, nothing is
                // busy and both flags are clear. A locked world leaves them as they are.
                centerLocked = !minimapEnabled;
                if (World.isUnlocked()) {
                    if (busyCount == 0) {
                        if (!unlockedFlags[48] && !unlockedFlags[49]) {
                            mapData[3][9][10] = 1;
                            mapData[3][10][10] = 1;
                        } else {
                            mapData[3][9][10] = 0;
                            mapData[3][10][10] = 0;
                        }
                    } else {
                        mapData[3][9][10] = 0;
                        mapData[3][10][10] = 0;
                    }
                }
            }
        }
        // Releases World, Controls and Screens. No other phase reloads them except the reset in
        // phase 0.
        if (phase == 3) {
            World.release();
            Controls.release();
            Screens.release();
        }
        // Runs only when input is unlocked and sprites are idle. Panel 49 closes, and panel 48
        // also closes when the world is unlocked and not in mode 2.
        if (phase == 4 && !inputLocked && Sprites.isIdle()) {
            savedSelection = cursorStep;
            if (unlockedFlags[49] || unlockedFlags[48]) {
                setPanel(49, false, false, 0);
                if (World.isUnlocked() && gameMode != 2) {
                    setPanel(48, false, false, 0);
                }
            }
        }
        // Every repaint flag is raised, and bits 0x80 and 0x20 are cleared, before any early
        // return.
        if (phase == 5) {
            confirmExit = true;
            hudDirty = true;
            needsLayout = true;
            musicOn3 = true;
            if (unlockedFlags[26]) {
                tileFlags[33][6] &= ~0x80;
                tileFlags[33][7] &= ~0x80;
            }
            if (unlockedFlags[24]) {
                menuReady = true;
                angleTable[24] &= ~0x20;
            }
            hudDirty2 = true;
            angleTable[25] &= ~0x20;
            // If any listed flag is set, cheatMode is raised and the phase stops here, so
            // minimapDirty, nextScene and the cursor move below are skipped.
            if (unlockedFlags[39] || unlockedFlags[37] || unlockedFlags[18] || unlockedFlags[32] || unlockedFlags[23]
                    || unlockedFlags[33] || unlockedFlags[17]) {
                cheatMode = true;
                return;
            }
            // minimapDirty is raised in three cases. The first is an unlocked, idle world with the
            // listed flags clear on drawMode 0. The second is a locked, idle world at a special
            // clinic cell, or with sprite (3,0) hidden under flag 47, or with flag 25 set. The
            // third is a locked world in mode 2 with flags 24 and 23 clear.
            if (!inputLocked && Sprites.isIdle() && !unlockedFlags[1] && !unlockedFlags[2] && !unlockedFlags[17]
                    && !unlockedFlags[20] && !unlockedFlags[32] && !unlockedFlags[24] && drawMode == 0 && !loaded
                    && !unlockedFlags[34] && World.isUnlocked()
                    || !inputLocked && Sprites.isIdle() && (clinicOpen && cursorX == 71 && cursorY == 8 && !crecheOpen
                    && !unlockedFlags[40] || clinicOpen && cursorX == 5 && cursorY == 5 && !crecheOpen
                    && !unlockedFlags[40] || !Sprites.isShown(3, 0) && unlockedFlags[47] || unlockedFlags[25])
                    && !World.isUnlocked()
                    || !World.isUnlocked() && gameMode == 2 && !unlockedFlags[24] && !unlockedFlags[23]) {
                minimapDirty = true;
                if (!unlockedFlags[39] && !unlockedFlags[37]) {
                    Sprites.select(0);
                }
            }
            // 99 matches no scene case, so the next mode-1 draw pass that handles scenes only
            // clears it back to 0.
            nextScene = 99;
            if (!inputLocked && (unlockedFlags[5] || unlockedFlags[3])
                    && (unlockedFlags[40] || unlockedFlags[39] || unlockedFlags[37] || unlockedFlags[18])) {
                minimapDirty = true;
            }
            // For bonus modes 1, 4, 5, 8 and 9 while input is locked, the highlight on sprite 12
            // moves from the current step to step 7.
            if ((bonusMode == 4 || bonusMode == 1 || bonusMode == 5 || bonusMode == 8 || bonusMode == 9) && inputLocked) {
                Sprites.highlight(12, cursorStep, false);
                cursorStep = 7;
                Sprites.highlight(12, cursorStep, true);
            }
        }
    }
}
