/**
 * GameScreen keeps the game's shared state in static fields and runs three linked systems: a
 * fixed-size entry queue, resource accounting on the current tree node, and up to three active
 * slots whose card scripts advance every frame. Resources 0, 1 and 2 are stored in the current
 * node's stats 1, 2 and 3, and spending goes through checkResource before changeResource. Queued
 * slot ids wait in cellIndex until startQueuedSlots moves them into activeSlots2. updateSlots then
 * runs each slot's first card, then its middle cards, then its last card, and finally removes the
 * slot. runScriptStep carries out each script step, dispatching commands by the opcode in the
 * step's first column.
 */
public final class GameScreen extends GameCanvas {
  static final int screenWidth = Config.screenWidth;
  /**
   * Half the screen height, computed with a right shift by one.
   */
  private static int halfHeight = Config.screenHeight >> 1;
  private static boolean isBusy = false;
  private static String statusText;
  private static String hintText;
  private static int focusIndex;
  private static String message;
  private static int lastIndex;
  private static int activeIndex = -1;
  private static int selectedIndex = -1;
  private static int scrollOffset = 0;
  private static int hoverIndex = -1;
  private static String pendingText = null;
  private static int activeMode = 1;
  private static int bonus = 0;
  static boolean[] flags = null;
  private static int[] actionSlots = null;
  private static int[][] actionArgs = null;
  private static Cursor animator = new Cursor();
  public static int[] counters = new int[4];
  private static int hoverCount = 0;
  /**
   * Capacity of the parallel entry arrays that follow; enqueueEntry ignores any entry beyond this
   * count.
   */
  private static final int MAX_ENTRIES = 20;
  private static boolean[] entryDone = new boolean[MAX_ENTRIES];
  private static boolean[] entryActive = new boolean[MAX_ENTRIES];
  private static int[] entryRetries = new int[MAX_ENTRIES];
  private static int[] counters2 = new int[MAX_ENTRIES];
  private static int[] entryParams = new int[MAX_ENTRIES];
  private static boolean[] dirtyFlags = new boolean[MAX_ENTRIES];
  private static int activeId = -1;
  private static int pendingAction2 = -1;
  private static int frameLimit = 1000;
  private static int scrollOffset2 = 0;
  /**
   * Holds the running slot ids in positions 0 to activeCount-1, at most three; the list is
   * compacted when a slot finishes.
   */
  private static int[] activeSlots2 = new int[3];
  /**
   * Collects the ids of finished slots whose stat 11 is positive, appended at position animFrame.
   */
  private static int[] cardValues = new int[3];
  private static int activeCount;
  private static int animFrame = 0;
  private static int focusIndex2 = -1;
  private static int currentOwner;
  private static int[][] slotStats;
  private static int[][][] borderTiles;
  private static int[][][] cardTemplates;
  /**
   * Queue of slot ids waiting to start, where -1 marks a free place; bonusScore counts the places
   * in use.
   */
  private static int[] cellIndex = new int[3];
  private static int bonusScore = 0;
  /**
   * Per-position countdown set by opcode 51 and decreased by the frame delta; event 1 fires when
   * it reaches zero.
   */
  private static int[] handSlots = new int[3];
  private static int[][][][] cellLayers;
  private static Sprite currentScreen2;
  private static Cursor2 cursor;
  private static boolean active4 = false;
  private static int hitCount = 0;
  private static int columnCount = 0;
  private static boolean active = false;
  private static int lastLevel = 0;
  private static int cursorCol = -1;
  private static int idleTicks = 0;
  private static int currentRow = -1;
  private static long timeLimit2 = 10000L;
  private static int[] colCounts = new int[7];
  private static short[][] groupRefs3;
  static int[][] iconTable;
  private static int[][] enemyPositions;
  private static int[][] defaultTable = {{5}, {1, 2, 5},
    {18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5}, {1, 2, 5}, {2, 5}, {5}};
  private static int[] bonusTotals = new int[4];
  private static int flashTimer = 0;
  static int cameraX2 = 0;
  static int cameraY = 0;
  /**
   * Placeholder arguments substituted at '%' markers; checkResource fills index 0 with the
   * resource name.
   */
  private static String[] formatArgs = {"", "", "", "", "", "", "", "", "", ""};
  static short[][][] tileData;
  private static String[][] labelTable;
  private static int bonusPoints;
  public static Effects currentCanvas;
  static int difficulty;
  private static TreeNode currentTree;
  private static short[][] inventorySlots;
  private static int[][] cellCoords;
  private static int cellCount;
  private static int targetIndex;
  private static int confirmedIndex;
  public static boolean dirty4;

