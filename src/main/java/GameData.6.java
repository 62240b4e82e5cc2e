/*
 * Keeps the game's shared state in static fields on a MIDP Canvas and draws level content into
 * screenGraphics. Level content is held as tile tables indexed by layer and cell: levelTiles for
 * numeric fields, attrs for bit flags and labels for text. drawSpriteRow and the paint methods
 * read these tables. The two menu routines are phase-driven: phase 0 sets up, phase 1 handles
 * input, and later phases draw or restore the widget mode. On exit they return to the time saved
 * at entry through ScreenController. assignUnitSlot plays unitTable entries through MenuHelper,
 * the "is_tut" record store holds the tutorial flag, and loadMap moves per-map state from
 * FormWidgets through itemStates into each new SpriteFactory.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so the helpers share it without an instance, and screenGraphics must
 * be set before any drawing method runs.
 */
public final class GameData extends Canvas implements Runnable {
    static final int screenWidth;
    static final int screenHeight;
    static final int centerX;
    static boolean hasSaveData;
    static boolean isActive;
    static int[][] levelPathData;
	static String basePath;
    static String currentHint;
    static int tickCount;
	private static int baseTime;
    public static int selectedIndex;
	public static boolean hasPainted;
    private static CameraHelper cursorSprite;
    public static CameraHelper activeMenu;
    private static StringBuffer textBuffer;
    public static int currentLevel2;
    static int counterN;
    static int buildingCount;
    static final int[] keyCodes;
    static boolean[] flags;
	static boolean[] visibleFlags;
	static int[][] frameCounters;
    static int[][] cellDataGrid;
    static String[] commandLabels;
	public static ItemList menu;
    public static boolean[] enabledFlags;
    public static int[] counts;
    static int[][][] layerTiles;
    static int[][][][] animationTable;
    public static boolean autoPlay;
    static int savedScrollX;
    static int homeX;
    static int homeY;
    static boolean savedAutoPlay;
    static int savedMode;
    static boolean cheatsEnabled;
    static Actor mapLoader;
    public static SpriteFactory mapHolder;
    /**
     * Indexed by field 5 of a tile; a null entry makes every paint method skip that cell silently.
     */
    static CameraHelper[] sprites;
    private static int menuPageA;
    private static int menuReturnTime;
    private static int menuPageB;
    private static int optionsReturnTime;
    static int cursorX;
    static int cursorY;
    static boolean animating;
    static int currentMode;
    static final int[][] unitTable;
    public static boolean[] soundFlags;
    public static int[] slotOccupant;
    public static boolean[] slotUsed;
	/**
	 * getSaveData hands out this same array, so a caller's writes show up here too.
	 */
	private static byte[] saveBytes;
    /**
     * Indexed [layer][cell][field]. For sprite cells, fields 2 and 3 are the offset added to the
     * draw origin, 5 is the sprite index, 6 the frame and 7 the transform. Colour and bar cells
     * reuse the same slots with other meanings.
     */
    static short[][][] levelTiles;
    /**
     * Read instead of levelTiles by resetFrameFlags when live is false; it must have at least as
     * many rows per layer as levelTiles, because that loop's bound comes from levelTiles.
     */
    static short[][][] levelTilesCopy;
	/**
	 * Per-cell bits: 1 selects frame field 8, 4 selects field 11, 8 and 16 bracket drawing with
	 * pressKey/releaseKey, 64 means draw once, and 128 marks that draw as done.
	 */
	static short[][] attrs;
    static String[][] labels;
    /**
     * Output of computeSlotRect as x, y, width, height; it keeps stale values when the cell's mode
     * is neither 0 nor 1.
     */
    public static int[] cellBounds;
    static String currentText;
    public static int menuCursorX;
    public static int menuCursorY;
    /**
     * queueEntry writes at this index and then increments it, so queueX/Y/W/H must be sized for
     * every entry queued before the count goes back to zero.
     */
    static int queueSize;
    static int[] queueX;
    static int[] queueY;
    static int[] queueW;
    static int[] queueH;
    static boolean flagM;
    static boolean flagN;
    /**
     * Indexed by map id; loadMap fills it from FormWidgets and then copies it into the new map's
     * state.
     */
    static int[][] itemStates;
    public static SpriteFactory[] actors;
	public static SpriteFactory currentMap;
    static int bonusCounter;
    static int attackPhase;
    static int currentBranch;
    static int currentSlot;
    static boolean headerDrawn;
    static boolean isMapOpen;
    static int stage;
    static int actionId;
    static int activeIndex;
	static int anchorX;
	static int anchorY;
    public static Graphics screenGraphics = null;
    private static int[][] cachedLevels;

