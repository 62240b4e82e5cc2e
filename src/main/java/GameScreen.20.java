/*
 * Draws strings inside aligned boxes and builds paged button menus over the static tileData grid.
 * drawText renders in one of four ways: a plain single line, wrapped text, a horizontal marquee,
 * or a vertically looping scroll. Marquee state lives in ten parallel slot arrays that drawText
 * claims and updateSlots2 advances and frees. Menus follow a fixed order: layoutCell scans a
 * cell's following button cells, addItem queues entries, placeItems centres the slots, and
 * applyLayout writes the current page. openScreen runs that sequence for row 12, choosing items by
 * an action code. All state is static and shared by these methods.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {

    static final int screenWidth = Config.screenWidth;
    private static int screenHeight = Config.screenHeight;

    private static int[][] grid = null;
    private static String statusText;
    private static String hint;
    private static String message;
    private static int tickCount = 0;
    private int frameCounter = 0;

    private static int currentScreen = -1;

    private static Sprite font = null;

    private static String pendingText = null;

    public static int gameMode = 0;

    static boolean[] flags = null;
    private static boolean[] visibleFlags = null;

    private static int[] entryParams = new int[20];

    private static int pendingAction2 = -1;

    private static int[] activeSlots2 = new int[3];
    private static int focusIndex2 = -1;
    private static boolean paused2 = false;

    private static boolean active4 = false;
    private static int hitCount = 0;
    private static int columnCount = 0;

    private static boolean active = false;
    private static int coinPayments = 0;
    private static int lastLevel = 0;
    private static int endRow = 0;
    private static int endCol = 0;
    private static boolean confirmed;
    private static boolean exitPending;
    private static boolean gameStarted;
    private static int bonusCount = 0;
    private static int cursorRow = -1;
    private static int cursorCol = -1;
    private static int focusIndex3 = -1;
    private static boolean busyFlag;
    static int alignMode = 0;

    private static int[][] itemTable;
    private static boolean[] buttonStates;

    /**
     * Indexed as [row][col][field]; the code below reads field 0 as a cell type (6 marks a
     * button), fields 2 and 3 as position, 5 and 6 as size, 14 to 16 as a clamp range and its
     * result.
     */
    static short[][][] tileData;

    private static String[][] labelTable;
    private static int pageX;
    public static int[] clipRect;

    private static String currentText;

    private static int scrollOffset;
    private static int scrollPause;

    /**
     * Ten parallel marquee slots share one index; a non-null menuLabels entry marks a slot in use,
     * and the other arrays hold its timing, pixel offset, box width and pause counter.
     */
    private static int[] slotStart;
    private static int[] slotAge;
    private static String[] menuLabels;
    private static int[] slotScroll;
    private static int[] slotWidth;
    private static int[] slotTimer;

    /**
     * Bit 0 of an item's flags decides what applyLayout passes to setShown; mask 6 covers bits 1
     * and 2, which make applyLayout set field 17 to 5.
     */
    private static final int flag_visible = 1;
    private static final int flag_mask = 6;
    private static int[][] layoutBounds;
    private static boolean[] availableFlags;
    private static boolean[] dirtyFlags3;

    private static boolean vertical;
    private static int itemCount;
    private static int visibleCount;
    private static int firstItem;
    private static int startX;
    private static int startY;
    private static int centerX;
    private static int centerY;

    private static int stepY;
    private static int stepX;

    /**
     * Parallel item arrays filled by addItem up to itemCount; firstItem is the index of the item
     * shown in the first visible slot.
     */
    private static int[] itemTargets;
    private static int[] visibleIndexes;
    private static int[] itemFlags;
    private static int[] itemArg1;
    private static int[] itemArg2;

    private static int cellRow;
    private static int layoutCol;
    private static int prevTarget;
    private static int nextTarget;
    private static int focusIndex4;

    private static int lastAction;
    private static boolean active3;
    private static boolean locked;
    private static int depth;
    private static boolean isFrozen;
    private static boolean pendingStop;
    private static int defaultRow;
    static int menuDelay;

    private static int bossTimer;
    private static boolean exitRequested;
    private static int targetIndex;
    private static int confirmedIndex;
    private static int activeIndex4;
    static boolean advanceFlag;
    private static boolean hasBonus;

    /**
     * valign and halign take 0, 1 or 2 for top/left, centre or bottom/right; any other value adds
     * no anchor bit and leaves that coordinate at 0. For example, halign 1 with x 10 and w 100
     * gives drawX 60 with HCENTER. type 2 wraps, 3 scrolls sideways, 4 scrolls upwards, and any
     * other value draws one line. A null string draws nothing.
     */
    private static void drawText(Graphics g, String s, int x, int y, int w, int h, int valign, int halign, int type) {
        if (s == null) {
            return;
        }

        int anchor = 0;
        int drawX = 0;
        int drawY = 0;
        switch (valign) {
            case 0:
                anchor = Graphics.TOP;
                drawY = y;
                break;
            case 1:
                anchor = Graphics.VCENTER;
                drawY = y + (h >> 1);
                break;
            case 2:
                anchor = Graphics.BOTTOM;
                drawY = y + h;
                break;
            default:
                break;
        }
        switch (halign) {
            case 0:
                anchor |= Graphics.LEFT;
                drawX = x;
                break;
            case 1:
                anchor |= Graphics.HCENTER;
                drawX = x + (w >> 1);
                break;
            case 2:
                anchor |= Graphics.RIGHT;
                drawX = x + w;
                break;
            default:
                break;
        }

        currentText = s;

        if (type == 2) {
            // The index array from wrapText holds the line breaks that drawWrapped uses to lay out
            // the lines.
            short[] softIndices = font.wrapText(currentText, w, false);
            font.drawWrapped(g, currentText, softIndices, drawX, drawY, 0, -1, anchor, -1, false);
        } else if (type == 3) {
            // The marquee branch computes its own anchor and position from the same alignment
            // rules, for text that fits the box.
            final String textToScroll = currentText;
            final Graphics g2 = g;
            int textAnchor = 0;
            int scrollX = 0;
            int scrollY = 0;
            switch (valign) {
                case 0:
                    textAnchor = Graphics.TOP;
                    scrollY = y;
                    break;
                case 1:
                    textAnchor = Graphics.VCENTER;
                    scrollY = y + (h >> 1);
                    break;
                case 2:
                    textAnchor = Graphics.BOTTOM;
                    scrollY = y + h;
                    break;
                default:
                    break;
            }
            switch (halign) {
                case 0:
                    textAnchor |= Graphics.LEFT;
                    scrollX = x;
                    break;
                case 1:
                    textAnchor |= Graphics.HCENTER;
                    scrollX = x + (w >> 1);
                    break;
                case 2:
                    textAnchor |= Graphics.RIGHT;
                    scrollX = x + w;
                    break;
                default:
                    break;
            }

            // The marquee line is drawn with anchor 0 at a y that is half the font height above
            // scrollY.
            final int textY = scrollY - (font.getFontHeight() >> 1);
            // measureText returns nothing useful here; the width is read back from the static
            // Sprite.textWidth on the next line.
            font.measureText(textToScroll, null);
            // marquee: text wider than the box scrolls inside a clip, tracked in a slot
            if (Sprite.textWidth > w) {
                // Slots are matched by string equality, so two boxes showing the same long label
                // share one scroll offset.
                int index = -1;
                for (int i = 0; i < 10; ++i) {
                    if (menuLabels[i] != null && textToScroll.equals(menuLabels[i])) {
                        index = i;
                        break;
                    }
                }
                // A new overflowing label claims the first free slot and waits 20 updateSlots2
                // calls before moving. It is drawn unshifted, clipped to the column from x to x +
                // w over the full screen height. If all ten slots are busy, nothing is drawn this
                // frame. Either way the method returns here.
                if (index == -1) {
                    int freeIndex = -1;
                    for (int i = 0; i < 10; ++i) {
                        if (menuLabels[i] == null) {
                            freeIndex = i;
                            break;
                        }
                    }
                    if (freeIndex != -1) {
                        slotStart[freeIndex] = 0;
                        slotAge[freeIndex] = 0;
                        menuLabels[freeIndex] = textToScroll;
                        slotScroll[freeIndex] = 0;
                        slotWidth[freeIndex] = w;
                        slotTimer[freeIndex] = 20;
                        // slotStart grows by frameTime on each draw while slotAge grows on each
                        // updateSlots2 call. Their difference stays near zero while the label
                        // keeps being drawn.
                        slotStart[freeIndex] += GameCanvas.frameTime;
                        GameCanvas.setClip(GameCanvas.screenGraphics, x, 0, w, screenHeight);
                        font.drawString(g2, textToScroll, x, textY, 0);
                        GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                    }
                    return;
                }
                // An existing slot draws the text shifted left by its current pixel offset, inside
                // the same column clip, then restores the full view clip.
                slotStart[index] += GameCanvas.frameTime;
                GameCanvas.setClip(GameCanvas.screenGraphics, x, 0, w, screenHeight);
                font.drawString(g2, textToScroll, x - slotScroll[index], textY, 0);
                GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            } else {
                // Text that fits is drawn normally with the computed anchor, and no slot is used.
                font.drawString(g2, currentText, scrollX, scrollY, textAnchor);
            }
        } else if (type == 4) {
            // Element 0 of the wrap indices is used as the line count. For example, 5 lines of
            // height 12 in a box of height 40 need 60 pixels, so the text scrolls.
            short[] queueIndices = font.wrapText(currentText, w, false);
            int lineHeight = font.getGlyphHeight() + font.getLineSpacing();
            // text taller than the box scrolls upwards
            if (queueIndices[0] * lineHeight > h) {
                // Overflowing text ignores the requested alignment and is drawn from the box top,
                // horizontally centred.
                drawY = y;
                anchor = Graphics.TOP | Graphics.HCENTER;
                drawX = x + (w >> 1);
            } else {
                // scrollOffset and scrollPause are single statics, so only one upward-scrolling
                // box behaves consistently at a time; text that fits resets the offset.
                scrollOffset = 0;
            }
            // The loop length is the text height plus half the box. In the example above, limit =
            // 60 + 20 = 80, which leaves a gap before the repeat.
            int limit = queueIndices[0] * lineHeight + (h >> 1);
            GameCanvas.setClip(GameCanvas.screenGraphics, x, y, w, h);
            font.drawWrapped(g, currentText, queueIndices, drawX, drawY - scrollOffset, 0, -1, anchor, -1, false);
            if (queueIndices[0] * lineHeight > h) {
                // a second copy follows the first one so the scroll wraps around
                if (scrollOffset < limit && scrollOffset + h >= limit) {
                    font.drawWrapped(g, currentText, queueIndices, drawX, drawY + limit - scrollOffset, 0, -1, anchor, -1, false);
                }
                // At offset limit - 1 the copy sits one pixel below the box top, so going back to
                // 0 continues the motion without a visible jump.
                if (scrollOffset + 1 >= limit) {
                    resetScrollState();
                }
                // After each reset the text holds still for 71 calls (scrollPause 0 to 70) and
                // then moves one pixel per call.
                if (scrollPause > 70) {
                    ++scrollOffset;
                } else {
                    ++scrollPause;
                }
            }
            GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        } else {
            font.drawString(g, currentText, drawX, drawY, anchor);
        }
    }

    private static void resetScrollState() {
        scrollOffset = 0;
        scrollPause = 0;
    }

    /**
     * Nulling the label frees the slot for the free-slot search in drawText.
     */
    private static void clearSlot(int index) {
        slotStart[index] = 0;
        slotAge[index] = 0;
        menuLabels[index] = null;
        slotScroll[index] = 0;
        slotWidth[index] = 0;
        slotTimer[index] = 0;
    }

    /**
     * Expected to run once per frame. Each slot's pause counter drops by 1 per call, and once it
     * reaches zero the slot scrolls one pixel per call.
     */
    private static void updateSlots2() {
        for (int i = 0; i < 10; ++i) {
            if (menuLabels[i] != null) {
                slotAge[i] += GameCanvas.frameTime;
                font.measureText(menuLabels[i], null);
                int maxLength = Sprite.textWidth;
                --slotTimer[i];
                if (slotTimer[i] <= 0) {
                    ++slotScroll[i];
                    // Past the text width the offset becomes negative so the text re-enters from
                    // the right. For a 150 px label in a 100 px box, 151 becomes 151 - 150 - 100 =
                    // -99. At exactly 0 the 20-call pause starts again.
                    if (slotScroll[i] > maxLength) {
                        slotScroll[i] -= maxLength;
                        slotScroll[i] -= slotWidth[i];
                    } else if (slotScroll[i] == 0) {
                        slotTimer[i] = 20;
                    }
                    // a slot that has not been drawn for a while is freed
                    if (slotAge[i] - slotStart[i] >= 2000) {
                        clearSlot(i);
                    }
                }
            }
        }
    }

    /**
     * The last two arguments act as inclusive right and bottom coordinates, not sizes.
     */
    private static boolean inRect(int textX, int textY, int left, int top, int imgWidth, int imgHeight) {
        return left <= textX && textX <= imgWidth && top <= textY && textY <= imgHeight;
    }

    private static void setSelectedRow(int index) {
        if (index != pageX) {
            pageX = index;
        }
    }

    /**
     * Clamps y into the range stored in fields 14 and 15 and writes the result to field 16. For
     * example, with range 10..50, a y of 70 stores 50.
     */
    private static void clampHeight(int row, int col, int y) {
        short[] cell = tileData[row][col];
        int clamped = y < cell[14] ? (int) cell[14] : y > cell[15] ? (int) cell[15] : y;
        tileData[row][col][16] = (short) clamped;
    }

    /**
     * Sets the clamp range that clampHeight uses for tileData[4][8] to 0..y.
     */
    private static void setCellBounds(int index, int y) {
        short[] cell;
        (cell = tileData[4][8])[15] = (short) y;
        cell[14] = 0;
    }

    public static void sendMessage(int value, int index) {
        Cursor2.setState(value, index);
    }

    /**
     * Handles only entry 0. A pending availability flag, set by showMenu or markMenuVisible,
     * triggers Cursor2.reset before the paint call with a null Graphics.
     */
    public static void flushMenu() {
        int i = 0;
        if (dirtyFlags3[i]) {
            dirtyFlags3[i] = false;
            if (availableFlags[i]) {
                Cursor2.reset();
                availableFlags[i] = false;
            }
            Cursor2.paint((Graphics) null, 0, 0, 0);
        }
    }

    /**
     * Saves the current clip, clips to the rectangle in layoutBounds[0] fields 6 to 9, paints 26
     * pixels below its top, then restores the saved clip.
     */
    public static void paintMenu(Graphics g, int index) {
        int clipX = GameCanvas.getClipX(GameCanvas.screenGraphics);
        int clipY = GameCanvas.getClipY(GameCanvas.screenGraphics);
        int clipWidth = GameCanvas.getClipWidth(GameCanvas.screenGraphics);
        int clipHeight = GameCanvas.getClipHeight(GameCanvas.screenGraphics);
        int x = layoutBounds[0][6];
        int y = layoutBounds[0][7];
        int paintWidth = layoutBounds[0][8];
        int paintHeight = layoutBounds[0][9];
        GameCanvas.setClip(GameCanvas.screenGraphics, x, y, paintWidth, paintHeight);
        Cursor2.paint(g, layoutBounds[0][6], layoutBounds[0][7] + 26, 0);
        GameCanvas.setClip(GameCanvas.screenGraphics, clipX, clipY, clipWidth, clipHeight);
    }

    private static void markMenuVisible() {
        for (int i = 0; i < 1; ++i) {
            availableFlags[i] = true;
        }
    }

    public static void showMenu() {
        availableFlags[0] = true;
    }

    /**
     * Reads the layout of the given cell and collects the button cells that follow it.
     */
    private static void layoutCell(int row, int col) {
        cellRow = row;
        layoutCol = col;

        vertical = tileData[row][col][7] == 1;
        itemCount = firstItem = 0;

        // The centre is position plus half size: fields 3 and 6 for y, fields 2 and 5 for x.
        centerY = tileData[row][col][3] + tileData[row][col][6] / 2;
        centerX = tileData[row][col][2] + tileData[row][col][5] / 2;

        int curCol = col;
        if (vertical) {
            // Large layouts use a fixed 50 pixel vertical step instead of field 8.
            if (Launcher.isLargeLayout()) {
                stepY = 50;
            } else {
                stepY = tileData[row][curCol][8];
            }
        } else {
            stepX = tileData[row][curCol][8];
        }

        focusIndex4 = -1;

        // Check for next and last button.
        int curRow = row;
        short prev = tileData[curRow][curCol][9],
            next = tileData[curRow][curCol][10];
        curRow = cellRow;
        final int cellLen = tileData[curRow].length;

        prevTarget = nextTarget = -1;
        visibleCount = 0;

        for (curCol = layoutCol + 1; curCol < cellLen; ++curCol) {
            curRow = cellRow;
            if (tileData[curRow][curCol][0] != 6) {
                continue;
            }
            short target;
            curRow = cellRow;
            if ((target = tileData[curRow][curCol][1]) == prev) {
                prevTarget = curCol;
            } else if (target == next) {
                nextTarget = curCol;
            } else {
                visibleIndexes[visibleCount] = curCol;
                setEnabled(cellRow, curCol, false);
                ++visibleCount;
            }
        }
    }

    /**
     * Appends one entry to the parallel item arrays at itemCount; the arrays are not grown here.
     */
    private static void addItem(int target, int flags, int arg1, int arg2) {
        itemTargets[itemCount] = target;
        itemFlags[itemCount] = flags;
        itemArg1[itemCount] = arg1;
        itemArg2[itemCount] = arg2;
        ++itemCount;
    }

    /**
     * Positions the visible items around the cell's center.
     */
    private static void placeItems() {
        visibleCount = Math.min(itemCount, visibleCount);
        if (vertical) {
            if (visibleCount == 0) {
                startY = centerY;
            } else {
                startY = centerY - (visibleCount - 1) * stepY / 2;
            }
        } else {
            if (visibleCount == 0) {
                startX = centerX;
            } else {
                startX = centerX - (visibleCount - 1) * (stepX + clipRect[2]) / 2;
            }
        }
        int pos = vertical ? startY : startX;
        for (int i = 0; i < visibleCount; ++i) {
            if (vertical) {
                setField(cellRow, visibleIndexes[i], 2, centerX);
                setField(cellRow, visibleIndexes[i], 3, pos);
                pos += stepY;
            } else {
                setField(cellRow, visibleIndexes[i], 2, pos);
                setField(cellRow, visibleIndexes[i], 3, centerY);
                pos += stepX + clipRect[2];
            }
            setEnabled(cellRow, visibleIndexes[i], true);
        }

        applyLayout();
    }

    private static boolean atFirstItem() {
        return firstItem <= 0;
    }

    private static boolean atLastItem() {
        return firstItem + visibleCount >= itemCount;
    }

    /**
     * Applies the current page of items to the visible cells.
     */
    private static void applyLayout() {
        int item = firstItem;

        for (int i = 0; i < visibleCount; ++i) {
            if (itemTargets[item] >= 0) {
                setField(cellRow, visibleIndexes[i], 11, itemTargets[item]);
                labelTable[cellRow][visibleIndexes[i]] = getString(
                    tileData[cellRow][visibleIndexes[i]][11]);
            }
            setField(cellRow, visibleIndexes[i], 18, itemArg1[item]);
            setField(cellRow, visibleIndexes[i], 19, itemArg2[item]);
            if ((itemFlags[item] & flag_mask) != 0) {
                restoreField(cellRow, visibleIndexes[i], 6);
                restoreField(cellRow, visibleIndexes[i], 8);
                restoreField(cellRow, visibleIndexes[i], 7);
                restoreField(cellRow, visibleIndexes[i], 9);
                setField(cellRow, visibleIndexes[i], 17, 5);
            } else if ((itemFlags[item] & flag_visible) == 0) {
                restoreField(cellRow, visibleIndexes[i], 6);
                restoreField(cellRow, visibleIndexes[i], 8);
                restoreField(cellRow, visibleIndexes[i], 7);
                restoreField(cellRow, visibleIndexes[i], 9);
                restoreField(cellRow, visibleIndexes[i], 17);
            }
            setShown(cellRow, visibleIndexes[i], (itemFlags[item] & flag_visible) != 0);
            ++item;
        }

        if (prevTarget >= 0) {
            setEnabled(cellRow, prevTarget, !atFirstItem());
        }
        if (nextTarget >= 0) {
            setEnabled(cellRow, nextTarget, !atLastItem());
        }
    }

    /**
     * Replaces an item's target and refreshes the layout.
     */
    private static void replaceItem(int old, int target) {
        for (int i = 0; i < itemCount; ++i) {
            if (itemTargets[i] == old) {
                itemTargets[i] = target;

                break;
            }
        }

        applyLayout();
    }

    private static boolean canInteract() {
        return !locked;
    }

    private static void pushDepth() {
        ++depth;
    }

    /**
     * Keeps depth from going below zero; extra pops leave it at 0.
     */
    private static void popDepth() {
        if (--depth <= 0) {
            depth = 0;
        }
    }

    /**
     * On first entry, when active3 is false, it switches mode, records the first set flag other
     * than 38 and 9, and saves the x of cell (12,2) as defaultRow. Every call then rebuilds the
     * menu in row 12 from cell 4, forces four slots, and disables cells 2 and 3. Each case adds
     * its items, and placeItems then trims the slot count to the item count.
     */
    private static void openScreen(int target) {
        if (!active3) {
            setMode(1);

            for (int i = 0; i < flagCount; ++i) {
                if (flags[i] && i != 38 && i != 9) {
                    activeIndex4 = i;
                    break;
                }
            }

            defaultRow = tileData[12][2][2];
        }

        lastAction = target;

        isFrozen = true;

        restoreObjects(12);
        layoutCell(12, 4);
        // Overrides the slot count found by layoutCell, so this menu uses the first four slots
        // scanned.
        visibleCount = 4;
        setEnabled(12, 2, false);
        setEnabled(12, 3, false);

        switch (lastAction) {
            case 0:
                if (flags[48]
                    && gameMode != 2
                    && (isActive() || isActive() || hitCount != 5 || columnCount != 5)) {
                    applyKeyState(48, false, false, 0);
                }

                if (exitRequested) {
                    targetIndex = 7;
                    if ((!busyFlag || !busyFlag)
                        && (isActive() || !flags[48])) {
                        exitRequested = false;
                    }
                } else {
                    targetIndex = 7;
                }

                focusIndex4 = -1;

                setLocked(12, targetIndex, true);

                if (hasBonus) {
                    addItem(62, 0, 8, 9);
                }

                addItem(37, 0, 8, 4);
                addItem(7, 0, 8, 6);

                if (Launcher.isLargeLayout()) {
                    addItem(12, 2, 0, 134);
                }

                if (Launcher.isExtraMenuEnabled()) {
                    addItem(49, 4, 0, 134);
                }

                addItem(10, 0, 8, 10);

                // Only action 0 re-enables cells 2 and 3, putting cell 2 back at the x saved on
                // first entry.
                setEnabled(12, 2, true);
                setField(12, 2, 2, defaultRow);
                setEnabled(12, 3, true);
                break;
            case 1:
                targetIndex = 7;
                focusIndex4 = -1;

                // Actions 1, 3, 4, 5 and 7 set a title and offer items 2 and 1 with arguments -1.
                // Action 3 uppercases its title and does not lock a target.
                setLocked(12, targetIndex, true);
                setTitle(getString(15), false);
                addItem(2, 0, -1, -1);
                addItem(1, 0, -1, -1);
                break;
            case 2:
                targetIndex = 7;
                focusIndex4 = -1;

                setLocked(12, targetIndex, true);

                // Each item's id depends on one button state, so the list always holds three
                // items.
                if (buttonStates[1]) {
                    addItem(52, 0, 8, 6);
                } else {
                    addItem(53, 0, 8, 6);
                }
                if (buttonStates[0]) {
                    addItem(50, 0, 8, 6);
                } else {
                    addItem(51, 0, 8, 6);
                }
                addItem(9, 0, 8, 10);

                break;
            case 3:
                setTitle(getString(42), true);
                addItem(2, 0, -1, -1);
                addItem(1, 0, -1, -1);
                break;
            case 4:
                if (isActive()) {
                    setTitle(getString(25), false);
                } else {
                    setTitle(getString(26), false);
                }
                addItem(2, 0, -1, -1);
                addItem(1, 0, -1, -1);
                targetIndex = 7;
                focusIndex4 = -1;

                setLocked(12, targetIndex, true);
                break;
            case 5:
                setTitle(getString(36), false);
                addItem(2, 0, -1, -1);
                addItem(1, 0, -1, -1);
                targetIndex = 7;
                focusIndex4 = -1;

                setLocked(12, targetIndex, true);

                // Besides showing the prompt, this action drops the Effects cache and releases
                // sprites.
                Effects.cache = null;
                releaseSprites();

                break;
            case 6:
                if (alignMode != 0) {
                    // Adds at most one item and sets no title, so placeItems may leave every slot
                    // disabled.
                    addItem(692, 0, -1, -1);
                }
                break;
            case 7:
                targetIndex = 7;
                focusIndex4 = -1;

                setLocked(12, targetIndex, true);

                if (isActive()) {
                    setTitle(getString(40), false);
                } else {
                    setTitle(getString(41), false);
                }
                addItem(2, 0, -1, -1);
                addItem(1, 0, -1, -1);
                break;
            default:
                break;
        }

        placeItems();
    }

    /**
     * Clears flag 48's visibility. When flag 26 or 25 is set, or bossTimer is 1, it copies
     * targetIndex to confirmedIndex, applies the key state and ends the lock; navigation is drawn
     * only for flag 26 or bossTimer 1. pendingStop and the mode switch always happen.
     */
    private static void closeScreen() {
        visibleFlags[48] = false;
        if (flags[26] || flags[25] || bossTimer == 1) {
            if (flags[26] || bossTimer == 1) {
                drawNavigation(true);
            }

            confirmedIndex = targetIndex;
            applyKeyState(48, false, true, 0);

            endLock();
        }

        pendingStop = true;

        setMode(1);
    }

    /**
     * The title always goes to cell (12,1). With flag true, text must not be null because
     * toUpperCase is called on it; toUpperCase uses the default locale.
     */
    private static void setTitle(String text, boolean flag) {
        int id = 12;
        int col = 1;

        if (flag) {
            setLabel(id, col, text.toUpperCase());
            return;
        }
        setLabel(id, col, text);
    }
}
