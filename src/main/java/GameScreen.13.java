/**
 * Two screen handlers share one step protocol over the canvas's static state: step 0 opens the
 * screen, step 2 runs each frame, step 5 reacts to an input code in param, and step 1 closes it.
 * drawUpgradeScreen uses currentLevel to pick one of five short tables. It takes row currentRow of
 * that table, copies tile ids into a block of slots, shows the amount from column 4, and credits
 * resource 2 with that same amount. drawMissionScreen fills three entries from getTypeId and
 * getCategoryId, and shows a countdown from values[75] of currentTree() while that value is
 * positive. Selecting an entry is gated by checkResource. Opening calls beginLock, pushDepth and
 * beginBusy, and only step 1 undoes them, so every step 0 must be paired with a later step 1.
 */
public final class GameScreen extends GameCanvas {
    static final int screenWidth = Config.screenWidth;
    private static boolean muted = false;
    private static String statusText;
    private static boolean ready = false;
    private int frameCounter = 0;
    private static boolean dialogOpen = false;
    private static boolean vibrateOn = true;
    private static String pendingText = null;
    private static int selectedSlot = -1;
    static boolean[] flags = null;
    private static String[] commandArgs;
    public static int[] counters = new int[4];
    private static int pendingAction2 = -1;
    private static int scrollOffset2 = 0;
    private static int[] activeSlots2 = new int[3];
    private static int activeCount;
    private static int animFrame = 0;
    private static int focusIndex2 = -1;
    private static int[][][] borderTiles;
    private static int[][][][] cellLayers;
    private static Cursor2 cursor;
    private static boolean inputLocked = false;
    private static int cursorRow = -1;
    private static int cursorCol = -1;
    private static int[][] slotTable = new int[24][4];
    /**
     * Chooses the table in drawUpgradeScreen: 0 to 3 pick groupRefs0 to groupRefs3 and 4 picks
     * animTargets. At its initial -1, or any value above 4, the switch fills nothing.
     */
    private static int currentLevel = -1;
    /**
     * Row index into whichever table currentLevel picks. It must be set to a valid row before step
     * 0, or the array access throws.
     */
    private static int currentRow = -1;
    private static int activeIndex2 = -1;
    private static long timeLimit2 = 10000L;
    private static int[] costs = new int[5];
    /**
     * In every upgrade table a row has column 0 as a string id for getString, column 4 as an
     * amount, and columns 5 onward as ids passed to getTile.
     */
    private static short[][] groupRefs3;
    private static short[][] groupRefs2;
    private static short[][] groupRefs0;
    private static short[][] groupRefs1;
    private static short[][] animTargets;
    private static String[][] labelTable;
    private static String currentText;
    /**
     * Input code that drawUpgradeScreen step 5 also accepts as a close request (values 11 and 5).
     * Both handlers set it back to -1 after acting on an input.
     */
    static int pendingAction3;
    /**
     * Which mission entry is current; step 2 locks the matching entry from it, and confirmedIndex
     * copies it.
     */
    private static int targetIndex;
    private static int confirmedIndex;
    /**
     * Milliseconds since the upgrade screen opened, built from frameDelta. It stops growing once
     * it reaches 1000.
     */
    private static int animTimer;

/**
 * Upgrade screen handler driven by step. Step 0 shows a block of slots for the current row and
 * credits its amount. Step 2 blinks item 5 after a one-second delay. Step 5 closes the screen on
 * input code 20. Step 1 releases the lock, depth and busy state taken at step 0.
 */
private static void drawUpgradeScreen(int step, int param){
		if(step == 0) { //开始打开该界面
			// The key for selectedSlot is made visible and marked dirty before the lock is taken,
			// so it is redrawn while the screen is up.
			setKeyVisible (indexOfKeyCode(selectedSlot) , true);
			markKeyDirty( indexOfKeyCode(selectedSlot ));
			beginLock();
			pushDepth();
			beginBusy();
			// Sound -1 is queued on every open, before the table-specific setup runs.
			queueSound(-1, false);
			switch (currentLevel) {
				case 0: {
					// Level 0 uses the six-slot layout: items 9 to 13 are hidden and items 14 to
					// 19 are shown, one for each of table columns 5 to 10.
					setActive(55, 9, false);
					setActive(55, 10, false);
					setActive(55, 11, false);
					setActive(55, 12, false);
					setActive(55, 13, false);
					setActive(55, 14, true);
					setActive(55, 15, true);
					setActive(55, 16, true);
					setActive(55, 17, true);
					setActive(55, 18, true);
					setActive(55, 19, true);
					// Each slot takes three getTile results for the id in one table column, with
					// selectors 8, 9 and 10, and stores them into fields 5, 6 and 8 of that slot.
					// For example, column 5 feeds slot 14 and column 10 feeds slot 19.
					short Image0 = getTile(currentLevel, groupRefs0[currentRow][5], 8);
					short Image1 = getTile(currentLevel, groupRefs0[currentRow][5], 9);
					short Image2 = getTile(currentLevel, groupRefs0[currentRow][5], 10);
					setField(55, 14, 5, Image0);
					setField(55, 14, 6, Image1);
					setField(55, 14, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs0[currentRow][6], 8);
					Image1 = getTile(currentLevel, groupRefs0[currentRow][6], 9);
					Image2 = getTile(currentLevel, groupRefs0[currentRow][6], 10);
					setField(55, 15, 5, Image0);
					setField(55, 15, 6, Image1);
					setField(55, 15, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs0[currentRow][7], 8);
					Image1 = getTile(currentLevel, groupRefs0[currentRow][7], 9);
					Image2 = getTile(currentLevel, groupRefs0[currentRow][7], 10);
					setField(55, 16, 5, Image0);
					setField(55, 16, 6, Image1);
					setField(55, 16, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs0[currentRow][8], 8);
					Image1 = getTile(currentLevel, groupRefs0[currentRow][8], 9);
					Image2 = getTile(currentLevel, groupRefs0[currentRow][8], 10);
					setField(55, 17, 5, Image0);
					setField(55, 17, 6, Image1);
					setField(55, 17, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs0[currentRow][9], 8);
					Image1 = getTile(currentLevel, groupRefs0[currentRow][9], 9);
					Image2 = getTile(currentLevel, groupRefs0[currentRow][9], 10);
					setField(55, 18, 5, Image0);
					setField(55, 18, 6, Image1);
					setField(55, 18, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs0[currentRow][10], 8);
					Image1 = getTile(currentLevel, groupRefs0[currentRow][10], 9);
					Image2 = getTile(currentLevel, groupRefs0[currentRow][10], 10);
					setField(55, 19, 5, Image0);
					setField(55, 19, 6, Image1);
					setField(55, 19, 8, Image2);
					// Level 0 leaves label 4 as a single space, while levels 1 to 4 build it from
					// string 84 followed by the row's column-0 string.
					setLabel (55,4," ");
					// Label 7 shows the signed credit: a column-4 value of 30 becomes "+30". That
					// same value is passed to changeResource just below.
					setLabel (55,7,"+" + groupRefs0[currentRow][4]);
					////////////////////////提供剩余的资源////////////////////////
					changeResource(2, groupRefs0[currentRow][4], true);
				}
				break;
				case 1: {
					// Level 1 uses only four slots, 14 to 17, fed from columns 5 to 8. Slots 18
					// and 19 are hidden so that values left over from level 0 do not show.
					setActive(55, 9, false);
					setActive(55, 10, false);
					setActive(55, 11, false);
					setActive(55, 12, false);
					setActive(55, 13, false);
					setActive(55, 14, true);
					setActive(55, 15, true);
					setActive(55, 16, true);
					setActive(55, 17, true);
					setActive(55, 18, false);
					setActive(55, 19, false);
					short Image0;
					short Image1;
					short Image2;
					Image0 = getTile(currentLevel, groupRefs1[currentRow][5], 8);
					Image1 = getTile(currentLevel, groupRefs1[currentRow][5], 9);
					Image2 = getTile(currentLevel, groupRefs1[currentRow][5], 10);
					setField(55, 14, 5, Image0);
					setField(55, 14, 6, Image1);
					setField(55, 14, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs1[currentRow][6], 8);
					Image1 = getTile(currentLevel, groupRefs1[currentRow][6], 9);
					Image2 = getTile(currentLevel, groupRefs1[currentRow][6], 10);
					setField(55, 15, 5, Image0);
					setField(55, 15, 6, Image1);
					setField(55, 15, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs1[currentRow][7], 8);
					Image1 = getTile(currentLevel, groupRefs1[currentRow][7], 9);
					Image2 = getTile(currentLevel, groupRefs1[currentRow][7], 10);
					setField(55, 16, 5, Image0);
					setField(55, 16, 6, Image1);
					setField(55, 16, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs1[currentRow][8], 8);
					Image1 = getTile(currentLevel, groupRefs1[currentRow][8], 9);
					Image2 = getTile(currentLevel, groupRefs1[currentRow][8], 10);
					setField(55, 17, 5, Image0);
					setField(55, 17, 6, Image1);
					setField(55, 17, 8, Image2);
					setLabel (55,4, getString(84) + getString(groupRefs1[currentRow][0]));
					setLabel (55,7,"+" + groupRefs1[currentRow][4]);
					////////////////////////提供剩余的资源////////////////////////
					changeResource(2, groupRefs1[currentRow][4], true);
				}
				break;
				case 2: {
					// Levels 2, 3 and 4 use the other block of five slots, 9 to 13, fed from
					// columns 5 to 9. Slots 14 to 19 are hidden.
					setActive(55, 9, true);
					setActive(55, 10, true);
					setActive(55, 11, true);
					setActive(55, 12, true);
					setActive(55, 13, true);
					setActive(55, 14, false);
					setActive(55, 15, false);
					setActive(55, 16, false);
					setActive(55, 17, false);
					setActive(55, 18, false);
					setActive(55, 19, false);
					short Image0;
					short Image1;
					short Image2;
					// Same copy pattern as level 0, but from groupRefs2 and into slots 9 to 13.
					Image0 = getTile(currentLevel, groupRefs2[currentRow][5], 8);
					Image1 = getTile(currentLevel, groupRefs2[currentRow][5], 9);
					Image2 = getTile(currentLevel, groupRefs2[currentRow][5], 10);
					setField(55, 9, 5, Image0);
					setField(55, 9, 6, Image1);
					setField(55, 9, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs2[currentRow][6], 8);
					Image1 = getTile(currentLevel, groupRefs2[currentRow][6], 9);
					Image2 = getTile(currentLevel, groupRefs2[currentRow][6], 10);
					setField(55, 10, 5, Image0);
					setField(55, 10, 6, Image1);
					setField(55, 10, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs2[currentRow][7], 8);
					Image1 = getTile(currentLevel, groupRefs2[currentRow][7], 9);
					Image2 = getTile(currentLevel, groupRefs2[currentRow][7], 10);
					setField(55, 11, 5, Image0);
					setField(55, 11, 6, Image1);
					setField(55, 11, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs2[currentRow][8], 8);
					Image1 = getTile(currentLevel, groupRefs2[currentRow][8], 9);
					Image2 = getTile(currentLevel, groupRefs2[currentRow][8], 10);
					setField(55, 12, 5, Image0);
					setField(55, 12, 6, Image1);
					setField(55, 12, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs2[currentRow][9], 8);
					Image1 = getTile(currentLevel, groupRefs2[currentRow][9], 9);
					Image2 = getTile(currentLevel, groupRefs2[currentRow][9], 10);
					setField(55, 13, 5, Image0);
					setField(55, 13, 6, Image1);
					setField(55, 13, 8, Image2);
					setLabel (55,4, getString(84) + getString(groupRefs2[currentRow][0]));
					setLabel (55,7,"+" + groupRefs2[currentRow][4]);
					////////////////////////提供剩余的资源////////////////////////
					changeResource(2, groupRefs2[currentRow][4], true);
				}
				break;
				case 3: {
					setActive(55, 9, true);
					setActive(55, 10, true);
					setActive(55, 11, true);
					setActive(55, 12, true);
					setActive(55, 13, true);
					setActive(55, 14, false);
					setActive(55, 15, false);
					setActive(55, 16, false);
					setActive(55, 17, false);
					setActive(55, 18, false);
					setActive(55, 19, false);
					short Image0;
					short Image1;
					short Image2;
					// Same five-slot fill as level 2, with groupRefs3 as the source.
					Image0 = getTile(currentLevel, groupRefs3[currentRow][5], 8);
					Image1 = getTile(currentLevel, groupRefs3[currentRow][5], 9);
					Image2 = getTile(currentLevel, groupRefs3[currentRow][5], 10);
					setField(55, 9, 5, Image0);
					setField(55, 9, 6, Image1);
					setField(55, 9, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs3[currentRow][6], 8);
					Image1 = getTile(currentLevel, groupRefs3[currentRow][6], 9);
					Image2 = getTile(currentLevel, groupRefs3[currentRow][6], 10);
					setField(55, 10, 5, Image0);
					setField(55, 10, 6, Image1);
					setField(55, 10, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs3[currentRow][7], 8);
					Image1 = getTile(currentLevel, groupRefs3[currentRow][7], 9);
					Image2 = getTile(currentLevel, groupRefs3[currentRow][7], 10);
					setField(55, 11, 5, Image0);
					setField(55, 11, 6, Image1);
					setField(55, 11, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs3[currentRow][8], 8);
					Image1 = getTile(currentLevel, groupRefs3[currentRow][8], 9);
					Image2 = getTile(currentLevel, groupRefs3[currentRow][8], 10);
					setField(55, 12, 5, Image0);
					setField(55, 12, 6, Image1);
					setField(55, 12, 8, Image2);
					Image0 = getTile(currentLevel, groupRefs3[currentRow][9], 8);
					Image1 = getTile(currentLevel, groupRefs3[currentRow][9], 9);
					Image2 = getTile(currentLevel, groupRefs3[currentRow][9], 10);
					setField(55, 13, 5, Image0);
					setField(55, 13, 6, Image1);
					setField(55, 13, 8, Image2);
					setLabel (55,4, getString(84) + getString(groupRefs3[currentRow][0]));
					setLabel (55,7,"+" + groupRefs3[currentRow][4]);
					////////////////////////提供剩余的资源////////////////////////
					changeResource(2, groupRefs3[currentRow][4], true);
				}
				break;
				case 4: {
					setActive(55, 9, true);
					setActive(55, 10, true);
					setActive(55, 11, true);
					setActive(55, 12, true);
					setActive(55, 13, true);
					setActive(55, 14, false);
					setActive(55, 15, false);
					setActive(55, 16, false);
					setActive(55, 17, false);
					setActive(55, 18, false);
					setActive(55, 19, false);
					short Image0;
					short Image1;
					short Image2;
					// Level 4 fills the five-slot block from animTargets, which has the same
					// column layout as the groupRefs tables.
					Image0 = getTile(currentLevel, animTargets[currentRow][5], 8);
					Image1 = getTile(currentLevel, animTargets[currentRow][5], 9);
					Image2 = getTile(currentLevel, animTargets[currentRow][5], 10);
					setField(55, 9, 5, Image0);
					setField(55, 9, 6, Image1);
					setField(55, 9, 8, Image2);
					Image0 = getTile(currentLevel, animTargets[currentRow][6], 8);
					Image1 = getTile(currentLevel, animTargets[currentRow][6], 9);
					Image2 = getTile(currentLevel, animTargets[currentRow][6], 10);
					setField(55, 10, 5, Image0);
					setField(55, 10, 6, Image1);
					setField(55, 10, 8, Image2);
					Image0 = getTile(currentLevel, animTargets[currentRow][7], 8);
					Image1 = getTile(currentLevel, animTargets[currentRow][7], 9);
					Image2 = getTile(currentLevel, animTargets[currentRow][7], 10);
					setField(55, 11, 5, Image0);
					setField(55, 11, 6, Image1);
					setField(55, 11, 8, Image2);
					Image0 = getTile(currentLevel, animTargets[currentRow][8], 8);
					Image1 = getTile(currentLevel, animTargets[currentRow][8], 9);
					Image2 = getTile(currentLevel, animTargets[currentRow][8], 10);
					setField(55, 12, 5, Image0);
					setField(55, 12, 6, Image1);
					setField(55, 12, 8, Image2);
					Image0 = getTile(currentLevel, animTargets[currentRow][9], 8);
					Image1 = getTile(currentLevel, animTargets[currentRow][9], 9);
					Image2 = getTile(currentLevel, animTargets[currentRow][9], 10);
					setField(55, 13, 5, Image0);
					setField(55, 13, 6, Image1);
					setField(55, 13, 8, Image2);
					setLabel (55,4, getString(84) + getString(animTargets[currentRow][0]));
					setLabel (55,7,"+" + animTargets[currentRow][4]);
					////////////////////////提供剩余的资源////////////////////////
					changeResource(2, animTargets[currentRow][4], true);
				}
				break;
			}
			// Resetting here restarts the one-second delay before the blink every time the screen
			// opens.
			animTimer = 0;
		}
		if(step == 2) { // blink item 5 once the screen has been open for a second
			// Time is summed from frame deltas rather than read from a clock. For example, with 50
			// ms frames the blink starts on about the 21st frame.
			if(animTimer >= 1000){
				// Bit 0x200 of the millisecond clock flips every 512 ms, so item 5 toggles on and
				// off with a period of about 1024 ms. All frames within the same 512 ms window
				// agree.
				setSpecial(55, 5, (System.currentTimeMillis() & 0x200L) != 0L);
			}else{
				animTimer += GameCanvas.frameDelta;
			}
		}
		if(step == 5)	{
			// Three inputs close the screen: param 20, or a pending code of 11 or 5. The pending
			// code is cleared and input is reset so that the same press is not handled again.
			if(param == 20 || pendingAction3 == 11 || pendingAction3 == 5) {
				queueSound(6, false);
				releaseKey(selectedSlot);
				pendingAction3 = -1;
				GameCanvas.resetInput();
			}
		}
		if(step == 1) {
			// Key state 19 is applied before the lock, depth and busy state are released, in the
			// reverse order of step 0.
			applyKeyState(19, false, false, 0);
			endLock();
			popDepth();
			endBusy();
		}
	}

/**
 * Mission screen handler with the same step protocol. Step 0 builds three entries (18, 21, 24,
 * each paired with an icon at 19, 22 or 25). Step 2 refreshes locks and the countdown. Step 5
 * handles selections and the 28 to 30 prompts. Step 1 closes and applies key state 47.
 */
private static void drawMissionScreen(int step, int param)	{
		if(step == 0)	{
			// When checkCondition(59, 19) holds, all three icons start hidden. Only entry 18
			// starts enabled, while 21 and 24 start disabled.
			if(checkCondition(59, 19)) {
				setActive(59, 19, false);
				setActive(59, 22, false);
				setActive(59, 25, false);
			}
			setEnabled(59, 18, true);
			setEnabled(59, 21, false);
			setEnabled(59, 24, false);
			setKeyVisible (indexOfKeyCode(selectedSlot) , true);
			markKeyDirty( indexOfKeyCode(selectedSlot ));
			beginLock();
			pushDepth();
			beginBusy();
			// Each icon shows frame 0 when its entry's type id is 0, and frame 2 for any other
			// type id.
			setFrame(59, 19, getTypeId(0) == 0 ? 0 : 2);
			setFrame(59, 22, getTypeId(1) == 0 ? 0 : 2);
			setFrame(59, 25, getTypeId(2) == 0 ? 0 : 2);
			// A category id of 0 hides entry 18's icon and shows string 281 instead of a number.
			// Entries 21 and 24 have no such case and always show their padded ids.
			if(getCategoryId(0) != 0) {
				setText(59, 18, formatPadded(getCategoryId(0)));
			} else {
				setActive(59, 19, false);
				setText(59, 18, getString(281));
			}
			setText(59, 21, formatPadded(getCategoryId(1)));
			setText(59, 24, formatPadded(getCategoryId(2)));
			// Item 36 is hidden and 35 shown on every open.
			setActive(59, 36, false);
			setActive(59, 35, true);
			initMenuItems(0);
			initMenuItems(1);
			initMenuItems(2);
			initMenuItems(0);
			releaseSprites();
		}
		if(step == 2)	{
			// The lock follows targetIndex each frame. When flags[5] or flags[1] is set, it is
			// overridden below so that all three entries stay unlocked.
			setLocked(59, 18, targetIndex == 0);
			setLocked(59, 21, targetIndex == 1);
			setLocked(59, 24, targetIndex == 2);
			if(flags[5] || flags[1]) {
				setLocked(59, 18, false);
				setLocked(59, 21, false);
				setLocked(59, 24, false);
			}
			// values[75] holds a remaining time in milliseconds. While it is positive, it replaces
			// entry 18's text and hides its icon.
			PlayerState state = currentTree();
			if(state.values[75] > 0) {
				// remaining time in milliseconds, shown as h:mm:ss
				int hour, min, sec;
				// Hours, minutes and seconds are each taken from the remainder of the previous
				// unit. For example, 3723000 ms gives hour 1, min 2, sec 3.
				hour = state.values[75];
				hour /= 3600000; //total hour
				min = state.values[75] - hour * 3600000;
				min /= 60000; //total min
				sec = state.values[75] - hour * 3600000 - min * 60000;
				sec /= 1000; //total sec
				String shour = "" + hour;
				String smin = "" + min;
				String ssec = "" + sec;
				// Minutes and seconds are zero-padded to two digits. Hours are never padded, so
				// 3723000 ms shows as "1:02:03".
				if(min >= 10) {
					smin = "" + min;
				} else {
					smin = "0" + min;
				}
				if(sec >= 10) {
					ssec = "" + sec;
				} else {
					ssec = "0" + sec;
				}
				String timestr = "";
				// Leading units are dropped: 62000 ms shows "1:02" and 5000 ms shows "05". The
				// seconds part is always appended.
				if(hour > 0) {
					timestr += shour + ":";
				}
				if(hour > 0 || min > 0) {
					timestr += smin + ":";
				}
				if(sec >= 0) {
					timestr += ssec;
				}
				setText(59, 18, timestr);
				setActive(59, 19, false);
			} else {
				// Once the timer reaches zero or below, entry 18 goes back to its step-0 look:
				// string 281 with no icon for category 0, otherwise the category id as plain
				// decimal text.
				if(getCategoryId(0) == 0) {
					setActive(59, 19, false);
					setText(59, 18, getString(281));
				} else {
					setActive(59, 19, true);
					setText(59, 18, getCategoryId(0) + "");
				}
			}
		}
		if(step == 5)	{
			// Only the listed param codes do anything. Any other code leaves the screen and
			// pendingAction3 unchanged.
			switch (param) {
				case 2: {
					// Param 2 plays sound 7, rebuilds the menu items for the current targetIndex,
					// releases the slot key and frees sprites.
					queueSound(7, false);
					initMenuItems(targetIndex);
					releaseKey(selectedSlot);
					releaseSprites();
				}
				break;
				case 18: {
					// Entry 18 is refused with sound 19 while the countdown is running. It then
					// needs checkResource to pass for its type and category, and must not be
					// hidden.
					if(currentTree().values[75] > 0) {
						queueSound(19, false);
						break;
					}
					if(!checkResource(getTypeId(0), getCategoryId(0), true)) {
						break;
					} else if(isHidden(59, 18)) {
						break;
					}
					releaseKey(selectedSlot);
					// activeIndex2 records which of the three entries was taken (0, 1 or 2) before
					// key state 37 is applied.
					activeIndex2 = 0;
					applyKeyState(37, true, false, 0);
					GameCanvas.resetInput();
					pendingAction3 = -1;
					queueSound(13, false);
				}
				break;
				case 21: {
					// Entries 21 and 24 skip the countdown and hidden checks that entry 18 uses.
					// They also store targetIndex into confirmedIndex and play sound 20 instead of
					// 13.
					if(!checkResource(getTypeId(1), getCategoryId(1), true))
						break;
					releaseKey(selectedSlot);
					activeIndex2 = 1;
					applyKeyState(37, true, false, 0);
					queueSound(20, false);
					confirmedIndex = targetIndex;
					GameCanvas.resetInput();
					pendingAction3 = -1;
				}
				break;
				case 24: {
					if(!checkResource(getTypeId(2), getCategoryId(2), true))
						break;
					releaseKey(selectedSlot);
					activeIndex2 = 2;
					applyKeyState(37, true, false, 0);
					queueSound(20, false);
					confirmedIndex = targetIndex;
					GameCanvas.resetInput();
					pendingAction3 = -1;
				}
				break;
				case 28: {
					// Params 28, 29 and 30 all disable items 35, 36 and 2 and clear the special
					// state of 31. They differ only in the string queued: 499, 500 or 501.
					setEnabled(59, 35, false);
					setEnabled(59, 36, false);
					setEnabled(59, 2, false);
					setSpecial(59, 31, false);
					enqueueTyped(0, getString(499), -1);
					GameCanvas.resetInput();
					pendingAction3 = -1;
				}
				break;
				case 29: {
					setEnabled(59, 35, false);
					setEnabled(59, 36, false);
					setEnabled(59, 2, false);
					setSpecial(59, 31, false);
					enqueueTyped(0, getString(500), -1);
					GameCanvas.resetInput();
					pendingAction3 = -1;
				}
				break;
				case 30: {
					setEnabled(59, 35, false);
					setEnabled(59, 36, false);
					setEnabled(59, 2, false);
					setSpecial(59, 31, false);
					enqueueTyped(0, getString(501), -1);
					GameCanvas.resetInput();
					pendingAction3 = -1;
				}
				break;
			}
		}
		if(step == 1) {
			// Closing releases the lock, depth and busy state taken at step 0, then applies key
			// state 47.
			endLock();
			popDepth();
			endBusy();
			applyKeyState(47, true, false, 0);
		}
	}


}
