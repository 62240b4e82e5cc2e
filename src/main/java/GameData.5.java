/*
 * Holds the static state of a canvas-based MIDlet game and runs its staged loading sequence one
 * step per call. `loadSteps[loadSequence]` is a row of step codes, and `loadStep` is the cursor
 * into that row. `loadNextStep` executes the code under the cursor and normally advances it. Steps
 * release and load sprites, read data packs between `openPack` and `closePack`, build or restore
 * the record trees, parse level data into nested arrays, and end by calling
 * `ScreenController.switchScreen`. `fullLoad` turns the heavy steps on or off, and `progress` is
 * raised by most steps and clamped to `progressMax` after each call.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * All state shown here is static, so every instance and the loading code share a single copy of
 * each field.
 */
public final class GameData extends Canvas implements Runnable
{
  static final int screenWidth;
  
  static boolean active;
  
  static boolean ready;
  
  static int[][] grid;
  
  static String message;
  
  static String title;
  
  static int mode;
  
  private static boolean saveAvailable;
  
  private static boolean checkSave;
  
  public static int state;
  
  private static CameraHelper auxSprite;
  
  static final int[] valueTable;
  
  static boolean[] flags;
  
  static int[] values;
  
  static String[] texts;
  
  public static Handler handler;
  
  public static boolean[] unlocked;
  
  static int tick;
  
  static int frame;
  
  static int timer;
  
  static int levelCount;
  
  static int currentLevel;
  
  static int[] buffer;
  
  static int currentScene;
  
  static int currentTrigger;
  
  static int[][] levels;
  
  static int[][][] levelTriggers;
  
  static int[][][] levelSpawns;
  
  static int[][][] levelScenes;
  
  static int[] activeIds;
  
  static int currentAction;
  
  static int[][][][] sceneActions;
  
  static int phase;
  
  /**
   * Set while parsing level data to the index of the level that contains a -9 action record; if
   * several do, the last one wins.
   */
  public static int specialLevel;
  
  /**
   * Screen passed to `ScreenController.switchScreen` when the sequence finishes; most steps add
   * progress only when this equals 5.
   */
  public static int targetScreen;
  
  /**
   * Indices into `sprites` that survive the release step and are loaded by the load step; null is
   * treated as an empty list.
   */
  private static int[] requiredSprites;
  
  static CameraHelper[] sprites;
  
  /**
   * The `dataRes` tables are read from pack /6 during a full load, and each is then replaced by
   * its unpacked form.
   */
  static short[][] dataRes7;
  
  static short[][] dataRes2;
  
  static short[][] dataRes4;
  
  static short[][] dataRes0;
  
  static short[][] dataRes3;
  
  static short[][] dataRes1;
  
  static short[][] dataRes5;
  
  static short[][] dataRes6;
  
  static byte[][] dataRes12;
  
  static byte[][] dataRes13;
  
  static byte[][] dataRes14;
  
  static short[][] dataRes18;
  
  static short[][] dataRes19;
  
  static short[][] dataRes20;
  
  static int[][] dataRes10;
  
  private static int[][] dataRes21;
  
  static int[][] dataRes22;
  
  /**
   * Rows of step codes: `loadSequence` selects a row, and `loadStep` indexes within it.
   */
  private static int[][] loadSteps;
  
  private static int loadStep;
  
  private static int loadSequence;
  
  /**
   * When false, the pack, tree, item and save steps skip their work but still advance `loadStep`.
   */
  private static boolean fullLoad;
  
  /**
   * Position within `requiredSprites` for the sprite step. It persists across calls so loading
   * resumes where it stopped, and it is reset to 0 when the sequence switches screens.
   */
  private static int spriteIndex;
  
  private static int progressMax;
  
  private static int progress;
  
  public static boolean progressEnabled;
  
  static int saveSlot;
  
  /**
   * Allocated in step 15 with one row of 33 ints for every row of `dataRes7`.
   */
  static int[][] entryState;
  