  /**
   * Clears the selection, then enqueues one entry for each tile of the group's layer, each tagged
   * with spawnValue as its type; for group types 6 to 10 the columns start at index 5.
   */
  private static void spawnGroup(final int groupType, final int spawnValue) {
    resetSelection();
    int startIndex = 0;
    if (groupType == 6) {
      startIndex = 5;
    } else if (groupType == 9) {
      startIndex = 5;
    } else if (groupType == 8) {
      startIndex = 5;
    } else if (groupType == 7) {
      startIndex = 5;
    } else if (groupType == 10) {
      startIndex = 5;
    }
    for (int row = 0; row < getLayer(groupType).length; row++) {
      for (int col = startIndex; col < getLayer(groupType)[row].length; col++) {
        enqueueEntry(spawnValue, getTile(groupType, row, col), true);
      }
    }
  }

  /**
   * Appends at position hoverCount and resets every per-entry field there. For example, with 19
   * entries stored the new one goes to index 19 and the count becomes 20, and the next call
   * changes nothing.
   */
  private static void enqueueEntry(final int type, final int param, final boolean force) {
    final int index = hoverCount;
    if (hoverCount < MAX_ENTRIES) {
      hoverCount++;
      animator.setCount(hoverCount);
      entryDone[index] = false;
      counters2[index] = type;
      entryParams[index] = param;
      entryActive[index] = true;
      entryRetries[index] = 0;
      dirtyFlags[index] = false;
    }
  }

  /**
   * Subtracts only after the check passes; the negative amount goes through changeResource with
   * notify on, so the spend event and progress update fire.
   */
  private static boolean consumeResource(final int resource, final int amount, final boolean notify) {
    boolean ok;
    if (ok = checkResource(resource, amount, notify)) {
      changeResource(resource, -amount, true);
    }

    return ok;
  }

  /**
   * Returns whether the stored count covers the amount; when notify is set and the count is short,
   * it also builds and queues a shortage message.
   */
  private static boolean checkResource(final int resource, final int amount, final boolean notify) {
    boolean enough;
    if (!(enough = getResourceCount(resource) >= amount) && notify) {
      // When flag 39 is set, a failed check copies the current target into confirmedIndex.
      if (flags[39]) {
        confirmedIndex = targetIndex;
      }

      setSpecial(59, 31, false);
      // String 67 names resource 0 and string 69 names every other resource; the name replaces the
      // placeholder in string 85.
      formatArgs[0] = getString(resource == 0 ? 67 : 69);
      final String text = substitutePlaceholders(getString(85), formatArgs, '%');
      lastLevel = resource;
      enqueueCommand(17, text, -1, null);
    }

    // The failure sound plays on every shortfall, whether or not notify is set.
    if (!enough) {
      queueSound(19, false);
    }

    return enough;
  }

  /**
   * Maps resources 0, 1 and 2 to stats 1, 2 and 3; any other id returns -1, so a check for any
   * non-negative amount fails.
   */
  private static int getResourceCount(final int resource) {
    final TreeNode node;
    node = getCurrentNode();
    switch (resource) {
      case 0 -> {
        return node.stats[1];
      }
      case 1 -> {
        return node.stats[2];
      }
      case 2 -> {
        return node.stats[3];
      }
    }

    return -1;
  }

  public static void addResource(final int resource, final int amount) {
    changeResource(resource, amount, true);
  }

