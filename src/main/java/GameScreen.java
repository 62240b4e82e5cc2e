/*
 * Runs every screen of the game as one state machine. processState takes an event code x and
 * switches on the static currentState, so all screens share the static fields below instead of
 * per-instance data. In the loading state (1), event 0 picks a row of loadScripts and a sprite
 * list from loadingTarget. Each event 1 then runs the step at loadStep in that row, and event 2
 * draws a progress bar from progressDone and progressTotal. The steps fill the static tables,
 * sprites, trees and parsed scene script that later screens read, and some steps use what earlier
 * steps in the same row built. Other states parse the MIDlet version at start-up, show a blinking
 * prompt screen, show a two-choice prompt that switches audio, and show a paged view.
 */
import javax.microedition.midlet.MIDlet;

/**
 * A GameCanvas subclass whose screen logic is processState. Every field except instanceState is
 * static, so values persist for the whole run and are shared by every state case, whichever
 * instance handles the event.
 */
public final class GameScreen extends GameCanvas {

    static final int screenWidth = Config.screenWidth;
    /**
     * Half the configured width, computed by a right shift: a width of 240 gives 120, and an odd
     * width of 241 also gives 120.
     */
    private static int halfWidth = Config.screenWidth >> 1;
    /**
     * Purchase checker. It is queried only in loading step 16, and only when iapEnabled is set.
     */
    private static IapManager iap = new IapManager();
    private static boolean idleFlag = false;
    private static int[][] layoutGrid = null;
    private static String titleText;
    private static String subtitleText;
    private static String messageText;
    private static int pendingIndex = -1;
    /**
     * Stays false unless step 16 runs a full load with iapEnabled set and the purchase check
     * returns true. It selects which features step 16 disables and whether step 17 applies its
     * entry.
     */
    private static boolean fullVersionBought = false;
    /**
     * Set when state 0 starts, and true only when the IAP-EnableIAP application property exists
     * and equals the string "1".
     */
    private static boolean iapEnabled = false;
    private int instanceState = 0;
    /**
     * Screen whose case processState runs, and -1 before any screen is set. previousState decides
     * fullLoad in the loading state and is kept as returnState by state 10.
     */
    private static int currentState = -1;
    private static int previousState = -1;
    private static int nextState = -1;
    private static String pendingText = null;
    public static int playMode = 0;
    static boolean[] visibilityFlags = null;
    public static int[] channelValues = new int[4];
    private static boolean blinkOn = false;
    private static boolean holdOn = false;
    private static int lastRow = -1;
    private static int lastColumn = -1;
    private static int lastTarget = -1;
    private static int lastSource = -1;
    /**
     * Number of parsed scenes. It holds 1000 until loading step 10 replaces it with the count of
     * scene records found in the script.
     */
    private static int sceneCount = 1000;
    private static int sceneCursor = 0;
    private static int sceneIndex;
    private static int sceneTimer = 0;
    private static int[][] sceneHeaders;
    private static int[][][] sceneTriggers;
    private static int[][][] sceneBranches;
    private static int[][][] sceneBlocks;
    /**
     * Three scene markers, all set back to -1 whenever step 10 parses the scene script again.
     */
    private static int[] sceneMarkers = new int[3];
    private static int sceneStep = 0;
    /**
     * Parsed commands indexed by scene, block and command, each a 9-int record whose slot 0 holds
     * the opcode.
     */
    private static int[][][][] sceneCommands;
    private static boolean textShown = false;
    private static boolean choiceShown = false;
    private static int slotCursor = 0;
    private static int slotScroll = 0;
    private static boolean dragging = false;
    private static boolean dropping = false;
    private static int markerCount = 0;
    private static boolean queueBusy;
    private static int slotFill = 0;
    private static int releasedId = -1;
    /**
     * Index of the last scene containing opcode -9, recorded during the second pass of the scene
     * parse.
     */
    private static int markedScene = -1;
    private static int gcMark = -1;
    private static int phaseCounter = 0;
    private static int handlerState = 0;
    private static int[] stateArgs = new int[4];
    private static int[] layerStates = new int[7];
    /**
     * Screen that the loading state hands over to in step 5. It also selects the loading script
     * and the sprite list, and starts at 2.
     */
    private static int loadingTarget = 2;
    /**
     * Sprite ids the current load keeps or loads. Step 1 releases every sprite not listed, and
     * leaving the loading state sets this back to null.
     */
    private static int[] spritesToLoad;
    /**
     * Sprite slots 0 to 56. A null slot means the sprite is not loaded, and step 2 only loads into
     * null slots.
     */
    static Sprite[] sprites = new Sprite[57];
    /**
     * Tables 0 to 7, 10, 12 to 14 and 18 to 22 are read by index from pack /7 in step 6, and each
     * is replaced by the array its prepare method returns.
     */
    private static short[][] table7;
    private static short[][] table2;
    private static short[][] table4;
    private static short[][] table0;
    private static short[][] table3;
    private static short[][] table1;
    private static short[][] table5;
    private static short[][] table6;
    private static byte[][] table12;
    private static byte[][] table13;
    private static byte[][] table14;
    private static short[][] table18;
    private static short[][] table19;
    private static short[][] table20;
    static int[][] table10;
    private static int[][] table21;
    private static int[][] table22;
    // steps run while loading, one row per loading script
    private static int[][] loadScripts = {{5}, {1, 2, 5},
            {18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5}, {1, 2, 5}, {2, 5},
            {5}};
    /**
     * Position inside loadScripts[loadScript]. Entry resets it to 0, and each finished step
     * advances it; step 5 never advances it, so the row's last step repeats until it hands over.
     */
    private static int loadStep;
    /**
     * Row of loadScripts in use, picked from loadingTarget: target 2 gives row 5, target 3 gives
     * row 0, target 4 gives row 1 and target 5 gives row 2. Rows 0 and 5 are the single step {5},
     * so those targets hand over on their first update.
     */
    private static int loadScript;
    /**
     * While true, event 1 runs no step. Event 4 sets it, and event 5 and entry into loading clear
     * it.
     */
    private static boolean loadPaused = false;
    /**
     * True only when loading was entered from state 3. Steps 6, 7, 8 and 11 to 17 read or build
     * data only in that case; otherwise they just count progress.
     */
    private static boolean fullLoad = true;
    /**
     * Next position in spritesToLoad for step 2. It persists across updates, so sprite loading
     * spreads over several frames, and it goes back to 0 only when step 5 hands over.
     */
    private static int spriteLoadIndex = 0;
    /**
     * Denominator of the progress bar. After every step it is raised to at least 1 so the paint
     * code's division has a non-zero divisor.
     */
    private static int progressTotal;
    /**
     * Numerator of the progress bar. It is capped at progressTotal after every step, so the drawn
     * bar never exceeds full width.
     */
    private static int progressDone;
    /**
     * When true, the loading state paints its background and progress bar and waits for a key on
     * partial loads; when false, step 5 hands over at once.
     */
    private static boolean showLoading;
    private static int extraCounter = 0;
    private static int notifyCounter = 0;
    /**
     * Makes the state 9 prompt layer draw in full once per entry.
     */
    private static boolean redrawPrompt = true;
    /**
     * Makes the next state 9 paint redraw the two choice items after a key changed which one is
     * visible.
     */
    private static boolean redrawChoices = false;
    private static int pageIndex;
    /**
     * Screen stored when state 10 is entered, taken from previousState.
     */
    private static int returnState = -1;
    private static int lastStamp;
    private static int timerId = -1;
    private static int collectionCount = 0;
    static int menuCursor = 0;
    static int menuScroll = 0;
    private static int recipeLimit = 10;
    private static int collectionFlags = 0;
    private static int dirtyCount = 0;
    private static int deCounter = 0;
    static int selectedIndex = 0;
    /**
     * Two audio channel switches that state 9 sets together from the chosen option.
     */
    private static boolean[] audioChannels;
    private static boolean soundOn;
    private static boolean[] dirtyFlags;
    /**
     * Tree id the loaded data belongs to. A different selectedTreeId on the next load triggers a
     * tree switch.
     */
    private static int loadedTreeId;
    private static int selectedTreeId;
    /**
     * When set, the next load into target 5 resets the selected story records; the loading state
     * clears it on entry.
     */
    private static boolean newGame;
    private static boolean soundPending;
    /**
     * Four bytes: a zero, then the major, minor and build numbers taken from MIDlet-Version.
     */
    private static byte[] versionBytes;
    /**
     * Per layer, one short array per entry. For layers not listed in editableLayouts this is the
     * same outer array object as layoutCopies.
     */
    static short[][][] layouts;
    /**
     * Copies of layout entries that receive the parsed values. They are separate arrays only for
     * layers listed in editableLayouts.
     */
    private static short[][][] layoutCopies;
    private static short[][] layoutFlags;
    private static String[][] layoutTexts;
    private static int pageScroll;
    private static int pageCursor;
    /**
     * Row 0 holds, in slots 0, 1, 2 and 3, the resource ids of animation 0's header, body and
     * extra data, then the index of the sprite it draws with.
     */
    private static int[][] animResIds;
    private static byte[][] animHeaders;
    private static byte[][] animBodies;
    private static byte[][] animExtras;
    private static boolean[] animLoaded;
    /**
     * Guards AnimPlayer.init so that it runs once however many loads pass through step 4.
     */
    private static boolean animInitialized;
    private static boolean hintPending;
    private static boolean pageRefresh;
    private static boolean listRefresh;
    private static boolean tipPending;
    private static int[][] table7Values;
    /**
     * Root of the story records. values[0] is an id and values[1] is the index of the selected
     * child, which is a type 1 record with 78 values.
     */
    private static TreeNode storyTree;
    /**
     * Tree parallel to storyTree whose children are addressed with the same index as storyTree's
     * children.
     */
    private static TreeNode storyTreeRes;
    private static boolean storyStarted;
    private static boolean storyPaused;
    private static boolean storyEnded;
    private static Sprite[] menuSprites;
    /**
     * Set on resume so the next loading paint redraws the background sprite once.
     */
    private static boolean redrawBackground;
    /**
     * Last key code. Keys 5 and 11 accept the highlighted option in state 9 and let a waiting load
     * hand over.
     */
    static int lastKey;
    /**
     * Highlighted option in state 9: 0 or 1 while choosing, -1 after a choice is accepted.
     */
    private static int choice;
    /**
     * Layer numbers whose entries get their own copy arrays when layouts are read for target 3.
     */
    private static int[] editableLayouts;
    /**
     * Grid zeroed when state 0 starts, together with cellStates, which must have at least the same
     * shape.
     */
    private static int[][] cellValues;
    private static int[][] cellStates;

