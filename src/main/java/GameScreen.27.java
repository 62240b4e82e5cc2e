/**
 * Drives a game screen's cursor, level switching and sprite bookkeeping through shared static
 * state. The cursor target (targetX, targetY) comes from findPosition for the current anchorSlot
 * and camSide, always taken relative to cameraX2 and cameraY. loadLevel moves between children of
 * the current tree. It backs up and recollects the unit and item lists built by
 * collectRemovedUnits, frees and loads the sprites those lists index, and relinks effect parts to
 * the sprite array. loadUnitRects caches per-slot point tables that getRectForState later reads
 * and shifts to screen space, and the constructor binds keys and allocates the 83-entry level
 * tables.
 */
public final class GameScreen extends GameCanvas {
	
	
	/**
	 * 设置光标位置
	 */
	private static void updateCursorOffset() {
		// A negative camSide is treated as unset. It is forced to 1 and the target uses anchorMode
		// and anchorOffsetY, and if findPosition returns null the old target is kept. Otherwise
		// the target comes from mode 0, or falls back to (0,0) while currentRow2 is not positive.
		if (camSide >= 0) {
			camLayer = 0;
			if(currentRow2 > 0){
				int[] v = findPosition(anchorSlot, camSide, 0, null);
				targetX = v[0] - cameraX2;
				targetY = v[1] - cameraY;
			}else{
				targetX = 0;
				targetY = 0;
			}
		} else {
			camLayer = 0;
			camSide = 1;
			if(findPosition(anchorSlot, camSide, anchorMode, null)!=null){
				int[] v = findPosition(anchorSlot, camSide, anchorMode, null);
				targetX = v[0] - cameraX2;
				targetY = v[1] - cameraY - anchorOffsetY;
			}
		}
	}

