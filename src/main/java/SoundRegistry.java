/*
 * Runs a menu built from cells on layer 12, and supplies the drawing, text, animation, save and
 * sound helpers it uses, all through static GameEngine state. A layer is an array of short records
 * (cells) in animFrames: field 0 is the type, field 10 is on/off and field 11 is a type-6 cell's
 * action id. animOffsets keeps the initial copy, animLengths keeps bit flags and textTable keeps
 * the strings. enterState rebuilds the menu: restoreLevel resets the cells, selectCell anchors a
 * list and collects its type-6 cells, addRecord calls follow, and layoutPages positions the
 * entries and has refreshPage fill them. Each tick, handleInput moves the highlight or maps the
 * chosen cell's action id to a transition for the current state (bossY). updateSelection then
 * redraws using the killActivated and killBlocked flags that handleInput leaves.
 */
import javax.microedition.lcdui.Graphics;

public final class SoundRegistry {
    /**
     * Field 10 is the on/off flag that setActive and setCellEnabledOn write as 1 or 0, and that
     * applyCell checks before drawing a type-1 or type-6 cell.
     */
    static boolean isActive(int slot, int idx) { return GameEngine.animFrames[slot][idx][10] != 0; }

    /**
     * Makes cell idx on the given layer the anchor of a list. It records layer and cell, takes the
     * layout axis from field 7 and zeroes the entry count and page offset. It takes the centre
     * point and step spacing, then sorts the type-6 cells after the anchor into two navigation
     * markers and the list cells. List cells are switched off here and switched back on by
     * layoutPages.
     */
    static void selectCell(int slot, int idx) {
        GameEngine.selLayer = slot;
        GameEngine.selCell  = idx;

        // Only the value 1 gives a horizontal row; every other field-7 value lays the list out
        // vertically.
        GameEngine.selHorizontal = (GameEngine.animFrames[slot][idx][7] == 1);
        // bossTimer serves as the entry count: layoutPages caps visibleCount at it, isPageFull
        // compares against it and replaceEntry scans that many entries.
        GameEngine.bossTimer   = 0;
        // Paging starts again at entry 0, so refreshPage fills the first visible cell from entry
        // 0.
        GameEngine.pageOffset   = 0;
        // The base point is the anchor's centre. For example, field 3 = 40 and field 6 = 30 give
        // baseX 40 + 15 = 55; baseY uses fields 2 and 5 the same way.
        GameEngine.baseX        = GameEngine.animFrames[slot][idx][3] + GameEngine.animFrames[slot][idx][6] / 2;
        GameEngine.baseY        = GameEngine.animFrames[slot][idx][2] + GameEngine.animFrames[slot][idx][5] / 2;

        int stepCell = idx;
        // Only the step for the chosen axis is set; the other step keeps its old value, which
        // layoutPages does not read for this layout.
        if (GameEngine.selHorizontal) {
            // With fixedSpacing, horizontal entries sit 26 apart whatever field 8 of the anchor
            // holds.
            if (GameEngine.fixedSpacing) {
                GameEngine.stepX = 26;
            } else {
                GameEngine.stepX = GameEngine.animFrames[slot][stepCell][8];
            }
        } else {
            GameEngine.stepY = GameEngine.animFrames[slot][stepCell][8];
        }

        // -1 means no cell has been chosen; handleInput reads an action id only when comboTimer is
        // not -1.
        GameEngine.comboTimer = -1;

        // markers that identify the previous/next navigation cells among the following type-6 cells
        int rowIdx = stepCell;
        short minVal = GameEngine.animFrames[slot][rowIdx][9];
        // If fields 9 and 10 hold the same value, the first test below wins, so a matching cell
        // becomes only the previous marker.
        short maxVal = GameEngine.animFrames[slot][rowIdx][10];

        int s = GameEngine.selLayer;
        int total  = GameEngine.animFrames[s].length;
        int preCell=-1, postCell=-1;
        GameEngine.visibleCount = 0;

        // The scan runs to the end of the layer rather than stopping at the first non-type-6 cell.
        // A marker value that appears more than once leaves the last match. cellIndices is written
        // without a capacity check, so the layer must not hold more list cells than that array.
        for (int i = GameEngine.selCell + 1; i < total; i++) {
            if (GameEngine.animFrames[GameEngine.selLayer][i][0] != 6) continue;
            short v = GameEngine.animFrames[GameEngine.selLayer][i][1];
            if (v == minVal) {
                preCell = i;
            } else {
                if (v == maxVal) {
                    postCell = i;
                } else {
                    GameEngine.cellIndices[GameEngine.visibleCount] = i;
                    // List cells start switched off, so cells beyond the entry count that
                    // layoutPages later caps stay hidden.
                    setCellEnabledOn(GameEngine.selLayer, i, false);
                    GameEngine.visibleCount++;
                }
            }
        }
        // Either marker stays -1 when no cell carried its value, and refreshPage then leaves it
        // alone.
        GameEngine.firstNavCell = preCell;
        GameEngine.lastNavCell  = postCell;
    }

    static int getCellType(int slot, int idx) { return GameEngine.animFrames[slot][idx][0]; }

    /**
     * The flag set here is consumed by flushRedraw, which resets AnimationCursor when it sees it;
     * the loop body runs exactly once.
     */
    public static void markDirty() {
        for (int i = 0; i < 1; i++) GameEngine.achievementsActive[0] = true;
    }

    /**
     * Formats idx with GameEngine.formatNumber using a non-breaking space, then appends a space
     * and a string picked by type and count. Type 0 takes string 66 for idx 1 and 67 otherwise;
     * type 1 takes 68 or 69. For example, idx 3 with type 1 gives the formatted 3 followed by " "
     * and string 69. Any other type returns null.
     */
    static String buildLabel(int idx, int type) {
        if (type == 0) {
            if (idx == 1) {
                return GameEngine.formatNumber(idx, GameEngine.weatherType, "\u00A0") + " " + GameEngine.getString(66);
            }
            return GameEngine.formatNumber(idx, GameEngine.weatherType, "\u00A0") + " " + GameEngine.getString(67);
        } else if (type == 1) {
            if (idx == 1) {
                return GameEngine.formatNumber(idx, GameEngine.weatherType, "\u00A0") + " " + GameEngine.getString(68);
            }
            return GameEngine.formatNumber(idx, GameEngine.weatherType, "\u00A0") + " " + GameEngine.getString(69);
        }
        return null;
    }

    static void setActive(int slot, int idx, boolean on) { GameEngine.animFrames[slot][idx][10] = (short)(on ? 1 : 0); }

    /**
     * Writes tempValue into field 15 and 0 into field 14 of layer 4 cell 8; clampCell reads these
     * two fields as the upper and lower bounds.
     */
    static void setCounter(int cnt, int tempValue) {
        GameEngine.animFrames[4][8][15] = (short) tempValue;
        GameEngine.animFrames[4][8][14] = (short) 0;
    }

    /**
     * Drops one layer's arrays so the cells can be collected. It returns early only when both
     * top-level tables are null. animLengths and textTable for the layer are cleared only when an
     * animOffsets entry exists.
     */
    static void clearSlot(int id, boolean flag) {
        if (GameEngine.animFrames == null && GameEngine.animOffsets == null) return;

        if (GameEngine.animFrames[id] != null) {
            for (int i = 0; i < GameEngine.animFrames[id].length; i++) GameEngine.animFrames[id][i] = null;
            GameEngine.animFrames[id] = null;
        }
        if (GameEngine.animOffsets[id] != null) {
            for (int j = 0; j < GameEngine.animOffsets[id].length; j++) GameEngine.animOffsets[id][j] = null;
            GameEngine.animOffsets[id] = null;
            GameEngine.animLengths[id] = null;
            GameEngine.textTable[id] = null;
        }
    }

    /**
     * Draws the cell itself as a tile when its field 10 is on. It then applies each following cell
     * until the layer ends or another type-6 cell starts, so a type-6 cell heads the group of
     * cells after it.
     */
    static void triggerCell(int layer, int idx, int a, int b) {
        if (GameEngine.animFrames[layer][idx][10] != 0) {
            GameEngine.drawTile(GameEngine.graphics, layer, idx, a, b);
        }
        int cur = idx;
        while (true) {
            cur++;
            if (cur >= GameEngine.animFrames[layer].length) return;
            if (getCellType(layer, cur) == 6) return;
            // The clip flag that applyCell returns for type-7 cells is not used here, so a clip
            // set by such a cell stays in force for the rest of the group.
            SoundRegistry.applyCell(layer, cur, a, b);
        }
    }

    static void setMode(int param) {
        if (param != GameEngine.modeValue) {
            GameEngine.modeValue = param;
        }
    }

    /**
     * Closes the menu overlay. It clears key 48's pressed flag and some bit flags depending on
     * keys 24 and 26, and saves the highlight. It sets stopRequested, which the next handleInput
     * call turns into leaving the menu, and then polls sound category 1.
     */
    static void updateFrame() {
        if (GameEngine.screenId == 5) {
            PetRegistry.updateTimers();
        }
        GameEngine.keysPressed[48] = false;
        if (GameEngine.keysDown[26]) {
            // ~0x0080 clears bit 7 of two layer-33 flag words while key 26 is held.
            GameEngine.animLengths[33][6] &= ~0x0080;
            GameEngine.animLengths[33][7] &= ~0x0080;
        }
        if (GameEngine.keysDown[24]) {
            GameEngine.levelRows[24] &= ~0x0020;
        }
        if (GameEngine.keysDown[26] || GameEngine.keysDown[25] || GameEngine.introState == 1) {
            if (GameEngine.keysDown[26] || GameEngine.introState == 1) {
                GameEngine.setMenuVisible(true);
            }
            // The current highlight is kept in creatureIndex, and handleInput's closing branch
            // copies it back into formCount.
            GameEngine.creatureIndex = GameEngine.formCount;
            GameEngine.applyKeyState(48, false, true);
            Screens.decrementBusyTimer();
        }
        // The flag is only a request: handleInput clears it on its next call, sets inCombo false
        // and raises suppressSprites and hideSprites so drawScene makes its one suppressed pass.
        GameEngine.stopRequested = true;
        pollTicks(1);
    }

    /**
     * busyCount is paired with incrementDecrement, which floors it at zero.
     */
    public static void incrementTimer() { GameEngine.busyCount++; }

