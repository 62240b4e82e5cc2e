/*
 * The game's single canvas keeps its state in static fields: per-type level tables, item counts,
 * camera and cursor positions, shake state and cached sprite hit points. Its methods turn that
 * state into updates of numbered screen cells through SoundRegistry, pick cursor slots on the
 * current stage, and count or change collectibles through PetRegistry. The constructor must run
 * first: it stores the MIDlet and Display, builds the key-code tables, starts the clock and resets
 * state before SoundRegistry.initLevels receives the sprite array. Item hit points have to be
 * filled by loadItemPositions before getItemPosition reads them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {

	static final int screenWidth;
	static final int screenHeight;
	static boolean loaded;
	static boolean hasIcons;
	static int[][] tileGrid;
	static String titleText;
	static String footerText;
	static String footerText2;
	static boolean frameRequested;
	/**
	 * Per-instance frame counter, set back to zero by the constructor.
	 */
	private int frameTick;
	private static boolean isInitialized;
	public static boolean debugMode;
	public static int currentState;
	private static int defaultIndex;
	public static int difficulty;
	private static int loadStep;
	private static EffectPool baseFont;
	public static EffectPool activeFont;
	static int currentLevel2;
	static int coinCount;
	static final int[] keyCodes;
	static final int itemCount;
	static boolean[] unlockedFlags;
	static boolean[] isCompletedFlags;
	static int[][] keyTimers;
	static int[] angleTable;
	public static ListView currentMenu;
	public static boolean inputLock;
	static int focusedNpc;
	static int focusedItem;
	public static boolean inPlaceMode;
	static EffectPool[] sprites;
	/**
	 * levelTiles and the layers below are the eleven per-type tables that getLayerData picks by
	 * type numbers 0 to 10; types 6 to 10 are also the ones countCollectibles scans.
	 */
	static short[][] levelTiles;
	static short[][] enemyLayer;
	static short[][] itemLayer;
	static short[][] bgLayer;
	static short[][] spikeLayer;
	static short[][] doorLayer;
	static short[][] wallLayer;
	static short[][] ladderLayer;
	static short[][] platformLayer;
	static short[][] waterLayer;
	static short[][] coinLayer;
	/**
	 * Cleared by resetLevelState; while false, drawMenuButtons never re-enables cells 19 and 20 of
	 * screen 56.
	 */
	private static boolean autoSave;
	/**
	 * Camera offsets subtracted from slot positions in placeCursor to get screen coordinates;
	 * bindSpriteNodes also starts actor animations at cameraX.
	 */
	static int cameraX;
	static int cameraY;
	static boolean blockedInput;
	static short[][][] mapData;
	/**
	 * Indexed by values[2] of the first child of type-5 tree nodes in bindSpriteNodes.
	 */
	public static Entity[] actors;
	/**
	 * Added to an actor's params[1] to choose its entry in sprites.
	 */
	static int spriteBase;
	static int currentStage;
	static int pageIndex;
	static boolean isAnimating;
	static boolean isTransitioning;
	static int menuStep;
	static int menuSelection;
	/**
	 * Row i is a category and column j an entry; incrementCount and tryUseItem change it, and the
	 * row length bounds findUnusedIndex.
	 */
	public static short[][] itemCounts;
	/**
	 * Goes up on every successful change to itemCounts, together with PetRegistry.bumpCounterD.
	 */
	static int actionCount;
	public static int cursorScreenX;
	public static int cursorScreenY;
	/**
	 * Cell ids on screen 78 that moveSelection steps through; cursorStep is the index of the
	 * selected one.
	 */
	static int[] currentPath;
	static int pressedKey;
	static int cursorStep;
	static int animStep;
	static int cursorX;
	static int cursorY;
	static int cursorMode;
	static int cursorSlot;
	/**
	 * setScreenMode sets this to 70 for direction 1 and to -70 for any other positive direction.
	 */
	public static int shakeOffset;
	public static int shakeDirection;
	public static int shakeMode;
	private static String operatorName;
	/**
	 * Per item id, x values (A) and y values (B) of sprite points; entries 0, 4, 8 and 12 start
	 * four-point groups and entries 16, 18 and 20 start two-point groups, as loadItemPositions
	 * fills them and getItemPosition reads them.
	 */
	private static int[][] hitMaskA;
	private static int[][] hitMaskB;
	public static Graphics graphics = null;
	static int lastPressedKey;
	private static Display display;
	private static boolean inPaint;
	static MIDlet midlet;
	private long frameTime;
	private static long baseTime;
	/**
	 * Both tables map device key codes to game key indices; this one holds the keypad digits,
	 * star, pound and soft keys, soundCache the codes -1 to -5.
	 */
	private static Hashtable imageCache;
	private static Hashtable soundCache;

	/**
	 * Checks one root child for an empty count and returns its index, or 0 when it is taken.
	 */
	static int findEmptySlot() {
		TreeNode root = PetRegistry.getRootNode();
		// Pages 0 and 1 both give start 0; page n above 1 gives n - 1, so page 3 checks child 2.
		int start = pageIndex == 0 ? pageIndex - 1 + 1 : pageIndex - 1;
		// start is both the first and the last value, so the body runs exactly once.
		for (int i = start; i <= start; i++) {
			if (root.children[i].values[1] == 0) return i;
		}
		return 0;
	}

	/**
	 * Leaves the level menu in its starting state: both arrow cells off, and autoSave cleared so
	 * drawMenuButtons keeps them off.
	 */
	static void resetLevelState() {
		SoundRegistry.setCellEnabled(56, 20, false);
		SoundRegistry.setCellEnabled(56, 19, false);
		autoSave = false;
		SoundPlayer.refreshSound();
		playSound(3, false);
		ScreenManager.clearSpecials();
		// The animation flag is set and the transition flag cleared before menuStep restarts at 1.
		isAnimating = true;
		isTransitioning = false;
		menuStep = 1;
	}

	/**
	 * Syncs screen 56 with menuSelection, expected in 0 to 11: cell 20 is off at the first entry,
	 * cell 19 at the last, and either comes back only while autoSave is set.
	 */
	private static void drawMenuButtons() {
		if (menuSelection == 0) {
			SoundRegistry.setCellEnabled(56, 20, false);
		} else if (autoSave) {
			SoundRegistry.setCellEnabled(56, 20, true);
		}
		if (menuSelection == 11) {
			SoundRegistry.setCellEnabled(56, 19, false);
		} else if (autoSave) {
			SoundRegistry.setCellEnabled(56, 19, true);
		}
		// The flagged state of the selection picks value 70 or 62 for slot 6 of cell 4.
		if (PetRegistry.isFlagSet(menuSelection)) {
			SoundRegistry.setCellValue(56, 4, 6, 70);
		} else {
			SoundRegistry.setCellValue(56, 4, 6, 62);
		}
		// Selections 0 to 11 are written to slot 19 as the same number; any other value leaves the
		// slot unchanged.
		switch (menuSelection) {
		case 0:
			SoundRegistry.setCellValue(56, 4, 19, 0);
			break;
		case 1:
			SoundRegistry.setCellValue(56, 4, 19, 1);
			break;
		case 2:
			SoundRegistry.setCellValue(56, 4, 19, 2);
			break;
		case 3:
			SoundRegistry.setCellValue(56, 4, 19, 3);
			break;
		case 4:
			SoundRegistry.setCellValue(56, 4, 19, 4);
			break;
		case 5:
			SoundRegistry.setCellValue(56, 4, 19, 5);
			break;
		case 6:
			SoundRegistry.setCellValue(56, 4, 19, 6);
			break;
		case 7:
			SoundRegistry.setCellValue(56, 4, 19, 7);
			break;
		case 8:
			SoundRegistry.setCellValue(56, 4, 19, 8);
			break;
		case 9:
			SoundRegistry.setCellValue(56, 4, 19, 9);
			break;
		case 10:
			SoundRegistry.setCellValue(56, 4, 19, 10);
			break;
		case 11:
			SoundRegistry.setCellValue(56, 4, 19, 11);
			break;
		}
		// The two string blocks are twelve entries apart, one per selection; selection 3 shows
		// strings 464 and 476.
		SoundRegistry.setCellText(56, 21, getString(461 + menuSelection));
		SoundRegistry.setCellText(56, 22, getString(473 + menuSelection));
	}

	/**
	 * Counts entries in one row of layer 6 to 10, skipping the first five columns, that
	 * PetRegistry reports as maxed or positive; layer 6 maps to category 0 and each later layer to
	 * the next category, so layer 8 checks category 2. Other layers give 0.
	 */
	static int countCollectibles(int layer, int index) {
		int count = 0;
		switch (layer) {
		case 6:
			for (int j = 5; j < wallLayer[index].length; j++) {
				if (PetRegistry.isMaxed(0, wallLayer[index][j]) || PetRegistry.hasPositive(0, wallLayer[index][j])) {
					count++;
				}
			}
			break;
		case 7:
			for (int j = 5; j < ladderLayer[index].length; j++) {
				if (PetRegistry.isMaxed(1, ladderLayer[index][j]) || PetRegistry.hasPositive(1, ladderLayer[index][j])) {
					count++;
				}
			}
			break;
		case 8:
			for (int j = 5; j < doorLayer[index].length; j++) {
				if (PetRegistry.isMaxed(2, doorLayer[index][j]) || PetRegistry.hasPositive(2, doorLayer[index][j])) {
					count++;
				}
			}
			break;
		case 9:
			for (int j = 5; j < spikeLayer[index].length; j++) {
				if (PetRegistry.isMaxed(3, spikeLayer[index][j]) || PetRegistry.hasPositive(3, spikeLayer[index][j])) {
					count++;
				}
			}
			break;
		case 10:
			for (int j = 5; j < coinLayer[index].length; j++) {
				if (PetRegistry.isMaxed(4, coinLayer[index][j]) || PetRegistry.hasPositive(4, coinLayer[index][j])) {
					count++;
				}
			}
			break;
		}
		return count;
	}

	/**
	 * Adds one entry to itemCounts[i][j] without an upper bound, bumps both action counters and
	 * then reveals the matching tiles.
	 */
	static void incrementCount(int i, int j) {
		actionCount++;
		PetRegistry.bumpCounterD();
		itemCounts[i][j]++;
		PetRegistry.revealTiles(i, j);
	}

	/**
	 * Spends one entry only when at least one is held; on false nothing is changed, including the
	 * action counters.
	 */
	static boolean tryUseItem(int idx, int type) {
		if (itemCounts[idx][type] >= 1) {
			actionCount++;
			PetRegistry.bumpCounterD();
			itemCounts[idx][type]--;
			return true;
		}
		return false;
	}

	/**
	 * Type numbers outside 0 to 10 return null, so callers must check before indexing.
	 */
	static short[][] getLayerData(int type) {
		switch (type) {
		case 0:
			return itemLayer;
		case 1:
			return levelTiles;
		case 2:
			return bgLayer;
		case 3:
			return enemyLayer;
		case 4:
			return waterLayer;
		case 5:
			return platformLayer;
		case 6:
			return wallLayer;
		case 7:
			return ladderLayer;
		case 8:
			return doorLayer;
		case 9:
			return spikeLayer;
		case 10:
			return coinLayer;
		}
		return null;
	}

	/**
	 * Type 1 gives 2, types 0 and 2 to 4 give 1 and any other type gives 0.
	 */
	static int getTypeSize(int type) {
		switch (type) {
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 1;
		case 3:
			return 1;
		case 4:
			return 1;
		}
		return 0;
	}

	// steps value by one inside [lo, hi]; past an end it wraps around when wrap is set, else it stops there
	static int wrapIndex(int value, int lo, int hi, boolean fwd, boolean wrap) {
		// With lo 0 and hi 11, stepping forward from 11 gives 0 when wrap is set and 11 otherwise.
		if (fwd) {
			value++;
			if (value > hi) {
				if (wrap) {
					return lo;
				}
				return hi;
			}
			return value;
		}
		value--;
		if (value < lo) {
			if (wrap) {
				return hi;
			}
			return lo;
		}
		return value;
	}

	/**
	 * Key index 5 comes from the -5 and '5' codes and index 6 from '0' in the constructor's
	 * tables; other codes are ignored.
	 */
	static void handleSoftKey(int code) {
		switch (code) {
		case 5:
			SoundRegistry.selectAt(30, 27);
			break;
		case 6:
			SoundRegistry.selectAt(30, 28);
			break;
		}
	}

	/**
	 * Moves the highlight along currentPath; the old cell is deselected before the step and the
	 * new one selected after it, so one cell on screen 78 stays selected.
	 */
	static void moveSelection() {
		switch (pressedKey) {
		case 2:
		case 14:
			// The step sound plays only when the cursor is not already at the end it moves toward,
			// so a press at the edge is silent.
			if (cursorStep != currentPath.length - 1) {
				playSound(-1, false);
			}
			SoundRegistry.setCellSelected(78, currentPath[cursorStep], false);
			// The upper bound is cast to byte, so a path longer than 128 cells would give a
			// negative bound.
			cursorStep = PetRegistry.wrapIndex(cursorStep, 0, (byte) (currentPath.length - 1), true, false);
			SoundRegistry.setCellSelected(78, currentPath[cursorStep], true);
			break;
		case 1:
		case 8:
			if (cursorStep != 0) {
				playSound(-1, false);
			}
			SoundRegistry.setCellSelected(78, currentPath[cursorStep], false);
			cursorStep = PetRegistry.wrapIndex(cursorStep, 0, (byte) (currentPath.length - 1), false, false);
			SoundRegistry.setCellSelected(78, currentPath[cursorStep], true);
			break;
		case 18:
			// Key index 18, mapped from the -7 code, does not move the cursor; it sets animStep to
			// 4.
			animStep = 4;
			break;
		}
	}

	/**
	 * With flag set, only the bottom 18-pixel strip is clipped and cell 17 of screen 71 is drawn
	 * there; otherwise the area from just below the map entry [52][3] down to 160 pixels is
	 * clipped, the bottom strip is filled and cell 0 of screens 35 and 71 is drawn.
	 */
	static void drawFrame(boolean flag) {
		if (flag) {
			setClipArea(graphics, 0, screenHeight - 18, screenWidth, 18);
			SoundRegistry.setCellFlag(71, 17, true);
			SoundRegistry.applyCell(71, 17, 0, 0);
		} else {
			setClipArea(graphics, 0, mapData[52][3][3] + 1, screenWidth, 160);
			graphics.setColor(-5846529);
			fillRectangle(graphics, 0, screenHeight - 18, screenWidth, 18);
			SoundRegistry.applyCell(35, 0, 0, 0);
			SoundRegistry.applyCell(71, 0, 0, 0);
		}
		// Both branches end by restoring the viewport, so later drawing is not held to the clip
		// set here.
		SoundRegistry.restoreViewport();
	}

	/**
	 * Draws frame id of sprite set 4 at the given offset with the current graphics.
	 */
	private static void drawMenuSprite(int xofs, int yofs, int id) {
		sprites[4].drawEffect(graphics, id, xofs, yofs, 0, 0, 0);
	}

	/**
	 * Items 0 to 6 of screen 33 are switched with setActive and items 7 to 10 with setCellFlag,
	 * all to the same value.
	 */
	public static void setMenuVisible(boolean visible) {
		SoundRegistry.setActive(33, 0, visible);
		SoundRegistry.setActive(33,	1, visible);
		SoundRegistry.setActive(33,	2, visible);
		SoundRegistry.setActive(33,	3, visible);
		SoundRegistry.setActive(33,	4, visible);
		SoundRegistry.setActive(33,	5, visible);
		SoundRegistry.setCellFlag(33, 8, visible);
		SoundRegistry.setCellFlag(33, 9, visible);
		SoundRegistry.setCellFlag(33, 10, visible);
		SoundRegistry.setActive(33, 6, visible);
		SoundRegistry.setCellFlag(33, 7, visible);
	}

	/**
	 * True only for a valid cursorSlot and a point within 10 pixels of the slot position on both
	 * axes, with x moved 132 to the left; a slot at (200, 50) accepts x 58 to 78 and y 40 to 60.
	 */
	static boolean isPointOnCursor(int x, int y) {
		if (cursorSlot > -1) {
			int pos[] = loadSprite(currentStage, cursorSlot, 0, null);
			if (x >= pos[0] - 10 - 132 && x <= (pos[0] + 10) - 132 && y >= pos[1] - 10 && y <= (pos[1] + 10)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * First resets actors reached through type-5 nodes under layer to frame 0 and sprite set 0,
	 * starting an animation and showing them when blockedInput is set; after updateSprites, actors
	 * under root get the set spriteBase + params[1].
	 */
	public static void bindSpriteNodes(TreeNode root, TreeNode layer) {
		for (int i = 0; i < layer.childCount; i++) {
			TreeNode r2 = layer.children[i];
			for (int j = 0; j < r2.childCount; j++) {
				TreeNode r3;
				if (r2.children[j].type == 5 && (r3 = r2.children[j]).childCount > 0) {
					TreeNode r4 = r3.children[0];
					Entity obj = GameEngine.actors[r4.values[2]];
					if (blockedInput) {
						AnimationCursor.start(0, obj.sprites[0], cameraX, -18, true);
						obj.setVisible(true);
					}
					obj.sprites[0].setStartFrame(0);
					obj.sprites[0].effect = sprites[0];
				}
			}
		}
		PetGameScreens.updateSprites();
		for (int i = 0; i < root.childCount; i++) {
			TreeNode r2 = root.children[i];
			for (int j = 0; j < r2.childCount; j++) {
				TreeNode r3;
				if (r2.children[j].type == 5 && (r3 = r2.children[j]).childCount > 0) {
					TreeNode r4 = r3.children[0];
					Entity obj;
					if ((obj = GameEngine.actors[r4.values[2]]).sprites[0].effect != sprites[spriteBase
							+ obj.params[1]]) {
						obj.sprites[0].effect = sprites[spriteBase + obj.params[1]];
					}
				}
			}
		}
	}
	
	/**
	 * A positive direction arms the shake at plus or minus 70; zero or less clears the direction
	 * but leaves shakeOffset as it was.
	 */
	static void setScreenMode(int mode, boolean start, int direction) {
		if (direction > 0) {
			if (direction == 1) {
				shakeDirection = direction;
				shakeOffset = 70;
			} else {
				shakeDirection = direction;
				shakeOffset = -70;
			}
			shakeMode = mode;
		} else {
			shakeDirection = 0;
			shakeMode = mode;
		}
		// Each mode turns off one group of six items on screen 59 and sets two cells to start;
		// modes outside 0 to 2 change only the shake fields.
		switch (mode) {
		case 0:
			SoundRegistry.setActive(59, 5, false);
			SoundRegistry.setActive(59, 4, false);
			SoundRegistry.setActive(59, 3, false);
			SoundRegistry.setActive(59, 6, false);
			SoundRegistry.setActive(59, 7, false);
			SoundRegistry.setActive(59, 19, false);
			
			SoundRegistry.setCellEnabled(59, 18, start);
			SoundRegistry.setCellEnabled(59, 28, start);
			break;
		case 1:
			SoundRegistry.setActive(59, 10, false);
			SoundRegistry.setActive(59, 9, false);
			SoundRegistry.setActive(59, 8, false);
			SoundRegistry.setActive(59, 11, false);
			SoundRegistry.setActive(59, 12, false);
			SoundRegistry.setActive(59, 22, false);
			
			SoundRegistry.setCellEnabled(59, 21, start);
			SoundRegistry.setCellEnabled(59, 29, start);
			break;
		case 2:
			SoundRegistry.setActive(59, 15, false);
			SoundRegistry.setActive(59, 14, false);
			SoundRegistry.setActive(59, 13, false);
			SoundRegistry.setActive(59, 16, false);
			SoundRegistry.setActive(59, 17, false);
			SoundRegistry.setActive(59, 25, false);
			
			SoundRegistry.setCellEnabled(59, 24, start);
			SoundRegistry.setCellEnabled(59, 30, start);
			break;
		}
	}
	
	/**
	 * Triggers cells 3 to 7 of screen 59, the row that setScreenMode mode 0 turns off.
	 */
	static void applyFirstRow(int state) {
		triggerCell(59, 3, state, 0);
		triggerCell(59, 4, state, 0);
		triggerCell(59, 5, state, 0);
		triggerCell(59, 6, state, 0);
		triggerCell(59, 7, state, 0);
	}

	/**
	 * Triggers cells 8 to 12, the row of mode 1.
	 */
	static void applySecondRow(int state) {
		triggerCell(59, 8, state, 0);
		triggerCell(59, 9, state, 0);
		triggerCell(59, 10, state, 0);
		triggerCell(59, 11, state, 0);
		triggerCell(59, 12, state, 0);
	}

	/**
	 * Triggers cells 13 to 17, the row of mode 2.
	 */
	static void applyThirdRow(int state) {
		triggerCell(59, 13, state, 0);
		triggerCell(59, 14, state, 0);
		triggerCell(59, 15, state, 0);
		triggerCell(59, 16, state, 0);
		triggerCell(59, 17, state, 0);
	}
	
	/**
	 * Returns the lowest entry of category i that is neither positive, filled nor maxed, also
	 * skipping final forms in category 1, or -1 when the row has none.
	 */
	public static int findUnusedIndex(int i) {
		int j = 0;
		do {
			if (j >= itemCounts[i].length) {
				return -1;
			}
			if (!PetRegistry.hasPositive(i, j) && !PetRegistry.isFilled(i, j) && !PetRegistry.isMaxed(i, j)) {
				if (i == 1) {
					if (!PetGameScreens.isFinalForm(j)) {
						return j;
					}
				} else {
					return j;
				}
			}
			j++;
		} while (true);
	}

	/**
	 * Selection sort in place: each pass finds the smallest remaining value and swaps it into
	 * place, so [3, 1, 2] becomes [1, 3, 2] and then [1, 2, 3].
	 */
	public static void sortAscending(int al[], boolean flag) {
		int i = 0;
		while (i < al.length - 1) {
			int j = i;

			int k;
			for (k = i + 1; k < al.length; k++) {
				// Strict less-than keeps the first of equal values as the minimum, so ties cause
				// no swap.
				if (al[k] < al[j]) {
					j = k;
				}
			}

			if (i != j) {
				k = al[i];
				al[i] = al[j];
				al[j] = k;
			}

			i++;
		}
	}

	/**
	 * Asks the platform to open operatorName and waits one second; any exception, including an
	 * interrupted sleep, is dropped.
	 */
	public static void openPlatformLink() {
		try {
			((MIDlet) GloftPSHF.instance).platformRequest(operatorName);
			Thread.sleep(1000L);
		} catch (Exception ex) {
		}
	}

	/**
	 * Same as drawTile with a bottom extension of 5 pixels.
	 */
	public static void drawPanel(int i, int j, int color) {
		drawTile(i, j, color, 2, 5);
	}

	/**
	 * Fills the box stored in mapData[i][j]: x at index 2, y at index 3 moved up 2, width at index
	 * 5 and height at index 6 plus m.
	 */
	public static void drawTile(int i, int j, int color, int l, int m) {
		graphics.setColor(color);
		fillRectangle(graphics, mapData[i][j][2], mapData[i][j][3] - 2, mapData[i][j][5], mapData[i][j][6] + m);
	}

	/**
	 * Caches the hit points of item id from its sprite; ids whose root child has a zero count are
	 * left unchanged.
	 */
	public static void loadItemPositions(int id) {
		TreeNode r;
		if ((r = PetRegistry.getRootNode().children[id]).values[1] == 0) {
			return;
		}
		r = r.children[0];
		// Column 1 of the itemLayer row picks the sprite set and column 2 the frame.
		short i = itemLayer[r.values[1]][1];
		short j = itemLayer[r.values[1]][2];
		// Each call returns x, y pairs, split into hitMaskA and hitMaskB; mode 0 fills entries 0
		// to 3, mode 2 entries 4 to 7 and mode 1 entries 8 to 11.
		int ai[] = sprites[i].drawSprite(j, null, 0, 0);
		for (int k = 0; k < ai.length; k += 2) {
			hitMaskA[id][k >> 1] = ai[k];
			hitMaskB[id][k >> 1] = ai[k + 1];
		}

		int bi[] = sprites[i].drawSprite(j, null, 0, 2);
		for (int i1 = 0; i1 < bi.length; i1 += 2) {
			hitMaskA[id][(i1 >> 1) + 4] = bi[i1];
			hitMaskB[id][(i1 >> 1) + 4] = bi[i1 + 1];
		}

		int ci[] = sprites[i].drawSprite(j, null, 0, 1);
		for (int k1 = 0; k1 < ci.length; k1 += 2) {
			hitMaskA[id][(k1 >> 1) + 8] = ci[k1];
			hitMaskB[id][(k1 >> 1) + 8] = ci[k1 + 1];
		}

		int di[] = sprites[i].drawSprite(j, null, 0, 3);
		for (int i2 = 0; i2 < di.length; i2 += 2) {
			hitMaskA[id][(i2 >> 1) + 12] = di[i2];
			hitMaskB[id][(i2 >> 1) + 12] = di[i2 + 1];
		}

		// Modes 4 to 6 fill two entries each, starting at 16, 18 and 20.
		int ei[] = sprites[i].drawSprite(j, null, 0, 4);
		for (int k2 = 0; k2 < ei.length; k2 += 2) {
			hitMaskA[id][(k2 >> 1) + 16] = ei[k2];
			hitMaskB[id][(k2 >> 1) + 16] = ei[k2 + 1];
		}

		int fi[] = sprites[i].drawSprite(j, null, 0, 5);
		for (int i3 = 0; i3 < fi.length; i3 += 2) {
			hitMaskA[id][(i3 >> 1) + 18] = fi[i3];
			hitMaskB[id][(i3 >> 1) + 18] = fi[i3 + 1];
		}

		int gi[] = sprites[i].drawSprite(j, null, 0, 6);
		for (int k3 = 0; k3 < gi.length; k3 += 2) {
			hitMaskA[id][(k3 >> 1) + 20] = gi[k3];
			hitMaskB[id][(k3 >> 1) + 20] = gi[k3 + 1];
		}

		// Every y value in the row, filled or not, is moved down 18.
		for (int l3 = 0; l3 < hitMaskA[id].length; l3++) {
			hitMaskB[id][l3] += 18;
		}

	}

	/**
	 * Reads one cached point into ai and adds the row offset to x and 117 to y.
	 */
	public static void getItemPosition(int i, int j, int ai[], int k) {
		switch (k) {
		case 0:
			ai[0] = hitMaskA[i][j];
			ai[1] = hitMaskB[i][j];
			break;
		// Mode 1 lives at +8 and mode 2 at +4, matching where loadItemPositions stored them.
		case 1:
			ai[0] = hitMaskA[i][j + 8];
			ai[1] = hitMaskB[i][j + 8];
			break;
		case 2:
			ai[0] = hitMaskA[i][j + 4];
			ai[1] = hitMaskB[i][j + 4];
			break;
		case 3:
			ai[0] = hitMaskA[i][j + 12];
			ai[1] = hitMaskB[i][j + 12];
			break;
		case 4:
			// For modes 4 to 6 only even j count, halved; mode 5 with j 2 reads entry 19.
			if (j % 2 == 0) {
				ai[0] = hitMaskA[i][(j >> 1) + 16];
				ai[1] = hitMaskB[i][(j >> 1) + 16];
			}
			break;
		case 5:
			if (j % 2 == 0) {
				ai[0] = hitMaskA[i][(j >> 1) + 18];
				ai[1] = hitMaskB[i][(j >> 1) + 18];
			}
			break;
		case 6:
			if (j % 2 == 0) {
				ai[0] = hitMaskA[i][(j >> 1) + 20];
				ai[1] = hitMaskB[i][(j >> 1) + 20];
			}
			break;
		}
		// The offsets are added even when an odd j left ai untouched.
		ai[0] += PetRegistry.getRowY(i);
		ai[1] += 117;
	}

	// moves the cursor onto the first free slot of the current stage
	private static void placeCursor(boolean flag) {
		// Cell 9 of screen 3 is enabled and place mode cleared before the cursor moves.
		SoundRegistry.setCellEnabled(3, 9, true);
		inPlaceMode = false;
		switch (cursorMode) {
		case 0: {
			int[] pos = loadSprite(currentStage, cursorSlot, 0, null);
			if (flag) {
				// With four slots the first free of 0 to 3 is used; otherwise only 0 and 1 are
				// tried, and when none is free the current cursorSlot and its position stay.
				if (PetRegistry.getSlotCount(currentStage) == 4) {
					if (!PetRegistry.isSlotTaken(currentStage, 0)) {
						pos = loadSprite(currentStage, 0, 0, null);
						cursorSlot = 0;
					} else if (!PetRegistry.isSlotTaken(currentStage, 1)) {
						pos = loadSprite(currentStage, 1, 0, null);
						cursorSlot = 1;
					} else if (!PetRegistry.isSlotTaken(currentStage, 0)) {
						pos = loadSprite(currentStage, 1, 0, null);
						cursorSlot = 0;
					} else if (!PetRegistry.isSlotTaken(currentStage, 2)) {
						pos = loadSprite(currentStage, 2, 0, null);
						cursorSlot = 2;
					} else if (!PetRegistry.isSlotTaken(currentStage, 3)) {
						pos = loadSprite(currentStage, 3, 0, null);
						cursorSlot = 3;
					}
				} else if (!PetRegistry.isSlotTaken(currentStage, 0)) {
					pos = loadSprite(currentStage, 0, 0, null);
					cursorSlot = 0;
				} else if (!PetRegistry.isSlotTaken(currentStage, 1)) {
					pos = loadSprite(currentStage, 1, 0, null);
					cursorSlot = 1;
				}
				cursorX = pos[0] - cameraX;
				cursorY = pos[1] - cameraY;
				break;
			}
			if (PetRegistry.getSlotCount(currentStage) == 4) {
				if (!PetRegistry.isSlotTaken(currentStage, 0)) {
					pos = loadSprite(currentStage, 0, 0, null);
					cursorSlot = 0;
				} else if (!PetRegistry.isSlotTaken(currentStage, 1)) {
					pos = loadSprite(currentStage, 1, 0, null);
					cursorSlot = 1;
				} else if (!PetRegistry.isSlotTaken(currentStage, 2)) {
					pos = loadSprite(currentStage, 2, 0, null);
					cursorSlot = 2;
				} else if (!PetRegistry.isSlotTaken(currentStage, 3)) {
					pos = loadSprite(currentStage, 3, 0, null);
					cursorSlot = 3;
				}
			} else if (!PetRegistry.isSlotTaken(currentStage, 0)) {
				pos = loadSprite(currentStage, 0, 0, null);
				cursorSlot = 0;
			} else if (!PetRegistry.isSlotTaken(currentStage, 1)) {
				pos = loadSprite(currentStage, 1, 0, null);
				cursorSlot = 1;
			}
			cursorX = pos[0] - cameraX;
			cursorY = pos[1] - cameraY;
			break;
		}
		case 1: {
			// Mode 1 always points at slot 1 and leaves cursorSlot as it was.
			int[] pos = loadSprite(currentStage, 1, 0, null);
			cursorX = pos[0] - cameraX;
			cursorY = pos[1] - cameraY;
			break;
		}
		case 3:
			// Mode 3 tries slots 0 then 1; when both are taken the cursor does not move.
			if (!PetRegistry.isSlotTaken(currentStage, 0)) {
				int[] pos = loadSprite(currentStage, 0, 0, null);
				cursorX = pos[0] - cameraX;
				cursorY = pos[1] - cameraY;
				break;
			}
			if (!PetRegistry.isSlotTaken(currentStage, 1)) {
				int[] pos = loadSprite(currentStage, 1, 0, null);
				cursorX = pos[0] - cameraX;
				cursorY = pos[1] - cameraY;
			}
			break;
		}
		// The screen copy is taken before the 4-pixel shift, so cursorScreenX stays on the slot
		// itself.
		cursorScreenX = cursorX;
		cursorScreenY = cursorY;
		cursorX -= 4;
	}
	
	/**
	 * True when p is not among the path cells, and so always true for an empty path.
	 */
	private static boolean isUnlocked(int p) {
		for (int i = 0; i < currentPath.length; i++) {
			if (currentPath[i] == p) return false;
		}
		return true;
	}

	/**
	 * Both arguments are cast directly, so anything other than a MIDlet and a Display throws.
	 */
	public GameEngine(Object midlet, Object display) {
		super();
		lastPressedKey = -1;
		inPaint = true;
		GameEngine.midlet = (MIDlet) midlet;
		GameEngine.display = (Display) display;

		// The camera is set up before the key tables and entity buffers are created.
		initCamera();

		GameEngine.soundCache = new Hashtable();
		GameEngine.imageCache = new Hashtable();

		// device key codes mapped to the game's key indices
		imageCache.put(new Integer(48), new Integer(6));
		imageCache.put(new Integer(49), new Integer(7));
		imageCache.put(new Integer(50), new Integer(1));
		imageCache.put(new Integer(51), new Integer(9));
		imageCache.put(new Integer(52), new Integer(3));
		imageCache.put(new Integer(53), new Integer(5));
		imageCache.put(new Integer(54), new Integer(4));
		imageCache.put(new Integer(55), new Integer(13));
		imageCache.put(new Integer(56), new Integer(2));
		imageCache.put(new Integer(57), new Integer(15));
		imageCache.put(new Integer(35), new Integer(17));
		imageCache.put(new Integer(42), new Integer(16));
		imageCache.put(new Integer(-7),
				new Integer(18));
		imageCache.put(new Integer(-6),
				new Integer(19));
		imageCache.put(new Integer(-8),
				new Integer(24));

		// The negative codes -1 to -5 map to indices 1 to 5.
		soundCache.put(new Integer(-5), new Integer(5));
		soundCache.put(new Integer(-1), new Integer(1));
		soundCache.put(new Integer(-2), new Integer(2));
		soundCache.put(new Integer(-3), new Integer(3));
		soundCache.put(new Integer(-4), new Integer(4));

		// frameTime starts equal to baseTime, so the first frame measures from construction.
		baseTime = System.currentTimeMillis();
		frameTime = baseTime;

		frameTick = 0;
		ScreenManager.resetEntities();
		ScreenManager.initBuffers();

		currentState = 0;
		defaultIndex = -1;
		difficulty = 1;
		debugMode = false;
		isInitialized = true;

		// loadStep goes back to 0 before the level tables are built from the current sprites
		// array.
		loadStep = 0;
		SoundRegistry.initLevels(sprites);
	}

	/**
	 * Canvas calls this when the screen is hidden; the empty body means nothing is paused or saved
	 * then.
	 */
	public final void hideNotify() {
		
	}
	
	
	
}
