/**
 * Drives one game canvas screen entirely through static state: which sub-screens are open
 * (screenOpen, screenState, screenParams indexed by screen id), the player's hand of up to three
 * cards, paged scrolling, and a head-first command queue. Key actions arrive in handleKeyAction,
 * and screen events arrive in the handle*Event methods as a phase code i plus, for phase 5, a
 * command code j. Phase 0 disables or relabels widgets that phase 1 turns back on, so both halves
 * must change together. Most work is done by toggling widgets addressed as (layout, cell) through
 * setEnabled, setActive, setSpecial and setLabel.
 */
public final class GameScreen extends GameCanvas {
	static final int screenWidth = Config.width;
	private static int screenHeight = Config.height;
	/**
	 * An arithmetic shift right by one halves the height; for example 240 becomes 120.
	 */
	private static int halfScreenHeight = Config.height >> 1;
	private static boolean paused = false;
	private static boolean loaded = false;
	private static String title;
	private static String purchaseCurrency;
	private static int pendingScreen = -1;
	private static int scrollOffset = 0;
	private static boolean externalBilling = false;
	private int state = 0;
	private static int lastKey = -1;
	private static int repeatKey = -1;
	private static int heldKey = -1;
	private static int tickCount = 0;
	private static int elapsedTime = 0;
	private static boolean firstRun = true;
	private static String pendingMessage = null;
	private static int stepSize = 1;
	private static int stepDelay = 50;
	private static int repeatDelay = 10;
	private static int holdDelay = 300;
	public static int gameMode = 0;
	private static int activeKey = -1;
	/**
	 * Indexed by screen id; almost every handler branches on which ids are open, so the order of
	 * these tests decides which screen's widgets are touched.
	 */
	static boolean[] screenOpen = null;
	/**
	 * Per-screen state; a value of 2 for screens 48 and 49 changes how key action 0 and key action
	 * 1 toggle them, and refreshHand sets screen 49 to 1.
	 */
	private static int[] screenState = null;
	private static int[][] screenParams = null;
	/**
	 * Row 0 is treated as the head: handlers run executeCommand only when commandQueue[0][2] is
	 * non-negative, then call advanceQueue in either case.
	 */
	private static int[][] commandQueue;
	private static String[] labels;
	private static String headerText = null;
	public static int[] resourceCounts = new int[4];
	private static int[] keyBuffer = new int[20];
	private static int targetIndex = -1;
	private static int focusIndex = -1;
	private static int scrollPos = 0;
	/**
	 * Indices into cardInfo and cardFrames; only the first handCount entries are meaningful.
	 */
	private static int[] handSlots = new int[3];
	private static int[] handValues = new int[3];
	private static int handCount;
	private static int selection = 0;
	private static int previousSelection = -1;
	/**
	 * Column 9 equal to 1 marks a hand card that turns on widget (3,3) in the summary and widget
	 * (6, i+5) in refreshHand.
	 */
	private static int[][] cardInfo;
	private static int[][][] layerData;
	private static int[][][] cardStats;
	private static int[][][] cardFrames;
	private static int[] slotCounts = new int[3];
	private static int[][][][] animations;
	private static boolean pageLocked = false;
	private static int handPanelWidth;
	private static int priceScale = 100;
	private static int bonusCount = 0;
	private static int paymentType = 0;
	private static int endRow = 0;
	private static boolean dragging;
	private static boolean scrolling;
	private static int hoverIndex = -1;
	private static int pressIndex = -1;
	private static int animFrame = 0;
	private static int[] pageOffsets = new int[7];
	static int[][] itemPrices;
	private static int[][] levelTable;
	private static boolean hudVisible = true;
	private static boolean hudDirty;
	private static int viewLayer = 0;
	/**
	 * Starts as the whole screen; enterMainMenu copies it into savedViewRect before changing the
	 * view bounds.
	 */
	static int[] viewRect = { 0, 0, Config.width, Config.height };
	static int viewX = 0;
	static int viewY = 0;
	static boolean pageTransition = false;
	private static int scrollX = 0;
	private static int[] savedViewRect = { 0, 0, Config.width, Config.height };
	private static int savedViewX = 0;
	private static int savedViewY = 0;
	private static int savedViewLayer = 0;
	private static int markerX;
	static short[][][] layoutData;
	private static short[][] cellFlags;
	private static String[][] cellTexts;
	private static int dragStartX;
	private static int dragStartY;
	private static boolean[] redrawFlags;
	public static Effects effects;
	static int rewardType;
	static int nextState;
	private static int actionMode;
	static int playMode;
	static int currentPage;
	static int currentRow;
	private static int dragX;
	private static int dragY;
	private static int pageCount;
	static boolean pagePending;
	private static int pendingEvent;
	private static boolean eventQueued;
	private static int pressCounter;
	/**
	 * Set to 1 when selecting a target closes screen 47; the phase 5 restore reopens 47 and resets
	 * this to 0.
	 */
	private static int cursorRestore;
	private static boolean gridPicked;
	private static boolean overlayShown;
	/**
	 * Indexed by difficulty and passed to setLocked, so its length must cover every difficulty
	 * value used with the open screen.
	 */
	private static int[] difficultyItems;
	/**
	 * -1 means no pending command; codes 11 and 5 let the select restore and tryAutoSelect run.
	 */
	static int lastCommand;
	private static int currentCmdType;
	private static int difficulty;
	private static int dirtyCount;
	private static int buyState;
	/**
	 * While true, the page buttons in handleNavEvent open their page without queueSound(-1).
	 */
	private static boolean chainPending;
	private static int savedDifficulty;
	private static int topScreen;
	private static int cursorPos;
	static int targetX;
	static int targetY;
	private static int comboCount;
	static int scrollSpeed;