    static void resetState() {
        PetManager.reset();
    }

    /**
     * In the true pass, units are drawn under the two 40-pixel bands and the overlay. While
     * attackPhase is 3, 4 or 5, sprites paint before the second unit pass and are skipped once
     * headerDrawn is set. In every other phase, sprites paint after the second unit pass, so they
     * end up on top.
     */
    public static void drawHud() {
        drawUnits(true);
        screenGraphics.setColor(4908543);
        int width = screenWidth;
        fillRect(screenGraphics, 0, 0, width, 40);
        screenGraphics.setColor(16370566);
        // The bottom band starts 40 pixels above the screen's bottom edge, so on a 320-pixel-high
        // screen it covers y 280 to 319.
        int top = screenHeight - 40;
        int width2 = screenWidth;
        fillRect(screenGraphics, 0, top, width2, 40);
        FormWidgets.drawOverlay(screenGraphics, 0);
        if (attackPhase != 5 && attackPhase != 4 && attackPhase != 3) {
            drawUnits(false);
            SpriteFactory.paintAll();
			return;
		}

        if (!headerDrawn) {
            SpriteFactory.paintAll();
		}

        drawUnits(false);
    }

    // Drops rows whose first element is -1.
    private static short[][] compactShortRows(short[][] rows) {
        int removed = 0;
        for (int r = 0; r < rows.length; r++) {
            if (rows[r][0] == -1) {
                removed++;
			}
		}

        short[][] result;
        if (removed > 0) {
            // Every output row takes the length of rows[0], so all rows are expected to share that
            // length; an empty input never reaches this line because removed stays 0.
            result = new short[rows.length - removed][rows[0].length];
            int out = 0;
            for (int r = 0; r < rows.length; r++) {
                if (rows[r][0] != -1) {
                    int col = 0;
                    for (int c = 0; c < rows[r].length; c++) {
                        result[out][col] = rows[r][c];
                        col++;
					}

                    out++;
				}
			}

        } else {
            result = rows;
		}

        return result;
	}

    // Drops rows whose first element is -1.
    private static byte[][] compactByteRows(byte[][] rows) {
        int removed = 0;
        for (int r = 0; r < rows.length; r++) {
            if (rows[r][0] == -1) {
                removed++;
			}
		}

        byte[][] result;
        if (removed > 0) {
            result = new byte[rows.length - removed][rows[0].length];
            int out = 0;
            for (int r = 0; r < rows.length; r++) {
                if (rows[r][0] != -1) {
                    int col = 0;
                    for (int c = 0; c < rows[r].length; c++) {
                        result[out][col] = rows[r][c];
                        col++;
					}

                    out++;
				}
			}

        } else {
            result = rows;
		}

        return result;
	}

    private static void updateMainMenu(int phase) {
        if (phase == 0) {
            menuCursorX = 0;
            menuCursorY = 0;
            menuPageA = 0;
			// Records the time on entry so that every exit path below returns to the screen that
			// was active before the menu opened.
			menuReturnTime = baseTime;
            FormWidgets.resetLayer(28);
            FormWidgets.setCellVisible(28, 10, true);
            FormWidgets.setLabel(28, 3, getText(9));
            Screens.showPage(menuPageA);
            FormWidgets.setMode(1);
        }

        if (phase == 1) {
            int action = -1;
            // actionId 3 or 12 steps back a page (action 7), 4 or 10 steps forward (action 8), and
            // 18 leaves the menu (action 9). The highlight moves between widget cells 7 and 8 of
            // layer 12 to match.
            switch (actionId) {
                case 3:
                case 12:
                    FormWidgets.setHighlight(12, 8, false);
                    action = 7;
                    FormWidgets.setHighlight(12, 7, true);
                    break;
                case 4:
                case 10:
                    FormWidgets.setHighlight(12, 7, false);
                    action = 8;
                    FormWidgets.setHighlight(12, 8, true);
                    break;
                case 18:
                    activeIndex = 0;
                    action = 9;
                    break;
                default:
                    break;
			}

            if (action != -1) {
                switch (action) {
                    case 7:
                        menuCursorX = 0;
                        menuCursorY = 0;
                        // Adding 30 modulo 31 steps back one page with wrap-around across pages
                        // 0–30: from page 0 the result is 30, and from page 5 it is 4.
                        menuPageA = (menuPageA + 30) % 31;
                        assignUnitSlot(6, false);
                        Screens.showPage(menuPageA);
                        break;
                    case 9:
                        assignUnitSlot(7, false);
                        ScreenController.switchTo(menuReturnTime, true, false);
                        FormWidgets.showScreen(2);
                        break;
                    default:
                        menuCursorX = 0;
                        menuCursorY = 0;
                        // Steps forward with wrap-around: page 30 goes to 0.
                        menuPageA = (menuPageA + 1) % 31;
                        assignUnitSlot(6, false);
                        Screens.showPage(menuPageA);
                        break;
				}
			}

            // Key mask 256 leaves just as action 9 does, but does not switch the form screen.
            if (hasKeyBit(256)) {
                assignUnitSlot(7, false);
                ScreenController.switchTo(menuReturnTime, true, false);
			}

            // Key mask 128 cancels the widget before returning and then plays id 6 rather than id
            // 7.
            if (hasKeyBit(128)) {
                FormWidgets.cancel();
                ScreenController.switchTo(menuReturnTime, true, false);
                assignUnitSlot(6, false);
			}
		}

        if (phase == 2) {
            drawSpriteRow(28, 0, 0);
		}

        // Phase 3 only raises flagM and flagN; other code reads them.
        if (phase == 3) {
            flagM = true;
            flagN = true;
		}
	}

