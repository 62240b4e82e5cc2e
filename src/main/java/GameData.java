/*
 * Holds nearly all of the game's state in static fields and fills them once in a static
 * initializer, taking the screen size from Screen. The fields are static, so every instance and
 * every class that uses the public ones sees the same values. The methods here act on that shared
 * state. A deferred-command dispatcher picks an action from previousState. A receipt flow turns
 * the current order's product index and payment type into a row of levelPathData, credits that
 * row's value and fills a %-placeholder message. It then starts at most one follow-up chosen by
 * flags and ends by calling reset. showPendingOrder is the entry point for a pending code: it
 * sends valid codes to the receipt flow and queues a zero-padded error text for the others.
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
 * A Canvas subclass, so it can draw and receive key events. All of its game state is static, so it
 * lives as long as the class stays loaded, not as long as one instance.
 */
public final class GameData extends Canvas implements Runnable {
   /**
    * The four geometry constants are final and are set once in the static block from Screen, so
    * they never follow later size changes.
    */
   static final int screenWidth;
   static final int screenHeight;
   /**
    * Half the screen width, found with a right shift; for a 240-pixel width it is 120.
    */
   static final int startX;
   static final int centerY;
   /**
    * These three flags are set together by reset: a redraw is requested, inMenu is cleared and
    * isActive is set.
    */
   static boolean hasSaveData;
   static boolean inMenu;
   static boolean isActive;
   /**
    * Stays null until other code fills it. showReceipt reads column 0 of the row at the product
    * index minus one, moved on by four rows for cash payments, so it needs at least eight rows
    * there.
    */
   static int[][] levelPathData;
   static String basePath;
   static String currentSubtitle;
   static String currentHint;
   static String bannerText;
   static int tickCount;
   static String hintText;
   /**
    * The pending code checked by showPendingOrder; any negative value means none. It is set back
    * to -1 only after an invalid code has been reported.
    */
   static int lastSelection;
   /**
    * Both states start at -1. handleDeferredCommand switches on previousState, and -1 falls to its
    * default case, which does nothing.
    */
   private static int currentState;
   private static int previousState;
   private static int stateTimer;
   /**
    * Returned as it is by isReady and starts false.
    */
   private static boolean demoMode;
   private static boolean checkLicense;
   static boolean redrawNeeded;
   private int cursorIndex;
   private static boolean firstFrame;
   public static boolean pendingSwitch;
   public static int currentScreen;
   private static int baseTime;
   public static int nextScreen;
   private static int loadStep;
   public static int selectedIndex;
   public static boolean hasPainted;
   public static boolean showCursor;
   private static Sprite cursorSprite;
   public static Sprite activeMenu;
   /**
    * Allocated once in the static block and never replaced there, so code that uses it shares one
    * buffer.
    */
   private static StringBuffer textBuffer;
   public static String appName;
   private static int loadIndex;
   public static int levelNumber;
   public static int gameMode;
   public static int levelCounter;
   static int lastCode;
   static int stepCounter;
   static int buildingCount;
   private static int scrollSpeed;
   /**
    * Fifty key codes fixed at class load; keyCount is assigned from this array's length in the
    * same expression, so the two cannot disagree.
    */
   static final int[] keyCodes;
   static final int keyCount;
   /**
    * Null until other code allocates it. showReceipt indexes it at 39, 40 and 18, so it must be
    * allocated with at least 41 entries first.
    */
   static boolean[] flags;
   static boolean[] visibleFlags;
   static boolean[] actionDone;
   static int[] hp;
   static int[][] frameCounters;
   static int[] cooldown;
   static int[] bitmapData;
   static int[][] cellDataGrid;
   static String[] commandLabels;
   static String[] optionLabels;
   static String baseName;
   static int waveCounter;
   static int roundCounter;
   /**
    * Created eagerly in the static block, unlike most object fields, which start null.
    */
   public static Menu menu;
   public static int currentFrame;
   public static int[] layoutSizes;
   public static int tickTotal;
   public static int pointerX;
   public static int pointerY;
   public static int releaseX;
   public static int releaseY;
   public static boolean[] markedFlags;
   public static boolean[] enabledFlags;
   public static int[] slotValues;
   public static int[] unitIds;
   public static int[] counts;
   public static boolean[] pendingFlags;
   public static int anchorX;
   public static boolean hasTarget;
   public static boolean isSelecting;
   static int lastTime;
   static int firstRow;
   static int secondRow;
   static int columnCount;
   static int thirdRow;
   static int lastIndex;
   static int level;
   static int bottomRow;
   static int pendingValue;
   static int pendingLimit;
   static int levelLimit;
   static int[] menuOffsets;
   static int[] levelLinks;
   static int lastSpawn;
   static int selectedStage;
   static int selectedEnemy;
   static int enemyCount;
   static int[][] enemyTable;
   static int[][][] layerTiles;
   static int[][][] mapData;
   static int[][][] animationData;
   static int[] frameTable;
   static int bonusLevel;
   static int[] offsets;
   static int[][][][] animationTable;
   static int savedBranch;
   static boolean restoreState;
   static boolean hasExtra;
   static boolean dragLocked;
   static int dragX;
   static int dragY;
   static int frameStep;
   static boolean canScroll;
   public static boolean autoPlay;
   static int offsetBase;
   private static int lineHeight;
   /**
    * The twenty-entry arrays markedFlags, enabledFlags, slotValues, unitIds, counts and
    * pendingFlags all get the same length in the static block, so one index can address all of
    * them.
    */
   private static int lastCashValue;
   static int pendingType;
   public static int pageSlot;
   static int[] keyList;
   static int pageCursor;
   static boolean firstHitActive;
   static boolean firstHitDone;
   static boolean secondHitActive;
   static boolean secondHitDone;
   static boolean thirdHitActive;
   static boolean thirdHitDone;
   static boolean fourthHitActive;
   static boolean fourthHitDone;
   static int upgradeCount;
   private static int[] cursorRect;
   private static int[] cursorPoint;
   static int selectedSlot;
   static int menuState;
   static int lastRow;
   static int savedScrollX;
   static int homeX;
   static int homeY;
   static boolean savedAutoPlay;
   static int savedMode;
   static int[][] effectTable;
   static int selectedEffect;
   public static int revision;
   static int lastHeader;
   static int lastNetwork;
   public static int startRow;
   static boolean cheatsEnabled;
   static int popupState;
   static boolean exitPending;
   static boolean exitConfirmed;
   static int urlIndex;
   static int[] unitSelection;
   static int hintIndex;
   static boolean hasHint;
   static boolean hintShown;
   private static int touchCount;
   private static int[] touchHistory;
   private static long lastTouchTime;
   private static long lastTickTime;
   static int animIndex;
   static int animCount;
   static int launchIndex;
   static MapLoader mapLoader;
   public static Actor mapHolder;
   static boolean fullscreen;
   static int scoreMin;
   static int scoreMax;
   private static int swipeOffset;
   private static int swipeState;
   static int scoreCurrent;
   static int[] playerSlots;
   static int pauseStart;
   static int[] slotCounts;
   public static byte[][] compressedMaps;
   static int scoreBest;
   static int[] itemCounts;
   static String[] labelTexts;
   static int[] labelX;
   static int[] labelY;
   static int[] labelW;
   static int[] labelH;
   public static int mode;
   private static int[] slotOrder;
   static Sprite[] sprites;
   static short[][] layer0;
   static short[][] itemTiles;
   static short[][] layer2;
   static short[][] layer3;
   static short[][] enemyTiles;
   static short[][] layer5;
   static short[][] layer6;
   static short[][] layer7;
   static byte[][] attrib0;
   static byte[][] attrib1;
   static byte[][] attrib2;
   static short[][] doorTiles;
   static short[][] coinTiles;
   static short[][] keyTiles;
   static int[][] cooldownTable;
   private static int[][] levelThresholds;
   static int[][] mapTypes;
   private static int[][] menuLayout;
   private static int scrollOffsetX;
   private static int scrollOffsetY;
   private static boolean paused;
   private static boolean isTouchMode;
   private static int resumeIndex;
   private static int itemCount;
   private static int itemIndex;
   public static boolean loading;
   private static boolean bannerVisible;
   private static boolean bannerPending;
   private static boolean returnToMenu;
   public static boolean canPlay;
   public static int waitTicks;
   public static boolean isLoading;
   public static int waitLimit;
   public static int[] visibleX;
   private static boolean needsInit;
   private static boolean soundChanged;
   private static int menuPage;
   private static int menuReturnTime;
   private static int optionsPage;
   private static int optionsReturnTime;
   static int[] screenBounds;
   static int cursorX;
   static int cursorY;
   static boolean animating;
   static int hintDelay;
   static int currentMode;
   static int difficulty;
   /**
    * Ten empty strings that serve as placeholder arguments. showReceipt overwrites slots 0 and 1
    * before each replacement, and the other slots keep whatever they last held.
    */
   static String[] formatArgs;
   static final int[][] unitTable;
   public static boolean[] soundFlags;
   public static int[] coordX;
   public static boolean[] slotUsed;
   private static int hintTimer;
   private static boolean musicOn;
   public static boolean hasSound;
   public static boolean isPaused;
   private static byte[] saveBytes;
   static short[][][] levelTiles;
   static short[][][] levelTilesCopy;
   static short[][] attrs;
   static String[][] labels;
   static int tileAnimIndex;
   public static Sprite[] cameras;
   static int gcCounter;
   public static int[] cellBounds;
   public static int[] cellSizes;
   private static int[] clipSave;
   static String statusText;
   public static int slotTotal;
   public static int slotSelection;
   public static int[] slotX;
   public static int[] slotY;
   public static String[] slotLabels;
   public static int[] slotW;
   public static int[] slotH;
   public static int[] slotFlags;
   public static int[][] levelData;
   private static int entryCount;
   private static byte[][] entryData;
   private static byte[][] entryMasks;
   private static byte[][] entryExtras;
   static boolean[] dirtyFlags;
   static boolean[] loadedFlags;
   private static boolean musicLoaded;
   static boolean queueActive;
   static int queueSize;
   static int queueIndex;
   static int queueTail;
   static int queueHead;
   static int queueCapacity;
   static int queueCount;
   static int queueMax;
   static int queueMin;
   static int queueBase;
   static int[] queueX;
   static int[] queueDelay;
   static int[] queueY;
   static int[] queueW;
   static int[] queueH;
   static int queueFirst;
   static int queueLast;
   static int queueStride;
   static int queueOffset;
   static int queueTotal;
   static int activeStage;
   static boolean stagePaused;
   static boolean isBlocked;
   static int stageCount;
   static boolean stageLocked;
   static boolean stageOpen;
   static boolean stageCleared;
   static boolean stageFailed;
   static int payTier;
   static int[][] bonusTable;
   static int bonusCount;
   static int[][] itemStates;
   public static Actor[] actors;
   static int viewScale;
   static int viewOffset;
   public static Actor currentMap;
   static Actor[] activeSprites;
   static int bonusAmount;
   static int baseScore;
   static int partnerScore;
   static int extraScore;
   static int basePayout;
   private static int scoreBonus;
   static int selectedPlan;
   static int totalScore;
   static int planIndex;
   static int planSlot;
   static int planBonus;
   static int planPenalty;
   static int planCount;
   private static boolean warnShown;
   static Level currentLevel;
   static Level levelCopy;
   static int pendingPlan;
   static int attackPhase;
   static int pendingPhase;
   static int lastMenu;
   static int currentBranch;
   static int currentSlot;
   static int prevX;
   static int prevY;
   static int targetX;
   static int targetY;
   static int[] stepValues;
   static int bonusStage;
   static int byteCounter;
   static int altCol;
   static boolean shopOpen;
   private static int headerTimer;
   static boolean headerDrawn;
   private static boolean animPlayed;
   static boolean showHeader;
   static boolean showFooter;
   static boolean showPrices;
   static boolean loaded;
   static int selectedLevel;
   static int stage;
   private static int stageTimeout;
   static int menuIndex;
   static int[][] levelStats;
   static int[][] shopGrid;
   static int[] levelTimes;
   static int[] levelCosts;
   static int shopX;
   static int shopY;
   static int shopWidth;
   static int shopHeight;
   static int shopRows;
   static int shopColumns;
   static int shopScroll;
   static int shopCursor;
   static int shopPage;
   static int shopPages;
   static int shopItem;
   static int shopCost;
   static int shopStock;
   static int shopDiscount;
   static int shopTax;
   static int shopTotal;
   static int shopPaid;
   static int shopChange;
   public static short[][] costs;
   public static short[][] prices;
   public static byte[][][] binaryData;
   public static int[][] selectedUnits;
   public static int unitCount;
   public static int unitPage;
   static int unitCursor;
   static int unitScroll;
   static int unitFilter;
   public static long startTime;
   private static Sprite[] buttons;
   private static boolean needsGc;
   /**
    * Set to 7 by showReceipt once the receipt message is built.
    */
   public static int nextCutscene;
   private static boolean hasPendingItem;
   public static boolean isAwarded;
   /**
    * Holds the receipt text: first the raw text for id 528, then the same text with its %
    * placeholders replaced.
    */
   private static String message;
   public static int nextState;
   public static boolean cutsceneActive;
   public static int cutsceneStage;
   public static int cutsceneTimer;
   public static int cutsceneTarget;
   public static int cutsceneNext;
   public static boolean cutsceneSkippable;
   public static int cutsceneGroup;
   public static int cutsceneAux;
   public static int cutsceneCount;
   public static boolean hasQueuedStage;
   public static boolean needsRepaint;
   static int[] activeIndices;
   static int actionId;
   static int heldAction;
   static int activeIndex;
   static int cursorSub;
   static int shopLevel;
   static boolean isFirstRound;
   static int visibleRows;
   static int savedCursor;
   static int lastKey;
   static int pendingState;
   static int focusIndex;
   static int focusX;
   static int focusY;
   private static int animSpeed;
   private static int moveStep;
   static int itemPrice;
   static boolean keyRepeat;
   static int[] opponentX;
   static int[] opponentY;
   static int dragSource;
   static int dragTarget;
   static int dragIndex;
   static int dragFlag;
   static boolean dropPending;
   static boolean soundPending;
   static int highlightIndex;
   public static int spinAngle;
   public static int spinSpeed;
   public static boolean isSpinning;
   static boolean hasAchievement;
   static int achievementIndex;
   static boolean achievementShown;
   public static boolean[] flagArray;
   public static int[] spriteX;
   public static int[] spriteY;
   public static int[] spriteWidth;
   public static int[] spriteHeight;
   public static int[] spriteFrame;
   public static int[] spriteFlags;
   static boolean networkReady;
   private static int[] specialIds;
   static int[] rowCache;
   static int[] pageCache;
   static int rowCacheIndex;
   static int[] rowBuffer;
   static int[] rowBackup;
   static int rowBufferIndex;
   static boolean hasAnim;
   static boolean needsRefresh;
   public static int animX;
   public static int animY;
   public static int animStep;
   static boolean hasUrl;
   private static String linkText;
   private static int[][] animFrames;
   private static int[][] animTimes;
   public static int cursorRow;
   public static int cursorColumn;
   public static boolean isAnimating;
   public static Actor pendingSprite;
   /**
    * Starts null and is not set anywhere in this class's initializer.
    */
   public static Graphics screenGraphics = null;
   static boolean isStarted;
   static int gameState;
   private static long lastFrameTime;
   static boolean painting;
   /**
    * The default size is 240 by 320. The real geometry constants above come from Screen, not from
    * these values.
    */
   static int defaultWidth = 240;
   static int defaultHeight = 320;
   private static Display display;
   private static boolean running;
   static MIDlet midlet;
   /**
    * At 33 milliseconds a frame this works out to about 30 frames per second (1000 / 33 ≈ 30).
    */
   private static int frameDelay = 33;
   private long frameStart;
   private static int sleepMillis = -1;
   static int repaintCount;
   private static long pauseTime;
   private static int keyState;
   private static int keyPressed;
   static boolean launchPending = false;
   private static String launchUrl = null;
   private static int heldKey;
   private static int heldTicks;
   private static int releasedKey;
   private static int pressedKey;
   private static int gameKey;
   /**
    * Starts at -9999 instead of 0 or -1, the starting value used by most other fields.
    */
   private static int lastKeyCode = -9999;
   private static int repeatTimer;
   private static Hashtable cache;
   private static Hashtable secondaryCache;
   private static int bitCount = 25;
   /**
    * One full turn is 256 steps; this matches trigScale, so fullTurn below also comes out as 256.
    */
   static final int angleSteps;
   static Random random;
   static int randomSeed;
   static int randomValue;
   private static int[] sineTable;
   private static int[] cosineTable;
   private static int trigScale;
   /**
    * Derived from trigScale in the static block: 90 * 256 / 360 = 64 steps.
    */
   static final int quarterTurn;
   private static int halfTurn;
   private static int threeQuarterTurn;
   private static int fullTurn;
   private static String currentName;
   private static InputStream dataStream;
   private static int streamPos;
   private static int dataEnd;
   private static short chunkCount;
   private static int[] pageOffsets;
   private static short pageCount;
   private static short[] pageStarts;
   private static int currentPage;
   static int pageSize;
   private static byte[] readBuffer;
   private static byte[][] dataChunks;
   private static int dataIndex;
   /**
    * Set to "UTF-8" in the static block, a charset every Java platform must support.
    */
   private static String encoding;
   private static int[] chunkSizes;
   private static byte[][] textChunks;
   private static int[] textOffsets;
   private static int[][] textRanges;
   private static RecordStore recordStore;
   private static int recordId;
   private static int[] recordSizes;
   private static int[][] cachedTables;
   private static int cachedIndex;
   private static int[][] cachedLevels;
   private static int cachedCount;