	/**
	 * Enables the info row and shows handCount as decimal text built through StringBuffer. Widget
	 * (3,3) ends up active only when isActive() holds, playMode is 0 and some hand card has
	 * cardInfo[slot][9] == 1. For example, two cards with the second flagged in play mode 0 give
	 * the label "2" and (3,3) active. Widgets (3,7) and (3,2) always end up off.
	 */
	private static void showSummary() {
		setEnabled(3, 1, true);
		setSpecial(3, 4, true);
		if (isActive()) {
			setLabel(3, 4, new StringBuffer().append("").append(handCount).toString());
			setSpecial(3, 7, false);
			setActive(3, 3, false);
			setActive(3, 2, false);
			for (int i = 0; i < handCount; i++) {
				if (cardInfo[handSlots[i]][9] == 1) {
					setSpecial(3, 7, false);
					if (playMode == 0)
						setActive(3, 3, true);
					setActive(3, 2, false);
					break;
				}
			}
			if (handCount <= 0)
				setActive(3, 3, false);
		} else {
			setSpecial(3, 7, false);
			setActive(3, 3, false);
			setActive(3, 2, false);
		}
	}

	private static void resetCursor() {
		// Opens screen 47 through applyKeyState and then refreshes the pet labels.
		applyKeyState(47, true, false, 0);
		refreshPetLabels();
	}

	private static void clearTransitions() {
		// Closes screens 47 and 48 without the third flag that the key handlers pass.
		applyKeyState(47, false, false, 0);
		applyKeyState(48, false, false, 0);
	}

