/*
 * Runs the splash sequence, per-pet loyalty and progress records, floating text popups and sprite
 * caching, all kept in static state shared by every method. The splash handler is driven by state
 * ids and a tick counter: it loads packs and settings over the first few ticks, then draws a logo
 * and then a title, and switches screens after tick 220. Pet records are loaded from or saved to a
 * store keyed by the current tree. They are also kept in step with the tree nodes that
 * addPetProgress advances. Popups live in seven fixed slots that updatePopups moves each frame and
 * drawPopups paints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {
	static final int screenWidth = Config.screenWidth;
	private static int screenHeight = Config.screenHeight;
	private static int halfHeight = Config.screenHeight >> 1;
	private static String fadeTitle;
	private static int pendingReason;
	private static String pendingMessage;
	private static boolean pendingFade = false;
	private static boolean waitingInput = false;
	private static int currentScreen = -1;
	private static int tick = 0;
	private static boolean showSkip = true;
	private static Sprite currentPanel = null;
	private static Sprite currentMenu = null;
	private static StringBuffer logBuffer = new StringBuffer();
	private static String pendingText = null;
	private static int paletteIndex = 1;
	public static int gameMode = 0;
	static boolean[] flags = null;
	private static boolean[] extraFlags = null;
	private static boolean[] instruction = new boolean[20];
	private static int pendingItem = -1;
	private static int pendingSlot = -1;
	private static int pendingTarget = -1;
	private static int pendingSource = -1;
	private static int pendingNode = -1;
	private static int pendingRow = -1;
	private static int pendingColumn = -1;
	private static int timerLimit = 1000;
	private static int timerValue = 0;
	private static int timerStart;
	private static int stepCount = 0;
	private static int lastIndex = -1;
	private static int savedIndex;
	private static int[][] gridCells;
	private static boolean inputLocked = false;
	private static boolean dragActive = false;
	private static int frameCount = 0;
	private static int[] touchArea = new int[4];
	private static int[] dragArea = new int[4];
	private static int[] dragOffset = new int[2];
	private static int scrollOffset = 0;
	private static int[] viewArea = new int[4];
	private static long refreshInterval = 10000L;
	private static int[] equipSlotNumber = new int[5];
	private static int[] buttonArea = new int[4];
	private static byte[][] petRecords;
	private static int animStep = 0;
	/**
	 * Seven parallel popup slots; a slot is free when its timer is zero or below, and positions
	 * are fixed point with 8 fractional bits.
	 */
	private static int[] popupTimers = new int[7];
	private static String[] popupTexts = new String[7];
	private static int[] popupX = new int[7];
	private static int[] popupY = new int[7];
	private static int[] popupVelX = new int[7];
	private static int[] popupVelY = new int[7];
	private static int nextScreen = 2;
	/**
	 * Sprite slots indexed by pack entry id; the splash ticks fill entries 0, 2, 10, 16 and 56.
	 */
	static Sprite[] sprites = new Sprite[57];
	private static short[][] singleItems;
	private static short[][] petItems;
	private static byte[][] lootTableA;
	private static byte[][] lootTableB;
	private static byte[][] lootTableC;
	static int[][] iconTable;
	private static int[][] islandIds = { { 5 }, { 1, 2, 5 },
			{ 18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19,
					20, 21, 22, 23, 10, 5 }, { 1, 2, 5 }, { 2, 5 }, { 5 } };
	private static boolean splashPaused = false;
	private static boolean fromMenu;
	private static boolean drawLogo = true;
	private static boolean drawTitle = true;
	private static int busyCount = 0;
	private static boolean touchHeld;
	private static int lockCount = 0;
	static int eventCount = 0;
	static boolean treeVisible = false;
	static int language = 0;
	private static String[] recordNames;
	private static int bankLevel;
	private static int savedLevel;
	private static boolean hasSave;
	private static byte[] saveHeader;
	private static int petCursor;
	private static int petPage;
	private static boolean[] petUnlocked;
	public static Effects[] effectSlots;
	private static TreeNode currentTree;
	static int pendingIndex;
	private static Sprite[] splashImages;
	private static int selectedFlag;
	private static boolean hasSupportUrl;

	/**
	 * Event 0 opens dialog 8 and fills its labels; event 5 handles the pressed key. Key 4 closes
	 * the dialog and reopens the pet screen when flags[16] is set. Key 5 closes it and, when
	 * flags[3] is clear, selects the lowest set flag other than 38, then refreshes and shows a
	 * message.
	 */
	private static void handleAlert(int event, int key) {
		if (event == 0) {
			showDialog(8, true);
			preparePetScreen();
			setLabel(23, 6, getString(580));
			setLabel(23, 7, getString(581));
			setLabel(23, 2, getString(583));
			setLabel(23, 3, getString(582));
		}
		if (event == 5) {
			switch (key) {
			case 4:
				closeDialog(8, false, false, 0);
				if (flags[16]) {
					openPetScreen();
					return;
				}
				break;
			case 5:
				closeDialog(8, true, false, 0);
				if (!flags[3]) {
					for (int i = 0; i < flagCount; i++) {
						if (flags[i] && i != 38) {
							selectedFlag = i;
							break;
						}
					}
				}
				refreshPetScreen();
				showMessage(getString(584), 29);
				break;
			default:
				break;
			}
		}
	}

	private static void initLevelStats() {
		// One record per item row except one, shaped as id, loyalty, progress. The ids run 1 to
		// length minus 1, and both counters start at zero.
		petRecords = new byte[singleItems.length - 1][];
		for (int i = 0; i < petRecords.length; i++) {
			petRecords[i] = new byte[3];
			petRecords[i][0] = (byte) (i + 1);
			petRecords[i][1] = 0;
			petRecords[i][2] = 0;
		}
	}

	// Loads the pet status records saved for the current tree
	private static void loadLevelStats() {
		String savePath = new StringBuffer().append("PETSTATUS")
				.append(currentTree.values[1]).toString();
		byte[] data = null;
		// Reads only while active; otherwise, or when no record exists, the records fall back to
		// fresh defaults.
		if (isActive()) {
			data = GameCanvas.loadRecord(savePath);
		}
		int offset = 4;

		if (data != null && isActive()) {
			// The record count is read at byte 4, and each record follows as its length byte and
			// then its bytes, starting at byte 5.
			petRecords = new byte[GameCanvas.readByte(data, 4)][];

			for (int i = 0; i < petRecords.length; i++) {
				petRecords[i] = new byte[GameCanvas.readByte(data, ++offset)];
				for (int a = 0; a < petRecords[i].length; a++) {
					petRecords[i][a] = GameCanvas.readByte(data, ++offset);
				}
			}
			return;
		}
		initLevelStats();
	}

	// Saves the header, the record count, then each record's length and bytes
	private static void saveLevelStats() {
		String savePath = new StringBuffer().append("PETSTATUS")
				.append(currentTree.values[1]).toString();
		byte[] data = saveHeader;
		int size = 1;

		for (int i = 0; i < petRecords.length; i++) {
			size += petRecords[i].length;
			for (int a = 0; a < petRecords[i].length; a++) {
				size++;
			}
		}

		byte[] array = new byte[size + 4];
		int offset = 0;
		// The header is copied first, so the count lands at index data.length; the loader expects
		// it at byte 4, so the two layouts agree when the header is four bytes long.
		for (int i = 0; i < data.length; i++) {
			GameCanvas.writeByte(array, offset++, data[i]);
		}
		GameCanvas.writeByte(array, offset, (byte) petRecords.length);
		for (int i = 0; i < petRecords.length; i++) {
			GameCanvas.writeByte(array, ++offset, (byte) petRecords[i].length);
			for (int a = 0; a < petRecords[i].length; a++) {
				GameCanvas.writeByte(array, ++offset, petRecords[i][a]);
			}
		}

		GameCanvas.writeRecord(savePath, array);
	}

	/**
	 * Returns the loyalty stage of the record whose id matches, or -1 when no record has that id.
	 */
	private static int getPetLoyalty(int pid) {
		for (int i = 0; i < petRecords.length; i++) {
			if (petRecords[i][0] == pid) {
				return petRecords[i][1];
			}
		}
		return -1;
	}

	/**
	 * Same lookup as getPetLoyalty, but returns the progress byte.
	 */
	private static int getPetProgress(int pid) {
		for (int i = 0; i < petRecords.length; i++) {
			if (petRecords[i][0] == pid) {
				return petRecords[i][2];
			}
		}
		return -1;
	}

	private static void updatePetLabels() {
		TreeNode tree = getCurrentTree();
		setLabel(4, 3, GameCanvas.getText(tree.values[1], language, "\u00a0"));
		setLabel(4, 4, GameCanvas.getText(tree.values[2], language, "\u00a0"));
	}

	/**
	 * Counts records at the given loyalty stage whose item is either available or pending in group
	 * 1.
	 */
	private static int countPetsWithLoyalty(int loyalty) {
		int result = 0;

		for (int i = 0; i < petRecords.length; i++) {
			if ((isAvailable(1, findItemIndex(petRecords[i][0]))
					|| hasPending(1, findItemIndex(petRecords[i][0])))
					&& petRecords[i][1] == loyalty) {
				result++;
			}
		}

		return result;
	}

	/**
	 * Adds amount to the progress of the first child of node (i, j, 0), but only when that node's
	 * values[1] is 1. Stage values[3] goes 0 to 1 to 2, and each step costs the item's column 17
	 * value. For example, with a threshold of 10, progress 8 at stage 0 plus 5 gives 13, so the
	 * stage becomes 1 and 3 is carried over. At stage 2 progress no longer grows and is pinned to
	 * the threshold.
	 */
	public static void addPetProgress(int i, int j, int itemId, int amount) {
		TreeNode node;
		if ((node = findChild(i, j, 0)).values[1] == 1) {
			if (node.children[0].values[3] != 2) {
				node.children[0].values[7] += amount;
			}

			if (node.children[0].values[3] == 0
					&& node.children[0].values[7] >= getItemValue(itemId, 17)) {
				node.children[0].values[3] = 1;

				node.children[0].values[7] = node.children[0].values[7]
						- getItemValue(itemId, 17);
				recordMove(itemId, i, j);
				applyEvent(21, itemId, -1, -1);
				onProgress(2, 0);
			} else if (node.children[0].values[3] == 1
					&& node.children[0].values[7] >= getItemValue(itemId, 17)) {
				node.children[0].values[3] = 2;

				node.children[0].values[7] = getItemValue(itemId, 17);
				recordMove(itemId, i, j);
				applyEvent(12, itemId, -1, -1);
				onProgress(3, 0);
			}

			// Mirrors the node's new stage and progress into the matching pet record so the next
			// save keeps them.
			int loyalty = node.children[0].values[3];
			for (int a = 0; a < petRecords.length; a++) {
				if (petRecords[a][0] == itemId) {
					petRecords[a][1] = (byte) loyalty;
				}
			}

			int progress = node.children[0].values[7];
			for (int a = 0; a < petRecords.length; a++) {
				if (petRecords[a][0] == itemId) {
					petRecords[a][2] = (byte) progress;
				}
			}
		}

		// Runs whether or not the node qualified.
		animStep++;
		countEvent();
	}

	private static void showPetEffect(int i, int j) {
		TreeNode node = findChild(i, j, 0);
		int[] nodes = readSlots(i, j, 3, null);

		// values[8] picks the effect variant: 0 uses animation 6 with target mode 0, anything else
		// animation 29 with mode 3. The slot index comes from values[2].
		if (node.children[0].values[8] == 0) {
			effectSlots[node.children[0].values[2]].effect = Effects.create(
					nodes[0], nodes[1], 0, 4, 6, true, 0, 0, true, false, -1);
			effectSlots[node.children[0].values[2]].targetEffect = Effects
					.createTarget(nodes[0], nodes[1], 0, i, j,
							node.children[0].values[1]);
			return;
		}
		effectSlots[node.children[0].values[2]].effect = Effects.create(
				nodes[0], nodes[1], 0, 4, 29, true, 0, 0, true, false, -1);
		effectSlots[node.children[0].values[2]].targetEffect = Effects
				.createTarget(nodes[0], nodes[1], 3, i, j,
						node.children[0].values[1]);
	}

	/**
	 * Finds the first row whose column 14 equals itemId and returns the requested column, or -1 if
	 * none matches.
	 */
	private static int getItemValue(int itemId, int column) {
		for (int i = 0; i < singleItems.length; i++) {
			if (singleItems[i][14] == itemId) {
				return singleItems[i][column];
			}
		}
		return -1;
	}

	private static int findItemIndex(int itemId) {
		for (int i = 0; i < singleItems.length; i++) {
			if (singleItems[i][14] == itemId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps 0, 1 and 2 to the first entries of icon rows 11 to 13; any other id gives -1.
	 */
	private static int getTypeId(int id) {
		switch (id) {
		case 0:
			return iconTable[11][0];
		case 1:
			return iconTable[12][0];
		case 2:
			return iconTable[13][0];
		default:
			return -1;
		}
	}

	/**
	 * Maps 0, 1 and 2 to the first entries of icon rows 14 to 16; any other id gives -1.
	 */
	private static int getCategoryId(int id) {
		switch (id) {
		case 0:
			return iconTable[14][0];
		case 1:
			return iconTable[15][0];
		case 2:
			return iconTable[16][0];
		default:
			return -1;
		}
	}

	// Each row holds a result and the lowest level it applies from
	private static int lookupLootLevel(int table, int level) {
		byte[][] rows = null;

		switch (table) {
		case 0:
			rows = lootTableA;
			break;
		case 1:
			rows = lootTableB;
			break;
		case 2:
			rows = lootTableC;
			break;
		default:
			break;
		}

		// Thresholds are expected in ascending order. With rows {a,0},{b,5},{c,10}, level 7
		// returns b and level 12 returns c. A level below the first threshold matches no row and
		// gives -1.
		for (int i = 0; i < rows.length; i++) {
			if (i != rows.length - 1) {
				if (level >= rows[i][1] && level < rows[i + 1][1]) {
					return rows[i][0];
				}
			} else if (level >= rows[i][1]) {
				return rows[i][0];
			}
		}

		return -1;
	}

	/**
	 * True when the row's item id equals the first entry of any icon row from 29 to 32.
	 */
	private static boolean isSpecialItem(int itemIndex) {
		boolean result;
		short x;

		result = false;
		if ((x = singleItems[itemIndex][14]) == iconTable[29][0]
				|| x == iconTable[30][0] || x == iconTable[31][0]
				|| x == iconTable[32][0]) {
			result = true;
		}

		return result;
	}

	/**
	 * Takes the first free slot; when all seven are busy, the popup is dropped and false returned.
	 * Coordinates are shifted into 8-bit fixed point, and every popup starts drifting upward at 60
	 * pixels per second.
	 */
	static boolean addPopup(String text, int time, int x, int y, int z) {
		for (int i = 0; i < 7; i++) {
			if (popupTimers[i] <= 0) {
				popupTexts[i] = text;
				popupTimers[i] = time;
				popupX[i] = (x << 8);
				popupY[i] = (y << 8);
				popupVelX[i] = 0;
				popupVelY[i] = -60;
				return true;
			}
		}
		return false;
	}

	private static void clearPopups() {
		for (int i = 0; i < 7; i++) {
			popupTimers[i] = 0;
		}
	}

	private static void updatePopups() {
		for (int i = 0; i < 7; i++) {
			if (popupTimers[i] > 0) {
				// The timer counts down in frame milliseconds. Movement is velocity times elapsed
				// time: with 50 ms frames, -60 times 50 times 256 over 1000 gives -768, which is 3
				// pixels up.
				popupTimers[i] -= GameCanvas.frameTime;
				int vx = popupVelX[i];
				int vy = popupVelY[i];
				popupX[i] += (vx * (GameCanvas.frameTime << 8)) / 1000;
				popupY[i] += (vy * (GameCanvas.frameTime << 8)) / 1000;
			}
		}
	}

	private static void drawPopups(Graphics graphics) {
		// Popups are never painted while gameMode is 2.
		if (gameMode != 2) {
			for (int i = 0; i < 7; i++) {
				if (popupTimers[i] > 0) {
					currentPanel.drawString(graphics, popupTexts[i],
							GameCanvas.fromFixed(popupX[i]),
							GameCanvas.fromFixed(popupY[i]), 1);
				}
			}
		}
	}

	/**
	 * Opens pack /5, reads entry sid, builds a sprite from it and closes the pack again.
	 */
	public static Sprite loadSprite(int sid, boolean isIndexed) {
		GameCanvas.openPack("/5");
		byte[] rd = GameCanvas.readPackEntry(sid);
		Sprite sp = null;
		while (sp == null) {
			sp = new Sprite();
			sp.load(rd, 0);
		}
		GameCanvas.closePack();
		return sp;
	}

	private static boolean shouldPreload(int spId) {
		if (spId != 2) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the shared caches, then rebuilds cache 0 for every loaded sprite that passes
	 * isSpecialState. Sprite 2 and sprites 34 to 37 are skipped.
	 */
	private static void releaseSprites() {
		Sprite.clearCaches();
		Sprite.setCacheSize(0, 100);
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && shouldPreload(i) && isSpecialState(i)
					&& (i < 34 || i > 37)) {
				sprites[i].freeCache();
				sprites[i].buildCache(0);
			}
		}
	}

	/**
	 * Requests screen 1 first; the real target is kept in nextScreen along with whether the change
	 * came from a menu.
	 */
	private static void setScreen(int screen, boolean flag) {
		requestScreen(1, true, true);
		nextScreen = screen;
		fromMenu = flag;
	}

	// Event handler
	private void onStateEvent(int stateId) {
		// Initialize Splash
		if (stateId == 0) {
			splashPaused = false;
			splashImages = new Sprite[2];
			GameCanvas.openPack("/11");
			for (int i = 0; i < splashImages.length; i++) {
				splashImages[i] = new Sprite();
				splashImages[i].load(GameCanvas.readPackEntry(i), 0);
				splashImages[i].setBounds(0, 0, -1, -1);
				splashImages[i].prepare();
			}
			GameCanvas.closePack();
		}

		// Update Splash
		if (stateId == 1 && !splashPaused) {
			// The splash ends once tick passes 220, which is the end of the title phase drawn
			// below.
			if (tick > 220) {
				setScreen(3, false);
			}

			if (tick == 1) {
				((MIDlet) GloftPSHF.instance).getAppProperty("URL-SUPPORT");
				hasSupportUrl = true;
				GameCanvas.initSystem();

				// Failure to open the resource or read the version is ignored, so the log text may
				// lack the version.
				try {
					GameCanvas.openResource("/1");
					logBuffer.append(((MIDlet) GloftPSHF.instance)
							.getAppProperty("MIDlet-Version"));
				} catch (Exception exception) {
				}
				pendingText = logBuffer.toString();
				Sprite.initCaches();

				Sprite.setCacheSize(0, 100);
				Sprite.setCacheSize(1, 100);
				Launcher.start(GloftPSHF.instance, GloftPSHF.display,
						GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			} else if (tick == 2) {
				byte[] data;
				boolean loaded;
				// The settings record stores ints at offsets 4, 8, 12 and 16: bank level, two
				// on/off settings (1 means on), and language.
				if ((data = GameCanvas.readRecordStore(new StringBuffer()
						.append("").append(recordNames[11]).toString(), "")) == null) {
					loaded = false;
				} else {
					bankLevel = GameCanvas.readInt(data, 4);
					int firstSetting = GameCanvas.readInt(data, 8);
					int secondSetting = GameCanvas.readInt(data, 12);
					setEnabled(0, firstSetting == 1);
					setEnabled(1, secondSetting == 1);
					language = GameCanvas.readInt(data, 16);
					savedLevel = bankLevel;
					loaded = true;
				}
				hasSave = loaded;

				if (!loaded) {
					language = detectLanguage();
				}

				// Any language other than 0 is reset to 0
				int isDefault = 0;
				if (language == 0) {
					isDefault = 1;
				}
				if (0 == isDefault) {
					language = 0;
				}

				// Load tool setting
				if (currentMenu == null) {
					GameCanvas.openPack("/2");
					currentPanel = createSprite(0, -1, 0);
					short[] palette = (short[]) GameCanvas.loadResource(paletteIndex);
					currentPanel.setPalette(palette);
					currentPanel.buildCache(1);
					GameCanvas.closePack();

					(currentMenu = currentPanel).selectPalette(0);
					Sprite.finishInit();
				}

				showSplash(language);
			} else if (tick == 3) {
				// Pack /5 is opened here and left open, because tick 4 reads more entries from it
				// and closes it; reordering these ticks would read from a closed pack.
				int id[] = { 2, 16 };
				GameCanvas.openPack("/5");
				for (int i = 0; i < id.length; i++) {
					sprites[id[i]] = new Sprite();
					sprites[id[i]].load(GameCanvas.readPackEntry(id[i]), 0);
					if (isSpecialState(id[i]) && id[i] != 10
							&& shouldPreload(id[i])) {
						sprites[id[i]].buildCache(0);
					}
				}
			} else if (tick == 4) {
				int id[] = { 0, 10, 56 };
				for (int i = 0; i < id.length; i++) {
					sprites[id[i]] = new Sprite();
					sprites[id[i]].load(GameCanvas.readPackEntry(id[i]), 0);
					if (isSpecialState(id[i]) && id[i] != 10
							&& shouldPreload(id[i])) {
						sprites[id[i]].buildCache(0);
					}
				}
				GameCanvas.closePack();
			} else if (tick == 112) {
				initAudio();
				if (!hasSave) {
					setEnabled(0, true);
					setEnabled(1, true);
				}
			}
			tick++;
		}

		// Draw Splash
		if (stateId == 2) {
			// Ticks up to 110 show the logo on black and ticks 111 to 220 show the title on a
			// light background. Each flag lets its screen be painted only once.
			if (tick <= 220 && tick > 110) {
				if (drawTitle) {
					GameCanvas.graphics.setColor(0xF8F8F8F8);
					GameCanvas.fillRect(GameCanvas.graphics, 0, 0,
							screenWidth, screenHeight);
					splashImages[1].paintFrame(GameCanvas.graphics, 0, 0, 0,
							0, 0, 0);
					drawText(GameCanvas.graphics, getString(104), 0, 217,
							screenWidth, 22, 1, 1, 0);
				}
				drawTitle = false;
			} else if (tick <= 110) {
				if (drawLogo) {
					GameCanvas.graphics.setColor(0);
					GameCanvas.fillRect(GameCanvas.graphics, 0, 0,
							screenWidth, screenHeight);
					splashImages[0].paintFrame(GameCanvas.graphics, 0, 0, 0,
							0, 0, 0);
				}
				drawLogo = false;
			}
		}

		if (stateId == 4) {
			splashPaused = true;
		}
		if (stateId == 5) {
			splashPaused = false;
		}
	}

	static void saveNow() {
		resetPhase();
	}

	/**
	 * The pending action is cleared even when inactive and nothing is reset.
	 */
	private static void autoSave() {
		if (isActive()) {
			resetPhase();
		}
		GameCanvas.pendingAction = -1;
	}

	private static void beginBusy() {
		busyCount++;
	}

	private static void endBusy() {
		// Clamped so that extra end calls never drive the count below zero; endLock below works
		// the same way.
		if (--busyCount <= 0) {
			busyCount = 0;
		}
	}

	private static void beginLock() {
		lockCount++;
	}

	private static void endLock() {
		if (--lockCount <= 0) {
			lockCount = 0;
		}
	}

	/**
	 * Redraws the header only on a fresh press while screen 5 is current and flags[39] is clear.
	 */
	private static void setTouchHeld(boolean held) {
		// True only on the transition from released to held
		boolean justPressed = !touchHeld && held;
		touchHeld = held;
		if (justPressed && currentScreen == 5 && !flags[39]) {
			drawHeader();
		}
	}
}