  /**
   * Applies a signed change to the stat for the resource; the sign selects between the gain branch
   * and the spend branch.
   */
  private static void changeResource(final int resource, final int amount, final boolean notify) {
    final TreeNode node = getCurrentNode();
    switch (resource) {
      case 0 -> {
        node.stats[1] += amount;
        if (amount >= 0) {
          // The gain sound is skipped when notify is off or when cursorCol is 1.
          if (notify && cursorCol != 1) {
            queueSound(8, false);
          }

          applyEvent(33, amount, -1, -1);
        } else {
          // Spending is reported as a positive amount to both event 34 and progress 0.
          applyEvent(34, -amount, -1, -1);
          onProgress(0, -amount);
        }
      }
      case 1 -> {
        if (amount >= 0 && notify) {
          queueSound(8, false);
        }

        node.stats[2] += amount;
      }
      case 2 -> {
        node.stats[3] += amount;
        onProgress(9, 0);
        applyEvent(36, amount, -1, -1);
        if (notify && isActive() && cursorCol != 1 && isActive()) {
          queueSound(12, false);
        }

        // While active, any unlocked inventory cell whose column 7 threshold is now met is
        // claimed, and its coordinates are recorded.
        if (isActive()) {
          int count = 0;
          for (int row = 0; row < inventorySlots.length; row++) {
            for (int col = 0; col < inventorySlots[row].length; col++) {
              if (isUnlocked(row, col) && getResourceCount(2) >= getTile(row, col, 7)) {
                claimSlot(row, col);
                // The count restarts at zero on each call, so cellCoords holds only the latest
                // batch of claims and needs room for all of them.
                cellCoords[count][0] = row;
                cellCoords[count][1] = col;
                count++;
              }
            }
          }

          // cellCount changes only when something was claimed; idleTicks marks the batch so that
          // resetTarget later queues command 22.
          if (count > 0) {
            cellCount = count;
            idleTicks++;
          }

          final int resourceNow = getResourceCount(2);
          final TreeNode node1 = getCurrentNode();
          // This is a one-time trigger: stat 77 moves from 1 to 2 once the resource reaches
          // iconTable[42][0], so the condition cannot pass again.
          if (resourceNow >= iconTable[42][0] && node1.stats[77] == 1) {
            node1.stats[77]++;
            enqueueCommand(26, "", -1, null);
          }
        }

        queueReadyEntries(21, node.stats[3]);
      }
    }

    // These run after every change, including calls with a resource id that matched no case.
    refreshPetLabels();
    countEvent();
  }

  private static int getLevel() {
    return findLevelIndex(getCurrentNode().stats[3]);
  }

  /**
   * Scans the thresholds in enemyPositions[i][0] from the last to the first and returns the first
   * one the value reaches, so it relies on ascending order. For example, with thresholds 0, 100
   * and 250 a value of 120 returns 1, and a value below the first threshold returns -1.
   */
  private static int findLevelIndex(final int value) {
    for (int index = enemyPositions.length - 1; index >= 0; index--) {
      if (value >= enemyPositions[index][0]) {
        return index;
      }
    }

    return -1;
  }

  /**
   * Amount earned past the level's threshold; the level must be a valid index, not -1.
   */
  private static int getLevelProgress(final int level) {
    return getCurrentNode().stats[3] - enemyPositions[level][0];
  }

  static final boolean isActive() {
    // Activity is read from stat 4 of the tree's first child; opcode 53 sets stat 4 on the current
    // node.
    if (currentTree.children[0].stats[4] > 0) {
      return true;
    }

    return false;
  }

