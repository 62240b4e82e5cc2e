/**
 * Fills an info panel for the current owner's card and carries out the action picked from it.
 * runMenuPhase takes a phase code: phase 0 fills object group 41 from slotStats and cardTemplates
 * and takes the lock, depth and busy state; phase 1 releases them; phase 3 advances animation;
 * phase 5 passes the level to handleAction. handleAction either opens one of five pages, searches
 * for a unit and moves it, or spends a resource and ends the turn. Every field is static, so all
 * these calls share one set of cursor, selection and pending values.
 */
public final class GameScreen extends GameCanvas {
	static final int screenWidth = Screen.width;
	private static int screenHeight = Screen.height;
	
	private static boolean muted = false;
	private static int[][] grid = null;
	

	private static String statusText;

	private static int focusIndex;
	private static int selectedIndex = -1;

	private static int scrollOffset = 0;
	private static boolean autoPlay = false;

	private static boolean amountReady = false;
	private static int pendingRow = -1;
	private static String pendingText = null;
	/**
	 * Used as a key code by indexOfKeyCode in phase 0 and as the object id that updateObjects
	 * advances in phase 3.
	 */
	private static int selectedSlot = -1;

	static boolean[] flags = null;
	public static int[] counters = new int[4];

	private static int clearSelection = 0;
	private static int scrollOffset2 = 0;
	private static int activeCount;
	private static int animFrame = 0;
	private static int focusIndex2 = -1;

	private static int currentOwner;

	/**
	 * Indexed [owner][column]; column 1 picks the rank tier, columns 6 to 8 hold string ids for
	 * labels, column 9 is cleared by resetSelection, and column 10 picks the mode for action 9.
	 */
	private static int[][] slotStats;
	private static int[][][] borderTiles;
	/**
	 * Indexed [owner][row][column]; the panel reads only row 1, and action 10 writes into the
	 * owner's last row.
	 */
	private static int[][][] cardTemplates;
	private static int[][][][] cellLayers;

	private static int pendingAction = -1;
	private static boolean isEditing = false;
	private static boolean active = false;
	private static boolean dirty = false;
	private static boolean confirmed;
	private static int cursorRow = -1;
	private static int cursorCol = -1;
	private static boolean savedFlag = false;
	private static int progressStep = 0;
	private static long timeLimit2 = 10000;

	private static short[][] recordLayout;
	private static short[][] groupRefs3;
	static int[][] iconTable;
	static boolean anyFlag = false;

	private static int bonusIndex = 0;
	static int alignMode = 0;

	/**
	 * Ten reusable argument slots for substitutePlaceholders; each use overwrites only slots 0 and
	 * sometimes 1, so later slots keep earlier values.
	 */
	private static String[] formatArgs = {"", "", "", "", "", "", "", "", "", ""};
	private static int cursorCol2;
	private static int[] chunkIds;
		
	private static byte[][] commandBytes;

	/**
	 * May hold null entries; every loop over it skips them.
	 */
	public static Effects[] sprites2;
	static int playerRow;
	static int curCol;

	private static int messageId;
	private static int cursorRow2;
	private static int cursorMode;
	private static int[] buttonIds;
	static int pendingAction3;
	private static int animStep2;
	private static boolean chainPending;
	private static int activeIndex4;
	private static boolean dirtyScreen;
	private static int[] rankIds = {42, 41, 44, 43, 45};
	private static int endCol = 0;

