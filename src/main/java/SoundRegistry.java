import javax.microedition.lcdui.Graphics;

public final class SoundRegistry {
    static boolean isActive(int slot, int idx) { return GameEngine.cells[slot][idx][10] != 0; }

    /**
     * This selects the anchor cell of a paged list and sets up its layout state. totalCount and
     * pageOffset go back to 0.
     */
    static void selectCell(int slot, int idx) {
        GameEngine.selLayer = slot;
        GameEngine.selCell  = idx;

        GameEngine.selHorizontal = (GameEngine.cells[slot][idx][7] == 1);
        GameEngine.totalCount   = 0;
        GameEngine.pageOffset   = 0;
        // The base point is the centre of the anchor cell. For example, field 3 = 40 with field 6
        // = 20 gives baseX = 50. layoutPages later writes the y into field 2 and the x into field
        // 3.
        GameEngine.baseX        = GameEngine.cells[slot][idx][3] + GameEngine.cells[slot][idx][6] / 2;
        GameEngine.baseY        = GameEngine.cells[slot][idx][2] + GameEngine.cells[slot][idx][5] / 2;

        int stepCell = idx;
        if (GameEngine.selHorizontal) {
            // Only the step for the chosen axis is set. The other step keeps whatever value it had
            // before.
            if (GameEngine.fixedSpacing) {
                GameEngine.stepX = 26;
            } else {
                GameEngine.stepX = GameEngine.cells[slot][stepCell][8];
            }
        } else {
            GameEngine.stepY = GameEngine.cells[slot][stepCell][8];
        }

        GameEngine.pendingCell = -1;

        // markers that identify the previous/next navigation cells among the following type-6 cells
        int rowIdx = stepCell;
        short minVal = GameEngine.cells[slot][rowIdx][9];
        short maxVal = GameEngine.cells[slot][rowIdx][10];

        int s = GameEngine.selLayer;
        int total  = GameEngine.cells[s].length;
        int preCell=-1, postCell=-1;
        GameEngine.visibleCount = 0;

        // This scans every type-6 cell from the anchor to the end of the layer. Cells matching
        // minVal or maxVal become the nav cells; every other one is queued in cellIndices and
        // disabled here. layoutPages enables again only the cells it lays out.
        for (int i = GameEngine.selCell + 1; i < total; i++) {
            if (GameEngine.cells[GameEngine.selLayer][i][0] != 6) continue;
            short v = GameEngine.cells[GameEngine.selLayer][i][1];
            // If minVal equals maxVal, a match always goes to preCell. When several cells match,
            // the last one found wins.
            if (v == minVal) {
                preCell = i;
            } else {
                if (v == maxVal) {
                    postCell = i;
                } else {
                    GameEngine.cellIndices[GameEngine.visibleCount] = i;
                    setCellEnabledOn(GameEngine.selLayer, i, false);
                    GameEngine.visibleCount++;
                }
            }
        }
        // A nav cell stays −1 when no marker was found, and refreshPage skips nav cells that are
        // negative.
        GameEngine.firstNavCell = preCell;
        GameEngine.lastNavCell  = postCell;
    }

    static int getCellType(int slot, int idx) { return GameEngine.cells[slot][idx][0]; }

    public static void markDirty() {
        for (int i = 0; i < 1; i++) GameEngine.drawNeeded[0] = true;
    }

    /**
     * An idx of exactly 1 selects string 66 or 68, and any other value selects 67 or 69. A type
     * other than 0 or 1 returns null.
     */
    static String buildLabel(int idx, int type) {
        if (type == 0) {
            if (idx == 1) {
                return GameEngine.formatLabel(idx, GameEngine.langIndex, "\u00A0") + " " + GameEngine.getString(66);
            }
            return GameEngine.formatLabel(idx, GameEngine.langIndex, "\u00A0") + " " + GameEngine.getString(67);
        } else if (type == 1) {
            if (idx == 1) {
                return GameEngine.formatLabel(idx, GameEngine.langIndex, "\u00A0") + " " + GameEngine.getString(68);
            }
            return GameEngine.formatLabel(idx, GameEngine.langIndex, "\u00A0") + " " + GameEngine.getString(69);
        }
        return null;
    }

    static void setActive(int slot, int idx, boolean on) { GameEngine.cells[slot][idx][10] = (short)(on ? 1 : 0); }

    /**
     * This sets cell 4/8's clamp range to 0..tempValue, and cnt is not read. The cast to short
     * wraps any value above 32767.
     */
    static void setCounter(int cnt, int tempValue) {
        GameEngine.cells[4][8][15] = (short) tempValue;
        GameEngine.cells[4][8][14] = (short) 0;
    }

    /**
     * This returns early only when both tables are null. Flags and labels are cleared only
     * together with a backup entry.
     */
    static void clearSlot(int id, boolean flag) {
        if (GameEngine.cells == null && GameEngine.cellBackup == null) return;

        if (GameEngine.cells[id] != null) {
            for (int i = 0; i < GameEngine.cells[id].length; i++) GameEngine.cells[id][i] = null;
            GameEngine.cells[id] = null;
        }
        if (GameEngine.cellBackup[id] != null) {
            for (int j = 0; j < GameEngine.cellBackup[id].length; j++) GameEngine.cellBackup[id][j] = null;
            GameEngine.cellBackup[id] = null;
            GameEngine.cellFlags[id] = null;
            GameEngine.cellLabels[id] = null;
        }
    }

    /**
     * The enabled head cell is drawn first, then each following cell until the next type-6 cell or
     * the end of the layer, so a type-6 cell starts each group.
     */
    static void triggerCell(int layer, int idx, int a, int b) {
        if (GameEngine.cells[layer][idx][10] != 0) {
            GameEngine.drawCell(GameEngine.clip, layer, idx, a, b);
        }
        int cur = idx;
        while (true) {
            cur++;
            if (cur >= GameEngine.cells[layer].length) return;
            if (getCellType(layer, cur) == 6) return;
            SoundRegistry.applyCell(layer, cur, a, b);
        }
    }

    static void setMode(int param) {
        if (param != GameEngine.modeValue) {
            GameEngine.modeValue = param;
        }
    }

    /**
     * Setting stopRequested makes the next handleInput call close the menu. Before that, category
     * 1 sounds are stopped.
     */
    static void updateFrame() {
        if (GameEngine.gameState == 5) {
            GameEngine.pollInput();
        }
        GameEngine.hudFlags[48] = false;
        if (GameEngine.flags[26]) {
            GameEngine.cellFlags[33][6] &= ~0x0080;
            GameEngine.cellFlags[33][7] &= ~0x0080;
        }
        if (GameEngine.flags[24]) {
            GameEngine.stateBits[24] &= ~0x0020;
        }
        if (GameEngine.flags[26] || GameEngine.flags[25] || GameEngine.introState == 1) {
            if (GameEngine.flags[26] || GameEngine.introState == 1) {
                GameEngine.setSlotsEnabled(true);
            }
            GameEngine.defaultSel = GameEngine.curSel;
            GameEngine.setFlagPair(48, false, true);
            PetGameScreens.decrementBusy();
        }
        GameEngine.stopRequested = true;
        pollTicks(1);
    }

    public static void incrementTimer() { GameEngine.timer++; }

    static void refreshSlot(int idx) {
        GameEngine.updateSlotTimer(idx, GameEngine.frameTime);
    }

    static void setCellValue(int slot, int cell, int field, int v) {
        GameEngine.cells[slot][cell][field] = (short) v;
    }

    static void setCellFlag(int slot, int idx, boolean on) { GameEngine.cells[slot][idx][18] = (short)(on ? 1 : 0); }

    static void setCellText(int slot, int idx, String text) { GameEngine.cellLabels[slot][idx] = text; }

    static void selectAt(int layer, int idx) { GameEngine.drawSpriteOffset(GameEngine.clip, layer, idx, 0, 0); }

    public static void loadScene(int mode) {
        String sceneId = null;
        switch (mode) {
            case 0: sceneId = "/4";
            break;
            default: sceneId = "/4";
            break;
        }
        GameEngine.reloadScene();
        GameEngine.loadText(sceneId, 0);
    }