    /**
     * Same phase layout as updateMainMenu, but it pages across 32 option pages and plays id 0 in
     * immediate mode (true) on entry.
     */
    private static void updateOptionsMenu(int phase) {
        if (phase == 0) {
            menuCursorX = 0;
            menuCursorY = 0;
            menuPageB = 0;
			optionsReturnTime = baseTime;
            FormWidgets.resetLayer(28);
            FormWidgets.setLabel(28, 3, getText(10));
            Screens.showOptionsPage(menuPageB);
            FormWidgets.setMode(1);
            assignUnitSlot(0, true);
		}

        if (phase == 1) {
            int action = -1;
            switch (actionId) {
                case 3:
                case 12:
                    FormWidgets.setHighlight(12, 8, false);
                    action = 7;
                    FormWidgets.setHighlight(12, 7, true);
                    break;
                case 4:
                case 10:
                    FormWidgets.setHighlight(12, 7, false);
                    action = 8;
                    FormWidgets.setHighlight(12, 8, true);
                    break;
                case 18:
                    activeIndex = 0;
                    action = 9;
                    break;
                default:
                    break;
				}

            if (action != -1) {
                switch (action) {
                    case 7:
                        FormWidgets.resetScroll();
                        // Adding 31 modulo 32 steps back one page: from page 0 the result is 31.
                        menuPageB = (menuPageB + 31) % 32;
                        assignUnitSlot(6, false);
                        Screens.showOptionsPage(menuPageB);
                        break;
                    case 9:
                        assignUnitSlot(7, false);
                        ScreenController.switchTo(optionsReturnTime, true, false);
                        FormWidgets.showScreen(0);
                        assignUnitSlot(-1, false);
                        break;
                    default:
                        FormWidgets.resetScroll();
                        // Steps forward: page 31 wraps to 0.
                        menuPageB = (menuPageB + 1) % 32;
                        assignUnitSlot(6, false);
                        Screens.showOptionsPage(menuPageB);
                        break;
				}
			}

            if (hasKeyBit(256)) {
                ScreenController.switchTo(optionsReturnTime, true, false);
                assignUnitSlot(-1, false);
			}

            if (hasKeyBit(128)) {
                FormWidgets.cancel();
                ScreenController.switchTo(optionsReturnTime, true, false);
                assignUnitSlot(-1, false);
			}
		}

        if (phase == 2) {
            drawSpriteRow(28, 0, 0);
		}

        if (phase == 3) {
            FormWidgets.setMode(1);
		}

        // Phase 5 re-enters like a short phase 0: it restores the widget mode and plays id 0
        // again, but keeps the current page and the saved return time.
        if (phase == 5) {
            FormWidgets.setMode(1);
            assignUnitSlot(0, true);
		}
	}

    static int getViewX() {
		return cursorX;
	}

    static int getViewY() {
		return cursorY;
	}

    // True when the point lies inside the 240x320 view at the current scroll position.
    static boolean isInView(int x, int y) {
        if (x > cursorX + 240) {
            return false;
        }
        if (x < cursorX) {
            return false;
        }
        if (y > cursorY + 320) {
            return false;
        }
        if (y < cursorY) {
            return false;
        }
        return true;
	}

