/*
 * Holds the game's shared state as static fields on a single canvas class, which also runs as a
 * Runnable. A static initializer sets every field once, in a fixed order, from screen-size
 * constants and literal tables. The instance and static methods read and change that state as the
 * game runs. One flow settles a shop purchase: it charges the player, formats a confirmation
 * message, picks a follow-up action from unlock flags, and then resets the frame flags and closes
 * the shop. A dispatcher maps the current command state to a menu or event call.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every field is static, so each instance reads and writes the same single copy of the state.
 */
public final class GameEngine extends Canvas implements Runnable {
    /**
     * The four screen fields are final and are set exactly once in the static block from
     * ScreenSize. Code later in that block, such as centerX, depends on them already holding
     * values.
     */
    static final int screenWidth;
    static final int screenHeight;
    static final int halfScreenWidth;
    static final int halfScreenHeight;
    /**
     * loaded, hasCharges and hasIcons are plain flags. resetFrameState always leaves hasCharges
     * false and hasIcons true.
     */
    static boolean loaded;
    static boolean hasCharges;
    static boolean hasIcons;
    /**
     * purchaseSelection reads column 0 of a row as the amount to spend. Rows 0 to 3 serve the
     * non-Cash currency and rows 4 to 7 serve Cash, so the grid must have at least eight rows
     * before a purchase runs.
     */
    static int[][] tileGrid;
    private static int menuCommand;
    /**
     * runCommand switches on commandState. Its starting value of -1 falls through to the default
     * branch, so no action runs until another value is stored.
     */
    private static int commandState;
    private static boolean active;
    private static boolean iapAvailable;
    static boolean frameRequested;
    static boolean paused;
    private static boolean suspended;
    public static boolean busy;
    /**
     * The three slot indices use -1 to mean no slot. Any other value indexes the 20-entry slot
     * arrays below.
     */
    public static int selectedSlot;
    private static int previousSlot;
    public static int hoverSlot;
    public static boolean showHud;
    public static boolean showCursor;
    private static Sprite cursorSprite;
    public static Sprite overlaySprite;
    private static StringBuffer textBuffer;
    public static String pendingText;
    private static int zoom;
    public static int frameCount;
    public static int tickCount;
    public static int elapsed;
    static int touchX;
    static int touchY;
    static int touchId;
    /**
     * Stored as 8.8 fixed point, so 700 << 8 = 179200 stands for 700.0. Dividing by 256 or
     * shifting right by 8 gives back the whole part.
     */
    private static int fixedSpeed;
    /**
     * itemCount is taken from this array's length in a single assignment, so it stays at 50 and
     * always matches the array if ids are added or removed.
     */
    static final int[] itemIds;
    static final int itemCount;
    /**
     * Starts as null. purchaseSelection indexes entries 39, 40 and 18, so the array must exist and
     * hold at least 41 entries before any purchase is settled.
     */
    static boolean[] unlockedFlags;
    static boolean[] visibleFlags;
    static boolean[] enabledFlags;
    static int[] itemValues;
    static int[][] itemTable;
    static int[] itemPrices;
    static int[] itemStock;
    static String itemLabel;
    public static GameData gameData;
    public static int selection;
    public static int[] bounds;
    /**
     * These six arrays run in parallel over the same 20 slot indices. Resize all of them together
     * so that a slot index is valid in each one.
     */
    public static boolean[] slotUsed;
    public static boolean[] slotVisible;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotType;
    public static boolean[] slotActive;
    public static int focusIndex;
    public static boolean dragging;
    public static boolean dragMoved;
    private static boolean firstFrame;
    static int targetX;
    static int targetY;
    static int targetId;
    static int sourceX;
    static int sourceY;
    static int sourceId;
    static int pathStart;
    static int pathEnd;
    static int pathLength;
    static int pathStep;
    static int delayMillis;
    /**
     * Each button and icon array has three entries. buttonPressed and iconPressed hold -1 when
     * nothing is pressed.
     */
    static int[] buttonX;
    static int[] buttonY;
    static int buttonPressed;
    static int[] iconX;
    static int[] iconY;
    static int iconPressed;
    static boolean scrolling;
    static boolean zooming;
    static boolean panning;
    private static boolean locked;
    public static boolean autoSave;
    public static boolean debugMode;
    static boolean vibrationOn;
    static boolean tutorialDone;
    private static int volume;
    static boolean menuOpen;
    static boolean dialogOpen;
    public static int menuPage;
    static int[] menuStrings;
    static int menuCursor;
    private static int[] rowTop;
    private static int[] rowBottom;
    static int scrollX;
    static int scrollY;
    static int scrollTarget;
    static boolean scrollEnabled;
    /**
     * Holds 24 rectangles of four ints each.
     */
    static int[][] rectangles;
    static int effectType;
    static int effectTimer;
    public static int effectLevel;
    static int[] effectPos;
    static boolean effectActive;
    static int arrowX;
    static int arrowY;
    static int[] arrowTarget;
    static boolean arrowVisible;
    private static int[] clipRect;
    private static long saveInterval;
    static int popupType;
    static int popupArg;
    static int popupResult;
    static Popup popup;
    static boolean popupVisible;
    static int listTop;
    static int listSize;
    static int[] listItems;
    static int[] listRect;
    static int[] rewardIds;
    static String[] rewardNames;
    static int[] rewardAmounts;
    static int[] rewardIcons;
    static int[] rewardX;
    static int[] rewardY;
    public static int speedFactor;
    /**
     * Fixed at 57 entries, all null until they are filled.
     */
    static Sprite[] sprites;
    /**
     * Six rows of different lengths, from one entry up to 24. The rows are literal tables and are
     * not computed here.
     */
    private static int[][] tabOrders;
    private static boolean muted;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static boolean effectsEnabled;
    public static boolean hintsEnabled;
    public static boolean fastMode;
    public static boolean nightMode;
    public static boolean tipsEnabled;
    public static boolean offlineMode;
    public static boolean notificationsEnabled;
    private static boolean animationsEnabled;
    public static boolean cloudsEnabled;
    public static int[] menuRect;
    private static boolean redrawAll;
    private static boolean redrawPartial;
    private static int dirtyX;
    private static int dirtyY;
    /**
     * Starts at {0, 0, width, height}, which covers the whole screen.
     */
    static int[] viewport;
    static boolean viewportChanged;
    static int scrollSpeed;
    static int animStep;
    static int animTarget;
    /**
     * Ten reusable argument slots for GameUtil.fillTemplate. purchaseSelection overwrites only
     * slots 0 and 1, so the other slots keep whatever an earlier caller left in them.
     */
    static String[] argBuffer;
    /**
     * Holds 48 rows of three ints each. Only rows 0 to 11 have 1 in the middle column, and many
     * rows have -1 in the first column. Code that indexes the table must stay below 48.
     */
    static final int[][] actionTable;
    public static boolean[] softKeyVisible;
    /**
     * A one-element array can be handed to a method that writes its result into element 0. The
     * caller then reads the value back after the call.
     */
    public static int[] counterHolder;
    public static boolean[] flagHolder;
    private static int autoSaveDelay;
    private static boolean firstLaunch;
    /**
     * Thirteen store names. recordDirty is also sized 13, one flag per name at the same index, so
     * adding a store means growing both arrays.
     */
    private static String[] recordStoreNames;
    /**
     * A single 4000-byte buffer that is allocated once and reused.
     */
    private static byte[] recordBuffer;
    private static int currentRecord;
    public static boolean[] recordDirty;
    public static int recordVersion;
    /**
     * Copied from recordVersion at class setup. recordVersion has no earlier assignment, so both
     * hold 0 at that point and start out equal.
     */
    public static int savedVersion;
    public static boolean saving;
    public static boolean loading;
    private static boolean saveFailed;
    public static boolean dataReset;
    /**
     * -1 marks that no save time has been recorded yet.
     */
    public static long lastSaveTime;
    static short[][][] animFrames;
    static short[][][] animOffsets;
    static short[][] animTimings;
    static String[][] animNames;
    static int animIndex;
    public static Sprite[] animSprites;
    static int frameDelay;
    public static int[] tabX;
    public static int[] tabY;
    public static int[] tabWidth;
    public static int[] noticeX;
    public static int[] noticeY;
    public static String[] noticeText;
    public static int[] noticeIcon;
    public static int[] noticeTimer;
    public static int[] noticeColor;
    /**
     * One row of ten ints whose last two are the screen width and height. layerCount comes from
     * the number of rows, and it sizes each per-layer array.
     */
    public static int[][] layerConfig;
    private static int layerCount;
    private static byte[][] layerData;
    private static byte[][] layerMask;
    private static byte[][] layerCache;
    static boolean[] layerLoaded;
    static boolean[] layerVisible;
    private static boolean layersReady;
    /**
     * Five parallel arrays with 15 particle slots each. particleCount starts at -1.
     */
    static int[] particleX;
    static int[] particleY;
    static int[] particleDx;
    static int[] particleDy;
    static int[] particleLife;
    static int particleCount;
    static boolean showGrid;
    static boolean showShadows;
    static boolean showDebug;
    static boolean showNames;
    static boolean showIcons;
    static boolean showBubbles;
    static boolean showFps;
    static boolean showWeather;
    private static boolean showCollisions;
    static boolean showPaths;
    static boolean showTrees;
    static boolean showWater;
    static boolean showFences;
    static boolean showPlots;