    static void refreshSlot(int idx) {
        GameEngine.updateSlotTimer(idx, GameEngine.frameCount);
    }

    /**
     * The value is narrowed to short, so out-of-range input wraps: 70000 is stored as 70000 −
     * 65536 = 4464.
     */
    static void setCellValue(int slot, int cell, int field, int v) {
        GameEngine.animFrames[slot][cell][field] = (short) v;
    }

    /**
     * Field 18 is the flag applyCell checks before drawing a type-2 text cell.
     */
    static void setCellFlag(int slot, int idx, boolean on) { GameEngine.animFrames[slot][idx][18] = (short)(on ? 1 : 0); }

    /**
     * applyCell draws a type-2 cell only when this entry is non-null, and restoreLevel overwrites
     * it from the cell's string id.
     */
    static void setCellText(int slot, int idx, String text) { GameEngine.textTable[slot][idx] = text; }

    static void selectAt(int layer, int idx) { GameEngine.drawItemOn(GameEngine.graphics, layer, idx, 0, 0); }

    /**
     * Every loaded slot is released before slot set "/4" is loaded at index 0.
     */
    public static void loadScene(int mode) {
        String sceneId = null;
        switch (mode) {
            case 0: sceneId = "/4";
            break;
            default: sceneId = "/4";
            break;
        }
        GameEngine.releaseAllSlots();
        GameEngine.loadSlotSet(sceneId, 0);
    }

    /**
     * Uses truncating division and zero-pads the seconds. For example, 125999 ms gives 125 s, then
     * 2 min and 5 s, shown as "2:05". Minutes are not wrapped into hours, so 3600000 ms gives
     * "60:00".
     */
    static String formatTime(int ms) {
        int totalSec = ms / 1000;
        int mins     = totalSec / 60;
        int secs     = totalSec % 60;
        if (secs >= 10) {
            return "" + mins + ":" + secs;
        }
        return "" + mins + ":0" + secs;
    }

