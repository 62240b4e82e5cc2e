/*
 * Holds the shared state of a MIDP Canvas that also implements Runnable, so one object can be
 * shown on a Display and driven by a thread through its run method. Almost every field is static,
 * so the state lives on the class itself and is reached the same way whether or not an instance
 * exists; only frameTick and frameTime belong to an instance. Public static fields can be read and
 * written from any class, package-private ones from the same package, and private ones only here.
 * Fields without an initializer start as null, 0 or false, so each array and object must be
 * assigned before first use.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Being final, the class cannot be subclassed. As a concrete Canvas subclass it must supply
 * paint(Graphics), and as a Runnable it must supply run().
 */
public final class GameEngine extends Canvas implements Runnable {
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
	 * These three toggles start false, because static booleans default to false until something
	 * assigns them.
	 */
	static boolean soundOn;
	static boolean vibrationOn;
	static boolean musicOn;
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
	static int textColor;
	static String statusText;
	static int statusTimer;
	/**
	 * These are private, so only code in this class can read or change these input and timer
	 * values.
	 */
	private static int menuCommand;
	private static int timerTicks;
	private static int keyState;
	private static boolean active;
	private static boolean timerLocked;
	static boolean paintPending;
	static boolean exiting;
	/**
	 * frameTick is an instance field, unlike nearly all the others, so each GameEngine object has
	 * its own copy while the static fields are shared by every instance.
	 */
	private int frameTick;
	private static boolean isPaused;
	public static boolean gameStarted;
	public static int screenId;
	private static int nextScreenId;
	public static int previousScreenId;
	private static int screenTimer;
	public static int menuIndex;
	public static boolean hasSave;
	public static boolean confirmReset;
	private static int menuScroll;
	private static Sprite menuCursor;
	public static Sprite menuFrame;
	/**
	 * A StringBuffer is mutable: appending grows it in place, and setLength(0) empties it so the
	 * same buffer can be reused without allocating.
	 */
	private static StringBuffer textBuffer;
	public static String infoText;
	private static int infoTimer;
	public static int cursorX;
	public static int cursorY;
	public static int cursorWidth;
	static int cameraX;
	static int cameraY;
	static int cameraTarget;
	private static int cameraSpeed;
	/**
	 * final fixes only the array reference: KEY_CODES can never point to another array, but its
	 * elements stay writable. It must be assigned once in a static initializer.
	 */
	static final int[] KEY_CODES;
	static final int KEY_COUNT;
	/**
	 * These declarations do not allocate the four arrays. Indexing one before it is assigned
	 * throws NullPointerException, and indexing past its length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static boolean[] keysDown;
	static boolean[] keysPressed;
	static boolean[] keysReleased;
	static int[] keyTimers;
	static int[][] tileGrid;
	static int[] levelRows;
	static int[] levelCols;
	static int[][] mapRegions;
	static String[] labelNames;
	static String[] tileLabels;
	static String debugLabel;
	static int mapWidth;
	static int mapHeight;
	public static Level level;
	public static int levelIndex;
	public static int[] levelThemes;
	public static int stageIndex;
	public static int currentLevel;
	public static int currentSubStage;
	public static int screenX;
	public static int screenY;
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
	private static boolean scrollLocked;
	static int playerX;
	static int playerY;
	static int playerVelX;
	static int playerVelY;
	static int playerState;
	static int playerFrame;
	static int playerDirection;
	static int playerHealth;
	static int playerMaxHealth;
	static int playerTimer;
	public static int score;
	static int targetX;
	static int targetY;
	static int[] trackXs;
	static int[] trackYs;
	static int trackCount;
	static int trackIndex;
	static int offsetX;
	static int offsetY;
	static int[][] levelData;
	/**
	 * Three- and four-dimensional arrays are nested arrays. For example, mapLayers[a][b][c][d]
	 * dereferences three intermediate arrays, and any of them may be null or differ in length from
	 * its siblings.
	 */
	static int[][][] mapTiles;
	static int[][][] levelMap;
	static int[][][] colorGrid;
	static int[] tileFlags;
	static int tileCount;
	static int[] entryOffsets;
	static int[][][][] mapLayers;
	static int layerCount;
	static boolean ended;
	static Sprite titleFrame;
	static Renderer fontRenderer;
	static boolean npcDone;
	static boolean paused;
	static int lastTickCount;
	static int borderScroll;
	static int borderTimer;
	private static boolean bootPhase;
	public static boolean musicPlaying;
	public static boolean soundPlaying;
	static int currentMusic;
	static boolean musicLoop;
	static boolean musicPending;
	private static int musicVolume;
	private static int soundVolume;
	static int currentSound;
	static boolean soundLoop;
	static boolean soundPending;
	public static int language;
	public static byte languageCode;
	static int[] numberTable;
	static int numberCount;
	static boolean introDone;
	static boolean outroDone;
	static boolean creditsDone;
	static boolean tutorialDone;
	static boolean hudVisible;
	static boolean hudDirty;
	static boolean mapVisible;
	static boolean statsVisible;
	static int pendingIndex;
	private static int[] angleTable;
	private static int[] keyUsage;
	static int spawnTimer;
	static int spawnType;
	static int spawnIndex;
	static int spawnInterval;
	static int gameOverTimer;
	static int enemyCount;
	static boolean enemyActive;
	static int enemyTimer;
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
	private static int[] dialogLengths;
	/**
	 * These are long, so values past the int limit of 2147483647 fit without wrapping; a
	 * millisecond count passes that limit after about 24.8 days.
	 */
	private static long baseTime;
	private static long nowMillis;
	static int phaseTimer;
	static int phaseState;
	static byte phaseType;
	static int partySize;
	static Renderer menuTextRenderer;
	public static Entity player;
	static boolean moveLocked;
	static int movePower;
	static int moveTimer;
	private static int moveIndex;
	private static int moveFrame;
	static int routeIndex;
	static int[] routeIndices;
	static int routeCount;
	static int[] routeColor;
	/**
	 * A byte[][] like this is a list of independent byte arrays, and each may have its own length.
	 */
	public static byte[][] scenes;
	static int sceneIndex;
	static int[] sceneOffsets;
	static String[] sceneNames;
	static int[] objectSchedules;
	static int[] objectTargets;
	static int[] objectStates;
	static int[] objectTimers;
	public static int objectCount;
	private static int[] slotWidths;
	static Sprite[] sprites;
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
	static int[][] viewBounds;
	private static int[][] hudOffsets;
	static int[][] limitTable;
	private static int[][] levelThresholds;
	private static int activeLevel;
	private static int dayLength;
	private static boolean isRunning;
	private static boolean dirtyFlag;
	private static int loadIndex;
	private static int loadTotal;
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
	public static int saveSlot;
	public static boolean largeText;
	public static int textSize;
	public static int[] screenOffsets;
	private static boolean soundDirty;
	private static boolean dataReady;
	private static int phaseStep;
	private static int lastAnimFrame;
	private static int lastTickFrame;
	private static int pathIndex;
	static int[] pathIndices;
	static int pathLength;
	static int pathStep;
	static boolean seasonFlag;
	static int seasonIndex;
	static int seasonTimer;
	static int weatherType;
	static int weatherTimer;
	static String[] hudStrings;
	/**
	 * As with KEY_CODES, final freezes only the outer reference. The inner rows and their entries
	 * can still be replaced or edited.
	 */
	static final int[][] ROOM_TEMPLATES;
	public static boolean[] channelBusy;
	public static int[] channelSound;
	public static boolean[] reloading;
	private static int historyCount;
	private static boolean tooltipsSeen;
	private static String[] messageLines;
	private static byte[] writeBuffer;
	private static int writePos;
	public static boolean[] achievementClaimed;
	public static int achievementIndex;
	public static int achievementTimer;
	public static boolean achievementVisible;
	public static boolean achievementPending;
	private static boolean saveDirty;
	public static boolean saveLoaded;
	public static long lastSaveTime;
	/**
	 * This RecordStore handle is null until assigned. Record IDs in a MIDP record store start at
	 * 1, and a store opened several times stays open until it has been closed the same number of
	 * times.
	 */
	private static RecordStore dataStore;
	/**
	 * A byte array gives record data its raw form, since RecordStore reads and writes whole
	 * records as byte arrays.
	 */
	private static byte[] saveBytes;
	static short[][][] animFrames;
	static short[][][] animOffsets;
	static short[][] animLengths;
	static String[][] textTable;
	static int textCount;
	public static Sprite[] overlaySprites;
	static int overlayCount;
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
	public static int[][] scheduleTable;
	private static int currentItem;
	private static byte[][] slotData;
	private static byte[][] frameBuffers;
	private static byte[][] tileBlocks;
	static boolean[] achievementsActive;
	static boolean[] achievementsUnlocked;
	private static boolean summonChoice;
	static boolean responseChoice;
	static int bossState;
	static int bossTimer;
	static int bossHealth;
	static int bossHealthMax;
	static int bossPhase;
	static int bossX;
	static int bossY;
	static int bossDropTime;
	static int bonusTimer;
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
	static int experience;
	static boolean killBlocked;
	static boolean upPressed;
	static boolean dashKeyDown;
	static boolean useKeyDown;
	static boolean jumpPressed;
	static boolean firePressed;
	private static boolean soundMuted;
	static boolean standing;
	static boolean hudBlink;
	static boolean ammoInfinite;
	static boolean hasAmmo;
	static boolean batteryOk;
	static boolean pauseVisible;
	static int pauseMenuIndex;
	static int[][] hitMasks;
	static int hitCount;
	static int[][] hitBoxes;
	public static Entity[] enemyList;
	static int enemyIndex;
	static int enemyLimit;
	public static Entity currentNpc;
	static Entity[] projectiles;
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
	static Effect primaryEffect;
	static Effect secondaryEffect;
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
	static int dragSlot;
	public static short[][] tileMap;
	public static short[][] overlayMap;
	public static byte[][][] fabricHitMask;
	public static int[][] essenceValues;
	public static int resX;
	public static int resY;
	static int alpha;
	static int alphaDown;
	static int fadeTarget;
	/**
	 * A public long, so any class may read or overwrite it, and it can hold values beyond the int
	 * range without wrapping.
	 */
	public static long lastKeyTime;
	private static Sprite[] uiIcons;
	private static boolean creditsVisible;
	public static int canvasW;
	public static int canvasH;
	public static int popupPage;
	private static boolean requestedReset;
	public static boolean inTitle;
	private static String musicPath;
	public static int musicOffset;
	public static boolean usingMusic;
	public static int musicSize;
	public static int musicLoopStart;
	public static int musicIndex;
	public static int musicSpeed;
	public static boolean isPlaying;
	public static int musicForcedVolume;
	public static int currentState;
	public static int stateHold;
	public static boolean pauseMenuActive;
	public static boolean debugMode;
	static int[] formList;
	static int formState;
	static int formCount;
	static int formIndex;
	static int formTimer;
	static int goodSlices;
	static boolean creatureShow;
	static int creatureIndex;
	static int babyTimer;
	static int babyAnim;
	static int bornDelay;
	static int nestTime;
	static int delayTotal;
	static int bodyCount;
	private static int poolCount;
	static int currentBody;
	static int enemyBorn;
	static boolean puzzleNeedsRedraw;
	static int[] hurdleTimers;
	static int[] formTimers;
	static int hurdleState;
	static int hurdleStepTimer;
	static int hurdleY;
	static int puzzleBlinkTimer;
	static boolean pairingDone;
	static boolean spinActive;
	static int spinTimer;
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
	public static int hintTimer;
	public static int hintPage;
	public static int hintLimit;
	public static int hintPulse;
	static boolean hintLocked;
	private static String storeName;
	private static int[][] actorSchedules;
	private static int[][] routeTable;
	public static int uiFrameW;
	public static int uiFrameH;
	public static boolean virtualPadVisible;
	public static Entity selectedActor;
	/**
	 * The explicit null is the same as the default. Any draw call made through this field before
	 * it is assigned throws NullPointerException.
	 */
	public static Graphics graphics = null;
	static boolean fullRedraw;
	static int redrawCount;
	private static long lastFrameTime;
	static boolean frameSkipped;
	/**
	 * These start at 128 and 160. They are not final, so later assignments may replace them, and
	 * code that reads them earlier sees these starting values.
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
	 * Private and non-final with a starting value of 33, so only this class can change it.
	 */
	private static int fontHeight = 33;
	/**
	 * frameTime is an instance long, like frameTick, so each object keeps its own value.
	 */
	private long frameTime;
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
	private static int pointerX;
	private static int pointerY;
	private static int pointerStartX;
	private static int pointerStartY;
	private static int pointerState;
	/**
	 * Starts at -9999. Because it is private and non-final, only this class can change it, and any
	 * comparison against it sees whatever value it currently holds.
	 */
	private static int noneValue = -9999;
	private static int queueHead;
	/**
	 * A java.util.Hashtable throws NullPointerException for a null key or value, and get returns
	 * null for an absent key, so each lookup result needs a null check. Its methods are
	 * synchronized, so calls from separate threads do not corrupt the table.
	 */
	private static Hashtable imageCache;
	private static Hashtable soundCache;
	/**
	 * Starts at 25. It is not final, so this class can change it at run time.
	 */
	private static int maxItems = 25;
	/**
	 * ANGLE_STEPS and QUARTER_TURN are blank finals, each assigned exactly once during class
	 * initialization and fixed from then on.
	 */
	static final int ANGLE_STEPS;
	/**
	 * One Random shared by all code through the class. It is null until constructed, and its
	 * sequence depends on the seed it is given.
	 */
	static Random random;
	static int randomSeed;
	static int sampleCount;
	private static int[] levelAreas;
	private static int[] chunkSizes;
	private static int[] slotCounts;
	private static int activeCacheSlot;
	static final int QUARTER_TURN;
	private static int zoneTimer;
	private static int zoneIndex;
	private static int zoneCount;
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
	/**
	 * Each block is a separate byte array, so blocks can be filled or replaced one at a time
	 * without copying the others.
	 */
	private static byte[][] streamBlocks;
	private static int frameIndex;
	private static String encodingName;
	private static int[] cacheKeys;
	private static byte[][] cacheData;
	private static int[] cacheSizes;
	private static int[][] cacheBuffers;
	/**
	 * A second RecordStore reference, independent of dataStore; both stay null until assigned.
	 */
	private static RecordStore loadStore;
	private static int cacheReady;
	private static int[] entryIds;
	/**
	 * Like the other nested int arrays, each row of this table is allocated on its own and may
	 * have its own length.
	 */
	private static int[][] shadeTable;
	private static int transitionPhase;
	private static int[][] cellGrid;
	private static int transitionTimer;
	private static int transitionTarget;
	/**
	 * These three private flags default to false until this class sets them.
	 */
	private static boolean outroPending;
	private static boolean introPending;
	private static boolean creditsPending;
}
