/*
 * Holds the game's shared static state and works on two save trees. treeRoot has one child per
 * save slot, and treeRootRes is a parallel tree of records; each root picks its active slot
 * through its own values[1]. Each row of the current slot keeps a cell list in children[0], and
 * each cell holds typed nodes: 5 for units, 6 and 7 for the nodes startRound reads, and 11 for
 * item holders. initTree must pick or create a slot first; the finders, tickers and processUnits
 * then walk the same row, column and kind nesting. The save methods write each tree, prefixed by
 * saveHeader, into a named record.
 */
import java.util.Date;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas {
   final static int screenWidth = ScreenInfo.width;
   private static int screenHeight = ScreenInfo.height;
   private static int halfWidth = ScreenInfo.width >> 1;
   private static int halfHeight = ScreenInfo.height >> 1;
   private static int[][] grid = null;
   private static String statusText;
   private static String hintText;
   private static int focusIndex;
   private static int lastIndex;
   private static int hoverIndex = -1;
   private static String pendingText = null;
   public static int gameMode = 0;
   private static int[] actionCodes;
   private static int hoverIndex3 = -1;
   private static int activeId = -1;
   private static int pendingAction2 = -1;
   private static int scrollOffset2 = 0;
   private static int[] activeSlots2 = new int[3];
   private static int[] cardValues = new int[3];
   private static int activeCount;
   private static int animFrame = 0;
   private static int[][] slotStats;
   private static int[][][] cardTemplates;
   private static int[] cellIndex = new int[3];
   private static int bonusScore = 0;
   private static int cursorRow = -1;
   private static int homeY = 0;
   private static int activeRow = -1;
   private static int idleTicks = 0;
   private static int currentLevel = -1;
   private static int currentRow = -1;
   private static int lastTreeSlot = -1;
   private static long timeLimit2 = 10000L;
   private static Cursor2 currentLevel2 = null;
   private static int choiceCount = 0;
   private static int[] counters3 = new int[7];
   private static int[] itemOffsets = new int[7];
   private static int[] colCounts = new int[7];
   static Sprite[] sprites = new Sprite[57];
   private static short[][] recordLayout;
   private static short[][] animTimes;
   static int[][] iconTable;
   private static int[][] grid2;
   private static int[][] defaultTable = new int[][] { { 5 }, { 1, 2, 5 }, { 18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5 }, { 1, 2, 5 }, { 2, 5 }, { 5 } };
   private static int animCount = 0;
   private static int lastSlot = -1;
   private static int lastLevel2 = -1;
   private static int flashTimer = 0;
   static int cameraX2 = 0;
   static int cameraY = 0;
   static boolean anyFlag = false;
   private static int fadeSpeed = 10;
   private static int bonusIndex = 0;
   private static boolean[] flagArray;
   private static byte[] dataBytes;
   private static RecordStore recordStore;
   private static byte[] saveHeader;
   private static String[][] labelTable;
   private static int[][] costTable;
   private static int[][] costTable2;
   public static Effects[] sprites2;
   static int enabledA;
   static Effects[] blockList;
   private static int bonusCount2;
   private static int baseScore;
   private static int bonusScoreA;
   private static int bonusScoreB;
   private static int extraScore;
   private static int priceG;
   static int difficulty;
   private static int totalScore;
   private static int countdown;
   private static TreeNode treeRoot;
   private static TreeNode treeRootRes;
   private static int eventCount;
   static int playerRow;
   static int curCol;
   private static long lastTickTime;
   public static boolean dirty4;

   /**
    * Sets countdown and sums totalScore from five parts: baseScore from getItemValue; two bonuses
    * read from the tile of the first child of the kind-1 and kind-2 nodes, taken only when that
    * node's values[1] is 1; extraScore chosen by difficulty; and priceG. The findChild results are
    * used without null checks, so the cell at playerRow, curCol must contain nodes of types 5, 6
    * and 7.
    */
   public static void startRound() {
      countdown = 3000;
      baseScore = getItemValue(cursorRow, 15);
      TreeNode levelNode = findChild(playerRow, curCol, 1);
      TreeNode altNode = findChild(playerRow, curCol, 2);
      TreeNode costNode = findChild(playerRow, curCol, 0);
      bonusScoreA = 0;
      bonusScoreB = 0;
      if (levelNode.values[1] == 1) {
         bonusScoreB = getTile(2, levelNode.children[0].values[1], 14);
      }

      if (altNode.values[1] == 1) {
         bonusScoreA = getTile(2, altNode.children[0].values[1], 14);
      }

      // Each difficulty picks a pair of iconTable rows: 0 uses rows 0 and 1, 1 uses rows 2 and 3,
      // and 2 uses rows 4 and 5. Any other value takes extraScore from row 0 and leaves
      // bonusCount2 unchanged.
      switch (difficulty) {
         case 0:
            extraScore = iconTable[0][0];
            bonusCount2 = iconTable[1][0];
            break;
         case 1:
            extraScore = iconTable[2][0];
            bonusCount2 = iconTable[3][0];
            break;
         case 2:
            extraScore = iconTable[4][0];
            bonusCount2 = iconTable[5][0];
            break;
         default:
            extraScore = iconTable[0][0];
      }

      // priceG weights blockList[0]'s first two stats by iconTable rows 59 and 58; for example,
      // stats 3 and 2 with weights 10 and 5 give 3*10 + 2*5 = 40.
      priceG = blockList[0].stats[0] * iconTable[59][0] + blockList[0].stats[1] * iconTable[58][0];
      // This runs after the switch, so on difficulty 0 a nonzero values[3] on the unit under the
      // kind-0 node overrides the bonusCount2 just chosen.
      if (difficulty == 0 && costNode.children[0].values[3] != 0) {
         bonusCount2 = 0;
      }

      totalScore = baseScore + bonusScoreA + bonusScoreB + extraScore + priceG;
      showResults();
      // The two stats are copied into locals because blockList is cleared at the end; the third
      // event reports their sum, so 3 and 2 report 5.
      int first = blockList[0].stats[0];
      int second = blockList[0].stats[1];
      applyEvent(44, second, 0, -1);
      applyEvent(44, first, 1, -1);
      applyEvent(44, first + second, 10, -1);
      // blockList is null after this, so a new list must be assigned before the next startRound
      // call.
      blockList = null;
   }

   /**
    * 选择存档槽,加载其数据;若无存档则新建
    * @param index 存档槽
    */
   private static void initTree(int index) {
      // The loop only acts when i equals index, so an index outside 0..size-1 changes nothing.
      for (int i = 0; i < treeRoot.size; ++i) {
         if (i == index) {
            // currentTree and currentUndoTree index their children by values[1], so both roots are
            // pointed at the chosen slot before anything else runs.
            treeRoot.values[1] = index;
            treeRootRes.values[1] = index;
            loadPetRecords();
            loadDate();
            loadInventory();
            loadStorage();
            loadCollections();
            load();
            // When isActive is false, the slot is replaced by a fresh type-1 node of 78 values. It
            // keeps the old node's values[0], starts values[1] at 1000, sets values[77] to 1 and
            // gets six inactive type-3 rows. The res slot is rebuilt the same way, but without
            // rows and without values[77].
            if (!isActive()) {
               TreeNode node;
               (node = new TreeNode()).type = 1;
               node.values = new int[78];
               node.values[0] = treeRoot.children[index].values[0];
               node.values[1] = 1000;
               node.values[2] = 0;
               node.values[3] = 0;
               node.values[4] = 0;
               node.values[77] = 1;
               treeRoot.children[index] = node;

               for (int n = 0; n < 6; ++n) {
                  appendSlot(node);
               }

               TreeNode resNode;
               (resNode = new TreeNode()).type = 1;
               resNode.values = new int[78];
               resNode.values[0] = treeRoot.children[i].values[0];
               resNode.values[1] = 1000;
               resNode.values[2] = 0;
               resNode.values[3] = 0;
               resNode.values[4] = 0;
               treeRootRes.children[index] = resNode;
            } else {
               restoreSavedState();
            }

            // Both branches end with the same reset of effects, resources, slots, locks, cursor
            // and selection, then set gameMode to 1 before exitMode.
            refreshPetLabels();
            Effects.resetAll();
            releaseResources();
            clearSlots2();
            dirty4 = false;
            setAllLocked(false);
            setCursorTarget(-1, -1);
            setSelection(-1, -1);
            gameMode = 1;
            exitMode();
         }
      }
   }

   /**
    * Returns the slot node chosen by treeRoot.values[1]; every row and column lookup below starts
    * here.
    */
   private static TreeNode currentTree() {
      return treeRoot.children[treeRoot.values[1]];
   }

   static TreeNode currentUndoTree() {
      return treeRootRes.children[treeRootRes.values[1]];
   }

   // 按类型在指定格子中查找子节点,找不到返回 null
   static TreeNode findChild(int row, int col, int kind) {
      TreeNode result = null;
      TreeNode cell = currentTree().children[row].children[0].children[col];
      // Kinds map to node types as 0 to 5, 1 to 7, 2 to 6 and 4 to 11; kind 3 and any other value
      // return null. The loops never break, so if a cell holds duplicates, the last matching child
      // is returned.
      switch (kind) {
         case 0:
            for (int n = 0; n < cell.size; ++n) {
               if (cell.children[n].type == 5) {
                  result = cell.children[n];
               }
            }
            break;
         case 1:
            for (int n = 0; n < cell.size; ++n) {
               if (cell.children[n].type == 7) {
                  result = cell.children[n];
               }
            }
            break;
         case 2:
            for (int n = 0; n < cell.size; ++n) {
               if (cell.children[n].type == 6) {
                  result = cell.children[n];
               }
            }
            break;
         case 4:
            for (int n = 0; n < cell.size; ++n) {
               if (cell.children[n].type == 11) {
                  result = cell.children[n];
               }
            }
            break;
         default:
            break;
      }

      return result;
   }

   /**
    * Creates an inactive type-3 row (values[1] is 0) whose id is one above the largest type-3 id
    * in treeRoot, and appends it under parent.
    */
   private static TreeNode appendSlot(TreeNode parent) {
      TreeNode slot;
      (slot = new TreeNode()).type = 3;
      slot.values = new int[2];
      slot.values[0] = TreeNode.maxId(treeRoot, 3) + 1;
      slot.values[1] = 0;
      parent.addChild(slot);
      return slot;
   }

   /**
    * Builds a type-12 node with a fresh id and the given value, and adds it under the cell's last
    * type-11 holder. It then marks that holder occupied with values[1] = 1 and places the matching
    * effect. The cell must already contain a type-11 node, because holder is used without a check.
    */
   private static TreeNode addLeaf(int upGradeValue, int row, int col) {
      TreeNode cell = currentTree().children[row].children[0].children[col];
      TreeNode holder = null;

      for (int n = 0; n < cell.size; ++n) {
         if (cell.children[n].type == 11) {
            holder = cell.children[n];
         }
      }
      TreeNode hero = new TreeNode();
      hero.type = 12;
      hero.values = new int[3];
      hero.values[0] = TreeNode.maxId(treeRoot, 12) + 1;
      hero.values[1] = upGradeValue;
      hero.values[2] = 0;
      holder.addChild(hero);
      holder.values[1] = 1;
      Effects.placeItem(row, col, upGradeValue, hero.values[0], 0);
      return hero;
   }

   /**
    * The cell must hold a type-5 node, since findChild's null result is dereferenced directly.
    */
   static TreeNode firstChild(int row, int col) {
      return findChild(row, col, 0).children[0];
   }

   /**
    * Returns true for negative coordinates, and otherwise true exactly when the cell's first child
    * has no children.
    */
   private static boolean isEmptyLeaf(int row, int col) {
      if (row >= 0 && col >= 0) {
         boolean hasOne;
         if (currentTree().children[row].children[0].children[col].children[0].size == 0) {
            hasOne = true;
         } else {
            hasOne = false;
         }
         return hasOne;
      } else {
         return true;
      }
   }

   // 新建一条记录节点并加入当前存档
   static TreeNode addRecord(int hType, int A, int hpValue, int canGetLastDazuo, int D, int are, int armorValue, int bAbility, int ranNumber, int baoshi) {
      TreeNode record;
      (record = new TreeNode()).type = 13;
      record.values = new int[11];
      record.values[0] = TreeNode.maxId(treeRootRes, 13) + 1;
      record.values[1] = hType;
      record.values[2] = A;
      record.values[3] = hpValue;
      record.values[4] = canGetLastDazuo;
      record.values[5] = D;
      record.values[6] = are;
      record.values[7] = armorValue;
      record.values[8] = ranNumber;
      record.values[9] = baoshi;
      record.values[10] = bAbility;
      currentUndoTree().addChild(record);
      countEvent();
      return record;
   }

   /**
    * Only a type-3 row has any effect: it fills a 26-pixel strip along the bottom edge, sets
    * anyFlag, and sets bonusIndex to the row's columnX minus 160. For example, columnX 400 gives
    * 240.
    */
   private static void drawTreeLabel(int row) {
      if (currentTree().children[row].type == 3) {
         graphics.setColor(16370566);
         GameCanvas.fillRect(graphics, 0, screenHeight - 26, screenWidth, 26);
         int zValue = columnX(row);
         anyFlag = true;
         bonusIndex = zValue - 160;
      }
   }

   /**
    * For type-3 rows, moves the camera so the row's columnX sits 160 pixels from the left edge,
    * keeping cameraY unchanged.
    */
   private static void drawBackLabel(int index) {
      if (currentTree().children[index].type == 3) {
         setCamera(columnX(index) - 160, cameraY);
      }
   }

   /**
    * Passes null so that the four-argument form allocates a new two-element result.
    */
   static int[] readSlots(int slotIndex, int memberIndex, int emptySlotBent) {
      return readSlots(slotIndex, memberIndex, emptySlotBent, (int[]) null);
   }

   private static int[] readSlots(int slotIndex, int memberIndex, int emptySlotBent, int[] slots) {
      TreeNode slot = currentTree().children[slotIndex];
      if (slots == null) {
         slots = new int[2];
      }

      // Returns null for an inactive row (values[1] is 0) or when memberIndex is larger than the
      // row's cell count. Otherwise getRectForState fills the pair, reusing the caller's array
      // when one is given.
      if (slot.values[1] == 0) {
         return null;
      } else if (slot.children[0].size < memberIndex) {
         return null;
      } else {
         getRectForState(slotIndex, memberIndex, slots, emptySlotBent);
         return slots;
      }
   }

   /**
    * True only when every cell's type-5 node has a nonzero values[1]; the scan stops at the first
    * zero. A row with no cells counts as filled.
    */
   private static boolean allSlotsFilled(int row) {
      TreeNode cells = currentTree().children[row].children[0];
      boolean filled = true;

      for (int n = 0; n < cells.size; ++n) {
         if (findChild(row, n, 0).values[1] == 0) {
            filled = false;
            break;
         }
      }

      return filled;
   }

   private static int childCount(int slot) {
      return currentTree().children[slot].children[0].size;
   }

   // 优先返回计时已到的单位,否则返回最后一个符合条件的单位
   private static int[] findReadyUnit(int elementType) {
      TreeNode root = currentTree();
      // The result holds the row, the column and the unit's values[1]; all three stay -1 when
      // nothing matches.
      int[] result = new int[]{-1, -1, -1};
      for (int i = 0; i < root.size; i++) {
         if (root.children[i].values[1] == 1) {
            TreeNode columns = root.children[i].children[0];
            for (int j = 0; j < columns.size; j++) {
               TreeNode column = columns.children[j];
               for (int k = 0; k < column.size; k++) {
                  if (column.children[k].type == 5) {
                     // A unit matches when its node is active, its values[8] equals elementType,
                     // and its sprite's stats[43] is below 1. Each match overwrites the result, so
                     // the fallback is the last match in row, column, child order.
                     if (column.children[k].values[1] == 1 && column.children[k].children[0].values[8] == elementType && sprites2[column.children[k].children[0].values[2]].stats[43] < 1) {
                        result[0] = i;
                        result[1] = j;
                        result[2] = column.children[k].children[0].values[1];
                     }
                     // A match whose timer values[4] has run out returns at once, so a ready unit
                     // wins over every fallback found before or after it.
                     if (column.children[k].values[1] == 1 && column.children[k].children[0].values[4] <= 0 && column.children[k].children[0].values[8] == elementType && sprites2[column.children[k].children[0].values[2]].stats[43] < 1) {
                        result[0] = i;
                        result[1] = j;
                        result[2] = column.children[k].children[0].values[1];
                        return result;
                     }
                  }
               }
            }
         }
      }
      return result;
   }

   private static void tickUnits() {
      TreeNode root = currentTree();
      // The slot's values[75] is decremented by frameTime only while it is positive, so it can end
      // below zero.
      if (root.values[75] > 0) {
         root.values[75] -= frameTime;
      }

      for (int row = 0; row < root.size; ++row) {
         if (root.children[row].type == 3 && root.children[row].values[1] == 1) {
            TreeNode cells = root.children[row].children[0];

            for (int col = 0; col < cells.size; ++col) {
               if (cells.children[col].type == 4) {
                  TreeNode cell = cells.children[col];

                  for (int n = 0; n < cell.size; ++n) {
                     if (cell.children[n].type == 5 && cell.children[n].values[1] == 1) {
                        TreeNode unit = cell.children[n].children[0];
                        // A positive values[4] counts down by frameTime. When it reaches zero and
                        // the sprite has no target, activateUnit runs for that cell. After that,
                        // values[5] counts up until it passes iconTable[33][0], and then the
                        // sprite's stats[41] is set to 1. For example, with a limit of 500 and
                        // frameTime 200, values[5] goes 200, 400, 600, and the flag is set on the
                        // third tick. A nonzero stats[43] pauses this count.
                        if (unit.values[4] > 0) {
                           unit.values[4] -= frameTime;
                           if (unit.values[4] <= 0 && sprites2[unit.values[2]].target == null) {
                              activateUnit(row, col);
                           }
                        } else if (unit.values[5] <= iconTable[33][0] && sprites2[unit.values[2]].stats[43] == 0) {
                           unit.values[5] += frameTime;
                           if (unit.values[5] > iconTable[33][0]) {
                              sprites2[unit.values[2]].stats[41] = 1;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // row < 0 时处理全部行,否则只处理该行
   private static int processUnits(int row) {
      TreeNode root = currentTree();
      int end = root.size;
      int start = 0;
      if (row >= 0) {
         start = row;
         // For a single row, returns 0 when row is greater than the row count; otherwise only that
         // row is scanned and the result is row + 1. With a negative row, the result is the row
         // count.
         if (end < row) {
            return 0;
         }

         end = row + 1;
      }

      int r;
      for (r = start; r < end; ++r) {
         if (root.children[r].type == 3 && root.children[r].values[1] == 1) {
            TreeNode cells = root.children[r].children[0];

            for (int col = 0; col < cells.size; ++col) {
               if (cells.children[col].type == 4) {
                  TreeNode cell = cells.children[col];

                  for (int n = 0; n < cell.size; ++n) {
                     if (cell.children[n].type == 5 && cell.children[n].values[1] == 1) {
                        TreeNode unit = cell.children[n].children[0];
                        // Each active unit gets a new sprite slot from allocSlot, written back to
                        // values[2] so later sprites2 lookups find it. The sprite is then
                        // positioned at the rect from readSlots.
                        unit.values[2] = allocSlot(unit.values[1], 0);
                        int[] rect = readSlots(r, col, 0, (int[]) null);
                        sprites2[unit.values[2]].x = rect[0];
                        sprites2[unit.values[2]].y = rect[1];
                        sprites2[unit.values[2]].setCell(r, col);
                        sprites2[unit.values[2]].setState(unit.values[10]);
                        // As in tickUnits, a unit whose timer has already run out is activated
                        // immediately, and its values[5] count restarts from 0.
                        if (unit.values[4] <= 0 && sprites2[unit.values[2]].target == null) {
                           activateUnit(r, col);
                        }

                        unit.values[5] = 0;
                        // For rows other than 0, the sprite's first part is pointed at sprites[0],
                        // and the type's own entry in sprites (offset by enabledA) is cleared
                        // before releaseSprites runs.
                        if (r != 0) {
                           sprites2[unit.values[2]].parts[0].sprite = sprites[0];
                           sprites[enabledA + costTable2[unit.values[1]][1]] = null;
                           releaseSprites();
                        }
                     }

                     if (cell.children[n].type == 11 && cell.children[n].values[1] == 1) {
                        TreeNode item = cell.children[n].children[0];
                        // An item state of 3 is reset to 0 before the item's effect is placed.
                        if (item.values[2] == 3) {
                           item.values[2] = 0;
                        }

                        Effects.placeItem(r, col, item.values[1], item.values[0], item.values[2]);
                     }
                  }
               }
            }
         }
      }

      return r;
   }

   /**
    * Increases eventCount by one; addRecord and copyRoundValues call it once per change they make.
    */
   public static void countEvent() {
      ++eventCount;
   }

   /**
    * Writes the serialized undo tree behind saveHeader to the record named TreeRes, copying byte
    * by byte through putByte.
    */
   private static boolean saveTreeRecord() {
      String name = "TreeRes";
      byte[] header = saveHeader;
      byte[] data = TreeNode.serialize(treeRootRes);
      byte[] buffer = new byte[header.length + data.length];
      int pos = 0;

      for (int n = 0; n < header.length; ++n) {
         GameCanvas.putByte(buffer, pos++, header[n]);
      }

      for (int n = 0; n < data.length; ++n) {
         GameCanvas.putByte(buffer, pos++, data[n]);
      }

      if (data != null) {
         GameCanvas.writeRecord(name, buffer);
         return true;
      }

      return false;
   }

   // 先保存时间戳,再保存整棵树
   private static boolean saveDateRecord() {
      String name = "Tree";
      // The timestamp record name is DATE followed by the slot number, so slot 2 writes DATE2.
      // lastTickTime keeps the saved time in memory as well.
      String rmsName = "DATE" + treeRoot.values[1];
      byte[] header = saveHeader;
      byte[] stamp = new byte[12];
      int pos = 0;

      for (int n = 0; n < header.length; ++n) {
         GameCanvas.putByte(stamp, pos++, header[n]);
      }

      lastTickTime = new Date().getTime();
      GameCanvas.putLong(stamp, pos, lastTickTime);
      GameCanvas.writeRecord(rmsName, stamp);
      header = saveHeader;
      // The whole main tree, every slot included, is then written under the single name Tree.
      byte[] data = TreeNode.serialize(treeRoot);
      byte[] buffer = new byte[header.length + data.length];
      pos = 0;

      for (int n = 0; n < header.length; ++n) {
         GameCanvas.putByte(buffer, pos++, header[n]);
      }

      for (int n = 0; n < data.length; ++n) {
         GameCanvas.putByte(buffer, pos++, data[n]);
      }

      if (data != null) {
         GameCanvas.writeRecord(name, buffer);
         return true;
      }

      return false;
   }

   // 将本回合三张牌的数据写入当前存档
   private static void copyRoundValues() {
      // values 5 to 8 hold the three slot indices and activeCount. Values 9 to 17 hold slotStats
      // fields 3, 4 and 9, grouped per card (9 to 11 for the first card). From 18 to 65, each
      // cardTemplates field takes three consecutive values, one per card, in template order 0, 2,
      // then 1. The 78-value node built in initTree has room for index 74.
      int var0 = activeSlots2[0];
      int var1 = activeSlots2[1];
      int var2 = activeSlots2[2];
      TreeNode node;
      (node = currentTree()).values[5] = var0;
      node.values[6] = var1;
      node.values[7] = var2;
      node.values[8] = activeCount;
      node.values[9] = slotStats[var0][3];
      node.values[10] = slotStats[var0][4];
      node.values[11] = slotStats[var0][9];
      node.values[12] = slotStats[var1][3];
      node.values[13] = slotStats[var1][4];
      node.values[14] = slotStats[var1][9];
      node.values[15] = slotStats[var2][3];
      node.values[16] = slotStats[var2][4];
      node.values[17] = slotStats[var2][9];
      node.values[18] = cardTemplates[var0][0][1];
      node.values[19] = cardTemplates[var1][0][1];
      node.values[20] = cardTemplates[var2][0][1];
      node.values[21] = cardTemplates[var0][0][2];
      node.values[22] = cardTemplates[var1][0][2];
      node.values[23] = cardTemplates[var2][0][2];
      node.values[24] = cardTemplates[var0][0][6];
      node.values[25] = cardTemplates[var1][0][6];
      node.values[26] = cardTemplates[var2][0][6];
      node.values[27] = cardTemplates[var0][0][8];
      node.values[28] = cardTemplates[var1][0][8];
      node.values[29] = cardTemplates[var2][0][8];
      node.values[30] = cardTemplates[var0][2][1];
      node.values[31] = cardTemplates[var1][2][1];
      node.values[32] = cardTemplates[var2][2][1];
      node.values[33] = cardTemplates[var0][2][2];
      node.values[34] = cardTemplates[var1][2][2];
      node.values[35] = cardTemplates[var2][2][2];
      node.values[36] = cardTemplates[var0][2][6];
      node.values[37] = cardTemplates[var1][2][6];
      node.values[38] = cardTemplates[var2][2][6];
      node.values[39] = cardTemplates[var0][2][8];
      node.values[40] = cardTemplates[var1][2][8];
      node.values[41] = cardTemplates[var2][2][8];
      node.values[42] = cardTemplates[var0][1][1];
      node.values[43] = cardTemplates[var1][1][1];
      node.values[44] = cardTemplates[var2][1][1];
      node.values[45] = cardTemplates[var0][1][2];
      node.values[46] = cardTemplates[var1][1][2];
      node.values[47] = cardTemplates[var2][1][2];
      node.values[48] = cardTemplates[var0][1][6];
      node.values[49] = cardTemplates[var1][1][6];
      node.values[50] = cardTemplates[var2][1][6];
      node.values[51] = cardTemplates[var0][1][8];
      node.values[52] = cardTemplates[var1][1][8];
      node.values[53] = cardTemplates[var2][1][8];
      node.values[54] = cardTemplates[var0][1][9];
      node.values[55] = cardTemplates[var1][1][9];
      node.values[56] = cardTemplates[var2][1][9];
      node.values[57] = cardTemplates[var0][1][10];
      node.values[58] = cardTemplates[var1][1][10];
      node.values[59] = cardTemplates[var2][1][10];
      node.values[60] = cardTemplates[var0][1][11];
      node.values[61] = cardTemplates[var1][1][11];
      node.values[62] = cardTemplates[var2][1][11];
      node.values[63] = cardTemplates[var0][1][12];
      node.values[64] = cardTemplates[var1][1][12];
      node.values[65] = cardTemplates[var2][1][12];
      // The last values, 66 to 74, store cellIndex, bonusScore, cardValues, animFrame and
      // scrollOffset2 in that order.
      node.values[66] = cellIndex[0];
      node.values[67] = cellIndex[1];
      node.values[68] = cellIndex[2];
      node.values[69] = bonusScore;
      node.values[70] = cardValues[0];
      node.values[71] = cardValues[1];
      node.values[72] = cardValues[2];
      node.values[73] = animFrame;
      node.values[74] = scrollOffset2;
      countEvent();
   }
}
