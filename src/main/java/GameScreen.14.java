/**
 * Drives several game screens through static handlers that each take a phase code: 0 sets a screen
 * up and takes the lock and depth pushes, 1 releases them, 2 runs per-frame logic, 3 advances
 * object animation, 4 draws, and 5 handles a value-keyed event. runOrder5 fills a meter from
 * bursts of distinct actions and, once it is full and drained, rolls a loot item or pays its
 * price. runOrder10 then drops that result onto a landing point and waits for input to close.
 * runOrder3 shows a details panel for the tile initPets selects, runOrder1 a percentage summary,
 * runOrder2 and runOrder18 small menus. All state lives in shared static fields, so each handler
 * sees the values the others leave behind.
 */
public final class GameScreen extends BaseCanvas {

    static final int screenWidth = Config.SCREEN_WIDTH;

    private static boolean muted = false;
    private static int[][] layoutGrid = null;
    private static String titleText;
    private static int lastKey;
    private static String statusText;
    private static int pendingScreen = -1;
    private int frameCounter = 0;
    private static boolean resumeRequested = false;
    private static boolean menuOpen = false;
    private static int tutorialStep = 0;
    private static boolean vibrationEnabled = true;
    private static boolean musicEnabled = true;
    private static SpriteSheet backgroundSprite = null;
    private static String pendingMessage = null;
    private static int speedLevel = 1;
    private static int scrollOffset = 0;
    public static int gameMode = 0;
    private static int selectedItem = 0;
    private static int selectedSlot = -1;
    /**
     * Screen id table; runOrder10 passes entry 36 to handleEvent while cooldown is 1.
     */
    private static int[] screenIds;
    static boolean[] flags = null;
    private static Animator animator = new Animator();
    public static int[] counters = new int[4];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int focusedItem = -1;
    private static boolean loading = false;
    private static boolean hasInput = false;
    private static int popupIndex = -1;
    private static int popupTimer = -1;
    private static int spriteCacheIndex = -1;
    private static int busyDepth = 0;
    /**
     * Slots compared against featuredItem in runOrder5; only the first activeCount entries are
     * scanned.
     */
    private static int[] activeSlots2 = new int[3];
    private static int activeCount;
    private static int lockDepth = 0;
    private static int lockedScreen = -1;
    private static int[][] lootTable;
    private static int[][][] layerData;
    private static int[][][][] elementData;
    private static boolean dragging = false;
    private static boolean autoSave = false;
    private static boolean scrollLocked = false;
    private static int depthTop = -1;
    private static int depthSaved = -1;
    private static int featuredItem = -1;
    /**
     * Variant index 0, 1 or 2 that picks the tile rows, loot roll, price row and drop animation in
     * runOrder5 and runOrder10; other values match none of their cases.
     */
    private static int activeIndex2 = -1;
    private static int[] petCounts = new int[2];
    /**
     * Meter value that runOrder5 keeps within 0..500, where 500 means full.
     */
    private static int activeCount2 = 0;
    /**
     * Set when the meter fills; while it is true runOrder5 drains the meter and resolves the
     * reward when it reaches 0.
     */
    private static boolean dialogOpen;
    private static boolean levelUpEvent = false;
    /**
     * Number of filled entries in bonusSlots, 0..4; runOrder5 adds meter points while it is above
     * 2.
     */
    private static int fadeLevel = 0;
    /**
     * Ring of up to four distinct recent pendingAction3 values, with -1 marking an empty slot.
     */
    private static int[] bonusSlots = new int[4];
    /**
     * Clock time in milliseconds of the last value recordRecent stored; 0 after a reset.
     */
    private static long lastSaveTime = 0L;
    /**
     * Window in milliseconds: if no new value is stored for longer than this, recordRecent clears
     * the ring.
     */
    private static long timeLimit2 = 10000L;
    /**
     * menuA and menuB hold the category and index set by initPets; runOrder3 reads them as getTile
     * coordinates, and menuA also picks the panel layout.
     */
    private static int menuA = -1;
    private static int menuB = -1;
    /**
     * Loot id of a newly won item, or -1 when the roll paid a price instead; runOrder10 branches
     * on this sign.
     */
    private static int menuC = -1;
    /**
     * Created on first use in runOrder10 and reused on later visits.
     */
    private static Cursor2 dropCursor = null;
    /**
     * Item sprite shown by runOrder10 while a new item is revealed; set back to null when that
     * screen exits.
     */
    private static Effects activeSprite;
    /**
     * True while the drop cursor in runOrder10 is still falling; cleared when it lands.
     */
    private static boolean gameOver = false;
    private static int newItemId = -1;
    private static int[] typeIds = new int[5];
    private static int pauseTimer = 0;
    private static int[] columnOffsets = new int[7];
    private static int[] lockedCounts;
    static SpriteSheet[] sprites = new SpriteSheet[57];
    private static short[][] bankData;
    private static short[][] mapData_B;
    private static short[][] mapData_C;
    private static short[][] frameTable;
    private static short[][] animTimes;
    static int[][] iconTable;
    private static int[] activeCounts = new int[4];
    static int itemCount = 0;
    private static int bonusIndex = 0;
    static int alignMode = 0;
    /**
     * Shared scratch arguments for substitutePlaceholders; each call overwrites only the slots it
     * needs, so values from an earlier call remain in the others.
     */
    private static String[] formatArgs = {"", "", "", "", "", "", "", "", "", ""};
    private static boolean[] hiddenFlags;
    /**
     * Indexed as [layout][object][field]; fields 2 and 3 serve as the x and y positions.
     */
    static short[][][] tileData;
    private static String[][] textTable;
    private static int cursorOffset;
    private static byte[][] flagBytes;
    private static boolean[] availability;
    private static int languageIndex;
    static int unlockCount;
    static int valueCount;
    static int playerRow;
    private static int[][] newItems;
    private static int cellCount;
    /**
     * In runOrder10, a value of 1 fires the screenIds[36] event every frame, and any value above 0
     * lets a later event close the screen.
     */
    private static int cooldown;
    /**
     * Last pending action id, -1 when none; the values 11 and 5 take the close paths in runOrder3
     * and runOrder10 and block value 2 in runOrder5.
     */
    static int pendingAction3;
    private static int currentCmdType;
    private static int targetIndex;
    private static int confirmedIndex;
    /**
     * Set by runOrder1 when fire or touch is pressed and cleared when that screen exits.
     */
    private static boolean dirtyScreen;
    private static boolean hasSound;
    /**
     * Millisecond timer shared by handlers: runOrder3 counts it up to 1000, and runOrder10 counts
     * it down from 1000 before its blink and input start.
     */
    private static int animTimer;

