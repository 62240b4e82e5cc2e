/**
 * Keeps the static state of one game screen and runs three linked jobs: it syncs each slot's shown
 * state with `flags`, it runs a small command queue, and it lays out and draws a list widget built
 * from a unit's step entries in `tileData`. A command goes in through `enqueueCommand`. The front
 * entry is dispatched at once, `pumpQueue` and `advanceQueue` move the queue along, and
 * `executeCommand` acts on the front entry by its value column. For a list, `prepareUnitMove` must
 * run before `drawBoard`, because it fills `counters`, the origin fields and `animator`, and it
 * sets `activeUnitId`, which `findStepIndex` reads. `resetQueue` must run before anything is
 * queued, since the queue arrays are only allocated there.
 */
public final class GameScreen extends GameCanvas {

	static final int screenWidth = ScreenSize.width;
	private static int screenHeight = ScreenSize.height;

	/**
	 * Half the screen size by shift; a width of 240 gives 120.
	 */
	private static int halfWidth = screenWidth >> 1;
	private static int halfHeight = screenHeight >> 1;

	private static boolean paused = false;

	private static boolean isBusy = false;

	private static String statusText;
	private static String message;

	private static boolean autoPlay = false;

	private static boolean resumeRequested = false;

	private int frameCounter = 0;

	private static boolean dialogOpen = false;

	private static boolean exitPending;

	private static boolean gameStarted;

	private static boolean debugOn;
	private static boolean dirty5 = false;

	private static String pendingText = null;

	private static int countThreshold = 50;

	private static int selectedSlot = -1;
	/**
	 * 700 scaled by 256, which is 179200.
	 */
	private static int defaultDelay = 700 << 8;

	private static int cursorCol = -1;

	private static long lastSaveTime = 0L;

	private static short[][] valueTable;

	private static int[] actionCodes;
	/**
	 * Current per-slot state; `refreshCellStates` compares it with `visibleFlags` to find slots
	 * that changed.
	 */
	static boolean[] flags = null;
	/**
	 * Value of `flags` as of the last `refreshCellStates` pass, copied at the end of each slot's
	 * step.
	 */
	private static boolean[] visibleFlags = null;
	/**
	 * Marks slots that have been sent event 9 without a matching event 10 yet, so each press event
	 * goes out only once.
	 */
	private static boolean[] pressedFlags = null;

	private static int[][] actionArgs = null;

	/**
	 * Per-slot bit flags: bit 4 caps which slots may play effects, bit 0x10 makes the effect play
	 * once, and bit 0x20 records that it has played.
	 */
	private static int[] actionFlags = null;
	/**
	 * Pending units per slot; each one is drained as an event 1 when the slot's flag goes from set
	 * to clear.
	 */
	private static int[] cellCounters = null;
	/**
	 * Each row holds type in column 0, a constant 1 in column 1, value in column 2, a 0/1 kind
	 * flag in column 3, -1 in column 4 and the key slot chosen by `dispatchCommand` in column 5.
	 */
	private static int[][] commandQueue;
	private static String[] commandTexts;
	private static String[] commandArgs;
	private static String currentLabel = null;
	/**
	 * Despite its name, this is the number of commands now queued, from 0 to 4.
	 */
	private static int actionDelay;
	/**
	 * Ticks spent on the front command while its key slot's flag is set, kept to 16 bits.
	 */
	private static int currentScore;

	private static boolean busyFlag;
	/**
	 * A full-screen rectangle as x, y, width, height.
	 */
	private static int[] counterBase = { 0, 0, ScreenSize.width, ScreenSize.height };

	private static Cursor animator = new Cursor();

	static int alignMode = 0;

	/**
	 * Ten placeholder arguments for `substitutePlaceholders`; `drawBoard` fills only slot 0.
	 */
	private static String[] formatArgs = { "", "", "", "", "", "", "", "", "", "" };

	public static int activeUnitId = -1;
	private static boolean[] buttonStates;

	/**
	 * The list area as x, y, width, height, filled by `prepareUnitMove` and used as the clip in
	 * `drawBoard`.
	 */
	public static int[] counters = new int[4];

	/**
	 * Indexed as unit, entry, field; entry 0 is the header that `prepareUnitMove` reads for
	 * position, size, spacing and paging.
	 */
	static short[][][] tileData;

	private static int pendingBonus = 0;
	private static int clearSelection = 0;

