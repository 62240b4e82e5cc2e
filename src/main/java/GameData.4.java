/*
 * Static state and UI logic for a Canvas-based game, all kept in static fields. processKey opens
 * or closes an indexed entry and picks which cells can be highlighted. The enqueue methods fill a
 * four-slot command queue. drawScene fills and draws the visible list cells from PetManager data
 * inside the layoutSizes rectangle. trySpend, checkResource and applyGain read and change
 * PetRecord stats and fire ScreenController events. Smaller helpers map XP to levels, track recent
 * action ids in a short time window and step a swipe countdown that ends by closing entry 46.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Canvas implements Runnable {

	/**
	 * Forwards to processKey with a final argument of 0.
	 */
	static void handleKey(int i, boolean flag, boolean flag1) {
		processKey(i, flag, flag1, 0);
	}

	/**
	 * When flag is true, entry i is reset: its layer is restored, counters and cooldown are
	 * zeroed, screen event 0 and event 41 are sent, and bitmapData[i] is incremented. Unless
	 * isPaused2 or flagO is set, it then picks the entry whose cell list becomes current. Last, it
	 * may send sub-event 6 or 7.
	 */
	static void processKey(int i, boolean flag, boolean flag1, int j) {
		// The cooldown is cleared on every call, whether opening or closing.
		cooldown[i] = 0;
		// Equivalent to flag || !flag1, so setFlag is skipped only for a close with flag1 set.
		if (flag || (!flag && !flag1))
			ScreenController.setFlag(i, flag);
		if (flag) {
			int k = keyCodes[i];
			FormWidgets.restoreLayer(keyCodes[i]);
			frameCounters[i][0] = 0;
			frameCounters[i][1] = 0;
			cooldown[i] = 0;
			GameData.dispatchScreenEvent(k, 0, 0);
			bitmapData[i]++;
			ScreenController.triggerEvents(41, i, -1, -1);
		}
		if (!isPaused2 && !flagO) {
			int i1 = i;
			if (!flag) {
				// On a close, the target becomes the lowest-index entry still flagged, skipping
				// 38. Example: closing 6 with flags[2] and flags[38] set gives i1 = 2 and lastKey
				// = 2. If none is flagged, i1 stays i.
				for (int l = 0; l < keyCount; l++) {
					if (!flags[l] || l == 38)
						continue;
					i1 = l;
					lastKey = l;
					break;
				}

			} else if (!flags[39])
				activeIndex = 0;
			// Each branch sets activeIndices, the cell numbers that activeIndex points into, and
			// most reset activeIndex and highlight activeIndices[activeIndex] in layer
			// keyCodes[i1].
			if (i1 == 48) {
				if (currentMap == null)
					activeIndices = new int[] { 0 };
			} else if (i1 == 49)
				activeIndices = new int[] { 0 };
			else if (i1 == 6) {
				activeIndex = 0;
				activeIndices = new int[] { 22, 23 };
				FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 8) {
				activeIndex = 0;
				activeIndices = new int[] { 4, 5 };
				FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 12) {
				activeIndex = 0;
				activeIndices = new int[] { 3, 5 };
				FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 5) {
				activeIndex = 0;
				activeIndices = new int[] { 2, 3 };
				if (flag)
					FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 24) {
				activeIndex = 0;
				activeIndices = new int[] { 4, 5, 6 };
				FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 32) {
				// The list has two cells only while cell 15 of layer 38 is enabled. activeIndex is
				// kept here, not reset.
				if (FormWidgets.isEnabled(38, 15))
					activeIndices = new int[] { 12, 15 };
				else
					activeIndices = new int[] { 12 };
				if (!visibleFlags[i1])
					FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 31) {
				activeIndex = 0;
				activeIndices = new int[] { 1, 2 };
				if (!visibleFlags[i1])
					FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 18) {
				activeIndex = 0;
				activeIndices = new int[] { 9, 10 };
				FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 39) {
				activeIndex = 0;
				activeIndices = new int[] { 19, 22, 25 };
				// Highlights layer 59 cell 19 directly, the same cell as activeIndices[0].
				FormWidgets.setCellHighlighted(59, 19, true);
			} else if (i1 == 3) {
				activeIndex = 0;
				activeIndices = new int[] { 3, 2 };
				if (flag)
					FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 1) {
				activeIndex = 0;
				activeIndices = new int[] { 0 };
			} else if (i1 == 2) {
				if (!flags[39])
					activeIndex = 0;
				activeIndices = new int[] { 0 };
			} else if (i1 == 4)
				;
			else if (i1 == 14) {
				activeIndex = 0;
				// Keeps the previous activeIndices, so it needs at least one element. The frame
				// index is the first cell minus 6.
				FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
				FormWidgets.setCellFrame(14, activeIndices[activeIndex] - 6, 138);
			} else if (i1 == 10) {
				activeIndex = 0;
				activeIndices = new int[] { 0 };
			} else if (i1 == 11) {
				activeIndex = 0;
				activeIndices = new int[] { 0 };
				FormWidgets.setCellHighlighted(keyCodes[i1], activeIndices[activeIndex], true);
			} else if (i1 == 40) {
				// cursorSub is reset only when entry 40 is not already flagged.
				if (!flags[40])
					cursorSub = 0;
				activeIndices = new int[] { 6, 8, 10, 12, 14 };
			} else if (i1 != 47 && !(gameMode == 2 && i1 != 24) && i1 != 43 && i1 != 46 && i1 != 37 && i1 != 42
					&& i1 != 41 && i1 != 44 && i1 != 45 && i1 != 16 && i1 != 9)
				if (i1 == 29)
					FormWidgets.setCellEnabled(71, 0, false);
				else
					activeIndices = new int[] { 0 };
		}
		// Sub-event 6 on open or 7 on close is sent only when flag1 is set and flags[i] is still
		// true.
		if (!flag1 || !flags[i])
			;
		else {
			int i2 = keyCodes[i];
			if (flag)
				GameData.dispatchScreenEvent(i2, 6, 0);
			else
				GameData.dispatchScreenEvent(i2, 7, 0);
		}
		// After an open, an entry whose flag did not end up set also loses its visible flag.
		if (flag && !flags[i])
			visibleFlags[i] = false;
	}

	/**
	 * Queues a command with value -1 and a second label.
	 */
	static void enqueueCommandText(int i, String s, String s1) {
		enqueueCommand(i, s, -1, s1);
	}

	/**
	 * Queues a command with a value and an empty second label.
	 */
	static void enqueueCommandValue(int i, String s, int j) {
		enqueueCommand(i, s, j, "");
	}

	/**
	 * Queues a command of type 1.
	 */
	static void enqueueMenu(String s, int i, String s1) {
		enqueueCommand(1, s, i, s1);
	}

	static void enqueueMenuSimple(String s, int i) {
		enqueueCommand(1, s, i, "");
	}

	/**
	 * The queue holds at most four entries; further calls are dropped. Each row holds type, 1,
	 * value, flag and -1. Example: on an empty queue, enqueueMenuSimple("x", 28) stores
	 * {1,1,28,0,-1}, sets counterQ to 1 and calls showPage.
	 */
	static void enqueueCommand(int i, String s, int j, String s1) {
		if (counterQ < 4) {
			// The busy timer is incremented only when the queue goes from empty to non-empty.
			if (counterQ <= 0)
				Screens.incrementBusyTimer();
			cellDataGrid[counterQ][0] = i;
			cellDataGrid[counterQ][1] = 1;
			cellDataGrid[counterQ][2] = j;
			cellDataGrid[counterQ][4] = -1;
			// Column 3 is 1 for types 5, 9, 11 and 12, and 0 otherwise.
			cellDataGrid[counterQ][3] = i != 5 && i != 5 && i != 11 && i != 9
					&& i != 12 ? 0
							: 1;
			commandLabels[counterQ] = s;
			labels2[counterQ] = s1;
			counterQ++;
			// baseName always follows the label at the head of the queue.
			baseName = commandLabels[0];
			if (counterQ == 1)
				ScreenController.showPage();
		}
	}

	/**
	 * Each list item is drawn at pageOffset plus its item X and menuIndex2 plus its item Y,
	 * clipped to the layoutSizes rectangle (x, y, width, height). Its cells are first filled from
	 * the PetManager attributes of unitIds[i2] and counts[i2].
	 */
	public static void drawScene(boolean flag) {
		int i = layoutSizes[0];
		int j = layoutSizes[1];
		int k = layoutSizes[2];
		int l = layoutSizes[3];
		int i1 = k;
		int j1 = j;
		int k1 = i;
		// The caller's clip is saved here and restored after the loop, so the clipping stays
		// inside this method.
		clipSave[0] = screenGraphics.getClipX();
		clipSave[1] = screenGraphics.getClipY();
		clipSave[2] = screenGraphics.getClipWidth();
		clipSave[3] = screenGraphics.getClipHeight();
		setClipRect(screenGraphics, k1, j1, i1, l);
		for (int l1 = 0; l1 < listLength; l1++) {
			int i2 = l1;
			int j2 = pageOffset + menu.getItemX(i2);
			int k2 = menuIndex2 + menu.getItemY(i2);
			if (menu.isGrid) {
				// only the grid row holding the focused item is drawn
				int l2 = (focusIndex / menu.columns) * menu.columns;
				// Column of the item inside its row. Example: 3 columns and focusIndex 7 give row
				// start 6, so only items 6 to 8 are drawn, at columns 0 to 2.
				int l3 = i2 % menu.columns;
				if (i2 < l2 || i2 >= l2 + menu.columns)
					continue;
				j2 = levelTiles[currentFrame][ScreenController.findPageIndex(l3)][2];
				k2 = levelTiles[currentFrame][ScreenController.findPageIndex(l3)][3];
			}
			FormWidgets.drawSpriteAt(cellBounds, lastTime, rowA, j2, k2);
			int ai[] = cellBounds;
			int i3 = layoutSizes[0];
			int k3 = layoutSizes[1];
			int i4 = (layoutSizes[0] + layoutSizes[2]) - 1;
			int k4 = (layoutSizes[1] + layoutSizes[3]) - 1;
			int i5 = i4;
			int j5 = k3;
			int k5 = i3;
			int ai1[] = ai;
			// cellBounds holds left, top, right and bottom as filled by drawSpriteAt. It is
			// compared with the inclusive layout edges. Example: layout {0,40,240,200} has bottom
			// 239, so an item whose top is 250 is skipped.
			boolean flag3 = ai1[2] < k5 || ai1[0] > i5 || ai1[3] < j5 || ai1[1] > k4 ? false : true;
			if (!flag3)
				continue;
			FormWidgets.restoreLayer(currentFrame);
			int j3 = unitIds[i2];
			int l3 = counts[i2];
			boolean flag1 = enabledFlags[i2];
			short word0 = PetManager.getPetAttribute(j3, l3, 8);
			short word1 = PetManager.getPetAttribute(j3, l3, 9);
			boolean flag2 = false;
			if (j3 == 1) {
				int j4 = l3;
				flag2 = j4 == 7;
			}
			// Attribute 4 is multiplied by getLayerDepth(j3), except for type 1 item 7, which uses
			// the raw value.
			int l4 = flag2 ? PetManager.getPetAttribute(j3, l3, 4)
					: PetManager.getPetAttribute(j3, l3, 4) * getLayerDepth(j3);
			int l5 = PetManager.getPetAttribute(j3, l3, 5);
			String s = getText(PetManager.getPetAttribute(j3, l3, 0));
			boolean flag4 = flags2[i2];
			FormWidgets.setCellHighlighted(lastTime, rowA, flag4);
			FormWidgets.setCellBlocked(lastTime, rowA, flag1);
			FormWidgets.setCellAttribute(lastTime, columnCount, 5, word0);
			FormWidgets.setCellAttribute(lastTime, columnCount, 6, word1);
			int i6 = lastTime;
			int j6 = columnCount;
			// Sets bit 0x10 in attrs[lastTime][columnCount] when the item is not enabled and
			// clears it when it is, writing the shared array directly.
			int k6 = !flag1 ? 1 : 0;
			short aword0[] = attrs[i6];
			short word2 = aword0[j6];
			if (k6 != 0)
				word2 = (short) (word2 | 0x10);
			else
				word2 = (short) (word2 & ~0x10);
			aword0[j6] = word2;
			FormWidgets.setCellLabel(lastTime, lastIndex, s);
			// Only frames 36, 44 and 52 get the extra cost, lock and level cells.
			if (currentFrame == 36 || currentFrame == 44 || currentFrame == 44 || currentFrame == 52
					|| currentFrame == 44) {
				int l6 = PetManager.getPetAttribute(j3, l3, 11);
				int i7 = PetManager.getPetAttribute(j3, l3, 12);
				FormWidgets.setCellAttribute(lastTime, rowB, 5, l6);
				if (lastTime != 37)
					FormWidgets.setCellAttribute(lastTime, rowB, 6, i7);
				FormWidgets.setCellEnabled(lastTime, rowA, true);
				boolean flag5 = PetManager.isLocked(j3, l3);
				boolean flag6 = PetManager.isAvailable(j3, l3);
				// Attribute 6 is 125 for an unlocked, available item on screens 37 or 53, and 17
				// otherwise. On the first round the same value is copied into attribute 8.
				if (!flag5 && flag6 && (lastTime == 37 || lastTime == 53)) {
					FormWidgets.setCellAttribute(lastTime, rowA, 6, 125);
					if (isFirstRound)
						FormWidgets.setCellAttribute(lastTime, rowA, 8, 125);
				} else {
					FormWidgets.setCellAttribute(lastTime, rowA, 6, 17);
					if (isFirstRound)
						FormWidgets.setCellAttribute(lastTime, rowA, 8, 17);
				}
				if (flag5 || flag6)
					FormWidgets.setCellAttribute(lastTime, pendingA, 9, 1);
				else
					FormWidgets.setCellAttribute(lastTime, pendingA, 9, 0);
				// values of 1000 and above are stored with an offset of 1000
				int k7 = costs[j3][l3] >= 1000 ? costs[j3][l3] - 1000 : costs[j3][l3];
				// Example: a stored cost of 1250 is shown as "250", and 999 as "999".
				FormWidgets.setCellLabel(lastTime, rowG, "" + k7);
				// Three states: not locked and not completed, not locked and completed (a level
				// label), and locked (a price label).
				if (!PetManager.isLocked(j3, l3)) {
					if (!PetManager.isCompleted(j3, l3)) {
						FormWidgets.setCellBlocked(lastTime, rowA, true);
						FormWidgets.setCellAttribute(lastTime, level, 8, 7);
						FormWidgets.setCellAttribute(lastTime, columnCount, 9, 1);
						FormWidgets.setCellAttribute(lastTime, level, 18, 1);
						if ((j3 == 1 || j3 == 0) && PetManager.isAvailable(j3, l3)) {
							FormWidgets.setCellAttribute(lastTime, rowD, 9, 0);
							FormWidgets.setCellEnabled(lastTime, rowA, false);
							FormWidgets.setCellAttribute(lastTime, level, 18, 0);
							if (j3 == 1 && Screens.isSpecialItem(l3)) {
								FormWidgets.setCellAttribute(lastTime, rowD, 9, 1);
								FormWidgets.setCellAttribute(lastTime, rowD, 5, 4);
								FormWidgets.setCellAttribute(lastTime, rowD, 6, 48);
							}
						} else {
							FormWidgets.setCellAttribute(lastTime, rowD, 9, 1);
							FormWidgets.setCellLabel(lastTime, level, formatNumber(l4, difficulty, "\u00a0"));
							if (l5 == 0) {
								FormWidgets.setCellAttribute(lastTime, rowD, 5, 4);
								FormWidgets.setCellAttribute(lastTime, rowD, 6, 0);
							} else {
								FormWidgets.setCellAttribute(lastTime, rowD, 5, 4);
								FormWidgets.setCellAttribute(lastTime, rowD, 6, 2);
							}
						}
						if (j3 == 1 && Screens.isSpecialItem(l3) && !PetManager.isAvailable(j3, l3)) {
							FormWidgets.setCellBlocked(lastTime, rowA, true);
							FormWidgets.setCellAttribute(lastTime, rowD, 9, 1);
							FormWidgets.setCellAttribute(lastTime, rowD, 5, 4);
							FormWidgets.setCellAttribute(lastTime, rowD, 6, 48);
							FormWidgets.setCellAttribute(lastTime, level, 18, 0);
						}
					} else {
						FormWidgets.setCellAttribute(lastTime, rowD, 9, 1);
						FormWidgets.setCellBlocked(lastTime, rowA, false);
						FormWidgets.setCellAttribute(lastTime, rowD, 5, 4);
						FormWidgets.setCellAttribute(lastTime, rowD, 6, 43);
						FormWidgets.setCellAttribute(lastTime, level, 8, 9);
						FormWidgets.setCellLabel(lastTime, level,
								getText(22) + " "
										+ (levelForXp(PetManager.getPetAttribute(j3, l3, 7)) + 1));
						FormWidgets.setCellAttribute(lastTime, level, 18, 1);
					}
				} else {
					FormWidgets.setCellBlocked(lastTime, rowA, true);
					FormWidgets.setCellAttribute(lastTime, rowD, 5, 4);
					FormWidgets.setCellAttribute(lastTime, rowD, 6, 50);
					FormWidgets.setCellAttribute(lastTime, level, 8, 6);
					FormWidgets.setCellAttribute(lastTime, columnCount, 9, 1);
					FormWidgets.setCellAttribute(lastTime, level, 18, 1);
					FormWidgets.setCellAttribute(lastTime, rowD, 9, 1);
					String s1 = formatNumber(prices[j3][l3], difficulty, "\u00a0");
					String s2 = getText(590);
					formatArgs[0] = s1;
					s2 = FormWidgets.replacePlaceholders(s2, formatArgs, '%');
					FormWidgets.setCellLabel(lastTime, level, s2);
					FormWidgets.setCellAttribute(lastTime, rowA, 6, 148);
					FormWidgets.setCellAttribute(lastTime, rowA, 8, 148);
				}
			}
			// Column columnCount+1 is enabled only while the focused item is drawn and is disabled
			// right after, so no other row shows it. When rowB is -1 it is never changed.
			if (focusIndex == i2 && rowB != -1 && isFirstRound)
				FormWidgets.setEnabled(lastTime, columnCount + 1, true);
			drawSpriteRow(lastTime, j2, k2);
			if (focusIndex != i2 || rowB == -1)
				continue;
			FormWidgets.setEnabled(lastTime, columnCount + 1, false);
		}

		int i8 = clipSave[0];
		int j8 = clipSave[1];
		int k8 = clipSave[2];
		int l8 = clipSave[3];
		setClipRect(screenGraphics, i8, j8, k8, l8);
		// The gradient strip, 7 pixels wide, is drawn at the right edge after the clip is
		// restored.
		if (flag)
			menu.fillGradientRect(screenGraphics, 4007325, 9298175,
					(layoutSizes[0] + layoutSizes[2]) - 1, layoutSizes[1], 7, layoutSizes[3], layoutSizes[3]);
	}

	/**
	 * Resets the effects, then adds one effect for every attribute column of each row of tile
	 * layer i. The start column k is 5 for types 6 to 10 and -1 otherwise.
	 */
	public static void refreshRows(int i, int j, boolean flag) {
		ScreenController.resetEffects();
		int k = -1;
		if (i == 6)
			k = 5;
		else if (i == 9)
			k = 5;
		else if (i == 8)
			k = 5;
		else if (i == 7)
			k = 5;
		else if (i == 10)
			k = 5;
		for (int l = 0; l < getTileLayer(i).length; l++) {
			for (int i1 = k; i1 < getTileLayer(i)[l].length; i1++)
				ScreenController.addEffect(j, PetManager.getPetAttribute(i, l, i1), true);

		}

	}

	/**
	 * Deducts j only if checkResource passes. Example: stat 0 at 100 and j = 30 calls applyGain(0,
	 * -30, true).
	 */
	public static boolean trySpend(int i, int j, boolean flag) {
		boolean flag1;
		if (flag1 = checkResource(i, j, flag))
			applyGain(i, -j, true);
		return flag1;
	}

	/**
	 * Passes when ScreenController.getStat(i) is at least j. On a shortfall with flag set, it
	 * queues command 17 with text 85, whose % placeholder is filled with text 67 for i = 0 or 69
	 * otherwise. It also records pendingType. A shortfall always assigns slot 19, whatever flag
	 * is.
	 */
	public static boolean checkResource(int i, int j, boolean flag) {
		boolean flag1;
		if (!(flag1 = ScreenController.getStat(i) >= j) && flag) {
			// The cursor is saved before the cell flag and the queue change the screen.
			if (flags[39])
				savedCursor = activeIndex;
			FormWidgets.setCellFlag(59, 32, false);
			formatArgs[0] = getText(i != 0 ? 69 : 67);
			String s = FormWidgets.replacePlaceholders(getText(85), formatArgs, '%');
			pendingType = i;
			enqueueCommand(17, s, -1, null);
			if (flags[39])
				cheatsEnabled = true;
		}
		if (!flag1)
			assignUnitSlot(19, false);
		return flag1;
	}

	/**
	 * i selects the stat: 0 changes stats[1], 1 changes stats[2] and 2 changes stats[3]. Other
	 * values change nothing but still refresh the pet stats and counts.
	 */
	public static void applyGain(int i, int j, boolean flag) {
		PetRecord reccontainer = PetManager.getRecord();
		switch (i) {
		case 0: // '\0'
			reccontainer.stats[1] += j;
			if (j >= 0) {
				if (flag && menuState != 1)
					assignUnitSlot(8, false);
				ScreenController.triggerEvents(33, j, -1, -1);
			} else {
				// A loss is reported as a positive amount and also passed to adjustStat(0, ...).
				ScreenController.triggerEvents(34, -j, -1, -1);
				PetManager.adjustStat(0, -j);
			}
			break;

		case 1: // '\001'
			if (j >= 0 && flag)
				assignUnitSlot(8, false);
			reccontainer.stats[2] += j;
			break;

		case 2: // '\002'
			reccontainer.stats[3] += j;
			PetManager.adjustStat(9, 0);
			ScreenController.triggerEvents(36, j, -1, -1);
			if (flag && ScreenController.isInBattle() && menuState != 1 && ScreenController.isInBattle())
				assignUnitSlot(12, false);
			// In battle, every completed entry whose attribute 7 is no greater than stat 2 is
			// marked seen and listed in selectedUnits, which must have room for all of them.
			// bonusBV and revision change only if at least one is found.
			if (ScreenController.isInBattle()) {
				int i1 = 0;
				for (int j1 = 0; j1 < costs.length; j1++) {
					for (int k1 = 0; k1 < costs[j1].length; k1++) {
						if (!PetManager.isCompleted(j1, k1)
								|| ScreenController.getStat(2) < PetManager.getPetAttribute(j1, k1, 7))
							continue;
						PetManager.markSeen(j1, k1);
						selectedUnits[i1][0] = j1;
						selectedUnits[i1][1] = k1;
						i1++;
					}

				}

				if (i1 > 0) {
					bonusBV = i1;
					revision++;
				}
				int exp = ScreenController.getStat(2);
				PetRecord rc = PetManager.getRecord();
				// Command 26 fires once: it needs stats[77] == 1, and the increment to 2 stops it
				// from firing again.
				if (exp >= cooldownTable[42][0] && rc.stats[77] == 1) {
					rc.stats[77]++;
					enqueueCommand(26, "", -1, null);
				}
			}
			ScreenController.scanReadyUnits(21, reccontainer.stats[3]);
			break;
		}
		Screens.refreshPetStats();
		PetManager.refreshCounts();
	}

	private static int currentLevel() {
		return levelForXp(PetManager.getRecord().stats[3]);
	}

	/**
	 * Scans from the top down and returns the highest index whose first column is no greater than
	 * i, or -1 below all of them. Example: thresholds 0, 100, 250 map 120 to 1 and 250 to 2. The
	 * thresholds must be ascending.
	 */
	static int levelForXp(int i) {
		for (int j = levelThresholds.length - 1; j >= 0; j--)
			if (i >= levelThresholds[j][0])
				return j;

		return -1;
	}

	/**
	 * XP gained past the threshold of level i, from stats[3].
	 */
	private static int xpIntoLevel(int i) {
		PetRecord reccontainer = PetManager.getRecord();
		return reccontainer.stats[3] - levelThresholds[i][0];
	}

	/**
	 * The bar range is the next level's second column times lineHeight, or 0 at the top level. At
	 * index 49 a zero range is replaced by 1. The label shows the level as 1-based.
	 */
	static void showLevelInfo() {
		int i = levelForXp(ScreenController.getStat(2));
		int j = (i >= levelThresholds.length - 1) ? 0 : levelThresholds[i + 1][1];
		j *= lineHeight;
		if (i == 49 && j == 0)
			FormWidgets.setMaxRange(4, 1);
		else
			FormWidgets.setMaxRange(4, j);
		FormWidgets.clampCellValue(4, 8, 0);
		FormWidgets.setCellLabel(4, 10, "" + (i + 1));
	}

	/**
	 * Fires event 48 only when cell 3 of layer 10 is enabled and actionId is 11 or 5. Clearing
	 * actionId makes it fire once.
	 */
	private static void handleConfirm() {
		if (FormWidgets.isCellEnabled(10, 3) && (actionId == 11 || actionId == 5)) {
			ScreenController.triggerEvents(48, -1, -1, -1);
			actionId = -1;
			clearKeyStates();
		}
	}

	/**
	 * prevX and prevY are copied before saveAndEnterScene and cleared only after it, so that call
	 * still sees the old values.
	 */
	static void pushCursor(int i) {
		currentBranch = prevX;
		currentSlot = prevY;
		lastMenu = i;
		Screens.saveAndEnterScene();
		prevX = -1;
		prevY = -1;
	}

	public static void resetTouches() {
		touchCount = 0;
		for (int i = 0; i < 4; i++) {
			touchHistory[i] = -1;
			lastTouchTime = 0L;
		}

	}

	/**
	 * If more than lastTickTime ms have passed since the last recorded id, the history is cleared.
	 * A new actionId goes into a four-slot ring and duplicates are ignored. On wrap, writing
	 * restarts at slot 0 without clearing it.
	 */
	public static void recordTouch() {
		long l;
		if ((l = System.currentTimeMillis()) - lastTouchTime > lastTickTime)
			resetTouches();
		if (actionId != -1) {
			if (touchCount == 4)
				touchCount = 0;
			for (int i = 0; i < touchCount + 1; i++)
				if (actionId == touchHistory[i])
					return;

			touchHistory[touchCount] = actionId;
			lastTouchTime = l;
			touchCount++;
		}
	}

	/**
	 * True when more than two different ids were recorded inside the time window.
	 */
	public static boolean hasMultiTouch() {
		if (touchCount > 2)
			return true;
		return false;
	}

	/**
	 * i = 0 resets the state and i = 2 advances it: 0 goes to 1, 2 counts swipeOffset down by
	 * frameDelta until it is negative and then goes to 3, and 3 goes to 1 and closes entry 46.
	 * Example: after startSwipe with frameDelta 50, the 46th step gives -50, the 47th sets state 3
	 * and the 48th closes.
	 */
	private static void handleSwipe(int i, int j) {
		if (i == 0) {
			swipeState = 0;
			swipeOffset = 0;
		}
		if (i == 2)
			switch (swipeState) {
			case 0: // '\0'
				swipeState = 1;
				break;

			case 2: // '\002'
				if (swipeOffset < 0) {
					swipeOffset = 0;
					swipeState = 3;
				} else {
					swipeOffset -= frameDelta;
				}
				break;

			case 3: // '\003'
				swipeState = 1;
				processKey(46, false, false, 0);
				break;
			}
		// i = 5 stores j in slot 5 only when flags[48] is set and no battle is running.
		if (i == 5) {
			int k = j;
			if (flags[48] && !ScreenController.isInBattle())
				ScreenController.setSlot(5, k);
		}
	}

	/**
	 * Opens entry 46 and sets its text. A later swipe step in state 3 closes it.
	 */
	static void showMessage(String s) {
		processKey(46, true, false, 0);
		FormWidgets.setCellLabel(81, 1, s);
	}

	/**
	 * The next i = 2 step in handleSwipe closes entry 46.
	 */
	static void resetSwipe() {
		swipeState = 3;
		swipeOffset = 0;
	}

	static void showHint(String s) {
		FormWidgets.setCellLabel(81, 1, s);
	}

	static void startSwipe() {
		swipeState = 2;
		swipeOffset = 2250;
	}

	/**
	 * i = 0 locks and highlights the building, shows baseName and starts the timers. i = 1 counts
	 * both timers down. i = 5 handles choices 3, 4 and 5.
	 */
	private static void runMenuAction(int i, int j) {
		if (i == 0) {
			ScreenController.setLocked(ScreenController.indexOfId(buildingCount), true);
			ScreenController.setHighlight(ScreenController.indexOfId(buildingCount));
			FormWidgets.setCellLabel(78, 2, baseName);
			assignUnitSlot(6, false);
			FormWidgets.setCellEnabled(78, 4, true);
			Screens.incrementBusyTimer();
			FormWidgets.tickTimer();
		}
		if (i == 1) {
			Screens.decrementMenuTimer();
			FormWidgets.decrementWait();
		}
		if (i == 5) {
			switch (j) {

			case 3: // '\003'
				enqueueMenuSimple(getText(573), 28);
				break;

			case 5: // '\005'
				ScreenController.deselectById(buildingCount);
				processKey(16, true, false, 0);
				PetManager.resetSelection();
				break;

			case 4: // '\004'
				assignUnitSlot(7, false);
				ScreenController.deselectById(buildingCount);
				if (flags[16])
					PetManager.resetSelection();
				if (flags[39]) {
					FormWidgets.setCellHighlighted(59, 19, true);
					FormWidgets.setCellHighlighted(59, 22, false);
					FormWidgets.setCellHighlighted(59, 25, false);
				}
				break;
			}
		}
	}

	/**
	 * Counts the compressedMaps rows whose second byte equals i. Rows whose item, looked up by the
	 * first byte, is neither available nor locked are skipped.
	 */
	public static int countMatching(int i) {
		int j = 0;
		for (int k = 0; k < compressedMaps.length; k++) {
			if (!PetManager.isAvailable(1, Screens.findItemIndex(compressedMaps[k][0]))
					&& !PetManager.isLocked(1, Screens.findItemIndex(compressedMaps[k][0])))
				continue;
			if (compressedMaps[k][1] == i)
				j++;
		}

		return j;
	}

	/**
	 * Draws the text of each of the seven slots whose count is positive, at labelX and labelY
	 * passed through roundShift8.
	 */
	static void drawLabels(Graphics graphics, int i, int j) {
		for (int k = 0; k < 7; k++)
			if (itemCounts[k] > 0) {
				Sprite cursor = cursorSprite;
				int l = roundShift8(labelX[k]);
				int i1 = roundShift8(labelY[k]);
				cursor.drawLabelAt(graphics, labelTexts[k], l, i1, 1);
			}

	}

	/**
	 * Builds a sprite from the bytes read for j. When flag is set and j is unlocked, every frame
	 * is reset with setFrameAt(frame, 0, -1, -1) before finishLoad. new never yields null, so the
	 * loop body runs once.
	 */
	public static Sprite loadSprite(int j, boolean flag) {
		byte abyte0[] = readBytes(j);
		Sprite sprite = null;
		while (sprite == null) {
			(sprite = new Sprite()).load(abyte0, 0);
			if (flag && PetManager.isUnlocked(j)) {
				int l = sprite.frameTotal;
				for (int i1 = 0; i1 < l; i1++)
					sprite.setFrameAt(i1, 0, -1, -1);
				sprite.finishLoad();
			}
		}
		return sprite;
	}

	static final int screenWidth;
	static boolean hasSaveData;
	static boolean inMenu;
	static int levelPathData[][];
	static String currentSubtitle;
	static String currentHint;
	static String bannerText;
	static String captionText;
	static int tickCount;
	static String hintText;
	public static int selectedIndex;
	public static boolean hasPainted;
	private static Sprite cursorSprite;
	public static Sprite activeSprite;
	public static int gameMode;
	static int counterN;
	static int buildingCount;
	static final int[] keyCodes;
	static final int keyCount;
	static boolean flags[];
	static boolean visibleFlags[];
	static int hp[];
	static int frameCounters[][];
	static int cooldown[];
	static int bitmapData[];
	/**
	 * Command queue rows, filled by enqueueCommand, with commandLabels and labels2 as parallel
	 * arrays.
	 */
	static int cellDataGrid[][];
	static String commandLabels[];
	static String labels2[];
	static String baseName;
	/**
	 * Number of queued commands, from 0 to 4.
	 */
	static int counterQ;
	static int counterR;
	public static ItemList menu;
	public static int currentFrame;
	/**
	 * x, y, width and height of the list area used by drawScene.
	 */
	public static int layoutSizes[];
	public static int pageOffset;
	public static int menuIndex2;
	public static int listLength;
	public static boolean flags2[];
	public static boolean enabledFlags[];
	public static int unitIds[];
	public static int counts[];
	public static int anchorX;
	public static boolean isSelecting;
	static int lastTime;
	static int rowA;
	static int rowB;
	static int columnCount;
	static int rowD;
	static int lastIndex;
	static int level;
	static int rowG;
	static int pendingA;
	static int pendingC;
	private static int lineHeight;
	static int pendingType;
	static int menuState;
	public static int revision;
	static boolean cheatsEnabled;
	private static int touchCount;
	/**
	 * Ring of up to four recent action ids, with -1 marking an empty slot.
	 */
	private static int touchHistory[];
	private static long lastTouchTime;
	private static long lastTickTime;
	private static int swipeOffset;
	/**
	 * Swipe step state 0 to 3, with swipeOffset as the countdown used in state 2.
	 */
	private static int swipeState;
	public static byte compressedMaps[][];
	static int itemCounts[];
	static String labelTexts[];
	static int labelX[];
	static int labelY[];
	static short layer0[][];
	static int cooldownTable[][];
	/**
	 * Column 0 is the minimum XP for each level index; column 1 is read by showLevelInfo.
	 */
	private static int levelThresholds[][];
	static int difficulty;
	static String formatArgs[];
	static short levelTiles[][][];
	static short attrs[][];
	/**
	 * left, top, right and bottom of the last sprite drawn by drawSpriteAt.
	 */
	public static int cellBounds[];
	private static int clipSave[];
	static boolean isPaused2;
	static boolean flagO;
	public static SpriteFactory currentMap;
	static PetRecord activeRecord;
	static int lastMenu;
	static int currentBranch;
	static int currentSlot;
	static int prevX;
	static int prevY;
	public static short costs[][];
	public static short prices[][];
	/**
	 * Rows of [type, index] written by applyGain.
	 */
	public static int selectedUnits[][];
	public static int bonusBV;
	/**
	 * Cell numbers for the current entry, with activeIndex as the position into them.
	 */
	static int activeIndices[];
	static int actionId;
	static int activeIndex;
	static int cursorSub;
	static boolean isFirstRound;
	static int savedCursor;
	static int lastKey;
	static int focusIndex;
	public static Graphics screenGraphics = null;
	static int frameDelta;
}