   static {
      // Runs once, when the class is first initialized. Order matters in several places: trigScale
      // must be set before the turn constants are computed, keyCodes before keyCount, and
      // levelData before entryCount and the arrays sized by it. The block reads Screen.width and
      // Screen.height, so Screen is initialized first and its size at that moment is fixed into
      // the final constants.
      angleSteps = 256;
      trigScale = 256;
      // angles measured in trigScale steps per full turn
      quarterTurn = 90 * trigScale / 360;
      // With trigScale 256 the integer results are 128, 192 and 256. Each product is formed before
      // the division, so no fractional steps are lost: 270 * 256 = 69120, and 69120 / 360 = 192
      // exactly.
      halfTurn = 180 * trigScale / 360;
      threeQuarterTurn = 270 * trigScale / 360;
      fullTurn = 360 * trigScale / 360;
      dataIndex = 0;
      char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
      encoding = "UTF-8";
      cachedIndex = 0;
      cachedLevels = null;
      cachedCount = 0;
      // Final static fields must be assigned exactly once in this block; the compiler rejects any
      // path that skips or repeats one of them.
      screenWidth = Screen.width;
      screenHeight = Screen.height;
      // Both centre values use a right shift, which rounds down for an odd size: a height of 321
      // gives 160.
      startX = Screen.width >> 1;
      centerY = Screen.height >> 1;
      hasSaveData = false;
      inMenu = false;
      isActive = false;
      levelPathData = null;
      currentState = -1;
      previousState = -1;
      demoMode = false;
      checkLicense = false;
      redrawNeeded = false;
      firstFrame = false;
      pendingSwitch = false;
      currentScreen = -1;
      baseTime = -1;
      nextScreen = -1;
      hasPainted = true;
      showCursor = true;
      cursorSprite = null;
      activeMenu = null;
      textBuffer = new StringBuffer();
      appName = null;
      loadIndex = 1;
      levelNumber = 0;
      gameMode = 0;
      levelCounter = 0;
      lastCode = -1;
      stepCounter = -1;
      buildingCount = -1;
      // 700 shifted left by 8 bits, which is 700 * 256 = 179200.
      scrollSpeed = 700 << 8;
      // The assignment in parentheses sets keyCodes first, and keyCount then takes its length,
      // here 50.
      keyCount = (keyCodes = new int[]{2, 7, 8, 9, 10, 63, 25, 26, 23, 22, 13, 17, 78, 15, 14, 16, 19, 39, 41, 55, 49, 76, 77,
            32, 30, 31, 33, 34, 75, 62, 70, 61, 38, 58, 66, 24, 64, 60, 4, 59, 71, 51, 35, 46, 43, 67, 81, 3, 5, 6}).length;
      flags = null;
      visibleFlags = null;
      actionDone = null;
      hp = null;
      frameCounters = null;
      cooldown = null;
      bitmapData = null;
      baseName = null;
      menu = new Menu();
      currentFrame = -1;
      layoutSizes = new int[4];
      // Twenty parallel slots, all allocated at the same length; see the fields declared with
      // them.
      markedFlags = new boolean[20];
      enabledFlags = new boolean[20];
      slotValues = new int[20];
      unitIds = new int[20];
      counts = new int[20];
      pendingFlags = new boolean[20];
      anchorX = -1;
      hasTarget = false;
      isSelecting = false;
      lastTime = -1;
      firstRow = -1;
      secondRow = -1;
      columnCount = -1;
      thirdRow = -1;
      lastIndex = -1;
      level = -1;
      bottomRow = -1;
      pendingValue = -1;
      pendingLimit = 1000;
      menuOffsets = new int[3];
      levelLinks = new int[3];
      selectedEnemy = -1;
      frameTable = new int[3];
      offsets = new int[3];
      savedBranch = -1;
      restoreState = false;
      hasExtra = false;
      dragLocked = false;
      canScroll = false;
      autoPlay = false;
      lineHeight = 100;
      pageSlot = 0;
      // Five fixed values, kept separate from keyCodes.
      keyList = new int[]{42, 41, 44, 43, 45};
      pageCursor = 0;
      cursorRect = new int[4];
      cursorPoint = new int[4];
      selectedSlot = -1;
      menuState = -1;
      lastRow = -1;
      savedAutoPlay = false;
      // A 24 by 4 table of zeros until other code fills it.
      effectTable = new int[24][4];
      lastHeader = -1;
      lastNetwork = -1;
      startRow = -1;
      cheatsEnabled = false;
      popupState = -1;
      exitPending = false;
      exitConfirmed = false;
      urlIndex = -1;
      unitSelection = new int[2];
      hintShown = false;
      touchHistory = new int[4];
      lastTickTime = 10000L;
      animIndex = -1;
      animCount = -1;
      launchIndex = -1;
      mapLoader = null;
      fullscreen = false;
      scoreMin = -1;
      scoreMax = -1;
      playerSlots = new int[5];
      slotCounts = new int[4];
      itemCounts = new int[7];
      labelTexts = new String[7];
      labelX = new int[7];
      labelY = new int[7];
      labelW = new int[7];
      labelH = new int[7];
      mode = 2;
      sprites = new Sprite[57];
      // A jagged table: its six rows hold 1, 3, 24, 3, 2 and 1 entries, so code reading it must
      // use each row's own length.
      menuLayout = new int[][]{{5}, {1, 2, 5},
            {18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5}, {1, 2, 5},
            {2, 5}, {5}};
      paused = false;
      isTouchMode = true;
      bannerVisible = true;
      bannerPending = true;
      returnToMenu = true;
      canPlay = true;
      visibleX = new int[4];
      needsInit = true;
      soundChanged = false;
      menuReturnTime = -1;
      optionsReturnTime = -1;
      // Covers the whole screen, from the origin to the width and height read from Screen when the
      // class was initialized.
      screenBounds = new int[]{0, 0, Screen.width, Screen.height};
      animating = false;
      hintDelay = 10;
      int[] defaultBounds = {0, 0, Screen.width, Screen.height};
      difficulty = 0;
      // Ten slots, each starting as an empty string rather than null, so a placeholder can be
      // replaced before any value has been set.
      formatArgs = new String[]{"", "", "", "", "", "", "", "", "", ""};
      int[] limits = {25, 100};
      // A final reference to rows of three ints each. Several rows have -1 in the first column
      // where the others have a non-negative value. The reference is final but the arrays are not,
      // so their contents can still be changed.
      unitTable = new int[][]{{0, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3},
            {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {2, 1, 3}, {3, 0, 4}, {4, 0, 4}, {5, 0, 4}, {6, 0, 7}, {7, 0, 2},
            {8, 0, 5}, {-1, 0, 4}, {-1, 0, 6}, {9, 0, 4}, {10, 0, 4}, {11, 0, 5}, {12, 0, 5}, {13, 0, 6},
            {-1, 0, 6}, {-1, 0, 6}, {-1, 0, 6}, {14, 0, 6}, {15, 0, 2}, {16, 0, 4}, {-1, 0, 4}, {16, 0, 5},
            {-1, 0, 2}, {-1, 0, 7}, {-1, 0, 6}, {20, 0, 6}, {-1, 0, 6}, {-1, 0, 2}, {-1, 0, 2}, {-1, 0, 6},
            {17, 0, 6}, {-1, 0, 6}, {18, 0, 5}, {-1, 0, 4}, {-1, 0, 6}, {-1, 0, 6}, {19, 0, 5}};
      soundFlags = new boolean[2];
      coordX = new int[1];
      slotUsed = new boolean[1];
      // Starts at 15000 and is given no other value in this block.
      hintTimer = 15000;
      musicOn = true;
      hasSound = false;
      isPaused = false;
      levelTiles = null;
      levelTilesCopy = null;
      attrs = null;
      labels = null;
      tileAnimIndex = -1;
      cameras = null;
      // Starts at 62 and is given no other value in this block.
      gcCounter = 62;
      cellBounds = new int[4];
      cellSizes = new int[4];
      clipSave = new int[4];
      slotX = new int[10];
      slotY = new int[10];
      slotLabels = new String[10];
      slotW = new int[10];
      slotH = new int[10];
      slotFlags = new int[10];
      // The chained assignment runs from the inside out: levelData gets one ten-value row whose
      // last two values are the screen width and height, entryCount takes its length of 1, and
      // entryData is sized by it. entryMasks, entryExtras, dirtyFlags and loadedFlags below use
      // the same count, so there is one slot each per levelData row.
      entryData = new byte[entryCount = (levelData = new int[][]{{0, 2, 1, 33, 256, 0, 0, 0, Screen.width, Screen.height}}).length][];
      entryMasks = new byte[entryCount][];
      entryExtras = new byte[entryCount][];
      dirtyFlags = new boolean[entryCount];
      loadedFlags = new boolean[entryCount];
      musicLoaded = false;
      // The five queue arrays all have 15 entries and are meant to be indexed together.
      queueX = new int[15];
      queueDelay = new int[15];
      queueY = new int[15];
      queueW = new int[15];
      queueH = new int[15];
      activeStage = -1;
      stagePaused = false;
      isBlocked = true;
      stageLocked = false;
      stageOpen = true;
      stageCleared = false;
      stageFailed = false;
      bonusCount = -1;
      // Sixteen actor slots, all null at first.
      actors = new Actor[16];
      // Starts at 256, the same value used as the trig scale.
      viewScale = 256;
      activeSprites = null;
      totalScore = -1;
      planSlot = -1;
      planCount = -1;
      warnShown = false;
      pendingPhase = -1;
      lastMenu = -1;
      prevX = -1;
      prevY = -1;
      targetX = -1;
      targetY = -1;
      stepValues = new int[4];
      shopOpen = false;
      headerDrawn = false;
      animPlayed = false;
      showHeader = true;
      showFooter = false;
      showPrices = false;
      loaded = false;
      selectedLevel = -1;
      stage = -1;
      stageTimeout = -1;
      shopGrid = null;
      levelTimes = new int[7];
      levelCosts = new int[7];
      selectedUnits = new int[20][2];
      startTime = -1L;
      needsGc = true;
      hasPendingItem = false;
      isAwarded = false;
      cutsceneActive = false;
      cutsceneStage = 2;
      cutsceneTarget = -1;
      cutsceneNext = -1;
      cutsceneSkippable = true;
      hasQueuedStage = false;
      needsRepaint = false;
      // An empty array instead of null, so its length can be read without a null check.
      activeIndices = new int[0];
      actionId = -1;
      heldAction = -1;
      isFirstRound = false;
      visibleRows = 7;
      lastKey = -1;
      pendingState = -1;
      focusX = screenWidth / 2;
      focusY = screenHeight / 2;
      keyRepeat = false;
      opponentX = new int[4];
      opponentY = new int[4];
      dragSource = -1;
      dragIndex = 0;
      dropPending = false;
      soundPending = false;
      highlightIndex = -1;
      isSpinning = false;
      hasAchievement = false;
      achievementShown = false;
      flagArray = new boolean[]{false, false};
      spriteX = new int[4];
      spriteY = new int[4];
      spriteWidth = new int[4];
      spriteHeight = new int[4];
      spriteFrame = new int[4];
      spriteFlags = new int[4];
      networkReady = false;
      specialIds = new int[]{5, 6, 9, 12, 14, 28, 29, 30, 35, 36, 37, 38, 39, 43, 44, 45, 43, 44, 45, 51, 52, 53, 61, 63,
            81};
      rowCache = null;
      pageCache = null;
      rowCacheIndex = -1;
      rowBuffer = null;
      rowBackup = null;
      rowBufferIndex = -1;
      hasAnim = false;
      needsRefresh = false;
      hasUrl = false;
      // animFrames and animTimes have the same 6 by 22 shape, so an entry in one matches the entry
      // at the same index in the other.
      animFrames = new int[6][22];
      animTimes = new int[6][22];
      isAnimating = false;
      pendingSprite = null;
   }

   /**
    * Acts on previousState: 1 sends key 13 to processKey with both flags false and argument 0, 2
    * deselects id 19, and 6 sends screen event 14 with arguments 1 and 0. The values 0, 3, 4 and
    * 5, the starting value -1 and any other value do nothing.
    */
   private static void handleDeferredCommand() {
      switch(previousState) {
      case 0:
         return;
      case 1:
         processKey(13, false, false, 0);
         return;
      case 2:
         ScreenController.deselectById(19);
         return;
      case 3:
      // Case 3 leads into default and then breaks out, which has the same effect as returning.
      default:
         break;
      case 4:
         return;
      case 5:
         return;
      case 6:
         dispatchScreenEvent(14, 1, 0);
      }

   }

   /**
    * Called as the last step of showReceipt. The change is done only through static flags, so code
    * that reads them sees the new state on its next pass.
    */
   static void reset() {
      redrawNeeded = true;
      inMenu = false;
      isActive = true;
   }

   /**
    * The value comes straight from demoMode, which starts false; this method has no side effects.
    */
   static boolean isReady() {
      return demoMode;
   }

   /**
    * Builds and shows the purchase result. The row is the product index minus one, plus four for
    * cash: product 2 paid in cash reads levelPathData[5][0], and product 2 paid otherwise reads
    * row 1. A product index of 0 with a non-cash payment gives row -1 and throws
    * ArrayIndexOutOfBoundsException. A null payment type throws NullPointerException at the equals
    * call.
    */
   private void showReceipt() {
      int index = items.getProductIndex() - 1;
      int cashFlag;
      // cash payments use the rows after the first four
      if ((cashFlag = items.getPaymentType().equals("Cash") ? 1 : 0) != 0) {
         index += 4;
      }

      int value = levelPathData[index][0];
      // The gain is applied before the message is built, so the message always shows the value
      // just credited.
      applyGain(cashFlag, value, true);
      message = getText(528);
      // Slot 0 gets the credited number as text; for example, a value of 150 gives "150".
      formatArgs[0] = new StringBuffer().append("").append(value).toString();
      // Slot 1 gets text 69 for cash payments and text 67 for the rest.
      formatArgs[1] = getText(cashFlag == 1 ? 69 : 67);
      // Every %-marked placeholder in text 528 is replaced from formatArgs; the result replaces
      // the unformatted message.
      message = Panel.replacePlaceholders(message, formatArgs, '%');
      Panel.tickTimer();
      nextCutscene = 7;
      // Only the first set flag, checked in the order 39, 40, 18, starts a follow-up. If none is
      // set, no follow-up runs and the steps after this chain still run.
      if (flags[39]) {
         processKey(39, false, false, 0);
      } else if (flags[40]) {
         ScreenController.closeAll();
      } else if (flags[18]) {
         processKey(18, false, false, 0);
      }

      // The wait is decreased and reset is called after the message and follow-up are set up. The
      // order is cleared only after its product index and payment type have been read above.
      Panel.decrementWait();
      reset();
      items.clearOrder();
      PetManager.refresh();
   }

   /**
    * Does nothing while lastSelection is negative. A code that passes isValidCode goes on to
    * showReceipt and lastSelection keeps its value. A code that fails is reported once as an error
    * and then cleared.
    */
   private void showPendingOrder() {
      if (lastSelection >= 0) {
         if (items.isValidCode(lastSelection)) {
            // This branch does not reset lastSelection, so calling the method again with the same
            // code shows the receipt again.
            this.showReceipt();
         } else {
            // The loop below adds zeros in front until the text is five characters long: 42
            // becomes "00042". A code with five or more digits, such as 123456, stays as it is.
            String text;
            // pad the code with leading zeros to five digits
            for(text = new StringBuffer().append("").append(lastSelection).toString(); text.length() < 5; text = new StringBuffer().append("0").append(text).toString()) {
            }

            // The queued line is text 532, one space and the padded code, queued with type 0, -1
            // and a null last argument.
            enqueueCommand(0, new StringBuffer().append(getText(532)).append(" ").append(text).toString(), -1, null);
            // Cleared so that a later call does not report the same invalid code again.
            lastSelection = -1;
         }
      }

   }

   /**
    * Starts screen animation 1 with both flags true; no state in this class changes here.
    */
   public static void openMainMenu() {
      ScreenController.startAnimation(1, true, true);
   }
}