	/**
	 * Tests a 21x21 box whose centre is the cursor point moved 36 pixels left. For example, with
	 * v=(100,50) it accepts x from 54 to 74 and y from 40 to 60. It is always false while camSide
	 * is negative.
	 */
	static boolean isPointNearCursor(int x, int y) {
		if (camSide > -1) {
			int[] v = findPosition(anchorSlot, camSide, 0, null);
			if (x >= v[0] - 10 - 36 && x <= v[0] + 10 - 36 && y >= (v[1] -10) && y <= (v[1] + 10)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * f picks the neighbour before anchorSlot (true) or after it (false). While isMovingCursor is
	 * set, f instead picks lastTownRow or leftCursor as the slot to move to. count is the index of
	 * the child being entered and is what kind-9 effects are matched against.
	 */
	private static void loadLevel(boolean f) {
		// The very first call collects slot 0's lists, so that the backup below has something to
		// copy.
		if (!initialized) {
			collectRemovedUnits(0);
			initialized = true;
		}
		GameCanvas.checkpoint("/5");

		releaseSprites();

		TreeNode root = currentTree();
		var next = isMovingCursor ? root.children[anchorSlot] : (f ? root.children[anchorSlot - 1] : root.children[anchorSlot + 1]);
		var newLevel = next.children[0];
		var current = isMovingCursor ? (f ? root.children[lastTownRow] : root.children[leftCursor]) : root.children[anchorSlot];
		var prevLevel = current.children[0];
		int count;
		if(isMovingCursor){
			count = anchorSlot;
		}else{
			count = f ? anchorSlot - 1 : anchorSlot + 1;
		}
		
		//资料备份
		if(removedUnits != null){
			prevRemovedUnits = new int[removedUnits.length];
			System.arraycopy(removedUnits, 0, prevRemovedUnits, 0, removedUnits.length);
		}
		if(removedItems != null){
			prevRemovedItems = new int[removedItems.length];
			System.arraycopy(removedItems, 0, prevRemovedItems, 0, removedItems.length);
		}
		//资料采集
		removedUnits = null;
		removedItems = null;
		// -1 means no sprite is pending. collectRemovedUnits may set it again when it finds a
		// matching kind-9 effect.
		pendingSpriteId = -1;

		if (anyFlag) {
			// Only the first kind-9 effect matching count in each of the five groups is attached
			// to Cursor2. Groups with flag bit 4 are skipped, the same rule collectRemovedUnits
			// uses.
			for (int ni = 0; ni < 5; ni++) {
				if ((Effects.groupFlags[ni] & 4) != 0) {
					continue;
				}
				Effects n = Effects.groupHeads[ni];
				while (n != null) {
					if (n.kind == 9) {
						if (n.params != null && n.params[3] == count) {
							Cursor2.attach(0, n.mainPart, cameraX2, -26, true);
							break;
						}
					}
					n = n.next;
				}
			}
		}

		// anchorSlot is switched before collecting, so the lists below describe the slot being
		// entered.
		if (isMovingCursor) {
			if (f) {
				anchorSlot = lastTownRow;
			} else {
				anchorSlot = leftCursor;
			}
			drawBackLabel(anchorSlot);
			isMovingCursor = false;
		}
		
		collectRemovedUnits(anchorSlot);
		
		// Previous units free slot 17 plus their type's costTable2 column. New units below are
		// loaded at enabledA plus the same column.
		if(prevRemovedUnits != null){
			for(int j = 0; j < prevRemovedUnits.length; j++){
				int slot = 17 + costTable2[bankData[prevRemovedUnits[j]][14]][1];
				sprites[slot] = null;
			}
		}
		releaseSprites();
		if(removedUnits != null){
			// Sorting puts the sprite loads in ascending bankData index order. A slot that is
			// already loaded is not loaded again.
			sortInts(removedUnits, true);
			for(int j = 0; j < removedUnits.length; j++){
				short type = bankData[removedUnits[j]][14];
				if(sprites[enabledA + costTable2[type][1]] == null){
					ensureSprite(enabledA + costTable2[type][1], sprites);
				}
			}
		}
		
		Effects tempEf;
		TreeNode tempChannel;
		TreeNode tempEntity;
		TreeNode tempAnim;
		// Type-5 entities in the new level link their effect's first part to sprites[0]. When
		// anyFlag is set, the effect is first attached to Cursor2 and released.
		for (int i = 0; i < newLevel.childCount; i++) {
			tempChannel = newLevel.children[i];
			for (int j = 0; j < tempChannel.childCount; j++) {
				tempEntity = tempChannel.children[j];
				if (tempEntity.type == 5) {
					if (tempEntity.childCount > 0) {
						tempAnim = tempEntity.children[0];
						tempEf = sprites2[tempAnim.values[2]];
						if(anyFlag){
							Cursor2.attach(0, tempEf.parts[0], cameraX2, -26, true);
							tempEf.release(true);
						}
						
						tempEf.parts[0].setLinked(0);
						tempEf.parts[0].linked = sprites[0];
					}
				}
			}
		}
		releaseSprites();
		// Entities in the previous level are relinked to their own sprite, found at enabledA plus
		// params[1] of the effect. The link is written only when it differs.
		for (int i = 0; i < prevLevel.childCount; i++) {
			tempChannel = prevLevel.children[i];
			for (int j = 0; j < tempChannel.childCount; j++) {
				tempEntity = tempChannel.children[j];
				if (tempEntity.type == 5) {
					if (tempEntity.childCount > 0) {
						tempAnim = tempEntity.children[0];
						tempEf = sprites2[tempAnim.values[2]];
						if (tempEf.parts[0].linked != sprites[enabledA + tempEf.params[1]]) {
							tempEf.parts[0].linked = sprites[enabledA + tempEf.params[1]];
						}
					}
				}
			}
		}
		// Loads the sprite named by animTables row pendingSpriteId, column 17, but only if that
		// slot is still empty. The slot is filled through the osprites alias of sprites.
		if (pendingSpriteId != -1) {
			if (sprites[animTables[pendingSpriteId][17]]==null) {
				Sprite[] osprites = sprites;
				short ti = animTables[pendingSpriteId][17];
				byte[] data = GameCanvas.loadBytes(animTables[pendingSpriteId][17]);
				Sprite sprite = null;
				// retry until the sprite object is created
				while (sprite == null) {
					sprite = new Sprite();
					sprite.load(data, 0);
				}
				osprites[ti] = sprite;
			}
		}
		GameCanvas.endLoading();
	}

	/**
	 * Walks the effect groups, skipping those with flag bit 4, and looks for effects whose
	 * params[39] equals count. For each one it records the first bankData row whose column 14
	 * equals unitId, plus params[42] when that is a valid animTimes index. A kind-9 effect on the
	 * same slot instead sets pendingSpriteId from mapLayerB[count][14]. If nothing matches, the
	 * fields are left untouched, which is why loadLevel nulls them first.
	 */
	private static void collectRemovedUnits(int count) {
		int[] newArray = new int[bankData.length];
		int[] newArray2 = new int[animTimes.length];
		byte b = 0;
		byte b2 = 0;
		for (int ni = 0; ni < 5; ni++) {
			if ((Effects.groupFlags[ni] & 4) != 0) {
				continue;
			}
			Effects n = Effects.groupHeads[ni];
			while (n != null) {
				if (n.unitId > 0 && n.params[39] == count) {
					for (int ii = 0; ii < bankData.length; ii++) {
						if (bankData[ii][14] == n.unitId) {
							newArray[b] = ii;
							b++;
							break;
						}
					}
					for (int ii = 0; ii < animTimes.length; ii++) {
						if (ii == n.params[42]) {
							newArray2[b2] = ii;
							b2++;
							break;
						}
					}
				} else if (n.kind == 9 && n.params[3] == count) {
					pendingSpriteId = mapLayerB[count][14];
				}
				n = n.next;
			}
		}
		// The scratch arrays are sized for the worst case, so only the first b entries are copied
		// out.
		if (b > 0) {
			removedUnits = new int[b];
			for (int ni = 0; ni < b; ni++) {
				removedUnits[ni] = newArray[ni];
			}
		}
		if (b2 > 0) {
			removedItems = new int[b2];
			for (int ni = 0; ni < b2; ni++) {
				removedItems[ni] = newArray2[ni];
			}
		}
	}

	/**
	 * Activates and enables three parallel groups of entries on item 59 and unlocks 18, 21 and 24.
	 * The groups are 3 to 7 with 19, 8 to 12 with 22, and 13 to 17 with 25. Field 6 of entry 37 is
	 * set to anim plus 27, so anim 2 gives 29.
	 */
	private static void initMenuItems(int anim) {
		setActive(59, 5, true);
		setActive(59, 4, true);
		setActive(59, 3, true);
		setActive(59, 6, true);
		setActive(59, 7, true);
		setActive(59, 19, true);
		setEnabled(59, 18, true);
		setEnabled(59, 28, true);
		setActive(59, 10, true);
		setActive(59, 9, true);
		setActive(59, 8, true);
		setActive(59, 11, true);
		setActive(59, 12, true);
		setActive(59, 22, true);
		setEnabled(59, 21, true);
		setEnabled(59, 29, true);
		setActive(59, 15, true);
		setActive(59, 14, true);
		setActive(59, 13, true);
		setActive(59, 16, true);
		setActive(59, 17, true);
		setActive(59, 25, true);
		setEnabled(59, 24, true);
		setEnabled(59, 30, true);
		setLocked(59, 18, false);
		setLocked(59, 21, false);
		setLocked(59, 24, false);
		setField(59, 37, 6, anim + 27);
	}

	/**
	 * Binds keys '2', '4', '5', '6' and '8' to actions 8, 10, 11, 12 and 14, the same actions the
	 * constructor gives them.
	 */
	private static void loadKeyMapA() {
		GameCanvas.bindKey(false, 50, 8);
		GameCanvas.bindKey(false, 52, 10);
		GameCanvas.bindKey(false, 53, 11);
		GameCanvas.bindKey(false, 54, 12);
		GameCanvas.bindKey(false, 56, 14);
	}

	/**
	 * Binds the same digit keys to actions 1, 3, 5, 4 and 2. These are the actions the constructor
	 * gives to codes -1, -3, -5, -4 and -2, so the keypad acts like those keys.
	 */
	private static void loadKeyMapB() {
		GameCanvas.bindKey(false, 50, 1);
		GameCanvas.bindKey(false, 52, 3);
		GameCanvas.bindKey(false, 53, 5);
		GameCanvas.bindKey(false, 54, 4);
		GameCanvas.bindKey(false, 56, 2);
	}

	/**
	 * With f true, records and clears every loaded sprite in slots 1 to 16 and 33 to 55. Slots 0,
	 * 17 to 32 and 56 are left untouched. With f false, it reloads exactly the recorded slots and
	 * drops the list, so a true call must come before each false call.
	 */
	private static void swapSpriteSlots(boolean f) {
		short count;
		if (f) {
			count = 0;
			// The first pass only counts, so that loadedSpriteIds can be allocated at its exact
			// size.
			for (short ni = 1; ni <= 16; ni++) {
				if (sprites[ni] != null) {
					count++;
				}
			}
			for (short ni = 33; ni <= 55; ni++) {
				if (sprites[ni] != null) {
					count++;
				}
			}
			loadedSpriteIds = new short[count];
			count = 0;
			for (short ni = 1; ni <= 16; ni++) {
				if (sprites[ni] != null) {
					loadedSpriteIds[count] = ni;
					sprites[ni] = null;
					count++;
				}
			}
			for (short ni = 33; ni <= 55; ni++) {
				if (sprites[ni] != null) {
					loadedSpriteIds[count] = ni;
					sprites[ni] = null;
					count++;
				}
			}
		} else {
			for (short ni = 0; ni < loadedSpriteIds.length; ni++) {
				sprites[loadedSpriteIds[ni]] = loadSprite(loadedSpriteIds[ni], false);
			}
			loadedSpriteIds = null;
		}
	}

	/**
	 * Returns the first index in optionData[pos] that is not pending, not unlocked and not
	 * available. For pos 1, indices that isSpecialItem accepts are skipped. It returns -1 when no
	 * index qualifies.
	 */
	private static int findFreeSlot(int pos) {
		for (int ni = 0; ni < optionData[pos].length; ni++) {
			if (!hasPending(pos, ni) && !isUnlocked(pos, ni) && !isAvailable(pos, ni)) {
				if (pos == 1) {
					if (isSpecialItem(ni)) {
						continue;
					}
				}
				return ni;
			}
		}
		return -1;
	}

	/**
	 * Selection sort, ascending and in place. For [3,1,2], pass 0 swaps in the 1 to give [1,3,2],
	 * and pass 1 swaps in the 2 to give [1,2,3].
	 */
	private static void sortInts(int[] ia, boolean f) {
		for (int ni = 0; ni < ia.length - 1; ni++) {
			int b = ni;
			for (int nj = ni + 1; nj < ia.length; nj++) {
				if (ia[nj] < ia[b]) {
					b = nj;
				}
			}
			if (ni != b) {
				int tmp = ia[ni];
				ia[ni] = ia[b];
				ia[b] = tmp;
			}
		}
	}

	/**
	 * Caches the point sets of the slot's image and action. Each x goes to nodeFlags and each y to
	 * nodeStates. Sets 0, 2, 1 and 3 hold four points each, at offsets 0, 4, 8 and 12. Sets 4, 5
	 * and 6 hold two points each, at offsets 16, 18 and 20.
	 */
	private static void loadUnitRects(int count) {
		TreeNode animNode;
		// A slot whose node has values[1] equal to 0 keeps whatever entries it had before.
		if ((animNode = currentTree().children[count]).values[1] == 0) {
			return;
		}
		TreeNode animId = animNode.children[0];
		short image = mapLayerB[animId.values[1]][1];
		short action = mapLayerB[animId.values[1]][2];
		int[] points = sprites[image].getPoints(action, null, 0, 0);
		// Point pair o is stored as entry o/2. For example, points [10,20,30,40] give entry 0 =
		// (10,20) and entry 1 = (30,40).
		for (int o = 0; o < points.length; o += 2) {
			nodeFlags[count][o >> 1] = points[o + 0];
			nodeStates[count][o >> 1] = points[o + 1];
		}
		points = sprites[image].getPoints(action, null, 0, 2);
		for (int o = 0; o < points.length; o += 2) {
			nodeFlags[count][(o >> 1) + 4] = points[o + 0];
			nodeStates[count][(o >> 1) + 4] = points[o + 1];
		}
		points = sprites[image].getPoints(action, null, 0, 1);
		for (int o = 0; o < points.length; o += 2) {
			nodeFlags[count][(o >> 1) + 8] = points[o + 0];
			nodeStates[count][(o >> 1) + 8] = points[o + 1];
		}
		points = sprites[image].getPoints(action, null, 0, 3);
		for (int o = 0; o < points.length; o += 2) {
			nodeFlags[count][(o >> 1) + 12] = points[o + 0];
			nodeStates[count][(o >> 1) + 12] = points[o + 1];
		}
		points = sprites[image].getPoints(action, null, 0, 4);
		for (int o = 0; o < points.length; o += 2) {
			nodeFlags[count][(o >> 1) + 16] = points[o + 0];
			nodeStates[count][(o >> 1) + 16] = points[o + 1];
		}
		points = sprites[image].getPoints(action, null, 0, 5);
		for (int o = 0; o < points.length; o += 2) {
			nodeFlags[count][(o >> 1) + 18] = points[o + 0];
			nodeStates[count][(o >> 1) + 18] = points[o + 1];
		}
		points = sprites[image].getPoints(action, null, 0, 6);
		for (int o = 0; o < points.length; o += 2) {
			nodeFlags[count][(o >> 1) + 20] = points[o + 0];
			nodeStates[count][(o >> 1) + 20] = points[o + 1];
		}
		// Every cached y is shifted down by 26. Together with the 204 added in getRectForState, a
		// raw y ends up 230 lower.
		for (int o = 0; o < nodeFlags[count].length; o++) {
			nodeStates[count][o] += 26;
		}
	}

	/**
	 * Each state n from 0 to 3 reads the block that was filled from point set n. States 4 to 6
	 * have half as many entries, so only even nodes map to them: node 2 in state 4 reads entry 17.
	 * For an odd node, or an unknown state, points keeps the caller's values but is still shifted
	 * by columnX(count) and 204.
	 */
	private static void getRectForState(int count, int node, int[] points, int state) {
		switch (state) {
		case 0:
			points[0] = nodeFlags[count][node + 0];
			points[1] = nodeStates[count][node + 0];
			break;
		case 1:
			points[0] = nodeFlags[count][node + 8];
			points[1] = nodeStates[count][node + 8];
			break;
		case 2:
			points[0] = nodeFlags[count][node + 4];
			points[1] = nodeStates[count][node + 4];
			break;
		case 3:
			points[0] = nodeFlags[count][node + 12];
			points[1] = nodeStates[count][node + 12];
			break;
		case 4:
			if(node % 2 == 0){
				points[0] = nodeFlags[count][(node >> 1) + 16];
				points[1] = nodeStates[count][(node >> 1) + 16];
			}
			break;
		case 5:
			if(node % 2 == 0){
				points[0] = nodeFlags[count][(node >> 1) + 18];
				points[1] = nodeStates[count][(node >> 1) + 18];
			}
			break;
		case 6:
			if(node % 2 == 0){
				points[0] = nodeFlags[count][(node >> 1) + 20];
				points[1] = nodeStates[count][(node >> 1) + 20];
			}
			break;
		}
		points[0] += columnX(count);
		points[1] += 204;
	}

	/**
	 * Chooses which leaf of anchorSlot the cursor points at. On layer 0 it takes the first
	 * non-empty leaf, trying 0, 1, 2 and then 3 when the slot has four children, or 0 and then 1
	 * otherwise. If every leaf is empty, v stays at the current camSide's position.
	 */
	private static void updateSelection(boolean f) {
		setEnabled(3, 9, true);
		dirty = false;
		int[] v;
		switch (camLayer) {
		case 0:
			v = findPosition(anchorSlot, camSide, 0, null);
			if (f) {
				if (childCount(anchorSlot) == 4) {
					if (!isEmptyLeaf(anchorSlot, 0)) {
						v = findPosition(anchorSlot, 0, 0, null);
						camSide = 0;
					} else if (!isEmptyLeaf(anchorSlot, 1)) {
						v = findPosition(anchorSlot, 1, 0, null);
						camSide = 1;
					} else if (!isEmptyLeaf(anchorSlot, 0)) {
						v = findPosition(anchorSlot, 1, 0, null);
						camSide = 0;
					} else if (!isEmptyLeaf(anchorSlot, 2)) {
						v = findPosition(anchorSlot, 2, 0, null);
						camSide = 2;
					} else if (!isEmptyLeaf(anchorSlot, 3)) {
						v = findPosition(anchorSlot, 3, 0, null);
						camSide = 3;
					}
				} else {
					if (!isEmptyLeaf(anchorSlot, 0)) {
						v = findPosition(anchorSlot, 0, 0, null);
						camSide = 0;
					} else if (!isEmptyLeaf(anchorSlot, 1)) {
						v = findPosition(anchorSlot, 1, 0, null);
						camSide = 1;
					}
				}
				// For example, with v=(120,80), cameraX2=40 and cameraY=10, the target becomes
				// (80,70), and then (76,70) after the final shift.
				targetX = v[0] - cameraX2;
				targetY = v[1] - cameraY;
			} else {
				if (childCount(anchorSlot) == 4) {
					if (!isEmptyLeaf(anchorSlot, 0)) {
						v = findPosition(anchorSlot, 0, 0, null);
						camSide = 0;
					} else if (!isEmptyLeaf(anchorSlot, 1)) {
						v = findPosition(anchorSlot, 1, 0, null);
						camSide = 1;
					} else if (!isEmptyLeaf(anchorSlot, 2)) {
						v = findPosition(anchorSlot, 2, 0, null);
						camSide = 2;
					} else if (!isEmptyLeaf(anchorSlot, 3)) {
						v = findPosition(anchorSlot, 3, 0, null);
						camSide = 3;
					}
				} else {
					if (!isEmptyLeaf(anchorSlot, 0)) {
						v = findPosition(anchorSlot, 0, 0, null);
						camSide = 0;
					} else if (!isEmptyLeaf(anchorSlot, 1)) {
						v = findPosition(anchorSlot, 1, 0, null);
						camSide = 1;
					}
				}
				targetX = v[0] - cameraX2;
				targetY = v[1] - cameraY;
			}
			break;
		case 1:
			v = findPosition(anchorSlot, 1, 0, null);
			targetX = v[0] - cameraX2;
			targetY = v[1] - cameraY;
			break;
		// If both leaves 0 and 1 are empty here, the old target is kept apart from the shift
		// below.
		case 3:
			if (!isEmptyLeaf(anchorSlot, 0)) {
				v = findPosition(anchorSlot, 0, 0, null);
				targetX = v[0] - cameraX2;
				targetY = v[1] - cameraY;
			} else if (!isEmptyLeaf(anchorSlot, 1)) {
				v = findPosition(anchorSlot, 1, 0, null);
				targetX = v[0] - cameraX2;
				targetY = v[1] - cameraY;
			}
			break;
		}
		// The 4-pixel left shift applies on every layer, including layers that leave the target
		// unchanged.
		targetX -= 4;
	}

	/**
	 * Returns true only for the listed values. -1 appears in the list but is turned back to false
	 * below, and unlisted values such as 1, 2 and 6 give false.
	 */
	private static boolean isSpecialState(int count) {
		boolean ni = false;
		switch (count) {
		case -1:
		case 0:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 12:
		case 13:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 40:
		case 41:
		case 42:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 54:
			ni = true;
			break;
		}
		if (count == -1) {
			return false;
		}
		return ni;
	}

	static final int screenWidth = Config.screenWidth;
	private static boolean paused = false;
	private static boolean muted = false;
	private static int[][] grid = null;
	private static String statusText;
	private static String hintText;
	private static int focusIndex;
	private static int scrollOffset = 0;
	private int frameCounter = 0;
	private static boolean dialogOpen = false;
	private static boolean dirty5 = false;
	private static int currentScreen = -1;
	private static int previousScreen = -1;
	private static int hoverIndex = -1;
	private static int tickCount = 0;
	private static String pendingText = null;
	private static boolean[] visibleFlags = null;
	private static int pendingAction2 = -1;
	private static int[][][][] cellLayers;
	private static boolean active4 = false;

	private static boolean dirty = false;
	private static boolean gameStarted;
	private static long timeLimit2 = 10000;
	private static int[] counters3 = new int[7];
	private static int[] colCounts = new int[7];
	/**
	 * Shared sprite slots 0 to 56. swapSpriteSlots manages 1 to 16 and 33 to 55, and loadLevel
	 * frees slots starting at 17.
	 */
	static Sprite[] sprites = new Sprite[57];

	private static short[][] bankData;
	private static short[][] mapLayerB;
	private static short[][] groupRefs2;
	private static short[][] animTables;
	private static short[][] animTimes;
	private static boolean dirtyHeader = true;
	private static boolean dirtyBody = true;
	private static boolean dirtyFooter = true;
	/**
	 * Camera offset subtracted from every cursor target.
	 */
	static int cameraX2 = 0;
	static int cameraY = 0;
	static boolean anyFlag = false;
	private static boolean[] flagArray;
	static short[][][] tileData;
	private static short[][][] levelEvents;
	private static short[][] cellFlags;
	private static String[][] labelTable;
	/**
	 * The constructor makes this the same array as sprites.
	 */
	public static Sprite[] fonts;
	private static int[] chunkIds;
	private static int animPhase3;
	private static int animStep;
	private static int lastRoundIndex;
	private static boolean[] availableFlags;
	private static boolean dirty2;
	private static boolean restartFlag;
	private static int[][] costTable2;
	public static Effects[] sprites2;

	/**
	 * Base slot for sprites loaded per unit type and per effect.
	 */
	static int enabledA;
	static int difficulty;
	static int anchorSlot;

	private static int leftCursor;
	private static int lastTownRow;
	private static int currentRow2;
	private static short[][] optionData;
	static int targetX;
	static int targetY;
	static int camLayer;
	/**
	 * Leaf index of the cursor. Negative means unset, and updateCursorOffset then resets it to 1.
	 */
	static int camSide;
	private static int anchorMode;
	private static int anchorOffsetY;
	/**
	 * Row indices into bankData for units on the current slot.
	 */
	private static int[] removedUnits;
	/**
	 * Indices into animTimes, built alongside removedUnits.
	 */
	private static int[] removedItems;
	private static int pendingSpriteId;
	private static int[] prevRemovedUnits;
	private static int[] prevRemovedItems;
	private static boolean initialized;
	private static boolean isMovingCursor;
	/**
	 * Slot numbers cleared by swapSpriteSlots(true), kept until the matching false call reloads
	 * them.
	 */
	private static short[] loadedSpriteIds;
	/**
	 * Per slot, the cached x values of 22 points laid out by loadUnitRects. nodeStates holds the
	 * matching y values.
	 */
	private static int[][] nodeFlags;
	private static int[][] nodeStates;

	public GameScreen(Object obj, Object ii) {
		super(obj, ii);
		// Loading is opened here and closed at the end of the constructor.
		GameCanvas.beginLoading();
		// Negative codes go to actions 1 to 5, 18 and 19.
		GameCanvas.bindKey(true, -1, 1);
		GameCanvas.bindKey(true, -3, 3);
		GameCanvas.bindKey(true, -4, 4);
		GameCanvas.bindKey(true, -2, 2);
		GameCanvas.bindKey(true, -5, 5);
		GameCanvas.bindKey(true, -7, 18);
		GameCanvas.bindKey(true, -6, 19);
		GameCanvas.bindKey(true, 49, 7);
		GameCanvas.bindKey(true, 50, 8);// KEY'2' up
		GameCanvas.bindKey(true, 51, 9);
		GameCanvas.bindKey(true, 52, 10);// KEY'4' left
		GameCanvas.bindKey(true, 53, 11);// KEY'5' center
		GameCanvas.bindKey(true, 54, 12);// KEY'6' right
		GameCanvas.bindKey(true, 55, 13);
		GameCanvas.bindKey(true, 56, 14);// KEY'8' down
		GameCanvas.bindKey(true, 57, 15);
		GameCanvas.bindKey(true, 48, 6);// KEY'0'
		GameCanvas.bindKey(true, 42, 16);// KEY'*'
		GameCanvas.bindKey(true, 35, 17);// KEY'#'

		// Letters e, r, t, d, f, g, x, c, v, z and b repeat the actions of keys 1 to 9, '*' and
		// '#'. Upper case is bound the same way below.
		GameCanvas.bindKey(true, 101, 7);// KEY'e'
		GameCanvas.bindKey(true, 114, 8);// KEY'r'
		GameCanvas.bindKey(true, 116, 9);// KEY't'
		GameCanvas.bindKey(true, 100, 10);// KEY'd'
		GameCanvas.bindKey(true, 102, 11);// KEY'f'
		GameCanvas.bindKey(true, 103, 12);// KEY'g'
		GameCanvas.bindKey(true, 120, 13);// KEY'x'
		GameCanvas.bindKey(true, 99, 14);// KEY'c'
		GameCanvas.bindKey(true, 118, 15);// KEY'v'
		GameCanvas.bindKey(true, 122, 16);// KEY'z'
		GameCanvas.bindKey(true, 98, 17);// KEY'b'

		GameCanvas.bindKey(true, 69, 7);// KEY'E'
		GameCanvas.bindKey(true, 82, 8);// KEY'R'
		GameCanvas.bindKey(true, 84, 9);// KEY'T'
		GameCanvas.bindKey(true, 68, 10);// KEY'D'
		GameCanvas.bindKey(true, 70, 11);// KEY'F'
		GameCanvas.bindKey(true, 71, 12);// KEY'G'
		GameCanvas.bindKey(true, 88, 13);// KEY'X'
		GameCanvas.bindKey(true, 67, 14);// KEY'C'
		GameCanvas.bindKey(true, 86, 15);// KEY'V'
		GameCanvas.bindKey(true, 90, 16);// KEY'Z'
		GameCanvas.bindKey(true, 66, 17);// KEY'B'

		resetKeyState();
		resetQueue();
		currentScreen = 0;
		previousScreen = -1;
		hoverIndex = 1;
		dialogOpen = true;
		dirty5 = false;
		tickCount = 0;
		// fonts and sprites share one array, so a slot cleared through one is cleared for the
		// other.
		fonts = sprites;
		// All four level tables have 83 entries and start empty.
		tileData = new short[83][][];
		levelEvents = new short[83][][];
		cellFlags = new short[83][];
		labelTable = new String[83][];
		for (int ni = 0; ni < 83; ni++) {
			tileData[ni] = null;
			levelEvents[ni] = null;
			cellFlags[ni] = null;
			labelTable[ni] = null;
		}
		GameCanvas.endLoading();
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		// Sets the restart and redraw flags around resumeGame, marking header, body and footer for
		// redraw.
		restartFlag = true;
		dirty2 = true;
		resumeGame();
		dirtyFooter = dirtyHeader = dirtyBody = true;
	}
}