  // Advances the scripts of all active slots as far as they can run this frame.
  private static void updateSlots() {
    // The label lets the inner loops jump straight to the next slot.
    l1: for (int slotIndex = 0; slotIndex < activeCount; slotIndex++) {
      final int slot = activeSlots2[slotIndex];
      final int last = cardTemplates[slot].length - 1;
      // Template row fields: [1] is the finished flag, [2] the script position and [4] the dry-run
      // flag; on the last row, [8] marks that all middle cards are done. Card 0 runs while its
      // finished flag is 0.
      if (cardTemplates[slot][0][1] == 0) {
        int pos;
        boolean again = true;
        while (again) {
          // Once card 0's position passes the end of its steps, card 0 is marked finished and
          // every middle card is marked unfinished, so they begin running.
          if ((pos = cardTemplates[slot][0][2]) >= cellLayers[slot][0].length) {
            cardTemplates[slot][0][1] = 1;
            for (int sub = 1; sub < cardTemplates[slot].length - 1; sub++) {
              cardTemplates[slot][sub][1] = 0;
            }

            checkSlots();
            // Decrementing slotIndex cancels the loop's increment, so the same slot is visited
            // again and its middle cards start in this same frame.
            slotIndex--;
            break;
          }

          // A false result leaves the position where it is, so the step is retried next frame.
          again = runScriptStep(slot, 0, pos, slotIndex, cardTemplates[slot][0][4] == 1);
        }

      } else {
        // The last card runs only after the middle-card pass has set its [8] flag.
        if (cardTemplates[slot][last][8] == 1) {
          boolean again = true;
          while (true) {
            if (!again) {
              continue l1;
            }

            int pos;
            // When the last card ends, the slot is marked finished and stopped in slotStats and is
            // removed by shifting later ids left. For example, removing index 0 from {4,7,2} with
            // a count of 3 leaves the first two entries as {7,2} and a count of 2.
            if ((pos = cardTemplates[slot][last][2]) >= cellLayers[slot][last].length) {
              cardTemplates[slot][last][1] = 1;
              slotStats[slot][2] = 1;
              slotStats[slot][3] = 0;
              for (int sub = slotIndex; sub < activeCount - 1; sub++) {
                activeSlots2[sub] = activeSlots2[sub + 1];
                handSlots[sub] = handSlots[sub + 1];
              }

              handSlots[activeCount - 1] = 0;
              activeCount--;
              queueReadyEntries(20, slotStats[slot][1]);
              // A slot with a positive stat 11 is recorded for later; otherwise the summary is
              // shown, and message 308 is posted when this slot is the last one before frameLimit.
              if (slotStats[slot][11] > 0) {
                cardValues[animFrame] = slot;
                animFrame++;
              } else {
                showSummary();
                if (scrollOffset2 == frameLimit - 1) {
                  postMessage(5, getString(308), -1);
                }
              }

              // scrollOffset2 counts finished slots and is compared with frameLimit in checkSlots.
              scrollOffset2++;
              checkSlots();
              continue l1;
            }

            again = runScriptStep(slot, last, pos, slotIndex, cardTemplates[slot][last][4] == 1);
          }

        } else {
          for (int pos = 1; pos < cardTemplates[slot].length - 1; pos++) {
            if (cardTemplates[slot][pos][1] != 1) {
              final boolean again = cardTemplates[slot][pos][4] == 1;
              int step;

              boolean again2 = true;
              while (again2) {
                // When a middle card runs out of steps it is marked finished and stat 4 is
                // decremented; if every middle card is now finished, the last card is enabled.
                if ((step = cardTemplates[slot][pos][2]) >= cellLayers[slot][pos].length) {
                  cardTemplates[slot][pos][1] = 1;
                  slotStats[slot][4]--;
                  int done = 1;
                  for (int other = 1; other < cardTemplates[slot].length - 1; other++) {
                    if (cardTemplates[slot][other][1] == 0) {
                      done = 0;
                      break;
                    }
                  }

                  if (done != 0) {
                    cardTemplates[slot][cardTemplates[slot].length - 1][8] = 1;
                  }

                  checkSlots();
                  // The slot is revisited so that the remaining middle cards, or the newly enabled
                  // last card, keep stepping this frame.
                  slotIndex--;
                  continue l1;
                }

                again2 = runScriptStep(slot, pos, step, slotIndex, again);
              }
            }
          }

        }
      }
    }

    // Runs separately from the script pass and uses the compacted positions. Event 1 fires only on
    // the frame the timer crosses zero, because later frames skip values that are not positive.
    for (int slotIndex = 0; slotIndex < activeCount; slotIndex++) {
      final int slot = activeSlots2[slotIndex];
      if (handSlots[slotIndex] > 0) {
        handSlots[slotIndex] -= GameCanvas.frameDelta;
        if (handSlots[slotIndex] <= 0) {
          applyEvent(1, slot, -1, -1);
        }
      }
    }
  }

  /**
   * Starts queued slots while any remain and fewer than three are active, each time taking the
   * first occupied place in cellIndex.
   */
  private static void startQueuedSlots() {
    while (bonusScore > 0 && (activeCount < 3 ? 1 : 0) != 0) {
      int idx = 0;

      int found;
      while (true) {
        if (idx >= cellIndex.length) {
          found = -1;
          break;
        }

        if (cellIndex[idx] != -1) {
          found = cellIndex[idx];
          break;
        }

        idx++;
      }

      final int slot = found;
      if (found >= 0) {
        queueSound(16, false);
        // Finds the first place holding the chosen id, activates that slot, frees the place and
        // decrements the queued count.
        for (int j = 0; j < cellIndex.length; j++) {
          if (cellIndex[j] != -1 && cellIndex[j] == slot) {
            activateSlot(cellIndex[j]);
            cellIndex[j] = -1;
            bonusScore--;
            break;
          }
        }

        checkSlots();
        showSummary();
      }
    }
  }