    /**
     * Meter screen in layout 60. Phase 0 resets it, phase 2 moves the meter and resolves a reward
     * once it has filled and drained, phase 3 animates at a speed scaled to the meter, and phase 5
     * handles value 2. Phases 0 and 1 must run in pairs so the lock, depth and busy calls balance.
     */
    private static void runOrder5(int phase, int value) {
        if (phase == 0) {
            setTextOverlay(layoutOf(selectedSlot), true);
            dispatchEvent(layoutOf(selectedSlot));
            beginLock();
            pushDepth();
            beginBusy();
            dialogOpen = false;
            recordPrevLaneByte(60);
            resetRecent();
            // Copies the frame of five layout-59 objects into objects 4..8 of layout 60; source
            // rows start at 4 + activeIndex2 * 5, so variant 1 reads rows 9..13 and variant 2
            // reads rows 14..18.
            for (int k5 = 0; k5 < 5; k5++) {
                int param = k5 + 4;
                int device = k5 + 4 + activeIndex2 * 5;
                // Object 7 with no sprite gets a default frame first: 2 for variants 1 and 2, 0
                // for variant 0.
                if (getSpriteIndex(60, param) < 0 && param == 7) {
                    if (activeIndex2 == 2 || activeIndex2 == 1) {
                        setFrame(60, 7, 2);
                    } else {
                        setFrame(60, 7, 0);
                    }
                }
                setHidden(60, param, getAltFrame(59, device));
            }
            setActive(60, 8, true);
            // Both entries are reset to -1 each time the screen is entered.
            petCounts[0] = -1;
            petCounts[1] = -1;
            clearPopups();
            // The meter restarts at 0, and field 6 of object 4 takes the variant's value from
            // layout-59 row 4, 9 or 14, which runOrder10 later reads to set its objects 12 and 13.
            switch (activeIndex2) {
                case 0 :
                    activeCount2 = 0;
                    setField(60, 5, 7, 0);
                    setField(60, 4, 6, tileData[59][4][6]);
                    break;
                case 1 :
                    activeCount2 = 0;
                    setField(60, 5, 7, 0);
                    setField(60, 4, 6, tileData[59][9][6]);
                    break;
                case 2 :
                    activeCount2 = 0;
                    setField(60, 4, 6, tileData[59][14][6]);
                    break;
            }
        }
        if (phase == 1) {
            endLock();
            popDepth();
            endBusy();
        }
        if (phase == 2) {
            // The meter loses 10 per frame in every state; while dialogOpen it loses 50 more, so a
            // full 500 drains to 0 in 9 frames (8 × 60 = 480, and the ninth frame clamps to 0).
            activeCount2 -= 10;
            if (dialogOpen) {
                activeCount2 -= 50;
                if (activeCount2 < 0) activeCount2 = 0;
                if (activeCount2 == 0) {
                    // Sprite memory is released and collection requested before the reward is
                    // resolved; the same two calls follow it again.
                    releaseSprites();
                    System.gc();
                    dialogOpen = false;
                    // Base roll; when featuredItem is among the active slots the roll is narrowed
                    // by variant, and for variants 1 and 2 a wider fallback range is used when the
                    // narrow roll maps to no loot (lookupLootLevel below 0).
                    int tmp2 = BaseCanvas.randomInt(0, 100);
                    for (int w = 0; w < activeCount; w++) {
                        if (featuredItem == activeSlots2[w]) {
                            if (activeIndex2 == 0) {
                                tmp2 = BaseCanvas.randomInt(86, 100);
                            }
                            if (activeIndex2 == 1) {
                                tmp2 = BaseCanvas.randomInt(30, 33);
                                if(lookupLootLevel(0+activeIndex2, tmp2) < 0) {
                                    tmp2 = BaseCanvas.randomInt(95, 98);
                                }
                            }
                            if (activeIndex2 == 2) {
                                tmp2 = BaseCanvas.randomInt(85, 86);
                                if(lookupLootLevel(0+activeIndex2, tmp2) < 0) {
                                    tmp2 = BaseCanvas.randomInt(5, 100);
                                }
                            }
                        }
                    }
                    int loot = lookupLootLevel(0+activeIndex2, tmp2);
                    int product1 = findItemIndex(loot);
                    PetParentData level = currentLevel2();
                    // Value 76 of the current level marks the first payout: that first time the
                    // roll is replaced by a coin flip between iconTable rows 40 and 41, and the
                    // mark is set so later payouts use the roll.
                    if (level.values[76] == 0) {
                        level.values[76] = 1;
                        int rand = BaseCanvas.randomInt(0, 2);
                        if (rand == 0) {
                            loot = iconTable[40][0];
                            product1 = findItemIndex(iconTable[40][0]);
                        } else {
                            loot = iconTable[41][0];
                            product1 = findItemIndex(iconTable[41][0]);
                        }
                    }
                    // The variant's resource cost is consumed whether the result becomes a new
                    // item or a price.
                    consumeResource(getTypeId(activeIndex2), getCategoryId(activeIndex2), false);
                    // A result that is neither available nor pending counts as new: it is
                    // announced with command 21, claimed and announced with command 24 when
                    // unlocked, then added as pending with progress, event and mode updates.
                    if (!isAvailable(1,  product1)
                     && !hasPending(1,  product1)) {
                        menuC = loot;
                        enqueueCommand(21, "", -1, null);
                        int petType = product1;
                        int newCount = 0;
                        if (isUnlocked(1,  petType)) {
                            claimSlot(1,  petType);
                            // Only the first newItems row is filled, which is why cellCount is set
                            // to 1.
                            newItems[0][0] = 1;
                            newItems[0][1] = petType;
                            newCount++;
                        }
                        if (newCount > 0) {
                            cellCount = 1;
                            newItemId = petType;
                            enqueueCommand(24, "", -1, null);
                        }
                        addPending(1,  product1);
                        onProgress(10,  loot);
                        applyEvent(40, loot, -1, -1);
                        enterMode(2,   product1);
                        levelUpEvent = true;
                    } else {
                        // Item already owned: pay out its price instead.
                        menuC = -1;
                        enqueueCommand(21, "", -1, null);
                        // The price comes from iconTable row 36 + activeIndex2, for example row 38
                        // for variant 2, and its popup sits at the layout-64 object-17 point where
                        // runOrder10 later lands the drop.
                        int price = iconTable[36 + activeIndex2][0];
                        changeResource(2, price, false);
                        addPopup("+ "
                                + BaseCanvas.formatNumber(price, alignMode, "\u00A0"), 1000,
                                tileData[64][17][2], tileData[64][17][3], 0);
                        applyEvent(40, 100, -1, -1);
                    }
                    // For variant 0 only, value 75 of the current level is set from iconTable row
                    // 39.
                    if (activeIndex2 == 0) {
                        currentLevel2().values[75] = iconTable[39][0];
                    }
                    releaseSprites();
                    System.gc();
                }
            } else {
                // Outside the drain the current action is logged; once three or more distinct
                // actions fall inside the window the meter gains 80 after losing 10, a net 70 per
                // frame, so it climbs from 0 to 500 in 8 frames (7 × 70 = 490, and the eighth
                // frame clamps).
                recordRecent();
                if (activeCount2 < 0) activeCount2 = 0;
                if (fadeLevel > 2) {
                    activeCount2 += 80;
                    queueSound(14, false);
                }
            }
            // The meter is full at 500.
            activeCount2 = activeCount2 < 0 ? 0 : activeCount2 > 500 ? 500 : activeCount2;
            // Reaching 500 hides object 8 and starts the drain on the next phase-2 call.
            if (activeCount2 >= 500) {
                setActive(60, 8, false);
                dialogOpen = true;
            }
        }
        if (phase == 3) {
            // Object 5 advances in proportion to the meter: at 250 it gets half of frameTime, at 0
            // nothing; object 8 always runs at one eighth of frameTime.
            updateObject(60, 5, BaseCanvas.frameTime * activeCount2 / 500);
            updateObject(60, 8, BaseCanvas.frameTime / 8);
        }
        if (phase == 5) {
            switch (value) {
            	case 2 :
                    // Value 2 is ignored while pendingAction3 is 11 or 5.
                    if (pendingAction3 == 11
                     || pendingAction3 == 5) {
                        break;
                    }
                    queueSound(19, false);
                    enqueueTyped(1, getString(27), 34);
                    break;
            }
        }
    }

