/*
 * Drives the main game screen one step at a time: a single dispatcher handles setup, the per-tick
 * update, painting, hiding and the two soft keys. Nearly all of its state lives in static fields,
 * so flags raised in one step are read in a later one. For example, the update step sets
 * messageId, the pending refresh counters and waitFrames, and the paint step or the next update
 * consumes and clears them. The update step runs a store flow, a move queue, an event queue with
 * rewards, reward and target queues, and a per-drawMode handler. When Prompt owns input
 * (keyHoldTimed), every step forwards to it and skips normal play.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All fields except shopState are static, so every instance and every step of handlePhase share
 * one copy of this state.
 */
public final class GameScreen extends GameCanvas {
    static final int screenWidth = Config.SCREEN_WIDTH;
    private static int screenHeight = Config.SCREEN_HEIGHT;
    /**
     * paused is true while the store flow is showing; isBusy is a one-shot request to open it and
     * muted a one-shot request to close it, both cleared by the update step once handled.
     */
    private static boolean paused = false;
    private static boolean isBusy = false;
    private static boolean muted = false;
    /**
     * Starts null and is filled from resource table 16 the first time the store opens; after that
     * it is reused, never reloaded.
     */
    private static int[][] shopTable = null;
    private static String nameOne;
    private static String statusText;
    private static String hint;
    private static String hintText;
    private static int focusIndex;
    private static String message;
    private static int lastIndex;
    /**
     * activeIndex holds the purchase state seen this tick and selectedIndex the one from the
     * previous tick; store panels are rebuilt only when they differ, and both are reset to -1 when
     * the store opens so the first poll always rebuilds.
     */
    private static int activeIndex = -1;
    private static int selectedIndex = -1;
    private static int scrollOffset = 0;
    private static boolean autoPlay = false;
    /**
     * When true, the next store tick calls getPurchaseState again instead of reusing shopState;
     * store states that are still waiting set it again.
     */
    private static boolean amountReady = false;
    /**
     * Last polled purchase state, and the only non-static field; a value of 0 also forces a fresh
     * poll on every tick.
     */
    private int shopState = 0;
    private static int highlightIndex = -1;
    private static int pressedIndex = -1;
    /**
     * Accumulated milliseconds, wrapped to 16 bits after each add.
     */
    private static int tickClock = 0;
    private static boolean hudVisible = true;
    private static boolean vibrationOn = true;
    private static String pendingText = null;
    private static int activeMode = 1;
    private static int bonus = 0;
    public static int gameMode = 0;
    private static int lastRow = -1;
    private static int lastCol = -1;
    /**
     * Starts null and is indexed directly in every step, so it must be assigned before handlePhase
     * is first called.
     */
    static boolean[] flags = null;
    private static boolean[] visibleFlags = null;
    /**
     * actionArgs rows give the x and y offsets at [0] and [1] for drawing tile labels; actionFlags
     * entries are tested against bit 8, which suppresses the selection blink while that flag is
     * set.
     */
    private static int[][] actionArgs = null;
    private static int[] actionFlags = null;
    private static String currentLabel = null;
    private static Cursor animator = new Cursor();
    public static int[] counters = new int[4];
    private static boolean hasInput = false;
    private static boolean blockedFlag = false;
    private static int activeSlot = -1;
    private static int pendingSlot = -1;
    private static int pendingTarget = -1;
    private static int pendingSource = -1;
    private static int queueOffset = 0;
    private static int[] activeSlots = new int[3];
    /**
     * FIFO of up to three event indices; queuedEvents counts valid entries from index 0, and
     * dequeuing shifts the rest left by one.
     */
    private static int[] eventQueue = new int[3];
    private static int currentOwner;
    private static int queuedEvents = 0;
    /**
     * -1 means no event is running; the queue only starts a new event while this is negative.
     */
    private static int currentEvent = -1;
    private static int eventParam;
    private static int[][] eventInfo;
    private static int[][][] eventScripts;
    /**
     * eventRewards[event] is a list of reward rows keyed by row[0]; type 10 rows hold three base
     * amounts at [1..3] and three extra amounts at [4..6].
     */
    private static int[][][] eventRewards;
    private static int[][][][] eventData;
    private static boolean pending = false;
    private static Sprite currentScreen2;
    private static Cursor2 cursor;
    private static boolean tutorialActive = false;
    private static boolean active4 = false;
    private static int hitCount = 0;
    private static int columnCount = 0;
    private static int animFrame2 = 0;
    private static boolean flashTimerSet = false;
    private static boolean dirty = false;
    private static int coinPayments = 0;
    private static int savedCount = 0;
    private static int savedTotal = 0;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean vibrateEnabled;
    private static boolean lightEnabled;
    private static boolean hintsEnabled;
    private static int selectedItem = -1;
    private static int selectedShelf = -1;
    private static int selectedOption = -1;
    private static int itemCount = 0;
    private static int shelfCount = 0;
    /**
     * Queue of up to 24 pending moves of four ints each; moveCount rows from row 0 are valid and
     * are consumed one per tick in game mode 1.
     */
    private static int[][] slotTable = new int[24][4];
    private static int moveCount = 0;
    /**
     * -1 means no delay is armed; the event queue arms it to 1 so that a queued event starts one
     * tick after it becomes eligible.
     */
    private static int eventDelay = -1;
    private static int idleTicks = 0;
    private static int lastPopup = -1;
    private static int bonusTimer = 0;
    private static int bonusValue = 0;
    private static long lastSaveTime = 0L;
    private static long saveInterval = 10000L;
    private static int pendingItem = -1;
    private static int pendingCustomer = -1;
    private static int pendingOrder = -1;
    private static int selectedTarget = -1;
    private static int pendingReward = -1;
    private static int rewardCount;
    private static int statsDirty = 0;
    private static int difficulty = 2;
    /**
     * Sprite table of 57 entries; sprites[0] is the base for the cursor created on the first init.
     */
    static Sprite[] sprites = new Sprite[57];
    private static int moneyAmount;
    private static int moneyDelta;
    /**
     * Recomputed every update as animCount <= 0; game mode 1 and 2 backgrounds and the HUD draw
     * are skipped while it is false.
     */
    private static boolean canPaint = true;
    private static int animCount = 0;
    private static boolean busyFlag;
    /**
     * While positive, the update step keeps fading on; zero or a negative value is normalised to 0
     * and turns fading off.
     */
    private static int fadeDelay2 = 0;
    private static int flashTimer = 0;
    static int viewX = 0;
    static int viewY = 0;
    static boolean anyFlag = false;
    private static int fadeSpeed = 10;
    private static int bonusIndex = 0;
    private static int bonusCounter = 0;
    static int alignMode = 0;
    private static int lastBonus = -1;
    /**
     * Countdown in milliseconds used only in game mode 1; when it drops below zero while busyFlag
     * is clear it is re-armed to 15000.
     */
    private static int keyRepeat;
    private static String[] labelTable2;
    private static boolean awaitingRestart;
    private static boolean dirty2;
    static short[][][] tileData;
    private static int overlayIndex;
    private static String overlayText;
    private static int[][] overlayTable;
    private static int lastAction;
    private static boolean locked;
    private static boolean modalOpen;
    private static int depth;
    private static boolean resumePending;
    private static boolean resumeReady;
    private static int[][] costTable;
    private static int cursorMode;
    /**
     * Game mode 2 countdown in milliseconds; it plays a warning once between 1500 and 750 and
     * opens panel 23 when it runs out.
     */
    private static int countdown;
    private static boolean warningShown;
    private static int pendingLayoutRefresh;
    static int drawMode;
    private static int cameraShift;
    static int playerRow;
    static int columnIndex;
    private static int levelCount;
    private static int waveOffset;
    /**
     * True while the overlay menu opened through helpShown is up; backPending or the action-18
     * branch closes it.
     */
    private static boolean gameOverPending;
    private static boolean helpShown;
    private static boolean backPending;
    private static int lastEventSlot;
    private static int inputMode;
    private static int holdTimer;
    private static int menuRow;
    private static int[][] rewardTable;
    private static int pendingTargets;
    private static int pendingRewards;
    private static int pendingPanelRefresh;
    private static int popupEnabled;
    private static int pendingInventoryRefresh;
    private static int pendingOrdersRefresh;
    private static int pendingUpgradeRefresh;
    /**
     * True while Prompt owns input and painting; the update, paint and soft-key steps then forward
     * to Prompt and skip normal play.
     */
    private static boolean keyHoldTimed;
    private static int keyAction;
    /**
     * -1 after the prompt opens; a positive count is decremented once per paint, and when it
     * reaches 0 the next update treats the prompt as handled.
     */
    private static int waitFrames;
    private static boolean pendingUpdate;
    private static int messageId;
    private static boolean hasBonus2;
    private static boolean hasHint;
    private static String fallbackText;
    private static int cooldown;
    public static boolean debugMode;
    private static boolean exitRequested;
    /**
     * Items of the overlay menu; opening it via helpShown sets a single entry, and its last index
     * bounds the down-move sound.
     */
    private static int[] menuItems;
    static int pendingAction3;
    private static int targetIndex;
    private static int confirmedIndex;
    static int targetX;
    static int targetY;
    static boolean cursorVisible;
    static int camLayer;
    static boolean advanceFlag;
    private static boolean dirtyScreen;
    private static int[] blockedMaskA = new int[4];
    private static int[] pathBuffer = new int[4];
    private static int[] blockedMaskB = new int[4];
    private static int[] blockedMaskC = new int[4];
    private static int[] blockedMaskD = new int[4];
    private static int[] pathBuffer2 = new int[4];

