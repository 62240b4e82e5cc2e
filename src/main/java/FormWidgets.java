/*
 * Runs the menu and form layer: each widget is a cell, a `short[]` row in
 * `GameData.cells[layer][index]`, with slot 0 as its type, slot 9 as its visible flag, and bit
 * flags and labels kept in the parallel `cellFlags` and `cellLabels` arrays. `enterState` resets
 * layer 12 from `savedCells` and makes cell 4 the container. `selectCell` collects the type-6
 * cells after the container as item rows, `layoutItems` places them around the container's centre,
 * and `refreshItems` fills them from `selectedIds`, starting at `pageOffset`. Each tick,
 * `updateGame` reads `GameData.state` to move the cursor or page, turns a selection into a value
 * and acts on it according to `menuMode`. `updateSelection` and `updateCell` then redraw, while
 * `drawAlignedText` and `updateMessages` share a table of 10 scrolling-ticker slots. `initLayers`
 * must run before any other call, because every method reads these static arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class FormWidgets {
	/**
	 * Slot 9 is the visible flag that `setEnabled` and `setCellEnabled` write; any nonzero value
	 * counts as enabled.
	 */
	static boolean isEnabled(int layer, int index) {
		return GameData.cells[layer][index][9] != 0;
	}

	/**
	 * Centres the layout on the cell: x is slot 3 plus half of slot 6, and y is slot 2 plus half
	 * of slot 5, so slot 3 = 20 and slot 6 = 100 give startX = 70. A slot 7 value of 1 lays items
	 * out in a row, and anything else lays them out in a column.
	 */
	static void selectCell(int layer, int index) {
		GameData.activeLayer = layer;
		GameData.activeCell = index;
		GameData.isGroup = GameData.cells[layer][index][7] == 1;
		GameData.groupCount = 0;
		GameData.pageOffset = 0;
		GameData.startX = GameData.cells[layer][index][3]
				+ GameData.cells[layer][index][6] / 2;
		GameData.startY = GameData.cells[layer][index][2]
				+ GameData.cells[layer][index][5] / 2;
		if (GameData.isGroup) {
			// When `useFixed` is set, row spacing is forced to 50 instead of the cell's slot 8.
			GameData.spacingX = GameData.useFixed ? 50 : GameData.cells[layer][index][8];
		} else {
			GameData.spacingY = GameData.cells[layer][index][8];
		}
		GameData.pendingCell = -1;
		// The container's slots 9 and 10 hold ids that are matched against slot 1 of later cells
		// to find the lead and trail cells, which `refreshItems` shows only when an earlier or
		// later page exists.
		short type1 = GameData.cells[layer][index][9];
		short type2 = GameData.cells[layer][index][10];
		int max = GameData.cells[GameData.activeLayer].length;
		GameData.leadCell = -1;
		GameData.trailCell = -1;
		GameData.itemCount = 0;
		// Scans from the cell after the container to the end of the layer and considers only
		// type-6 cells. If several cells match an id, the last one wins. Every other type-6 cell
		// becomes an item row and is hidden until `layoutItems` shows it.
		for (int i = GameData.activeCell + 1; i < max; ++i) {
			if (GameData.cells[GameData.activeLayer][i][0] != 6) continue;
			short candidate = GameData.cells[GameData.activeLayer][i][1];
			if (candidate == type1) {
				GameData.leadCell = i;
				continue;
			}
			if (candidate == type2) {
				GameData.trailCell = i;
				continue;
			}
			GameData.itemCells[GameData.itemCount] = i;
			FormWidgets.setCellEnabled(GameData.activeLayer, i, false);
			++GameData.itemCount;
		}
	}

	static int getCellType(int layer, int index) {
		return GameData.cells[layer][index][0];
	}

	public static void setDirty() {
		// The loop covers a single slot, so this only marks `drawPending[0]`, which
		// `flushPendingDraw` consumes.
		for (int i = 0; i < 1; ++i) {
			GameData.drawPending[i] = true;
		}
	}

	/**
	 * Type 0 and type 1 each choose between two texts, the first when `itemId` is 1 and the second
	 * otherwise, appended after the formatted label and a space; any other type returns null.
	 */
	static String buildMenuLabel(int itemId, int type) {
		if (type == 0) {
			return itemId == 1 ? String.valueOf(GameData.formatLabel(itemId, GameData.labelStyle, "\u00a0")) + " " + GameData.getText(66) : String.valueOf(GameData.formatLabel(itemId, GameData.labelStyle, "\u00a0")) + " " + GameData.getText(67);
		}
		if (type == 1) {
			return itemId == 1 ? String.valueOf(GameData.formatLabel(itemId, GameData.labelStyle, "\u00a0")) + " " + GameData.getText(68) : String.valueOf(GameData.formatLabel(itemId, GameData.labelStyle, "\u00a0")) + " " + GameData.getText(69);
		}
		return null;
	}

	static void setEnabled(int layer, int index, boolean flag) {
		GameData.cells[layer][index][9] = (short) (flag ? 1 : 0);
	}

	/**
	 * Writes only layer 4 cell 8, whatever the first argument is. It sets the `[min, max]` range
	 * in slots 14 and 15 to `[0, max]`, the range that `setCellValue` clamps to.
	 */
	static void setMaxRange(int ignored, int max) {
		GameData.cells[4][8][15] = (short) max;
		GameData.cells[4][8][14] = 0;
	}

	/**
	 * Drops every row and then the layer itself, first from the live cells and then from the saved
	 * copy. Flags and labels are dropped only when a saved copy exists.
	 */
	static void clearLayer(int layerId, boolean includeBackground) {
		if (GameData.cells == null && GameData.savedCells == null) {
			return;
		}
		if (GameData.cells[layerId] != null) {
			for (int i = 0; i < GameData.cells[layerId].length; ++i) {
				GameData.cells[layerId][i] = null;
			}
			GameData.cells[layerId] = null;
		}
		if (GameData.savedCells[layerId] != null) {
			for (int i = 0; i < GameData.savedCells[layerId].length; ++i) {
				GameData.savedCells[layerId][i] = null;
			}
			GameData.savedCells[layerId] = null;
			GameData.cellFlags[layerId] = null;
			GameData.cellLabels[layerId] = null;
		}
	}

	/**
	 * When flag 26, flag 25 or resume mode 1 is set, it remembers the cursor in `returnCell` for
	 * restoring later and queues event 48. It always sets `pendingRefresh`, which the next
	 * `updateGame` turns into `active = false` unless an `enterState` request came first.
	 */
	static void resumeGame() {
		GameData.eventDone[48] = false;
		if (GameData.flags[26] || GameData.flags[25] || GameData.resumeMode == 1) {
			if (GameData.flags[26] || GameData.resumeMode == 1) {
				GameData.setFlagged(true);
			}
			GameData.returnCell = GameData.cursor;
			GameData.queueEvent(48, false, true);
			Screens.decrementMenuTimer();
		}
		GameData.pendingRefresh = true;
		FormWidgets.refreshIfPending(1);
	}

	public static void tickTimer() {
		++GameData.waitTimer;
	}

	static void applyOffset(int amount) {
		GameData.addDelay(amount, GameData.frameDelta);
	}

	static void setCellAttribute(int layer, int index, int slot, int value) {
		GameData.cells[layer][index][slot] = (short) value;
	}

	static void setCellFlag(int layer, int index, boolean flag) {
		GameData.cells[layer][index][18] = (short) (flag ? 1 : 0);
	}

	static void setCellLabel(int layer, int index, String text) {
		GameData.cellLabels[layer][index] = text;
	}

	static void setDifficulty(int value) {
		if (value != GameData.difficulty) {
			GameData.difficulty = value;
		}
	}

	static void drawCell(int layer, int index) {
		GameData.drawCellAt(GameData.graphics, layer, index, 0, 0);
	}

	/**
	 * Truncates to whole seconds and pads the seconds to two digits: 75000 gives "1:15" and 65000
	 * gives "1:05".
	 */
	static String formatTime(int milliseconds) {
		int total = milliseconds / 1000;
		int minutes = total / 60;
		int seconds = total % 60;
		return seconds >= 10 ? "" + minutes + ":" + seconds : "" + minutes + ":0" + seconds;
	}

	/**
	 * Caps the visible rows at `groupCount`, then starts half of the total span before the centre.
	 * For example, 3 row items with startX 120 and spacingX 50 give layoutX = 120 - 2*50/2 = 70,
	 * so the items sit at 70, 120 and 170.
	 */
	static void layoutItems() {
		GameData.itemCount = Math.min(GameData.groupCount, GameData.itemCount);
		if (GameData.isGroup) {
			GameData.layoutX = GameData.itemCount == 0 ? GameData.startX : GameData.startX - (GameData.itemCount - 1) * GameData.spacingX / 2;
		} else {
			GameData.layoutY = GameData.itemCount == 0 ? GameData.startY : GameData.startY - (GameData.itemCount - 1) * GameData.spacingY / 2;
		}
		int position = GameData.isGroup ? GameData.layoutX : GameData.layoutY;
		for (int i = 0; i < GameData.itemCount; ++i) {
			if (GameData.isGroup) {
				FormWidgets.setCellAttribute(GameData.activeLayer, GameData.itemCells[i], 2, GameData.startY);
				FormWidgets.setCellAttribute(GameData.activeLayer, GameData.itemCells[i], 3, position);
				position += GameData.spacingX;
			} else {
				FormWidgets.setCellAttribute(GameData.activeLayer, GameData.itemCells[i], 2, position);
				FormWidgets.setCellAttribute(GameData.activeLayer, GameData.itemCells[i], 3, GameData.startX);
				// Column steps add `viewport[2]` to the spacing, so each row also advances by
				// whatever width or height the last `updateViewport` stored there.
				position += GameData.spacingY + GameData.viewport[2];
			}
			FormWidgets.setCellEnabled(GameData.activeLayer, GameData.itemCells[i], true);
		}
		// Positions are set first, so `refreshItems` can then fill the content and show or hide
		// the lead and trail cells for the current page.
		FormWidgets.refreshItems();
	}

	static void setCellText(int layer, int index, String text) {
		GameData.cellLabels[layer][index] = text;
	}

	/**
	 * Passes the inverse to `setCellBlocked`, so `flag` true leads to bit 4 being set in
	 * `cellFlags`.
	 */
	static void setCellOpen(int layer, int index, boolean flag) {
		FormWidgets.setCellBlocked(layer, index, !flag);
	}

	/**
	 * Bit 4 of `cellFlags` is the bit that `setCellBlocked` clears on true and sets on false.
	 */
	static boolean isCellBlocked(int layer, int index) {
		return (GameData.cellFlags[layer][index] & 4) != 0;
	}

	/**
	 * Layer 12 cell 1 is the menu's message line, so this replaces the prompt shown by the current
	 * menu mode.
	 */
	static void setMessage(String text, boolean uppercase) {
		if (uppercase) {
			FormWidgets.setCellLabel(12, 1, text.toUpperCase());
		} else {
			FormWidgets.setCellLabel(12, 1, text);
		}
	}

	static void drawSprite(int[] sprites, int id, int index) {
		GameData.drawSprite(sprites, id, index, 0, 0);
	}

	/**
	 * Slot 5 picks the sprite and slot 6 holds the current frame. Slot 7 holds the sub-animation,
	 * whose 0x600 bits are mode bits. Slot 10 accumulates elapsed time, and a frame advances once
	 * that time reaches the frame delay times `GameData.scale`. A slot 7 value of -1 keeps its
	 * sign after masking, so it means no animation.
	 */
	static void advanceAnimation(int layer, int index, int delta) {
		if (GameData.cells[layer][index][0] == 1) {
			short subAnim = GameData.cells[layer][index][7];
			int loopMode = subAnim & 0x600;
			int sub = subAnim & ~0x600;
			short frame = GameData.cells[layer][index][6];
			// Uses `tileSets`; a mode of exactly 512 freezes the frame here while still keeping
			// time. Wrapping is modular, so with 4 frames, frame 3 goes to 0.
			if (sub >= 0) {
				short sprite = GameData.cells[layer][index][5];
				CameraHelper spr = GameData.tileSets[sprite];
				if (spr != null) {
					int elapsed = GameData.cells[layer][index][10] + delta;
					int max = spr.getFrameCount(sub);
					if (elapsed >= spr.getFrameDelay(sub, frame) * GameData.scale && loopMode != 512) {
						elapsed = 0;
						GameData.cells[layer][index][6] = (short) ((frame + 1) % max);
					}
					GameData.cells[layer][index][10] = (short) elapsed;
				}
			}
		}
		// Both blocks run for a type-1 cell, the second against the `sprites` table, and each adds
		// `delta` to slot 10.
		if (GameData.cells[layer][index][0] == 1) {
			short sprite = GameData.cells[layer][index][5];
			CameraHelper spr = GameData.sprites[sprite];
			short frame = GameData.cells[layer][index][6];
			short subAnim = GameData.cells[layer][index][7];
			if (subAnim >= 0 && spr != null) {
				int frames;
				int elapsed = GameData.cells[layer][index][10] + delta;
				if ((subAnim & 0x600) != 0) {
					// play once and hold on the last frame
					int sub = subAnim & ~0x600;
					frames = spr.getFrameCount(sub);
					if (frame < frames - 1) {
						if (elapsed >= spr.getFrameDelay(sub, frame) * GameData.scale) {
							elapsed = 0;
							GameData.cells[layer][index][6] = (short) ((frame + 1) % frames);
						}
					} else {
						GameData.cells[layer][index][10] = 1;
					}
				} else {
					// With no mode bits the animation loops, returning to frame 0 after the last
					// one.
					frames = spr.getFrameCount(subAnim);
					if (elapsed >= spr.getFrameDelay(subAnim, frame) * GameData.scale) {
						elapsed = 0;
						GameData.cells[layer][index][6] = (short) ((frame + 1) % frames);
					}
				}
				GameData.cells[layer][index][10] = (short) elapsed;
			}
		}
	}

	/**
	 * Any exception from `MenuHelper.isReady` is swallowed and reported as not ready.
	 */
	public static boolean isServiceReady() {
		boolean ready = false;
		try {
			ready = MenuHelper.isReady();
		}
		catch (Exception e) {
		}
		return ready;
	}

	public static boolean isLessThan(int left, int right) {
		if (left < right) {
			return true;
		}
		return false;
	}

	public static void clearPendingFlag() {
		for (int i = 0; i < 1; ++i) {
			GameData.pendingFlags[i] = false;
		}
	}

	/**
	 * Replaces each marker with the next value in order, so "#/#" with {"3","5"} and '#' gives
	 * "3/5". `values` needs at least as many entries as there are markers in `template`.
	 */
	static String replacePlaceholders(String template, String[] values, char marker) {
		int index = 0;
		String result = "";
		for (int i = 0; i < template.length(); ++i) {
			if (template.charAt(i) == marker) {
				result = String.valueOf(result) + values[index];
				++index;
				continue;
			}
			result = String.valueOf(result) + template.charAt(i);
		}
		return result;
	}

	/**
	 * `hAlign` sets the vertical anchor and y: 0 is TOP (16) at y, 1 is VCENTER (2) at the middle,
	 * and 2 is BOTTOM (32) at y+h. `vAlign` sets the horizontal anchor and x: 0 is LEFT (4), 1 is
	 * HCENTER (1), and 2 is RIGHT (8) at x+w. Any other value leaves that axis at anchor 0 and
	 * coordinate 0. `option` 2 wraps the text into lines, 3 draws one line or a ticker, 4 wraps
	 * and auto-scrolls, and anything else draws one plain line.
	 */
	static void drawAlignedText(Graphics g, String text, int x, int y, int w, int h, int hAlign, int vAlign, int option) {
		if (text == null) {
			return;
		}
		int anchor = 0;
		int drawX = 0;
		int drawY = 0;
		switch (hAlign) {
			case 0: {
				anchor = 16;
				drawY = y;
				break;
			}
			case 1: {
				anchor = 2;
				drawY = y + (h >> 1);
				break;
			}
			case 2: {
				anchor = 32;
				drawY = y + h;
			}
		}
		switch (vAlign) {
			case 0: {
				anchor |= 4;
				drawX = x;
				break;
			}
			case 1: {
				anchor |= 1;
				drawX = x + (w >> 1);
				break;
			}
			case 2: {
				anchor |= 8;
				drawX = x + w;
			}
		}
		GameData.currentText = text;
		// The measure result carries the line breaks for width `w`, and the text is drawn with
		// them from the anchor point.
		if (option == 2) {
			short[] pages = GameData.font.measure(GameData.currentText, w, false);
			GameData.font.drawText(g, GameData.currentText, pages, drawX, drawY, 0, -1, anchor, -1, false);
			return;
		}
		// Works out its own anchor and point again, identical to the ones above, for the
		// non-scrolling path at the end of this branch.
		if (option == 3) {
			String text2 = GameData.currentText;
			Graphics g2 = g;
			int hAlign_2 = 0;
			int text_ax = 0;
			int text_ay = 0;
			switch (hAlign) {
				case 0: {
					hAlign_2 = 16;
					text_ay = y;
					break;
				}
				case 1: {
					hAlign_2 = 2;
					text_ay = y + (h >> 1);
					break;
				}
				case 2: {
					hAlign_2 = 32;
					text_ay = y + h;
				}
			}
			switch (vAlign) {
				case 0: {
					hAlign_2 |= 4;
					text_ax = x;
					break;
				}
				case 1: {
					hAlign_2 |= 1;
					text_ax = x + (w >> 1);
					break;
				}
				case 2: {
					hAlign_2 |= 8;
					text_ax = x + w;
				}
			}
			// The ticker's y is moved up by half of the font's `getTextWidth` value, and its x is
			// the box's left edge.
			int text_hy = text_ay - (GameData.font.getTextWidth() >> 1);
			GameData.font.prepare(text2, null);
			// text wider than the box scrolls as a ticker in one of the message slots
			if (CameraHelper.viewWidth > w) {
				int idx = -1;
				int found = -1;
				// Reuses a slot already holding equal text, so that ticker keeps its scroll
				// position across frames. Otherwise it claims the first empty slot. If all 10
				// slots are in use, nothing is drawn this frame.
				for (int i = 0; i < 10; ++i) {
					if (GameData.messages[i] == null || !text2.equals(GameData.messages[i])) continue;
					idx = i;
					break;
				}
				if (idx == -1) {
					for (int i = 0; i < 10; ++i) {
						if (GameData.messages[i] != null) continue;
						found = i;
						break;
					}
					if (found != -1) {
						GameData.messageStart[found] = 0;
						GameData.messageAge[found] = 0;
						GameData.messages[found] = text2;
						GameData.messageScroll[found] = 0;
						GameData.messageWidth[found] = w;
						// Twenty `updateMessages` calls pass before a new ticker starts moving.
						GameData.messageTimer[found] = 20;
						int n = found;
						// Advancing `messageStart` on every draw keeps the slot alive; see
						// `updateMessages`.
						GameData.messageStart[n] = GameData.messageStart[n] + GameData.frameDelta;
						// Clips to the box width over the full screen height for the drawing, then
						// restores the saved full-screen clip.
						GameData.setClip(GameData.graphics, x, 0, w, GameData.screenHeight);
						GameData.font.drawText(g2, text2, x, text_hy, 0);
						GameData.setClip(GameData.graphics, 0, 0, GameData.savedClipW, GameData.savedClipH);
					}
					return;
				}
				int n = idx;
				GameData.messageStart[n] = GameData.messageStart[n] + GameData.frameDelta;
				GameData.setClip(GameData.graphics, x, 0, w, GameData.screenHeight);
				GameData.font.drawText(g2, text2, x - GameData.messageScroll[idx], text_hy, 0);
				GameData.setClip(GameData.graphics, 0, 0, GameData.savedClipW, GameData.savedClipH);
				return;
			}
			GameData.font.drawText(g2, GameData.currentText, text_ax, text_ay, hAlign_2);
			return;
		}
		// `pages[0]` is used as the line count. For example, 5 lines at lineHeight 12 give 60,
		// which exceeds h = 40, so the text scrolls anchored TOP|HCENTER (17). Then rows = 60 + 20
		// = 80, and a second copy 80 lower is drawn as the first scrolls out, so the text loops.
		if (option == 4) {
			short[] pages = GameData.font.measure(GameData.currentText, w, false);
			int lineHeight = GameData.font.getCharHeight() + GameData.font.getSpacing();
			if (pages[0] * lineHeight > h) {
				drawY = y;
				anchor = 17;
				drawX = x + (w >> 1);
			} else {
				// Text that fits resets the shared offset, so a scroll left over from other text
				// cannot shift it.
				GameData.scrollOffset = 0;
			}
			int rows = pages[0] * lineHeight + (h >> 1);
			GameData.setClip(GameData.graphics, x, y, w, h);
			GameData.font.drawText(g, GameData.currentText, pages, drawX, drawY - GameData.scrollOffset, 0, -1, anchor, -1, false);
			if (pages[0] * lineHeight > h) {
				if (GameData.scrollOffset < rows && GameData.scrollOffset + h >= rows) {
					GameData.font.drawText(g, GameData.currentText, pages, drawX, drawY + rows - GameData.scrollOffset, 0, -1, anchor, -1, false);
				}
				// Once a full loop has been scrolled, `resetScroll` also zeroes `scrollTick`, so
				// there is again a 70-frame pause before movement.
				if (GameData.scrollOffset + 1 >= rows) {
					FormWidgets.resetScroll();
				}
				if (GameData.scrollTick > 70) {
					++GameData.scrollOffset;
				} else {
					++GameData.scrollTick;
				}
			}
			GameData.setClip(GameData.graphics, 0, 0, GameData.savedClipW, GameData.savedClipH);
			return;
		}
		GameData.font.drawText(g, GameData.currentText, drawX, drawY, anchor);
	}

	/**
	 * Called once per frame for the ticker slots. Age grows by `frameDelta` on every call, but
	 * start grows only when `drawAlignedText` draws the slot, so age minus start rises only while
	 * the text goes undrawn. After 2000 such units the slot is freed.
	 */
	public static void updateMessages() {
		for (int i = 0; i < 10; ++i) {
			if (GameData.messages[i] == null) continue;
			GameData.messageAge[i] += GameData.frameDelta;
			GameData.font.prepare(GameData.messages[i], null);
			int maxScroll = CameraHelper.viewWidth;
			--GameData.messageTimer[i];
			if (GameData.messageTimer[i] > 0) continue;
			// Scrolling moves 1 pixel per call once the timer runs out. For example, with a
			// measured width of 150 and a box of 100, a scroll of 151 becomes 151 - 150 - 100 =
			// -99, so the text re-enters from the right edge. When the scroll comes back to 0, the
			// 20-call pause starts again.
			++GameData.messageScroll[i];
			if (GameData.messageScroll[i] > maxScroll) {
				GameData.messageScroll[i] -= maxScroll;
				GameData.messageScroll[i] -= GameData.messageWidth[i];
			} else if (GameData.messageScroll[i] == 0) {
				GameData.messageTimer[i] = 20;
			}
			if (GameData.messageAge[i] - GameData.messageStart[i] < 2000) continue;
			FormWidgets.clearMessage(i);
		}
	}

	public static boolean isRunning() {
		if (!GameData.stopped) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the first 5 + slot 4 values from the saved row, one fewer for type 1; with slot 4 =
	 * 10, a type-2 row gets slots 0 to 14 back. It also clears every flag bit and reloads labels:
	 * type 2 from the text id in slot 17, type 6 from slot 10, and null otherwise or when the id
	 * is negative.
	 */
	static void restoreLayer(int layerId) {
		for (int i = GameData.savedCells[layerId].length - 1; i >= 0; --i) {
			int j = 5 + GameData.savedCells[layerId][i][4];
			if (GameData.savedCells[layerId][i][0] == 1) {
				--j;
			}
			while (--j >= 0) {
				GameData.cells[layerId][i][j] = GameData.savedCells[layerId][i][j];
			}
			GameData.cellFlags[layerId][i] = 0;
			if (GameData.cells[layerId][i][0] == 2 && GameData.cells[layerId][i][17] >= 0) {
				GameData.cellLabels[layerId][i] = GameData.getText(GameData.cells[layerId][i][17]);
				continue;
			}
			if (GameData.cells[layerId][i][0] == 6 && GameData.cells[layerId][i][10] >= 0) {
				GameData.cellLabels[layerId][i] = GameData.getText(GameData.cells[layerId][i][10]);
				continue;
			}
			GameData.cellLabels[layerId][i] = null;
		}
	}

	static String getMenuText(int itemId) {
		return GameData.formatLabel(itemId, GameData.labelStyle, "\u00a0");
	}

	/**
	 * `flag` true clears bit 4 (mask 0xFFFFFFFB) and false sets it; other bits are kept.
	 */
	static void setCellBlocked(int layer, int index, boolean flag) {
		if (flag) {
			GameData.cellFlags[layer][index] = (short) (GameData.cellFlags[layer][index] & 0xFFFFFFFB);
		} else {
			GameData.cellFlags[layer][index] = (short) (GameData.cellFlags[layer][index] | 4);
		}
	}

	static boolean isCellEnabled(int layer, int index) {
		return GameData.cells[layer][index][9] != 0;
	}

	public static void clearPendingAction() {
		for (int i = 0; i < 1; ++i) {
			GameData.pendingEventIds[i] = -1;
		}
	}

	/**
	 * Saves the clip and clips to `hudRects[0]` minus 40 pixels of height. It draws the actor 40
	 * pixels lower and fills an 8-pixel bar ending 40 pixels above the screen bottom, then
	 * restores the clip. `sceneId` is not read.
	 */
	public static void drawHud(Graphics g, int sceneId) {
		int oldX = GameData.clipX(GameData.graphics);
		int oldY = GameData.clipY(GameData.graphics);
		int oldW = GameData.clipWidth(GameData.graphics);
		int oldH = GameData.clipHeight(GameData.graphics);
		GameData.setClip(GameData.graphics, GameData.hudRects[0][6], GameData.hudRects[0][7], GameData.hudRects[0][8], GameData.hudRects[0][9] - 40);
		Actor.drawActor(g, GameData.hudRects[0][6], GameData.hudRects[0][7] + 40, 0);
		GameData.graphics.setColor(16370566);
		GameData.fillRect(GameData.graphics, 0, GameData.screenHeight - 40 - 8, GameData.width, 8);
		GameData.setClip(GameData.graphics, oldX, oldY, oldW, oldH);
	}

	/**
	 * Counts down and stops at 0.
	 */
	public static void decrementWait() {
		--GameData.waitTimer;
		if (GameData.waitTimer <= 0) {
			GameData.waitTimer = 0;
		}
	}

	/**
	 * The last page is reached when the rows shown cover the rest of the list; for example, offset
	 * 2 plus 5 rows against 7 entries is true.
	 */
	private static boolean isLastPage() {
		if (GameData.pageOffset + GameData.itemCount >= GameData.groupCount) {
			return true;
		}
		return false;
	}

	/**
	 * The scene id is stored first so that handlers of event 6 can read it from `pendingEvent`.
	 */
	static void changeScene(int sceneId) {
		GameData.pendingEvent = sceneId;
		GameData.queueEvent(6, true, false, 0);
	}

	/**
	 * Per-tick driver. A request from `enterState` wins over a refresh from `resumeGame`. While
	 * the menu is inactive nothing else runs.
	 */
	static void updateGame() {
		if (GameData.requestState) {
			GameData.requestState = false;
			GameData.active = true;
			GameData.redrawNeeded = true;
		} else if (GameData.pendingRefresh) {
			GameData.pendingRefresh = false;
			GameData.active = false;
		}
		if (!GameData.active) {
			return;
		}
		// After `waitingForLoad` is set, `cooldown` counts down one call at a time. At 0, a
		// `LoadTask` thread starts and the caller sleeps 1 second. Until then every call returns
		// early.
		if (GameData.waitingForLoad) {
			if (GameData.cooldown <= 0) {
				GameData.waitingForLoad = false;
				try {
					Thread thread = new Thread(new LoadTask());
					thread.start();
					try {
						Thread.sleep(1000L);
					}
					catch (InterruptedException e) {
					}
				}
				catch (Exception e) {
				}
			}
			--GameData.cooldown;
			return;
		}
		// Outside battle, the cooldown also gates the key-19 action below.
		if (GameData.cooldown > 0 && !ScreenController.isInBattle()) {
			--GameData.cooldown;
		}
		short selectedValue = -1;
		int keyAction = -1;
		// States 1 and 8 step the cursor back and states 2 and 14 step it forward. States 5 and 11
		// select the cursor cell. States 18 and 19 set a key action that applies only when nothing
		// was selected.
		switch (GameData.state) {
			case 1: 
			case 8: {
				GameData.redrawNeeded = true;
				// Cell 7 is the first item row. Stepping back from it moves the page one entry
				// earlier if possible and refills the rows.
				if (GameData.cursor == 7) {
					GameData.dirtyFlag = true;
					if (!FormWidgets.isFirstPage()) {
						GameData.dirtyFlag = true;
						GameData.redrawNeeded = true;
						--GameData.pageOffset;
						GameData.setPending(-1, false);
					}
					FormWidgets.refreshItems();
				}
				FormWidgets.setCellHighlighted(12, GameData.cursor, false);
				// The highlight bit moves from the old cursor cell to the new one. The back step
				// passes `groupCount` as the upper bound, while the forward step passes
				// `itemCount`.
				GameData.cursor = PetManager.stepCursor(GameData.cursor, 7, 7 + GameData.groupCount - 1, false, false);
				FormWidgets.setCellHighlighted(12, GameData.cursor, true);
				break;
			}
			case 2: 
			case 14: {
				GameData.redrawNeeded = true;
				// Stepping forward from the last visible row pages forward by one entry when more
				// entries remain.
				if (GameData.cursor == 7 + GameData.itemCount - 1) {
					GameData.dirtyFlag = true;
					if (!FormWidgets.isLastPage()) {
						GameData.dirtyFlag = true;
						GameData.redrawNeeded = true;
						++GameData.pageOffset;
						GameData.setPending(-1, false);
					}
					FormWidgets.refreshItems();
				}
				FormWidgets.setCellHighlighted(12, GameData.cursor, false);
				GameData.cursor = PetManager.stepCursor(GameData.cursor, 7, 7 + GameData.itemCount - 1, true, false);
				FormWidgets.setCellHighlighted(12, GameData.cursor, true);
				break;
			}
			case 5: 
			case 11: {
				if (GameData.menuMode != 2) {
					GameData.dirtyFlag = true;
				}
				// The selected cell is read after the switch; menu mode 2 skips the full redraw.
				GameData.pendingCell = GameData.cursor;
				break;
			}
			case 18: {
				if (GameData.menuMode == 0) {
					GameData.dirtyFlag = true;
					keyAction = 3;
					break;
				}
				if (GameData.menuMode != 2) break;
				GameData.dirtyFlag = true;
				keyAction = 2;
				break;
			}
			case 19: {
				if (GameData.cooldown > 0 && !ScreenController.isInBattle()) break;
				GameData.dirtyFlag = true;
				if (GameData.menuMode != 0) break;
				keyAction = 2;
			}
		}
		// The chosen value is slot 10 of the selected item cell, and `pendingCell` is reset so the
		// value is used only once.
		if (GameData.pendingCell == -1) {
			selectedValue = -1;
		} else {
			short cellValue = GameData.cells[GameData.activeLayer][GameData.pendingCell][10];
			GameData.pendingCell = -1;
			selectedValue = cellValue;
		}
		// Key 128 resumes the game. Key 256 acts as back (-100) in modes other than 0 and 4, opens
		// mode 4 from mode 0, and in mode 4 cancels and clears `selectedSlot`.
		if (GameData.keyPressed(128)) {
			FormWidgets.resumeGame();
			GameData.setPending(6, false);
		} else if (GameData.keyPressed(256)) {
			if (GameData.menuMode != 4) {
				if (GameData.menuMode != 0) {
					selectedValue = -100;
				} else {
					FormWidgets.enterState(4);
					GameData.setPending(7, false);
				}
			} else {
				GameData.setPending(7, false);
				GameData.selectedSlot = -1;
			}
		}
		boolean closeMenu = true;
		// Key action 2 maps to 29 and key action 3 to 11, so those keys act like picking those
		// entries.
		if (selectedValue < 0) {
			if (keyAction == 2) {
				selectedValue = 29;
			} else if (keyAction == 3) {
				selectedValue = 11;
			}
		}
		// Each mode handles its values; a branch clears `closeMenu` when it keeps the menu open.
		// Otherwise, including for values no case matches, `setPending(6)` is called at the end.
		if (selectedValue != -1) {
			switch (GameData.menuMode) {
				case 0: {
					switch (selectedValue) {
						case 14: {
							FormWidgets.enterState(3);
							break;
						}
						case 10: {
							if (GameData.toggles[0] && GameData.toggles[1]) {
								closeMenu = false;
							}
							ScreenController.startAnimation(11, false, true);
							break;
						}
						case 29:
						case 13:
						case -100: {
							closeMenu = false;
							GameData.setPending(7, false);
							FormWidgets.setDirty();
							// The cursor goes back to `returnCell` in battle, in scene 24 or when
							// `keepCursor` is set; otherwise it goes to the last menu item.
							if (ScreenController.isInBattle() || GameData.scene == 24 || GameData.keepCursor) {
								GameData.cursor = GameData.returnCell;
							} else {
								GameData.cursor = GameData.menuItems.length - 1;
							}
							GameData.prevCursor = GameData.returnCell;
							GameData.keepCursor = false;
							if (GameData.scene != 47 && GameData.scene != 9 && GameData.scene != 25 && !GameData.locked && GameData.flags[14]) {
								PetManager.refreshPets();
							}
							FormWidgets.resumeGame();
							GameData.dirtyFlag = true;
							GameData.reloadLevel = true;
							break;
						}
						case 11: {
							closeMenu = false;
							GameData.setPending(6, false);
							FormWidgets.enterState(4);
							break;
						}
						case 7: {
							FormWidgets.enterState(2);
							break;
						}
						case 37: {
							FormWidgets.enterState(5);
							break;
						}
						case 12: {
							FormWidgets.enterState(111);
							break;
						}
						// Starts the delayed load handled at the top of `updateGame`, 10 ticks
						// from now.
						case 62: {
							GameData.setPending(7, false);
							GameData.cooldown = 10;
							GameData.waitingForLoad = true;
							break;
						}
					}
					break;
				}
				case 1: {
					switch (selectedValue) {
						case 1: {
							FormWidgets.enterState(5);
							break;
						}
						case 2:
						case -100: {
							closeMenu = false;
							GameData.setPending(7, false);
							FormWidgets.enterState(0);
						}
					}
					break;
				}
				case 2: {
					switch (selectedValue) {
						case 9: {
							ScreenController.startAnimation(10, false, true);
							break;
						}
						// Values 50/51 and 52/53 are on/off pairs. Each flips its toggle and swaps
						// its own id for its partner's in `selectedIds`, so the row then offers
						// the opposite choice.
						case 50: {
							GameData.toggles[0] = false;
							FormWidgets.replacePendingAction(50, 51);
							FormWidgets.refreshIfPending(0);
							GameData.redrawNeeded = true;
							GameData.dirtyFlag = true;
							break;
						}
						case 51: {
							GameData.toggles[0] = true;
							FormWidgets.replacePendingAction(51, 50);
							// Rebuilds once with `silent` set and once with it cleared.
							GameData.silent = true;
							MenuHelper.rebuildMenu();
							GameData.silent = false;
							MenuHelper.rebuildMenu();
							GameData.redrawNeeded = true;
							GameData.dirtyFlag = true;
							break;
						}
						case 52: {
							GameData.toggles[1] = false;
							FormWidgets.replacePendingAction(52, 53);
							FormWidgets.refreshIfPending(1);
							closeMenu = false;
							GameData.redrawNeeded = true;
							GameData.dirtyFlag = true;
							break;
						}
						case 53: {
							closeMenu = false;
							GameData.toggles[1] = true;
							FormWidgets.replacePendingAction(53, 52);
							MenuHelper.rebuildMenu();
							GameData.setPending(1, false);
							GameData.redrawNeeded = true;
							GameData.dirtyFlag = true;
							break;
						}
						case 29:
						case -100: {
							MenuHelper.rebuildMenu();
							GameData.setPending(7, false);
							closeMenu = false;
							FormWidgets.refreshIfPending(1);
							FormWidgets.enterState(0);
						}
					}
					break;
				}
				case 4: {
					switch (selectedValue) {
						case 1: {
							// Sets `MenuHelper.busy` and blocks the caller for 1 second before
							// resetting the pending action.
							MenuHelper.busy = true;
							try {
								Thread.sleep(1000L);
							}
							catch (Exception e) {
							}
							closeMenu = false;
							Screens.resetPendingAction();
							break;
						}
						case 2:
						case -100: {
							closeMenu = false;
							GameData.setPending(7, false);
							FormWidgets.enterState(0);
						}
					}
					break;
				}
				case 5: {
					switch (selectedValue) {
						case 1: {
							GameData.exitRequested = true;
							GameData.frameCount = 0;
							FormWidgets.updateCell(12, 0, 0, 0);
							Screens.setActiveView(5, true);
							if (ScreenController.isInBattle()) {
								GameData.setMuted(false);
							}
							break;
						}
						case 2:
						case -100: {
							closeMenu = false;
							GameData.setPending(7, false);
							FormWidgets.enterState(0);
						}
					}
					break;
				}
				case 3: {
					switch (selectedValue) {
						case 1: {
							Screens.setActiveView(4, true);
							break;
						}
						case 2:
						case -100: {
							closeMenu = false;
							GameData.setPending(7, false);
							FormWidgets.enterState(0);
						}
					}
					break;
				}
				case 111: {
					switch (selectedValue) {
						case 1: {
							// Entities are updated and a collection is requested before the save
							// thread starts, and the caller then waits 1 second.
							Thread saveThread = new Thread(new SaveTask());
							Screens.updateAllEntities();
							System.gc();
							saveThread.start();
							try {
								Thread.sleep(1000L);
								Screens.resetPendingAction();
							}
							catch (InterruptedException e) {
							}
							break;
						}
						case 2:
						case -100: {
							closeMenu = false;
							GameData.setPending(7, false);
							FormWidgets.enterState(0);
						}
					}
				}
			}
			if (closeMenu) {
				GameData.setPending(6, false);
			}
		}
	}

	/**
	 * Draws one cell according to its type (panel, region, sprite, text, clip or framed sprite).
	 * It returns true only for type 7, which replaces the clip with the cell's rectangle. Type 6
	 * and type 1 are skipped when hidden, and type 2 is skipped without a label or a slot 18 flag.
	 */
	static boolean updateCell(int layerIndex, int index, int offsetX, int offsetY) {
		boolean skipLayer = false;
		switch (GameData.cells[layerIndex][index][0]) {
			case 4: {
				GameData.drawPanel(GameData.graphics, layerIndex, index, offsetX, offsetY);
				break;
			}
			case 6: {
				if (GameData.cells[layerIndex][index][9] == 0) break;
				FormWidgets.drawRegion(layerIndex, index, offsetX, offsetY);
				break;
			}
			case 1: {
				if (GameData.cells[layerIndex][index][9] == 0) break;
				GameData.drawSpriteCell(layerIndex, index, offsetX, offsetY);
				break;
			}
			case 2: {
				if (GameData.cellLabels[layerIndex][index] == null || GameData.cells[layerIndex][index][18] == 0) break;
				GameData.drawText(GameData.cellLabels[layerIndex][index], layerIndex, index, offsetX, offsetY);
				break;
			}
			case 7: {
				skipLayer = true;
				short cx = GameData.cells[layerIndex][index][2];
				short cy = GameData.cells[layerIndex][index][3];
				short cw = GameData.cells[layerIndex][index][5];
				short ch = GameData.cells[layerIndex][index][6];
				GameData.setClip(GameData.graphics, cx, cy, cw, ch);
				break;
			}
			// The position comes from the saved row plus the offset and is written into the live
			// row, so repeated calls never build up offsets.
			case 403: {
				int spriteId = GameData.cells[layerIndex][index][5];
				short frame = GameData.cells[layerIndex][index][7];
				short cx = GameData.savedCells[layerIndex][index][2];
				short cy = GameData.savedCells[layerIndex][index][3];
				GameData.savedClip[0] = GameData.clipX(GameData.graphics);
				GameData.savedClip[1] = GameData.clipY(GameData.graphics);
				GameData.savedClip[2] = GameData.clipWidth(GameData.graphics);
				GameData.savedClip[3] = GameData.clipHeight(GameData.graphics);
				CameraHelper spr = GameData.sprites[spriteId];
				spr.setFrame(frame);
				GameData.cells[layerIndex][index][2] = (short) (cx + offsetX);
				GameData.cells[layerIndex][index][3] = (short) (cy + offsetY);
				GameData.updateViewport(layerIndex, index);
				int scl = GameData.clipX(GameData.graphics);
				int sct = GameData.clipY(GameData.graphics);
				int sel = GameData.clipX(GameData.graphics) + GameData.clipWidth(GameData.graphics) - 1;
				int seb = GameData.clipY(GameData.graphics) + GameData.clipHeight(GameData.graphics) - 1;
				int edl = GameData.viewport[0];
				int edt = GameData.viewport[1];
				int edr = GameData.viewport[0] + GameData.viewport[2] - 1;
				int edb = GameData.viewport[1] + GameData.viewport[3] - 1;
				// draw only when the viewport overlaps the current clip
				if (edr >= scl && edl <= sel && edb >= sct && edt <= seb) {
					GameData.setClip(GameData.graphics, GameData.viewport[0], GameData.viewport[1], GameData.viewport[2], GameData.viewport[3]);
					spr.drawFrame(GameData.graphics, GameData.cells[layerIndex][index][6], GameData.cells[layerIndex][index][2], GameData.cells[layerIndex][index][3], 0, 0, 0);
					GameData.setClip(GameData.graphics, GameData.savedClip[0], GameData.savedClip[1], GameData.savedClip[2], GameData.savedClip[3]);
				}
			}
		}
		return skipLayer;
	}

	/**
	 * Stores the value in slot 16, clamped to slots 14 and 15; with a range of 0 to 10, 15 becomes
	 * 10 and -3 becomes 0.
	 */
	static void setCellValue(int layer, int index, int value) {
		short[] cell = GameData.cells[layer][index];
		// clamp to the cell's [min, max] range
		int clamped = value < cell[14] ? (int) cell[14] : value > cell[15] ? (int) cell[15] : value;
		GameData.cells[layer][index][16] = (short) clamped;
	}

	/**
	 * Bit 1 of `cellFlags` marks the highlighted cell.
	 */
	static void setCellHighlighted(int layer, int index, boolean flag) {
		if (flag) {
			GameData.cellFlags[layer][index] = (short) (GameData.cellFlags[layer][index] | 1);
		} else {
			GameData.cellFlags[layer][index] = (short) (GameData.cellFlags[layer][index] & 0xFFFFFFFE);
		}
	}

	/**
	 * Row i shows list entry `pageOffset + i`; with offset 2, row 0 shows entry 2. A negative id
	 * keeps the row's current item. Entries whose `itemFlags` bit 1 is clear get slots 6 and 8
	 * back from the saved row and are passed as not open.
	 */
	private static void refreshItems() {
		int sourceIndex = GameData.pageOffset;
		for (int i = 0; i < GameData.itemCount; ++i) {
			if (GameData.selectedIds[sourceIndex] >= 0) {
				GameData.assignCellItem(GameData.activeLayer, GameData.itemCells[i], GameData.selectedIds[sourceIndex]);
			}
			FormWidgets.setCellAttribute(GameData.activeLayer, GameData.itemCells[i], 15, GameData.itemValueA[sourceIndex]);
			FormWidgets.setCellAttribute(GameData.activeLayer, GameData.itemCells[i], 16, GameData.itemValueB[sourceIndex]);
			if ((GameData.itemFlags[sourceIndex] & 1) == 0) {
				FormWidgets.restoreCellAttribute(GameData.activeLayer, GameData.itemCells[i], 6);
				FormWidgets.restoreCellAttribute(GameData.activeLayer, GameData.itemCells[i], 8);
			}
			FormWidgets.setCellOpen(GameData.activeLayer, GameData.itemCells[i], (GameData.itemFlags[sourceIndex] & 1) != 0);
			++sourceIndex;
		}
		// The lead cell shows only when earlier entries exist and the trail cell only when later
		// entries exist.
		if (GameData.leadCell >= 0) {
			FormWidgets.setCellEnabled(GameData.activeLayer, GameData.leadCell, !FormWidgets.isFirstPage());
		}
		if (GameData.trailCell >= 0) {
			FormWidgets.setCellEnabled(GameData.activeLayer, GameData.trailCell, !FormWidgets.isLastPage());
		}
	}

	static void drawRegion(int layer, int index, int dx, int dy) {
		GameData.fillRegion(GameData.graphics, layer, index, dx, dy);
	}

	public static int getItemValue(int itemId) {
		// Looks up the item's row through `indexOfItem` and returns column 2.
		return GameData.itemTable[GameData.indexOfItem(itemId)][2];
	}

	public static void flushPendingDraw() {
		// The flush request is consumed first. A pending draw also resets `Actor` before the actor
		// is drawn with no graphics.
		if (GameData.flushRequested[0]) {
			GameData.flushRequested[0] = false;
			if (GameData.drawPending[0]) {
				Actor.reset();
				GameData.drawPending[0] = false;
			}
			Actor.drawActor(null, 0, 0, 0);
		}
	}

	public static void resetScroll() {
		GameData.scrollOffset = 0;
		GameData.scrollTick = 0;
	}

	public static void refreshIfPending(int type) {
		for (int i = 0; i < 1; ++i) {
			// Updates the menu only when the service is ready and either no event is pending (id
			// below 0) or the pending item's column 1 equals `type`.
			if (!FormWidgets.isServiceReady() || GameData.pendingEventIds[i] >= 0 && GameData.itemTable[GameData.indexOfItem(GameData.pendingEventIds[i])][1] != type) continue;
			MenuHelper.updateMenu();
		}
	}

	/**
	 * The first call while inactive refreshes the menu, makes the first set flag below `pageCount`
	 * other than 38 and 9 the scene, and remembers the slot 2 value of layer 12 cell 2. The layer
	 * is restored before `selectCell` because restoring clears the flags and `selectCell` hides
	 * the rows. `itemCount` 5 is a cap that `layoutItems` reduces to `groupCount`. `requestState`
	 * makes the next `updateGame` activate the menu.
	 */
	static void enterState(int menuId) {
		if (!GameData.active) {
			int i;
			FormWidgets.refreshIfPending(1);
			for (i = 0; i < GameData.pageCount; ++i) {
				if (!GameData.flags[i] || i == 38 || i == 9) continue;
				GameData.scene = i;
				break;
			}
			GameData.startCell = GameData.cells[12][2][2];
		}
		GameData.menuMode = menuId;
		GameData.requestState = true;
		FormWidgets.restoreLayer(12);
		FormWidgets.selectCell(12, 4);
		GameData.itemCount = 5;
		FormWidgets.setCellEnabled(12, 2, false);
		FormWidgets.setCellEnabled(12, 3, false);
		switch (GameData.menuMode) {
			case 3: {
				GameData.showText(GameData.getText(42));
				GameData.setCellTarget(2, 0, -1, -1);
				GameData.setCellTarget(1, 0, -1, -1);
				break;
			}
			case 1: {
				GameData.cursor = 7;
				GameData.pendingCell = -1;
				FormWidgets.setCellHighlighted(12, GameData.cursor, true);
				FormWidgets.setMessage(GameData.getText(15), false);
				GameData.setCellTarget(2, 0, -1, -1);
				GameData.setCellTarget(1, 0, -1, -1);
				break;
			}
			case 0: {
				// Event 48 is queued when flag 48 is set, save state is not 2, and either battle
				// is on or the cursor is off (5, 5).
				if (GameData.flags[48] && GameData.saveState != 2 && (ScreenController.isInBattle() || ScreenController.isInBattle() || GameData.cursorX != 5 || GameData.cursorY != 5)) {
					GameData.queueEvent(48, false, false, 0);
				}
				if (GameData.keepCursor) {
					GameData.cursor = 7;
					if (!GameData.lockedFlag || !GameData.lockedFlag) {
						if (ScreenController.isInBattle() || !GameData.flags[48]) {
							GameData.keepCursor = false;
						}
					}
				} else {
					GameData.cursor = 7;
				}
				GameData.pendingCell = -1;
				FormWidgets.setCellHighlighted(12, GameData.cursor, true);
				if (GameData.hasBonus) {
					GameData.setCellTarget(62, 0, 8, 9);
				}
				GameData.setCellTarget(37, 0, 8, 4);
				GameData.setCellTarget(7, 0, 8, 6);
				// The fixed layout adds one more entry here, between entries 7 and 10.
				if (GameData.useFixed) {
					GameData.setCellTarget(12, 2, 0, 134);
				}
				GameData.setCellTarget(10, 0, 8, 10);
				FormWidgets.setCellEnabled(12, 2, true);
				FormWidgets.setCellAttribute(12, 2, 2, GameData.startCell);
				FormWidgets.setCellEnabled(12, 3, true);
				break;
			}
			case 4: {
				if (ScreenController.isInBattle()) {
					FormWidgets.setMessage(GameData.getText(25), false);
				} else {
					FormWidgets.setMessage(GameData.getText(26), false);
				}
				GameData.setCellTarget(2, 0, -1, -1);
				GameData.setCellTarget(1, 0, -1, -1);
				GameData.cursor = 7;
				GameData.pendingCell = -1;
				FormWidgets.setCellHighlighted(12, GameData.cursor, true);
				break;
			}
			case 5: {
				FormWidgets.setMessage(GameData.getText(36), false);
				GameData.setCellTarget(2, 0, -1, -1);
				GameData.setCellTarget(1, 0, -1, -1);
				GameData.cursor = 7;
				GameData.pendingCell = -1;
				FormWidgets.setCellHighlighted(12, GameData.cursor, true);
				SpriteFactory.cache = null;
				Screens.updateAllEntities();
				break;
			}
			case 111: {
				FormWidgets.setMessage(GameData.getText(710), false);
				GameData.setCellTarget(2, 0, -1, -1);
				GameData.setCellTarget(1, 0, -1, -1);
				GameData.cursor = 7;
				GameData.pendingCell = -1;
				FormWidgets.setCellHighlighted(12, GameData.cursor, true);
				break;
			}
			case 2: {
				GameData.cursor = 7;
				GameData.pendingCell = -1;
				FormWidgets.setCellHighlighted(12, GameData.cursor, true);
				if (GameData.toggles[1]) {
					GameData.setCellTarget(52, 0, 8, 6);
				} else {
					GameData.setCellTarget(53, 0, 8, 6);
				}
				if (GameData.toggles[0]) {
					GameData.setCellTarget(50, 0, 8, 6);
				} else {
					GameData.setCellTarget(51, 0, 8, 6);
				}
				GameData.setCellTarget(9, 0, 8, 10);
			}
		}
		// Runs after every mode, so the rows added above are placed and filled.
		FormWidgets.layoutItems();
	}

	/**
	 * Returns a copy of the fields from 18 onward of the record whose field 14 equals the index.
	 * If several match, the last wins; if none do, it returns null.
	 */
	static int[] getCellData(int recordIndex) {
		int[] values = null;
		for (int i = 0; i < GameData.records.length; ++i) {
			if (GameData.records[i][14] != recordIndex) continue;
			values = new int[GameData.records[i].length - 18];
			try {
				for (int j = 0; j < values.length; ++j) {
					values[j] = GameData.records[i][j + 18];
				}
			}
			catch (Exception e) {
			}
		}
		return values;
	}

	static int getCellIndex(int layer, int index) {
		// -1 means no animation; other values lose their 0x600 mode bits.
		short raw = GameData.cells[layer][index][7];
		if (raw == -1) {
			return -1;
		}
		int actor = raw & ~0x600;
		return actor;
	}

	/**
	 * All four edges count as inside.
	 */
	public static boolean isInRect(int pointX, int pointY, int left, int top, int right, int bottom) {
		if (pointX >= left && pointX <= right && pointY >= top && pointY <= bottom) {
			return true;
		}
		return false;
	}

	static void setCellEnabled(int layer, int index, boolean flag) {
		GameData.cells[layer][index][9] = (short) (flag ? 1 : 0);
	}

	/**
	 * Allocates 83 empty layers for the live, saved, flag and label tables. The layers are null
	 * until filled elsewhere, so this must run before any cell access.
	 */
	static void initLayers(CameraHelper[] sprites) {
		GameData.sprites = sprites;
		GameData.cells = new short[83][][];
		GameData.savedCells = new short[83][][];
		GameData.cellFlags = new short[83][];
		GameData.cellLabels = new String[83][];
		for (int i = 0; i < 83; ++i) {
			GameData.cells[i] = null;
			GameData.savedCells[i] = null;
			GameData.cellFlags[i] = null;
			GameData.cellLabels[i] = null;
		}
		GameData.reset();
	}

	private static boolean isFirstPage() {
		if (GameData.pageOffset <= 0) {
			return true;
		}
		return false;
	}

	public static boolean isPendingAction(int actionId) {
		boolean pending = false;
		// Only slot 0 exists, so this compares `actionId` with `pendingEventIds[0]`.
		for (int i = 0; i < 1; ++i) {
			if (GameData.pendingEventIds[i] != actionId) continue;
			pending = true;
		}
		return pending;
	}

	static void setCellFrame(int layer, int index, int value) {
		FormWidgets.setCellAttribute(layer, index, 6, value);
	}

	/**
	 * Runs only while active and a redraw is wanted. A dirty pass redraws the whole layer.
	 * Otherwise only the old and new cursor cells are redrawn, and mode 2 also redraws the cursor
	 * cell. Both flags are cleared at the end.
	 */
	static void updateSelection() {
		if (!GameData.active) {
			return;
		}
		if (GameData.redrawNeeded) {
			if (GameData.dirtyFlag) {
				// In mode 2, cell 10 takes slots 6 and 8 from cell 11 whenever their slot 6 values
				// differ.
				if (GameData.menuMode == 2 && GameData.cells[12][10][6] != GameData.cells[12][11][6]) {
					GameData.cells[12][10][6] = GameData.cells[12][11][6];
					GameData.cells[12][10][8] = GameData.cells[12][11][8];
				}
				GameData.setCellOffset(12, 0, 0);
				if (GameData.cursor >= 7 && GameData.cursor < 7 + GameData.itemCount) {
					short frame = GameData.cells[12][GameData.cursor][8];
					short value = GameData.cells[12][GameData.cursor][15];
					// Slot 8 is set to 18 and slot 15 to -1 only for this draw, and both are
					// restored afterwards, so the highlight style never stays in the cell.
					FormWidgets.setCellAttribute(12, GameData.cursor, 8, 18);
					FormWidgets.setCellAttribute(12, GameData.cursor, 15, -1);
					FormWidgets.drawRegion(12, GameData.cursor, 0, 0);
					FormWidgets.setCellAttribute(12, GameData.cursor, 8, frame);
					FormWidgets.setCellAttribute(12, GameData.cursor, 15, value);
				}
			}
			if (GameData.menuMode == 2) {
				short iconX = GameData.cells[28][9][2];
				short iconY = GameData.cells[28][9][3];
				// Mode 2 draws frame 75 of the first tile set at the position of layer 28 cell 9.
				GameData.tileSets[0].drawFrame(GameData.graphics, 75, iconX, iconY, 0, 0, 0);
			}
			if (!GameData.dirtyFlag && GameData.cursor >= 7 && GameData.cursor < 7 + GameData.itemCount) {
				for (int i = 0; i < GameData.cells[12].length; ++i) {
					if ((i == GameData.cursor || i == GameData.lastCursor) && GameData.cursor != GameData.lastCursor) {
						FormWidgets.updateCell(12, i, 0, 0);
						continue;
					}
					if (GameData.menuMode != 2) continue;
					FormWidgets.updateCell(12, GameData.cursor, 0, 0);
				}
			}
			if (GameData.cursor >= 7 && GameData.cursor < 7 + GameData.itemCount) {
				// `lastCursor` remembers this row so the next non-dirty pass can redraw it without
				// the highlight.
				GameData.lastCursor = GameData.cursor;
				short frame = GameData.cells[12][GameData.cursor][8];
				short value = GameData.cells[12][GameData.cursor][15];
				FormWidgets.setCellAttribute(12, GameData.cursor, 8, 18);
				FormWidgets.setCellAttribute(12, GameData.cursor, 15, -1);
				FormWidgets.drawRegion(12, GameData.cursor, 0, 0);
				FormWidgets.setCellAttribute(12, GameData.cursor, 8, frame);
				FormWidgets.setCellAttribute(12, GameData.cursor, 15, value);
			}
			GameData.dirtyFlag = false;
			GameData.redrawNeeded = false;
		}
	}

	public static boolean isEmpty(String text) {
		if (text == null || text.length() == 0) {
			return true;
		}
		return false;
	}

	private static void restoreCellAttribute(int layer, int index, int slot) {
		// Copies one slot back from the saved copy of the cell.
		GameData.cells[layer][index][slot] = GameData.savedCells[layer][index][slot];
	}

	public static void clearMessage(int i) {
		// Frees the ticker slot so `drawAlignedText` can claim it.
		GameData.messageStart[i] = 0;
		GameData.messageAge[i] = 0;
		GameData.messages[i] = null;
		GameData.messageScroll[i] = 0;
		GameData.messageWidth[i] = 0;
		GameData.messageTimer[i] = 0;
	}

	private static void replacePendingAction(int oldId, int newId) {
		// Only the first match among the `groupCount` entries is replaced, and the rows are then
		// refilled.
		for (int i = 0; i < GameData.groupCount; ++i) {
			if (GameData.selectedIds[i] != oldId) continue;
			GameData.selectedIds[i] = newId;
			break;
		}
		FormWidgets.refreshItems();
	}

	static boolean isSpecialCellSet() {
		return GameData.cells[7][3][18] != 0;
	}

	static void drawSpriteAt(int[] sprites, int id, int index, int offsetX, int offsetY) {
		// `id` is used as the layer, and the cell's slots 2 and 3 plus the offsets give the draw
		// point.
		short[] state = GameData.cells[id][index];
		GameData.drawSprite(sprites, id, index, state[2] + offsetX, state[3] + offsetY);
	}

	/**
	 * Layer 33 holds the player cells. A negative slot 7 draws without a sub-animation; otherwise
	 * the 0x600 mode bits are stripped first. A missing tile set draws nothing.
	 */
	static void drawPlayerSprite(int[] target, int scene, int playerId) {
		short spriteId = GameData.cells[33][playerId][5];
		short animId = GameData.cells[33][playerId][6];
		short actorCode = GameData.cells[33][playerId][7];
		CameraHelper spr = GameData.tileSets[spriteId];
		if (spr == null) {
			return;
		}
		if (actorCode >= 0) {
			spr.drawAt(target, actorCode & ~0x600, animId, GameData.cells[33][playerId][2], GameData.cells[33][playerId][3]);
		} else {
			spr.drawAt(target, animId, GameData.cells[33][playerId][2], GameData.cells[33][playerId][3]);
		}
	}
}