	private static int hoverIndex2 = 0;
	public static int firstStepIndex = 0;
	private static short[][] cellFlags;

	private static int selectedSlot2 = -1;
	private static int hoverCount = 0;

	private static boolean hasInput = false;

	private static int focusRow = -1;
	private static int focusCol = -1;
	private static int altIndex = -1;
	private static int itemIndex = -1;
	private static int hoverIndex3 = -1;
	private static int activeSlot = -1;
	private static int activeId = -1;
	private static int focusedCell = -1;
	private static int detailRow = -1;
	private static int pendingAction2 = -1;

	private static String[][] labelTable;

	public static int[] clipRect;
	private static int[] savedViewport;

	private static boolean[] availableFlags;
	/**
	 * These per-entry arrays have 20 places, and loops run up to `hoverCount`, so `hoverCount`
	 * above 20 would index past their end.
	 */
	private static boolean[] entryDone = new boolean[20];
	private static boolean[] entryActive = new boolean[20];
	private static int[] counters2 = new int[20];
	private static int[] entryParams = new int[20];

	private static int frameLimit = 1000;

	private static int[] activeSlots2 = new int[3];
	private static int[] cardValues = new int[3];
	private static int animFrame = 0;
	private static int focusIndex2 = -1;

	private static int[][][] cardRules;
	private static int[] cellIndex = new int[3];

	private static boolean[] dirtyFlags = new boolean[20];

	private static int[][][][] cellLayers;

	private static int animFrame2 = 0;
	private static int targetIndex;

	private static boolean cancelPending = false;

	private static boolean isEditing = false;

	static int drawMode;

	private static boolean chainPending = false;
	private static int currentCmdType;
	private static int activeIndex4;
	static int playerRow;

	private static int cursorPos;
	private static boolean restartFlag;
	private static int[][] costTable2;

	private static short[][] inventorySlots;

	private static short[][] optionData;

	private static int[] buttonIds;

	static int difficulty;

	/**
	 * Two passes. The first finds `limit`, the lowest slot that was visible and carries bit 4, or
	 * the last slot if there is none. The second walks every slot from high to low: slots at or
	 * below the limit that were visible get press and effect events, and the rest get a release.
	 * For example, with slot 3 visible and bit 4 set, `limit` is 3, so slots 4 and up that are
	 * still pressed are sent event 10.
	 */
	private static void refreshCellStates() {
		int limit = slotCount - 1;
		for (int i = 0; i < slotCount; i++) {
			if (visibleFlags[i] && (actionFlags[i] & 4) != 0) {
				limit = i;
				break;
			}
		}
		for (int i = slotCount - 1; i >= 0; i--) {
			int pos = actionCodes[i];
			if (i <= limit && visibleFlags[i]) {
				// Event 9 goes out only on the first pass after a press; `pressedFlags` stops
				// repeats until event 10 resets it.
				if (false == pressedFlags[i]) {
					pressedFlags[i] = true;
					handleEvent(pos, 9, 0);
				}
				if (!isActive()) {
					// Once-only effect: bit 0x20 is set after the first play, so later passes skip
					// it while the bit stays set.
					if ((actionFlags[i] & 0x10) != 0) {
						if ((actionFlags[i] & 0x20) == 0) {
							playCellEffect(i);
							actionFlags[i] |= 32;
						}
					} else {
						playCellEffect(i);
					}
					// Only on the inactive path does slot 4 also trigger slot 48's effect, and
					// only if 48 lies within the limit and was visible.
					if (i == 4 && 48 <= limit && visibleFlags[48]) {
						playCellEffect(48);
					}
				} else if ((actionFlags[i] & 0x10) != 0) {
					if ((actionFlags[i] & 0x20) == 0) {
						playCellEffect(i);
						actionFlags[i] |= 32;
					}
				} else {
					playCellEffect(i);
				}
			} else if (pressedFlags[i]) {
				pressedFlags[i] = false;
				handleEvent(pos, 10, 0);
			}
			// The slot was visible last pass but its flag is now clear, so each pending counter
			// unit is drained as an event 1 before applyEvent 32.
			if (visibleFlags[i] && !flags[i]) {
				while (cellCounters[i] > 0) {
					cellCounters[i]--;
					handleEvent(pos, 1, 0);
				}
				applyEvent(32, pos, -1, -1);
			}
			// Copying after the checks above lets the next pass see this pass's state as the
			// previous one.
			visibleFlags[i] = flags[i];
		}
	}