    // step 0: init, 1: update, 2: paint, 3: hide, 4: left soft key, 5: right soft key
    private void handlePhase(int step) {
        // Both items of button 4 are shown only in normal play with cameraShift negative; when
        // flags[34] is set they are left as they are rather than hidden.
        if (!flags[40] && !flags[39] && gameMode != 2 && isActive() && cameraShift < 0) {
            if (!flags[34]) {
                showButton(4, 1, true);
                showButton(4, 0, true);
            }
        } else {
            hideButton(4, 1, true);
            hideButton(4, 0, true);
        }
        // While inactive, the highlight at (30,7) is on only at tutorial step hitCount 38,
        // columnCount 11; in every other case both tutorial highlights are switched off on each
        // call.
        if (!isActive()) {
            if (tutorialActive && hitCount == 38 && columnCount == 11) {
                setHighlight(30, 7, true);
            } else {
                setHighlight(38, 11, false);
                setHighlight(30, 7, false);
            }
        }
        // With flags[34] set, a pending action 18 is dropped unless flags[2] is also set, so the
        // update step will not use it to toggle panel 48 or the prompt.
        if (flags[34]) {
            if (pendingAction3 == 18 && !flags[2]) {
                pendingAction3 = -1;
            }
        }
        if (step == 0) {
            // Init step: recomputes the coin count and refills the bound masks.
            coinPayments = computeCoinPayments();
            collectBoundsAt(blockedMaskA, 42, 0);
            collectBoundsAt(pathBuffer, 29, 0);
            collectBounds(blockedMaskB, 72, 0, 0, 0);
            collectBounds(blockedMaskC, 74, 0, 0, 0);
            collectBounds(blockedMaskD, 73, 0, 0, 0);
            collectBounds(pathBuffer2, 82, 0, 0, 0);
            // The cursor is built only once, on the first init while inactive; later inits keep
            // the existing sprite and cursor.
            if (currentScreen2 == null && !isActive()) {
                currentScreen2 = sprites[0];
                cursor = new Cursor2(currentScreen2, 5, -1);
            }
            // Tutorial progress is cleared before the stage loads, so no tutorial highlight or
            // overlay from a previous run survives a re-init.
            tutorialActive = false;
            active4 = false;
            hitCount = 0;
            columnCount = 0;
            if (!isActive()) {
                loadStage(0);
            }
            resumeEffects();
            resetObjects();
            clearEffects();
            fadeDelay2 = 0;
            setFading(false);
            resetOverlay();
            // Outside autoPlay, costTable is reloaded from resource table 15 on every init and
            // passed through removeMarkedRows; the resource must be closed before any other
            // resource is opened.
            if (!autoPlay) {
                GameCanvas.openResource("/7");

                costTable = (int[][]) GameCanvas.readObject(15);
                costTable = removeMarkedRows(costTable);
                GameCanvas.closeResource();
            }
            // Viewing state is zeroed, then viewX is set to 36 after resetView, so the starting
            // horizontal offset is 36 whatever resetView leaves behind.
            flashTimer = 2;
            viewX = 0;
            viewY = 0;
            anyFlag = false;
            fadeSpeed = 10;
            bonusIndex = 0;
            resetView();
            viewX = 36;
            viewY = 0;
            setAutoScroll(false);
            // Level data, player and stock are set up between Loader.begin and Loader.end; the
            // button and overlay updates below run inside the same bracket.
            Loader.begin();
            initLevelData();
            initPlayer();
            initStock();
            bonus = 1;
            // levelCount becomes the number of top-level tree children that have children of their
            // own; for child counts 3, 0 and 2 it becomes 2.
            TreeNode tree2 = getLevelTree();
            int count = 0;
            for (int j = 0; j < tree2.childCount; j++) {
                if (tree2.children[j].childCount > 0) {
                    count++;
                }
            }
            if (count != levelCount) levelCount = count;
            // Button 82 is hidden while inactive and shown again when active, then button states
            // are refreshed.
            if (!isActive()) {
                hideButton(82, 0, true);
            } else {
                hideButton(82, 0, false);
            }
            updateButtons();
            if (isActive()) refreshOverlay();
            Loader.end();
            if (!isActive()) hideButton(3, 0, true);
        }
        if (step == 1) {
            // keyAction 1 opens the prompt, or resumes it when awaitingRestart is set; keyAction 2
            // opens menu 0 only once waitFrames is 0. keyAction is cleared right after, so each
            // request is seen for one tick only.
            if (keyAction == 1) {
                if (!awaitingRestart && Prompt.isAvailable()) {
                    waitFrames = -1;
                    releaseResources();
                    Prompt.open(getString(48));
                    keyHoldTimed = true;
                } else if (awaitingRestart && Prompt.canResume()) {
                    releaseResources();
                    Prompt.resume();
                    keyHoldTimed = true;
                }
            } else if (keyAction == 2) {
                if (waitFrames == 0) {
                    keyHoldTimed = false;
                    openMenu(0);
                }
            }
            keyAction = 0;
            // While the prompt is up, pendingAction3 is mapped to a prompt key code; for example
            // action 10 maps to 23 and action 19 to 25, which also resets the key state.
            if (keyHoldTimed) {
                if (Prompt.isAvailable()) {
                    int keyCode = 0;
                    switch (pendingAction3) {
                      case 1:
                      case 8:
                          keyCode = 21;
                          break;
                      case 2:
                      case 14:
                          keyCode = 32;
                          break;
                      case 3:
                      case 10:
                          keyCode = 23;
                          break;
                      case 4:
                      case 12:
                          keyCode = 24;
                          break;
                      case 5:
                      case 11:
                      case 19:
                          keyCode = 25;
                          GameCanvas.resetKeys();
                          break;
                      // Action 18 forwards no key: handleKey(0) is called, handled stays false,
                      // and waitFrames is armed to 3 paint frames while the selection in group 12
                      // moves to index 7.
                      case 18:
                          keyCode = 26;
                          waitFrames = 3;
                          pendingAction3 = -1;
                          setSelected(12, targetIndex, false);
                          targetIndex = 7;
                          setSelected(12, targetIndex, true);
                          break;
                      default:
                          break;
                    }
                    boolean handled;
                    if (keyCode != 26) {
                        handled = Prompt.handleKey(keyCode);
                    } else {
                        handled = false;
                        Prompt.handleKey(0);
                    }
                    // waitFrames reaching 0 forces the prompt closed; after action 18 sets it to
                    // 3, three paint calls count it down and the following update closes the
                    // prompt.
                    if (waitFrames == 0) {
                        handled = true;
                    }
                    // Closing the prompt raises both resume flags, switches to state 2 and plays
                    // sound 1.
                    if (handled) {
                        resumeReady = true;
                        resumePending = true;
                        setState(2);
                        playSound(1, false);
                    }
                }
            } else {
                // While locked, only dialogs update this tick; the whole game tick below is
                // skipped.
                if (locked) updateDialogs();
                if (!locked) {
                    updateDialogs();
                    // Because of the outer negation, panel 48 toggles only when paused is false
                    // and at least one of the grouped normal-play conditions fails, for example
                    // flags[26] set or the tutorial sitting at step 5/5, plus action 18, no modal,
                    // flags[23] clear and cooldown expired.
                    if (!modalOpen && !(!flags[26] && !flags[25] && !flags[11] && !locked
                            && (!tutorialActive || hitCount != 5 || columnCount != 5 || active4 || flags[40])
                            && (!tutorialActive || hitCount != 71 || columnCount != 8 || active4 || flags[40])
                            && (gameMode != 2 || flags[24] || flags[25] || flags[23]) || paused)
                            && pendingAction3 == 18 && !flags[23] && cooldown <= 0) {
                        confirmedIndex = targetIndex;
                        // flags[48] clear opens panel 48 and, in game mode 2, pauses the game;
                        // when set, the panel closes and the game resumes.
                        if (!flags[48]) {
                            playSound(6, false);
                            showPanel(48, true, true, 0);
                            if (gameMode == 2) {
                                if (flags[26]) setTimerPaused(false);
                                pauseGame();
                            }
                        } else {
                            if (flags[26]) setTimerPaused(true);
                            playSound(7, false);
                            showPanel(48, false, true, 0);
                            resumeGame();
                        }
                    }
                    // store flow: open/close requests, then poll the purchase state
                    if (autoPlay) {
                        // The open request runs its setup only if the store is not already
                        // showing: texts and indices are cleared, shopTable is loaded once, play,
                        // HUD, effects and layer 5 are suspended. amountReady forces a poll on the
                        // next step.
                        if (isBusy) {
                            if (!paused) {
                                activeIndex = -1;
                                selectedIndex = -1;
                                nameOne = null;
                                statusText = null;
                                hint = null;
                                hintText = null;
                                focusIndex = -1;
                                lastIndex = -1;
                                if (shopTable == null) {
                                    GameCanvas.openResource("/7");

                                    shopTable = (int[][]) GameCanvas.readObject(16);
                                    shopTable = removeMarkedRows(shopTable);
                                    GameCanvas.closeResource();
                                }
                                pauseGame();
                                hideHud();
                                suspendEffects();
                                Hud.hideLayer(5);
                            }
                            isBusy = false;
                            paused = true;
                            amountReady = true;
                        } else if (muted) {
                            if (paused) {
                                selectedIndex = activeIndex;
                                closePanels();
                                closePanel(19);
                                resumeGame();
                                showHud();
                                resumeEffects();
                                Hud.showLayer(5);
                            }
                            muted = false;
                            paused = false;
                            amountReady = false;
                        }
                        if (paused) {
                            if (autoPlay) {
                                // A fresh purchase state is fetched only when forced or when the
                                // last state was 0; resources are released, gc is requested and
                                // the thread sleeps 1 ms before the call, and any exception from
                                // the sleep is ignored.
                                if (amountReady || shopState == 0) {
                                    releaseResources();
                                    System.gc();
                                    try {
                                        Thread.sleep(1L);
                                    } catch (Exception exc2) {
                                    }
                                    shopState = GameCanvas.getPurchaseState();
                                }
                                amountReady = false;
                                activeIndex = shopState;
                                // Panels are rebuilt only on a state change; any state outside 0
                                // to 8 closes the store flow.
                                if (selectedIndex != activeIndex) {
                                    closePanels();
                                    switch (activeIndex) {
                                      default:
                                          closeShopFlow();
                                          break;
                                      case 0:
                                          GameCanvas.selectProduct(GameCanvas.productName(alignMode));
                                          focusIndex = -1;
                                          break;
                                      case 1:
                                          // State 1 sets scrollOffset to 10030000, which the
                                          // per-tick switch below lowers by deltaTime until it is
                                          // no longer positive; at that point the store flow
                                          // closes and the product is reselected.
                                          scrollOffset = 30000 + 10000000;
                                          showPanel(13, true, false, 0);
                                          break;
                                      case 2:
                                          lastIndex = -1;
                                          showPanel(16, true, false, 0);
                                          // Panel 8 is added only when state 2 is entered straight
                                          // from state 1.
                                          if (selectedIndex == 1) showPanel(8, true, false, 0);
                                          break;
                                      case 3:
                                          // The label for state 3 is string 535, or when that is
                                          // null or empty a random number followed by the state in
                                          // brackets, for example "42(3)".
                                          int rand = GameCanvas.nextRandom();
                                          String extra = getString(535);
                                          if (extra == null || extra.length() == 0) {
                                              extra = "" + rand + "(" + activeIndex + ")";
                                          }
                                          currentLabel = extra;
                                          showPanel(11, true, false, 0);
                                          if (GameCanvas.hasPurchased()) showPanel(16, true, false, 0);
                                          else closeShopFlow();
                                          refreshBalance();
                                          break;
                                      case 4:
                                          closeShopFlow();
                                          break;
                                      case 5:
                                          GameCanvas.resetPurchase();
                                          closeShopFlow();
                                          break;
                                      case 6:
                                          showPanel(14, true, false, 0);
                                          break;
                                      case 7:
                                          showShopError();
                                          break;
                                      case 8:
                                          currentLabel = getString(535);
                                          showPanel(12, true, false, 0);
                                          if (GameCanvas.hasPurchased()) showPanel(16, true, false, 0);
                                          else closeShopFlow();
                                          refreshBalance();
                                          break;
                                    }
                                }
                                // This switch runs on every store tick, not only on changes, to
                                // drive states that keep working until the purchase state moves
                                // on.
                                switch (activeIndex) {
                                  case 1:
                                      if (scrollOffset > 0) {
                                          scrollOffset -= GameCanvas.deltaTime;
                                          amountReady = true;
                                          break;
                                      }
                                      closeShopFlow();
                                      amountReady = true;
                                      GameCanvas.selectProduct(GameCanvas.productName(alignMode));
                                      focusIndex = -1;
                                      currentLabel = getString(535);
                                      showPanel(11, true, false, 0);
                                      break;
                                  // State 6 calls purchase with focusIndex and message only once
                                  // focusIndex has become non-negative; the open and state-0 paths
                                  // reset it to -1.
                                  case 6:
                                      if (focusIndex >= 0) {
                                          GameCanvas.purchase(focusIndex, message);
                                          amountReady = true;
                                      }
                                      break;
                                  case 2:
                                  case 3:
                                  case 8:
                                      pollPurchase();
                                      break;
                                  default:
                                      break;
                                }
                                selectedIndex = activeIndex;
                            } else {
                                closeShopFlow();
                                amountReady = false;
                            }
                        }
                    } else {
                        amountReady = false;
                    }
                    // The mask keeps tickClock in 0..65535; 65530 plus a 20 ms tick gives 65550,
                    // stored as 14.
                    tickClock += GameCanvas.deltaTime;
                    tickClock &= 0xffff;
                    updateButtons();
                    // While the overlay menu is up and input is not in mode 1, actions 3/10 move
                    // up and 4/12 move down, with menuRow kept in 0..11; action 18 closes the menu
                    // and resets the row and target.
                    if (gameOverPending && (!locked && inputMode != 1)) {
                        switch (pendingAction3) {
                          case 3:
                          case 10:
                              if (targetIndex != 0) {
                                  playSound(-1, false);
                              }
                              if (menuRow > 0) {
                                  dirtyScreen = true;
                                  menuRow--;
                                  refreshMenu();
                              }
                              break;
                          case 4:
                          case 12:
                              if (targetIndex != menuItems.length - 1) {
                                  playSound(-1, false);
                              }
                              if (menuRow < 11) {
                                  dirtyScreen = true;
                                  menuRow++;
                                  refreshMenu();
                              }
                              break;
                          case 18:
                              playSound(7, false);
                              closeMenu();
                              pendingAction3 = -1;
                              targetIndex = 0;
                              menuRow = 0;
                              break;
                          default:
                              break;
                        }
                    }
                    // helpShown opens the overlay menu only if it is not already open: panels 38
                    // and 48 are hidden, the menu gets one item, and play, HUD and effects are
                    // suspended.
                    if (helpShown) {
                        helpShown = false;
                        if (!gameOverPending) {
                            gameOverPending = true;
                            showPanel(38, false, false, 0);
                            showPanel(48, false, false, 0);
                            menuItems = (new int[] {
                                4
                            });
                            targetIndex = 0;
                            dirtyScreen = true;
                            pauseGame();
                            hideHud();
                            suspendEffects();
                            refreshMenu();
                            setHighlight(56, 18, true);
                            // In input mode 1 the hold timer starts at 0 and the menu highlight is
                            // dropped at once.
                            if (inputMode == 1) {
                                holdTimer = 0;
                                setHighlight(56, 18, false);
                            }
                        }
                    } else if (backPending) {
                        backPending = false;
                        if (gameOverPending) {
                            gameOverPending = false;
                            menuRow = 0;
                            showHud();
                            showPanel(38, true, false, 0);
                            showPanel(47, true, false, 0);
                            resumeGame();
                            resumeEffects();
                        }
                    }
                    // In input mode 1 the menu blinks are cleared every tick and holdTimer gathers
                    // elapsed milliseconds; after more than 5000 the menu is closed, and the
                    // blinks come back only if flags[46] is set.
                    if (gameOverPending && inputMode == 1) {
                        setBlinking(81, 0, false);
                        setPulsing(81, 1, false);
                        holdTimer += GameCanvas.deltaTime;
                        if (holdTimer > 5000) {
                            closeMenu();
                            if (flags[46]) {
                                setBlinking(81, 0, true);
                                setPulsing(81, 1, true);
                            }
                        }
                    }
                    if (!locked) updateActors();
                    updateParticles();
                    updatePopups();
                    updateTimers();
                    // animFrame2 cycles through 1 to 19 and then 0; the paint step shows the
                    // selection while it is below 10 and the frame outline otherwise.
                    animFrame2++;
                    if (animFrame2 % 20 == 0) animFrame2 = 0;
                    // lastRow is read before the animator update; flashTimerSet defaults to true
                    // and is replaced by the visibility flag of that row when a row is selected,
                    // which later gates tile labels in paint.
                    int row = lastRow;
                    flashTimerSet = true;
                    if (animator != null) animator.update(false);
                    if (row >= 0) {
                        int index = indexOfRow(row);
                        flashTimerSet = visibleFlags[index];
                    }
                    if (fadeDelay2 > 0) {
                        setFading(true);
                    } else {
                        fadeDelay2 = 0;
                        setFading(false);
                    }
                    // canPaint and modalOpen are recomputed every tick; a negative depth is
                    // clamped back to 0.
                    canPaint = animCount <= 0;
                    if (depth > 0) {
                        modalOpen = true;
                    } else {
                        depth = 0;
                        modalOpen = false;
                    }
                    updateTutorial();
                    // In game mode 1 keyRepeat is re-armed only when already negative and busyFlag
                    // is clear; otherwise it loses deltaTime each tick.
                    if (gameMode == 1) {
                        if (keyRepeat < 0 && !busyFlag) {
                            keyRepeat = 15 * 1000;
                        } else {
                            keyRepeat -= GameCanvas.deltaTime;
                        }
                    }
                    if (!busyFlag) {
                        if (gameMode == 1) {
                            if (!busyFlag) {
                                // Row 0 is copied out before the rows shift, because shifting
                                // moves row references, not their contents; the move is applied
                                // after moveCount drops.
                                if (moveCount > 0) {
                                    int move[] = new int[4];
                                    move[0] = slotTable[0][0];
                                    move[1] = slotTable[0][1];
                                    move[2] = slotTable[0][2];
                                    move[3] = slotTable[0][3];
                                    for (int k = 1; k < slotTable.length; k++) {
                                        slotTable[k - 1] = slotTable[k];
                                    }
                                    moveCount--;
                                    applyMove(move[0], move[1], move[2], move[3]);
                                }
                            }
                            boolean moved2 = false;
                            // The first tick that finds the queue eligible arms eventDelay to 1
                            // and counts it to 0; the next tick dequeues, so each event starts one
                            // tick later.
                            if (currentEvent < 0 && queuedEvents > 0) {
                                if (eventDelay < 0) eventDelay = 1;
                                if (eventDelay > 0) {
                                    eventDelay--;
                                } else {
                                    eventDelay = -1;
                                    int nextIndex = eventQueue[0];
                                    for (int k = 0; k < queuedEvents - 1; k++) {
                                        eventQueue[k] = eventQueue[k + 1];
                                    }
                                    queuedEvents--;
                                    currentEvent = nextIndex;
                                    // For a type 10 reward, autoPlay uses only the base amounts,
                                    // otherwise each base is added to its extra. For a row
                                    // 10,5,0,2,1,1,1 that gives 6, 1 and 3, added as resource 0
                                    // +6, resource 1 +3 and resource 2 +1.
                                    if (eventRewards[nextIndex] != null) {
                                        for (int k2 = 0; k2 < eventRewards[nextIndex].length; k2++) {
                                            int reward[] = eventRewards[nextIndex][k2];
                                            switch (reward[0]) {
                                              case 10:
                                                  int first = 0, second = 0, third = 0;
                                                  if (autoPlay) {
                                                      first = reward[1];
                                                      second = reward[2];
                                                      third = reward[3];
                                                  } else {
                                                      first = reward[1] + reward[4];
                                                      second = reward[2] + reward[5];
                                                      third = reward[3] + reward[6];
                                                  }
                                                  if (first > 0) addResource(0, first, true);
                                                  if (third > 0) addResource(1, third, true);
                                                  if (second > 0) addResource(2, second, true);
                                                  break;
                                            }
                                        }
                                    }
                                    commitState();
                                    // State is committed before the event starts; an event whose
                                    // info[1] is non-zero shows popup 25 instead of starting
                                    // directly.
                                    if (eventInfo[currentEvent][1] != 0) {
                                        showPopup(25, "", -1, null);
                                    } else {
                                        startEvent();
                                    }
                                    triggerEffect(7, 0);
                                    // Starting an event marks this tick as moved so updateEvents
                                    // does not also run this tick.
                                    moved2 = true;
                                }
                            }
                            if (!moved2) {
                                updateEvents();
                            }
                            if (!busyFlag) {
                                // One reward is taken per tick; entry[1] goes to resource 0,
                                // entry[0] to resource 1 and entry[2] to resource 2, and the slot
                                // is kept in lastEventSlot for panel 30.
                                if (pendingRewards > 0) {
                                    int slot = dequeueA();
                                    int entry[] = rewardTable[slot];
                                    int first = entry[0];
                                    int second = entry[1];
                                    int third = entry[2];
                                    if (second > 0) addResource(0, second, true);
                                    if (first > 0) addResource(1, first, true);
                                    if (third > 0) addResource(2, third, true);
                                    lastEventSlot = slot;
                                    showPanel(30, true, false, 0);
                                    refreshPanel();
                                }
                            }
                            if (!busyFlag) {
                                // One pending target is taken per tick into selectedTarget, panel
                                // 34 opens, and command 46 is issued for it.
                                if (pendingTargets > 0) {
                                    selectedTarget = dequeueB();
                                    showPanel(34, true, false, 0);
                                    handleCommand(46, -1, -1, -1);
                                }
                            }
                            updateQueue();
                            // waveOffset is the sine of time shifted by a third of the period,
                            // scaled by 640 through the GameCanvas helpers and converted to an
                            // int, giving a value that swings with time.
                            int phase = GameCanvas.period / 3;
                            waveOffset = (GameCanvas.toInt((GameCanvas.mul((GameCanvas.sin(GameCanvas.time - phase)), 640))));
                            // Each mode runs its own updater; modes 1 to 5 first stop their own
                            // blink in group 71, and modes 2 to 5 drop the (3,9) highlight when
                            // the player is on the last level.
                            switch (drawMode) {
                              case 0:
                                  if (advanceFlag) advanceFlag = false;
                                  updateIdleMode();
                                  break;
                              case 1:
                                  setBlinking(71, 1, false);
                                  updateBuildMode();
                                  break;
                              case 2:
                                  if (playerRow == levelCount - 1) {
                                      setHighlight(3, 9, false);
                                  }
                                  setBlinking(71, 2, false);
                                  updateMoveMode();
                                  break;
                              case 3:
                                  setBlinking(71, 3, false);
                                  updateSellMode();
                                  if (playerRow == levelCount - 1) setHighlight(3, 9, false);
                                  break;
                              case 4:
                                  setBlinking(71, 4, false);
                                  updateUpgradeMode();
                                  if (playerRow == levelCount - 1) {
                                      setHighlight(3, 9, false);
                                  }
                                  break;
                              case 5:
                                  setBlinking(71, 5, false);
                                  updateDecorMode();
                                  if (playerRow == levelCount - 1) setHighlight(3, 9, false);
                                  break;
                            }
                            // The view is scrolled to viewX and viewY only after the mode handler
                            // has run, so changes it makes apply in the same tick.
                            Cursor2.scrollTo(viewX, viewY);
                            updateScroll();
                        } else if (gameMode == 2) {
                            // Example with 100 ms ticks from 1600: 1500 is not yet below 1500,
                            // 1400 plays sound 15 once, and reaching 0 clears the warning and
                            // opens panel 23.
                            if (countdown > 0) {
                                countdown -= GameCanvas.deltaTime;
                                if (countdown < 1500) {
                                    if (countdown > 750) {
                                        if (!warningShown) {
                                            warningShown = true;
                                            playSound(15, false);
                                        }
                                    }
                                }
                                if (countdown <= 0) {
                                    warningShown = false;
                                    showPanel(23, true, false, 0);
                                }
                            }
                        }
                        // A pointer selection is only polled in drawMode 0 and is routed as
                        // command 3; the HUD is updated before it.
                        updateHud();
                        int selection = -1;
                        if (hasPointer()) if (drawMode == 0) selection = Hud.pollSelection();
                        if (selection >= 0) handleCommand(3, selection, -1, -1);
                        Hud.update();
                    }
                    // The pressed HUD item is cleared on every unlocked tick, busy or not, so a
                    // press is seen for a single tick only.
                    Hud.pressedItem = null;
                }
            }
            // An idle popup needs both counters positive; idleTicks is cleared so it shows once
            // per build-up.
            if (popupEnabled > 0 && idleTicks > 0) {
                idleTicks = 0;
                showPopup(22, "", -1, null);
            }
            // Refresh requests are counters, so several requests raised in one tick collapse into
            // one refresh; row layout always runs before column layout.
            if (isActive()) {
                if (pendingLayoutRefresh > 0) {
                    layoutRows();
                    layoutColumns();
                    pendingLayoutRefresh = 0;
                }
                if (statsDirty > 0) {
                    refreshStats();
                    statsDirty = 0;
                }
                if (pendingInventoryRefresh > 0) {
                    refreshInventory();
                    pendingInventoryRefresh = 0;
                }
                if (pendingOrdersRefresh > 0) {
                    refreshOrders();
                    pendingOrdersRefresh = 0;

                }
                if (pendingUpgradeRefresh > 0) {
                    refreshUpgrades();
                    pendingUpgradeRefresh = 0;

                }
                if (pendingPanelRefresh > 0) {
                    pendingPanelRefresh = 0;
                    refreshPanel();

                }
                syncState(false);
            }
            // A pending update restores purchases only in autoPlay while active, and is cleared
            // either way.
            if (pendingUpdate) {
                if (autoPlay && isActive()) {
                    if (GameCanvas.hasPurchased()) restorePurchases();
                }
                pendingUpdate = false;
            }
        }
        if (step == 2) {
            // While the prompt is up only it is painted, with a banner over it while keyAction is
            // 2 or while waitFrames counts down; each paint lowers waitFrames by one.
            if (keyHoldTimed) {
                if (Prompt.isAvailable()) {
                    Prompt.paint(GameCanvas.graphics);
                    if (keyAction == 2) {
                        GameCanvas.graphics.setColor(6324884);
                        GameCanvas.graphics.fillRect(0, screenHeight / 2 - 15, screenWidth, 40);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawString(getString(48), screenWidth / 2, screenHeight / 2 + 10, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    if (waitFrames > 0) {
                        waitFrames--;
                        GameCanvas.graphics.setColor(6324884);
                        GameCanvas.graphics.fillRect(0, screenHeight / 2 - 15, screenWidth, 40);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawString(getString(48), screenWidth / 2, screenHeight / 2 + 10, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            } else {
                // While locked only the dialog is painted; scene, actors and HUD are skipped.
                if (locked) {
                    drawDialog();
                } else {
                    if (gameMode == 1) {
                        if (canPaint) {
                            // The background is drawn while not busy, or on exit or a pending
                            // message; messageId is consumed once and reset to 0, including ids
                            // such as 99 that match no branch.
                            if (!busyFlag || exitRequested || messageId != 0) {
                                drawBackground();
                                if (messageId > 0) {
                                    if (messageId == 1) {
                                        if (!flags[1] && !flags[2]) {
                                            showPopup(5, getString(127), -1, null);
                                            playSound(19, false);
                                        }
                                    } else if (messageId == 2) {
                                        showPopup(0, getString(96), -1, null);
                                    } else if (messageId == 3) {
                                        showPopup(0, getString(93), -1, null);
                                    } else if (messageId == 4) {
                                        showPopup(0, getString(94), -1, null);
                                    } else if (messageId == 5) {
                                        showPopup(0, getString(95), -1, null);
                                    } else if (messageId == 6) {
                                        // Id 6 clears hasBonus2 before the notice; ids 8 and 9
                                        // show the bonus notice only while hasBonus2 holds and
                                        // otherwise show string 716 and set hasHint.
                                        hasBonus2 = (false);
                                        showNotice(5, getString(308), -1);
                                        commitState();
                                    } else if (messageId == 7) {
                                        showPopup(0, fallbackText, -1, null);
                                    } else if (messageId == 8) {
                                        if (hasBonus2) {
                                            showNotice(5, getString(308), -1);
                                            commitState();
                                        } else {
                                            showPopup(0, getString(716), -1, null);
                                            hasHint = (true);
                                        }
                                    } else if (messageId == 9) {
                                        if (hasBonus2) {
                                            showNotice(5, getString(308), -1);
                                            commitState();
                                            showPopup(0, getString(717), -1, null);
                                        } else {
                                            showPopup(0, getString(716), -1, null);
                                            hasHint = (true);
                                        }
                                    } else if (messageId == 10) {
                                        showPopup(0, getString(717), -1, null);
                                    }
                                    messageId = 0;
                                }
                            }
                        }
                    } else if (gameMode == 2) {
                        if (canPaint) Hud.draw();
                        if (messageId == 7) {
                            showPopup(0, fallbackText, -1, null);
                            messageId = 0;
                        }
                    }
                    drawScene();
                    if (gameMode == 2) {
                        if (!flags[24] && !flags[23]) drawSprite(2, 0, 0);
                    }
                    drawActors();
                    if (!busyFlag) drawHud(GameCanvas.graphics);
                    if (!isActive()) {
                        if (tutorialActive && hitCount == 5 && columnCount == 5 && !active4 && !flags[40]) {
                            drawSprite(2, 0, 0);
                        } else if (tutorialActive && hitCount == 71 && columnCount == 8 && !active4 && !flags[40]) {
                            drawSprite(2, 0, 0);
                        }
                    }
                    // The selection blink and tile labels are drawn only when no set flag has bit
                    // 8 in its action flags.
                    boolean flag3 = true;
                    for (int k = 0; k < flagCount; k++) {
                        if (flags[k] && (actionFlags[k] & 8) != 0) {
                            flag3 = false;
                            break;
                        }
                    }
                    if (flag3) {
                        int col = lastCol;
                        int row = lastRow;
                        if (col >= 0) {
                            int rowIndex = indexOfRow(row);
                            // In frames 0 to 9 the cell is selected; in frames 10 to 19 it is
                            // deselected and a 33 by 26 frame is drawn at the bottom-right corner
                            // unless visibleFlags 48, 40 or 32 is set.
                            if (animFrame2 < 10) {
                                setSelected(row, col, true);
                            } else {
                                setSelected(row, col, false);
                                GameCanvas.graphics.setColor(16370566);
                                if (!visibleFlags[48]) {
                                    if (!visibleFlags[40]) {
                                        if (!visibleFlags[32]) {
                                            int si = screenWidth - 33;
                                            int sj = screenHeight - 26;
                                            GameCanvas.drawFrame(GameCanvas.graphics, si, sj, 33, 26);
                                        }
                                    }
                                }
                            }
                            int si = 0;
                            int sj = 0;
                            // Label offsets come from actionArgs when the row has an index, else
                            // both stay 0.
                            if (rowIndex >= 0) {
                                si = actionArgs[rowIndex][0];
                                sj = actionArgs[rowIndex][1];
                            }
                            // Labels skip row 5 and column 5; after the selected tile's label,
                            // extras are drawn for tiles to its right until the first tile of type
                            // 6.
                            if (flashTimerSet && !flags[40]) {
                                if (row != 5 && col != 5) {
                                    if (tileData[row][col][10] != 0) drawTileLabel(GameCanvas.graphics, row, col, si, sj);
                                    for (int j = col + 1; j < tileData[row].length; j++) {
                                        if (tileTypeAt(row, j) != 6) {
                                            drawTileExtra(row, j, si, sj);
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Hud.drawLayer(5);
                    // The overlay menu sprite is redrawn only when the menu marked itself dirty or
                    // a full repaint is due, and the dirty mark is cleared.
                    if (gameOverPending) {
                        if (dirtyScreen || GameCanvas.repaintAll) {
                            drawSprite(56, 0, 0);
                            dirtyScreen = false;
                        }
                    }
                }
                // With a pointer, targetX in 0..6 is moved to 7; past screenWidth - 15 it is
                // pulled to screenWidth - 13 when dirty or on row 5, so with width 240 an x of 230
                // becomes 227.
                if (hasPointer()) {
                    if (gameMode == 1 || cursorMode != 0) {
                        if (!anyFlag) {
                            if (!tutorialActive || hitCount != 3 || columnCount != 0 || isActive()) {
                                if (targetX < 7 && targetX >= 0) {
                                    targetX = 7;
                                    drawCursor(7, targetY, 59);
                                } else if (camLayer == 4) {
                                    drawCursor(targetX, targetY, 59);
                                } else if (targetX > (screenWidth - 15) && dirty || targetX > (screenWidth - 15) && playerRow == 5) {
                                    targetX = (screenWidth - 13);
                                }
                                drawCursor(targetX, targetY, 59);
                            }
                        }
                        cursorVisible = true;
                    }
                    // With a pointer, field 10 of tiles (3,9) and (3,10) is 1 exactly when
                    // flags[48] or flags[49] respectively is clear.
                    if (!flags[48]) {
                        tileData[3][9][10] = 1;
                    } else {
                        tileData[3][9][10] = 0;
                    }
                    if (!flags[49]) {
                        tileData[3][10][10] = 1;
                    } else {
                        tileData[3][10][10] = 0;
                    }
                } else {
                    // Without a pointer the cursor is visible unless debugMode; while active, both
                    // tiles get 1 only when no fade runs and both flags are clear, otherwise 0.
                    cursorVisible = !debugMode;
                    if (isActive()) {
                        if (fadeDelay2 == 0) {
                            if (!flags[48] && !flags[49]) {
                                tileData[3][9][10] = 1;
                                tileData[3][10][10] = 1;
                            } else {
                                tileData[3][9][10] = 0;
                                tileData[3][10][10] = 0;
                            }
                        } else {
                            tileData[3][9][10] = 0;
                            tileData[3][10][10] = 0;
                        }
                    }
                }
            }
        }
        // Hide step: hide handling and HUD release run first, then the game is saved unless dirty2
        // is set.
        if (step == 3) {
            onHide();
            Hud.release();
            if (!dirty2) {
                saveGame();
            }
        }
        // Left soft key confirms the prompt when up; otherwise, if input is allowed, panel 49 is
        // hidden, and panel 48 outside game mode 2, when either flag is set.
        if (step == 4) {
            if (keyHoldTimed) {
                if (Prompt.isAvailable()) {
                    Prompt.select(true);
                }
            } else {
                if (!locked) {
                    if (canHandleInput()) {
                        confirmedIndex = targetIndex;
                        if (flags[49] || flags[48]) {
                            showPanel(49, false, false, 0);
                            if (isActive() && gameMode != 2) {
                                showPanel(48, false, false, 0);
                            }
                        }
                    }
                }
            }
        }
        // Right soft key cancels the prompt and returns early, so the menu and messageId logic
        // below never runs while the prompt is up.
        if (step == 5) {
            if (keyHoldTimed) {
                if (Prompt.isAvailable()) Prompt.select(false);
                return;
            }
            // Three cases open menu 0: idle normal play while active; while inactive, the tutorial
            // at step 71/8 or 5/5, tile (3,0) disabled with flags[47], or flags[25]; or inactive
            // game mode 2 with flags 24 and 23 clear. Flags 39 or 37 still block the menu.
            if (!locked && canHandleInput() && !flags[1] && !flags[2] && !flags[17] && !flags[20] && !flags[32] && !flags[24]
                    && drawMode == 0 && !paused && !flags[34] && isActive()
                    || !locked && canHandleInput() && (tutorialActive && hitCount == 71 && columnCount == 8 && !active4 && !flags[40]
                    || tutorialActive && hitCount == 5 && columnCount == 5 && !active4 && !flags[40]
                    || !isTileEnabled(3, 0) && flags[47] || flags[25]) && !isActive()
                    || !isActive() && gameMode == 2 && !flags[24] && !flags[23]) {
                exitRequested = true;
                if (!flags[39] && !flags[37]) openMenu(0);
            }
            // Setting messageId to 99 forces the next mode 1 paint to draw the background even
            // while busy, after which it resets to 0 with no popup.
            messageId = (99);
            if (!locked) {
                if (flags[5] || flags[3]) {
                    if (flags[40] || flags[39] || flags[37] || flags[18]) {
                        exitRequested = true;
                    }
                }
            }
            // After actions 4, 1 or 5 while locked, the selection in group 12 jumps to index 7,
            // the same move action 18 makes inside the prompt.
            if (lastAction == 4 || lastAction == 1 || lastAction == 5) {
                if (locked) {
                    setSelected(12, targetIndex, false);
                    targetIndex = 7;
                    setSelected(12, targetIndex, true);
                }
            }
        }
    }

}