    /**
     * Integer division truncates. For example, 75500 ms gives "1:15" and 65000 gives "1:05".
     * Minutes are not capped, so 3600000 gives "60:00".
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

    static void layoutPages() {
        // visibleCount is capped at totalCount, so a page never holds more slots than there are
        // entries.
        GameEngine.visibleCount = Math.min(GameEngine.totalCount, GameEngine.visibleCount);
        if (GameEngine.selHorizontal) {
            if (GameEngine.visibleCount == 0) {
                GameEngine.startX = GameEngine.baseX;
            } else {
                // This centres the row on baseX. For example, 3 cells with stepX 26 and baseX 100
                // give startX = 100 − 2·26/2 = 74, so the cells sit at 74, 100 and 126.
                // Multiplication comes before division, so 1·25/2 gives 12.
                GameEngine.startX = GameEngine.baseX - (GameEngine.visibleCount - 1) * GameEngine.stepX / 2;
            }
        } else {
            if (GameEngine.visibleCount == 0) {
                GameEngine.startY = GameEngine.baseY;
            } else {
                // startY is centred using stepY alone, while the loop below moves each row down by
                // stepY plus viewRect[2].
                GameEngine.startY = GameEngine.baseY - (GameEngine.visibleCount - 1) * GameEngine.stepY / 2;
            }
        }

        int cursor = GameEngine.selHorizontal ? GameEngine.startX : GameEngine.startY;
        for (int i = 0; i < GameEngine.visibleCount; i++) {
            if (GameEngine.selHorizontal) {
                setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 2, GameEngine.baseY);
                setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 3, cursor);
                cursor += GameEngine.stepX;
            } else {
                setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 2, cursor);
                setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 3, GameEngine.baseX);
                cursor += GameEngine.stepY + GameEngine.viewRect[2];
            }
            // Cells that selectCell disabled become enabled again only here.
            setCellEnabledOn(GameEngine.selLayer, GameEngine.cellIndices[i], true);
        }
        refreshPage();
    }

    static void setCellLabel(int slot, int cell, String text) {
        GameEngine.cellLabels[slot][cell] = text;
    }

    static void setCellVisible(int slot, int cell, boolean visible) {
        setCellHidden(slot, cell, !visible);
    }

    /**
     * This returns true when bit 4 is set, which setCellHidden does for hidden == false.
     */
    static boolean isCellHidden(int slot, int cell) {
        return (GameEngine.cellFlags[slot][cell] & 4) != 0;
    }

    /**
     * When override is true, the text is upper-cased with the default locale before it is stored.
     */
    static void showMessage(String text, boolean override) {
        if (override) { setCellText(12, 1,
            text.toUpperCase()); }
        else { setCellText(12, 1,
            text); }
    }

    static void drawSprite(int[] p, int slot, int idx) {
        GameEngine.drawSpriteOffset(p, slot, idx, 0, 0);
    }