	/**
	 * Key action codes: 9 moves forward a page, 10 moves back a page, 0 and 1 toggle screens 48
	 * and 49, 8 opens screen 35, and every other code does nothing.
	 */
	private static void handleKeyAction(int i) {
		switch (i) {
		default:
			return;
		case 9: // '\t'
			// Forward paging is refused while locked, or on the last page when playMode is not 0.
			if (pageLocked)
				return;
			if (playMode != 0 && currentPage == pageCount - 1)
				return;
			if (!pagePending && currentPage < 5) {
				// Reaching the last page locks paging. With pageCount 3 and currentPage 2, the
				// lock is set and setCursor(3) moves the cursor past the last page without
				// loading. With currentPage 1 the page becomes 2, targetX takes
				// layoutData[3][10][2], and loadLevel(true) runs.
				if (currentPage >= pageCount - 1)
					pageLocked = true;
				if (currentPage < pageCount) {
					if (currentPage == pageCount - 1) {
						setCursor(currentPage + 1);
						return;
					}
					// A running transition blocks the increment, so currentPage never jumps twice
					// before the scroll finishes.
					if (pageTransition)
						return;
					currentPage++;
					targetX = layoutData[3][10][2];
					scrollSpeed = 3;
					setCursor(currentPage);
					loadLevel(true);
				}
			}
			return;
		case 10: // '\n'
			break;
		case 0: // '\0'
			// If screen 48 is open and its state is not 2, this key closes 48, and only when
			// isActive() holds. Otherwise it closes 49 and records gridPicked, or opens 48 when 49
			// is closed.
			if (screenOpen[48] && screenState[48] != 2) {
				queueSound(7, false);
				if (isActive()) {
					applyKeyState(48, false, true, 0);
				}
				return;
			}
			queueSound(6, false);
			if (screenOpen[49]) {
				applyKeyState(49, false, true, 0);
				gridPicked = true;
				return;
			} else {
				applyKeyState(48, true, true, 0);
				return;
			}
		case 8: // '\b'
			applyKeyState(35, true, false, 0);
			return;
		case 1: // '\001'
			// With an empty hand, the loop adds two to pressCounter. Once the counter reaches 2 it
			// raises pendingEvent 6 and clears the counter, so a call starting from 0 does both.
			if (handCount == 0) {
				for (int j = 0; j <= 1; j++) {
					if (pressCounter >= 0)
						setPressed(48, false);
					pressCounter++;
				}

				if (pressCounter >= 2) {
					pendingEvent = 6;
					pressCounter = 0;
				}
				return;
			}
			// With cards in hand, screen 49 opens when it is closed or in state 2, unless screen
			// 48 is already open; otherwise it closes with sound 7.
			if (!screenOpen[49] || screenState[49] == 2) {
				queueSound(6, false);
				if (screenOpen[48])
					return;
				applyKeyState(49, true, true, 0);
			} else {
				queueSound(7, false);
				applyKeyState(49, false, true, 0);
			}
			return;
		}
		// case 10: step back one page
		boolean flag = pageLocked;
		pageLocked = true;
		pageLocked = false;
		// Stepping back first cancels a pending page and asks for redraw slot 0, and does nothing
		// else on that call.
		if (pagePending) {
			pagePending = false;
			redrawFlags[0] = true;
			return;
		}
		if (currentPage < 0)
			return;
		if (pageTransition)
			return;
		// k is the offset of the following page. If scrollX already equals k - 160, only the
		// cursor is reset. For example, offset 480 with scrollX 320 causes no page change.
		int k = getPageOffset(currentPage + 1);
		if (currentPage > 0 || flag)
			pageTransition = true;
		if (scrollX == k - 160) {
			setCursor(currentPage);
			return;
		}
		if (currentPage == 0)
			return;
		if (pagePending)
			pagePending = false;
		// Moves back one page, aims targetX at layoutData[3][9][2] at speed 3, and reloads with
		// loadLevel(false).
		currentPage--;
		targetX = layoutData[3][9][2];
		scrollSpeed = 3;
		setCursor(currentPage);
		loadLevel(false);
	}

	/**
	 * With true this gives the same widget result as showSummary, so the two must stay in step;
	 * with false it switches the row off along with (3,2), (3,3) and (3,7).
	 */
	private static void setInfoVisible(boolean flag) {
		setEnabled(3, 1, flag);
		setSpecial(3, 4, flag);
		if (flag) {
			if (isActive()) {
				setLabel(3, 4, new StringBuffer().append("").append(handCount)
						.toString());
				setSpecial(3, 7, false);
				setActive(3, 3, false);
				setActive(3, 2, false);
				for (int i = 0; i < handCount; i++) {
					if (cardInfo[handSlots[i]][9] == 1) {
						setSpecial(3, 7, false);
						if (playMode == 0)
							setActive(3, 3, true);
						setActive(3, 2, false);
						break;
					}
				}

				if (handCount <= 0)
					setActive(3, 3, false);
			} else {
				setSpecial(3, 7, false);
				setActive(3, 3, false);
				setActive(3, 2, false);
			}
		} else {
			setActive(3, 2, false);
			setActive(3, 3, false);
			setSpecial(3, 7, false);
		}
	}