    /**
     * Empties the recent-action ring and clears its timestamp, so the next recordRecent call
     * starts a fresh window.
     */
    private static void resetRecent() {
        fadeLevel = 0;
        for (int i = 0; i < 4; i++) {
            bonusSlots[i] = -1;
            lastSaveTime = 0L;
        }
    }

    /**
     * Logs pendingAction3 into a ring of up to four distinct recent actions. If more than
     * timeLimit2 ms have passed since the last stored entry the ring is cleared first; a value
     * already in slots 0..fadeLevel is ignored; otherwise it is written at fadeLevel and the count
     * and timestamp advance. Example: actions 3, 5, 3, 8 within ten seconds leave slots 3, 5, 8
     * and fadeLevel 3.
     */
    private static void recordRecent() {
        long systime = System.currentTimeMillis();
        long timediff = systime - lastSaveTime;
        if (timediff > timeLimit2) {
            resetRecent();
        }
        if (pendingAction3 == -1) return;
        // A full ring wraps to slot 0 before the duplicate test, so fadeLevel falls to 0, or to 1
        // after a write, which ends runOrder5's bonus until it climbs past 2 again.
        if (fadeLevel == 4) {
            fadeLevel = 0;
        }
        // The scan runs to fadeLevel inclusive, so it also checks the slot about to be written.
        for (int i = 0; i < fadeLevel + 1; i++) {
            if (pendingAction3 == bonusSlots[i]) {
                return;
            }
        }
        bonusSlots[fadeLevel] = pendingAction3;
        lastSaveTime = systime;
        fadeLevel++;
    }

