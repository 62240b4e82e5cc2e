/*
 * Drives a MIDP game screen by screen. handleEvent switches on currentScreen and receives an event
 * code for enter, per-frame update, paint, leave, hide or show. Start-up runs screen 0 (version
 * and property reads), then screen 2 (splash images while one resource step loads per frame), then
 * screen 3 (title actor and music), then screen 5, the main game loop. Screen 5 runs the store
 * state machine, menus, levels, races and deferred saves; screen 1 is the shared loading screen
 * and screen 9 the sound prompt. Almost all state is static and shared with PetManager,
 * ScreenController, FormWidgets, Screens and Layer, so the order of calls inside each branch
 * matters. pause and resume feed events 4 and 5 to the current screen while holding the instance
 * lock.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly every field is static, so helper classes read and write this state directly; only
 * storeStatus and lastFrameTime belong to the instance. windowOpen is read with the same numeric
 * ids passed to showWindow in handleEvent, for example 48 for the menu toggled by key 18.
 */
public final class GameData extends Canvas implements Runnable {
    static final int screenWidth;
    static final int screenHeight;
    static boolean storeOpen;
    static boolean storeOpenRequested;
    static boolean storeCloseRequested;
    /**
     * Loaded from entry 16 of resource "/6" through Screens.unpackTable the first time the store
     * opens, then kept for later openings.
     */
    static int[][] storeTable;
    static String storeTitle;
    static String storeMessage;
    static String storeInfo;
    static String storeNote;
    static int storeItemIndex;
    static String storeItemData;
    static int storeResult;
    /**
     * storeState is the status last taken from Store, and prevStoreState is the one handled on the
     * previous frame. Both are set to -1 when the store opens, so the first status always counts
     * as a change and runs its entry action.
     */
    private static int storeState;
    private static int prevStoreState;
    /**
     * Time left in store state 1; frameDelta is subtracted from it each frame, and once it is no
     * longer positive the store is started again.
     */
    private static int storeTimeout;
    private static boolean storeEnabled;
    private static boolean iapEnabled;
    static boolean storeRefresh;
    /**
     * Cached Store.getStatus() value; it is fetched again only when storeRefresh is set or the
     * cache holds 0, so most frames reuse the previous status.
     */
    private int storeStatus;
    public static int currentScreen;
    /**
     * The value 3 selects the short loading variant (shortLoading), which uses background sprite
     * 10 instead of sprite 2.
     */
    private static int loadingType;
    /**
     * Frame counter for boot screen 2. Steps 1 to 4 and 112 do loading work, steps up to 110 paint
     * splash 0, steps 111 to 220 paint splash 1, and past 220 the title screen is requested.
     */
    private static int loadStep;
    public static int frameTimer;
    public static boolean statusFlag;
    public static boolean displayFlag;
    private static CameraHelper menu;
    public static CameraHelper activeMenu;
    private static StringBuffer textBuffer;
    public static String appName;
    /**
     * Index of the palette object read from resource "/2" and handed to the menu sprite with
     * setPaletteData.
     */
    private static int paletteIndex;
    public static int updateMode;
    public static int gameMode;
    static int selectedSlot;
    static int auxCounter;
    static int auxIndex;
    static final int[] constTable;
    static boolean[] windowOpen;
    static boolean[] slotEnabled;
    static boolean[] windowPending;
    static int[] windowValues;
    static int[][] windowData;
    static int[] windowParams;
    static String[] windowTexts;
    static String storeStatusText;
    static int pendingCount;
    static int pendingIndex;
    public static Effect activeEffect;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchX;
    public static int touchY;
    public static int touchState;
    public static boolean[] keyStates;
    public static int touchTimer;
    static int scrollOffset;
    static int scrollTarget;
    static int scrollMax;
    static int scrollSpeed;
    static int listTop;
    static int listCount;
    static int listSelection;
    static int levelsPending;
    static int levelIndex;
    static int[][] levelTable;
    static int[][][][] layoutData;
    static boolean hintActive;
    static boolean hintShown;
    static int hintId;
    static int hintStep;
    static int frameCounter;
    static boolean slotAvailable;
    public static boolean rightAligned;
    private static int raceStartValue;
    static int queuedEvents;
    public static int pendingNotice;
    static boolean resumeSkipped;
    static boolean resumeKeepDialog;
    static boolean resumeKeepInput;
    static int bonusValue;
    static int pendingRefresh;
    public static int loadingTarget;
    /**
     * Ids queued by the loading screen for the chosen loadingTarget. Its length sets loadTotal,
     * and it is set to null when the loading screen is left.
     */
    private static int[] loadQueue;
    static CameraHelper[] sprites;
    private static int[][] resourceGroups;
    private static int loadCounter;
    private static int loadedMode;
    private static boolean paused;
    private static boolean shortLoading;
    /**
     * loadDone over loadTotal gives the fraction of the loading bar that is filled; loadDone is
     * reset to 0 on every entry to the loading screen.
     */
    private static int loadTotal;
    private static int loadDone;
    public static boolean showLoadingScreen;
    /**
     * Paint-once flags for the two splash images; each is cleared after a paint pass so its image
     * is not redrawn every frame.
     */
    private static boolean splashDirty;
    private static boolean bannerDirty;
    public static boolean canDrawUi;
    public static int uiDelay;
    public static boolean frozen;
    public static int overlayTimer;
    private static boolean menuNeedsRedraw;
    private static boolean menuItemsDirty;
    static int cameraX;
    static int cameraY;
    static boolean cursorHidden;
    static int animStep;
    static int animFrame;
    static int languageId;
    public static boolean[] soundEnabled;
    private static int idleTimer;
    private static boolean soundOn;
    public static boolean restartPending;
    /**
     * Four bytes: a leading 0, then the major, minor and build numbers parsed from MIDlet-Version.
     */
    private static byte[] versionBytes;
    /**
     * One array of entries per layout, each entry a short array read from resource "/7". For ids
     * not listed in editableLayouts, layoutSources[id] is the very same array object as
     * layouts[id]; editable ids get a separate source array that holds the raw values read.
     */
    static short[][][] layouts;
    static short[][][] layoutSources;
    static short[][] layoutFlags;
    static String[][] layoutTexts;
    public static int[][] actorDefs;
    private static byte[][] actorData;
    private static byte[][] actorFrames;
    private static byte[][] actorAnims;
    static boolean[] redrawFlags;
    static boolean[] actorLoaded;
    private static boolean actorsInitialized;
    static int dialogResult;
    static int dialogType;
    static boolean dialogOpen;
    static boolean dialogBusy;
    static int dialogTimer;
    static boolean dialogRedraw;
    static boolean dialogRefresh;
    static boolean dialogPending;
    static int[][] levelMap;
    public static Layer[] layers;
    static int demoMode;
    static int resultTimer;
    private static boolean resultSoundPlayed;
    static PetRecord primaryRecord;
    static PetRecord secondaryRecord;
    static int pendingScoreUpdate;
    static int raceMode;
    static int pendingAction;
    static int currentRound;
    static int roundCount;
    private static int speedLevel;
    static boolean scrollMenuOpen;
    static boolean openScrollMenu;
    static boolean closeScrollMenu;
    static int rewardIndex;
    static int scrollMenuType;
    private static int scrollMenuTimer;
    static int scrollPage;
    static int[][] rewardTable;
    static int pendingBonus;
    static int pendingReward;
    static int pendingRecount;
    public static byte[][][] packedData;
    public static int noticeLevel;
    static int pendingStatsUpdate;
    static int pendingListUpdate;
    static int pendingMapUpdate;
    private static CameraHelper[] splashSprites;
    private static boolean gcRequested;
    public static int messageCode;
    private static boolean purchaseFlag;
    public static boolean purchaseFailed;
    private static String customMessage;
    public static int inputDelay;
    public static boolean hudHidden;
    public static boolean fullRedraw;
    static int[] scrollItems;
    static int lastKey;
    static int menuSelection;
    static int previousSelection;
    static int hintX;
    static int hintY;
    static boolean hintVisible;
    static int hintMode;
    static boolean raceIdleFlag;
    public static boolean scrollMenuDirty;
    public static int[] hudLayout;
    public static int[] menuLayout;
    public static int[] panelLayout;
    public static int[] statusLayout;
    public static int[] counterLayout;
    public static int[] overlayLayout;
    static boolean supportUrlChecked;
    /**
     * Layout ids that get a separate source copy; the list is searched linearly for every layout
     * loaded.
     */
    private static int[] editableLayouts;
    static boolean operatorLinkEnabled;
    private static String operatorUrl;
    /**
     * Both tables are cleared by one loop that takes animFrames' dimensions, so animTimes must
     * have the same shape.
     */
    private static int[][] animFrames;
    private static int[][] animTimes;
    public static Graphics screenGraphics = null;
    static boolean hidden;
    private static long resumeTime;
    static boolean justResumed;
    private static Display display;
    private long lastFrameTime;
    /**
     * Time elapsed in the current frame, subtracted from storeTimeout, idleTimer, resultTimer and
     * scrollMenuTimer and added to frameTimer in screen 5.
     */
    static int frameDelta;
    private static long frameStartTime;
    /**
     * Bit 0x80 allows the caption shown when loading completes, bit 0x400 draws sprite 56 on the
     * title screen, and the whole value divided by 3 lowers the speed base used for speedLevel.
     */
    private static int configFlags;
    /**
     * Read as objects 0 and 1 of resource "/1" at boot step 1; a failure there leaves them unset.
     */
    private static int[] headerIds;
    private static int[] headerOffsets;
    static final int speedBase;
    private static InputStream resourceStream;
    /**
     * Read once from "/0" as a count byte, then for each chunk a size byte followed by that many
     * bytes.
     */
    private static byte[][] dataChunks;
    /**
     * Created on first text load as 32 slots that all hold -1; slot 0 receives the value returned
     * by readStringEntry for the language text resource.
     */
    private static int[] slotMap;
    private static byte[][] streamData;
    private static int[] streamLengths;
    private static int[][] streamBlocks;
    private static int cacheCount;
    /**
     * Reset at boot step 1 to 18 empty rows, with cacheCount and cacheCursor both set to 0.
     */
    private static int[][] cacheEntries;
    private static int cacheCursor;