	private static void refreshHand() {
		// Marks screen 49 state 1 before filling its card widgets.
		screenState[49] = 1;
		for (int i = 0; i < handCount; i++) {
			setEnabled(6, i + 2, true);
			// Each card's frame value from cardFrames[slot][1][7] goes into fields 19, 6 and 8,
			// while field 18 gets a fixed 7.
			int j = cardFrames[handSlots[i]][1][7];
			setField(6, i + 2, 18, 7);
			setField(6, i + 2, 19, j);
			setField(6, i + 2, 6, j);
			setField(6, i + 2, 8, j);
			setActive(6, i + 5, cardInfo[handSlots[i]][9] == 1);
		}

		// Disables the unused slots up to three; a negative handCount skips this loop entirely.
		for (int i = handCount; i < 3 && i >= 0; i++)
			setEnabled(6, i + 2, false);

		// The panel grows 22 per card from a base of 50: no cards give 50, and three cards give
		// 116.
		int k = 50;
		k += 22 * handCount;
		handPanelWidth = k;
		// Screen 49 parameter 2 is always 160 shifted left by 8, which is 40960.
		screenParams[49][2] = 160 << 8;
	}

	private static void showOptions() {
		applyKeyState(38, true, false, 0);
		refreshPetLabels();
	}

	private static void showLevelTitle() {
		// The next level's column 1 value times priceScale sets the cell bounds. For example, a
		// value of 5 at scale 100 gives 500. On the last table row j stays 0, and index 49 with 0
		// uses 1 in its place. The label shows the index one-based.
		int i = findLevelIndex(getResourceCount(2));
		int j = 0;
		if (i < levelTable.length - 1)
			j = levelTable[i + 1][1];
		j *= priceScale;
		if (i == 49 && j == 0)
			setCellBounds(4, 1);
		else
			setCellBounds(4, j);
		clampHeight(4, 8, 0);
		setLabel(4, 10, new StringBuffer().append("").append(i + 1).toString());
	}

	private static void handleSelectEvent(int i, int j) {
		if (i == 0) {
			// Phase 0 hides the HUD row and shows (7,4) when neither screen 6 nor 39 is open. It
			// also closes screen 47 while remembering to reopen it later.
			if (screenOpen[39] && !screenOpen[6])
				setEnabled(59, 2, false);
			else if (screenOpen[47] && screenOpen[1] && hudVisible)
				setPressed(47, false);
			if (hudVisible) {
				if (!screenOpen[6] && !screenOpen[39]) {
					setEnabled(7, 4, true);
					setEnabled(3, 0, false);
					setEnabled(3, 1, false);
					setActive(3, 2, false);
					setActive(3, 3, false);
					setSpecial(3, 4, false);
					setSpecial(3, 7, false);
				}
			}
			if (hudVisible && screenOpen[47]) {
				applyKeyState(47, false, false, 0);
				cursorRestore = 1;
			}
			if (screenOpen[16]) {
				setEnabled(19, 5, false);
				setEnabled(19, 4, false);
			} else if (screenOpen[47] && screenOpen[1])
				setPressed(47, false);
			setKeyVisible(indexOfKeyCode(activeKey), true);
			if (currentPage == 0)
				setEnabled(3, 10, false);
		}
		if (i == 2) {
			hudDirty = false;
			if (isSpecialActive()) {
				// Blinks the label for 300 of every 500 time units: elapsedTime 1250 leaves 250,
				// so text 33 is shown.
				int k = elapsedTime % 500;
				if (k >= 200)
					setLabel(7, 3, getString(33));
				else
					setLabel(7, 3, null);
			}
			if (currentPage == 0)
				setEnabled(3, 10, false);
		}
		if (i == 5) {
			boolean flag = isSpecialActive();
			// The restore runs on command 4, or on a last command of 11 or 5 while the special
			// state is active. It plays no-sound (-1) in the special case and sound 7 otherwise.
			if (j == 4 || (lastCommand == 11 || lastCommand == 5) && flag) {
				if (flag)
					queueSound(-1, false);
				else
					queueSound(7, false);
				if (cursorRestore == 1) {
					applyKeyState(47, true, false, 0);
					cursorRestore = 0;
				}
				if (screenOpen[16]) {
					setEnabled(19, 5, true);
					setEnabled(19, 4, true);
				} else if (!screenOpen[47])
					if (screenOpen[1] && gameMode != 2 && playMode != 2) {
						setPressed(47, true);
					}
				// Screen 1 is closed, and screen 38 is reopened only when none of screens 6, 39 or
				// 38 is open.
				applyKeyState(1, false, false, 0);

				if (!screenOpen[6] && !screenOpen[39] && !screenOpen[38])
					applyKeyState(38, true, false, 0);
				if (screenOpen[6])
					setEnabled(25, 2, true);
				else if (screenOpen[39])
					setEnabled(59, 2, true);
				if (commandQueue[0][2] >= 0)
					executeCommand(true);
				advanceQueue();
				// A queued event is turned into pendingEvent 10 once the command queue has moved
				// on.
				if (eventQueued) {
					eventQueued = false;
					pendingEvent = 10;
				}
			}
			if (j >= 0)
				lastCommand = -1;
			// The HUD row comes back only while cell (7,2) does not hold string 126.
			if (hudVisible && !cellTexts[7][2].equals(getString(126))) {
				setEnabled(3, 0, true);
				setEnabled(3, 1, true);
				setSpecial(3, 4, true);
				setSpecial(3, 7, true);
			}
			if (j == 4)
				if (screenOpen[6])
					difficultyItems = new int[] { 22, 23 };
				else if (screenOpen[39]) {
					difficultyItems = new int[] { 18, 24, 21 };
					applyKeyState(1, false, false, 0);
					setEnabled(59, 35, true);
					setEnabled(59, 36, true);
					setSpecial(59, 31, true);
				}
		}
		if (i == 6) {
			// Phase 6 puts back the saved header and clears screen 1's state.
			setLabel(7, 2, headerText);
			screenState[1] = 0;
			if (screenOpen[6]) {
				drawItem(25, 22, 0, 0);
				drawItem(25, 23, 0, 0);
			}
		}
	}