    /**
     * Caps the visible count at the entry count, centres the run of cells on the anchor's base
     * point, writes each cell's position and switches it on, then lets refreshPage copy entry data
     * into the cells. For example, a horizontal row with baseX 120, four cells and stepX 26 gives
     * startX = 120 − 3·26/2 = 81, so the cells sit at 81, 107, 133 and 159, centred on 120.
     */
    static void layoutPages() {
        GameEngine.visibleCount = Math.min(GameEngine.bossTimer, GameEngine.visibleCount);
        if (GameEngine.selHorizontal) {
            if (GameEngine.visibleCount == 0) {
                GameEngine.startX = GameEngine.baseX;
            } else {
                // Integer division drops a half step. With two cells and stepX 25, the start is
                // baseX − 12 and the pair sits half a pixel right of centre.
                GameEngine.startX = GameEngine.baseX - (GameEngine.visibleCount - 1) * GameEngine.stepX / 2;
            }
        } else {
            if (GameEngine.visibleCount == 0) {
                GameEngine.startY = GameEngine.baseY;
            } else {
                // startY is centred using stepY, and the loop below moves each row down by stepY.
                GameEngine.startY = GameEngine.baseY - (GameEngine.visibleCount - 1) * GameEngine.stepY / 2;
            }
        }

        int cursor = GameEngine.selHorizontal ? GameEngine.startX : GameEngine.startY;
        for (int i = 0; i < GameEngine.visibleCount; i++) {
            if (GameEngine.selHorizontal) {
                // In a row every cell keeps field 2 at baseY and only field 3 advances; in a
                // column field 3 stays at baseX and field 2 advances.
                setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 2, GameEngine.baseY);
                setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 3, cursor);
                cursor += GameEngine.stepX;
            } else {
                setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 2, cursor);
                setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 3, GameEngine.baseX);
                cursor += GameEngine.stepY;
            }
            // This switches back on the cells that selectCell switched off; cells beyond the
            // capped count stay off.
            setCellEnabledOn(GameEngine.selLayer, GameEngine.cellIndices[i], true);
        }
        // Labels and flags are filled after positioning, and refreshPage also updates the two
        // navigation markers from the new count.
        refreshPage();
    }

    static void setCellLabel(int slot, int cell, String text) {
        GameEngine.textTable[slot][cell] = text;
    }

    /**
     * Passes the negation to setCellHidden, so true here clears bit 4's hidden request path and
     * false takes the other branch.
     */
    static void setCellVisible(int slot, int cell, boolean visible) {
        setCellHidden(slot, cell, !visible);
    }

    /**
     * Bit 4 of the cell's animLengths word; restoreLevel zeroes the whole word, clearing it.
     */
    static boolean isCellHidden(int slot, int cell) {
        return (GameEngine.animLengths[slot][cell] & 4) != 0;
    }

    /**
     * The text always goes to layer 12 cell 1; enterState calls this with false for its prompts,
     * and true stores an upper-case copy.
     */
    static void showMessage(String text, boolean override) {
        if (override) { setCellText(12, 1,
            text.toUpperCase()); }
        else { setCellText(12, 1,
            text); }
    }

    static void drawSprite(int[] p, int slot, int idx) {
        GameEngine.copyItemFrame(p, slot, idx, 0, 0);
    }

    /**
     * Advances the frame of a type-1 cell by amt ticks in two passes: first against the sprites
     * table, then against overlaySprites, both indexed by field 5. Field 6 is the current frame,
     * field 7 the direction with two mode bits, and field 11 the tick accumulator. A frame changes
     * once the accumulator reaches frameDuration × objectCount, and the accumulator then starts
     * again at zero.
     */
    static void advanceAnimation(int slot, int idx, int amt) {
        short[] c = GameEngine.animFrames[slot][idx];
        if (c[0] == 1) {
            // 1536 is 0x600, bits 9 and 10; masking with −1537 clears just those two. For example,
            // field 7 = 0x203 gives mode 512 and direction 3.
            int mode = c[7] & 1536;
            int direction = c[7] & -1537;
            int curF = c[6];
            // −1 in field 7 stays negative after the mask, so a cell with no direction is skipped.
            if (direction >= 0) {
                EffectPool fset = GameEngine.sprites[c[5]];
                if (fset != null) {
                    int tf = c[11];
                    tf += amt;
                    int len = fset.frameCount(direction);
                    // For example, with a frame duration of 2 and objectCount 3 the frame moves
                    // after 6 accumulated ticks. The modulo wraps it, so frame 3 of 4 becomes 0.
                    if (tf >= fset.frameDuration(direction, curF) * GameEngine.objectCount) {
                        // With exactly mode 512 the frame holds and the accumulator is not reset,
                        // so it keeps growing past the threshold.
                        if (mode != 512) { tf = 0; c[6] = (short)((curF + 1) % len); }
                    }
                    c[11] = (short) tf;
                }
            }
        }
        c = GameEngine.animFrames[slot][idx];
        if (c[0] == 1) {
            short fi  = c[5];
            EffectPool fs = GameEngine.overlaySprites[fi];
            short cf  = c[6];
            short dir = c[7];
            if (dir >= 0 && fs != null) {
                int tt = c[11];
                tt += amt;
                // In the overlay pass, either mode bit makes the animation stop on its last frame
                // instead of wrapping.
                if ((dir & 1536) != 0) {
                    int dirVal = dir & -1537;
                    int len = fs.frameCount(dirVal);
                    if (cf < len - 1) {
                        if (tt >= fs.frameDuration(dirVal, cf) * GameEngine.objectCount) {
                            tt = 0;
                            cf = (short)((cf + 1) % len);
                        }
                    } else {
                        c[11] = 1;
                    }
                } else {
                    int len = fs.frameCount(dir);
                    if (tt >= fs.frameDuration(dir, cf) * GameEngine.objectCount) {
                        tt = 0;
                        cf = (short)((cf + 1) % len);
                    }
                }
                c[6]  = cf;
                c[11] = (short) tt;
            }
        }
    }

    /**
     * Offsets the cell's fields 2 and 3 by the given amounts before copying its frame; the stored
     * cell is not changed.
     */
    static void drawSpriteAt(int[] tbl, int slot, int idx, int xOff, int yOff) {
        short[] c = GameEngine.animFrames[slot][idx];
        int bx = c[2] + xOff;
        int by = c[3] + yOff;
        GameEngine.copyItemFrame(tbl, slot, idx, bx, by);
    }

    /**
     * The cell record is read from layer 33 at idx. A negative field 7 copies the raw frame;
     * otherwise the masked direction is passed to getBounds with the frame and position.
     */
    static void drawCellSprite(int[] tbl, int slot, int idx) {
        short[] c = GameEngine.animFrames[33][idx];
        short fs  = c[5];
        short f   = c[6];
        short m   = c[7];
        EffectPool fset = GameEngine.sprites[fs];
        if (fset == null) return;
        if (m >= 0) {
            fset.getBounds(tbl, m & -1537, f, c[2], c[3], 0);
        } else {
            fset.copyFrame(tbl, f, c[2], c[3]);
        }
    }

    /**
     * Any exception from the player reads as not playing, so callers such as pollTicks skip the
     * refresh instead of failing.
     */
    public static boolean isSoundPlaying() {
        boolean result = false;
        try {
            result = SoundPlayer.isPlaying();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Runs the deferred actions flagged in achievementClaimed. Only index 11 is handled: it saves
     * the game and clears the flag, so setToggle, requestUpdate and handleInput's scene load turn
     * into one save on the next call. The early return skips the pass only when the clock reads
     * earlier than the last recorded run.
     */
    public static void periodicUpdate(boolean flag) {
        long now = System.currentTimeMillis();
        if (now < GameEngine.lastSaveTime) return;

        for (int i = 0; i < 13; i++) {
            if (GameEngine.achievementClaimed[i]) {
                switch (i) {
                    case 11:
                        saveGame();
                        GameEngine.achievementClaimed[i] = false;
                        break;
                }
            }
        }
        GameEngine.lastSaveTime = System.currentTimeMillis();
    }

    public static boolean isBefore(int a, int b) { return a < b; }

    /**
     * The loop body runs once, clearing reloading[0].
     */
    public static void clearHoldFlag() { for (int i = 0; i < 1; i++) GameEngine.reloading[0] = false; }

    /**
     * Each occurrence of ch takes the next entry of vals in order. For example, "? of ?" with
     * {"3", "5"} and '?' gives "3 of 5". Extra values are ignored, more placeholders than values
     * throw ArrayIndexOutOfBoundsException, and a null entry appends "null".
     */
    static String fillTemplate(String tmpl, String[] vals, char ch) {
        String out = "";
        int idx = 0;
        for (int p = 0; p < tmpl.length(); p++) {
            char c = tmpl.charAt(p);
            if (c == ch) {
                out = out + vals[idx++];
            } else {
                out = out + c;
            }
        }
        return out;
    }

    /**
     * Turns yAlign and xAlign (0, 1, 2) into an anchor and a point inside the box; any other value
     * leaves that axis at coordinate 0 with no anchor bit. The mode then picks a branch. Mode 2
     * draws wrapped text, mode 3 draws one line that scrolls sideways when too wide, and mode 4
     * draws wrapped text that scrolls upward when too tall. Any other mode draws a plain line.
     */
    static void drawAlignedText(Graphics gc, String text, int xPos, int yPos, int ww, int hh,
                                int yAlign, int xAlign, int mode) {
        if (text == null) return;
        int flags = 0;
        int xx = 0, yy = 0;
        switch (yAlign) {
            case 0:
                flags = Graphics.TOP;
                yy = yPos;
                break;
            case 1:
                flags = Graphics.VCENTER;
                // The shift halves the height, so yPos 10 and hh 21 put the centre anchor at y 20.
                yy = yPos + (hh >> 1);
                break;
            case 2:
                flags = Graphics.BOTTOM;
                yy = yPos + hh;
                break;
        }
        switch (xAlign) {
            case 0:
                flags |= Graphics.LEFT;
                xx = xPos;
                break;
            case 1:
                flags |= Graphics.HCENTER;
                xx = xPos + (ww >> 1);
                break;
            case 2:
                flags |= Graphics.RIGHT;
                xx = xPos + ww;
                break;
        }

        // The text is kept in pageFooter, and every branch below draws from it.
        GameEngine.pageFooter = text;

        if (mode == 2) {
            short[] layout = GameEngine.menuFrame.wrapText(GameEngine.pageFooter, ww, false);
            GameEngine.menuFrame.drawWrappedText(gc, GameEngine.pageFooter, layout, xx, yy, 0, -1, flags, -1, false);
            return;
        }

        if (mode == 3) {
            String scrollText = GameEngine.pageFooter;
            // The line is drawn with anchor 0, which MIDP treats as top-left, so subtracting half
            // the font height centres it vertically on yy.
            int textY = yy - (GameEngine.menuFrame.getFontHeight() >> 1);
            GameEngine.menuFrame.setText(scrollText, null);
            // The width test reads EffectPool.maxWidth right after setText, and updateTimers does
            // the same to measure each marquee label.
            if (EffectPool.maxWidth > ww) {
                // text wider than the box scrolls in one of ten marquee slots
                int slot = -1;
                // Slots are matched by string equality, so two boxes showing the same text share
                // one slot and its scroll offset.
                for (int s = 0; s < 10; s++) {
                    if (GameEngine.itemLabels[s] != null && scrollText.equals(GameEngine.itemLabels[s])) {
                        slot = s;
                        break;
                    }
                }
                // For new text, the first free slot gets offset 0, the box width in itemFrames and
                // a 20-call pause in itemFrameLength before updateTimers starts moving it. When
                // all ten slots are taken, nothing is drawn for this text on this call.
                if (slot == -1) {
                    int free = -1;
                    for (int s = 0; s < 10; s++) {
                        if (GameEngine.itemLabels[s] == null) {
                            free = s;
                            break;
                        }
                    }
                    if (free != -1) {
                        GameEngine.itemIds[free]  = 0;
                        GameEngine.itemStock[free]   = 0;
                        GameEngine.itemLabels[free]   = scrollText;
                        GameEngine.itemGoals[free] = 0;
                        GameEngine.itemFrames[free]  = ww;
                        GameEngine.itemFrameLength[free]  = 20;
                        // itemIds grows by frameCount on each draw while itemStock grows by
                        // frameCount on each updateTimers pass. Their gap widens only while the
                        // text is not being drawn, and updateTimers frees the slot once the gap
                        // reaches 2000.
                        GameEngine.itemIds[free] += GameEngine.frameCount;
                        // The clip spans only the box's x range, over the full GRID_ROWS height,
                        // and is put back to the whole view right after drawing.
                        GameEngine.setClipArea(GameEngine.graphics, xPos, 0, ww, GameEngine.GRID_ROWS);
                        GameEngine.menuFrame.drawText(gc, scrollText, xPos, textY, 0);
                        GameEngine.setClipArea(GameEngine.graphics, 0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
                    }
                    return;
                }
                GameEngine.itemIds[slot] += GameEngine.frameCount;
                GameEngine.setClipArea(GameEngine.graphics, xPos, 0, ww, GameEngine.GRID_ROWS);
                // The text is drawn at xPos minus the slot's offset, so it slides left as
                // updateTimers raises itemGoals.
                GameEngine.menuFrame.drawText(gc, scrollText, xPos - GameEngine.itemGoals[slot], textY, 0);
                GameEngine.setClipArea(GameEngine.graphics, 0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
                return;
            }
            // Text that fits takes no slot and is drawn at the aligned anchor.
            GameEngine.menuFrame.drawText(gc, GameEngine.pageFooter, xx, yy, flags);
            return;
        }

        if (mode == 4) {
            // Element 0 of the wrap layout is used below as the number of lines.
            short[] lines = GameEngine.menuFrame.wrapText(GameEngine.pageFooter, ww, false);
            // The line step is font height plus padding, and both the overflow test and the wrap
            // offset use it.
            int lineHeight = GameEngine.menuFrame.getFontHeight() + GameEngine.menuFrame.getPadding();

            // When the lines are taller than the box, the text is anchored top-centre and
            // scrolled; otherwise the scroll position cursorX is forced to 0 so it stands still.
            if (lines[0] * lineHeight > hh) {
                yy = yPos;
                flags = Graphics.TOP | Graphics.HCENTER;
                xx = xPos + (ww >> 1);
            } else {
                GameEngine.cursorX = 0;
            }

            yy -= GameEngine.cursorX;
            // offset is the text height plus half the box height. For example, 5 lines of 14 px in
            // a 40 px box give 70 + 20 = 90. A second copy is drawn at yPos + 90 − cursorX while
            // cursorX is between 50 and 89, and at 89 resetScroll returns to 0, where the first
            // copy takes the second's place, giving a loop.
            int offset = lines[0] * lineHeight + (hh >> 1);
            GameEngine.setClipArea(GameEngine.graphics, xPos, yPos, ww, hh);
            GameEngine.menuFrame.drawWrappedText(gc, GameEngine.pageFooter, lines, xx, yy, 0, -1, flags, -1, false);

            if (lines[0] * lineHeight > hh) {
                if (GameEngine.cursorX < offset && GameEngine.cursorX + hh >= offset) {
                    GameEngine.menuFrame.drawWrappedText(gc, GameEngine.pageFooter, lines, xx,
                        yPos + offset - GameEngine.cursorX, 0, -1, flags, -1, false);
                }
                if (GameEngine.cursorX + 1 >= offset) resetScroll();
                // scrollDelay counts 71 calls as a pause before the text moves one pixel per call;
                // resetScroll zeroes both, so every loop pauses again.
                if (GameEngine.scrollDelay > 70) GameEngine.cursorX++;
                else GameEngine.scrollDelay++;
            }
            GameEngine.setClipArea(GameEngine.graphics, 0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
            return;
        }

        GameEngine.menuFrame.drawText(gc, GameEngine.pageFooter, xx, yy, flags);
    }

    /**
     * Advances each used marquee slot once per call. After its pause runs out, the offset grows by
     * one pixel per call. Past the text width it wraps to minus the box width, so the text
     * re-enters from the right edge. For example, a 100 px text in a 60 px box goes from 101 to
     * 101 − 100 − 60 = −59, drawn at xPos + 59, then climbs back to 0.
     */
    public static void updateTimers() {
        for (int i = 0; i < 10; i++) {
            if (GameEngine.itemLabels[i] == null) continue;
            GameEngine.itemStock[i] += GameEngine.frameCount;
            GameEngine.menuFrame.setText(GameEngine.itemLabels[i], null);
            int totalW = EffectPool.maxWidth;
            GameEngine.itemFrameLength[i]--;
            if (GameEngine.itemFrameLength[i] <= 0) {
                GameEngine.itemGoals[i]++;
                if (GameEngine.itemGoals[i] > totalW) {
                    GameEngine.itemGoals[i] -= totalW;
                    GameEngine.itemGoals[i] -= GameEngine.itemFrames[i];
                } else {
                    // Back at offset 0 the 20-call pause is re-armed, so the text rests
                    // left-aligned before scrolling again.
                    if (GameEngine.itemGoals[i] == 0) GameEngine.itemFrameLength[i] = 20;
                }
                // The staleness test runs only once the pause has expired; a slot not drawn for
                // 2000 frame units is freed for other text.
                if (GameEngine.itemStock[i] - GameEngine.itemIds[i] >= 2000) resetSlot(i);
            }
        }
    }

    public static boolean isEmpty2() { return !GameEngine.loaded; }

    /**
     * Resets every cell of a layer from animOffsets, copying fields 0 to 4 + field 4 of the
     * initial copy. For example, a field-4 value of 3 copies fields 0 to 7, and one field fewer
     * for a type-1 cell. The cell's flag word is cleared. The label is reloaded from string id
     * field 17 for type 2 or field 11 for type 6, and set to null when that id is negative or for
     * other types.
     */
    static void restoreLevel(int slot) {
        for (int idx = GameEngine.animOffsets[slot].length - 1; idx >= 0; idx--) {
            int c = 5 + GameEngine.animOffsets[slot][idx][4];
            if (GameEngine.animOffsets[slot][idx][0] == 1) c--;
            while (--c >= 0) {
                GameEngine.animFrames[slot][idx][c] = GameEngine.animOffsets[slot][idx][c];
            }
            // Zeroing the word drops the selection bit 1 and bit 4 together.
            GameEngine.animLengths[slot][idx] = 0;
            if (GameEngine.animFrames[slot][idx][0] == 2 && GameEngine.animFrames[slot][idx][17] >= 0) {
                GameEngine.textTable[slot][idx] = GameEngine.getString(GameEngine.animFrames[slot][idx][17]);
            } else if (GameEngine.animFrames[slot][idx][0] == 6 && GameEngine.animFrames[slot][idx][11] >= 0) {
                GameEngine.textTable[slot][idx] = GameEngine.getString(GameEngine.animFrames[slot][idx][11]);
            } else {
                GameEngine.textTable[slot][idx] = null;
            }
        }
    }

    /**
     * Uses the same non-breaking-space separator as buildLabel.
     */
    static String formatNumber(int n) { return GameEngine.formatNumber(n, GameEngine.weatherType, "\u00A0"); }

    /**
     * Sets or clears bit 4 of the cell's animLengths word: true clears it and false sets it.
     */
    static void setCellHidden(int slot, int cell, boolean hidden) {
        if (hidden) { GameEngine.animLengths[slot][cell] &= ~4; }
        else { GameEngine.animLengths[slot][cell] |= 4; }
    }

    static int getCellParam(int slot, int idx) { return GameEngine.animFrames[slot][idx][8]; }

    static boolean isCellActive(int slot, int idx) { return GameEngine.animFrames[slot][idx][10] != 0; }

    /**
     * −1 marks no recorded sound, which pollTicks treats as matching every category.
     */
    public static void clearPending() { for (int i = 0; i < 1; i++) GameEngine.channelSound[0] = -1; }

    /**
     * The four values are read from itemIds[0..3] as x, y, width and height of the clip.
     */
    static void restoreViewport() {
        int ox = GameEngine.itemIds[0];
        int oy = GameEngine.itemIds[1];
        int ow = GameEngine.itemIds[2];
        int oh = GameEngine.itemIds[3];
        GameEngine.setClipArea(GameEngine.graphics, ox, oy, ow, oh);
    }

    /**
     * Captures the current clip, then sets a series of clip rectangles and, inside each, draws
     * AnimationCursor at scheduleTable[0][6] and scheduleTable[0][7] + 18. The saved clip is put
     * back at the end. While suppressSprites or suppressMap is set it makes one menu-area pass and
     * clears the suppress flags, so that pass runs once after handleInput raises them.
     */
    public static void drawScene(Graphics gc, int viewID) {
        int cx = GameEngine.getClipX(GameEngine.graphics);
        int cy = GameEngine.getClipY(GameEngine.graphics);
        int cw = GameEngine.getClipWidth(GameEngine.graphics);
        int ch = GameEngine.getClipHeight(GameEngine.graphics);

        if (GameEngine.suppressSprites || GameEngine.suppressMap) {
            if (GameEngine.keysDown[48] && !GameEngine.keysDown[49] && !GameEngine.hideSprites && ScreenController.isInBattle()) {
                int cx2 = GameEngine.animFrames[5][3][2] - 0;
                int cy2 = GameEngine.animFrames[5][3][3] - 0;
                // The menu box is widened by 3 px; if neither key case holds, the cursor is drawn
                // under whatever clip is current.
                int cw2 = GameEngine.animFrames[5][3][5] + 3;
                int ch2 = GameEngine.animFrames[5][3][6];
                GameEngine.setClipArea(GameEngine.graphics, cx2, cy2, cw2, ch2);
            } else if (GameEngine.keysDown[49] && !GameEngine.keysDown[48] && !GameEngine.hideSprites) {
                int cx2 = GameEngine.animFrames[6][8][2];
                int cy2 = GameEngine.animFrames[6][8][3];
                int cw2 = GameEngine.animFrames[6][8][5] + 3;
                int ch2 = GameEngine.animFrames[6][8][6];
                GameEngine.setClipArea(GameEngine.graphics, cx2, cy2, cw2, ch2);
            }
            AnimationCursor.drawCursor(gc, GameEngine.scheduleTable[0][6], GameEngine.scheduleTable[0][7] + 18, 0);
            GameEngine.hideSprites     = false;
            GameEngine.suppressSprites = false;
        } else {
            int roi   = 0;
            int limit = 45;
            int spriteW = 54;
            // A non-zero bubbleState draws one 40 × 87 box near the row from PetRegistry. The
            // narrower sizes also carry into every actor box below through spriteW and limit.
            if (GameEngine.bubbleState != 0) {
                int ph = GameEngine.findEmptySlot();
                int bx = PetRegistry.getRowY(ph) - GameEngine.cameraOffsetX - 25;
                int by = 67 - GameEngine.cameraOffsetY - 22;
                int newW = 40;
                int newH = 87;
                spriteW = newW;
                limit   = newH;
                GameEngine.setClipArea(GameEngine.graphics, bx, by, newW, newH);
                AnimationCursor.drawCursor(gc, GameEngine.scheduleTable[0][6], GameEngine.scheduleTable[0][7] + 18, 0);
            }

            // Walks the five actor layers through each layer's linked list. It keeps the player's
            // type-1 actors (props[39]) and, unless NPCs are hidden, type-9 actors with props[5]
            // of 0 whose props[3] matches the player id.
            for (int b = 0; b < 5; b++) {
                Actor rec = Actor.firstInLayer(b);
                while (rec != null) {
                    if ((rec.taskType == 1 && rec.props[39] == GameEngine.playerId) ||
                        (rec.taskType == 9 && rec.props[5] == 0 && !GameEngine.hideNpcs && GameEngine.playerId == rec.props[3])) {
                        int[] dims = Actor.screenPosition(rec);
                        // In view mode 2, the box depends on keys: key 48 gives a large box around
                        // the actor, otherwise the box spans the grid width from a quarter of the
                        // rows down, or a band at the actor's row when key 24 is held.
                        if (GameEngine.viewMode == 2) {
                            if (GameEngine.keysDown[48]) {
                                int ox = dims[0] - 72;
                                int oy = dims[1] - 58;
                                GameEngine.setClipArea(GameEngine.graphics, ox, oy, spriteW + 57, limit + 80);
                            } else {
                                if (!GameEngine.keysDown[24]) {
                                    int ox = 0;
                                    int oy = (GameEngine.GRID_ROWS / 4) + 6;
                                    GameEngine.setClipArea(GameEngine.graphics, ox, oy, GameEngine.GRID_COLUMNS, GameEngine.GRID_ROWS);
                                } else {
                                    int ox = GameEngine.GRID_COLUMNS / 5;
                                    int oy = dims[1] - 26;
                                    int ow = GameEngine.GRID_COLUMNS - (GameEngine.GRID_COLUMNS / 5);
                                    int oh = limit - 6;
                                    GameEngine.setClipArea(GameEngine.graphics, ox, oy, ow, oh);
                                }
                            }
                        } else {
                            if (rec.taskType == 9 && rec.props[5] == 0 && !GameEngine.hideNpcs && GameEngine.playerId == rec.props[3]) {
                                // findLocation's array is shifted in place by the camera and 18 px
                                // up, and a 20 × 20 box is centred on it.
                                int[] mp = GameEngine.findLocation(rec.props[3], rec.props[4], 4, null);
                                mp[0] -= GameEngine.cameraOffsetX;
                                mp[1] -= 18;
                                int ox = mp[0] - 10;
                                int oy = mp[1] - 10;
                                GameEngine.setClipArea(GameEngine.graphics, ox, oy, 20, 20);
                            } else if (GameEngine.useAltSprite) {
                                int ox = dims[0] - 28;
                                int oy = dims[1] - 40;
                                GameEngine.setClipArea(GameEngine.graphics, ox, oy, spriteW + 4, limit + 2);
                            } else {
                                if (!ScreenController.isInBattle()) {
                                    int ox = dims[0] - 22;
                                    int oy = dims[1] - 17;
                                    GameEngine.setClipArea(GameEngine.graphics, ox, oy, spriteW, limit);
                                } else {
                                    int ox = dims[0] - 30;
                                    int oy = dims[1] - 30;
                                    GameEngine.setClipArea(GameEngine.graphics, ox, oy, spriteW, limit);
                                }
                                // roi becomes 1 when the cursor rectangle, padded by 7/12 px
                                // across and 5/16 px down and shrunk by cursorWidth, lies inside
                                // the actor box measured with the 28/40 offsets. The battle
                                // fallback below then does not run.
                                if (roi == 0 &&
                                    GameEngine.cursorPosX - 7 >= dims[0] - (28 - GameEngine.cursorWidth) &&
                                    GameEngine.cursorPosY - 5 >= dims[1] - (40 - GameEngine.cursorWidth) &&
                                    GameEngine.cursorPosX + 12 <= spriteW - GameEngine.cursorWidth + dims[0] - 28 &&
                                    GameEngine.cursorPosY + 16 <= limit - GameEngine.cursorWidth + dims[1] - 40) {
                                    roi = 1;
                                }
                            }
                        }
                        AnimationCursor.drawCursor(gc, GameEngine.scheduleTable[0][6], GameEngine.scheduleTable[0][7] + 18, 0);
                    }
                    rec = rec.nextInSlot;
                }
            }

            // When no actor box took the cursor, battle in view mode 1 draws a 60 × 60 box around
            // the cursor, then calls applyClipRect with an 80 × 70 rectangle near the canvas
            // corner.
            if (roi == 0 && GameEngine.viewMode == 1 && ScreenController.isInBattle()) {
                int ox = GameEngine.cursorPosX - 30;
                int oy = GameEngine.cursorPosY - 30;
                GameEngine.setClipArea(GameEngine.graphics, ox, oy, 60, 60);
                int bx = GameEngine.canvasW - 26;
                int by = GameEngine.canvasH - 21;
                GameEngine.applyClipRect(GameEngine.graphics, bx, by, 80, 70);
                AnimationCursor.drawCursor(gc, GameEngine.scheduleTable[0][6], GameEngine.scheduleTable[0][7] + 18, 0);
            }

            // Cells 5 and 6 of layer 3, when switched on, each get a 32 × 26 box in view mode 1.
            if (isCellActive(3, 5) && GameEngine.viewMode == 1) {
                int ox = GameEngine.animFrames[3][5][3] - 8;
                int oy = 0;
                int ow = 32;
                int oh = 26;
                GameEngine.setClipArea(GameEngine.graphics, oy, ox, ow, oh);
                AnimationCursor.drawCursor(gc, GameEngine.scheduleTable[0][6], GameEngine.scheduleTable[0][7] + 18, 0);
            }

            if (isCellActive(3, 6) && GameEngine.viewMode == 1) {
                short ox = GameEngine.animFrames[3][6][2];
                short oy = GameEngine.animFrames[3][6][3];
                int ow = 32;
                int oh = 26;
                GameEngine.setClipArea(GameEngine.graphics, ox - 12, oy - 8, ow, oh);
                AnimationCursor.drawCursor(gc, GameEngine.scheduleTable[0][6], GameEngine.scheduleTable[0][7] + 18, 0);
            }
        }
        // The clip captured on entry is put back, so callers keep their own clip.
        GameEngine.setClipArea(GameEngine.graphics, cx, cy, cw, ch);
    }

    /**
     * The floor keeps extra decrements from driving the count below zero.
     */
    public static void incrementDecrement() {
        GameEngine.busyCount--;
        if (GameEngine.busyCount <= 0) GameEngine.busyCount = 0;
    }

    static void setCellExtent(int slot, int idx, int val) {
        setCellValue(slot, idx, 8, val);
    }

    /**
     * True once the current page reaches the last entry. For example, with 10 entries and 4
     * visible, offset 6 gives 10 ≥ 10, full; offset 5 still allows one more step forward.
     */
    private static boolean isPageFull() {
        return (GameEngine.pageOffset + GameEngine.visibleCount >= GameEngine.bossTimer);
    }

    static void setDisplayState(int state) {
        GameEngine.displayState = state;
        GameEngine.applyKeyStateDetailed(6, true, false, 0);
    }

    /**
     * Runs the open menu once per tick. It first turns start and stop requests into the inCombo
     * state, and returns when the menu is closed or a delayed thread is pending. Movement events
     * then shift the highlight and paging, and keys 128 and 256 close or go back. The chosen
     * action id is dispatched by the current state bossY, and sound 6 plays unless the branch
     * cleared refresh.
     */
    static void handleInput() {
        // startRequested comes from enterState; it is turned into inCombo plus a redraw request on
        // the next tick.
        if (GameEngine.startRequested) {
            GameEngine.startRequested = false;
            GameEngine.inCombo = true;
            GameEngine.killActivated  = true;
        } else if (GameEngine.stopRequested) {
            if (!ScreenController.isInBattle())
                GameEngine.levelRows[48] &= -33;
            GameEngine.stopRequested = false;
            GameEngine.inCombo        = false;
            GameEngine.suppressSprites = true;
            GameEngine.hideSprites     = true;
            GameEngine.levelRows[25]   &= -33;
        }

        if (!GameEngine.inCombo) return;

        // After state 8's confirm sets countdown to 10, each tick only counts down. At zero, one
        // UrlOpener runs on its own thread while this thread sleeps a second. All other input
        // waits until then.
        if (GameEngine.threadPending) {
            if (GameEngine.countdown <= 0) {
                GameEngine.threadPending = false;
                try {
                    UrlOpener w = new UrlOpener();
                    new Thread(w).start();
                    try { Thread.sleep(1000); } catch (InterruptedException ie) { }
                } catch (Exception e) { }
            }
            GameEngine.countdown--;
            return;
        }

        // Outside battle the countdown also serves as a cooldown that event 19 respects.
        if (GameEngine.countdown > 0 && !ScreenController.isInBattle()) {
            GameEngine.countdown--;
        }

        int evt = -1;

        switch (GameEngine.formState) {
            // These events move the highlight toward cell 7. At cell 7 with earlier entries
            // available, the page steps back and the highlight stays put.
            case 1:
            case 8:
                if (GameEngine.formCount != 7 && (GameEngine.formCount != 8 || GameEngine.textColor != 0))
                    GameEngine.playSound(-1, false);
                GameEngine.killActivated = true;
                if (GameEngine.formCount == 7) {
                    if (!isFirstPage()) {
                        GameEngine.killBlocked = true;
                        GameEngine.killActivated      = true;
                        GameEngine.pageOffset--;
                        GameEngine.playSound(-1, false);
                    }
                    refreshPage();
                }
                setCellSelected(12, GameEngine.formCount, false);
                // The selection bit is cleared on the old cell and set on whichever cell
                // forwardResolve returns. The bound here uses the entry count bossTimer, while the
                // downward case uses visibleCount.
                GameEngine.formCount = PetRegistry.forwardResolve(
                    GameEngine.formCount,
                    7,
                    7 + GameEngine.bossTimer - 1,
                    false, false);
                setCellSelected(12, GameEngine.formCount, true);
                break;

            case 2:
            case 14:
                if (GameEngine.formCount != 7 + GameEngine.visibleCount - 1 && (GameEngine.formCount != 8 || GameEngine.textColor != 2))
                    GameEngine.playSound(-1, false);
                GameEngine.killActivated = true;
                // At the last visible cell with entries left beyond the page, the page steps
                // forward one entry and refreshPage refills the labels.
                if (GameEngine.formCount == 7 + GameEngine.visibleCount - 1) {
                    if (!isPageFull()) {
                        GameEngine.killBlocked = true;
                        GameEngine.killActivated      = true;
                        GameEngine.pageOffset++;
                        GameEngine.playSound(-1, false);
                    }
                    refreshPage();
                }
                setCellSelected(12, GameEngine.formCount, false);
                GameEngine.formCount = PetRegistry.forwardResolve(
                    GameEngine.formCount,
                    7,
                    7 + GameEngine.visibleCount - 1,
                    true, false);
                setCellSelected(12, GameEngine.formCount, true);
                break;

            case 5:
            case 11:
                if (GameEngine.bossY != 2)
                    GameEngine.killBlocked = true;
                GameEngine.suppressSprites = true;
                // comboTimer keeps the highlighted cell so the code below can read its action id.
                GameEngine.comboTimer   = GameEngine.formCount;
                break;
            // With no cell action, this event maps state 0 to action 11 and state 2 to action 29
            // through evt.
            case 18:
                if (GameEngine.bossY == 0) {
                    GameEngine.killBlocked = true;
                    evt = 3;
                } else if (GameEngine.bossY == 2) {
                    GameEngine.killBlocked = true;
                    evt = 2;
                }
                break;
            case 19:
                // While the outside-battle cooldown runs this event is dropped; in state 0 it
                // becomes action 29.
                if (GameEngine.countdown > 0 && !ScreenController.isInBattle()) break;
                GameEngine.suppressSprites = true;
                if (!ScreenController.isInBattle())
                    GameEngine.levelRows[48] &= -33;
                GameEngine.killBlocked = true;
                if (!ScreenController.isInBattle())
                    GameEngine.dirtyKey = true;
                if (GameEngine.bossY == 0) evt = 2;
        }

        int cellAct = -1;
        if (GameEngine.comboTimer != -1) {
            // Field 11 of a type-6 cell is both its action id here and the string id restoreLevel
            // loads its label from.
            cellAct  = GameEngine.animFrames[GameEngine.selLayer][GameEngine.comboTimer][11];
            GameEngine.comboTimer = -1;
        }

        // Mask 128 closes the menu outright. Mask 256 acts as back: state 4 clears returnIndex,
        // state 0 opens state 4, and any other state gets −100, which each state treats as its
        // back action.
        if (GameEngine.isKeyHeld(128)) {
            updateFrame();
            GameEngine.playSound(6, false);
        } else if (GameEngine.isKeyHeld(256)) {
            if (GameEngine.bossY != 4) {
                if (GameEngine.bossY != 0) {
                    cellAct = -100;
                } else {
                    enterState(4);
                    GameEngine.playSound(7, false);
                }
            } else {
                GameEngine.playSound(7, false);
                GameEngine.returnIndex = -1;
            }
        }

        boolean refresh = true;
        // −100 is negative too, so a pending evt replaces a back request with action 29 or 11.
        if (cellAct < 0) {
            if (evt == 2) cellAct = 29;
            else if (evt == 3) cellAct = 11;
        }
        if (cellAct != -1) {
            switch (GameEngine.bossY) {
                case 0:
                    switch (cellAct) {
                        // State 0's close path puts the highlight back: the saved creatureIndex in
                        // battle, for activeKey 24 or with keepCursor, otherwise the last formList
                        // index. It then closes through updateFrame.
                        case -100:
                        case 13:
                        case 29:
                            refresh = false;
                            GameEngine.playSound(7, false);
                            markDirty();
                            if (ScreenController.isInBattle() || GameEngine.activeKey == 24 || GameEngine.keepCursor) {
                                GameEngine.formCount = GameEngine.creatureIndex;
                            } else {
                                GameEngine.formCount = GameEngine.formList.length - 1;
                            }
                            GameEngine.prevSel      = GameEngine.creatureIndex;
                            GameEngine.keepCursor    = false;
                            if (GameEngine.activeKey != 47 && GameEngine.activeKey != 9 && GameEngine.activeKey != 25) {
                                if (!GameEngine.lockedFlag && GameEngine.keysDown[14])
                                    PetRegistry.drawPendingMarkers();
                            }
                            updateFrame();
                            GameEngine.killBlocked = true;
                            GameEngine.restartFlag  = true;
                            if (GameEngine.keysDown[24]) GameEngine.pendingHud = true;
                            break;
                        case 7:
                            enterState(2);
                            break;
                        case 10:
                            if (GameEngine.channelBusy[0] && GameEngine.channelBusy[1]) { refresh = false; }
                            ScreenController.startAnimation(11, false, true);
                            break;
                        case 11:
                            refresh = false;
                            GameEngine.playSound(6, false);
                            enterState(4);
                            break;
                        case 12: enterState(9); break;
                        case 14: enterState(3); break;
                        case 37: enterState(5); break;
                        case 62: enterState(8); break;
                    }
                    break;
                case 1:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.playSound(7, false);
                            enterState(0);
                            break;
                        case 1:
                            enterState(5);
                            break;
                    }
                    break;
                case 2:
                    switch (cellAct) {
                        case -100:
                        case 29:
                            SoundPlayer.refreshSound();
                            GameEngine.playSound(7, false);
                            refresh = false;
                            pollTicks(1);
                            enterState(0);
                            break;
                        case 9: ScreenController.startAnimation(10, false, true); break;
                        // Actions 50 to 53 flip one of two channelBusy toggles. replaceEntry swaps
                        // the entry's action id so its label shows the other choice, and setToggle
                        // requests a deferred save.
                        case 50:
                            setToggle(0, false);
                            replaceEntry(50, 51);
                            pollTicks(0);
                            GameEngine.killActivated = true;
                            break;
                        case 51:
                            setToggle(0, true);
                            replaceEntry(51, 50);
                            GameEngine.reverseFlag = true;
                            SoundPlayer.refreshSound();
                            GameEngine.reverseFlag = false;
                            SoundPlayer.refreshSound();
                            GameEngine.killActivated       = true;
                            break;
                        case 52:
                            setToggle(1, false);
                            replaceEntry(52, 53);
                            pollTicks(1);
                            refresh = false;
                            GameEngine.killActivated = true;
                            break;
                        case 53:
                            refresh = false;
                            setToggle(1, true);
                            replaceEntry(53, 52);
                            SoundPlayer.refreshSound();
                            GameEngine.playSound(1, false);
                            GameEngine.killActivated = true;
                            break;
                    }
                    break;
                case 3:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.playSound(7, false);
                            enterState(0);
                            break;
                        case 1:
                            Screens.setActiveView(4, true);
                            break;
                    }
                    break;
                case 4:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.playSound(7, false);
                            enterState(0);
                            break;
                        case 1:
                            refresh = false;
                            Screens.resetPendingAction();
                            break;
                    }
                    break;
                case 5:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.playSound(7, false);
                            enterState(0);
                            break;
                        case 1:
                            // State 5's confirm queues a start and applies layer 12 cell 0.
                            // enterState(−100) matches no case, so it rebuilds the menu with no
                            // entries before the view switches.
                            GameEngine.queuedStart   = true;
                            GameEngine.waitFrames  = 0;
                            applyCell(12, 0, 0, 0);
                            enterState(-100);
                            Screens.setActiveView(5, true);
                            if (ScreenController.isInBattle()) {
                                GameEngine.saveTutorialFlag(false);
                            }
                            break;
                    }
                    break;
                case 6:
                    switch (cellAct) {
                        case -100:
                            GameEngine.playSound(7, false);
                            refresh = false;
                            enterState(2);
                            break;
                        // The 692 entry is only added in state 6 when weatherType is non-zero.
                        case 692:
                            GameEngine.itemId = 0;
                            enterState(7);
                            break;
                    }
                    break;
                case 7:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.playSound(7, false);
                            enterState(6);
                            break;
                        case 1:
                            // State 7's confirm loads the scene and flags a deferred save. It
                            // keeps textColor in prevIndex, then clears textColor in battle or
                            // queues a start outside it.
                            loadScene(GameEngine.itemId);
                            GameEngine.achievementClaimed[11] = true;
                            GameEngine.waitFrames    = 0;
                            GameEngine.prevIndex     = GameEngine.textColor;
                            if (ScreenController.isInBattle()) {
                                GameEngine.prevIndex  = GameEngine.textColor;
                                GameEngine.textColor = -1;
                            } else {
                                GameEngine.queuedStart = true;
                            }
                            Screens.setActiveView(5, true);
                            break;
                    }
                    break;
                case 8:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.playSound(7, false);
                            enterState(0);
                            break;
                        case 1:
                            GameEngine.playSound(6, false);
                            // Arms the delayed UrlOpener that the threadPending block at the top
                            // of this method starts ten ticks later.
                            GameEngine.countdown     = 10;
                            GameEngine.threadPending = true;
                            break;
                    }
                    break;
                case 9:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.playSound(7, false);
                            enterState(0);
                            break;
                        case 1:
                            // Runs ExitTask on its own thread and blocks this thread for a second.
                            ExitTask w = new ExitTask();
                            new Thread(w).start();
                            try { Thread.sleep(1000); } catch (InterruptedException ie) { }
                            break;
                    }
                    break;
            }
            // Sound 6 plays for every dispatched action, including ids no case matches, unless the
            // branch set refresh to false.
            if (refresh) GameEngine.playSound(6, false);
        }
    }

    /**
     * Draws one cell according to its type and returns true only for type 7, which sets the clip
     * to the cell's rectangle and leaves restoring it to the caller. Types not listed draw
     * nothing.
     */
    static boolean applyCell(int id, int idx, int off1, int off2) {
        boolean needsClip = false;
        switch (GameEngine.animFrames[id][idx][0]) {
            case 1:
                if (GameEngine.animFrames[id][idx][10] != 0) {
                    GameEngine.drawItem(id, idx, off1, off2);
                }
                break;
            case 2:
                // Type-2 text needs both a string and the field-18 flag.
                if (GameEngine.textTable[id][idx] != null && GameEngine.animFrames[id][idx][18] != 0) {
                    GameEngine.drawLabelAt(GameEngine.textTable[id][idx], id, idx, off1, off2);
                }
                break;
            case 4:
                GameEngine.drawColorTile(GameEngine.graphics, id, idx, off1, off2);
                break;
            case 6:
                if (GameEngine.animFrames[id][idx][10] != 0) drawCellAt(id, idx, off1, off2);
                break;
            case 7:
                needsClip = true;
                int xx = GameEngine.animFrames[id][idx][2];
                int yy = GameEngine.animFrames[id][idx][3];
                int ww = GameEngine.animFrames[id][idx][5];
                int hh = GameEngine.animFrames[id][idx][6];
                GameEngine.setClipArea(GameEngine.graphics, xx, yy, ww, hh);
                break;
            // For type 403 the current clip is saved in hudDrawCounts and the overlay play mode
            // comes from field 7. The cell is placed at its initial position plus the offsets, and
            // computeDrawRect's rectangle is read back from hudAnims as x, y, width and height.
            // The effect is drawn only where that rectangle overlaps the current clip, and the
            // saved clip is restored afterwards.
            case 403:
                short[] c    = GameEngine.animFrames[id][idx];
                short[] orig = GameEngine.animOffsets[id][idx];
                GameEngine.hudDrawCounts[0] = GameEngine.getClipX(GameEngine.graphics);
                GameEngine.hudDrawCounts[1] = GameEngine.getClipY(GameEngine.graphics);
                GameEngine.hudDrawCounts[2] = GameEngine.getClipWidth(GameEngine.graphics);
                GameEngine.hudDrawCounts[3] = GameEngine.getClipHeight(GameEngine.graphics);
                EffectPool fs = GameEngine.overlaySprites[c[5]];
                fs.setPlayMode(c[7]);
                // Positions come from the initial copy, so repeated calls with the same offsets do
                // not drift.
                c[2] = (short)(orig[2] + off1);
                c[3] = (short)(orig[3] + off2);
                GameEngine.computeDrawRect(id, idx);
                int cx0 = GameEngine.getClipX(GameEngine.graphics);
                int cy0 = GameEngine.getClipY(GameEngine.graphics);
                int cx1 = GameEngine.getClipX(GameEngine.graphics) + GameEngine.getClipWidth(GameEngine.graphics) - 1;
                int cy1 = GameEngine.getClipY(GameEngine.graphics) + GameEngine.getClipHeight(GameEngine.graphics) - 1;
                int ex0 = GameEngine.hudAnims[0];
                int ey0 = GameEngine.hudAnims[1];
                int ex1 = GameEngine.hudAnims[0] + GameEngine.hudAnims[2] - 1;
                int ey1 = GameEngine.hudAnims[1] + GameEngine.hudAnims[3] - 1;
                // The test uses inclusive edges. For example, a clip covering x 0..239 and a
                // rectangle starting at x 240 fail 240 ≤ 239, so nothing is drawn.
                if (ex1 >= cx0 && ex0 <= cx1 && ey1 >= cy0 && ey0 <= cy1) {
                    GameEngine.setClipArea(GameEngine.graphics, GameEngine.hudAnims[0], GameEngine.hudAnims[1],
                        GameEngine.hudAnims[2], GameEngine.hudAnims[3]);
                    fs.drawEffect(GameEngine.graphics, c[6], c[2], c[3], 0, 0, 0);
                    GameEngine.setClipArea(GameEngine.graphics, GameEngine.hudDrawCounts[0], GameEngine.hudDrawCounts[1],
                        GameEngine.hudDrawCounts[2], GameEngine.hudDrawCounts[3]);
                }
                break;
        }
        return needsClip;
    }

    /**
     * Clamps raw between fields 14 and 15 and stores the result in field 16. For example, with
     * bounds 0 and 10, raw 15 becomes 10 and raw −3 becomes 0.
     */
    static void clampCell(int id, int idx, int raw) {
        short tmp  = GameEngine.animFrames[id][idx][14];
        int   tmp2 = raw;
        short tmp3 = GameEngine.animFrames[id][idx][15];
        int val = (tmp2 < tmp) ? tmp : (tmp2 > tmp3) ? tmp3 : tmp2;
        GameEngine.animFrames[id][idx][16] = (short) val;
    }

    static void setCellWidth(int id, int idx, int v) {
        GameEngine.animFrames[id][idx][8] = (short) v;
    }

    /**
     * Bit 1 of the cell's flag word marks the highlighted cell; handleInput moves it between
     * cells.
     */
    static void setCellSelected(int id, int cell, boolean sel) {
        if (sel) { GameEngine.animLengths[id][cell] |= 1; }
        else { GameEngine.animLengths[id][cell] &= ~1; }
    }

    /**
     * Fills visible cell i from entry pageOffset + i. The label comes from enemyFrames when
     * non-negative, fields 18 and 19 from actorFrames and costTable, and visibility from bit 0 of
     * enemySpawnTable. For example, offset 2 with 4 visible cells shows entries 2 to 5. The
     * markers are then switched on only where paging back or forward is possible.
     */
    private static void refreshPage() {
        int offset = GameEngine.pageOffset;
        for (int i = 0; i < GameEngine.visibleCount; i++, offset++) {
            if (GameEngine.enemyFrames[offset] >= 0) {
                GameEngine.setItemLabel(GameEngine.selLayer, GameEngine.cellIndices[i], GameEngine.enemyFrames[offset]);
            }
            setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 18, GameEngine.actorFrames[offset]);
            setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 19, GameEngine.costTable[offset]);

            // Entries with bit 0 clear get fields 6, 8, 7, 9 and 17 put back from the initial
            // copy, undoing values an earlier highlight or entry left.
            if ((GameEngine.enemySpawnTable[offset] & 1) == 0) {
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 6);
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 8);
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 7);
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 9);
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 17);
            }

            setCellVisible(GameEngine.selLayer, GameEngine.cellIndices[i], (GameEngine.enemySpawnTable[offset] & 1) != 0);
        }
        if (GameEngine.firstNavCell >= 0) setCellEnabledOn(GameEngine.selLayer, GameEngine.firstNavCell, !isFirstPage());
        if (GameEngine.lastNavCell >= 0) setCellEnabledOn(GameEngine.selLayer, GameEngine.lastNavCell, !isPageFull());
    }

    static void drawCellAt(int id, int cell, int xOff, int yOff) {
        GameEngine.drawTile(GameEngine.graphics, id, cell, xOff, yOff);
    }

    /**
     * Column 2 of the sound's ROOM_TEMPLATES row; pollTicks compares column 1 against its
     * category.
     */
    public static int getSoundParam(int id) {
        return GameEngine.ROOM_TEMPLATES[GameEngine.findSoundIndex(id)][2];
    }

    /**
     * Acts only while achievementsUnlocked[0] is set and clears it. AnimationCursor is reset first
     * when markDirty raised the other flag, then drawn with a null Graphics.
     */
    public static void flushRedraw() {
        if (GameEngine.achievementsUnlocked[0]) {
            GameEngine.achievementsUnlocked[0] = false;
            if (GameEngine.achievementsActive[0]) {
                AnimationCursor.reset();
                GameEngine.achievementsActive[0] = false;
            }
            AnimationCursor.drawCursor((Graphics) null, 0, 0, 0);
        }
    }

    /**
     * Loads two resources, starts the player and loads sounds 0 to 20. The first exception
     * silently skips everything after it, including releaseResources.
     */
    public static void loadAssets() {
        try {
            GameEngine.preloadResource("/0");
            GameEngine.preloadResource("/3");
            SoundPlayer.init();
            SoundPlayer.closeSoundTwo();
            for (int i = 0; i < 21; i++) {
                SoundPlayer.loadSound(i);
            }
            GameEngine.releaseResources();
        } catch (Exception e) {
        }
    }

    /**
     * Restarts mode-4 vertical scrolling from the top, with its pause.
     */
    public static void resetScroll() {
        GameEngine.cursorX = 0;
        GameEngine.scrollDelay  = 0;
    }

    /**
     * The write order sets the record layout: header bytes 0–3, the save slot, toggle 0, toggle 1,
     * then the language, as ints at 4, 8, 12 and 16 of a 20-byte buffer, where the loader reads
     * them. waitForBusy claims the busy flag, which is released only after writeRecord returns.
     */
    public static void saveGame() {
        // The header bytes are taken from the load buffer before the busy flag is claimed.
        byte[] header = GameEngine.getLoadBuffer();
        waitForBusy();
        byte[] buf = GameEngine.getRecordBuffer(20);
        int pos = GameEngine.writeByte(buf, 0, header[0]);
        pos = GameEngine.writeByte(buf, pos, header[1]);
        pos = GameEngine.writeByte(buf, pos, header[2]);
        pos = GameEngine.writeByte(buf, pos, header[3]);
        pos = GameEngine.writeInt(buf, pos, GameEngine.achievementIndex);
        pos = GameEngine.writeInt(buf, pos, GameEngine.channelBusy[0] ? 1 : 0);
        pos = GameEngine.writeInt(buf, pos, GameEngine.channelBusy[1] ? 1 : 0);
        GameEngine.writeInt(buf, pos, GameEngine.weatherType);
        GameEngine.saveRecord(11, buf, -1);
        // Releases the flag that waitForBusy set, letting the next save proceed at once.
        GameEngine.saveLoaded = false;
    }

    /**
     * Refreshes the player when a sound is playing and either none is recorded in channelSound[0]
     * or the recorded sound's category, column 1 of its ROOM_TEMPLATES row, equals the given one.
     * The loop body runs once.
     */
    public static void pollTicks(int category) {
        for (int i = 0; i < 1; i++) {
            if (isSoundPlaying() && (GameEngine.channelSound[0] < 0
                    || GameEngine.ROOM_TEMPLATES[GameEngine.findSoundIndex(GameEngine.channelSound[0])][1] == category)) {
                SoundPlayer.refreshSound();
            }
        }
    }

    /**
     * Rebuilds menu layer 12 for the given state. On first opening it remembers the first held key
     * other than 38 and 9, and saves cell 2's field 2, which state 0 writes back after the reset.
     * Every state then resets the layer, anchors the list on cell 4 and switches off cells 2 and
     * 3, and only state 0 turns them on again.
     */
    static void enterState(int mode) {
        if (!GameEngine.inCombo) {
            pollTicks(1);
            for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
                if (GameEngine.keysDown[i] && i != 38 && i != 9) {
                    GameEngine.activeKey = i;
                    break;
                }
            }
            GameEngine.savedTitleX = GameEngine.animFrames[12][2][2];
        }
        GameEngine.bossY = mode;
        GameEngine.startRequested = true;
        restoreLevel(12);
        selectCell(12, 4);
        // Overwriting the scan's count fixes the page size at 4; layoutPages lowers it further
        // when fewer entries exist.
        GameEngine.visibleCount = 4;
        setCellEnabledOn(12, 2, false);
        setCellEnabledOn(12, 3, false);
        switch (GameEngine.bossY) {
            case 0:
                if (GameEngine.keysDown[48] && GameEngine.viewMode != 2
                        && (ScreenController.isInBattle() || ScreenController.isInBattle() || GameEngine.lastTickCount != 5 || GameEngine.borderScroll != 5)) {
                    GameEngine.applyKeyStateDetailed(48, false, false, 0);
                }
                if (GameEngine.keepCursor) {
                    GameEngine.formCount = 7;
                    if ((!GameEngine.largeText || !GameEngine.largeText) && (ScreenController.isInBattle() || !GameEngine.keysDown[48])) {
                        GameEngine.keepCursor = false;
                    }
                } else {
                    GameEngine.formCount = 7;
                }
                GameEngine.comboTimer = -1;
                setCellSelected(12, GameEngine.formCount, true);
                // The order of addRecord calls sets the entry order. The ids 62, 37, 7, 12 and 10
                // are the action ids that handleInput's state-0 branch dispatches.
                if (GameEngine.extraMenuEnabled) {
                    GameEngine.addRecord(62, 0, 8, 9);
                }
                GameEngine.addRecord(37, 0, 8, 4);
                GameEngine.addRecord(7, 0, 8, 6);
                if (GameEngine.fixedSpacing) {
                    GameEngine.addRecord(12, 2, 8, 5);
                }
                GameEngine.addRecord(10, 0, 8, 10);
                setCellEnabledOn(12, 2, true);
                setCellValue(12, 2, 2, GameEngine.savedTitleX);
                setCellEnabledOn(12, 3, true);
                break;
            case 1:
                GameEngine.formCount = 7;
                GameEngine.comboTimer = -1;
                setCellSelected(12, GameEngine.formCount, true);
                showMessage(GameEngine.getString(15), false);
                GameEngine.addRecord(2, 0, -1, -1);
                GameEngine.addRecord(1, 0, -1, -1);
                break;
            case 2:
                GameEngine.formCount = 7;
                GameEngine.comboTimer = -1;
                setCellSelected(12, GameEngine.formCount, true);
                // Each toggle gets the entry that flips it from its current value: with
                // channelBusy[1] on the entry is 52, which handleInput turns into setting it
                // false.
                if (GameEngine.channelBusy[1]) {
                    GameEngine.addRecord(52, 0, 8, 6);
                } else {
                    GameEngine.addRecord(53, 0, 8, 6);
                }
                if (GameEngine.channelBusy[0]) {
                    GameEngine.addRecord(50, 0, 8, 6);
                } else {
                    GameEngine.addRecord(51, 0, 8, 6);
                }
                GameEngine.addRecord(9, 0, 8, 10);
                break;
            case 3:
                GameEngine.showMessage(GameEngine.getString(42));
                GameEngine.addRecord(2, 0, -1, -1);
                GameEngine.addRecord(1, 0, -1, -1);
                break;
            case 4:
                if (ScreenController.isInBattle()) {
                    showMessage(GameEngine.getString(25), false);
                } else {
                    showMessage(GameEngine.getString(26), false);
                }
                GameEngine.addRecord(2, 0, -1, -1);
                GameEngine.addRecord(1, 0, -1, -1);
                GameEngine.formCount = 7;
                GameEngine.comboTimer = -1;
                setCellSelected(12, GameEngine.formCount, true);
                break;
            case 5:
                showMessage(GameEngine.getString(36), false);
                GameEngine.addRecord(2, 0, -1, -1);
                GameEngine.addRecord(1, 0, -1, -1);
                GameEngine.formCount = 7;
                GameEngine.comboTimer = -1;
                setCellSelected(12, GameEngine.formCount, true);
                // Actor.lastSpawned is cleared before updateAllEntities runs.
                Actor.lastSpawned = null;
                Screens.updateAllEntities();
                break;
            case 6:
                if (GameEngine.weatherType != 0) {
                    GameEngine.addRecord(692, 0, -1, -1);
                }
                break;
            case 7:
                GameEngine.formCount = 7;
                GameEngine.comboTimer = -1;
                setCellSelected(12, GameEngine.formCount, true);
                if (ScreenController.isInBattle()) {
                    showMessage(GameEngine.getString(40), false);
                } else {
                    showMessage(GameEngine.getString(41), false);
                }
                GameEngine.addRecord(2, 0, -1, -1);
                GameEngine.addRecord(1, 0, -1, -1);
                break;
            case 8:
                showMessage(GameEngine.getString(710), false);
                GameEngine.addRecord(2, 0, -1, -1);
                GameEngine.addRecord(1, 0, -1, -1);
                GameEngine.formCount = 7;
                GameEngine.comboTimer = -1;
                setCellSelected(12, GameEngine.formCount, true);
                break;
            case 9:
                showMessage(GameEngine.getString(710), false);
                GameEngine.addRecord(2, 0, -1, -1);
                GameEngine.addRecord(1, 0, -1, -1);
                GameEngine.formCount = 7;
                GameEngine.comboTimer = -1;
                setCellSelected(12, GameEngine.formCount, true);
                break;
        }
        // Positions and fills whatever entries the chosen case added; with none, nothing is shown.
        layoutPages();
    }

    // values stored after the 18 leading fields of the last record whose field 14 matches the id
    static int[] getItemExtras(int id) {
        // Returns null when no record matches; a later match replaces an earlier one.
        int[] extras = null;
        for (int i = 0; i < GameEngine.levelTiles.length; i++) {
            if (GameEngine.levelTiles[i][14] == id) {
                extras = new int[GameEngine.levelTiles[i].length - 18];
                try {
                    for (int j = 0; j < extras.length; j++) {
                        extras[j] = GameEngine.levelTiles[i][j + 18];
                    }
                } catch (Exception e) {
                }
            }
        }
        return extras;
    }

    /**
     * Returns −1 for no animation; otherwise the two mode bits are cleared, so 0x603 gives 3.
     */
    static int getAnimationId(int slot, int idx) {
        short anim = GameEngine.animFrames[slot][idx][7];
        if (anim == -1) return -1;
        return anim & ~0x600;
    }

    static void setCellFrame(int id, int cell, int frame) { setCellValue(id, cell, 6, frame); }

    /**
     * All four edges are inclusive, so (10, 10) lies inside the rectangle 0, 0, 10, 10.
     */
    public static boolean isInRect(int x, int y, int l, int t, int r, int b) {
        return (x >= l && x <= r && y >= t && y <= b);
    }

    /**
     * Sets achievementClaimed[11], which periodicUpdate turns into a save.
     */
    public static void setToggle(int key, boolean on) {
        GameEngine.channelBusy[key] = on;
        GameEngine.achievementClaimed[11] = true;
    }

    static void setCellEnabledOn(int layer, int cell, boolean on) {
        GameEngine.animFrames[layer][cell][10] = (short) (on ? 1 : 0);
    }

    /**
     * Makes 83 empty layers in the four parallel tables and installs the overlay sprite sets used
     * by applyCell and advanceAnimation.
     */
    static void initLevels(EffectPool[] sets) {
        GameEngine.overlaySprites = sets;
        GameEngine.animFrames     = new short[83][][];
        GameEngine.animOffsets      = new short[83][][];
        GameEngine.animLengths   = new short[83][];
        GameEngine.textTable = new String[83][];
        for (int i = 0; i < 83; i++) {
            GameEngine.animFrames[i]        = null;
            GameEngine.animOffsets[i]   = null;
            GameEngine.animLengths[i]   = null;
            GameEngine.textTable[i] = null;
        }
        GameEngine.releaseResources();
    }

    private static boolean isFirstPage() {
        return GameEngine.pageOffset <= 0;
    }

    static void resetCell(int id) {
        GameEngine.paintLayer(id, 0, 0);
    }

    /**
     * The loop runs once, comparing id with the recorded channel sound.
     */
    public static boolean isFeatureOn(int id) {
        boolean res = false;
        for (int i = 0; i < 1; i++) {
            if (GameEngine.channelSound[0] == id) res = true;
        }
        return res;
    }

    /**
     * Redraws the open menu. The x of cells 5 and 6 is set first; the rest runs only when a redraw
     * was requested. With killBlocked the whole layer is repainted, state-0 entries first getting
     * fields 6 and 8 by action id. Otherwise only the old and new highlighted cells are redrawn.
     * The request is consumed at the end.
     */
    static void updateSelection() {
        setCellValue(12, 6, 3, 125);
        setCellValue(12, 5, 3, 3);
        if (!GameEngine.inCombo || !GameEngine.killActivated) return;
        if (GameEngine.killBlocked) {
            if (GameEngine.bossY == 0) {
                for (int dIdx = 7; dIdx <= 10; dIdx++) {
                    // For example, the entry with action 10 gets 22 in fields 6 and 8, and 12 and
                    // 49 share 31.
                    switch (GameEngine.animFrames[12][dIdx][11]) {
                        case 10:
                            GameEngine.animFrames[12][dIdx][6] = 22;
                            GameEngine.animFrames[12][dIdx][8] = 22;
                            break;
                        case 7:
                            GameEngine.animFrames[12][dIdx][6] = 23;
                            GameEngine.animFrames[12][dIdx][8] = 23;
                            break;
                        case 37:
                            GameEngine.animFrames[12][dIdx][6] = 20;
                            GameEngine.animFrames[12][dIdx][8] = 20;
                            break;
                        case 12:
                        case 49:
                            GameEngine.animFrames[12][dIdx][6] = 31;
                            GameEngine.animFrames[12][dIdx][8] = 31;
                            break;
                        case 62:
                            GameEngine.animFrames[12][dIdx][6] = 19;
                            GameEngine.animFrames[12][dIdx][8] = 19;
                            break;
                    }
                }
            }
            GameEngine.paintLayer(12, 0, 0);

            if (GameEngine.formCount >= 7 && GameEngine.formCount < 7 + GameEngine.visibleCount) {
                // Fields 8 and 18 are overwritten only while the highlight is drawn and then
                // restored, so the stored cell keeps its entry values.
                int tmpSz = GameEngine.animFrames[12][GameEngine.formCount][8];
                int sn   = GameEngine.animFrames[12][GameEngine.formCount][18];
                // States 4, 5, 8 and 9 draw cells 7, the highlight and 8 shifted 55 px down
                // instead of in place.
                if (GameEngine.bossY != 5 && GameEngine.bossY != 4 && GameEngine.bossY != 8 && GameEngine.bossY != 9) {
                    setCellValue(12, GameEngine.formCount, 8, 18);
                }
                setCellValue(12, GameEngine.formCount, 18, -1);
                if (GameEngine.bossY != 5 && GameEngine.bossY != 4 && GameEngine.bossY != 8 && GameEngine.bossY != 9) {
                    drawCellAt(12, GameEngine.formCount, 0, 0);
                } else {
                    drawCellAt(12, 7, 0, 55);
                    drawCellAt(12, GameEngine.formCount, 0, 55);
                    drawCellAt(12, 8, 0, 55);
                }
                setCellValue(12, GameEngine.formCount, 8, tmpSz);
                setCellValue(12, GameEngine.formCount, 18, sn);
            }
        }

        if (GameEngine.bossY == 2) {
            short tmpX = GameEngine.animFrames[28][9][2];
            short tmpY = GameEngine.animFrames[28][9][3];
            GameEngine.sprites[0].drawEffect(GameEngine.graphics, 75, tmpX, tmpY, 0, 0, 0);
        }

        // The loop draws only the highlighted cell and lastSelected, and only when they differ, so
        // a move costs two cell draws.
        if (!GameEngine.killBlocked && GameEngine.formCount >= 7 && GameEngine.formCount < 7 + GameEngine.visibleCount) {
            for (int iIter = 0; iIter < GameEngine.animFrames[12].length; iIter++) {
                if (iIter != GameEngine.formCount && iIter != GameEngine.lastSelected || GameEngine.formCount == GameEngine.lastSelected) {
                    if (GameEngine.bossY == 2) {
                        applyCell(12, GameEngine.formCount, 0, 0);
                    }
                    continue;
                }
                if (GameEngine.bossY == 5 || GameEngine.bossY == 4 || GameEngine.bossY == 8 || GameEngine.bossY == 9) {
                    applyCell(12, iIter, 0, 55);
                    continue;
                }
                applyCell(12, iIter, 0, 0);
            }
        }

        if (GameEngine.formCount >= 7 && GameEngine.formCount < 7 + GameEngine.visibleCount) {
            // Remembers the highlight so the next partial redraw repaints this cell in its normal
            // form.
            GameEngine.lastSelected = GameEngine.formCount;
            int tmpSz = GameEngine.animFrames[12][GameEngine.formCount][8];
            int sn   = GameEngine.animFrames[12][GameEngine.formCount][18];
            setCellValue(12, GameEngine.formCount, 8, 18);
            setCellValue(12, GameEngine.formCount, 18, -1);

            if (GameEngine.bossY == 5 || GameEngine.bossY == 4 || GameEngine.bossY == 8 || GameEngine.bossY == 9) {
                drawCellAt(12, GameEngine.formCount, 0, 55);
            } else {
                drawCellAt(12, GameEngine.formCount, 0, 0);
            }

            setCellValue(12, GameEngine.formCount, 8, tmpSz);
            setCellValue(12, GameEngine.formCount, 18, sn);
        }
        GameEngine.killActivated = false;
    }

    public static boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    static void restoreCellField(int slot, int cell, int field) {
        GameEngine.animFrames[slot][cell][field] = GameEngine.animOffsets[slot][cell][field];
    }

    /**
     * Frees a marquee slot so drawAlignedText can give it to new text.
     */
    public static void resetSlot(int i) {
        GameEngine.itemIds[i] = 0;
        GameEngine.itemStock[i]  = 0;
        GameEngine.itemLabels[i]  = null;
        GameEngine.itemGoals[i] = 0;
        GameEngine.itemFrames[i]  = 0;
        GameEngine.itemFrameLength[i]  = 0;
    }

    /**
     * Only the first of the bossTimer entries holding oldV changes, and the page is refilled so
     * the label follows.
     */
    private static void replaceEntry(int oldV, int newV) {
        for (int i = 0; i < GameEngine.bossTimer; i++) {
            if (GameEngine.enemyFrames[i] == oldV) {
                GameEngine.enemyFrames[i] = newV;
                break;
            }
        }
        refreshPage();
    }

    /**
     * Waits up to 1.5 s, sleeping 1 ms at a time, for saveLoaded to clear, then claims it either
     * way. A save still in progress after 1500 ms does not block the next.
     */
    public static void waitForBusy() {
        long start = System.currentTimeMillis();
        while (GameEngine.saveLoaded) {
            try { Thread.sleep(1); Thread.yield(); } catch (Exception e) { }
            if (System.currentTimeMillis() > start + 1500) break;
        }
        GameEngine.saveLoaded = true;
    }

    static boolean isSpecialCellSet() {
        return GameEngine.animFrames[7][3][18] != 0;
    }

    public static void requestUpdate() { GameEngine.achievementClaimed[11] = true; }

    /**
     * Called by ListView.handleDrag with GameEngine's sound request before a list scrolls. No file
     * of any version holds its body and nothing reads a result, so it does nothing.
     */
    static void prepare(int id, int priority, int loops) { }
}