    // event: 0 = enter, 1 = update, 2 = paint, 3 = leave, 4 = hide, 5 = show
    private void handleEvent(int event) {
        // Each branch tests the event code itself, so an event a screen does not test for does
        // nothing. currentScreen values without a case (4, 6, 7, 8 and above 11) ignore every
        // event.
        switch (currentScreen) {
            case 0:
                if (event == 0) {
                    // Clears the frame and time tables before any animation runs, row by row.
                    for (int row = 0; row < animFrames.length; row++) {
                        for (int col = 0; col < animFrames[row].length; col++) {
                            animFrames[row][col] = 0;
                            animTimes[row][col] = 0;
                        }
                    }
                    versionBytes = new byte[4];
                    String version;
                    // Splits MIDlet-Version at the dot character (code 46). For "1.2.3", major is
                    // "1", minor is the text between the first and last dot ("2") and build is
                    // "3", giving versionBytes {0, 1, 2, 3}. A version with one dot gets build 0.
                    // A version with no dot makes substring throw, and nothing in this branch
                    // catches it.
                    String major = (version = ((MIDlet) GloftPSHF.instance).getAppProperty("MIDlet-Version"))
                            .substring(0, version.indexOf(46));
                    String minor = version.substring(version.indexOf(46) + 1,
                            version.lastIndexOf(46) > version.indexOf(46) ? version.lastIndexOf(46) : version.length());
                    String build = version.lastIndexOf(46) > version.indexOf(46) ? version.substring(version.lastIndexOf(46) + 1) : "0";
                    versionBytes[0] = 0;
                    versionBytes[1] = (byte) Integer.parseInt(major);
                    versionBytes[2] = (byte) Integer.parseInt(minor);
                    versionBytes[3] = (byte) Integer.parseInt(build);
                    // IAP is enabled only when the IAP-EnableIAP property is present and equals
                    // exactly "1"; the null test comes first so equals is never called on a
                    // missing property.
                    iapEnabled = ((MIDlet) GloftPSHF.instance).getAppProperty("IAP-EnableIAP") != null
                            && ((MIDlet) GloftPSHF.instance).getAppProperty("IAP-EnableIAP").equals("1");
                }
                // The first update of screen 0 moves straight on to boot screen 2.
                if (event == 1) {
                    Screens.changeScreen(2, false);
                }
                return;
            case 1:
                if (event == 0) {
                    // loadingType is read once, on entry, and the short or full variant stays
                    // fixed for this whole visit.
                    shortLoading = loadingType == 3;
                    if (restartPending) {
                        // A pending restart closes any open or pending dialog before loading
                        // begins.
                        dialogPending = false;
                        dialogOpen = false;
                    }
                    // Reset path, taken only when loading into the game (target 5), a reset is
                    // requested and primaryRecord exists. primaryRecord.values[1] selects which
                    // child is wiped in both primaryRecord and secondaryRecord, so both trees must
                    // keep matching child indexes.
                    if (loadingTarget == 5 && (restartPending || hasPendingReset()) && primaryRecord != null) {
                        int index = primaryRecord.values[1];
                        Screens.freeCache();
                        PetRecord record;
                        (record = primaryRecord.children[index]).values[1] = 1000;
                        record.values[2] = 0;
                        record.values[3] = 0;
                        record.values[4] = 0;
                        record.values[75] = 0;
                        record.values[76] = 0;
                        record.values[77] = 1;
                        // Slots are nulled before childCount is zeroed, so the array no longer
                        // references the old child records.
                        for (int child = 0; child < record.childCount; child++) {
                            record.children[child] = null;
                        }
                        record.childCount = 0;
                        for (int count = 0; count < 6; count++) {
                            PetManager.addDefaultEntry(record);
                        }
                        PetRecord backup;
                        (backup = secondaryRecord.children[index]).values[1] = 1000;
                        backup.values[2] = 0;
                        backup.values[3] = 0;
                        backup.values[4] = 0;
                        for (int child = 0; child < backup.childCount; child++) {
                            backup.children[child] = null;
                        }
                        backup.childCount = 0;
                        // After the records, every manager table, object, effect, layer and level
                        // is reset, both selections are cleared with -1, gameMode returns to 1 and
                        // levelTable is dropped.
                        PetManager.resetStats();
                        PetManager.resetInventory();
                        PetManager.resetProgress();
                        PetManager.resetRecords();
                        PetManager.resetRewards();
                        PetManager.resetMissions();
                        PetManager.resetUpgrades();
                        Screens.resetObjects();
                        Screens.resetEffects();
                        PetManager.resetTimers();
                        Layer.clear();
                        resetLevel();
                        ScreenController.setActive(false);
                        PetManager.select(-1, -1);
                        ScreenController.select(-1, -1);
                        gameMode = 1;
                        levelTable = null;
                        PetManager.resetFlags();
                    }
                    // restartPending is cleared whether or not the reset ran, so one request
                    // causes at most one reset.
                    restartPending = false;
                    paused = false;
                    Screens.resetInput();
                    // Progress counters start over, so the bar begins empty on every loading
                    // visit.
                    loadCounter = 0;
                    loadDone = 0;
                    // The background is painted at once on entry, before any paint event: sprite
                    // 10 for short loading (after sprite 56 is released), otherwise sprite 2.
                    if (showLoadingScreen) {
                        FormWidgets.setVisible(0, 0, false);
                        if (shortLoading) {
                            if (sprites[56] != null) {
                                sprites[56] = null;
                            }
                            sprites[10].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                        } else {
                            sprites[2].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                        }
                    }
                    // Full loads into targets 5 to 8 switch FormWidgets to layout 1.
                    if (!shortLoading && (loadingTarget == 5 || loadingTarget == 6 || loadingTarget == 7 || loadingTarget == 8)) {
                        FormWidgets.setLayout(1);
                    }
                    // Target 2 only sets loadedMode. Target 3 builds every layout synchronously
                    // inside this entry event. Targets 4 and 5 set a loadQueue whose length feeds
                    // loadTotal.
                    switch (loadingTarget) {
                        case 2:
                            loadedMode = 5;
                            break;
                        case 3:
                            loadedMode = 0;
                            openResource("/7");
                            // Reads layouts 0 to 82 from "/7", each one as a byte block. A first
                            // pass only counts entries so the arrays can be sized exactly; a
                            // second pass copies the shorts.
                            for (int layoutId = 0; layoutId < 83; layoutId++) {
                                int id = layoutId;
                                byte[] data = readBytes(layoutId);
                                int count = 0;
                                // each entry: an 8-byte header, then (length + 1) shorts
                                for (int offset = 0; offset < data.length; offset += 8, offset += readShort(data, offset) + 1 << 1) {
                                    count++;
                                }
                                int target = id;
                                int search = 0;
                                int found;
                                // Linear search of editableLayouts for this id; found becomes 1 on
                                // a match and 0 when the list is exhausted.
                                while (true) {
                                    if (search >= editableLayouts.length) {
                                        found = 0;
                                        break;
                                    }
                                    if (editableLayouts[search] == target) {
                                        found = 1;
                                        break;
                                    }
                                    search++;
                                }
                                int editable = found;
                                int position = 0;
                                // Editable ids get their own layoutSources array. Other ids share
                                // layouts[id] itself, so a write through either name changes the
                                // same entries.
                                layouts[id] = new short[count][];
                                if (editable != 0) {
                                    layoutSources[id] = new short[count][];
                                } else {
                                    layoutSources[id] = layouts[id];
                                }
                                layoutFlags[id] = new short[count];
                                layoutTexts[id] = new String[count];
                                for (int entry = 0; entry < count; entry++) {
                                    // An entry holds 5 + length shorts: the 4 header shorts plus
                                    // length + 1 data shorts. A kind 1 entry copies one short
                                    // fewer and then skips those 2 bytes. With length 3, a normal
                                    // entry copies 8 shorts and a kind 1 entry copies 7, and both
                                    // advance position by 16 bytes, matching the counting pass.
                                    int length = 5 + readShort(data, position + 8);
                                    short kind;
                                    if ((kind = readShort(data, position)) == 1) {
                                        length--;
                                    }
                                    if (editable != 0) {
                                        layoutSources[id][entry] = new short[length];
                                    }
                                    layouts[id][entry] = new short[length];
                                    layoutTexts[id][entry] = null;
                                    // values is the source array. For shared ids it is the
                                    // layouts[id][entry] array just created; for editable ids the
                                    // raw shorts go into the source copy and layouts[id][entry] is
                                    // left zero-filled until prepareLayout and
                                    // FormWidgets.initLayout run for the id.
                                    short[] values = layoutSources[id][entry];
                                    for (int value = 0; value < length; value++) {
                                        values[value] = readShort(data, position);
                                        position += 2;
                                    }
                                    if (kind == 1) {
                                        position += 2;
                                    }
                                }
                                prepareLayout(id, false);
                                FormWidgets.initLayout(id);
                            }
                            // All 83 layouts are read from one open resource, which is closed only
                            // after the loop finishes.
                            closeResource();
                            break;
                        case 4:
                            loadedMode = 1;
                            loadQueue = new int[]{2, 10, 16};
                            break;
                        case 5:
                            loadedMode = 2;
                            // Entering the game resets and clears ScreenController, drops every
                            // scroll menu request and reinitialises layout 0 before queuing the
                            // ids to load.
                            ScreenController.reset();
                            ScreenController.clear();
                            scrollMenuOpen = false;
                            openScrollMenu = false;
                            closeScrollMenu = false;
                            FormWidgets.initLayout(0);
                            loadQueue = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 10, 16, 12, 13, 14, 15, 45, 34, 35, 36, 37, 41, 42,
                                    46, 47, 48, 49, 50, 51, 52, 33, 40, 6, 54};
                            break;
                        default:
                            break;
                    }
                    if (showLoadingScreen) {
                        if (shortLoading) {
                            FormWidgets.setVisible(0, 1, false);
                            FormWidgets.setEnabled(0, 8, false);
                            FormWidgets.setEnabled(0, 2, false);
                            FormWidgets.setEnabled(0, 9, true);
                        } else {
                            // Full loading shows the text numbered 105 + getRandomRange(0, 3) in
                            // item 2 and disables item 9; short loading hides item 1 and disables
                            // items 8 and 2 instead.
                            FormWidgets.setText(0, 2, getText(getRandomRange(0, 3) + 105));
                            FormWidgets.setEnabled(0, 9, false);
                            FormWidgets.setVisible(0, 1, true);
                            FormWidgets.setEnabled(0, 8, true);
                            FormWidgets.setEnabled(0, 2, true);
                        }
                    }
                    // A queue of two or more ids goes through sortAscending; loadTotal is taken
                    // from its length, which sorting leaves unchanged.
                    if (loadQueue != null && loadQueue.length > 1) {
                        sortAscending(loadQueue, true);
                    }
                    loadTotal = loadQueue == null ? 0 : loadQueue.length;
                    if (showLoadingScreen && loadingTarget == 5) {
                        // Entering the game adds three steps for every entry of resourceGroups[2]
                        // beyond its first two. With 10 entries that is (10 - 2) * 3 = 24 steps
                        // added to the queue length.
                        loadTotal += (resourceGroups[2].length - 2) * 3;
                    }
                    if (showLoadingScreen) {
                        loadDone = 0;
                    }
                }
                if (event == 1) {
                    if (showLoadingScreen) {
                        // On the visible loading screen the collector runs before and after each
                        // updateState call, and the thread sleeps and yields between load steps. A
                        // paused loader does no work at all.
                        System.gc();
                    }
                    if (!paused) {
                        updateState();
                    }
                    if (showLoadingScreen) {
                        try {
                            System.gc();
                            Thread.sleep(1L);
                            Thread.yield();
                        } catch (Exception ignored) {}
                    }
                }
                if (event == 2) {
                    if (showLoadingScreen) {
                        if (fullRedraw) {
                            if (loadingType == 3) {
                                sprites[10].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                                drawCaption(getText(688), 0, 9);
                            } else {
                                sprites[2].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                            }
                            fullRedraw = false;
                        }
                        updateLayout(0, frameDelta);
                        // The bar is drawn by setting item 4's width to the loaded fraction,
                        // drawing, then putting back the full width from layouts[0][4][5], so the
                        // stored layout stays intact. Multiplying before dividing keeps integer
                        // precision. With full width 200, loadDone 8 and loadTotal 32, the bar is
                        // 8 * 200 / 32 = 50 wide and item 6 moves to the bar's x plus 50.
                        short fullWidth = layouts[0][4][5];
                        int barWidth = loadDone * fullWidth / loadTotal;
                        FormWidgets.setValue(0, 4, 5, barWidth);
                        FormWidgets.setValue(0, 6, 2, layouts[0][4][2] + barWidth);
                        drawLayout(0, 0, 0);
                        FormWidgets.setValue(0, 4, 5, fullWidth);
                        // Once every step is done, the full loader shows caption text 33, and only
                        // when config bit 0x80 is set.
                        if (!shortLoading && loadDone >= loadTotal && (configFlags & 0x80) != 0) {
                            drawCaption(getText(33), 0, 14);
                        }
                    } else if (loadingTarget != 3 && loadingTarget == 9) {
                        // Without a loading screen, target 9 paints splash image 1 with caption
                        // 104 in a full-width strip 22 high at y 297.
                        splashSprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                        FormWidgets.drawText(screenGraphics, getText(104), 0, 297, screenWidth, 22, 1, 1, 0);
                    }
                }
                if (event == 3) {
                    // Leaving drops the queue and clears showLoadingScreen, so the next visit
                    // draws only if that flag is set again.
                    loadQueue = null;
                    showLoadingScreen = false;
                }
                if (event == 4) {
                    // Hide pauses the loader. Show resumes it, restores FormWidgets in short mode
                    // and forces the next paint to redraw the background.
                    paused = true;
                }
                if (event == 5) {
                    paused = false;
                    if (shortLoading) {
                        FormWidgets.restore();
                    }
                    fullRedraw = true;
                }
                return;
            case 2:
                {
                    // Boot screen. Entry loads the two splash sprites from "/11", each unpaused
                    // update runs one loadStep, and paint draws the splash that belongs to the
                    // current step.
                    int step = event;
                    if (event == 0) {
                        paused = false;
                        splashSprites = new CameraHelper[2];
                        openResource("/11");
                        for (int index = 0; index < splashSprites.length; index++) {
                            splashSprites[index] = new CameraHelper();
                            // Each splash is loaded, given its cache build and then finishLoad, in
                            // that order, while "/11" is still open.
                            splashSprites[index].load(readBytes(index), 0);
                            splashSprites[index].buildCache(0, 0, -1, -1);
                            splashSprites[index].finishLoad();
                        }
                        closeResource();
                    }
                    // loadStep advances once per unpaused update. Past 220 the title screen is
                    // requested, and the counter keeps incrementing afterwards.
                    if (step == 1 && !paused) {
                        if (loadStep <= 220) {
                            if (loadStep > 0) {}
                        } else {
                            Screens.changeScreen(3, false);
                        }
                        // Step 1 enables the operator link only when the URL-OPERATOR property
                        // exists and is not "0", "NO" or "DEL". It then resets the cache table,
                        // reads the header tables, appends the version to textBuffer to form
                        // appName and sizes caches 0 and 1 at 40 and 30. If reading "/1" throws,
                        // the rest of that try block is skipped and appName takes whatever
                        // textBuffer already holds.
                        if (loadStep == 1) {
                            ((MIDlet) GloftPSHF.instance).getAppProperty("URL-SUPPORT");
                            supportUrlChecked = true;
                            operatorLinkEnabled = (operatorUrl = ((MIDlet) GloftPSHF.instance).getAppProperty("URL-OPERATOR")) != null
                                    && !operatorUrl.equals("0") && !operatorUrl.equals("NO") && !operatorUrl.equals("DEL");
                            cacheCount = 0;
                            cacheEntries = new int[18][];
                            cacheCursor = 0;
                            try {
                                openResource("/1");
                                headerIds = (int[]) readObject(0);
                                headerOffsets = (int[]) readObject(1);
                                closeResource();
                                textBuffer.append(((MIDlet) GloftPSHF.instance).getAppProperty("MIDlet-Version"));
                            } catch (Exception ignored) {}
                            appName = textBuffer.toString();
                            CameraHelper.initCache();
                            CameraHelper.setCacheSize(0, 40);
                            CameraHelper.setCacheSize(1, 30);
                        } else if (loadStep == 2) {
                            // Step 2 fixes the language at 10, whose text resource is "/9"; any
                            // other id would leave path null. The menu sprite and its palette are
                            // loaded only while activeMenu is still null, so only on the first
                            // pass.
                            languageId = 10;
                            if (activeMenu == null) {
                                openResource("/2");
                                menu = loadSprite(0, -1, 0);
                                short[] palette = (short[]) readObject(paletteIndex);
                                menu.setPaletteData(palette);
                                menu.setPalette(1);
                                closeResource();
                                (activeMenu = menu).selectPalette(0);
                                CameraHelper.initFonts();
                            }
                            int language = languageId;
                            String path = null;
                            switch (language) {
                                case 10:
                                    path = "/9";
                                    break;
                                default:
                                    break;
                            }
                            // All 32 text slots are released before slot 0 is reloaded, so no
                            // strings from an earlier load remain mapped.
                            for (int slot = 0; slot < 32; slot++) {
                                releaseSlot(slot);
                            }
                            String textPath = path;
                            releaseSlot(0);
                            openResource(textPath);
                            seekTo(0);
                            // The slot tables are created on first use, with every slot mapped to
                            // -1.
                            if (slotMap == null) {
                                slotMap = new int[32];
                                for (int slot = 0; slot < 32; slot++) {
                                    slotMap[slot] = -1;
                                }
                                streamData = new byte[32][];
                                streamBlocks = new int[32][];
                                streamLengths = new int[32];
                            }
                            slotMap[0] = readStringEntry(resourceStream);
                            closeResource();
                        } else if (loadStep == 3) {
                            // Steps 3 and 4 load title sprites from "/4". Step 3 opens the
                            // resource and leaves it open, and step 4 reads more entries from the
                            // same stream before closing it, so the two must run in this order.
                            // Palette 0 is applied only when the id is not 10 and both
                            // PetManager.hasPalette and Screens.isPaletteSprite accept it.
                            int[] ids = {2, 16, 33};
                            openResource("/4");
                            for (int index = 0; index < ids.length; index++) {
                                sprites[ids[index]] = new CameraHelper();
                                sprites[ids[index]].load(readBytes(ids[index]), 0);
                                if (PetManager.hasPalette(ids[index]) && ids[index] != 10 && Screens.isPaletteSprite(ids[index])) {
                                    sprites[ids[index]].setPalette(0);
                                }
                            }
                        } else if (loadStep == 4) {
                            int[] ids = {0, 33, 10, 56};
                            for (int index = 0; index < ids.length; index++) {
                                sprites[ids[index]] = new CameraHelper();
                                sprites[ids[index]].load(readBytes(ids[index]), 0);
                                if (PetManager.hasPalette(ids[index]) && ids[index] != 10 && Screens.isPaletteSprite(ids[index])) {
                                    sprites[ids[index]].setPalette(0);
                                }
                            }
                            closeResource();
                        } else if (loadStep == 112) {
                            try {
                                String chunkPath = "/0";
                                if (dataChunks == null) {
                                    // The current stream is saved and put back afterwards, so
                                    // reading "/0" leaves any resource already open where it was.
                                    InputStream previousStream = resourceStream;
                                    resourceStream = getDataInputStream(chunkPath);
                                    int chunkCount;
                                    dataChunks = new byte[chunkCount = readByte()][];
                                    for (int chunk = 0; chunk < chunkCount; chunk++) {
                                        int chunkSize = readByte();
                                        dataChunks[chunk] = new byte[chunkSize];
                                        readFully(dataChunks[chunk], 0, chunkSize);
                                    }
                                    try {
                                        resourceStream.close();
                                    } catch (Exception ignored) {}
                                    resourceStream = previousStream;
                                }
                                openResource("/3");
                                MenuHelper.init();
                                MenuHelper.reset();
                                for (int sound = 0; sound < 21; sound++) {
                                    MenuHelper.load(sound);
                                }
                                closeResource();
                            } catch (Exception ignored) {}
                        }
                        loadStep++;
                    }
                    if (step == 2) {
                        // Steps 111 to 220 paint splash 1 with caption 104, and steps up to 110
                        // paint splash 0. Each splash goes over a black full-screen fill only
                        // while its dirty flag is set. The flag is cleared on every paint, so a
                        // splash is drawn once until it is flagged again.
                        if (loadStep <= 220 && loadStep > 110) {
                            if (bannerDirty) {
                                screenGraphics.setColor(0);
                                int width = screenWidth;
                                int height = screenHeight;
                                fillRect(screenGraphics, 0, 0, width, height);
                                splashSprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                                FormWidgets.drawText(screenGraphics, getText(104), 0, 297, screenWidth, 22, 1, 1, 0);
                            }
                            bannerDirty = false;
                        } else if (loadStep <= 110) {
                            if (splashDirty) {
                                screenGraphics.setColor(0);
                                int width = screenWidth;
                                int height = screenHeight;
                                fillRect(screenGraphics, 0, 0, width, height);
                                splashSprites[0].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                            }
                            splashDirty = false;
                        }
                    }
                    if (step == 4) {
                        paused = true;
                    }
                    if (step == 5) {
                        paused = false;
                    }
                    return;
                }
            case 3:
                if (event == 0) {
                    // The splash images are released when the title screen starts, and Actor.init
                    // runs only on the first visit.
                    splashSprites[0] = null;
                    splashSprites[1] = null;
                    if (!actorsInitialized) {
                        Actor.init();
                        actorsInitialized = true;
                    }
                    // Actor 0 is read from "/5" through actorDefs[0]: column 0 gives its data
                    // entry, 1 its frames, 2 its animations, 3 the sprite index and 9 a vertical
                    // value from which 96 is subtracted. The actor is created at x 16.
                    openResource("/5");
                    actorLoaded[0] = true;
                    actorData[0] = readBytes(actorDefs[0][0]);
                    actorAnims[0] = readBytes(actorDefs[0][2]);
                    actorFrames[0] = readBytes(actorDefs[0][1]);
                    closeResource();
                    System.gc();
                    CameraHelper actorSprite = sprites[actorDefs[0][3]];
                    int offsetY = actorDefs[0][9] - 96;
                    Actor.create(0, actorFrames[0], actorData[0], actorAnims[0], actorSprite, 16, offsetY);
                    System.gc();
                    closeResource();
                    closeResource();
                    cameraX = 0;
                    cameraY = 0;
                    FormWidgets.resetTouch();
                    // Copies the sound prompt's choice onto both channels, then starts sound 2.
                    if (!soundOn) {
                        soundEnabled[1] = false;
                        soundEnabled[0] = false;
                    } else {
                        soundEnabled[1] = true;
                        soundEnabled[0] = true;
                        playSound(2, false);
                        soundEnabled[1] = true;
                        soundEnabled[0] = true;
                    }
                    playSound(2, false);
                }
                // Key 11 or 5 confirms the title: sound 6 plays and game screen 5 is requested.
                if (event == 1 && (lastKey == 11 || lastKey == 5)) {
                    playSound(6, false);
                    Screens.changeScreen(5, true);
                }
                if (event == 2) {
                    sprites[10].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                    drawCaption(getText(688), 0, 9);
                    // Sprite 56 is drawn only with config bit 0x400, placed 62 to the right of and
                    // 19 below item 14 of layout 0.
                    if ((configFlags & 0x400) != 0) {
                        sprites[56].draw(screenGraphics, 0, layouts[0][14][2] + 62, layouts[0][14][3] + 15 + 4, 0, 0, 0);
                    }
                }
                if (event == 4) {
                    MenuHelper.stopAll();
                }
                if (event == 5) {
                    playSound(2, false);
                }
                return;
            case 5:
                // Runs on every screen 5 event, before the event tests. Items 0 and 1 of layout 4
                // are shown only when windows 40 and 39 are closed, the mode is not 2, main mode
                // is active, no action is pending and window 34 is closed. When only window 34 is
                // open they are left as they are; in every other case they are hidden.
                if (!windowOpen[40] && !windowOpen[39] && gameMode != 2 && ScreenController.isMainMode() && pendingAction < 0) {
                    if (!windowOpen[34]) {
                        FormWidgets.showItem(4, 1, true);
                        FormWidgets.showItem(4, 0, true);
                    }
                } else {
                    FormWidgets.hideItem(4, 1, true);
                    FormWidgets.hideItem(4, 0, true);
                }
                if (!ScreenController.isMainMode()) {
                    // Outside main mode, item 7 of layout 30 is highlighted only during step 11 of
                    // hint 38.
                    if (hintActive && hintId == 38 && hintStep == 11) {
                        FormWidgets.setHighlight(30, 7, true);
                    } else {
                        FormWidgets.setHighlight(38, 11, false);
                        FormWidgets.setHighlight(30, 7, false);
                    }
                }
                // Key 18 is consumed while window 34 is open and window 2 is closed.
                if (windowOpen[34] && lastKey == 18 && !windowOpen[2]) {
                    lastKey = -1;
                }
                if (event == 0) {
                    // Game entry binds six HUD layouts, clears the hints, input, camera, overlay
                    // and widgets, and loads levelMap from entry 15 of "/6" only when the store is
                    // disabled.
                    Actor.reset();
                    raceStartValue = getTickValue();
                    FormWidgets.bindLayout(hudLayout, 42, 0);
                    FormWidgets.bindLayout(menuLayout, 29, 0);
                    FormWidgets.bindPanel(panelLayout, 72, 0, 0, 0);
                    FormWidgets.bindPanel(statusLayout, 74, 0, 0, 0);
                    FormWidgets.bindPanel(counterLayout, 73, 0, 0, 0);
                    FormWidgets.bindPanel(overlayLayout, 82, 0, 0, 0);
                    hintActive = false;
                    hintShown = false;
                    hintId = 0;
                    hintStep = 0;
                    if (!ScreenController.isMainMode()) {
                        ScreenController.setMode(0);
                    }
                    Screens.resetInput();
                    Screens.resetCamera();
                    ScreenController.clear();
                    overlayTimer = 0;
                    Screens.setOverlay(false);
                    FormWidgets.clear();
                    if (!storeEnabled) {
                        openResource("/6");
                        levelMap = Screens.unpackTable(levelMap = (int[][]) readObject(15));
                        closeResource();
                    }
                    cameraX = 0;
                    cameraY = 0;
                    cursorHidden = false;
                    animStep = 10;
                    animFrame = 0;
                    FormWidgets.reset();
                    // The camera is zeroed for the reset and then set to x 82 as the starting
                    // view.
                    cameraX = 82;
                    cameraY = 0;
                    ScreenController.setVisible(false);
                    MenuHelper.stopAll();
                    PetManager.prepareRace();
                    ScreenController.init();
                    ScreenController.prepare();
                    updateMode = 1;
                    // roundCount becomes the number of team members that have at least one child
                    // record. With four members of which three have children, roundCount becomes
                    // 3.
                    PetRecord team = PetManager.getTeam();
                    int activeMembers = 0;
                    for (int member = 0; member < team.childCount; member++) {
                        if (team.children[member].childCount > 0) {
                            activeMembers++;
                        }
                    }
                    if (activeMembers != roundCount) {
                        roundCount = activeMembers;
                    }
                    if (!ScreenController.isMainMode()) {
                        FormWidgets.hideItem(82, 0, true);
                    } else {
                        FormWidgets.hideItem(82, 0, false);
                    }
                    ScreenController.update();
                    // Saved state is restored only in main mode, after ScreenController.update has
                    // run.
                    if (ScreenController.isMainMode()) {
                        PetManager.restoreState();
                    }
                    MenuHelper.play(2);
                    if (!ScreenController.isMainMode()) {
                        FormWidgets.hideItem(3, 0, true);
                    }
                    // The sprite cache is freed, cache 0 is shrunk to 30 for play, and the menu
                    // palette is reset to palette 0.
                    Screens.freeCache();
                    CameraHelper.setMode(1);
                    CameraHelper.setCacheSize(0, 30);
                    menu.resetPalette();
                    menu.setPalette(0);
                    FormWidgets.setLayout(1);
                }
                if (event == 1) {
                    // While a dialog is open only the widgets update; everything in the non-dialog
                    // block below is skipped.
                    if (dialogOpen) {
                        FormWidgets.update();
                    }
                    if (!dialogOpen) {
                        FormWidgets.update();
                        // Menu toggle on key 18. ?: binds loosest, so the parenthesised value is 0
                        // when (the window, hint and mode chain) or storeOpen is true, and 1 when
                        // both are false. The toggle needs that value to be 1, no busy dialog,
                        // window 23 closed and inputDelay at 0 or below. A closed window 48 opens
                        // with sound 6 and an open one closes with sound 7; overlay mode is
                        // adjusted when window 26 is open.
                        if (!dialogBusy && (!windowOpen[26] && !windowOpen[25] && !windowOpen[11] && !dialogOpen
                                && (!hintActive || hintId != 5 || hintStep != 5 || hintShown || windowOpen[40])
                                && (!hintActive || hintId != 71 || hintStep != 8 || hintShown || windowOpen[40])
                                && (gameMode != 2 || windowOpen[24] || windowOpen[25] || windowOpen[23]) || storeOpen ? 0 : 1) != 0 && lastKey == 18
                                && !windowOpen[23] && inputDelay <= 0) {
                            previousSelection = menuSelection;
                            if (!windowOpen[48]) {
                                playSound(6, false);
                                showWindow(48, true, true, 0);
                                if (gameMode == 2) {
                                    if (windowOpen[26]) {
                                        setOverlayMode(false);
                                    }
                                    Screens.disableControls();
                                }
                            } else {
                                if (windowOpen[26]) {
                                    setOverlayMode(true);
                                }
                                playSound(7, false);
                                showWindow(48, false, true, 0);
                                Screens.enableControls();
                            }
                        }
                        if (storeEnabled) {
                            GameData self = this;
                            // Open and close requests are consumed on the frame they are seen.
                            // Opening resets the store texts and sets the state to -1, loads
                            // storeTable if needed, disables controls and widgets and opens layer
                            // 5. Closing records the last state, clears dialogs, closes window 19
                            // and restores controls and input.
                            if (storeOpenRequested) {
                                if (!storeOpen) {
                                    storeState = -1;
                                    prevStoreState = -1;
                                    storeTitle = null;
                                    storeMessage = null;
                                    storeInfo = null;
                                    storeNote = null;
                                    storeItemIndex = -1;
                                    storeResult = -1;
                                    if (storeTable == null) {
                                        openResource("/6");
                                        storeTable = Screens.unpackTable(storeTable = (int[][]) readObject(16));
                                        closeResource();
                                    }
                                    Screens.disableControls();
                                    FormWidgets.disable();
                                    Screens.hideHud();
                                    Layer.open(5);
                                }
                                storeOpenRequested = false;
                                storeOpen = true;
                                storeRefresh = true;
                            } else if (storeCloseRequested) {
                                if (storeOpen) {
                                    prevStoreState = storeState;
                                    clearStoreDialogs();
                                    ScreenController.closeWindow(19);
                                    Screens.enableControls();
                                    FormWidgets.enable();
                                    Screens.resetInput();
                                    Layer.close(5);
                                }
                                storeCloseRequested = false;
                                storeOpen = false;
                                storeRefresh = false;
                            }
                            if (storeOpen) {
                                if (storeEnabled) {
                                    GameData statusOwner = self;
                                    // The status is read again only when a refresh is requested or
                                    // none is cached. The per-state code below sets storeRefresh
                                    // whenever the next frame must poll.
                                    if (storeRefresh || statusOwner.storeStatus == 0) {
                                        statusOwner.storeStatus = Store.getStatus();
                                    }
                                    storeRefresh = false;
                                    int status = statusOwner.storeStatus;
                                    GameData stateOwner = statusOwner;
                                    storeState = status;
                                    // Entry actions run once per state change, after store dialogs
                                    // are cleared. State 0 starts the store with the language
                                    // code, 1 arms the timeout with window 13, 2 shows list window
                                    // 16 (and window 8 when coming from state 1), 3 and 8 show
                                    // error text, 5 cancels, 6 shows window 14 and 7 shows the
                                    // list. State 4 and unknown states close the popups.
                                    if (prevStoreState != storeState) {
                                        clearStoreDialogs();
                                        GameData handler = stateOwner;
                                        switch (storeState) {
                                            case 0:
                                                Store.start(getLanguageCode(languageId));
                                                storeItemIndex = -1;
                                                break;
                                            case 1:
                                                storeTimeout = 30000 + 10000000;
                                                showWindow(13, true, false, 0);
                                                break;
                                            case 2:
                                                storeResult = -1;
                                                showWindow(16, true, false, 0);
                                                if (prevStoreState == 1) {
                                                    showWindow(8, true, false, 0);
                                                }
                                                break;
                                            case 3:
                                                {
                                                    int errorCode = Store.getErrorCode();
                                                    String text;
                                                    // When text 535 is missing or empty, the message
                                                    // falls back to the error code and state: error 7 in
                                                    // state 3 gives "7(3)".
                                                    if ((text = getText(535)) == null || text.length() == 0) {
                                                        text = new StringBuffer().append("").append(errorCode).append("(")
                                                                .append(storeState).append(")").toString();
                                                    }
                                                    storeStatusText = text;
                                                    showWindow(11, true, false, 0);
                                                    // With items already available the list window stays
                                                    // open; otherwise the store popups close. Window 8
                                                    // is hidden in both cases.
                                                    if (Store.hasItems()) {
                                                        showWindow(16, true, false, 0);
                                                    } else {
                                                        closeStorePopups();
                                                    }
                                                    showWindow(8, false, false, 0);
                                                    break;
                                                }
                                            case 4:
                                                closeStorePopups();
                                                break;
                                            case 5:
                                                {
                                                    Store.cancel();
                                                    closeStorePopups();
                                                    break;
                                                }
                                            case 6:
                                                showWindow(14, true, false, 0);
                                                break;
                                            case 7:
                                                handler.showStoreList();
                                                break;
                                            case 8:
                                                storeStatusText = getText(535);
                                                showWindow(12, true, false, 0);
                                                if (Store.hasItems()) {
                                                    showWindow(16, true, false, 0);
                                                } else {
                                                    closeStorePopups();
                                                }
                                                showWindow(8, false, false, 0);
                                                break;
                                            default:
                                                closeStorePopups();
                                                break;
                                        }
                                    }
                                    GameData handler = stateOwner;
                                    switch (storeState) {
                                        // Per-frame work. State 1 counts storeTimeout down by
                                        // frameDelta and keeps polling. Once the timeout is no
                                        // longer positive, the popups close, the store is started
                                        // again and text 535 appears in window 11.
                                        case 1:
                                            if (storeTimeout > 0) {
                                                storeTimeout -= frameDelta;
                                                storeRefresh = true;
                                                break;
                                            }
                                            closeStorePopups();
                                            storeRefresh = true;
                                            Store.start(getLanguageCode(languageId));
                                            storeItemIndex = -1;
                                            storeStatusText = getText(535);
                                            showWindow(11, true, false, 0);
                                            break;
                                        case 2:
                                            handler.updateStoreList();
                                            break;
                                        case 3:
                                        case 8:
                                            handler.updateStoreList();
                                            break;
                                        // State 6 sends the chosen item with storeItemData only
                                        // after an index has been set, then asks for a fresh
                                        // status.
                                        case 6:
                                            if (storeItemIndex >= 0) {
                                                Store.sendItem(storeItemIndex, storeItemData);
                                                storeRefresh = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Recording the handled state makes the entry actions above
                                    // fire only on the next change.
                                    prevStoreState = storeState;
                                } else {
                                    closeStorePopups();
                                    storeRefresh = false;
                                }
                            }
                        } else {
                            storeRefresh = false;
                        }
                        // frameTimer accumulates frameDelta and wraps at 65536 because it is
                        // masked to 16 bits: 65530 plus 10 becomes 4.
                        frameTimer = (frameTimer += frameDelta) & 0xffff;
                        ScreenController.update();
                        if (scrollMenuOpen && (!dialogOpen && scrollMenuType != 1)) {
                            // Scroll menu paging. Keys 3 and 12 go back and keys 4 and 10 go
                            // forward, within pages 0 to 11. A click plays unless the selection is
                            // already at that end. Key 18 finishes the menu, consumes the key and
                            // resets the selection and page.
                            switch (lastKey) {
                                case 3:
                                case 12:
                                    if (menuSelection != 0) {
                                        playSound(-1, false);
                                    }
                                    if (scrollPage > 0) {
                                        scrollMenuDirty = true;
                                        scrollPage--;
                                        drawMenuLabels();
                                    }
                                    break;
                                case 4:
                                case 10:
                                    if (menuSelection != scrollItems.length - 1) {
                                        playSound(-1, false);
                                    }
                                    if (scrollPage < 11) {
                                        scrollMenuDirty = true;
                                        scrollPage++;
                                        drawMenuLabels();
                                    }
                                    break;
                                case 18:
                                    playSound(7, false);
                                    PetManager.finishScrollMenu();
                                    lastKey = -1;
                                    menuSelection = 0;
                                    scrollPage = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Open and close requests are used once and ignored when the menu is
                        // already in that state. Opening hides windows 38 and 48, disables
                        // controls, draws labels for a single item 4 and highlights item 18 of
                        // layout 56. Type 1 menus instead start their timer and clear that
                        // highlight.
                        if (openScrollMenu) {
                            openScrollMenu = false;
                            if (!scrollMenuOpen) {
                                scrollMenuOpen = true;
                                showWindow(38, false, false, 0);
                                showWindow(48, false, false, 0);
                                scrollItems = new int[]{4};
                                menuSelection = 0;
                                scrollMenuDirty = true;
                                Screens.disableControls();
                                FormWidgets.disable();
                                Screens.hideHud();
                                drawMenuLabels();
                                FormWidgets.setHighlight(56, 18, true);
                                if (scrollMenuType == 1) {
                                    scrollMenuTimer = 0;
                                    FormWidgets.setHighlight(56, 18, false);
                                }
                            }
                        } else if (closeScrollMenu) {
                            closeScrollMenu = false;
                            if (scrollMenuOpen) {
                                scrollMenuOpen = false;
                                scrollPage = 0;
                                FormWidgets.enable();
                                showWindow(38, true, false, 0);
                                showWindow(47, true, false, 0);
                                Screens.enableControls();
                                Screens.resetInput();
                            }
                        }
                        // Type 1 menus hide item 0 and disable item 1 of layout 81, and finish on
                        // their own once more than 5000 of frame time has accumulated. The items
                        // come back if window 46 is open at that point.
                        if (scrollMenuOpen && scrollMenuType == 1) {
                            FormWidgets.setVisible(81, 0, false);
                            FormWidgets.setEnabled(81, 1, false);
                            if ((scrollMenuTimer += frameDelta) > 5000) {
                                PetManager.finishScrollMenu();
                                if (windowOpen[46]) {
                                    FormWidgets.setVisible(81, 0, true);
                                    FormWidgets.setEnabled(81, 1, true);
                                }
                            }
                        }
                        if (!dialogOpen) {
                            ScreenController.updateInput();
                        }
                        ScreenController.updateTimers();
                        ScreenController.updateLayers();
                        ScreenController.updateEffects();
                        // frameCounter runs from 1 to 19 and is reset when it reaches 20.
                        if (++frameCounter % 20 == 0) {
                            frameCounter = 0;
                        }
                        // slotAvailable stays true unless a slot is selected and its type is
                        // disabled in slotEnabled.
                        int slot = selectedSlot;
                        slotAvailable = true;
                        if (activeEffect != null) {
                            activeEffect.update(false);
                        }
                        if (slot >= 0) {
                            int type = ScreenController.slotType(slot);
                            slotAvailable = slotEnabled[type];
                        }
                        // A non-positive overlayTimer is normalised to 0. dialogTimer is handled
                        // the same way, and a positive dialogTimer marks dialogs as busy.
                        if (overlayTimer > 0) {
                            Screens.setOverlay(true);
                        } else {
                            overlayTimer = 0;
                            Screens.setOverlay(false);
                        }
                        canDrawUi = uiDelay <= 0;
                        if (dialogTimer > 0) {
                            dialogBusy = true;
                        } else {
                            dialogTimer = 0;
                            dialogBusy = false;
                        }
                        updateDialogs();
                        // In gameMode 1, idleTimer is reloaded to 15000 once it has dropped below
                        // zero, provided the game is not frozen; otherwise it counts down by
                        // frameDelta, including while frozen.
                        if (gameMode == 1) {
                            if (idleTimer < 0 && !frozen) {
                                idleTimer = 15000;
                            } else {
                                idleTimer -= frameDelta;
                            }
                        }
                        if (!frozen) {
                            if (gameMode == 1) {
                                // One queued event is processed per frame for as long as events
                                // are queued.
                                if (!frozen && queuedEvents > 0) {
                                    int[] eventData;
                                    Screens.processEvent((eventData = Screens.nextEvent())[0], eventData[1], eventData[2], eventData[3]);
                                }
                                int levelStarted;
                                // A new level starts only when none is active (levelIndex below 0)
                                // and some are pending. Popup 25 shows if the level's column 1 is
                                // non-zero; otherwise the level is skipped. updateLevel is not
                                // called on the frame a level starts.
                                if (levelIndex < 0 && levelsPending > 0) {
                                    ScreenController.startLevel(levelIndex = ScreenController.nextLevel());
                                    ScreenController.stopLevel();
                                    if (levelTable[levelIndex][1] != 0) {
                                        showPopup(25, "", -1, null);
                                    } else {
                                        ScreenController.skipLevel();
                                    }
                                    PetManager.setState(7, 0);
                                    levelStarted = 1;
                                } else {
                                    levelStarted = 0;
                                }
                                if (levelStarted == 0) {
                                    ScreenController.updateLevel();
                                }
                                // Reward grant: column 1 of the reward row is added as reward 0,
                                // column 0 as reward 1 and column 2 as reward 2, each only when
                                // positive. Window 30 then opens and progress is saved.
                                if (!frozen && pendingReward > 0) {
                                    int reward = PetManager.currentRewardIndex();
                                    int first = rewardTable[reward][0];
                                    int second = rewardTable[reward][1];
                                    int third = rewardTable[reward][2];
                                    if (second > 0) {
                                        addReward(0, second, true);
                                    }
                                    if (first > 0) {
                                        addReward(1, first, true);
                                    }
                                    if (third > 0) {
                                        addReward(2, third, true);
                                    }
                                    rewardIndex = reward;
                                    showWindow(30, true, false, 0);
                                    PetManager.saveProgress();
                                }
                                // A pending bonus reads its amount, opens window 34 and triggers
                                // event 46.
                                if (!frozen && pendingBonus > 0) {
                                    bonusValue = PetManager.bonusAmount();
                                    showWindow(34, true, false, 0);
                                    ScreenController.trigger(46, -1, -1, -1);
                                }
                                Screens.updateWorld();
                                // speedLevel converts speedBase minus configFlags / 3 to fixed
                                // point, multiplies it by 640 with multiplyFixed and converts it
                                // back. A configFlags value of 9 lowers the base by 3.
                                int penalty = configFlags / 3;
                                speedLevel = fromFixed(multiplyFixed(toFixed(speedBase - penalty), 640));
                                // Dispatches on raceMode: 0 idle, 1 race start, 2 racing, 3
                                // finish, 4 results, 5 replay. Modes 1 to 5 each hide their own
                                // item in layout 71. Modes 2 to 5 clear highlight 9 of layout 3 on
                                // the last round, when currentRound equals roundCount - 1.
                                switch (raceMode) {
                                    case 0:
                                        if (raceIdleFlag) {
                                            raceIdleFlag = false;
                                        }
                                        PetManager.updateIdle();
                                        break;
                                    case 1:
                                        FormWidgets.setVisible(71, 1, false);
                                        PetManager.updateRaceStart();
                                        break;
                                    case 2:
                                        if (currentRound == roundCount - 1) {
                                            FormWidgets.setHighlight(3, 9, false);
                                        }
                                        FormWidgets.setVisible(71, 2, false);
                                        PetManager.updateRacing();
                                        break;
                                    case 3:
                                        FormWidgets.setVisible(71, 3, false);
                                        PetManager.updateFinish();
                                        if (currentRound == roundCount - 1) {
                                            FormWidgets.setHighlight(3, 9, false);
                                        }
                                        break;
                                    case 4:
                                        FormWidgets.setVisible(71, 4, false);
                                        PetManager.updateResults();
                                        if (currentRound == roundCount - 1) {
                                            FormWidgets.setHighlight(3, 9, false);
                                        }
                                        break;
                                    case 5:
                                        FormWidgets.setVisible(71, 5, false);
                                        PetManager.updateReplay();
                                        if (currentRound == roundCount - 1) {
                                            FormWidgets.setHighlight(3, 9, false);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                Actor.update(cameraX, cameraY);
                                FormWidgets.updateAnimations();
                            } else if (gameMode == 2 && resultTimer > 0) {
                                // In gameMode 2 the result timer counts down. Sound 15 plays once
                                // while the timer is between 750 and 1500, and at 0 window 23
                                // opens and the sound is re-armed. This branch requires
                                // resultTimer > 0, so window 23 opens only once per countdown.
                                if ((resultTimer -= frameDelta) < 1500 && resultTimer > 750 && !resultSoundPlayed) {
                                    resultSoundPlayed = true;
                                    playSound(15, false);
                                }
                                if (resultTimer <= 0) {
                                    resultSoundPlayed = false;
                                    showWindow(23, true, false, 0);
                                }
                            }
                            Screens.updateEffects();
                            int target = -1;
                            // With hints on and no race running, the target Layer picks triggers
                            // event 3; -1 means no target.
                            if (PetManager.isHintEnabled() && raceMode == 0) {
                                target = Layer.pickTarget();
                            }
                            if (target >= 0) {
                                ScreenController.trigger(3, target, -1, -1);
                            }
                            Layer.update();
                        }
                        // Layer.current is cleared after every non-dialog update, frozen or not.
                        Layer.current = null;
                    }
                    // A pending notice shows popup 22 only while noticeLevel is positive;
                    // otherwise it stays pending.
                    if (noticeLevel > 0 && pendingNotice > 0) {
                        pendingNotice = 0;
                        showPopup(22, "", -1, null);
                    }
                    // Deferred work runs only in main mode, once per frame, and each counter is
                    // zeroed afterwards. Several requests within one frame therefore collapse into
                    // a single call, and outside main mode they wait.
                    if (ScreenController.isMainMode()) {
                        if (pendingScoreUpdate > 0) {
                            PetManager.updateScores();
                            PetManager.updateRanking();
                            pendingScoreUpdate = 0;
                        }
                        if (pendingRefresh > 0) {
                            Screens.refreshScores();
                            pendingRefresh = 0;
                        }
                        if (pendingStatsUpdate > 0) {
                            PetManager.updateStats();
                            pendingStatsUpdate = 0;
                        }
                        if (pendingListUpdate > 0) {
                            PetManager.updateList();
                            pendingListUpdate = 0;
                        }
                        if (pendingMapUpdate > 0) {
                            PetManager.updateMap();
                            pendingMapUpdate = 0;
                        }
                        if (pendingRecount > 0) {
                            pendingRecount = 0;
                            PetManager.saveProgress();
                        }
                    }
                    // A requested collection frees caches, runs the collector, syncs the store in
                    // main mode when items exist, and then clears the request.
                    if (gcRequested) {
                        Screens.freeCache();
                        System.gc();
                        if (storeEnabled && ScreenController.isMainMode() && Store.hasItems()) {
                            ScreenController.syncStore();
                        }
                        gcRequested = false;
                    }
                }
                if (event == 2) {
                    if (dialogOpen) {
                        FormWidgets.drawDialog();
                    } else {
                        if (gameMode == 1) {
                            // In gameMode 1 the interface is drawn while UI drawing is allowed and
                            // the game is not frozen, a full redraw is pending or a message code
                            // is set. resume sets code 99, which matches no popup but still forces
                            // one draw before it is cleared.
                            if (canDrawUi && (!frozen || fullRedraw || messageCode != 0)) {
                                drawInterface();
                                if (messageCode > 0) {
                                    // Message codes map to popups. Code 1 shows only with windows
                                    // 1 and 2 closed and adds sound 19. Codes 2 to 5 are fixed
                                    // texts, 6 is the purchase message that also stops the level,
                                    // 7 is customMessage, 8 and 9 depend on purchaseFlag, and 10
                                    // is text 717. A failed purchase under 8 or 9 sets
                                    // purchaseFailed. Any positive code is cleared afterwards.
                                    if (messageCode == 1 && !windowOpen[1] && !windowOpen[2]) {
                                        showPopup(5, getText(127), -1, null);
                                        playSound(19, false);
                                    } else if (messageCode == 2) {
                                        showPopup(0, getText(96), -1, null);
                                    } else if (messageCode == 3) {
                                        showPopup(0, getText(93), -1, null);
                                    } else if (messageCode == 4) {
                                        showPopup(0, getText(94), -1, null);
                                    } else if (messageCode == 5) {
                                        showPopup(0, getText(95), -1, null);
                                    } else if (messageCode == 6) {
                                        purchaseFlag = false;
                                        showMessage(5, getText(308), -1);
                                        ScreenController.stopLevel();
                                    } else if (messageCode == 7) {
                                        showPopup(0, customMessage, -1, null);
                                    } else if (messageCode == 8) {
                                        if (purchaseFlag) {
                                            showMessage(5, getText(308), -1);
                                            ScreenController.stopLevel();
                                        } else {
                                            showPopup(0, getText(716), -1, null);
                                            purchaseFailed = true;
                                        }
                                    } else if (messageCode == 9) {
                                        if (purchaseFlag) {
                                            showMessage(5, getText(308), -1);
                                            ScreenController.stopLevel();
                                            showPopup(0, getText(717), -1, null);
                                        } else {
                                            showPopup(0, getText(716), -1, null);
                                            purchaseFailed = true;
                                        }
                                    } else if (messageCode == 10) {
                                        showPopup(0, getText(717), -1, null);
                                    }
                                    messageCode = 0;
                                }
                            }
                        } else if (gameMode == 2) {
                            // gameMode 2 draws the layer scene and handles only message 7.
                            if (canDrawUi) {
                                Layer.draw();
                            }
                            if (messageCode == 7) {
                                showPopup(0, customMessage, -1, null);
                                messageCode = 0;
                            }
                        }
                        // Drawing order sets the stacking. The background comes first, then layout
                        // 2 in gameMode 2 unless window 24 or 23 is open, then the widgets, then
                        // the screens unless frozen. The foreground and layer 5 follow, and the
                        // scroll menu layout comes last, only when dirty or just resumed.
                        ScreenController.drawBackground();
                        if (gameMode == 2 && !windowOpen[24] && !windowOpen[23]) {
                            drawLayout(2, 0, 0);
                        }
                        FormWidgets.draw();
                        if (!frozen) {
                            Screens.draw(screenGraphics);
                        }
                        ScreenController.drawForeground();
                        Layer.drawLayer(5);
                        if (scrollMenuOpen && (scrollMenuDirty || justResumed)) {
                            drawLayout(56, 0, 0);
                            scrollMenuDirty = false;
                        }
                    }
                    if (PetManager.isHintEnabled()) {
                        if (gameMode == 1 || demoMode != 0) {
                            // The hint cursor is drawn except when it is hidden or during step 0
                            // of hint 3 outside main mode. An x below 7 is clamped to 7; beyond
                            // width - 15, with rightAligned or on round 5, x moves to width - 13.
                            // hintVisible is set either way.
                            if (!cursorHidden && (!hintActive || hintId != 3 || hintStep != 0 || ScreenController.isMainMode())) {
                                if (hintX < 7 && hintX >= 0) {
                                    hintX = 7;
                                    drawHint(7, hintY, 59);
                                } else if (hintMode == 4) {
                                    drawHint(hintX, hintY, 59);
                                } else if (hintX > screenWidth - 15 && rightAligned || hintX > screenWidth - 15 && currentRound == 5) {
                                    hintX = screenWidth - 13;
                                }
                                drawHint(hintX, hintY, 59);
                            }
                            hintVisible = true;
                        }
                        // layouts[3][9][9] and layouts[3][10][9] are 1 while windows 48 and 49
                        // respectively are closed, and 0 while they are open.
                        if (!windowOpen[48]) {
                            layouts[3][9][9] = 1;
                        } else {
                            layouts[3][9][9] = 0;
                        }
                        if (!windowOpen[49]) {
                            layouts[3][10][9] = 1;
                        } else {
                            layouts[3][10][9] = 0;
                        }
                    } else {
                        // Without hints, hintVisible is the opposite of hudHidden. In main mode
                        // both entries are 1 only when no overlay is running and both windows are
                        // closed.
                        hintVisible = !hudHidden;
                        if (ScreenController.isMainMode()) {
                            if (overlayTimer == 0) {
                                if (!windowOpen[48] && !windowOpen[49]) {
                                    layouts[3][9][9] = 1;
                                    layouts[3][10][9] = 1;
                                } else {
                                    layouts[3][9][9] = 0;
                                    layouts[3][10][9] = 0;
                                }
                            } else {
                                layouts[3][9][9] = 0;
                                layouts[3][10][9] = 0;
                            }
                        }
                    }
                }
                // Leaving the game releases the controller and layers, and saves unless a restart
                // is pending.
                if (event == 3) {
                    ScreenController.release();
                    Layer.clear();
                    if (!restartPending) {
                        PetManager.saveOnExit();
                    }
                }
                // Hiding closes windows 49 and 48 when no dialog is open and the widgets are idle;
                // window 48 closes only in main mode outside gameMode 2. previousSelection keeps
                // the menu position.
                if (event == 4 && !dialogOpen && FormWidgets.isIdle()) {
                    previousSelection = menuSelection;
                    if (windowOpen[49] || windowOpen[48]) {
                        showWindow(49, false, false, 0);
                        if (ScreenController.isMainMode() && gameMode != 2) {
                            showWindow(48, false, false, 0);
                        }
                    }
                }
                if (event == 5) {
                    // With window 39 open, the dialog and input states are kept for the resume. If
                    // any of windows 39, 37, 18, 32, 23, 33 or 17 is open, resumeSkipped is set
                    // and the rest is skipped, including the message code.
                    if (windowOpen[39]) {
                        resumeKeepDialog = true;
                        resumeKeepInput = true;
                    }
                    if (windowOpen[39] || windowOpen[37] || windowOpen[18] || windowOpen[32] || windowOpen[23] || windowOpen[33] || windowOpen[17]) {
                        resumeSkipped = true;
                        return;
                    }
                    // A full redraw on resume happens in three cases. First, main mode with
                    // nothing open, no race and no store. Second, outside main mode during hint
                    // step 8 of 71 or step 5 of 5, with window 47 open and item 0 of layout 3
                    // hidden, or with window 25 open. Third, gameMode 2 outside main mode without
                    // windows 24 and 23. Layout 0's widgets are hidden unless window 39 or 37 is
                    // open.
                    if (!dialogOpen && FormWidgets.isIdle() && !windowOpen[1] && !windowOpen[2] && !windowOpen[17] && !windowOpen[20] && !windowOpen[32] && !windowOpen[24] && raceMode == 0
                            && !storeOpen && !windowOpen[34] && ScreenController.isMainMode() || !dialogOpen && FormWidgets.isIdle() && (hintActive && hintId == 71 && hintStep == 8 && !hintShown
                            && !windowOpen[40] || hintActive && hintId == 5 && hintStep == 5 && !hintShown && !windowOpen[40] || !FormWidgets.isVisible(3, 0) && windowOpen[47]
                            || windowOpen[25]) && !ScreenController.isMainMode() || !ScreenController.isMainMode() && gameMode == 2 && !windowOpen[24] && !windowOpen[23]) {
                        fullRedraw = true;
                        if (!windowOpen[39] && !windowOpen[37]) {
                            FormWidgets.hideAll(0);
                        }
                    }
                    messageCode = 99;
                    if (!dialogOpen && (windowOpen[5] || windowOpen[3]) && (windowOpen[40] || windowOpen[39] || windowOpen[37] || windowOpen[18])) {
                        fullRedraw = true;
                    }
                    // Dialogs of type 1, 4, 5 or 111 reopen with selection 7 of layout 12 marked.
                    if ((dialogType == 4 || dialogType == 1 || dialogType == 5 || dialogType == 111) && dialogOpen) {
                        FormWidgets.setSelected(12, menuSelection, false);
                        menuSelection = 7;
                        FormWidgets.setSelected(12, menuSelection, true);
                    }
                }
                return;
            case 9:
                {
                    int step = event;
                    // Sound prompt, with item 5 (selection 1) preselected. Keys 1 and 8 select
                    // item 4 (selection 0), and keys 2 and 14 select item 5. Keys 5 and 11
                    // confirm: selection 0 turns both sound channels and soundOn off, and
                    // selection 1 turns them on. The title screen is then requested, with
                    // loadedMode 5 and the selection set to -1.
                    if (event == 0) {
                        menuNeedsRedraw = true;
                        splashSprites[0] = null;
                        splashSprites[1] = null;
                        FormWidgets.initLayout(27);
                        FormWidgets.setDefault(27, 3);
                        setSoftKey(2, 0, -1, -1);
                        setSoftKey(1, 0, -1, -1);
                        FormWidgets.layout();
                        menuSelection = 1;
                        FormWidgets.setSelected(27, 5, true);
                    }
                    if (step == 1) {
                        if (lastKey == 1 || lastKey == 8) {
                            FormWidgets.setSelected(27, 5, false);
                            menuSelection = 0;
                            FormWidgets.setSelected(27, 4, true);
                            menuItemsDirty = true;
                        }
                        if (lastKey == 2 || lastKey == 14) {
                            FormWidgets.setSelected(27, 4, false);
                            menuSelection = 1;
                            FormWidgets.setSelected(27, 5, true);
                            menuItemsDirty = true;
                        }
                        if (lastKey == 5 || lastKey == 11) {
                            if (menuSelection == 0) {
                                soundEnabled[1] = false;
                                soundEnabled[0] = false;
                                soundOn = false;
                                Screens.changeScreen(3, false);
                                loadedMode = 5;
                            } else {
                                soundEnabled[1] = true;
                                soundEnabled[0] = true;
                                soundOn = true;
                                Screens.changeScreen(3, false);
                                loadedMode = 5;
                            }
                            menuSelection = -1;
                        }
                    }
                    // On show, a selection left on item 4 moves back to item 5.
                    if (step == 5 && FormWidgets.isSelected(27, 4)) {
                        menuSelection = 1;
                        FormWidgets.setSelected(27, 4, false);
                        FormWidgets.setSelected(27, 5, true);
                    }
                    if (step == 2) {
                        // The full layout repaints once after entry; the two items repaint only
                        // after a selection change.
                        if (menuNeedsRedraw) {
                            drawLayout(27, 0, 0);
                        }
                        menuNeedsRedraw = false;
                        if (menuItemsDirty) {
                            FormWidgets.drawItem(27, 4, 0, 0);
                            FormWidgets.drawItem(27, 5, 0, 0);
                        }
                        menuItemsDirty = false;
                    }
                    return;
                }
            case 10:
                // Screens 10 and 11 pass every event on. Screen 10 returns and screen 11 breaks
                // out of the switch, which has the same effect.
                handleSubMenuEvent(event);
                return;
            case 11:
                handleOptionsEvent(event);
                break;
            default:
                break;
        }
    }

    /**
     * Ignored before the first real screen (currentScreen 0 or lower). Under the instance lock it
     * marks the canvas hidden, stops all sounds and sends the hide event; any exception is
     * dropped, so the lifecycle call always returns normally.
     */
    public final void pause() {
        if (currentScreen <= 0) {
            return;
        }
        synchronized (this) {
            try {
                if (!hidden) {
                    hidden = true;
                }
                MenuHelper.stopAll();
                handleEvent(4);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Ignored before the first real screen. Only when returning from hidden are the resume,
     * frame-start and last-frame times all set to the same moment, timers reset, justResumed
     * raised and restoreAfterResume called. Touch is then reset, redraw flag 0 is raised, the game
     * screen is notified, and an open dialog is redrawn with no result and its selection
     * re-marked, before the show event is sent.
     */
    public final void resume() {
        if (currentScreen <= 0) {
            return;
        }
        synchronized (this) {
            try {
                GameData self = this;
                if (hidden) {
                    long currentTimeMillis;
                    resumeTime = currentTimeMillis = System.currentTimeMillis();
                    frameStartTime = currentTimeMillis;
                    self.lastFrameTime = currentTimeMillis;
                    hidden = false;
                    self.resetTimers();
                    justResumed = true;
                    restoreAfterResume();
                }
                FormWidgets.resetTouch();
                redrawFlags[0] = true;
                if (currentScreen == 5) {
                    PetManager.onResume();
                }
                if (dialogOpen) {
                    dialogRedraw = true;
                    dialogRefresh = true;
                    dialogResult = -1;
                    FormWidgets.setSelected(12, menuSelection, true);
                }
                handleEvent(5);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Reads entry id from the resource currently opened with openResource, so the caller must open
     * it first and close it afterwards. A negative palette, such as the -1 used for the menu
     * sprite, skips palette selection, as does an id for which PetManager reports no palette.
     */
    public static CameraHelper loadSprite(int id, int palette, int flags) {
        CameraHelper sprite;
        (sprite = new CameraHelper()).load(readBytes(id), 0);
        if (palette >= 0 && PetManager.hasPalette(id)) {
            sprite.setPalette(palette);
        }
        return sprite;
    }
}
