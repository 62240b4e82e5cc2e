/*
 * Routes screen lifecycle events to per-screen handling for a Canvas-based game that keeps almost
 * all of its state in static fields of this class. dispatchScreenEvent takes a screen id, an event
 * code and an argument, stores the screen in buildingCount, and then either handles the event
 * inline or passes it to GameState, ScreenLogic or a handleScreen method here. The inline handlers
 * read and write shared statics such as actionId, activeIndices, activeIndex, frameCounters, hp,
 * flags and the cursor fields, and they address Layout elements by screen id and element index. In
 * the cases shown, event 0 sets a screen up and event 1 undoes it, event 2 is a per-frame update,
 * events 3 and 4 draw, event 5 reacts to a selected element given in arg, and events 6 and 7 open
 * and close a sliding panel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameData
	extends Canvas implements Runnable {
	/**
	 * Used to pin edge rectangles and to move the cursor back to the centre of the screen (width /
	 * 2, height / 2) when some screens close.
	 */
	static final int screenWidth;
	static final int screenHeight;
	static boolean hasSaveData;
	static boolean inMenu;
	static int[][] levelPathData;
	static String basePath;
	static String currentHint;
	static String bannerText;
	static int tickCount;
	static String hintText;
	/**
	 * When set, the store buttons on screens 4 and 5 show a prompt instead of opening the store,
	 * and hintText records which currency was asked for. On screen 39 it also shows only the first
	 * three values of each type-10 entry, without the added columns.
	 */
	private static boolean demoMode;
	public static int selectedIndex;
	public static boolean hasPainted;
	private static Sprite cursorSprite;
	public static Sprite activeMenu;
	private static StringBuffer textBuffer;
	public static int currentLevel2;
	/**
	 * Compared with 1 and 2 on several screens to decide which buttons stay visible and which
	 * focus lists apply.
	 */
	public static int gameMode;
	static int counterN;
	/**
	 * Holds the screen id from the latest dispatchScreenEvent call, so handlers that pass
	 * buildingCount to Layout or GameState act on the current screen.
	 */
	static int buildingCount;
	/**
	 * Per-second rate for the sliding panels. Each update moves the fixed-point position by
	 * scrollSpeed * frameDelta / 1000, so scrollSpeed 6400 with frameDelta 40 gives a step of 256.
	 */
	private static int scrollSpeed;
	/**
	 * Indexed by panel id (48 or 49) to get the id that is passed to Layout.focusElement and
	 * Layout.refreshFocus.
	 */
	static final int[] keyCodes;
	/**
	 * Per-id booleans. flags[48] and flags[49] allow the focus marker to be drawn on those panels,
	 * and the other entries gate cutscenes, achievements and cursor restores.
	 */
	static boolean[] flags;
	/**
	 * hp[48] is read and written as panel 48's motion state. 0 means at rest, 1 moves the position
	 * down toward 0, 2 moves it up toward 300, and 3 counts cutsceneTimer down.
	 */
	static int[] hp;
	/**
	 * Per-panel motion values. Index 2 holds the position in fixed-point form, and index 1 holds
	 * the whole value that fromFixed derives from it; the end-of-slide tests compare index 1.
	 */
	static int[][] frameCounters;
	static int[] cooldown;
	static int[] bitmapData;
	static String[] commandLabels;
	static int counterQ;
	static int counterR;
	public static ItemList menu;
	public static int[] layoutSizes;
	public static int pageOffset;
	public static int menuIndex2;
	public static int timerV;
	public static int dragX2;
	/**
	 * Length of the scrollable list on screen 36. focusIndex is compared with listLength - 6 and
	 * listLength - 12 to find the last two rows of six.
	 */
	public static int listLength;
	public static int anchorX;
	/**
	 * Read on every update of screen 35. hasTarget attempts to buy the current selection;
	 * otherwise isSelecting plays a sound and selects it.
	 */
	public static boolean hasTarget;
	public static boolean isSelecting;
	static int lastTime;
	/**
	 * Maps stage buttons 2, 3 and 4 of screen 6 to a stage id, read as menuOffsets[arg - 2].
	 */
	static int[] menuOffsets;
	/**
	 * On panel 49, the values 1 to 3 choose how many stage buttons get focus and shift the marker
	 * by 22 for each missing option. Screen 39 also tests it for 0.
	 */
	static int stepA;
	/**
	 * Row of enemyTable and mapData that screen 39 displays.
	 */
	static int lastSpawn;
	static int selectedStage;
	static int[][] enemyTable;
	static int[][][] mapData;
	static int bonusLevel;
	static int[][][][] animationTable;
	static int savedBranch;
	/**
	 * Marks that currentBranch, autoPlay and currentMode were saved into savedBranch,
	 * savedAutoPlay and savedMode. Screen 32 copies them back and clears the flag, so the restore
	 * happens once.
	 */
	static boolean restoreState;
	static boolean hasExtra;
	static boolean dragLocked;
	static int dragX;
	static int dragY;
	public static boolean autoPlay;
	/**
	 * Subtracted from 160 to give panel 49's resting position, so a larger value gives a lower
	 * resting value.
	 */
	static int offsetBase;
	/**
	 * Scale factor that turns the XP earned inside the current level into the value set on bar
	 * element 8 of screen 4.
	 */
	private static int lineHeight;
	/**
	 * Last level seen by screen 4. A change calls updateLevelDisplay, and a rise across 49 queues
	 * a cutscene. It starts at 0, so the first change only records the level.
	 */
	private static int lastCashValue;
	/**
	 * Zone progress for the screen 33 minigame. An Active flag is set when the sprite's rectangle
	 * first meets a zone, and a Done flag is set when the sprite later leaves it. thirdHitDone,
	 * fourthHitActive and fourthHitDone are also set by a press that lands in zones 3, 4 and 5.
	 * Once set, they stop the leave check from switching that zone's frame.
	 */
	static boolean firstHitActive;
	static boolean firstHitDone;
	static boolean secondHitActive;
	static boolean secondHitDone;
	static boolean thirdHitActive;
	static boolean thirdHitDone;
	static boolean fourthHitActive;
	static boolean fourthHitDone;
	/**
	 * Count of successful presses on screen 33. Each press fetches
	 * World.getUpgradeBonus(upgradeCount) before incrementing, and the final jackpot adds 10 for
	 * each hit after the first.
	 */
	static int upgradeCount;
	/**
	 * Scratch arrays reused on every update of screen 33. cursorRect receives a zone's layout
	 * rectangle, and cursorPoint receives the sprite's computed rectangle, which are then passed
	 * to intersects.
	 */
	private static int[] cursorRect;
	private static int[] cursorPoint;
	static int selectedSlot;
	/**
	 * Cursor position that is restored when screen 32 closes.
	 */
	static int homeX;
	static int homeY;
	static boolean savedAutoPlay;
	static int savedMode;
	static boolean cheatsEnabled;
	static int popupState;
	static boolean hasHint;
	static Sprite[] sprites;
	/**
	 * Reward amounts are read from column 0. Rows 0 to 5 are payout and bonus pairs for plans 0 to
	 * 2. Rows 6 to 8 are jackpot bases chosen by the main child's stats[3]. Rows 9 and 10 are
	 * labels on screen 30.
	 */
	static int[][] cooldownTable;
	private static boolean returnToMenu;
	public static boolean isLoading;
	/**
	 * While set, the branch-cycle buttons of screen 3 are ignored, and event 4 paints a 40-pixel
	 * strip along the bottom. A purchase on screen 35 clears it.
	 */
	static boolean animating;
	static int currentMode;
	static int difficulty;
	static String[] formatArgs;
	/**
	 * Layout data indexed as [screen][element][property]. Properties 2 and 3 give marker positions
	 * on screens 5 and 6, and some handlers write properties directly, such as index 9 or index
	 * 15.
	 */
	static short[][][] levelTiles;
	public static int[] cellBounds;
	static boolean[] dirtyFlags;
	static boolean[] loadedFlags;
	/**
	 * While set, the focus marker is not drawn on panels 48 and 49.
	 */
	static boolean panelsHidden;
	/**
	 * Chooses the purchase ids on screen 25: 0 gives offers 0 and 1, and any other value gives 2
	 * and 3.
	 */
	static int payTier;
	/**
	 * Sprites of the screen 33 minigame. Element 0 is the moving sprite tested against the zones,
	 * and the array is set to null when the round is scored.
	 */
	static Entity[] activeSprites;
	static int bonusAmount;
	static int baseScore;
	static int partnerScore;
	static int extraScore;
	static int basePayout;
	/**
	 * Percentage applied to the round's other four scores to give scoreBonus. Screen 32 shows it
	 * through a template unless the main record's stats[8] is 1.
	 */
	private static int jackpotAmount;
	static int scoreBonus;
	static int selectedPlan;
	/**
	 * Sum of baseScore, partnerScore, extraScore, basePayout and scoreBonus, computed when a
	 * screen 33 round ends and shown on screen 32.
	 */
	static int totalScore;
	/**
	 * Picks the text and icons on screen 30 (0 or 1) and is passed to GameState.grantReward.
	 */
	static int rewardType;
	static int resultDelay;
	static int attackPhase;
	/**
	 * Together with currentSlot, chooses the World records read by screens 30, 32 and 33.
	 */
	static int currentBranch;
	static int currentSlot;
	static int bonusStage;
	public static byte[][][] binaryData;
	public static int nextCutscene;
	private static boolean hasPendingItem;
	public static int nextState;
	/**
	 * cutsceneTimer is decremented on each update while panel 48 is in state 3. Once it drops
	 * below zero, that state ends and buttons 4 and 6 appear. Opening panel 48 sets it to -1.
	 */
	public static int cutsceneStage;
	public static int cutsceneTimer;
	/**
	 * When a panel finishes closing with this flag set, the flag is cleared and the other panel
	 * (48 or 49) opens, chaining one panel after the other.
	 */
	public static boolean hasQueuedStage;
	/**
	 * Element ids that keyboard focus moves through on the open panel, with activeIndex as the
	 * position in the list. Both are rebuilt whenever a panel finishes opening.
	 */
	static int[] activeIndices;
	/**
	 * Id of the last action key. 11 and 5 confirm on screens 32, 33 and 39, and 16 and 17 cycle
	 * the branch on screen 3. Handlers reset it to -1 and call clearInput after use.
	 */
	static int actionId;
	static int heldAction;
	static int activeIndex;
	static int shopLevel;
	/**
	 * On screen 35, when this is not set, focusIndex and itemPrice reset on event 9. When it is
	 * set, the menu scrolls back to the kept focusIndex.
	 */
	static boolean isFirstRound;
	/**
	 * Copied into activeIndex when screen 25 closes, but only if flags[39] is set.
	 */
	static int savedCursor;
	/**
	 * Position in the screen 36 list: focusIndex / 6 selects the table row, and focusIndex % 6
	 * selects the column.
	 */
	static int focusIndex;
	/**
	 * Pointer cursor position. Several exits move it to the centre of the screen or to homeX and
	 * homeY.
	 */
	static int cursorX;
	static int cursorY;
	static int itemPrice;
	/**
	 * Edge rectangle stored as x1, y1, x2, y2. Screen 3 sets it to a 12-pixel strip at the right
	 * edge, and screen 4 moves the cursor to the centre if the cursor is inside it. backRectOrigin
	 * is the matching strip at the left edge.
	 */
	static int[] backRect;
	static int[] backRectOrigin;
	/**
	 * Branch cycling resets this to 0 unless it is 4, mode 3 with no target also clears the
	 * target, and screen 32 places the dragged item only when it is 0.
	 */
	static int placementMode;
	/**
	 * Slot the drag is aimed at, or -1 for none.
	 */
	static int dragTarget;
	static int dragIndex;
	public static boolean isSpinning;
	static boolean hasAchievement;
	static boolean needsRefresh;
	/**
	 * Milliseconds accumulated from frameDelta. Screens 32 and 39 start blinking after 1000,
	 * screen 33 ends its round at 5000, and each of these resets it to 0.
	 */
	public static int animTimer;
	/**
	 * Count of zones handled on screen 33, from 0 to 3. The sprite leaving a zone and a confirm
	 * press both advance it, and its value after a press chooses which zone that press is tested
	 * against.
	 */
	public static int stepCounter;
	/**
	 * Graphics used by the overlay drawing of screen 3. It starts as null and must be assigned
	 * before event 4 of that screen draws.
	 */
	public static Graphics screenGraphics = null;
	/**
	 * Time since the previous update. It is added to animTimer and scaled by / 1000 in the panel
	 * slides, so it is treated as milliseconds.
	 */
	static int frameDelta;

	/**
	 * Handles one event for one screen, and screens without a case ignore the event. Most cases
	 * test the event with separate ifs rather than else-ifs, so a single call runs the matching
	 * blocks in the order written.
	 */
	public static void dispatchScreenEvent(int screen, int event, int arg) {
		// Stored first so that helpers and delegated handlers reading buildingCount see this
		// screen.
		buildingCount = screen;
		switch (screen) {
			case 3: {
				if (event == 0) {
					GameState.lockInput();
					// Right-edge strip 12 pixels wide and full height, in x1, y1, x2, y2 order.
					// Screen 4 later tests the cursor against it.
					backRect[0] = screenWidth - 12;
					backRect[2] = screenWidth;
					backRect[1] = 0;
					backRect[3] = screenHeight;
					// Left-edge strip of the same size, from x 0 to 12.
					backRectOrigin[0] = 0;
					backRectOrigin[2] = 12;
					backRectOrigin[1] = 0;
					backRectOrigin[3] = screenHeight;
				}
				// The labelled block lets a press during an animation skip the rest of this update
				// with break label4, while the tests for events 5, 3 and 4 below still run.
				label4:
				{
					if (event == 2) {
						// Without pointer input, or outside mode 1, both branch buttons 9 and 10
						// are hidden. With pointer input in mode 1, each is hidden only in the
						// listed cases, and attackPhase 1 hides both.
						if (GameState.hasPointer()
							&& gameMode == 1) {
							if (currentBranch == 0
								&& !autoPlay) {
								Layout.setButtonVisible(3, 10, false);
							}
							if (autoPlay
								|| currentBranch == 5) {
								Layout.setButtonVisible(3, 9, false);
							}
							if (attackPhase == 1) {
								Layout.setButtonVisible(3, 10, false);
								Layout.setButtonVisible(3, 9, false);
							}
						} else {
							Layout.setButtonVisible(3, 9, false);
							Layout.setButtonVisible(3, 10, false);
						}
						// A press of button 5 counts only when actionId is 16, and button 6 pairs
						// with 17. The two blocks differ in the direction of the cycle and in
						// hiding button 10 when bonusStage is 0.
						if (Layout.isPressed(3, 5)
							&& actionId == 16) {
							if (animating) {
								break label4;
							}
							// The slot count is read before cycling so that refreshView learns
							// whether the new branch has the same slot count. For example, 4 slots
							// before and 2 after passes false.
							int slotsBefore = World.getSlotCount(currentBranch);
							playSound(-1, false);
							needsRefresh = true;
							World.cycleBranch(false);
							if (bonusStage == 0) {
								Layout.setButtonVisible(3, 10, false);
							}
							loadedFlags[0] = true;
							dirtyFlags[0] = true;
							if (slotsBefore == World.getSlotCount(currentBranch)) {
								refreshView(true);
							} else {
								refreshView(false);
							}
							// A drag in mode 3 with no target is given slot 0. After a branch
							// change only mode 4 survives; every other mode becomes 0.
							if (dragTarget == -1
								&& placementMode == 3) {
								dragTarget = 0;
								placementMode = 0;
							}
							if (placementMode != 4) {
								placementMode = 0;
							}
						}
						if (Layout.isPressed(3, 6)
							&& actionId == 17) {
							if (animating) {
								break label4;
							}
							int slotsBefore = World.getSlotCount(currentBranch);
							playSound(-1, false);
							needsRefresh = true;
							World.cycleBranch(true);
							loadedFlags[0] = true;
							dirtyFlags[0] = true;
							if (slotsBefore == World.getSlotCount(currentBranch)) {
								refreshView(true);
							} else {
								refreshView(false);
							}
							if (dragTarget == -1
								&& placementMode == 3) {
								dragTarget = 0;
								placementMode = 0;
							}
							if (placementMode != 4) {
								placementMode = 0;
							}
						}
					}
				}
				if (event == 5) {
					GameState.handleMainInput(arg);
				}
				if (event == 3) {
					renderScreen(buildingCount, frameDelta);
				}
				if (event == 4) {
					// Paints a 40-pixel band along the bottom edge while an animation runs. With
					// screenHeight 320, the band covers y 280 to 320.
					if (animating) {
						screenGraphics.setColor(16370566);
						int screenTop = screenHeight - 40;
						int width = screenWidth;
						fillArea(screenGraphics, 0, screenTop, width, 40);
					}
				}
				return;
			}
			case 4: {
				if (event == 0) {
					ScreenLogic.showStatusBar();
					updateLevelDisplay();
					// The bar length is the XP already earned inside the current level multiplied
					// by lineHeight.
					Layout.setValue(4, 8, xpIntoLevel(currentLevel()) * lineHeight);
				}
				if (event == 2) {
					Layout.setEnabled(4, 1, GameState.hasPointer());
					Layout.setEnabled(4, 0, GameState.hasPointer());
					int level;
					// Recomputes the level from stat 2 on every update. The bar value is taken
					// from the same level that the change check below uses.
					int barValue = xpIntoLevel(level = levelForXp(GameState.getStat(2))) * lineHeight;
					// Cutscenes are queued only when the change is from a non-zero level. A rise
					// from below 49 to 49 or more sets nextCutscene.
					if (level != lastCashValue) {
						if (lastCashValue != 0) {
							if (lastCashValue < 49
								&& level >= 49
								&& !flags[36]) {
								nextCutscene = 8;
							}
							if (lastCashValue < 49
								&& level >= 49
								&& flags[36]) {
								nextCutscene = 9;
							}
						}
						lastCashValue = level;
						updateLevelDisplay();
					}
					// When property 15 of element 8 is 1 or less, element 1 is cleared, the bar is
					// emptied and element 11 is shown instead.
					if (levelTiles[4][8][15] <= 1) {
						Layout.clearElement(4, 1);
						Layout.setValue(4, 8, 0);
						Layout.setElementVisible(4, 11, true);
					} else {
						Layout.setElementVisible(4, 11, false);
						Layout.setValue(4, 8, barValue);
					}
				}
				if (event == 3) {
					Layout.drawScreen(buildingCount);
				}
				if (event == 5) {
					switch (arg) {
						case 0: {
							playSound(6, false);
							// In demo mode the store is replaced by a prompt, and hintText records
							// which currency was asked for.
							if (demoMode) {
								GameState.showDemoPrompt();
								hintText = "Cash";
								return;
							}
							Layout.openStore(0);
							break;
						}
						case 1: {
							playSound(6, false);
							if (demoMode) {
								GameState.showDemoPrompt();
								hintText = "Coin";
								return;
							}
							Layout.openStore(1);
							return;
						}
						case 7: {
							// Option 7 leaves the screen and refocuses the current branch. If the
							// cursor is inside the right-edge strip set by screen 3, it is moved
							// to the centre of the screen.
							playSound(7, false);
							if (hasHint) {
								showMessage(5, getText(97), -1);
							}
							leaveScreen();
							loadedFlags[0] = true;
							selectBranch(currentBranch);
							World.focusBranch();
							if (cursorX >= backRect[0]
								&& cursorX <= backRect[2]
								&& cursorY >= backRect[1]
								&& cursorY <= backRect[3]) {
								cursorX = screenWidth / 2;
								cursorY = screenHeight / 2;
								return;
							}
							break;
						}
					}
				}
				return;
			}
			case 5: {
				if (event == 2) {
					// hp[48] selects panel 48's motion for this update.
					switch (hp[48]) {
						case 0: {
							if (flags[49]) {
								setPanel(49, false, false, 0);
							}
							break;
						}
						case 1: {
							// Moves the fixed-point position down by scrollSpeed * frameDelta /
							// 1000. When the whole value reaches 0, it is clamped, the state
							// returns to 0 and the focus list is built.
							frameCounters[48][2] -= scrollSpeed * frameDelta / 1000;
							frameCounters[48][1] = fromFixed(frameCounters[48][2]);
							if (frameCounters[48][1] <= 0) {
								frameCounters[48][1] = 0;
								hp[48] = 0;
								// Without pointer input, the list depends on hasExtra, dragLocked,
								// dragX, dragY and gameMode. If no branch matches, activeIndices
								// keeps its previous contents.
								if (!GameState.hasPointer()) {
									if (hasExtra
										&& !dragLocked
										|| gameMode == 2) {
										activeIndex = 0;
										activeIndices = new int[]{7};
										Layout.focusElement(keyCodes[48], activeIndices[activeIndex], true);
									} else if (hasExtra
										&& dragX == 5
										&& dragY == 5) {
										activeIndex = 0;
										activeIndices = new int[]{5, 7};
										Layout.focusElement(keyCodes[48], activeIndices[activeIndex], true);
									}
								} else if (GameState.hasPointer()) {
									if (!hasExtra
										&& flags[25]) {
										activeIndex = 0;
										activeIndices = new int[]{7};
										Layout.focusElement(keyCodes[48], activeIndices[activeIndex], true);
									} else if (gameMode == 2
										&& !flags[23]
										&& !flags[24]) {
										activeIndex = 0;
										activeIndices = new int[]{7};
										Layout.focusElement(keyCodes[48], activeIndices[activeIndex], true);
									} else {
										// Focus starts at position 2 of the seven-element list,
										// which is element 5.
										activeIndex = 2;
										activeIndices = new int[]{4, 6, 5, 2, 8, 9, 7};
										Layout.focusElement(keyCodes[48], activeIndices[activeIndex], true);
									}
								}
								Layout.refreshFocus(keyCodes[48]);
							}
							break;
						}
						case 2: {
							frameCounters[48][2] += scrollSpeed * frameDelta / 1000;
							frameCounters[48][1] = fromFixed(frameCounters[48][2]);
							// The closing slide ends at 300. The panel is then set hidden and, if
							// a stage was queued, panel 49 opens next.
							if (frameCounters[48][1] >= 300) {
								setPanel(48, false, false, 0);
								if (hasQueuedStage) {
									hasQueuedStage = false;
									setPanel(49, true, true, 0);
								}
							}
							break;
						}
						case 3: {
							// While the countdown runs, property 3 of element 1 on screen 5 is
							// lowered by 10 on every update.
							Layout.setProperty(5, 1, 3, levelTiles[5][1][3] - 10);
							if (--cutsceneTimer < 0) {
								frameCounters[48][1] = 0;
								hp[48] = 0;
								Layout.setButtonVisible(5, 6, true);
								Layout.setButtonVisible(5, 4, true);
							}
							break;
						}
					}
				}
				// The marker is drawn only while panel 48 is at rest, flagged visible and panels
				// are not hidden.
				if (event == 4
					&& hp[48] == 0) {
					if (flags[48]
						&& !panelsHidden) {
						// Without pointer input, the list is rebuilt on every draw: element 7
						// alone when attackPhase is 1 or 2 or shopLevel is 3, otherwise elements 5
						// and 7.
						if (!GameState.hasPointer()
							&& flags[48]
							&& hp[48] == 0) {
							if (attackPhase == 1
								|| attackPhase == 2
								|| shopLevel == 3) {
								activeIndices = new int[]{7};
							} else {
								activeIndices = new int[]{5, 7};
							}
						}
						// The marker position comes from properties 2 and 3 of the focused element
						// in levelTiles for screen 5.
						int option = activeIndices[activeIndex];
						short markerX = levelTiles[5][option][2];
						int optionRow = activeIndices[activeIndex];
						drawMarker(markerX, levelTiles[5][optionRow][3], 60);
					}
				}
				if (event == 5) {
					if (currentBranch == 0) {
						Layout.setButtonVisible(3, 10, false);
					}
					switch (arg) {
						// arg -2 starts closing panel 48, but only when it is at rest, so a slide
						// already under way is not restarted.
						case -2: {
							if (hp[48] == 0) {
								boolean animated = true;
								boolean shown = false;
								int panelId = 48;
								setPanel(48, shown, animated, 0);
								playSound(-1, false);
							}
							break;
						}
						// Options 2, 4 and 5 open another screen and then call togglePanel(48,
						// false, false). Option 4 also prepares the minigame and sets isSpinning.
						case 2: {
							playSound(6, false);
							GameState.openScreen(39, true);
							togglePanel(48, false, false);
							ScreenLogic.hideHud();
							break;
						}
						case 4: {
							playSound(6, false);
							isSpinning = true;
							GameState.prepareMinigame();
							GameState.openScreen(33, true);
							togglePanel(48, false, false);
							break;
						}
						case 5: {
							playSound(6, false);
							GameState.openScreen(40, true);
							togglePanel(48, false, false);
							ScreenLogic.hideHud();
							break;
						}
						// Option 6 drops the pending action, enters edit mode, shows buttons 19
						// and 20 of screen 56 and sets returnToMenu.
						case 6: {
							actionId = -1;
							clearInput();
							playSound(6, false);
							World.startEditMode();
							togglePanel(48, false, false);
							Layout.setButtonVisible(56, 20, true);
							Layout.setButtonVisible(56, 19, true);
							returnToMenu = true;
							break;
						}
						case 7: {
							playSound(6, false);
							// With no pointer input and a single-entry focus list, nextState is
							// set to 10 before the transition starts.
							if (!GameState.hasPointer()
								&& activeIndices.length == 1) {
								nextState = 10;
							}
							Layout.startTransition(0);
							ScreenLogic.hideHud();
							break;
						}
						case 8: {
							playSound(6, false);
							togglePanel(48, false, false);
							if (demoMode) {
								GameState.showDemoPrompt();
								hintText = "Coin";
								break;
							}
							Layout.openStore(1);
							break;
						}
						case 9: {
							playSound(6, false);
							togglePanel(48, false, false);
							if (demoMode) {
								GameState.showDemoPrompt();
								hintText = "Cash";
								break;
							}
							Layout.openStore(0);
							break;
						}
					}
				}
				// Event 6 starts the opening slide from 300, stored shifted left by 8, with state
				// 1, and resets the cutscene fields. Element 10 is active only with pointer input
				// outside mode 2.
				if (event == 6) {
					cutsceneStage = 2;
					cutsceneTimer = -1;
					if (GameState.hasPointer()
						&& gameMode != 2) {
						Layout.setActive(5, 10, true);
					} else {
						Layout.setActive(5, 10, false);
					}
					GameState.setPanelState(48, (byte) 1);
					frameCounters[48][2] = 300 << 8;
				}
				// Event 7 starts closing from 0 with state 2, and the update then moves the value
				// up to 300.
				if (event == 7) {
					GameState.setPanelState(48, (byte) 2);
					frameCounters[48][2] = 0;
				}
				return;
			}
			case 6: {
				if (event == 2) {
					switch (GameState.getPanelState(49)) {
						case 1: {
							frameCounters[49][2] -= scrollSpeed * frameDelta / 1000;
							frameCounters[49][1] = fromFixed(frameCounters[49][2]);
							// Panel 49 stops at 160 - offsetBase rather than 0. For example,
							// offsetBase 40 gives a resting value of 120.
							if (frameCounters[49][1] <= 160 - offsetBase) {
								frameCounters[49][1] = 160 - offsetBase;
								GameState.setPanelState(49, (byte) 0);
								activeIndex = 0;
								// stepA 1 to 3 gives a focus list of one to three stage buttons
								// (elements 2, 3 and 4). Other values keep the previous list.
								if (stepA == 1) {
									activeIndices = new int[]{2};
								} else if (stepA == 2) {
									activeIndices = new int[]{2, 3};
								} else if (stepA == 3) {
									activeIndices = new int[]{2, 3, 4};
								}
								Layout.focusElement(keyCodes[49], activeIndices[activeIndex], true);
								Layout.refreshFocus(keyCodes[49]);
							}
							break;
						}
						case 2: {
							frameCounters[49][2] += scrollSpeed * frameDelta / 1000;
							frameCounters[49][1] = fromFixed(frameCounters[49][2]);
							if (frameCounters[49][1] >= 160) {
								togglePanel(49, false, false);
								if (hasQueuedStage) {
									hasQueuedStage = false;
									togglePanel(48, true, true);
								}
							}
							break;
						}
					}
					Layout.drawScreen(6);
				}
				if (event == 4
					&& GameState.getPanelState(49) == 0) {
					if (flags[49]
						&& !panelsHidden) {
						int option = activeIndices[activeIndex];
						short markerX = levelTiles[6][option][2];
						int optionRow = activeIndices[activeIndex];
						// The marker is moved down by 40 plus 22 for each option fewer than three.
						// For example, stepA 1 adds 40 + 44 = 84.
						drawMarker(markerX, levelTiles[6][optionRow][3] + 40 + 22 * (3 - stepA), 61);
					}
				}
				if (event == 5) {
					switch (arg) {
						case -2: {
							if (GameState.getPanelState(49) == 0) {
								togglePanel(49, false, true);
								playSound(-1, false);
							}
							break;
						}
						case 2:
						case 3:
						case 4: {
							playSound(6, false);
							togglePanel(49, false, false);
							// Buttons 2, 3 and 4 map to menuOffsets[0] to [2] to get the stage id
							// before screen 18 opens.
							selectedStage = menuOffsets[arg - 2];
							GameState.openScreen(18, true);
							break;
						}
					}
				}
				if (event == 6) {
					GameState.openStagePanel();
				}
				if (event == 7) {
					GameState.setPanelState(49, (byte) 2);
					// Subtraction binds tighter than the shift, so the close starts from (160 -
					// offsetBase) shifted by 8 and moves up to 160.
					frameCounters[49][2] = 160 - offsetBase << 8;
				}
				return;
			}
			// Several screens are handed whole to GameState or ScreenLogic, which receive the same
			// event and argument.
			case 7: {
				GameState.handleScreen7(event, arg);
				return;
			}
			case 9: {
				GameState.handleScreen9(event, arg);
				return;
			}
			case 10: {
				if (event == 2) {
					// Screen 10 recomputes on both update and input, but draws only on update.
					updateScreen10();
					Layout.drawScreen(buildingCount);
				}
				if (event == 5) {
					updateScreen10();
				}
				return;
			}
			case 13: {
				ScreenLogic.handleScreen13(event, arg);
				return;
			}
			case 14: {
				ScreenLogic.handleScreen14(event, arg);
				return;
			}
			case 15: {
				if (event == 0) {
					// On entry, screen 15 only loads and prepares resource 13, and it draws itself
					// on event 3.
					GameState.loadScreen(13, true);
					GameState.prepareScreen(13);
				}
				if (event == 3) {
					Layout.drawScreen(15);
				}
				return;
			}
			case 16: {
				if (event == 5) {
					switch (arg) {
						case 5: {
							ScreenLogic.handleRestartConfirm();
							break;
						}
						case 6: {
							playSound(7, false);
							// Option 6 first sends the close event to this same screen, so panel
							// 15 is set hidden, and then resets.
							dispatchScreenEvent(16, 1, 0);
							reset();
							break;
						}
					}
				}
				if (event == 1) {
					setPanel(15, false, false, 0);
				}
				return;
			}
			case 17: {
				ScreenLogic.handleScreen17(event, arg);
				return;
			}
			case 19: {
				ScreenLogic.handleScreen19(event, arg);
				return;
			}
			case 22: {
				ScreenLogic.handleScreen22(event, arg);
				return;
			}
			case 23: {
				ScreenLogic.handleScreen23(event, arg);
				return;
			}
			case 25: {
				// Entry pauses the world and pushes a layout, and event 1 resumes and pops them,
				// so the two events must stay paired.
				if (event == 0) {
					activeIndex = 0;
					Layout.resetFocus(0);
					GameState.loadScreen(GameState.resourceFor(buildingCount), true);
					GameState.prepareScreen(GameState.resourceFor(buildingCount));
					ScreenLogic.pauseWorld();
					Layout.pushLayout();
					ScreenLogic.hideWorldUi();
					ScreenLogic.prepareShop();
					menu.refresh();
					Entity.loadGroup(5);
				}
				if (event == 5) {
					switch (arg) {
						case 2: {
							playSound(7, false);
							GameState.releaseScreen(buildingCount);
							cheatsEnabled = true;
							popupState = 1;
							if (gameMode == 1
								&& !Layout.isChecked(4, 7)) {
								setPanel(47, true, false, 0);
							}
							if (flags[40]) {
								hasAchievement = true;
							}
							break;
						}
						case 22: {
							// payTier selects the offer pair: tier 0 uses purchases 0 and 1, and
							// any other tier uses 2 and 3.
							ScreenLogic.openPurchase(payTier == 0 ? 0 : 2);
							break;
						}
						case 23: {
							ScreenLogic.openPurchase(payTier == 0 ? 1 : 3);
							break;
						}
					}
				}
				if (event == 1) {
					GameState.releaseScreen(buildingCount);
					ScreenLogic.resumeWorld();
					Layout.popLayout();
					ScreenLogic.showWorldUi();
					Entity.unloadGroup(5);
					if (flags[39]) {
						activeIndex = savedCursor;
					}
				}
				return;
			}
			case 30: {
				if (event == 0) {
					// The pet record is the first child of record 0 for the current branch and
					// slot. Table values are shown with a plus sign.
					PetRecord record = World.getRecord(currentBranch, currentSlot, 0).children[0];
					Layout.setLabel(30, 4, getText(281));
					Layout.setLabel(30, 5, new StringBuffer().append("").append(cooldownTable[9][0]).toString());
					Layout.setLabel(30, 6, new StringBuffer().append("").append(cooldownTable[10][0]).toString());
					// Element 15 gets its bonus text only when stats[3] is 0; otherwise property 9
					// of element 24 is set to 0.
					if (record.stats[3] == 0) {
						Layout.setText(30, 15, new StringBuffer().append("+").append(cooldownTable[1][0]).toString());
					} else {
						Layout.setProperty(30, 24, 9, 0);
					}
					Layout.setText(30, 16, new StringBuffer().append("+").append(cooldownTable[3][0]).toString());
					Layout.setText(30, 17, new StringBuffer().append("+").append(cooldownTable[5][0]).toString());
					Layout.setText(30, 18, new StringBuffer().append("+").append(cooldownTable[0][0]).toString());
					Layout.setText(30, 19, new StringBuffer().append("+").append(cooldownTable[2][0]).toString());
					Layout.setText(30, 20, new StringBuffer().append("+").append(cooldownTable[4][0]).toString());
					if (rewardType == 0) {
						Layout.setText(30, 8, getText(263));
						Layout.setProperty(30, 4, 16, 13);
						Layout.setProperty(30, 5, 16, 14);
						Layout.setProperty(30, 6, 16, 15);
					} else if (rewardType == 1) {
						Layout.setText(30, 8, getText(282));
						Layout.setProperty(30, 4, 16, 51);
						Layout.setProperty(30, 5, 16, 53);
						Layout.setProperty(30, 6, 16, 55);
					}
					// On entry, a positive stats[4] greys element 4. Each update then labels it
					// with the formatted time of that value, or with text 281 when the value is 0
					// or less, and ungreys it either way.
					if (record.stats[4] > 0) {
						Layout.setGreyed(30, 4, true);
					} else {
						Layout.setGreyed(30, 4, false);
					}
					// Without pointer input, elements 5, 6 and 7 are greyed.
					if (!GameState.hasPointer()) {
						Layout.setGreyed(30, 7, true);
						Layout.setGreyed(30, 5, true);
						Layout.setGreyed(30, 6, true);
					}
				}
				if (event == 2) {
					PetRecord record;
					if ((record = World.getRecord(currentBranch, currentSlot, 0).children[0]).stats[4] > 0) {
						Layout.setLabel(30, 4, Layout.formatTime(record.stats[4]));
						Layout.setGreyed(30, 4, false);
					} else {
						Layout.setGreyed(30, 4, false);
						Layout.setLabel(30, 4, getText(281));
					}
				}
				if (event == 5) {
					GameState.handleRewardInput(arg);
				}
				return;
			}
			case 31: {
				if (event == 0) {
					Layout.setGreyed(4, 1, true);
					Layout.setGreyed(4, 0, true);
					Layout.setElementVisible(31, 1, false);
					Layout.setElementVisible(31, 2, false);
					Layout.setElementVisible(31, 3, false);
				}
				if (event == 4) {
					drawSpriteRow(2, 0, 0);
				}
				return;
			}
			case 32: {
				if (event == 0) {
					ScreenLogic.pauseWorld();
					Layout.pushLayout();
					ScreenLogic.hideWorldUi();
					GameState.loadScreen(GameState.resourceFor(buildingCount), true);
					GameState.prepareScreen(GameState.resourceFor(buildingCount));
					Layout.setEnabled(4, 1, true);
					Layout.setEnabled(4, 0, true);
					animTimer = 0;
					PetRecord record = World.getRecord(currentBranch, currentSlot, 0).children[0];
					// Amounts are formatted with formatNumber, using difficulty and a no-break
					// space, and then prefixed with a plus sign.
					Layout.setText(32, 8, new StringBuffer().append("+").append(formatNumber(baseScore, difficulty, "\u00a0")).toString());
					Layout.setText(32, 17, new StringBuffer().append("+").append(formatNumber(basePayout, difficulty, "\u00a0")).toString());
					Layout.setText(32, 9, new StringBuffer().append("+").append(formatNumber(partnerScore + extraScore, difficulty, "\u00a0")).toString());
					// Unless the main record's stats[8] is 1, element 10 shows jackpotAmount
					// through text 591 with # as the placeholder; otherwise it shows scoreBonus.
					if (record.stats[8] != 1) {
						String amountText = formatNumber(jackpotAmount, difficulty, "\u00a0");
						String template = getText(591);
						formatArgs[0] = amountText;
						Layout.setText(32, 10, Layout.fillTemplate(template, formatArgs, '#'));
					} else {
						Layout.setText(32, 10, new StringBuffer().append("+").append(formatNumber(scoreBonus, difficulty, "\u00a0")).toString());
					}
					Layout.setText(32, 11, new StringBuffer().append("+").append(formatNumber(totalScore, difficulty, "\u00a0")).toString());
					Layout.setText(32, 20, new StringBuffer().append("+").append(formatNumber(bonusAmount, difficulty, "\u00a0")).toString());
					// Rewards are committed on entry, and the saved branch, autoPlay and mode are
					// restored here. Because restoreState is then cleared, the same block in the
					// confirm handler does nothing.
					World.commitRewards();
					if (restoreState) {
						currentBranch = savedBranch;
						autoPlay = savedAutoPlay;
						currentMode = savedMode;
						restoreState = false;
					}
					cheatsEnabled = true;
				}
				if (event == 2) {
					// After 1000 ms, element 6 blinks on bit 0x200 of the clock: visible for 512
					// ms, then hidden for 512 ms.
					if (animTimer >= 1000) {
						Layout.setElementVisible(32, 6, (System.currentTimeMillis() & 0x200L) != 0L);
					} else {
						animTimer += frameDelta;
					}
				}
				if (event == 4) {
					cheatsEnabled = false;
				}
				// Confirming through button 21 or action 11 or 5 grants the reward and reopens the
				// screen given by resourceFor.
				if (event == 5
					&& (arg == 21
					|| actionId == 11
					|| actionId == 5)) {
					nextState = 30;
					playSound(6, false);
					if (restoreState) {
						currentBranch = savedBranch;
						autoPlay = savedAutoPlay;
						currentMode = savedMode;
						restoreState = false;
					}
					GameState.grantReward(8, rewardType, selectedSlot, jackpotAmount);
					GameState.openScreen(GameState.resourceFor(buildingCount), false);
					// Outside auto play the camera is centred; in auto play the cursor goes to the
					// centre of the screen.
					if (!autoPlay) {
						World.centerCamera();
					} else {
						cursorX = screenWidth / 2;
						cursorY = screenHeight / 2;
					}
					actionId = -1;
					clearInput();
				}
				if (event == 1) {
					World.closeRewards();
					ScreenLogic.resumeWorld();
					Layout.popLayout();
					ScreenLogic.showWorldUi();
					// With placementMode 0, dragIndex is placed. On a two-slot branch it goes into
					// slot 0 if free, else slot 1; otherwise into the first free of slots 0, 1 and
					// 2, or slot 3 when those are taken. dragTarget records the chosen slot.
					if (placementMode == 0) {
						if (World.getSlotCount(currentBranch) == 2) {
							if (!World.isSlotUsed(currentBranch, 0)) {
								World.placeInSlot(currentBranch, 0, dragIndex);
								dragTarget = 0;
							} else {
								World.placeInSlot(currentBranch, 1, dragIndex);
								dragTarget = 1;
							}
						} else if (!World.isSlotUsed(currentBranch, 0)) {
							World.placeInSlot(currentBranch, 0, dragIndex);
							dragTarget = 0;
						} else if (!World.isSlotUsed(currentBranch, 1)) {
							World.placeInSlot(currentBranch, 1, dragIndex);
							dragTarget = 1;
						} else if (!World.isSlotUsed(currentBranch, 2)) {
							World.placeInSlot(currentBranch, 2, dragIndex);
							dragTarget = 2;
						} else {
							World.placeInSlot(currentBranch, 3, dragIndex);
							dragTarget = 3;
						}
						if (!autoPlay) {
							cursorX = homeX;
							cursorY = homeY;
						}
						placementMode = 0;
						return;
					}
					// In any other mode, only the cursor returns home and the drag target is
					// cleared.
					cursorX = homeX;
					cursorY = homeY;
					dragTarget = -1;
				}
				return;
			}
			case 33: {
				if (event == 0) {
					// Resets the three zones of the minigame to frame 35. A zone changes to frame
					// 76 once it is passed or missed.
					Layout.setFrame(33, 3, 35);
					Layout.setFrame(33, 4, 35);
					Layout.setFrame(33, 5, 35);
				}
				if (event == 2
					&& !isLoading) {
					// the marker must enter and then leave each of the three zones in turn
					if (!firstHitActive) {
						// Zone rectangles come from layout elements 3, 4 and 5. The sprite
						// rectangle is computed in screen coordinates by subtracting getViewX and
						// getViewY from its position.
						Layout.getElementRect(cursorRect, 33, 3);
						activeSprites[0].actor.drawer.computeRect(cursorPoint, activeSprites[0].actor.bounds, activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY());
						if (intersects(cursorRect, cursorPoint)) {
							firstHitActive = true;
						}
					}
					// Leaving zone 3 after entering it sets firstHitDone. The frame changes only
					// if no press landed there, and stepCounter is raised to 1 if it was below 1.
					if (firstHitActive
						&& !secondHitActive) {
						Layout.getElementRect(cursorRect, 33, 3);
						activeSprites[0].actor.drawer.computeRect(cursorPoint, activeSprites[0].actor.bounds, activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY());
						if (!intersects(cursorRect, cursorPoint)
							&& firstHitActive) {
							firstHitDone = true;
							if (!thirdHitDone) {
								Layout.setFrame(33, 3, 76);
								if (stepCounter < 1) {
									stepCounter++;
								}
							}
						}
					}
					if (!secondHitActive
						&& firstHitDone) {
						Layout.getElementRect(cursorRect, 33, 4);
						activeSprites[0].actor.drawer.computeRect(cursorPoint, activeSprites[0].actor.bounds, activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY());
						if (intersects(cursorRect, cursorPoint)) {
							secondHitActive = true;
						}
					}
					// Leaving zone 4 sets secondHitDone and, unless a press landed there, changes
					// the frame and raises stepCounter to 2.
					if (secondHitActive
						&& !thirdHitActive) {
						Layout.getElementRect(cursorRect, 33, 4);
						activeSprites[0].actor.drawer.computeRect(cursorPoint, activeSprites[0].actor.bounds, activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY());
						if (!intersects(cursorRect, cursorPoint)
							&& secondHitActive) {
							secondHitDone = true;
							if (!fourthHitActive) {
								Layout.setFrame(33, 4, 76);
								if (stepCounter < 2) {
									stepCounter++;
								}
							}
						}
					}
					// Entering zone 5 clears secondHitDone, so this entry test stops running once
					// the third zone is reached.
					if (secondHitDone) {
						Layout.getElementRect(cursorRect, 33, 5);
						activeSprites[0].actor.drawer.computeRect(cursorPoint, activeSprites[0].actor.bounds, activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY());
						if (intersects(cursorRect, cursorPoint)) {
							thirdHitActive = true;
							secondHitDone = false;
						}
					}
					// Leaving zone 5 changes its frame and raises stepCounter to 3, unless a press
					// already landed there.
					if (thirdHitActive) {
						Layout.getElementRect(cursorRect, 33, 5);
						activeSprites[0].actor.drawer.computeRect(cursorPoint, activeSprites[0].actor.bounds, activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY());
						if (!intersects(cursorRect, cursorPoint)
							&& thirdHitActive
							&& !fourthHitDone) {
							Layout.setFrame(33, 5, 76);
							if (stepCounter < 3) {
								stepCounter++;
							}
						}
					}
					// After 5000 ms of the round, the sprite's x is moved by 1000, and the round
					// is scored.
					if ((animTimer += frameDelta) >= 5000) {
						activeSprites[0].posX += 1000;
						resultDelay = 3000;
						baseScore = ScreenLogic.computeBaseReward(selectedSlot, 15);
						PetRecord extraRecord = World.getRecord(currentBranch, currentSlot, 1);
						PetRecord partnerRecord = World.getRecord(currentBranch, currentSlot, 2);
						PetRecord mainRecord = World.getRecord(currentBranch, currentSlot, 0);
						partnerScore = 0;
						extraScore = 0;
						// Extra and partner scores come from table 2 for the child's stats[1], but
						// only when the record's own stats[1] is 1; otherwise they stay 0.
						if (extraRecord.stats[1] == 1) {
							extraScore = World.getTableValue(2, extraRecord.children[0].stats[1], 14);
						}
						if (partnerRecord.stats[1] == 1) {
							partnerScore = World.getTableValue(2, partnerRecord.children[0].stats[1], 14);
						}
						// selectedPlan picks a pair of table rows. Any other plan pays row 0 and
						// leaves bonusAmount unchanged.
						switch (selectedPlan) {
							case 0: {
								basePayout = cooldownTable[0][0];
								bonusAmount = cooldownTable[1][0];
								break;
							}
							case 1: {
								basePayout = cooldownTable[2][0];
								bonusAmount = cooldownTable[3][0];
								break;
							}
							case 2: {
								basePayout = cooldownTable[4][0];
								bonusAmount = cooldownTable[5][0];
								break;
							}
							default: {
								basePayout = cooldownTable[0][0];
								break;
							}
						}
						jackpotAmount = 0;
						// With at least one hit, the jackpot is the base row for the main child's
						// stats[3] plus 10 for each extra hit. For example, base 20 and three hits
						// give 40.
						if (upgradeCount > 0) {
							switch (mainRecord.children[0].stats[3]) {
								case 0: {
									jackpotAmount = cooldownTable[6][0] + (upgradeCount - 1) * 10;
									break;
								}
								case 1: {
									jackpotAmount = cooldownTable[7][0] + (upgradeCount - 1) * 10;
									break;
								}
								case 2: {
									jackpotAmount = cooldownTable[8][0] + (upgradeCount - 1) * 10;
									break;
								}
								default: {
									jackpotAmount = 0;
									break;
								}
							}
						}
						// jackpotAmount is treated as a percentage of the other four scores. With
						// jackpot 40 and a sum of 250, the bonus is 100, truncated by integer
						// division.
						scoreBonus = jackpotAmount * (basePayout + partnerScore + extraScore + baseScore) / 100;
						// Plan 0 pays no bonusAmount unless the main child's stats[3] is 0.
						if (selectedPlan == 0
							&& mainRecord.children[0].stats[3] != 0) {
							bonusAmount = 0;
						}
						totalScore = baseScore + partnerScore + extraScore + basePayout + scoreBonus;
						// Screen 26 opens, the minigame ends and the sprite array is released, so
						// nothing later in this update may use activeSprites.
						GameState.openScreen(26, false);
						World.endMinigame();
						activeSprites = null;
						animTimer = 0;
					}
				}
				// A confirm press advances stepCounter and tests the sprite's point against the
				// zone for that step: 1 uses element 3, 2 uses element 4 and 3 uses element 5.
				// Higher values do nothing.
				if (event == 5
					&& (actionId == 11
					|| actionId == 5)) {
					Layout.resetFocus(0);
					actionId = -1;
					clearInput();
					// The leave checks in the update also raise stepCounter, so a press made after
					// the sprite has passed zone 3 is tested against zone 4.
					if (++stepCounter == 1) {
						Layout.getElementRect(cellBounds, 33, 3);
						if (Layout.containsPoint(activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY(), cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3])) {
							// A hit records the zone and takes the bonus for upgradeCount before
							// incrementing it. It then plays sound 9 or 10 according to the plan
							// and shows the bonus through text 591.
							thirdHitDone = true;
							int bonus = World.getUpgradeBonus(upgradeCount++);
							Layout.resetFocus(0);
							if (selectedPlan == 0) {
								playSound(9, false);
							} else {
								playSound(10, false);
							}
							String template = getText(591);
							formatArgs[0] = new StringBuffer().append("").append(bonus).toString();
							Layout.setText(33, 8, Layout.fillTemplate(template, formatArgs, '#'));
						} else {
							// A miss plays sound 19 and marks the zone with frame 76.
							thirdHitDone = false;
							playSound(19, false);
							Layout.setFrame(33, 3, 76);
						}
					} else if (stepCounter == 2) {
						Layout.getElementRect(cellBounds, 33, 4);
						if (Layout.containsPoint(activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY(), cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3])) {
							fourthHitActive = true;
							int bonus = World.getUpgradeBonus(upgradeCount++);
							Layout.resetFocus(0);
							if (selectedPlan == 0) {
								playSound(9, false);
							} else {
								playSound(10, false);
							}
							String template = getText(591);
							formatArgs[0] = new StringBuffer().append("").append(bonus).toString();
							Layout.setText(33, 9, Layout.fillTemplate(template, formatArgs, '#'));
						} else {
							fourthHitActive = false;
							playSound(19, false);
							Layout.setFrame(33, 4, 76);
						}
					} else if (stepCounter == 3) {
						Layout.getElementRect(cellBounds, 33, 5);
						if (Layout.containsPoint(activeSprites[0].posX - getViewX(), activeSprites[0].posY - getViewY(), cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3])) {
							fourthHitDone = true;
							int bonus = World.getUpgradeBonus(upgradeCount++);
							Layout.resetFocus(0);
							if (selectedPlan == 0) {
								playSound(9, false);
							} else {
								playSound(10, false);
							}
							String template = getText(591);
							formatArgs[0] = new StringBuffer().append("").append(bonus).toString();
							Layout.setText(33, 10, Layout.fillTemplate(template, formatArgs, '#'));
						} else {
							fourthHitDone = false;
							playSound(19, false);
							Layout.setFrame(33, 5, 76);
							Layout.setFrame(33, 5, 76);
						}
					}
				}
				return;
			}
			case 35: {
				if (event == 9) {
					GameState.configureMenu(36, 37, 3, 1, 6, 4, 5, 0, 8, 9);
					showPanel(6, 0, true);
					Layout.setActive(36, 11, GameState.hasPointer());
					Layout.setActive(36, 10, GameState.hasPointer());
					// A fresh visit resets focusIndex and itemPrice; otherwise the list scrolls
					// back to the kept focusIndex.
					if (!isFirstRound) {
						focusIndex = 0;
						itemPrice = 0;
					} else if (isFirstRound) {
						menu.scrollTo(4, focusIndex, false);
					}
				}
				if (event == 10) {
					GameState.drawBackground();
					menu.refresh();
				}
				if (event == 0) {
					heldAction = -1;
					ScreenLogic.hideWorldUi();
					ScreenLogic.pauseWorld();
					Layout.pushLayout();
					GameState.loadScreen(GameState.resourceFor(buildingCount), true);
					GameState.prepareScreen(GameState.resourceFor(buildingCount));
				}
				if (event == 2) {
					GameState.updateScroll();
					// Each update handles at most one request: a purchase attempt when hasTarget
					// is set, otherwise a selection when isSelecting is set.
					if (hasTarget) {
						// A locked or owned item plays sound 19. An unlocked, unowned item that
						// cannot be afforded is ignored without a sound.
						if (!World.isLocked(0, GameState.getSelection())
							&& !World.isOwned(0, GameState.getSelection())) {
							if (World.canAfford(0, GameState.getSelection())) {
								// A value of 1 in column 5 of table 0 selects sound 20 instead of
								// 13.
								if (World.getTableValue(0, GameState.getSelection(), 5) == 1) {
									playSound(20, false);
								} else {
									playSound(13, false);
								}
								GameState.confirmPurchase();
								animating = false;
								World.purchase(1, GameState.getSelection());
								loadedFlags[0] = true;
							}
						} else {
							playSound(19, false);
						}
					} else if (isSelecting) {
						playSound(6, false);
						ScreenLogic.selectItem(0, GameState.getSelection());
					}
				}
				if (event == 3) {
					GameState.drawBackground();
				}
				if (event == 4) {
					int index = focusIndex;
					int offset = menu.itemOffset(index);
					// The table row is focusIndex / 6, so items 0 to 5 share row 0. For example,
					// focusIndex 13 uses row 2 and column 1.
					short bonusValue = World.getTableValue(6, index / 6, 4);
					short iconX = World.getTableValue(6, index / 6, 1);
					short iconY = World.getTableValue(6, index / 6, 2);
					Layout.setProperty(36, 1, 5, iconX);
					Layout.setProperty(36, 1, 6, iconY);
					// When the last byte of the row's binaryData entry is 0, element 5 shows the
					// count of matching tiles out of 6, filled with % placeholders, and element 9
					// is made inactive.
					if (binaryData[0][index / 6][binaryData[0][index / 6].length - 1] == 0) {
						String template = getText(587);
						formatArgs[0] = new StringBuffer().append("").append(countMatchingTiles(6, index / 6)).toString();
						formatArgs[1] = new StringBuffer().append("").append(6).toString();
						String progressText = Layout.fillTemplate(template, formatArgs, '%');
						Layout.setElementVisible(36, 5, true);
						Layout.setActive(36, 9, false);
						Layout.setText(36, 5, progressText);
						Layout.setText(36, 4, getText(129));
					} else {
						Layout.setElementVisible(36, 5, false);
						Layout.setActive(36, 9, true);
						Layout.setText(36, 4, getText(130));
					}
					Layout.setText(36, 6, new StringBuffer().append("+").append(bonusValue).toString());
					if (isFirstRound) {
						// With pointer input, elements 10 and 11 are set by focus position: near
						// the end, index 9 of element 10 is zeroed, and near the start, index 9 of
						// element 11 is zeroed. Without pointer input, both follow hasPointer.
						if (GameState.hasPointer()) {
							if (focusIndex >= listLength - 6) {
								levelTiles[36][10][9] = 0;
							} else if (focusIndex >= 6
								&& focusIndex < 12) {
								Layout.setActive(36, 11, GameState.hasPointer());
							}
							if (focusIndex < 6) {
								levelTiles[36][11][9] = 0;
							} else if (focusIndex < listLength - 6
								&& focusIndex >= listLength - 12) {
								Layout.setActive(36, 10, GameState.hasPointer());
							}
						} else {
							Layout.setActive(36, 11, GameState.hasPointer());
							Layout.setActive(36, 10, GameState.hasPointer());
						}
					} else {
						Layout.setActive(36, 11, !GameState.hasPointer());
						Layout.setActive(36, 10, !GameState.hasPointer());
					}
					// Property 6 of element 16 on layout 71 gets 5 plus the column, and element 12
					// gets 30 plus focusIndex / 6. For example, focusIndex 13 gives 6 and 32.
					Layout.setProperty(71, 16, 6, 5 + focusIndex % 6);
					Layout.setProperty(36, 12, 6, 30 + focusIndex / 6);
					// The sprite row is drawn only while the item offset lies within the span
					// computed from layoutSizes[1] and the menu's columns and rows.
					if (offset >= 0
						&& offset < layoutSizes[1] + 6 * (menu.columns + menu.rows) - menu.rows) {
						drawSpriteRow(36, 0, 0);
					}
					drawScene(true);
				}
				if (event == 1) {
					GameState.releaseScreen(buildingCount);
					ScreenLogic.showWorldUi();
					ScreenLogic.resumeWorld();
					Layout.popLayout();
				}
				return;
			}
			case 38: {
				ScreenLogic.handleScreen38(event, arg);
				return;
			}
			case 39: {
				if (event == 0) {
					GameState.loadScreen(GameState.resourceFor(buildingCount), true);
					GameState.prepareScreen(GameState.resourceFor(buildingCount));
					setPanel(48, false, false, 0);
					setPanel(49, false, false, 0);
					ScreenLogic.pauseWorld();
					Layout.pushLayout();
					ScreenLogic.hideWorldUi();
					playSound(15, false);
					// Text from column 7 of the enemy row is shown only when column 1 is non-zero;
					// column 8 supplies the other text.
					if (enemyTable[lastSpawn][1] != 0) {
						Layout.setText(39, 9, getText(enemyTable[lastSpawn][7]));
					} else {
						Layout.setText(39, 9, "");
					}
					Layout.setText(39, 20, getText(enemyTable[lastSpawn][8]));
					if (GameState.hasPointer()) {
						Layout.setActive(39, 4, false);
					}
					// Only type-10 entries of the map row fill the three amounts, so with several
					// such entries the last one is shown.
					for (int i = 0; i < mapData[lastSpawn].length; i++) {
						int[] entry;
						switch ((entry = mapData[lastSpawn][i])[0]) {
							case 10: {
								int first;
								int second;
								int third;
								// Outside demo mode, each amount adds the column three places
								// after it, for example entry[1] + entry[4].
								if (demoMode) {
									first = entry[1];
									second = entry[2];
									third = entry[3];
								} else {
									first = entry[1] + entry[4];
									second = entry[2] + entry[5];
									third = entry[3] + entry[6];
								}
								Layout.setText(39, 11, new StringBuffer().append("+").append(Layout.formatAmount(first)).toString());
								Layout.setText(39, 12, new StringBuffer().append("+").append(Layout.formatAmount(second)).toString());
								Layout.setText(39, 13, new StringBuffer().append("+").append(Layout.formatAmount(third)).toString());
								break;
							}
						}
					}
					animTimer = 0;
					// Input is locked on entry and unlocked by event 1, so the two events must
					// stay paired.
					GameState.lockInput();
					cheatsEnabled = true;
				}
				if (event == 1) {
					ScreenLogic.resumeWorld();
					Layout.popLayout();
					ScreenLogic.showWorldUi();
					GameState.unlockInput();
				}
				if (event == 2) {
					if (animTimer >= 1000) {
						Layout.setElementVisible(39, 17, (System.currentTimeMillis() & 0x200L) != 0L);
					} else {
						animTimer += frameDelta;
					}
				}
				if (event == 4) {
					cheatsEnabled = false;
				}
				if (event == 5
					&& (arg == 19
					|| actionId == 11
					|| actionId == 5)) {
					setPanel(17, false, false, 0);
					// Confirming queues cutscene 6 and a pending item only when stepA and
					// bonusLevel are both 0.
					if (stepA == 0
						&& bonusLevel == 0) {
						nextCutscene = 6;
						hasPendingItem = true;
					}
					playSound(6, false);
					actionId = -1;
					clearInput();
				}
				return;
			}
			case 41: {
				ScreenLogic.handleScreen41(event, arg);
				return;
			}
			case 43: {
				ScreenLogic.handleScreen43(event, arg);
				return;
			}
			case 46: {
				ScreenLogic.handleScreen46(event, arg);
				return;
			}
			case 49: {
				ScreenLogic.handleScreen49(event, arg);
				return;
			}
			case 51: {
				ScreenLogic.handleScreen51(event, arg);
				return;
			}
			case 55: {
				ScreenLogic.handleScreen55(event, arg);
				return;
			}
			case 58: {
				ScreenLogic.handleScreen58(event, arg);
				return;
			}
			case 59: {
				ScreenLogic.handleScreen59(event, arg);
				return;
			}
			case 60: {
				ScreenLogic.handleScreen60(event, arg);
				return;
			}
			case 61: {
				// Entry pauses the world and pushes a layout. Options 1 to 3 release the screen
				// and open panels 41 and 47, panel 39, or panel 47.
				if (event == 0) {
					GameState.loadScreen(GameState.resourceFor(buildingCount), true);
					ScreenLogic.pauseWorld();
					Layout.pushLayout();
				}
				if (event == 5) {
					switch (arg) {
						case 1: {
							GameState.releaseScreen(buildingCount);
							setPanel(41, true, false, 0);
							setPanel(47, true, false, 0);
							break;
						}
						case 2: {
							GameState.releaseScreen(buildingCount);
							setPanel(39, true, false, 0);
							break;
						}
						case 3: {
							GameState.releaseScreen(buildingCount);
							setPanel(47, true, false, 0);
							break;
						}
					}
				}
				if (event == 1) {
					ScreenLogic.resumeWorld();
					Layout.popLayout();
				}
				return;
			}
			case 62: {
				ScreenLogic.handleScreen62(event, arg);
				return;
			}
			case 63: {
				GameState.handleScreen63(event, arg);
				return;
			}
			case 64: {
				ScreenLogic.handleScreen64(event);
				return;
			}
			case 66: {
				ScreenLogic.handleScreen66(event, arg);
				return;
			}
			case 67: {
				ScreenLogic.handleScreen67(event, arg);
				return;
			}
			case 70: {
				ScreenLogic.handleScreen70(event, arg);
				return;
			}
			case 71: {
				GameState.handleScreen71(event, arg);
				return;
			}
			case 76: {
				ScreenLogic.handleScreen76(event, arg);
				return;
			}
			case 77: {
				ScreenLogic.handleScreen77(event);
				return;
			}
			case 78: {
				handleScreen78(event, arg);
				return;
			}
			// Screen 81 leaves the switch with break instead of return, and because nothing
			// follows the switch, the outcome is the same.
			case 81: {
				handleScreen81(event, arg);
				break;
			}
		}
	}
}