    /**
     * Three-choice menu: phase 5 values 1, 2 and 3 release the screen key and set key states 41
     * and 47, 39, or 47. It takes the lock and depth but not the busy count, so phase 1 releases
     * only those two.
     */
    private static void runOrder2(int phase, int value) {
        if (phase == 0) {
            setTextOverlay(layoutOf(selectedSlot), true);
            beginLock();
            pushDepth();
        }
        if (phase == 5) {
            switch (value) {
                case 1 :
                    releaseKey(selectedSlot);
                    applyKeyState(41, true, false, 0);
                    applyKeyState(47, true, false, 0);
                    break;
                case 2 :
                    releaseKey(selectedSlot);
                    applyKeyState(39, true, false, 0);
                    break;
                case 3 :
                    releaseKey(selectedSlot);
                    applyKeyState(47, true, false, 0);
                    break;
            }
        }
        if (phase == 1) {
            endLock();
            popDepth();
        }
    }

    /**
     * Summary screen in layout 58: phase 0 computes an overall percentage and six count-over-limit
     * labels, phase 2 marks dirtyScreen on fire or touch, and in phase 5 value 38 closes the
     * screen while value 39 enters pause.
     */
    private static void runOrder1(int phase, int value) {
        if (phase == 0) {
            setTextOverlay(layoutOf(selectedSlot), true);
            beginLock();
            pushDepth();
            beginBusy();
            int weapon = countLocked(1);
            int pet = countLocked(0);
            int flag = countLocked(4);
            int item = countLocked(2);
            int fweapon = countWithValue(1, 1);
            int fpet    = countWithValue(0, 1);
            int fflag   = countWithValue(4, 1);
            int fitem   = countWithValue(2, 1);
            int pweapon = countWithValue(1, 0);
            int ppet    = countWithValue(0, 0);
            int pflag   = countWithValue(4, 0);
            int pitem   = countWithValue(2, 0);
            // The divisor adds the value-1 counts to a fixed capacity from the table lengths; its
            // bankData term counts length minus one three times, matching the 1, 2 and 3 weights
            // score gives countMatchingPets(0), (1) and (2).
            int total = fweapon + fpet + fflag + fitem
                    + (short) (mapData_B.length + 3 * (bankData.length - 1) + mapData_C.length + animTimes.length);
            // score is the locked counts minus the value-0 counts, plus the active counts and the
            // three pet tiers weighted 1, 2 and 3, where the shift doubles tier 1.
            int score = weapon + pet + flag + item - (pweapon + ppet + pflag + pitem)
                    + (countActive(0) + countActive(4) + countMatchingPets(0)
                    + ((countMatchingPets(1)) << 1)
                    + (countMatchingPets(2) * 3) + countActive(2));
            applyKeyState(38, false, false, 0);
            // Integer percentage truncated toward zero, for example score 45 of total 90 gives 50
            // and 2 of 3 gives 66; it also sets the height of object 35.
            short cmp1 = (short) (score * 100 / total);
            clampHeight(58, 35, cmp1);
            String text = getString(590);
            int percent = cmp1;
            formatArgs[0] = new StringBuffer().append("").append(percent).toString();
            // String 590 takes the percent through its 'X' placeholder; string 587 below takes a
            // count and a limit through '%' from formatArgs[0] and [1].
            setLabel(58, 36, substitutePlaceholders(text, formatArgs, 'X'));
            text = getString(587);
            // The pet rows are cumulative: object 28 shows tiers 0 to 2, object 29 tiers 1 and 2,
            // object 30 tier 2 alone, each over bankData.length - 1.
            percent = countMatchingPets(0) + countMatchingPets(1) + countMatchingPets(2);
            formatArgs[0] = new StringBuffer().append("").append(percent).toString();
            formatArgs[1] = new StringBuffer().append("").append(bankData.length - 1).toString();
            setLabel(58, 28, substitutePlaceholders(text, formatArgs, '%'));
            text = getString(587);
            percent = countMatchingPets(1) + countMatchingPets(2);
            formatArgs[0] = new StringBuffer().append("").append(percent).toString();
            formatArgs[1] = new StringBuffer().append("").append(bankData.length - 1).toString();
            setLabel(58, 29, substitutePlaceholders(text, formatArgs, '%'));
            text = getString(587);
            percent = countMatchingPets(2);
            formatArgs[0] = new StringBuffer().append("").append(percent).toString();
            formatArgs[1] = new StringBuffer().append("").append(bankData.length - 1).toString();
            setLabel(58, 30, substitutePlaceholders(text, formatArgs, '%'));
            text = getString(587);
            // Objects 31, 32 and 33 pair countActive(0), (4) and (2) with the lengths of
            // mapData_B, animTimes and mapData_C.
            percent = countActive(0);
            formatArgs[0] = new StringBuffer().append("").append(percent).toString();
            formatArgs[1] = new StringBuffer().append("").append(mapData_B.length).toString();
            setLabel(58, 31, substitutePlaceholders(text, formatArgs, '%'));
            text = getString(587);
            percent = countActive(4);
            formatArgs[0] = new StringBuffer().append("").append(percent).toString();
            formatArgs[1] = new StringBuffer().append("").append(animTimes.length).toString();
            setLabel(58, 32, substitutePlaceholders(text, formatArgs, '%'));
            text = getString(587);
            percent = countActive(2);
            formatArgs[0] = new StringBuffer().append("").append(percent).toString();
            formatArgs[1] = new StringBuffer().append("").append(mapData_C.length).toString();
            setLabel(58, 33, substitutePlaceholders(text, formatArgs, '%'));
            animTimer = 0;
        }
        if (phase == 1) {
            dirtyScreen = false;
            applyKeyState(33, false, false, 0);
            applyKeyState(38, true, false, 0);
            endLock();
            popDepth();
            endBusy();
        }
        if (phase == 2) {
            if (BaseCanvas.firePressed
             || BaseCanvas.touchPressed) {
                dirtyScreen = true;
            }
        }
        if (phase == 5) {
            switch (value) {

                case 38 :
                    queueSound(7, false);
                    releaseKey(selectedSlot);
                    applyKeyState(47, true, false, 0);
                    return;
                case 39 :
                    enterPause();
                    break;
            }
        }
    }