    public static boolean hasKeyBit(int mask) {
        if ((0 & mask) != 0) {
            return true;
		} else {
            return false;
		}
	}

    /**
     * The index wraps modulo 2048, so 2050 reads string 2. A negative index stays negative under
     * Java's remainder, so -1 stays -1.
     */
    public static String getText(int index) {
        return getStringAt(0 + index % 2048);
	}

    /**
     * Splits the milliseconds by integer division. For example, 3725000 gives 1 hour, 2 minutes
     * and 5 seconds, formatted as "1:02:05". Minutes and seconds are zero-padded and hours are
     * not, and a zero hours part is omitted entirely, so 65000 gives "01:05".
     */
    static String formatTime(int millis, boolean padded) {
        int hours = millis / 3600000;
        int rest;
        int minutes = (rest = millis - hours * 3600000) / 60000;
        int seconds = (rest - minutes * 60000) / 1000;
        String hoursText = new StringBuffer().append("").append(hours).toString();
        String minutesText = minutes >= 10 ? new StringBuffer().append("").append(minutes).toString() : new StringBuffer().append("0").append(minutes).toString();
        String secondsText = seconds >= 10 ? new StringBuffer().append("").append(seconds).toString() : new StringBuffer().append("0").append(seconds).toString();
        String result = "";
        if (hours > 0) {
            result = new StringBuffer().append(result).append(hoursText).append(":").toString();
		}

        if (hours > 0 || minutes > 0) {
            result = new StringBuffer().append(result).append(minutesText).append(":").toString();
		}

        // For any non-negative input, seconds is at least 0, so the seconds part is always
        // present: an input of 0 gives "00".
        if (seconds >= 0) {
            result = new StringBuffer().append(result).append(secondsText).toString();
		}

        return result;
	}

    /**
     * Column 0 of unitTable is the id, column 1 the kind and column 2 the priority. The id is
     * played through MenuHelper (mode 0 when z1 is true, otherwise 1) and recorded in slotOccupant
     * and slotUsed. -1 or a kind whose soundFlags entry is off returns with no effect.
     */
    public static void assignUnitSlot(int unit, boolean z1) {
        int mode = z1 ? 0 : 1;
        int target = unit;
        int isDouble;
        // Kind-1 entries require soundFlags[1] and all other kinds require soundFlags[0]. The id
        // must exist in unitTable, because the index from findUnitIndex is used directly.
        if (unit != -1 && ((isDouble = unitTable[findUnitIndex(target)][1] == 1 ? 1 : 0) == 0 || soundFlags[1]) && (isDouble != 0 || soundFlags[0])) {
            int slot = -1;
            int bestValue = unitTable[findUnitIndex(target)][2];
            int isSpecial = unitTable[findUnitIndex(target)][1] == 1 ? 1 : 0;

            // Only slot 0 is examined. A free slot is taken at once. Inside this if, a negative
            // occupant blocks the play.
            for (int s = 0; s < 1; s++) {
                if (!FormWidgets.isBusy() && !slotUsed[s]) {
                    slot = s;
                    bestValue = 0;
                    if (isSpecial == 0) {
                        break;
					}
				} else {
                    if (slotOccupant[s] < 0) {
                        slot = -1;
                        break;
					}

                    // When both the new id and the occupant are kind 1, the new one replaces the
                    // occupant only if FormWidgets ranks its priority higher; otherwise nothing
                    // plays.
                    if (isSpecial != 0 && unitTable[findUnitIndex(slotOccupant[s])][1] == 1) {
                        if (FormWidgets.isHigherPriority(FormWidgets.getPriority(target), FormWidgets.getPriority(slotOccupant[s]))) {
                            slot = s;
                            break;
						}

                        slot = -1;
                        break;
					}

                    // For other pairings, the slot is taken when isHigherPriority(new priority,
                    // occupant priority) holds, comparing the two values from column 2.
                    if (FormWidgets.isHigherPriority(bestValue, unitTable[findUnitIndex(slotOccupant[s])][2])) {
                        bestValue = unitTable[findUnitIndex(slotOccupant[s])][2];
                        slot = s;
					}
				}
			}

            int chosen = slot;
            if (slot != -1) {
                MenuHelper.play(target, mode);
                slotOccupant[chosen] = target;
                slotUsed[chosen] = true;
			}

		}
	}