	/**
	 * Wraps an optional offset draw between events 3 and 4. While `restartFlag` is set, code 3 is
	 * skipped, and so is code 49 when `flags[1]` is set.
	 */
	private static void playCellEffect(int slot) {
		int info = actionCodes[slot];
		if (restartFlag) {
			if (info == 3) {
				return;
			}
			if (info == 49 && flags[1]) {
				return;
			}
		}
		handleEvent(info, 3, 0);
		if (chainPending) {
			drawLayerWithOffset(info, actionArgs[slot][0], actionArgs[slot][1]);
		}
		handleEvent(info, 4, 0);
	}

	/**
	 * A value of -1 skips the applyEvent call but is still passed on to event 5.
	 */
	private static void queueAction(int target, int value) {
		if (value != -1) {
			applyEvent(2, target, value, -1);
		}
		handleEvent(target, 5, value);
	}

	/**
	 * Allocates five rows, one more than `enqueueCommand` will fill, so the shift in
	 * `advanceQueue` can read row i+1 up to row 4. It empties the queue by count only; old row
	 * contents stay.
	 */
	private static void resetQueue() {
		if (commandQueue == null) {
			commandQueue = new int[5][6];
		}
		if (commandTexts == null) {
			commandTexts = new String[5];
		}
		if (commandArgs == null) {
			commandArgs = new String[5];
		}
		currentLabel = null;
		actionDelay = 0;
		currentScore = 0;
	}

	/**
	 * Drops front commands whose key slot flag is clear, since each `advanceQueue` dispatches the
	 * next one. It stops at the first command whose slot flag is set and adds `tickDelta` to the
	 * score; 65530 plus 10 wraps to 4 through the 0xffff mask.
	 */
	private static void pumpQueue() {
		while (actionDelay > 0) {
			int kind = commandQueue[0][5];
			if (false != flags[kind]) {
				currentScore = (currentScore += GameCanvas.tickDelta) & 0xffff;
				break;
			}
			advanceQueue();
		}
	}

	/**
	 * Called whenever a command reaches the front. It resets the score and the list's done and
	 * dirty marks, then maps the command type to a key slot. That slot is stored in column 5,
	 * where `pumpQueue` and the default case of `executeCommand` read it. Types not listed leave
	 * column 5 as it was.
	 */
	private static void dispatchCommand() {
		int cmd = commandQueue[0][0];
		int arg = commandQueue[0][1];
		int arg2 = commandQueue[0][2];
		currentScore = 0;
		int j = 0;
		while (j < hoverCount) {
			entryDone[j] = false;
			dirtyFlags[j] = false;
			j++;
		}
		switch (cmd) {
		case 5:
			commandQueue[0][5] = 1;
			applyKeyState(1, true, true, 0);
			setEnabled(7, 4, true);
			return;
		case 20:
			commandQueue[0][5] = 11;
			applyKeyState(11, true, true, 0);
			return;
		case 18:
			commandQueue[0][5] = 9;
			applyKeyState(9, true, true, 0);
			return;
		case 19:
			commandQueue[0][5] = 10;
			applyKeyState(10, true, true, 0);
			return;
		case 1:
			commandQueue[0][5] = 3;
			applyKeyState(3, true, true, 0);
			// `enqueueCommand` always stores 1 in column 1, so from that path both calls pass
			// true.
			setEnabled(9, 2, arg != 0);
			setEnabled(9, 3, arg != 0);
			if (arg2 == 28) {
				// Value 28 disables 78/4 here, and `executeCommand` case 28 turns it back on.
				setEnabled(78, 4, false);
				return;
			}
			break;
		case 0:
			for (j = 0; j < slotCount; j++) {
				// Picks the lowest set slot other than 38; if none is found, `activeIndex4` keeps
				// its earlier value.
				if (flags[j] && j != 38) {
					activeIndex4 = j;
					break;
				}
			}
			// The bounds checks keep `buttonIds` and the unit's entry list from being indexed out
			// of range.
			if (drawMode != 2 && targetIndex < buttonIds.length && buttonIds[targetIndex] < tileData[actionCodes[activeIndex4]].length) {
				setLocked(actionCodes[activeIndex4], buttonIds[targetIndex], false);
			}
			commandQueue[0][5] = 1;
			applyKeyState(1, true, true, 0);
			if (arg2 == 26) {
				applyKeyState(47, false, false, 0);
			}
			setEnabled(7, 4, true);
			return;
		case 21:
			commandQueue[0][5] = 36;
			applyKeyState(36, true, false, 0);
			return;
		case 17:
			commandQueue[0][5] = 5;
			applyKeyState(5, true, true, 0);
			return;
		case 25:
			commandQueue[0][5] = 17;
			applyKeyState(17, true, false, 0);
			return;
		case 22:
			commandQueue[0][5] = 20;
			applyKeyState(20, true, false, 0);
			return;
		case 24:
			commandQueue[0][5] = 21;
			applyKeyState(21, true, false, 0);
			return;
		case 23:
			commandQueue[0][5] = 19;
			applyKeyState(19, true, false, 0);
			return;
		case 26:
			commandQueue[0][5] = 22;
			applyKeyState(22, true, false, 0);
			return;
		}
	}