	private static void handleMenuEvent(int i, int j) {
		if (i == 0) {
			setKeyVisible(indexOfKeyCode(activeKey), true);
			if (screenOpen[16])
				resetKeys();
			// Only the first open screen among 37, 32 and 16 has its widgets disabled. Widget
			// (4,7) is disabled only when none is open and playMode is not 0.
			if (screenOpen[37])
				setEnabled(60, 2, false);
			else if (screenOpen[32])
				setEnabled(38, 11, false);
			else if (screenOpen[16]) {
				setEnabled(19, 5, false);
				setEnabled(19, 4, false);
			} else if (playMode != 0)
				setEnabled(4, 7, false);
			if (screenOpen[11])
				setEnabled(17, 4, false);
			if (screenOpen[12]) {
				setEnabled(78, 4, false);
				setEnabled(78, 3, false);
				setEnabled(78, 5, false);
			}
		}
		if (i == 5) {
			int k = j;
			if (j == 3)
				queueSound(7, false);
			else if (k == 2) {
				if (commandQueue[0][2] == 38 || commandQueue[0][2] == 39 || commandQueue[0][2] == 40)
					queueSound(-1, false);
				else if (commandQueue[0][2] == 38 || commandQueue[0][2] == 39)
					queueSound(-1, false);
				else
					queueSound(6, false);
			}
			// Codes 2 and 3 both release the key and clear input and command state. executeCommand
			// gets true only for code 2.
			switch (k) {
			case 2:
			case 3:
				releaseKey(activeKey);
				if (playMode != 0)
					setEnabled(4, 7, true);
				GameCanvas.resetInput();
				lastCommand = -1;
				currentCmdType = -1;
				if (commandQueue[0][2] >= 0)
					executeCommand(k == 2);

				advanceQueue();
				break;
			}
		}
		if (i == 6) {
			setLabel(9, 1, headerText);
			screenState[3] = 0;
		}
		if (i == 1) {
			applyKeyState(3, false, false, 0);
			setKeyVisible(3, false);
			if (screenOpen[37])
				setEnabled(60, 2, true);
			else if (screenOpen[39]) {
				setEnabled(60, 2, true);
				initMenuItems(difficulty);
				// Difficulty 0 activates only item 35, 1 activates both, and 2 activates only item
				// 36.
				switch (difficulty) {
				case 0: // '\0'
					setActive(59, 36, false);
					setActive(59, 35, true);
					break;

				case 1: // '\001'
					setActive(59, 36, true);
					setActive(59, 35, true);
					break;

				case 2: // '\002'
					setActive(59, 36, true);
					setActive(59, 35, false);
					break;
				}
				initMenuItems(difficulty);
			} else if (screenOpen[32]) {
				setEnabled(38, 11, true);
				// Re-locks the item that matches the current difficulty.
				setLocked(38, difficultyItems[difficulty], true);
			} else if (screenOpen[16]) {
				setEnabled(19, 5, true);
				setEnabled(19, 4, true);
			}
			if (screenOpen[11])
				setEnabled(17, 4, true);
			if (screenOpen[12]) {
				setEnabled(78, 4, true);
				setEnabled(78, 3, true);
				setEnabled(78, 5, true);
			}
			if (screenOpen[16] && !screenOpen[8] && !screenOpen[12])
				loadKeyMapA();
			if (screenOpen[18])
				applyKeyState(16, false, false, 0);
		}
	}