    /**
     * Details panel in layout 62 for the tile at menuA/menuB: phase 0 fills its fields and chooses
     * visible rows by category, phase 2 blinks object 6 after a second, phase 5 closes on value 10
     * or pendingAction3 11 or 5, and phase 1 shows layout-71 object 17 again and clears key state
     * 29.
     */
    private static void runOrder3(int phase, int value) {
        if (phase == 0) {
            setTextOverlay(layoutOf(selectedSlot), true);
            setSpecial(71, 17, false);
            short level = getTile(menuA, menuB, 8);
            short state = getTile(menuA, menuB, 9);
            short extra = getTile(menuA, menuB, 10);
            // Tile field 0 is used as a string id for the title label.
            short iconspriteidx = getTile(menuA, menuB, 0);
            setField(62, 1, 5, level);
            setField(62, 1, 6, state);
            setField(62, 1, 8, extra);
            setLabel(62, 7, getString(iconspriteidx));
            // Categories 0 and 4 hide rows 2 to 5 and use 150 in field 2 of object 1, while 1, 2
            // and 3 show rows and use 120; any other menuA value leaves those objects as they
            // were.
            switch (menuA) {
                case 0 :
                    setActive(62, 4, false);
                    setActive(62, 5, false);
                    setActive(62, 3, false);
                    setActive(62, 2, false);
                    setSpecial(62, 8, false);
                    setSpecial(62, 9, false);
                    tileData[62][1][2] = 150;
                    break;
                case 2 :
                    setField(62, 4, 6, 0);
                    setActive(62, 4, true);
                    setActive(62, 5, false);
                    setActive(62, 3, false);
                    setActive(62, 2, true);
                    setSpecial(62, 8, true);
                    setSpecial(62, 9, false);
                    tileData[62][1][2] = 120;
                    // energy is declared in this case but scoped to the whole switch block, so
                    // cases 1, 3 and 4 assign it without declaring it; moving this declaration
                    // would break them.
                    short energy = getTile(menuA, menuB, 14);
                    setLabel(62, 8, new StringBuffer().append("").append(energy).toString());
                    break;
                case 1 :
                    setField(62, 4, 6, 0);
                    setActive(62, 4, true);
                    setActive(62, 5, true);
                    setActive(62, 3, true);
                    setActive(62, 2, true);
                    setSpecial(62, 8, true);
                    setSpecial(62, 9, true);
                    tileData[62][1][2] = 120;
                    energy = getTile(menuA, menuB, 15);
                    short timemins = getTile(menuA, menuB, 16);
                    // A negative stored time shows as zero; the value is multiplied by 1000 before
                    // formatTime.
                    if (timemins < 0) timemins = 0;
                    setLabel(62, 8, new StringBuffer().append("").append(energy).toString());
                    setLabel(62, 9, new StringBuffer().append("").append(formatTime((int) (timemins * 1000))).toString());
                    break;
                case 3 :
                    setField(62, 4, 6, 3);
                    setActive(62, 4, true);
                    setActive(62, 5, true);
                    setActive(62, 3, true);
                    setActive(62, 2, true);
                    setSpecial(62, 8, true);
                    setSpecial(62, 9, true);
                    tileData[62][1][2] = 120;
                    energy = getTile(menuA, menuB, 14);
                    short weapons = getTile(menuA, menuB, 15);
                    setLabel(62, 8, new StringBuffer().append("").append(energy).toString());
                    // Field 15 is grouped by formatNumber, put into string 590 and shown with a
                    // leading minus.
                    String hpstr = BaseCanvas.formatNumber(weapons, alignMode, "\u00A0");
                    String msg = getString(590);
                    formatArgs[0] = hpstr;
                    msg = substitutePlaceholders(msg, formatArgs, 'X');
                    setLabel(62, 9, new StringBuffer().append("-").append(msg).toString());
                    break;
                case 4 :
                    setField(62, 4, 6, 0);
                    setActive(62, 4, false);
                    setActive(62, 5, false);
                    setActive(62, 3, false);
                    setActive(62, 2, false);
                    setSpecial(62, 8, false);
                    setSpecial(62, 9, false);
                    tileData[62][1][2] = 150;
                    energy = getTile(menuA, menuB, 14);
                    setLabel(62, 8, new StringBuffer().append("").append(energy).toString());
                    break;
            }
            animTimer = 0;
        }
        if (phase == 2) {
            // For the first 1000 ms of the panel the timer counts up; after that object 6 toggles
            // every 512 ms using bit 0x200 of the clock.
            if (animTimer >= 1000) {
                setSpecial(62, 6, (System.currentTimeMillis() & 0x200L) != 0L);
            } else {
                animTimer += BaseCanvas.frameTime;
            }
        }
        if (phase == 5) {
            if (value == 10
             || pendingAction3 == 11
             || pendingAction3 == 5) {
                releaseKey(selectedSlot);
                queueSound( 6, false);
                // Clears the pending action, command type and input flag, and re-enables object 0
                // of layout 71.
                pendingAction3 = -1;
                currentCmdType = -1;
                hasInput = false;
                setEnabled(71, 0, true);
            }
        }
        if (phase == 1) {
            // Undoes phase 0's hiding of layout-71 object 17.
            setSpecial(71, 17, true);
            applyKeyState(29, false, false, 0);
        }
    }