    static {
        // Statements run top to bottom, and later lines read fields set earlier. For example,
        // centerX uses screenWidth, so the screen fields must be assigned before it.
        angleSteps = 256;
        angleScale = 256;
        angle90 = 90 * angleScale / 360;
        angle180 = 180 * angleScale / 360;
        angle270 = 270 * angleScale / 360;
        angle360 = 360 * angleScale / 360;
        angleOffset = 0;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        encoding = "UTF-8";
        tableCount = 0;
        lookupTable = null;
        tableIndex = 0;
        screenWidth = ScreenSize.width;
        screenHeight = ScreenSize.height;
        // Shifting right by one halves the value and rounds down. A width of 240 gives 120, and an
        // odd width of 175 gives 87.
        halfScreenWidth = ScreenSize.width >> 1;
        halfScreenHeight = ScreenSize.height >> 1;
        loaded = false;
        hasCharges = false;
        hasIcons = false;
        tileGrid = null;
        menuCommand = -1;
        commandState = -1;
        active = false;
        iapAvailable = false;
        frameRequested = false;
        paused = false;
        suspended = false;
        busy = false;
        selectedSlot = -1;
        previousSlot = -1;
        hoverSlot = -1;
        showHud = true;
        showCursor = true;
        cursorSprite = null;
        overlaySprite = null;
        textBuffer = new StringBuffer();
        pendingText = null;
        zoom = 1;
        frameCount = 0;
        tickCount = 0;
        elapsed = 0;
        touchX = -1;
        touchY = -1;
        touchId = -1;
        // 8.8 fixed point
        fixedSpeed = 700 << 8;
        // The array is assigned and its length is read in a single expression. This keeps the
        // final itemCount tied to the table.
        itemCount = (itemIds = new int[]{2, 7, 8, 9, 10, 63, 25, 26, 23, 22, 13, 17, 78, 15, 14, 16, 19, 39, 41, 55, 49, 76, 77, 32,
                30, 31, 33, 34, 75, 62, 70, 61, 38, 58, 66, 24, 64, 60, 4, 59, 71, 51, 35, 46, 43, 67, 81, 3, 5, 6}).length;
        unlockedFlags = null;
        visibleFlags = null;
        enabledFlags = null;
        itemValues = null;
        itemTable = null;
        itemPrices = null;
        itemStock = null;
        itemLabel = null;
        gameData = new GameData();
        selection = -1;
        bounds = new int[4];
        slotUsed = new boolean[20];
        slotVisible = new boolean[20];
        slotX = new int[20];
        slotY = new int[20];
        slotType = new int[20];
        slotActive = new boolean[20];
        focusIndex = -1;
        dragging = false;
        dragMoved = false;
        firstFrame = true;
        targetX = -1;
        targetY = -1;
        targetId = -1;
        sourceX = -1;
        sourceY = -1;
        sourceId = -1;
        pathStart = -1;
        pathEnd = -1;
        pathLength = -1;
        pathStep = -1;
        delayMillis = 1000;
        buttonX = new int[3];
        buttonY = new int[3];
        buttonPressed = -1;
        iconX = new int[3];
        iconY = new int[3];
        iconPressed = -1;
        scrolling = false;
        zooming = false;
        panning = false;
        locked = false;
        autoSave = true;
        debugMode = false;
        vibrationOn = true;
        tutorialDone = false;
        volume = 100;
        menuOpen = false;
        dialogOpen = false;
        menuPage = 0;
        menuStrings = new int[]{42, 41, 44, 43, 45};
        menuCursor = 0;
        rowTop = new int[4];
        rowBottom = new int[4];
        scrollX = -1;
        scrollY = -1;
        scrollTarget = -1;
        scrollEnabled = false;
        rectangles = new int[24][4];
        effectType = -1;
        effectTimer = -1;
        effectLevel = -1;
        effectPos = new int[2];
        effectActive = false;
        arrowX = -1;
        arrowY = -1;
        arrowTarget = new int[2];
        arrowVisible = false;
        clipRect = new int[4];
        saveInterval = 10000L;
        popupType = -1;
        popupArg = -1;
        popupResult = -1;
        popup = null;
        popupVisible = false;
        listTop = -1;
        listSize = -1;
        listItems = new int[5];
        listRect = new int[4];
        rewardIds = new int[7];
        rewardNames = new String[7];
        rewardAmounts = new int[7];
        rewardIcons = new int[7];
        rewardX = new int[7];
        rewardY = new int[7];
        speedFactor = 2;
        sprites = new Sprite[57];
        // Rows are {2, 5}, {1, 2, 5}, a 24-entry row, {1, 2, 5}, {2, 5} and {5}, so a row index
        // must be between 0 and 5.
        tabOrders = new int[][]{{2, 5}, {1, 2, 5},
                {18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5}, {1, 2, 5},
                {2, 5}, {5}};
        muted = false;
        musicEnabled = true;
        soundEnabled = true;
        effectsEnabled = true;
        hintsEnabled = true;
        fastMode = false;
        nightMode = false;
        tipsEnabled = true;
        offlineMode = false;
        notificationsEnabled = true;
        animationsEnabled = true;
        cloudsEnabled = true;
        menuRect = new int[4];
        redrawAll = true;
        redrawPartial = false;
        dirtyX = -1;
        dirtyY = -1;
        viewport = new int[]{0, 0, ScreenSize.width, ScreenSize.height};
        viewportChanged = false;
        scrollSpeed = 10;
        int[] screenRect = {0, 0, ScreenSize.width, ScreenSize.height};
        animStep = 0;
        animTarget = -1;
        argBuffer = new String[]{"", "", "", "", "", "", "", "", "", ""};
        int[] percentRange = {25, 100};
        actionTable = new int[][]{{0, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 3},
                {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {2, 1, 3}, {3, 0, 4}, {4, 0, 4}, {5, 0, 4}, {6, 0, 7}, {7, 0, 2},
                {8, 0, 5}, {-1, 0, 4}, {-1, 0, 6}, {9, 0, 4}, {10, 0, 4}, {11, 0, 5}, {12, 0, 5}, {13, 0, 6},
                {-1, 0, 6}, {-1, 0, 6}, {-1, 0, 6}, {14, 0, 6}, {15, 0, 2}, {16, 0, 4}, {-1, 0, 4}, {16, 0, 5},
                {-1, 0, 2}, {-1, 0, 7}, {-1, 0, 6}, {20, 0, 6}, {-1, 0, 6}, {-1, 0, 2}, {-1, 0, 2}, {-1, 0, 6},
                {17, 0, 6}, {-1, 0, 6}, {18, 0, 5}, {-1, 0, 4}, {-1, 0, 6}, {-1, 0, 6}, {19, 0, 5}};
        softKeyVisible = new boolean[2];
        counterHolder = new int[1];
        flagHolder = new boolean[1];
        autoSaveDelay = 15000;
        firstLaunch = true;
        recordStoreNames = new String[]{"ENTITIES", "TERRAIN", "QUESTS", "INVENTORY", "GAME_STATE", "SHOP", "ACHIEVEMENTS", "CRECHE",
                "COLLECTIONS", "SEASONS", "CLINIC", "CONFIG", "RMS_CONSOLE"};
        recordBuffer = new byte[4000];
        currentRecord = -1;
        recordDirty = new boolean[13];
        savedVersion = recordVersion;
        saving = false;
        loading = false;
        saveFailed = false;
        dataReset = false;
        lastSaveTime = -1L;
        animFrames = null;
        animOffsets = null;
        animTimings = null;
        animNames = null;
        animIndex = -1;
        animSprites = null;
        frameDelay = 40;
        tabX = new int[4];
        tabY = new int[4];
        tabWidth = new int[4];
        noticeX = new int[10];
        noticeY = new int[10];
        noticeText = new String[10];
        noticeIcon = new int[10];
        noticeTimer = new int[10];
        noticeColor = new int[10];
        // This chain assigns layerConfig, then layerCount, then sizes layerData by that count.
        // With one config row, every per-layer array below has one entry.
        layerData = new byte[layerCount = (layerConfig = new int[][]{{0, 2, 1, 33, 256, 0, 0, 0, ScreenSize.width, ScreenSize.height}}).length][];
        layerMask = new byte[layerCount][];
        layerCache = new byte[layerCount][];
        layerLoaded = new boolean[layerCount];
        layerVisible = new boolean[layerCount];
        layersReady = false;
        particleX = new int[15];
        particleY = new int[15];
        particleDx = new int[15];
        particleDy = new int[15];
        particleLife = new int[15];
        particleCount = -1;
        showGrid = false;
        showShadows = true;
        showDebug = false;
        showNames = true;
        showIcons = true;
        showBubbles = true;
        showFps = false;
        showWeather = true;
        showCollisions = false;
        showPaths = true;
        showTrees = true;
        showWater = false;
        showFences = false;
        showPlots = false;
        showLabels = false;
        chunkIndex = -1;
        cells = new l[16];
        cellScale = 256;
        extraCells = null;
        dragStartX = -1;
        dragStartY = -1;
        dragItem = -1;
        dragLocked = false;
        placeX = -1;
        placeY = -1;
        placeType = -1;
        placeRotation = -1;
        placeCost = -1;
        placeOwner = -1;
        placeRect = new int[4];
        placeValid = false;
        placeConfirmed = false;
        placeBlocked = false;
        placeSnap = true;
        moveMode = false;
        sellMode = false;
        rotateMode = false;
        moveFromX = -1;
        moveFromY = -1;
        moveItem = -1;
        moveCells = null;
        questIds = new int[7];
        questProgress = new int[7];
        questTargets = new int[20][2];
        questStartTime = -1L;
        questsEnabled = true;
        bubbleX = -100;
        bubbleY = -100;
        bubbleVisible = false;
        bubbleActive = false;
        purchaseDone = false;
        purchaseStep = 2;
        offerIndex = -1;
        offerPrice = -1;
        offerAvailable = true;
        offerShown = false;
        offerAccepted = false;
        offerItems = new int[0];
        bannerX = -1;
        bannerY = -1;
        bannerVisible = false;
        bannerLines = 7;
        focusX = -1;
        focusY = -1;
        // Whole-number division, so odd sizes round down the same way the shifted half fields do.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        centered = false;
        shakeX = new int[4];
        shakeY = new int[4];
        shakeTimer = -1;
        shakePower = 0;
        zoomIn = false;
        zoomOut = false;
        zoomTarget = -1;
        seasonChanged = false;
        dayChanged = false;
        weekChanged = false;
        arrowPressed = new boolean[]{false, false};
        panelX = new int[4];
        panelY = new int[4];
        panelWidth = new int[4];
        panelHeight = new int[4];
        panelColor = new int[4];
        panelBorder = new int[4];
        panelOpen = false;
        decorationIds = new int[]{5, 6, 9, 12, 14, 28, 29, 30, 35, 36, 37, 38, 39, 43, 44, 45, 43, 44, 45, 51, 52, 53, 61, 63,
                81};
        growthStages = null;
        growthTimes = null;
        growthIndex = -1;
        harvestItems = null;
        harvestCounts = null;
        harvestIndex = -1;
        harvestReady = false;
        harvestShown = false;
        harvestPending = false;
        harvestDone = false;
        harvestFailed = false;
        gridColors = new int[6][22];
        gridShades = new int[6][22];
        gridDirty = false;
        selectedCell = null;
    }

    /**
     * Clears pause, asks for a new frame, and sets the charge and icon flags to fixed values.
     * purchaseSelection calls it once the purchase is settled.
     */
    static void resetFrameState() {
        paused = false;
        frameRequested = true;
        hasCharges = false;
        hasIcons = true;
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
        int rowIndex = ShopManager.getSelectedRow() - 1;
        int isCash;
        // Held as 1 or 0 rather than a boolean because the same value is passed to spendResource
        // and also picks the currency string. With Cash and row 2, the index becomes 1 + 4 = 5, so
        // the amount comes from tileGrid[5][0].
        if ((isCash = ShopManager.getCurrencyName().equals("Cash") ? 1 : 0) != 0) {
            rowIndex += 4;
        }

        int amount = tileGrid[rowIndex][0];
        spendResource(isCash, amount, true);
        purchaseTemplate = getString(528);
        argBuffer[0] = (new StringBuffer()).append("").append(amount).toString();
        // String 69 is used for Cash and string 67 for the other currency.
        argBuffer[1] = getString(isCash == 1 ? 69 : 67);
        // The placeholders in the template are filled from argBuffer, with '%' as the marker
        // character.
        purchaseTemplate = GameUtil.fillTemplate(purchaseTemplate, argBuffer, '%');
        // Paired with the decrement after the follow-up branch, so the timer count ends where it
        // began whichever branch runs.
        GameUtil.incrementTimer();
        nextScene = 7;
        // Only the first unlocked flag in this chain acts. If none of 39, 40 or 18 is set, no
        // follow-up runs, but the cleanup below still does.
        if (unlockedFlags[39]) {
            applyKeyStateDetailed(39, false, false, 0);
        } else if (unlockedFlags[40]) {
            MenuController.closeMenu();
        } else if (unlockedFlags[18]) {
            applyKeyStateDetailed(18, false, false, 0);
        }

        GameUtil.decrementTimer();
        // Runs after the follow-up action, so the frame flags end in their reset state even if
        // that action changed them.
        resetFrameState();
        ShopManager.close();
        KeyHandler.registerSecondaryKeys();
    }

    /**
     * Does nothing while pendingIndex is negative. A confirmed index settles the purchase through
     * purchaseSelection. Any other index is reported as a message with the code and then cleared
     * to -1.
     */
    private void handlePendingIndex() {
        if (pendingIndex >= 0) {
            if (ShopManager.isConfirmed(pendingIndex)) {
                purchaseSelection();
                return;
            }

            // left-pad the code with zeros to five digits
            String paddedId;
            // The loop has an empty body because the update step does the work: it prepends one
            // zero per pass until the string is five characters long. For example, 42 becomes
            // "00042", while 123456 already has six digits and is left as it is.
            for (paddedId = (new StringBuffer()).append("").append(pendingIndex).toString(); paddedId.length() < 5; paddedId = (new StringBuffer()).append("0").append(paddedId).toString()) {
            }

            // The text is string 532, a space, and the padded code. For example, an index of 42
            // yields string 532 followed by " 00042".
            queueMessage(0, (new StringBuffer()).append(getString(532)).append(" ").append(paddedId).toString(), -1, null);
            pendingIndex = -1;
        }
    }

    /**
     * Only states 1, 2 and 6 call out: 1 applies key state 13, 2 selects menu index 19, and 6
     * triggers event 14. States 0, 3, 4, 5 and the starting -1 do nothing.
     */
    private static void runCommand() {
        switch (commandState) {
            case 0:
                return;
            case 1:
                applyKeyStateDetailed(13, false, false, 0);
                break;
            case 2:
                MenuController.selectIndex(19);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                triggerEvent(14, 1, 0);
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
        MenuController.startTransition(index, true, true);
    }
}