	private static void enqueueTyped(int type, String text, int value) {
		enqueueCommand(type, text, value, "");
	}

	private static void enqueueTextValue(String text, int value, String extra) {
		enqueueCommand(1, text, value, extra);
	}

	private static void enqueueText(String text, int value) {
		enqueueCommand(1, text, value, "");
	}

	/**
	 * Accepts a command only while fewer than 4 are queued; a fifth is dropped without notice. The
	 * first command also calls `beginLock` and is dispatched at once, while later ones wait for
	 * `advanceQueue`. For example, with an empty queue, type 20 goes to row 0, the count becomes
	 * 1, and dispatch stores 11 in column 5.
	 */
	private static void enqueueCommand(int type, String text, int value, String extra) {
		if (actionDelay < 4) {
			if (actionDelay <= 0) {
				beginLock();
			}
			commandQueue[actionDelay][0] = type;
			commandQueue[actionDelay][1] = 1;
			commandQueue[actionDelay][2] = value;
			commandQueue[actionDelay][4] = -1;
			int kind = type;
			// Types 5, 11, 9 and 12 get a 1 in column 3; all others get 0.
			if ((type != 5 && kind != 5 && kind != 11 && kind != 9 && kind != 12 ? 0 : 1) != 0) {
				commandQueue[actionDelay][3] = 1;
			} else {
				commandQueue[actionDelay][3] = 0;
			}
			commandTexts[actionDelay] = text;
			commandArgs[actionDelay] = extra;
			actionDelay++;
			// `currentLabel` always shows the front command's text, not the one just added.
			currentLabel = commandTexts[0];
			if (actionDelay == 1) {
				dispatchCommand();
			}
		}
	}