	private static void handlePurchaseEvent(int i, int j) {
		if (i == 0) {
			setKeyVisible(5, true);
			if (screenOpen[39])
				setEnabled(59, 2, false);
			else if (screenOpen[40]) {
				setEnabled(71, 0, false);
				setSpecial(71, 17, false);
			} else if (screenOpen[24])
				setEnabled(30, 7, false);
			else if (screenOpen[18])
				setEnabled(41, 11, false);
			resetScrollState();
			// The header and strings 1 and 2 are placed on layout 63 each time the purchase screen
			// opens.
			setLabel(63, 1, headerText);
			setLabel(63, 6, getString(1));
			setLabel(63, 7, getString(2));
			if (externalBilling && !externalBilling) {
				cellFlags[63][2] = (short) (cellFlags[63][2] & 0xfffffff7 | 8);
				setHidden(63, 2, false);
			}
		}
		// Phase 4 redraws the underlying layers once per overlay; the flag is cleared only for
		// screens 39 and 18.
		if (i == 4 && overlayShown) {
			if (screenOpen[39]) {
				drawLayerWithOffset(59, 0, 0);
				drawLayerWithOffset(4, 0, 0);
			} else if (screenOpen[18])
				drawLayerWithOffset(41, 0, 0);
			else if (!overlayShown && screenOpen[40])
				releaseKey(activeKey);
			if (screenOpen[39] || screenOpen[18])
				overlayShown = false;
		}
		if (i == 5) {
			currentCmdType = -1;
			switch (j) {
			case 2:
				queueSound(6, false);
				releaseKey(activeKey);
				advanceQueue();
				// Confirming with paymentType 0 either opens the store with currency "Coin" or
				// switches to phase 1; any other type uses "Cash" or phase 0. The phase branches
				// return at once.
				if (paymentType == 0)
					if (externalBilling) {
						openStore();
						purchaseCurrency = "Coin";
					} else {
						setPhase(1);
						return;
					}
				else if (externalBilling) {
					openStore();
					purchaseCurrency = "Cash";
				} else {
					setPhase(0);
					return;
				}
				break;

			case 3:
				queueSound(7, false);
				releaseKey(activeKey);
				advanceQueue();
				// On cancel the slots are redrawn unless screen 40 or 39 is open.
				if (!screenOpen[40] && !screenOpen[39])
					redrawSlots();
				break;
			}
		}
		if (i == 1) {
			setSpecial(59, 31, true);
			if (screenOpen[39])
				setEnabled(59, 2, true);
			else if (screenOpen[40]) {
				setEnabled(71, 0, true);
				setSpecial(71, 17, true);
			} else if (screenOpen[24])
				setEnabled(30, 7, true);
			else if (screenOpen[18])
				setEnabled(41, 11, true);
			releaseKey(activeKey);
			if (screenOpen[39] && !screenOpen[6]) {
				// Puts back the difficulty that handleAction saved when it opened screen 0.
				difficulty = savedDifficulty;
				setLocked(59, difficultyItems[difficulty], true);
			}
		}
	}