	/**
	 * Phases 0 and 1 must pair, because 0 calls beginLock, pushDepth and beginBusy, and 1 calls
	 * the matching endLock, popDepth and endBusy; level is read only in phase 5.
	 */
	private static void runMenuPhase(int initArgs1, int level) {
		if (initArgs1 == 0) {
			setKeyVisible(indexOfKeyCode(selectedSlot), true);


			markKeyDirty(indexOfKeyCode(selectedSlot));

			beginLock();

			pushDepth();
			beginBusy();

			// updateSlots runs only when checkCondition(currentOwner, 1) holds.
			if (checkCondition(currentOwner, 1)) {
				updateSlots();
			}

			restoreObjects(41);

			setSpecial(41, 7, true);
			setSpecial(41, 8, true);

			setActive(41, 13, false);

			setSpecial(41, 16, false);


			setSpecial(41, 14, true);

			setSpecial(41, 15, true);
			setActive(41, 12, true);
			setEnabled(41, 10, true);
			setFrame(41, 5, cardTemplates[currentOwner][1][7]);
			setActive(41, 5, true);

			setActive(41, 4, true);

			// Labels 7, 19 and 20 come from the string ids in slotStats columns 7, 6 and 8; label
			// 14 shows the icon value from getRankIndex.
			setLabel(41, 7, getString(slotStats[currentOwner][7]));
			setLabel(41, 14, "" + getRankIndex(currentOwner));
			setLabel(41, 19, "" + getString(slotStats[currentOwner][6]));
			setLabel(41, 20, "" + getString(slotStats[currentOwner][8]));
			// Column 3 of the owner's row-1 template picks the wording of label 8; values other
			// than 0 to 3 leave label 8 unchanged.
			switch (cardTemplates[currentOwner][1][3]) {
				case 0:
					String str0 = getString(587);
					// Cases 0 and 1 share string 587 with two '%' slots; case 0 fills them from
					// columns 6 and 5, case 1 from columns 9 and 12, padded with non-breaking
					// spaces.
					formatArgs[0] = GameCanvas.formatNumber(cardTemplates[currentOwner][1][6], alignMode, "\u00a0");
					formatArgs[1] = GameCanvas.formatNumber(cardTemplates[currentOwner][1][5], alignMode, "\u00a0");
					str0 = substitutePlaceholders(str0, formatArgs, '%');
					setLabel(41, 8, str0);
					break;
				case 1:
					String str1 = getString(587);
					formatArgs[0] = GameCanvas.formatNumber(cardTemplates[currentOwner][1][9], alignMode, "\u00a0");
					formatArgs[1] = GameCanvas.formatNumber(cardTemplates[currentOwner][1][12], alignMode, "\u00a0");
					str1 = substitutePlaceholders(str1, formatArgs, '%');
					setLabel(41, 8, str1);
					break;
				case 2:
					String str2 = getString(310);
					String d2 = "";
					// Columns 9 to 11 are summed into one number, then the '#' slot gets column 12
					// with a word chosen by whether it equals 1, for example 3 gives "3 " plus
					// lowercased string 456, and 1 gives string 120.
					int atk2 = (cardTemplates[currentOwner][1][9] + cardTemplates[currentOwner][1][10] + cardTemplates[currentOwner][1][11]);
					formatArgs[0] = "" + GameCanvas.formatNumber(atk2, alignMode, "\u00a0");
					str2 = substitutePlaceholders(str2, formatArgs, '%');
					if (cardTemplates[currentOwner][1][12] != 1) {
						d2 = cardTemplates[currentOwner][1][12] + " " + getString(456).toLowerCase();
					} else {
						d2 = cardTemplates[currentOwner][1][12] + " " + getString(120).toLowerCase();
					}
					formatArgs[0] = d2;
					str2 = substitutePlaceholders(str2, formatArgs, '#');
					setLabel(41, 8, str2);
					break;
				case 3:
					// Two-step substitution: the raw sum, for example 4+2+1=7, goes into string
					// 590 at 'X', and that result goes into string 309 at '%'.
					int atk = (cardTemplates[currentOwner][1][9] + cardTemplates[currentOwner][1][10] + cardTemplates[currentOwner][1][11]);
					String str3 = getString(590);
					formatArgs[0] = "" + atk;
					String atkText = substitutePlaceholders(str3, formatArgs, 'X');

					str3 = getString(309);
					formatArgs[0] = atkText;
					str3 = substitutePlaceholders(str3, formatArgs, '%');
					if (cardTemplates[currentOwner][1][12] != 1) {
						// d2 is the variable declared in case 2; the switch cases share one scope
						// and it is assigned here before use.
						d2 = cardTemplates[currentOwner][1][12] + " " + getString(457).toLowerCase();
					} else {
						d2 = cardTemplates[currentOwner][1][12] + " " + getString(119).toLowerCase();
					}
					formatArgs[0] = d2;
					str3 = substitutePlaceholders(str3, formatArgs, '#');
					setLabel(41, 8, str3);
					break;
			}

			applyKeyState(48, false, false, 0);
		}
		if (initArgs1 == 1)
		{
			endLock();
			popDepth();
			endBusy();
		}

		if (initArgs1 == 3) {
			updateObjects(selectedSlot, GameCanvas.tickCount);
		}
		if (initArgs1 == 5) {
			handleAction(level);
		}
	}

	/**
	 * Clears key 18 and column 9 of the current owner's slotStats; the actions below call it
	 * before changing pages or ending the turn.
	 */
	private static void resetSelection() {
		applyKeyState(18, false, false, 0);
		slotStats[currentOwner][9] = 0;
	}