    /**
     * Linear search on column 0. With duplicate ids, the first row wins; an unknown id yields -1.
     */
    public static int findUnitIndex(int unit) {
        int index = -1;
        for (int i = 0; i < unitTable.length; i++) {
            if (unitTable[i][0] == unit) {
                index = i;
                break;
			}
		}

        return index;
	}

    public static byte[] getSaveData() {
        return saveBytes;
	}

    /**
     * Any exception, such as a missing record 1 in a freshly created store, leaves data null,
     * which is treated as pending. The tutorial is also pending when the stored byte is 1, because
     * saveTutorialFlag writes 0 for done.
     */
    private static boolean isTutorialPending() {
        byte[] data = null;
        RecordStore store = null;
        try {
            data = (store = RecordStore.openRecordStore("is_tut", true)).getRecord(1);
		} catch (Exception ex) {
		} finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
		}

        if (data == null) {
            return true;
        } else if (data[0] == 1) {
            return true;
        } else {
            return false;
		}
	}

    /**
     * A new store gets one record added first, so record id 1 exists before setRecord overwrites
     * it. Every failure is swallowed, so a write that does not persist goes unreported.
     */
    public static void saveTutorialFlag(boolean done) {
        byte[] data = new byte[1];
        if (done) {
            data[0] = 0;
		} else {
            data[0] = 1;
		}

        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("is_tut", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
			}

            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
		} catch (Exception ex) {
		}

	}

    // Folds the -3/-2 frame markers into the transform bits and clears the frame.
    static void resetFrameFlags(int layer, boolean live) {
        for (int row = 0; row < levelTiles[layer].length; row++) {
            short[] cell;
            int value;
            if ((cell = live ? levelTiles[layer][row] : levelTilesCopy[layer][row])[0] == 1 && (value = cell[7]) >= 0) {
                switch (cell[6]) {
                    case -3:
						value |= 0x400;
                        break;
                    case -2:
						value |= 0x200;
                        break;
                    default:
						break;
				}

                cell[6] = 0;
                cell[7] = (short) value;
			}
		}
	}

    /**
     * Calls FormWidgets.updateCell with the same delta on every cell of the layer, in cell order.
     */
    static void applyToRow(int layer, int delta) {
        for (int i = 0; i < levelTiles[layer].length; i++) {
            FormWidgets.updateCell(layer, i, delta);
		}

	}

    /**
     * Whole layers are skipped under fixed conditions: layer 30 when flags[1] is set, layer 66
     * with the map open at stage 1, layer 4 when flags[33] is set or the map is open, and the
     * listed layer/flag pairs unless cheatsEnabled is on.
     */
    static void drawSpriteRow(int layer, int x, int y) {
        if (layer == 30 && flags[1]) {
            return;
        }

        if (layer == 66 && isMapOpen && stage == 1) {
            return;
        }

        if (flags[33] && layer == 4) {
            return;
        }

        if (layer == 4 && isMapOpen) {
            return;
        }

        if ((flags[18] && layer == 41 || flags[32] && layer == 38 || flags[23] && layer == 32 || flags[33] && layer == 58 || flags[17] && layer == 39) && !cheatsEnabled) {
            return;
        }

        // The clip is saved before the loop because drawCell can change it. The clip is restored
        // only when some drawCell call returned true.
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        boolean changed = false;

        for (int cell = 0; cell < levelTiles[layer].length; cell++) {
            // With flags[39] set and cheats off, layer 59 draws only cells 19, 20 and 31.
            if (cheatsEnabled || !flags[39] || layer != 59 || cell == 19 || cell == 31 || cell == 20) {
                // Cells with bit 64 are drawn once, then marked with bit 128.
                if ((attrs[layer][cell] & 64) != 0) {
                    if ((attrs[layer][cell] & 128) == 0) {
                        changed |= FormWidgets.drawCell(layer, cell, x, y);
                        attrs[layer][cell] |= 128;
					}
                } else {
                    changed |= FormWidgets.drawCell(layer, cell, x, y);
				}
			}
		}

        if (changed) {
            setClipRect(screenGraphics, clipX, clipY, clipWidth, clipHeight);
		}

	}

    /**
     * Field 10 is read back after FormWidgets stores it, so the label matches whatever value
     * setCellValue actually wrote.
     */
    static void setCellText(int layer, int cell, int value) {
        FormWidgets.setCellValue(layer, cell, 10, value);
        labels[layer][cell] = getText(levelTiles[layer][cell][10]);
	}

    /**
     * Frame choice: attr bit 4 uses field 11, falling back to field 6 when field 11 is -1;
     * otherwise bit 1 uses field 8; otherwise field 6 is used. Bit 4 takes precedence over bit 1.
     */
    static void paintSpriteAt(int[] buffer, int layer, int cell, int x, int y) {
        int hasFlagA = (attrs[layer][cell] & 1) != 0 ? 1 : 0;
        int hasFlagB = (attrs[layer][cell] & 4) != 0 ? 1 : 0;
        short[] cellData;
        short spriteId = (cellData = levelTiles[layer][cell])[5];
        CameraHelper sprite;
        if ((sprite = sprites[spriteId]) == null) {
            return;
        }

        sprite.drawToBuffer(buffer, hasFlagB != 0 ? (cellData[11] == -1 ? cellData[6] : cellData[11]) : (hasFlagA != 0 ? cellData[8] : cellData[6]), x, y);
	}

    static void paintSpriteCurrent(int layer, int cell, int x, int y) {
        paintSprite(screenGraphics, layer, cell, x, y);
	}

    /**
     * A negative transform draws the frame untransformed. Otherwise -1537, which equals ~0x600,
     * clears the 0x200 and 0x400 markers set by resetFrameFlags before drawTransformed sees the
     * value.
     */
    static void paintSprite(Graphics graphics, int layer, int cell, int x, int y) {
        short[] cellData;
        short spriteId = (cellData = levelTiles[layer][cell])[5];
        short frame = cellData[6];
        short transform = cellData[7];
        CameraHelper sprite;
        if ((sprite = sprites[spriteId]) == null) {
            return;
        }

        if (transform < 0) {
            sprite.drawFrame(graphics, frame, cellData[2] + x, cellData[3] + y, 0, 0, 0);
        } else {
            sprite.drawTransformed(graphics, transform & -1537, frame, cellData[2] + x, cellData[3] + y, 0, 0, 0);
		}

	}

    /**
     * Picks the frame with the same rule as paintSpriteAt. Attr bits 8 and 16 wrap the whole draw
     * in pressKey(9) and pressKey(12), and the matching releases run in reverse order afterwards.
     */
    static void paintTile(Graphics graphics, int layer, int cell, int x, int y) {
        short[] cellData = levelTiles[layer][cell];
        int hasFlagA = (attrs[layer][cell] & 1) != 0 ? 1 : 0;
        int flip = (attrs[layer][cell] & 32) != 0 ? 1 : 0;
        int hasFlagD = (attrs[layer][cell] & 4) != 0 ? 1 : 0;
        int hasMask8 = (attrs[layer][cell] & 8) != 0 ? 1 : 0;
        int hasMask10 = (attrs[layer][cell] & 16) != 0 ? 1 : 0;
        short spriteId = cellData[5];
        short frame = hasFlagD != 0 ? (cellData[11] == -1 ? cellData[6] : cellData[11]) : (hasFlagA != 0 ? cellData[8] : cellData[6]);
        CameraHelper sprite;
        if ((sprite = sprites[spriteId]) == null) {
            return;
        }

        if (hasMask8 != 0) {
            pressKey(9);
		}

        if (hasMask10 != 0) {
            pressKey(12);
            if (cachedLevels == null) {
                cachedLevels = new int[13][2];
            }
            cachedLevels[12][1] = 64;
		}

        sprite.drawFrame(graphics, frame, cellData[2] + x, cellData[3] + y, 0, 0, 0);
        // The overlay uses sprite index field 15, frame field 16 and offset fields 17 and 18. It
        // is drawn when field 20 is 0 with a valid sprite index, or when field 20 is 1, bit 1 is
        // set and field 21 is negative.
        if (cellData[15] >= 0 && cellData[20] == 0 || cellData[20] == 1 && hasFlagA != 0 && cellData[21] < 0) {
            sprites[cellData[15]].drawFrame(graphics, cellData[16], cellData[2] + x + cellData[17], cellData[3] + y + cellData[18], 0, 0, 0);
		}

        // With bit 1 set, a non-negative field 21 draws a second frame of the same sprite at the
        // base position.
        if (cellData[21] >= 0 && hasFlagA != 0) {
            sprite.drawFrame(graphics, cellData[21], cellData[2] + x, cellData[3] + y, 0, 0, 0);
		}

        if (labels[layer][cell] != null) {
            currentText = labels[layer][cell];
            // Field 12 equal to 2 makes cursorSprite the active text renderer with palette 0; the
            // assignment persists into later draws.
            if (cellData[12] == 2) {
                (activeMenu = cursorSprite).setPalette(0);
			}

            // Field 19 equal to 1 wraps the label to a width of 240; otherwise it is drawn as a
            // single line. Fields 13 and 14 offset the label from the cell.
            if (cellData[19] == 1) {
                short[] bounds = activeMenu.wrapText(currentText, 240, false);
                activeMenu.drawWrapped(graphics, currentText, bounds, cellData[2] + x + cellData[13], cellData[3] + y + cellData[14], 0, -1, 3, -1, false);
			} else {
                activeMenu.drawString(graphics, currentText, cellData[2] + x + cellData[13], cellData[3] + y + cellData[14], 3);
			}
		}

        if (hasMask10 != 0) {
            releaseKey(12);
		}

        if (hasMask8 != 0) {
            releaseKey(9);
		}

        if (flip != 0) {
            ((Image) null).getHeight();
		}

	}

    /**
     * In colour cells, fields 5 and 6 are the rectangle's width and height. The low bytes of
     * fields 7–10 pack into ARGB, so alpha 255 with red 255 and zeros elsewhere gives 0xFFFF0000.
     */
    static void paintColoredSprite(Graphics graphics, int layer, int cell, int x, int y) {
        short[] cellData;
        int drawX = (cellData = levelTiles[layer][cell])[2] + x;
        int drawY = cellData[3] + y;
        short spriteId = cellData[5];
        short frame = cellData[6];
        int red = cellData[8] & 255;
        int green = cellData[9] & 255;
        int blue = cellData[10] & 255;
        int alpha;
        int color = (alpha = cellData[7] & 255) << 24 | red << 16 | green << 8 | blue;
        // Fully opaque colours use a plain fill and alpha 0 draws nothing. Any alpha in between
        // registers the colour and goes through drawPatternClipped.
        if (alpha == 255) {
            graphics.setColor(color);
            fillRect(graphics, drawX, drawY, spriteId, frame);
        } else if (alpha > 0) {
            registerKey(color);
            drawPatternClipped(graphics, drawX, drawY, spriteId, frame);
		}

	}

    static void drawTextAt(String text, int layer, int cell) {
        drawTextOffset(text, layer, cell, 0, 0);
	}

    /**
     * A null text draws nothing. Otherwise the cell's position plus the offset, and fields 5, 6,
     * 10, 9 and 12 in that order, are passed to FormWidgets.drawText.
     */
    static void drawTextOffset(String text, int layer, int cell, int dx, int dy) {
        Graphics screen = screenGraphics;
        int offY = dy;
        int offX = dx;
        int cellIndex = cell;
        int layerIndex = layer;
        String label = text;
        Graphics target = screen;
        if (label != null) {
            short[] cellData = levelTiles[layerIndex][cellIndex];
            FormWidgets.drawText(target, label, cellData[2] + offX, cellData[3] + offY, cellData[5], cellData[6], cellData[10], cellData[9], cellData[12]);
		}

	}

    // Fills cellBounds with the filled part of a bar cell: horizontal for mode 0, vertical for mode 1.
    static void computeSlotRect(int layer, int cell) {
        short[] cellData;
        short maxValue = (cellData = levelTiles[layer][cell])[15];
        short minValue = cellData[14];
        short value = cellData[16];
        int reversed = cellData[17] > 0 ? 1 : 0;
        int ratio = (value - minValue << 8) / (maxValue - minValue);
        switch (cellData[10]) {
            case 0:
                {
                    int length = roundShift8(ratio * cellData[8]);
                    // When field 17 is positive, the bar grows from the far edge, so its x is the
                    // cell's x plus its width minus the filled length.
                    if (reversed != 0) {
                        cellBounds[0] = cellData[2] + cellData[8] - length;
                        cellBounds[1] = cellData[3];
                        cellBounds[2] = length;
                        cellBounds[3] = cellData[9];
                        return;
                    }
                    cellBounds[0] = cellData[2];
                    cellBounds[1] = cellData[3];
                    cellBounds[2] = length;
                    cellBounds[3] = cellData[9];
                    return;
                }
            case 1:
                {
                    int length = roundShift8(ratio * cellData[9]);
                    if (reversed != 0) {
                        cellBounds[0] = cellData[2];
                        cellBounds[1] = cellData[3] + cellData[9] - length;
                        cellBounds[2] = cellData[8];
                        cellBounds[3] = length;
                        return;
                    }
                    cellBounds[0] = cellData[2];
                    cellBounds[1] = cellData[3];
                    cellBounds[2] = cellData[8];
                    cellBounds[3] = length;
                    break;
                }
            default:
                break;
        }
	}

    static void queueEntry(int x, int y, int w, int h) {
        queueX[queueSize] = x;
        queueY[queueSize] = y;
        queueW[queueSize] = w;
        queueH[queueSize] = h;
        queueSize++;
	}

    static void showMessage2(String message) {
        FormWidgets.showMessage(message, true);
	}

    /**
     * Map id 0 means no map and returns null. Failures in either copy are ignored and the map is
     * still returned. PetManager.prepareMap runs between the two copies unless skipPrepare is set.
     */
    static SpriteFactory loadMap(int mapId, int mode, boolean skipPrepare) {
        if (mapId == 0) {
            return null;
        }

        int[] data = FormWidgets.getMapState(mapId);

        try {
            copyArray(data, 0, itemStates[mapId], 0, itemStates[mapId].length);
		} catch (Exception ex) {
		}

        SpriteFactory map = SpriteFactory.create(mode, mapId);
        if (!skipPrepare) {
            PetManager.prepareMap(mapId);
		}

        try {
            copyArray(itemStates[mapId], 0, map.state, 0, itemStates[mapId].length);
		} catch (Exception ex) {
		}

        return map;
	}

    public static void clearMapCache() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
		}

	}

    /**
     * The scroll is saved only in mode 1, while the anchor, autoPlay and currentMode are always
     * copied into the home and saved fields. The map loads with mode 3 and without prepareMap.
     * Mode 1 places it at y 230 instead of 215.
     */
    public static void initLevel(int mapId, int mode) {
        if (mode == 1) {
            savedScrollX = cursorX;
		}

        homeX = anchorX;
        homeY = anchorY;
        savedAutoPlay = autoPlay;
        savedMode = currentMode;
        SpriteFactory.releaseLayer(0);
        SpriteFactory.releaseLayer(1);
		SpriteFactory.hideLayer(2);
		SpriteFactory.hideLayer(3);
        SpriteFactory.hideLayer(4);
        SpriteFactory.resetLayers();
        (currentMap = loadMap(mapId, 3, true)).init();
        if (mode != 1) {
            currentMap.setPosition(centerX, 215);
		} else {
            currentMap.setPosition(centerX, 230);
		}

        currentMap.flags |= 512;
        currentMap.state[41] = -1;
        // The map's appearance comes from values[10] of the first record in the current branch and
        // slot's group.
        PetRecord rec = PetManager.getGroup(currentBranch, currentSlot, 0).records[0];
        currentMap.setAppearance(rec.values[10]);
        bonusCounter = 0;
	}

    static PetRecord getMapLayer(int slot, int layer) {
        return PetManager.getGroup(slot, layer, 0).records[0];
	}

    /**
     * Acts only on records of kind 3. Subtracting 120, half the 240-pixel view, centres the item:
     * an item at x 400 gives currentMode 280.
     */
    static void drawSelectedHeader(int index) {
        if (PetManager.getCurrentGroup().records[index].kind == 3) {
            screenGraphics.setColor(16370566);
            int top = screenHeight - 40;
            int width = screenWidth;
            fillRect(screenGraphics, 0, top, width, 40);
            int pos = PetManager.getItemX(index);
            animating = true;
            currentMode = pos - 120;
		}
	}

    /**
     * Uses the same centring as drawSelectedHeader but scrolls through Screens and keeps the
     * current vertical position.
     */
    static void scrollToItem(int index) {
        if (PetManager.getCurrentGroup().records[index].kind == 3) {
            Screens.scrollTo(PetManager.getItemX(index) - 120, cursorY);
		}
	}

    /**
     * A null out array is replaced with a new two-element array before the checks run. The method
     * returns null when values[1] is 0 or the first entry's level is below min; otherwise
     * getSlotPoint fills out, which is then returned.
     */
    static int[] fetchSlotBounds(int slot, int min, int mode, int[] out) {
        PetRecord rec = PetManager.getCurrentGroup().records[slot];
        if(out==null)	out = new int[2];
        if (rec.values[1] == 0) {
			return null;
		}

        if (rec.entries[0].level < min) {
			return null;
		}

        getSlotPoint(slot, min, out, mode);
        return out;
	}
}