	/**
	 * Fires event 48 only when cell (10,3) is enabled and the last command was 11 or 5, then
	 * clears input so it cannot fire twice.
	 */
	private static void tryAutoSelect() {
		boolean flag = isEnabled(10, 3);
		if (flag && (lastCommand == 11 || lastCommand == 5)) {
			applyEvent(48, -1, -1, -1);
			lastCommand = -1;
			GameCanvas.resetInput();
		}
	}

	private static void handleAction(int i) {
		// topScreen becomes the lowest open screen id other than 38; if none is open it keeps its
		// old value.
		for (int j = 0; j < screenCount; j++) {
			if (!screenOpen[j])
				continue;
			if (j == 38)
				continue;
			topScreen = j;
			break;
		}

		redrawSlots();
		// The action works on the first child of the node at currentPage and currentRow.
		TreeNode treenode1 = findChild(currentPage, currentRow, 0).children[0];
		switch (i) {
		case 0: // '\0'
			savedDifficulty = difficulty;
			openScreen(0);
			break;

		case 4: // '\004'
			// A values[4] of zero or less is the free path. Otherwise sound 19 plays and the
			// action ends in a dialog built from strings 290 and 291.
			if (treenode1.values[4] <= 0) {
				queueSound(13, false);
			} else {
				queueSound(19, false);
			}
			switch (actionMode) {
			default:
				break;

			// actionMode 0 enters the level screen with nextState 12 and aims the target at (160,
			// 194). actionMode 1 goes to the main menu with nextState 0. Both set bits 1 and 128
			// in values[9].
			case 0: // '\0'
				if (treenode1.values[4] <= 0) {
					nextState = 12;
					rewardType = 0;
					grantReward(1, 16);
					treenode1.values[9] |= 1;
					treenode1.values[9] |= 128;
					enterLevelScreen();
					applyKeyState(24, false, false, 0);
					applyKeyState(25, true, false, 0);
					lastCommand = -1;
					targetX = 160;
					targetY = 194;
				} else {
					showDialog(0, getString(290), -1, getString(291));
				}
				break;

			case 1: // '\001'
				if (treenode1.values[4] <= 0) {
					nextState = 0;
					rewardType = 0;
					grantReward(1, 16);
					treenode1.values[9] |= 1;
					treenode1.values[9] |= 128;
					applyKeyState(24, false, false, 0);
					enterMainMenu();
				} else {
					showDialog(0, getString(290), -1, getString(291));
				}
				break;
			}
			break;

		case 5: // '\005'
			Sound.stop();
			queueSound(20, false);
			switch (actionMode) {
			case 0: // '\0'
				// The paid variants run only when hasResource confirms enough of resource 1. Case
				// 5 spends itemPrices[9][0] and grants reward 32 with nextState 13; case 6 spends
				// itemPrices[10][0] and grants reward 64 with nextState 14.
				if (hasResource(1, itemPrices[9][0], true)) {
					nextState = 13;
					rewardType = 1;
					spendResource(1, itemPrices[9][0], false);
					treenode1.values[9] |= 1;
					treenode1.values[9] |= 128;
					grantReward(1, 32);
					enterLevelScreen();
					applyKeyState(24, false, false, 0);
					applyKeyState(25, true, false, 0);
					lastCommand = -1;
					targetX = 160;
					targetY = 194;
				}
				break;

			case 1: // '\001'
				if (hasResource(1, itemPrices[9][0], true)) {
					nextState = 0;
					rewardType = 1;
					spendResource(1, itemPrices[9][0], false);
					treenode1.values[9] |= 1;
					treenode1.values[9] |= 128;
					applyKeyState(24, false, false, 0);
					enterMainMenu();
				}
				break;
			}
			break;

		case 6: // '\006'
			Sound.stop();
			queueSound(20, false);
			switch (actionMode) {
			case 0: // '\0'
				if (hasResource(1, itemPrices[10][0], true)) {
					nextState = 14;
					rewardType = 2;
					spendResource(1, itemPrices[10][0], false);
					treenode1.values[9] |= 1;
					treenode1.values[9] |= 128;
					grantReward(1, 64);
					applyKeyState(24, false, false, 0);
					applyKeyState(25, true, false, 0);
					enterLevelScreen();
					lastCommand = -1;
					targetX = 160;
					targetY = 194;
				}
				break;

			case 1: // '\001'
				if (hasResource(1, itemPrices[10][0], true)) {
					nextState = 0;
					rewardType = 2;
					spendResource(1, itemPrices[10][0], false);
					treenode1.values[9] |= 1;
					treenode1.values[9] |= 128;
					applyKeyState(24, false, false, 0);
					enterMainMenu();
				}
				break;
			}
			break;

		case 7: // '\007'
			// Case 7 loads pressCounter with 30, dequeues, and closes screen 24.
			pressCounter = 30;
			dequeueA();
			queueSound(7, false);
			applyKeyState(24, false, false, 0);
			break;
		}
	}