	/**
	 * Action 9 works only while flag 9 of group 41 is set and branches on slotStats column 10;
	 * action 10 ends the turn; action 11 shows the summary; any other value does only the flag
	 * scan and the redraw.
	 */
	private static void handleAction(int action) {
		// first set flag other than 38; left unchanged when there is none
		for (int k = 0; k < flagCount; k++) {
			if (flags[k]) {
				if (k == 38) {
					continue;
				}
				activeIndex4 = k;
				break;
			}
		}

		redrawSlots();

		switch (action) {
			case 9:
			{
				if (isFlagSet(41, 9)) {
					resetSelection();
					// Modes 0, 1, 3, 2 and 11 open pages 0 to 4 in that order and set cursorMode
					// to the same page number; modes 1 and 2 also release the lock and busy state,
					// while the others only pop depth.
					int mode = slotStats[currentOwner][10];
					isEditing = true;
					switch (mode) {
						case 0:
						{
							applyKeyState(40, true, false, 0);
							setActive(71, 1 + endCol, true);
							chainPending = true;
							popDepth();
							openPage(0);
							// The free slot on the opened page becomes the starting cursor row.
							int free = findFreeSlot(0);
							cursorRow2 = free;
							cursorMode = 0;
							break;
						}
						case 1:
						{
							resetSelection();

							endLock();
							applyKeyState(47, false, false, 0);
							applyKeyState(40, true, false, 0);
							openPage(1);
							redrawSlots();
							animStep2 = indexOf2(buttonIds, 8);
							setLocked(71, 8, true);
							setActive(71, 1 + endCol, true);
							chainPending = true;
							endBusy();
							popDepth();
							int free = findFreeSlot(1);
							cursorRow2 = free;
							cursorMode = 1;
							isEditing = false;
							break;
						}
						case 3:
						{
							applyKeyState(40, true, false, 0);

							openPage(2);
							redrawSlots();
							animStep2 = indexOf2(buttonIds, 10);
							setLocked(71, 10, true);
							setActive(71, 1 + endCol, true);
							chainPending = true;
							popDepth();
							int free = findFreeSlot(2);
							cursorRow2 = free;
							cursorMode = 2;
							break;
						}
						case 2: {
							resetSelection();

							endLock();
							applyKeyState(47, false, false, 0);
							applyKeyState(40, true, false, 0);

							openPage(3);
							redrawSlots();
							animStep2 = indexOf2(buttonIds, 12);
							setLocked(71, 12, true);
							setActive(71, 1 + endCol, true);
							chainPending = true;
							endBusy();
							popDepth();
							int free = findFreeSlot(3);
							cursorRow2 = free;
							cursorMode = 3;
							break;
						}
						case 4:
						{
							// Mode 4 scans the current tree for a unit to move; savedRow lets
							// playerRow be restored when the scan finds nothing.
							int savedRow = playerRow;
							TreeNode tree = currentTree();
							int[] found = {-1, -1, -1};
							search:
							for (int i = 0; i < tree.childCount; i++) {
								if (tree.children[i].values[1] == 1) {
									TreeNode group = tree.children[i].children[0];
									for (int k = 0; k < group.childCount; k++) {
										TreeNode row = group.children[k];
										for (int m = 0; m < row.childCount; m++) {
											TreeNode node = row.children[m];
											// any matching unit is remembered; one with values[4] <= 0 ends the search
											if (node.type == 5 && node.values[1] == 1
													&& sprites2[node.children[0].values[2]].stats[43] < 1) {
												found[0] = i;
												found[1] = k;
												found[2] = node.children[0].values[1];
											}
											if (node.type == 5 && node.values[1] == 1
													&& node.children[0].values[4] <= 0
													&& sprites2[node.children[0].values[2]].stats[43] < 1) {
												found[0] = i;
												found[1] = k;
												found[2] = node.children[0].values[1];
												break search;
											}
										}
									}
								}
							}
							// The current playerRow, dirty and bonusIndex are stored before
							// playerRow is replaced by the search result.
							pendingAction = playerRow;
							savedFlag = dirty;
							progressStep = bonusIndex;
							playerRow = found[0];
							curCol = found[1];
							int unitId;
							cursorRow = unitId = found[2];
							// With no match, found holds -1 throughout, so curCol and cursorRow
							// are left at -1 and only playerRow is restored.
							if (unitId == -1) {
								playerRow = savedRow;
								messageId = 1;
								break;
							}
							TreeNode target;
							// values[8] of the target unit picks the move: 1 calls moveUnit with
							// 1, 0 calls it with 0, and any other value moves nothing.
							if ((target = findChild(playerRow, curCol, 0).children[0]).values[8] == 1) {
								// Because unitId is never negative here, loadStage runs only for
								// sprites whose id matches the unit.
								for (int i = 0; i < sprites2.length; i++) {
									Effects c;
									if ((c = sprites2[i]) != null) {
										if (unitId >= 0 && c.id != unitId) {
											continue;
										}
										loadStage(c.id);
									}
								}
								moveUnit(unitId, 1);
								break;
							}
							if (target.values[8] == 0) {
								for (int i = 0; i < sprites2.length; i++) {
									Effects c;
									if ((c = sprites2[i]) != null) {
										if (unitId >= 0 && c.id != unitId) {
											continue;
										}
										loadStage(c.id);
									}
								}
								moveUnit(unitId, 0);
							}
							break;
						}
						case 11:
						{
							applyKeyState(40, true, false, 0);
							openPage(4);
							redrawSlots();
							animStep2 = indexOf2(buttonIds, 14);
							setLocked(71, 14, true);
							setActive(71, 1 + endCol, true);
							chainPending = true;
							popDepth();
							int free = findFreeSlot(4);
							cursorRow2 = free;
							cursorMode = 4;
							break;
						}
						case 6:
						{
							popDepth();
							applyKeyState(39, true, false, 0);
							break;
						}
						case 8:
						{
							dirtyScreen = true;
							popDepth();
							applyKeyState(33, true, false, 0);
							break;
						}
						case 9:
						{
							// Modes 9 and 12 use findReadyUnit with 0 or 1 and move in that same
							// direction; playerRow and curCol change only when a row index of 0 or
							// more is returned.
							int[] notReady3 = findReadyUnit(0);
							pendingAction = playerRow;
							savedFlag = dirty;
							progressStep = bonusIndex;
							if (notReady3[0] >= 0) {
								playerRow = notReady3[0];
								curCol = notReady3[1];
							}
							int unitId;
							if ((unitId = notReady3[2]) != -1) {
								cursorRow = unitId;
								for (int i = 0; i < sprites2.length; i++) {
									Effects c;
									if ((c = sprites2[i]) != null) {
										if (unitId >= 0 && c.id != unitId) {
											continue;
										}
										loadStage(c.id);
									}
								}
								moveUnit(unitId, 0);
							} else {
								isEditing = false;
								// When no unit is found, message 4 is set here and message 2 in
								// mode 12, and editing is switched off.
								messageId = 4;
							}
							break;
						}
						case 12: {
							int[] notReady2 = findReadyUnit(1);
							pendingAction = playerRow;
							savedFlag = dirty;
							progressStep = bonusIndex;
							if (notReady2[0] >= 0) {
								playerRow = notReady2[0];
								curCol = notReady2[1];
							}
							int unitId;
							if ((unitId = notReady2[2]) != -1) {
								cursorRow = unitId;
								for (int i = 0; i < sprites2.length; i++) {
									Effects c;
									if ((c = sprites2[i]) != null) {
										if (unitId >= 0 && c.id != unitId) {
											continue;
										}
										loadStage(c.id);
									}
								}
								moveUnit(unitId, 1);
							} else {
								isEditing = false;
								messageId = 2;
							}
							break;
						}
					}
					// Sound 6 plays for every mode, including ones not listed, once flag 9 of
					// group 41 is set.
					queueSound(6, false);
				}
				break;
			}
			case 10:
			{
				// The cost is the current rank icon value; only on success are slots 0 to 9
				// cleared and column 8 of the owner's last template row set to 1.
				if (consumeResource(1, getRankIndex(currentOwner), true)) {
					resetSelection();

					for (int i = 0; i < 10; i++) {
						clearSlot(i);
					}

					int len = cardTemplates[currentOwner].length - 1;
					cardTemplates[currentOwner][len][8] = 1;
				}
				// The turn ends and pendingAction3 is reset whether or not the resource was spent.
				GameCanvas.endTurn();
				pendingAction3 = -1;
				break;
			}
			case 11: {
				queueSound(7, false);
				// Key 48 is cleared only if its flag is set, then the selection is reset before
				// the summary opens.
				if (flags[48]) {
					applyKeyState(48, false, false, 0);
				}
				resetSelection();
				showSummary();
			}
		}
	}

	/**
	 * slotStats column 1 picks a tier: 39 or less, 40 to 63, or 64 and above map to iconTable rows
	 * 26, 27 or 28, or to rows 60 to 62 in autoPlay; for example 50 without autoPlay returns
	 * iconTable[27][0].
	 */
	private static int getRankIndex(int id) {
		if (slotStats[id][1] <= 39) {
			return autoPlay ? iconTable[60][0] : iconTable[26][0];
		} else if (slotStats[id][1] <= 63) {
			return autoPlay ? iconTable[61][0] : iconTable[27][0];
		} else {
			return autoPlay ? iconTable[62][0] : iconTable[28][0];
		}
	}
}