  /**
   * Appends at activeCount, so the caller must keep fewer than three slots active. Middle cards
   * restart at position 0 marked finished, which keeps them idle until card 0 completes; card 0
   * restarts marked unfinished.
   */
  private static void activateSlot(final int slot) {
    activeSlots2[activeCount] = slot;
    for (int sub = 1; sub < cardTemplates[slot].length - 1; sub++) {
      cardTemplates[slot][sub][2] = 0;
      cardTemplates[slot][sub][1] = 1;
      cardTemplates[slot][sub][6] = 0;
    }

    cardTemplates[slot][0][2] = 0;
    cardTemplates[slot][0][1] = 0;
    cardTemplates[slot][cardTemplates[slot].length - 1][2] = 0;
    cardTemplates[slot][cardTemplates[slot].length - 1][1] = 0;
    cardTemplates[slot][cardTemplates[slot].length - 1][8] = 0;
    // Slot stat 2 is the finished flag and stat 3 the running flag; updateSlots reverses both when
    // the slot ends.
    slotStats[slot][2] = 0;
    slotStats[slot][3] = 1;
    slotStats[slot][9] = 1;
    activeCount++;
  }

  private static void checkSlots() {
    // Round values are copied while any slot runs or once the finished count has reached
    // frameLimit.
    if (activeCount > 0 || scrollOffset2 >= frameLimit) {
      copyRoundValues();
    }
  }

  private static void resetTarget() {
    focusIndex2 = -1;
    // Command 22 is queued once for each claim batch from changeResource, and clearing idleTicks
    // prevents a repeat.
    if (cellCount > 0 && idleTicks > 0) {
      idleTicks = 0;
      enqueueCommand(22, "", -1, null);
    }
  }

