/*
 * Holds the shared state of a MIDP Canvas that also implements Runnable, so one object can be
 * shown on a Display and driven by a thread through its run method. Almost every field is static,
 * so the state lives on the class itself and is reached the same way whether or not an instance
 * exists; only frameTick and frameTime belong to an instance. Public static fields can be read and
 * written from any class, package-private ones from the same package, and private ones only here.
 * Fields without an initializer start as null, 0 or false, so each array and object must be
 * assigned before first use.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Being final, the class cannot be subclassed. As a concrete Canvas subclass it must supply
 * paint(Graphics), and as a Runnable it must supply run().
 */
public final class GameEngine extends Canvas implements Runnable {
    /**
     * The four screen fields are final and are set exactly once in the static block from
     * ScreenSize. Code later in that block, such as centerX, depends on them already holding
     * values.
     */
    /**
     * Used with screenHeight to build the edge scroll zones, to place the cleared bottom bar 18
     * pixels above the bottom edge and to centre the cursor, so every position derived here
     * follows the current canvas size.
     */
    /**
     * Main game canvas.
     */
	/**
	 * These four are blank static finals: the language requires each to be assigned exactly once
	 * in a static initializer, and their values cannot change after that, unlike the mutable
	 * settings below.
	 */
	static final int GRID_COLUMNS;
	static final int GRID_ROWS;
	static final int CELL_WIDTH;
	static final int CELL_HEIGHT;
    /**
     * loaded, hasCharges and hasIcons are plain flags. resetFrameState always leaves hasCharges
     * false and hasIcons true.
     */
	/**
	 * These three toggles start false, because static booleans default to false until something
	 * assigns them.
	 */
	static boolean soundOn;
	static boolean vibrationOn;
	static boolean musicOn;
    /**
     * purchaseSelection reads column 0 of a row as the amount to spend. Rows 0 to 3 serve the
     * non-Cash currency and rows 4 to 7 serve Cash, so the grid must have at least eight rows
     * before a purchase runs.
     */
    /**
     * Loaded the first time the session screen opens and kept afterwards, because the load only
     * runs while this is still null.
     */
	/**
	 * A two-dimensional int array is an array of row arrays, and rows may differ in length. If the
	 * outer array is created with only its first dimension, each row is null until assigned, so a
	 * row's length must be checked per row.
	 */
	static int[][] textLayout;
	static String titleText;
	static String subtitleText;
	static String hintText;
	static String footerText;
    /**
     * -1 means nothing is chosen. Session state 6 sends footerText2 only once this is 0 or more.
     */
	static int textColor;
    /**
     * Set to "Cash" or "Coin" just before the store-unavailable notice is shown, so it records
     * which currency the refused purchase was for; nothing in this dispatcher clears it.
     */
	static String statusText;
	static int statusTimer;
    /**
     * menuCommand is the session state for this frame and commandState the state for the last one.
     * Both are set to -1 on entry, so any reported state other than -1 counts as a change.
     */
	/**
	 * These are private, so only code in this class can read or change these input and timer
	 * values.
	 */
	private static int menuCommand;
    /**
     * runCommand switches on commandState. Its starting value of -1 falls through to the default
     * branch, so no action runs until another value is stored.
     */
	private static int timerTicks;
    /**
     * Countdown set when session state 1 is entered and reduced by frameDelta each frame. When it
     * reaches 0 or below, a new session is started.
     */
	private static int keyState;
	private static boolean active;
	/**
	 * Set in state 0 from the IAP-EnableIAP application property. It is true only when that
	 * property equals "1".
	 */
	private static boolean timerLocked;
	static boolean paintPending;
	static boolean exiting;
    /**
     * Last value read from GameState.state(). It is read again only when frameRequested is set or
     * the value is still 0; otherwise the cached value is reused.
     */
	/**
	 * Per-instance frame counter, set back to zero by the constructor.
	 */
	/**
	 * frameTick is an instance field, unlike nearly all the others, so each GameEngine object has
	 * its own copy while the static fields are shared by every instance.
	 */
	private int frameTick;
	private static boolean isPaused;
	public static boolean gameStarted;
	static boolean keepCursor;      // SoundRegistry: the game menu keeps its cursor (enterState, handleInput)
    /**
     * The three slot indices use -1 to mean no slot. Any other value indexes the 20-entry slot
     * arrays below.
     */
	/**
	 * Picks the branch of dispatchState. States 0 and 1 are handled inline and the rest go to
	 * other handlers. pauseGame and resumeGame do nothing while it is 0 or below.
	 */
	public static int screenId;
	/** The list screens' selected entry (-1: none); screenId is the state. */
	static int selectedSlot = -1;
	/**
	 * When it equals 3 on entering state 1, hintEnabled is set, which turns on the full level-data
	 * steps of the loading sequence.
	 */
	private static int nextScreenId;
    /**
     * Running tick total, kept in 0..65535 by the mask in the update pass.
     */
	public static int frame;
	/**
	 * State a switch goes to when paint carries it out (gameStarted set); -1 when none is pending.
	 */
	public static int previousScreenId;
	/**
	 * Cursor into the current loading row mapRegions[delayTimer]. Each finished step moves it
	 * forward, and a step that must wait leaves it where it is so the same step runs again on the
	 * next call.
	 */
    /**
     * Load progress counter: the advance branch of runLoadPhase does work at steps 1–4 and 32,
     * increments it on every call, and moves to state 9 once it passes 60.
     */
	static int screenTimer;
	private static int resumeTicks;
	public static int menuIndex;
	public static boolean hasSave;
	public static boolean confirmReset;
	private static int menuScroll;
	private static EffectPool menuCursor;
	public static EffectPool menuFrame;
	/**
	 * A StringBuffer is mutable: appending grows it in place, and setLength(0) empties it so the
	 * same buffer can be reused without allocating.
	 */
	private static StringBuffer textBuffer;
	public static String infoText;
    /**
     * Used only as the object index for the font's character map in load step 2.
     */
	private static int infoTimer;
	public static int cursorX;
	public static int cursorY;
	public static int cursorWidth;
	static int cameraX;
	static int cameraY;
	static int cameraTarget;
    static int currentScreen;
    /**
     * Stored as 8.8 fixed point, so 700 << 8 = 179200 stands for 700.0. Dividing by 256 or
     * shifting right by 8 gives back the whole part.
     */
    /**
     * Slide rate for panels 48 and 49. Each update moves the scaled position by slideSpeed *
     * frameDelta / 1000, e.g. 25600 * 40 / 1000 = 1024 scaled units, which is 4 pixels given that
     * a 300-pixel travel starts at 300 << 8.
     */
	private static int cameraSpeed;
    /**
     * itemCount is taken from this array's length in a single assignment, so it stays at 50 and
     * always matches the array if ids are added or removed.
     */
    /**
     * Maps a panel index to the layout screen that owns it; the slide code reads entries 48 and 49
     * when it moves focus after a panel settles.
     */
    /**
     * Maps a key index to the slot number passed to SoundRegistry and updateScreen; the per-key
     * arrays below use the same key index.
     */
	/**
	 * final fixes only the array reference: KEY_CODES can never point to another array, but its
	 * elements stay writable. It must be assigned once in a static initializer.
	 */
	static final int[] KEY_CODES;
	static final int KEY_COUNT;
    /**
     * Starts as null. purchaseSelection indexes entries 39, 40 and 18, so the array must exist and
     * hold at least 41 entries before any purchase is settled.
     */
    /**
     * Parallel arrays indexed by panel number; panel 48 is driven by screen 5 and panel 49 by
     * screen 6 below, and panelVisible also gates pointer drawing and the choice of focus lists.
     */
    /**
     * Per-key or per-feature switches indexed up to flagCount; several fixed indices (38 to 45)
     * gate behaviour in key handling and board painting.
     */
    /**
     * Read at fixed slots such as 16, 39 and 48, which decide whether the handlers take optional
     * actions.
     */
	/**
	 * These declarations do not allocate the four arrays. Indexing one before it is assigned
	 * throws NullPointerException, and indexing past its length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static boolean[] keysDown;
	static boolean[] keysPressed;
	static boolean[] keysReleased;
	static int[] keyTimers;
    /**
     * Index [1] holds the pixel offset tested against the slide limits and index [2] the same
     * offset scaled up by 256 (an opening starts it at 300 << 8); updates change [2] and derive
     * [1] through toPixels, so progress below a pixel carries over between frames.
     */
	static int[][] tileGrid;
    /**
     * On entry 48, bit 0x10 is set when screen 5 starts without a touch screen and bit 0x20 is
     * cleared on every opening-slide update; no other bits are changed here.
     */
	static int[] levelRows;
	static int[] levelCols;
    /**
     * One row per queued message: column 0 type, 1 always set to 1, 2 sub-parameter, 3 a 0/1
     * marker set from the type, 4 set to -1.
     */
	static int[][] mapRegions;
	static String[] labelNames;
	static String[] tileLabels;
	static String debugLabel;
    /**
     * Number of queued messages, from 0 to 4; queueMessage drops anything past four.
     */
	static int mapWidth;
	static int mapHeight;
    /**
     * Shared list; screen 46 marks it active on event 9 and reopens it at the stored scroll
     * position when a scroll is being restored.
     */
	public static ListView currentMenu;
	public static int levelIndex;
    /**
     * Dialog rectangle as x, y, width, height; paintBoard clips to it and skips entries drawn
     * outside it.
     */
	public static int[] levelThemes;
	public static int stageIndex;
	public static int currentLevel;
	public static int currentSubStage;
	public static int screenY;
    /**
     * These six arrays run in parallel over the same 20 slot indices. Resize all of them together
     * so that a slot index is valid in each one.
     */
    /**
     * itemVisible, itemEnabled, itemKinds, itemIds and itemSelected are parallel per-entry arrays
     * read by index from 0 to itemTotal - 1.
     */
	/**
	 * Public arrays: any class can change their elements directly, so every reader sees the same
	 * contents rather than its own copy.
	 */
	public static boolean[] unlockedFlags;
	public static boolean[] achievementFlags;
	public static int[] counters;
	public static int[] gemTotals;
	public static int[] slotValues;
	public static boolean[] tipsShown;
	public static int lives;
	public static boolean levelCompleted;
	public static boolean levelFailed;
    /**
     * Set again after every paintBoard pass and cleared after the first board-drawn entry, so the
     * background strips and cell 71/16 are drawn once per pass.
     */
	private static boolean scrollLocked;
	static int playerX;
	static int playerY;
	static int playerVelX;
	static int playerVelY;
	static int cameraX2;
	static int cameraY2;
	static int playerState;
	static int playerFrame;
	static int playerDirection;
	static int playerHealth;
	static int playerMaxHealth;
	static int playerTimer;
	public static int score;
	static int targetX;
	static int targetY;
    /**
     * Each button and icon array has three entries. buttonPressed and iconPressed hold -1 when
     * nothing is pressed.
     */
    /**
     * Value chosen by each options-panel row: command 2, 3 or 4 selects optionValues[cmd - 2], so
     * the array needs at least as many entries as rows shown.
     */
	static int[] activeUnits;
	static int[] returnQueue;
	static int activeUnitCount;
    /**
     * Number of options-panel rows: counts 1 to 3 build the focus list {2}, {2, 3} or {2, 3, 4},
     * and the pointer moves down 22 pixels for each row below three.
     */
	static int returnQueueSize;
    /**
     * Selects one row of rewardInfo and of rewardEntries when screen 39 starts; it must be a valid
     * row of both.
     */
	static int offsetX;
	static int offsetY;
    /**
     * Per reward: a non-zero column 1 gives label 9 the text at index column 7, otherwise label 9
     * is emptied; column 8 is always the text index of label 20.
     */
	static int[][] unitStates;
    /**
     * Per reward, a list of entries whose element 0 is a type; only type 10 is read here, with
     * three base amounts in elements 1 to 3 and three extras in 4 to 6.
     */
	/**
	 * Three- and four-dimensional arrays are nested arrays. For example, unitScripts[a][b][c][d]
	 * dereferences three intermediate arrays, and any of them may be null or differ in length from
	 * its siblings.
	 */
	static int unitCount;
	static int[][][] mapTiles;
	static int[][][] levelMap;
	static int[][][] beatStates;
	static int[] tileFlags;
	static int tileCount;
	static int[] entryOffsets;
	static int[][][][] unitScripts;
    /**
     * savedArea, savedFreeCursor and savedViewState are copied back by screen 32 while restoreArea
     * is set; the flag is cleared on copy, so the restore runs at most once per save.
     */
	static int layerCount;
	static boolean ended;
	static EffectPool titleFrame;
	static AnimationCursor fontRenderer;
	static boolean npcDone;
	static boolean paused;
	static int lastTickCount;
	static int borderScroll;
    /**
     * Cycles through 0..19. The draw pass highlights the focused sprite for values below 10 and
     * shows the unhighlighted form for 10 and above.
     */
	static int borderTimer;
	static boolean bootPhase;
	public static boolean musicPlaying;
	public static boolean soundPlaying;
    /**
     * Distance the options panel rises above 160: the slide-in stops at 160 - panelOffset pixels
     * and phase 7 starts the close from there.
     */
	static int currentMusic;
	static boolean musicLoop;
	static boolean musicPending;
    /**
     * Multiplies the progressFor result to give the value written into element 8 of screen 4.
     */
	private static int musicVolume;
    /**
     * Last level seen by the statistics update; while it is 0 a level change only records the new
     * level, so the level 49 hints fire only on later changes.
     */
	private static int soundVolume;
	static int currentSound;
	static boolean soundLoop;
	static boolean soundPending;
	public static int language;
	public static byte languageCode;
	static int[] numberTable;
    /**
     * Progress flags for screen 33: a touched flag is set when the actor's frame overlaps a target
     * and a left flag when it later stops overlapping; they are raised in target order and are not
     * reset in this dispatcher.
     */
	static boolean introDone;
	static boolean outroDone;
	static boolean creditsDone;
	static boolean tutorialDone;
	static boolean hudVisible;
	static boolean hudDirty;
	static boolean mapVisible;
	static boolean statsVisible;
	static int pendingIndex;
    /**
     * Reused by the screen 33 overlap tests together with actorRect, one holding the layout target
     * and the other the actor's current frame, so no arrays are created per frame.
     */
	static int[] angleTable;
	static int[] keyUsage;
	static int spawnTimer;
	static int spawnType;
	static int spawnIndex;
	static int spawnInterval;
	static int gameOverTimer;
	static int enemyCount;
	static boolean enemyActive;
	static int enemyTimer;
    /**
     * Holds 24 rectangles of four ints each.
     */
	static int[][] effectList;
	static int effectStep;
	public static int effectCount;
	static int focusedNpc;
	static int focusedItem;
	public static int focusedTile;
	static int[] effectTypes;
	static boolean inCutscene;
	static int cutsceneStep;
	static int cutsceneTimer;
	static int[] dialogStates;
	static int dialogStep;
	static boolean dialogVisible;
	static boolean dialogPending;
	private static int dialogIndex;
    /**
     * Rapid-tap buffer of up to four distinct key codes, with -1 marking an empty slot.
     */
	private static int[] dialogLengths;
	/**
	 * These are long, so values past the int limit of 2147483647 fit without wrapping; a
	 * millisecond count passes that limit after about 24.8 days.
	 */
	private static long baseTime;
    /**
     * Longest gap in milliseconds between distinct key presses before recordKey starts a fresh
     * buffer.
     */
	private static long nowMillis = 10000L;
	static int phaseTimer;
	static int phaseState;
	static byte phaseType;
	static int partySize;
	static EffectPool menuTextRenderer;
	static boolean moveLocked;
	static int movePower;
	static int moveTimer;
    /**
     * Countdown for phase state 2, reduced by frameDelta on each type-2 event.
     */
	private static int moveIndex;
	private static int moveFrame;
	static int routeIndex;
	static int[] routeIndices;
	static int routeCount;
	static int[] routeColor;
    /**
     * Each row is read as column 0, a record id looked up through findRecordIndex, and column 1, a
     * tribe id.
     */
	/**
	 * A byte[][] like this is a list of independent byte arrays, and each may have its own length.
	 */
	public static byte[][] scenes;
	static int sceneIndex;
    /**
     * Seven parallel label slots share this index; a slot is drawn only while its timer is
     * positive, and its x and y pass through roundShift before drawing.
     */
	static int[] sceneOffsets;
	static String[] sceneNames;
	static int[] objectSchedules;
	static int[] objectTargets;
	static int[] objectStates;
	static int[] objectTimers;
	public static int objectCount;
	/**
	 * Sprite slots that the loading sequence must keep or load. The release step frees every
	 * sprite slot not listed here, and the load step fills the listed slots in sorted order.
	 */
	private static int[] slotWidths;
    /**
     * Fixed at 314 entries, as far as the ids Actor draws (125, 136, 310, 312, 313; overlaySprites
     * is this array too, SoundRegistry.initLevels), all null until they are filled.
     */
	static EffectPool[] sprites;
	/**
	 * levelTiles and the layers below are the eleven per-type tables that getLayerData picks by
	 * type numbers 0 to 10; types 6 to 10 are also the ones countCollectibles scans.
	 */
	/**
	 * short elements hold -32768 to 32767. Storing a larger int needs a cast that wraps, so 40000
	 * becomes -25536.
	 */
	static short[][] levelTiles;
	static short[][] enemyLayer;
	static short[][] itemLayer;
	static short[][] bgLayer;
	static short[][] spikeLayer;
	static short[][] doorLayer;
	static short[][] wallLayer;
	static short[][] ladderLayer;
	/**
	 * byte elements are signed, -128 to 127. A stored 200 reads back as -56, and masking with 0xFF
	 * gives 200 again when the data is treated as unsigned.
	 */
	static byte[][] chunkData;
	static byte[][] chunkMasks;
	static byte[][] chunkFlags;
	static short[][] platformLayer;
	static short[][] waterLayer;
	static short[][] coinLayer;
    /**
     * Reward constants read only from column 0: rows 0 to 5 are tier and extra rewards in pairs,
     * rows 6 to 8 base bonus percents per node type, and rows 9 and 10 are shown as plain numbers
     * on screen 30.
     */
	static int[][] viewBounds;
	static int[][] hudOffsets;
	static int[][] limitTable;
    /**
     * Six rows of different lengths, from one entry up to 24. The rows are literal tables and are
     * not computed here.
     */
	private static int[][] tabOrders;
    /**
     * Row i holds the minimum score for level i in column 0 and a progress amount in column 1;
     * rows must ascend by column 0 for levelForScore to work.
     */
	private static int[][] levelThresholds;
	private static int activeLevel;
	/**
	 * Selects the loading row in tabOrders. Entering state 1 sets it from screenId: 5 for screen
	 * 2, 1 for screen 4, 2 for screen 5 and 0 for screen 9.
	 */
	private static int dayLength;
	/**
	 * Set by phase 4 and cleared by phase 5 and on entering state 1. While it is set, phase 1 runs
	 * no loading step.
	 */
	private static boolean isRunning;
	/**
	 * Cleared by resetLevelState; while false, drawMenuButtons never re-enables cells 19 and 20 of
	 * screen 56.
	 */
	private static boolean dirtyFlag;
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
	private static boolean animEnabled;
	private static boolean musicEnabled;
	public static boolean hasKeyHint;
	public static boolean menuReady;
	public static boolean nightMode;
	public static boolean rainOn;
	public static boolean barsVisible;
	public static boolean fogOn;
	private static boolean reduceMotion;
	public static boolean autoSave;
    /**
     * The update pass sets largeText only while this is 0 or below, and largeText gates the
     * overlay and controls drawing.
     */
	public static int waitCount;
	public static boolean largeText;
    /**
     * While positive, the viewport is kept busy and the two mapData cells stay 0 outside map mode.
     * A negative value is clamped back to 0.
     */
	public static int busyCount;
	public static int[] screenOffsets;
	static boolean soundDirty;
	private static boolean dataReady;
	private static int phaseStep;
	private static int lastAnimFrame;
	private static int lastTickFrame;
	private static int pathIndex;
    /**
     * Starts at {0, 0, width, height}, which covers the whole screen.
     */
	static int[] pathIndices;
	/**
	 * Camera offsets subtracted from slot positions in placeCursor to get screen coordinates;
	 * bindSpriteNodes also starts actor animations at cameraOffsetX.
	 */
	static int cameraOffsetX;
	static int cameraOffsetY;
	static boolean seasonFlag;
	static int seasonIndex;
	static int seasonTimer;
	static int weatherType;
	static int weatherTimer;
    /**
     * Ten reusable argument slots for SoundRegistry.fillTemplate. purchaseSelection overwrites only
     * slots 0 and 1, so the other slots keep whatever an earlier caller left in them.
     */
	static String[] hudStrings;
    /**
     * Holds 48 rows of three ints each. Only rows 0 to 11 have 1 in the middle column, and many
     * rows have -1 in the first column. Code that indexes the table must stay below 48.
     */
    /**
     * Rows are read as {sound id, category flag, priority}. A flag of 1 gates the sound on
     * soundEnabled[1] and any other value on soundEnabled[0]; the priority column is compared when
     * a channel is already busy.
     */
	/**
	 * As with KEY_CODES, final freezes only the outer reference. The inner rows and their entries
	 * can still be replaced or edited.
	 */
	static final int[][] ROOM_TEMPLATES;
	public static boolean[] channelBusy;
    /**
     * A one-element array can be handed to a method that writes its result into element 0. The
     * caller then reads the value back after the call.
     */
    /**
     * channelSound and channelBusy are indexed by slot, and playSoundChannel only ever examines
     * slot 0.
     */
	public static int[] channelSound;
	public static boolean[] reloading;
	private static int historyCount;
	private static boolean tooltipsSeen;
    /**
     * Thirteen store names. recordDirty is also sized 13, one flag per name at the same index, so
     * adding a store means growing both arrays.
     */
	private static String[] messageLines;
    /**
     * A single 4000-byte buffer that is allocated once and reused.
     */
	private static byte[] writeBuffer;
	private static int writePos;
	public static boolean[] achievementClaimed;
	public static int achievementIndex;
    /**
     * Copied from recordVersion at class setup. recordVersion has no earlier assignment, so both
     * hold 0 at that point and start out equal.
     */
	public static int achievementTimer;
	public static boolean achievementPending;
	private static boolean saveDirty;
	public static boolean saveLoaded;
    /**
     * -1 marks that no save time has been recorded yet.
     */
	public static long lastSaveTime;
	/**
	 * This RecordStore handle is null until assigned. Record IDs in a MIDP record store start at
	 * 1, and a store opened several times stays open until it has been closed the same number of
	 * times.
	 */
	private static RecordStore dataStore;
	/**
	 * Four bytes built from MIDlet-Version: a zero, then the major, minor and micro numbers.
	 */
	/**
	 * A byte array gives record data its raw form, since RecordStore reads and writes whole
	 * records as byte arrays.
	 */
	private static byte[] saveBytes;
    /**
     * Items are indexed per layer. Columns used here: 0 type, 2 and 3 position, 5 sprite index, 6
     * frame, 7 transform (negative means none), 8 alt frame or palette, 11 text id, 12 override
     * frame (-1 means unset).
     */
    /**
     * Per-tile short records indexed [layer][tileIndex]; every draw method reads the tile's x and
     * y from entries 2 and 3 and adds the caller's origin.
     */
	static short[][][] animFrames;
	/**
	 * For sprites listed in animatedIds, a separate array per frame. For every other sprite it is
	 * the same array object as frameData, so both fields see the same frames.
	 */
    /**
     * Indexed [screen][element][property]; this code reads properties 2 and 3 as the pointer
     * position, 8 and 12 as the two values chosen by isUnlocked, and property 15 of element 8
     * on screen 4 as the bar check.
     */
	static short[][][] animOffsets;
    /**
     * Bits per item: 1 alt frame, 4 override frame, 8 dimmed, 0x10 tinted, 0x40 draw once, 0x80
     * already drawn.
     */
    /**
     * Bit flags per tile, read by drawTile: 1 picks the alternate frame and palette, 4 picks the
     * clone entries, 8 sets shading flag 9, 16 sets flag 12 and 32 is tested last.
     */
	static short[][] animLengths;
    /**
     * Text per [screen][element], handed back to drawLabelAt when screens 32 and 39 redraw
     * labels on top of the layout each update.
     */
	static String[][] textTable;
	static int textCount;
	public static EffectPool[] overlaySprites;
	static int overlayCount;
    /**
     * Output of computeDrawRect as x, y, width, height.
     */
	public static int[] hudAnims;
	public static int[] hudDrawCounts;
	public static int[] hudTimers;
	static String pageFooter;
	public static int hudX;
	public static int hudY;
	public static int[] itemIds;
	public static int[] itemStock;
	public static String[] itemLabels;
	public static int[] itemGoals;
	public static int[] itemFrames;
	public static int[] itemFrameLength;
    /**
     * One row of ten ints whose last two are the screen width and height. layerCount comes from
     * the number of rows, and it sizes each per-layer array.
     */
	public static int[][] scheduleTable;
	private static int currentItem;
	private static byte[][] slotData;
	private static byte[][] frameBuffers;
	private static byte[][] tileBlocks;
    /**
     * Per-layer flags; entry 0 of both layerDirty and layerChanged is set whenever the area is
     * cycled or re-entered from the statistics screen.
     */
	static boolean[] achievementsActive;
	static boolean[] achievementsUnlocked;
	private static boolean summonChoice;
	static boolean responseChoice;
	static int bossState;
    /**
     * Next free index into the four parallel event arrays, shared by all of them and advanced once
     * per addRecord.
     */
	static int bossTimer;
	static int bossHealthMax;
	static int bossPhase;
	static int bossX;
	static int bossY;
	static int bossDropTime;
	static int bonusTimer;
    /**
     * Five parallel arrays with 15 particle slots each. particleCount starts at -1.
     */
	static int[] healPickups;
	static int[] enemyFrames;
	static int[] enemySpawnTable;
	static int[] actorFrames;
	static int[] costTable;
	static int kills;
	static int totalKills;
	static int combo;
	static int maxCombo;
	static int comboTimer;
	static int comboBonus;
	static boolean inCombo;
	static boolean killActivated;
    /**
     * While positive, effectsOn stays set and the key 18 panel toggle is blocked. A negative value
     * is clamped to 0.
     */
	static int experience;
	static boolean killBlocked;
    private static boolean drawBars;
	static boolean upPressed;
	static boolean dashKeyDown;
	static boolean useKeyDown;
    static boolean confirmExit;
	static boolean jumpPressed;
	static boolean firePressed;
    /**
     * Set on touch devices while panel 48 slides out; the idle menu branch clears it only on
     * non-touch devices after moving focus back to screen 3.
     */
	private static boolean soundMuted;
	static boolean standing;
	static boolean hudBlink;
	static boolean ammoInfinite;
	static boolean hasAmmo;
	static boolean batteryOk;
	static boolean pauseVisible;
	static int pauseMenuIndex;
	static int[][] hitMasks;
	/** The currency exchange's rates (pack /7 entry 14): row = rate, column 0 cost, 1 gain. */
	static int[][] exchangeRates;
	static int hitCount;
	static int[][] hitBoxes;
    /**
     * Indexed by the values[2] of active type-5 entries, which setupLevelObjects fills in.
     */
	/**
	 * Indexed by values[2] of the first child of type-5 tree nodes in bindSpriteNodes.
	 */
	public static Actor[] enemyList;
	static TreeNode actionTree;
	static TreeNode pauseScreen;
	/**
	 * Added to an actor's params[1] to choose its entry in sprites.
	 */
	static int enemyIndex;
	static int enemyLimit;
	public static Actor currentNpc;
    /**
     * The items of Actor's mini-games. sideSprites[0] is the moving actor tested against the three
     * targets on screen 33 (onDropOnPlayer), or in the throw game the item the wave cells are
     * collected by (onHandToPlayer), with [1] to [4] its trail markers and [5] the aim centre's
     * second sprite. The array is set to null when a run ends.
     */
	static Actor[] sideSprites;
	static int projectileCount;
	static int ammoIndex;
	static int ammoTimer;
	static int hitTime;
	static int healthCurrent;
	private static int healthStep;
	static int healthMax;
	static int healthTicks;
	static int speedTimer;
	static int rankBonus;
	static int targetAngle;
	static int scrollStart;
	static int pendingGold;
	private static boolean frameRequested;
	static EffectPool primaryEffect;
	static EffectPool secondaryEffect;
    /**
     * Reward figures computed at the end of a screen 33 run and shown by screen 32: totalReward is
     * baseReward + firstBonus + secondBonus + tierReward + bonusAmount, while extraReward has its
     * own label and is not added in.
     */
    /**
     * pendingReload and the counters below are requests. The update pass runs each requested
     * action once and zeroes the counter, so several requests in one frame collapse into one call.
     */
	static int charId;
	static int frameSpeed;
	static int gemTotal;
	static int levelGems;
	static int eatenGems;
	static int gemIndex;
	static int gemUpdateTimer;
	static int evolveType;
	static int evolveValue;
	static int nearbyIndex;
	static int[] evolveTypes;
	static int maxStats;
	static int shakeTicks;
	static int standState;
	static boolean levelSelectOpen;
	private static int codeIndex;
	static boolean bandwagonPhase;
	private static boolean menuHasLock;
	static boolean drawGameOver;
	static boolean titleDone;
	static boolean stageFinished;
	static boolean areaCleared;
	static int titleStep;
	static int hudAlpha;
	private static int grassLayer;
	static int dropState;
	static int[][] growthTable;
	static int[][] tierMap;
	static int[] seasonBonus;
	static int[] skillList;
	static int focusedSkill;
	static int skillPoints;
	static int techPoints;
	static int techPointCounter;
	static int recruited;
	static int rainLevel;
	static int rainTimer;
	static int currentRain;
	static int rainForce;
	static int wind;
	static int windTimer;
	static int rainCount;
	static int rainAt;
	static int wallX;
	static int wallY;
	static int grassY;
	static int dragY;
	static int pendingTrigger;
	static int pendingCount;
	static int resultDelay;
	static int pendingRefresh;
	static int bubbleTimer;
	static int totalReward;
	static int rewardType;                // beginLevel: the care mode, which handleBuildCommand switches on
	static boolean dragActive;
	public static boolean inPlaceMode;
	static int baseReward;
	static int secondBonus;
	static int activeKey;
	static int viewMode;
	static int actionCount;
	static int pendingReload;
	public static int attemptCount;
	static int bonusAmount;
	public static short[][] tileMap;
	/**
	 * Row i is a category and column j an entry; incrementCount and tryUseItem change it, and the
	 * row length bounds findUnusedIndex.
	 */
	public static short[][] overlayMap;
	public static byte[][][] fabricHitMask;
    /**
     * Rows of (kind, id) pairs for entries released by the last score gain; changedCount tells how
     * many rows are valid.
     */
	public static int[][] essenceValues;
	public static int resX;
	public static int resY;
	static int alphaDown;
	static int fadeTarget;
	/**
	 * A public long, so any class may read or overwrite it, and it can hold values beyond the int
	 * range without wrapping.
	 */
	public static long lastKeyTime;
	private static EffectPool[] uiIcons;
	private static boolean creditsVisible;
	public static int canvasW;
	public static int canvasH;
    /**
     * Hint number queued for display: the statistics update sets 8 or 9 when the level crosses 49,
     * screen 39 sets 6 when no options or rewards are left, 7 shows musicPath and the resume sets
     * 99, which matches no hint. The cursor's previous position is canvasW, canvasH.
     */
	public static int popupPage;
	private static boolean requestedReset;
	public static boolean inTitle;
	private static String musicPath;
	public static int musicOffset;
	public static boolean usingMusic;
	public static int musicSize;
	public static int musicLoopStart;
	public static int musicIndex;
    /**
     * Set to 10 when tab 0 opens from a one-entry menu without touch and to 30 when the result
     * screen closes; it is only written here.
     */
	public static int musicSpeed;
	public static boolean isPlaying;
	public static int musicForcedVolume;
	public static int currentState;
    /**
     * Counts shake updates of panel 48 in state 3: each update lowers element 1's property 3 by 5
     * and the shake ends once the counter drops below 0; opening sets it to -1 so no shake runs by
     * default.
     */
	public static int stateHold;
    /**
     * When set, finishing the slide-out of panel 48 or 49 opens the other panel animated; it is
     * cleared at that moment so the swap happens once per request.
     */
	public static boolean pauseMenuActive;
	public static boolean debugMode;
    /**
     * Element ids the pointer can rest on, with optionIndex picking the current one; optionIndex
     * must stay below menuOptions.length because pointer and focus code index the array directly.
     */
    /**
     * Cell indices the cursor walks through; cursorStep indexes into it.
     */
	/**
	 * Cell ids on screen 78 that moveSelection steps through; cursorStep is the index of the
	 * selected one.
	 */
	static int[] formList;
	static int formState;
    /**
     * Id of the last pressed button: 16 and 17 cycle areas on screen 3, 11 and 5 also close
     * screens 32 and 39, and -1 marks no press after a command is handled.
     */
	static int formCount;
	static int formIndex;
	static int formTimer;
	static int menuState;
	static int goodSlices;
    /**
     * Decides on event 9 of screen 46 whether scrollPosition is reset to 0 or the popup reopens at
     * it, and while set it also holds back overlay repaints until overlayDrawn.
     */
	static boolean creatureShow;
	static int creatureIndex;
	static int visibleRows;               // 7 from the start, as in GameData (the shop cursor creatureIndex starts at 0)
	static int cursorPosX;
	static int cursorPosY;
	static int bornDelay;
	static int nestTime;
	static int delayTotal;
	static int bodyCount;
	private static int poolCount;
	static int currentBody;
	static int enemyBorn;
    /**
     * Set after the map cursor is drawn. Outside map mode it follows !minimapEnabled. It takes
     * part in the bottom-bar test in the draw pass.
     */
	static boolean puzzleNeedsRedraw;
    /**
     * Rectangles stored as [x0, y0, x1, y1] with inclusive bounds; entering screen 3 fills both
     * with 12-pixel strips at the right and left edges spanning the full height.
     */
	static int[] nextArrowRect;
	static int[] prevArrowRect;
    /**
     * hurdleState and the focus slot confirmTimer: state 3 with slot -1 is restarted at slot 0,
     * state 4 survives an area change, and state 0 on leaving screen 32 puts the focus on the first
     * slot that holds a pet.
     */
	static int hurdleState;
	static int hurdleStepTimer;
	static boolean pairingDone;
	static boolean spinActive;
	static int spinTimer;
    /**
     * Bit 1 requests an unclipped paint on the next setup paint event, which then clears it.
     */
	public static int spinForce;
	public static int statueState;
	public static boolean usePowerUp;
	static boolean confirmPending;
	static int confirmTimer;
	static boolean previewVisible;
	public static boolean[] itemSelected;
	public static int[] slotCost;
	public static int[] slotImages;
	public static int[] slotImageTimers;
	public static int[] fleshTimers;
	public static int[] creatureIndexes;
	public static int[] creatureQueue;
	static boolean shopOpen;
	/**
	 * Sprite ids whose frame tables get their own copy in tps when screen 9 loads.
	 */
	private static int[] actionTable;
	static int[] actionCosts;
	static int[] levelMoves;
	static int itemSelect;
	static int[] inventorySelection;
	static int[] swallowValues;
	static int swallowIndex;
	static boolean hintVisible;
	static boolean hintPending;
	static boolean tipPending;
	static boolean tipShown;
	/**
	 * setScreenMode sets this to 70 for direction 1 and to -70 for any other positive direction.
	 */
	public static int hintTimer;
    /**
     * Milliseconds accumulated from frameDelta: screens 32 and 39 begin blinking after 1000 and
     * screen 33 ends its run after 3500; each of these screens sets it to 0 when it starts.
     */
	public static int hintPage;
    /**
     * Targets completed on screen 33; each step raises it only up to its own number, so this code
     * never takes it past 3 however many frames repeat a step.
     */
	public static int hintLimit;
	public static int hintPulse;
	static boolean hintLocked;
	private static String storeName;
	/**
	 * Per item id, x values (A) and y values (B) of sprite points; entries 0, 4, 8 and 12 start
	 * four-point groups and entries 16, 18 and 20 start two-point groups, as loadItemPositions
	 * fills them and getItemPosition reads them.
	 */
	private static int[][] actorSchedules;
	static int[][] routeTable;
	public static int uiFrameW;
	public static int uiFrameH;
	public static boolean virtualPadVisible;
	public static Actor selectedActor;
    /**
     * Drawing target for direct painting; it starts null, so it must be assigned before a paint
     * phase or the end of a run reaches code that draws.
     */
    /**
     * Every drawing method here draws through this target, so it must be set before drawHud2 or
     * paintLayer runs.
     */
    /**
     * Holds the Graphics passed to the current paint call so that code outside paint can draw to
     * the screen during the frame.
     */
	/**
	 * The explicit null is the same as the default. Any draw call made through this field before
	 * it is assigned throws NullPointerException.
	 */
	public static Graphics graphics = null;
	static boolean fullRedraw;
	static int redrawCount;
	private static boolean inPaint;
	private static long lastFrameTime;
	static boolean frameSkipped;
    /**
     * Width and height of the area from the origin that is repainted when the fallback redraw case
     * applies to an unlocked world.
     */
    /**
     * View size: the screen's (ScreenSize) from initGame on, replaced by sizeChanged; the cursor
     * movement bounds in paint are computed from them.
     */
	static int viewWidth = 128;
	static int viewHeight = 160;
	private static Display display;
	private static boolean isInitialized;
	/**
	 * A static MIDlet reference, null until set. Once assigned, any class in the package can reach
	 * that MIDlet object through the class.
	 */
	static MIDlet midlet;
    /**
     * Target frame length in milliseconds; run sleeps for whatever part of it the frame has not
     * used.
     */
	/**
	 * Private and non-final with a starting value of 33, so only this class can change it.
	 */
	private static int fontHeight = 33;
	/**
	 * frameTime is an instance long, like frameTick, so each object keeps its own value.
	 */
	private long frameTime;
    /**
     * Milliseconds since the previous update, used by every slide and timer; slide steps divide by
     * 1000 after multiplying, so a small delta at a low speed can round to a step of 0.
     */
    /**
     * Amount added to frame and subtracted from every countdown in one update pass, so all timers
     * advance at the same rate.
     */
    /**
     * Milliseconds since the previous paint, clamped to 0..1000 so a suspend or a clock jump
     * cannot produce a huge step.
     */
	static int frameCount;
	private static long startTime;
	private static int lastKeyCode;
	private static int repeatKeyCode;
	/**
	 * These explicit false and null values match the defaults, so they only spell out the starting
	 * state.
	 */
	static boolean loaded = false;
	private static String pendingText = null;
    /**
     * keysDown and keysHeld are per-frame snapshots taken at the start of paint; the *Mask fields
     * are written by the key callbacks between frames. Bit i stands for action index i from
     * getKeyBinding.
     */
	private static int pointerX;
	private static int pointerY;
	private static int pointerStartX;
	private static int pointerStartY;
	private static int pointerState;
	private static int touchX;
	private static int touchY;
	private static int touchFrameX;
	private static int touchFrameY;
	private static int dragStepX;
	private static int dragStepY;
	private static boolean pointerMoved;
    /**
     * -9999 is the sentinel for no key currently down.
     */
	/**
	 * Starts at -9999. Because it is private and non-final, only this class can change it, and any
	 * comparison against it sees whatever value it currently holds.
	 */
	private static int noneValue = -9999;
    /**
     * While positive, paint clears all key state every frame; Integer.MAX_VALUE is never counted
     * down, so it blocks input until changed elsewhere.
     */
	private static int queueHead;
	/**
	 * Both tables map device key codes to game key indices; this one holds the keypad digits,
	 * star, pound and soft keys, soundCache the codes -1 to -5.
	 */
    /**
     * Both tables map a keyCode (Integer) to an action index (Integer); cache is consulted first,
     * and indexToKeyMap only when cache has no entry.
     */
	/**
	 * A java.util.Hashtable throws NullPointerException for a null key or value, and get returns
	 * null for an absent key, so each lookup result needs a null check. Its methods are
	 * synchronized, so calls from separate threads do not corrupt the table.
	 */
	private static Hashtable imageCache;
	private static Hashtable soundCache;
    /**
     * Number of action bits scanned, from bit keyCount-1 down to bit 0.
     */
	/**
	 * Starts at 25. It is not final, so this class can change it at run time.
	 */
	private static int maxItems = 25;
	/**
	 * ANGLE_STEPS and QUARTER_TURN are blank finals, each assigned exactly once during class
	 * initialization and fixed from then on.
	 */
	static final int ANGLE_STEPS;
    static int angleScale;
	/**
	 * One Random shared by all code through the class. It is null until constructed, and its
	 * sequence depends on the seed it is given.
	 */
	static Random random;
	static int randomSeed;
	static int sampleCount;
    /**
     * Sine table read by sinLookup, indexed from 0 to QUARTER_TURN.
     */
	private static int[] levelAreas;
	private static int[] chunkSizes;
	private static int[] slotCounts;
	private static int activeCacheSlot;
    /**
     * Angle units used by the trig helpers; sinLookup wraps angles with FULL_TURN - 1 as a bit
     * mask, which only works as a modulo when FULL_TURN is a power of two.
     */
	static final int QUARTER_TURN;
	private static int zoneTimer;
	static int zoneIndex;
	private static int zoneCount;
    /**
     * State of the open archive: its stream, base name, current part number, size of part 0, entry
     * offset table, and the byte position reached in the current part.
     */
	/**
	 * An InputStream held in a static field stays open, keeping its underlying resource, until
	 * close() is called on it.
	 */
	private static InputStream resourceStream;
	private static String resourceKey;
	private static int dataPos;
	private static int dataLen;
	private static int[] textOffsets;
	private static InputStream dataStream;
	private static int dataOffset;
	private static int dataIndex;
	static int streamCursor;
	// Raw UTF-8 bytes of the loaded string table, one entry per string.
	/**
	 * Each block is a separate byte array, so blocks can be filled or replaced one at a time
	 * without copying the others.
	 */
	private static byte[][] streamBlocks;
	/**
	 * Running total of bytes consumed by readUnsignedByte and readFully; nothing in this class
	 * resets it.
	 */
	private static int frameIndex;
	private static String encodingName;
	/**
	 * Entry 0 holds the slot number that loadSlotSet last loaded, and -1 means none; releaseSlot
	 * reads it to find which slot arrays to drop.
	 */
	private static int[] cacheKeys;
	private static byte[][] cacheData;
	/**
	 * Per slot, the number of strings, capped at 2048 by readSlot.
	 */
	private static int[] cacheSizes;
	/**
	 * Per slot, count + 1 end offsets into slotData; entry 0 stays 0, so string i spans offsets[i]
	 * to offsets[i + 1].
	 */
	private static int[][] cacheBuffers;
	/**
	 * A second RecordStore reference, independent of dataStore; both stay null until assigned.
	 */
	private static RecordStore loadStore;
	/**
	 * Index into cacheBuffers that drawCachedFill paints from; selectCacheColor sets it.
	 */
	private static int cacheReady;
	/**
	 * Color held by each cache buffer, matched against the color passed to selectCacheColor.
	 */
	private static int[] entryIds;
	/**
	 * Like the other nested int arrays, each row of this table is allocated on its own and may
	 * have its own length.
	 */
	static int[][] shadeTable;
    /**
     * Transition phase set in paint from the pending flags below; phases 1 and 2 last exactly one
     * frame before paint advances them to 4 and 0.
     */
	private static int transitionPhase;
	static int[][] cellGrid;
	private static int transitionTimer;
	/**
	 * Mirror of bits 0 to 4 of activeFlags, which setFlag sets and clearFlag clears.
	 */
	static int transitionTarget;
	/**
	 * The pointer callbacks set these three flags; paint turns them into transitionPhase.
	 */
	/**
	 * These three private flags default to false until this class sets them.
	 */
	private static boolean outroPending;
	private static boolean introPending;
	private static boolean creditsPending;
	/**
	 * Set once the state has been saved on the way out, so GloftPSHF.destroyApp saves it at most
	 * once.
	 */
	public static boolean stateSaved;

    static {
        // Statements run top to bottom, and later lines read fields set earlier. For example,
        // centerX uses screenWidth, so the screen fields must be assigned before it.
        ANGLE_STEPS = 256;
        angleScale = 256;
        QUARTER_TURN = 90 * angleScale / 360;
        zoneTimer = 180 * angleScale / 360;
        activeCacheSlot = 270 * angleScale / 360;
        zoneCount = 360 * angleScale / 360;
        zoneIndex = 0;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        encodingName = "UTF-8";
        cacheReady = 0;
        entryIds = null;
        transitionPhase = 0;
        GRID_COLUMNS = ScreenSize.width;
        GRID_ROWS = ScreenSize.height;
        // Shifting right by one halves the value and rounds down. A width of 240 gives 120, and an
        // odd width of 175 gives 87.
        CELL_WIDTH = ScreenSize.width >> 1;
        CELL_HEIGHT = ScreenSize.height >> 1;
        soundOn = false;
        vibrationOn = false;
        musicOn = false;
        textLayout = null;
        menuCommand = -1;
        timerTicks = -1;
        active = false;
        timerLocked = false;
        paintPending = false;
        exiting = false;
        isPaused = false;
        gameStarted = false;
        screenId = -1;
        nextScreenId = -1;
        previousScreenId = -1;
        hasSave = true;
        confirmReset = true;
        menuCursor = null;
        menuFrame = null;
        textBuffer = new StringBuffer();
        infoText = null;
        infoTimer = 1;
        cursorX = 0;
        cursorY = 0;
        cursorWidth = 0;
        cameraX = -1;
        cameraY = -1;
        currentScreen = -1;
        // 8.8 fixed point
        cameraSpeed = 700 << 8;
        // The array is assigned and its length is read in a single expression. This keeps the
        // final itemCount tied to the table.
        KEY_COUNT = (KEY_CODES = new int[]{2, 7, 8, 9, 10, 63, 25, 26, 23, 22, 13, 17, 78, 15, 14, 16, 19, 39, 41, 55, 49, 76, 77, 32,
                30, 31, 33, 34, 75, 62, 70, 61, 38, 58, 66, 24, 64, 60, 4, 59, 71, 51, 35, 46, 43, 67, 81, 3, 5, 6}).length;
        keysDown = null;
        keysPressed = null;
        keysReleased = null;
        keyTimers = null;
        tileGrid = null;
        levelRows = null;
        levelCols = null;
        debugLabel = null;
        currentMenu = new ListView();
        levelIndex = -1;
        levelThemes = new int[4];
        unlockedFlags = new boolean[20];
        achievementFlags = new boolean[20];
        counters = new int[20];
        gemTotals = new int[20];
        slotValues = new int[20];
        tipsShown = new boolean[20];
        lives = -1;
        levelCompleted = false;
        levelFailed = false;
        scrollLocked = true;
        playerX = -1;
        playerY = -1;
        playerVelX = -1;
        playerVelY = -1;
        playerState = -1;
        playerDirection = -1;
        playerHealth = -1;
        playerMaxHealth = -1;
        playerTimer = -1;
        targetX = -1;
        targetY = 1000;
        activeUnits = new int[3];
        returnQueue = new int[3];
        offsetX = -1;
        tileFlags = new int[3];
        entryOffsets = new int[3];
        layerCount = -1;
        ended = false;
        npcDone = false;
        paused = false;
        bootPhase = false;
        musicPlaying = true;
        soundPlaying = false;
        musicLoop = true;
        musicPending = false;
        musicVolume = 100;
        soundLoop = false;
        soundPending = false;
        language = 0;
        townTabLayers = new int[]{42, 41, 44, 43, 45};
        pendingIndex = 0;
        angleTable = new int[4];
        keyUsage = new int[4];
        spawnIndex = -1;
        gameOverTimer = -1;
        enemyCount = -1;
        enemyActive = false;
        effectList = new int[24][4];
        focusedNpc = -1;
        focusedItem = -1;
        focusedTile = -1;
        effectTypes = new int[2];
        inCutscene = false;
        cutsceneStep = -1;
        cutsceneTimer = -1;
        dialogStates = new int[2];
        dialogPending = false;
        dialogLengths = new int[4];
        baseTime = 10000L;
        phaseTimer = -1;
        phaseState = -1;
        partySize = -1;
        menuTextRenderer = null;
        moveLocked = false;
        moveTimer = -1;
        routeIndex = -1;
        routeIndices = new int[5];
        routeColor = new int[4];
        sceneOffsets = new int[7];
        sceneNames = new String[7];
        objectSchedules = new int[7];
        objectTargets = new int[7];
        objectStates = new int[7];
        objectTimers = new int[7];
        objectCount = 2;
        sprites = new EffectPool[314];
        // Rows are {2, 5}, {1, 2, 5}, a 24-entry row, {1, 2, 5}, {2, 5} and {5}, so a row index
        // must be between 0 and 5.
        tabOrders = new int[][]{{2, 5}, {1, 2, 5},
                {18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5}, {1, 2, 5},
                {2, 5}, {5}};
        isRunning = false;
        dirtyFlag = true;
        animEnabled = true;
        musicEnabled = true;
        hasKeyHint = true;
        menuReady = false;
        nightMode = false;
        rainOn = true;
        barsVisible = false;
        fogOn = true;
        reduceMotion = true;
        autoSave = true;
        screenOffsets = new int[4];
        soundDirty = true;
        dataReady = false;
        phaseStep = -1;
        pathIndex = -1;
        pathIndices = new int[]{0, 0, ScreenSize.width, ScreenSize.height};
        seasonFlag = false;
        seasonIndex = 10;
        int[] screenRect = {0, 0, ScreenSize.width, ScreenSize.height};
        seasonTimer = 0;
        weatherTimer = -1;
        hudStrings = new String[]{"", "", "", "", "", "", "", "", "", ""};
        int[] percentRange = {25, 100};
        ROOM_TEMPLATES = new int[][]{{0, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3},
                {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {2, 1, 3}, {3, 0, 4}, {4, 0, 4}, {5, 0, 4}, {6, 0, 7}, {7, 0, 2},
                {8, 0, 5}, {-1, 0, 4}, {-1, 0, 6}, {9, 0, 4}, {10, 0, 4}, {11, 0, 5}, {12, 0, 5}, {13, 0, 6},
                {-1, 0, 6}, {-1, 0, 6}, {-1, 0, 6}, {14, 0, 6}, {15, 0, 2}, {16, 0, 4}, {-1, 0, 4}, {16, 0, 5},
                {-1, 0, 2}, {-1, 0, 7}, {-1, 0, 6}, {20, 0, 6}, {-1, 0, 6}, {-1, 0, 2}, {-1, 0, 2}, {-1, 0, 6},
                {17, 0, 6}, {-1, 0, 6}, {18, 0, 5}, {-1, 0, 4}, {-1, 0, 6}, {-1, 0, 6}, {19, 0, 5},
                {31, 0, 4}, {32, 0, 4}, {41, 0, 4}, {42, 0, 4}, {48, 0, 4}};
        channelBusy = new boolean[2];
        channelSound = new int[1];
        reloading = new boolean[1];
        historyCount = 15000;
        tooltipsSeen = true;
        messageLines = new String[]{"ENTITIES", "TERRAIN", "QUESTS", "INVENTORY", "GAME_STATE", "SHOP", "ACHIEVEMENTS", "CRECHE",
                "COLLECTIONS", "SEASONS", "CLINIC", "CONFIG", "RMS_CONSOLE"};
        writeBuffer = new byte[4000];
        writePos = -1;
        achievementClaimed = new boolean[13];
        achievementTimer = achievementIndex;
        queuedStart = false;
        achievementPending = false;
        saveDirty = false;
        saveLoaded = false;
        lastSaveTime = -1L;
        animFrames = null;
        animOffsets = null;
        animLengths = null;
        textTable = null;
        textCount = -1;
        overlaySprites = null;
        overlayCount = 40;
        hudAnims = new int[4];
        hudDrawCounts = new int[4];
        hudTimers = new int[4];
        itemIds = new int[10];
        itemStock = new int[10];
        itemLabels = new String[10];
        itemGoals = new int[10];
        itemFrames = new int[10];
        itemFrameLength = new int[10];
        // This chain assigns layerConfig, then layerCount, then sizes layerData by that count.
        // With one config row, every per-layer array below has one entry.
        slotData = new byte[currentItem = (scheduleTable = new int[][]{{0, 2, 1, 33, 256, 0, 0, 0, ScreenSize.width, ScreenSize.height}}).length][];
        frameBuffers = new byte[currentItem][];
        tileBlocks = new byte[currentItem][];
        achievementsActive = new boolean[currentItem];
        achievementsUnlocked = new boolean[currentItem];
        summonChoice = false;
        healPickups = new int[15];
        enemyFrames = new int[15];
        enemySpawnTable = new int[15];
        actorFrames = new int[15];
        costTable = new int[15];
        combo = -1;
        killActivated = false;
        killBlocked = true;
        upPressed = false;
        useKeyDown = true;
        jumpPressed = true;
        firePressed = true;
        standing = false;
        drawGameOver = true;
        creditsVisible = false;
        puzzleNeedsRedraw = true;
        shopOpen = true;
        tipShown = false;
        fullRedraw = false;
        loaded = false;
        pauseVisible = false;
        pauseMenuIndex = -1;
        enemyList = new Actor[16];
        enemyIndex = 256;
        currentNpc = null;
        projectileCount = -1;
        ammoIndex = -1;
        ammoTimer = -1;
        frameRequested = false;
        charId = -1;
        pendingGold = -1;
        gemTotal = -1;
        bubbleTimer = -1;
        eatenGems = -1;
        gemIndex = -1;
        evolveTypes = new int[4];
        levelSelectOpen = false;
        bandwagonPhase = false;
        menuHasLock = false;
        drawGameOver = true;
        titleDone = false;
        stageFinished = false;
        areaCleared = false;
        titleStep = -1;
        hudAlpha = -1;
        grassLayer = -1;
        growthTable = null;
        seasonBonus = new int[7];
        skillList = new int[7];
        essenceValues = new int[20][2];
        lastKeyTime = -1L;
        creditsVisible = true;
        canvasW = -100;
        canvasH = -100;
        requestedReset = false;
        inTitle = false;
        usingMusic = false;
        musicSize = 2;
        musicLoopStart = -1;
        musicIndex = -1;
        isPlaying = true;
        pauseMenuActive = false;
        debugMode = false;
        formList = new int[0];
        formState = -1;
        formCount = -1;
        creatureShow = false;
        visibleRows = 7;
        cursorPosX = -1;
        cursorPosY = -1;
        // Whole-number division, so odd sizes round down the same way the shifted half fields do.
        bornDelay = GRID_COLUMNS / 2;
        nestTime = GRID_ROWS / 2;
        puzzleNeedsRedraw = false;
        nextArrowRect = new int[4];
        prevArrowRect = new int[4];
        hurdleState = -1;
        hurdleStepTimer = 0;
        pairingDone = false;
        spinActive = false;
        spinTimer = -1;
        usePowerUp = false;
        confirmPending = false;
        previewVisible = false;
        itemSelected = new boolean[]{false, false};
        slotCost = new int[4];
        slotImages = new int[4];
        slotImageTimers = new int[4];
        fleshTimers = new int[4];
        creatureIndexes = new int[4];
        creatureQueue = new int[4];
        shopOpen = false;
        actionTable = new int[]{5, 6, 9, 12, 14, 28, 29, 30, 35, 36, 37, 38, 39, 43, 44, 45, 43, 44, 45, 51, 52, 53, 61, 63,
                81};
        actionCosts = null;
        levelMoves = null;
        itemSelect = -1;
        inventorySelection = null;
        swallowValues = null;
        swallowIndex = -1;
        hintVisible = false;
        hintPending = false;
        tipPending = false;
        tipShown = false;
        hintLocked = false;
        actorSchedules = new int[6][22];
        routeTable = new int[6][22];
        virtualPadVisible = false;
        selectedActor = null;
    }

/*
 * Holds the game's shared state as static fields on a single canvas class, which also runs as a
 * Runnable. A static initializer sets every field once, in a fixed order, from screen-size
 * constants and literal tables. The instance and static methods read and change that state as the
 * game runs. One flow settles a shop purchase: it charges the player, formats a confirmation
 * message, picks a follow-up action from unlock flags, and then resets the frame flags and closes
 * the shop. A dispatcher maps the current command state to a menu or event call.
 */
/**
 * Every field is static, so each instance reads and writes the same single copy of the state.
 */

    /**
     * Clears pause, asks for a new frame, and sets the charge and icon flags to fixed values.
     * purchaseSelection calls it once the purchase is settled.
     */
    static void resetFrameState() {
        exiting = false;
        paintPending = true;
        vibrationOn = false;
        musicOn = true;
    }

    static boolean isActive() {
        return active;
    }

    /**
     * Charges the player for the selected shop row, builds the confirmation text and sets the next
     * scene to 7. It then runs at most one follow-up action, chosen by unlock flag in the order
     * 39, 40, 18. It finishes by resetting the frame flags, closing the shop and registering the
     * secondary keys.
     */
    private void purchaseSelection() {
        // The selected row is 1-based and is turned into a 0-based index here. For example, row 2
        // gives index 1.
        int rowIndex = GameState.getSelectedRow() - 1;
        int isCash;
        // Held as 1 or 0 rather than a boolean because the same value is passed to spendResource
        // and also picks the currency string. With Cash and row 2, the index becomes 1 + 4 = 5, so
        // the amount comes from tileGrid[5][0].
        if ((isCash = GameState.getMessageText().equals("Cash") ? 1 : 0) != 0) {
            rowIndex += 4;
        }

        int amount = textLayout[rowIndex][0];
        applyStat(isCash, amount, true);
        musicPath = getString(528);
        hudStrings[0] = (new StringBuffer()).append("").append(amount).toString();
        // String 69 is used for Cash and string 67 for the other currency.
        hudStrings[1] = getString(isCash == 1 ? 69 : 67);
        // The placeholders in the template are filled from argBuffer, with '%' as the marker
        // character.
        musicPath = SoundRegistry.fillTemplate(musicPath, hudStrings, '%');
        // Paired with the decrement after the follow-up branch, so the timer count ends where it
        // began whichever branch runs.
        SoundRegistry.incrementTimer();
        popupPage = 7;
        // Only the first unlocked flag in this chain acts. If none of 39, 40 or 18 is set, no
        // follow-up runs, but the cleanup below still does.
        if (keysDown[39]) {
            applyKeyStateDetailed(39, false, false, 0);
        } else if (keysDown[40]) {
            ScreenController.closeAll();
        } else if (keysDown[18]) {
            applyKeyStateDetailed(18, false, false, 0);
        }

        SoundRegistry.incrementDecrement();
        // Runs after the follow-up action, so the frame flags end in their reset state even if
        // that action changed them.
        resetFrameState();
        GameState.close();
        PetRegistry.registerSecondaryKeys();
    }

    /**
     * Does nothing while pendingIndex is negative. A confirmed index settles the purchase through
     * purchaseSelection. Any other index is reported as a message with the code and then cleared
     * to -1.
     */
    private void handlePendingIndex() {
        if (statusTimer >= 0) {
            if (GameState.isConfirmed(statusTimer)) {
                purchaseSelection();
                return;
            }

            // left-pad the code with zeros to five digits
            String paddedId;
            // The loop has an empty body because the update step does the work: it prepends one
            // zero per pass until the string is five characters long. For example, 42 becomes
            // "00042", while 123456 already has six digits and is left as it is.
            for (paddedId = (new StringBuffer()).append("").append(statusTimer).toString(); paddedId.length() < 5; paddedId = (new StringBuffer()).append("0").append(paddedId).toString()) {
            }

            // The text is string 532, a space, and the padded code. For example, an index of 42
            // yields string 532 followed by " 00042".
            queueMessage(0, (new StringBuffer()).append(getString(532)).append(" ").append(paddedId).toString(), -1, null);
            statusTimer = -1;
        }
    }

    /**
     * Only states 1, 2 and 6 call out: 1 applies key state 13, 2 selects menu index 19, and 6
     * triggers event 14. States 0, 3, 4, 5 and the starting -1 do nothing.
     */
    private static void runCommand() {
        switch (timerTicks) {
            case 0:
                return;
            case 1:
                applyKeyStateDetailed(13, false, false, 0);
                break;
            case 2:
                ScreenController.deselectById(19);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                handleScreenEvent(14, 1, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Passes the index to MenuController with both flags set to true, so every caller gets the
     * same transition options.
     */
    public static void startTransition(int index) {
        ScreenController.startAnimation(index, true, true);
    }

/*
 * Runs the canvas state machine: dispatchState routes each phase call by currentState, and state 1
 * is a staged loading screen while other states hand off to their own handlers. Loading advances
 * one step per phase-1 call, reading the step code from mapRegions[delayTimer][formatWidth] to
 * free or load sprites, read level tables, restore saved trees and parse a level byte stream into
 * nested int arrays kept in static fields. The update and paint phases share loadProgress and
 * loadTotal to draw a progress bar. pauseGame and resumeGame check currentState, lock on the
 * canvas and send phases 4 and 5, which stop and restart loading through busy.
 */

	/**
	 * Handles one phase for the current state. Phase 0 enters state 1, phase 1 runs one loading
	 * step, phase 2 paints, phase 3 clears the sprite list and inGame, and phases 4 and 5 come
	 * from pauseGame and resumeGame. States 2, 3, 5, 9, 10 and 11 send the phase straight to their
	 * own handlers.
	 */
	private void dispatchState(int phase) {
		switch (screenId) {
			case 0:
				if (phase == 0) {
					// Clears both grids cell by cell. This relies on secondaryGrid having at least
					// the shape of primaryGrid.
					for (int j = 0; j < actorSchedules.length; j++) {
						for (int k = 0; k < actorSchedules[j].length; k++) {
							actorSchedules[j][k] = 0;
							routeTable[j][k] = 0;
						}
					}

					saveBytes = new byte[4];
					// Expects a version of two or three dot-separated whole numbers. For example
					// "1.2.3" splits at the first and last dot into "1", "2" and "3", which gives the
					// bytes {0, 1, 2, 3}; "1.2" gives micro 0.
					String version = ((MIDlet) GloftPSHF.app).getAppProperty("MIDlet-Version");
					String major = version.substring(0, version.indexOf('.'));
					String minor = version.substring(version.indexOf('.') + 1,
							version.lastIndexOf('.') > version.indexOf('.') ? version.lastIndexOf('.') : version.length());
					String micro = version.lastIndexOf('.') > version.indexOf('.') ? version.substring(version.lastIndexOf('.') + 1) : "0";
					saveBytes[0] = (byte) 0;
					saveBytes[1] = (byte) Integer.parseInt(major);
					saveBytes[2] = (byte) Integer.parseInt(minor);
					saveBytes[3] = (byte) Integer.parseInt(micro);
					if (((MIDlet) GloftPSHF.app).getAppProperty("IAP-EnableIAP") != null &&
							((MIDlet) GloftPSHF.app).getAppProperty("IAP-EnableIAP").equals("1")) {
						timerLocked = true;
					} else {
						timerLocked = false;
					}

				}

				if (phase == 1) {
					// On update, state 0 only asks for scene 2.
					Screens.setActiveView(2, false);
				}

				break;

			case 1:
				if (phase == 0) {
					// The flag marks a save slot change, meaning bestScore differs from the slot
					// in use. Only then is the registry saved, switched to the new slot and
					// reloaded. Setting levelData2 to null forces the map-data step to parse the
					// level again.
					boolean flag = false;
					if (achievementIndex != achievementTimer) {
						flag = true;
					}

					if (nextScreenId == 3) {
						dirtyFlag = true;
					} else {
						dirtyFlag = false;
					}
					achievementIndex = achievementTimer;
					if (flag) {
						PetRegistry.saveAll();
						PetRegistry.selectSave(achievementIndex);
						PetRegistry.loadNodeState();
						SoundRegistry.requestUpdate();
						unitStates = null;
					}

					// Resets the player node that actionTree.values[1] points to and the matching
					// node in pauseScreen. Each node gets its starting values, its children are
					// cleared, and the action node gets six new empty children. The registry,
					// screens and world are then rebuilt in the order listed.
					if (queuedStart) {
						int index = actionTree.values[1];
						Screens.updateAllEntities();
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
						Screens.initPetRecords();
						Screens.refreshResourceLabels();
						PetRegistry.bumpVersion();
						Actor.destroyAll();
						clearMapLayers();
						ScreenController.setAllFlags(false);
						PetRegistry.setSelectionBounds(-1, -1);
						ScreenController.setHighlightTarget(-1, -1);
						cursorY = 1;
						unitStates = null;
						PetRegistry.finishTurn();
						SoundRegistry.requestUpdate();
						startRequested = false;
						inCombo = false;
						townVisits = 0;
					}
					// Clears the per-load state before a new sequence starts: the step cursor, the
					// progress and the busy flag.
					queuedStart = false;
					isRunning = false;
					Screens.resetMessageQueue();
					screenTimer = 0;
					loadProgress = 0;

					if (inGame) {
						SoundRegistry.setActive(0, 0, false);
						if (dirtyFlag) {
							// In hint mode sprite slot 56 is dropped before the loading background
							// is drawn from sprite 10. Otherwise sprite 0 is drawn.
							if (sprites[56] != null) {
								sprites[56] = null;
							}
							sprites[10].drawFrame(graphics, 0, 64, 85, 0, 0, 0);
						} else {
							sprites[0].drawFrame(graphics, 123, 0, 0, 0, 0, 0);
						}
					}
					if (!dirtyFlag && (objectCount == 5 || objectCount == 6 || objectCount == 7 || objectCount == 8)) {
						SoundRegistry.setMode(1);
					}
					// Sets the loading row and the sprites to keep for the target screen. Screens
					// 2 and the default keep the previous activeSpriteIds as they are.
					switch (objectCount) {
						default:
							break;

						case 2:
							dayLength = 5;
							break;

						case 4:
							dayLength = 1;
							slotWidths = (new int[]{
									2, 10, 16
							});
							break;

						case 5:
							dayLength = 2;
							ScreenController.initArrays();
							ScreenController.resetState();
							drawGameOver = false;
							titleDone = false;
							stageFinished = false;
							SoundRegistry.restoreLevel(0);
							// Slot 6 appears twice in this list. After sorting, the load step
							// loads it once, because the second time the slot is no longer null.
							// Slot 17 is the sheet of every pet's body (bodySheetIndex).
							slotWidths = (new int[]{
									0, 3, 4, 5, 6, 7, 8, 10, 12, 13, 14, 15, 45, 34, 35, 36, 37, 41, 42, 46, 47,
									48, 49, 50, 51, 52, 33, 40, 6, 54, 125, 136, 310, 312, 313, 17
							});
							break;

						case 9:
							dayLength = 0;
							slotWidths = (new int[]{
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
									if (k4 >= actionTable.length) {
										break;
									}

									if (actionTable[k4] == wantedId) {
										found = true;
										break;
									}

									k4++;
								} while (true);
								boolean animated = found;
								int readPos = 0;
								animFrames[spriteId] = new short[frameCount][];
								if (animated) {
									animOffsets[spriteId] = new short[frameCount][];
								} else {
									animOffsets[spriteId] = animFrames[spriteId];
								}
								animLengths[spriteId] = new short[frameCount];
								textTable[spriteId] = new String[frameCount];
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
										animOffsets[spriteId][frameIndex] = new short[valueCount];
									}
									animFrames[spriteId][frameIndex] = new short[valueCount];
									textTable[spriteId][frameIndex] = null;
									// For sprites that are not animated, tps[spriteId] is the same
									// array as frameData[spriteId], so these values fill
									// frameData.
									short[] values = animOffsets[spriteId][frameIndex];
									for (int k6 = 0; k6 < valueCount; k6++) {
										values[k6] = readShort(spriteBytes, readPos);
										readPos += 2;
									}

									if (frameKind == 1) {
										readPos += 2;
									}
									frameIndex++;
								} while (true);
								bakeItemFlags(spriteId, false);
								SoundRegistry.restoreLevel(spriteId);
							}

							releaseResources();
							break;
					}

					// The text and visibility of the loading screen depend on the mode. Hint mode
					// hides cells 8 and 2 and shows cell 9. Normal mode shows text chosen by a
					// random offset from 0 to 3 added to 105.
					if (inGame) {
						if (dirtyFlag) {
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
					if (slotWidths != null && slotWidths.length > 1) {
						// Sorted so the load step requests sprite ids in ascending order.
						sortAscending(slotWidths, true);
					}
					loadTotal = slotWidths != null ? slotWidths.length : 0;

					// For screen 5, each loading step adds 3 to the progress, and the sprite step
					// adds 1 per sprite. For example, 30 sprite ids and a row of 12 step codes
					// give 30 + 3 * 10 = 60. The row length minus 2 is multiplied by 3 here.
					if (inGame && objectCount == 5) {
						loadTotal += 3 * (tabOrders[2].length - 2);

					}
					if (inGame) {
						loadProgress = 0;
					}
				}
				// Runs one step of the staged loading sequence; finishing the sequence skips the progress clamp.
				loadStep: {
					if (phase == 1 && !isRunning) {
						// The step code at the cursor decides what this call does. A code that no
						// case matches leaves formatWidth unchanged, so that step comes up again
						// on every call.
						switch (tabOrders[dayLength][screenTimer]) {
							default:
								break;

							case 1: // Release Sprites
								// Frees every sprite slot not listed in activeSpriteIds and sets
								// it to null, so memory is released before the next sprites load.
								for (int i = 0; i < sprites.length; i++) {
									boolean spriteCommon = false;
									if (slotWidths != null) {
										for (int k = 0; k < slotWidths.length; k++) {
											if (slotWidths[k] == i) {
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

								if (inGame && objectCount == 5) {
									loadProgress += 3;

								}
								screenTimer++;
								break;

							case 2: // Load Next Sprites
								if ((slotWidths != null ? slotWidths.length : 0) == 0) {
									screenTimer++;
									break;
								}
								// Loads up to three sprites per call to spread the work across
								// frames. The resource pack is opened when the first sprite starts
								// and released when the last one is done.
								for (int j = 0; j < 3; j++) {
									if (loadIndex == 0) {
										preloadResource("/5");
									}
									if (loadIndex < (slotWidths != null ? slotWidths.length : 0)) {
										int l = slotWidths[loadIndex];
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
									if (loadIndex == (slotWidths != null ? slotWidths.length : 0)) {
										releaseResources();
									}

									if (inGame) {
										loadProgress++;
									}
								}

								// The cursor moves on only after every listed sprite is loaded.
								// Until then this step runs again.
								if (loadIndex >= (slotWidths != null ? slotWidths.length : 0)) {
									screenTimer++;
								}
								break;

							case 3:
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 4:
								// chunkLocked makes sure AnimationCursor.init runs only once,
								// however many times this step runs.
								if (!summonChoice) {
									AnimationCursor.init();
									summonChoice = true;
								}
								preloadResource("/6");
								achievementsUnlocked[0] = true;
								// Chunk 0 gets its three tile tables from the entries listed in
								// chunkHeader[0], and its sprite from the slot in
								// chunkHeader[0][3]. That sprite must already be loaded by the
								// sprite step.
								slotData[0] = loadEntry(scheduleTable[0][0]);
								tileBlocks[0] = loadEntry(scheduleTable[0][2]);
								frameBuffers[0] = loadEntry(scheduleTable[0][1]);
								EffectPool dustSprite = sprites[scheduleTable[0][3]];
								AnimationCursor.load(0, frameBuffers[0], slotData[0], tileBlocks[0], dustSprite);
								releaseResources();

								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 5:
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								// Outside the game, the target screen starts at once. In the game
								// in normal mode, the step waits without moving the cursor until
								// key 11 or 5 is pressed. Hint mode, or one of those keys, starts
								// the screen and plays sound 6 if a key was pressed.
								if ((!inGame || formState != 11 && formState != 5) && !dirtyFlag) {
									if (!inGame) {
										startTransition(objectCount);
										loadIndex = 0;
										break loadStep;
									}
									break;
								}

								if (formState == 11 || formState == 5) {
									playSound(6, false);
								}
								startTransition(objectCount);
								loadIndex = 0;
								sprites[10] = null;
								break loadStep;

							case 6:
								if (dirtyFlag) {
									preloadResource("/7");
									// Loads the tables from fixed indices of pack "/7" and
									// compacts each one right after. Indices 11, 14, 17 and 18
									// are not read here.
									bgLayer = (short[][]) loadObject(0);
									doorLayer = (short[][]) loadObject(1);
									enemyLayer = (short[][]) loadObject(2);
									spikeLayer = (short[][]) loadObject(3);
									itemLayer = (short[][]) loadObject(4);
									wallLayer = (short[][]) loadObject(5);
									ladderLayer = (short[][]) loadObject(6);
									viewBounds = (int[][]) loadObject(7);
									levelTiles = (short[][]) loadObject(8);
									levelThresholds = (int[][]) loadObject(9);
									growthTable = (int[][]) loadObject(10);
									chunkData = (byte[][]) loadObject(12);
									// Hint mode only: restores two trees from the "Tree" and
									// "TreeRes" records. Both records start with a 4-byte prefix
									// that is removed before decoding.
									chunkMasks = (byte[][]) loadObject(13);
									chunkFlags = (byte[][]) loadObject(15);
									platformLayer = (short[][]) loadObject(16);
									waterLayer = (short[][]) loadObject(19);
									coinLayer = (short[][]) loadObject(20);
									hudOffsets = (int[][]) loadObject(21);
									limitTable = (int[][]) loadObject(22);

									levelTiles = compactRows(levelTiles);
									enemyLayer = compactRows(enemyLayer);
									bgLayer = compactRows(bgLayer);
									itemLayer = compactRows(itemLayer);
									spikeLayer = compactRows(spikeLayer);
									doorLayer = compactRows(doorLayer);
									wallLayer = compactRows(wallLayer);
									ladderLayer = compactRows(ladderLayer);
									viewBounds = Screens.removeDisabledRows(viewBounds);
									levelThresholds = Screens.removeDisabledRows(levelThresholds);
									growthTable = Screens.removeDisabledRows(growthTable);

									chunkData = compactRows(chunkData);
									chunkMasks = compactRows(chunkMasks);
									chunkFlags = compactRows(chunkFlags);
									platformLayer = compactRows(platformLayer);
									waterLayer = compactRows(waterLayer);
									coinLayer = compactRows(coinLayer);

									hudOffsets = Screens.removeDisabledRows(hudOffsets);
									limitTable = Screens.removeDisabledRows(limitTable);

									releaseResources();
								}
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 7:
								if (dirtyFlag) {
									preloadResource("/10");
									Actor.loadAnimSet(0);
									prepareGroups();
									releaseResources();
								}

								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}
								screenTimer++;
								break;

							case 8:
								if (dirtyFlag) {
									byte[] treeBytes;
									int loaded;
									if ((treeBytes = loadRecord("Tree")) == null) {
										loaded = 0;
									} else {
										byte[] treeBody = new byte[treeBytes.length - 4];
										for (int j7 = 4; j7 < treeBytes.length; j7++) {
											treeBody[j7 - 4] = treeBytes[j7];
										}

										actionTree = TreeNode.deserialize(treeBody);
										byte[] resBytes;
										if ((resBytes = loadRecord("TreeRes")) != null) {
											byte[] resBody = new byte[resBytes.length - 4];
											for (int k7 = 4; k7 < resBytes.length; k7++) {
												resBody[k7 - 4] = resBytes[k7];
											}

											pauseScreen = TreeNode.deserialize(resBody);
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
										actionTree.values[0] = TreeNode.maxValueOfType(actionTree, 0) + 1;
										actionTree.values[1] = -1;
										actionTree.childCount = 0;
										pauseScreen = new TreeNode();
										pauseScreen.type = 0;
										pauseScreen.values = new int[2];
										pauseScreen.values[0] = TreeNode.maxValueOfType(pauseScreen, 0) + 1;
										pauseScreen.values[1] = -1;
										pauseScreen.childCount = 0;
										TreeNode node2 = new TreeNode();
										node2.type = 1;
										node2.values = new int[78];
										node2.values[0] = TreeNode.maxValueOfType(actionTree, 1) + 1;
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
										node3.values[0] = TreeNode.maxValueOfType(pauseScreen, 1) + 1;
										node3.values[1] = 1000;
										node3.values[2] = 0;
										node3.values[3] = 0;
										node3.values[4] = 0;
										pauseScreen.addChild(node3);
										PetRegistry.selectSave(0);
										PetRegistry.bumpStateCounter();
									} else {
										// A restored tree selects the save slot stored in
										// actionTree.values[1], but only when ScreenController is not
										// active.
										if (ScreenController.isInBattle() == false) {
											PetRegistry.selectSave(actionTree.values[1]);
										}
									}
								}
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}
								screenTimer++;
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
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}
								screenTimer++;
								break;

							case 10: // Load map data
								// Sprite slots 34, 36 and 37 are dropped before the level is
								// parsed.
								sprites[34] = null;
								sprites[36] = null;
								sprites[37] = null;
								Screens.updateAllEntities();
								// The level is parsed only when levelData2 is null. A change of
								// save slot or a level reset sets it to null on entering state 1.
								// Otherwise the arrays already parsed are kept.
								if (unitStates == null) {
									for (int l3 = 0; l3 < tileFlags.length; l3++) {
										tileFlags[l3] = -1;
									}
									returnQueueSize = 0;
									tileCount = 0;
									offsetY = 0;
									activeUnitCount = 0;
									unitCount = 1000;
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
									// ScreenController.lookupCategory(op) bytes. Opcode 1 opens a
									// section, 2 opens a route, 10/13/14 are map records, 20/21
									// are tile records, 126/127 are ignored, and anything else is
									// a step of the current route.
									if (levelBytes.length > 0) {
										while (scanPos < levelBytes.length) {
											byte op = readByte(levelBytes, scanPos);
											scanPos += 1 + ScreenController.lookupCategory(op);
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
									// unitCount becomes the section count. Every per-section array
									// is then sized exactly from the counts above, so the second
									// pass can fill them by index without growing them.
									unitStates = new int[unitCount = sectionCursor + 1][];
									beatStates = new int[unitCount][][];
									for (int i6 = 0; i6 < unitCount; i6++) {
										beatStates[i6] = new int[routeCounts[i6]][];
									}

									mapTiles = new int[unitCount][][];
									for (int j6 = 0; j6 < unitCount; j6++) {
										mapTiles[j6] = new int[tileCounts[j6]][];
									}

									levelMap = new int[unitCount][][];
									for (int k6 = 0; k6 < unitCount; k6++) {
										levelMap[k6] = new int[mapCounts[k6]][];
									}

									unitScripts = new int[unitCount][][][];
									for (int l6 = 0; l6 < unitCount; l6++) {
										unitScripts[l6] = new int[routeCounts[l6]][][];
										for (int k7 = 0; k7 < routeCounts[l6]; k7++) {
											unitScripts[l6][k7] = new int[stepCounts[l6][k7]][];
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
														language = section;
													}
													// Steps of this family are 9 ints with entry[6] set
													// to 0. entry[1] is always an unsigned byte. The
													// opcode then decides how many more bytes follow and
													// how wide they are: bytes are masked with 255, and
													// shorts and ints are read whole.
													unitScripts[section][route][step] = new int[9];
													int[] entry = unitScripts[section][route][step];
													pos = ScreenController.readOperand(levelBytes, pos, entry);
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
															beatStates[section][route][12] = entry[2];
															continue;

														case -6:
														case -4:
															beatStates[section][route][12] = entry[4];
															continue;

														case 108:
															beatStates[section][route][12] = 3;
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
													unitScripts[section][route][step] = new int[9];
													int[] entry = unitScripts[section][route][step];
													pos = ScreenController.readOperand(levelBytes, pos, entry);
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
													unitStates[section] = new int[12];
													int[] header = unitStates[section];
													pos = ScreenController.readOperand(levelBytes, pos, header);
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
													unitStates[section][4] = routeCounts[section] - 2;
													continue;
												}

												case 2: {
													route++;
													// A route entry is 14 ints. Slots 5, 3, 7 and 4 are
													// read in that order, and the rest start at zero.
													// Slot 12 may be filled later by the steps of this
													// route.
													beatStates[section][route] = new int[14];
													int[] routeEntry = beatStates[section][route];
													pos = ScreenController.readOperand(levelBytes, pos, routeEntry);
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
													pos = ScreenController.readOperand(levelBytes, pos, mapRecord);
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
													pos = ScreenController.readOperand(levelBytes, pos, tileRecord);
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
													pos += 1 + ScreenController.lookupCategory(op);
													continue;

												default:
													pos += 1 + ScreenController.lookupCategory(op);
													continue;
											}
										}
									}
									// After a new parse, ScreenController resumes the game if it is
									// active. Otherwise the tutorial is running: its section 0,
									// which has no start condition, is queued from its start.
									if (ScreenController.isInBattle()) {
										ScreenController.restoreUnits();
									} else {
										tileFlags[0] = 0;
										tileCount = 1;
									}
								}
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 11:
								if (dirtyFlag) {
									PetRegistry.loadDate();
								}
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 12:
								if (dirtyFlag) {
									Screens.loadPetStatus();
								}
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 13:
								if (dirtyFlag) {
									PetRegistry.loadInventory();
								}
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 14:
								if (dirtyFlag) {
									PetRegistry.loadStorage();
									PetRegistry.loadCollections();
									PetRegistry.ensureInitializedAndLoad();
								}
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 15:
								if (dirtyFlag) {
									// One row of 33 ints for each row of levelTiles. This depends
									// on the level-table step having run earlier in the same row.
									hitMasks = new int[levelTiles.length][33];
								}
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 16:
								if (dirtyFlag) {
									// The platform is checked only when IAP was turned on by the
									// application property. Otherwise active keeps its earlier
									// value. The two results clear different sets of slots.
									if (timerLocked) {
										active = GameState.isEnabled();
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

								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 17:
								if (dirtyFlag && isActive()) {
									GameState.start(getLanguageCode(weatherType));
								}

								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 18:
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 19:
								setupLevelObjects(1);
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 20:
								setupLevelObjects(2);
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 21:
								setupLevelObjects(3);
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
								break;

							case 22:
								setupLevelObjects(4);
								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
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
										Actor entity = Actor.spawnShot(1,
												node1.values[1],
												node1.values[2],
												node1.values[3],
												node1.values[4],
												node1.values[8],
												node1.values[9],
												false);

										entity.params[16] = node1.values[0];
									} else {
										Actor entity1 = Actor.spawnShotEx(1,
												node1.values[1],
												node1.values[2],
												node1.values[3],
												node1.values[4],
												node1.values[5],
												node1.values[6],
												node1.values[7], node1.values[10], false);

										entity1.params[16] = node1.values[0];
									}
								}

								if (inGame && objectCount == 5) {
									loadProgress += 3;
								}

								screenTimer++;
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
						if (isPlaying) {
							if (nextScreenId == 3) {
								// minimapDirty makes the loading background draw again once after
								// a resume, because phase 5 sets it.
								sprites[10].drawFrame(graphics, 0, 64, 85, 0, 0, 0);
								drawLabel(getString(688), 0, 9);
							} else {
								sprites[0].drawFrame(graphics, 123, 0, 0, 0, 0, 0);
							}
							isPlaying = false;
						}
						SoundRegistry.refreshSlot(0);
						// The bar width comes from frame 4 of sprite 0's table. The cell is
						// narrowed to the filled width, drawn, then set back. For example,
						// progress 30 of 60 with a width of 100 fills 50, and the value in cell 6
						// moves to frameData[0][4][2] + 50.
						short barWidth = animFrames[0][4][5];
						int filled = (loadProgress * barWidth) / loadTotal;
						SoundRegistry.setCellValue(0, 4, 5, filled);
						SoundRegistry.setCellValue(0, 6, 2, animFrames[0][4][2] + filled);
						SoundRegistry.resetCell(0);
						SoundRegistry.setCellValue(0, 4, 5, barWidth);
						// The prompt text appears only in normal mode, once progress is full and
						// bit 0x80 of hudFlags is set. This matches the step that waits for key 11
						// or 5.
						if (dirtyFlag == false && loadProgress >= loadTotal && (lastKeyCode & 0x80) != 0) {
							drawLabel(getString(33), 0, 14);
						}
					} else if (objectCount != 3) {
						if (objectCount == 9) {
							uiIcons[1].drawFrame(graphics, 0, 63, 62, 0, 0, 0);
							SoundRegistry.drawAlignedText(graphics, getString(104), 0, 125, GRID_COLUMNS, 22, 1, 1, 0);
						}
					}
				}

				if (phase == 3) {
					slotWidths = null;
					inGame = false;
				}
				if (phase == 4) {
					// Phase 4 stops loading steps until resume.
					isRunning = true;
				}
				if (phase == 5) {
					isRunning = false;
					if (dirtyFlag) {
						SoundRegistry.clearHoldFlag();
					}
					isPlaying = true;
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
		if (screenId <= 0) {
			return;
		}
		synchronized (this) {
			try {
				if (!fullRedraw) {
					fullRedraw = true;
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
		if (screenId <= 0) {
			return;
		}
		synchronized (this) {
			resumeTicks = 0;
			try {
				GameEngine p = this;
				if (fullRedraw) {
					long now;
					lastFrameTime = now = System.currentTimeMillis();
					startTime = now;
					p.frameTime = now;
					fullRedraw = false;
					p.resetScene();
					frameSkipped = true;
					clearKeyState();
				}
				SoundRegistry.clearPending();
				// Marks chunk 0 as dirty so it is handled again after the resume.
				achievementsActive[0] = true;
				if (screenId == 5) {
					PetRegistry.updateTimers();
				}
				if (inCombo) {
					killActivated = true;
					killBlocked = true;
					comboTimer = -1;
					SoundRegistry.setCellSelected(12, formCount, true);
				}
				// Flag 29 forces fontSize to 3 on every resume.
				if (keysDown[29]) {
					phaseType = 3;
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

/*
 * Routes per-screen events of a canvas-based game through one static dispatcher, keeping nearly
 * all interface and game state in static fields that the Layout, ScreenController, Screens and
 * World helpers share. handleScreenEvent records the screen id and then switches on it: many ids
 * are forwarded to helper methods, while the slide-out menu, the options panel, the statistics
 * bar, the detail, result and reward screens and the three-target run are handled inline. Each
 * inline handler branches on the event code: phase 0 fills labels and layout, phase 2 advances
 * slides and timers, phases 3 and 4 paint, phase 5 acts on a command value, and phases 6 and 7
 * start panel slides. Slides keep a scaled position per panel and step it by slideSpeed *
 * frameDelta / 1000 on each update, so frameDelta and graphics must be current before an event is
 * dispatched.
 */

    // Dispatches a lifecycle event of the given screen to the code handling that screen.
    public static void handleScreenEvent(int screen, int event, int value) {
        // Stored before dispatch so handlers that call SoundRegistry.refreshSlot(currentScreen) or
        // parentScreen(currentScreen) act on the screen being handled.
        currentScreen = screen;
        switch (screen) {
            case 3:
                {
                    int cmd = value;
                    int phase = event;
                    // Entering screen 3 rebuilds both edge zones from the current size, e.g. a
                    // 240-pixel width gives a right zone from x 228 to 240 and a left zone from 0
                    // to 12, each as tall as the screen.
                    if (event == 0) {
                        musicPlaying = true;
                        ScreenController.updateUnitButtons();
                        nextArrowRect[0] = GRID_COLUMNS - 12;
                        nextArrowRect[2] = GRID_COLUMNS;
                        nextArrowRect[1] = 0;
                        nextArrowRect[3] = GRID_ROWS;
                        prevArrowRect[0] = 0;
                        prevArrowRect[2] = 12;
                        prevArrowRect[1] = 0;
                        prevArrowRect[3] = GRID_ROWS;
                    }
                    // Labelled so that a locked input on the previous-area button leaves the whole
                    // update block at once, also skipping the next-area check in that frame.
                    update: {
                        if (phase == 2) {
                            // On touch screens in game mode 1 elements 9 and 10 are hidden case by
                            // case, and the view mode 1 test runs last so it hides both whatever
                            // the earlier tests chose; otherwise both are always hidden.
                            if (ScreenController.isInBattle() && cursorY == 1) {
                                if (levelGems == 0 && !soundPlaying) {
                                    SoundRegistry.setCellEnabledOn(3, 10, false);
                                }
                                if (soundPlaying || levelGems == 5) {
                                    SoundRegistry.setCellEnabledOn(3, 9, false);
                                }
                                if (viewMode == 1) {
                                    SoundRegistry.setCellEnabledOn(3, 10, false);
                                    SoundRegistry.setCellEnabledOn(3, 9, false);
                                }
                            } else {
                                SoundRegistry.setCellEnabledOn(3, 9, false);
                                SoundRegistry.setCellEnabledOn(3, 10, false);
                            }
                            // Needs both the layout press on element 5 and pressedButton 16, so a
                            // press of element 5 from another button does nothing.
                            if (SoundRegistry.isCellActive(3, 5) && formState == 16) {
                                if (seasonFlag) {
                                    break update;
                                }
                                // The area size is sampled before cycling so the refresh can tell
                                // whether the new area has the same size: equal sizes call
                                // placeCursor(true), a change calls it with false.
                                int sizeBefore = PetRegistry.countChildren(levelGems);
                                playSound(-1, false);
                                jumpPending = true;
                                PetRegistry.drawTileSprite(false);
                                if (previousRow == 0) {
                                    SoundRegistry.setCellEnabledOn(3, 10, false);
                                }
                                standing = true;
                                achievementsUnlocked[0] = true;
                                achievementsActive[0] = true;
                                if (sizeBefore == PetRegistry.countChildren(levelGems)) {
                                    placeCursor(true);
                                } else {
                                    placeCursor(false);
                                }
                                // A drag in state 3 with no slot is restarted at slot 0; every
                                // drag state other than 4 is then cleared, so only state 4 carries
                                // across an area change.
                                if (confirmTimer == -1 && hurdleState == 3) {
                                    confirmTimer = 0;
                                    hurdleState = 0;
                                }
                                hasAmmo = true;
                                if (hurdleState != 4) {
                                    hurdleState = 0;
                                }
                            }
                            // Mirrors the previous-area branch with cycleArea(true), except that
                            // element 10 stays as it is and a locked input only skips this branch.
                            if (SoundRegistry.isCellActive(3, 6) && formState == 17 && !seasonFlag) {
                                int sizeBefore = PetRegistry.countChildren(levelGems);
                                playSound(-1, false);
                                jumpPending = true;
                                PetRegistry.drawTileSprite(true);
                                standing = true;
                                achievementsUnlocked[0] = true;
                                achievementsActive[0] = true;
                                if (sizeBefore == PetRegistry.countChildren(levelGems)) {
                                    placeCursor(true);
                                } else {
                                    placeCursor(false);
                                }
                                if (confirmTimer == -1 && hurdleState == 3) {
                                    confirmTimer = 0;
                                    hurdleState = 0;
                                }
                                hasAmmo = true;
                                if (hurdleState != 4) {
                                    hurdleState = 0;
                                }
                            }
                        }
                    }
                    if (phase == 5) {
                        ScreenController.handleMenuCommand(cmd);
                    }
                    if (phase == 3) {
                        updateSlotTimer(currentScreen, frameCount);
                    }
                    if (phase == 4) {
                        if (!ScreenController.isInBattle() && score == 4 || score == 5) {
                            paintLayer(2, 0, 0);
                        }
                        // Without a touch screen the bottom-left corner is cleared: the clip is
                        // saved, narrowed to a 50 by 18 box at the bottom, filled and restored, so
                        // only that box changes although the fill spans the full width.
                        if (!ScreenController.isInBattle()) {
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            int barY = GRID_ROWS - 18;
                            setClipArea(graphics, 0, barY, 50, 18);
                            graphics.setColor(16505247);
                            int fillY = GRID_ROWS - 18;
                            int width = GRID_COLUMNS;
                            fillRectangle(graphics, 0, fillY, width, 18);
                            setClipArea(graphics, clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                    return;
                }
            case 4:
                {
                    int cmd = value;
                    int phase = event;
                    // Entry computes the bar from getExperience, while each update uses
                    // ScreenController.getStat(2); both pass through progressFor and are
                    // multiplied by barScale.
                    if (event == 0) {
                        musicPending = true;
                        Screens.refreshResourceLabels();
                        drawLevelInfo();
                        SoundRegistry.clampCell(4, 8, pointsToNext(currentLevel()) * musicVolume);
                    }
                    if (phase == 2) {
                        SoundRegistry.setCellHidden(4, 1, ScreenController.isInBattle());
                        SoundRegistry.setCellHidden(4, 0, ScreenController.isInBattle());
                        int level;
                        // The level is derived once per update and reused for both the
                        // level-change test and the bar value.
                        int barValue = pointsToNext(level = levelForScore(ScreenController.getStat(2))) * musicVolume;
                        // Level-crossing hints are checked only when the stored level is non-zero,
                        // so the first level recorded never raises a hint.
                        if (level != soundVolume) {
                            if (soundVolume != 0) {
                                if (soundVolume < 49 && level >= 49 && !keysDown[36]) {
                                    popupPage = 8;
                                } else if (soundVolume < 49 && level >= 49) {
                                    popupPage = 9;
                                }
                            }
                            soundVolume = level;
                            drawLevelInfo();
                        }
                        // A check value of 1 or less forces the bar to 0, resets element 1 and
                        // raises flag 11; otherwise flag 11 is lowered and the computed bar value
                        // is applied.
                        if (animOffsets[4][8][15] <= 1) {
                            SoundRegistry.setCounter(4, 1);
                            SoundRegistry.clampCell(4, 8, 0);
                            SoundRegistry.setCellFlag(4, 11, true);
                        } else {
                            SoundRegistry.setCellFlag(4, 11, false);
                            SoundRegistry.clampCell(4, 8, barValue);
                        }
                    }
                    if (phase == 3) {
                        SoundRegistry.refreshSlot(currentScreen);
                    }
                    if (phase == 5) {
                        // Commands 0 and 1 open store 0 or store 1 unless purchases are active, in
                        // which case the purchase session is requested (vibrationOn) and the
                        // currency recorded before leaving.
                        switch (cmd) {
                            case 0:
                                playSound(6, false);
                                if (isActive()) {
                                    vibrationOn = true;
                                    statusText = "Cash";
                                    return;
                                }
                                SoundRegistry.setDisplayState(0);
                                break;
                            case 1:
                                playSound(6, false);
                                if (isActive()) {
                                    vibrationOn = true;
                                    statusText = "Coin";
                                    return;
                                }
                                SoundRegistry.setDisplayState(1);
                                return;
                            case 7:
                                playSound(7, false);
                                if (dialogPending) {
                                    addMessageCode(5, getString(97), -1);
                                }
                                closeMenus();
                                achievementsUnlocked[0] = true;
                                standing = true;
                                showItemInfo(levelGems);
                                PetRegistry.finishTurn();
                                // After the area is re-entered, a cursor inside the right-edge
                                // zone is moved to the centre, e.g. 120,160 on a 240 by 320
                                // screen, and the target is set to the same point so no move back
                                // starts.
                                if (cursorPosX >= nextArrowRect[0] && cursorPosX <= nextArrowRect[2] && cursorPosY >= nextArrowRect[1] && cursorPosY <= nextArrowRect[3]) {
                                    cursorPosX = GRID_COLUMNS / 2;
                                    cursorPosY = GRID_ROWS / 2;
                                    canvasW = cursorPosX;
                                    canvasH = cursorPosY;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 5:
                {
                    int cmd = value;
                    int phase = event;
                    // Elements 2 and 4 to 9 get property 6 from column 12 when isUnlocked is
                    // true and from column 8 otherwise; the same seven calls run again after every
                    // update so the choice follows highlight changes.
                    if (event == 0) {
                        if (!ScreenController.isInBattle()) {
                            levelRows[48] |= 0x10;
                        }
                        SoundRegistry.setCellValue(5, 5, 6, isUnlocked(5) ? (int) animOffsets[5][5][12] : (int) animOffsets[5][5][8]);
                        SoundRegistry.setCellValue(5, 2, 6, isUnlocked(2) ? (int) animOffsets[5][2][12] : (int) animOffsets[5][2][8]);
                        SoundRegistry.setCellValue(5, 4, 6, isUnlocked(4) ? (int) animOffsets[5][4][12] : (int) animOffsets[5][4][8]);
                        SoundRegistry.setCellValue(5, 6, 6, isUnlocked(6) ? (int) animOffsets[5][6][12] : (int) animOffsets[5][6][8]);
                        SoundRegistry.setCellValue(5, 7, 6, isUnlocked(7) ? (int) animOffsets[5][7][12] : (int) animOffsets[5][7][8]);
                        SoundRegistry.setCellValue(5, 8, 6, isUnlocked(8) ? (int) animOffsets[5][8][12] : (int) animOffsets[5][8][8]);
                        SoundRegistry.setCellValue(5, 9, 6, isUnlocked(9) ? (int) animOffsets[5][9][12] : (int) animOffsets[5][9][8]);
                    }
                    if (phase == 2) {
                        // panelState[48] drives the menu: 0 is idle, 1 moves toward 0 and settles,
                        // 2 moves toward 300 and hides the panel, 3 shakes.
                        switch (keyTimers[48]) {
                            case 0:
                                // While idle the options panel is closed if still visible, and on
                                // non-touch devices focus returns once to element 0 of screen 3
                                // after a close.
                                if (keysDown[49]) {
                                    applyKeyStateDetailed(49, false, false, 0);
                                }
                                if (soundMuted && !ScreenController.isInBattle()) {
                                    SoundRegistry.setCellSelected(3, 0, true);
                                    SoundRegistry.applyCell(3, 0, 0, 0);
                                    soundMuted = false;
                                }
                                break;
                            case 1:
                                musicPlaying = true;
                                if (cursorY == 1) {
                                    standing = true;
                                    hasAmmo = true;
                                }
                                // The scaled position falls by slideSpeed * frameDelta / 1000;
                                // multiplying first keeps precision, e.g. 25600 * 40 / 1000 = 1024
                                // scaled units in one frame.
                                tileGrid[48][2] -= cameraSpeed * frameCount / 1000;
                                tileGrid[48][1] = roundShift(tileGrid[48][2]);
                                // On reaching 0 the panel is clamped, marked idle and given a
                                // focus list; without touch the list is {7} in an unfinished
                                // tutorial or mode 2, and {5, 7} at tutorial stage 5, sub-stage 5.
                                if (tileGrid[48][1] <= 0) {
                                    tileGrid[48][1] = 0;
                                    keyTimers[48] = 0;
                                    if (!ScreenController.isInBattle()) {
                                        if (npcDone && !paused || cursorY == 2) {
                                            formCount = 0;
                                            formList = new int[]{7};
                                            SoundRegistry.setCellSelected(KEY_CODES[48], formList[formCount], true);
                                        } else if (npcDone && lastTickCount == 5 && borderScroll == 5) {
                                            formCount = 0;
                                            formList = new int[]{5, 7};
                                            SoundRegistry.setCellSelected(KEY_CODES[48], formList[formCount], true);
                                        }
                                    } else if (ScreenController.isInBattle()) {
                                        if (!npcDone && keysDown[25]) {
                                            formCount = 0;
                                            formList = new int[]{7};
                                            SoundRegistry.setCellSelected(KEY_CODES[48], formList[formCount], true);
                                        } else if (cursorY == 2 && !keysDown[23] && !keysDown[24]) {
                                            formCount = 0;
                                            formList = new int[]{7};
                                            SoundRegistry.setCellSelected(KEY_CODES[48], formList[formCount], true);
                                        } else {
                                            formCount = 2;
                                            formList = new int[]{4, 6, 5, 2, 8, 9, 7};
                                            SoundRegistry.setCellSelected(KEY_CODES[48], formList[formCount], true);
                                        }
                                    }
                                    SoundRegistry.setMode(KEY_CODES[48]);
                                }
                                if (!ScreenController.isInBattle()) {
                                    levelRows[48] &= ~0x20;
                                }
                                musicPending = true;
                                break;
                            case 2:
                                musicPlaying = true;
                                if (ammoInfinite || cursorY == 2) {
                                    hasAmmo = true;
                                }
                                // Sliding out adds the same step; at 300 pixels or more the menu
                                // is hidden and a pending swap opens the options panel animated.
                                tileGrid[48][2] += cameraSpeed * frameCount / 1000;
                                tileGrid[48][1] = roundShift(tileGrid[48][2]);
                                if (tileGrid[48][1] >= 300) {
                                    applyKeyStateDetailed(48, false, false, 0);
                                    if (pauseMenuActive) {
                                        pauseMenuActive = false;
                                        applyKeyStateDetailed(49, true, true, 0);
                                    }
                                }
                                if (!ScreenController.isInBattle()) {
                                    menuReady = true;
                                }
                                responseChoice = true;
                                if (ScreenController.isInBattle()) {
                                    soundMuted = true;
                                }
                                if (keysDown[48]) {
                                    standing = true;
                                }
                                // Clears the right quarter of the bottom bar without touch or in
                                // mode 2, e.g. x 180 to 240 on a 240-wide screen, 18 pixels tall.
                                if (!ScreenController.isInBattle() || cursorY == 2) {
                                    graphics.setColor(16505247);
                                    int barX = GRID_COLUMNS - (GRID_COLUMNS >> 2);
                                    int barY = GRID_ROWS - 18;
                                    int barWidth = GRID_COLUMNS >> 2;
                                    fillRectangle(graphics, barX, barY, barWidth, 18);
                                }
                                musicPending = true;
                                break;
                            case 3:
                                // Each shake update lowers element 1's property 3 by 5; with
                                // shakeTimer 4 the test passes on the fifth update after a total
                                // shift of 25, and the menu then goes idle with elements 4 and 6
                                // shown.
                                SoundRegistry.setCellValue(5, 1, 3, animOffsets[5][1][3] - 5);
                                if (--stateHold < 0) {
                                    tileGrid[48][1] = 0;
                                    keyTimers[48] = 0;
                                    SoundRegistry.setCellEnabledOn(5, 6, true);
                                    SoundRegistry.setCellEnabledOn(5, 4, true);
                                }
                                break;
                            default:
                                break;
                        }
                        SoundRegistry.setCellValue(5, 5, 6, isUnlocked(5) ? (int) animOffsets[5][5][12] : (int) animOffsets[5][5][8]);
                        SoundRegistry.setCellValue(5, 2, 6, isUnlocked(2) ? (int) animOffsets[5][2][12] : (int) animOffsets[5][2][8]);
                        SoundRegistry.setCellValue(5, 4, 6, isUnlocked(4) ? (int) animOffsets[5][4][12] : (int) animOffsets[5][4][8]);
                        SoundRegistry.setCellValue(5, 6, 6, isUnlocked(6) ? (int) animOffsets[5][6][12] : (int) animOffsets[5][6][8]);
                        SoundRegistry.setCellValue(5, 7, 6, isUnlocked(7) ? (int) animOffsets[5][7][12] : (int) animOffsets[5][7][8]);
                        SoundRegistry.setCellValue(5, 8, 6, isUnlocked(8) ? (int) animOffsets[5][8][12] : (int) animOffsets[5][8][8]);
                        SoundRegistry.setCellValue(5, 9, 6, isUnlocked(9) ? (int) animOffsets[5][9][12] : (int) animOffsets[5][9][8]);
                    }
                    // The pointer is drawn only while the menu is idle, visible and pointerHidden
                    // is false.
                    if (phase == 4 && keyTimers[48] == 0 && keysDown[48] && !batteryOk) {
                        // Without touch the list is rebuilt on every paint, to {5, 7} normally or
                        // to {7} in view modes 1 and 2 or area type 3, so optionIndex must already
                        // fit the rebuilt list.
                        if (!ScreenController.isInBattle() && keysDown[48] && keyTimers[48] == 0) {
                            if (viewMode != 1 && viewMode != 2 && goodSlices != 3) {
                                formList = new int[]{5, 7};
                            } else {
                                formList = new int[]{7};
                            }
                        }
                        int option = formList[formCount];
                        short pointerX = animOffsets[5][option][2];
                        int optionRow = formList[formCount];
                        drawMenuSprite(pointerX, animOffsets[5][optionRow][3], 60);
                    }
                    if (phase == 5) {
                        if (levelGems == 0) {
                            SoundRegistry.setCellEnabledOn(3, 10, false);
                        }
                        switch (cmd) {
                            // Command -2 starts an animated close only from the idle state, so
                            // presses during a slide or a shake are ignored.
                            case -2:
                                if (keyTimers[48] == 0) {
                                    applyKeyStateDetailed(48, false, true, 0);
                                    playSound(-1, false);
                                }
                                break;
                            case 2:
                                playSound(6, false);
                                applyKeyStateDetailed(39, true, false, 0);
                                applyKeyStateDetailed(48, false, false, 0);
                                Screens.updateAllEntities();
                                break;
                            // Marks the shop as opened before showing panel 33; while shopOpened
                            // stays set, screen 39 draws no blinking frame around element 17.
                            case 4:
                                {
                                    playSound(6, false);
                                    usePowerUp = true;
                                    ScreenController.openShop();
                                    boolean show = true;
                                    int shopPanel = 33;
                                    applyKeyStateDetailed(33, show, false, 0);
                                    boolean animated = false;
                                    boolean shown = false;
                                    int menuPanel = 48;
                                    applyKeyStateDetailed(48, shown, animated, 0);
                                    break;
                                }
                            case 5:
                                playSound(6, false);
                                applyKeyStateDetailed(40, true, false, 0);
                                applyKeyStateDetailed(48, false, false, 0);
                                Screens.updateAllEntities();
                                break;
                            // Clears the pressed button and input before closing the area menu,
                            // then shows elements 19 and 20 of screen 56 and records menuClosed.
                            case 6:
                                formCount = -1;
                                clearKeyState();
                                playSound(6, false);
                                PetRegistry.pauseUpdates();
                                applyKeyStateDetailed(48, false, false, 0);
                                SoundRegistry.setCellEnabledOn(56, 20, true);
                                SoundRegistry.setCellEnabledOn(56, 19, true);
                                reduceMotion = true;
                                break;
                            case 7:
                                playSound(6, false);
                                // A one-entry menu without touch sets messageDelay to 10 before
                                // tab 0 opens.
                                if (!ScreenController.isInBattle() && formList.length == 1) {
                                    musicSpeed = 10;
                                }
                                SoundRegistry.enterState(0);
                                Screens.updateAllEntities();
                                break;
                            case 8:
                                playSound(6, false);
                                // Store commands 8 and 9 close the menu first with applyKeyState and
                                // then test purchaseRestricted rather than isActive.
                                applyKeyState(48, false, false);
                                if (purchaseRestricted) {
                                    vibrationOn = true;
                                    statusText = "Coin";
                                    break;
                                }
                                SoundRegistry.setDisplayState(1);
                                break;
                            case 9:
                                playSound(6, false);
                                applyKeyState(48, false, false);
                                if (purchaseRestricted) {
                                    vibrationOn = true;
                                    statusText = "Cash";
                                    break;
                                }
                                SoundRegistry.setDisplayState(0);
                                break;
                            default:
                                break;
                        }
                    }
                    // Phase 6 prepares an opening: no shake, close mode 2, element 10 active only
                    // on touch outside mode 2, and the scaled position set to 300 << 8 so the
                    // slide starts at 300 pixels and runs to 0.
                    if (phase == 6) {
                        currentState = 2;
                        stateHold = -1;
                        if (ScreenController.isInBattle() && cursorY != 2) {
                            SoundRegistry.setActive(5, 10, true);
                        } else {
                            SoundRegistry.setActive(5, 10, false);
                        }
                        ScreenController.setLayerState(48, (byte) 1);
                        tileGrid[48][2] = 300 << 8;
                    }
                    // Phase 7 starts a close from position 0, so the slide-out covers the full 300
                    // pixels.
                    if (phase == 7) {
                        ScreenController.setLayerState(48, (byte) 2);
                        tileGrid[48][2] = 0;
                    }
                    return;
                }
            case 6:
                {
                    int cmd = value;
                    int phase = event;
                    if (event == 2) {
                        // The options panel takes its state from getOptionsPanelState rather than
                        // panelState; 1 moves toward its stop, 2 moves back to 160 and closes,
                        // other states only repaint.
                        switch (ScreenController.getLevelCounter(49)) {
                            case 1:
                                musicPlaying = true;
                                if (cursorY == 1) {
                                    standing = true;
                                    hasAmmo = true;
                                }
                                tileGrid[49][2] -= cameraSpeed * frameCount / 1000;
                                tileGrid[49][1] = roundShift(tileGrid[49][2]);
                                // The opening slide stops at 160 - panelOffset pixels, e.g. 100
                                // when panelOffset is 60; the focus list then holds elements 2 up
                                // to 1 + optionCount, and any other count keeps the previous list.
                                if (tileGrid[49][1] <= 160 - dialogHeight) {
                                    tileGrid[49][1] = 160 - dialogHeight;
                                    ScreenController.setLayerState(49, (byte) 0);
                                    formCount = 0;
                                    if (activeUnitCount == 1) {
                                        formList = new int[]{2};
                                    } else if (activeUnitCount == 2) {
                                        formList = new int[]{2, 3};
                                    } else if (activeUnitCount == 3) {
                                        formList = new int[]{2, 3, 4};
                                    }
                                    SoundRegistry.setCellSelected(KEY_CODES[49], formList[formCount], true);
                                    SoundRegistry.setMode(KEY_CODES[49]);
                                }
                                musicPending = true;
                                break;
                            case 2:
                                musicPlaying = true;
                                // The closing slide rises back to 160, where the panel is toggled
                                // off and a pending swap reopens the menu animated.
                                tileGrid[49][2] += cameraSpeed * frameCount / 1000;
                                tileGrid[49][1] = roundShift(tileGrid[49][2]);
                                if (tileGrid[49][1] >= 160) {
                                    applyKeyState(49, false, false);
                                    if (pauseMenuActive) {
                                        pauseMenuActive = false;
                                        applyKeyState(48, true, true);
                                    }
                                }
                                standing = true;
                                soundMuted = true;
                                if (!ScreenController.isInBattle()) {
                                    menuReady = true;
                                }
                                musicPending = true;
                                break;
                            default:
                                break;
                        }
                        // The options screen is painted on every update whatever its state.
                        SoundRegistry.refreshSlot(6);
                    }
                    if (phase == 4 && ScreenController.getLevelCounter(49) == 0 && keysDown[49] && !batteryOk) {
                        int option = formList[formCount];
                        short pointerX = animOffsets[6][option][2];
                        int optionRow = formList[formCount];
                        // The pointer y adds 38 plus 22 for each row below three, e.g. optionCount
                        // 2 adds 60 to property 3 of the focused element.
                        drawMenuSprite(pointerX, animOffsets[6][optionRow][3] + 38 + 22 * (3 - activeUnitCount), 61);
                    }
                    if (phase == 5) {
                        switch (cmd) {
                            case -2:
                                if (ScreenController.getLevelCounter(49) == 0) {
                                    applyKeyState(49, false, true);
                                    playSound(-1, false);
                                }
                                break;
                            // Rows 2 to 4 map to optionValues[cmd - 2], so command 3 selects
                            // optionValues[1]; the panel closes before the switch to screen 18.
                            case 2:
                            case 3:
                            case 4:
                                playSound(6, false);
                                applyKeyState(49, false, false);
                                selectedTask = activeUnits[cmd - 2];
                                ScreenController.setActive(18, true);
                                break;
                            default:
                                break;
                        }
                    }
                    if (phase == 6) {
                        ScreenController.showUnitList();
                    }
                    if (phase == 7) {
                        ScreenController.setLayerState(49, (byte) 2);
                        // The shift applies to the whole difference because subtraction binds
                        // tighter than <<: panelOffset 60 gives 100 << 8 = 25600, the scaled form
                        // of the opening stop.
                        tileGrid[49][2] = 160 - dialogHeight << 8;
                    }
                    return;
                }
            // These screen ids are forwarded with the event and value to ScreenController or
            // Screens; screens 43, 64, 67 and 77 receive only the event.
            case 7:
                ScreenController.onUiEvent(event, value);
                return;
            case 9:
                ScreenController.onPhaseChange(event, value);
                return;
            case 10:
                {
                    int phase = event;
                    if (event == 2) {
                        // The popup's cancel check runs on every update and again on every command;
                        // at tutorial step 7 bit 2 of dirtyMask is raised on each update.
                        checkCancel();
                        if (score == 7) {
                            hintTimer |= 2;
                        }
                        SoundRegistry.refreshSlot(currentScreen);
                    }
                    // Without touch during tutorial steps 1 to 5, the same bit is raised with a
                    // full redraw after each paint.
                    if (phase == 4 && !ScreenController.isInBattle() && score >= 1 && score <= 5) {
                        hintTimer |= 2;
                        standing = true;
                    }
                    if (phase == 5) {
                        checkCancel();
                    }
                    return;
                }
            case 13:
                Screens.handleOptionsScreen(event, value);
                return;
            case 14:
                Screens.handleSetupScreen(event, value);
                return;
            case 15:
                {
                    int phase = event;
                    // Entering screen 15 prepares and shows screen 13 beneath it.
                    if (event == 0) {
                        ScreenController.setLocked(13, true);
                        ScreenController.setHighlight(13);
                        standing = true;
                    }
                    if (phase == 3) {
                        SoundRegistry.refreshSlot(15);
                    }
                    return;
                }
            case 16:
                Screens.handleScreen16(event, value);
                return;
            case 17:
                Screens.handleShopScreen(event, value);
                return;
            case 19:
                Screens.handleCodeEntryScreen(event, value);
                return;
            case 22:
                Screens.handleNameScreen(event, value);
                return;
            case 23:
                Screens.handleConfirmScreen(event, value);
                return;
            case 25:
                Screens.handleScreen25(event, value);
                return;
            case 30:
                {
                    int cmd = value;
                    int phase = event;
                    if (event == 0) {
                        // The detail node is child 0 of slot node 0 for the current area and slot;
                        // its value 3 decides whether label 15 shows a bonus and its value 4 is
                        // shown as a remaining time.
                        TreeNode node = PetRegistry.findChildNode(levelGems, eatenGems, 0).children[0];
                        SoundRegistry.setCellText(30, 4, getString(281));
                        // Rows 9 and 10 of bonusTable are shown as plain numbers; appending to an
                        // empty string only turns the int into text.
                        SoundRegistry.setCellText(30, 5, new StringBuffer().append("").append(viewBounds[9][0]).toString());
                        SoundRegistry.setCellText(30, 6, new StringBuffer().append("").append(viewBounds[10][0]).toString());
                        if (node.values[3] == 0) {
                            SoundRegistry.setCellText(30, 15, new StringBuffer().append("+").append(viewBounds[1][0]).toString());
                        } else {
                            SoundRegistry.setCellValue(30, 24, 10, 0);
                        }
                        SoundRegistry.setCellText(30, 16, new StringBuffer().append("+").append(viewBounds[3][0]).toString());
                        SoundRegistry.setCellText(30, 17, new StringBuffer().append("+").append(viewBounds[5][0]).toString());
                        SoundRegistry.setCellText(30, 18, new StringBuffer().append("+").append(viewBounds[0][0]).toString());
                        SoundRegistry.setCellText(30, 19, new StringBuffer().append("+").append(viewBounds[2][0]).toString());
                        SoundRegistry.setCellText(30, 20, new StringBuffer().append("+").append(viewBounds[4][0]).toString());
                        // Reward types 0 and 1 set label 8 and property 19 of elements 4 to 6,
                        // type 1 also sets properties 20 and 21; any other type keeps the layout's
                        // values.
                        if (rewardType == 0) {
                            SoundRegistry.setCellText(30, 8, getString(263));
                            SoundRegistry.setCellValue(30, 4, 19, 13);
                            SoundRegistry.setCellValue(30, 5, 19, 14);
                            SoundRegistry.setCellValue(30, 6, 19, 15);
                        } else if (rewardType == 1) {
                            SoundRegistry.setCellText(30, 8, getString(282));
                            SoundRegistry.setCellValue(30, 4, 19, 51);
                            SoundRegistry.setCellValue(30, 5, 19, 53);
                            SoundRegistry.setCellValue(30, 6, 19, 55);
                            SoundRegistry.setCellValue(30, 4, 20, 0);
                            SoundRegistry.setCellValue(30, 5, 20, 1);
                            SoundRegistry.setCellValue(30, 6, 20, 2);
                            SoundRegistry.setCellValue(30, 4, 21, 0);
                            SoundRegistry.setCellValue(30, 5, 21, 1);
                            SoundRegistry.setCellValue(30, 6, 21, 2);
                        }
                        // Element 4 starts hidden while the node's value 4 is positive; the update
                        // branch shows it again with the formatted time.
                        if (node.values[4] > 0) {
                            SoundRegistry.setCellVisible(30, 4, true);
                        } else {
                            SoundRegistry.setCellVisible(30, 4, false);
                        }
                        // Without touch, elements 5 to 7 are hidden for the whole screen.
                        if (!ScreenController.isInBattle()) {
                            SoundRegistry.setCellVisible(30, 7, true);
                            SoundRegistry.setCellVisible(30, 5, true);
                            SoundRegistry.setCellVisible(30, 6, true);
                        }
                        hudBlink = true;
                    }
                    if (phase == 2) {
                        TreeNode node;
                        // Each update reads the node again: a positive value 4 is shown through
                        // SoundRegistry.formatTime, and 0 or less shows the fixed text 281.
                        if ((node = PetRegistry.findChildNode(levelGems, eatenGems, 0).children[0]).values[4] > 0) {
                            SoundRegistry.setCellText(30, 4, SoundRegistry.formatTime(node.values[4]));
                            SoundRegistry.setCellVisible(30, 4, false);
                            SoundRegistry.setCellVisible(30, 4, false);
                            SoundRegistry.applyCell(30, 4, 0, 0);
                        } else {
                            SoundRegistry.setCellText(30, 4, getString(281));
                            SoundRegistry.applyCell(30, 4, 0, 0);
                            SoundRegistry.setCellVisible(30, 4, false);
                        }
                    }
                    if (phase == 4) {
                        musicPending = true;
                    }
                    if (phase == 5) {
                        ScreenController.handleBuildCommand(cmd);
                    }
                    return;
                }
            case 31:
                {
                    int phase = event;
                    if (event == 0) {
                        SoundRegistry.setCellVisible(4, 1, true);
                        SoundRegistry.setCellVisible(4, 0, true);
                        SoundRegistry.setCellFlag(31, 1, true);
                        SoundRegistry.setCellFlag(31, 2, false);
                        SoundRegistry.setCellFlag(31, 3, true);
                        standing = true;
                    }
                    if (phase == 4) {
                        paintLayer(2, 0, 0);
                    }
                    return;
                }
            case 32:
                {
                    int cmd = value;
                    int phase = event;
                    if (event == 0) {
                        // Screen 32 saves layout, state and cursor, then shows its parent beneath
                        // it; phase 1 restores them in reverse order.
                        Screens.incrementBusyTimer();
                        SoundRegistry.incrementTimer();
                        Screens.incrementWaitTimer();
                        ScreenController.setLocked(ScreenController.indexOfId(currentScreen), true);
                        ScreenController.setHighlight(ScreenController.indexOfId(currentScreen));
                        SoundRegistry.setCellHidden(4, 1, true);
                        SoundRegistry.setCellHidden(4, 0, true);
                        hintPage = 0;
                        TreeNode node = PetRegistry.findChildNode(levelGems, eatenGems, 0).children[0];
                        // Reward labels get a plus sign and are grouped by formatNumber using
                        // numberGrouping and a non-breaking space as separator.
                        SoundRegistry.setCellText(32, 8, new StringBuffer().append("+").append(formatNumber(baseReward, weatherType, "\u00a0")).toString());
                        SoundRegistry.setCellText(32, 17, new StringBuffer().append("+").append(formatNumber(maxStats, weatherType, "\u00a0")).toString());
                        SoundRegistry.setCellText(32, 9, new StringBuffer().append("+").append(formatNumber(secondBonus + evolveValue, weatherType, "\u00a0")).toString());
                        // When node value 8 is not 1, the bonus label shows the percent through
                        // text 591, whose '#' marks are filled from formatArgs; when it is 1, the
                        // absolute bonusAmount is shown.
                        if (node.values[8] != 1) {
                            String percentText = formatNumber(codeIndex, weatherType, "\u00a0");
                            String template = getString(591);
                            hudStrings[0] = percentText;
                            SoundRegistry.setCellText(32, 10, SoundRegistry.fillTemplate(template, hudStrings, '#'));
                        } else {
                            SoundRegistry.setCellText(32, 10, new StringBuffer().append("+").append(formatNumber(bonusAmount, weatherType, "\u00a0")).toString());
                        }
                        SoundRegistry.setCellText(32, 11, new StringBuffer().append("+").append(formatNumber(totalReward, weatherType, "\u00a0")).toString());
                        SoundRegistry.setCellText(32, 20, new StringBuffer().append("+").append(formatNumber(charId, weatherType, "\u00a0")).toString());
                        PetRegistry.updateNode();
                        // Restores the area, cursor mode and view state saved before the run;
                        // clearing restoreArea turns the same block in the close command into a
                        // no-op.
                        if (ended) {
                            levelGems = layerCount;
                            soundPlaying = inCutscene;
                            seasonIndex = cutsceneStep;
                            ended = false;
                        }
                        dialogVisible = true;
                    }
                    if (phase == 2) {
                        // The flag blink starts only after 1000 ms; bit 0x200 of the clock flips
                        // every 512 ms, so flag and text alternate at that rate.
                        if (hintPage >= 1000) {
                            SoundRegistry.setCellFlag(32, 6, (System.currentTimeMillis() & 0x200L) != 0L);
                        } else {
                            hintPage += frameCount;
                        }
                        // Element 6 gets its colour on every update but its text only in the on
                        // half of the 512 ms cycle.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            drawPanel(32, 6, -1291106);
                            drawLabelAt(textTable[32][6], 32, 6, 0, 0);
                        } else {
                            drawPanel(32, 6, -1291106);
                        }
                        drawPanel(32, 12, -736559);
                        drawLabelAt(textTable[32][12], 32, 12, 0, 0);
                        drawPanel(32, 13, -736559);
                        drawLabelAt(textTable[32][13], 32, 13, 0, 0);
                        drawPanel(32, 14, -736559);
                        drawLabelAt(textTable[32][14], 32, 14, 0, 0);
                        drawPanel(32, 18, -736559);
                        drawLabelAt(textTable[32][18], 32, 18, 0, 0);
                        drawTile(32, 15, -12788691, 2, 7);
                        drawLabelAt(textTable[32][15], 32, 15, 0, 0);
                    }
                    if (phase == 4) {
                        dialogVisible = false;
                    }
                    // Closing accepts command 21 or buttons 11 and 5, stores the result through
                    // saveResult and returns to the parent screen, then lets World centre the
                    // cursor or puts it at the screen centre in free-cursor mode.
                    if (phase == 5 && (cmd == 21 || formState == 11 || formState == 5)) {
                        musicSpeed = 30;
                        playSound(6, false);
                        if (ended) {
                            levelGems = layerCount;
                            soundPlaying = inCutscene;
                            seasonIndex = cutsceneStep;
                            ended = false;
                        }
                        ScreenController.triggerEvents(8, rewardType, spawnIndex, codeIndex);
                        ScreenController.setActive(ScreenController.indexOfId(currentScreen), false);
                        if (!soundPlaying) {
                            PetRegistry.cancelSelection();
                        } else {
                            cursorPosX = GRID_COLUMNS / 2;
                            cursorPosY = GRID_ROWS / 2;
                        }
                        formState = -1;
                        clearKeyState();
                    }
                    // Phase 1 restores what phase 0 saved, then puts the focus slot on the first
                    // slot of the area that holds a pet if dragState is 0. After the throw game
                    // (care mode 1) the view bounds and the camera's y that startBuildPreview
                    // changed are put back too; restoreState puts back its x.
                    if (phase == 1) {
                        PetRegistry.restoreState();
                        Screens.decrementBusyTimer();
                        SoundRegistry.incrementDecrement();
                        Screens.decrementWaitTimer();
                        if (rewardType == 1) {
                            Screens.setCursorPosition(ScreenSize.width, ScreenSize.height);
                            cameraOffsetY = 0;
                        }
                        clearKeyState();
                        standing = true;
                        if (hurdleState == 0) {
                            // Areas of size 2 check only slots 0 and 1; other areas take the first
                            // slot of 0 to 2 that holds a pet and otherwise slot 3 without a check,
                            // and confirmTimer records the slot used.
                            if (PetRegistry.countChildren(levelGems) == 2) {
                                if (!PetRegistry.isLocked(levelGems, 0)) {
                                    confirmTimer = 0;
                                } else {
                                    confirmTimer = 1;
                                }
                            } else if (!PetRegistry.isLocked(levelGems, 0)) {
                                confirmTimer = 0;
                            } else if (!PetRegistry.isLocked(levelGems, 1)) {
                                confirmTimer = 1;
                            } else if (!PetRegistry.isLocked(levelGems, 2)) {
                                confirmTimer = 2;
                            } else {
                                confirmTimer = 3;
                            }
                            // Fixed-cursor mode returns to the saved cursor; the target is synced
                            // either way so no cursor move starts.
                            if (!soundPlaying) {
                                cursorPosX = enemyCount;
                                cursorPosY = enemyTimer;
                            }
                            canvasW = cursorPosX;
                            canvasH = cursorPosY;
                            hurdleState = 0;
                            return;
                        }
                        // Any other drag state restores the saved cursor and sets the slot to -1.
                        cursorPosX = enemyCount;
                        cursorPosY = enemyTimer;
                        confirmTimer = -1;
                    }
                    return;
                }
            case 33:
                {
                    int phase = event;
                    if (event == 0) {
                        // All three targets start on frame 35 and switch to frame 76 with
                        // animation 3 as the actor leaves each one.
                        SoundRegistry.setCellFrame(33, 3, 35);
                        SoundRegistry.setCellFrame(33, 4, 35);
                        SoundRegistry.setCellFrame(33, 5, 35);
                    }
                    // Nothing advances while paused, including the 3500 ms run timer.
                    if (phase == 2 && !largeText) {
                        if (!introDone) {
                            // Both rectangles are in screen space: the target comes from the
                            // layout and the actor's frame from its world position minus the
                            // camera offset.
                            SoundRegistry.drawCellSprite(angleTable, 33, 3);
                            sideSprites[0].sprite.effect.getBounds(keyUsage, sideSprites[0].sprite.anim, sideSprites[0].sprite.frame, sideSprites[0].posX - getViewX(), sideSprites[0].posY - getViewY(), 0);
                            if (boundsOverlap(angleTable, keyUsage)) {
                                introDone = true;
                            }
                        }
                        // After the first target is touched, a frame without overlap marks it
                        // left, changes its frame, raises progress to at most 1 and plays sound
                        // 19.
                        if (introDone && !creditsDone) {
                            SoundRegistry.drawCellSprite(angleTable, 33, 3);
                            sideSprites[0].sprite.effect.getBounds(keyUsage, sideSprites[0].sprite.anim, sideSprites[0].sprite.frame, sideSprites[0].posX - getViewX(), sideSprites[0].posY - getViewY(), 0);
                            if (!boundsOverlap(angleTable, keyUsage) && introDone) {
                                outroDone = true;
                                if (!hudDirty) {
                                    SoundRegistry.setCellFrame(33, 3, 76);
                                    SoundRegistry.setCellWidth(33, 3, 3);
                                    if (hintLimit < 1) {
                                        hintLimit++;
                                    }
                                    playSound(19, false);
                                }
                            }
                        }
                        // The second target is tested only after the first is left and the third
                        // only after the second is left, so the targets must be passed in order.
                        if (!creditsDone && outroDone) {
                            SoundRegistry.drawCellSprite(angleTable, 33, 4);
                            sideSprites[0].sprite.effect.getBounds(keyUsage, sideSprites[0].sprite.anim, sideSprites[0].sprite.frame, sideSprites[0].posX - getViewX(), sideSprites[0].posY - getViewY(), 0);
                            if (boundsOverlap(angleTable, keyUsage)) {
                                creditsDone = true;
                            }
                        }
                        if (creditsDone && !hudVisible) {
                            SoundRegistry.drawCellSprite(angleTable, 33, 4);
                            sideSprites[0].sprite.effect.getBounds(keyUsage, sideSprites[0].sprite.anim, sideSprites[0].sprite.frame, sideSprites[0].posX - getViewX(), sideSprites[0].posY - getViewY(), 0);
                            if (!boundsOverlap(angleTable, keyUsage) && creditsDone) {
                                tutorialDone = true;
                                if (!mapVisible) {
                                    SoundRegistry.setCellFrame(33, 4, 76);
                                    SoundRegistry.setCellWidth(33, 4, 3);
                                    if (hintLimit < 2) {
                                        hintLimit++;
                                    }
                                    playSound(19, false);
                                }
                            }
                        }
                        if (tutorialDone) {
                            SoundRegistry.drawCellSprite(angleTable, 33, 5);
                            sideSprites[0].sprite.effect.getBounds(keyUsage, sideSprites[0].sprite.anim, sideSprites[0].sprite.frame, sideSprites[0].posX - getViewX(), sideSprites[0].posY - getViewY(), 0);
                            // Touching the third target clears leftSecond, which stops this test
                            // from running again.
                            if (boundsOverlap(angleTable, keyUsage)) {
                                hudVisible = true;
                                tutorialDone = false;
                            }
                        }
                        if (hudVisible) {
                            SoundRegistry.drawCellSprite(angleTable, 33, 5);
                            sideSprites[0].sprite.effect.getBounds(keyUsage, sideSprites[0].sprite.anim, sideSprites[0].sprite.frame, sideSprites[0].posX - getViewX(), sideSprites[0].posY - getViewY(), 0);
                            if (!boundsOverlap(angleTable, keyUsage) && hudVisible && !statsVisible) {
                                SoundRegistry.setCellFrame(33, 5, 76);
                                SoundRegistry.setCellWidth(33, 5, 3);
                                if (hintLimit < 3) {
                                    hintLimit++;
                                }
                                playSound(19, false);
                            }
                        }
                        // The run ends after 3500 ms of unpaused updates whatever the progress;
                        // the actor is moved 1000 units along x and the rewards are computed.
                        if ((hintPage += frameCount) >= 3500) {
                            sideSprites[0].posX += 1000;
                            hasAmmo = true;
                            resultDelay = 3000;
                            baseReward = Screens.getItemAttribute(spawnIndex, 15);
                            TreeNode slotOneNode = PetRegistry.findChildNode(levelGems, eatenGems, 1);
                            TreeNode slotTwoNode = PetRegistry.findChildNode(levelGems, eatenGems, 2);
                            TreeNode rootNode = PetRegistry.findChildNode(levelGems, eatenGems, 0);
                            secondBonus = 0;
                            evolveValue = 0;
                            // A slot node whose value 1 is 1 adds PetRegistry.getEntryField of its
                            // child's value 1; otherwise that bonus stays 0.
                            if (slotOneNode.values[1] == 1) {
                                evolveValue = PetRegistry.getEntryField(2, slotOneNode.children[0].values[1], 14);
                            }
                            if (slotTwoNode.values[1] == 1) {
                                secondBonus = PetRegistry.getEntryField(2, slotTwoNode.children[0].values[1], 14);
                            }
                            // tierIndex 0 to 2 reads the row pairs 0 and 1, 2 and 3, 4 and 5; any
                            // other index uses row 0 and leaves extraReward unchanged.
                            switch (hudAlpha) {
                                case 0:
                                    maxStats = viewBounds[0][0];
                                    charId = viewBounds[1][0];
                                    break;
                                case 1:
                                    maxStats = viewBounds[2][0];
                                    charId = viewBounds[3][0];
                                    break;
                                case 2:
                                    maxStats = viewBounds[4][0];
                                    charId = viewBounds[5][0];
                                    break;
                                default:
                                    maxStats = viewBounds[0][0];
                                    break;
                            }
                            codeIndex = 0;
                            // The percent is the table value for the node type plus 10 for each
                            // bonus level above 1, e.g. a table value of 5 at bonusLevel 3 gives
                            // 25; level 0 or another type gives 0.
                            if (pendingIndex > 0) {
                                switch (rootNode.children[0].values[3]) {
                                    case 0:
                                        codeIndex = viewBounds[6][0] + (pendingIndex - 1) * 10;
                                        break;
                                    case 1:
                                        codeIndex = viewBounds[7][0] + (pendingIndex - 1) * 10;
                                        break;
                                    case 2:
                                        codeIndex = viewBounds[8][0] + (pendingIndex - 1) * 10;
                                        break;
                                    default:
                                        codeIndex = 0;
                                        break;
                                }
                            }
                            // The percent applies to base, both slot bonuses and tier together
                            // with integer division: 25 percent of 100 + 20 + 0 + 30 is 3750 / 100
                            // = 37, giving a total of 187.
                            bonusAmount = codeIndex * (maxStats + secondBonus + evolveValue + baseReward) / 100;
                            // Tier 0 keeps its extra reward only when the node type is 0.
                            if (hudAlpha == 0 && rootNode.children[0].values[3] != 0) {
                                charId = 0;
                            }
                            totalReward = baseReward + secondBonus + evolveValue + maxStats + bonusAmount;
                            // Switches to screen 26 before the round is finished and actors
                            // cleared, then clears the bottom bar and resets elapsed.
                            ScreenController.setActive(26, false);
                            standing = true;
                            SoundRegistry.setCellWidth(33, 3, 0);
                            SoundRegistry.setCellWidth(33, 4, 0);
                            SoundRegistry.setCellWidth(33, 5, 0);
                            PetRegistry.renderHud();
                            sideSprites = null;
                            graphics.setColor(16505247);
                            int barY = GRID_ROWS - 18;
                            int width = GRID_COLUMNS;
                            fillRectangle(graphics, 0, barY, width, 18);
                            hintPage = 0;
                        }
                    }
                    // Any command on this screen finishes the tutorial.
                    if (phase == 5) {
                        Screens.finishTutorial();
                    }
                    return;
                }
            case 35:
                ScreenController.handleScreen35(event, value);
                return;
            case 38:
                Screens.handleSceneScreen(event, value);
                return;
            case 39:
                {
                    int cmd = value;
                    int phase = event;
                    // Entering screen 39 shows its parent, closes both panels, saves layout and
                    // cursor, and fills labels from the selected rewardInfo row.
                    if (event == 0) {
                        ScreenController.setLocked(ScreenController.indexOfId(currentScreen), true);
                        ScreenController.setHighlight(ScreenController.indexOfId(currentScreen));
                        applyKeyStateDetailed(48, false, false, 0);
                        applyKeyStateDetailed(49, false, false, 0);
                        Screens.incrementBusyTimer();
                        SoundRegistry.incrementTimer();
                        Screens.incrementWaitTimer();
                        playSound(15, false);
                        if (unitStates[offsetX][1] != 0) {
                            SoundRegistry.setCellText(39, 9, getString(unitStates[offsetX][7]));
                        } else {
                            SoundRegistry.setCellText(39, 9, "");
                        }
                        SoundRegistry.setCellText(39, 20, getString(unitStates[offsetX][8]));
                        if (ScreenController.isInBattle()) {
                            SoundRegistry.setActive(39, 4, false);
                        }
                        // Only type 10 entries change labels, so with several the last one wins.
                        // With purchaseRestricted only base amounts are shown, otherwise base plus
                        // extra, e.g. 100 and 50 give +150 through formatAmount.
                        for (int entryIndex = 0; entryIndex < levelMap[offsetX].length; entryIndex++) {
                            int[] entry;
                            switch ((entry = levelMap[offsetX][entryIndex])[0]) {
                                case 10:
                                    {
                                        int firstAmount;
                                        int secondAmount;
                                        int thirdAmount;
                                        if (purchaseRestricted) {
                                            firstAmount = entry[1];
                                            secondAmount = entry[2];
                                            thirdAmount = entry[3];
                                        } else {
                                            firstAmount = entry[1] + entry[4];
                                            secondAmount = entry[2] + entry[5];
                                            thirdAmount = entry[3] + entry[6];
                                        }
                                        SoundRegistry.setCellText(39, 11, new StringBuffer().append("+").append(SoundRegistry.formatNumber(firstAmount)).toString());
                                        SoundRegistry.setCellText(39, 12, new StringBuffer().append("+").append(SoundRegistry.formatNumber(secondAmount)).toString());
                                        SoundRegistry.setCellText(39, 13, new StringBuffer().append("+").append(SoundRegistry.formatNumber(thirdAmount)).toString());
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        hintPage = 0;
                        ScreenController.updateUnitButtons();
                        dialogVisible = true;
                    }
                    // Phase 1 restores the saved cursor, state and layout and refreshes the HUD.
                    if (phase == 1) {
                        Screens.decrementBusyTimer();
                        SoundRegistry.incrementDecrement();
                        Screens.decrementWaitTimer();
                        ScreenController.clearSelection();
                        standing = true;
                    }
                    if (phase == 2) {
                        if (hintPage >= 1000) {
                            SoundRegistry.setCellFlag(39, 17, (System.currentTimeMillis() & 0x200L) != 0L);
                        } else {
                            hintPage += frameCount;
                        }
                        // blinkActive is set on every update and not cleared here; the frame
                        // around element 17 is drawn unless the shop was opened, with its text
                        // only in the on half.
                        hasKeyHint = true;
                        if (!usePowerUp) {
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawTile(39, 17, -1291106, 2, 8);
                                drawLabelAt(textTable[39][17], 39, 17, 0, 0);
                            } else {
                                drawTile(39, 17, -1291106, 2, 8);
                            }
                        }
                        drawPanel(39, 9, -1291106);
                        drawLabelAt(textTable[39][9], 39, 9, 0, 0);
                        drawPanel(39, 20, -1291106);
                        drawLabelAt(textTable[39][20], 39, 20, 0, 0);
                    }
                    if (phase == 4) {
                        dialogVisible = false;
                    }
                    // Closing accepts command 19 or buttons 11 and 5; when neither options nor
                    // pending rewards remain, hint 6 is queued.
                    if (phase == 5 && (cmd == 19 || formState == 11 || formState == 5)) {
                        applyKeyStateDetailed(17, false, false, 0);
                        if (returnQueueSize == 0 && tileCount == 0) {
                            popupPage = 6;
                            requestedReset = true;
                        }
                        playSound(6, false);
                        formState = -1;
                        clearKeyState();
                    }
                    return;
                }
            case 41:
                Screens.handleTaskScreen(event, value);
                return;
            case 43:
                Screens.handleHelpScreen(event);
                return;
            case 46:
                {
                    int phase = event;
                    // Event 9 sets the screen order and soft keys, activates the popup and then
                    // either resets the scroll or reopens the popup with 5 and the saved position.
                    if (event == 9) {
                        ScreenController.startStage(44, 45, 3, 1, 4, 5, 6, 0, 8, 9);
                        refreshTiles(9, 3, true);
                        GameEngine.currentMenu.dirty = true;
                        if (!creatureShow) {
                            creatureIndex = 0;
                        } else if (creatureShow) {
                            GameEngine.currentMenu.handleDrag(5, creatureIndex, false);
                        }
                    }
                    if (phase == 10) {
                        ScreenController.resetClip();
                    }
                    if (phase == 0) {
                        formIndex = -1;
                        Screens.incrementWaitTimer();
                        Screens.incrementBusyTimer();
                        SoundRegistry.incrementTimer();
                        ScreenController.setLocked(ScreenController.indexOfId(currentScreen), true);
                        ScreenController.setHighlight(ScreenController.indexOfId(currentScreen));
                    }
                    if (phase == 2) {
                        ScreenController.updateSelection();
                        Screens.updateOverlayHint();
                    }
                    if (phase == 3) {
                        ScreenController.resetClip();
                    }
                    // While a scroll is being restored, repaints wait until overlayDrawn is set;
                    // overlayPending is consumed on every paint, and overlayDrawn is cleared
                    // whenever the overlay is inactive.
                    if (phase == 4) {
                        if ((responseChoice || killActivated) && (!creatureShow || dashKeyDown)) {
                            paintLayer(43, 0, 0);
                        }
                        if (inCombo && (!creatureShow || dashKeyDown)) {
                            Screens.refreshHeaderPanel();
                        }
                        // If panel 43 is visible while a hint is pending, the overlay is switched
                        // off and hintShown cleared.
                        if (keysDown[43] && inCombo) {
                            Screens.setHudVisible(true);
                            soundPending = false;
                        }
                        inCombo = false;
                        if (!killActivated) {
                            dashKeyDown = false;
                        }
                    }
                    // Phase 1 leaves the screen and restores layout, cursor and state saved in
                    // phase 0.
                    if (phase == 1) {
                        ScreenController.deselectById(currentScreen);
                        Screens.decrementWaitTimer();
                        Screens.decrementBusyTimer();
                        SoundRegistry.incrementDecrement();
                    }
                    return;
                }
            case 49:
                Screens.handleStatsSummaryScreen(event, value);
                return;
            case 51:
                Screens.handleAdoptScreen(event, value);
                return;
            case 55:
                Screens.handleResultsScreen(event, value);
                return;
            case 58:
                Screens.handleProgressScreen(event, value);
                return;
            case 59:
                Screens.handleFightScreen(event, value);
                return;
            case 60:
                Screens.handleRewardScreen(event, value);
                return;
            case 61:
                Screens.handleScreen61(event, value);
                return;
            case 62:
                Screens.handleStatsScreen(event, value);
                return;
            case 63:
                ScreenController.onStoreScreen(event, value);
                return;
            case 64:
                Screens.handleBoardScreen(event);
                return;
            case 66:
                Screens.handleBonusScreen(event, value);
                return;
            case 67:
                Screens.handleInventoryScreen(event);
                return;
            case 70:
                Screens.handleFoodScreen(event, value);
                return;
            case 71:
                ScreenController.onMenuEvent(event, value);
                return;
            case 76:
                Screens.handleUnlockScreen(event, value);
                return;
            case 77:
                Screens.handleMinigameScreen(event);
                return;
            case 78:
                Screens.handleBonusScreen(event, value);
                return;
            // Screen 81 goes to onStateEvent; ids without a case are ignored.
            case 81:
                onStateEvent(event, value);
                break;
            default:
                break;
        }
    }

/*
 * Holds the game's global state in static fields and runs its main per-frame jobs. A key event
 * goes through applyKeyStateDetailed, which updates the per-key arrays and then picks a cursor
 * path of cell indices for SoundRegistry to highlight. Messages go into a four-row queue kept in
 * cellGrid, labelNames and keyHeldFlags. paintBoard draws a scrollable list of registry entries
 * inside the rectangle held in dialogValues. tryBuy, hasEnough and applyStat spend and grant stats
 * on the root entity, and level lookups use levelThresholds. A four-slot buffer with a time window
 * reports rapid tapping of distinct keys.
 */

    /**
     * Forwards to the detailed handler with a fourth argument of zero.
     */
    static void applyKeyState(int key, boolean down, boolean autoRepeat) {
        applyKeyStateDetailed(key, down, autoRepeat, 0);
    }

    /** Complex per-key gameplay handler. */
    static void applyKeyStateDetailed(int key, boolean down, boolean autoRepeat, int extra) {
        // The angle entry is cleared on every event, press or release.
        levelRows[key] = 0;
        
        // Equivalent to down || !autoRepeat: presses always reach ScreenController, while releases
        // reach it only when they are not auto-repeat events.
        if (down || (!down && !autoRepeat)) {
            ScreenController.setFlag(key, down);
        }
        
        // A press resets both timers and the angle of this key, sends updateScreen mode 0 for its
        // slot, counts the use and fires event 41 with the key index.
        if (down) {
            int n = KEY_CODES[key];
            SoundRegistry.restoreLevel(KEY_CODES[key]);
            tileGrid[key][0] = 0;
            tileGrid[key][1] = 0;
            levelRows[key] = 0;
            handleScreenEvent(n, 0, 0);
            levelCols[key] = levelCols[key] + 1;
            ScreenController.triggerEvents(41, key, -1, -1);
        }
        // Cursor handling runs only while the game menu is neither open nor opening.
        if (!inCombo && !startRequested) {
            int k = key;
            // On release the first unlocked flag other than 38 takes the place of the key and is
            // stored in activeKey; if no flag is unlocked, k stays the released key.
            if (!down) {
                for (int kk = 0; kk < KEY_COUNT; kk++) {
                    if (keysDown[kk] && kk != 38) {
                        k = kk;
                        activeKey = kk;
                        break;
                    }
                }
            } else if (!keysDown[39]) {
                formCount = 0;
            }
            // Each k picks a new currentPath and most cases highlight its first cell; for example
            // k = 6 sets cursorStep 0 and path {22, 23}, so cell 22 of slot keyCodes[6] is
            // selected.
            if (k == 48) {
                if (currentNpc == null) {
                    int[] newPath = {0};
                    formList = newPath;
                }
            } else if (k != 49) {
                if (k == 6) {
                    formCount = 0;
                    int[] newPath = {22, 23};
                    formList = newPath;
                    SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                } else if (k == 8) {
                    formCount = 0;
                    int[] newPath = {4, 5};
                    formList = newPath;
                    SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                } else if (k == 12) {
                    formCount = 0;
                    int[] newPath = {3, 5};
                    formList = newPath;
                    SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                } else if (k == 5) {
                    formCount = 0;
                    int[] newPath = {2, 3};
                    formList = newPath;
                    // Keys 5 and 3 set their path on release too, but highlight it only on press.
                    if (down) {
                        SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                    }
                } else if (k == 24) {
                    formCount = 0;
                    int[] newPath = {4, 5, 6};
                    formList = newPath;
                    SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                } else if (k == 32) {
                    // Key 32 does not reset cursorStep, so the highlight uses the current step;
                    // the path gets the second cell 15 only while cell 15 of slot 38 is active.
                    if (SoundRegistry.isActive(38, 15)) {
                        int[] newPath = {12, 15};
                        formList = newPath;
                    } else {
                        int[] newPath = {12};
                        formList = newPath;
                    }
                    // A set achievement flag for this key stops the highlight but still replaces
                    // the path.
                    if (!keysPressed[k]) {
                        SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                    }
                } else if (k == 31) {
                    formCount = 0;
                    int[] newPath = {1, 2};
                    formList = newPath;
                    if (!keysPressed[k]) {
                        SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                    }
                } else if (k == 18) {
                    formCount = 0;
                    int[] newPath = {9, 10};
                    formList = newPath;
                    SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                } else if (k == 39) {
                    formCount = 0;
                    int[] newPath = {19, 22, 25};
                    formList = newPath;
                    // Key 39 highlights slot 59 directly rather than keyCodes[k]; cell 19 matches
                    // the path's first entry.
                    SoundRegistry.setCellSelected(59, 19, true);
                } else if (k == 3) {
                    formCount = 0;
                    int[] newPath = {3, 2};
                    formList = newPath;
                    if (down) {
                        SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                    }
                } else if (k == 1) {
                    formCount = 0;
                    int[] newPath = {0};
                    formList = newPath;
                } else if (k == 2) {
                    // While flag 39 is unlocked, key 2 keeps the current cursorStep.
                    if (!keysDown[39]) {
                        formCount = 0;
                    }
                    int[] newPath = {0};
                    formList = newPath;
                } else if (k != 4) {
                    if (k == 14) {
                        formCount = 0;
                        // Key 14 keeps the previous path and highlights its first cell; it also
                        // sets frame 141 on slot 14 at that cell minus 6, so with path {22, 23}
                        // cell 16 is set.
                        SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                        SoundRegistry.setCellFrame(14, formList[formCount] - 6, 141);
                    } else if (k != 10) {
                        if (k == 11) {
                            formCount = 0;
                            int[] newPath = {0};
                            formList = newPath;
                            SoundRegistry.setCellSelected(KEY_CODES[k], formList[formCount], true);
                        } else if (k == 40) {
                            // Key 40 resets subIndex only while flag 40 is still locked, and never
                            // touches cursorStep.
                            if (!keysDown[40]) {
                                formTimer = 0;
                            }
                            int[] newPath = {6, 8, 10, 12, 14};
                            formList = newPath;
                        } else if (k != 47 && (cursorY != 2 || k == 24) && k != 43 && k != 46 && k != 37 && k != 42 && k != 41 && k != 44 && k != 45 && k != 16 && k != 9) {
                            if (k == 29) {
                                // Key 29 disables cell 0 of slot 71 instead of changing the path.
                                SoundRegistry.setCellEnabledOn(71, 0, false);
                            } else {
                                int[] newPath = {0};
                                formList = newPath;
                            }
                        }
                    } else {
                        formCount = 0;
                        int[] newPath = {0};
                        formList = newPath;
                    }
                }
            } else {
                int[] newPath = {0};
                formList = newPath;
            }
        }
        // Auto-repeat events use the original key rather than k: mode 6 on press, mode 7 on
        // release, and only while that key's flag is unlocked.
        if (autoRepeat && keysDown[key]) {
            int slot = KEY_CODES[key];
            if (down) {
                handleScreenEvent(slot, 6, 0);
            } else {
                handleScreenEvent(slot, 7, 0);
            }
        }
        // Pressing a key whose flag is locked clears its achievement flag.
        if (down && !keysDown[key]) {
            keysPressed[key] = false;
        }
        // Releasing key 42 while ScreenController is not active makes the chat visible.
        if (key == 42 && !down && !ScreenController.isInBattle()) {
            nightMode = true;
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
        if (mapWidth >= 4) return;
        // Timers reset only when the first message enters an empty queue.
        if (mapWidth <= 0) {
            Screens.incrementBusyTimer();
        }
        mapRegions[mapWidth][0] = type;
        mapRegions[mapWidth][1] = 1;
        mapRegions[mapWidth][2] = subParam;
        mapRegions[mapWidth][4] = -1;
        int valIdx = 0;
        // Types 5, 9, 11 and 12 store 1 in column 3 and all other types store 0.
        if (type == 5 || type == 11 || type == 9 || type == 12) {
            valIdx = 1;
        }
        if (valIdx != 0) {
            mapRegions[mapWidth][3] = 1;
        } else {
            mapRegions[mapWidth][3] = 0;
        }
        labelNames[mapWidth] = text;
        // Sub-text may be null, as hasEnough passes, and is stored as given.
        tileLabels[mapWidth] = subText;
        mapWidth++;
        // The displayed text is always the oldest row, index 0, not the one just added.
        debugLabel = labelNames[0];
        // The cursor is applied only on the change from an empty queue to one message.
        if (mapWidth == 1) {
            ScreenController.showPage();
        }
    }

    /** Paints the dialog board. */
    public static void paintBoard(boolean w) {
        int y, x, viewHeight;
        // dialogValues gives x, y, width and height; viewHeight actually carries the width passed
        // to setClipArea.
        int m1 = levelThemes[0], m2 = levelThemes[1];
        int scrollClip = levelThemes[2], clipHeight = levelThemes[3];
        y = m2;
        viewHeight = scrollClip;
        x = m1;
        // The clip in effect before the call is recorded in resourceCaps before setClipArea
        // narrows it to the dialog rectangle.
        itemIds[0] = graphics.getClipX();
        itemIds[1] = graphics.getClipY();
        itemIds[2] = graphics.getClipWidth();
        itemIds[3] = graphics.getClipHeight();
        setClipArea(graphics, x, y, viewHeight, clipHeight);
        for (int opts = 0; opts < effectCount; opts++) {
            int idx = opts;
            // An entry's position is the scroll offset plus the menu's cell position.
            int xx = stageIndex + currentMenu.getCellX(idx);
            int yy = currentSubStage + currentMenu.getCellY(idx);
            if (currentMenu.dirty) {
                // When the menu is dirty, only the row holding the focus is drawn, at fixed
                // mapData positions; with 3 columns and focusIndex 7, scrollTop is 6, so entries 6
                // to 8 are drawn and entry 8 uses the position of mark 2.
                int scrollTop = hurdleStepTimer / currentMenu.columns * currentMenu.columns;
                int colIndex = idx % currentMenu.columns;
                if (idx < scrollTop || idx >= scrollTop + currentMenu.columns) continue;
                xx = animFrames[levelIndex][ScreenController.findPageIndex(colIndex)][2];
                yy = animFrames[levelIndex][ScreenController.findPageIndex(colIndex)][3];
            }
            // clipBox is read after this call as left, top, right, bottom of the drawn entry.
            SoundRegistry.drawSpriteAt(hudAnims, playerX, playerY, xx, yy);
            int x2 = levelThemes[0], y2 = levelThemes[1];
            // The dialog's right and bottom edges are inclusive: x + width - 1 and y + height - 1.
            int clipx2 = levelThemes[0] + levelThemes[2] - 1, clipy2 = levelThemes[1] + levelThemes[3] - 1;
            int a = hudAnims[0], b = hudAnims[1], c = hudAnims[2], d = hudAnims[3];
            int rect_left = x2, rect_right = clipx2, rect_top = y2, rect_bottom = clipy2;
            // skip entries lying fully outside the dialog area
            if (c < rect_left || a > rect_right || d < rect_top || b > rect_bottom) {
                continue;
            }
            SoundRegistry.restoreLevel(levelIndex);
            int mim = counters[idx];
            int typo = gemTotals[idx];
            boolean flag = achievementFlags[idx];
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
            boolean is_closed = unlockedFlags[idx];
            SoundRegistry.setCellSelected(playerX, playerY, is_closed);
            SoundRegistry.setCellHidden(playerX, playerY, flag);
            boolean is_loaded = tipsShown[idx];
            if (offsetX != -1) {
                if (is_loaded) {
                    SoundRegistry.setCellWidth(playerX, offsetX, 2);
                } else {
                    SoundRegistry.setCellWidth(playerX, offsetX, 0);
                }
            }
            // Entry fields 8, 9 and 10 become values 5, 6 and 8 of the count layer.
            SoundRegistry.setCellValue(playerX, playerFrame, 5, noma);
            SoundRegistry.setCellValue(playerX, playerFrame, 6, health);
            SoundRegistry.setCellValue(playerX, playerFrame, 8, weight);
            // bit 0x10 is set while the entry's flag is off
            if (!flag) {
                // Bit 0x10 of the count layer tile is set for disabled entries and cleared for
                // enabled ones.
                animLengths[playerX][playerFrame] |= 0x10;
            } else {
                animLengths[playerX][playerFrame] &= ~0x10;
            }
            SoundRegistry.setCellText(playerX, playerMaxHealth, boardName);
            // The detailed state block runs only for dialog choices 36, 44 and 52.
            if (levelIndex == 36 || levelIndex == 44 || levelIndex == 44 || levelIndex == 52 || levelIndex == 44) {
                short myScore = PetRegistry.getEntryField(mim, typo, 11);
                short party_count = PetRegistry.getEntryField(mim, typo, 12);
                short usersC = PetRegistry.getEntryField(mim, typo, 13);
                SoundRegistry.setCellValue(playerX, focusedTile, 5, myScore);
                if (playerX != 37) {
                    SoundRegistry.setCellValue(playerX, focusedTile, 6, party_count);
                }
                SoundRegistry.setCellValue(playerX, focusedTile, 8, usersC);
                SoundRegistry.setCellEnabledOn(playerX, playerY, true);
                boolean gte = PetRegistry.hasPositive(mim, typo);
                boolean is_untouched = PetRegistry.isMaxed(mim, typo);
                // Value 125 is chosen for combos 37 and 53 when the entry is maxed but not
                // positive; otherwise 17. The second copy, value 8, is written only while the
                // banner is shown.
                if (!gte && is_untouched && (playerX == 37 || playerX == 53)) {
                    SoundRegistry.setCellValue(playerX, playerY, 6, 125);
                    if (creatureShow) {
                        SoundRegistry.setCellValue(playerX, playerY, 8, 125);
                    }
                } else {
                    SoundRegistry.setCellValue(playerX, playerY, 6, 17);
                    if (creatureShow) {
                        SoundRegistry.setCellValue(playerX, playerY, 8, 17);
                    }
                }
                if (gte || is_untouched) {
                    SoundRegistry.setCellValue(playerX, focusedNpc, 10, 1);
                } else {
                    SoundRegistry.setCellValue(playerX, focusedNpc, 10, 0);
                }
                // Stats of 1000 or more are shown less 1000, so 1012 shows as "12" and 35 as "35".
                SoundRegistry.setCellText(playerX, targetX, "" + (tileMap[mim][typo] >= 1000 ? tileMap[mim][typo] - 1000 : (int) tileMap[mim][typo]));
                SoundRegistry.restoreCellField(playerX, playerY, 9);
                SoundRegistry.restoreCellField(playerX, playerY, 7);
                // There are three display states: not positive and not filled shows a padded
                // yield, not positive but filled shows a level label, and positive shows the held
                // count through string 590.
                if (!PetRegistry.hasPositive(mim, typo)) {
                    if (!PetRegistry.isFilled(mim, typo)) {
                        SoundRegistry.setCellHidden(playerX, playerY, true);
                        SoundRegistry.setCellValue(playerX, playerTimer, 8, 7);
                        SoundRegistry.setCellValue(playerX, playerFrame, 10, 1);
                        SoundRegistry.setCellValue(playerX, playerTimer, 18, 1);
                        // Kinds 0 and 1 that are maxed disable the frame and hide the yield
                        // marker, and final forms of kind 1 get their own alt-layer value 48.
                        if ((mim == 1 || mim == 0) && PetRegistry.isMaxed(mim, typo)) {
                            SoundRegistry.setCellValue(playerX, menuHeight, 10, 0);
                            SoundRegistry.setCellEnabledOn(playerX, playerY, false);
                            SoundRegistry.setCellValue(playerX, playerTimer, 18, 0);
                            SoundRegistry.setCellValue(playerX, playerY, 7, 18);
                            SoundRegistry.setCellValue(playerX, playerY, 9, 18);
                            if (mim == 1 && Screens.isSpecialItem(typo)) {
                                SoundRegistry.setCellValue(playerX, menuHeight, 10, 1);
                                SoundRegistry.setCellValue(playerX, menuHeight, 5, 4);
                                SoundRegistry.setCellValue(playerX, menuHeight, 6, 48);
                            }
                        } else {
                            SoundRegistry.restoreCellField(playerX, playerY, 9);
                            SoundRegistry.setCellValue(playerX, menuHeight, 10, 1);
                            SoundRegistry.setCellText(playerX, playerTimer, formatNumber(yieldOfAll, weatherType, "\u00a0"));
                            if (virtual_persona == 0) {
                                SoundRegistry.setCellValue(playerX, menuHeight, 5, 4);
                                SoundRegistry.setCellValue(playerX, menuHeight, 6, 0);
                            } else {
                                SoundRegistry.setCellValue(playerX, menuHeight, 5, 4);
                                SoundRegistry.setCellValue(playerX, menuHeight, 6, 2);
                            }
                        }
                        // A kind 1 final form that is not maxed is still hidden and shown with
                        // value 48, overriding the yield display set above.
                        if (mim == 1 && Screens.isSpecialItem(typo) && !PetRegistry.isMaxed(mim, typo)) {
                            SoundRegistry.setCellHidden(playerX, playerY, true);
                            SoundRegistry.setCellValue(playerX, menuHeight, 10, 1);
                            SoundRegistry.setCellValue(playerX, menuHeight, 5, 4);
                            SoundRegistry.setCellValue(playerX, menuHeight, 6, 48);
                            SoundRegistry.setCellValue(playerX, playerTimer, 18, 0);
                        }
                    } else {
                        SoundRegistry.setCellValue(playerX, menuHeight, 10, 1);
                        SoundRegistry.setCellHidden(playerX, playerY, false);
                        SoundRegistry.setCellValue(playerX, menuHeight, 5, 4);
                        SoundRegistry.setCellValue(playerX, menuHeight, 6, 43);
                        SoundRegistry.setCellValue(playerX, playerTimer, 8, 9);
                        // The level is shown 1-based from field 7; a score below the first
                        // threshold gives -1, which shows as 0.
                        SoundRegistry.setCellText(playerX, playerTimer, getString(22) + " " + (levelForScore(PetRegistry.getEntryField(mim, typo, 7)) + 1));
                        SoundRegistry.setCellValue(playerX, playerTimer, 18, 1);
                    }
                } else {
                    SoundRegistry.setCellHidden(playerX, playerY, true);
                    SoundRegistry.setCellValue(playerX, menuHeight, 5, 4);
                    SoundRegistry.setCellValue(playerX, menuHeight, 6, 50);
                    SoundRegistry.setCellValue(playerX, playerTimer, 8, 6);
                    SoundRegistry.setCellValue(playerX, playerFrame, 10, 1);
                    SoundRegistry.setCellValue(playerX, playerTimer, 18, 1);
                    SoundRegistry.setCellValue(playerX, menuHeight, 10, 1);
                    // The count is padded to formatWidth with no-break spaces and put in place of
                    // the '%' marker of string 590 through argBuffer slot 0.
                    String bar_name = formatNumber(overlayMap[mim][typo], weatherType, "\u00a0");
                    String uname = getString(590);
                    hudStrings[0] = bar_name;
                    String foo_name = SoundRegistry.fillTemplate(uname, hudStrings, '%');
                    SoundRegistry.setCellText(playerX, playerTimer, foo_name);
                    SoundRegistry.setCellValue(playerX, playerY, 6, 152);
                    SoundRegistry.setCellValue(playerX, playerY, 8, 152);
                }
            }
            int save_frame = -1;
            // The focused entry gets width 3 on its focus tile for this draw only; the old value
            // is restored after drawing.
            if (hurdleStepTimer == idx && focusedTile != -1) {
                save_frame = SoundRegistry.getCellParam(playerX, focusedTile);
                SoundRegistry.setCellWidth(playerX, focusedTile, 3);
                if (creatureShow) {
                    SoundRegistry.setActive(playerX, playerFrame + 1, true);
                }
            }
            // The board path runs only while flag 40 is unlocked and ScreenController is active;
            // otherwise the entry is drawn with paintLayer. When boardVisible is false, that path
            // draws nothing.
            if (keysDown[40] && ScreenController.isInBattle()) {
                if (killActivated) {
                    // The background strip starts one pixel below mapData[52][3][3] and spans the
                    // full screen width at a height of 160.
                    int str_h = animFrames[52][3][3] + 1;
                    if (creatureShow && (ListView.scrolling || hudVisible || mapVisible) && scrollLocked && !keysDown[29]) {
                        int str_w = GRID_COLUMNS;
                        int str_chunk = 160;
                        setClipArea(graphics, 0, str_h, str_w, str_chunk);
                        SoundRegistry.applyCell(35, 0, 0, 0);
                        SoundRegistry.applyCell(71, 0, 0, 0);
                        SoundRegistry.applyCell(71, 17, 0, 0);
                        SoundRegistry.restoreViewport();
                    } else if (creatureShow && hudVisible && scrollLocked) {
                        short speecho_x = animFrames[36][1][2];
                        short speecho_y = animFrames[36][1][3];
                        // The speech area is three quarters of the screen width wide and half the
                        // screen width tall, placed at mapData[36][1].
                        int speecho_w = GRID_COLUMNS - GRID_COLUMNS / 4;
                        int speecho_h = GRID_COLUMNS / 2;
                        setClipArea(graphics, speecho_x, speecho_y, speecho_w, speecho_h);
                        SoundRegistry.applyCell(35, 0, 0, 0);
                        SoundRegistry.restoreViewport();
                    }
                    for (int ccell = 0; ccell < animFrames[playerX].length; ccell++) {
                        SoundRegistry.applyCell(playerX, ccell, xx, yy);
                    }
                    if (keysDown[42]) {
                        // Cell 71/16 cycles with the focus: with flag 42 it takes 5 + focusIndex %
                        // 6, from 5 to 10, otherwise 11 + focusIndex % 5, from 11 to 15;
                        // focusIndex 8 gives 7 or 14.
                        SoundRegistry.setCellValue(71, 16, 6, 5 + hurdleStepTimer % 6);
                    } else {
                        SoundRegistry.setCellValue(71, 16, 6, 11 + hurdleStepTimer % 5);
                    }
                    if (scrollLocked) {
                        SoundRegistry.applyCell(71, 16, 0, 0);
                    }
                    if (creatureShow && (ListView.scrolling || hudVisible || mapVisible) && scrollLocked) {
                        if (keysDown[42]) {
                            Screens.refreshBuildingPanel();
                        }
                        if (keysDown[41]) {
                            Screens.drawStageRow();
                        }
                        if (keysDown[44]) {
                            Screens.drawHabitatRow();
                        }
                        if (keysDown[43]) {
                            Screens.refreshHeaderPanel();
                        }
                        if (keysDown[45]) {
                            Screens.drawDistrictRow();
                        }
                    }
                    // A load request is consumed by the first board-drawn entry.
                    if (mapVisible) {
                        mapVisible = false;
                    }
                    // Clearing this here keeps the later entries of the same pass from redrawing
                    // the strips and cell 71/16.
                    scrollLocked = false;
                }
            } else {
                paintLayer(playerX, xx, yy);
            }
            // Restores the focus tile width saved above and turns the highlight layer back off.
            if (hurdleStepTimer == idx && focusedTile != -1) {
                SoundRegistry.setCellWidth(playerX, focusedTile, save_frame);
                SoundRegistry.setActive(playerX, playerFrame + 1, false);
            }
        }
        // Re-armed after the loop so the next pass draws the backgrounds again.
        scrollLocked = true;
        SoundRegistry.restoreViewport();
        // When asked, the menu draws along the dialog's inclusive right edge, from its top over
        // its full height.
        if (w) {
            currentMenu.drawIndicator(graphics, 4007325, 9298175, levelThemes[0] + levelThemes[2] - 1, levelThemes[1], 7, levelThemes[3], levelThemes[3]);
        }
    }

    public static void refreshTiles(int tileID, int collidable, boolean sprite) {
        // Specials are cleared first, then every row of the tile's layer data spawns one entity
        // per column with the given collidable value.
        ScreenController.resetLevel();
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
                ScreenController.addEffect(collidable, PetRegistry.getEntryField(tileID, i, j), true);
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
        boolean max = ScreenController.getStat(need) >= price;
        // Only when left is true does a shortfall queue a type 17 message naming the resource
        // (string 67 for stat 0, 69 otherwise) in template 85 and record it in paymentType, the
        // currency whose store the popup's store button opens.
        if (!max && left) {
            if (keysDown[39]) {
                // While flag 39 is unlocked, the cursor step is saved so it can be returned to
                // after the resource prompt.
                creatureIndex = formCount;
            }
            SoundRegistry.setCellFlag(59, 31, false);
            hudStrings[0] = getString(need == 0 ? 67 : 69);
            String msg = SoundRegistry.fillTemplate(getString(85), hudStrings, '%');
            paymentType = need;
            queueMessage(17, msg, -1, null);
            // The key that asked is used up, as the handlers that act on it do (formState = -1),
            // so ScreenController.handleInput of the same frame does not answer the question.
            formState = -1;
            if (keysDown[39]) {
                dialogPending = true;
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
        TreeNode character = PetRegistry.getRootNode();
        switch (idx) {
            case 0:
                character.values[1] += amt;
                // Gains fire event 33 with the amount; losses fire event 34 with the positive
                // amount and count toward achievement 0.
                if (amt >= 0) {
                    if (notification && spawnType != 1) {
                        playSound(8, false);
                    }
                    ScreenController.triggerEvents(33, amt, -1, -1);
                } else {
                    ScreenController.triggerEvents(34, -amt, -1, -1);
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
                ScreenController.triggerEvents(36, amt, -1, -1);
                if (notification && ScreenController.isInBattle() && spawnType != 1 && ScreenController.isInBattle()) {
                    playSound(12, false);
                }
                if (ScreenController.isInBattle()) {
                    // Every filled entry whose field 7 threshold the new score now reaches is
                    // released and recorded in changedTiles.
                    int count = 0;
                    for (int layer = 0; layer < tileMap.length; layer++) {
                        for (int lane = 0; lane < tileMap[layer].length; lane++) {
                            if (PetRegistry.isFilled(layer, lane)
                                    && ScreenController.getStat(2) >= PetRegistry.getEntryField(layer, lane, 7)) {
                                PetRegistry.decrementAndRelease(layer, lane);
                                essenceValues[count][0] = layer;
                                essenceValues[count][1] = lane;
                                count++;
                            }
                        }
                    }

                    // changedCount and attemptCount change only when something was released, so a
                    // score gain with no release leaves the previous count in place.
                    if (count > 0) {
                        resX = count;
                        attemptCount++;
                    }

                    int stat = ScreenController.getStat(2);
                    TreeNode psycho = PetRegistry.getRootNode();
                    // This milestone fires once: values[77] moves from 1 to 2, so later gains fail
                    // the == 1 test.
                    if (stat >= viewBounds[42][0] && psycho.values[77] == 1) {
                        psycho.values[77]++;
                        queueMessage(26, "", -1, null);
                    }
                }
                ScreenController.scanReadyUnits(21, character.values[3]);
                break;

            default:
                break;
        }
        // Labels refresh and the state counter bumps after every call, whatever the index.
        Screens.refreshResourceLabels();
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
        int idx = levelForScore(ScreenController.getStat(2));
        // The counter uses column 1 of the next level's row times progressScale; at the top level
        // there is no next row, so total is 0. A level of -1 reads row 0.
        int total = (idx < levelThresholds.length - 1 ? levelThresholds[idx + 1][1] : 0) * musicVolume;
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
        if (SoundRegistry.isActive(10, 3) && (formState == 11 || formState == 5)) {
            ScreenController.triggerEvents(48, -1, -1, -1);
            formState = -1;
            clearKeyState();
        }
    }

    /** Keeps the current bubble state and switches to the given scene. */
    static void pushScene(int scene) {
        // The current bubble is saved to the stage fields before the refresh, then both bubble
        // fields are marked -1.
        levelGems = shakeTicks;
        eatenGems = bubbleTimer;
        pendingGold = scene;
        Screens.refreshIfNeeded();
        shakeTicks = -1;
        bubbleTimer = -1;
    }

    /** Start a new rapid-tap window. */
    public static void resetRecentKeys() {
        dialogIndex = 0;
        // All four slots become -1 and the time becomes 0, so the next recordKey sees a gap past
        // the window and resets again.
        for (int i = 0; i < 4; i++) {
            dialogLengths[i] = -1;
            baseTime = 0;
        }
    }

    /** Record a key-press into the 4-slot rapid-tap buffer. */
    public static void recordKey() {
        long now = System.currentTimeMillis();
        // A gap longer than the window since the last recorded distinct key empties the buffer.
        if ((now - baseTime) > nowMillis) {
            resetRecentKeys();
        }
        if (formState != -1) {
            // A full buffer wraps to slot 0 and overwrites from the start.
            if (dialogIndex == 4) dialogIndex = 0;
            // The check includes the slot about to be written, which holds -1 or an old key after
            // a wrap; a key already present is ignored and does not extend the window.
            for (int i = 0; i < dialogIndex + 1; i++) {
                if (formState == dialogLengths[i]) {
                    return;
                }
            }
            dialogLengths[dialogIndex] = formState;
            // The window is measured from the last new distinct key, so keys 5, 7, 5 leave two
            // entries and the time of the 7.
            baseTime = now;
            dialogIndex++;
        }
    }

    public static boolean isRapidTapping() {
        // True with three or four distinct keys in the window; for example 5, 7, 9 gives 3.
        if (dialogIndex > 2) return true;
        return false;
    }

/*
 * A Canvas that runs loading, setup and in-game phases through small static handlers, each taking
 * an int event type. In runLoadPhase 0 initialises, 1 advances, 2 paints, and 4 and 5 set and
 * clear a busy pause. In onStateEvent 0 resets, 2 steps a timed state machine, and 5 forwards a
 * key. All state is static, so the handlers, label slots and HUD painters share the same dirty
 * flags, sprite tables and string cells. Resources are opened with ensureResource, read with
 * loadEntry or loadObject, and closed with resetResource, so reads must happen while the right
 * resource is open.
 */
/**
 * Every field is static, so any code that reaches the class shares one set of flags, timers and
 * sprites whatever the instance.
 */

    /**
     * Type 2 walks the phase state machine: 0 goes to 1, 2 counts down and then goes to 3, and 3
     * clears slot 46 and returns to 1. State 1 has no case, so it stays put until resetPhase or
     * startScrolling changes it.
     */
    private static void onStateEvent(int type, int key) {
        if (type == 0) {
            moveFrame = 0;
            moveIndex = 0;
        }
        if (type == 2) {
            switch (moveFrame) {
                case 0:
                    moveFrame = 1;
                    break;
                case 2:
                    // The timer is tested before it is reduced. With 2250 and a frameDelta of 50,
                    // 46 calls bring it to -50, and the 47th call resets it and enters state 3.
                    if (moveIndex >= 0) {
                        moveIndex -= frameCount;
                        break;
                    }
                    moveIndex = 0;
                    moveFrame = 3;
                    break;
                case 3:
                    moveFrame = 1;
                    // Undoes the slot-46 state that showAlert sets, both through
                    // applyKeyStateDetailed and directly in achievementFlags, then marks both HUD
                    // layers for repaint.
                    applyKeyStateDetailed(46, false, false, 0);
                    keysPressed[46] = false;
                    jumpPressed = true;
                    standing = true;
                    break;
            }
        }
        // A type-5 key is forwarded only when slot 48 is unlocked and ScreenController is not already
        // active.
        if (type == 5) {
            if (keysDown[48]) {
                if (!ScreenController.isInBattle()) {
                    ScreenController.sendCommand(5, key);
                }
            }
        }
    }

    /**
     * Turns slot 46 on before writing the text into cell (81, 1); showNotice writes the same cell
     * without touching the slot.
     */
    static void showAlert(String text) {
        applyKeyStateDetailed(46, true, false, 0);
        SoundRegistry.setCellText(81, 1, text);
    }

    /**
     * Jumps straight to state 3, so the next type-2 event clears the alert without waiting for the
     * countdown.
     */
    static void resetPhase() {
        moveFrame = 3;
        moveIndex = 0;
    }

    static void showNotice(String text) {
        SoundRegistry.setCellText(81, 1, text);
    }

    /**
     * Arms the countdown that onStateEvent runs in state 2.
     */
    static void startScrolling() {
        moveFrame = 2;
        moveIndex = 2250;
    }

    /**
     * Type 0 marks the ScreenController slot for coinCount's code, fills cell (78, 2) with
     * debugLabel, enables cell (78, 4), prepares the screen and increments the timer. Type 1
     * updates the screen, decrements the timer and raises three repaint flags.
     */
    private static void onPhaseEvent(int type, int key) {
        if (type == 0) {
            ScreenController.setLocked(ScreenController.indexOfId(cameraTarget), true);
            ScreenController.setHighlight(ScreenController.indexOfId(cameraTarget));
            SoundRegistry.setCellText(78, 2, debugLabel);
            playSound(6, false);
            SoundRegistry.setCellEnabledOn(78, 4, true);
            Screens.incrementBusyTimer();
            SoundRegistry.incrementTimer();
        }
        if (type == 1) {
            Screens.decrementBusyTimer();
            SoundRegistry.incrementDecrement();
            musicPlaying = true;
            musicLoop = true;
            jumpPressed = true;
        }
        if (type == 5) {
            // Key 4 re-registers keys only when slot 16 is already unlocked. Key 5 always unlocks
            // slot 16 first, so registration always follows. Key 3 adds a text note instead.
            switch (key) {
                case 4:
                    playSound(7, false);
                    ScreenController.deselectById(cameraTarget);
                    if (keysDown[16]) {
                        PetRegistry.registerPrimaryKeys();
                    }
                    if (keysDown[39]) {
                        SoundRegistry.setCellSelected(59, 18, true);
                        SoundRegistry.setCellSelected(59, 21, false);
                        SoundRegistry.setCellSelected(59, 24, false);
                    }
                    jumpPressed = true;
                    break;
                case 5:
                    ScreenController.deselectById(cameraTarget);
                    applyKeyStateDetailed(16, true, false, 0);
                    PetRegistry.registerPrimaryKeys();
                    break;
                case 3:
                    addTextNote(getString(573), 28);
                    break;
            }
        }
    }

    /**
     * A row counts when column 1 equals tribeId and the record found from column 0 is maxed or
     * positive in category 1. An empty table gives 0.
     */
    public static int countUnitsOfType(int tribeId) {
        int count = 0;
        for (int i = 0; i < scenes.length; i++) {
            if ((PetRegistry.isMaxed(1, Screens.getItemIndexById(scenes[i][0])) ||
                    PetRegistry.hasPositive(1, Screens.getItemIndexById(scenes[i][0]))) &&
                    scenes[i][1] == tribeId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the active text labels with the base font.
     */
    static void drawLabels(Graphics g, int scrollX, int scrollY) {
        // Any live slot raises every dirty flag, so the layers beneath keep repainting while a
        // label is shown.
        for (int slot = 0; slot < 7; slot++) {
            if (sceneOffsets[slot] <= 0) {
                continue;
            }
            jumpPressed = true;
            standing = true;
            barsVisible = true;
            rainOn = true;
            musicLoop = true;
            musicPlaying = true;
            summonChoice = true;

            if (!ScreenController.isInBattle()) {
                for (int line = 0; line < 12; line++)
                {
                    // -129 is ~128, so this clears bit 7 of each of the twelve entries in
                    // tileFlags[4]. It runs only when ScreenController is inactive.
                    animLengths[4][line] &= -129;
                }
            }
            menuCursor.drawText(g, sceneNames[slot],
                    roundShift(objectSchedules[slot]),
                    roundShift(objectTargets[slot]), 1);
        }
    }

    /**
     * Loads the entry's bytes into a new EffectPool. When skipCull is set and the state is
     * allowed, it prebuilds every palette and then frees the raw data.
     */
    public static EffectPool loadSprite(int spriteId, boolean skipCull) {
        byte[] sprData = loadEntry(spriteId);
        EffectPool sprite = null;
        while (sprite == null) {
            sprite = new EffectPool();
            sprite.load(sprData, 0);

            if (skipCull && PetRegistry.isAllowedState(spriteId)) {
                int frameCount = sprite.paletteCount;
                for (int i = 0; i < frameCount; i++) {
                    sprite.cacheFrames(i);
                }
                sprite.freeData();
            }
        }
        return sprite;
    }

    private void runLoadPhase(int what) {
        if (what == 0) {
            // Init clears busy and builds both splash sprites from resource "/11", entries 0 and
            // 1, freeing raw data once palette 0 is built.
            isRunning = false;
            uiIcons = new EffectPool[2];
            ensureResource("/11");
            for (int i = 0; i < uiIcons.length; i++) {
                uiIcons[i] = new EffectPool();
                uiIcons[i].load(loadEntry(i), 0);
                uiIcons[i].cacheFrames(0);
                uiIcons[i].freeData();
            }
            resetResource();
        }
        // Advancing is skipped while busy, which events 4 and 5 set and clear.
        if (what == 1 && !isRunning) {
            if (screenTimer <= 60) {
                if (screenTimer > 0) {
                }
            } else {
                Screens.setActiveView(9, false);
            }
            if (screenTimer == 1) {
                ((MIDlet) GloftPSHF.app).getAppProperty("URL-SUPPORT");
                pairingDone = true;
                storeName = ((MIDlet) GloftPSHF.app).getAppProperty("URL-OPERATOR");
                // The operator link (the game menu's entry 62) is on unless the property is
                // missing or equals "0", "NO" or "DEL".
                extraMenuEnabled = storeName != null
                        && !storeName.equals("0")
                        && !storeName.equals("NO")
                        && !storeName.equals("DEL");
                dataOffset = 0;
                shadeTable = new int[18][];
                shadeTable[12] = new int[2];
                shadeTable[13] = new int[2];
                transitionTarget = 0;
                // A failure while reading the tables or the version is swallowed, so infoText
                // holds whatever had been appended before it.
                try {
                    ensureResource("/1");
                    levelAreas = (int[]) loadObject(0);
                    chunkSizes = (int[]) loadObject(1);
                    resetResource();
                    textBuffer.append(((MIDlet) GloftPSHF.app).getAppProperty("MIDlet-Version"));
                } catch (Exception e) {
                }
                infoText = textBuffer.toString();
                EffectPool.resetBuffers();
                EffectPool.setBuffer(0, 100);
                EffectPool.setBuffer(1, 100);
            } else if (screenTimer == 2) {
                int result = 0;
                byte[] saveData;
                // Save layout as read: level at offset 4, the two sound flags as 1 or not at 8 and
                // 12, and formatWidth at 16. bestScore takes the saved level.
                if ((saveData = loadRecordWithDefault(
                        "" + messageLines[11],
                        "")) == null) {
                    result = 0;
                } else {
                    achievementIndex = readInt(saveData, 4);
                    int savedScoreRes = readInt(saveData, 8);
                    int savedGen1 = readInt(saveData, 12);

                    SoundRegistry.setToggle(0, savedScoreRes == 1);
                    SoundRegistry.setToggle(1, savedGen1 == 1);

                    int savedGen2 = readInt(saveData, 16);
                    achievementTimer = achievementIndex;
                    weatherType = savedGen2;

                    result = 1;
                }

                saveDirty = (boolean) (result != 0);
                if (!saveDirty) {
                    // With no save, formatWidth starts from the device locale.
                    weatherType = getLocaleLanguage();
                }
                int var8 = 0;

                if (weatherType == 0) {
                    var8 = 1;
                }

                if (var8 == 0) {
                    weatherType = 0;
                }
                // The font is built only on the first pass; later runs keep the existing
                // activeFont.
                if (menuFrame == null) {
                    ensureResource("/2");
                    menuCursor = loadSprite(0, -1, 0);
                    menuCursor.setCharMap((short[]) loadObject(infoTimer));
                    menuCursor.setPalette(1);
                    resetResource();
                    menuFrame = menuCursor;
                    menuFrame.setDrawMode(0);
                }

                SoundRegistry.loadScene(weatherType);
            } else if (screenTimer == 3) {
                // Opens "/5" for step 4, which closes it with resetResource, so steps 3 and 4 must
                // run in order.
                ensureResource("/5");
            } else if (screenTimer == 4) {
                // Entries 0, 10 and 56 are the sprites that runSetupPhase later paints. Entry 10
                // never gets a palette set here.
                int[] rmsFieldsToLoad = new int[]{0, 10, 56};

                for (int i = 0; i < rmsFieldsToLoad.length; i++) {
                    sprites[rmsFieldsToLoad[i]] = new EffectPool();
                    sprites[rmsFieldsToLoad[i]].load(loadEntry(rmsFieldsToLoad[i]), 0);
                    if (PetRegistry.isAllowedState(rmsFieldsToLoad[i]) && rmsFieldsToLoad[i] != 10) {
                        if (Screens.isNotPetIndex2(rmsFieldsToLoad[i])) {
                            sprites[rmsFieldsToLoad[i]].setPalette(0);
                        }
                    }
                }
                resetResource();
            } else if (screenTimer == 32) {
                SoundRegistry.loadAssets();

                // Without a save, both sound flags are forced off after loadAll.
                if (!saveDirty) {
                    SoundRegistry.setToggle(0, false);
                    SoundRegistry.setToggle(1, false);
                }
            }
            // Advances on every call, including the steps that do no work.
            screenTimer++;
        }

        if (what == 2) {
            // Steps 31–60 show the second splash with its caption, and steps up to 30 show the
            // first. Each paints only while its enable flag is set and then clears the flag, so
            // each splash is drawn once per arming.
            if (screenTimer <= 60 && screenTimer > 30) {
                if (musicEnabled) {
                    graphics.setColor(-117901064);
                    int width = GRID_COLUMNS;
                    int height = GRID_ROWS;
                    fillRectangle(graphics, 0, 0, width, height);

                    uiIcons[1].drawFrame(graphics, 0, 63, 62, 0, 0, 0);
                    SoundRegistry.drawAlignedText(graphics, getString(104), 0, 125, GRID_COLUMNS, 22, 1, 1, 0);

                }

                musicEnabled = false;
            } else {
                if (screenTimer <= 30) {
                    if (animEnabled) {
                        graphics.setColor(0);
                        int width = GRID_COLUMNS;
                        int height = GRID_ROWS;
                        fillRectangle(graphics, 0, 0, width, height);

                        uiIcons[0].drawFrame(graphics, 0, 63, 62, 0, 0, 0);
                    }

                    animEnabled = false;
                }
            }
        }

        if (what == 4) {
            isRunning = true;
        }

        if (what == 5) {
            isRunning = false;
        }
    }

    private void runSetupPhase(int event) {
        // Entry drops the splash sprites and resets counters. A saved game plays sound channel 2;
        // otherwise dayTime decides both sound flags. Bit 1 of pendingFlags is then set so the
        // first paint covers the whole screen.
        if (event == 0) {
            uiIcons[0] = null;
            uiIcons[1] = null;
            menuScroll = 0;

            cameraOffsetX = 0;
            cameraOffsetY = 0;
            SoundRegistry.clearPending();

            if (saveDirty) {
                playSoundChannel(2, 1, false);
            } else if (!tooltipsSeen) {
                SoundRegistry.setToggle(1, false);
                SoundRegistry.setToggle(0, false);
            } else {
                SoundRegistry.setToggle(1, true);
                SoundRegistry.setToggle(0, true);

                playSound(2, false);
                SoundRegistry.setToggle(1, true);
                SoundRegistry.setToggle(0, true);
            }
            playSound(2, false);
            spinForce |= 1;
        }

        // Key code 11 or 5 leaves for state 5.
        if (event == 1 && (formState == 11 || formState == 5)) {
            playSound(6, false);
            Screens.setActiveView(5, true);
        }

        if (event == 2) {
            // After the first full paint, redraws are clipped to the bottom quarter. For a height
            // of 320, that is y 240 with a height of 80.
            if ((spinForce & 1) != 0) {
                spinForce &= -2;
            } else {
                int y = GRID_ROWS - (GRID_ROWS >> 2);
                int width = GRID_COLUMNS;
                int height = GRID_ROWS >> 2;
                setClipArea(graphics, 0, y, width, height);
            }
            sprites[10].drawFrame(graphics, 0, 64, 85, 0, 0, 0);
            drawLabel(getString(688), 0, 9);

            // Bit 1024 of hudFlags adds sprite 56 at the position stored in mapData[0][14], offset
            // by 5 horizontally and 3 vertically.
            if ((lastKeyCode & 1024) != 0) {
                sprites[56].drawFrame(graphics, 0,
                        animFrames[0][14][2] + 5,
                        animFrames[0][14][3] + 6 - 3, 0, 0, 0);
            }
        }

        if (event == 4) {
            GameState.onHide();
        }

        if (event == 5) {
            playSound(2, false);
        }
    }

    static void clearPending() {
        // The exit save: PetRegistry.saveAll once the game's data is loaded (actionTree is read
        // by every record it writes), not while state 1 loads it step by step (the level after the
        // tree, the records after the level); before that there is nothing of the game to save.
        if (actionTree != null && screenId != 1) {
            PetRegistry.saveAll();
        }
    }

    /**
     * Fills 18-pixel bars at the top and at screenHeight - 18, but only when ScreenController is
     * active or barsVisible is set. It then always flags the HUD for redraw; drawBars paints the
     * same bars without setting those flags.
     */
    public static void drawHud() {
        graphics.setColor(5633022);
        if (ScreenController.isInBattle() || barsVisible) {
            int width = GRID_COLUMNS;
            fillRectangle(graphics, 0, 0, width, 18);
        }
        graphics.setColor(16505247);
        if (ScreenController.isInBattle() || barsVisible) {
            int y = GRID_ROWS - 18;
            int width = GRID_COLUMNS;
            fillRectangle(graphics, 0, y, width, 18);
        }

        rainOn = true;
        musicLoop = true;
        musicPlaying = true;
    }

    public static void drawBars() {
        graphics.setColor(5633022);
        if (ScreenController.isInBattle() || barsVisible) {
            int width = GRID_COLUMNS;
            fillRectangle(graphics, 0, 0, width, 18);
        }
        graphics.setColor(16505247);
        if (ScreenController.isInBattle() || barsVisible) {
            int y = GRID_ROWS - 18;
            int width = GRID_COLUMNS;
            fillRectangle(graphics, 0, y, width, 18);
        }
    }

/*
 * Runs a phone game's main loop on a canvas, split into numbered phases that share one large set
 * of static fields. Phase 0 resets the scene and loads tables, phase 1 advances input, session,
 * bonus screen, level and timers by one frame, and phase 2 repaints the parts of the screen that
 * changed. Phases 3, 4 and 5 release subsystems, close panels and force a full repaint. Many
 * fields act as one-shot requests or counters: other code sets them, and the update pass consumes
 * them once and clears them. Flags computed in one pass, such as hudDirty, decide what the next
 * pass repaints.
 */
/**
 * The class is both the drawing surface and the Runnable, and it keeps its state in static fields,
 * so the phase routine and any other code read and write the same values without passing them
 * around.
 */

    // Phase 1 advances the game by one frame and phase 2 draws it.
    private void runPhase(int phase) {
        // Parts 0 and 1 of sprite group 4 are hidden as soon as any condition fails: flag 40 or 39
        // set, mode 2, world locked, or a hint showing (hintIndex 0 or more). They are made active
        // again only while flag 34 is also clear.
        if (!keysDown[40] && !keysDown[39] && cursorY != 2 && ScreenController.isInBattle() && gemTotal < 0) {
            if (!keysDown[34]) {
                SoundRegistry.setCellHidden(4, 1, true);
                SoundRegistry.setCellHidden(4, 0, true);
            }
        } else {
            SoundRegistry.setCellVisible(4, 1, true);
            SoundRegistry.setCellVisible(4, 0, true);
        }
        // While the world is locked, being in the clinic at cell (38,11) sets sprite flag (30,7).
        // Any other position clears both flags shown.
        if (!ScreenController.isInBattle()) {
            if (npcDone && lastTickCount == 38 && borderScroll == 11) {
                SoundRegistry.setActive(30, 7, true);
            } else {
                SoundRegistry.setActive(38, 11, false);
                SoundRegistry.setActive(30, 7, false);
            }
        }
        // Key 18 is dropped here, before any phase runs, while flag 34 is set and flag 2 is not.
        // Neither the panel toggle nor the bonus exit below then sees it.
        if (keysDown[34] && formState == 18 && !keysDown[2]) {
            formState = -1;
        }
        if (phase == 0) {
            // The current level is recorded as the last level seen, so the level hints of screen 4
            // fire only on a later level change.
            soundVolume = currentLevel();
            // The six button arrays are bound to sprite groups 42, 29, 72, 74, 73 and 82 before
            // reset and AnimationCursor.reset run further down.
            SoundRegistry.drawSprite(slotCost, 42, 0);
            SoundRegistry.drawSprite(slotImages, 29, 0);
            SoundRegistry.drawSpriteAt(slotImageTimers, 72, 0, 0, 0);
            SoundRegistry.drawSpriteAt(fleshTimers, 74, 0, 0, 0);
            SoundRegistry.drawSpriteAt(creatureIndexes, 73, 0, 0, 0);
            SoundRegistry.drawSpriteAt(creatureQueue, 82, 0, 0, 0);
            // The animation cursor is built once from sprites[0], and only while currentFrame is
            // null and the world is locked. Later resets keep the existing one.
            if (titleFrame == null && !ScreenController.isInBattle()) {
                titleFrame = sprites[0];
                fontRenderer = new AnimationCursor(titleFrame, 5, -1);
            }
            // Clinic, creche, cursor cell and camera are zeroed, so the special-cell checks at
            // (5,5), (71,8), (38,11) and (3,0) cannot match a stale position.
            npcDone = false;
            paused = false;
            lastTickCount = 0;
            borderScroll = 0;
            score = 0;
            if (!ScreenController.isInBattle()) {
                PetRegistry.loadItemSprite(0);
            }
            clearKeyState();
            resetScroll();
            Screens.resetMessageQueue();
            busyCount = 0;
            Screens.setHudVisible(true);
            reset();
            // Table 14 of resource "/7" is read into exchangeRates only when no session is active. The
            // read sits between openResource and closeResource, the same bracket used for
            // sessionTable.
            if (!active) {
                ensureResource("/7");
                exchangeRates = Screens.removeDisabledRows((int[][]) loadObject(14));
                closeResource();
            }
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            seasonFlag = false;
            seasonIndex = 10;
            seasonTimer = 0;
            AnimationCursor.reset();
            cameraOffsetX = 132;
            cameraOffsetY = 0;
            drawGameOver = false;
            // Sound is stopped before and music 2 started after the whole initialisation:
            // screens, world, objects, mode request, page count and the first world update all
            // run between them.
            SoundPlayer.refreshSound();
            init();
            ScreenController.resetState();
            loadObjects();
            ScreenController.requestScreen(1);
            TreeNode root = PetRegistry.getRootNode();
            // pageIndex becomes the number of root children that have children of their own. For
            // example, a root with four children, three of them non-empty, gives 3, and stage 2 is
            // then treated as the last page in the drawMode cases.
            int filled = 0;
            for (int index = 0; index < root.childCount; index++) {
                if (root.children[index].childCount > 0) {
                    filled++;
                }
            }
            if (filled != evolveType) {
                evolveType = filled;
            }
            // Sprite (82,0) is hidden whenever the world is locked and shown when it is unlocked.
            if (!ScreenController.isInBattle()) {
                SoundRegistry.setCellVisible(82, 0, true);
            } else {
                SoundRegistry.setCellVisible(82, 0, false);
            }
            ScreenController.applyActiveFlags();
            // Saved screens are restored only for an unlocked world, and only after the first
            // ScreenController.applyActiveFlags of the new scene; the restored game then leaves
            // through finishTurn (mode 0, game bar) as selectSave's restored slot does.
            if (ScreenController.isInBattle()) {
                PetRegistry.loadNodeState();
                PetRegistry.finishTurn();
            }
            playSound(2, true);
            if (!ScreenController.isInBattle()) {
                SoundRegistry.setCellVisible(3, 0, true);
            }
        }
        if (phase == 1) {
            // While input is locked, the update only advances sprites. Session handling, the frame
            // counter, world, timers and the level are all left untouched until input is unlocked.
            if (inCombo) {
                SoundRegistry.handleInput();
            }
            if (!inCombo) {
                SoundRegistry.handleInput();
                // The ternary applies to the whole && and || chain inside its parentheses, so it
                // yields 1 only when loaded is false and at least one listed condition fails. The
                // toggle also needs no effects, key 18 pressed, flag 23 clear and delayTicks at 0
                // or below.
                if (!killActivated && (!keysDown[26] && !keysDown[25] && !keysDown[11] && !inCombo
                        && (!npcDone || lastTickCount != 5 || borderScroll != 5 || paused || keysDown[40])
                        && (!npcDone || lastTickCount != 71 || borderScroll != 8 || paused || keysDown[40])
                        && (cursorY != 2 || keysDown[24] || keysDown[25] || keysDown[23])
                        || soundOn ? 0 : 1) != 0 && formState == 18 && !keysDown[23] && musicOffset <= 0) {
                    // The phase 4 handler saves cursorStep the same way when it closes these
                    // panels.
                    creatureIndex = formCount;
                    // With flag 48 clear, panel 48 opens with sound 6 and, in mode 2, the viewport
                    // pauses. With flag 48 set, the panel closes with sound 7 and the viewport
                    // resumes. needsLayout and musicOn3 are raised so the next draw pass cannot
                    // take the narrow redraw branch.
                    if (!keysDown[48]) {
                        playSound(6, false);
                        applyKeyStateDetailed(48, true, true, 0);
                        if (cursorY == 2) {
                            if (keysDown[26]) {
                                updateOverlay(false);
                            }
                            pause();
                        }
                    } else {
                        if (keysDown[26]) {
                            updateOverlay(true);
                        }
                        musicLoop = true;
                        musicPlaying = true;
                        playSound(7, false);
                        applyKeyStateDetailed(48, false, true, 0);
                        resume();
                    }
                }
                // Session handling runs only while active. Otherwise any poll request is dropped
                // every frame.
                if (active) {
                    // hasCharges is a one-shot request to enter the session screen. The reset
                    // inside runs only when not already loaded; the flag changes after it happen
                    // every time.
                    if (vibrationOn) {
                        if (!soundOn) {
                            menuCommand = -1;
                            timerTicks = -1;
                            titleText = null;
                            subtitleText = null;
                            hintText = null;
                            footerText = null;
                            textColor = -1;
                            statusTimer = -1;
                            // Table 17 is read under the same open and close bracket as in phase
                            // 0, and only on the first entry.
                            if (textLayout == null) {
                                ensureResource("/7");
                                textLayout = Screens.removeDisabledRows(textLayout = (int[][]) loadObject(17));
                                closeResource();
                            }
                            // Entering pauses the view and the widget timers, hides the HUD
                            // (the per-frame HUD check shows it again) and locks controls layer
                            // 5. The leave branch resumes both, clears the key state and unlocks
                            // layer 5 with Actor.disableSlot(5).
                            pause();
                            pauseAll();
                            Screens.setHudVisible(false);
                            Actor.enableSlot(5);
                        }
                        vibrationOn = false;
                        soundOn = true;
                        paintPending = true;
                    } else if (musicOn) {
                        if (soundOn) {
                            timerTicks = menuCommand;
                            runCommand();
                            ScreenController.deselectById(19);
                            resume();
                            resumeAll();
                            clearKeyState();
                            Actor.disableSlot(5);
                            // On leaving with flag 18 set, bit 0x20 of angleTable[18] is cleared
                            // and its other bits are kept.
                            if (keysDown[18]) {
                                levelRows[18] &= ~0x20;
                            }
                        }
                        musicOn = false;
                        soundOn = false;
                        paintPending = false;
                    }
                    if (soundOn) {
                        if (active) {
                            // For example, state 6 with a selection sends and sets frameRequested,
                            // so the next frame polls GameState.state() again instead of reusing 6.
                            if (paintPending || frameTick == 0) {
                                frameTick = GameState.state();
                            }
                            paintPending = false;
                            menuCommand = frameTick;
                            // Enter the new session state only when it changed since the last frame.
                            if (timerTicks != menuCommand) {
                                // The screen of the previous state is closed before the new state
                                // opens its panels, so two session panels are never opened
                                // together from here.
                                runCommand();
                                switch (menuCommand) {
                                    case 0:
                                        GameState.start(getLanguageCode(weatherType));
                                        textColor = -1;
                                        break;
                                    case 1:
                                        // 40000 units of frameDelta. For example, with frameDelta
                                        // 50 this lasts 800 update frames before the restart in
                                        // the per-frame switch below.
                                        keyState = 30000 + 10000;
                                        applyKeyStateDetailed(13, true, false, 0);
                                        break;
                                    case 2:
                                        statusTimer = -1;
                                        applyKeyStateDetailed(16, true, false, 0);
                                        // Moving from state 1 straight to state 2 also opens panel
                                        // 8.
                                        if (timerTicks == 1) {
                                            applyKeyStateDetailed(8, true, false, 0);
                                        }
                                        break;
                                    case 3:
                                        {
                                            int errorCode = GameState.errorCode();
                                            String label;
                                            // When text 535 is missing or empty, the label is
                                            // built from the error code and the state. For
                                            // example, error 7 in state 3 gives "7(3)".
                                            if ((label = getString(535)) == null || label.length() == 0) {
                                                label = new StringBuffer().append("").append(errorCode).append("(")
                                                        .append(menuCommand).append(")").toString();
                                            }
                                            debugLabel = label;
                                            applyKeyStateDetailed(11, true, false, 0);
                                            // If still connected, panel 16 opens; otherwise the
                                            // store is closed, as in state 5, and the menu is
                                            // reset. Panel 8 is closed in both cases. State 8
                                            // follows the same pattern with panel 12.
                                            if (GameState.isConnected()) {
                                                applyKeyStateDetailed(16, true, false, 0);
                                            } else {
                                                GameState.close();
                                                resetFrameState();
                                            }
                                            applyKeyStateDetailed(8, false, false, 0);
                                            break;
                                        }
                                    case 4:
                                        resetFrameState();
                                        break;
                                    case 5:
                                        GameState.close();
                                        resetFrameState();
                                        break;
                                    case 6:
                                        applyKeyStateDetailed(14, true, false, 0);
                                        break;
                                    case 7:
                                        openSettings();
                                        break;
                                    case 8:
                                        debugLabel = getString(535);
                                        applyKeyStateDetailed(12, true, false, 0);
                                        if (GameState.isConnected()) {
                                            applyKeyStateDetailed(16, true, false, 0);
                                        } else {
                                            GameState.close();
                                            resetFrameState();
                                        }
                                        applyKeyStateDetailed(8, false, false, 0);
                                        break;
                                    default:
                                        resetFrameState();
                                        break;
                                }
                            }
                            // This second switch runs on every frame that a state holds, not only
                            // on the frame it is entered.
                            switch (menuCommand) {
                                case 1:
                                    // While timerTicks is positive, state 1 counts down and
                                    // requests a fresh poll each frame. Once it reaches 0 or
                                    // below, it resets the menu and starts a new session with the
                                    // same parameters as state 0.
                                    if (keyState > 0) {
                                        keyState -= frameCount;
                                        paintPending = true;
                                        break;
                                    }
                                    resetFrameState();
                                    paintPending = true;
                                    GameState.start(getLanguageCode(weatherType));
                                    textColor = -1;
                                    debugLabel = getString(535);
                                    applyKeyStateDetailed(11, true, false, 0);
                                    break;
                                case 2:
                                    handlePendingIndex();
                                    break;
                                case 3:
                                case 8:
                                    handlePendingIndex();
                                    break;
                                case 6:
                                    if (textColor >= 0) {
                                        GameState.send(textColor, statusText);
                                        paintPending = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Storing the state here means the entry switch above fires only on
                            // the next change. The HUD, minimap and error flags are raised on
                            // every loaded frame.
                            timerTicks = menuCommand;
                            killBlocked = true;
                            dashKeyDown = true;
                            useKeyDown = true;
                        } else {
                            resetFrameState();
                            paintPending = false;
                        }
                    }
                } else {
                    paintPending = false;
                }
                // The mask wraps the counter at 16 bits: 65530 plus a frameDelta of 10 gives
                // 65540, which masks to 4.
                frame = (frame += frameCount) & 0xffff;
                ScreenController.applyActiveFlags();
                // Bonus navigation is ignored while input is locked or in bonus stage 1. Keys 3/12
                // lower menuSelection and keys 4/10 raise it, kept within 0..11. Each change sets
                // exitRequested2 so the draw pass repaints panel 56 once.
                if (bandwagonPhase && (!inCombo && titleStep != 1)) {
                    switch (formState) {
                        case 3:
                        case 12:
                            // The move sound plays unless cursorStep is already at that end of
                            // currentPath. The selection change below still happens independently.
                            if (formCount != 0) {
                                playSound(-1, false);
                            }
                            if (dropState > 0) {
                                usePowerUp = true;
                                dropState--;
                                drawMenuButtons();
                            }
                            break;
                        case 4:
                        case 10:
                            if (formCount != formList.length - 1) {
                                playSound(-1, false);
                            }
                            if (dropState < 11) {
                                usePowerUp = true;
                                dropState++;
                                drawMenuButtons();
                            }
                            break;
                        // Key 18 leaves the bonus through Screens and is consumed, so no later
                        // check in this frame reacts to it. The step and selection return to 0.
                        case 18:
                            playSound(7, false);
                            titleDone = true;
                            formState = -1;
                            formCount = 0;
                            dropState = 0;
                            break;
                        default:
                            break;
                    }
                }
                // isAnimating and isTransitioning are one-shot requests cleared on read. If both
                // are set, opening wins and the close waits a frame. The bonusActive checks make
                // repeated requests harmless.
                if (drawGameOver) {
                    drawGameOver = false;
                    if (!bandwagonPhase) {
                        bandwagonPhase = true;
                        applyKeyStateDetailed(38, false, false, 0);
                        applyKeyStateDetailed(48, false, false, 0);
                        // The path has one element, so cursorStep 0 is both its first and last
                        // index, and both move sounds are skipped while this path is in use.
                        formList = new int[]{4};
                        formCount = 0;
                        usePowerUp = true;
                        pause();
                        pauseAll();
                        Screens.setHudVisible(false);
                        drawMenuButtons();
                        SoundRegistry.setActive(56, 18, true);
                        // Stage 1 restarts the hintLayer timer and clears the (56,18) flag that
                        // was just set.
                        if (titleStep == 1) {
                            grassLayer = 0;
                            SoundRegistry.setActive(56, 18, false);
                        }
                    }
                } else if (titleDone) {
                    titleDone = false;
                    if (bandwagonPhase) {
                        bandwagonPhase = false;
                        dropState = 0;
                        resumeAll();
                        closeBonus();
                        // A side menu opened over the view, and the panel it opened (33, 39 or the
                        // shop 40), keep their list and cursor: the HUD and the bar take the cursor
                        // back only when none of them is open.
                        if (!keysDown[48] && !keysDown[33] && !keysDown[39] && !keysDown[40]) {
                            applyKeyStateDetailed(38, true, false, 0);
                            applyKeyStateDetailed(47, true, false, 0);
                        }
                        resume();
                        clearKeyState();
                        jumpPressed = true;
                    }
                }
                // In stage 1, sprite 81 is hidden and frameDelta accumulates in hintLayer. Past
                // 5000 the bonus is left: with frameDelta 40, the 126th frame reaches 5040 and
                // exits. Sprite 81 returns only if flag 46 is set.
                if (bandwagonPhase && titleStep == 1) {
                    SoundRegistry.setCellEnabledOn(81, 0, false);
                    SoundRegistry.setCellFlag(81, 1, false);
                    if ((grassLayer += frameCount) > 5000) {
                        titleDone = true;
                        if (keysDown[46]) {
                            SoundRegistry.setCellEnabledOn(81, 0, true);
                            SoundRegistry.setCellFlag(81, 1, true);
                        }
                    }
                }
                if (!inCombo) {
                    ScreenController.handleInput();
                }
                updateActors();
                Screens.updateActiveTimers();
                updateTimers();
                // Above state 2, parts 6 and 8 of sprite 71 are animated every frame.
                if (formTimer > 2) {
                    SoundRegistry.advanceAnimation(71, 6, frameCount);
                    SoundRegistry.advanceAnimation(71, 8, frameCount);
                }
                // The counter goes 1, 2 … 19, then reaches 20 and is reset to 0, giving a 20-frame
                // blink cycle.
                if (++borderTimer % 20 == 0) {
                    borderTimer = 0;
                }
                // seasonChanged defaults to true, so with no focused item (focusedItem negative)
                // the focused sprite may be drawn. Otherwise the achievement flag of the item's
                // slot decides.
                int item = cameraX;
                bootPhase = true;
                if (currentMenu != null) {
                    currentMenu.setLockScroll(false);
                }
                if (item >= 0) {
                    int slot = ScreenController.indexOfId(item);
                    bootPhase = keysPressed[slot];
                }
                // A negative count is clamped to 0 so a later increment makes it positive again.
                if (busyCount > 0) {
                    Screens.setHudVisible(false);
                } else {
                    busyCount = 0;
                    Screens.setHudVisible(true);
                }
                autoSave = waitCount <= 0;
                if (experience > 0) {
                    killActivated = true;
                } else {
                    experience = 0;
                    killActivated = false;
                }
                updateState();
                // In mode 1, dayLength counts down by frameDelta and is reset to 15000 on the
                // frame after it goes negative, unless out of funds. From 15000 with frameDelta
                // 100, it reaches -100 after 151 frames and resets on the 152nd.
                if (cursorY == 1) {
                    if (writePos < 0 && !largeText) {
                        writePos = 15000;
                    } else {
                        writePos -= frameCount;
                    }
                }
                // Out of funds, the whole world advance is skipped, including the viewport and
                // control updates. selectedActor is still cleared afterwards.
                if (!largeText) {
                    if (cursorY == 1) {
                        if (!largeText && spawnTimer > 0) {
                            // The four elements of the pending rectangle are passed to redraw in
                            // order.
                            int[] rect;
                            Screens.enterScene((rect = Screens.pollEventQueue())[0], rect[1], rect[2], rect[3]);
                        }
                        int levelStarted;
                        // A level starts only when none is loaded (levelIndex negative) and
                        // the return queue holds a unit. levelStarted keeps ScreenController.updateUnits from
                        // also running on the frame the level loads.
                        if (GameEngine.offsetX < 0 && returnQueueSize > 0) {
                            ScreenController.applyItemEffect(GameEngine.offsetX = ScreenController.popReturnedUnit());
                            startLevel();
                            // A nonzero second column in the level's row queues message 25;
                            // otherwise the intro is skipped.
                            if (unitStates[GameEngine.offsetX][1] != 0) {
                                queueMessage(25, "", -1, null);
                            } else {
                                skipIntro();
                            }
                            PetRegistry.checkAchievement(7, 0);
                            levelStarted = 1;
                        } else {
                            levelStarted = 0;
                        }
                        ScreenController.processQueue();
                        if (levelStarted == 0) {
                            ScreenController.updateUnits();
                        }
                        // Columns are paid crosswise: column 1 goes to kind 0, column 0 to kind 1
                        // and column 2 to kind 2, and only positive amounts are paid. A row of {5,
                        // 0, 2} pays 5 of kind 1 and 2 of kind 2.
                        if (!largeText && pendingCount > 0) {
                            int reward = PetRegistry.popFirstFlag();
                            int firstAmount = limitTable[reward][0];
                            int secondAmount = limitTable[reward][1];
                            int thirdAmount = limitTable[reward][2];
                            if (secondAmount > 0) {
                                applyStat(0, secondAmount, true);
                            }
                            if (firstAmount > 0) {
                                applyStat(1, firstAmount, true);
                            }
                            if (thirdAmount > 0) {
                                applyStat(2, thirdAmount, true);
                            }
                            // bonusIndex records the row that was paid before panel 30 opens to
                            // show it.
                            bonusIndex = reward;
                            applyKeyStateDetailed(30, true, false, 0);
                            refresh();
                        }
                        // Each close event of panel 34 pays the row of the bonus it shows, one
                        // per open (levelCols), so the next bonus waits until the panel of the
                        // last one has closed and paid it.
                        if (!largeText && pendingTrigger > 0 && levelCols[34] == 0) {
                            bonusType = PetRegistry.popQueue();
                            applyKeyStateDetailed(34, true, false, 0);
                            ScreenController.triggerEvents(46, -1, -1, -1);
                        }
                        Screens.updateViewportScroll();
                        // One third of hudFlags is taken from waveBase before the sine lookup. The
                        // result is scaled by 640 through mulFixed and roundShift; for example,
                        // hudFlags 9 gives step 3.
                        int step = lastKeyCode / 3;
                        codeIndex = roundShift(mulFixed(sinLookup(QUARTER_TURN - step), 640));
                        // drawMode picks the active screen's update. Modes 1–5 hide their own part
                        // of sprite 71 and set dirtyFlag. Modes 2–5 clear flag (3,9) on the last
                        // page. Modes 1 and 2 clear bit 0x20 of angleTable[48] while the world is
                        // locked.
                        switch (frameSpeed) {
                            case 0:
                                if (pairingDone) {
                                    pairingDone = false;
                                }
                                PetRegistry.scanRoutes();
                                break;
                            case 1:
                                SoundRegistry.setCellEnabledOn(71, 1, false);
                                if (!ScreenController.isInBattle()) {
                                    SoundRegistry.setActive(4, 7, false);
                                }
                                PetRegistry.processEntry();
                                jumpPressed = true;
                                if (!ScreenController.isInBattle()) {
                                    levelRows[48] &= ~0x20;
                                }
                                break;
                            case 2:
                                if (levelGems == evolveType - 1) {
                                    SoundRegistry.setActive(3, 9, false);
                                }
                                SoundRegistry.setCellEnabledOn(71, 2, false);
                                if (!ScreenController.isInBattle()) {
                                    SoundRegistry.setActive(4, 7, false);
                                }
                                PetRegistry.refreshSelection();
                                jumpPressed = true;
                                if (!ScreenController.isInBattle()) {
                                    levelRows[48] &= ~0x20;
                                }
                                break;
                            case 3:
                                SoundRegistry.setCellEnabledOn(71, 3, false);
                                PetRegistry.handleActions();
                                jumpPressed = true;
                                if (levelGems == evolveType - 1) {
                                    SoundRegistry.setActive(3, 9, false);
                                }
                                break;
                            case 4:
                                SoundRegistry.setCellEnabledOn(71, 4, false);
                                PetRegistry.handleSelection();
                                jumpPressed = true;
                                if (levelGems == evolveType - 1) {
                                    SoundRegistry.setActive(3, 9, false);
                                }
                                break;
                            case 5:
                                SoundRegistry.setCellEnabledOn(71, 5, false);
                                PetRegistry.processUseAction();
                                jumpPressed = true;
                                if (levelGems == evolveType - 1) {
                                    SoundRegistry.setActive(3, 9, false);
                                }
                                break;
                            default:
                                break;
                        }
                        // The animation cursor is moved to the bonus count and timer after the
                        // screen update, on every mode-1 frame.
                        AnimationCursor.moveTo(cameraOffsetX, cameraOffsetY);
                        if (fogOn) {
                            updateFog();
                        }
                    } else if (cursorY == 2 && resultDelay > 0) {
                        // Mode 2 counts resultDelay (set at a run's end) down. Sound 15 plays once when it first
                        // lands between 750 and 1500, guarded by popupBlocked, and panel 23 opens
                        // at 0 or below. From 1600 with frameDelta 200, the sound plays at 1400
                        // and the panel opens at 0.
                        if ((resultDelay -= frameCount) < 1500 && resultDelay > 750 && !frameRequested) {
                            frameRequested = true;
                            playSound(15, false);
                        }
                        if (resultDelay <= 0) {
                            frameRequested = false;
                            applyKeyStateDetailed(23, true, false, 0);
                        }
                    }
                    update();
                    int action = -1;
                    // Map actions are read only in map mode on drawMode 0, then passed to the
                    // world as trigger 3.
                    if (hasPointerEvents() && frameSpeed == 0) {
                        action = Actor.findHitType();
                    }
                    if (action >= 0) {
                        ScreenController.triggerEvents(3, action, -1, -1);
                    }
                    Actor.updateAll();
                }
                // Cleared at the end of every unlocked update, including out-of-funds frames, so
                // input not used this frame is not carried into the next.
                selectedActor = null;
            }
            // Message 22 is queued once, and attemptCount is zeroed so it does not repeat until
            // both counts are positive again.
            if (resX > 0 && attemptCount > 0) {
                attemptCount = 0;
                queueMessage(22, "", -1, null);
            }
            // Deferred work runs in a fixed order, only for an unlocked world: reload, prompt,
            // actions, updates, collect, refresh, then a sprite commit.
            if (ScreenController.isInBattle()) {
                if (pendingReload > 0) {
                    reloadItems();
                    reloadLayout();
                    pendingReload = 0;
                }
                if (routeCount > 0) {
                    Screens.refreshResourceLabels();
                    routeCount = 0;
                }
                if (actionCount > 0) {
                    applyActions();
                    actionCount = 0;
                }
                if (alphaDown > 0) {
                    applyUpdates();
                    alphaDown = 0;
                }
                if (fadeTarget > 0) {
                    collect();
                    fadeTarget = 0;
                }
                if (pendingRefresh > 0) {
                    pendingRefresh = 0;
                    refresh();
                }
                SoundRegistry.periodicUpdate(false);
            }
            // overlayVisible is a one-shot request. The world syncs only when active, unlocked and
            // connected, and the flag is cleared either way.
            if (creditsVisible) {
                if (active && ScreenController.isInBattle() && GameState.isConnected()) {
                    sync();
                }
                creditsVisible = false;
            }
        }
        if (phase == 2) {
            // With input locked, only the locked sprite view is drawn, but the map cursor and
            // mapData handling after this block still run.
            if (inCombo) {
                SoundRegistry.updateSelection();
            } else {
                // Forcing these three flags rules out the narrow redraw branch below for as long
                // as the world is locked.
                if (!ScreenController.isInBattle()) {
                    rainOn = true;
                    musicLoop = true;
                    musicPlaying = true;
                }
                // The ternary gives 0 only when flags 8, 9, 10, 11, 13, 14, 15 and 16 are all
                // clear. This branch therefore needs those clear, flag 47 set, and both hudDirty
                // and musicOn3 clear. It repaints below the 18-pixel top bar.
                if (!rainOn && keysDown[47] && (!keysDown[8] && !keysDown[9] && !keysDown[10]
                        && !keysDown[11] && !keysDown[13] && !keysDown[14] && !keysDown[15]
                        && !keysDown[16] ? 0 : 1) == 0 && !musicPlaying) {
                    // With screenHeight 320 the limit is 302. At centerY 250, 280 is below it, so
                    // the bar is skipped and rows 18..301 are repainted. Otherwise the repaint
                    // runs to the screen bottom.
                    if (!keysDown[48] && !keysDown[49] && cursorPosY + 30 < GRID_ROWS - 18) {
                        redrawArea(graphics, 0, 18, GRID_COLUMNS, GRID_ROWS - 36);
                    } else {
                        redrawArea(graphics, 0, 18, GRID_COLUMNS, GRID_ROWS - 18);
                    }
                } else if (!ScreenController.isInBattle() && (levelRows[24] & 0x20) != 0 && keysDown[24]) {
                    redrawArea(graphics, 0, 73, GRID_COLUMNS, 74);
                } else if (!ScreenController.isInBattle() && (animLengths[33][6] & 0x80) != 0 && (animLengths[33][7] & 0x80) != 0
                        && keysDown[26]) {
                    redrawArea(graphics, 0, 46, GRID_COLUMNS, 115);
                } else if (frameSpeed != 2 && frameSpeed != 3 && frameSpeed != 5 && frameSpeed != 4 || keysDown[3]
                        || musicLoop || keysDown[36] || keysDown[21]) {
                    if (ScreenController.isInBattle()) {
                        redrawArea(graphics, 0, 0, viewWidth, viewHeight);
                    }
                } else {
                    redrawArea(graphics, 0, 18, GRID_COLUMNS, GRID_ROWS - 36);
                }
                // A pending scene is handled only when largeText is set and the player is not out
                // of funds, or minimapDirty or nextScene is set, and it is then reset to 0. Scene
                // 6 clears autoAdvance, so a later 8 or 9 shows text 716 and sets minimapBlocked
                // instead of restarting the level.
                if (cursorY == 1) {
                    if (autoSave && (!largeText || isPlaying || popupPage != 0)) {
                        drawOverlay();
                        if (popupPage > 0) {
                            if (popupPage == 1 && !keysDown[1] && !keysDown[2]) {
                                queueMessage(5, getString(127), -1, null);
                                playSound(19, false);
                            } else if (popupPage == 2) {
                                queueMessage(0, getString(96), -1, null);
                            } else if (popupPage == 3) {
                                queueMessage(0, getString(93), -1, null);
                            } else if (popupPage == 4) {
                                queueMessage(0, getString(94), -1, null);
                            } else if (popupPage == 5) {
                                queueMessage(0, getString(95), -1, null);
                            } else if (popupPage == 6) {
                                requestedReset = false;
                                addMessageCode(5, getString(308), -1);
                                startLevel();
                            } else if (popupPage == 7) {
                                queueMessage(0, musicPath, -1, null);
                            } else if (popupPage == 8) {
                                if (requestedReset) {
                                    addMessageCode(5, getString(308), -1);
                                    startLevel();
                                } else {
                                    queueMessage(0, getString(716), -1, null);
                                    inTitle = true;
                                }
                            } else if (popupPage == 9) {
                                if (requestedReset) {
                                    addMessageCode(5, getString(308), -1);
                                    startLevel();
                                    queueMessage(0, getString(717), -1, null);
                                } else {
                                    queueMessage(0, getString(716), -1, null);
                                    inTitle = true;
                                }
                            } else if (popupPage == 10) {
                                queueMessage(0, getString(717), -1, null);
                            }
                            popupPage = 0;
                        }
                    }
                } else if (cursorY == 2) {
                    // Mode 2 handles only scene 7 and clears only that value. Other values stay
                    // until mode 1 handles them.
                    if (autoSave) {
                        Actor.drawAll();
                    }
                    if (popupPage == 7) {
                        queueMessage(0, musicPath, -1, null);
                        popupPage = 0;
                    }
                }
                GameEngine.drawHud2();
                if (cursorY == 2 && !keysDown[24] && !keysDown[23]) {
                    paintLayer(2, 0, 0);
                }
                // hudDirty is worked out for the next draw pass. It is clear only in mode 1 on
                // drawMode 0, with flags 47 and 38 set and every listed flag clear.
                if (cursorY == 1 && keysDown[47] && keysDown[38] && !keysDown[39] && !keysDown[32]
                        && !keysDown[37] && !keysDown[18] && !keysDown[6] && !keysDown[19]
                        && !keysDown[22] && frameSpeed == 0) {
                    rainOn = false;
                } else {
                    rainOn = true;
                }
                ScreenController.updateEntities();
                // Out of funds, the viewport is not painted, matching the update pass that skipped
                // it.
                if (!largeText) {
                    Screens.paintOverlay(graphics);
                }
                // At cells (5,5) and (71,8) in the clinic, with no creche and flag 40 clear, panel
                // 2 is drawn over a locked world.
                if (!ScreenController.isInBattle()) {
                    if (npcDone && lastTickCount == 5 && borderScroll == 5 && !paused && !keysDown[40]) {
                        paintLayer(2, 0, 0);
                    } else if (npcDone && lastTickCount == 71 && borderScroll == 8 && !paused && !keysDown[40]) {
                        paintLayer(2, 0, 0);
                    }
                }
                // The focused sprite blinks: at blinkTick 0–9 it is highlighted, and at 10–19 it
                // is unhighlighted and a box is filled. Item 5 is never highlighted.
                if (hasFocus()) {
                    int level = cameraY;
                    int item = cameraX;
                    if (level >= 0) {
                        int slot = ScreenController.indexOfId(item);
                        if (borderTimer < 10) {
                            if (item != 5) {
                                SoundRegistry.setCellSelected(item, level, true);
                            }
                        } else {
                            if (item != 5) {
                                SoundRegistry.setCellSelected(item, level, false);
                            }
                            // setColor takes a packed 0xRRGGBB int. The box covers the 33 by 18
                            // corner at the bottom right, unless achievement flag 48, 40 or 32 is
                            // set or cameraX2 is 5.
                            graphics.setColor(16505247);
                            if (!keysPressed[48] && !keysPressed[40] && !keysPressed[32] && score != 5) {
                                fillRectangle(graphics, GRID_COLUMNS - 33, GRID_ROWS - 18, 33, 18);
                            }
                        }
                        int offsetX;
                        int offsetY;
                        // The draw offset comes from the slot's row in keyTimers. A negative slot
                        // draws with no offset.
                        if (slot >= 0) {
                            offsetX = tileGrid[slot][0];
                            offsetY = tileGrid[slot][1];
                        } else {
                            offsetX = 0;
                            offsetY = 0;
                        }
                        // seasonChanged was set in the update pass. The sprite is not drawn when
                        // flag 40 is set or when item or level is 5.
                        if (bootPhase) {
                            if ((levelRows[32] & 0x100) != 0) {
                                inCutscene = true;
                            }
                            if (!keysDown[40] && item != 5 && level != 5) {
                                SoundRegistry.triggerCell(item, level, offsetX, offsetY);
                            }
                        }
                    }
                    // In trap state 3 at camera 4, a 31 by 30 area starting at the row stored in
                    // mapData[38][4][3] is repainted before four parts of sprite 38 are drawn over
                    // it.
                    if (formTimer == 3 && keysDown[32] && !ScreenController.isInBattle()) {
                        if (!keysDown[4] && score == 4) {
                            short top = animFrames[38][4][3];
                            redrawArea(graphics, 0, top, 31, 30);
                            SoundRegistry.applyCell(38, 1, 0, 0);
                            SoundRegistry.applyCell(38, 12, 0, 0);
                            SoundRegistry.applyCell(38, 4, 0, 0);
                            SoundRegistry.applyCell(38, 5, 0, 0);
                        }
                        if (score == 7) {
                            SoundRegistry.applyCell(38, 11, 0, 0);
                        }
                    }
                }
                // Controls layer 5 is drawn after the world and sprites, so it sits on top of
                // them.
                Actor.drawSlot(5);
                // Panel 56 is repainted only after a navigation or while gameStarted. Clearing
                // exitRequested2 means the next repaint needs another move.
                if (bandwagonPhase && (usePowerUp || frameSkipped)) {
                    drawPanel(56, 0, 0);
                    usePowerUp = false;
                }
                if (!keysDown[38]) {
                    applyKeyStateDetailed(38, true, false, 0);
                }
                // The bottom bar is drawn when flag 48 or 49 is set, or when the cursor comes
                // within 30 pixels of it while centerLocked. The strip is filled only on drawMode
                // 0 with both flags clear.
                if (keysDown[47] && ScreenController.isInBattle() && (keysDown[48] || keysDown[49]
                        || cursorPosY + 30 >= GRID_ROWS - 18 && puzzleNeedsRedraw)) {
                    if (frameSpeed == 0 && !keysDown[49] && !keysDown[48] && cursorPosY + 30 >= GRID_ROWS - 18) {
                        graphics.setColor(16505247);
                        fillRectangle(graphics, 0, GRID_ROWS - 18, GRID_COLUMNS, 18);
                    }
                    SoundRegistry.applyCell(3, 0, 0, 0);
                    SoundRegistry.applyCell(3, 1, 0, 0);
                    SoundRegistry.applyCell(3, 2, 0, 0);
                    SoundRegistry.applyCell(3, 3, 0, 0);
                    SoundRegistry.applyCell(3, 4, 0, 0);
                    SoundRegistry.applyCell(3, 7, 0, 0);
                }
            }
            // The map cursor is kept at x 7 or more: a centerX of 3 is drawn at 7. Cursor mode 4
            // draws it 3 pixels higher.
            if (hasPointerEvents()) {
                if (cursorY == 1 || projectileCount != 0) {
                    if (!seasonFlag && (!npcDone || lastTickCount != 3 || borderScroll != 0 || ScreenController.isInBattle())) {
                        if (cursorPosX < 7 && cursorPosX >= 0) {
                            drawMenuSprite(7, cursorPosY, 59);
                        } else if (hurdleState == 4) {
                            drawMenuSprite(cursorPosX, cursorPosY - 3, 59);
                        } else {
                            drawMenuSprite(cursorPosX, cursorPosY, 59);
                        }
                    }
                    puzzleNeedsRedraw = true;
                }
                // Cells [3][9][10] and [3][10][10] are set to 1 while flags 48 and 49 respectively
                // are clear, and to 0 once they are set.
                if (!keysDown[48]) {
                    animFrames[3][9][10] = 1;
                } else {
                    animFrames[3][9][10] = 0;
                }
                if (!keysDown[49]) {
                    animFrames[3][10][10] = 1;
                } else {
                    animFrames[3][10][10] = 0;
                }
            } else {
                // Outside map mode, both cells are 1 only when the world is unlocked, nothing is
                // busy and both flags are clear. A locked world leaves them as they are.
                puzzleNeedsRedraw = !usingMusic;
                if (ScreenController.isInBattle()) {
                    if (busyCount == 0) {
                        if (!keysDown[48] && !keysDown[49]) {
                            animFrames[3][9][10] = 1;
                            animFrames[3][10][10] = 1;
                        } else {
                            animFrames[3][9][10] = 0;
                            animFrames[3][10][10] = 0;
                        }
                    } else {
                        animFrames[3][9][10] = 0;
                        animFrames[3][10][10] = 0;
                    }
                }
            }
        }
        // Releases World, Controls and Screens. No other phase reloads them except the reset in
        // phase 0.
        if (phase == 3) {
            GameState.onHide();
            Actor.destroyAll();
            PetRegistry.saveAll();
        }
        // Runs only when input is unlocked and sprites are idle. Panel 49 closes, and panel 48
        // also closes when the world is unlocked and not in mode 2.
        if (phase == 4 && !inCombo && PetRegistry.canSave()) {
            creatureIndex = formCount;
            if (keysDown[49] || keysDown[48]) {
                applyKeyStateDetailed(49, false, false, 0);
                if (ScreenController.isInBattle() && cursorY != 2) {
                    applyKeyStateDetailed(48, false, false, 0);
                }
            }
        }
        // Every repaint flag is raised, and bits 0x80 and 0x20 are cleared, before any early
        // return.
        if (phase == 5) {
            confirmExit = true;
            rainOn = true;
            musicLoop = true;
            musicPlaying = true;
            if (keysDown[26]) {
                animLengths[33][6] &= ~0x80;
                animLengths[33][7] &= ~0x80;
            }
            if (keysDown[24]) {
                firePressed = true;
                levelRows[24] &= ~0x20;
            }
            standing = true;
            levelRows[25] &= ~0x20;
            // If any listed flag is set, cheatMode is raised and the phase stops here, so
            // minimapDirty, nextScene and the cursor move below are skipped.
            if (keysDown[39] || keysDown[37] || keysDown[18] || keysDown[32] || keysDown[23]
                    || keysDown[33] || keysDown[17]) {
                inCutscene = true;
                return;
            }
            // minimapDirty is raised in three cases. The first is an unlocked, idle world with the
            // listed flags clear on drawMode 0. The second is a locked, idle world at a special
            // clinic cell, or with sprite (3,0) hidden under flag 47, or with flag 25 set. The
            // third is a locked world in mode 2 with flags 24 and 23 clear.
            if (!inCombo && PetRegistry.canSave() && !keysDown[1] && !keysDown[2] && !keysDown[17]
                    && !keysDown[20] && !keysDown[32] && !keysDown[24] && frameSpeed == 0 && !soundOn
                    && !keysDown[34] && ScreenController.isInBattle()
                    || !inCombo && PetRegistry.canSave() && (npcDone && lastTickCount == 71 && borderScroll == 8 && !paused
                    && !keysDown[40] || npcDone && lastTickCount == 5 && borderScroll == 5 && !paused
                    && !keysDown[40] || !SoundRegistry.isCellActive(3, 0) && keysDown[47] || keysDown[25])
                    && !ScreenController.isInBattle()
                    || !ScreenController.isInBattle() && cursorY == 2 && !keysDown[24] && !keysDown[23]) {
                isPlaying = true;
                if (!keysDown[39] && !keysDown[37]) {
                    SoundRegistry.enterState(0);
                }
            }
            // 99 matches no scene case, so the next mode-1 draw pass that handles scenes only
            // clears it back to 0.
            popupPage = 99;
            if (!inCombo && (keysDown[5] || keysDown[3])
                    && (keysDown[40] || keysDown[39] || keysDown[37] || keysDown[18])) {
                isPlaying = true;
            }
            // For bonus modes 1, 4, 5, 8 and 9 while input is locked, the highlight on sprite 12
            // moves from the current step to step 7.
            if ((bossY == 4 || bossY == 1 || bossY == 5 || bossY == 8 || bossY == 9) && inCombo) {
                SoundRegistry.setCellSelected(12, formCount, false);
                formCount = 7;
                SoundRegistry.setCellSelected(12, formCount, true);
            }
        }
    }

/*
 * A canvas-based game engine that keeps its state in static fields and draws each frame through
 * them. drawHud2 composes the frame: a background object pass, the top and bottom bars, the scene,
 * then foreground objects and entity layers. paintLayer, drawItemOn and copyItemFrame draw layers
 * and items from mapData entries and tileFlags bits. Three menu handlers share one action
 * protocol: 0 sets up, 1 handles pressedKey, 2 paints, and 3 or 5 resume. Sound requests go
 * through roomTemplates and a channel table, and saved data is written to a RecordStore as a
 * single record.
 */

    /**
     * Draws one frame in a fixed order. The background object pass runs, then the top and bottom
     * bars are filled, then the scene is drawn, then foreground objects and entity layers are
     * drawn in an order that depends on shakeTimer.
     */
    public static void drawHud2() {
        // While ScreenController is inactive, the background pass is skipped unless something marked
        // the frame dirty, a shake is running, or bonusStage is 1. When ScreenController is active
        // the pass always runs.
        if (!ScreenController.isInBattle()) {
            if (jumpPressed
                    || ammoIndex != 0 || gemIndex == 1
                    ) {
                drawLevelObjects(true);
            }
        } else {
            drawLevelObjects(true);
        }
        GameEngine.graphics.setColor(5633022);
        // The 18-pixel top bar is drawn only while needsLayout is pending. paintLayer clears
        // needsLayout once layer 4 has been drawn, so the bar is drawn for that one frame.
        if ((ScreenController.isInBattle()
                || barsVisible && drawBars) && musicLoop) {
            fillRectangle(GameEngine.graphics, 0, 0, GRID_COLUMNS, 18);
        }
        GameEngine.graphics.setColor(16505247);
        // The bottom bar is tied to paused2 in the same way, and paintLayer clears paused2 after
        // drawing layer 3.
        if ((ScreenController.isInBattle()
                || barsVisible && drawBars) && musicPlaying) {
            fillRectangle(GameEngine.graphics, 0, GameEngine.GRID_ROWS - 18, GRID_COLUMNS, 18);
        }
        if (SoundRegistry.isActive(4, 7)
                && ammoIndex != 0) {
            // The bottom bar is repainted when the shaken element reaches into it. For example,
            // with screenHeight 160 the bar starts at 142, so centerY 115 gives 145, which is at
            // least 142, and the bar is refilled before cell 4,7 is drawn again over it.
            if (ammoIndex != 0
                    && cursorPosY + 30 >= GameEngine.GRID_ROWS - 18) {
                GameEngine.graphics.setColor(16505247);
                fillRectangle(GameEngine.graphics, 0, GameEngine.GRID_ROWS - 18, GRID_COLUMNS, 18);
            }
            SoundRegistry.applyCell(4, 7, 0, 0);
        }
        // drawBars only lasts one frame; the barsVisible path needs it set again before the next
        // call.
        drawBars = false;
        SoundRegistry.drawScene(GameEngine.graphics, 0);
        // For shake values 2 to 5, entity layers update first and are skipped while alertPending
        // is set, then foreground objects are drawn over them. For any other value, objects are
        // drawn first and entities always update after.
        if (ammoIndex != 5 && ammoIndex != 4 && ammoIndex != 3) {
            if (ammoIndex == 2) {
                if (!levelSelectOpen) {
                    Actor.drawAll();
                }
                drawLevelObjects(false);
            } else {
                drawLevelObjects(false);
                Actor.drawAll();
            }
        } else {
            if (!levelSelectOpen) {
                Actor.drawAll();
            }
            drawLevelObjects(false);
        }
    }

    /**
     * Drops every row whose first element is the -1 marker and keeps the order of the rest. For
     * example, rows {5,..},{-1,..},{7,..} become two rows. The input array itself is returned when
     * nothing is removed. Output width comes from row 0, so no kept row may be longer than row 0.
     */
    private static short[][] compactRows(short[][] array) {
        int emptyCount = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i][0] == -1) {
                emptyCount++;
            }
        }
        if (emptyCount > 0) {
            short[][] result = new short[array.length - emptyCount][array[0].length];
            int newIndex = 0;
            for (int i = 0; i < array.length; i++) {
                if (array[i][0] != -1) {
                    int newColIndex = 0;
                    for (int j = 0; j < array[i].length; j++) {
                        result[newIndex][newColIndex] = array[i][j];
                        newColIndex++;
                    }
                    newIndex++;
                }
            }
            return result;
        }
        return array;
    }

    /**
     * Byte version of the same compaction, with -1 again marking a row to drop.
     */
    private static byte[][] compactRows(byte[][] array) {
        int emptyCount = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i][0] == -1) {
                emptyCount++;
            }
        }
        if (emptyCount > 0) {
            byte[][] result = new byte[array.length - emptyCount][array[0].length];
            int newIndex = 0;
            for (int i = 0; i < array.length; i++) {
                if (array[i][0] != -1) {
                    int newColIndex = 0;
                    for (int j = 0; j < array[i].length; j++) {
                        result[newIndex][newColIndex] = array[i][j];
                        newColIndex++;
                    }
                    newIndex++;
                }
            }
            return result;
        }
        return array;
    }

    /**
     * Drives the two-choice sound prompt on layer 27, where cell 4 maps to menuState 0 and cell 5
     * to menuState 1. Setup selects cell 5 first. Action 2 repaints the whole layer only after
     * setup and otherwise redraws just the two choice cells when the selection moved.
     */
    private static void updateSoundMenu(int action) {
        if (action == 0) {
            soundDirty = true;
            uiIcons[0] = null;
            uiIcons[1] = null;
            SoundRegistry.restoreLevel(27);
            SoundRegistry.selectCell(27, 3);
            addRecord(2, 0, -1, -1);
            addRecord(1, 0, -1, -1);
            SoundRegistry.layoutPages();
            menuState = 1;
            SoundRegistry.setCellSelected(27, 5, true);
        }
        if (action == 1) {
            // Keys 1 or 8 move the highlight to cell 4, and keys 2 or 14 move it to cell 5.
            // netReady asks the next paint to redraw both cells.
            if (formState == 1 || formState == 8) {
                SoundRegistry.setCellSelected(27, 5, false);
                menuState = 0;
                SoundRegistry.setCellSelected(27, 4, true);
                dataReady = true;
            }
            if (formState == 2 || formState == 14) {
                SoundRegistry.setCellSelected(27, 4, false);
                menuState = 1;
                SoundRegistry.setCellSelected(27, 5, true);
                dataReady = true;
            }
            // Confirming the choice in cell 4 turns both sound categories and dayTime off, and
            // cell 5 turns them on. Either way scene 3 is queued with delayTimer 5, and menuState
            // becomes -1 so neither cell counts as chosen.
            if (formState == 5 || formState == 11) {
                if (menuState == 0) {
                    // The chained assignment gives soundEnabled[1], soundEnabled[0] and dayTime
                    // the same value.
                    GameEngine.channelBusy[1] = GameEngine.channelBusy[0] = tooltipsSeen = false;
                    Screens.setActiveView(3, false);
                    dayLength = 5;
                } else {
                    GameEngine.channelBusy[1] = GameEngine.channelBusy[0] = tooltipsSeen = true;
                    Screens.setActiveView(3, false);
                    dayLength = 5;
                }
                menuState = -1;
            }
        }
        // On resume, a highlight left on cell 4 is moved back to cell 5 so the two stay in step
        // with menuState 1.
        if (action == 5) {
            if (SoundRegistry.isActive(27, 4)) {
                menuState = 1;
                SoundRegistry.setCellSelected(27, 4, false);
                SoundRegistry.setCellSelected(27, 5, true);
            }
        }
        if (action == 2) {
            if (soundDirty) {
                paintLayer(27, 0, 0);
            }
            soundDirty = false;
            if (dataReady) {
                SoundRegistry.applyCell(27, 4, 0, 0);
                SoundRegistry.applyCell(27, 5, 0, 0);
            }
            dataReady = false;
        }
    }

    /**
     * Level browser on layer 28 that cycles levelIndex2 through 0 to 30. Setup remembers
     * defaultIndex as the screen to return to.
     */
    private static void updateLevelSelect(int action) {
        int i;
        if (action == 0) {
            hudX = 0;
            hudY = 0;
            phaseStep = 0;
            killActivated = true;
            lastAnimFrame = nextScreenId;
            SoundRegistry.restoreLevel(28);
            SoundRegistry.setCellFlag(28, 10, true);
            SoundRegistry.setCellText(28, 3, getString(9));
            Screens.drawBackgroundLabels(phaseStep);
            SoundRegistry.pollTicks(1);
        }
        if (action == 1) {
            i = -1;
            // Keys 3 or 12 map to 7, which steps back. Keys 4 or 10 map to 8, which falls into the
            // default case and steps forward. Key 18 maps to 9, which leaves.
            switch (formState) {
                case 3:
                case 12:
                    SoundRegistry.setCellSelected(12, 8, false);
                    i = 7;
                    SoundRegistry.setCellSelected(12, 7, true);
                    killActivated = true;
                    break;
                case 4:
                case 10:
                    SoundRegistry.setCellSelected(12, 7, false);
                    i = 8;
                    SoundRegistry.setCellSelected(12, 8, true);
                    killActivated = true;
                    break;
                case 18:
                    menuState = 0;
                    i = 9;
                    break;
            }
            if (i != -1) {
                switch (i) {
                    default:
                        hudX = 0;
                        hudY = 0;
                        // Stepping forward wraps 30 to 0.
                        phaseStep = (phaseStep + 1) % 31;
                        playSound(6, false);
                        Screens.drawBackgroundLabels(phaseStep);
                        break;
                    case 7:
                        hudX = 0;
                        hudY = 0;
                        // Adding 30 modulo 31 steps back one without going negative, so 0 wraps to
                        // 30.
                        phaseStep = (phaseStep + 30) % 31;
                        playSound(6, false);
                        Screens.drawBackgroundLabels(phaseStep);
                        break;
                    case 9:
                        playSound(7, false);
                        // Leaving returns to the screen captured at setup and enters state 2.
                        ScreenController.startAnimation(lastAnimFrame, true, false);
                        SoundRegistry.enterState(2);
                        break;
                }
            }
            if (isKeyHeld(256)) {
                playSound(7, false);
                ScreenController.startAnimation(lastAnimFrame, true, false);
            }
            if (isKeyHeld(128)) {
                SoundRegistry.updateFrame();
                ScreenController.startAnimation(lastAnimFrame, true, false);
                playSound(6, false);
            }
        }
        if (action == 2) {
            // The layer is repainted only after input or setup set debugOverlay, or when
            // optionsDirty is set, and the flag is cleared so idle frames draw nothing.
            if (killActivated
                    || puzzleNeedsRedraw) {
                paintLayer(28, 0, 0);
            }
            killActivated = false;
        }
        if (action == 3) {
            killActivated = true;
            killBlocked = true;
        }
    }

    /**
     * Stage browser that mirrors the level browser but cycles stageIndex2 through 0 to 31. Setup
     * stops all sounds and starts sound 0 looping, and action 5 restarts that loop.
     */
    private static void updateStageSelect(int action) {
        int i;
        if (action == 0) {
            hudX = 0;
            hudY = 0;
            lastTickFrame = 0;
            killActivated = true;
            pathIndex = nextScreenId;
            SoundRegistry.restoreLevel(28);
            SoundRegistry.setCellText(28, 3, getString(10));
            Screens.showPetName(lastTickFrame);
            SoundRegistry.pollTicks(1);
            SoundPlayer.refreshSound();
            playSound(0, true);
        }
        if (action == 1) {
            i = -1;
            switch (formState) {
                case 3:
                case 12:
                    killActivated = true;
                    SoundRegistry.setCellSelected(12, 8, false);
                    i = 7;
                    SoundRegistry.setCellSelected(12, 7, true);
                    break;
                case 4:
                case 10:
                    killActivated = true;
                    SoundRegistry.setCellSelected(12, 7, false);
                    i = 8;
                    SoundRegistry.setCellSelected(12, 8, true);
                    break;
                case 18:
                    menuState = 0;
                    i = 9;
                    break;
            }
            if (i != -1) {
                switch (i) {
                    default:
                        SoundRegistry.resetScroll();
                        // Steps forward with a wrap from 31 to 0. resetSelection runs before the
                        // label for the new stage is drawn.
                        lastTickFrame = (lastTickFrame + 1) % 32;
                        playSound(6, false);
                        Screens.showPetName(lastTickFrame);
                        break;
                    case 7:
                        SoundRegistry.resetScroll();
                        // Adding 31 modulo 32 steps back one, so 0 wraps to 31.
                        lastTickFrame = (lastTickFrame + 31) % 32;
                        playSound(6, false);
                        Screens.showPetName(lastTickFrame);
                        break;
                    case 9:
                        playSound(7, false);
                        ScreenController.startAnimation(pathIndex, true, false);
                        SoundRegistry.enterState(0);
                        // playSoundChannel returns at once for id -1, so this call queues nothing.
                        playSound(-1, false);
                        break;
                }
            }
            if (isKeyHeld(256)) {
                ScreenController.startAnimation(pathIndex, true, false);
                playSound(-1, false);
            }
            if (isKeyHeld(128)) {
                SoundRegistry.updateFrame();
                ScreenController.startAnimation(pathIndex, true, false);
                playSound(-1, false);
            }
        }
        if (action == 2) {
            if (killActivated
                    || spinActive) {
                paintLayer(28, 0, 0);
            }
            killActivated = false;
        }
        if (action == 3) {
            SoundRegistry.pollTicks(1);
        }
        if (action == 5) {
            SoundRegistry.pollTicks(1);
            playSound(0, true);
        }
    }

    /**
     * The view origin is kept in bonusCount (x) and bonusTimer (y).
     */
    static int getViewX() {
        return cameraOffsetX;
    }

    static int getViewY() {
        return cameraOffsetY;
    }

    /**
     * Tests a point against the view (viewWidth by viewHeight) at the view origin, with both edges
     * inclusive. For example, with the origin at (10, 20) on a 320 by 240 view, x may be 10 to 330
     * and y may be 20 to 260.
     */
    static boolean isInView(int x, int y) {
        if (x > cameraOffsetX + viewWidth) {
            return false;
        }
        if (x < cameraOffsetX) {
            return false;
        }
        if (y > cameraOffsetY + viewHeight) {
            return false;
        }
        if (y < cameraOffsetY) {
            return false;
        }
        return true;
    }

    public static boolean isKeyHeld(int key) {
        if ((0 & key) != 0)
            return true;
        return false;
    }

    /**
     * The index is reduced modulo 2048 before decoding, so 2050 reads entry 2. A negative index
     * keeps its sign under Java's %.
     */
    public static String getString(int index) {
        return decodeString(0 + (index % 2048));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops any remainder under a second.
     * Hours are not padded, minutes and seconds are padded to two digits, and leading zero units
     * are left out. For example, 3,725,000 ms gives "1:02:05", 65,000 ms gives "01:05" and 5,000
     * ms gives "05".
     */
    static String formatTime(int milliseconds, boolean isTimer) {
        int hours = milliseconds / 3600000;
        milliseconds -= hours * 3600000;
        int minutes = milliseconds / 60000;
        milliseconds -= minutes * 60000;
        int seconds = milliseconds / 1000;
        String hoursStr = "" + hours;
        String minutesStr = minutes >= 10 ? "" + minutes : "0" + minutes;
        String secondsStr = seconds >= 10 ? "" + seconds : "0" + seconds;

        String result = "";
        if (hours > 0) {
            result += hoursStr + ":";
        }
        if (minutes > 0 || hours > 0) {
            result += minutesStr + ":";
        }
        if (seconds >= 0) {
            result += secondsStr;
        }
        return result;
    }

    /**
     * Returns any non-zero code from detectLanguage unchanged. When that code is 0, an English
     * locale gives 0, while a missing property or any other locale gives -1. An exception gives 0.
     */
    private int getLocaleLanguage() {
        int language = detectLanguage();
        try {
            if (language != 0) {
                return language;
            }
            String isoLocale = System.getProperty("microedition.locale");

            if (isoLocale == null) {
                return -1;
            }

            isoLocale = isoLocale.toUpperCase();

            if (isoLocale.indexOf("EN") >= 0) {
                return language;
            }
            return -1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Matches substrings of the upper-cased microedition.locale and returns the first hit, so the
     * check order decides. For example, "de-DE" gives 1, and "EN_BR" gives 0 because EN is tested
     * before BR. Country codes such as CN or KR also match. A missing property, no match or an
     * exception gives 0.
     */
    private static int detectLanguage() {
        String isoLocale = null;
        try {
            isoLocale = System.getProperty("microedition.locale");

            if (isoLocale == null) {
                return 0;
            }

            isoLocale = isoLocale.toUpperCase();

            if (isoLocale.indexOf("EN") >= 0) {
                return 0;
            }
            if (isoLocale.indexOf("DE") >= 0) {
                return 1;
            }
            if (isoLocale.indexOf("FR") >= 0) {
                return 2;
            }
            if (isoLocale.indexOf("IT") >= 0) {
                return 3;
            }
            if (isoLocale.indexOf("ES") >= 0) {
                return 4;
            }
            if (isoLocale.indexOf("PT_BR") >= 0) {
                return 5;
            }
            if (isoLocale.indexOf("BR") >= 0) {
                return 5;
            }
            if (isoLocale.indexOf("PT") >= 0) {
                return 5;
            }
            if (isoLocale.indexOf("JA") >= 0) {
                return 7;
            }
            if (isoLocale.indexOf("JP") >= 0) {
                return 7;
            }
            if (isoLocale.indexOf("ZH") >= 0) {
                return 8;
            }
            if (isoLocale.indexOf("CN") >= 0) {
                return 8;
            }
            if (isoLocale.indexOf("KO") >= 0) {
                return 9;
            }
            if (isoLocale.indexOf("KP") >= 0) {
                return 9;
            }
            if (isoLocale.indexOf("KR") >= 0) {
                return 9;
            }
            if (isoLocale.indexOf("RU") >= 0) {
                return 10;
            }
            if (isoLocale.indexOf("PL") >= 0) {
                return 12;
            }
            if (isoLocale.indexOf("TR") >= 0) {
                return 11;
            }
            if (isoLocale.indexOf("CZ") >= 0) {
                return 13;
            }
            if (isoLocale.indexOf("NL") >= 0) {
                return 14;
            }
            if (isoLocale.indexOf("TH") >= 0) {
                return 15;
            }
            if (isoLocale.indexOf("VI") >= 0) {
                return 16;
            }
            if (isoLocale.indexOf("VN") >= 0) {
                return 16;
            }
            if (isoLocale.indexOf("AR") >= 0) {
                return 17;
            }
            return 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Looping maps to a count of 0 and a one-shot to a count of 1 in the value handed on to
     * SoundPlayer.queueSound.
     */
    public static void playSound(int soundId, boolean loop) {
        playSoundChannel(soundId, loop ? 0 : 1, false);
    }

    /**
     * Ignores id -1 and sounds whose category is switched off. The id must have a row in
     * roomTemplates, because an index of -1 from findSoundIndex would overflow the array. The
     * sound is queued only when a slot is chosen, and that slot then records the id and is marked
     * busy.
     */
    private static void playSoundChannel(int soundId, int loopCount, boolean forceStop) {
        if (soundId == -1) return;
        boolean highPriority = GameEngine.ROOM_TEMPLATES[findSoundIndex(soundId)][1] == 1;
        if (highPriority && !GameEngine.channelBusy[1]) return;
        if (!highPriority && !GameEngine.channelBusy[0]) return;

        int bestSlot = -1;
        int leastPriority = GameEngine.ROOM_TEMPLATES[findSoundIndex(soundId)][2];
        boolean isHighPriority = GameEngine.ROOM_TEMPLATES[findSoundIndex(soundId)][1] == 1;

        for (int i = 0; i < 1; i++) {
            // An idle slot is taken outright. An occupied slot is kept when its stored id is
            // negative. Between two sounds of category 1, the one SoundRegistry.isBefore ranks by
            // text index wins. Otherwise the newcomer replaces the current sound when the
            // priorities compare in its favour.
            if (SoundRegistry.isSoundPlaying() || GameEngine.reloading[i]) {
                if (GameEngine.channelSound[i] < 0) {
                    bestSlot = -1;
                    break;
                }
                if (isHighPriority && GameEngine.ROOM_TEMPLATES[findSoundIndex(GameEngine.channelSound[i])][1] == 1) {
                    int newIdx = SoundRegistry.getSoundParam(soundId);
                    int oldIdx = SoundRegistry.getSoundParam(GameEngine.channelSound[i]);
                    bestSlot = SoundRegistry.isBefore(newIdx, oldIdx) ? i : -1;
                    break;
                }
                if (SoundRegistry.isBefore(leastPriority, GameEngine.ROOM_TEMPLATES[findSoundIndex(GameEngine.channelSound[i])][2])) {
                    leastPriority = GameEngine.ROOM_TEMPLATES[findSoundIndex(GameEngine.channelSound[i])][2];
                    bestSlot = i;
                }
            } else {
                bestSlot = i;
                leastPriority = 0;
                if (!isHighPriority) break;
            }
        }

        if (bestSlot == -1) return;

        SoundPlayer.queueSound(soundId, loopCount);
        GameEngine.channelSound[bestSlot] = soundId;
        GameEngine.reloading[bestSlot] = true;
    }

    /**
     * Linear search that returns the first row whose id matches, or -1 when none does.
     */
    public static int findSoundIndex(int soundId) {
        int index = -1;
        for (int i = 0; i < GameEngine.ROOM_TEMPLATES.length; i++) {
            if (GameEngine.ROOM_TEMPLATES[i][0] == soundId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Remembers the size for the next saveRecord and hands out the shared keyBindings buffer for
     * the caller to fill, so this call must come first.
     */
    public static byte[] getRecordBuffer(int size) {
        writePos = size;
        return writeBuffer;
    }

    /**
     * Writes recordSize bytes, taken from getRecordBuffer rather than from length, into a store
     * named by categoryNames[11], creating the store if needed. Record 1 is overwritten when any
     * record exists; otherwise a record is added. Errors are swallowed, the store is always closed
     * and released, and exitRequested stays true only while the write runs.
     */
    public static void saveRecord(int slot, byte[] data, int length) {
        GameEngine.saveLoaded = true;
        final String storeName = "" + messageLines[11];
        final byte[] buffer = data;
        final int size = writePos;
        try {
            dataStore = RecordStore.openRecordStore(storeName, true);
            if (dataStore.getNumRecords() > 0)
                dataStore.setRecord(1, buffer, 0, size);
            else
                dataStore.addRecord(buffer, 0, size);
        } catch (Exception e) {}
        if (dataStore != null) {
            try { dataStore.closeRecordStore(); } catch (Exception ex) {}
            dataStore = null;
        }
        GameEngine.saveLoaded = false;
    }

    public static byte[] getLoadBuffer() {
        return saveBytes;
    }

    // Folds the frame markers -3 and -2 into the transform bits of each item
    static void bakeItemFlags(int layer, boolean useCurrent) {
        // Only type-1 entries with a non-negative transform change: their frame becomes 0 and a -3
        // or -2 marker adds bit 0x400 or 0x200. For example, transform 2 with frame -3 becomes
        // 0x402 with frame 0. drawItemOn masks these bits off before drawing. The loop length
        // comes from mapData, so frameDataOwn needs at least as many entries.
        for (int i = 0; i < animFrames[layer].length; i++) {
            short[] entry = useCurrent ? animFrames[layer][i] : animOffsets[layer][i];
            int flags;
            if (entry[0] == 1 && (flags = entry[7]) >= 0) {
                switch (entry[6]) {
                    case -3:
                        flags |= 0x400;
                        break;
                    case -2:
                        flags |= 0x200;
                        break;
                    default:
                        break;
                }
                entry[6] = 0;
                entry[7] = (short) flags;
            }
        }
    }

    static void setLayerFrames(int layer, int frame) {
        for (int i = 0; i < animFrames[layer].length; i++) {
            SoundRegistry.setCellFrame(layer, i, frame);
        }
    }

    /**
     * Draws every visible item of a layer. It first returns early for layers hidden by unlock
     * flags or bonus state, and cheatMode overrides the grouped checks.
     */
    static void paintLayer(int layer, int offsetX, int offsetY) {
        if (layer == 30 && keysDown[1]) {
            return;
        }
        if (layer == 66 && bandwagonPhase && wind == 1) {
            return;
        }
        if (keysDown[33] && layer == 4) {
            return;
        }
        if (layer == 4 && bandwagonPhase) {
            return;
        }
        if ((keysDown[18] && layer == 41 || keysDown[32] && layer == 38 || keysDown[23] && layer == 32
                || keysDown[33] && layer == 58 || keysDown[17] && layer == 39) && !inCutscene) {
            return;
        }
        // Unless pendingFlags bit 2 asks for a full paint, layer 10 only refreshes a dirty cell 3.
        // Cell 0 is redrawn inside a 10 by 15 clip starting 2 pixels above and left of cell 3, and
        // cell 3 is then drawn on top. The bit is consumed when a full paint happens.
        if (layer == 10) {
            if ((spinForce & 2) == 0) {
                if (SoundRegistry.isActive(10, 3)) {
                    int x = animFrames[10][3][2] - 2;
                    int y = animFrames[10][3][3] - 2;
                    setClipArea(graphics, x, y, 10, 15);
                    SoundRegistry.applyCell(10, 0, 0, 0);
                    setClipArea(graphics, 0, 0, GRID_COLUMNS, GRID_ROWS);
                    SoundRegistry.applyCell(10, 3, 0, 0);
                }
                return;
            }
            spinForce &= ~2;
        }
        if ((layer == 71 || layer == 35 || layer == 43) && keysDown[40]) {
            graphics.setColor(-5846529);
            fillRectangle(graphics, 0, GRID_ROWS - 18, GRID_COLUMNS, 18);
            SoundRegistry.applyCell(4, 2, 0, 0);
            SoundRegistry.applyCell(4, 8, 0, 0);
            SoundRegistry.applyCell(4, 9, 0, 0);
            SoundRegistry.applyCell(4, 10, 0, 0);
        }
        // applyCell may narrow the clip, so the clip is saved here and restored at the end only if
        // some call reported a change.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        boolean clipChanged = false;
        for (int i = 0; i < animFrames[layer].length; i++) {
            // Per-item visibility: layer 59 under flag 39 keeps items 18, 19 and 30. Layer 4 hides
            // items 2, 8 and 9 under flags 40 to 45 and shows the rest only in certain layout,
            // shake or mode states. Layer 3 under flag 47 keeps a fixed set of items unless
            // paused2 is set.
            if ((inCutscene || !keysDown[39] || layer != 59 || i == 18 || i == 30 || i == 19)
                    && (!keysDown[42] && !keysDown[44] && !keysDown[41]
                    && !keysDown[45] && !keysDown[40] || layer != 4 || i != 2 && i != 8 && i != 9)
                    && (musicLoop || layer != 4 || ammoIndex != 0 && (ammoIndex == 0 || !hudVisible)
                    || !keysDown[47] && cursorY != 2)
                    && (layer != 3 || !keysDown[47] || i == 5 || i == 6 || i == 9 || i == 10 || i == 11
                    || i == 12 || musicPlaying)) {
                // In sub-stages 4, 5, 8 and 9 only items 0 and 1 are drawn.
                if ((eatenGems == 5 || eatenGems == 4 || eatenGems == 8 || eatenGems == 9) && i > 1) {
                    break;
                }
                // Draw-once items are skipped after their first draw until the 0x80 bit is cleared
                // elsewhere.
                if ((animLengths[layer][i] & 0x40) != 0) {
                    // draw-once items are marked as drawn
                    if ((animLengths[layer][i] & 0x80) == 0) {
                        clipChanged |= SoundRegistry.applyCell(layer, i, offsetX, offsetY);
                        animLengths[layer][i] |= 0x80;
                    }
                } else {
                    clipChanged |= SoundRegistry.applyCell(layer, i, offsetX, offsetY);
                }
            }
        }
        // These clears are what make the top and bottom bars in drawHud2 last a single frame.
        if (musicLoop && layer == 4) {
            musicLoop = false;
        }
        if (musicPlaying && layer == 3) {
            musicPlaying = false;
        }
        if (clipChanged) {
            setClipArea(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * The text id is stored through SoundRegistry first and then read back from column 11 to fill
     * the label cache, so the two calls must stay in this order.
     */
    static void setItemLabel(int layer, int item, int textId) {
        SoundRegistry.setCellValue(layer, item, 11, textId);
        textTable[layer][item] = getString(animFrames[layer][item][11]);
    }

    /**
     * Picks the frame to copy. The override bit (4) wins and uses column 12 unless it is -1, in
     * which case it uses column 6. Otherwise the alt bit (1) uses column 8, and with neither bit
     * column 6 is used. A missing sprite copies nothing.
     */
    static void copyItemFrame(int[] pixels, int layer, int item, int x, int y) {
        boolean useAltFrame = (animLengths[layer][item] & 1) != 0;
        boolean useOverrideFrame = (animLengths[layer][item] & 4) != 0;
        short[] entry = animFrames[layer][item];
        short spriteIndex = entry[5];
        EffectPool sprite = sprites[spriteIndex];
        if (sprite == null) {
            return;
        }
        sprite.copyFrame(pixels, useOverrideFrame ? entry[12] != -1 ? (int) entry[12] : (int) entry[6]
                : useAltFrame ? (int) entry[8] : (int) entry[6], x, y);
    }

    static void drawItem(int layer, int item, int x, int y) {
        drawItemOn(graphics, layer, item, x, y);
    }

    /**
     * A positive column 8 is applied as a temporary palette and restored after the draw. The dim
     * and tint effects open in the order 9 then 12 and close in reverse. The tint level is set
     * after beginEffect so that its value stands.
     */
    static void drawItemOn(Graphics target, int layer, int item, int x, int y) {
        short[] entry = animFrames[layer][item];
        boolean dimmed = (animLengths[layer][item] & 8) != 0;
        boolean tinted = (animLengths[layer][item] & 0x10) != 0;
        short spriteIndex = entry[5];
        short frame = entry[6];
        short transform = entry[7];
        EffectPool sprite = sprites[spriteIndex];
        if (sprite == null) {
            return;
        }
        int savedPalette = 0;
        if (entry[8] > 0) {
            savedPalette = sprite.getPalette();
            sprite.setPalette(entry[8]);
        }
        if (dimmed) {
            setFlag(9);
        }
        if (tinted) {
            setFlag(12);
            shadeTable[12][1] = 64;
        }
        // A negative transform draws plainly. Otherwise the 0x400 and 0x200 marker bits are masked
        // off so that only real transform bits reach the sprite.
        if (transform < 0) {
            sprite.drawFrame(target, frame, entry[2] + x, entry[3] + y, 0, 0, 0);
        } else {
            sprite.drawAnimFrame(target, transform & ~0x600, frame, entry[2] + x, entry[3] + y, 0);
        }
        if (tinted) {
            clearFlag(12);
        }
        if (dimmed) {
            clearFlag(9);
        }
        if (entry[8] > 0) {
            sprite.setPalette(savedPalette);
        }
    }

/*
 * Draws and updates a stage screen whose state lives entirely in static fields. Tile drawing reads
 * a short record per tile from mapData and flag bits from tileFlags to pick sprite, frame, palette
 * and label, and restores any palette or shading flag it changes. Stage logic walks the LevelData
 * tree from the root to stages (type 3), through each stage's first child, to groups (type 4) and
 * then entries (types 5, 6, 7, 11), where values[1] == 1 marks an entry active. setupLevelObjects
 * stores an actor index in each active type-5 entry's values[2], and updateTimers, findTargetSlot
 * and drawing later use that index into actors. Screen positions are world positions minus
 * bonusCount horizontally and bonusTimer vertically.
 */

    /**
     * Chooses the palette from td[9] when bit 1 is set and from td[7] otherwise, with the clone
     * bit overriding it to td[13]. The frame is td[12] for clones (td[6] when td[12] is -1),
     * otherwise td[8] with bit 1 and td[6] without. Example: flags 5 (bits 1 and 4) give palette
     * td[13] and frame td[12], or td[6] if td[12] is -1.
     */
    static void drawTile(Graphics g, int layer, int tileIndex, int originX, int originY) {
        short[] td = animFrames[layer][tileIndex];
        int iconVisible = (animLengths[layer][tileIndex] & 1) != 0 ? 1 : 0;
        int iconToggle = (animLengths[layer][tileIndex] & 32) != 0 ? 1 : 0;
        int isCloned = (animLengths[layer][tileIndex] & 4) != 0 ? 1 : 0;
        int skipMesh = (animLengths[layer][tileIndex] & 8) != 0 ? 1 : 0;
        int hasOverlay = (animLengths[layer][tileIndex] & 16) != 0 ? 1 : 0;
        short vSprite = td[5];
        short vAnim = 0;
        vAnim = (iconVisible != 0) ? td[9] : td[7];
        if (isCloned != 0) vAnim = td[13];
        short frame = 0;
        frame = (isCloned != 0) ? ((td[12] != -1) ? td[12] : td[6]) : (iconVisible != 0) ? td[8] : td[6];
        EffectPool spr = sprites[vSprite];
        // Returning here, before any flag or palette is touched, leaves nothing to undo.
        if (spr == null) return;
        int savedAnim = 0;
        // Only a positive palette replaces the sprite's own; 0 keeps whatever palette it has, and
        // the old value is kept so it can be put back after the draw.
        if (vAnim > 0) {
            savedAnim = spr.getPalette();
            spr.setPalette(vAnim);
        }
        // The shading flags are set before the base frame and label are drawn so both are
        // affected, and they are cleared further down in reverse order.
        if (skipMesh != 0) {
            setFlag(9);
        }
        if (hasOverlay != 0) {
            setFlag(12);
            // Set each time an overlay tile is drawn; clearing flag 12 later does not reset this
            // value.
            shadeTable[12][1] = 64;
        }

        spr.drawFrame(g,frame,td[2]+originX,td[3]+originY,0,0, 0);
        if (vAnim > 0) {
            spr.setPalette(savedAnim);
        }
        // The secondary sprite td[18], when it is loaded, is drawn either when td[25] is 0, or
        // when td[25] is 1, bit 1 is set and there is no overlay frame (td[26] < 0).
        if (td[18] >= 0 && sprites[td[18]] != null && (td[25] == 0 ||
            td[25] == 1 && iconVisible != 0 && td[26] < 0)) {
            // The secondary sprite's palette follows the same bit-1 choice as the base tile,
            // td[21] versus td[20], and its frame is offset by td[22], td[23].
            short oldFrame = (iconVisible != 0) ? td[21] : td[20];
            EffectPool sp2 = sprites[td[18]];
            savedAnim = sp2.getPalette();
            sp2.setPalette(oldFrame);
            sp2.drawFrame(g,td[19],td[2]+originX+td[22],td[3]+originY+td[23],0,0,0);
            sp2.setPalette(savedAnim);
        }
        // The overlay frame td[26] is drawn over the base frame only while bit 1 is set, with
        // palette td[27] when that is positive.
        if (td[26] >= 0 && iconVisible != 0) {
            short altOver = td[27];
            if (altOver > 0) {
                savedAnim = spr.getPalette();
                spr.setPalette(altOver);
            }
            spr.drawFrame(g,td[26],td[2]+originX,td[3]+originY,0,0,0);
            if (altOver > 0) {
                spr.setPalette(savedAnim);
            }
        }
        if (textTable[layer][tileIndex] != null) {
            pageFooter = textTable[layer][tileIndex];
            // A label type of 2 switches activeFont to baseFont with palette 0; activeFont is
            // static, so later labels keep using it until something reassigns it.
            if (td[14] == 2) {
                menuFrame = menuCursor;
                menuFrame.setPalette(0);
            }
            short fontAnim = td[17];
            int fontAnimSaved = 0;
            if (fontAnim > 0) {
                fontAnimSaved = menuFrame.getPalette();
                menuFrame.setPalette(fontAnim);
            }
            if (td[24] == 1) {
                short[] w = menuFrame.wrapText(pageFooter,128,false);
                menuFrame.drawWrappedText(g,pageFooter,w,td[2]+originX+td[15],td[3]+originY+td[16],0,-1,3,-1,false);
            } else
                menuFrame.drawText(g,pageFooter,td[2]+originX+td[15],td[3]+originY+td[16],3);
            if (fontAnim > 0) menuFrame.setPalette(fontAnimSaved);
        }
        if (hasOverlay != 0) {
            clearFlag(12);
        }
        if (skipMesh != 0) clearFlag(9);
        if (iconToggle != 0) {
            Image im = null;
            int h = im.getHeight();
        }
    }

    /**
     * Packs the low bytes of td[7] (alpha), td[8], td[9] and td[10] into an ARGB value. Example:
     * alpha 128 with red 255 gives 0x80FF0000 and goes through the cached-colour fill. Alpha 255
     * fills with a plain colour, and alpha 0 draws nothing.
     */
    static void drawColorTile(Graphics g, int layer, int tileIdx, int originX, int originY) {
        short[] d0 = animFrames[layer][tileIdx];
        int x = d0[2] + originX;
        int y = d0[3] + originY;
        short w = d0[5];
        short h = d0[6];
        int rb = d0[8] & 255;
        int gb = d0[9] & 255;
        int bb = d0[10] & 255;
        int alphaVal = d0[7] & 255;
        int sc = (alphaVal << 24) | (rb << 16) | (gb << 8) | bb;
        if (alphaVal == 255) {
            g.setColor(sc);
            fillRectangle(g, x, y, w, h);
        } else if (alphaVal > 0) {
            selectCacheColor(sc);
            drawCachedFill(g, x, y, w, h);
        }
    }

    static void drawLabel(String lbl, int layer, int tileIdx) {
        // Same as drawLabelAt with no extra offset.
        drawLabelAt(lbl,layer,tileIdx,0,0);
    }

    /**
     * Draws on the shared static graphics, so graphics must already be set. A null label draws
     * nothing, and the tile's record supplies position, box size (td[5], td[6]) and the three
     * further values passed on.
     */
    static void drawLabelAt(String lbl, int layer, int tileIdx, int ox, int oy) {
        Graphics g = graphics;
        int labelOx = ox;
        int labelOy = oy;
        int labelLayer = layer;
        int labelTileIdx = tileIdx;
        String labelText = lbl;
        Graphics labelGraphics = g;
        if (labelText == null) {
            return;
        }
        short[] labelTd = animFrames[labelLayer][labelTileIdx];
        SoundRegistry.drawAlignedText(labelGraphics, labelText, labelTd[2] + labelOx, labelTd[3] + labelOy,
                labelTd[5], labelTd[6], labelTd[10], labelTd[9], labelTd[12]);
    }

    // Fills clipBox with the part of a bar that matches the current value between min and max.
    static void computeDrawRect(int layer, int tileIdx) {
        // td[14] is the minimum, td[15] the maximum and td[16] the current value. ratio is the
        // filled fraction in 256ths: min 0, max 200, value 50 gives (50 << 8) / 200 = 64, a
        // quarter.
        short[] td = animFrames[layer][tileIdx];
        short vMx = td[15];
        short vMn = td[14];
        short vVl = td[16];
        // A positive td[17] anchors the filled part at the right or bottom edge instead of the
        // left or top.
        int vDr = td[17] > 0 ? 1 : 0;
        int ratio = ((vVl - vMn) << 8) / (vMx - vMn);
        // td[10] picks the axis: 0 scales width td[8], 1 scales height td[9], and any other value
        // leaves clipBox as it was.
        switch (td[10]) {
            case 0: {
                int w = roundShift(ratio * td[8]);
                if (vDr != 0) {
                    // Right-anchored example: x 10, width 80, filled width 20 gives clipBox[0] =
                    // 10 + 80 - 20 = 70.
                    hudAnims[0] = td[2] + td[8] - w;
                    hudAnims[1] = td[3];
                    hudAnims[2] = w;
                    hudAnims[3] = td[9];
                } else {
                    hudAnims[0] = td[2];
                    hudAnims[1] = td[3];
                    hudAnims[2] = w;
                    hudAnims[3] = td[9];
                }
                break;
            }
            case 1: {
                int h = roundShift(ratio * td[9]);
                if (vDr != 0) {
                    hudAnims[0] = td[2];
                    hudAnims[1] = td[3] + td[9] - h;
                    hudAnims[2] = td[8];
                    hudAnims[3] = h;
                } else {
                    hudAnims[0] = td[2];
                    hudAnims[1] = td[3];
                    hudAnims[2] = td[8];
                    hudAnims[3] = h;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * recordCount must be below the arrays' length when this is called; each call appends one
     * record across all four arrays.
     */
    static void addRecord(int type, int dataA, int dataB, int dataC) {
        enemyFrames[bossTimer] = type;
        enemySpawnTable[bossTimer] = dataA;
        actorFrames[bossTimer] = dataB;
        costTable[bossTimer] = dataC;
        bossTimer++;
    }

    static void showMessage(String text) {
        SoundRegistry.showMessage(text, true);
    }

    /**
     * Slot 0 yields null with no other effect. Otherwise the slot's data is copied into
     * regionTable[slot] and then into the new entity's params, with copy exceptions discarded.
     */
    static Actor loadMapLayer(int slot, int region, boolean keepProgress) {
        if (slot == 0) return null;
        int[] mapData = SoundRegistry.getItemExtras(slot);
        try {arrayCopy(mapData, 0, hitMasks[slot], 0, hitMasks[slot].length);} catch (Exception e) {}

        Actor ps = Actor.spawnActor(region, slot);
        // Level assets are reloaded only when keepProgress is false; enterLevel passes true.
        if (!keepProgress) {
            PetRegistry.loadItemSprite(slot);
        }
        try {arrayCopy(hitMasks[slot], 0, ps.props, 0, hitMasks[slot].length);} catch (Exception e) {}
        return ps;
    }

    public static void clearMapLayers() {
        for (int i = 0; i < enemyList.length; i++)
            enemyList[i] = null;
    }

    /**
     * Saves the current centre, drag mode and camera Y into the anchor fields before switching. A
     * levelId of 1 also saves bonusCount and places the camera target 15 pixels lower (139 instead
     * of 124).
     */
    public static void enterLevel(int slot, int levelId) {
        if (levelId == 1) {
            cutsceneStep = cameraOffsetX;
        }
        cutsceneTimer = cursorPosX;
        dialogStep = cursorPosY;
        dragActive = inPlaceMode;
        partySize = seasonTimer;
        // Groups 0 and 1 are released before groups 2 to 4 are loaded, and finishGroups comes
        // last, before the entity is created.
        Actor.enableSlot(0);
        Actor.enableSlot(1);
        Actor.disableSlot(2);
        Actor.disableSlot(3);
        Actor.disableSlot(4);
        finishGroups();
        // slot must be non-zero here, since a null result would fail on initialize().
        currentNpc = loadMapLayer(slot, 3, true);
        currentNpc.reset();
        if (levelId != 1) {
            currentNpc.setPosition(CELL_WIDTH, 124);
        } else {
            currentNpc.setPosition(CELL_WIDTH, 139);
        }
        currentNpc.flags |= 512;
        currentNpc.props[41] = -1;
        // The animation comes from entry 10 of the first child of the current stage and sub-stage
        // node.
        TreeNode node = PetRegistry.findChildNode(levelGems, eatenGems, 0).children[0];
        currentNpc.setAlert(node.values[10]);
        resultDelay = 0;
    }

    static TreeNode getNode(int stageIdx, int eventIdx) {
        return PetRegistry.findChildNode(stageIdx, eventIdx, 0).children[0];
    }

    /**
     * Acts only on type-3 stages: it paints an 18-pixel strip at the bottom of the screen, blocks
     * input and aims cameraTargetY 64 pixels before the stage's X, e.g. stage X 200 gives 136.
     */
    static void highlightItem(int x) {
        if (PetRegistry.getRootNode().children[x].type == 3) {
            graphics.setColor(0xFBD99F);
            fillRectangle(graphics, 0, GRID_ROWS - 18, GRID_COLUMNS, 18);
            int targetScroll = PetRegistry.getRowY(x);
            seasonFlag = true;
            seasonTimer = (targetScroll - 64);
        }
    }

    /**
     * Uses the same 64-pixel lead as highlightItem but scrolls through SceneController, passing
     * bonusTimer for the vertical position.
     */
    static void showItemInfo(int x) {
        if (PetRegistry.getRootNode().children[x].type == 3) {
            int targetScroll = PetRegistry.getRowY(x);
            Screens.setViewportOffset(targetScroll - 64,cameraOffsetY);
        }
    }

    /**
     * Returns null when the stage is inactive (values[1] == 0) or stageIdx exceeds its group
     * count. Otherwise it fills result, or a new two-element array when result is null, with the
     * position of the given kind.
     */
    static int[] findLocation(int stageId, int stageIdx, int which, int[] result) {
        TreeNode node = PetRegistry.getRootNode();
        TreeNode node2 = node.children[stageId];
        if (result == null) result = new int[2];
        if (node2.values[1] == 0) return null;
        if (node2.children[0].childCount < stageIdx) return null;
        getItemPosition(stageId, stageIdx, result, which);
        return result;
    }

    /**
     * Searches every active stage for active type-5 entries with item id values[8] equal to itemId
     * whose actor has props[43] < 1. The result holds stage, group and the entry's values[1], or
     * stays {-1, -1, -1} when nothing matches.
     */
    static int[] findTargetSlot(int itemId) {
        TreeNode node1 = PetRegistry.getRootNode();

        int pos0;
        int pos1;
        // set initial value to -1
        int[] result = {-1, -1, -1};

        for (pos0 = 0; pos0 < node1.childCount; pos0++) {
            if (node1.children[pos0].values[1] == 1) {
                TreeNode node2 = node1.children[pos0].children[0];

                for (pos1 = 0; pos1 < node2.childCount; pos1++) {
                    TreeNode node3 = node2.children[pos1];
                    int pos2;

                    for (pos2 = 0; pos2 < node3.childCount; pos2++) {
                        // A plain match is recorded but the scan goes on, so without a better
                        // match the last one in scan order is returned.
                        if (node3.children[pos2].type == 5 && node3.children[pos2].values[1] == 1
                                && node3.children[pos2].children[0].values[8] == itemId
                                && enemyList[node3.children[pos2].children[0].values[2]].props[43] < 1) {
                            result[0] = pos0;
                            result[1] = pos1;
                            result[2] = node3.children[pos2].children[0].values[1];
                        }

                        // A match whose countdown values[4] has run out wins at once and ends the
                        // search.
                        if (node3.children[pos2].type == 5 && node3.children[pos2].values[1] == 1
                                && node3.children[pos2].children[0].values[4] <= 0
                                && node3.children[pos2].children[0].values[8] == itemId
                                && enemyList[node3.children[pos2].children[0].values[2]].props[43] < 1) {
                            result[0] = pos0;
                            result[1] = pos1;
                            result[2] = node3.children[pos2].children[0].values[1];
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    private static void updateTimers() {
        TreeNode node = PetRegistry.getRootNode();

        // The root's values[75] counts down by frameDelta and stops once it is no longer positive.
        if (node.values[75] > 0) {
            node.values[75] -= frameCount;
        }

        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i].type == 3 && node.children[i].values[1] == 1) {
                TreeNode node2 = node.children[i].children[0];

                for (int j = 0; j < node2.childCount; j++) {
                    if (node2.children[j].type == 4) {
                        TreeNode node3 = node2.children[j];
                        int k;

                        for (k = 0; k < node3.childCount; k++) {
                            if (node3.children[k].type == 5 && node3.children[k].values[1] == 1) {
                                TreeNode node4 = node3.children[k].children[0];

                                // values[4] is a countdown; activateSlot fires only on the frame
                                // it reaches 0 or below, and only if the actor has no current
                                // animation then. After that only the else branch runs for this
                                // entry.
                                if (node4.values[4] > 0) {
                                    node4.values[4] = node4.values[4] - frameCount;

                                    if (node4.values[4] <= 0) {
                                        if (enemyList[node4.values[2]].headPart == null) {
                                            Screens.updatePetSprites(i, j);
                                        }
                                    }
                                } else {
                                    // After the countdown, values[5] counts up by frameDelta while
                                    // the actor's props[43] is 0, until it passes
                                    // limitTable[33][0]. Example: limit 100, values[5] 95,
                                    // frameDelta 10 gives 105, which sets props[41] to 1 and
                                    // stops further counting.
                                    if (!(node4.values[5] > viewBounds[33][0])
                                            && enemyList[node4.values[2]].props[43] == 0) {
                                        node4.values[5] = node4.values[5] + frameCount;

                                        if (node4.values[5] > viewBounds[33][0]) {
                                            enemyList[node4.values[2]].props[41] = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the actors and items of one stage, or of all stages.
     * @param id - If >=0, set up only that stage; if negative, set up all.
     * @return The index after the last stage processed
     */
    private static int setupLevelObjects(int id) {
        TreeNode node = PetRegistry.getRootNode();
        TreeNode node4, node3, node2;
        int[] loc;

        int i;
        int j, k;
        int stageSize = node.childCount;

        // A non-negative id narrows the loop to that single stage; a negative id starts at 0 and
        // covers every stage.
        if (id >= 0) {
            if (stageSize < id) {
                return 0;
            }

            stageSize = id + 1;
        } else {
            id = 0;
        }

        for (i = id; i < stageSize; i++) {
            if (node.children[i].type == 3 && node.children[i].values[1] == 1) {
                node2 = node.children[i].children[0];

                for (j = 0; j < node2.childCount; j++) {
                    if (node2.children[j].type == 4) {
                        node3 = node2.children[j];

                        for (k = 0; k < node3.childCount; k++) {
                            if (node3.children[k].type == 5 && node3.children[k].values[1] == 1) {
                                node4 = node3.children[k].children[0];
                                // The allocated actor index is kept in values[2], which every
                                // later lookup into actors depends on.
                                node4.values[2] = PetRegistry.allocateSlot(node4.values[1],0);
                                loc = findLocation(i, j, 0, null);
                                enemyList[node4.values[2]].posX = loc[0];
                                enemyList[node4.values[2]].posY = loc[1];
                                enemyList[node4.values[2]].setTarget(i, j);
                                enemyList[node4.values[2]].setAlert(node4.values[10]);

                                // An entry whose countdown has already run out is activated at
                                // once, as updateTimers would otherwise never do it.
                                if ((node4.values[4] <= 0) && (enemyList[node4.values[2]].headPart == null)) {
                                    Screens.updatePetSprites(i, j);
                                }

                                // Resets the post-countdown counter that updateTimers compares
                                // against limitTable[33][0].
                                node4.values[5] = 0;
                            }

                            if (node3.children[k].type == 11 && node3.children[k].values[1] == 1) {
                                node4 = node3.children[k].children[0];

                                // A value of 3 in entry 2 of a type-11 item is turned into 0
                                // before the item is placed, and the change is stored back in the
                                // tree.
                                if (node4.values[2] == 3) {
                                    node4.values[2] = 0;
                                }

                                Actor.spawnBullet(i, j, node4.values[1], node4.values[0], node4.values[2]);
                            }
                        }
                    }
                }
            }
        }

        return i;
    }

    /**
     * Counts actor slots that are occupied and whose position passes isInView.
     */
    public static int countReadyLayers() {
        int count = 0;
        for (int i = 0; i < enemyList.length; i++) {
            if (enemyList[i] != null && isInView(enemyList[i].posX, enemyList[i].posY)) {
                count++;
            }
        }
        return count;
    }

    // Draws the markers of the visible stages; with measureOnly set it only places their sprites.
    private static void drawLevelObjects(boolean measureOnly) {
        TreeNode objects = PetRegistry.getRootNode();

        for (int i = 0; i < objects.childCount; i++) {
            TreeNode stage;
            TreeNode currStage;

            // Only the first child of a stage holds its groups; a stage without children is
            // handled as an empty marker below.
            if (objects.children[i].childCount > 0) {
                currStage = objects.children[i].children[0];
            } else {
                // An empty stage gets an indicator, and drawing stops there.

                if (measureOnly) {
                    continue;
                }

                int screenDistence;

                // Cell 29 is made visible while an alert points at some other stage and hidden
                // otherwise.
                if (gemIndex >= 0 && gemIndex != i) {
                    SoundRegistry.setCellVisible(29,0,true);
                } else {
                    SoundRegistry.setCellVisible(29,0,false);
                }

                screenDistence = PetRegistry.getRowY(i) - cameraOffsetX;

                // Painted only outside game mode 2 and only when the stage's X, relative to the
                // scroll, lies within 0 to screenWidth - 1.
                if ((cursorY != 2) && (screenDistence >= 0) && (screenDistence < GRID_COLUMNS)) {
                    paintLayer(29, (PetRegistry.getRowY(i) - cameraOffsetX), (67 - cameraOffsetY) + 43);
                }

                // Returning here skips every stage after the first empty one in both drawing and
                // placing; in measure-only mode the empty stage is skipped and the loop goes on.
                return;
            }

            // With page mode 1 in game mode 2, only empty stages ever reach the code above.
            if ((projectileCount == 1) && (cursorY == 2)) {
                continue;
            }

            TreeNode stageIdNode = currStage;
            int targetSlot = i;
            int stageType = stageIdNode.values[1];

            // Row stageType of itemLayer gives the sprite index [1] and animation [2] for the
            // stage marker.
            int labelAnim = itemLayer[stageType][1];
            int iconAnim = itemLayer[stageType][2];

            // With no alert shown, the current stage and the page stage are drawn. Once an alert
            // is shown, only the current stage is drawn.
            if (i != levelGems && !levelSelectOpen && i != evolveType) {
                continue;
            }

            if (levelSelectOpen && i != levelGems) {
                continue;
            }

            if (sprites[labelAnim] == null) {
                continue;
            }

            if (measureOnly) {
                // The marker is placed at the stage's X and at Y 117, both offset by the header
                // values chunkHeader[0][6] and [7].
                AnimationCursor.drawPreview(sprites[labelAnim], iconAnim, (PetRegistry.getRowY(targetSlot) - scheduleTable[0][6]), 117 - scheduleTable[0][7]);
            }

            // Reset per stage so the alertPending check at the end only looks at labels of this
            // stage.
            creditsVisible = false;

            // drawMode chooses which entries are drawn: 0 and 1 draw barriers (type 7) and level
            // selects (type 6), and mode 0 adds cell 82 for inactive type-5 entries. Mode 2 labels
            // type-5 entries with cell 42, mode 3 labels barriers and selects with cell 72, and
            // modes 4 and 5 label active type-5 entries with cells 73 and 74.
            switch (frameSpeed) {
                case 0:
                    for (int pos1 = 0; pos1 < stageIdNode.childCount; pos1++) {
                        TreeNode stageObject = stageIdNode.children[pos1];

                        for (int pos2 = 0; pos2 < stageObject.childCount; pos2++) {
                            if ((stageObject.children[pos2].type == 7) && (stageObject.children[pos2].values[1] == 1)) {
                                TreeNode node3 = stageObject.children[pos2];

                                PetRegistry.drawSideSprite(targetSlot, pos1, node3.children[0], measureOnly);
                            } else if ((stageObject.children[pos2].type == 6) && (stageObject.children[pos2].values[1] == 1)) {
                                TreeNode node3 = stageObject.children[pos2];
                                PetRegistry.drawSprite(targetSlot, pos1, node3.children[0], measureOnly);
                            } else if ((stageObject.children[pos2].type == 5) && (stageObject.children[pos2].values[1] == 0)) {
                                int[] loc = findLocation(targetSlot, pos1, 0, null);

                                // Drawn only when the entry's X, relative to the scroll, falls on
                                // screen; measure-only passes skip the paint.
                                if ((loc[0] - cameraOffsetX >= 0) && (loc[0] - cameraOffsetX < GRID_COLUMNS)) {
                                    if (!measureOnly) {
                                        paintLayer(82, loc[0] - cameraOffsetX, loc[1] - cameraOffsetY);
                                    }
                                }
                            }

                        }
                    }

                    break;

                case 1:
                    for (int i2 = 0; i2 < stageIdNode.childCount; i2++) {
                        TreeNode node3 = stageIdNode.children[i2];

                        for (int j2 = 0; j2 < node3.childCount; j2++) {
                            TreeNode eventNode = node3.children[j2];

                            if ((eventNode.type == 7) && (eventNode.values[1] == 1)) {
                                TreeNode nodeItem =  eventNode;
                                PetRegistry.drawSideSprite(targetSlot, i2, nodeItem.children[0], measureOnly);
                            } else if ((eventNode.type == 6) && (eventNode.values[1] == 1)) {
                                TreeNode nodeStage =  eventNode;
                                PetRegistry.drawSprite(targetSlot, i2, nodeStage.children[0], measureOnly);
                            }
                        }
                    }

                    break;
                case 2:
                    achievementsUnlocked[0] = true;

                    for (int i2 = 0; i2 < stageIdNode.childCount; i2++) {
                        stage = stageIdNode.children[i2];

                        // The first group of each stage is left out unless ScreenController.isInBattle().
                        if (ScreenController.isInBattle() || i2 != 0) {
                            for (int j2 = 0; j2 < stage.childCount; j2++) {
                                int labelX;

                                if (!measureOnly && (stage.children[j2].type == 5)) {
                                    // Cell 42 is marked visible only while an alert is set and
                                    // points at a different stage or group from this one.
                                    if ((gemIndex >= 0) && (gemUpdateTimer >= 0)
                                            && ((gemIndex != i) || (gemUpdateTimer != i2))) {
                                        SoundRegistry.setCellVisible(42,0,true);
                                    } else {
                                        SoundRegistry.setCellVisible(42,0,false);
                                    }

                                    labelX = 0;

                                    // Entries with the flag set use other cells and sit 5 pixels lower.
                                    if (stage.children[j2].values[1] == 1) {
                                        labelX = 5;
                                        // Cell 42 is shared by all entries, so its values are
                                        // rewritten before every paint and the last write wins.
                                        SoundRegistry.setCellValue(42,0,6,150);
                                        SoundRegistry.setCellValue(42,0,8,151);
                                        SoundRegistry.setCellValue(42,0,7,6);
                                        SoundRegistry.setCellValue(42,0,9,7);
                                    } else {
                                        SoundRegistry.setCellValue(42,0,6,13);
                                        SoundRegistry.setCellValue(42,0,8,14);
                                        SoundRegistry.setCellValue(42,0,7,0);
                                        SoundRegistry.setCellValue(42,0,9,2);
                                    }

                                    int[] loc = findLocation(targetSlot, i2, 0, null);
                                    creditsVisible = true;

                                    // While an alert is pending, locations are still worked out
                                    // and labelShown is still set, but nothing is painted.
                                    if (!areaCleared) {
                                        paintLayer(42, (loc[0] - cameraOffsetX),
                                                (loc[1] - cameraOffsetY) + codeIndex + labelX);
                                    }
                                }
                            }
                        }
                    }

                    break;

                case 3:
                    for (int i2 = 0; i2 < stageIdNode.childCount; i2++) {
                        stage = stageIdNode.children[i2];

                        for (int j2 = 0; j2 < stage.childCount; j2++) {
                            // Groups whose own node is inactive are skipped, so only barriers and
                            // selects of active groups are drawn or labelled.
                            if (PetRegistry.findChildNode(targetSlot, i2, 0).values[1] != 1) {
                                continue;
                            }

                            if ((stage.children[j2].type == 7) && (stage.children[j2].values[1] == 1)) {
                                TreeNode nodeItem = stage.children[j2];
                                PetRegistry.drawSideSprite(targetSlot, i2, nodeItem.children[0], measureOnly);
                            } else if ((stage.children[j2].type == 6) && (stage.children[j2].values[1] == 1)) {
                                TreeNode nodeStage = stage.children[j2];
                                PetRegistry.drawSprite(targetSlot, i2, nodeStage.children[0], measureOnly);
                            }

                            if (!measureOnly
                                    && ((stage.children[j2].type == 7)
                                    || (stage.children[j2].type == 6))) {
                                int[] loc;

                                if (stage.children[j2].type == 7) {
                                    // Barriers use location kind 1 and level selects kind 2 for
                                    // the label position.
                                    loc = findLocation(targetSlot, i2, 1, null);
                                } else {
                                    loc = findLocation(targetSlot, i2, 2, null);
                                }

                                creditsVisible = true;

                                if (!areaCleared) {
                                    paintLayer(72, loc[0] - cameraOffsetX, (loc[1] - cameraOffsetY) + codeIndex);
                                }
                            }
                        }
                    }

                    break;
                case 4:
                    achievementsUnlocked[0] = true;

                    for (int ii = 0; ii < stageIdNode.childCount; ii++) {
                        stage = stageIdNode.children[ii];

                        for (int j = 0; j < stage.childCount; j++) {
                            if (!measureOnly
                                    && ((stage.children[j].type == 5)
                                    && (stage.children[j].values[1] == 1))) {
                                int[] loc = findLocation(targetSlot, ii, 0, null);
                                creditsVisible = true;

                                if (!areaCleared) {
                                    paintLayer(73, loc[0] - cameraOffsetX, (loc[1] - cameraOffsetY) + codeIndex);
                                }
                            }
                        }
                    }

                    break;
                case 5:
                    achievementsUnlocked[0] = true;

                    for (int j = 0; j < stageIdNode.childCount; j++) {
                        stage = stageIdNode.children[j];

                        for (int k = 0; k < stage.childCount; k++) {
                            if (!measureOnly
                                    && ((stage.children[k].type == 5)
                                    && (stage.children[k].values[1] == 1))) {
                                int[] loc = findLocation(targetSlot, j, 0, null);
                                creditsVisible = true;

                                if (!areaCleared) {
                                    paintLayer(74, loc[0] - cameraOffsetX, (loc[1] - cameraOffsetY) + codeIndex);
                                }
                            }
                        }
                    }

                    break;
                default:
                    break;
            }

            // Once a stage has had at least one label held back, the pending alert is cleared, so
            // stages drawn after it and later frames paint their labels again.
            if (areaCleared && creditsVisible) {
                areaCleared = false;
                creditsVisible = false;
            }

        }
    }

/*
 * The game's single canvas keeps its state in static fields: per-type level tables, item counts,
 * camera and cursor positions, shake state and cached sprite hit points. Its methods turn that
 * state into updates of numbered screen cells through SoundRegistry, pick cursor slots on the
 * current stage, and count or change collectibles through PetRegistry. The constructor must run
 * first: it stores the MIDlet and Display, builds the key-code tables, starts the clock and resets
 * state before SoundRegistry.initLevels receives the sprite array. Item hit points have to be
 * filled by loadItemPositions before getItemPosition reads them.
 */

	/**
	 * Checks one root child for an empty count and returns its index, or 0 when it is taken.
	 */
	static int findEmptySlot() {
		TreeNode root = PetRegistry.getRootNode();
		// Pages 0 and 1 both give start 0; page n above 1 gives n - 1, so page 3 checks child 2.
		int start = evolveType == 0 ? evolveType - 1 + 1 : evolveType - 1;
		// start is both the first and the last value, so the body runs exactly once.
		for (int i = start; i <= start; i++) {
			if (root.children[i].values[1] == 0) return i;
		}
		return 0;
	}

	/**
	 * Leaves the level menu in its starting state: both arrow cells off, and reduceMotion cleared
	 * so drawMenuButtons keeps them off.
	 */
	static void resetLevelState() {
		SoundRegistry.setCellEnabledOn(56, 20, false);
		SoundRegistry.setCellEnabledOn(56, 19, false);
		reduceMotion = false;
		SoundPlayer.refreshSound();
		playSound(3, false);
		ScreenController.resetLevel();
		// The animation flag is set and the transition flag cleared before menuStep restarts at 1.
		drawGameOver = true;
		titleDone = false;
		titleStep = 1;
	}

	/**
	 * Syncs screen 56 with menuSelection, expected in 0 to 11: cell 20 is off at the first entry,
	 * cell 19 at the last, and either comes back only while reduceMotion (side menu entry 6) is set.
	 */
	private static void drawMenuButtons() {
		if (dropState == 0) {
			SoundRegistry.setCellEnabledOn(56, 20, false);
		} else if (reduceMotion) {
			SoundRegistry.setCellEnabledOn(56, 20, true);
		}
		if (dropState == 11) {
			SoundRegistry.setCellEnabledOn(56, 19, false);
		} else if (reduceMotion) {
			SoundRegistry.setCellEnabledOn(56, 19, true);
		}
		// The flagged state of the selection picks value 70 or 62 for slot 6 of cell 4.
		if (PetRegistry.isFlagSet(dropState)) {
			SoundRegistry.setCellValue(56, 4, 6, 70);
		} else {
			SoundRegistry.setCellValue(56, 4, 6, 62);
		}
		// Selections 0 to 11 are written to slot 19 as the same number; any other value leaves the
		// slot unchanged.
		switch (dropState) {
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
		SoundRegistry.setCellText(56, 21, getString(461 + dropState));
		SoundRegistry.setCellText(56, 22, getString(473 + dropState));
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
		overlayMap[i][j]++;
		PetRegistry.revealTiles(i, j);
	}

	/**
	 * Spends one entry only when at least one is held; on false nothing is changed, including the
	 * action counters.
	 */
	static boolean tryUseItem(int idx, int type) {
		if (overlayMap[idx][type] >= 1) {
			actionCount++;
			PetRegistry.bumpCounterD();
			overlayMap[idx][type]--;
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
		switch (formState) {
		case 2:
		case 14:
			// The step sound plays only when the cursor is not already at the end it moves toward,
			// so a press at the edge is silent.
			if (formCount != formList.length - 1) {
				playSound(-1, false);
			}
			SoundRegistry.setCellSelected(78, formList[formCount], false);
			// The upper bound is cast to byte, so a path longer than 128 cells would give a
			// negative bound.
			formCount = PetRegistry.forwardResolve(formCount, 0, (byte) (formList.length - 1), true, false);
			SoundRegistry.setCellSelected(78, formList[formCount], true);
			break;
		case 1:
		case 8:
			if (formCount != 0) {
				playSound(-1, false);
			}
			SoundRegistry.setCellSelected(78, formList[formCount], false);
			formCount = PetRegistry.forwardResolve(formCount, 0, (byte) (formList.length - 1), false, false);
			SoundRegistry.setCellSelected(78, formList[formCount], true);
			break;
		case 18:
			// Key index 18, mapped from the -7 code, does not move the cursor; it sets animStep to
			// 4.
			goodSlices = 4;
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
			setClipArea(graphics, 0, GRID_ROWS - 18, GRID_COLUMNS, 18);
			SoundRegistry.setCellFlag(71, 17, true);
			SoundRegistry.applyCell(71, 17, 0, 0);
		} else {
			setClipArea(graphics, 0, animFrames[52][3][3] + 1, GRID_COLUMNS, 160);
			graphics.setColor(-5846529);
			fillRectangle(graphics, 0, GRID_ROWS - 18, GRID_COLUMNS, 18);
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
		if (confirmTimer > -1) {
			int pos[] = findLocation(levelGems, confirmTimer, 0, null);
			if (x >= pos[0] - 10 - 132 && x <= (pos[0] + 10) - 132 && y >= pos[1] - 10 && y <= (pos[1] + 10)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * First resets actors reached through type-5 nodes under layer to frame 0, starting an
	 * animation and showing them when blockedInput is set; after updateSprites, actors under root
	 * get the set spriteBase + params[1].
	 */
	public static void bindSpriteNodes(TreeNode root, TreeNode layer) {
		for (int i = 0; i < layer.childCount; i++) {
			TreeNode r2 = layer.children[i];
			for (int j = 0; j < r2.childCount; j++) {
				TreeNode r3;
				if (r2.children[j].type == 5 && (r3 = r2.children[j]).childCount > 0) {
					TreeNode r4 = r3.children[0];
					Actor obj = GameEngine.enemyList[r4.values[2]];
					if (seasonFlag) {
						AnimationCursor.start(0, obj.sprites[0], cameraOffsetX, -18, true);
						obj.setHidden(false);
					}
					obj.sprites[0].setStartFrame(0);
				}
			}
		}
		Screens.updateAllEntities();
		for (int i = 0; i < root.childCount; i++) {
			TreeNode r2 = root.children[i];
			for (int j = 0; j < r2.childCount; j++) {
				TreeNode r3;
				if (r2.children[j].type == 5 && (r3 = r2.children[j]).childCount > 0) {
					TreeNode r4 = r3.children[0];
					Actor obj;
					if ((obj = GameEngine.enemyList[r4.values[2]]).sprites[0].effect != sprites[enemyIndex
							+ obj.props[1]]) {
						obj.sprites[0].effect = sprites[enemyIndex + obj.props[1]];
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
				hintPage = direction;
				hintTimer = 70;
			} else {
				hintPage = direction;
				hintTimer = -70;
			}
			hintPulse = mode;
		} else {
			hintPage = 0;
			hintPulse = mode;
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
			
			SoundRegistry.setCellEnabledOn(59, 18, start);
			SoundRegistry.setCellEnabledOn(59, 28, start);
			break;
		case 1:
			SoundRegistry.setActive(59, 10, false);
			SoundRegistry.setActive(59, 9, false);
			SoundRegistry.setActive(59, 8, false);
			SoundRegistry.setActive(59, 11, false);
			SoundRegistry.setActive(59, 12, false);
			SoundRegistry.setActive(59, 22, false);
			
			SoundRegistry.setCellEnabledOn(59, 21, start);
			SoundRegistry.setCellEnabledOn(59, 29, start);
			break;
		case 2:
			SoundRegistry.setActive(59, 15, false);
			SoundRegistry.setActive(59, 14, false);
			SoundRegistry.setActive(59, 13, false);
			SoundRegistry.setActive(59, 16, false);
			SoundRegistry.setActive(59, 17, false);
			SoundRegistry.setActive(59, 25, false);
			
			SoundRegistry.setCellEnabledOn(59, 24, start);
			SoundRegistry.setCellEnabledOn(59, 30, start);
			break;
		}
	}

	/**
	 * Triggers cells 3 to 7 of screen 59, the row that setScreenMode mode 0 turns off.
	 */
	static void applyFirstRow(int state) {
		SoundRegistry.triggerCell(59, 3, state, 0);
		SoundRegistry.triggerCell(59, 4, state, 0);
		SoundRegistry.triggerCell(59, 5, state, 0);
		SoundRegistry.triggerCell(59, 6, state, 0);
		SoundRegistry.triggerCell(59, 7, state, 0);
	}

	/**
	 * Triggers cells 8 to 12, the row of mode 1.
	 */
	static void applySecondRow(int state) {
		SoundRegistry.triggerCell(59, 8, state, 0);
		SoundRegistry.triggerCell(59, 9, state, 0);
		SoundRegistry.triggerCell(59, 10, state, 0);
		SoundRegistry.triggerCell(59, 11, state, 0);
		SoundRegistry.triggerCell(59, 12, state, 0);
	}

	/**
	 * Triggers cells 13 to 17, the row of mode 2.
	 */
	static void applyThirdRow(int state) {
		SoundRegistry.triggerCell(59, 13, state, 0);
		SoundRegistry.triggerCell(59, 14, state, 0);
		SoundRegistry.triggerCell(59, 15, state, 0);
		SoundRegistry.triggerCell(59, 16, state, 0);
		SoundRegistry.triggerCell(59, 17, state, 0);
	}

	/**
	 * Returns the lowest entry of category i that is neither positive, filled nor maxed, also
	 * skipping final forms in category 1, or -1 when the row has none.
	 */
	public static int findUnusedIndex(int i) {
		int j = 0;
		do {
			if (j >= overlayMap[i].length) {
				return -1;
			}
			if (!PetRegistry.hasPositive(i, j) && !PetRegistry.isFilled(i, j) && !PetRegistry.isMaxed(i, j)) {
				if (i == 1) {
					if (!Screens.isSpecialItem(j)) {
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
			((MIDlet) GloftPSHF.app).platformRequest(storeName);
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
		fillRectangle(graphics, animFrames[i][j][2], animFrames[i][j][3] - 2, animFrames[i][j][5], animFrames[i][j][6] + m);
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
		int ai[] = sprites[i].points(j, null, 0, 0);
		for (int k = 0; k < ai.length; k += 2) {
			actorSchedules[id][k >> 1] = ai[k];
			routeTable[id][k >> 1] = ai[k + 1];
		}

		int bi[] = sprites[i].points(j, null, 0, 2);
		for (int i1 = 0; i1 < bi.length; i1 += 2) {
			actorSchedules[id][(i1 >> 1) + 4] = bi[i1];
			routeTable[id][(i1 >> 1) + 4] = bi[i1 + 1];
		}

		int ci[] = sprites[i].points(j, null, 0, 1);
		for (int k1 = 0; k1 < ci.length; k1 += 2) {
			actorSchedules[id][(k1 >> 1) + 8] = ci[k1];
			routeTable[id][(k1 >> 1) + 8] = ci[k1 + 1];
		}

		int di[] = sprites[i].points(j, null, 0, 3);
		for (int i2 = 0; i2 < di.length; i2 += 2) {
			actorSchedules[id][(i2 >> 1) + 12] = di[i2];
			routeTable[id][(i2 >> 1) + 12] = di[i2 + 1];
		}

		// Modes 4 to 6 fill two entries each, starting at 16, 18 and 20.
		int ei[] = sprites[i].points(j, null, 0, 4);
		for (int k2 = 0; k2 < ei.length; k2 += 2) {
			actorSchedules[id][(k2 >> 1) + 16] = ei[k2];
			routeTable[id][(k2 >> 1) + 16] = ei[k2 + 1];
		}

		int fi[] = sprites[i].points(j, null, 0, 5);
		for (int i3 = 0; i3 < fi.length; i3 += 2) {
			actorSchedules[id][(i3 >> 1) + 18] = fi[i3];
			routeTable[id][(i3 >> 1) + 18] = fi[i3 + 1];
		}

		int gi[] = sprites[i].points(j, null, 0, 6);
		for (int k3 = 0; k3 < gi.length; k3 += 2) {
			actorSchedules[id][(k3 >> 1) + 20] = gi[k3];
			routeTable[id][(k3 >> 1) + 20] = gi[k3 + 1];
		}

		// Every y value in the row, filled or not, is moved down 18.
		for (int l3 = 0; l3 < actorSchedules[id].length; l3++) {
			routeTable[id][l3] += 18;
		}

	}

	/**
	 * Reads one cached point into ai and adds the row offset to x and 117 to y.
	 */
	public static void getItemPosition(int i, int j, int ai[], int k) {
		switch (k) {
		case 0:
			ai[0] = actorSchedules[i][j];
			ai[1] = routeTable[i][j];
			break;
		// Mode 1 lives at +8 and mode 2 at +4, matching where loadItemPositions stored them.
		case 1:
			ai[0] = actorSchedules[i][j + 8];
			ai[1] = routeTable[i][j + 8];
			break;
		case 2:
			ai[0] = actorSchedules[i][j + 4];
			ai[1] = routeTable[i][j + 4];
			break;
		case 3:
			ai[0] = actorSchedules[i][j + 12];
			ai[1] = routeTable[i][j + 12];
			break;
		case 4:
			// For modes 4 to 6 only even j count, halved; mode 5 with j 2 reads entry 19.
			if (j % 2 == 0) {
				ai[0] = actorSchedules[i][(j >> 1) + 16];
				ai[1] = routeTable[i][(j >> 1) + 16];
			}
			break;
		case 5:
			if (j % 2 == 0) {
				ai[0] = actorSchedules[i][(j >> 1) + 18];
				ai[1] = routeTable[i][(j >> 1) + 18];
			}
			break;
		case 6:
			if (j % 2 == 0) {
				ai[0] = actorSchedules[i][(j >> 1) + 20];
				ai[1] = routeTable[i][(j >> 1) + 20];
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
		SoundRegistry.setCellEnabledOn(3, 9, true);
		inPlaceMode = false;
		switch (hurdleState) {
		case 0: {
			int[] pos = findLocation(levelGems, confirmTimer, 0, null);
			if (flag) {
				// With four slots the first free of 0 to 3 is used; otherwise only 0 and 1 are
				// tried, and when none is free the current cursorSlot and its position stay.
				if (PetRegistry.countChildren(levelGems) == 4) {
					if (!PetRegistry.isLocked(levelGems, 0)) {
						pos = findLocation(levelGems, 0, 0, null);
						confirmTimer = 0;
					} else if (!PetRegistry.isLocked(levelGems, 1)) {
						pos = findLocation(levelGems, 1, 0, null);
						confirmTimer = 1;
					} else if (!PetRegistry.isLocked(levelGems, 0)) {
						pos = findLocation(levelGems, 1, 0, null);
						confirmTimer = 0;
					} else if (!PetRegistry.isLocked(levelGems, 2)) {
						pos = findLocation(levelGems, 2, 0, null);
						confirmTimer = 2;
					} else if (!PetRegistry.isLocked(levelGems, 3)) {
						pos = findLocation(levelGems, 3, 0, null);
						confirmTimer = 3;
					}
				} else if (!PetRegistry.isLocked(levelGems, 0)) {
					pos = findLocation(levelGems, 0, 0, null);
					confirmTimer = 0;
				} else if (!PetRegistry.isLocked(levelGems, 1)) {
					pos = findLocation(levelGems, 1, 0, null);
					confirmTimer = 1;
				}
				cursorPosX = pos[0] - cameraOffsetX;
				cursorPosY = pos[1] - cameraOffsetY;
				break;
			}
			if (PetRegistry.countChildren(levelGems) == 4) {
				if (!PetRegistry.isLocked(levelGems, 0)) {
					pos = findLocation(levelGems, 0, 0, null);
					confirmTimer = 0;
				} else if (!PetRegistry.isLocked(levelGems, 1)) {
					pos = findLocation(levelGems, 1, 0, null);
					confirmTimer = 1;
				} else if (!PetRegistry.isLocked(levelGems, 2)) {
					pos = findLocation(levelGems, 2, 0, null);
					confirmTimer = 2;
				} else if (!PetRegistry.isLocked(levelGems, 3)) {
					pos = findLocation(levelGems, 3, 0, null);
					confirmTimer = 3;
				}
			} else if (!PetRegistry.isLocked(levelGems, 0)) {
				pos = findLocation(levelGems, 0, 0, null);
				confirmTimer = 0;
			} else if (!PetRegistry.isLocked(levelGems, 1)) {
				pos = findLocation(levelGems, 1, 0, null);
				confirmTimer = 1;
			}
			cursorPosX = pos[0] - cameraOffsetX;
			cursorPosY = pos[1] - cameraOffsetY;
			break;
		}
		case 1: {
			// Mode 1 always points at slot 1 and leaves cursorSlot as it was.
			int[] pos = findLocation(levelGems, 1, 0, null);
			cursorPosX = pos[0] - cameraOffsetX;
			cursorPosY = pos[1] - cameraOffsetY;
			break;
		}
		case 3:
			// Mode 3 tries slots 0 then 1; when both are taken the cursor does not move.
			if (!PetRegistry.isLocked(levelGems, 0)) {
				int[] pos = findLocation(levelGems, 0, 0, null);
				cursorPosX = pos[0] - cameraOffsetX;
				cursorPosY = pos[1] - cameraOffsetY;
				break;
			}
			if (!PetRegistry.isLocked(levelGems, 1)) {
				int[] pos = findLocation(levelGems, 1, 0, null);
				cursorPosX = pos[0] - cameraOffsetX;
				cursorPosY = pos[1] - cameraOffsetY;
			}
			break;
		}
		// The screen copy is taken before the 4-pixel shift, so cursorScreenX stays on the slot
		// itself.
		canvasW = cursorPosX;
		canvasH = cursorPosY;
		cursorPosX -= 4;
	}

	/**
	 * True when p is not among the path cells, and so always true for an empty path.
	 */
	private static boolean isUnlocked(int p) {
		for (int i = 0; i < formList.length; i++) {
			if (formList[i] == p) return false;
		}
		return true;
	}

	/**
	 * Both arguments are cast directly, so anything other than a MIDlet and a Display throws.
	 */
	public GameEngine(Object midlet, Object display) {
		super();
		redrawCount = -1;
		inPaint = true;
		GameEngine.midlet = (MIDlet) midlet;
		GameEngine.display = (Display) display;

		// The camera is set up before the key tables and entity buffers are created.
		enableFullScreen();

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
		startTime = System.currentTimeMillis();
		frameTime = startTime;

		frameTick = 0;
		ScreenController.initArrays();
		ScreenController.resetState();

		screenId = 0;
		nextScreenId = -1;
		previousScreenId = 1;
		gameStarted = false;
		isPaused = true;

		// loadStep goes back to 0 before the level tables are built from the current sprites
		// array.
		screenTimer = 0;
		SoundRegistry.initLevels(sprites);
	}

	/**
	 * Canvas calls this when the screen is hidden; the empty body means nothing is paused or saved
	 * then.
	 */
	public final void hideNotify() {
		
	}

/*
 * Implements a full-screen MIDP canvas that drives the game loop: run handles one tick, forces a
 * repaint, sleeps out the rest of the frame and requeues itself with Display.callSerially, while
 * paint does the per-frame work. Key events are mapped through binding tables into action bit
 * masks; paint snapshots these masks once per frame and uses them to step an on-screen cursor
 * inside the panel bounds. Also holds fixed-point math helpers with an 8-bit fraction,
 * table-driven trigonometry and spline points, and a reader for packed resource archives whose
 * offset header can spill entries into numbered part files. Nearly all state is static and shared;
 * a negative lastPressedKey ends the loop and destroys the MIDlet.
 */
/**
 * The same instance serves as the Canvas and as the Runnable handed to callSerially, so each loop
 * tick and its repaint run one after another rather than on a separate game thread.
 */

    /**
     * Called by the platform when the canvas becomes visible; it sets the HUD and redraw flags,
     * marks sound as needing a refresh and sets bit 0 of pendingFlags for other code to act on.
     */
    public final void showNotify() {
        hasKeyHint = true;
        jumpPressed = true;
        killActivated = false;
        killBlocked = true;
        nightMode = true;
        dashKeyDown = true;
        useKeyDown = true;
        killBlocked = true;
        killActivated = true;
        resumeGame();
        soundDirty = true;
        spinForce |= 1;
        animEnabled = true;
        musicEnabled = true;
    }

    /**
     * Starts the loop only when lastPressedKey is negative; resetting it to 0 is what lets run
     * keep requeueing itself. The random generator is created once and reseeded with the current
     * time on each restart.
     */
    protected final void initGame() {
        if (redrawCount >= 0) {
            return;
        }
        viewWidth = ScreenSize.width;
        viewHeight = ScreenSize.height;
        transitionPhase = 0;
        long currentTime = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentTime);
        } else {
            random.setSeed(currentTime);
        }
        redrawCount = 0;
        if (display != null) {
            display.callSerially(this);
        }
    }

    public final void sizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Switches the canvas to full-screen and makes it the current displayable if another one is
     * showing.
     */
    private void enableFullScreen() {
        GameEngine.this.setFullScreenMode(true);
        if (display != null && display.getCurrent() != GameEngine.this) {
            display.setCurrent(GameEngine.this);
        }
    }

    /**
     * Each call handles one tick and requeues itself through callSerially, so ticks never overlap.
     * Example: with frameDelay 33 and 20 ms spent since frameTime, it sleeps 13 ms; the sleep is
     * at least 1 ms.
     */
    public final void run() {
        try {
            inPaint = false;
            if (redrawCount >= 0) {
                if (!fullRedraw) {
                    GameEngine.this.repaint();
                    GameEngine.this.serviceRepaints();
                    long currentTime = System.currentTimeMillis();
                    // Clamping frameTime to the current time keeps the wait bounded if the clock
                    // moves backwards.
                    frameTime = Math.min(frameTime, currentTime);
                    long wait = Math.max(1L, fontHeight - (currentTime - frameTime));
                    Thread.sleep(wait);
                    frameTime = System.currentTimeMillis();
                } else {
                    frameTime = Math.min(frameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            // Any failure, such as an interrupted sleep, stops the loop and falls through to
            // shutdown.
            redrawCount = -1;
        }

        // Reached when lastPressedKey is negative or the tick failed; releases the frame buffers
        // and ends the MIDlet.
        streamBlocks = null;
        midlet.notifyDestroyed();
    }

    /**
     * inPaint lets one frame run for each run call: run clears it before each repaint, and a
     * further repaint before the next run call is skipped.
     */
    public final void paint(Graphics g) {
        if (!fullRedraw && !inPaint) {
            inPaint = true;
            // The masks are snapshotted and the edge masks cleared at once, so a press that
            // arrives during the frame is counted in the next frame rather than lost or counted
            // twice.
            pointerX = pointerStartY;
            pointerY = pointerStartX;
            pointerStartY = 0;
            pointerState = 0;
            if (queueHead > 0) {
                if (queueHead != Integer.MAX_VALUE) {
                    queueHead -= frameCount;
                }
                clearKeyState();
            }

            // Phases 1 and 2 from the previous frame advance first; then at most one pending
            // request sets a new phase, with start taking priority over pause and pause also
            // cancelling a pending resume.
            switch (transitionPhase) {
                case 1:
                    transitionPhase = 4;
                    break;
                case 2:
                    transitionPhase = 0;
                    break;
            }

            if (outroPending) {
                transitionPhase = 1;
                outroPending = false;
            } else if (introPending) {
                transitionPhase = 2;
                introPending = false;
                creditsPending = false;
            } else if (creditsPending) {
                transitionPhase = 3;
                creditsPending = false;
            }
            // Pointer movement since the previous frame, for dragDx and dragDy.
            dragStepX = touchX - touchFrameX;
            dragStepY = touchY - touchFrameY;
            touchFrameX = touchX;
            touchFrameY = touchY;

            // Example: if the previous paint was 5 s ago after a suspend, frameDelta becomes 1000;
            // if the clock moved backwards it becomes 0.
            lastFrameTime = System.currentTimeMillis();
            frameCount = (int)(lastFrameTime - startTime);
            if (frameCount < 0) {
                frameCount = 0;
            }

            if (frameCount > 1000) {
                frameCount = 1000;
            }

            startTime = lastFrameTime;
            lastKeyCode += frameCount;
            repeatKeyCode++;

            try {
                graphics = g;
                usingMusic = true;

                SoundRegistry.flushRedraw();

                // A state switch saves the current state in defaultIndex, makes difficulty the new
                // currentState and sets difficulty to -1, then forces the reinitialisation below.
                // Dispatch 3 runs first on the outgoing state.
                if (gameStarted) {
                    if (confirmReset) {
                        dispatchState(3);
                    }
                    gameStarted = false;
                    isPaused = true;
                    nextScreenId = screenId;
                    screenId = previousScreenId;
                    previousScreenId = -1;
                }

                // Reinitialisation resets loadStep and runs dispatch 0 on the new state.
                if (isPaused) {
                    isPaused = false;
                    screenTimer = 0;
                    if (hasSave) {
                        dispatchState(0);
                    }
                }

                // musicOn and musicOn2 start false, so dispatches 3 and 0 are skipped on a state
                // change during the very first frame and run on every later one.
                hasSave = true;
                confirmReset = true;

                // Dispatch 1 and then dispatch 2 run every frame in that order.
                dispatchState(1);
                dispatchState(2);

                // While idleFrames is positive, queued sounds wait and the counter drops by one
                // per frame.
                if (menuScroll <= 0) {
                    SoundPlayer.playQueued();
                } else {
                    menuScroll--;
                }

                // highest key newly pressed this frame, or -1
                int j;
                boolean pressedAny = false;

                // Scans from the highest action bit down, so if several keys are pressed in the
                // same frame the highest index wins; j ends at -1 when none is found.
                for (j = maxItems; --j >= 0;) {
                    if ((pointerX & 1 << j) != 0) {
                        pressedAny = true;
                        break;
                    }
                }

                if (pressedAny) {
                    formState = j;
                } else {
                    formState = -1;
                }

                formIndex = formState;

                int lastSym = formState;

                // Auto-repeat: once a direction key has been held more than 3 frames, the highest
                // held key repeats each frame, and moveStep grows by 1 per frame from 2 up to 16.
                // Holding no key, or only action 0, resets it. Actions 5, 11, 19, 18, 6, 16 and 17
                // block the repeat when newly pressed and restore the plain pressed key when held.
                if (puzzleNeedsRedraw) {
                    if (getHighestKeyHeld() != -1 && getHighestKeyHeld() != 0) {
                        if (poolCount <= 3) {
                            poolCount++;
                        }
                        if (!wasKeyPressed(5) && !wasKeyPressed(11) && !wasKeyPressed(19) && !wasKeyPressed(18) && !wasKeyPressed(6) && !wasKeyPressed(16) && !wasKeyPressed(17) && poolCount > 3) {
                            lastSym = getHighestKeyHeld();
                            enemyBorn++;
                            if (enemyBorn >= 16) {
                                enemyBorn = 16;
                            }
                        }
                        if (isKeyHeld2(5) || isKeyHeld2(11) || isKeyHeld2(19) || isKeyHeld2(18) || isKeyHeld2(6) || isKeyHeld2(16) || isKeyHeld2(17)) {
                            lastSym = formState;
                        }
                    } else {
                        poolCount = 0;
                        enemyBorn = 2;
                    }
                    // Directions 1/8 up, 2/14 down, 3/10 left and 4/12 right move the cursor by
                    // moveStep. If a perpendicular key is also held, the code is turned into
                    // diagonal code 7, 9, 13 or 15 for the second switch; example: up with left
                    // held becomes 7. cursorScreenX/Y keep the position from before the move.
                    if (!levelSelectOpen && cursorY != 2 && ScreenController.isInBattle()) {
                        switch (lastSym) {
                            case 1:
                            case 8:
                                if (!isKeyHeld2(10) && !isKeyHeld2(3)) {
                                    if (!isKeyHeld2(12) && !isKeyHeld2(4)) {
                                        // The top edge is y = 18 and the bottom edge is panelY -
                                        // 30; a step that would cross either edge is skipped
                                        // entirely.
                                        if (cursorPosY - enemyBorn >= 18) {
                                            canvasH = cursorPosY;
                                            cursorPosY -= enemyBorn;
                                        }
                                        break;
                                    } else {
                                        lastSym = 9;
                                        break;
                                    }
                                } else {
                                    lastSym = 7;
                                    break;
                                }

                            case 2:
                            case 14:
                                if (!isKeyHeld2(10) && !isKeyHeld2(3)) {
                                    if (!isKeyHeld2(12) && !isKeyHeld2(4)) {
                                        if (cursorPosY + enemyBorn <= viewHeight - 30) {
                                            canvasH = cursorPosY;
                                            cursorPosY += enemyBorn;
                                        }
                                        break;
                                    } else {
                                        lastSym = 15;
                                        break;
                                    }
                                } else {
                                    lastSym = 13;
                                    break;
                                }

                            case 3:
                            case 10:
                                if (!isKeyHeld2(8) && !isKeyHeld2(1)) {
                                    if (!isKeyHeld2(14) && !isKeyHeld2(2)) {
                                        if (cursorPosX - enemyBorn >= 0) {
                                            canvasW = cursorPosX;
                                            cursorPosX -= enemyBorn;
                                        }
                                        break;
                                    } else {
                                        lastSym = 13;
                                        break;
                                    }
                                } else {
                                    lastSym = 7;
                                    break;
                                }

                            case 4:
                            case 12:
                                if (!isKeyHeld2(8) && !isKeyHeld2(1)) {
                                    if (!isKeyHeld2(14) && !isKeyHeld2(2)) {
                                        // Near the right edge it creeps by 2 instead. Example:
                                        // panelX 128, centerX 120, moveStep 10 gives 130 > 128, so
                                        // it checks 122 <= 123 and moves to 122.
                                        if (cursorPosX + enemyBorn <= viewWidth) {
                                            canvasW = cursorPosX;
                                            cursorPosX += enemyBorn;
                                        } else if ((cursorPosX + 2) <= (viewWidth - 5)) {
                                            cursorPosX += 2;
                                        }
                                        break;
                                    } else {
                                        lastSym = 15;
                                        break;
                                    }
                                } else {
                                    lastSym = 9;
                                    break;
                                }
                        }

                        // Diagonal moves use tighter bounds than the straight ones, right edge
                        // panelX - 5 and bottom panelY - 48, and both axes must fit or neither
                        // moves.
                        switch (lastSym) {
                            case 9:
                                if (cursorPosY - enemyBorn >= 18 && cursorPosX + enemyBorn <= viewWidth - 5) {
                                    canvasW = cursorPosX;
                                    canvasH = cursorPosY;
                                    cursorPosX += enemyBorn;
                                    cursorPosY -= enemyBorn;
                                }
                                break;

                            case 7:
                                if (cursorPosY - enemyBorn >= 18 && cursorPosX - enemyBorn >= 0) {
                                    canvasW = cursorPosX;
                                    canvasH = cursorPosY;
                                    cursorPosX -= enemyBorn;
                                    cursorPosY -= enemyBorn;
                                }
                                break;

                            case 13:
                                if (cursorPosY + enemyBorn <= (viewHeight - 30 - 18) && cursorPosX - enemyBorn >= 0) {
                                    canvasW = cursorPosX;
                                    canvasH = cursorPosY;
                                    cursorPosX -= enemyBorn;
                                    cursorPosY += enemyBorn;
                                }
                                break;

                            case 15:
                                if (cursorPosY + enemyBorn <= (viewHeight - 30 - 18) && cursorPosX + enemyBorn <= viewWidth - 5) {
                                    canvasW = cursorPosX;
                                    canvasH = cursorPosY;
                                    cursorPosX += enemyBorn;
                                    cursorPosY += enemyBorn;
                                }
                                break;
                        }
                    }
                }   // end: if(centerLocked)
            } catch (Exception e) {
                // An exception during the frame makes the next run call shut the game down.
                redrawCount = -1;
            }

            if (Runtime.getRuntime().freeMemory() < 1000)
                System.gc();
        }
        // Cleared after every paint call, including calls skipped by the guard above.
        frameSkipped = false;
    }

    /**
     * Stores the URL and starts a KeepAliveTask thread; the request itself is made in
     * finishPlatformLaunch.
     */
    static final void launchUrl(String platformUrl) {
        loaded = true;
        GameEngine.pendingText = platformUrl;
        (new Thread(new KeepAliveTask())).start();
    }

    /**
     * The game always exits after this call, even when the platform request throws, because
     * lastPressedKey is set negative and the MIDlet is destroyed.
     */
    static final void finishPlatformLaunch() {
        loaded = false;
        if (pendingText != null) {
            try {
                midlet.platformRequest(pendingText);
            } catch (Exception e) {
            }
        }
        redrawCount = -1;
        midlet.notifyDestroyed();
    }

    protected final void keyPressed(int keyCode) {

        // A new key while another is still down produces a release for the old one first, so at
        // most one key code is tracked as down.
        if (noneValue != keyCode && noneValue != -9999) {
            keyReleased(noneValue);
        }
        noneValue = keyCode;
        // Keys with no binding map to action 0, so they all set bit 0.
        int i = getKeyBinding(keyCode);
        pointerStartY |= 1 << i;
        pointerStartX |= 1 << i;
    }

    protected final void keyReleased(int keyCode) {
        // Only the tracked key clears the sentinel; the released bit and the cleared held bit
        // apply to any key code.
        if (keyCode == noneValue) {
            noneValue = -9999;
        }
        int i = getKeyBinding(keyCode);

        pointerState |= 1 << i;
        pointerStartX &= ~(1 << i);
    }

    /**
     * Rebinds keyCode to action in cache, which must already exist; getKeyBinding tolerates a null
     * cache but this method does not.
     */
    public static void setKeyBinding(boolean isGameAction, int keyCode, int action) {

        Integer key = new Integer(keyCode);
        Hashtable map = imageCache;
        if ((Integer) map.get(key) != null) {
            map.remove(key);
        }
        map.put(key, new Integer(action));
    }

    /**
     * Returns action 0 when cache is null or neither table has the key; found values are cut to a
     * byte.
     */
    private static byte getKeyBinding(int keyCode) {

        Integer key = new Integer(keyCode);
        if (imageCache == null) {
            return 0;
        }
        Integer v = (Integer) imageCache.get(key);
        if (v != null) {
            return v.byteValue();
        }
        if ((v = (Integer) soundCache.get(key)) != null) {
            return v.byteValue();
        }
        return 0;
    }

    public static void clearKeyState() {
        pointerX = pointerY = pointerStartX = pointerStartY = pointerState = 0;
    }

    /**
     * Returns the highest held action index from keyCount-1 down, or -1 when nothing is held.
     */
    public static int getHighestKeyHeld() {
        int i = maxItems;
        do
            if (--i < 0)
                return -1;
        while ((pointerY & (1 << i)) == 0);
        return i;
    }

    public static boolean isKeyHeld2(int action) {
        if ((pointerY & (1 << action)) != 0) {
            return true;
        }
        return false;
    }

    private static boolean wasKeyPressed(int action) {
        if ((pointerX & (1 << action)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rounds an 8-bit fixed-point value to an integer, half up. Example: 384 (1.5) gives 512 >> 8
     * = 2, and -384 gives -256 >> 8 = -1.
     */
    static final int roundShift(int fixed) {
        return (fixed + 128) >> 8;
    }

    /**
     * For max > min, the result lies in [min, max). Example: min 3, max 7 and a draw of 10 give 3
     * + 10 % 4 = 5; equal bounds return min.
     */
    static int randomRange(int min, int max) {
        int range = max - min;
        if (range != 0) {
            int rand = random.nextInt();
            if ((rand >> 31) != 0) {
                rand = -rand;
            }
            min += rand % range;
        }
        return min;
    }

    /**
     * Sine is symmetric, so the sign is dropped; the angle is wrapped with the mask and folded
     * into an index between 0 and QUARTER_TURN, negating the table value in the middle branches.
     */
    static int sinLookup(int angle) {
        if (angle < 0) {
            angle = -angle;
        }

        int idx;
        if ((idx = angle & (zoneCount - 1)) <= QUARTER_TURN) {
            return levelAreas[idx];
        }
        if (idx < zoneTimer) {
            return -levelAreas[zoneTimer - idx];
        }
        if (idx <= activeCacheSlot) {
            return -levelAreas[idx - zoneTimer];
        }
        return levelAreas[zoneCount - idx];
    }

    /**
     * Returns sinLookup(QUARTER_TURN - angle) divided by sinLookup(angle), scaled by 256; a zero
     * denominator returns Integer.MAX_VALUE instead of dividing.
     */
    private static int tanRatio(int angle) {
        int sin = sinLookup(angle);
        if (sin == 0) {
            return Integer.MAX_VALUE;
        }
        return (sinLookup(QUARTER_TURN - angle) << 8) / sin;
    }

    /**
     * Binary search for the angle in [lo, hi] where val meets tanRatio, assuming the ratio rises
     * across the range; the last check returns hi when val has reached tanRatio(hi), otherwise lo.
     */
    private static int searchArcIndex(int lo, int hi, int val) {
        while (lo + 1 < hi) {
            int mid = (lo + hi) >> 1;
            if (val > tanRatio(mid)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (val >= tanRatio(hi)) ? hi : lo;
    }

    /**
     * arcTable is built once on first use; since steps equals ANGLE_STEPS, each entry i comes from
     * a search for the ratio value i. Lookups index it with the smaller component times
     * ANGLE_STEPS divided by the larger, which gives 0..ANGLE_STEPS, so x * ANGLE_STEPS and y *
     * ANGLE_STEPS must fit in an int.
     */
    static int atan2Angle(int y, int x) {
        if (slotCounts == null) {
            slotCounts = new int[ANGLE_STEPS + 1];
            for (int i = 0; i < ANGLE_STEPS + 1; i++) {
                int steps = ANGLE_STEPS;
                if (steps > 0) {
                    slotCounts[i] = i > 0 ? searchArcIndex(0, QUARTER_TURN, (i * ANGLE_STEPS) / steps)
                            : i == 0 ? 0 : searchArcIndex(activeCacheSlot, zoneCount, (i * ANGLE_STEPS) / steps);
                } else if (steps == 0) {
                    slotCounts[i] = i > 0 ? QUARTER_TURN : i == 0 ? 0 : activeCacheSlot;
                } else {
                    slotCounts[i] = i > 0 ? searchArcIndex(QUARTER_TURN, zoneTimer, (i * ANGLE_STEPS) / steps)
                            : i == 0 ? zoneTimer : searchArcIndex(zoneTimer, activeCacheSlot, (i * ANGLE_STEPS) / steps);
                }
            }
        }
        // On the y = 0 axis no table lookup is needed: x > 0 gives QUARTER_TURN, x = 0 gives 0,
        // and x < 0 gives the three-quarter turn.
        if (y == 0) {
            if (x > 0) return QUARTER_TURN;
            if (x == 0) return 0;
            return activeCacheSlot;
        }
        // The signs and the larger component pick the octant, and the table angle is added to or
        // subtracted from that octant's base turn. Example: x = y > 0 reads arcTable[ANGLE_STEPS].
        if (y > 0) {

            if (x >= 0) {
                if (y >= x) {
                    return slotCounts[(x * ANGLE_STEPS) / y];
                } else {
                    return QUARTER_TURN - slotCounts[(y * ANGLE_STEPS) / x];
                }
            } else {
                x = -x;
                if (y >= x) {
                    return zoneCount - slotCounts[(x * ANGLE_STEPS) / y];
                } else {
                    return activeCacheSlot + slotCounts[(y * ANGLE_STEPS) / x];
                }
            }
        }
        if (x >= 0) {
            if (-y >= x) {
                return zoneTimer - slotCounts[(x * ANGLE_STEPS) / -y];
            } else {
                return QUARTER_TURN + slotCounts[(-y * ANGLE_STEPS) / x];
            }
        } else {
            if (-x <= -y) {
                return zoneTimer + slotCounts[(x * ANGLE_STEPS) / y];
            } else {
                return activeCacheSlot - slotCounts[(y * ANGLE_STEPS) / x];
            }
        }
    }

    /**
     * Shifts x right by an even amount so that a table index below 256 remains, then scales the
     * entry by half that shift less 4. Example: x = 1 << 20 reads logShiftTable[64] << 3, and x <
     * 256 reads logShiftTable[x] >> 4. Negative x returns 0.
     */
    static int scaleLookup(int x) {
        if (x >= (1 << 16)) {
            if (x >= (1 << 24)) {
                if (x >= (1 << 28)) {
                    if (x >= (1 << 30)) {
                        return chunkSizes[x >> 24] << 8;
                    }
                    return chunkSizes[x >> 22] << 7;
                }
                if (x >= (1 << 26)) {
                    return chunkSizes[x >> 20] << 6;
                }
                return chunkSizes[x >> 18] << 5;
            }
            if (x >= (1 << 20)) {
                if (x >= (1 << 22)) {
                    return chunkSizes[x >> 16] << 4;
                }
                return chunkSizes[x >> 14] << 3;
            }
            if (x >= (1 << 18)) {
                return chunkSizes[x >> 12] << 2;
            }
            return chunkSizes[x >> 10] << 1;
        }
        if (x >= (1 << 8)) {
            if (x >= (1 << 12)) {
                if (x >= (1 << 14)) {
                    return chunkSizes[x >> 8];
                }
                return chunkSizes[x >> 6] >> 1;
            }
            if (x >= (1 << 10)) {
                return chunkSizes[x >> 4] >> 2;
            }
            return chunkSizes[x >> 2] >> 3;
        }
        if (x >= 0) {
            return chunkSizes[x] >> 4;
        }
        return 0;
    }

    /**
     * Returns true only when ax >= bx, ay >= by and both aw and ah are non-negative.
     */
    static final boolean rectOverlaps(int ax, int ay, int bx, int by, int aw, int ah) {
        if (ax < bx) {
            return false;
        }
        if (aw < 0) {
            return false;
        }
        if (ay < by) {
            return false;
        }
        if (ah < 0) {
            return false;
        }
        return true;
    }

    /**
     * Each array is left, top, right, bottom with inclusive edges, so boxes that only touch still
     * count as overlapping.
     */
    private static boolean boundsOverlap(int[] a, int[] b) {
        if (a[2] < b[0]) {
            return false;
        }
        if (a[0] > b[2]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        return true;
    }

    /**
     * Computes v0dup*w0 + 2*v0*w1 + v1*w2, then divides by 65536, which truncates toward zero.
     */
    private static final int weightedSum(int v0dup, int v0, int v1, int w1, int w0, int w2) {
        return (v0dup * w0 + (v0 << 1) * w1 + v1 * w2) / (1 << 16);
    }

    /**
     * Quadratic Bezier point at t out of ANGLE_STEPS: the weights u², 2ut and t² with u =
     * ANGLE_STEPS - t sum to ANGLE_STEPS squared, so the result is exact at t = 0 (x0) and t =
     * ANGLE_STEPS (x2) only when that square is 1 << 16.
     */
    static void setSplinePoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int t2 = t * t;
        int u = ANGLE_STEPS - t;
        int w1 = u;
        int w0 = u * u;
        int w2 = w1 * t;
        randomSeed = weightedSum(x0, x1, x2, w2, w0, t2);
        sampleCount = weightedSum(y0, y1, y2, w2, w0, t2);
    }

    /**
     * Multiplies two 8-bit fixed-point values through a long, rounding half up. Example: 384 (1.5)
     * times 512 (2.0) gives (196608 + 128) >> 8 = 768 (3.0).
     */
    static final int mulFixed(int a, int b) {
        return (int) (((long) a * (long) b + 128L) >> 8);
    }

    /**
     * Divides with one extra fraction bit, adds 1 and shifts it off, which rounds the 8-bit
     * fixed-point quotient. Example: 256 / 512 gives 131072 / 512 = 256, then 257 >> 1 = 128
     * (0.5). A zero b throws ArithmeticException.
     */
    static final int divFixed(int a, int b) {
        return (int) ((((long) a << 8 << 1) / (long) b + 1L)) >> 1;
    }

    /**
     * Reopens only when no stream is open or the name differs; resourceSource 1 selects class-path
     * loading in openStream.
     */
    private static void ensureResource(String name) {
        if (resourceStream != null && name != null && name.compareTo(resourceKey) == 0) {
            return;
        }
        dataOffset = 1;
        openResource(name, 0, null, 0);
    }

    /**
     * size is the part number. The same name and part reuses the open stream; the same name with
     * another part closes the stream but keeps the offset table; a different name forgets
     * everything. Any failure is swallowed and leaves the stream null.
     */
    private static InputStream openResource(String name, int size, byte decoded[], int len) {

        if (resourceStream != null) {
            if (name != null && name.compareTo(resourceKey) == 0) {
                if (dataPos == size) {
                    return resourceStream;
                }
                closeResource();
            } else {
                resetResource();
            }
        }
        if (resourceStream == null) {
            try {
                InputStream stream;
                // Part n > 0 is opened as name + "." + n, while resourceName keeps the base name
                // for later part lookups.
                if (size > 0) {
                    name = new StringBuffer().append(name).append(".").append(size).toString();
                }
                stream = openStream(name);
                dataPos = size;
                stream.markSupported();
                // Only part 0 carries the header: a 2-byte little-endian count, then one 4-byte
                // little-endian offset per entry. Example: bytes 03 00 mean 3 entries. Its
                // available() value is taken as the part size.
                if (size == 0) {
                    resourceKey = name;
                    dataLen = stream.available();
                    // header: 16-bit little-endian entry count, then 32-bit little-endian offsets
                    int entryCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                    stream.available();
                    textOffsets = new int[entryCount];
                    for (int i = 0; i < entryCount; i++) {
                        int offset = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8)
                                + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
                        textOffsets[i] = offset;
                    }
                    // The position is set to the first entry's offset, so the skip arithmetic in
                    // readEntryOffset treats offsets as counted from the start of part 0.
                    dataIndex = textOffsets[0];
                } else {
                    dataIndex = 0;
                }
                resourceStream = stream;
            } catch (Throwable throwable) {
            }
        }
        return resourceStream;
    }

    /**
     * Keeps resourceName and resourceOffsets so that switching parts can reuse the table; failures
     * while closing are ignored.
     */
    private static void closeResource() {
        try {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Throwable throwable) {
                }
                resourceStream = null;
                dataStream = null;
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    private static void resetResource() {
        closeResource();
        resourceKey = null;
        textOffsets = null;
    }

    /**
     * Positions the stream on entry idx, reads its first byte into lastByte and returns the number
     * of bytes left before the next entry. idx + 1 must be a valid index, so the last offset only
     * marks where the previous entry ends.
     */
    private static int readEntryOffset(int idx) {
        int offset = textOffsets[idx];
        int length = textOffsets[idx + 1] - offset - 1;
        int part = 0;
        try {
            // entries past the first file continue in numbered part files
            while (offset > dataLen) {
                offset -= dataLen;
                part++;
            }
            InputStream stream = openResource(resourceKey, part, null, 0);
            stream.available();
            // Streams only skip forward, so an offset behind the current position is reached by
            // reopening the part from its start.
            if (dataIndex > offset) {
                closeResource();
                stream = openResource(resourceKey, part, null, 0);
            }
            stream.skip(offset - dataIndex);
            // The byte read is taken as 0..255, and values of 127 or more are reduced by 127.
            if ((streamCursor = (byte) stream.read() & 0xff) >= 127) {
                streamCursor -= 127;
            }
            dataIndex = offset + 1;
        } catch (Throwable throwable) {
        }
        return length;
    }

    /**
     * Collects the entry's bytes, reading at most available() from each part and moving to the
     * next numbered part when one runs out. A failure returns whatever array was allocated,
     * possibly only partly filled.
     */
    private static byte[] readEntry(String name, int idx, boolean unused) {
        byte[] data = null;
        ensureResource(name);
        try {
            int remaining = readEntryOffset(idx);
            InputStream stream = resourceStream;
            int available = stream.available();
            int offset = 0;
            data = new byte[remaining];
            while (remaining > 0) {
                int read = readChunk(stream, data, offset, Math.min(remaining, available));
                offset += read;
                dataIndex += read;
                remaining -= read;
                if (remaining == 0 || read == -1) {
                    return data;
                }
                stream = openResource(name, dataPos + 1, null, 0);
                available = stream.available();
            }
        } catch (Throwable throwable) {
        }
        return data;
    }

    /**
     * Treats a read exception the same as end of stream by returning -1.
     */
    private static int readChunk(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            return stream.read(buffer, offset, length);
        } catch (Exception e) {
            return -1;
        }
    }

    static final void preloadResource(String name) {
        ensureResource(name);
    }

    /**
     * Source 1 loads through Class.getResourceAsStream on String's class, so names need a leading
     * "/" to resolve from the root of the JAR; other source values return null.
     */
    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (dataOffset == 3) {
            stream = new ByteArrayInputStream((byte[]) null, 0, ((Object[]) null).length);
        } else if (dataOffset != 2 && dataOffset == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    static final void releaseResources() {
        resetResource();
    }

    /**
     * Reads entry index from the archive that is already open, using its stored name.
     */
    static final byte[] loadEntry(int index) {
        return readEntry(resourceKey, index, false);
    }

    /**
     * Advances resourcePosition even when the read fails, in which case 0 is returned; end of
     * stream returns -1.
     */
    private static int readResourceByte() {
        int value = 0;
        try {
            value = dataStream.read();
        } catch (Exception e) {
        }
        dataIndex++;
        return value;
    }

    /**
     * Reports and counts the full requested length even if reading stops early on an exception.
     */
    private static int readResourceBytes(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = dataStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }
        dataIndex += length;
        return length;
    }

/*
 * Gathers the static services of a MIDP game canvas: it reads packed binary resources, handles
 * little-endian buffers, wraps Graphics drawing, stores one save record, formats numbers per
 * language and passes calls on to Platform. Resources come in three forms, all pulled from streams
 * or package entries. There is a UTF-8 string table, typed arrays whose layout a header byte
 * describes, and string slots that decodeString looks up by a packed id. Everything is shared
 * through static fields, so some calls must come first: loadStringTable before getString2,
 * loadSlotSet before decodeString, and selectCacheColor before drawCachedFill. The bytesRead
 * counter grows with every byte the stream readers consume.
 */

	// language

	static final Object loadObject(int index) {
		// loadEntry supplies the raw bytes, which readObject decodes into a typed array; if
		// decoding fails the result is null.
		return readObject(new ByteArrayInputStream(loadEntry(index)));
	}

	static void loadStringTable(String key) {
		// Loads only once: while frameBuffers is non-null, later calls do nothing, even with a
		// different key.
		if (streamBlocks == null) {
			// The shared dataStream is pointed at the resource so that readDataInt reads from it;
			// the earlier stream is put back at the end.
			InputStream previousStream = dataStream;
			dataStream = openStream(key);
			int count;
			// The layout is a count, then for each entry a length followed by that many bytes.
			streamBlocks = new byte[count = readDataInt()][];
			for (int index = 0; index < count; index++) {
				int length = readDataInt();
				streamBlocks[index] = new byte[length];
				readFully(dataStream, streamBlocks[index], 0, length);
			}
			try {
				dataStream.close();
			} catch (Exception e) {}
			dataStream = previousStream;
		}
	}

	static String getString2(int index) {
		// An index past the end gives an empty string. A negative index throws inside the try and
		// also gives "". loadStringTable must have run first, or frameBuffers.length fails on
		// null.
		if (index >= streamBlocks.length) {
			return "";
		}
		try {
			return new String(streamBlocks[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// render

	private static void setRgbColor(Graphics graphics, int red, int green, int blue) {
		// Each component should be in 0 to 255; for example 255, 128, 0 packs to 0xFF8000.
		graphics.setColor(red << 16 | green << 8 | blue);
	}

	static final int getClipX(Graphics graphics) {
		return graphics.getClipX();
	}

	static final int getClipY(Graphics graphics) {
		return graphics.getClipY();
	}

	static final int getClipWidth(Graphics graphics) {
		return graphics.getClipWidth();
	}

	static final int getClipHeight(Graphics graphics) {
		return graphics.getClipHeight();
	}

	static final void applyClipRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.clipRect(x, y, width, height);
	}

	static final void setClipArea(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	static final boolean isGraphicsReady(Graphics graphics) {
		if (graphics != null) {
			return true;
		}
		return false;
	}

	static final void drawLineSegment(Graphics graphics, int x, int y, int x2, int y2) {
		graphics.drawLine(x, y, x2, y2);
	}

	static final void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	static final void drawRectangle(Graphics graphics, int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	static final void fillArcShape(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawArcShape(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawImageSafe(Graphics graphics, Image image, int x, int y) {
		try {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT. Any exception, such as a null image, is
			// swallowed and nothing is drawn.
			graphics.drawImage(image, x, y, 20);
			return;
		} catch (Exception e) {
			return;
		}
	}

	static final void fillTriangleShape(Graphics graphics, int x, int y, int x2, int y2, int x3, int y3) {
		// Draws the three edges as lines and then fills the interior, both in the current color.
		drawLineSegment(graphics, x, y, x2, y2);
		drawLineSegment(graphics, x, y, x3, y3);
		drawLineSegment(graphics, x3, y3, x2, y2);
		graphics.fillTriangle(x, y, x2, y2, x3, y3);
	}

	static final Image createImage(int[] pixels, int width, int height, boolean alpha) {
		// When alpha is true the top byte of each pixel is its opacity; when false, pixels are
		// opaque.
		return Image.createRGBImage(pixels, width, height, alpha);
	}

	private static void drawPixels(Graphics graphics, int[] pixels, int scanLength, int x, int y, int width, int height) {
		// Always reads from offset 0 with alpha processing on, so pixel values need 0xFF in the
		// top byte to draw opaque.
		graphics.drawRGB(pixels, 0, scanLength, x, y, width, height, true);
	}

	static final boolean requestPlatform(String url) {
		try {
			// In MIDP, true means the MIDlet must exit before the request can be handled; any
			// exception gives false.
			return midlet.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
	}

	// little-endian byte buffer helpers

	static int writeByte(byte[] buffer, int offset, byte value) {
		// Every writer returns the offset just past what it wrote, so calls can be chained.
		buffer[offset++] = value;
		return offset;
	}

	static int writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) value;
		buffer[offset++] = (byte) (value >>> 8);
		return offset;
	}

	static int writeInt(byte[] buffer, int offset, int value) {
		// The low byte goes first: writing 0x12345678 at 0 stores 78 56 34 12 and returns 4.
		buffer[offset++] = (byte) value;
		buffer[offset++] = (byte) (value >>> 8);
		buffer[offset++] = (byte) (value >>> 16);
		buffer[offset++] = (byte) (value >> 24);
		return offset;
	}

	static int writeLong(byte[] buffer, int offset, long value) {
		// Stores all eight bytes, low first; masking with 0xff keeps each byte to the bits of one
		// position.
		buffer[offset++] = (byte) (int) (value & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 8 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 16 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 24 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 32 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 40 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 48 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 56 & 0xffL);
		return offset;
	}

	static byte readByte(byte[] buffer, int offset) {
		return buffer[offset];
	}

	static short readShort(byte[] buffer, int offset) {
		// Low byte first, and the cast makes the result signed: FF 7F gives 0x7FFF, while FF FF
		// gives -1.
		return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
	}

	static int readInt(byte[] buffer, int offset) {
		// Masking each byte with 0xff before shifting stops sign extension from spilling into the
		// higher bytes.
		return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
	}

	// Reads the little-endian long stored at bytes 4 to 11.
	static long readLong(byte[] buffer) {
		return buffer[4] & 0xff | (long) (buffer[5] & 0xff) << 8 | (long) (buffer[6] & 0xff) << 16 | (long) (buffer[7] & 0xff) << 24
				| (long) (buffer[8] & 0xff) << 32 | (long) (buffer[9] & 0xff) << 40 | (long) (buffer[10] & 0xff) << 48
				| (long) (buffer[11] & 0xff) << 56;
	}

	static void arrayCopy(Object source, int sourcePosition, Object target, int targetPosition, int length) {
		System.arraycopy(source, sourcePosition, target, targetPosition, length);
	}

	// Zeroes the array by repeatedly doubling the copied block; the value argument is not used.
	static void clearArray(int[] array, int value) {
		int length;
		if ((length = array.length) > 0) {
			// For length 5 this copies 1 element, then 2, then the last 1, so the zeroed block
			// doubles on each pass.
			array[0] = 0;
		}
		for (int filled = 1; filled < length; filled += filled) {
			System.arraycopy(array, 0, array, filled, length - filled < filled ? length - filled : filled);
		}
	}

	// model

	// Header byte: high nibble is the element size, bit 3 selects a 16-bit count,
	// the low three bits give the kind (0 byte[], 1 short[], 2 int[], otherwise nested arrays).
	private static Object readObject(InputStream stream) {
		Object result = null;
		try {
			int header;
			// For example, header 0x1A gives element size 1, bit 3 set for a 16-bit count, and
			// kind 2, so an int[] filled from signed 16-bit values.
			int elementSize = (header = readUnsignedByte(stream)) >> 4;
			int kind = header & 7;
			int count;
			if ((header & 8) != 0) {
				// Counts are little-endian, like every multi-byte value in this format.
				count = readUnsignedShort(stream);
			} else {
				count = readUnsignedByte(stream);
			}
			switch (kind) {
				case 0:
					{
						byte[] bytes = new byte[count];
						for (int index = 0; index < count; index++) {
							bytes[index] = (byte) readUnsignedByte(stream);
						}
						result = bytes;
						break;
					}
				case 1:
					{
						short[] shorts = new short[count];
						if (elementSize == 0) {
							for (int index = 0; index < count; index++) {
								// With element size 0, each byte is sign-extended through the byte
								// cast, so 0xFF becomes -1.
								shorts[index] = (byte) readUnsignedByte(stream);
							}
						} else {
							for (int index = 0; index < count; index++) {
								shorts[index] = (short) readUnsignedShort(stream);
							}
						}
						result = shorts;
						break;
					}
				case 2:
					{
						int[] ints = new int[count];
						if (elementSize == 0) {
							for (int index = 0; index < count; index++) {
								ints[index] = (byte) readUnsignedByte(stream);
							}
						} else if (elementSize == 1) {
							for (int index = 0; index < count; index++) {
								ints[index] = (short) readUnsignedShort(stream);
							}
						} else {
							for (int index = 0; index < count; index++) {
								ints[index] = readInt32(stream);
							}
						}
						result = ints;
						break;
					}
				default:
					{
						Object[] arrays;
						// Kinds 3 to 7 are nested: kind & 3 equal to 0 gives byte arrays, 1 gives
						// short arrays, and 2 or 3 gives int arrays. Element size 2 means one
						// level of nesting, any other size two levels.
						switch (kind & 3) {
							case 0:
								if (elementSize == 2) {
									arrays = new byte[count][];
									break;
								}
								arrays = new byte[count][][];
								break;
							case 1:
								if (elementSize == 2) {
									arrays = new short[count][];
									break;
								}
								arrays = new short[count][][];
								break;
							default:
								if (elementSize == 2) {
									arrays = new int[count][];
									break;
								}
								arrays = new int[count][][];
								break;
						}
						for (int index = 0; index < count; index++) {
							// Each child is read recursively with its own header and must match
							// the element type, or the store throws and the whole call returns
							// null.
							arrays[index] = readObject(stream);
						}
						result = arrays;
						break;
					}
			}
		} catch (Exception e) {}
		// result is only set once a branch finishes, so any exception along the way leaves it
		// null.
		return result;
	}

	private static int readUnsignedByte(InputStream stream) throws IOException {
		int read;
		// At end of stream read() returns -1, which is passed back without being counted.
		if ((read = stream.read()) >= 0) {
			frameIndex++;
		}
		return read;
	}

	private static int readUnsignedShort(InputStream stream) throws IOException {
		// Two bytes combined with the low byte first, giving 0 to 65535 for complete input.
		return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8;
	}

	private static int readInt32(InputStream stream) throws IOException {
		return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8
				| ((readUnsignedByte(stream) & 0xff) << 16 | (readUnsignedByte(stream) & 0xff) << 24);
	}

	private static int readFully(InputStream stream, byte[] data, int offset, int length) {
		int position = offset;
		int remaining = length;
		try {
			// A single read may return fewer bytes than asked for, so the loop keeps going until
			// the length is filled or the stream ends.
			while (remaining > 0) {
				int read = stream.read(data, position, remaining);
				if (read < 0) {
					break;
				}
				remaining -= read;
				position += read;
			}
		} catch (Exception e) {}
		// Both the counter and the return value use the requested length, not the number of bytes
		// that actually arrived.
		frameIndex += length;
		return length;
	}

	private static String getLanguageCode(int lang) {
		// Maps the language numbers 0 to 17 to two-letter codes and returns null for anything
		// else; formatNumber uses the same numbering.
		switch (lang) {
			case 0:
				return "EN";
			case 1:
				return "DE";
			case 2:
				return "FR";
			case 3:
				return "IT";
			case 4:
				return "ES";
			case 5:
				return "BR";
			case 6:
				return "PT";
			case 7:
				return "JP";
			case 8:
				return "CN";
			case 9:
				return "KR";
			case 10:
				return "RU";
			case 11:
				return "TR";
			case 12:
				return "PL";
			case 13:
				return "CZ";
			case 14:
				return "NL";
			case 15:
				return "TH";
			case 16:
				return "VI";
			case 17:
				return "AR";
			default:
				return null;
		}
	}

	// Reads one string slot: its number, the string count (at most 2048) and the end offsets, then the text bytes.
	private static int readSlot(InputStream stream) {
		int slot = 0;
		try {
			slot = readUnsignedByte(stream);
			cacheSizes[slot] = readInt32(stream);
			// Limits the count to 2048, the number of strings an 11-bit index in decodeString can
			// reach.
			if (cacheSizes[slot] > 2048) {
				cacheSizes[slot] = 2048;
			}
			// Java zero-fills the new array, so offsets[0] is 0 and the loop fills the end offsets
			// from entry 1.
			cacheBuffers[slot] = new int[cacheSizes[slot] + 1];
			for (int index = 1; index < cacheSizes[slot] + 1; index++) {
				cacheBuffers[slot][index] = readInt32(stream);
			}
			// The text block is as long as the last end offset: ends 4, 9, 9 give 9 bytes, and the
			// third string is empty.
			cacheData[slot] = new byte[cacheBuffers[slot][cacheSizes[slot]]];
			readFully(stream, cacheData[slot], 0, cacheData[slot].length);
		} catch (Exception e) {}
		return slot;
	}

	static void loadSlotSet(String key, int type) {
		// Drops whatever slot was loaded before, so only one slot set is held at a time.
		releaseSlot(0);
		if (cacheKeys == null) {
			cacheKeys = new int[32];
			for (int index = 0; index < 32; index++) {
				cacheKeys[index] = -1;
			}
			cacheData = new byte[32][];
			cacheBuffers = new int[32][];
			cacheSizes = new int[32];
		}
		ensureResource(key);
		// The slot number comes from the first byte of the data, not from the key.
		int slot = readSlot(new ByteArrayInputStream(loadEntry(0)));
		cacheKeys[0] = slot;
		releaseResources();
	}

	// The id holds the slot in its upper bits and the string index in its low 11 bits.
	private static String decodeString(int id) {
		// For example, id 4101 is (2 << 11) | 5, so major 2 and minor 5, and the string runs from
		// offsets[2][5] to offsets[2][6].
		int major = id >> 11;
		int minor = id & 0x7ff;
		try {
			int length;
			// An empty string gives null. An unloaded slot or an unsupported encoding throws and
			// also gives null.
			if ((length = cacheBuffers[major][minor + 1] - cacheBuffers[major][minor]) == 0) {
				return null;
			}
			return new String(cacheData[major], cacheBuffers[major][minor], length, encodingName);
		} catch (Exception e) {
			return null;
		}
	}

	static void releaseAllSlots() {
		for (int index = 0; index < 32; index++) {
			releaseSlot(index);
		}
	}

	private static void releaseSlot(int major) {
		if (cacheKeys != null) {
			int slot;
			// -1 marks an entry with nothing loaded, so releasing it twice does nothing.
			if ((slot = cacheKeys[major]) == -1) {
				return;
			}
			cacheBuffers[slot] = null;
			cacheData[slot] = null;
			cacheSizes[slot] = 0;
			cacheKeys[major] = -1;
		}
	}

	// Groups the digits in thousands with the separator used by the given language.
	static String formatNumber(int value, int lang, String separator) {
		// Values under 1000, negatives included, are returned without grouping.
		if (value < 1000) {
			return "" + value;
		}
		String groupSeparator = "";
		// Languages 2, 4, 6, 10, 11 and 14 group only from 10000 up, so 5000 gives "5000". Unknown
		// languages get no grouping.
		switch (lang) {
			case 0:
			case 7:
			case 8:
			case 9:
			case 15:
			case 17:
				groupSeparator = ",";
				break;
			case 1:
			case 3:
			case 5:
			case 16:
				groupSeparator = ".";
				break;
			case 2:
			case 4:
			case 6:
			case 10:
				if (value >= 10000) {
					groupSeparator = separator;
				}
				break;
			case 11:
			case 14:
				if (value >= 10000) {
					groupSeparator = ".";
				}
				break;
			case 12:
			case 13:
				groupSeparator = separator;
				break;
			default:
				return "" + value;
		}
		String text = "";
		int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
		int rest = value / 1000;
		// Trace for 1234567 with language 0: "567", then ",567", then "234,567"; once rest reaches
		// 0, the leading group 1 is added to give "1,234,567".
		while (group != 0 || rest != 0) {
			if (group < 10) {
				text = "00" + (group < 0 ? -group : group) + text;
			} else if (group < 100) {
				text = "0" + (group < 0 ? -group : group) + text;
			} else {
				text = (group < 0 ? -group : group) + text;
			}
			group = rest % 1000;
			if ((rest /= 1000) != 0) {
				text = groupSeparator + text;
				continue;
			}
			// The leading group is written without zero padding, and setting group to 0 ends the
			// loop.
			if (group != 0) {
				text = group + groupSeparator + text;
				group = 0;
			}
		}
		return text;
	}

	// record store

	private static void closeStore() {
		// Does nothing when no store is open, and always clears the field so the next call opens
		// the store again.
		if (loadStore == null) {
			return;
		}
		try {
			loadStore.closeRecordStore();
		} catch (RecordStoreException e) {}
		loadStore = null;
	}

	private static void openStore(String recordName) throws RecordStoreException {
		// true creates the store if it doesn't exist yet.
		loadStore = RecordStore.openRecordStore(recordName, true);
	}

	static byte[] loadRecord(String recordName) {
		return loadRecordWithDefault(recordName, "");
	}

	private static byte[] loadRecordWithDefault(String recordName, String defaultValue) {
		byte[] defaultBytes = null;
		if (!"".equals(defaultValue) && defaultValue != null) {
			defaultBytes = defaultValue.getBytes();
		}
		return loadRecordData(recordName, defaultBytes);
	}

	private static byte[] loadRecordData(String recordName, byte[] defaultValue) {
		byte[] data = null;
		try {
			openStore(recordName);
			// Only record id 1 is used. An empty store or any RecordStoreException gives null.
			if (loadStore.getNumRecords() > 0) {
				data = loadStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}
		// The store is opened and closed on every call, so no handle stays open between calls.
		closeStore();
		return data;
	}

	static void saveRecord(String recordName, byte[] data) {
		int length = data.length;
		try {
			openStore(recordName);
			// Overwrites record 1 if it exists, otherwise adds it; data must be non-null, because
			// its length is read before the try.
			if (loadStore.getNumRecords() > 0) {
				loadStore.setRecord(1, data, 0, length);
			} else {
				loadStore.addRecord(data, 0, length);
			}
		} catch (RecordStoreException e) {}
		closeStore();
	}

	// Prepares a 16x16 block of the given color for drawCachedFill.
	static void selectCacheColor(int color) {
		// Creates the one-entry cache on first use; the shown code never grows it.
		if (entryIds == null) {
			entryIds = new int[1];
			if (shadeTable == null) shadeTable = new int[18][];
		}
		int index = 0;
		int found;
		while (true) {
			if (index >= entryIds.length) {
				found = -1;
				break;
			}
			if (entryIds[index] == color) {
				found = index;
				break;
			}
			index++;
		}
		int slot = found;
		// On a miss, or when the buffer was never built, entry 0 is taken over for the new color.
		if (found == -1 || shadeTable[found] == null) {
			cacheReady++;
			slot = 0;
			entryIds[0] = color;
			if (shadeTable[0] == null) {
				shadeTable[0] = new int[256];
			}
			int remaining = 256;
			// Fills all 256 pixels, a 16x16 block, with the color.
			while (remaining > 0) {
				int[] buffer = shadeTable[0];
				remaining--;
				buffer[remaining] = color;
			}
		}
		cacheReady = slot;
	}

	static void drawCachedFill(Graphics graphics, int x, int y, int width, int height) {
		// The current clip is saved so that it can be restored after drawing.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int left = x > clipX ? x : clipX;
		int top = y > clipY ? y : clipY;
		// Intersects the rectangle with the clip: x 10, width 30 against a clip of 0 to 20 gives
		// left 10 and visible width 10.
		int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
		int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
		if (visibleWidth > 0 && visibleHeight > 0) {
			setClipArea(graphics, left, top, visibleWidth, visibleHeight);
			// Areas under 256 pixels fit in the buffer, so one drawRGB with scan length equal to
			// the visible width covers them; 10x20 uses the first 200 entries.
			if (visibleWidth * visibleHeight < 256) {
				drawPixels(graphics, shadeTable[cacheReady], visibleWidth, left, top, visibleWidth, visibleHeight);
			} else {
				int right = visibleWidth + left;
				int bottom = visibleHeight + top;
				// Larger areas are tiled 16x16, and the clip set above trims tiles that overhang
				// the right or bottom edge.
				for (int tileX = left; tileX < right; tileX += 16) {
					for (int tileY = top; tileY < bottom; tileY += 16) {
						drawPixels(graphics, shadeTable[cacheReady], 16, tileX, tileY, 16, 16);
					}
				}
			}
			// Puts back the caller's clip, so the narrowed clip does not leak into later drawing.
			setClipArea(graphics, clipX, clipY, clipWidth, clipHeight);
			return;
		}
	}

	static void setFlag(int flag) {
		// Bits 0 to 4 are also recorded in heldFlags.
		if ((1 << flag & 0x9ff) != 0) {
			transitionTimer &= ~0x9ff;
		}
		transitionTimer |= 1 << flag;
		if ((1 << flag & 0x1f) != 0) {
			transitionTarget |= 1 << flag;
		}
	}

	static void clearFlag(int flag) {
		// Clears the bit in activeFlags, and in heldFlags too for bits 0 to 4.
		transitionTimer &= ~(1 << flag);
		if ((1 << flag & 0x1f) != 0) {
			transitionTarget &= ~(1 << flag);
		}
	}

	// The type picks the direction: 4 and 8 step across the columns, 16 and 32 across the rows.
	static void drawGradient(Graphics graphics, int x, int y, int width, int height, int colorStart, int colorEnd, int type) {
		int startRed = colorStart >> 16 & 0xff;
		int startGreen = colorStart >> 8 & 0xff;
		int startBlue = colorStart & 0xff;
		int endRed = colorEnd >> 16 & 0xff;
		int endGreen = colorEnd >> 8 & 0xff;
		int endBlue = colorEnd & 0xff;
		int deltaRed = endRed - startRed;
		int deltaGreen = endGreen - startGreen;
		int deltaBlue = endBlue - startBlue;
		int right = x + width - 1;
		int bottom = y + height - 1;
		// Colors are stepped in 16.16 fixed point, and each component is shifted back down by 16
		// when drawn.
		int red = startRed << 16;
		int green = startGreen << 16;
		int blue = startBlue << 16;
		if (type == 4) {
			int span = right - x;
			// For example, black to 0xFF0000 over width 11: span 10 and stepRed 1671168, so after
			// 10 steps red is 255.
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			// Type 4 starts the start color at the right edge and moves left; type 8 starts it at
			// the left edge.
			for (int column = right; column >= x; column--) {
				setRgbColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLineSegment(graphics, column, y, column, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (type == 8) {
			int span = right - x;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int column = x; column <= right; column++) {
				setRgbColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLineSegment(graphics, column, y, column, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (type == 16) {
			// Type 16 draws rows from the bottom up, type 32 from the top down; any other type
			// draws nothing.
			int span = bottom - y;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int row = bottom; row >= y; row--) {
				setRgbColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLineSegment(graphics, x, row, right, row);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (type == 32) {
			int span = bottom - y;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int row = y; row <= bottom; row++) {
				setRgbColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLineSegment(graphics, x, row, right, row);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
	}

	// input and handling

	public final void addCommand(Command command) {
		super.addCommand(command);
	}

	// The pointer position becomes the cursor (cursorPosX, cursorPosY) that Actor hit-tests and drags
	// items with; touchX, touchY keep it for the movement dragDx, dragDy report once a frame.
	protected final void pointerReleased(int x, int y) {
		cursorPosX = touchX = x;
		cursorPosY = touchY = y;
		introPending = true;
	}

	protected final void pointerPressed(int x, int y) {
		cursorPosX = touchX = touchFrameX = x;
		cursorPosY = touchY = touchFrameY = y;
		pointerMoved = false;
		outroPending = true;
	}

	protected final void pointerDragged(int x, int y) {
		cursorPosX = touchX = x;
		cursorPosY = touchY = y;
		pointerMoved = true;
		creditsPending = true;
	}

	// Pointer state of the current frame for Actor, from transitionPhase (set in paint): 1 pressed
	// this frame, 4 held still, 3 dragged, 2 released this frame, 0 up.

	static boolean isClicked() {
		return transitionPhase == 1;
	}

	/**
	 * Down but not dragged: while the pointer drags, an item Actor holds follows it instead of being
	 * grabbed again at the new position.
	 */
	static boolean isHeld() {
		return transitionPhase == 1 || transitionPhase == 4;
	}

	static boolean isReleased() {
		return transitionPhase == 2;
	}

	/**
	 * Released this frame without having moved since the press.
	 */
	static boolean isTapped() {
		return transitionPhase == 2 && !pointerMoved;
	}

	static int dragDx() {
		return dragStepX;
	}

	static int dragDy() {
		return dragStepY;
	}

	// platform

	private static void sendPlatformMessage(String message) {
		// No Platform class exists: purchases go through GameState, which sends the SMS for the
		// price row last chosen with message as its text, and texts come from getString.
		GameState.send(GameState.getSelectedRow(), message);
	}

	static void freePlatform() {
		GameState.close();
	}

	/**
	 * Text of price row id (1 to 4) of the currency fallback ("Coin" or another); the store
	 * screen asks for it when a row is chosen. It is the row's own text, as getPlatformString.
	 */
	static String getConditionString(int id, String fallback) {
		return getPlatformString(id, fallback);
	}

	/**
	 * Text of price row id (1 to 4) of the currency fallback: strings 566 to 569 for "Coin" and
	 * 719 to 722 for the other currency, the same texts the store screen heads its rows with. Any
	 * other id gives fallback itself.
	 */
	static String getPlatformString(int id, String fallback) {
		if (id < 1 || id > 4) {
			return fallback;
		}
		return getString(("Coin".equals(fallback) ? 566 : 719) + id - 1);
	}

	static String getCashString(int id) {
		// "Cash" is the fallback text passed along with the id; with no platform label for the
		// id, the fallback is the text.
		return "Cash";
	}

	static void finishPlatform() {
		GameState.onHide();
	}

	/**
	 * Reads a little-endian int from dataStream, the stream loadStringTable points at the string
	 * table.
	 */
	private static int readDataInt() {
		try {
			return readInt32(dataStream);
		} catch (IOException e) {
			return 0;
		}
	}

	// ---- Members the helper classes read and write (added with the joins of SoundRegistry,
	// PetRegistry, Screens and Actor). Callers are named beside each.

	// Paged list layout: SoundRegistry.selectCell, layoutPages, refreshPage, isPageFull,
	// isFirstPage, handleInput.
	static int selLayer;            // layer of the selected list cell
	static int selCell;             // the list's anchor cell
	static boolean selHorizontal;   // list runs along x
	static int pageOffset;          // first entry shown
	static int baseX;
	static int baseY;
	static int startX;
	static int startY;
	static int stepX;
	static int stepY;
	static boolean fixedSpacing;    // fixed 26-pixel step (SoundRegistry.selectCell reads it; nothing sets it)
	static int visibleCount;        // entries on the page (also SoundRegistry.enterState)
	// One entry per type-6 cell that follows the anchor cell in the selected layer (selectCell
	// fills it, layoutPages/refreshPage read it). 64 is a bound chosen for the layout data.
	static int[] cellIndices = new int[64];
	static int firstNavCell;        // SoundRegistry.selectCell, refreshPage
	static int lastNavCell;         // SoundRegistry.selectCell, refreshPage
	static int lastSelected;        // SoundRegistry.updateSelection

	// Menu open/close and launch countdown: SoundRegistry.handleInput, enterState, updateFrame.
	static boolean startRequested;  // SoundRegistry.enterState sets, handleInput consumes; PetRegistry.canSave, ScreenController (no command, cursor kept) read
	static boolean stopRequested;   // SoundRegistry.updateFrame sets, handleInput consumes
	static boolean threadPending;   // SoundRegistry.handleInput (action 1 of mode 8 starts UrlOpener)
	static int countdown;           // SoundRegistry.handleInput
	static boolean suppressSprites; // SoundRegistry.handleInput sets, drawScene reads and clears
	static boolean suppressMap;     // SoundRegistry.drawScene
	static boolean hideSprites;     // SoundRegistry.handleInput sets, drawScene reads and clears
	static boolean dirtyKey;        // SoundRegistry.handleInput
	static int returnIndex;         // SoundRegistry.handleInput
	static int prevSel;             // SoundRegistry.handleInput
	static boolean lockedFlag;      // SoundRegistry.handleInput
	static boolean restartFlag;     // SoundRegistry.handleInput
	static boolean pendingHud;      // SoundRegistry.handleInput
	static boolean reverseFlag;     // SoundRegistry.handleInput (set around SoundPlayer.refreshSound)
	static int itemId;              // SoundRegistry.handleInput (then loadScene(itemId))
	static int prevIndex;           // SoundRegistry.handleInput
	static boolean queuedStart;     // SoundRegistry.handleInput sets; state 1 then resets the player
	static int waitFrames;          // SoundRegistry.handleInput
	static int introState;          // SoundRegistry.updateFrame
	static boolean extraMenuEnabled;// URL-OPERATOR (splash); SoundRegistry.enterState
	static int savedTitleX;         // SoundRegistry.enterState: x of cell 12/2, put back later
	static int modeValue;           // SoundRegistry.setMode
	static int displayState;        // SoundRegistry.setDisplayState
	static int scrollDelay;         // SoundRegistry.resetScroll

	// Partial redraw around entities: SoundRegistry.drawScene.
	static int bubbleState;
	static int playerId;
	static boolean hideNpcs;
	static boolean useAltSprite;

	/**
	 * Advances the animation of every cell of one layer by ticks. Caller: SoundRegistry.refreshSlot,
	 * run while loading.
	 */
	static void updateSlotTimer(int layer, int ticks) {
		for (int i = 0; i < animFrames[layer].length; i++) {
			SoundRegistry.advanceAnimation(layer, i, ticks);
		}
	}

	/**
	 * Content type for Manager.createPlayer from the type byte stored in front of each sound entry
	 * (readEntryOffset leaves it in streamCursor). Caller: SoundPlayer.startPlayer. These are the
	 * MMAPI types a MIDP 2.0 handset plays, 0 (and anything unknown) being MIDI.
	 */
	static String getMimeType(int type) {
		switch (type) {
			case 1:
				return "audio/x-wav";
			case 2:
				return "audio/amr";
			case 3:
				return "audio/mpeg";
			default:
				return "audio/midi";
		}
	}

	// PetRegistry.saveAchievements, ensureInitializedAndLoad, resetState: 24 slots of 4 ints,
	// 16 bytes each in the PETACHIVEMENTS record.
	static int[][] achievementSlots = new int[24][4];
	// PetRegistry.enterScene: the rectangle passed to Screens.isInsideViewport.
	static int[] actionCode;
	static boolean clipEnabled;     // PetRegistry.clipToView, drawOverlay
	// Counters bumped by PetRegistry.bumpVersion / bumpCounterC / bumpCounterD / bumpStateCounter.
	static int version;
	static int collectionCounter;
	static int useCounter;
	static int stateCounter;
	// PetRegistry.revealCell: category and set index of the last completed set.
	static int completedCategory;
	static int completedIndex;
	static int cursorRow;           // PetRegistry.updateTurnState: row (0 or 1) in a block of the two-row list
	static boolean editing;         // PetRegistry.finishTurn
	// PetRegistry.updateCameraFocus, finishTurn, cancelSelection: layer and y offset used when the
	// cursor is placed on a cell.
	static int focusLayer;
	static int focusOffsetY;
	static boolean jumpPending;     // PetRegistry.drawTileSprite: move straight to nextRow/previousRow
	static boolean layoutDirty;     // PetRegistry.finishTurn, processEntry
	static boolean needsFullRedraw; // PetRegistry.updateMovement, updateTurnState, finishTurn; Screens
	// PetRegistry.linkItems writes them, drawTileSprite reads and copies them.
	static int linkedEffect;
	static int[] linkedItems;
	static int[] linkedTools;
	static int[] previousTools;
	static boolean linkedOnce;
	static int listMode;            // PetRegistry.scanRoutes, updateTurnState
	static boolean localOnly;       // PetRegistry.canSave, finishTurn
	// PetRegistry.scanRoutes writes them, drawTileSprite reads them.
	static int nextRow;
	static int previousRow;
	static int pendingItemId = -1;  // PetRegistry.updateTurnState: item to jump to when the list opens; -1 none
	// PetRegistry.scanRoutes: the route popup (screen 40) and the cell it was opened for.
	static boolean popupOpen;
	static boolean popupDirty;
	static int routeRow = -1;
	static int routeColumn = -1;
	static int routeMode;
	// PetRegistry.ensureInitialized: tables 11 and 18 of pack "/7", loaded there once.
	static int[][] primaryTable;
	static int[][] secondaryTable;
	static boolean sceneBusy;       // PetRegistry.enterScene sets, finishTurn clears
	static boolean sessionStarted;  // PetRegistry.selectSave
	static boolean turnFinished;    // PetRegistry.finishTurn

	// Screen state that only Screens reads and writes.
	static int selectedTask;            // task screen 41: task shown / chosen
	static int rewardTier;              // reward screen 60 / board 64
	static int rewardPetId;             // reward screen 60 / board 64
	static int[] rewardSlots = new int[2]; // reward screen 60
	static boolean rewardPending;       // reward screen 60
	static Actor rewardActor;           // board 64: actor made by createUnit
	static AnimationCursor mascot;      // board 64
	static boolean introRunning;        // board 64
	static int meterValue;              // reward screen 60
	static boolean meterFull;           // reward screen 60
	static int currencyMode;            // exchange screens 25/66
	static int infoCategory;            // stats screen 62, set by enterFightScreen
	static int infoItem;                // stats screen 62
	static boolean infoMode;            // list screens: select opens the info screen
	static boolean needsFocusUpdate;    // tier shop 59
	static int unlockIndex;             // stats summary 49: next row of changedTiles to show
	static int unlockPages;             // stats summary 49
	static int bonusType;               // bonus screen 66
	static int bonusIndex;              // food screen 70
	static int listTitle;               // menu: starting row from findUnusedIndex
	static int listCategory;            // menu: category of the opened list
	static int listOffset;              // stats summary 49
	static int listScroll;              // adopt list 51
	static boolean selectPressed;       // list screens: select was pressed this update
	static int previousForm;            // setup screen 14 / scene 38: focus before the current one
	static boolean statsScrolled;       // stats screen 62
	static int cursorSize;              // placement cursor size
	static int sceneViewMode;           // scene screen 38 mode from enterScene
	static int sceneTimer;              // scene screen 38
	static boolean actionConfirmed;     // options screen 13
	static int progressCounter;         // Screens.addPetProgress
	static boolean placedInBasicMode;   // Screens.placeSelectedPet
	static boolean placedInExtendedMode; // Screens.placeSelectedPet
	static int pendingAction;           // Screens.resetPendingAction
	static int inputCursor;             // name screen 22
	static int inputLength;             // name screen 22
	static int enteredCode;             // code entry 19
	static int unlockedItem;            // reward screen 60 sets it, unlock screen 76 shows it
	// Queue of {petId, area, slot, 1} that Screens.pushEvent fills and pollEventQueue drains;
	// pendingDraw counts it. 16 is a bound chosen here.
	static int[][] pendingRects = new int[16][4];

	// Sequential reader for TreeNode.build: one entry of the open pack, read in order. Widths
	// follow readInt/readShort (little-endian); a char is two bytes.
	private static byte[] scriptData;
	private static int scriptPos;

	static void openScriptEntry(int id) {
		scriptData = loadEntry(id);
		scriptPos = 0;
	}

	static int readScriptInt() {
		int value = readInt(scriptData, scriptPos);
		scriptPos += 4;
		return value;
	}

	static short readScriptShort() {
		short value = readShort(scriptData, scriptPos);
		scriptPos += 2;
		return value;
	}

	static char readScriptChar() {
		char value = (char) readShort(scriptData, scriptPos);
		scriptPos += 2;
		return value;
	}

	// World to screen for Actor: world minus the view origin.
	static int toScreenX(int x) {
		return x - getViewX();
	}

	static int toScreenY(int y) {
		return y - getViewY();
	}

	// Aim centre marker of Actor's throw game (its second sprite is sideSprites[5]).
	static Actor centerMarker;

	// Set, it keeps every actor out of Actor.findHitType. The program gates that call itself (paint
	// makes it only on the map, drawMode 0), so nothing sets it.
	static boolean blocked;

	// Scale of character part offsets in 1/256: 256 draws them 1:1, which is how the program
	// draws all its sprites (it has no zoom).
	static int frameScale = 256;

	// Sheet bases in sprites of the character parts Actor binds by role (command 105,
	// refreshSprites). The program keeps its character sheets in /5 from entry 17 on (the entry
	// PetRegistry.loadItemSprite loads is 17 + the character's row[1]) and has no separate body,
	// part, weapon, arm or top sheets, so every base is 17.
	static int bodySheetIndex = 17;
	static int partSheetIndex = 17;
	static int weaponSheetIndex = 17;
	static int armSheetIndex = 17;
	static int extraSheetIndex = 17;
	static int topSheetIndex = 17;

	// Shadow animation of the item Actor.spawnTower places. No program file spawns one yet and no
	// data names it, so it is the sheet's first.
	static int itemShadowAnim;

	// Factor of an idle pet's wait before its next random move: Actor waits randomRange(factor *
	// 5000, factor * 20000) ms. Every pet keeps the base pace.
	static int randomSlot() {
		return 1;
	}

	// Effect switch Actor.setAlert asks for (effect 47 on or off) when characters are scaled,
	// which the program never does (frameScale stays 256). Nothing reads it, so the request is
	// only kept here.
	static int[] effectRequest = new int[4];

	static void setEffect(int effect, int state, int a, int b) {
		effectRequest[0] = effect;
		effectRequest[1] = state;
		effectRequest[2] = a;
		effectRequest[3] = b;
	}

	/**
	 * After a building's sprite changes (Actor.applyState) the area background is rebuilt on the
	 * next paint, with the new sprite stamped in, as PetRegistry.updateNode asks after its changes.
	 */
	static void refreshMap() {
		achievementsActive[0] = true;
	}

	// Backdrop of Actor task 3 (Actor.spawnTimer, which no program file calls yet): three layers,
	// each an animation of a sheet in sprites, scrolled against the view at its own rate.
	// layerOffsets[layer]: [0] sheet (-1: none), [1] animation, [2] x and [3] y rate in 1/256 of
	// the view's movement, [4] x and [5] y on screen (scrollLayer), [6] x and [7] y on screen with
	// the view at 0. backdropSprite is the animated piece Actor places on layers 0 and 1. No pack
	// entry of the program holds backdrop art, so no layer has a sheet.
	static int[][] layerOffsets = {{-1, 0, 256, 256, 0, 0, 0, 0}, {-1, 0, 256, 256, 0, 0, 0, 0},
			{-1, 0, 256, 256, 0, 0, 0, 0}};
	static AnimationCursor backdropSprite = new AnimationCursor();
	private static AnimationCursor[] layerSprites = new AnimationCursor[3];

	static int layerX(int layer, int x) {
		return x * layerOffsets[layer][2] >> 8;
	}

	static int layerY(int layer, int y) {
		return y * layerOffsets[layer][3] >> 8;
	}

	static void scrollLayer(int layer, int viewX, int viewY) {
		layerOffsets[layer][4] = layerOffsets[layer][6] + layerX(layer, -viewX);
		layerOffsets[layer][5] = layerOffsets[layer][7] + layerY(layer, -viewY);
	}

	static void initLayer(int layer) {
		int[] offsets = layerOffsets[layer];
		offsets[4] = offsets[6];
		offsets[5] = offsets[7];
		layerSprites[layer] = null;
		if (offsets[0] >= 0) {
			layerSprites[layer] = new AnimationCursor(sprites[offsets[0]], 0, 0);
			layerSprites[layer].setAnim(offsets[1], -1);
		}
	}

	static void updateLayer(int layer) {
		if (layerSprites[layer] != null) {
			layerSprites[layer].update(frameCount);
		}
	}

	static void draw(Graphics g, int layer) {
		AnimationCursor layerSprite = layerSprites[layer];
		if (layerSprite != null && layerSprite.effect != null && layerSprite.anim >= 0) {
			layerSprite.effect.drawAnimFrame(g, layerSprite.anim, layerSprite.frame, layerOffsets[layer][4], layerOffsets[layer][5], 0);
		}
	}

	// ---- Actor's mini-game items: the build previews ScreenController starts (the mover of
	// placeBuildPreview, the throw item and wave of startBuildPreview).

	/**
	 * The mover is dropped on the pet (Actor task 6) and glides across: it becomes the actor
	 * screen 33 tests against its three targets. Panel 26 takes over from the drag hint of panel
	 * 25, the run starts from nothing and the targets are shown.
	 */
	static void onDropOnPlayer(Actor item) {
		sideSprites = new Actor[1];
		sideSprites[0] = item;
		applyKeyStateDetailed(26, true, false, 0);
		applyKeyStateDetailed(25, false, false, 0);
		hintPage = 0;
		hintLimit = 0;
		pendingIndex = 0;
		outroDone = tutorialDone = hudDirty = mapVisible = statsVisible = false;
		introDone = false;
		creditsDone = false;
		hudVisible = false;
		setMenuVisible(true);
	}

	/**
	 * The throw item reaches the pet's hand (Actor task 12): it becomes the collector the wave
	 * cells test against, with four hidden trail markers for aiming; [5] and [6] stay null until
	 * the aim needs them.
	 */
	static void onHandToPlayer(Actor item) {
		sideSprites = new Actor[7];
		sideSprites[0] = item;
		for (int i = 1; i <= 4; i++) {
			sideSprites[i] = Actor.spawnSprite(0, 0, 10, 15, 4, false, 3, -1, false, false, -1);
			sideSprites[i].setHidden(true);
		}
		applyKeyStateDetailed(25, false, false, 0);
		hintPage = 0;
		hintLimit = 0;
	}

	/**
	 * The last throw has landed: the reward is worked out as screen 33 does at the end of its run,
	 * with the cells the item collected (props[0] plain, props[1] special, weighted by rows 59 and
	 * 58 of viewBounds) in place of its percent bonus, then shown; events 44 report the counts.
	 */
	static void onThrowsDone() {
		resultDelay = 3000;
		baseReward = Screens.getItemAttribute(spawnIndex, 15);
		TreeNode slotOneNode = PetRegistry.findChildNode(levelGems, eatenGems, 1);
		TreeNode slotTwoNode = PetRegistry.findChildNode(levelGems, eatenGems, 2);
		TreeNode rootNode = PetRegistry.findChildNode(levelGems, eatenGems, 0);
		secondBonus = 0;
		evolveValue = 0;
		if (slotOneNode.values[1] == 1) {
			evolveValue = PetRegistry.getEntryField(2, slotOneNode.children[0].values[1], 14);
		}
		if (slotTwoNode.values[1] == 1) {
			secondBonus = PetRegistry.getEntryField(2, slotTwoNode.children[0].values[1], 14);
		}
		switch (hudAlpha) {
			case 0:
				maxStats = viewBounds[0][0];
				charId = viewBounds[1][0];
				break;
			case 1:
				maxStats = viewBounds[2][0];
				charId = viewBounds[3][0];
				break;
			case 2:
				maxStats = viewBounds[4][0];
				charId = viewBounds[5][0];
				break;
			default:
				maxStats = viewBounds[0][0];
				break;
		}
		int plain = sideSprites[0].props[0];
		int special = sideSprites[0].props[1];
		bonusAmount = plain * viewBounds[59][0] + special * viewBounds[58][0];
		if (hudAlpha == 0 && rootNode.children[0].values[3] != 0) {
			charId = 0;
		}
		totalReward = baseReward + secondBonus + evolveValue + maxStats + bonusAmount;
		PetRegistry.renderHud();
		ScreenController.triggerEvents(44, special, 0, -1);
		ScreenController.triggerEvents(44, plain, 1, -1);
		ScreenController.triggerEvents(44, plain + special, 10, -1);
		sideSprites = null;
	}

	// What the remaining item events report. No program file spawns the charge item (Actor task 5)
	// or the tower item (task 11) yet, and nothing in the program reads the aim phase of the throw
	// (setBossState 0 when the hand reaches the start, setAimState 0 on a grab and 2 on a release
	// at the centre): each is only kept here.
	static Actor rubItem;
	static boolean chargeFull;
	static Actor attachedItem;
	static int aimState;
	static int aimX;
	static int aimY;
	static int aimTime;

	static void onRubStart(Actor item) {
		rubItem = item;
		chargeFull = false;
	}

	static void onChargeFull() {
		chargeFull = true;
	}

	static void onAttachToPlayer(Actor item) {
		attachedItem = item;
	}

	static void setBossState(int state) {
		bossState = state;
	}

	static void setAimState(int state) {
		aimState = state;
	}

	static void startAim(int x, int y) {
		aimX = x;
		aimY = y;
		aimTime = 0;
	}

	static void updateAiming() {
		aimTime += frameCount;
	}

	// ---- State that only ScreenController reads and writes.

	// Page (message) queue: pageTimer, noticeCount, noticeTimeLeft beside cellGrid, labelNames,
	// keyHeldFlags and messageCount.
	static int pageTimer;                 // resetState, tickRecovery, showPage (16-bit wrap)
	static int noticeCount;               // clearSelection
	static int noticeTimeLeft;            // clearSelection
	static boolean eventPending;          // onUiEvent
	static int queuedEvent;               // onUiEvent, handleMenuCommand
	static boolean firstDialogFrame;      // drawSlot, onUiEvent

	// Mode change queue: applyPendingInput, requestScreen.
	static int nextMode;
	static int previousMode;
	static boolean restorePending;
	static int savedPageIndex;
	static boolean savedAtEnd;
	static int shopCategory;              // applyPendingInput: passed to enterShop; openBuildMenu

	// Units and scripts.
	static int[] unitTimers = new int[3]; // updateUnits, executeOp: indexed by active-slot position
	static int scriptUnit;                // executeOp

	// Effect list of addEffect, at most 20 entries; effectCount counts them.
	static int[] effectItems = new int[20];
	static int[] effectValues = new int[20];
	static boolean[] effectVisible = new boolean[20];
	static int[] effectTimers = new int[20];
	static boolean[] effectDone = new boolean[20];

	// Layer (key) table.
	static int focusSlot;                 // showPage, handleBuildCommand: layer index with the focus
	static boolean drawEnabled;           // drawSlot

	// Menu stage (startStage).
	static int menuHeight;
	static int firstMenuItem;
	static int menuItemPartCount;
	static int menuCursorX;
	static int menuCursorY;

	// Town screen: onMenuEvent, selectTownTab, handleInput.
	static int[] townTabLayers;           // selectTownTab: layer per tab
	static int pendingTownTab;
	static int townVisits;
	static boolean popupPending;
	static int storeTab;
	static int storeTabTimer;
	static boolean resetTownTargets;

	// Guide overlay: drawCharacters, executeOp, setGuideActive.
	static boolean showArrow;             // executeOp
	static int[] highlightSprite = new int[4]; // executeOp: bounds of the sprite the guide points at

	// Paging, bottom bar and arrows: handleMenuCommand, handleInput.
	static boolean atEnd;
	static boolean extraPage;
	static int pointerMode;
	static boolean panelSwapped;
	static boolean bottomBarVisible;
	static int bottomBarHidden;
	static int pendingCommand;            // handleInput
	static int tick;                      // onUiEvent blink

	// Dialogs, selection and redraw flags.
	static boolean redrawMenu;
	static boolean[] redrawFlags = new boolean[1]; // onMenuEvent, handleMenuCommand: only [0] is used
	static boolean refreshTop;
	static boolean refreshBottom;
	static boolean refreshRequested;      // resetBattle, requestRefresh
	static int refreshCode;               // requestRefresh
	static int confirmState;
	static int dialogState;
	static int dialogHeight;              // showUnitList
	static boolean keepSelection;
	static int previousCursor;
	static int savedChoice;
	static boolean restoreChoice;
	static int lockedSlot;
	static int buildType;
	static int dragX;                     // onMenuEvent
	static String currencyName;           // onStoreScreen: "Coin" / "Cash"
	static int paymentType;
	static int[] petSlots;                // evaluateCondition: only .length (capacity) is read
	static int[] itemSlots;               // evaluateCondition: only .length (capacity) is read

	// Transition request (ScreenController.startAnimation), beside transitionTarget.
	static boolean transitionShow;
	static boolean transitionKeep;
	static boolean transitionPending;

	/**
	 * Stores the tutorial flag in record store "is_tut": 0 once done, 1 otherwise. Callers:
	 * ScreenController.executeOp case 53, and the game menu's Restart -> Yes (SoundRegistry.handleInput).
	 */
	static void saveTutorialFlag(boolean done) {
		byte[] data = new byte[1];
		if (done) {
			data[0] = 0;
		} else {
			data[0] = 1;
		}
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("is_tut", true)).getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			store.setRecord(1, data, 0, data.length);
		} catch (Exception ex) {
		}
		if (store != null) {
			try { store.closeRecordStore(); } catch (Exception ex) {}
		}
	}

	/**
	 * True when no shown layer has bit 0x8 of its levelRows entry set; the paint pass draws the
	 * blinking focus highlight only then.
	 */
	static boolean hasFocus() {
		for (int i = 0; i < KEY_COUNT; i++) {
			if (keysDown[i] && (levelRows[i] & 0x8) != 0) {
				return false;
			}
		}
		return true;
	}

	// Scene setup, frame update and paint steps of runPhase (and two of handleScreenEvent) that
	// no file of any version declares. Each does what its callers and their comments ask.

	/**
	 * Part of a resume after a real pause: the session state is read again from GameState on the
	 * next frame instead of the value cached before the pause (the canvas may have been hidden by
	 * the phone's prompt for the purchase SMS).
	 */
	private void resetScene() {
		frameTick = 0;
	}

	/** Set by pause and cleared by resume: the world view stands still under a panel. */
	static boolean viewPaused;
	/** Set by pauseAll and cleared by resumeAll: the widget text timers stand still. */
	static boolean spritesPaused;
	/** Screen 33's run timer as updateOverlay last set it: false while panel 48 covers it. */
	static boolean overlayRunning = true;
	/** Set by init once the scene's level data is set up (runPhase phase 0). */
	static boolean levelDataReady;
	/** Set by loadObjects once the scene's objects are set up (runPhase phase 0). */
	static boolean objectsLoaded;
	/** Set by sync: the world was synced with the store in this session. */
	static boolean storeSynced;
	/** Frames updateState has run since the scene was set up. */
	static int stateFrames;

	/**
	 * Stops any camera scroll and puts the camera at the origin; the scene setup places it
	 * afterwards.
	 */
	static void resetScroll() {
		seasonFlag = false;
		seasonTimer = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
	}

	/**
	 * Frees the ten scrolling-text slots of the widgets, so no text of the last scene keeps its
	 * slot or scroll position.
	 */
	static void reset() {
		for (int i = 0; i < 10; i++) {
			SoundRegistry.resetSlot(i);
		}
	}

	/**
	 * Screens.init of the scene setup, before the root's pages are counted. The pet tree and its
	 * tables are read by the loading steps; callers expect the level data to be ready.
	 */
	static void init() {
		levelDataReady = true;
		stateFrames = 0;
	}

	/**
	 * World.loadObjects of the scene setup. The stage objects are placed by the loading steps
	 * (setupLevelObjects); callers expect them to be in place.
	 */
	static void loadObjects() {
		objectsLoaded = true;
	}

	/** Stops the world view while a panel covers the world. */
	static void pause() {
		viewPaused = true;
	}

	static void resume() {
		viewPaused = false;
	}

	/**
	 * Runs once per world update in modes 1 and 2: the background view follows the camera,
	 * except while paused under a panel.
	 */
	static void update() {
		if (!viewPaused) {
			AnimationCursor.moveTo(cameraOffsetX, cameraOffsetY);
		}
	}

	/** Stops the widget text timers while the session or bonus panel is open. */
	static void pauseAll() {
		spritesPaused = true;
	}

	static void resumeAll() {
		spritesPaused = false;
	}

	/** Advances the widget text timers one frame unless pauseAll stopped them. */
	static void updateFog() {
		if (!spritesPaused) {
			SoundRegistry.updateTimers();
		}
	}

	/**
	 * Once per frame: carries out a mode change queued with ScreenController.requestScreen, then
	 * drops the message pages whose layer has been closed.
	 */
	static void updateActors() {
		ScreenController.applyPendingInput();
		ScreenController.tickRecovery();
	}

	/**
	 * Runs once per unlocked update, after the popup and busy counters are settled. Callers
	 * expect the frame's state to be counted.
	 */
	static void updateState() {
		stateFrames++;
	}

	/**
	 * Called as the level popped from the return queue (offsetX) starts, also again after message
	 * 308; the level runs from offsetX alone, so nothing is set here.
	 */
	static void startLevel() {
	}

	/**
	 * A level whose row has no intro runs without message 25, so no panel 39 closes to free it
	 * (clearSelection): it is freed here and the next returned level can start.
	 */
	static void skipIntro() {
		offsetX = -1;
	}

	/**
	 * Runs on the one-shot overlay request while active, unlocked and connected (a purchase was
	 * delivered and credited). Nothing is bought or credited here.
	 */
	static void sync() {
		storeSynced = true;
	}

	/**
	 * Session state 7, which GameState does not report on this host: the session error panel 11
	 * opens with text 535, as state 1 does when it restarts.
	 */
	static void openSettings() {
		debugLabel = getString(535);
		applyKeyStateDetailed(11, true, false, 0);
	}

	/**
	 * Panel 48 opening over screen 33 stops its run timer (false), closing it lets it run again
	 * (true).
	 */
	static void updateOverlay(boolean running) {
		overlayRunning = running;
	}

	/** Leaving the bonus turns off flag (56, 18) that entering it set. */
	static void closeBonus() {
		SoundRegistry.setActive(56, 18, false);
	}

	/**
	 * The deferred requests of the update pass (counters zeroed after the call). Each marks the
	 * frame dirty, so the next draw pass runs the background object pass and shows the change.
	 */
	static void reloadItems() {
		jumpPressed = true;
	}

	static void reloadLayout() {
		jumpPressed = true;
	}

	static void applyActions() {
		jumpPressed = true;
	}

	static void applyUpdates() {
		jumpPressed = true;
	}

	static void collect() {
		jumpPressed = true;
	}

	/**
	 * Saves the progress: after a reward row is paid and on a deferred refresh request.
	 */
	static void refresh() {
		PetRegistry.saveAll();
	}

	/**
	 * Repaints the background in the given area of the screen: the clip is narrowed to it, the
	 * background layer drawn at the layout origin, and the clip set back to the whole screen.
	 */
	static void redrawArea(Graphics g, int x, int y, int width, int height) {
		setClipArea(g, x, y, width, height);
		AnimationCursor.drawCursor(g, scheduleTable[0][6], scheduleTable[0][7] + 18, 0);
		setClipArea(g, 0, 0, GRID_COLUMNS, GRID_ROWS);
	}

	/**
	 * Mode 1, before the scene messages are queued and the frame is drawn: the clip is widened
	 * to the whole screen, so nothing drawn after it is cut off.
	 */
	static void drawOverlay() {
		setClipArea(graphics, 0, 0, GRID_COLUMNS, GRID_ROWS);
	}

	/** Closes the bottom-bar menus, panels 49 and 48, where open. */
	static void closeMenus() {
		if (keysDown[49]) {
			applyKeyStateDetailed(49, false, false, 0);
		}
		if (keysDown[48]) {
			applyKeyStateDetailed(48, false, false, 0);
		}
	}

	/**
	 * After animation set 0 is loaded: every actor group starts empty, and updated, drawn and
	 * hit-tested.
	 */
	static void prepareGroups() {
		Actor.destroyAll();
		for (int i = 0; i < 6; i++) {
			Actor.disableSlot(i);
		}
	}

	/**
	 * Entering a level, once its groups are switched: the background is rebuilt on the next
	 * paint, as PetRegistry.resetLayers does when the level is left.
	 */
	static void finishGroups() {
		achievementsActive[0] = true;
	}

	/**
	 * Confirm dialogs 27 and 28 (ScreenController.confirmPage), after closing message screen 17 or
	 * 78, expect the top and bottom bars that the screen covered to be drawn again: the same
	 * redraw flags drawHud raises, without painting outside the draw pass.
	 */
	static void updateHud() {
		rainOn = true;
		musicLoop = true;
		musicPlaying = true;
	}

	/**
	 * Confirm dialog 22 (ScreenController.confirmPage), asked from key 3 of the code entry screen
	 * 19, expects the game to resume once the player confirms: the code entry is closed and the
	 * frame state reset, as the other confirmed closes do.
	 */
	static void resetTown() {
		ScreenController.deselectById(19);
		resetFrameState();
	}

    /**
     * When true, the menu's store commands 8 and 9 show the unavailable notice instead of opening
     * a store, and type 10 reward entries show only their base amounts without the extra parts.
     * ScreenController reads it where other versions ask isTrial. No file sets it false.
     */
	static boolean purchaseRestricted = true;

	/**
	 * The sound request ListView.handleDrag hands to SoundRegistry.prepare before it scrolls. No
	 * file of any version sets them, so they keep their default 0.
	 */
	static int soundId;
	static int soundPriority;
	static int soundLoops;

	/**
	 * The featured bonus id that Screens.handleRewardScreen compares with activeUnits; no file sets it,
	 * so it stays -1 (none).
	 */
	static int currentBonusId = -1;
}