	/**
	 * Removes the front command by moving rows 1 to 4 down one place. Row 4 is copied, not
	 * cleared. It then unlocks when the queue is empty, or dispatches the new front. Event 4 fires
	 * whenever the queue ends up empty, even if it was empty on entry. For example, with 2 queued,
	 * the second moves to the front, the count drops to 1 and it is dispatched.
	 */
	private static boolean advanceQueue() {
		if (actionDelay > 0) {
			// shift every queued entry one place towards the front
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 6; j++) {
					commandQueue[i][j] = commandQueue[i + 1][j];
				}
				commandTexts[i] = commandTexts[i + 1];
				commandArgs[i] = commandArgs[i + 1];
			}
			actionDelay--;
			currentLabel = commandTexts[0];
			if (actionDelay <= 0) {
				endLock();
			} else {
				dispatchCommand();
			}
		}
		if (false == hasQueuedCommand()) {
			applyEvent(4, -1, -1, -1);
		}
		if (actionDelay > 0) {
			return true;
		}
		return false;
	}

	private static boolean hasQueuedCommand() {
		if (actionDelay > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Acts on the front command according to its value column. Most cases act only when `flag` is
	 * true. Case 26 always acts, case 28 always re-enables 78/4, and case 35 locks 38/12 when
	 * `flag` is false. Unknown values send event 8 to the front command's key slot, passing 0 for
	 * true and 1 for false.
	 */
	private static void executeCommand(boolean flag) {
		switch (commandQueue[0][2]) {
		case 40:
			if (flag) {
				commitMove();
				return;
			}
			break;
		case 30:
			if (flag) {
				unlockSlot(4, currentCellValue());
				return;
			}
			break;
		case 31:
			if (flag) {
				unlockSlot(3, currentCost5());
				return;
			}
			break;
		case 32:
			if (flag) {
				unlockSlot(2, currentFlag5());
				return;
			}
			break;
		case 33:
			if (flag) {
				unlockSlot(1, currentRow4Value());
				return;
			}
			break;
		case 29:
			if (flag) {
				GameCanvas.pendingState = -1;
				return;
			}
			break;
		case 28:
			setEnabled(78, 4, true);
			if (flag) {
				releaseKey(78);
				GameCanvas.closeSubScreen();
				if (flags[39]) {
					setLocked(59, 18, true);
					setLocked(59, 21, false);
					setLocked(59, 24, false);
				}
				setModeFlagsB();
				return;
			}
			break;
		case 27:
			if (flag) {
				releaseKey(17);
				GameCanvas.closeSubScreen();
				if (flags[39]) {
					setLocked(59, 18, true);
					setLocked(59, 21, false);
					setLocked(59, 24, false);
				}
				setModeFlagsB();
				return;
			}
			break;
		case 26:
			popDepth();
			releaseKey(19);
			setModeFlagsB();
			return;
		case 25:
			if (flag) {
				releaseKey(19);
				setModeFlagsB();
				return;
			}
			break;
		case 24:
			if (flag) {
				autoSave();
				return;
			}
			break;
		case 22:
			if (flag) {
				GameCanvas.onResumeConfirmed();
				resumeRequested = true;
				return;
			}
			break;
		case 21:
			if (flag) {
				setPendingIndex(0);
				return;
			}
			break;
		case 38:
			if (flag) {
				enterSelectionB();
				return;
			}
			break;
		case 39:
			if (flag) {
				enterSelectionA();
				return;
			}
			break;
		case 37:
			if (flag) {
				prepareStage();
				return;
			}
			break;
		case 36:
			if (flag) {
				clearPendingMove();
				applyKeyState(32, false, false, 0);
				return;
			}
			break;
		case 34:
			if (flag) {
				applyKeyState(37, false, false, 0);
				applyKeyState(39, true, false, 0);
				applyKeyState(47, true, false, 0);
				setActive(59, 36, false);
				initMenuItems(0);
				return;
			}
			break;
		case 35:
			if (flag) {
				applyKeyState(32, false, false, 0);
				applyKeyState(31, true, false, 0);
				applyKeyState(47, false, false, 0);
				return;
			}
			setLocked(38, 12, true);
			return;
		default:
			handleEvent(actionCodes[commandQueue[0][5]], 8, flag ? 0 : 1);
			break;
		}
	}

	/**
	 * Stores the row and column indices that `drawBoard` writes into, then sets up the list only
	 * for object type 8. The parameters share names with fields, so the `GameScreen.` prefix is
	 * needed to assign the fields.
	 */
	private static void prepareUnitMove(int unitId, int focusRow, int focusCol, int item, int hover, int slot, int id, int altPos, int cell, int detail,
			int pending) {
		GameScreen.focusRow = focusRow;
		GameScreen.focusCol = focusCol;
		altIndex = altPos;
		itemIndex = item;
		hoverIndex3 = hover;
		activeSlot = slot;
		activeId = id;
		focusedCell = cell;
		detailRow = detail;
		pendingAction2 = pending;
		int objectType = getObjectType(unitId, 0);
		animator.paged = false;
		switch (objectType) {
		case 8:
			resetSelection();
			// This must come before the `findStepIndex` calls below, since they search
			// `activeUnitId`.
			activeUnitId = unitId;
			// The list rectangle comes from the header entry: x is field 2 plus field 5, y is
			// field 3 plus field 6, and the size is fields 7 and 8.
			counters[0] = tileData[unitId][0][2] + tileData[unitId][0][5];
			counters[1] = tileData[unitId][0][3] + tileData[unitId][0][6];
			counters[2] = tileData[unitId][0][7];
			counters[3] = tileData[unitId][0][8];
			firstStepIndex = -1;
			for (int i = 1; i < tileData[unitId].length; i++) {
				if (getObjectType(unitId, i) == 6) {
					firstStepIndex = i;
					break;
				}
			}
			int stepCount = 0;
			for (int k = firstStepIndex; k < tileData[unitId].length; k++) {
				if (getObjectType(unitId, k) == 6) {
					stepCount++;
				}
			}
			collectBoundsAt(clipRect, activeUnitId, firstStepIndex);
			int[] rect;
			// Bounds are inclusive, hence the +1; rows 10 to 29 give a height of 20.
			int height = (rect = clipRect)[3] - rect[1] + 1;
			short spacing = tileData[unitId][0][9];
			int stepValue = 1;
			if (stepCount > 1) {
				int lastIdx = findStepIndex(stepCount - 1);
				short prevX = tileData[unitId][lastIdx][2];
				int zeroIdx = findStepIndex(0);
				// The average x gap between the first and last steps, using integer division;
				// steps at x 10 and 70 with 3 steps give 30.
				stepValue = (prevX - tileData[unitId][zeroIdx][2]) / (stepCount - 1);
			}
			int spaceBetween = height + spacing;
			animator.reset();
			animator.setCount(stepCount);
			animator.setItemHeight(height);
			animator.setColumnStep(stepValue);
			animator.setRowStep(spaceBetween);
			int x = rect[0];
			int firstIdx = findStepIndex(0);
			// The origin is the bounds corner plus the first step's position; `drawBoard` adds the
			// animator offsets to it.
			pendingBonus = x + tileData[unitId][firstIdx][2];
			int y = rect[1];
			int zeroIdx2 = findStepIndex(0);
			clearSelection = y + tileData[unitId][zeroIdx2][3];
			animator.setPaged(0 != tileData[unitId][0][11]);
			hoverIndex2 = 0;
			// Counts the entries after the first step, up to and including the next step, or to
			// the end if there is none; steps at entries 3 and 6 give 3.
			for (int m = firstStepIndex + 1; m < tileData[unitId].length; m++) {
				hoverIndex2++;
				if (getObjectType(unitId, m) == 6) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * Only the cursor entry can be marked done. When active, it needs `busyFlag`; when inactive,
	 * it is marked only while `animFrame2` is below 10. Input is allowed for command types 11 and
	 * 5, unless `autoPlay` and `isBusy` are both set or `flags[6]` is set.
	 */
	private static void updateHoverState() {
		hasInput = false;
		for (int i = 0; i < hoverCount; i++) {
			entryDone[i] = false;
		}
		if (isActive()) {
			if (busyFlag) {
				entryDone[cursorPos] = true;
			}
		} else if (animFrame2 < 10) {
			entryDone[cursorPos] = true;
		} else {
			entryDone[cursorPos] = false;
		}
		selectedSlot2 = cursorPos;
		if ((currentCmdType == 11 || currentCmdType == 5) && (!autoPlay || !isBusy) && !flags[6]) {
			hasInput = true;
		}
	}

	/**
	 * Saves the current clip, clips to the list rectangle, and draws each entry by writing its
	 * values into one shared row template that is then drawn at the entry's position. Because the
	 * template is shared, every field an entry may change has to be set again on each pass.
	 */
	private static void drawBoard(boolean redraw) {
		int x = counters[0];
		int y = counters[1];
		int w = counters[2];
		int h = counters[3];
		int w2 = w;
		int y2 = y;
		int x2 = x;
		// keep the current clip so it can be restored after drawing the list area
		savedViewport[0] = GameCanvas.getClipX(GameCanvas.graphics);
		savedViewport[1] = GameCanvas.getClipY(GameCanvas.graphics);
		savedViewport[2] = GameCanvas.getClipWidth(GameCanvas.graphics);
		savedViewport[3] = GameCanvas.getClipHeight(GameCanvas.graphics);
		GameCanvas.setClip(GameCanvas.graphics, x2, y2, w2, h);
		for (int idx = 0; idx < hoverCount; idx++) {
			int px = pendingBonus + animator.getX(idx);
			int py = clearSelection + animator.getY(idx);
			if (animator.paged) {
				// only the page that holds the cursor is drawn, placed on the step positions
				int rowStart = (cursorPos / animator.pageSize) * animator.pageSize;
				int sub = idx % animator.pageSize;
				if (idx < rowStart || idx >= rowStart + animator.pageSize) {
					continue;
				}
				int unit = activeUnitId;
				int firstIdx = findStepIndex(sub);
				px = tileData[unit][firstIdx][2];
				int unit2 = activeUnitId;
				int zeroIdx = findStepIndex(sub);
				py = tileData[unit2][zeroIdx][3];
			}
			collectBounds(clipRect, focusRow, focusCol, px, py);
			// The right and bottom edges are inclusive, hence the -1; entries outside the list
			// area are skipped.
			if (GameCanvas.intersects(clipRect, counters[0], counters[1], counters[0] + counters[2] - 1, counters[1] + counters[3] - 1)) {
				restoreObjects(activeUnitId);
				int type = counters2[idx];
				int sub2 = entryParams[idx];
				boolean active2 = entryActive[idx];
				short tile8 = getTile(type, sub2, 8);
				short tile9 = getTile(type, sub2, 9);
				short tile10 = getTile(type, sub2, 10);
				int index = sub2;
				int flag = 0;
				switch (type) {
				case 1:
					flag = (index == 7 ? 1 : 0);
					break;
				}
				int cost;
				// Type 1 with sub 7 shows the raw field 4; every other entry multiplies it by the
				// layer size.
				if (flag != 0) {
					cost = getTile(type, sub2, 4);
				} else {
					cost = getTile(type, sub2, 4) * getLayerSize(type);
				}
				short stock = getTile(type, sub2, 5);
				String label = getString(getTile(type, sub2, 0));
				boolean done = entryDone[idx];
				setLocked(focusRow, focusCol, done);
				setHidden(focusRow, focusCol, active2);
				boolean dirty = dirtyFlags[idx];
				if (pendingAction2 != -1) {
					if (dirty) {
						setFrame(focusRow, pendingAction2, 2);
					} else {
						setFrame(focusRow, pendingAction2, 0);
					}
				}
				setField(focusRow, itemIndex, 5, tile8);
				setField(focusRow, itemIndex, 6, tile9);
				setField(focusRow, itemIndex, 8, tile10);
				int row = focusRow;
				int item = itemIndex;
				// Bit 0x10 of the template cell is set for inactive entries and cleared for active
				// ones.
				int invert = (!active2 ? 1 : 0);
				if (invert != 0) {
					cellFlags[row][item] |= 16;
				} else {
					cellFlags[row][item] &= ~0x10;
				}
				setLabel(focusRow, activeSlot, label);
				if (activeUnitId == 36 || activeUnitId == 44 || activeUnitId == 44 || activeUnitId == 52 || activeUnitId == 44) {
					short tile11 = getTile(type, sub2, 11);
					short tile12 = getTile(type, sub2, 12);
					short tile13 = getTile(type, sub2, 13);
					setField(focusRow, altIndex, 5, tile11);
					if (focusRow != 37) {
						setField(focusRow, altIndex, 6, tile12);
					}
					setField(focusRow, altIndex, 8, tile13);
					setEnabled(focusRow, focusCol, true);
					boolean pending = hasPending(type, sub2);
					boolean avail = isAvailable(type, sub2);
					if (!pending && avail && (focusRow == 37 || focusRow == 53)) {
						setField(focusRow, focusCol, 6, 125);
						if (busyFlag) {
							setField(focusRow, focusCol, 8, 125);
						}
					} else {
						setField(focusRow, focusCol, 6, 17);
						if (busyFlag) {
							setField(focusRow, focusCol, 8, 17);
						}
					}
					if (!pending && !avail) {
						setField(focusRow, detailRow, 10, 0);
					} else {
						setField(focusRow, detailRow, 10, 1);
					}
					int row2 = focusRow;
					int cell = focusedCell;
					StringBuffer buffer = new StringBuffer().append("");
					int i;
					int labelIdx = sub2;
					int labelType = type;
					i = labelIdx;
					int u = labelType;
					setLabel(row2, cell,
							buffer.append(inventorySlots[u][labelIdx] >= 1000 ? inventorySlots[u][i] - 1000 : (int) inventorySlots[u][i]).toString());
					resetField(focusRow, focusCol, 9);
					resetField(focusRow, focusCol, 7);
					if (!hasPending(type, sub2)) {
						if (!isUnlocked(type, sub2)) {
							setHidden(focusRow, focusCol, true);
							setField(focusRow, activeId, 8, 7);
							setField(focusRow, itemIndex, 10, 1);
							setField(focusRow, activeId, 18, 1);
							if (type != 1 && type != 0 || !isAvailable(type, sub2)) {
								resetField(focusRow, focusCol, 9);
								setField(focusRow, hoverIndex3, 10, 1);
								setLabel(focusRow, activeId, GameCanvas.formatNumber(cost, alignMode, "\u00a0"));
								if (stock == 0) {
									setField(focusRow, hoverIndex3, 5, 4);
									setField(focusRow, hoverIndex3, 6, 0);
								} else {
									setField(focusRow, hoverIndex3, 5, 4);
									setField(focusRow, hoverIndex3, 6, 2);
								}
							} else {
								setField(focusRow, hoverIndex3, 10, 0);
								setEnabled(focusRow, focusCol, false);
								setField(focusRow, activeId, 18, 0);
								setField(focusRow, focusCol, 7, 18);
								setField(focusRow, focusCol, 9, 18);
								if (type == 1 && isSpecialItem(sub2)) {
									setField(focusRow, hoverIndex3, 10, 1);
									setField(focusRow, hoverIndex3, 5, 4);
									setField(focusRow, hoverIndex3, 6, 48);
								}
							}
							if (type == 1 && isSpecialItem(sub2) && !isAvailable(type, sub2)) {
								setHidden(focusRow, focusCol, true);
								setField(focusRow, hoverIndex3, 10, 1);
								setField(focusRow, hoverIndex3, 5, 4);
								setField(focusRow, hoverIndex3, 6, 48);
								setField(focusRow, activeId, 18, 0);
							}
						} else {
							setField(focusRow, hoverIndex3, 10, 1);
							setHidden(focusRow, focusCol, false);
							setField(focusRow, hoverIndex3, 5, 4);
							setField(focusRow, hoverIndex3, 6, 43);
							setField(focusRow, activeId, 8, 9);
							setLabel(focusRow, activeId,
									new StringBuffer().append(getString(22)).append(" ").append(findLevelIndex(getTile(type, sub2, 7)) + 1)
											.toString());
							setField(focusRow, activeId, 18, 1);
						}
					} else {
						setHidden(focusRow, focusCol, true);
						setField(focusRow, hoverIndex3, 5, 4);
						setField(focusRow, hoverIndex3, 6, 50);
						setField(focusRow, activeId, 8, 6);
						setField(focusRow, itemIndex, 10, 1);
						setField(focusRow, activeId, 18, 1);
						setField(focusRow, hoverIndex3, 10, 1);
						String text2 = GameCanvas.formatNumber(optionData[type][sub2], alignMode, "\u00a0");
						String text3 = getString(590);
						formatArgs[0] = text2;
						// String 590 has its % placeholders filled from `formatArgs`, with slot 0
						// holding the formatted option value.
						String text4 = substitutePlaceholders(text3, formatArgs, '%');
						setLabel(focusRow, activeId, text4);
						setField(focusRow, focusCol, 6, 150);
						setField(focusRow, focusCol, 8, 150);
					}
				}
				int savedHover = -1;
				// The cursor highlight is applied only for this draw and then undone below, so the
				// shared template does not carry it to the next entry.
				if (cursorPos == idx && altIndex != -1) {
					savedHover = getAltFrame(focusRow, altIndex);
					setFrame(focusRow, altIndex, 3);
					if (busyFlag) {
						setActive(focusRow, itemIndex + 1, true);
					}
				}
				drawLayerWithOffset(focusRow, px, py);
				if (cursorPos == idx && altIndex != -1) {
					setFrame(focusRow, altIndex, savedHover);
					setActive(focusRow, itemIndex + 1, false);
				}
			}
		}
		// Puts back the clip saved at the start, so later drawing is not limited to the list area.
		int x0 = savedViewport[0];
		int y0 = savedViewport[1];
		int w0 = savedViewport[2];
		int h0 = savedViewport[3];
		GameCanvas.setClip(GameCanvas.graphics, x0, y0, w0, h0);
	}

	/**
	 * Empties the list and resets the animator; entries are added elsewhere.
	 */
	private static void resetSelection() {
		hoverCount = 0;
		selectedSlot2 = -1;
		animator.reset();
	}

	// index of the target-th step entry (type 6) of the active unit, or -1
	private static int findStepIndex(int target) {
		// The search starts at 1 to skip the header; with steps at entries 2, 5 and 9, a target of
		// 1 returns 5.
		for (int i = 1; i < tileData[activeUnitId].length; i++) {
			if (getObjectType(activeUnitId, i) == 6) {
				if (target == 0) {
					return i;
				}
				target--;
			}
		}
		return -1;
	}

}