  // Runs one script command of a card; returns false to stop stepping this script for now.
  private static boolean runScriptStep(final int slot, final int card, final int stepIndex, final int slotIndex,
                                       final boolean dryRun) {
    final boolean result = true;
    // Column 6 of the step row gives the step kind: 0 is a wait and 1 is a command.
    switch (cellLayers[slot][card][stepIndex][6]) {
      case 0 -> {
        // In a dry run the wait is skipped by advancing the position; otherwise the condition is
        // checked and the position stays put, so the same wait is checked again next frame.
        if (dryRun) {
          cardTemplates[slot][card][2]++;
        } else {
          checkCondition(slot, card);
          return false;
        }
      }
      case 1 -> {
        if (!dryRun) {
          final int[] stepData = cellLayers[slot][card][stepIndex];
          final int index = slotIndex;
          final boolean dry = dryRun;
          final int[] command = stepData;
          // Opcode -10 reads the item id from slotStats[currentOwner][5], which opcode 71 sets.
          currentOwner = slot;
          // command[0] is the opcode, command[2] to command[5] are its arguments, and command[7]
          // and command[8] are offsets.
          switch (command[0]) {
            case -10 -> {
              if (!dry) {
                // With command[4] equal to 1, a panel shows the slot item's values 1 to 3, the
                // text from string command[2], and a toggle from command[3]; otherwise only the
                // offsets and key state change.
                if (command[4] == 1) {
                  final int textId = command[2];
                  final boolean flag = command[3] > 0;
                  applyKeyState(4, true, false, 0);
                  int slotId;
                  final int value1 = getItemValue(slotId = slotStats[currentOwner][5], 1);
                  final int value2 = getItemValue(slotId, 2);
                  final int value3 = getItemValue(slotId, 3);
                  setField(10, 1, 5, value1);
                  setFrame(10, 1, value2);
                  setAltFrame(10, 1, value3);
                  setLabel(10, 2, getString(textId));
                  setActive(10, 3, flag);
                  // Both offsets are zeroed before adding, so actionArgs[4] ends up equal to
                  // command[7] and command[8].
                  actionArgs[4][0] = 0;
                  actionArgs[4][1] = 0;
                  actionArgs[4][0] += command[7];
                  actionArgs[4][1] += command[8];
                } else {
                  actionArgs[4][0] = 0;
                  actionArgs[4][1] = 0;
                  actionArgs[4][0] += command[7];
                  actionArgs[4][1] += command[8];
                  applyKeyState(4, false, false, 0);
                }

                setShown(3, 0, true);
              }
            }
            case 50 -> {
              final int x = command[2];
              final int y = command[3];
              // When command[4] is nonzero, play pauses and a cursor is shown, with hitCount and
              // columnCount remembering the target.
              if (command[4] != 0) {
                setPaused(true);
                final int cursorId = command[5];
                active4 = true;
                hitCount = x;
                columnCount = y;
                cursor.show(cursorId, -1);
                selectSlot(-1, false);
              }

              setSelection(x, y);
              setShown(3, 0, false);
            }
            case 51 -> {
              if (!dry) {
                handSlots[index] = command[2];
              }
            }
            case 52 -> {
              if (!dry) {
                if (command[4] != -1) {
                  // When command[4] is not -1, it supplies a second string for the queued command.
                  enqueueCommand(command[2], getString(command[3]), -1, getString(command[4]));
                } else {
                  enqueueCommand(command[2], getString(command[3]), -1, null);
                }

                setShown(3, 0, true);
              }
            }
            case 53 -> {
              releaseSprites();
              updateCamera();
              // Marks stat 4 of the current node, the stat that isActive reads, and releases the
              // screen's sprite and cursor references.
              getCurrentNode().stats[4] = 1;
              countEvent();
              updatePetSprites(0, 1);
              setShown(82, 0, false);
              saveFlag(true);
              currentScreen2 = null;
              cursor = null;
              setShown(3, 1, false);
              setShown(3, 0, false);
            }
            case 54 -> {
              if (!dry) {
                currentCanvas.stateFlags |= command[2];
              }
            }
            case 55 -> {
              if (!dry) {
                currentCanvas.stateFlags &= ~command[2];
              }
            }
            case 56 -> {
              final int x = command[2];
              if (command[3] != 0) {
                setPaused(true);
                final int cx = columnX(x) - cameraX2;
                // The cursor sits at the column's x position and at y 154, adjusted for the camera
                // and raised 15 pixels.
                final int cy = 154 - cameraY;
                setCursor(command[4], cx, cy - 15);
              }

              setCursorTarget(x, -1);
            }
            case 57 -> {
              final int x = command[2];
              final int y = command[3];
              if (command[4] != 0) {
                setPaused(true);
                final int[] pos;
                final int cx = (pos = readSlots(x, y, 0, null))[0] - cameraX2;
                final int cy = pos[1] - cameraY;
                // The cursor is placed 5 pixels up and to the left of the slot's screen position.
                setCursor(command[5], cx - 5, cy - 5);
              }

              setShown(3, 0, false);
              setCursorTarget(x, y);
            }
            case 58 -> {
              setPaused(false);
              if (!flags[48]) {
                setShown(3, 0, true);
              }
            }
            case 63 -> {
              final Effects effect;
              if ((effect = Effects.find(command[2])) != null) {
                setPaused(true);
                effect.fill(bonusTotals);
                final int cursorId = command[3];
                cursor.show(cursorId, -1);
              }
            }
            case 64 -> {
              setPaused(true);
              setCursor(command[4], command[2], command[3]);
            }

            case 67 -> dirty4 = command[2] > 0;
            case 68 -> {
              final boolean flag = command[2] > 0;
              setShown(3, 1, true);
              // When command[4] is 255, command[3] selects the slot, and a value of 255 there
              // selects none (-1); the break leaves only the opcode switch.
              if (command[4] == 255) {
                if (command[3] != 255) {
                  selectSlot(command[3], flag);
                  break;
                }
                selectSlot(-1, flag);
              }
            }
            case 69 -> {
              if (command[2] > 0) {
                setCursorTarget(100, 100);
              } else {
                setCursorTarget(-1, -1);
              }
            }
            // A positive argument clears flashTimer; otherwise it is set to 2.
            case 70 -> {
              if (command[2] > 0) {
                flashTimer = 0;
              } else {
                flashTimer = 2;
              }
            }
            case 71 -> slotStats[slot][5] = command[2];
            case 72 -> updatePetProgress(command[2], command[3], command[4], command[5]);
            case 73 -> {
              if (command[2] == 255) {

              }
            }

            // Adds to resource 2 with notify on, so the claim scan and the level events in
            // changeResource can run.
            case 74 -> changeResource(2, command[2], true);
          }
        }

        // Every command step advances the position, dry runs included, so a dry run moves past
        // commands without executing them.
        cardTemplates[slot][card][2]++;
      }
    }

    // The caller keeps stepping while this is true; only a live wait returns false.
    return result;
  }
}