    /**
     * Stores the category and index that runOrder3 reads, then sets key state 29, the state
     * runOrder3 clears on exit; both fields must be set before runOrder3's phase 0 runs.
     */
    private static void initPets(int category, int index) {
        menuA = category;
        menuB = index;
        applyKeyState(29, true, false, 0);
    }

    /**
     * Reward reveal in layout 64: phase 0 prepares labels and a cursor at the top, phase 2 lets it
     * fall and land and then runs timers and effects, phase 3 animates objects after landing,
     * phase 4 draws, phase 5 closes, and phase 1 restores the effect layers. New-item and price
     * results (menuC at least 0, or -1) differ in effect layers, label text and row 17.
     */
    private static void runOrder10(int io) {
        if (io == 0) {
            // Carries the variant state from layout-60 object 4 into objects 12 and 13: 0 gives 0
            // and 0, 6 gives 6 and 2, 7 gives 7 and 2; other values leave them unchanged.
            switch (tileData[60][4][6]) {
                case 0: setField(64, 12, 6, 0); setField(64, 13, 6, 0); break;
                case 6: setField(64, 12, 6, 6); setField(64, 13, 6, 2); break;
                case 7: setField(64, 12, 6, 7); setField(64, 13, 6, 2); break;
            }
            setTextOverlay(layoutOf(selectedSlot), true);
            dispatchEvent(layoutOf(selectedSlot));
            beginLock();
            pushDepth();
            recordPrevLaneByte(selectedSlot);

            gameOver  = true;
            queueSound(18, false);

            // Overlays stay hidden while the item drops in.
            setActive(64, 2, false);
            setActive(64, 3, false);
            setActive(64, 4, false);
            setActive(64, 5, false);
            setActive(64, 6, false);
            setActive(64, 7, false);
            setActive(64, 17, false);
            setSpecial(64, 16, false);
            setSpecial(64, 8, false);

            // Starting at 1000 makes phase 2 wait that long after landing before blinking object
            // 8, and phase 5 before taking input.
            animTimer = 1000;

            // A new item swaps the effects from layers 0 and 1 to layers 2 to 4 and plays its
            // sprite at the landing point; phase 1 reverses this under the same test.
            if (menuC >= 0) {
                int item = menuC;
                Effects.disableLayer(0);
                Effects.disableLayer(1);
                Effects.enableLayer(2);
                Effects.enableLayer(3);
                Effects.enableLayer(4);
                activeSprite = loadSprite(item, 3, false);
                activeSprite.setPosition(tileData[64][17][2], tileData[64][17][3]);
                activeSprite.play();
            }

            setActive(64, 17, false);
            // The label joins string 260 with the item's name string behind a \\2 code; a price
            // result uses string 261 in its place.
            if (menuC >= 0) {
                String fmt1 = getString(260);
                String fmt2 = new StringBuffer()
                        .append("\\2")
                        .append(getString(getItemValue(menuC, 0)))
                        .toString();
                String fmt3 = new StringBuffer()
                        .append(fmt1)
                        .append(" ")
                        .toString();
                setLabel(64, 16, new StringBuffer()
                        .append(fmt3)
                        .append(fmt2)
                        .toString());
            } else {
                setField(64, 17, 5, 4);
                setField(64, 17, 6, -1);
                setField(64, 17, 7, 25);
                setLabel(64, 16, getString(306).toUpperCase());
                String fmt1 = getString(260);
                String fmt2 = " \\2"+ getString(261);
                setLabel(64, 16, fmt1 + fmt2);
                applyPendingFlags(selectedSlot, true);
            }
            if (dropCursor == null) {
                dropCursor = new Cursor2(sprites[45], 0, 0);
            }

            dropCursor.setAnimation(0, -1);
            // The cursor starts at the landing x with y 0 and falls in phase 2; its variant
            // follows activeIndex2 as 0, 2 or 3.
            short startX = tileData[64][17][2];
            dropCursor.x = startX;
            dropCursor.y = 0;

            switch (activeIndex2) {
                case 0:
                    dropCursor.variant = 0;
                    break;
                case 1:
                    dropCursor.variant = 2;
                    break;
                case 2:
                    dropCursor.variant = 3;
                    break;
            }

            // Same frame copy as runOrder5's phase 0 but into objects 9..13 of layout 64; for
            // example variant 1 reads layout-59 rows 9..13.
            for (int hi = 0; hi < 5; hi++) {
                int hb = hi + 9;
                int devType = hi + 4 + activeIndex2 * 5;
                if (getSpriteIndex(64, hb) < 0 && hb == 13) {
                    if (activeIndex2 != 2
                     && activeIndex2 != 1) {
                        setFrame(64, 13, 0);
                    } else {
                        setFrame(64, 13, 2);
                    }
                }

                setHidden(64, hb, getAltFrame(59, devType));
            }
        }
        if (io == 1) {
            applyKeyState(37, false, false, 0);
            cooldown = 0;
            initMenuItems(targetIndex);
            endLock();
            popDepth();
            clearPopups();
            if (menuC >= 0) {
                Effects.resetLayer(2);
                Effects.resetLayer(3);
                Effects.resetLayer(4);
                Effects.resetLayer(5);
                Effects.enableLayer(0);
                Effects.enableLayer(1);
                Effects.disableLayer(2);
                Effects.disableLayer(3);
                Effects.disableLayer(4);
                activeSprite = null;
            }
        }

        if (io == 3 && !gameOver) {
            updateObjects(selectedSlot, BaseCanvas.frameTime / 3);
        }

        if (io == 2) {
            // The cursor falls 10 units per frame until it passes the landing y; with a landing y
            // of 200 it lands on the 21st frame, then snaps to the exact point, plays its
            // variant's landing animation and shows the hidden overlays.
            if (gameOver) {
                dropCursor.update(BaseCanvas.frameTime / 2);
                dropCursor.y += 10; // fall speed
                short limit = tileData[64][17][3];
                if (dropCursor.y > limit) {
                    ScreenEffects.flash();
                    gameOver = false;
                    if (activeIndex2 == 1) {
                        dropCursor.setAnimation(2, 1);
                    } else if (activeIndex2 == 2) {
                            dropCursor.setAnimation(3, 1);
                        } else {
                            dropCursor.setAnimation(1, 1);
                        }
                    short landX = tileData[64][17][2];
                    short landY = tileData[64][17][3];
                    dropCursor.x = landX;
                    dropCursor.y = landY;
                    queueSound(15, false);
                    setActive(64, 2, true);
                    setActive(64, 3, true);
                    setActive(64, 4, true);
                    setActive(64, 5, true);
                    setActive(64, 6, true);
                    setActive(64, 7, true);
                    // Row 17 is shown again only for a price result.
                    setActive(64, 17, menuC < 0);
                    setSpecial(64, 16, true);
                }
            }
            if (!gameOver) {
                // After landing the timer counts down from 1000 before object 8 starts blinking on
                // bit 0x200 of the clock.
                if (animTimer > 0) {
                    animTimer -= BaseCanvas.frameTime;
                } else {
                    setSpecial(64, 8, (System.currentTimeMillis() & 0x200L) != 0L);
                }
                updatePopups();
                dropCursor.update(BaseCanvas.frameTime);

                Effects.updateAll();
                // While cooldown is 1 the screenIds[36] event is sent every frame.
                if (cooldown == 1) {
                    handleEvent(screenIds[36], 5, 0);
                }
            }
        }
        if (io == 4) {
            // While the cursor falls only it is drawn; effects and popups appear after landing,
            // and effects only for a new item.
            if (gameOver) {
                dropCursor.draw();
            } else {
                if (menuC >= 0) {
                	Effects.drawAll();
                }
                dropCursor.draw();
                drawPopups(BaseCanvas.graphics);
            }
        }
        if (io == 5) {
            // Input counts only once the timer has run out. The first event with pendingAction3 11
            // or 5 just sets cooldown to 2 and, for a new item, shows the back label and moves
            // bonusIndex; a later event with cooldown above 0 and any other action releases the
            // screen.
            if (animTimer <= 0 && (pendingAction3 == 11 || pendingAction3 == 5 || cooldown > 0)) {
                if (pendingAction3 == 11
                 || pendingAction3 == 5) {
                    if (menuC >= 0) {
                        drawBackLabel(playerRow);
                        scrollLocked = false;
                        bonusIndex = columnX(playerRow) - 160;
                    }
                    queueSound(6, false);
                    cooldown = 2;
                    pendingAction3 = -1;
                    return;
                }
                releaseKey(selectedSlot);
                setPressed(37, false);
                pendingAction3 = -1;
                BaseCanvas.clearInput();
                if (menuC >= 0)  updateCursorOffset();
            }
        }
    }