    /**
     * Field 7 holds mode bits 0x200 and 0x400 (mask 1536); the remaining bits are the direction.
     * Masking with −1537 keeps the sign bit, so a negative field 7 means no animation. Frames
     * advance once the timer in field 11 reaches frameDuration × speedScale. For example, with
     * duration 3, speedScale 2 and amt 1, that takes 6 calls.
     */
    static void advanceAnimation(int slot, int idx, int amt) {
        short[] c = GameEngine.cells[slot][idx];
        if (c[0] == 1) {
            int mode = c[7] & 1536;
            int direction = c[7] & -1537;
            int curF = c[6];
            if (direction >= 0) {
                EffectPool fset = GameEngine.altEffects[c[5]];
                if (fset != null) {
                    int tf = c[11];
                    tf += amt;
                    int len = fset.frameCount(direction);
                    if (tf >= fset.frameDuration(direction, curF) * GameEngine.speedScale) {
                        // With mode 512 the timer keeps growing but the frame does not change.
                        if (mode != 512) { tf = 0; c[6] = (short)((curF + 1) % len); }
                    }
                    c[11] = (short) tf;
                }
            }
        }
        // The second pass reads the timer the first pass stored, so when both effect sets exist
        // the timer gains 2·amt per call.
        c = GameEngine.cells[slot][idx];
        if (c[0] == 1) {
            short fi  = c[5];
            EffectPool fs = GameEngine.effects[fi];
            short cf  = c[6];
            short dir = c[7];
            if (dir >= 0 && fs != null) {
                int tt = c[11];
                tt += amt;
                // When either mode bit is set the animation plays once and holds on its last
                // frame.
                if ((dir & 1536) != 0) {
                    int dirVal = dir & -1537;
                    int len = fs.frameCount(dirVal);
                    if (cf < len - 1) {
                        if (tt >= fs.frameDuration(dirVal, cf) * GameEngine.speedScale) {
                            tt = 0;
                            cf = (short)((cf + 1) % len);
                        }
                    } else {
                        c[11] = 1;
                    }
                } else {
                    int len = fs.frameCount(dir);
                    if (tt >= fs.frameDuration(dir, cf) * GameEngine.speedScale) {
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
     * Unlike drawSprite, this passes the cell's fields 2 and 3 plus the offsets as the draw
     * position.
     */
    static void drawSpriteAt(int[] tbl, int slot, int idx, int xOff, int yOff) {
        short[] c = GameEngine.cells[slot][idx];
        int bx = c[2] + xOff;
        int by = c[3] + yOff;
        GameEngine.drawSpriteOffset(tbl, slot, idx, bx, by);
    }

    /**
     * This always reads layer 33, whatever slot is passed. A negative field 7 draws a plain frame
     * without a direction.
     */
    static void drawCellSprite(int[] tbl, int slot, int idx) {
        short[] c = GameEngine.cells[33][idx];
        short fs  = c[5];
        short f   = c[6];
        short m   = c[7];
        EffectPool fset = GameEngine.altEffects[fs];
        if (fset == null) return;
        if (m >= 0) {
            fset.drawFrameAt(tbl, m & -1537, f, c[2], c[3]);
        } else {
            fset.drawFrame(tbl, f, c[2], c[3]);
        }
    }

    /**
     * Any exception from the player counts as not playing.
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
     * Nothing runs while the clock reads earlier than the last tick. Only task 11 (save) is
     * handled, and other pending tasks stay set. flag is not read.
     */
    public static void periodicUpdate(boolean flag) {
        long now = System.currentTimeMillis();
        if (now < GameEngine.lastTick) return;

        for (int i = 0; i < 13; i++) {
            if (GameEngine.taskPending[i]) {
                switch (i) {
                    case 11:
                        saveGame();
                        GameEngine.taskPending[i] = false;
                        break;
                }
            }
        }
        // The time is read again after the save, so the save's own duration is not counted toward
        // the next tick.
        GameEngine.lastTick = System.currentTimeMillis();
    }

    public static boolean isBefore(int a, int b) { return a < b; }

    public static void clearHoldFlag() { for (int i = 0; i < 1; i++) GameEngine.holdFlags[0] = false; }

    /**
     * Each marker uses the next value in turn. A marker with no value left throws
     * ArrayIndexOutOfBoundsException, and unused values are ignored. For example, "? of ?" with
     * {"3", "5"} and '?' gives "3 of 5".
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
     * The alignments are 0 = top/left, 1 = centre and 2 = bottom/right, and any other value leaves
     * that axis at 0 with no flag. For example, yPos 10 with hh 21 centres at y 20. Mode 2 wraps,
     * 3 is a marquee, 4 scrolls vertically, and any other mode draws one line.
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

        GameEngine.currentText = text;

        if (mode == 2) {
            short[] layout = GameEngine.font.layoutText(GameEngine.currentText, ww, false);
            GameEngine.font.drawLayout(gc, GameEngine.currentText, layout, xx, yy, 0, -1, flags, -1, false);
            return;
        }

        if (mode == 3) {
            String scrollText = GameEngine.currentText;
            // For marquee text the y is moved up by half the font height, and the text is drawn
            // with anchor 0 instead of the computed flags.
            int textY = yy - (GameEngine.font.getFontHeight() >> 1);
            GameEngine.font.setText(scrollText, null);
            // EffectPool.maxWidth is read right after setText, so it reflects this string.
            if (EffectPool.maxWidth > ww) {
                // text wider than the box scrolls in one of ten marquee slots
                int slot = -1;
                // A slot is matched by equal text, so the same string drawn on later frames keeps
                // its scroll position instead of starting over.
                for (int s = 0; s < 10; s++) {
                    if (GameEngine.msgText[s] != null && scrollText.equals(GameEngine.msgText[s])) {
                        slot = s;
                        break;
                    }
                }
                if (slot == -1) {
                    int free = -1;
                    for (int s = 0; s < 10; s++) {
                        if (GameEngine.msgText[s] == null) {
                            free = s;
                            break;
                        }
                    }
                    // If all ten slots are taken, nothing is drawn for this text on this frame.
                    if (free != -1) {
                        GameEngine.msgStart[free]  = 0;
                        GameEngine.msgTime[free]   = 0;
                        GameEngine.msgText[free]   = scrollText;
                        GameEngine.msgScroll[free] = 0;
                        GameEngine.msgWidth[free]  = ww;
                        // The text waits 20 updateTimers calls before it starts to scroll.
                        GameEngine.msgDelay[free]  = 20;
                        // msgStart gains frameTime on every frame the text is drawn, and
                        // updateTimers adds frameTime to msgTime on every update. While the text
                        // keeps being drawn the gap between them stays fixed; once drawing stops
                        // the gap grows, and at 2000 the slot is freed.
                        GameEngine.msgStart[free] += GameEngine.frameTime;
                        // The clip is the box width by the full screen height. Afterwards it is
                        // set to the full area, not to the clip that was in force before.
                        GameEngine.setClip(GameEngine.clip, xPos, 0, ww, GameEngine.screenHeight);
                        GameEngine.font.drawText(gc, scrollText, xPos, textY, 0);
                        GameEngine.setClip(GameEngine.clip, 0, 0, GameEngine.fullWidth, GameEngine.fullHeight);
                    }
                    return;
                }
                GameEngine.msgStart[slot] += GameEngine.frameTime;
                GameEngine.setClip(GameEngine.clip, xPos, 0, ww, GameEngine.screenHeight);
                GameEngine.font.drawText(gc, scrollText, xPos - GameEngine.msgScroll[slot], textY, 0);
                GameEngine.setClip(GameEngine.clip, 0, 0, GameEngine.fullWidth, GameEngine.fullHeight);
                return;
            }
            GameEngine.font.drawText(gc, GameEngine.currentText, xx, yy, flags);
            return;
        }

        if (mode == 4) {
            short[] lines = GameEngine.font.layoutText(GameEngine.currentText, ww, false);
            // The line step is getCharWidth plus padding, and both the overflow test and the wrap
            // offset use it.
            int lineHeight = GameEngine.font.getCharWidth() + GameEngine.font.getPadding();

            // lines[0] is used as the line count. Only when the text is taller than the box does
            // it switch to top alignment and scroll; otherwise the offset stays at 0.
            if (lines[0] * lineHeight > hh) {
                yy = yPos;
                flags = Graphics.TOP | Graphics.HCENTER;
                xx = xPos + (ww >> 1);
            } else {
                GameEngine.scrollOffset = 0;
            }

            yy -= GameEngine.scrollOffset;
            // The second copy is placed one content height plus half a box below the first, giving
            // a looping scroll. For example, 5 lines × 12 = 60 with hh = 40 gives offset 80, and
            // the copy shows while scrollOffset is between 40 and 79.
            int offset = lines[0] * lineHeight + (hh >> 1);
            GameEngine.setClip(GameEngine.clip, xPos, yPos, ww, hh);
            GameEngine.font.drawLayout(gc, GameEngine.currentText, lines, xx, yy, 0, -1, flags, -1, false);

            if (lines[0] * lineHeight > hh) {
                if (GameEngine.scrollOffset < offset && GameEngine.scrollOffset + hh >= offset) {
                    GameEngine.font.drawLayout(gc, GameEngine.currentText, lines, xx,
                        yPos + offset - GameEngine.scrollOffset, 0, -1, flags, -1, false);
                }
                if (GameEngine.scrollOffset + 1 >= offset) resetScroll();
                // Scrolling starts only after scrollDelay has passed 70, which is a 71-call pause.
                // resetScroll clears the delay too, so the pause repeats on every loop.
                if (GameEngine.scrollDelay > 70) GameEngine.scrollOffset++;
                else GameEngine.scrollDelay++;
            }
            GameEngine.setClip(GameEngine.clip, 0, 0, GameEngine.fullWidth, GameEngine.fullHeight);
            return;
        }

        GameEngine.font.drawText(gc, GameEngine.currentText, xx, yy, flags);
    }

    public static void updateTimers() {
        for (int i = 0; i < 10; i++) {
            if (GameEngine.msgText[i] == null) continue;
            GameEngine.msgTime[i] += GameEngine.frameTime;
            GameEngine.font.setText(GameEngine.msgText[i], null);
            int totalW = EffectPool.maxWidth;
            GameEngine.msgDelay[i]--;
            if (GameEngine.msgDelay[i] <= 0) {
                GameEngine.msgScroll[i]++;
                // Once the scroll passes the full text width it jumps back to minus the box width,
                // so the text comes in again from the right edge. For example, with width 120 and
                // box 80, 121 becomes 121 − 120 − 80 = −79. When it climbs back to exactly 0, the
                // 20-update delay is set again.
                if (GameEngine.msgScroll[i] > totalW) {
                    GameEngine.msgScroll[i] -= totalW;
                    GameEngine.msgScroll[i] -= GameEngine.msgWidth[i];
                } else {
                    if (GameEngine.msgScroll[i] == 0) GameEngine.msgDelay[i] = 20;
                }
                // This check runs only on updates where the start delay has run out, so a slot
                // still counting down its delay is never freed here.
                if (GameEngine.msgTime[i] - GameEngine.msgStart[i] >= 2000) resetSlot(i);
            }
        }
    }

    public static boolean isEmpty2() { return !GameEngine.running; }

    /**
     * For each cell this copies the first 5 + field 4 fields from the backup, one fewer for type
     * 1, and leaves later fields untouched. For example, field 4 = 3 restores fields 0..7, or 0..6
     * for type 1. Flags are cleared, and labels are looked up again from the string id in field 17
     * (type 2) or field 11 (type 6). A negative id gives no label.
     */
    static void restoreLevel(int slot) {
        for (int idx = GameEngine.cellBackup[slot].length - 1; idx >= 0; idx--) {
            int c = 5 + GameEngine.cellBackup[slot][idx][4];
            if (GameEngine.cellBackup[slot][idx][0] == 1) c--;
            while (--c >= 0) {
                GameEngine.cells[slot][idx][c] = GameEngine.cellBackup[slot][idx][c];
            }
            GameEngine.cellFlags[slot][idx] = 0;
            if (GameEngine.cells[slot][idx][0] == 2 && GameEngine.cells[slot][idx][17] >= 0) {
                GameEngine.cellLabels[slot][idx] = GameEngine.getString(GameEngine.cells[slot][idx][17]);
            } else if (GameEngine.cells[slot][idx][0] == 6 && GameEngine.cells[slot][idx][11] >= 0) {
                GameEngine.cellLabels[slot][idx] = GameEngine.getString(GameEngine.cells[slot][idx][11]);
            } else {
                GameEngine.cellLabels[slot][idx] = null;
            }
        }
    }

    static String formatNumber(int n) { return GameEngine.formatLabel(n, GameEngine.langIndex, "\u00A0"); }

    /**
     * Bit 4 is set when hidden is false and cleared when hidden is true.
     */
    static void setCellHidden(int slot, int cell, boolean hidden) {
        if (hidden) { GameEngine.cellFlags[slot][cell] &= ~4; }
        else { GameEngine.cellFlags[slot][cell] |= 4; }
    }

    static int getCellParam(int slot, int idx) { return GameEngine.cells[slot][idx][8]; }

    static boolean isCellActive(int slot, int idx) { return GameEngine.cells[slot][idx][10] != 0; }

    public static void clearPending() { for (int i = 0; i < 1; i++) GameEngine.pendingTask[0] = -1; }

    static void restoreViewport() {
        int ox = GameEngine.savedClip[0];
        int oy = GameEngine.savedClip[1];
        int ow = GameEngine.savedClip[2];
        int oh = GameEngine.savedClip[3];
        GameEngine.setClip(GameEngine.clip, ox, oy, ow, oh);
    }

    /**
     * The clip in force on entry is saved and put back at the end. Each block in between clips to
     * one region and redraws the cursor there.
     */
    public static void drawScene(Graphics gc, int viewID) {
        int cx = GameEngine.getClipX(GameEngine.clip);
        int cy = GameEngine.getClipY(GameEngine.clip);
        int cw = GameEngine.getClipWidth(GameEngine.clip);
        int ch = GameEngine.getClipHeight(GameEngine.clip);

        if (GameEngine.suppressSprites || GameEngine.suppressMap) {
            if (GameEngine.flags[48] && !GameEngine.flags[49] && !GameEngine.hideSprites && ScreenManager.isActive()) {
                int cx2 = GameEngine.cells[5][3][2] - 0;
                int cy2 = GameEngine.cells[5][3][3] - 0;
                int cw2 = GameEngine.cells[5][3][5] + 3;
                int ch2 = GameEngine.cells[5][3][6];
                GameEngine.setClip(GameEngine.clip, cx2, cy2, cw2, ch2);
            } else if (GameEngine.flags[49] && !GameEngine.flags[48] && !GameEngine.hideSprites) {
                int cx2 = GameEngine.cells[6][8][2];
                int cy2 = GameEngine.cells[6][8][3];
                int cw2 = GameEngine.cells[6][8][5] + 3;
                int ch2 = GameEngine.cells[6][8][6];
                GameEngine.setClip(GameEngine.clip, cx2, cy2, cw2, ch2);
            }
            AnimationCursor.drawCursor(gc, GameEngine.spriteTable[0][6], GameEngine.spriteTable[0][7] + 18, 0);
            GameEngine.hideSprites     = false;
            GameEngine.suppressSprites = false;
        } else {
            int roi   = 0;
            int limit = 45;
            int spriteW = 54;
            // An open bubble shrinks the sprite region to 40 × 87, and that size is also used for
            // the entity clips below.
            if (GameEngine.bubbleState != 0) {
                int ph = GameEngine.getSelectedIndex();
                int bx = PetRegistry.getRowY(ph) - GameEngine.camX - 25;
                int by = 67 - GameEngine.camY - 22;
                int newW = 40;
                int newH = 87;
                spriteW = newW;
                limit   = newH;
                GameEngine.setClip(GameEngine.clip, bx, by, newW, newH);
                AnimationCursor.drawCursor(gc, GameEngine.spriteTable[0][6], GameEngine.spriteTable[0][7] + 18, 0);
            }

            for (int b = 0; b < 5; b++) {
                Entity rec = Entity.firstInLayer(b);
                while (rec != null) {
                    // Only the player's type-1 entities and that player's visible type-9 entities
                    // are clipped and redrawn.
                    if ((rec.type == 1 && rec.params[39] == GameEngine.playerId) ||
                        (rec.type == 9 && rec.params[5] == 0 && !GameEngine.hideNpcs && GameEngine.playerId == rec.params[3])) {
                        int[] dims = Entity.screenPosition(rec);
                        if (GameEngine.viewMode == 2) {
                            if (GameEngine.flags[48]) {
                                int ox = dims[0] - 72;
                                int oy = dims[1] - 58;
                                GameEngine.setClip(GameEngine.clip, ox, oy, spriteW + 57, limit + 80);
                            } else {
                                if (!GameEngine.flags[24]) {
                                    int ox = 0;
                                    int oy = (GameEngine.screenHeight / 4) + 6;
                                    GameEngine.setClip(GameEngine.clip, ox, oy, GameEngine.screenWidth, GameEngine.screenHeight);
                                } else {
                                    int ox = GameEngine.screenWidth / 5;
                                    int oy = dims[1] - 26;
                                    int ow = GameEngine.screenWidth - (GameEngine.screenWidth / 5);
                                    int oh = limit - 6;
                                    GameEngine.setClip(GameEngine.clip, ox, oy, ow, oh);
                                }
                            }
                        } else {
                            if (rec.type == 9 && rec.params[5] == 0 && !GameEngine.hideNpcs && GameEngine.playerId == rec.params[3]) {
                                int[] mp = GameEngine.worldToScreen(rec.params[3], rec.params[4], 4, null);
                                mp[0] -= GameEngine.camX;
                                mp[1] -= 18;
                                int ox = mp[0] - 10;
                                int oy = mp[1] - 10;
                                GameEngine.setClip(GameEngine.clip, ox, oy, 20, 20);
                            } else if (GameEngine.useAltSprite) {
                                int ox = dims[0] - 28;
                                int oy = dims[1] - 40;
                                GameEngine.setClip(GameEngine.clip, ox, oy, spriteW + 4, limit + 2);
                            } else {
                                if (!ScreenManager.isActive()) {
                                    int ox = dims[0] - 22;
                                    int oy = dims[1] - 17;
                                    GameEngine.setClip(GameEngine.clip, ox, oy, spriteW, limit);
                                } else {
                                    int ox = dims[0] - 30;
                                    int oy = dims[1] - 30;
                                    GameEngine.setClip(GameEngine.clip, ox, oy, spriteW, limit);
                                }
                                // roi is set the first time the cursor box falls within a sprite's
                                // area, which suppresses the extra cursor redraw below. For
                                // example, with dims (100, 100), pad 0 and a 54 × 45 sprite,
                                // cursorX must be 79..114 and cursorY 65..89.
                                if (roi == 0 &&
                                    GameEngine.cursorX - 7 >= dims[0] - (28 - GameEngine.cursorPad) &&
                                    GameEngine.cursorY - 5 >= dims[1] - (40 - GameEngine.cursorPad) &&
                                    GameEngine.cursorX + 12 <= spriteW - GameEngine.cursorPad + dims[0] - 28 &&
                                    GameEngine.cursorY + 16 <= limit - GameEngine.cursorPad + dims[1] - 40) {
                                    roi = 1;
                                }
                            }
                        }
                        AnimationCursor.drawCursor(gc, GameEngine.spriteTable[0][6], GameEngine.spriteTable[0][7] + 18, 0);
                    }
                    rec = rec.nextInLayer;
                }
            }

            if (roi == 0 && GameEngine.viewMode == 1 && ScreenManager.isActive()) {
                int ox = GameEngine.cursorX - 30;
                int oy = GameEngine.cursorY - 30;
                GameEngine.setClip(GameEngine.clip, ox, oy, 60, 60);
                int bx = GameEngine.cursorBoxX - 26;
                int by = GameEngine.cursorBoxY - 21;
                GameEngine.setBox(GameEngine.clip, bx, by, 80, 70);
                AnimationCursor.drawCursor(gc, GameEngine.spriteTable[0][6], GameEngine.spriteTable[0][7] + 18, 0);
            }

            if (isCellActive(3, 5) && GameEngine.viewMode == 1) {
                int ox = GameEngine.cells[3][5][3] - 8;
                int oy = 0;
                int ow = 32;
                int oh = 26;
                // The clip here takes x = 0 and y = field 3 − 8, with a size of 32 × 26.
                GameEngine.setClip(GameEngine.clip, oy, ox, ow, oh);
                AnimationCursor.drawCursor(gc, GameEngine.spriteTable[0][6], GameEngine.spriteTable[0][7] + 18, 0);
            }

            if (isCellActive(3, 6) && GameEngine.viewMode == 1) {
                short ox = GameEngine.cells[3][6][2];
                short oy = GameEngine.cells[3][6][3];
                int ow = 32;
                int oh = 26;
                GameEngine.setClip(GameEngine.clip, ox - 12, oy - 8, ow, oh);
                AnimationCursor.drawCursor(gc, GameEngine.spriteTable[0][6], GameEngine.spriteTable[0][7] + 18, 0);
            }
        }
        GameEngine.setClip(GameEngine.clip, cx, cy, cw, ch);
    }

    /**
     * The timer never goes below 0.
     */
    public static void incrementDecrement() {
        GameEngine.timer--;
        if (GameEngine.timer <= 0) GameEngine.timer = 0;
    }

    static void setCellExtent(int slot, int idx, int val) {
        setCellValue(slot, idx, 8, val);
    }

    /**
     * This is true when the last entry is on screen. For example, offset 2 + 4 visible ≥ 6 total.
     */
    private static boolean isPageFull() {
        return (GameEngine.pageOffset + GameEngine.visibleCount >= GameEngine.totalCount);
    }

    static void setDisplayState(int state) {
        GameEngine.displayState = state;
        GameEngine.changeScene(6, true, false, 0);
    }

    static void handleInput() {
        // A start request is handled before a stop request. If both are set, the stop stays
        // pending until the next call.
        if (GameEngine.startRequested) {
            GameEngine.startRequested = false;
            GameEngine.active = true;
            GameEngine.dirty  = true;
        } else if (GameEngine.stopRequested) {
            if (!ScreenManager.isActive())
                GameEngine.stateBits[48] &= -33;
            GameEngine.stopRequested = false;
            GameEngine.active        = false;
            GameEngine.suppressSprites = true;
            GameEngine.hideSprites     = true;
            GameEngine.stateBits[25]   &= -33;
        }

        if (!GameEngine.active) return;

        // While a launch is pending, input is not handled. The countdown set to 10 reaches 0 on
        // the 11th call, and then the launcher thread starts and this thread sleeps for one
        // second. The countdown keeps falling below 0 after that.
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

        if (GameEngine.countdown > 0 && !ScreenManager.isActive()) {
            GameEngine.countdown--;
        }

        int evt = -1;

        switch (GameEngine.sceneType) {
            case 1:
            case 8:
                if (GameEngine.curSel != 7 && (GameEngine.curSel != 8 || GameEngine.selectedIndex != 0))
                    GameEngine.queueAction(-1, false);
                GameEngine.dirty = true;
                if (GameEngine.curSel == 7) {
                    // At the top slot, moving up goes back one page when there is an earlier one,
                    // and the page is refreshed in either case.
                    if (!isFirstPage()) {
                        GameEngine.forceRefresh = true;
                        GameEngine.dirty      = true;
                        GameEngine.pageOffset--;
                        GameEngine.queueAction(-1, false);
                    }
                    refreshPage();
                }
                setCellSelected(12, GameEngine.curSel, false);
                // Moving up is bounded by totalCount, while moving down (case 2) is bounded by
                // visibleCount.
                GameEngine.curSel = PetRegistry.forwardResolve(
                    GameEngine.curSel,
                    7,
                    7 + GameEngine.totalCount - 1,
                    false, false);
                setCellSelected(12, GameEngine.curSel, true);
                break;

            case 2:
            case 14:
                if (GameEngine.curSel != 7 + GameEngine.visibleCount - 1 && (GameEngine.curSel != 8 || GameEngine.selectedIndex != 2))
                    GameEngine.queueAction(-1, false);
                GameEngine.dirty = true;
                // At the bottom slot, moving down goes forward one page while entries remain
                // beyond it.
                if (GameEngine.curSel == 7 + GameEngine.visibleCount - 1) {
                    if (!isPageFull()) {
                        GameEngine.forceRefresh = true;
                        GameEngine.dirty      = true;
                        GameEngine.pageOffset++;
                        GameEngine.queueAction(-1, false);
                    }
                    refreshPage();
                }
                setCellSelected(12, GameEngine.curSel, false);
                GameEngine.curSel = PetRegistry.forwardResolve(
                    GameEngine.curSel,
                    7,
                    7 + GameEngine.visibleCount - 1,
                    true, false);
                setCellSelected(12, GameEngine.curSel, true);
                break;

            case 5:
            case 11:
                if (GameEngine.screenMode != 2)
                    GameEngine.forceRefresh = true;
                GameEngine.suppressSprites = true;
                GameEngine.pendingCell   = GameEngine.curSel;
                break;
            case 18:
                if (GameEngine.screenMode == 0) {
                    GameEngine.forceRefresh = true;
                    evt = 3;
                } else if (GameEngine.screenMode == 2) {
                    GameEngine.forceRefresh = true;
                    evt = 2;
                }
                break;
            case 19:
                if (GameEngine.countdown > 0 && !ScreenManager.isActive()) break;
                GameEngine.suppressSprites = true;
                if (!ScreenManager.isActive())
                    GameEngine.stateBits[48] &= -33;
                GameEngine.forceRefresh = true;
                if (!ScreenManager.isActive())
                    GameEngine.dirtyKey = true;
                if (GameEngine.screenMode == 0) evt = 2;
        }

        int cellAct = -1;
        if (GameEngine.pendingCell != -1) {
            // The selected cell's field 11 is its action code. The pending selection is used up
            // here, so it acts once.
            cellAct  = GameEngine.cells[GameEngine.selLayer][GameEngine.pendingCell][11];
            GameEngine.pendingCell = -1;
        }

        if (GameEngine.isKeyHeld(128)) {
            updateFrame();
            GameEngine.queueAction(6, false);
        } else if (GameEngine.isKeyHeld(256)) {
            // Back gives action −100 in every mode except 0 and 4. In mode 0 it opens mode 4, and
            // in mode 4 it only queues action 7 and clears returnIndex.
            if (GameEngine.screenMode != 4) {
                if (GameEngine.screenMode != 0) {
                    cellAct = -100;
                } else {
                    enterState(4);
                    GameEngine.queueAction(7, false);
                }
            } else {
                GameEngine.queueAction(7, false);
                GameEngine.returnIndex = -1;
            }
        }

        boolean refresh = true;
        // When no cell action is present, event 2 maps to action 29 and event 3 to action 11.
        if (cellAct < 0) {
            if (evt == 2) cellAct = 29;
            else if (evt == 3) cellAct = 11;
        }
        if (cellAct != -1) {
            switch (GameEngine.screenMode) {
                case 0:
                    switch (cellAct) {
                        case -100:
                        case 13:
                        case 29:
                            refresh = false;
                            GameEngine.queueAction(7, false);
                            markDirty();
                            if (ScreenManager.isActive() || GameEngine.sceneId == 24 || GameEngine.resumeFlag) {
                                GameEngine.curSel = GameEngine.defaultSel;
                            } else {
                                GameEngine.curSel = GameEngine.routeCells.length - 1;
                            }
                            GameEngine.prevSel      = GameEngine.defaultSel;
                            GameEngine.resumeFlag   = false;
                            if (GameEngine.sceneId != 47 && GameEngine.sceneId != 9 && GameEngine.sceneId != 25) {
                                if (!GameEngine.lockedFlag && GameEngine.flags[14])
                                    PetRegistry.onMenuClosed();
                            }
                            updateFrame();
                            GameEngine.forceRefresh = true;
                            GameEngine.restartFlag  = true;
                            if (GameEngine.flags[24]) GameEngine.pendingHud = true;
                            break;
                        case 7:
                            enterState(2);
                            break;
                        case 10:
                            if (GameEngine.toggles[0] && GameEngine.toggles[1]) { refresh = false; }
                            ScreenManager.startTransition(11, false, true);
                            break;
                        case 11:
                            refresh = false;
                            GameEngine.queueAction(6, false);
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
                            GameEngine.queueAction(7, false);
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
                            GameEngine.queueAction(7, false);
                            refresh = false;
                            pollTicks(1);
                            enterState(0);
                            break;
                        case 9: ScreenManager.startTransition(10, false, true); break;
                        case 50:
                            setToggle(0, false);
                            // The option id is swapped so the menu entry offers the opposite
                            // setting. refreshPage redraws it.
                            replaceEntry(50, 51);
                            pollTicks(0);
                            GameEngine.dirty = true;
                            break;
                        case 51:
                            setToggle(0, true);
                            replaceEntry(51, 50);
                            // refreshSound is called once with reverseFlag set and once with it
                            // cleared.
                            GameEngine.reverseFlag = true;
                            SoundPlayer.refreshSound();
                            GameEngine.reverseFlag = false;
                            SoundPlayer.refreshSound();
                            GameEngine.dirty       = true;
                            break;
                        case 52:
                            setToggle(1, false);
                            replaceEntry(52, 53);
                            pollTicks(1);
                            refresh = false;
                            GameEngine.dirty = true;
                            break;
                        case 53:
                            refresh = false;
                            setToggle(1, true);
                            replaceEntry(53, 52);
                            SoundPlayer.refreshSound();
                            GameEngine.queueAction(1, false);
                            GameEngine.dirty = true;
                            break;
                    }
                    break;
                case 3:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.queueAction(7, false);
                            enterState(0);
                            break;
                        case 1:
                            PetGameScreens.setPendingScene(4, true);
                            break;
                    }
                    break;
                case 4:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.queueAction(7, false);
                            enterState(0);
                            break;
                        case 1:
                            refresh = false;
                            PetGameScreens.resetCursor();
                            break;
                    }
                    break;
                case 5:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.queueAction(7, false);
                            enterState(0);
                            break;
                        case 1:
                            GameEngine.queuedStart   = true;
                            GameEngine.waitFrames  = 0;
                            applyCell(12, 0, 0, 0);
                            enterState(-100);
                            PetGameScreens.setPendingScene(5, true);
                            GameEngine.cancelRequested = true;
                            break;
                    }
                    break;
                case 6:
                    switch (cellAct) {
                        case -100:
                            GameEngine.queueAction(7, false);
                            refresh = false;
                            enterState(2);
                            break;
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
                            GameEngine.queueAction(7, false);
                            enterState(6);
                            break;
                        case 1:
                            loadScene(GameEngine.itemId);
                            GameEngine.taskPending[11] = true;
                            GameEngine.waitFrames    = 0;
                            GameEngine.prevIndex     = GameEngine.selectedIndex;
                            if (ScreenManager.isActive()) {
                                GameEngine.prevIndex  = GameEngine.selectedIndex;
                                GameEngine.selectedIndex = -1;
                            } else {
                                GameEngine.queuedStart = true;
                            }
                            PetGameScreens.setPendingScene(5, true);
                            break;
                    }
                    break;
                case 8:
                    switch (cellAct) {
                        case -100:
                        case 2:
                            refresh = false;
                            GameEngine.queueAction(7, false);
                            enterState(0);
                            break;
                        case 1:
                            GameEngine.queueAction(6, false);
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
                            GameEngine.queueAction(7, false);
                            enterState(0);
                            break;
                        case 1:
                            // The exit task runs on its own thread, and this thread sleeps one
                            // second after starting it.
                            ExitTask w = new ExitTask();
                            new Thread(w).start();
                            try { Thread.sleep(1000); } catch (InterruptedException ie) { }
                            break;
                    }
                    break;
            }
            // Action 6 is queued unless a branch cleared refresh.
            if (refresh) GameEngine.queueAction(6, false);
        }
    }

    /**
     * The cell type in field 0 selects the draw path, and unknown types draw nothing.
     */
    static boolean applyCell(int id, int idx, int off1, int off2) {
        boolean needsClip = false;
        switch (GameEngine.cells[id][idx][0]) {
            case 1:
                if (GameEngine.cells[id][idx][10] != 0) {
                    GameEngine.drawAnimatedCell(id, idx, off1, off2);
                }
                break;
            case 2:
                if (GameEngine.cellLabels[id][idx] != null && GameEngine.cells[id][idx][18] != 0) {
                    GameEngine.drawLabel(GameEngine.cellLabels[id][idx], id, idx, off1, off2);
                }
                break;
            case 4:
                GameEngine.layoutCell(GameEngine.clip, id, idx, off1, off2);
                break;
            case 6:
                if (GameEngine.cells[id][idx][10] != 0) drawCellAt(id, idx, off1, off2);
                break;
            case 7:
                needsClip = true;
                int xx = GameEngine.cells[id][idx][2];
                int yy = GameEngine.cells[id][idx][3];
                int ww = GameEngine.cells[id][idx][5];
                int hh = GameEngine.cells[id][idx][6];
                GameEngine.setClip(GameEngine.clip, xx, yy, ww, hh);
                break;
            case 403:
                short[] c    = GameEngine.cells[id][idx];
                short[] orig = GameEngine.cellBackup[id][idx];
                // The current clip is saved first, because the effect is drawn under the viewRect
                // clip and the saved clip must be put back afterwards.
                GameEngine.clipBackup[0] = GameEngine.getClipX(GameEngine.clip);
                GameEngine.clipBackup[1] = GameEngine.getClipY(GameEngine.clip);
                GameEngine.clipBackup[2] = GameEngine.getClipWidth(GameEngine.clip);
                GameEngine.clipBackup[3] = GameEngine.getClipHeight(GameEngine.clip);
                EffectPool fs = GameEngine.effects[c[5]];
                fs.setPlayMode(c[7]);
                // The position is rebuilt from the backup plus the offsets on every call, so
                // offsets do not build up across frames.
                c[2] = (short)(orig[2] + off1);
                c[3] = (short)(orig[3] + off2);
                GameEngine.clearCell(id, idx);
                int cx0 = GameEngine.getClipX(GameEngine.clip);
                int cy0 = GameEngine.getClipY(GameEngine.clip);
                int cx1 = GameEngine.getClipX(GameEngine.clip) + GameEngine.getClipWidth(GameEngine.clip) - 1;
                int cy1 = GameEngine.getClipY(GameEngine.clip) + GameEngine.getClipHeight(GameEngine.clip) - 1;
                int ex0 = GameEngine.viewRect[0];
                int ey0 = GameEngine.viewRect[1];
                int ex1 = GameEngine.viewRect[0] + GameEngine.viewRect[2] - 1;
                int ey1 = GameEngine.viewRect[1] + GameEngine.viewRect[3] - 1;
                // The overlap test uses inclusive end coordinates. A clip at x 0 with width 10
                // covers 0..9, so a view rect that starts at x 10 does not overlap and nothing is
                // drawn.
                if (ex1 >= cx0 && ex0 <= cx1 && ey1 >= cy0 && ey0 <= cy1) {
                    GameEngine.setClip(GameEngine.clip, GameEngine.viewRect[0], GameEngine.viewRect[1],
                        GameEngine.viewRect[2], GameEngine.viewRect[3]);
                    fs.drawEffect(GameEngine.clip, c[6], c[2], c[3], 0, 0, 0);
                    GameEngine.setClip(GameEngine.clip, GameEngine.clipBackup[0], GameEngine.clipBackup[1],
                        GameEngine.clipBackup[2], GameEngine.clipBackup[3]);
                }
                break;
        }
        // Only type 7 returns true. Its clip is left in place for the caller, who must restore it.
        return needsClip;
    }

    /**
     * Field 14 is the minimum and field 15 the maximum, and the result goes into field 16. For
     * example, with a range of 0..10, −3 gives 0, 12 gives 10 and 7 stays 7.
     */
    static void clampCell(int id, int idx, int raw) {
        short tmp  = GameEngine.cells[id][idx][14];
        int   tmp2 = raw;
        short tmp3 = GameEngine.cells[id][idx][15];
        int val = (tmp2 < tmp) ? tmp : (tmp2 > tmp3) ? tmp3 : tmp2;
        GameEngine.cells[id][idx][16] = (short) val;
    }

    static void setCellWidth(int id, int idx, int v) {
        GameEngine.cells[id][idx][8] = (short) v;
    }

    static void setCellSelected(int id, int cell, boolean sel) {
        if (sel) { GameEngine.cellFlags[id][cell] |= 1; }
        else { GameEngine.cellFlags[id][cell] &= ~1; }
    }

    private static void refreshPage() {
        int offset = GameEngine.pageOffset;
        // Page slot i shows entry pageOffset + i.
        for (int i = 0; i < GameEngine.visibleCount; i++, offset++) {
            // A negative target leaves the cell's current content unchanged.
            if (GameEngine.targetCells[offset] >= 0) {
                GameEngine.setCellValueSelect(GameEngine.selLayer, GameEngine.cellIndices[i], GameEngine.targetCells[offset]);
            }
            setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 18, GameEngine.valueA[offset]);
            setCellValue(GameEngine.selLayer, GameEngine.cellIndices[i], 19, GameEngine.valueB[offset]);

            // When bit 0 of the entry's flags is clear, the cell's fields are put back from the
            // backup and the cell is hidden. When the bit is set, the cell is shown.
            if ((GameEngine.pageFlags[offset] & 1) == 0) {
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 6);
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 8);
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 7);
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 9);
                restoreCellField(GameEngine.selLayer, GameEngine.cellIndices[i], 17);
            }

            setCellVisible(GameEngine.selLayer, GameEngine.cellIndices[i], (GameEngine.pageFlags[offset] & 1) != 0);
        }
        // Each nav cell is enabled only when there is a page in its direction.
        if (GameEngine.firstNavCell >= 0) setCellEnabledOn(GameEngine.selLayer, GameEngine.firstNavCell, !isFirstPage());
        if (GameEngine.lastNavCell >= 0) setCellEnabledOn(GameEngine.selLayer, GameEngine.lastNavCell, !isPageFull());
    }

    static void drawCellAt(int id, int cell, int xOff, int yOff) {
        GameEngine.drawCell(GameEngine.clip, id, cell, xOff, yOff);
    }

    public static int getSoundParam(int id) {
        return GameEngine.soundTable[GameEngine.findSoundIndex(id)][2];
    }

    public static void flushRedraw() {
        if (GameEngine.redrawRequested[0]) {
            GameEngine.redrawRequested[0] = false;
            if (GameEngine.drawNeeded[0]) {
                AnimationCursor.reset();
                GameEngine.drawNeeded[0] = false;
            }
            AnimationCursor.drawCursor((Graphics) null, 0, 0, 0);
        }
    }

    /**
     * The 21 sound slots load in order. Any exception stops the remaining steps without a report,
     * and resetWorld is skipped too.
     */
    public static void loadAssets() {
        try {
            GameEngine.loadResourceFile("/0");
            GameEngine.loadResourceIndex("/3");
            SoundPlayer.init();
            SoundPlayer.prepare();
            for (int i = 0; i < 21; i++) {
                SoundPlayer.load(i);
            }
            GameEngine.resetWorld();
        } catch (Exception e) {
        }
    }

    public static void resetScroll() {
        GameEngine.scrollOffset = 0;
        GameEngine.scrollDelay  = 0;
    }

    /**
     * The write order sets the record layout: header bytes 0–3, selectedIndex, toggle 0, toggle 1,
     * then langIndex, as eight values in a 20-byte buffer. waitForBusy claims the busy flag, which
     * is released only after writeRecord returns.
     */
    public static void saveGame() {
        byte[] header = GameEngine.getSaveHeader();
        waitForBusy();
        byte[] buf = GameEngine.createBuffer(20);
        int pos = GameEngine.putValue(buf, 0, header[0]);
        pos = GameEngine.putValue(buf, pos, header[1]);
        pos = GameEngine.putValue(buf, pos, header[2]);
        pos = GameEngine.putValue(buf, pos, header[3]);
        pos = GameEngine.putValue(buf, pos, GameEngine.selectedIndex);
        pos = GameEngine.putValue(buf, pos, GameEngine.toggles[0] ? 1 : 0);
        pos = GameEngine.putValue(buf, pos, GameEngine.toggles[1] ? 1 : 0);
        GameEngine.putValue(buf, pos, GameEngine.langIndex);
        GameEngine.writeRecord(11, buf, -1);
        GameEngine.saveBusy = false;
    }

    /**
     * The playing sound is stopped when no task id is pending (negative), or when the pending
     * task's category in table column 1 matches.
     */
    public static void pollTicks(int category) {
        for (int i = 0; i < 1; i++) {
            if (isSoundPlaying() && (GameEngine.pendingTask[0] < 0
                    || GameEngine.soundTable[GameEngine.findSoundIndex(GameEngine.pendingTask[0])][1] == category)) {
                SoundPlayer.stopSound();
            }
        }
    }

    static void enterState(int mode) {
        // The steps in this block run only when the menu is first opened while inactive. They stop
        // sounds of category 1, record as sceneId the first raised flag other than 38 and 9, and
        // save the title x so that mode 0 can put it back.
        if (!GameEngine.active) {
            pollTicks(1);
            for (int i = 0; i < GameEngine.flagCount; i++) {
                if (GameEngine.flags[i] && i != 38 && i != 9) {
                    GameEngine.sceneId = i;
                    break;
                }
            }
            GameEngine.savedTitleX = GameEngine.cells[12][2][2];
        }
        GameEngine.screenMode = mode;
        GameEngine.startRequested = true;
        // Layer 12 is rebuilt from its backup before the mode adds its items, so items from the
        // previous mode do not remain.
        restoreLevel(12);
        selectCell(12, 4);
        // This is set after selectCell has counted the slot cells. layoutPages then caps it at
        // totalCount, so at most four entries show per page.
        GameEngine.visibleCount = 4;
        setCellEnabledOn(12, 2, false);
        setCellEnabledOn(12, 3, false);
        switch (GameEngine.screenMode) {
            case 0:
                if (GameEngine.flags[48] && GameEngine.viewMode != 2
                        && (ScreenManager.isActive() || ScreenManager.isActive() || GameEngine.questStage != 5 || GameEngine.questStep != 5)) {
                    GameEngine.changeScene(48, false, false, 0);
                }
                if (GameEngine.resumeFlag) {
                    GameEngine.curSel = 7;
                    if ((!GameEngine.keepResume || !GameEngine.keepResume) && (ScreenManager.isActive() || !GameEngine.flags[48])) {
                        GameEngine.resumeFlag = false;
                    }
                } else {
                    GameEngine.curSel = 7;
                }
                GameEngine.pendingCell = -1;
                setCellSelected(12, GameEngine.curSel, true);
                if (GameEngine.extraMenuEnabled) {
                    GameEngine.addMenuItem(62, 0, 8, 9);
                }
                GameEngine.addMenuItem(37, 0, 8, 4);
                GameEngine.addMenuItem(7, 0, 8, 6);
                if (GameEngine.fixedSpacing) {
                    GameEngine.addMenuItem(12, 2, 8, 5);
                }
                GameEngine.addMenuItem(10, 0, 8, 10);
                setCellEnabledOn(12, 2, true);
                // This puts back the title x recorded when the menu was first opened.
                setCellValue(12, 2, 2, GameEngine.savedTitleX);
                setCellEnabledOn(12, 3, true);
                break;
            case 1:
                GameEngine.curSel = 7;
                GameEngine.pendingCell = -1;
                setCellSelected(12, GameEngine.curSel, true);
                showMessage(GameEngine.getString(15), false);
                GameEngine.addMenuItem(2, 0, -1, -1);
                GameEngine.addMenuItem(1, 0, -1, -1);
                break;
            case 2:
                GameEngine.curSel = 7;
                GameEngine.pendingCell = -1;
                setCellSelected(12, GameEngine.curSel, true);
                if (GameEngine.toggles[1]) {
                    GameEngine.addMenuItem(52, 0, 8, 6);
                } else {
                    GameEngine.addMenuItem(53, 0, 8, 6);
                }
                if (GameEngine.toggles[0]) {
                    GameEngine.addMenuItem(50, 0, 8, 6);
                } else {
                    GameEngine.addMenuItem(51, 0, 8, 6);
                }
                GameEngine.addMenuItem(9, 0, 8, 10);
                break;
            case 3:
                GameEngine.setMessageText(GameEngine.getString(42));
                GameEngine.addMenuItem(2, 0, -1, -1);
                GameEngine.addMenuItem(1, 0, -1, -1);
                break;
            case 4:
                if (ScreenManager.isActive()) {
                    showMessage(GameEngine.getString(25), false);
                } else {
                    showMessage(GameEngine.getString(26), false);
                }
                GameEngine.addMenuItem(2, 0, -1, -1);
                GameEngine.addMenuItem(1, 0, -1, -1);
                GameEngine.curSel = 7;
                GameEngine.pendingCell = -1;
                setCellSelected(12, GameEngine.curSel, true);
                break;
            case 5:
                showMessage(GameEngine.getString(36), false);
                GameEngine.addMenuItem(2, 0, -1, -1);
                GameEngine.addMenuItem(1, 0, -1, -1);
                GameEngine.curSel = 7;
                GameEngine.pendingCell = -1;
                setCellSelected(12, GameEngine.curSel, true);
                Entity.focused = null;
                PetGameScreens.resetSelection();
                break;
            case 6:
                if (GameEngine.langIndex != 0) {
                    GameEngine.addMenuItem(692, 0, -1, -1);
                }
                break;
            case 7:
                GameEngine.curSel = 7;
                GameEngine.pendingCell = -1;
                setCellSelected(12, GameEngine.curSel, true);
                if (ScreenManager.isActive()) {
                    showMessage(GameEngine.getString(40), false);
                } else {
                    showMessage(GameEngine.getString(41), false);
                }
                GameEngine.addMenuItem(2, 0, -1, -1);
                GameEngine.addMenuItem(1, 0, -1, -1);
                break;
            case 8:
                showMessage(GameEngine.getString(710), false);
                GameEngine.addMenuItem(2, 0, -1, -1);
                GameEngine.addMenuItem(1, 0, -1, -1);
                GameEngine.curSel = 7;
                GameEngine.pendingCell = -1;
                setCellSelected(12, GameEngine.curSel, true);
                break;
            case 9:
                showMessage(GameEngine.getString(710), false);
                GameEngine.addMenuItem(2, 0, -1, -1);
                GameEngine.addMenuItem(1, 0, -1, -1);
                GameEngine.curSel = 7;
                GameEngine.pendingCell = -1;
                setCellSelected(12, GameEngine.curSel, true);
                break;
        }
        layoutPages();
    }

    // values stored after the 18 leading fields of the last record whose field 14 matches the id
    static int[] getItemExtras(int id) {
        // This returns null when no record matches. A matching record must have at least 18
        // fields, because the array is created outside the try.
        int[] extras = null;
        for (int i = 0; i < GameEngine.itemDefs.length; i++) {
            if (GameEngine.itemDefs[i][14] == id) {
                extras = new int[GameEngine.itemDefs[i].length - 18];
                try {
                    for (int j = 0; j < extras.length; j++) {
                        extras[j] = GameEngine.itemDefs[i][j + 18];
                    }
                } catch (Exception e) {
                }
            }
        }
        return extras;
    }

    /**
     * −1 means no animation. Any other value has the mode bits 0x600 removed.
     */
    static int getAnimationId(int slot, int idx) {
        short anim = GameEngine.cells[slot][idx][7];
        if (anim == -1) return -1;
        return anim & ~0x600;
    }

    static void setCellFrame(int id, int cell, int frame) { setCellValue(id, cell, 6, frame); }

    /**
     * All four edges count as inside.
     */
    public static boolean isInRect(int x, int y, int l, int t, int r, int b) {
        return (x >= l && x <= r && y >= t && y <= b);
    }

    /**
     * Every toggle change marks task 11 so periodicUpdate saves it.
     */
    public static void setToggle(int key, boolean on) {
        GameEngine.toggles[key] = on;
        GameEngine.taskPending[11] = true;
    }

    static void setCellEnabledOn(int layer, int cell, boolean on) {
        GameEngine.cells[layer][cell][10] = (short) (on ? 1 : 0);
    }

    static void initLevels(EffectPool[] sets) {
        GameEngine.effects = sets;
        GameEngine.cells     = new short[83][][];
        GameEngine.cellBackup      = new short[83][][];
        GameEngine.cellFlags   = new short[83][];
        GameEngine.cellLabels = new String[83][];
        for (int i = 0; i < 83; i++) {
            GameEngine.cells[i]        = null;
            GameEngine.cellBackup[i]   = null;
            GameEngine.cellFlags[i]   = null;
            GameEngine.cellLabels[i] = null;
        }
        GameEngine.resetWorld();
    }

    private static boolean isFirstPage() {
        return GameEngine.pageOffset <= 0;
    }

    static void resetCell(int id) {
        GameEngine.setCellAt(id, 0, 0);
    }

    /**
     * This is true when the pending task id equals id.
     */
    public static boolean isFeatureOn(int id) {
        boolean res = false;
        for (int i = 0; i < 1; i++) {
            if (GameEngine.pendingTask[0] == id) res = true;
        }
        return res;
    }

    /**
     * The positions of cells 5 and 6 are written on every call, even while the menu is idle.
     */
    static void updateSelection() {
        setCellValue(12, 6, 3, 125);
        setCellValue(12, 5, 3, 3);
        if (!GameEngine.active || !GameEngine.dirty) return;
        if (GameEngine.forceRefresh) {
            if (GameEngine.screenMode == 0) {
                // In mode 0 each action id gets a fixed width, written into both field 6 and field
                // 8.
                for (int dIdx = 7; dIdx <= 10; dIdx++) {
                    switch (GameEngine.cells[12][dIdx][11]) {
                        case 10:
                            GameEngine.cells[12][dIdx][6] = 22;
                            GameEngine.cells[12][dIdx][8] = 22;
                            break;
                        case 7:
                            GameEngine.cells[12][dIdx][6] = 23;
                            GameEngine.cells[12][dIdx][8] = 23;
                            break;
                        case 37:
                            GameEngine.cells[12][dIdx][6] = 20;
                            GameEngine.cells[12][dIdx][8] = 20;
                            break;
                        case 12:
                        case 49:
                            GameEngine.cells[12][dIdx][6] = 31;
                            GameEngine.cells[12][dIdx][8] = 31;
                            break;
                        case 62:
                            GameEngine.cells[12][dIdx][6] = 19;
                            GameEngine.cells[12][dIdx][8] = 19;
                            break;
                    }
                }
            }
            GameEngine.setCellAt(12, 0, 0);

            // The highlight is drawn with field 8 set to 18 and field 18 set to −1, and both are
            // put back afterwards, so the stored values never change.
            if (GameEngine.curSel >= 7 && GameEngine.curSel < 7 + GameEngine.visibleCount) {
                int tmpSz = GameEngine.cells[12][GameEngine.curSel][8];
                int sn   = GameEngine.cells[12][GameEngine.curSel][18];
                if (GameEngine.screenMode != 5 && GameEngine.screenMode != 4 && GameEngine.screenMode != 8 && GameEngine.screenMode != 9) {
                    setCellValue(12, GameEngine.curSel, 8, 18);
                }
                setCellValue(12, GameEngine.curSel, 18, -1);
                if (GameEngine.screenMode != 5 && GameEngine.screenMode != 4 && GameEngine.screenMode != 8 && GameEngine.screenMode != 9) {
                    drawCellAt(12, GameEngine.curSel, 0, 0);
                } else {
                    drawCellAt(12, 7, 0, 55);
                    drawCellAt(12, GameEngine.curSel, 0, 55);
                    drawCellAt(12, 8, 0, 55);
                }
                setCellValue(12, GameEngine.curSel, 8, tmpSz);
                setCellValue(12, GameEngine.curSel, 18, sn);
            }
        }

        if (GameEngine.screenMode == 2) {
            short tmpX = GameEngine.cells[28][9][2];
            short tmpY = GameEngine.cells[28][9][3];
            GameEngine.altEffects[0].drawEffect(GameEngine.clip, 75, tmpX, tmpY, 0, 0, 0);
        }

        if (!GameEngine.forceRefresh && GameEngine.curSel >= 7 && GameEngine.curSel < 7 + GameEngine.visibleCount) {
            for (int iIter = 0; iIter < GameEngine.cells[12].length; iIter++) {
                // Only the current and previously highlighted cells are redrawn. When the
                // selection has not changed, mode 2 applies the current cell on each skipped pass.
                if (iIter != GameEngine.curSel && iIter != GameEngine.lastSelected || GameEngine.curSel == GameEngine.lastSelected) {
                    if (GameEngine.screenMode == 2) {
                        applyCell(12, GameEngine.curSel, 0, 0);
                    }
                    continue;
                }
                // Modes 4, 5, 8 and 9 draw the menu 55 pixels lower.
                if (GameEngine.screenMode == 5 || GameEngine.screenMode == 4 || GameEngine.screenMode == 8 || GameEngine.screenMode == 9) {
                    applyCell(12, iIter, 0, 55);
                    continue;
                }
                applyCell(12, iIter, 0, 0);
            }
        }

        if (GameEngine.curSel >= 7 && GameEngine.curSel < 7 + GameEngine.visibleCount) {
            GameEngine.lastSelected = GameEngine.curSel;
            int tmpSz = GameEngine.cells[12][GameEngine.curSel][8];
            int sn   = GameEngine.cells[12][GameEngine.curSel][18];
            setCellValue(12, GameEngine.curSel, 8, 18);
            setCellValue(12, GameEngine.curSel, 18, -1);

            if (GameEngine.screenMode == 5 || GameEngine.screenMode == 4 || GameEngine.screenMode == 8 || GameEngine.screenMode == 9) {
                drawCellAt(12, GameEngine.curSel, 0, 55);
            } else {
                drawCellAt(12, GameEngine.curSel, 0, 0);
            }

            setCellValue(12, GameEngine.curSel, 8, tmpSz);
            setCellValue(12, GameEngine.curSel, 18, sn);
        }
        GameEngine.dirty = false;
    }

    public static boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    static void restoreCellField(int slot, int cell, int field) {
        GameEngine.cells[slot][cell][field] = GameEngine.cellBackup[slot][cell][field];
    }

    public static void resetSlot(int i) {
        GameEngine.msgStart[i] = 0;
        GameEngine.msgTime[i]  = 0;
        GameEngine.msgText[i]  = null;
        GameEngine.msgScroll[i] = 0;
        GameEngine.msgWidth[i]  = 0;
        GameEngine.msgDelay[i]  = 0;
    }

    /**
     * Only the first match among the totalCount entries is replaced.
     */
    private static void replaceEntry(int oldV, int newV) {
        for (int i = 0; i < GameEngine.totalCount; i++) {
            if (GameEngine.targetCells[i] == oldV) {
                GameEngine.targetCells[i] = newV;
                break;
            }
        }
        refreshPage();
    }

    /**
     * This polls for at most about 1500 ms and then claims the flag whether or not it was
     * released.
     */
    public static void waitForBusy() {
        long start = System.currentTimeMillis();
        while (GameEngine.saveBusy) {
            try { Thread.sleep(1); Thread.yield(); } catch (Exception e) { }
            if (System.currentTimeMillis() > start + 1500) break;
        }
        GameEngine.saveBusy = true;
    }

    static boolean isSpecialCellSet() {
        return GameEngine.cells[7][3][18] != 0;
    }

    public static void requestUpdate() { GameEngine.taskPending[11] = true; }
}