	/**
	 * Spawns the effect 80 units left of the canvas position, using sizes from layout 33, then
	 * sets layer 3 and animation (2, 3).
	 */
	private static void enterLevelScreen() {
		short word0 = layoutData[33][0][2];
		short word1 = layoutData[33][0][3];
		short word2 = layoutData[33][1][2];
		Effects.spawn(effects.canvasX - 80, effects.canvasY, word0, word2, word1);
		effects.setLayer(3);
		effects.setAnim(2, 3);
	}

	/**
	 * Saves the view rectangle, offsets and layer, and widens the view to 1800. It places the
	 * canvas at x 800, so the camera goes to x 720.
	 */
	private static void enterMainMenu() {
		// keep the current view so it can be restored later
		for (int i = 0; i < savedViewRect.length; i++)
			savedViewRect[i] = viewRect[i];

		savedViewX = viewX;
		savedViewY = viewY;
		savedViewLayer = viewLayer;
		setViewBounds(1800, screenHeight);
		effects.canvasX = 800;
		Effects.setCamera(effects.canvasX - 80, effects.canvasY);
		Effects.setMode(rewardType, 0);
		centerCamera(effects.canvasX, effects.canvasY);

		effects.setLayer(3);
		effects.setAnim(2, 3);
	}

	private static void handleNavEvent(int i, int j) {
		if (i == 0) {
			// Phase 0 begins busy, lock and depth scopes that phase 1 ends in reverse, so the two
			// phases must stay paired.
			beginBusy();
			beginLock();
			pushDepth();
			clearTransitions();
			dirtyCount = 0;
			comboCount = 0;
			if (isActive()) {
				chainPending = false;
				setLocked(71, 6, true);
				setEnabled(71, 0, true);
				setSpecial(71, 17, true);
			} else {
				setEnabled(71, 0, false);
				setSpecial(71, 17, false);
				// When isActive() is false, later page opens stay silent unless buyState is 1.
				if (buyState != 1)
					chainPending = true;
				else
					chainPending = false;
			}
			// Opens the page stored in endRow, then resets it so the next open starts at page 0.
			openPage(endRow);
			endRow = 0;
		}
		// Phase 1 clears dragX and dragY to -1 and requests redraw slot 0.
		if (i == 1) {
			endBusy();
			endLock();
			cursorPos = 0;
			popDepth();
			if (playMode == 0)
				resetCursor();
			redrawFlags[0] = true;
			dragX = -1;
			dragY = -1;
		}
		if (i == 2 && overlayShown) {
			setEnabled(71, 0, false);
			overlayShown = false;
		}
		if (i == 4 && overlayShown) {
			overlayShown = false;
		}
		if (i == 5) {
			// Code 0 closes navigation. The even codes 6 to 14 open pages 0 to 4, where the page
			// is (j - 6) / 2; for example 10 opens page 2.
			switch (j) {
			case 0:
				queueSound(7, false);
				resetNavigation();
				releaseSprites();
				break;
			case 6:
				if (!chainPending)
					queueSound(-1, false);
				openPage(0);
				break;

			case 8:
				if (!chainPending)
					queueSound(-1, false);
				openPage(1);
				break;

			case 10:
				if (!chainPending)
					queueSound(-1, false);
				openPage(2);
				break;

			case 12:
				if (!chainPending)
					queueSound(-1, false);
				openPage(3);
				break;

			case 14:
				if (!chainPending)
					queueSound(-1, false);
				openPage(4);
				break;

			}
		}
	}

	private static void resetNavigation() {
		// Releases the key for screen 71 and then resets focus.
		releaseKey(71);
		resetFocus();
	}
}