    /**
     * Menu screen: group 0 resets targetIndex, the mode and the animator and turns off effect
     * layer 5; group 1 turns it back on and, when flags[39] is set, takes confirmedIndex as
     * targetIndex; group 5 handles values 22, 23 and 2.
     */
    private static void runOrder18(int group, int value) {

        if (group == 0) {
            targetIndex = 0;
            setMode(0);
            setTextOverlay(layoutOf(selectedSlot), true);
            dispatchEvent(layoutOf(selectedSlot));
            beginLock();
            pushDepth();
            beginBusy();
            drawStatusPanel();
            animator.reset();
            Effects.disableLayer(5);
        }

        if (group == 5) {
            switch (value) {
                case 23:
                    // Values 22 and 23 pick menus 0 and 1 when languageIndex is 0, and menus 2 and
                    // 3 otherwise.
                    runMenu(languageIndex==0 ? 1 : 3);
                    break;
                case 22:
                    runMenu(languageIndex==0 ? 0 : 2);
                    break;
                case 2:
                    queueSound(7, false);
                    releaseKey(selectedSlot);
                    // Closing in gameMode 1 also sets key state 47 unless flag 7 of group 4 is
                    // set, and flags[40] turns on hasSound.
                    if (gameMode == 1 && !isFlagSet(4,7)) {
                        applyKeyState(47, true, false, 0);
                    }
                    if (flags[40]) {
                        hasSound = true;
                    }
                    break;
            }
        }

        if (group == 1) {
            releaseKey(selectedSlot);
            endLock();
            popDepth();
            endBusy();
            Effects.enableLayer(5);
            if (flags[39]) {
                targetIndex = confirmedIndex;
            }
        }
    }

}