    /**
     * Handles one event for the current screen. In most cases x == 0 prepares the screen, 1
     * handles input or runs one loading step, and 2 paints; the loading state also uses 3 to drop
     * its sprite list, 4 to pause and 5 to resume. States 2, 5 and 11 pass x to their own
     * handlers, and states with no case ignore the event.
     */
    private void processState(int x) {
        switch (currentState) {
            case 0:
                if (x == 0) {
                    // Clears both grids cell by cell. cellStates rows are indexed with cellValues
                    // bounds, so each cellStates row needs at least as many entries as the
                    // matching cellValues row.
                    for (int i = 0; i < cellValues.length; i++) {
                        for (int j = 0; j < cellValues[i].length; j++) {
                            cellValues[i][j] = 0;
                            cellStates[i][j] = 0;
                        }
                    }
                    versionBytes = new byte[4];
                    // Splits MIDlet-Version at its first and last dot, so the value needs at least
                    // two dots: "2.1.7" gives major 2, minor 1 and build 7. With a single dot the
                    // minor substring's end lies before its start and substring throws.
                    String version = ((MIDlet) GloftPSHF.instance).getAppProperty("MIDlet-Version");
                    String major = version.substring(0, version.indexOf('.'));
                    String minor = version.substring(version.indexOf('.') + 1, version.lastIndexOf('.'));
                    String build = version.substring(version.lastIndexOf('.') + 1);
                    // Each part is cast to a byte, so numbers above 127 wrap to negative values.
                    // Slot 0 is always 0.
                    versionBytes[0] = 0;
                    versionBytes[1] = (byte) Integer.parseInt(major);
                    versionBytes[2] = (byte) Integer.parseInt(minor);
                    versionBytes[3] = (byte) Integer.parseInt(build);
                    // The property is read twice; a missing property short-circuits the check to
                    // false instead of calling equals on null.
                    iapEnabled = (((MIDlet) GloftPSHF.instance).getAppProperty("IAP-EnableIAP") != null && ((MIDlet) GloftPSHF.instance).getAppProperty("IAP-EnableIAP").equals("1"));
                }
                if (x == 1) {
                    // State 0 moves on to state 2 on its first update, so its setup above runs
                    // once per start.
                    setScreen(2, false);
                }
                return;
            case 1:
                if (x == 0) {
                    // Compared before loadedTreeId is overwritten, so this is true only when a
                    // different tree was selected since the last load.
                    boolean loadGame = (loadedTreeId != selectedTreeId);

                    // Only a load that arrives from state 3 counts as full. That decides which
                    // steps read data and which background sprite is shown.
                    fullLoad = (previousState == 3);

                    loadedTreeId = selectedTreeId;

                    // A tree switch rebuilds the per-tree state and nulls sceneHeaders, which
                    // makes step 10 parse the scene script again.
                    if (loadGame) {
                        resetPhase();
                        initTree(loadedTreeId);
                        restoreSavedState();
                        dirtyFlags[11] = true;
                        sceneHeaders = null;
                    }
                    if (newGame) {
                        tipPending = false;
                        hintPending = false;
                    }
                    // Resets the selected child of both trees when loading into target 5 for a new
                    // game or when isTutorialSeen() returns true. storyTree must exist. The values
                    // written match those step 8 gives a freshly built child: 1000, three zeros
                    // and values[77] = 1.
                    if (loadingTarget == 5 && (newGame || isTutorialSeen()) && storyTree != null) {
                        // storyTree.values[1] is used as the child index in both trees. It must be
                        // a valid index into both children arrays, or the lookups below throw.
                        int tId = storyTree.values[1];
                        // The current scene is released before the records it may refer to are
                        // cleared.
                        releaseScene();
                        TreeNode tNode = storyTree.children[tId];
                        tNode.values[1] = 1000;
                        tNode.values[2] = 0;
                        tNode.values[3] = 0;
                        tNode.values[4] = 0;
                        tNode.values[75] = 0;
                        tNode.values[76] = 0;
                        tNode.values[77] = 1;
                        // Nulls each old child slot before childCount drops to 0, so no stale
                        // record stays reachable through the array. Six fresh slots are then
                        // appended, the same number step 8 gives a new child.
                        for (int i = 0; i < tNode.childCount; i++) {
                            tNode.children[i] = null;
                        }
                        tNode.childCount = 0;
                        for (int i = 0; i < 6; i++) {
                            appendSlot(tNode);
                        }
                        // The resource tree's child at the same index gets the same first four
                        // values but keeps no children. Its slots 75 to 77 are not touched.
                        tNode = storyTreeRes.children[tId];
                        tNode.values[1] = 1000;
                        tNode.values[2] = 0;
                        tNode.values[3] = 0;
                        tNode.values[4] = 0;
                        for (int i = 0; i < tNode.childCount; i++) {
                            tNode.children[i] = null;
                        }
                        tNode.childCount = 0;

                        // Resets the remaining game-wide state in a fixed order: counters,
                        // notifications, pet records and labels, resources, effects, slots, locks,
                        // cursor and selection. It then sets playMode to 1, nulls sceneHeaders so
                        // step 10 reparses the scenes, and resets the handler.
                        initCollectionFlags();
                        incDirtyCount();
                        stampTime();
                        initCounters();
                        resetNotified();
                        incDeCounter();
                        resetState();
                        initPetRecords();
                        refreshPetLabels();
                        releaseResources();
                        Effects.reset();
                        clearSlots2();
                        setAllLocked(false);
                        setCursorTarget(-1, -1);
                        setSelection(-1, -1);
                        playMode = 1;
                        sceneHeaders = null;
                        resetHandler();
                    }
                    // Cleared so the newGame part of the reset above is not repeated on a later
                    // load.
                    newGame = false;
                    // Entry always starts unpaused and from the first step of the chosen script,
                    // with an empty progress count.
                    loadPaused = false;
                    resetRound();
                    loadStep = 0;
                    progressDone = 0;
                    // Paints the background at once, before any step has run: sprite 10 for a full
                    // load and sprite 2 otherwise. Layer 0 item 0 is switched off first.
                    if (showLoading) {
                        setActive(0, 0, false);
                        if (fullLoad) {
                            // Sprite 56 is drawn only by state 3, and a full load only follows
                            // state 3, so it is dropped here once it is no longer painted.
                            if (sprites[56] != null) {
                                sprites[56] = null;
                            }
                            sprites[10].paintFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                        } else {
                            sprites[2].paintFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                        }
                    }
                    // Partial loads into targets 5 to 8 switch to mode 1 before the script starts.
                    if (!fullLoad && (loadingTarget == 5 || loadingTarget == 6 || loadingTarget == 7 || loadingTarget == 8)) {
                        setMode(1);
                    }

                    // Picks the script row and, where needed, the sprite list from loadingTarget.
                    // Target 3 does its work here in one go, and any other target leaves
                    // loadScript and spritesToLoad as they were.
                    switch (loadingTarget) {
                        case 2:
                            loadScript = 5;
                            break;
                        case 3:
                            loadScript = 0;
                            // Reads layers 0 to 82 from pack /8, one resource per layer, all
                            // during this single entry event.
                            GameCanvas.openPack("/8");
                            for (int layer = 0; layer < 83; layer++) {
                                byte[] source = GameCanvas.readResource(layer);
                                // The first walk only counts the entries, so each layer's arrays
                                // can be sized before the second walk fills them.
                                int count = 0;
                                // each entry: 8-byte head, then (length + 1) shorts
                                for (int i = 0; i < source.length; i += 8, i += (GameCanvas.readShort(source, i) + 1) << 1) {
                                    count++;
                                }
                                boolean editable = false;
                                // Linear search: a layer is editable only if its number appears in
                                // editableLayouts.
                                for (int i = 0; i < editableLayouts.length; i++) {
                                    if (editableLayouts[i] == layer) {
                                        editable = true;
                                        break;
                                    }
                                }
                                int offset = 0;
                                layouts[layer] = new short[count][];
                                // Editable layers get a separate copy array. For all other layers
                                // layoutCopies and layouts share one outer array, so a value
                                // written through one is seen through the other.
                                if (editable) {
                                    layoutCopies[layer] = new short[count][];
                                } else {
                                    layoutCopies[layer] = layouts[layer];
                                }
                                layoutFlags[layer] = new short[count];
                                layoutTexts[layer] = new String[count];
                                for (int entry = 0; entry < count; entry++) {
                                    // The count short at byte 8 of an entry gives its total size
                                    // in shorts. With a count of 3 the entry spans 8 + 2 * 4 = 16
                                    // bytes, and length = 5 + 3 = 8 shorts, covering the 4 head
                                    // shorts, the count and 3 more.
                                    int length = 5 + GameCanvas.readShort(source, offset + 8);
                                    short kind = GameCanvas.readShort(source, offset);
                                    // Entries of kind 1 keep one short fewer. The dropped last
                                    // short is skipped afterward by offset += 2, which keeps
                                    // offset on the next entry's start.
                                    if (kind == 1) {
                                        length--;
                                    }
                                    if (editable) {
                                        layoutCopies[layer][entry] = new short[length];
                                    }
                                    // For editable layers this row is only allocated in this loop
                                    // and stays zeroed; the parsed values go to the copy.
                                    layouts[layer][entry] = new short[length];
                                    layoutTexts[layer][entry] = null;
                                    // For non-editable layers this is the row just allocated in
                                    // layouts, because both outer arrays are the same object.
                                    short[] values = layoutCopies[layer][entry];
                                    for (int i = 0; i < length; i++) {
                                        values[i] = GameCanvas.readShort(source, offset);
                                        offset += 2;
                                    }
                                    if (kind == 1) {
                                        offset += 2;
                                    }
                                }
                                // Runs after all of the layer's entries are read, so it sees the
                                // complete arrays.
                                resetLayout(layer, false);
                                restoreObjects(layer);
                            }
                            GameCanvas.closePack();
                            break;
                        case 4:
                            loadScript = 1;
                            // Target 4 keeps or loads only sprites 2, 10 and 16, through script
                            // row 1 {1, 2, 5}.
                            spritesToLoad = new int[]{2, 10, 16};
                            break;
                        case 5:
                            loadScript = 2;
                            // Target 5 clears the phase, queue and story flags and restores layer
                            // 0 before its long script starts.
                            resetPhaseTwo();
                            resetQueue();
                            storyStarted = false;
                            storyPaused = false;
                            storyEnded = false;
                            restoreObjects(0);
                            // The list names sprite 6 twice. The second visit in step 2 finds the
                            // slot already filled and only advances the index, though it still
                            // counts progress.
                            spritesToLoad = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 10, 16, 12, 13, 14, 15, 45, 34, 35, 36, 37, 41, 42, 46, 47, 48, 49, 50, 51, 52, 33, 40, 6, 54};
                            break;
                        default:
                            break;
                    }

                    if (showLoading) {
                        if (fullLoad) {
                            setActive(0, 1, false);
                            setSpecial(0, 8, false);
                            setSpecial(0, 2, false);
                            setSpecial(0, 9, true);
                        } else {
                            // A partial load shows one of the strings from index 105 upward,
                            // picked by randomRange(0, 3), in layer 0 item 2, and switches on
                            // items 1, 2 and 8 instead of item 9.
                            setLabel(0, 2, getString(GameCanvas.randomRange(0, 3) + 105));
                            setSpecial(0, 9, false);
                            setActive(0, 1, true);
                            setSpecial(0, 8, true);
                            setSpecial(0, 2, true);
                        }
                    }

                    // Sorted before the total is taken. Lists of zero or one element are left as
                    // they are.
                    if (spritesToLoad != null && spritesToLoad.length > 1) {
                        sortInts(spritesToLoad, true);
                    }

                    progressTotal = (spritesToLoad == null ? 0 : spritesToLoad.length);

                    if (showLoading && loadingTarget == 5) {
                        // For target 5 with the loading screen, the total also counts 3 per script
                        // step minus two steps: 32 sprites + (24 - 2) * 3 = 98.
                        progressTotal += (loadScripts[2].length - 2) * 3;
                    }
                    if (showLoading) {
                        progressDone = 0;
                    }
                }
                // Labelled so that step 5, once it has requested the next screen, can leave both
                // the switch and the clamping below in one jump.
                loadStepBlock:
                {
                    if (x == 1 && !loadPaused) {
                        // Exactly one step runs per update, namely the code at loadStep in the
                        // current script row. A paused load runs nothing.
                        switch (loadScripts[loadScript][loadStep]) {
                            case 1:
                                // Step 1 releases and nulls every sprite whose index is missing
                                // from spritesToLoad, found by linear search. With spritesToLoad
                                // null, every slot is emptied.
                                for (int i = 0; i < sprites.length; i++) {
                                    boolean keep = false;
                                    if (spritesToLoad != null) {
                                        for (int i2 = 0; i2 < spritesToLoad.length; i2++) {
                                            if (spritesToLoad[i2] == i) {
                                                keep = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!keep) {
                                        if (sprites[i] != null) {
                                            sprites[i].release();
                                        }

                                        sprites[i] = null;
                                    }
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 2:
                                // An empty or null list finishes the step at once without opening
                                // the sprite pack.
                                int total = (spritesToLoad == null ? 0 : spritesToLoad.length);
                                if (total == 0) {
                                    loadStep++;
                                    break;
                                }
                                // up to three sprites per step
                                for (int i = 0; i < 3; i++) {
                                    // Pack /5 opens when the first list entry is reached and
                                    // closes when the index reaches the end of the list, so the
                                    // pack stays open across several updates.
                                    if (spriteLoadIndex == 0) {
                                        GameCanvas.openPack("/5");
                                    }
                                    if (spriteLoadIndex < (spritesToLoad == null ? 0 : spritesToLoad.length)) {
                                        int spriteId = spritesToLoad[spriteLoadIndex];
                                        // Slots that are already filled are kept, which also makes
                                        // repeated ids in the list harmless.
                                        if (sprites[spriteId] == null) {
                                            boolean loadable;
                                            // The switch and the negation below together skip
                                            // exactly ids 47, 48 and 49. Every other id reaches
                                            // the load.
                                            switch (spriteId) {
                                                case 47:
                                                case 48:
                                                case 49:
                                                    loadable = false;
                                                    break;
                                                default:
                                                    loadable = true;
                                                    break;
                                            }
                                            loadable = !loadable;
                                            if (!loadable) {
                                                byte[] gfxData = GameCanvas.readResource(spriteId);
                                                sprites[spriteId] = new Sprite();
                                                sprites[spriteId].load(gfxData, 0);
                                                // Sprites for which isSpecialState is true also
                                                // build cache 0, except sprite 10.
                                                if (isSpecialState(spriteId) && spriteId != 10) {
                                                    sprites[spriteId].buildCache(0);
                                                }
                                            }
                                        }
                                        spriteLoadIndex++;
                                    }
                                    if (spriteLoadIndex == (spritesToLoad == null ? 0 : spritesToLoad.length)) {
                                        GameCanvas.closePack();
                                    }
                                    // Progress grows by one on every pass of the loop, so by three
                                    // per update. That includes passes that skip an id or run past
                                    // the list end, and the clamp after the switch caps the
                                    // excess.
                                    if (showLoading) {
                                        progressDone++;
                                    }
                                }
                                // The step repeats on later updates until every list entry has
                                // been visited.
                                if (spriteLoadIndex >= (spritesToLoad == null ? 0 : spritesToLoad.length)) {
                                    loadStep++;
                                }
                                break;
                            case 3:
                                // Step 3 only counts progress.
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 4:
                                // Step 4 loads animation 0 from pack /6.
                                if (!animInitialized) {
                                    AnimPlayer.init();
                                    animInitialized = true;
                                }
                                GameCanvas.openPack("/6");

                                animLoaded[0] = true;
                                // The three resources are read as header, extra and body, then
                                // passed to AnimPlayer.load as body, header and extra. The sprite
                                // from slot animResIds[0][3] must already be loaded, and in script
                                // row 2 this step comes after step 2.
                                animHeaders[0] = GameCanvas.readResource(animResIds[0][0]);
                                animExtras[0] = GameCanvas.readResource(animResIds[0][2]);
                                animBodies[0] = GameCanvas.readResource(animResIds[0][1]);
                                Sprite clickSprite = sprites[animResIds[0][3]];
                                AnimPlayer.load(0, animBodies[0], animHeaders[0], animExtras[0], clickSprite);

                                GameCanvas.closePack();

                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 5:
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                // Hands over when the loading screen is shown and key 11 or 5 was
                                // pressed, or whenever the load is full. A partial load with the
                                // screen shown waits here on every update, because loadStep is not
                                // advanced.
                                if ((showLoading && (lastKey == 11 || lastKey == 5)) || fullLoad) {
                                    if (lastKey == 11 || lastKey == 5) {
                                        // The sound plays only when one of the two keys caused the
                                        // hand-over, not for a full load without a key.
                                        queueSound(6, false);
                                    }
                                    requestScreen(loadingTarget, true, true);

                                    // Reset so that the next load reads its sprite list from the
                                    // start.
                                    spriteLoadIndex = 0;

                                    // Sprite 10 is dropped only on this branch.
                                    sprites[10] = null;
                                    break loadStepBlock;
                                } else {
                                    // Without the loading screen there is no prompt to wait on, so
                                    // the hand-over happens at once.
                                    if (!showLoading) {
                                        requestScreen(loadingTarget, true, true);

                                        spriteLoadIndex = 0;
                                        break loadStepBlock;
                                    }
                                }
                                break;
                            case 6:
                                // Step 6 reads the tables only on a full load, so a partial load
                                // keeps the tables from the last full one.
                                if (fullLoad) {
                                    GameCanvas.openPack("/7");
                                    table0 = (short[][]) GameCanvas.readArray(0);
                                    table1 = (short[][]) GameCanvas.readArray(1);
                                    table2 = (short[][]) GameCanvas.readArray(2);
                                    table3 = (short[][]) GameCanvas.readArray(3);
                                    table4 = (short[][]) GameCanvas.readArray(4);
                                    table5 = (short[][]) GameCanvas.readArray(5);
                                    table6 = (short[][]) GameCanvas.readArray(6);
                                    table10 = (int[][]) GameCanvas.readArray(10);
                                    // Table 7 is read after table 10. Each cast assumes the pack
                                    // stores that index with the matching element type, or a
                                    // ClassCastException follows.
                                    table7 = (short[][]) GameCanvas.readArray(7);

                                    table12 = (byte[][]) GameCanvas.readArray(12);
                                    table13 = (byte[][]) GameCanvas.readArray(13);
                                    table14 = (byte[][]) GameCanvas.readArray(14);

                                    table18 = (short[][]) GameCanvas.readArray(18);
                                    table19 = (short[][]) GameCanvas.readArray(19);
                                    table20 = (short[][]) GameCanvas.readArray(20);
                                    table21 = (int[][]) GameCanvas.readArray(21);
                                    table22 = (int[][]) GameCanvas.readArray(22);

                                    // Each table is replaced by the array its prepare method
                                    // returns, and the array read from the pack is not kept.
                                    table7 = prepareShortTable(table7);
                                    table2 = prepareShortTable(table2);
                                    table0 = prepareShortTable(table0);
                                    table4 = prepareShortTable(table4);
                                    table3 = prepareShortTable(table3);
                                    table1 = prepareShortTable(table1);
                                    table5 = prepareShortTable(table5);
                                    table6 = prepareShortTable(table6);
                                    table10 = prepareIntTable(table10);
                                    table12 = prepareByteTable(table12);
                                    table13 = prepareByteTable(table13);
                                    table14 = prepareByteTable(table14);
                                    table18 = prepareShortTable(table18);
                                    table19 = prepareShortTable(table19);
                                    table20 = prepareShortTable(table20);
                                    table21 = prepareIntTable(table21);
                                    table22 = prepareIntTable(table22);

                                    GameCanvas.closePack();
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 7:
                                // Step 7 loads effect pack 0 from pack /10 and sets up the effect
                                // pool, both on full loads only.
                                if (fullLoad) {
                                    GameCanvas.openPack("/10");
                                    Effects.loadPack(0);
                                    Effects.initPool();
                                    GameCanvas.closePack();
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 8:
                                if (fullLoad) {
                                    String recordName = "Tree";
                                    boolean loaded;
                                    // When isTutorialSeen() returns true, the stored records are
                                    // ignored and fresh trees are built below.
                                    if (isTutorialSeen()) {
                                        loaded = false;
                                    } else {
                                        // skip the 4-byte record header
                                        byte[] rawData = GameCanvas.readRecord(recordName);
                                        // The stored record must hold at least the 4 header bytes.
                                        // Bytes 4 onward are copied into a new array and parsed.
                                        byte[] trimmedData = new byte[rawData.length - 4];
                                        for (int i2 = 4; i2 < rawData.length; i2++) {
                                            trimmedData[i2 - 4] = rawData[i2];
                                        }
                                        storyTree = TreeNode.parse(trimmedData);
                                        byte[] resRawData = GameCanvas.readRecord("TreeRes");
                                        // A missing TreeRes record leaves storyTreeRes holding
                                        // whatever it held before.
                                        if (resRawData != null) {
                                            byte[] resTrimmedData = new byte[resRawData.length - 4];
                                            for (int i3 = 4; i3 < resRawData.length; i3++) {
                                                resTrimmedData[i3 - 4] = resRawData[i3];
                                            }
                                            storyTreeRes = TreeNode.parse(resTrimmedData);
                                        }
                                        loaded = true;
                                    }

                                    // Builds the two root nodes and one type 1 child each. The
                                    // child's values[77] = 1 and six slots are set only in
                                    // storyTree's child, as in the new-game reset above.
                                    if (!loaded) {
                                        storyTree = new TreeNode();
                                        storyTree.type = 0;
                                        storyTree.values = new int[2];
                                        // maxId is taken on the node being built. Its id is that
                                        // result plus 1.
                                        storyTree.values[0] = TreeNode.maxId(storyTree, 0) + 1;
                                        // -1 means no child is selected yet in the new root.
                                        storyTree.values[1] = -1;
                                        storyTree.childCount = 0;

                                        storyTreeRes = new TreeNode();
                                        storyTreeRes.type = 0;
                                        storyTreeRes.values = new int[2];
                                        storyTreeRes.values[0] = TreeNode.maxId(storyTreeRes, 0) + 1;
                                        storyTreeRes.values[1] = -1;
                                        storyTreeRes.childCount = 0;

                                        TreeNode tNode = new TreeNode();
                                        tNode.type = 1;
                                        tNode.values = new int[78];
                                        tNode.values[0] = TreeNode.maxId(storyTree, 1) + 1;
                                        tNode.values[1] = 1000;
                                        tNode.values[2] = 0;
                                        tNode.values[3] = 0;
                                        tNode.values[4] = 0;
                                        tNode.values[77] = 1;
                                        storyTree.addChild(tNode);

                                        for (int i2 = 0; i2 < 6; i2++) {
                                            appendSlot(tNode);
                                        }

                                        TreeNode resNode = new TreeNode();
                                        resNode.type = 1;
                                        resNode.values = new int[78];
                                        resNode.values[0] = TreeNode.maxId(storyTreeRes, 1) + 1;
                                        resNode.values[1] = 1000;
                                        resNode.values[2] = 0;
                                        resNode.values[3] = 0;
                                        resNode.values[4] = 0;
                                        storyTreeRes.addChild(resNode);

                                        // A freshly built tree is set up with initTree(0) and
                                        // counted once by countEvent().
                                        initTree(0);
                                        countEvent();
                                    } else if (!isActive()) {
                                        initTree(storyTree.values[1]);
                                    }
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 9:
                                // Step 9 zeroes the counter, sets up slots 0 to 5 in order, and
                                // then loads layer 0.
                                zeroGcCounter();

                                initSlot(0);
                                initSlot(1);
                                initSlot(2);
                                initSlot(3);
                                initSlot(4);
                                initSlot(5);
                                loadLayer(0);

                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 10:
                                // Sprites 34 to 37 each build their modules and are then released.
                                // They must be non-null here, which step 2 provides only when
                                // their ids are in spritesToLoad, as they are for target 5.
                                sprites[34].buildModules(0, 0, -1, -1);
                                sprites[34].release();
                                sprites[35].buildModules(0, 0, -1, -1);
                                sprites[35].release();
                                sprites[36].buildModules(0, 0, -1, -1);
                                sprites[36].release();
                                sprites[37].buildModules(0, 0, -1, -1);
                                sprites[37].release();

                                releaseScene();

                                // The script is parsed only while sceneHeaders is null: on the
                                // first load, after a tree switch or on a new game. Otherwise the
                                // parsed scenes are kept.
                                if (sceneHeaders == null) {
                                    for (int i = 0; i < sceneMarkers.length; i++) {
                                        sceneMarkers[i] = -1;
                                    }
                                    sceneIndex = 0;
                                    sceneStep = 0;
                                    sceneTimer = 0;
                                    sceneCursor = 0;
                                    sceneCount = 1000;

                                    // Fixed capacity of 80 scenes and 10 blocks per scene. A
                                    // larger script overruns these arrays and throws.
                                    byte dataCount = 80;
                                    int[] blockCounts = new int[dataCount];
                                    int[] triggerCounts = new int[dataCount];
                                    int[] branchCounts = new int[dataCount];
                                    int[][] commandCounts = new int[dataCount][10];

                                    // Both start at -1 so the first opcode 1 moves to scene 0. The
                                    // script must open with opcode 1 and start a block with opcode
                                    // 2 before any command, or a -1 index throws.
                                    int scene = -1;
                                    int block = -1;

                                    GameCanvas.openPack("/9");
                                    byte[] tempBuffer2 = GameCanvas.readResource(0);
                                    GameCanvas.closePack();

                                    // first pass: count the entries of each scene
                                    int n = 0;
                                    if (tempBuffer2.length > 0) {
                                        while (n < tempBuffer2.length) {
                                            byte opcode = GameCanvas.readByte(tempBuffer2, n);
                                            // Every opcode is skipped by 1 plus its operand
                                            // length, so this pass only needs opcode kinds, not
                                            // operand layouts.
                                            n += 1 + operandLength(opcode);
                                            switch (opcode) {
                                                case 1:
                                                    scene++;
                                                    block = -1;
                                                    blockCounts[scene] = 0;
                                                    triggerCounts[scene] = 0;
                                                    branchCounts[scene] = 0;
                                                    break;
                                                case 2:
                                                    block++;
                                                    blockCounts[scene]++;
                                                    commandCounts[scene][block] = 0;
                                                    break;
                                                case 10:
                                                case 13:
                                                case 14:
                                                    branchCounts[scene]++;
                                                    break;
                                                case 20:
                                                case 21:
                                                    triggerCounts[scene]++;
                                                    break;
                                                case 126:
                                                case 127:
                                                    break;
                                                default:
                                                    // Any other opcode counts as a command of the
                                                    // current block, including opcodes the second pass
                                                    // does not store. For those, the counted slot stays
                                                    // null.
                                                    commandCounts[scene][block]++;
                                                    break;
                                            }
                                        }
                                    }

                                    // sceneCount becomes the number of opcode 1 records. An empty
                                    // script leaves scene at -1, giving 0 scenes and empty tables.
                                    sceneHeaders = new int[sceneCount = scene + 1][];
                                    sceneBlocks = new int[sceneCount][][];
                                    for (int j = 0; j < sceneCount; j++) {
                                        sceneBlocks[j] = new int[blockCounts[j]][];
                                    }
                                    sceneTriggers = new int[sceneCount][][];
                                    for (int j = 0; j < sceneCount; j++) {
                                        sceneTriggers[j] = new int[triggerCounts[j]][];
                                    }
                                    sceneBranches = new int[sceneCount][][];
                                    for (int j = 0; j < sceneCount; j++) {
                                        sceneBranches[j] = new int[branchCounts[j]][];
                                    }
                                    // Every level is sized from the first-pass counts, so the
                                    // second pass can fill slots by index without growing
                                    // anything.
                                    sceneCommands = new int[sceneCount][][][];
                                    for (int j = 0; j < sceneCount; j++) {
                                        sceneCommands[j] = new int[blockCounts[j]][][];
                                        for (int k = 0; k < blockCounts[j]; k++) {
                                            sceneCommands[j][k] = new int[commandCounts[j][k]][];
                                        }
                                    }

                                    // second pass: fill the tables
                                    int sceneIdx = -1;
                                    int blockIdx = -1;
                                    int commandIdx = -1;
                                    int triggerIdx = -1;
                                    int branchIdx = -1;
                                    int pos = 0;
                                    if (tempBuffer2.length > 0) {
                                        while (pos < tempBuffer2.length) {
                                            byte opcode = GameCanvas.readByte(tempBuffer2, pos);
                                            switch (opcode) {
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
                                                // Commands in this group are decoded here, field by
                                                // field, into a 9-int record.
                                                case 123: {
                                                    commandIdx++;
                                                    if (opcode == -9) {
                                                        // Opcode -9 also records which scene it appears in.
                                                        markedScene = sceneIdx;
                                                    }
                                                    sceneCommands[sceneIdx][blockIdx][commandIdx] = new int[9];
                                                    int[] command = sceneCommands[sceneIdx][blockIdx][commandIdx];
                                                    // readOpcode fills slot 0, which the switches below
                                                    // test against the opcode values, and returns the
                                                    // offset after it. Slot 1 is the next byte read
                                                    // unsigned, so it ranges from 0 to 255.
                                                    int p = readOpcode(tempBuffer2, pos, command);
                                                    command[6] = 0;
                                                    command[1] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                    p++;
                                                    // Remaining operands depend on the opcode: none, one
                                                    // byte, two bytes, three bytes for -9, two bytes and
                                                    // a short, one short, an int and a byte, or one byte
                                                    // for 122 and 123. Cases with fewer operands set
                                                    // slots 2 and 3 to -1.
                                                    switch (command[0]) {
                                                        case -16:
                                                        case -14:
                                                        case -11:
                                                        case -2:
                                                        case 104:
                                                        case 105:
                                                        case 107:
                                                            command[2] = -1;
                                                            command[3] = -1;
                                                            break;
                                                        case -15:
                                                        case -13:
                                                        case -8:
                                                        case 103:
                                                        case 109:
                                                        case 110:
                                                        case 112:
                                                            command[2] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            command[3] = -1;
                                                            break;
                                                        case -12:
                                                        case -1:
                                                        case 101:
                                                        case 102:
                                                        case 118:
                                                            command[2] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            command[3] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            break;
                                                        case -9:
                                                            command[2] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            command[3] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            command[4] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            break;
                                                        case -7:
                                                        case -6:
                                                        case -4:
                                                        case 108:
                                                            command[2] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            command[3] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            command[4] = GameCanvas.readShort(tempBuffer2, p);
                                                            p += 2;
                                                            break;
                                                        case -5:
                                                        case 106:
                                                            command[2] = GameCanvas.readShort(tempBuffer2, p);
                                                            p += 2;
                                                            command[3] = -1;
                                                            break;
                                                        case -3:
                                                            command[2] = GameCanvas.readInt(tempBuffer2, p);
                                                            p += 4;
                                                            command[3] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            break;
                                                        case 122:
                                                        case 123:
                                                            command[2] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Some commands also set slot 12 of their block:
                                                    // slot 2 for most, slot 4 for -6 and -4, and the
                                                    // constant 3 for opcode 108. The last such command
                                                    // in a block wins.
                                                    switch (command[0]) {
                                                        case -15:
                                                        case -14:
                                                        case -13:
                                                        case -12:
                                                        case -5:
                                                        case -3:
                                                            sceneBlocks[sceneIdx][blockIdx][12] = command[2];
                                                            break;
                                                        case -6:
                                                        case -4:
                                                            sceneBlocks[sceneIdx][blockIdx][12] = command[4];
                                                            break;
                                                        case 108:
                                                            sceneBlocks[sceneIdx][blockIdx][12] = 3;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    pos = p;
                                                    break;
                                                }
                                                // Commands in this group are decoded by readCommand,
                                                // which returns the offset after the command.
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
                                                case 74:
                                                    commandIdx++;
                                                    sceneCommands[sceneIdx][blockIdx][commandIdx] = new int[9];
                                                    pos = readCommand(tempBuffer2, pos, sceneCommands[sceneIdx][blockIdx][commandIdx]);
                                                    break;
                                                // A new scene resets every per-scene index, so
                                                // blocks, commands, branches and triggers are
                                                // counted from 0 again.
                                                case 1: {
                                                    sceneIdx++;
                                                    blockIdx = -1;
                                                    commandIdx = -1;
                                                    triggerIdx = -1;
                                                    branchIdx = -1;
                                                    sceneHeaders[sceneIdx] = new int[12];
                                                    int[] header = sceneHeaders[sceneIdx];
                                                    int p = readOpcode(tempBuffer2, pos, header);
                                                    // The header reads one unsigned byte, then four
                                                    // shorts into slots 6, 7, 8 and 5 in that stream
                                                    // order, then one unsigned byte into slot 10. Slots
                                                    // 3, 9 and 11 are fixed at 0, 1 and 1.
                                                    header[1] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                    p++;
                                                    header[6] = GameCanvas.readShort(tempBuffer2, p);
                                                    p += 2;
                                                    header[7] = GameCanvas.readShort(tempBuffer2, p);
                                                    p += 2;
                                                    header[8] = GameCanvas.readShort(tempBuffer2, p);
                                                    p += 2;
                                                    header[5] = GameCanvas.readShort(tempBuffer2, p);
                                                    p += 2;
                                                    header[10] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                    p++;
                                                    header[3] = 0;
                                                    header[9] = 1;
                                                    header[11] = 1;
                                                    pos = p;
                                                    // Slot 4 holds the scene's block count minus 2, so a
                                                    // scene with 5 blocks stores 3 and a scene with one
                                                    // block stores -1.
                                                    sceneHeaders[sceneIdx][4] = blockCounts[sceneIdx] - 2;
                                                    break;
                                                }
                                                case 2: {
                                                    blockIdx++;
                                                    // The block record has 14 ints: a short into slot 5,
                                                    // a byte into 3, a short into 7 and a byte into 4.
                                                    // All other slots start at 0, and slot 12 may be
                                                    // overwritten by the block's commands.
                                                    sceneBlocks[sceneIdx][blockIdx] = new int[14];
                                                    int[] blockData = sceneBlocks[sceneIdx][blockIdx];
                                                    int p = readOpcode(tempBuffer2, pos, blockData);
                                                    blockData[5] = GameCanvas.readShort(tempBuffer2, p);
                                                    p += 2;
                                                    blockData[3] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                    p++;
                                                    blockData[7] = GameCanvas.readShort(tempBuffer2, p);
                                                    p += 2;
                                                    blockData[1] = 0;
                                                    blockData[2] = 0;
                                                    blockData[4] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                    p++;
                                                    blockData[6] = 0;
                                                    blockData[9] = 0;
                                                    blockData[10] = 0;
                                                    blockData[11] = 0;
                                                    blockData[12] = 0;
                                                    blockData[13] = 0;
                                                    blockData[8] = 0;
                                                    pos = p;
                                                    // Command numbering restarts at 0 for each block,
                                                    // matching the per-block counts of the first pass.
                                                    commandIdx = -1;
                                                    break;
                                                }
                                                case 10:
                                                case 13:
                                                case 14: {
                                                    branchIdx++;
                                                    sceneBranches[sceneIdx][branchIdx] = new int[7];
                                                    int[] branch = sceneBranches[sceneIdx][branchIdx];
                                                    int p = readOpcode(tempBuffer2, pos, branch);
                                                    switch (branch[0]) {
                                                        // Opcode 10 carries two groups of int, short and
                                                        // unsigned byte, 14 operand bytes in all.
                                                        case 10:
                                                            branch[1] = GameCanvas.readInt(tempBuffer2, p);
                                                            p += 4;
                                                            branch[2] = GameCanvas.readShort(tempBuffer2, p);
                                                            p += 2;
                                                            branch[3] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            branch[4] = GameCanvas.readInt(tempBuffer2, p);
                                                            p += 4;
                                                            branch[5] = GameCanvas.readShort(tempBuffer2, p);
                                                            p += 2;
                                                            branch[6] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            break;
                                                        case 13:
                                                        case 14:
                                                            // Opcodes 13 and 14 carry two unsigned bytes and a
                                                            // short. Slots 4 to 6 stay 0.
                                                            branch[1] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            branch[2] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            branch[3] = GameCanvas.readShort(tempBuffer2, p);
                                                            p += 2;
                                                            branch[4] = 0;
                                                            branch[5] = 0;
                                                            branch[6] = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    pos = p;
                                                    break;
                                                }
                                                case 20:
                                                case 21: {
                                                    triggerIdx++;
                                                    sceneTriggers[sceneIdx][triggerIdx] = new int[4];
                                                    int[] trigger = sceneTriggers[sceneIdx][triggerIdx];
                                                    int p = readOpcode(tempBuffer2, pos, trigger);
                                                    // A trigger record holds its opcode, a 0 in slot 1,
                                                    // one unsigned byte in slot 2 and -1 in slot 3.
                                                    trigger[1] = 0;
                                                    switch (trigger[0]) {
                                                        case 20:
                                                        case 21:
                                                            trigger[2] = GameCanvas.readByte(tempBuffer2, p) & 0xFF;
                                                            p++;
                                                            trigger[3] = -1;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    pos = p;
                                                    break;
                                                }
                                                // These opcodes, and any not listed above, store
                                                // nothing and are stepped over by their operand
                                                // length.
                                                case 126:
                                                case 127:
                                                    pos += 1 + operandLength(opcode);
                                                    break;
                                                default:
                                                    pos += 1 + operandLength(opcode);
                                                    break;
                                            }
                                        }
                                    }

                                    // After a fresh parse, saved state is restored again when
                                    // isActive() returns true.
                                    if (isActive()) {
                                        restoreSavedState();
                                    }
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 11:
                                // Steps 11 to 14 each call their loaders only on a full load;
                                // otherwise they just count progress.
                                if (fullLoad) {
                                    loadTimerData();
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 12:
                                if (fullLoad) {
                                    loadUnlockData();
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 13:
                                if (fullLoad) {
                                    loadItemData();
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 14:
                                if (fullLoad) {
                                    loadCollections();
                                    loadCollectionExtras();
                                    loadExtraData();
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 15:
                                if (fullLoad) {
                                    // Needs table7 from step 6, which comes earlier in script row
                                    // 2. It allocates one row of 33 ints per table7 row, so any
                                    // earlier values are dropped.
                                    table7Values = new int[table7.length][33];
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 16:
                                if (fullLoad) {
                                    // Without IAP the purchase flag keeps its earlier value, which
                                    // is false unless something set it before.
                                    if (iapEnabled) {
                                        fullVersionBought = iap.isPurchased();
                                    }

                                    // Without the purchase, features 14 to 23 and 78 are switched
                                    // off. With it, only feature 25 is switched off.
                                    if (!fullVersionBought) {
                                        setFeature(14, false);
                                        setFeature(15, false);
                                        setFeature(16, false);
                                        setFeature(17, false);
                                        setFeature(18, false);
                                        setFeature(19, false);
                                        setFeature(20, false);
                                        setFeature(21, false);
                                        setFeature(22, false);
                                        setFeature(23, false);
                                        setFeature(78, false);
                                    } else {
                                        setFeature(25, false);
                                    }
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 17:
                                // Comes after step 16 in the script, so fullVersionBought is
                                // already settled here.
                                if (fullLoad && fullVersionBought) {
                                    GameCanvas.applyEntry(GameCanvas.resolveEntry(selectedIndex));
                                }
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 18:
                                // Step 18 only counts progress. Script row 2 runs it twice.
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 19:
                                // Steps 19 to 22 each load one layer, 1 to 4, in script order.
                                loadLayer(1);
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 20:
                                loadLayer(2);
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 21:
                                loadLayer(3);
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 22:
                                loadLayer(4);
                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            case 23:
                                // Loads layer 5 and then spawns one effect per child of the
                                // current undo tree.
                                loadLayer(5);

                                TreeNode undoTree = currentUndoTree();
                                for (int i = 0; i < undoTree.childCount; i++) {
                                    TreeNode tree = undoTree.children[i];
                                    // A record with values[9] == 0 spawns a plain effect from
                                    // values 1 to 4, 8 and 9. Any other record spawns a path
                                    // effect from values 1 to 7 and 10. Either way the effect's
                                    // params[16] is tagged with the record's values[0].
                                    if (tree.values[9] == 0) {
                                        Effects.spawn(1, tree.values[1], tree.values[2],
                                                tree.values[3], tree.values[4],
                                                tree.values[8], tree.values[9], false).params[16] = tree.values[0];
                                    } else {
                                        Effects.spawnPath(1,
                                                tree.values[1], tree.values[2],
                                                tree.values[3], tree.values[4], tree.values[5],
                                                tree.values[6], tree.values[7], tree.values[10],
                                                false).params[16] = tree.values[0];
                                    }
                                }

                                if (showLoading && loadingTarget == 5) {
                                    progressDone += 3;
                                }
                                loadStep++;
                                break;
                            default:
                                break;
                        }

                        // A total of 0, as for targets without a sprite list, becomes 1 so the
                        // paint code never divides by zero after a step.
                        if (progressTotal <= 0) {
                            progressTotal = 1;
                        }

                        // Steps can count more than the total, for example step 2's extra passes
                        // or step 5 repeating while it waits, so the count is capped here.
                        if (progressDone >= progressTotal) {
                            progressDone = progressTotal;
                        }
                    }
                }
                if (x == 2) {
                    if (showLoading) {
                        // The background is drawn once on entry and again after a resume, not on
                        // every frame. previousState 3 is the same test that set fullLoad.
                        if (redrawBackground) {
                            if (previousState == 3) {
                                sprites[10].paintFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                                drawText(getString(688), 0, 9);
                            } else {
                                sprites[2].paintFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                            }

                            redrawBackground = false;
                        }

                        updateObjects(0, GameCanvas.frameDelta);

                        // draw the progress bar at its current width, then restore the full width
                        short sw = layouts[0][4][5];
                        // Filled width scales with progress: with a bar 200 wide, 49 of 98 done
                        // gives 49 * 200 / 98 = 100. The product is computed before the division,
                        // so integer division does not round small values down to 0.
                        int sx = progressDone * sw / progressTotal;
                        setField(0, 4, 5, sx);
                        // Item 6 is moved to item 4's x plus the filled width, which puts it at
                        // the end of the drawn bar.
                        setField(0, 6, 2, layouts[0][4][2] + sx);

                        drawLayerWithOffset(0, 0, 0);

                        // The full width is written back after drawing, so the next frame again
                        // reads the full width rather than the shortened one.
                        setField(0, 4, 5, sw);

                        // Once a partial load has finished, string 33 blinks. Bit 0x80 of
                        // frameCount is set for 128 frames and then clear for 128.
                        if (!fullLoad && progressDone >= progressTotal) {
                            if ((GameCanvas.frameCount & 0x80) != 0) {
                                drawText(getString(33), 0, 14);
                            }
                        }
                    } else {
                        // Without the loading screen, only target 9 paints anything: sprite 1 of
                        // menuSprites and string 104 in a box 22 high across the full width at y
                        // 217.
                        if (loadingTarget != 3) {
                            if (loadingTarget == 9) {
                                menuSprites[1].paintFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                                drawTextBox(GameCanvas.graphics, getString(104), 0, 217, screenWidth, 22, 1, 1, 0);
                            }
                        }
                    }
                }
                if (x == 3) {
                    // Leaving the loading state drops the sprite list and the loading-screen flag,
                    // so a later load starts without them.
                    spritesToLoad = null;
                    showLoading = false;
                }
                if (x == 4) {
                    // Pausing stops step execution; loadStep and spriteLoadIndex keep their
                    // values, so loading continues where it stopped.
                    loadPaused = true;
                }
                if (x == 5) {
                    loadPaused = false;
                    // On resume, only a full load calls resumeLoading. Either way the background
                    // is marked for one redraw.
                    if (fullLoad) {
                        resumeLoading();
                    }
                    redrawBackground = true;
                }
                return;

            case 2:
                onStateEvent(x);
                return;

            case 3:
                if (x == 0) {
                    // Entering state 3 drops both menu sprites and resets the menu cursor and
                    // scroll before the slots are cleared.
                    menuSprites[0] = menuSprites[1] = null;
                    menuCursor = menuScroll = 0;

                    clearSlots();

                    // A pending sound plays at once. Otherwise both audio channels are switched to
                    // match soundOn, and when sound is on, sound 2 is queued between the two
                    // enable passes.
                    if (soundPending) {
                        playSoundInternal(2, 1, false);
                    } else if (!soundOn) {
                        setEnabled(1, false);
                        setEnabled(0, false);
                    } else {
                        setEnabled(1, true);
                        setEnabled(0, true);
                        queueSound(2, false);
                        setEnabled(1, true);
                        setEnabled(0, true);
                    }

                    // Sound 2 is queued on every entry, after whichever branch ran.
                    queueSound(2, false);
                }
                // Key 11 or 5 moves on to state 5 with sound 6. Other keys do nothing here.
                if (x == 1 && (lastKey == 11 || lastKey == 5)) {
                    queueSound(6, false);
                    setScreen(5, true);
                }
                if (x == 2) {
                    sprites[10].paintFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                    drawText(getString(688), 0, 9);

                    // Sprite 56 blinks. Bit 0x400 of frameCount is set for 1024 frames and then
                    // clear for 1024. It is drawn 25 right of and 10 below layer 0 item 14's
                    // position.
                    if ((GameCanvas.frameCount & 0x400) != 0) {
                        sprites[56].paintFrame(GameCanvas.graphics, 0, layouts[0][14][2] + 25, layouts[0][14][3] + 6 + 4, 0, 0, 0);
                    }
                }
                if (x == 4) {
                    // Event 4 in this state refreshes the display instead of pausing.
                    Display.refresh();
                }
                if (x == 5) {
                    queueSound(2, false);
                }
                return;

            case 5:
                handlePhase(x);
                return;

            case 9:
                // Entering state 9 restores layer 27, focuses item 3, clears two markers and
                // starts on choice 1 with item 5 shown.
                if (x == 0) {
                    redrawPrompt = true;
                    menuSprites[0] = null;
                    menuSprites[1] = null;
                    restoreObjects(27);
                    setFocus(27, 3);
                    setMarker(2, 0, -1, -1);
                    setMarker(1, 0, -1, -1);
                    resetMarkers();
                    choice = 1;
                    setItemVisible(27, 5, true);
                }
                if (x == 1) {
                    // Keys 1 and 8 select choice 0 (item 4), and keys 2 and 14 select choice 1
                    // (item 5). Only the selected item stays visible, and the choice items are
                    // marked for redraw.
                    if (lastKey == 1 || lastKey == 8) {
                        setItemVisible(27, 5, false);
                        choice = 0;
                        setItemVisible(27, 4, true);
                        redrawChoices = true;
                    }
                    if (lastKey == 2 || lastKey == 14) {
                        setItemVisible(27, 4, false);
                        choice = 1;
                        setItemVisible(27, 5, true);
                        redrawChoices = true;
                    }
                    // Keys 5 and 11 accept: choice 0 turns both audio channels and soundOn off,
                    // choice 1 turns them on. Both then request state 3 and set loadScript to row
                    // 5.
                    if (lastKey == 5 || lastKey == 11) {
                        if (choice == 0) {
                            audioChannels[1] = false;
                            audioChannels[0] = false;
                            soundOn = false;
                            setScreen(3, false);
                            loadScript = 5;
                        } else {
                            audioChannels[1] = true;
                            audioChannels[0] = true;
                            soundOn = true;
                            setScreen(3, false);
                            loadScript = 5;
                        }
                        // -1 marks the prompt as answered until the next entry sets choice again.
                        choice = -1;
                    }
                }
                // On event 5, a prompt showing item 4 falls back to choice 1 with item 5.
                if (x == 5 && isItemVisible(27, 4)) {
                    choice = 1;
                    setItemVisible(27, 4, false);
                    setItemVisible(27, 5, true);
                }
                if (x == 2) {
                    // The whole layer is drawn only on the first paint after entry. Later frames
                    // redraw just the two items, and only after a key changed them.
                    if (redrawPrompt) {
                        drawLayerWithOffset(27, 0, 0);
                    }
                    redrawPrompt = false;
                    if (redrawChoices) {
                        drawItem(27, 4, 0, 0);
                        drawItem(27, 5, 0, 0);
                    }
                    redrawChoices = false;
                }
                return;

            case 10:
                int step = x;
                switch (step) {
                    case 0:
                        // Entry starts at page 0 with cursor and scroll at 0 and remembers the
                        // screen it came from as returnState.
                        pageScroll = 0;
                        pageCursor = 0;
                        pageIndex = 0;
                        returnState = previousState;

                        restoreObjects(28);
                        // Layer 28 is restored, item 10 is switched on, item 3 gets string 9, and
                        // page 0's info is drawn before mode 1 is set.
                        setSpecial(28, 10, true);
                        setLabel(28, 3,
                                getString(9));
                        drawPageInfo(pageIndex);
                        setMode(1);
                        break;
                    case 1:
                        handleNavigation();
                        break;
                    case 2:
                        drawLayerWithOffset(28, 0, 0);
                        break;
                    case 3:
                        // Event 3 here marks the page and the list for refresh instead of clearing
                        // data.
                        pageRefresh = true;
                        listRefresh = true;
                        break;
                }
                return;

            case 11:
                // Event codes pass straight to updateScreen. The break has the same effect as
                // return, since nothing follows the switch.
                updateScreen(x);
                break;

            default:
                break;
        }
    }

}