  static PetRecord recordTree;
  
  static PetRecord resourceTree;
  
  public static byte[][][] packData;
  
  static int currentState;
  
  private static Display display;
  
  static MIDlet midlet;
  
  static Random random;
  
  // Runs the current step of the active loading sequence and advances it.
  private void loadNextStep()
  {
    // The step code is looked up again on every call, so a step that does not increment `loadStep`
    // simply runs again on the next call.
    switch (loadSteps[loadSequence][loadStep])
    {
    case 1: 
      // Release every sprite that is not needed by the next screen.
      for (int index = 0; index < sprites.length; index++)
      {
        // Linear search for `index` in `requiredSprites`. For example, with `requiredSprites` {3,
        // 7}, only slots 3 and 7 are kept and every other slot is released and nulled; with null,
        // all slots are released.
        int keep = 0;
        if (requiredSprites != null) {
          for (int required = 0; required < requiredSprites.length; required++) {
            if (requiredSprites[required] == index)
            {
              keep = 1;
              break;
            }
          }
        }
        if (keep == 0)
        {
          if (sprites[index] != null) {
            sprites[index].release();
          }
          sprites[index] = null;
        }
      }
      // Most steps add 3 to `progress`, but only when progress is enabled and the target screen is
      // 5.
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 2: 
      // A null or empty list skips straight to the next step without opening pack /4.
      if ((requiredSprites == null ? 0 : requiredSprites.length) == 0)
      {
        loadStep++;
        break;
      }
      // Load up to three required sprites per step.
      for (int batch = 0; batch < 3; batch++)
      {
        // Pack /4 is opened only when the first sprite in the list is about to be read, so later
        // calls continue from the same open pack.
        if (spriteIndex == 0) {
          openPack("/4");
        }
        // The batch can run past the end of the list, so each iteration checks that a sprite
        // remains.
        if (spriteIndex < (requiredSprites == null ? 0 : requiredSprites.length))
        {
          int spriteId = requiredSprites[spriteIndex];
          // Sprites that were kept in step 1 are not reloaded, but they still advance
          // `spriteIndex`.
          if (sprites[spriteId] == null)
          {
            int loadable;
            // Ids 47, 48 and 49 are never loaded here, so their slots stay null unless step 1 kept
            // them.
            switch (spriteId)
            {
            case 47: 
            case 48: 
            case 49: 
              loadable = 0;
              break;
            default: 
              loadable = 1;
              break;
            }
            if (loadable != 0)
            {
              // Reads entry `spriteId` from the pack opened above and hands the bytes to a new
              // `CameraHelper`.
              byte[] spriteBytes = loadResource(spriteId);
              sprites[spriteId] = new CameraHelper();
              sprites[spriteId].load(spriteBytes, 0);
              // Frames are initialised only for ids that `PetManager` reports as animated, and id
              // 10 is excluded.
              if (PetManager.hasAnimation(spriteId) && spriteId != 10) {
                sprites[spriteId].initFrames(0);
              }
            }
          }
          spriteIndex++;
        }
        if (spriteIndex == (requiredSprites == null ? 0 : requiredSprites.length)) {
          closePack();
        }
        // `progress` rises by one per batch iteration, so three per call, even when the list was
        // already exhausted.
        if (progressEnabled) {
          progress++;
        }
      }
      // For example, 7 required sprites are consumed 3, 3 and 1 per call, so the step advances on
      // the third call.
      if (spriteIndex >= (requiredSprites == null ? 0 : requiredSprites.length)) {
        loadStep++;
      }
      break;
    case 3: 
      // The one-second sleep blocks whatever thread is running the sequence.
      MenuHelper.refresh();
      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception ignored) {}
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 4: 
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 5: 
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      // Reads as (`progressEnabled` and `currentState` is 11 or 5) or `fullLoad`; with a full load
      // the screen switch happens regardless of state.
      if (progressEnabled && (currentState == 11 || currentState == 5) || fullLoad)
      {
        if (currentState == 11 || currentState == 5) {
          setFlag(6, false);
        }
        // The switch ends the sequence: `spriteIndex` is reset for the next run and `sprites[10]`
        // is dropped. The return skips the progress clamp at the bottom.
        ScreenController.switchScreen(targetScreen, true, true);
        spriteIndex = 0;
        sprites[10] = null;
        return;
      }
      // With progress off, the sequence switches screens but leaves `sprites[10]` in place.
      if (!progressEnabled)
      {
        ScreenController.switchScreen(targetScreen, true, true);
        spriteIndex = 0;
        return;
      }
      // Reached only with progress on, no full load and a state other than 11 or 5; `loadStep` is
      // not advanced, so this step repeats on each call.
      break;
    case 6: 
      if (fullLoad)
      {
        // All raw entries are read before any is unpacked, and the pack is closed only after
        // unpacking. Short tables go through `unpackShorts`, byte tables through `unpackBytes`,
        // and int tables through `Screens.unpack`.
        openPack("/6");
        dataRes0 = (short[][]) loadPackEntry(0);
        dataRes1 = (short[][]) loadPackEntry(1);
        dataRes2 = (short[][]) loadPackEntry(2);
        dataRes3 = (short[][]) loadPackEntry(3);
        dataRes4 = (short[][]) loadPackEntry(4);
        dataRes5 = (short[][]) loadPackEntry(5);
        dataRes6 = (short[][]) loadPackEntry(6);
        dataRes10 = (int[][]) loadPackEntry(10);
        dataRes7 = (short[][]) loadPackEntry(7);
        dataRes12 = (byte[][]) loadPackEntry(12);
        dataRes13 = (byte[][]) loadPackEntry(13);
        dataRes14 = (byte[][]) loadPackEntry(14);
        dataRes18 = (short[][]) loadPackEntry(18);
        dataRes19 = (short[][]) loadPackEntry(19);
        dataRes20 = (short[][]) loadPackEntry(20);
        dataRes21 = (int[][]) loadPackEntry(21);
        dataRes22 = (int[][]) loadPackEntry(22);
        dataRes7 = unpackShorts(dataRes7);
        dataRes2 = unpackShorts(dataRes2);
        dataRes0 = unpackShorts(dataRes0);
        dataRes4 = unpackShorts(dataRes4);
        dataRes3 = unpackShorts(dataRes3);
        dataRes1 = unpackShorts(dataRes1);
        dataRes5 = unpackShorts(dataRes5);
        dataRes6 = unpackShorts(dataRes6);
        dataRes10 = Screens.unpack(dataRes10);
        dataRes12 = unpackBytes(dataRes12);
        dataRes13 = unpackBytes(dataRes13);
        dataRes14 = unpackBytes(dataRes14);
        dataRes18 = unpackShorts(dataRes18);
        dataRes19 = unpackShorts(dataRes19);
        dataRes20 = unpackShorts(dataRes20);
        dataRes21 = Screens.unpack(dataRes21);
        dataRes22 = Screens.unpack(dataRes22);
        closePack();
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 7: 
      if (fullLoad)
      {
        // Pack /10 must stay open while `SpriteFactory` loads set 0 and initialises everything.
        openPack("/10");
        SpriteFactory.loadSet(0);
        SpriteFactory.initAll();
        closePack();
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 8: 
      // Runs even without a full load; step 17 resets the state to 0 after saving.
      MenuHelper.setState(2);
      if (fullLoad)
      {
        String recordName = "Tree";
        int loaded;
        // A fresh start builds new trees below; otherwise the saved trees are read from records.
        if (isFreshStart())
        {
          loaded = 0;
        }
        else
        {
          // Stored records carry a 4-byte prefix that is skipped.
          byte[] stored = readRecord(recordName);
          // For example, a 20-byte record yields a 16-byte array holding bytes 4 through 19.
          byte[] treeBytes = new byte[stored.length - 4];
          for (int pos = 4; pos < stored.length; pos++) {
            treeBytes[pos - 4] = stored[pos];
          }
          recordTree = PetRecord.parse(treeBytes);
          byte[] storedRes;
          // `TreeRes` is optional; when it is absent, `resourceTree` keeps whatever value it
          // already had.
          if ((storedRes = readRecord("TreeRes")) != null)
          {
            byte[] resBytes = new byte[storedRes.length - 4];
            for (int pos = 4; pos < storedRes.length; pos++) {
              resBytes[pos - 4] = storedRes[pos];
            }
            resourceTree = PetRecord.parse(resBytes);
          }
          loaded = 1;
        }
        if (loaded == 0)
        {
          // Root records are type 0 with two values: an id from `PetRecord.nextId` plus one, and
          // -1 in slot 1, which the restore branch later passes to `PetManager.setCurrent`.
          recordTree = new PetRecord();
          recordTree.type = 0;
          recordTree.values = new int[2];
          recordTree.values[0] = PetRecord.nextId(recordTree, 0) + 1;
          recordTree.values[1] = -1;
          recordTree.childCount = 0;
          
          resourceTree = new PetRecord();
          resourceTree.type = 0;
          resourceTree.values = new int[2];
          resourceTree.values[0] = PetRecord.nextId(resourceTree, 0) + 1;
          resourceTree.values[1] = -1;
          resourceTree.childCount = 0;
          
          PetRecord firstRecord = new PetRecord();
          firstRecord.type = 1;
          // Child records carry 78 values, starting with an id, 1000 in slot 1 and zeros in slots
          // 2 to 4; only the record tree's child sets slot 77 to 1.
          firstRecord.values = new int[78];
          firstRecord.values[0] = PetRecord.nextId(recordTree, 1) + 1;
          firstRecord.values[1] = 1000;
          firstRecord.values[2] = 0;
          firstRecord.values[3] = 0;
          firstRecord.values[4] = 0;
          firstRecord.values[77] = 1;
          recordTree.addChild(firstRecord);
          // The same record is passed to `PetManager.addEntry` six times.
          for (int count = 0; count < 6; count++) {
            PetManager.addEntry(firstRecord);
          }
          PetRecord firstResource = new PetRecord();
          firstResource.type = 1;
          firstResource.values = new int[78];
          firstResource.values[0] = PetRecord.nextId(resourceTree, 1) + 1;
          firstResource.values[1] = 1000;
          firstResource.values[2] = 0;
          firstResource.values[3] = 0;
          firstResource.values[4] = 0;
          resourceTree.addChild(firstResource);
          // A new game selects entry 0 before `startNewGame` runs.
          PetManager.setCurrent(0);
          PetManager.startNewGame();
        }
        else if (!ScreenController.isRestoring())
        {
          // When restoring, the current entry is not selected here.
          PetManager.setCurrent(recordTree.values[1]);
        }
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 9: 
      // Prepares slots 0 to 5 and loads stage 0; stages 1 to 5 follow in steps 19 to 23.
      PetManager.beginLoad();
      prepareSlot(0);
      prepareSlot(1);
      prepareSlot(2);
      prepareSlot(3);
      prepareSlot(4);
      prepareSlot(5);
      loadStage(0);
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 10: 
      // These three sprite slots are cleared every time this step runs, even when level data is
      // already parsed.
      sprites[34] = null;
      sprites[36] = null;
      sprites[37] = null;
      Screens.clear();
      // Level data is parsed only once; if `levels` is already set, both parsing and the
      // `restoreState` call below are skipped.
      if (levels == null)
      {
        for (int index = 0; index < activeIds.length; index++) {
          activeIds[index] = -1;
        }
        currentScene = 0;
        currentAction = 0;
        currentTrigger = 0;
        currentLevel = 0;
        // Holds 1000 while parsing and is replaced by the real number of levels once counting
        // ends.
        levelCount = 1000;
        // Counting arrays allow 80 levels with 10 scenes each; data with more would overflow them.
        int[] sceneCounts = new int[80];
        int[] triggerCounts = new int[80];
        int[] spawnCounts = new int[80];
        int[][] actionCounts = new int[80][10];
        // Both counters start at -1, so the first level record and first scene record land at
        // index 0.
        int level = -1;
        int scene = -1;
        openPack("/8");
        byte[] levelData = loadResource(0);
        closePack();
        // First pass: count the records of each kind per level and scene.
        int pos = 0;
        if (levelData.length > 0) {
          while (pos < levelData.length)
          {
            byte recordType = levelData[pos];
            // The cursor moves past the type byte and its payload before the switch, so every
            // branch can simply continue.
            pos += 1 + ScreenController.payloadLength(recordType);
            switch (recordType)
            {
            case 1: 
              level++;
              scene = -1;
              sceneCounts[level] = 0;
              triggerCounts[level] = 0;
              spawnCounts[level] = 0;
              // A new level restarts scene numbering for the scene records that follow.
              continue;
            case 2: 
              scene++;
              sceneCounts[level]++;
              actionCounts[level][scene] = 0;
              continue;
            case 10: 
            case 13: 
            case 14: 
              spawnCounts[level]++;
              continue;
            case 20: 
            case 21: 
              triggerCounts[level]++;
              continue;
            case 126: 
            case 127: 
              continue;
            default: 
              // Any other type is counted as an action of the current scene.
              actionCounts[level][scene]++;
              continue;
            }
          }
        }
        // For example, three type-1 records leave `level` at 2, giving `levelCount` 3.
        levels = new int[levelCount = level + 1][];
        levelScenes = new int[levelCount][][];
        for (int lvl = 0; lvl < levelCount; lvl++) {
          levelScenes[lvl] = new int[sceneCounts[lvl]][];
        }
        levelTriggers = new int[levelCount][][];
        for (int lvl = 0; lvl < levelCount; lvl++) {
          levelTriggers[lvl] = new int[triggerCounts[lvl]][];
        }
        levelSpawns = new int[levelCount][][];
        for (int lvl = 0; lvl < levelCount; lvl++) {
          levelSpawns[lvl] = new int[spawnCounts[lvl]][];
        }
        sceneActions = new int[levelCount][][][];
        for (int lvl = 0; lvl < levelCount; lvl++)
        {
          sceneActions[lvl] = new int[sceneCounts[lvl]][][];
          for (int scn = 0; scn < sceneCounts[lvl]; scn++) {
            sceneActions[lvl][scn] = new int[actionCounts[lvl][scn]][];
          }
        }
        // Second pass: decode every record into the arrays allocated above.
        int levelPos = -1;
        int scenePos = -1;
        int actionPos = -1;
        int triggerPos = -1;
        int spawnPos = -1;
        int readPos = 0;
        if (levelData.length > 0) {
          while (readPos < levelData.length)
          {
            byte recordType = levelData[readPos];
            switch (recordType)
            {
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
            case 123: 
            {
              actionPos++;
              if (recordType == -9) {
                specialLevel = levelPos;
              }
              // The action array was sized in the first pass, so `actionPos` must not exceed that
              // scene's counted actions.
              sceneActions[levelPos][scenePos][actionPos] = new int[9];
              int[] record = sceneActions[levelPos][scenePos][actionPos];
              // `readHeader` fills the leading fields of `record` and returns the offset of the
              // first payload byte; the switches below depend on `record[0]` as it filled it.
              int offset = ScreenController.readHeader(levelData, readPos, record);
              // Slot 6 is 0 for this group of actions and 1 for the group below; in this group
              // slot 1 holds an unsigned byte from the payload.
              record[6] = 0;
              // Masking with 0xFF reads the byte as unsigned, so a stored byte of -1 becomes 255.
              record[1] = levelData[offset++] & 0xFF;
              switch (record[0])
              {
              case -16: 
              case -14: 
              case -11: 
              case -2: 
              case 104: 
              case 105: 
              case 107: 
                // -1 marks a field that this action type has no payload for.
                record[2] = -1;
                record[3] = -1;
                break;
              case -15: 
              case -13: 
              case -8: 
              case 103: 
              case 109: 
              case 110: 
              case 112: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = -1;
                break;
              case -12: 
              case -1: 
              case 101: 
              case 102: 
              case 118: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = levelData[offset++] & 0xFF;
                break;
              case -9: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = levelData[offset++] & 0xFF;
                record[4] = levelData[offset++] & 0xFF;
                break;
              case -7: 
              case -6: 
              case -4: 
              case 108: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = levelData[offset++] & 0xFF;
                // The read helpers do not move the cursor, so the offset is advanced by hand: 2
                // bytes for a short and 4 for an int.
                record[4] = readShort(levelData, offset);
                offset += 2;
                break;
              case -5: 
              case 106: 
                record[2] = readShort(levelData, offset);
                offset += 2;
                record[3] = -1;
                break;
              case -3: 
                record[2] = readInt(levelData, offset);
                offset += 4;
                record[3] = levelData[offset++] & 0xFF;
                break;
              case 122: 
              case 123: 
                record[2] = levelData[offset++] & 0xFF;
                break;
              default: 
                break;
              }
              // Some action types copy a value into slot 12 of the current scene, and type 108
              // stores 3; when several match, the last one in the scene wins.
              switch (record[0])
              {
              case -15: 
              case -14: 
              case -13: 
              case -12: 
              case -5: 
              case -3: 
                levelScenes[levelPos][scenePos][12] = record[2];
                break;
              case -6: 
              case -4: 
                levelScenes[levelPos][scenePos][12] = record[4];
                break;
              case 108: 
                levelScenes[levelPos][scenePos][12] = 3;
                break;
              default: 
                break;
              }
              readPos = offset;
              continue;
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
            case 74: 
            {
              actionPos++;
              sceneActions[levelPos][scenePos][actionPos] = new int[9];
              int[] record = sceneActions[levelPos][scenePos][actionPos];
              int offset = ScreenController.readHeader(levelData, readPos, record);
              // This group has no leading byte, so slot 1 is fixed at 0.
              record[6] = 1;
              record[1] = 0;
              switch (record[0])
              {
              case -10: 
                // The -10 payload is a short, two bytes and two shorts, 8 bytes in all.
                record[2] = readShort(levelData, offset);
                offset += 2;
                record[3] = levelData[offset++] & 0xFF;
                record[4] = levelData[offset++] & 0xFF;
                record[7] = readShort(levelData, offset);
                offset += 2;
                record[8] = readShort(levelData, offset);
                offset += 2;
                break;
              case 50: 
              case 57: 
              case 72: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = levelData[offset++] & 0xFF;
                record[4] = levelData[offset++] & 0xFF;
                record[5] = levelData[offset++] & 0xFF;
                break;
              case 51: 
                record[2] = readShort(levelData, offset);
                offset += 2;
                record[3] = -1;
                break;
              case 52: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = readShort(levelData, offset);
                offset += 2;
                record[4] = readShort(levelData, offset);
                offset += 2;
                break;
              case 53: 
              case 58: 
                record[2] = -1;
                record[3] = -1;
                break;
              case 54: 
              case 55: 
                record[2] = readInt(levelData, offset);
                offset += 4;
                break;
              case 56: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = levelData[offset++] & 0xFF;
                record[4] = levelData[offset++] & 0xFF;
                break;
              case 59: 
              case 67: 
              case 69: 
              case 70: 
              case 71: 
              case 73: 
              case 74: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = -1;
                break;
              case 63: 
                record[2] = readShort(levelData, offset);
                offset += 2;
                record[3] = levelData[offset++] & 0xFF;
                break;
              case 64: 
                record[2] = readShort(levelData, offset);
                offset += 2;
                record[3] = readShort(levelData, offset);
                offset += 2;
                record[4] = levelData[offset++] & 0xFF;
                break;
              case 68: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = levelData[offset++] & 0xFF;
                record[4] = levelData[offset++] & 0xFF;
                break;
              default: 
                break;
              }
              readPos = offset;
              continue;
            }
            case 1: 
            {
              // A new level resets all per-level cursors to -1.
              levelPos++;
              scenePos = -1;
              actionPos = -1;
              triggerPos = -1;
              spawnPos = -1;
              // Level header layout: slot 1 is a byte, slots 6, 7, 8 and 5 are shorts, and slot 10
              // is a byte; slot 3 defaults to 0 and slots 9 and 11 to 1.
              levels[levelPos] = new int[12];
              int[] record = levels[levelPos];
              int offset = ScreenController.readHeader(levelData, readPos, record);
              record[1] = levelData[offset++] & 0xFF;
              record[6] = readShort(levelData, offset);
              offset += 2;
              record[7] = readShort(levelData, offset);
              offset += 2;
              record[8] = readShort(levelData, offset);
              offset += 2;
              record[5] = readShort(levelData, offset);
              offset += 2;
              record[10] = levelData[offset++] & 0xFF;
              record[3] = 0;
              record[9] = 1;
              record[11] = 1;
              readPos = offset;
              // Slot 4 is the level's scene count minus 2, so 5 scenes give 3 and a single scene
              // gives -1.
              levels[levelPos][4] = sceneCounts[levelPos] - 2;
              continue;
            }
            case 2: 
            {
              scenePos++;
              // Scene layout: slot 5 is a short, slot 3 a byte, slot 7 a short and slot 4 a byte;
              // all other slots start at 0, including slot 12 that the actions above may set.
              levelScenes[levelPos][scenePos] = new int[14];
              int[] record = levelScenes[levelPos][scenePos];
              int offset = ScreenController.readHeader(levelData, readPos, record);
              record[5] = readShort(levelData, offset);
              offset += 2;
              record[3] = levelData[offset++] & 0xFF;
              record[7] = readShort(levelData, offset);
              offset += 2;
              record[1] = 0;
              record[2] = 0;
              record[4] = levelData[offset++] & 0xFF;
              record[6] = 0;
              record[9] = 0;
              record[10] = 0;
              record[11] = 0;
              record[12] = 0;
              record[13] = 0;
              record[8] = 0;
              readPos = offset;
              // Action indexes restart for each scene.
              actionPos = -1;
              continue;
            }
            case 10: 
            case 13: 
            case 14: 
            {
              spawnPos++;
              levelSpawns[levelPos][spawnPos] = new int[7];
              int[] record = levelSpawns[levelPos][spawnPos];
              int offset = ScreenController.readHeader(levelData, readPos, record);
              switch (record[0])
              {
              case 10: 
                // A type-10 spawn reads an int, short, byte, int, short and byte, 14 bytes in all;
                // types 13 and 14 read two bytes and a short and zero the rest.
                record[1] = readInt(levelData, offset);
                offset += 4;
                record[2] = readShort(levelData, offset);
                offset += 2;
                record[3] = levelData[offset++] & 0xFF;
                record[4] = readInt(levelData, offset);
                offset += 4;
                record[5] = readShort(levelData, offset);
                offset += 2;
                record[6] = levelData[offset++] & 0xFF;
                break;
              case 13: 
              case 14: 
                record[1] = levelData[offset++] & 0xFF;
                record[2] = levelData[offset++] & 0xFF;
                record[3] = readShort(levelData, offset);
                offset += 2;
                record[4] = 0;
                record[5] = 0;
                record[6] = 0;
                break;
              default: 
                break;
              }
              readPos = offset;
              continue;
            }
            case 20: 
            case 21: 
            {
              triggerPos++;
              levelTriggers[levelPos][triggerPos] = new int[4];
              int[] record = levelTriggers[levelPos][triggerPos];
              int offset = ScreenController.readHeader(levelData, readPos, record);
              // Trigger slot 1 always starts at 0, and slot 3 is -1 for both trigger types.
              record[1] = 0;
              switch (record[0])
              {
              case 20: 
              case 21: 
                record[2] = levelData[offset++] & 0xFF;
                record[3] = -1;
                break;
              default: 
                break;
              }
              readPos = offset;
              continue;
            }
            case 126: 
            case 127: 
              // Ignored and unknown types are skipped by the same length rule as in the first
              // pass, which keeps the two passes aligned.
              readPos += 1 + ScreenController.payloadLength(recordType);
              continue;
            default: 
              readPos += 1 + ScreenController.payloadLength(recordType);
              continue;
            }
          }
        }
        // Saved state is restored only after every level array exists.
        if (ScreenController.isRestoring()) {
          ScreenController.restoreState();
        }
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 11: 
      if (fullLoad) {
        PetManager.loadItems();
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 12: 
      if (fullLoad) {
        Screens.init();
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 13: 
      if (fullLoad) {
        PetManager.loadShop();
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 14: 
      if (fullLoad)
      {
        PetManager.loadPets();
        PetManager.loadPlacements();
        PetManager.loadTasks();
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 15: 
      if (fullLoad) {
        // Depends on `dataRes7` having been loaded by step 6 in the same full load.
        entryState = new int[dataRes7.length][33];
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 16: 
      if (fullLoad)
      {
        // When `checkSave` is false, the earlier `saveAvailable` value is reused.
        if (checkSave) {
          saveAvailable = SaveStore.isAvailable();
        }
        // Without a save store, features 14 to 23 and 78 are disabled; with one, only feature 25
        // is disabled.
        if (!saveAvailable)
        {
          Features.setEnabled(14, false);
          Features.setEnabled(15, false);
          Features.setEnabled(16, false);
          Features.setEnabled(17, false);
          Features.setEnabled(18, false);
          Features.setEnabled(19, false);
          Features.setEnabled(20, false);
          Features.setEnabled(21, false);
          Features.setEnabled(22, false);
          Features.setEnabled(23, false);
          Features.setEnabled(78, false);
        }
        else
        {
          Features.setEnabled(25, false);
        }
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 17: 
      if (fullLoad && saveAvailable)
      {
        // Saves the data for `saveSlot` before resetting the menu state that step 8 set to 2.
        SaveStore.store(getSaveData(saveSlot));
        MenuHelper.setState(0);
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 18: 
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 19: 
      loadStage(1);
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 20: 
      loadStage(2);
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 21: 
      loadStage(3);
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 22: 
      loadStage(4);
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    case 23: 
      loadStage(5);
      // Spawn one object for every child record of the placed-object tree.
      PetRecord placed = PetManager.getRecordRoot();
      // Children with `values[9]` equal to 0 spawn from slots 1 to 4, 8 and 9; the rest spawn with
      // a path from slots 1 to 7 and 10. Either way, the record id in slot 0 goes into attribute
      // 16 of the spawned object.
      for (int index = 0; index < placed.childCount; index++)
      {
        PetRecord child = placed.children[index];
        if (child.values[9] == 0) {
          SpriteFactory.spawn(1, child.values[1], child.values[2], child.values[3], child.values[4], child.values[8], child.values[9], false).attributes[16] = child.values[0];
        } else {
          SpriteFactory.spawnWithPath(1, child.values[1], child.values[2], child.values[3], child.values[4], child.values[5], child.values[6], child.values[7],
              child.values[10], false).attributes[16] = child.values[0];
        }
      }
      if (progressEnabled && targetScreen == 5) {
        progress += 3;
      }
      loadStep++;
      break;
    default: 
      break;
    }
    // Keeps `progressMax` at least 1, then caps `progress`. For example, `progress` 70 with a
    // maximum of 60 becomes 60. The early returns in step 5 skip this clamp.
    if (progressMax <= 0) {
      progressMax = 1;
    }
    if (progress >= progressMax) {
      progress = progressMax;
    }
  }
}
