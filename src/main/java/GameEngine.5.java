/*
 * Holds the game's global state in static fields and runs its main per-frame jobs. A key event
 * goes through applyKeyStateDetailed, which updates the per-key arrays and then picks a cursor
 * path of cell indices for SoundRegistry to highlight. Messages go into a four-row queue kept in
 * cellGrid, labelNames and keyHeldFlags. paintBoard draws a scrollable list of registry entries
 * inside the rectangle held in dialogValues. tryBuy, hasEnough and applyStat spend and grant stats
 * on the root entity, and level lookups use levelThresholds. A four-slot buffer with a time window
 * reports rapid tapping of distinct keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {
    static final int screenWidth;
    static boolean pauseFlag;
    static int[][] spriteTable;
    static String titleText;
    static String subtitleText;
    static String hintText;
    static String footerText;
    static String footerText2;
    static boolean optionFlag;
    public static boolean resumeFlag;
    public static int stateValue;
    public static Actor cameraTarget;
    public static int gameMode;
    /**
     * Maps a key index to the slot number passed to SoundRegistry and updateScreen; the per-key
     * arrays below use the same key index.
     */
    static final int[] keyCodes;
    static final int flagCount;
    /**
     * Per-key or per-feature switches indexed up to flagCount; several fixed indices (38 to 45)
     * gate behaviour in key handling and board painting.
     */
    static boolean[] unlockedFlags;
    static boolean[] achievementFlags;
    static int[] keyStates;
    static int[][] keyTimers;
    static int[] angleTable;
    static int[] keyUsage;
    /**
     * One row per queued message: column 0 type, 1 always set to 1, 2 sub-parameter, 3 a 0/1
     * marker set from the type, 4 set to -1.
     */
    static int[][] cellGrid;
    static String[] labelNames;
    static String[] keyHeldFlags;
    static String currentMessage;
    /**
     * Number of queued messages, from 0 to 4; queueMessage drops anything past four.
     */
    static int messageCount;
    static int redrawCount;
    public static ListView currentMenu;
    public static int dialogChoice;
    /**
     * Dialog rectangle as x, y, width, height; paintBoard clips to it and skips entries drawn
     * outside it.
     */
    public static int[] dialogValues;
    public static int scrollX;
    public static int scrollY;
    public static int itemTotal;
    /**
     * itemVisible, itemEnabled, itemKinds, itemIds and itemSelected are parallel per-entry arrays
     * read by index from 0 to itemTotal - 1.
     */
    public static boolean[] itemVisible;
    public static boolean[] itemEnabled;
    public static int[] itemKinds;
    public static int[] itemIds;
    public static boolean[] itemSelected;
    /**
     * Set again after every paintBoard pass and cleared after the first board-drawn entry, so the
     * background strips and cell 71/16 are drawn once per pass.
     */
    private static boolean drawPending;
    static int comboCount;
    static int frame;
    static int focusedTile;
    static int countLayer;
    static int altLayer;
    static int buttonLayer;
    static int pendingType;
    static int focusedAchievement;
    static int focusedNpc;
    static int markerLayer;
    static int extraLayer;
    private static int progressScale;
    static int missingResource;
    static boolean saveRequested;
    static boolean loadRequested;
    static int cameraMode;
    public static int attemptCount;
    static boolean resourcePromptShown;
    private static int recentCount;
    /**
     * Rapid-tap buffer of up to four distinct key codes, with -1 marking an empty slot.
     */
    private static int[] achievementProgress;
    private static long lastKeyTime;
    /**
     * Longest gap in milliseconds between distinct key presses before recordKey starts a fresh
     * buffer.
     */
    private static long autosaveInterval;
    static short[][] layerTable;
    static int[][] limitTable;
    /**
     * Row i holds the minimum score for level i in column 0 and a progress amount in column 1;
     * rows must ascend by column 0 for levelForScore to work.
     */
    private static int[][] levelThresholds;
    public static boolean chatVisible;
    static int formatWidth;
    static String[] argBuffer;
    static short[][][] mapData;
    static short[][] tileFlags;
    public static int[] clipBox;
    public static int[] resourceCaps;
    static boolean inputLocked;
    static boolean boardVisible;
    static boolean animBlocked;
    public static Overlay overlay;
    static int hintTimer;
    static int currentStage;
    static int currentSubStage;
    static int bubbleIndex;
    static int bubbleTimer;
    public static short[][] unitStats;
    public static short[][] itemCounts;
    /**
     * Rows of (kind, id) pairs for entries released by the last score gain; changedCount tells how
     * many rows are valid.
     */
    public static int[][] changedTiles;
    public static int changedCount;
    /**
     * Cell indices the cursor walks through; cursorStep indexes into it.
     */
    static int[] currentPath;
    static int pressedKey;
    static int cursorStep;
    static int subIndex;
    static boolean bannerShown;
    static int savedSelection;
    static int activeKey;
    static int focusIndex;
    public static Graphics screenGraphics = null;

    /**
     * Forwards to the detailed handler with a fourth argument of zero.
     */
    static void applyKeyState(int key, boolean down, boolean autoRepeat) {
        applyKeyStateDetailed(key, down, autoRepeat, 0);
    }

    /** Complex per-key gameplay handler. */
    static void applyKeyStateDetailed(int key, boolean down, boolean autoRepeat, int extra) {
        // The angle entry is cleared on every event, press or release.
        angleTable[key] = 0;
        
        // Equivalent to down || !autoRepeat: presses always reach ScreenManager, while releases
        // reach it only when they are not auto-repeat events.
        if (down || (!down && !autoRepeat)) {
            ScreenManager.setInputState(key, down);
        }
        
        // A press resets both timers and the angle of this key, sends updateScreen mode 0 for its
        // slot, counts the use and fires event 41 with the key index.
        if (down) {
            int n = keyCodes[key];
            SoundRegistry.restoreLevel(keyCodes[key]);
            keyTimers[key][0] = 0;
            keyTimers[key][1] = 0;
            angleTable[key] = 0;
            updateScreen(n, 0, 0);
            keyUsage[key] = keyUsage[key] + 1;
            ScreenManager.triggerMatching(41, key, -1, -1);
        }
        // Cursor handling runs only while input is neither locked nor blocked by an animation.
        if (!inputLocked && !animBlocked) {
            int k = key;
            // On release the first unlocked flag other than 38 takes the place of the key and is
            // stored in activeKey; if no flag is unlocked, k stays the released key.
            if (!down) {
                for (int kk = 0; kk < flagCount; kk++) {
                    if (unlockedFlags[kk] && kk != 38) {
                        k = kk;
                        activeKey = kk;
                        break;
                    }
                }
            } else if (!unlockedFlags[39]) {
                cursorStep = 0;
            }
            // Each k picks a new currentPath and most cases highlight its first cell; for example
            // k = 6 sets cursorStep 0 and path {22, 23}, so cell 22 of slot keyCodes[6] is
            // selected.
            if (k == 48) {
                if (overlay == null) {
                    int[] newPath = {0};
                    currentPath = newPath;
                }
            } else if (k != 49) {
                if (k == 6) {
                    cursorStep = 0;
                    int[] newPath = {22, 23};
                    currentPath = newPath;
                    SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                } else if (k == 8) {
                    cursorStep = 0;
                    int[] newPath = {4, 5};
                    currentPath = newPath;
                    SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                } else if (k == 12) {
                    cursorStep = 0;
                    int[] newPath = {3, 5};
                    currentPath = newPath;
                    SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                } else if (k == 5) {
                    cursorStep = 0;
                    int[] newPath = {2, 3};
                    currentPath = newPath;
                    // Keys 5 and 3 set their path on release too, but highlight it only on press.
                    if (down) {
                        SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                    }
                } else if (k == 24) {
                    cursorStep = 0;
                    int[] newPath = {4, 5, 6};
                    currentPath = newPath;
                    SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                } else if (k == 32) {
                    // Key 32 does not reset cursorStep, so the highlight uses the current step;
                    // the path gets the second cell 15 only while cell 15 of slot 38 is active.
                    if (SoundRegistry.isActive(38, 15)) {
                        int[] newPath = {12, 15};
                        currentPath = newPath;
                    } else {
                        int[] newPath = {12};
                        currentPath = newPath;
                    }
                    // A set achievement flag for this key stops the highlight but still replaces
                    // the path.
                    if (!achievementFlags[k]) {
                        SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                    }
                } else if (k == 31) {
                    cursorStep = 0;
                    int[] newPath = {1, 2};
                    currentPath = newPath;
                    if (!achievementFlags[k]) {
                        SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                    }
                } else if (k == 18) {
                    cursorStep = 0;
                    int[] newPath = {9, 10};
                    currentPath = newPath;
                    SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                } else if (k == 39) {
                    cursorStep = 0;
                    int[] newPath = {18, 21, 24};
                    currentPath = newPath;
                    // Key 39 highlights slot 59 directly rather than keyCodes[k]; cell 18 matches
                    // the path's first entry.
                    SoundRegistry.setCellSelected(59, 18, true);
                } else if (k == 3) {
                    cursorStep = 0;
                    int[] newPath = {3, 2};
                    currentPath = newPath;
                    if (down) {
                        SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                    }
                } else if (k == 1) {
                    cursorStep = 0;
                    int[] newPath = {0};
                    currentPath = newPath;
                } else if (k == 2) {
                    // While flag 39 is unlocked, key 2 keeps the current cursorStep.
                    if (!unlockedFlags[39]) {
                        cursorStep = 0;
                    }
                    int[] newPath = {0};
                    currentPath = newPath;
                } else if (k != 4) {
                    if (k == 14) {
                        cursorStep = 0;
                        // Key 14 keeps the previous path and highlights its first cell; it also
                        // sets frame 141 on slot 14 at that cell minus 6, so with path {22, 23}
                        // cell 16 is set.
                        SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                        SoundRegistry.setCellFrame(14, currentPath[cursorStep] - 6, 141);
                    } else if (k != 10) {
                        if (k == 11) {
                            cursorStep = 0;
                            int[] newPath = {0};
                            currentPath = newPath;
                            SoundRegistry.setCellSelected(keyCodes[k], currentPath[cursorStep], true);
                        } else if (k == 40) {
                            // Key 40 resets subIndex only while flag 40 is still locked, and never
                            // touches cursorStep.
                            if (!unlockedFlags[40]) {
                                subIndex = 0;
                            }
                            int[] newPath = {6, 8, 10, 12, 14};
                            currentPath = newPath;
                        } else if (k != 47 && (gameMode != 2 || k == 24) && k != 43 && k != 46 && k != 37 && k != 42 && k != 41 && k != 44 && k != 45 && k != 16 && k != 9) {
                            if (k == 29) {
                                // Key 29 disables cell 0 of slot 71 instead of changing the path.
                                SoundRegistry.setCellEnabled(71, 0, false);
                            } else {
                                int[] newPath = {0};
                                currentPath = newPath;
                            }
                        }
                    } else {
                        cursorStep = 0;
                        int[] newPath = {0};
                        currentPath = newPath;
                    }
                }
            } else {
                int[] newPath = {0};
                currentPath = newPath;
            }
        }
        // Auto-repeat events use the original key rather than k: mode 6 on press, mode 7 on
        // release, and only while that key's flag is unlocked.
        if (autoRepeat && unlockedFlags[key]) {
            int slot = keyCodes[key];
            if (down) {
                updateScreen(slot, 6, 0);
            } else {
                updateScreen(slot, 7, 0);
            }
        }
        // Pressing a key whose flag is locked clears its achievement flag.
        if (down && !unlockedFlags[key]) {
            achievementFlags[key] = false;
        }
        // Releasing key 42 while ScreenManager is not active makes the chat visible.
        if (key == 42 && !down && !ScreenManager.isActive()) {
            chatVisible = true;
        }
    }

    /** Queue a message with no sub-parameter. */
    static void addMessage(int type, String text, String subText) {
        queueMessage(type, text, -1, subText);
    }

    /** Queue a message with empty sub-text. */
    static void addMessageCode(int msgCode, String text, int subParam) {
        queueMessage(msgCode, text, subParam, "");
    }

    /** Queue a text-message (etype=1). */
    static void addTextMessage(String text, int subParam, String subText) {
        queueMessage(1, text, subParam, subText);
    }

    /** Queue a text-note with empty sub-text. */
    static void addTextNote(String text, int subParam) {
        queueMessage(1, text, subParam, "");
    }

    /** Core message queue insertion. */
    static void queueMessage(int type, String text, int subParam, String subText) {
        // The queue holds four messages; a fifth call returns without storing anything or giving
        // any signal.
        if (messageCount >= 4) return;
        // Timers reset only when the first message enters an empty queue.
        if (messageCount <= 0) {
            PetGameScreens.resetTimers();
        }
        cellGrid[messageCount][0] = type;
        cellGrid[messageCount][1] = 1;
        cellGrid[messageCount][2] = subParam;
        cellGrid[messageCount][4] = -1;
        int valIdx = 0;
        // Types 5, 9, 11 and 12 store 1 in column 3 and all other types store 0.
        if (type == 5 || type == 11 || type == 9 || type == 12) {
            valIdx = 1;
        }
        if (valIdx != 0) {
            cellGrid[messageCount][3] = 1;
        } else {
            cellGrid[messageCount][3] = 0;
        }
        labelNames[messageCount] = text;
        // Sub-text may be null, as hasEnough passes, and is stored as given.
        keyHeldFlags[messageCount] = subText;
        messageCount++;
        // The displayed text is always the oldest row, index 0, not the one just added.
        currentMessage = labelNames[0];
        // The cursor is applied only on the change from an empty queue to one message.
        if (messageCount == 1) {
            ScreenManager.applyCursor();
        }
    }

    /** Paints the dialog board. */
    public static void paintBoard(boolean w) {
        int y, x, viewHeight;
        // dialogValues gives x, y, width and height; viewHeight actually carries the width passed
        // to setClipArea.
        int m1 = dialogValues[0], m2 = dialogValues[1];
        int scrollClip = dialogValues[2], clipHeight = dialogValues[3];
        y = m2;
        viewHeight = scrollClip;
        x = m1;
        // The clip in effect before the call is recorded in resourceCaps before setClipArea
        // narrows it to the dialog rectangle.
        resourceCaps[0] = screenGraphics.getClipX();
        resourceCaps[1] = screenGraphics.getClipY();
        resourceCaps[2] = screenGraphics.getClipWidth();
        resourceCaps[3] = screenGraphics.getClipHeight();
        setClipArea(screenGraphics, x, y, viewHeight, clipHeight);
        for (int opts = 0; opts < itemTotal; opts++) {
            int idx = opts;
            // An entry's position is the scroll offset plus the menu's cell position.
            int xx = scrollX + currentMenu.getCellX(idx);
            int yy = scrollY + currentMenu.getCellY(idx);
            if (currentMenu.dirty) {
                // When the menu is dirty, only the row holding the focus is drawn, at fixed
                // mapData positions; with 3 columns and focusIndex 7, scrollTop is 6, so entries 6
                // to 8 are drawn and entry 8 uses the position of mark 2.
                int scrollTop = focusIndex / currentMenu.columns * currentMenu.columns;
                int colIndex = idx % currentMenu.columns;
                if (idx < scrollTop || idx >= scrollTop + currentMenu.columns) continue;
                xx = mapData[dialogChoice][ScreenManager.findNthMark(colIndex)][2];
                yy = mapData[dialogChoice][ScreenManager.findNthMark(colIndex)][3];
            }
            // clipBox is read after this call as left, top, right, bottom of the drawn entry.
            SoundRegistry.drawSpriteAt(clipBox, comboCount, frame, xx, yy);
            int x2 = dialogValues[0], y2 = dialogValues[1];
            // The dialog's right and bottom edges are inclusive: x + width - 1 and y + height - 1.
            int clipx2 = dialogValues[0] + dialogValues[2] - 1, clipy2 = dialogValues[1] + dialogValues[3] - 1;
            int a = clipBox[0], b = clipBox[1], c = clipBox[2], d = clipBox[3];
            int rect_left = x2, rect_right = clipx2, rect_top = y2, rect_bottom = clipy2;
            // skip entries lying fully outside the dialog area
            if (c < rect_left || a > rect_right || d < rect_top || b > rect_bottom) {
                continue;
            }
            SoundRegistry.restoreLevel(dialogChoice);
            int mim = itemKinds[idx];
            int typo = itemIds[idx];
            boolean flag = itemEnabled[idx];
            short noma = PetRegistry.getEntryField(mim, typo, 8);
            short health = PetRegistry.getEntryField(mim, typo, 9);
            short weight = PetRegistry.getEntryField(mim, typo, 10);
            int rand_m = typo;
            int isModel = 0;
            switch (mim) {
                case 1:
                    // Only kind 1 with id 7 uses field 4 as is; every other entry multiplies it by
                    // getTypeSize(kind), so field 4 = 20 with size 3 gives 60.
                    isModel = rand_m == 7 ? 1 : 0;
                    break;
            }
            int yieldOfAll;
            if (isModel != 0) {
                yieldOfAll = PetRegistry.getEntryField(mim, typo, 4);
            } else {
                yieldOfAll = PetRegistry.getEntryField(mim, typo, 4) * getTypeSize(mim);
            }
            short virtual_persona = PetRegistry.getEntryField(mim, typo, 5);
            String boardName = getString(PetRegistry.getEntryField(mim, typo, 0));
            boolean is_closed = itemVisible[idx];
            SoundRegistry.setCellSelected(comboCount, frame, is_closed);
            SoundRegistry.setCellHidden(comboCount, frame, flag);
            boolean is_loaded = itemSelected[idx];
            if (markerLayer != -1) {
                if (is_loaded) {
                    SoundRegistry.setCellWidth(comboCount, markerLayer, 2);
                } else {
                    SoundRegistry.setCellWidth(comboCount, markerLayer, 0);
                }
            }
            // Entry fields 8, 9 and 10 become values 5, 6 and 8 of the count layer.
            SoundRegistry.setCellValue(comboCount, countLayer, 5, noma);
            SoundRegistry.setCellValue(comboCount, countLayer, 6, health);
            SoundRegistry.setCellValue(comboCount, countLayer, 8, weight);
            // bit 0x10 is set while the entry's flag is off
            if (!flag) {
                // Bit 0x10 of the count layer tile is set for disabled entries and cleared for
                // enabled ones.
                tileFlags[comboCount][countLayer] |= 0x10;
            } else {
                tileFlags[comboCount][countLayer] &= ~0x10;
            }
            SoundRegistry.setCellText(comboCount, buttonLayer, boardName);
            // The detailed state block runs only for dialog choices 36, 44 and 52.
            if (dialogChoice == 36 || dialogChoice == 44 || dialogChoice == 44 || dialogChoice == 52 || dialogChoice == 44) {
                short myScore = PetRegistry.getEntryField(mim, typo, 11);
                short party_count = PetRegistry.getEntryField(mim, typo, 12);
                short usersC = PetRegistry.getEntryField(mim, typo, 13);
                SoundRegistry.setCellValue(comboCount, focusedTile, 5, myScore);
                if (comboCount != 37) {
                    SoundRegistry.setCellValue(comboCount, focusedTile, 6, party_count);
                }
                SoundRegistry.setCellValue(comboCount, focusedTile, 8, usersC);
                SoundRegistry.setCellEnabled(comboCount, frame, true);
                boolean gte = PetRegistry.hasPositive(mim, typo);
                boolean is_untouched = PetRegistry.isMaxed(mim, typo);
                // Value 125 is chosen for combos 37 and 53 when the entry is maxed but not
                // positive; otherwise 17. The second copy, value 8, is written only while the
                // banner is shown.
                if (!gte && is_untouched && (comboCount == 37 || comboCount == 53)) {
                    SoundRegistry.setCellValue(comboCount, frame, 6, 125);
                    if (bannerShown) {
                        SoundRegistry.setCellValue(comboCount, frame, 8, 125);
                    }
                } else {
                    SoundRegistry.setCellValue(comboCount, frame, 6, 17);
                    if (bannerShown) {
                        SoundRegistry.setCellValue(comboCount, frame, 8, 17);
                    }
                }
                if (gte || is_untouched) {
                    SoundRegistry.setCellValue(comboCount, focusedNpc, 10, 1);
                } else {
                    SoundRegistry.setCellValue(comboCount, focusedNpc, 10, 0);
                }
                // Stats of 1000 or more are shown less 1000, so 1012 shows as "12" and 35 as "35".
                SoundRegistry.setCellText(comboCount, focusedAchievement, "" + (unitStats[mim][typo] >= 1000 ? unitStats[mim][typo] - 1000 : (int) unitStats[mim][typo]));
                SoundRegistry.resetCellValue(comboCount, frame, 9);
                SoundRegistry.resetCellValue(comboCount, frame, 7);
                // There are three display states: not positive and not filled shows a padded
                // yield, not positive but filled shows a level label, and positive shows the held
                // count through string 590.
                if (!PetRegistry.hasPositive(mim, typo)) {
                    if (!PetRegistry.isFilled(mim, typo)) {
                        SoundRegistry.setCellHidden(comboCount, frame, true);
                        SoundRegistry.setCellValue(comboCount, pendingType, 8, 7);
                        SoundRegistry.setCellValue(comboCount, countLayer, 10, 1);
                        SoundRegistry.setCellValue(comboCount, pendingType, 18, 1);
                        // Kinds 0 and 1 that are maxed disable the frame and hide the yield
                        // marker, and final forms of kind 1 get their own alt-layer value 48.
                        if ((mim == 1 || mim == 0) && PetRegistry.isMaxed(mim, typo)) {
                            SoundRegistry.setCellValue(comboCount, altLayer, 10, 0);
                            SoundRegistry.setCellEnabled(comboCount, frame, false);
                            SoundRegistry.setCellValue(comboCount, pendingType, 18, 0);
                            SoundRegistry.setCellValue(comboCount, frame, 7, 18);
                            SoundRegistry.setCellValue(comboCount, frame, 9, 18);
                            if (mim == 1 && PetGameScreens.isFinalForm(typo)) {
                                SoundRegistry.setCellValue(comboCount, altLayer, 10, 1);
                                SoundRegistry.setCellValue(comboCount, altLayer, 5, 4);
                                SoundRegistry.setCellValue(comboCount, altLayer, 6, 48);
                            }
                        } else {
                            SoundRegistry.resetCellValue(comboCount, frame, 9);
                            SoundRegistry.setCellValue(comboCount, altLayer, 10, 1);
                            SoundRegistry.setCellText(comboCount, pendingType, formatNumber(yieldOfAll, formatWidth, "\u00a0"));
                            if (virtual_persona == 0) {
                                SoundRegistry.setCellValue(comboCount, altLayer, 5, 4);
                                SoundRegistry.setCellValue(comboCount, altLayer, 6, 0);
                            } else {
                                SoundRegistry.setCellValue(comboCount, altLayer, 5, 4);
                                SoundRegistry.setCellValue(comboCount, altLayer, 6, 2);
                            }
                        }
                        // A kind 1 final form that is not maxed is still hidden and shown with
                        // value 48, overriding the yield display set above.
                        if (mim == 1 && PetGameScreens.isFinalForm(typo) && !PetRegistry.isMaxed(mim, typo)) {
                            SoundRegistry.setCellHidden(comboCount, frame, true);
                            SoundRegistry.setCellValue(comboCount, altLayer, 10, 1);
                            SoundRegistry.setCellValue(comboCount, altLayer, 5, 4);
                            SoundRegistry.setCellValue(comboCount, altLayer, 6, 48);
                            SoundRegistry.setCellValue(comboCount, pendingType, 18, 0);
                        }
                    } else {
                        SoundRegistry.setCellValue(comboCount, altLayer, 10, 1);
                        SoundRegistry.setCellHidden(comboCount, frame, false);
                        SoundRegistry.setCellValue(comboCount, altLayer, 5, 4);
                        SoundRegistry.setCellValue(comboCount, altLayer, 6, 43);
                        SoundRegistry.setCellValue(comboCount, pendingType, 8, 9);
                        // The level is shown 1-based from field 7; a score below the first
                        // threshold gives -1, which shows as 0.
                        SoundRegistry.setCellText(comboCount, pendingType, getString(22) + " " + (levelForScore(PetRegistry.getEntryField(mim, typo, 7)) + 1));
                        SoundRegistry.setCellValue(comboCount, pendingType, 18, 1);
                    }
                } else {
                    SoundRegistry.setCellHidden(comboCount, frame, true);
                    SoundRegistry.setCellValue(comboCount, altLayer, 5, 4);
                    SoundRegistry.setCellValue(comboCount, altLayer, 6, 50);
                    SoundRegistry.setCellValue(comboCount, pendingType, 8, 6);
                    SoundRegistry.setCellValue(comboCount, countLayer, 10, 1);
                    SoundRegistry.setCellValue(comboCount, pendingType, 18, 1);
                    SoundRegistry.setCellValue(comboCount, altLayer, 10, 1);
                    // The count is padded to formatWidth with no-break spaces and put in place of
                    // the '%' marker of string 590 through argBuffer slot 0.
                    String bar_name = formatNumber(itemCounts[mim][typo], formatWidth, "\u00a0");
                    String uname = getString(590);
                    argBuffer[0] = bar_name;
                    String foo_name = SoundRegistry.fillTemplate(uname, argBuffer, '%');
                    SoundRegistry.setCellText(comboCount, pendingType, foo_name);
                    SoundRegistry.setCellValue(comboCount, frame, 6, 152);
                    SoundRegistry.setCellValue(comboCount, frame, 8, 152);
                }
            }
            int save_frame = -1;
            // The focused entry gets width 3 on its focus tile for this draw only; the old value
            // is restored after drawing.
            if (focusIndex == idx && focusedTile != -1) {
                save_frame = SoundRegistry.getCellParam(comboCount, focusedTile);
                SoundRegistry.setCellWidth(comboCount, focusedTile, 3);
                if (bannerShown) {
                    SoundRegistry.setActive(comboCount, countLayer + 1, true);
                }
            }
            // The board path runs only while flag 40 is unlocked and ScreenManager is active;
            // otherwise the entry is drawn with paintLayer. When boardVisible is false, that path
            // draws nothing.
            if (unlockedFlags[40] && ScreenManager.isActive()) {
                if (boardVisible) {
                    // The background strip starts one pixel below mapData[52][3][3] and spans the
                    // full screen width at a height of 160.
                    int str_h = mapData[52][3][3] + 1;
                    if (bannerShown && (ListView.scrolling || saveRequested || loadRequested) && drawPending && !unlockedFlags[29]) {
                        int str_w = screenWidth;
                        int str_chunk = 160;
                        setClipArea(screenGraphics, 0, str_h, str_w, str_chunk);
                        SoundRegistry.applyCell(35, 0, 0, 0);
                        SoundRegistry.applyCell(71, 0, 0, 0);
                        SoundRegistry.applyCell(71, 17, 0, 0);
                        SoundRegistry.restoreViewport();
                    } else if (bannerShown && saveRequested && drawPending) {
                        short speecho_x = mapData[36][1][2];
                        short speecho_y = mapData[36][1][3];
                        // The speech area is three quarters of the screen width wide and half the
                        // screen width tall, placed at mapData[36][1].
                        int speecho_w = screenWidth - screenWidth / 4;
                        int speecho_h = screenWidth / 2;
                        setClipArea(screenGraphics, speecho_x, speecho_y, speecho_w, speecho_h);
                        SoundRegistry.applyCell(35, 0, 0, 0);
                        SoundRegistry.restoreViewport();
                    }
                    for (int ccell = 0; ccell < mapData[comboCount].length; ccell++) {
                        SoundRegistry.applyCell(comboCount, ccell, xx, yy);
                    }
                    if (unlockedFlags[42]) {
                        // Cell 71/16 cycles with the focus: with flag 42 it takes 5 + focusIndex %
                        // 6, from 5 to 10, otherwise 11 + focusIndex % 5, from 11 to 15;
                        // focusIndex 8 gives 7 or 14.
                        SoundRegistry.setCellValue(71, 16, 6, 5 + focusIndex % 6);
                    } else {
                        SoundRegistry.setCellValue(71, 16, 6, 11 + focusIndex % 5);
                    }
                    if (drawPending) {
                        SoundRegistry.applyCell(71, 16, 0, 0);
                    }
                    if (bannerShown && (ListView.scrolling || saveRequested || loadRequested) && drawPending) {
                        if (unlockedFlags[42]) {
                            PetGameScreens.refreshBuildingPanel();
                        }
                        if (unlockedFlags[41]) {
                            PetGameScreens.drawStageRow();
                        }
                        if (unlockedFlags[44]) {
                            PetGameScreens.drawHabitatRow();
                        }
                        if (unlockedFlags[43]) {
                            PetGameScreens.refreshHeaderPanel();
                        }
                        if (unlockedFlags[45]) {
                            PetGameScreens.drawDistrictRow();
                        }
                    }
                    // A load request is consumed by the first board-drawn entry.
                    if (loadRequested) {
                        loadRequested = false;
                    }
                    // Clearing this here keeps the later entries of the same pass from redrawing
                    // the strips and cell 71/16.
                    drawPending = false;
                }
            } else {
                paintLayer(comboCount, xx, yy);
            }
            // Restores the focus tile width saved above and turns the highlight layer back off.
            if (focusIndex == idx && focusedTile != -1) {
                SoundRegistry.setCellWidth(comboCount, focusedTile, save_frame);
                SoundRegistry.setActive(comboCount, countLayer + 1, false);
            }
        }
        // Re-armed after the loop so the next pass draws the backgrounds again.
        drawPending = true;
        SoundRegistry.restoreViewport();
        // When asked, the menu draws along the dialog's inclusive right edge, from its top over
        // its full height.
        if (w) {
            currentMenu.setClipArea(screenGraphics, 4007325, 9298175, dialogValues[0] + dialogValues[2] - 1, dialogValues[1], 7, dialogValues[3], dialogValues[3]);
        }
    }

    public static void refreshTiles(int tileID, int collidable, boolean sprite) {
        // Specials are cleared first, then every row of the tile's layer data spawns one entity
        // per column with the given collidable value.
        ScreenManager.clearSpecials();
        int index = -1;
        // Tile IDs 6 to 10 start at column 5, which skips the first five fields of each row.
        if (tileID == 6) {
            index = 5;
        } else if (tileID == 9) {
            index = 5;
        } else if (tileID == 8) {
            index = 5;
        } else if (tileID == 7) {
            index = 5;
        } else if (tileID == 10) {
            index = 5;
        }
        for (int i = 0; i < getLayerData(tileID).length; i++) {
            for (int j = index; j < getLayerData(tileID)[i].length; j++) {
                ScreenManager.spawnEntity(collidable, PetRegistry.getEntryField(tileID, i, j), true);
            }
        }
    }

    public static boolean tryBuy(int goal, int price, boolean left) {
        // The stat is deducted only when affordable; on a shortfall nothing changes and the caller
        // gets false.
        boolean canAfford = hasEnough(goal, price, left);
        if (canAfford) {
            // The price goes in as a negative amount, so spending stat 0 fires event 34 and the
            // achievement check through applyStat.
            applyStat(goal, -price, true);
        }
        return canAfford;
    }

    public static boolean hasEnough(int need, int price, boolean left) {
        // Affordable means the current stat is at least the price, so an exact match succeeds.
        boolean max = ScreenManager.readStat(need) >= price;
        // Only when left is true does a shortfall queue a type 17 message naming the resource
        // (string 67 for stat 0, 69 otherwise) in template 85 and record it in missingResource.
        if (!max && left) {
            if (unlockedFlags[39]) {
                // While flag 39 is unlocked, the cursor step is saved so it can be returned to
                // after the resource prompt.
                savedSelection = cursorStep;
            }
            SoundRegistry.setCellFlag(59, 31, false);
            argBuffer[0] = getString(need == 0 ? 67 : 69);
            String msg = SoundRegistry.fillTemplate(getString(85), argBuffer, '%');
            missingResource = need;
            queueMessage(17, msg, -1, null);
            if (unlockedFlags[39]) {
                resourcePromptShown = true;
            }
        }
        // The failure sound plays on every shortfall, whether or not the message was queued.
        if (!max) {
            playSound(19, false);
        }
        return max;
    }

    /** Mutate a single stat; handle XP/milestone side-effects. */
    public static void applyStat(int idx, int amt, boolean notification) {
        // Stat index 0 changes values[1] of the root entity, 1 changes values[2] and 2 changes
        // values[3]; any other index changes nothing but still refreshes the labels.
        Entity character = PetRegistry.getRootNode();
        switch (idx) {
            case 0:
                character.values[1] += amt;
                // Gains fire event 33 with the amount; losses fire event 34 with the positive
                // amount and count toward achievement 0.
                if (amt >= 0) {
                    if (notification && cameraMode != 1) {
                        playSound(8, false);
                    }
                    ScreenManager.triggerMatching(33, amt, -1, -1);
                } else {
                    ScreenManager.triggerMatching(34, -amt, -1, -1);
                    PetRegistry.checkAchievement(0, -amt);
                }
                break;

            case 1:
                if (amt >= 0 && notification) {
                    playSound(8, false);
                }
                character.values[2] += amt;
                break;

            case 2:
                character.values[3] += amt;
                PetRegistry.checkAchievement(9, 0);
                ScreenManager.triggerMatching(36, amt, -1, -1);
                if (notification && ScreenManager.isActive() && cameraMode != 1 && ScreenManager.isActive()) {
                    playSound(12, false);
                }
                if (ScreenManager.isActive()) {
                    // Every filled entry whose field 7 threshold the new score now reaches is
                    // released and recorded in changedTiles.
                    int count = 0;
                    for (int layer = 0; layer < unitStats.length; layer++) {
                        for (int lane = 0; lane < unitStats[layer].length; lane++) {
                            if (PetRegistry.isFilled(layer, lane)
                                    && ScreenManager.readStat(2) >= PetRegistry.getEntryField(layer, lane, 7)) {
                                PetRegistry.decrementAndRelease(layer, lane);
                                changedTiles[count][0] = layer;
                                changedTiles[count][1] = lane;
                                count++;
                            }
                        }
                    }

                    // changedCount and attemptCount change only when something was released, so a
                    // score gain with no release leaves the previous count in place.
                    if (count > 0) {
                        changedCount = count;
                        attemptCount++;
                    }

                    int stat = ScreenManager.readStat(2);
                    Entity psycho = PetRegistry.getRootNode();
                    // This milestone fires once: values[77] moves from 1 to 2, so later gains fail
                    // the == 1 test.
                    if (stat >= limitTable[42][0] && psycho.values[77] == 1) {
                        psycho.values[77]++;
                        queueMessage(26, "", -1, null);
                    }
                }
                ScreenManager.triggerEvents(21, character.values[3]);
                break;

            default:
                break;
        }
        // Labels refresh and the state counter bumps after every call, whatever the index.
        PetGameScreens.refreshStatusLabels();
        PetRegistry.bumpStateCounter();
    }

    /**
     * Level of the root entity's values[3] score.
     */
    private static int currentLevel() {
        return levelForScore(PetRegistry.getRootNode().values[3]);
    }

    static int levelForScore(int score) {
        // Scans from the highest level down and returns the first whose threshold the score meets;
        // with thresholds {0, 100, 250}, 120 gives 1, 250 gives 2 and -5 gives -1.
        for (int i = levelThresholds.length - 1; i >= 0; i--) {
            if (score >= levelThresholds[i][0]) {
                return i;
            }
        }
        return -1;
    }

    private static int pointsToNext(int level) {
        // Gives the score's excess over this level's threshold, for example 120 - 100 = 20 at
        // level 1.
        return PetRegistry.getRootNode().values[3] - levelThresholds[level][0];
    }

    static void drawLevelInfo() {
        int idx = levelForScore(ScreenManager.readStat(2));
        // The counter uses column 1 of the next level's row times progressScale; at the top level
        // there is no next row, so total is 0. A level of -1 reads row 0.
        int total = (idx < levelThresholds.length - 1 ? levelThresholds[idx + 1][1] : 0) * progressScale;
        // At level index 49 with a zero total the counter is set to 1 rather than 0.
        if (idx == 49 && total == 0) {
            SoundRegistry.setCounter(4, 1);
        } else {
            SoundRegistry.setCounter(4, total);
        }
        SoundRegistry.clampCell(4, 8, 0);
        // The level is shown 1-based.
        SoundRegistry.setCellText(4, 10, "" + (idx + 1));
    }

    /** Closes the shown popup on key 11 or 5 and clears the key state. */
    private static void checkCancel() {
        // The key is consumed (set to -1, state cleared) so later handling in the same frame does
        // not act on it again.
        if (SoundRegistry.isCellShown(10, 3) && (pressedKey == 11 || pressedKey == 5)) {
            ScreenManager.triggerMatching(48, -1, -1, -1);
            pressedKey = -1;
            clearKeyState();
        }
    }

    /** Keeps the current bubble state and switches to the given scene. */
    static void pushScene(int scene) {
        // The current bubble is saved to the stage fields before the refresh, then both bubble
        // fields are marked -1.
        currentStage = bubbleIndex;
        currentSubStage = bubbleTimer;
        hintTimer = scene;
        PetGameScreens.refreshIfNeeded();
        bubbleIndex = -1;
        bubbleTimer = -1;
    }

    /** Start a new rapid-tap window. */
    public static void resetRecentKeys() {
        recentCount = 0;
        // All four slots become -1 and the time becomes 0, so the next recordKey sees a gap past
        // the window and resets again.
        for (int i = 0; i < 4; i++) {
            achievementProgress[i] = -1;
            lastKeyTime = 0;
        }
    }

    /** Record a key-press into the 4-slot rapid-tap buffer. */
    public static void recordKey() {
        long now = System.currentTimeMillis();
        // A gap longer than the window since the last recorded distinct key empties the buffer.
        if ((now - lastKeyTime) > autosaveInterval) {
            resetRecentKeys();
        }
        if (pressedKey != -1) {
            // A full buffer wraps to slot 0 and overwrites from the start.
            if (recentCount == 4) recentCount = 0;
            // The check includes the slot about to be written, which holds -1 or an old key after
            // a wrap; a key already present is ignored and does not extend the window.
            for (int i = 0; i < recentCount + 1; i++) {
                if (pressedKey == achievementProgress[i]) {
                    return;
                }
            }
            achievementProgress[recentCount] = pressedKey;
            // The window is measured from the last new distinct key, so keys 5, 7, 5 leave two
            // entries and the time of the 7.
            lastKeyTime = now;
            recentCount++;
        }
    }

    public static boolean isRapidTapping() {
        // True with three or four distinct keys in the window; for example 5, 7, 9 gives 3.
        if (recentCount > 2) return true;
        return false;
    }
}
