/*
 * Runs the canvas state machine: dispatchState routes each phase call by currentState, and state 1
 * is a staged loading screen while other states hand off to their own handlers. Loading advances
 * one step per phase-1 call, reading the step code from mapRegions[delayTimer][formatWidth] to
 * free or load sprites, read level tables, restore saved trees and parse a level byte stream into
 * nested int arrays kept in static fields. The update and paint phases share loadProgress and
 * loadTotal to draw a progress bar. pauseGame and resumeGame check currentState, lock on the
 * canvas and send phases 4 and 5, which stop and restart loading through busy.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {
	final static int screenWidth;

	static boolean resourcesReady;

	static boolean hasCharges;

	static boolean hasIcons;

	static int[][] tileGrid;

	static String titleText;

	static String subtitleText;

	private static boolean active;

	/**
	 * Set in state 0 from the IAP-EnableIAP application property. It is true only when that
	 * property equals "1".
	 */
	private static boolean iapAvailable;

	/**
	 * Picks the branch of dispatchState. States 0 and 1 are handled inline and the rest go to
	 * other handlers. pauseGame and resumeGame do nothing while it is 0 or below.
	 */
	public static int currentState;

	/**
	 * When it equals 3 on entering state 1, hintEnabled is set, which turns on the full level-data
	 * steps of the loading sequence.
	 */
	private static int defaultIndex;

	public static int frame;

	private static int resumeTicks;

	public static EffectPool activeFont;

	public static int scrollOffset;

	public static int menuDialog;

	static int coinCount;

	static int stageCount;

	final static int[] keyCodes;

	final static int itemCount;

	static boolean[] unlockedFlags;

	static int[] slotValues;

	static int[][] slotTable;

	public static ListView currentMenu;

	public static int dialogChoice;

	public static int combo;

	public static int bonus;

	public static boolean inputLock;

	static int bonusValue;

	static int focusedNpc;

	static int cameraX;

	static int cameraY;

	static int offsetX;

	static int offsetY;

	public static int offsetZ;

	static int altLayer;

	static int sectionIndex;

	static int routeIndex;

	static int eventIndex;

	static int[][] levelData2;

	static int[][][] mapTiles;

	static int[][][] levelMap;

	static int[][][] routeTable;

	static int[] itemIds2;

	static int eventCount;

	static int[][][][] mapLayers;

	static int regionCount;

	static EffectPool currentFrame;

	public static int activeLevel;

	static byte fontSize;

	public static int screenId;

	/**
	 * Sprite slots that the loading sequence must keep or load. The release step frees every
	 * sprite slot not listed here, and the load step fills the listed slots in sorted order.
	 */
	private static int[] activeSpriteIds;

	static EffectPool[] sprites;

	static short[][] levelTiles;

	static short[][] enemyLayer;

	static short[][] itemLayer;

	static short[][] bgLayer;

	static short[][] spikeLayer;

	static short[][] doorLayer;

	static short[][] wallLayer;

	static short[][] ladderLayer;

	static byte[][] platformLayer;

	static byte[][] waterLayer;

	static byte[][] coinLayer;

	static short[][] decorLayer;

	static short[][] trapLayer;

	static short[][] exitLayer;

	static int[][] limitTable;

	private static int[][] scoreTable;

	static int[][] rewardTable;

	private static int[][] mapRegions;

	/**
	 * Cursor into the current loading row mapRegions[delayTimer]. Each finished step moves it
	 * forward, and a step that must wait leaves it where it is so the same step runs again on the
	 * next call.
	 */
	private static int formatWidth;

	/**
	 * Selects the loading row in mapRegions. Entering state 1 sets it from screenId: 5 for screen
	 * 2, 1 for screen 4, 2 for screen 5 and 0 for screen 9.
	 */
	private static int delayTimer;

	/**
	 * Set by phase 4 and cleared by phase 5 and on entering state 1. While it is set, phase 1 runs
	 * no loading step.
	 */
	private static boolean busy;

	private static boolean hintEnabled;

	/**
	 * Position in activeSpriteIds of the next sprite to load. It goes back to 0 when the sequence
	 * finishes.
	 */
	private static int loadIndex;

	/**
	 * Denominator of the progress bar. Phase 1 raises it to at least 1 before the bar can divide
	 * by it.
	 */
	private static int loadTotal;

	/**
	 * Numerator of the progress bar. Phase 1 caps it at loadTotal, so a step that repeats while
	 * waiting cannot push it past full.
	 */
	private static int loadProgress;

	public static boolean inGame;

	static int currentLevel2;

	public static int currentLevel;

	public static int bestScore;

	public static boolean levelReset;

	/**
	 * Four bytes built from MIDlet-Version: a zero, then the major, minor and micro numbers.
	 */
	private static byte[] appVersionBytes;

	static short[][][] frameData;

	/**
	 * For sprites listed in animatedIds, a separate array per frame. For every other sprite it is
	 * the same array object as frameData, so both fields see the same frames.
	 */
	static short[][][] tps;

	static short[][] tileFlags;

	static String[][] tileLabels;

	public static int[][] chunkHeader;

	private static byte[][] chunkTilesA;

	private static byte[][] chunkTilesB;

	private static byte[][] chunkTilesC;

	static boolean[] chunkDirty;

	static boolean[] chunkLoaded;

	private static boolean chunkLocked;

	static int specialIndex;

	static boolean inputLocked;

	static boolean debugOverlay;

	static boolean hudVisible;

	static boolean animBlocked;

	static int[][] regionTable;

	static TreeNode actionTree;

	static TreeNode pauseScreen;

	static boolean menuHighlighted;

	static boolean menuConfirmed;

	static boolean menuCancelled;

	public static byte[][][] bytesData;

	private static EffectPool[] menuSprites;

	public static boolean minimapDirty;

	static int pressedKey;

	static int cursorStep;

	/**
	 * Sprite ids whose frame tables get their own copy in tps when screen 9 loads.
	 */
	private static int[] animatedIds;

	private static int[][] primaryGrid;

	private static int[][] secondaryGrid;

	public static Graphics screenGraphics = null;

	static boolean isPaused;

	private static long nowMillis;

	static boolean gameStarted;

	static MIDlet midlet;

	private long frameTime;

	private static long baseTime;

	private static int hudFlags;

	/**
	 * Handles one phase for the current state. Phase 0 enters state 1, phase 1 runs one loading
	 * step, phase 2 paints, phase 3 clears the sprite list and inGame, and phases 4 and 5 come
	 * from pauseGame and resumeGame. States 2, 3, 5, 9, 10 and 11 send the phase straight to their
	 * own handlers.
	 */
	private void dispatchState(int phase) {
		switch (currentState) {
			case 0:
				if (phase == 0) {
					// Clears both grids cell by cell. This relies on secondaryGrid having at least
					// the shape of primaryGrid.
					for (int j = 0; j < primaryGrid.length; j++) {
						for (int k = 0; k < primaryGrid[j].length; k++) {
							primaryGrid[j][k] = 0;
							secondaryGrid[j][k] = 0;
						}
					}

					appVersionBytes = new byte[4];
					// Expects a version of three dot-separated whole numbers. For example "1.2.3"
					// splits at the first and last dot into "1", "2" and "3", which gives the
					// bytes {0, 1, 2, 3}.
					String version = ((MIDlet) GloftPSHF.instance).getAppProperty("MIDlet-Version");
					String major = version.substring(0, version.indexOf('.'));
					String minor = version.substring(version.indexOf('.') + 1, version.lastIndexOf('.'));
					String micro = version.substring(version.lastIndexOf('.') + 1);
					appVersionBytes[0] = (byte) 0;
					appVersionBytes[1] = (byte) Integer.parseInt(major);
					appVersionBytes[2] = (byte) Integer.parseInt(minor);
					appVersionBytes[3] = (byte) Integer.parseInt(micro);
					if (((MIDlet) GloftPSHF.instance).getAppProperty("IAP-EnableIAP") != null &&
							((MIDlet) GloftPSHF.instance).getAppProperty("IAP-EnableIAP").equals("1")) {
						iapAvailable = true;
					} else {
						iapAvailable = false;
					}

				}

				if (phase == 1) {
					// On update, state 0 only asks for scene 2.
					PetGameScreens.setPendingScene(2, false);
				}

				break;

			case 1:
				if (phase == 0) {
					// The flag marks a save slot change, meaning bestScore differs from the slot
					// in use. Only then is the registry saved, switched to the new slot and
					// reloaded. Setting levelData2 to null forces the map-data step to parse the
					// level again.
					boolean flag = false;
					if (currentLevel != bestScore) {
						flag = true;
					}

					if (defaultIndex == 3) {
						hintEnabled = true;
					} else {
						hintEnabled = false;
					}
					currentLevel = bestScore;
					if (flag) {
						PetRegistry.saveAll();
						PetRegistry.selectSave(currentLevel);
						PetRegistry.loadNodeState();
						SoundRegistry.requestUpdate();
						levelData2 = null;
					}

					// Resets the player node that actionTree.values[1] points to and the matching
					// node in pauseScreen. Each node gets its starting values, its children are
					// cleared, and the action node gets six new empty children. The registry,
					// screens and world are then rebuilt in the order listed.
					if (levelReset) {
						int index = actionTree.values[1];
						PetGameScreens.updateSprites();
						TreeNode node = actionTree.children[index];
						node.values[1] = 1000;
						node.values[2] = 0;
						node.values[3] = 0;
						node.values[4] = 0;
						node.values[75] = 0;
						node.values[76] = 0;
						node.values[77] = 1;
						// Only the first childCount slots are set to null before the count goes
						// back to zero, so addEmptyChild starts filling again from slot 0.
						for (int j1 = 0; j1 < node.childCount; j1++) {
							node.children[j1] = null;
						}

						node.childCount = 0;
						for (int k1 = 0; k1 < 6; k1++) {
							PetRegistry.addEmptyChild(node);
						}

						TreeNode node1 = pauseScreen.children[index];
						node1.values[1] = 1000;
						node1.values[2] = 0;
						node1.values[3] = 0;
						node1.values[4] = 0;
						for (int l1 = 0; l1 < node1.childCount; l1++) {
							node1.children[l1] = null;
						}

						node1.childCount = 0;
						PetRegistry.allocateFlagMatrix();
						PetRegistry.bumpCounterC();
						PetRegistry.stampTime();
						PetRegistry.initCounters();
						PetRegistry.allocateStorage();
						PetRegistry.incrementCounter();
						PetRegistry.resetState();
						PetGameScreens.initRecords();
						PetGameScreens.refreshStatusLabels();
						PetRegistry.refreshCounters();
						Entity.updateAllLayerLists();
						resetWorld();
						ScreenManager.setAllFlags(false);
						PetRegistry.setSelection(-1, -1);
						ScreenManager.setCursor(-1, -1);
						menuDialog = 1;
						levelData2 = null;
						PetRegistry.finishTurn();
						SoundRegistry.requestUpdate();
						animBlocked = false;
						inputLocked = false;
					}
					// Clears the per-load state before a new sequence starts: the step cursor, the
					// progress and the busy flag.
					levelReset = false;
					busy = false;
					PetGameScreens.tickCooldown();
					formatWidth = 0;
					loadProgress = 0;

					if (inGame) {
						SoundRegistry.setActive(0, 0, false);
						if (hintEnabled) {
							// In hint mode sprite slot 56 is dropped before the loading background
							// is drawn from sprite 10. Otherwise sprite 0 is drawn.
							if (sprites[56] != null) {
								sprites[56] = null;
							}
							sprites[10].paint(screenGraphics, 0, 64, 85, 0, 0, 0);
						} else {
							sprites[0].paint(screenGraphics, 123, 0, 0, 0, 0, 0);
						}
					}
					if (!hintEnabled && (screenId == 5 || screenId == 6 || screenId == 7 || screenId == 8)) {
						SoundRegistry.selectTrack(1);
					}
					// Sets the loading row and the sprites to keep for the target screen. Screens
					// 2 and the default keep the previous activeSpriteIds as they are.
					switch (screenId) {
						default:
							break;

						case 2:
							delayTimer = 5;
							break;

						case 4:
							delayTimer = 1;
							activeSpriteIds = (new int[]{
									2, 10, 16
							});
							break;

						case 5:
							delayTimer = 2;
							ScreenManager.resetEntities();
							ScreenManager.initBuffers();
							menuHighlighted = false;
							menuConfirmed = false;
							menuCancelled = false;
							SoundRegistry.restoreLevel(0);
							// Slot 6 appears twice in this list. After sorting, the load step
							// loads it once, because the second time the slot is no longer null.
							activeSpriteIds = (new int[]{
									0, 3, 4, 5, 6, 7, 8, 10, 12, 13, 14, 15, 45, 34, 35, 36, 37, 41, 42, 46, 47,
									48, 49, 50, 51, 52, 33, 40, 6, 54
							});
							break;

						case 9:
							delayTimer = 0;
							activeSpriteIds = (new int[]{
									8
							});
							// Screen 9 decodes the frame tables of all 83 sprite entries at once
							// here, instead of going through the staged load step.
							preloadResource("/8");
							for (int l = 0; l < 83; l++) {
								int spriteId = l;
								byte[] spriteBytes = loadEntry(l);

								// Each frame record has an 8-byte header followed by (count + 1) shorts.
								int frameCount = 0;
								int offset = frameCount;
								// This pass only counts frames. Each record is an 8-byte header,
								// then the count short and count more shorts, so it spans 8 +
								// (count + 1) * 2 bytes. For example, a count of 3 makes a record
								// 16 bytes long.
								for (; offset < spriteBytes.length; offset += 8, offset += readShort(spriteBytes, offset) + 1 << 1) {
									frameCount++;
								}

								int wantedId = spriteId;
								boolean found = false;
								int k4 = 0;
								// Linear search that decides whether this sprite needs its own
								// copy of the frame tables.
								do {
									if (k4 >= animatedIds.length) {
										break;
									}

									if (animatedIds[k4] == wantedId) {
										found = true;
										break;
									}

									k4++;
								} while (true);
								boolean animated = found;
								int readPos = 0;
								frameData[spriteId] = new short[frameCount][];
								if (animated) {
									tps[spriteId] = new short[frameCount][];
								} else {
									tps[spriteId] = frameData[spriteId];
								}
								tileFlags[spriteId] = new short[frameCount];
								tileLabels[spriteId] = new String[frameCount];
								int frameIndex = 0;
								do {
									if (frameIndex >= frameCount) {
										break;
									}

									// Reads 5 + count shorts, which covers the 8-byte header (four
									// shorts) plus the count+1 shorts, the whole record. For a
									// count of 3 that is 8 shorts, or 16 bytes.
									int valueCount = 5 + readShort(spriteBytes, readPos + 8);
									short frameKind = readShort(spriteBytes, readPos);
									// A kind-1 frame stores one short fewer. The read position is
									// then moved past the skipped short so the next record still
									// lines up.
									if (frameKind == 1) {
										valueCount--;
									}
									if (animated) {
										tps[spriteId][frameIndex] = new short[valueCount];
									}
									frameData[spriteId][frameIndex] = new short[valueCount];
									tileLabels[spriteId][frameIndex] = null;
									// For sprites that are not animated, tps[spriteId] is the same
									// array as frameData[spriteId], so these values fill
									// frameData.
									short[] values = tps[spriteId][frameIndex];
									for (int k6 = 0; k6 < valueCount; k6++) {
										values[k6] = readShort(spriteBytes, readPos);
										readPos += 2;
									}

									if (frameKind == 1) {
										readPos += 2;
									}
									frameIndex++;
								} while (true);
								flushSpriteFlags(spriteId, false);
								SoundRegistry.restoreLevel(spriteId);
							}

							releaseResources();
							break;
					}

					// The text and visibility of the loading screen depend on the mode. Hint mode
					// hides cells 8 and 2 and shows cell 9. Normal mode shows text chosen by a
					// random offset from 0 to 3 added to 105.
					if (inGame) {
						if (hintEnabled) {
							SoundRegistry.setActive(0, 1, false);
							SoundRegistry.setCellFlag(0, 8, false);
							SoundRegistry.setCellFlag(0, 2, false);
							SoundRegistry.setCellFlag(0, 9, true);
						} else {
							SoundRegistry.setCellText(0, 2, getString(randomRange(0, 3) + 105));
							SoundRegistry.setCellFlag(0, 9, false);
							SoundRegistry.setActive(0, 1, true);
							SoundRegistry.setCellFlag(0, 8, true);
							SoundRegistry.setCellFlag(0, 2, true);
						}
					}
					if (activeSpriteIds != null && activeSpriteIds.length > 1) {
						// Sorted so the load step requests sprite ids in ascending order.
						sortAscending(activeSpriteIds, true);
					}
					loadTotal = activeSpriteIds != null ? activeSpriteIds.length : 0;

					// For screen 5, each loading step adds 3 to the progress, and the sprite step
					// adds 1 per sprite. For example, 30 sprite ids and a row of 12 step codes
					// give 30 + 3 * 10 = 60. The row length minus 2 is multiplied by 3 here.
					if (inGame && screenId == 5) {
						loadTotal += 3 * (mapRegions[2].length - 2);

					}
					if (inGame) {
						loadProgress = 0;
					}
				}
				// Runs one step of the staged loading sequence; finishing the sequence skips the progress clamp.
				loadStep: {
					if (phase == 1 && !busy) {
						// The step code at the cursor decides what this call does. A code that no
						// case matches leaves formatWidth unchanged, so that step comes up again
						// on every call.
						switch (mapRegions[delayTimer][formatWidth]) {
							default:
								break;

							case 1: // Release Sprites
								// Frees every sprite slot not listed in activeSpriteIds and sets
								// it to null, so memory is released before the next sprites load.
								for (int i = 0; i < sprites.length; i++) {
									boolean spriteCommon = false;
									if (activeSpriteIds != null) {
										for (int k = 0; k < activeSpriteIds.length; k++) {
											if (activeSpriteIds[k] == i) {
												spriteCommon = true;
												break;
											}
										}

									}
									if (!spriteCommon) {
										if (sprites[i] != null) {
											sprites[i].free();
										}
										sprites[i] = null;
									}
								}

								if (inGame && screenId == 5) {
									loadProgress += 3;

								}
								formatWidth++;
								break;

							case 2: // Load Next Sprites
								if ((activeSpriteIds != null ? activeSpriteIds.length : 0) == 0) {
									formatWidth++;
									break;
								}
								// Loads up to three sprites per call to spread the work across
								// frames. The resource pack is opened when the first sprite starts
								// and released when the last one is done.
								for (int j = 0; j < 3; j++) {
									if (loadIndex == 0) {
										preloadResource("/5");
									}
									if (loadIndex < (activeSpriteIds != null ? activeSpriteIds.length : 0)) {
										int l = activeSpriteIds[loadIndex];
										if (sprites[l] == null) {
											// Slots 47, 48 and 49 are counted but never loaded
											// here.
											switch (l) {
												case 47:
												case 48:
												case 49:
													break;

												default:
													byte[] spriteBytes = loadEntry(l);
													sprites[l] = new EffectPool();
													sprites[l].load(spriteBytes, 0);
													// Frame caching is skipped for slot 10 and for any
													// id the registry does not allow.
													if (PetRegistry.isAllowedState(l) && l != 10) {
														sprites[l].cacheFrames(0);
													}
													break;

											}
										}
										loadIndex++;
									}
									if (loadIndex == (activeSpriteIds != null ? activeSpriteIds.length : 0)) {
										releaseResources();
									}

									if (inGame) {
										loadProgress++;
									}
								}

								// The cursor moves on only after every listed sprite is loaded.
								// Until then this step runs again.
								if (loadIndex >= (activeSpriteIds != null ? activeSpriteIds.length : 0)) {
									formatWidth++;
								}
								break;

							case 3:
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 4:
								// chunkLocked makes sure AnimationCursor.init runs only once,
								// however many times this step runs.
								if (!chunkLocked) {
									AnimationCursor.init();
									chunkLocked = true;
								}
								preloadResource("/6");
								chunkLoaded[0] = true;
								// Chunk 0 gets its three tile tables from the entries listed in
								// chunkHeader[0], and its sprite from the slot in
								// chunkHeader[0][3]. That sprite must already be loaded by the
								// sprite step.
								chunkTilesA[0] = loadEntry(chunkHeader[0][0]);
								chunkTilesC[0] = loadEntry(chunkHeader[0][2]);
								chunkTilesB[0] = loadEntry(chunkHeader[0][1]);
								EffectPool dustSprite = sprites[chunkHeader[0][3]];
								AnimationCursor.load(0, chunkTilesB[0], chunkTilesA[0], chunkTilesC[0], dustSprite);
								releaseResources();

								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 5:
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								// Outside the game, the target screen starts at once. In the game
								// in normal mode, the step waits without moving the cursor until
								// key 11 or 5 is pressed. Hint mode, or one of those keys, starts
								// the screen and plays sound 6 if a key was pressed.
								if ((!inGame || pressedKey != 11 && pressedKey != 5) && !hintEnabled) {
									if (!inGame) {
										startScreen(screenId);
										loadIndex = 0;
										break loadStep;
									}
									break;
								}

								if (pressedKey == 11 || pressedKey == 5) {
									playSound(6, false);
								}
								startScreen(screenId);
								loadIndex = 0;
								sprites[10] = null;
								break loadStep;

							case 6:
								if (hintEnabled) {
									preloadResource("/7");
									// Loads the tables from fixed indices of pack "/7" and
									// compacts each one right after. Indices 9 to 11, 14, 17 and
									// 18 are not read here.
									bgLayer = (short[][]) loadObject(0);
									doorLayer = (short[][]) loadObject(1);
									enemyLayer = (short[][]) loadObject(2);
									spikeLayer = (short[][]) loadObject(3);
									itemLayer = (short[][]) loadObject(4);
									wallLayer = (short[][]) loadObject(5);
									ladderLayer = (short[][]) loadObject(6);
									limitTable = (int[][]) loadObject(7);
									levelTiles = (short[][]) loadObject(8);
									platformLayer = (byte[][]) loadObject(12);
									// Hint mode only: restores two trees from the "Tree" and
									// "TreeRes" records. Both records start with a 4-byte prefix
									// that is removed before decoding.
									waterLayer = (byte[][]) loadObject(13);
									coinLayer = (byte[][]) loadObject(15);
									decorLayer = (short[][]) loadObject(16);
									trapLayer = (short[][]) loadObject(19);
									exitLayer = (short[][]) loadObject(20);
									scoreTable = (int[][]) loadObject(21);
									rewardTable = (int[][]) loadObject(22);

									levelTiles = compactRows(levelTiles);
									enemyLayer = compactRows(enemyLayer);
									bgLayer = compactRows(bgLayer);
									itemLayer = compactRows(itemLayer);
									spikeLayer = compactRows(spikeLayer);
									doorLayer = compactRows(doorLayer);
									wallLayer = compactRows(wallLayer);
									ladderLayer = compactRows(ladderLayer);
									limitTable = PetGameScreens.compactRows(limitTable);

									platformLayer = compactByteRows(platformLayer);
									waterLayer = compactByteRows(waterLayer);
									coinLayer = compactByteRows(coinLayer);
									decorLayer = compactRows(decorLayer);
									trapLayer = compactRows(trapLayer);
									exitLayer = compactRows(exitLayer);

									scoreTable = PetGameScreens.compactRows(scoreTable);
									rewardTable = PetGameScreens.compactRows(rewardTable);

									releaseResources();
								}
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 7:
								if (hintEnabled) {
									preloadResource("/10");
									Entity.loadGroup(0);
									Entity.prepareGroups();
									releaseResources();
								}

								if (inGame && screenId == 5) {
									loadProgress += 3;
								}
								formatWidth++;
								break;

							case 8:
								if (hintEnabled) {
									byte[] treeBytes;
									int loaded;
									if ((treeBytes = loadRecord("Tree")) == null) {
										loaded = 0;
									} else {
										byte[] treeBody = new byte[treeBytes.length - 4];
										for (int j7 = 4; j7 < treeBytes.length; j7++) {
											treeBody[j7 - 4] = treeBytes[j7];
										}

										actionTree = TreeNode.fromBytes(treeBody);
										byte[] resBytes;
										if ((resBytes = loadRecord("TreeRes")) != null) {
											byte[] resBody = new byte[resBytes.length - 4];
											for (int k7 = 4; k7 < resBytes.length; k7++) {
												resBody[k7 - 4] = resBytes[k7];
											}

											pauseScreen = TreeNode.fromBytes(resBody);
										}
										loaded = 1;
									}

									// With no saved tree, a default action tree and pause tree are
									// built, each with one player node. New ids are one more than
									// the largest existing value, so they never clash. The action
									// node also gets six empty children, and save slot 0 is
									// selected.
									if (loaded == 0) {
										actionTree = new TreeNode();
										actionTree.type = 0;
										actionTree.values = new int[2];
										actionTree.values[0] = TreeNode.maxValueOf(actionTree, 0) + 1;
										actionTree.values[1] = -1;
										actionTree.childCount = 0;
										pauseScreen = new TreeNode();
										pauseScreen.type = 0;
										pauseScreen.values = new int[2];
										pauseScreen.values[0] = TreeNode.maxValueOf(pauseScreen, 0) + 1;
										pauseScreen.values[1] = -1;
										pauseScreen.childCount = 0;
										TreeNode node2 = new TreeNode();
										node2.type = 1;
										node2.values = new int[78];
										node2.values[0] = TreeNode.maxValueOf(actionTree, 1) + 1;
										node2.values[1] = 1000;
										node2.values[2] = 0;
										node2.values[3] = 0;
										node2.values[4] = 0;
										node2.values[77] = 1;
										actionTree.addChild(node2);
										for (int l7 = 0; l7 < 6; l7++) {
											PetRegistry.addEmptyChild(node2);
										}

										TreeNode node3 = new TreeNode();
										node3.type = 1;
										node3.values = new int[78];
										node3.values[0] = TreeNode.maxValueOf(pauseScreen, 1) + 1;
										node3.values[1] = 1000;
										node3.values[2] = 0;
										node3.values[3] = 0;
										node3.values[4] = 0;
										pauseScreen.addChild(node3);
										PetRegistry.selectSave(0);
										PetRegistry.bumpStateCounter();
									} else {
										// A restored tree selects the save slot stored in
										// actionTree.values[1], but only when ScreenManager is not
										// active.
										if (ScreenManager.isActive() == false) {
											PetRegistry.selectSave(actionTree.values[1]);
										}
									}
								}
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}
								formatWidth++;
								break;

							case 9:
								// Places items for groups 0 to 5 and sets up object group 0 before
								// the later steps set up groups 1 to 5.
								PetRegistry.updateTimers();
								loadItemPositions(0);
								loadItemPositions(1);
								loadItemPositions(2);
								loadItemPositions(3);
								loadItemPositions(4);
								loadItemPositions(5);
								setupLevelObjects(0);
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}
								formatWidth++;
								break;

							case 10: // Load map data
								// Sprite slots 34, 36 and 37 are dropped before the level is
								// parsed.
								sprites[34] = null;
								sprites[36] = null;
								sprites[37] = null;
								PetGameScreens.updateSprites();
								// The level is parsed only when levelData2 is null. A change of
								// save slot or a level reset sets it to null on entering state 1.
								// Otherwise the arrays already parsed are kept.
								if (levelData2 == null) {
									for (int l3 = 0; l3 < itemIds2.length; l3++) {
										itemIds2[l3] = -1;
									}
									routeIndex = 0;
									eventCount = 0;
									eventIndex = 0;
									sectionIndex = 0;
									altLayer = 1000;
									int[] routeCounts = new int[80];
									int[] tileCounts = new int[80];
									int[] mapCounts = new int[80];
									int[][] stepCounts = new int[80][10];
									int sectionCursor = -1;
									int routeCursor = -1;
									preloadResource("/9");
									byte[] levelBytes = loadEntry(0);
									releaseResources();

									// First pass: count the records of every section.
									int scanPos = 0;
									// This pass must move through the stream exactly as the second
									// pass does. It skips each record as its opcode byte plus
									// ScreenManager.itemCategory(op) bytes. Opcode 1 opens a
									// section, 2 opens a route, 10/13/14 are map records, 20/21
									// are tile records, 126/127 are ignored, and anything else is
									// a step of the current route.
									if (levelBytes.length > 0) {
										while (scanPos < levelBytes.length) {
											byte op = readByte(levelBytes, scanPos);
											scanPos += 1 + ScreenManager.itemCategory(op);
											switch (op) {
												case 1:
													sectionCursor++;
													routeCursor = -1;
													routeCounts[sectionCursor] = 0;
													tileCounts[sectionCursor] = 0;
													mapCounts[sectionCursor] = 0;
													continue;

												case 2:
													routeCursor++;
													routeCounts[sectionCursor]++;
													stepCounts[sectionCursor][routeCursor] = 0;
													continue;

												case 10:
												case 13:
												case 14:
													mapCounts[sectionCursor]++;
													continue;

												case 20:
												case 21:
													tileCounts[sectionCursor]++;
													continue;

												case 126:
												case 127:
													continue;

												default:
													stepCounts[sectionCursor][routeCursor]++;
													continue;
											}
										}
									}
									// altLayer becomes the section count. Every per-section array
									// is then sized exactly from the counts above, so the second
									// pass can fill them by index without growing them.
									levelData2 = new int[altLayer = sectionCursor + 1][];
									routeTable = new int[altLayer][][];
									for (int i6 = 0; i6 < altLayer; i6++) {
										routeTable[i6] = new int[routeCounts[i6]][];
									}

									mapTiles = new int[altLayer][][];
									for (int j6 = 0; j6 < altLayer; j6++) {
										mapTiles[j6] = new int[tileCounts[j6]][];
									}

									levelMap = new int[altLayer][][];
									for (int k6 = 0; k6 < altLayer; k6++) {
										levelMap[k6] = new int[mapCounts[k6]][];
									}

									mapLayers = new int[altLayer][][][];
									for (int l6 = 0; l6 < altLayer; l6++) {
										mapLayers[l6] = new int[routeCounts[l6]][][];
										for (int k7 = 0; k7 < routeCounts[l6]; k7++) {
											mapLayers[l6][k7] = new int[stepCounts[l6][k7]][];
										}
									}

									// Second pass: decode the records.
									int section = -1;
									int route = -1;
									int step = -1;
									int tile = -1;
									int mapEntry = -1;
									int pos = 0;
									if (levelBytes.length > 0) {
										while (pos < levelBytes.length) {
											byte op;
											// Second pass: each record is decoded into its array
											// using the running section, route, step, tile and
											// map-entry indices. Opcode 1 resets the indices below
											// the section level, and opcode 2 resets the step
											// index.
											switch (op = readByte(levelBytes, pos)) {
												case -16:
												case -15:
												case -14:
												case -13:
												case -12:
												case -11:
												case -9:
												case -8:
												case -7:
												case -6:
												case -5:
												case -4:
												case -3:
												case -2:
												case -1:
												case 101:
												case 102:
												case 103:
												case 104:
												case 105:
												case 106:
												case 107:
												case 108:
												case 109:
												case 110:
												case 118:
												case 122:
												case 123: {
													step++;
													if (op == -9) {
														// activeLevel records the section that holds the
														// step with opcode -9.
														activeLevel = section;
													}
													// Steps of this family are 9 ints with entry[6] set
													// to 0. entry[1] is always an unsigned byte. The
													// opcode then decides how many more bytes follow and
													// how wide they are: bytes are masked with 255, and
													// shorts and ints are read whole.
													mapLayers[section][route][step] = new int[9];
													int[] entry = mapLayers[section][route][step];
													pos = ScreenManager.readOpcode(levelBytes, pos, entry);
													entry[6] = 0;
													entry[1] = readByte(levelBytes, pos) & 255;
													pos++;
													switch (entry[0]) {
														case -16:
														case -14:
														case -11:
														case -2:
														case 104:
														case 105:
														case 107:
															entry[2] = -1;
															entry[3] = -1;
															break;

														case -15:
														case -13:
														case -8:
														case 103:
														case 109:
														case 110:
														case 112:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = -1;
															break;

														case -12:
														case -1:
														case 101:
														case 102:
														case 118:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															break;

														case -9:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[4] = readByte(levelBytes, pos) & 255;
															pos++;
															break;

														case -7:
														case -6:
														case -4:
														case 108:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[4] = readShort(levelBytes, pos);
															pos += 2;
															break;

														case -5:
														case 106:
															entry[2] = readShort(levelBytes, pos);
															pos += 2;
															entry[3] = -1;
															break;

														case -3:
															entry[2] = readInt(levelBytes, pos);
															pos += 4;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															break;

														case 122:
														case 123:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															break;

														default:
															break;
													}
													// Some step opcodes also copy one of their values
													// into slot 12 of the route that contains them.
													// Opcode 108 stores the constant 3 instead.
													switch (entry[0]) {
														case -15:
														case -14:
														case -13:
														case -12:
														case -5:
														case -3:
															routeTable[section][route][12] = entry[2];
															continue;

														case -6:
														case -4:
															routeTable[section][route][12] = entry[4];
															continue;

														case 108:
															routeTable[section][route][12] = 3;
															continue;

														default:
															continue;
													}
												}

												case -10:
												case 50:
												case 51:
												case 52:
												case 53:
												case 54:
												case 55:
												case 56:
												case 57:
												case 58:
												case 59:
												case 63:
												case 64:
												case 67:
												case 68:
												case 69:
												case 70:
												case 71:
												case 72:
												case 73:
												case 74: {
													step++;
													// Steps of this family are marked with entry[6] = 1
													// and entry[1] = 0. Opcode -10 is the only one here
													// that fills entries 7 and 8.
													mapLayers[section][route][step] = new int[9];
													int[] entry = mapLayers[section][route][step];
													pos = ScreenManager.readOpcode(levelBytes, pos, entry);
													entry[6] = 1;
													entry[1] = 0;
													switch (entry[0]) {
														case -10:
															entry[2] = readShort(levelBytes, pos);
															pos += 2;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[4] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[7] = readShort(levelBytes, pos);
															pos += 2;
															entry[8] = readShort(levelBytes, pos);
															pos += 2;
															continue;

														case 50:
														case 57:
														case 72:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[4] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[5] = readByte(levelBytes, pos) & 255;
															pos++;
															continue;

														case 51:
															entry[2] = readShort(levelBytes, pos);
															pos += 2;
															entry[3] = -1;
															continue;

														case 52:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = readShort(levelBytes, pos);
															pos += 2;
															entry[4] = readShort(levelBytes, pos);
															pos += 2;
															continue;

														case 53:
														case 58:
															entry[2] = -1;
															entry[3] = -1;
															continue;

														case 54:
														case 55:
															entry[2] = readInt(levelBytes, pos);
															pos += 4;
															continue;

														case 56:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[4] = readByte(levelBytes, pos) & 255;
															pos++;
															continue;

														case 59:
														case 67:
														case 69:
														case 70:
														case 71:
														case 73:
														case 74:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = -1;
															continue;

														case 63:
															entry[2] = readShort(levelBytes, pos);
															pos += 2;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															continue;

														case 64:
															entry[2] = readShort(levelBytes, pos);
															pos += 2;
															entry[3] = readShort(levelBytes, pos);
															pos += 2;
															entry[4] = readByte(levelBytes, pos) & 255;
															pos++;
															continue;

														case 68:
															entry[2] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[3] = readByte(levelBytes, pos) & 255;
															pos++;
															entry[4] = readByte(levelBytes, pos) & 255;
															pos++;
															continue;

														default:
															continue;
													}
												}

												case 1: {
													section++;
													route = -1;
													step = -1;
													tile = -1;
													mapEntry = -1;
													// A section header is 12 ints. Slots 3, 9 and 11
													// start at 0, 1 and 1. Slot 4 is the section's route
													// count minus 2, so a section with 5 routes stores
													// 3.
													levelData2[section] = new int[12];
													int[] header = levelData2[section];
													pos = ScreenManager.readOpcode(levelBytes, pos, header);
													header[1] = readByte(levelBytes, pos) & 255;
													pos++;
													header[6] = readShort(levelBytes, pos);
													pos += 2;
													header[7] = readShort(levelBytes, pos);
													pos += 2;
													header[8] = readShort(levelBytes, pos);
													pos += 2;
													header[5] = readShort(levelBytes, pos);
													pos += 2;
													header[10] = readByte(levelBytes, pos) & 255;
													pos++;
													header[3] = 0;
													header[9] = 1;
													header[11] = 1;
													levelData2[section][4] = routeCounts[section] - 2;
													continue;
												}

												case 2: {
													route++;
													// A route entry is 14 ints. Slots 5, 3, 7 and 4 are
													// read in that order, and the rest start at zero.
													// Slot 12 may be filled later by the steps of this
													// route.
													routeTable[section][route] = new int[14];
													int[] routeEntry = routeTable[section][route];
													pos = ScreenManager.readOpcode(levelBytes, pos, routeEntry);
													routeEntry[5] = readShort(levelBytes, pos);
													pos += 2;
													routeEntry[3] = readByte(levelBytes, pos) & 255;
													pos++;
													routeEntry[7] = readShort(levelBytes, pos);
													pos += 2;
													routeEntry[1] = 0;
													routeEntry[2] = 0;
													routeEntry[4] = readByte(levelBytes, pos) & 255;
													pos++;
													routeEntry[6] = 0;
													routeEntry[9] = 0;
													routeEntry[10] = 0;
													routeEntry[11] = 0;
													routeEntry[12] = 0;
													routeEntry[13] = 0;
													routeEntry[8] = 0;
													step = -1;
													continue;
												}

												case 10:
												case 13:
												case 14: {
													mapEntry++;
													// Map records are 7 ints. Opcode 10 reads two
													// int/short/byte groups. Opcodes 13 and 14 read two
													// bytes and a short and set the rest to zero.
													levelMap[section][mapEntry] = new int[7];
													int[] mapRecord = levelMap[section][mapEntry];
													pos = ScreenManager.readOpcode(levelBytes, pos, mapRecord);
													switch (mapRecord[0]) {
														case 10:
															mapRecord[1] = readInt(levelBytes, pos);
															pos += 4;
															mapRecord[2] = readShort(levelBytes, pos);
															pos += 2;
															mapRecord[3] = readByte(levelBytes, pos) & 255;
															pos++;
															mapRecord[4] = readInt(levelBytes, pos);
															pos += 4;
															mapRecord[5] = readShort(levelBytes, pos);
															pos += 2;
															mapRecord[6] = readByte(levelBytes, pos) & 255;
															pos++;
															continue;

														case 13:
														case 14:
															mapRecord[1] = readByte(levelBytes, pos) & 255;
															pos++;
															mapRecord[2] = readByte(levelBytes, pos) & 255;
															pos++;
															mapRecord[3] = readShort(levelBytes, pos);
															pos += 2;
															mapRecord[4] = 0;
															mapRecord[5] = 0;
															mapRecord[6] = 0;
															continue;

														default:
															continue;
													}
												}

												case 20:
												case 21: {
													tile++;
													// Tile records are 4 ints, with the single byte read
													// stored in slot 2 and slot 3 set to -1.
													mapTiles[section][tile] = new int[4];
													int[] tileRecord = mapTiles[section][tile];
													pos = ScreenManager.readOpcode(levelBytes, pos, tileRecord);
													tileRecord[1] = 0;
													switch (tileRecord[0]) {
														case 20:
														case 21:
															tileRecord[2] = readByte(levelBytes, pos) & 255;
															pos++;
															tileRecord[3] = -1;
															continue;

														default:
															continue;
													}
												}

												case 126:
												case 127:
													// Records the parser does not decode are skipped by
													// the same length rule the counting pass uses, which
													// keeps the two passes aligned.
													pos += 1 + ScreenManager.itemCategory(op);
													continue;

												default:
													pos += 1 + ScreenManager.itemCategory(op);
													continue;
											}
										}
									}
									// After a new parse, ScreenManager resumes the game if it is
									// active.
									if (ScreenManager.isActive()) {
										ScreenManager.resumeGame();
									}
								}
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 11:
								if (hintEnabled) {
									PetRegistry.loadDate();
								}
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 12:
								if (hintEnabled) {
									PetGameScreens.loadPetStatus();
								}
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 13:
								if (hintEnabled) {
									PetRegistry.loadInventory();
								}
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 14:
								if (hintEnabled) {
									PetRegistry.storageLoad();
									PetRegistry.loadCollections();
									PetRegistry.loadAchievements();
								}
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 15:
								if (hintEnabled) {
									// One row of 33 ints for each row of levelTiles. This depends
									// on the level-table step having run earlier in the same row.
									regionTable = new int[levelTiles.length][33];
								}
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 16:
								if (hintEnabled) {
									// The platform is checked only when IAP was turned on by the
									// application property. Otherwise active keeps its earlier
									// value. The two results clear different sets of slots.
									if (iapAvailable) {
										active = PlatformInfo.isEnabled();
									}
									if (!active) {
										SoundRegistry.clearSlot(14, false);
										SoundRegistry.clearSlot(15, false);
										SoundRegistry.clearSlot(16, false);
										SoundRegistry.clearSlot(17, false);
										SoundRegistry.clearSlot(18, false);
										SoundRegistry.clearSlot(19, false);
										SoundRegistry.clearSlot(20, false);
										SoundRegistry.clearSlot(21, false);
										SoundRegistry.clearSlot(22, false);
										SoundRegistry.clearSlot(23, false);
										SoundRegistry.clearSlot(78, false);
									} else {
										SoundRegistry.clearSlot(25, false);
									}
								}

								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 17:
								if (hintEnabled && isLoaded()) {
									pointsToNext(getLanguageCode(currentLevel2));
								}

								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 18:
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 19:
								setupLevelObjects(1);
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 20:
								setupLevelObjects(2);
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 21:
								setupLevelObjects(3);
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 22:
								setupLevelObjects(4);
								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;

							case 23:
								setupLevelObjects(5);
								// Makes an entity for each child of the current player node. A
								// value of 0 in values[9] selects the short spawn form. In every
								// case the node's id from values[0] is stored in dataSlots[16],
								// which links the entity back to its node.
								TreeNode node = PetRegistry.getCurrentPlayerNode();
								for (int k = 0; k < node.childCount; k++) {
									TreeNode node1 = node.children[k];
									if (node1.values[9] == 0) {
										Entity entity = Entity.spawn(1,
												node1.values[1],
												node1.values[2],
												node1.values[3],
												node1.values[4],
												node1.values[8],
												node1.values[9],
												false);

										entity.dataSlots[16] = node1.values[0];
									} else {
										Entity entity1 = Entity.spawnExtended(1,
												node1.values[1],
												node1.values[2],
												node1.values[3],
												node1.values[4],
												node1.values[5],
												node1.values[6],
												node1.values[7], node1.values[10], false);

										entity1.dataSlots[16] = node1.values[0];
									}
								}

								if (inGame && screenId == 5) {
									loadProgress += 3;
								}

								formatWidth++;
								break;
						}
						// Guards the division in the paint phase. It also caps progress, because
						// steps that repeat, such as the waiting step, keep adding 3.
						if (loadTotal <= 0) {
							loadTotal = 1;
						}
						if (loadProgress >= loadTotal) {
							loadProgress = loadTotal;
						}
					}
				}

				if (phase == 2) {
					if (inGame) {
						if (minimapDirty) {
							if (defaultIndex == 3) {
								// minimapDirty makes the loading background draw again once after
								// a resume, because phase 5 sets it.
								sprites[10].paint(screenGraphics, 0, 64, 85, 0, 0, 0);
								drawLabel(getString(688), 0, 9);
							} else {
								sprites[0].paint(screenGraphics, 123, 0, 0, 0, 0, 0);
							}
							minimapDirty = false;
						}
						SoundRegistry.refreshSlot(0);
						// The bar width comes from frame 4 of sprite 0's table. The cell is
						// narrowed to the filled width, drawn, then set back. For example,
						// progress 30 of 60 with a width of 100 fills 50, and the value in cell 6
						// moves to frameData[0][4][2] + 50.
						short barWidth = frameData[0][4][5];
						int filled = (loadProgress * barWidth) / loadTotal;
						SoundRegistry.setCellValue(0, 4, 5, filled);
						SoundRegistry.setCellValue(0, 6, 2, frameData[0][4][2] + filled);
						SoundRegistry.resetCell(0);
						SoundRegistry.setCellValue(0, 4, 5, barWidth);
						// The prompt text appears only in normal mode, once progress is full and
						// bit 0x80 of hudFlags is set. This matches the step that waits for key 11
						// or 5.
						if (hintEnabled == false && loadProgress >= loadTotal && (hudFlags & 0x80) != 0) {
							drawLabel(getString(33), 0, 14);
						}
					} else if (screenId != 3) {
						if (screenId == 9) {
							menuSprites[1].paint(screenGraphics, 0, 63, 62, 0, 0, 0);
							SoundRegistry.drawAlignedText(screenGraphics, getString(104), 0, 125, screenWidth, 22, 1, 1, 0);
						}
					}
				}

				if (phase == 3) {
					activeSpriteIds = null;
					inGame = false;
				}
				if (phase == 4) {
					// Phase 4 stops loading steps until resume.
					busy = true;
				}
				if (phase == 5) {
					busy = false;
					if (hintEnabled) {
						SoundRegistry.clearHoldFlag();
					}
					minimapDirty = true;
				}
				return;

			case 2:
				runLoadPhase(phase);
				return;

			case 3:
				runSetupPhase(phase);
				return;

			case 5:
				runPhase(phase);
				return;

			case 9:
				updateSoundMenu(phase);
				return;

			case 10:
				updateLevelSelect(phase);
				return;

			case 11:
				updateStageSelect(phase);
				break;

			default:
				break;
		}
	}

	/**
	 * Does nothing before the first state. isPaused is set, sound is refreshed and phase 4 is sent
	 * while holding the canvas lock. Any exception is swallowed.
	 */
	public final void pauseGame() {
		if (currentState <= 0) {
			return;
		}
		synchronized (this) {
			try {
				if (!isPaused) {
					isPaused = true;
				}
				SoundPlayer.refreshSound();
				dispatchState(4);
			} catch (Exception _ex) {
			}
		}
	}

	/**
	 * Only when the game really was paused, the clocks restart at the current time, the scene is
	 * reset and key state is cleared. That way time and keys from the pause do not carry over. The
	 * remaining refreshes run on every call, and then phase 5 is sent. Exceptions are swallowed.
	 */
	public final void resumeGame() {
		if (currentState <= 0) {
			return;
		}
		synchronized (this) {
			resumeTicks = 0;
			try {
				GameEngine p = this;
				if (isPaused) {
					long now;
					nowMillis = now = System.currentTimeMillis();
					baseTime = now;
					p.frameTime = now;
					isPaused = false;
					p.resetScene();
					gameStarted = true;
					clearKeyState();
				}
				SoundRegistry.clearPending();
				// Marks chunk 0 as dirty so it is handled again after the resume.
				chunkDirty[0] = true;
				if (currentState == 5) {
					PetRegistry.updateTimers();
				}
				if (inputLocked) {
					debugOverlay = true;
					hudVisible = true;
					specialIndex = -1;
					SoundRegistry.setCellSelected(12, cursorStep, true);
				}
				// Flag 29 forces fontSize to 3 on every resume.
				if (unlockedFlags[29]) {
					fontSize = 3;
				}
				dispatchState(5);
			} catch (Exception _ex) {
			}
		}
	}

	/**
	 * Loads sprite entry i into a new EffectPool. Frames are cached with j only when j is not
	 * negative and the registry allows id i. k is not used.
	 */
	public static EffectPool loadSprite(int i, int j, int k) {
		EffectPool sprite = new EffectPool();
		sprite.load(loadEntry(i), 0);
		if (j >= 0 && PetRegistry.isAllowedState(i)) {
			sprite.cacheFrames(j);
		}
		return sprite;
	}
}
